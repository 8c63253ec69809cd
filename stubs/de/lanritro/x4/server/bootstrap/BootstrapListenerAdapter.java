/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.x4.server.bootstrap;

/**
 * A listener the host tells of its start and its stop; both do nothing unless overridden.
 */
public abstract class BootstrapListenerAdapter {
    public void serverStarted() {
    }

    public void serverShutdown() {
    }
}
