/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.x4.server.project.repository.internal.beans;

/**
 * A file path relative to the server configuration folder.
 */
public class RepositoryRelativeFilePath {
    private final String path;

    public RepositoryRelativeFilePath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
