/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.integration.adapter.core;

import de.lanritro.x4.server.X4Host;
import de.lanritro.x4.server.project.ProjectExplorer;

/**
 * Keeps the status the host hands to init, and gives the adapter the explorer of the project it
 * runs in.
 */
public abstract class BaseAdapter implements Adapter {
    private Status status;

    @Override
    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;
    }

    protected Status getStatus() {
        return status;
    }

    protected ProjectExplorer getProjectExplorer() {
        return X4Host.projectExplorer();
    }

    @Override
    public void cleanup() throws AdapterException {
    }
}
