/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.x4.server.project;

import de.lanritro.x4.server.project.repository.exception.ProjectPathNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads the files of one folder of the repository.
 */
public class ProjectExplorer {
    private final File folder;

    public ProjectExplorer(File folder) {
        this.folder = folder;
    }

    protected File resolve(String path) {
        return new File(folder, path);
    }

    public boolean exists(ProjectPath path) {
        File file = resolve(path.getPath());
        return path.isDirectory() ? file.isDirectory() : file.isFile();
    }

    public InputStream read(ProjectPath path) throws FileNotFoundException {
        if (!exists(path)) {
            throw new ProjectPathNotFoundException(resolve(path.getPath()) + " not found");
        }
        return new FileInputStream(resolve(path.getPath()));
    }
}
