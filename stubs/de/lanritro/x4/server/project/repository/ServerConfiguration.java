/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.x4.server.project.repository;

import de.lanritro.x4.server.X4Host;
import de.lanritro.x4.server.project.ProjectExplorer;
import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The server configuration folder of the repository, &lt;repository&gt;/0.
 */
public class ServerConfiguration extends ProjectExplorer {
    public static final ServerConfiguration INSTANCE = new ServerConfiguration();

    private ServerConfiguration() {
        super(null);
    }

    @Override
    protected File resolve(String path) {
        return new File(X4Host.serverConfigurationFolder(), path);
    }

    public InputStream read(RepositoryRelativeFilePath path) throws FileNotFoundException {
        return read(new ProjectPath(false, path.getPath()));
    }
}
