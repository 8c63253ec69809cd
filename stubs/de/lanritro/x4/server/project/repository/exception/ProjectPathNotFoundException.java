/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.x4.server.project.repository.exception;

public class ProjectPathNotFoundException extends RuntimeException {
    public ProjectPathNotFoundException(String message) {
        super(message);
    }
}
