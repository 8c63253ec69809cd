/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.client;

/**
 * Told when the session with the server becomes active or inactive.
 */
public interface ServerStatusListener {
    void onStatusChange(UaClient client, boolean active);
}
