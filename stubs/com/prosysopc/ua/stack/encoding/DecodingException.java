/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.encoding;

/**
 * An answer could not be decoded.
 */
public class DecodingException extends Exception {
    /**
     * This class extends Exception directly, while the Prosys SDK's DecodingException is a
     * ServiceResultException.
     */
    public DecodingException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
