/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.client;

/**
 * The server refused the connection because it does not trust the client's certificate.
 */
public class ConnectException extends ServerConnectionException {
    public ConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
