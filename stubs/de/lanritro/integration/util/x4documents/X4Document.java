/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.integration.util.x4documents;

import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentException;

/**
 * A document passed between the host, its processes and the adapters: bytes with their encoding and
 * MIME type.
 */
public class X4Document {
    private final byte[] data;
    private final String encoding;
    private final String mimeType;

    X4Document(byte[] data, String encoding, String mimeType) {
        this.data = data;
        this.encoding = encoding == null ? StandardCharsets.UTF_8.name() : encoding;
        this.mimeType = mimeType;
    }

    public byte[] getAsByteArray() {
        return data.clone();
    }

    public String getAsString() {
        return new String(data, Charset.forName(encoding));
    }

    public Document getAsDocument() throws DocumentException {
        return DOM4jUtils.readDocument(new ByteArrayInputStream(data));
    }
}
