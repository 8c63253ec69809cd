/*
 * Stand-in for the X4 server's own type of this name (the host that loads the adapters); not the
 * server itself. See README, "Stand-ins".
 */
package de.lanritro.integration.util.dom4j;

import de.lanritro.integration.util.X4XMLReaderFactory;

import java.io.InputStream;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class DOM4jUtils {
    private DOM4jUtils() {
    }

    public static Document readDocument(InputStream in) throws DocumentException {
        return X4XMLReaderFactory.createNoValidationSAXReader().read(in);
    }

    public static Document createDocumentWithRootElement(String name) {
        Document doc = DocumentHelper.createDocument();
        doc.addElement(name);
        return doc;
    }

    /**
     * The child elements, in document order.
     */
    public static List<Element> elements(Element parent) {
        return parent.elements();
    }

    /**
     * The child elements with that name, in document order.
     */
    public static List<Element> elements(Element parent, String name) {
        return parent.elements(name);
    }

    /**
     * The text of the first child with that name, or null when there is none.
     */
    public static String getText(Element parent, String name) {
        Element child = parent.element(name);
        return child == null ? null : child.getText();
    }

    public static void copyAttributes(Element from, Element to) {
        for (Attribute attribute : from.attributes()) {
            to.addAttribute(attribute.getQName(), attribute.getValue());
        }
    }

    public static Element addTextElement(Element parent, String name, Object text) {
        Element child = parent.addElement(name);
        if (text != null) {
            child.addText(text.toString());
        }
        return child;
    }

    public static Element addIntegerElement(Element parent, String name, int value) {
        return addTextElement(parent, name, value);
    }
}
