/*
 * Lists the four life-cycle event kinds carried by OpcUaAliveEvent.
 */
package de.lanritro.integration.adapter.opcua.beans.adapteroutput;

/**
 * Mögliche Alive-Events.
 */
public enum OpcUaAliveEventType {
    ON_AFTER_CREATE,

    ON_ALIVE,

    ON_LIFETIMEOUT,

    ON_TIMEOUT
}
