/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.integration.server.api;

/**
 * The answer of a process run: the process that ran.
 */
public class Result {
    private final String process;

    public Result(String process) {
        this.process = process;
    }

    @Override
    public String toString() {
        return process;
    }
}
