/*
 * Strategy for one command: it reads an input element and writes its results into an output
 * element.
 */
package de.lanritro.integration.adapter.opc;

import org.dom4j.Element;
import org.jinterop.dcom.common.JIException;

public interface Handler {
	public void handle(Element input, Element output) throws JIException;
}
