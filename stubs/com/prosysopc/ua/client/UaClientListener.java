/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.client;

/**
 * Told when the client connects to its server or disconnects from it.
 */
public interface UaClientListener {
    void onConnectionChange(UaClient client, boolean connected);
}
