/*
 * Handles the write command. It collects each named Group's Item name and text pairs from the
 * command element, then passes each group's map to the OPC server singleton, one group at a time.
 */
package de.lanritro.integration.adapter.opc;

import de.lanritro.integration.adapter.opc.mikroserver.Server;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;
import org.jinterop.dcom.common.JIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriteHandler implements Handler {

  private static final Logger LOGGER = LoggerFactory.getLogger(WriteHandler.class);

  @Override
  public void handle(Element input, Element output) throws JIException {
    Map<String, Map<String, String>> groupsValues = getGroupsValuesFromXml(input);
    // Groups are written in HashMap order, not in the order they appear in the input.
    for (Map.Entry<String, Map<String, String>> group: groupsValues.entrySet()) {
      LOGGER.info("start writing group " + group.getKey() + " with " + group.getValue().size() + " items.");
      Server.INSTANCE.writeItems(group.getKey(), group.getValue());
    }
  }

  protected Map<String, Map<String, String>> getGroupsValuesFromXml(Element input) {
    Map<String, Map<String, String>> ret = new HashMap<>();
    for (Element group : DOM4jUtils.elements(input, "Group")) {
      String groupName = group.attributeValue("name");
      if (groupName != null && groupName.length() > 0) {
        Map<String, String> values = new HashMap<>();
        for (Element item: DOM4jUtils.elements(group, "Item")) {
          String name = item.attributeValue("name");
          if (name != null && name.length() > 0) {
            // Items without a name are dropped. A repeated item name keeps the last text, so two
            // Items named a with texts 1 then 2 send only a=2. A repeated group name replaces the
            // earlier group's map entirely.
            values.put(name, item.getText());
          }
        }
        ret.put(groupName, values);
      } else {
        LOGGER.warn("Found Write request for a group without a name. Request will be ignored.");
      }
    }
    return ret;
  }
}
