/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.StatusCode;

/**
 * The service result of a response.
 */
public class ResponseHeader {
    /**
     * Holds only the service result; the Prosys SDK's header also carries a timestamp, a request
     * handle and diagnostics.
     */
    private final StatusCode serviceResult;

    public ResponseHeader(StatusCode serviceResult) {
        this.serviceResult = serviceResult;
    }

    public StatusCode getServiceResult() {
        return serviceResult;
    }
}
