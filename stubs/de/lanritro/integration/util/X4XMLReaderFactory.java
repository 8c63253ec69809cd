/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.integration.util;

import org.dom4j.io.SAXReader;

public final class X4XMLReaderFactory {
    private X4XMLReaderFactory() {
    }

    public static SAXReader createNoValidationSAXReader() {
        SAXReader reader = new SAXReader();
        reader.setValidation(false);
        return reader;
    }
}
