/*
 * Handles the read command. For every named Group child it asks the OPC server singleton for that
 * group's item values and writes them back as a Group element holding Item children.
 */
package de.lanritro.integration.adapter.opc;

import de.lanritro.integration.adapter.opc.mikroserver.Server;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.jinterop.dcom.common.JIException;

public class ReadHandler implements Handler {
  @Override
  public void handle(Element input, Element output) throws JIException {
    List<String> groupNames = getGroupIdsFromXml(input);
    for (String groupName: groupNames) {
      Map<String, String> values = Server.INSTANCE.readItems(groupName);
      writeValuesToXml(output, groupName, values);
    }
  }

  protected List<String> getGroupIdsFromXml(Element input) {
    List<String> ids = new ArrayList<>();
    for (Element item : DOM4jUtils.elements(input, "Group")) {
      String name = item.attributeValue("name");
      // Groups with a missing or empty name attribute are skipped silently, so <Group/> and <Group
      // name=""/> produce no output.
      if (name != null && name.length() > 0) {
        ids.add(name);
      }
    }
    return ids;
  }

  protected void writeValuesToXml(Element output, String groupName, Map<String, String> values) {
    // One Group element is added per requested name, so a name listed twice is read and written
    // twice.
    Element container = output.addElement("Group");
    container.addAttribute("name", groupName);

    for (Map.Entry<String, String> entry : values.entrySet()) {
      Element item = container.addElement("Item");
      item.addAttribute(
          "name", XML10Support.filterToValidXmlString(entry.getKey())
      );
  // bettersafe against XML10 aberrations!
      if (entry.getValue() != null) {
        item.addText(
            XML10Support.filterToValidXmlString(entry.getValue())
        );
      }
    }
  }
}
