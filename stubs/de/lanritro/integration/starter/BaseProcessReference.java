/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.integration.starter;

/**
 * A process of the repository, named by user folder and process path, or by its URL
 * x4db://&lt;user&gt;/&lt;project&gt;/&lt;process&gt;.
 */
public class BaseProcessReference {
    private static final String PROTOCOL = "x4db://";

    protected final String x4user;
    protected final String x4process;

    public BaseProcessReference(String x4user, String x4process) {
        this.x4user = x4user;
        this.x4process = x4process;
    }

    public BaseProcessReference(String processUrl) {
        if (processUrl == null || !processUrl.startsWith(PROTOCOL) || processUrl.indexOf('/', PROTOCOL.length()) < 0) {
            throw new IllegalArgumentException("Not a process URL: " + processUrl);
        }
        String path = processUrl.substring(PROTOCOL.length());
        this.x4user = path.substring(0, path.indexOf('/'));
        this.x4process = path.substring(path.indexOf('/') + 1);
    }

    public String getProcessUrl() {
        return PROTOCOL + x4user + "/" + x4process;
    }
}
