/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.DataValue;

/**
 * The answer to a read: one value per node read.
 */
public class ReadResponse {
    private final ResponseHeader responseHeader;
    private final DataValue[] results;

    /**
     * Takes no diagnostic infos, unlike the Prosys SDK's ReadResponse, which also carries them.
     */
    public ReadResponse(ResponseHeader responseHeader, DataValue[] results) {
        this.responseHeader = responseHeader;
        this.results = results;
    }

    public ResponseHeader getResponseHeader() {
        return responseHeader;
    }

    public DataValue[] getResults() {
        return results;
    }
}
