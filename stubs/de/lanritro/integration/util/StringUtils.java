/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.integration.util;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * True for null and for text that is empty once trimmed.
     */
    public static boolean isEmptyTrim(String text) {
        return text == null || text.trim().isEmpty();
    }
}
