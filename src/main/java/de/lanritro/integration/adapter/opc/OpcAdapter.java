/*
 * Adapter that runs a list of commands against an OPC server and returns the collected results as
 * a new document. doExecute treats every child of the input root as a command. It looks up a
 * handler by the element's name in a shared static table and gives each handler the command
 * element plus a fresh output element of the same name. init must be called first, because
 * doExecute reports errors and success through the Status that init stores.
 */
package de.lanritro.integration.adapter.opc;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.ConnectorIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jinterop.dcom.common.JIException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
    displayName = "OPC Client Connector",
    category = "Internet of Things",
    description = "Establishes a connection to an OPC server and is able to read and to set values.",
    configurationBeanClass = ConfigurationBean.class,
    version = "1.0.0"
)
@ConnectorIcon
public class OpcAdapter implements Adapter {
  public static final Logger LOGGER = LoggerFactory.getLogger(OpcAdapter.class);

  private final ConfigurationBean config = new ConfigurationBean();

  private Status status;


  /**
   * All supported handlers, keyed by command element name
   */
  private static Map<String, Handler> commandMap = new HashMap<>();
  static {
    commandMap.put("copy", new CopyHandler());
    commandMap.put("read", new ReadHandler());
    commandMap.put("write", new WriteHandler());
  }

  // Adapter main method
  @AdapterOperation(
      name = "Execute"
  )
  public X4Document doExecute(X4Document input) throws DocumentException, JIException {
    // A null input marks the action as failed and produces no document.
    if (input == null) {
      status.setError();
      return null;
    }

    Document doc=input.getAsDocument();
    Element root=doc.getRootElement();
    List<Element> commandElements = DOM4jUtils.elements(root);

    //Create new output document and root element
    Document outDoc = DocumentHelper.createDocument();
    Element outRoot = outDoc.addElement("OPC");


    //no command exit and store OK state
    if (commandElements.isEmpty()) {
      status.setStatus(Status.OK);
      return X4DocumentFactory.createX4Document(outDoc);
    }

    // Example: a root with children read, foo and write yields an OPC root with read and write
    // children in input order; foo has no handler and is skipped without error.
    for (Element el : commandElements) {
      String name=el.getName();
      //every name stands for a handler object
      Handler command = commandMap.get(name);

      if (command != null) {
        //create sub element in output root (name from input command)
        Element result = outRoot.addElement(name);
        DOM4jUtils.copyAttributes(el,result);
        //call handler with input and output root
        command.handle(el, result);
      }
    }
    return X4DocumentFactory.createX4Document(outDoc);


  }

  public void init(Status status, long actionId) throws AdapterException {
    this.status=status;
  }

  @Override
  public Object getConfigurationBean() {
    return config;
  }

  public void cleanup() throws AdapterException {
  }
}
