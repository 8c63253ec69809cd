/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.integration.server.license;

/**
 * What the host does when a licence check fails. Log: the violation is logged and the call goes on.
 */
public enum Reaction {
    Log
}
