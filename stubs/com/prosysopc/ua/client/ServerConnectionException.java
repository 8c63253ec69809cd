/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.client;

/**
 * The server could not be reached, or the connection to it failed.
 */
public class ServerConnectionException extends RuntimeException {
    public ServerConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
