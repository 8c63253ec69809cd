/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.integration.server;

import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.util.x4documents.X4Document;

/**
 * Runs a process of the repository. This stand-in is no workflow engine: it prints the process URL
 * and the input document it was given.
 */
public class iXserv {
    public static final iXserv INSTANCE = new iXserv();

    private iXserv() {
    }

    public Result executeWorkflow(String x4user, String x4process, Object session, X4Document input, Object params,
            long pid) {
        String url = "x4db://" + x4user + "/" + x4process;
        String text = input == null ? "" : input.getAsString();
        synchronized (System.out) {
            System.out.println("process " + url + " executed with input:");
            System.out.println(text);
        }
        return new Result(url);
    }
}
