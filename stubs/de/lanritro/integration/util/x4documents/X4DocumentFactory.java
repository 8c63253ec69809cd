/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public final class X4DocumentFactory {
    private static final String XML = "text/xml";

    private X4DocumentFactory() {
    }

    public static X4Document createX4Document(byte[] data, String encoding, String mimeType) {
        return new X4Document(data, encoding, mimeType);
    }

    public static X4Document createX4Document(String text, String encoding, String mimeType) {
        String charset = encoding == null ? StandardCharsets.UTF_8.name() : encoding;
        return new X4Document(text.getBytes(Charset.forName(charset)), charset, mimeType);
    }

    /**
     * The document written as UTF-8 XML.
     */
    public static X4Document createX4Document(Document doc) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            XMLWriter writer = new XMLWriter(out, new OutputFormat());
            writer.write(doc);
            writer.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new X4Document(out.toByteArray(), StandardCharsets.UTF_8.name(), XML);
    }

    /**
     * An error document: &lt;Error type="exception class"&gt;message&lt;/Error&gt;.
     */
    public static X4Document createX4Document(Exception e) {
        Document doc = DocumentHelper.createDocument();
        Element error = doc.addElement("Error");
        error.addAttribute("type", e.getClass().getName());
        error.addText(String.valueOf(e.getMessage()));
        return createX4Document(doc);
    }
}
