/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.client;

import com.prosysopc.ua.stack.transport.security.SecurityMode;

/**
 * The server has no endpoint for the wanted security mode.
 */
public class InvalidServerEndpointException extends ServerConnectionException {
    public InvalidServerEndpointException(String message, String url, SecurityMode securityMode) {
        super(message + ": " + url + " " + securityMode, null);
    }
}
