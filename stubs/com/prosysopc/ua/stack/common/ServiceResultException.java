/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.common;

/**
 * A request got no good answer.
 */
public class ServiceResultException extends Exception {
    /**
     * This stub holds no status code, unlike the stack's exception, whose getStatusCode gives the
     * failing result.
     */
    public ServiceResultException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
