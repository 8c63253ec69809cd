/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua;

import com.prosysopc.ua.stack.builtintypes.StatusCode;

/**
 * An operation ended with a bad status code.
 */
public class StatusException extends Exception {
    public StatusException(String message, StatusCode statusCode) {
        // The status code ends up only in the message, unlike the Prosys SDK, whose
        // StatusException also hands it back through getStatusCode.
        super(message + ": " + statusCode);
    }
}
