/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.integration.adapter.core;

/**
 * What the host calls on every adapter: init before an operation, cleanup after it.
 */
public interface Adapter {
    void init(Status status, long actionId) throws AdapterException;

    Object getConfigurationBean();

    void cleanup() throws AdapterException;
}
