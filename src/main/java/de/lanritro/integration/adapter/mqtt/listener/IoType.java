package de.lanritro.integration.adapter.mqtt.listener;

import de.lanritro.integration.util.StreamUtil;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Different types for input and output of mqtt payload.
 *
 */
public enum IoType {

    /**
     * Raw bytes from message.
     */
    BYTES {
        @Override
        public byte[] fromX4Document(final X4Document input) {
            return input.getAsByteArray();
        }

        @Override
        public X4Document toX4Document(final byte[] data, final String rootElement) {
            // rootElement is not used, and the bytes are passed through unchanged.
            return X4DocumentFactory.createX4Document(data, StandardCharsets.UTF_8.name(), "application/octet-stream");
        }
    },

    /**
     * Base64 encoded string.
     */
    BASE64_STRING {
        @Override
        public byte[] fromX4Document(final X4Document input) {
            // The MIME decoder ignores line breaks and other characters outside the Base64
            // alphabet, so wrapped input decodes. Invalid padding still throws
            // IllegalArgumentException.
            return Base64.getMimeDecoder().decode(input.getAsString());
        }

        @Override
        public X4Document toX4Document(final byte[] data, final String rootElement) {
            // The plain encoder emits no line breaks, and its ASCII output is stored as UTF-8
            // text.
            return X4DocumentFactory.createX4Document(Base64.getEncoder().encode(data), StandardCharsets.UTF_8.name(), "text/plain");
        }
    },

    /**
     * Base64 encoded string wrapped in an XML Document with given Root Element.
     */
    BASE64_XML {
        @Override
        public byte[] fromX4Document(final X4Document input) throws DocumentException {
            // Only the root element's text is decoded; its name is not checked against any
            // configured root element.
            final String content = input.getAsDocument().getRootElement().getText();
            return Base64.getMimeDecoder().decode(content);
        }

        @Override
        public X4Document toX4Document(final byte[] data, final String rootElement) {
            final org.dom4j.Document doc = DocumentFactory.getInstance().createDocument();
            final Element root = doc.addElement(rootElement);
            // The document contains exactly one element, named by rootElement, holding the
            // unwrapped Base64 text.
            root.addText(Base64.getEncoder().encodeToString(data));
            return X4DocumentFactory.createX4Document(doc);
        }
    };

    /**
     * Parses the input to bytes.
     *
     * @param input a Document
     * @return bytes
     * @throws DocumentException in case of error
     */
    public abstract byte[] fromX4Document(X4Document input) throws DocumentException;

    /**
     * Parses input to document.
     *
     * @param data        mqtt message payload
     * @param rootElement document root element name (config dependent)
     * @return a Document object
     */
    public abstract X4Document toX4Document(byte[] data, String rootElement);

    /**
     * Parses input stream to document. In fact it just reads bytes.
     *
     * @param data        mqtt message payload
     * @param rootElement document root element name (config dependent)
     * @return a Document object
     * @throws IOException in case of error
     */
    public X4Document toX4Document(InputStream data, String rootElement) throws IOException {
        // Reads the whole stream into memory before converting.
        return toX4Document(StreamUtil.readToArray(data), rootElement);
    }
}
