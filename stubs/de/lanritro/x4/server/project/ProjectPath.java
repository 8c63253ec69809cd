/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.x4.server.project;

/**
 * A path inside a project explorer's folder, written with '/'.
 */
public class ProjectPath {
    private final boolean directory;
    private final String path;

    public ProjectPath(boolean directory, String path) {
        this.directory = directory;
        this.path = path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public String getPath() {
        return path;
    }
}
