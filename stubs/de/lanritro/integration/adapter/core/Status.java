/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.integration.adapter.core;

/**
 * The outcome of one adapter call: 0 is OK, anything else an error.
 */
public class Status {
    public static final int OK = 0;
    public static final int ERROR = 1;

    private int status = OK;

    public void setOk() {
        status = OK;
    }

    public void setError() {
        status = ERROR;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return status == OK ? "OK" : "ERROR (" + status + ")";
    }
}
