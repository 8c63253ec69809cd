/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua;

/**
 * A service call failed as a whole.
 */
public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
