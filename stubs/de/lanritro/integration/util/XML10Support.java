/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.integration.util;

public final class XML10Support {
    private XML10Support() {
    }

    /**
     * Drops every character that XML 1.0 does not allow in a document; null stays null.
     */
    public static String filterToValidXmlString(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder valid = new StringBuilder(text.length());
        text.codePoints().filter(XML10Support::isValid).forEach(valid::appendCodePoint);
        return valid.toString();
    }

    private static boolean isValid(int c) {
        return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
                || (c >= 0x10000 && c <= 0x10FFFF);
    }
}
