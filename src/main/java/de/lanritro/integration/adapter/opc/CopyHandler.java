/*
 * Handler that appends a deep copy of each child element of the command to the output and leaves
 * the input tree unchanged.
 */
package de.lanritro.integration.adapter.opc;

import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.util.List;

import org.dom4j.Element;

public class CopyHandler implements Handler {
	@Override
	public void handle(Element input, Element output) {
		//copy the input children to the output element
		List<Element> children = DOM4jUtils.elements(input);

		for (Element child : children) {
			output.add(child.createCopy());
		}
	}
}
