/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.integration.logging;

import org.slf4j.Logger;

public enum LogLevels {
    INSTANCE;

    /**
     * Logs at the named level (trace, debug, info, warn, error); an unknown name logs at info.
     */
    public void logInLevel(Logger logger, String level, String message, Object[] args) {
        switch (level.toLowerCase()) {
            case "trace":
                logger.trace(message, args);
                break;
            case "debug":
                logger.debug(message, args);
                break;
            case "warn":
                logger.warn(message, args);
                break;
            case "error":
                logger.error(message, args);
                break;
            default:
                logger.info(message, args);
        }
    }
}
