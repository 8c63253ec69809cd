/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.integration.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogHelper.class);

    private LogHelper() {
    }

    public static void generalError(Throwable e) {
        LOGGER.error(e.toString(), e);
    }
}
