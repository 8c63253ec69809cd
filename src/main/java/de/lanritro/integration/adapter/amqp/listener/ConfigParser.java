/*
 * Reads amqpconfig.xml from the project and turns each AMQPConfig element under its root into a
 * LinkConfiguration keyed by the element's name attribute. The Server child supplies host, port,
 * SSL, SASL and mechanism; the Client child supplies user and password; the Queue child supplies
 * queue name, container and QoS. Missing optional attributes get defaults. Each of the three child
 * elements is dereferenced directly, so an entry without one of them fails with a
 * NullPointerException and aborts the whole parse.
 */
package de.lanritro.integration.adapter.amqp.listener;

import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.x4.server.project.ProjectExplorer;
import de.lanritro.x4.server.project.ProjectPath;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class ConfigParser {
	
	private static final String CLIENT_ELEMENT = "Client";
	private static final String CONFIG_ELEMENT = "AMQPConfig";
	private static final String SERVER_ELEMENT = "Server";
	private static final String QUEUE_ELEMENT = "Queue";
	
	private static final String HOST_ATTRIBUTE = "host";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String PASS_ATTRIBUTE = "password";
	private static final String CONTAINER_ATTRIBUTE = "container";
	private static final String PORT_ATTRIBUTE = "port";
	private static final String QOS_ATTRIBUTE = "qos";
	private static final String USER_ATTRIBUTE = "user";
	private static final String SSL_ATTRIBUTE = "useSsl";
	private static final String SASL_ATTRIBUTE = "useSasl";
	private static final String MECHANISM = "mechanism";
	
	
	private ConfigParser() {
		
	}
	
	public static Map<String, LinkConfiguration> parse(ProjectExplorer projectExplorer) throws DocumentException, IOException {
		Element root = readDocumentAndExtractRoot(projectExplorer);
		
		Map<String, LinkConfiguration> configMap = new HashMap<String, LinkConfiguration>();
		// A later element with the same name replaces an earlier one, since HashMap.put
		// overwrites, and an element without a name is stored under the null key.
		DOM4jUtils.elements(root, CONFIG_ELEMENT).forEach(
				link -> configMap.put(getLinkName(link), buildLinkConfiguration(link))
		);
		
		return configMap;
	}
	
	private static Element readDocumentAndExtractRoot(ProjectExplorer projectExplorer) throws DocumentException, IOException {
		final Document doc = readDocument(projectExplorer);
		
		return doc.getRootElement();
	}

	private static Document readDocument(ProjectExplorer projectExplorer) throws DocumentException, IOException {
		// try-with-resources closes the stream whether parsing succeeds or throws.
		try (InputStream is  = projectExplorer.read(new ProjectPath(false, "amqpconfig.xml"))) {
			return DOM4jUtils.readDocument(is);
		}
	}
	
	private static String getLinkName(final Element link) {
		return link.attributeValue(NAME_ATTRIBUTE);
	}
	
	private static LinkConfiguration buildLinkConfiguration(Element link) {
		return new LinkConfiguration(
				getHost(link), 
				getPort(link), 
				getUser(link), 
				getPassword(link), 
				getContainer(link), 
				getQueue(link), 
				getQoS(link),
				getUseSsl(link),
				getUseSasl(link),
				getMechanism(link));
	}
	
	private static String getHost(Element link) {
		return link.element(SERVER_ELEMENT).attributeValue(HOST_ATTRIBUTE);
	}
	
	private static Integer getPort(Element link) {
		// Integer.valueOf throws NumberFormatException for a missing or non-numeric port, and that
		// exception is not one of the checked exceptions parse declares.
		return Integer.valueOf(link.element(SERVER_ELEMENT).attributeValue(PORT_ATTRIBUTE));
	}
	
	private static boolean getUseSsl(Element link) {
		String sslString = link.element(SERVER_ELEMENT).attributeValue(SSL_ATTRIBUTE);
		
		// Only a value equal to true, ignoring case and surrounding spaces, enables the flag; an
		// absent attribute or any other text gives false. For example, " TRUE " gives true and
		// "yes" gives false.
		return sslString != null && Boolean.parseBoolean(sslString.trim());
	}
	
	private static boolean getUseSasl(Element link) {
		String saslString = link.element(SERVER_ELEMENT).attributeValue(SASL_ATTRIBUTE);
		
		return saslString != null && Boolean.parseBoolean(saslString.trim());
	}
	
	private static String getMechanism(Element link) {
		String mechanism = link.element(SERVER_ELEMENT).attributeValue(MECHANISM);
		
		// Same PLAIN default as AmqpConfiguration.getMechanism, so both sources agree when nothing
		// is set.
		return (mechanism != null)? mechanism : "PLAIN";
	}
	
	private static String getUser(Element link) {
		return link.element(CLIENT_ELEMENT).attributeValue(USER_ATTRIBUTE);
	}
	
	private static String getPassword(Element link) {
		return link.element(CLIENT_ELEMENT).attributeValue(PASS_ATTRIBUTE);
	}
	
	private static String getContainer(Element link) {
		return link.element(QUEUE_ELEMENT).attributeValue(CONTAINER_ATTRIBUTE);
	}
	
	private static String getQueue(Element link) {
		return link.element(QUEUE_ELEMENT).attributeValue(NAME_ATTRIBUTE);
	}
	
	private static Integer getQoS(Element link) {
		String qosString = link.element(QUEUE_ELEMENT).attributeValue(QOS_ATTRIBUTE);
		if (qosString == null) {
			return 0;		
		}
		
		// Numeric and named forms are both accepted, case-insensitively after toUpperCase, so
		// "exactly_once" and "2" both give 2.
		switch (qosString.toUpperCase()) {
		case "0":
		case "AT_MOST_ONCE":
			return 0;
		case "1":
		case "AT_LEAST_ONCE":
			return 1;
		case "2":
		case "EXACTLY_ONCE":
			return 2;
		// Any other text, such as "3" or " 1" with a leading space, yields 1, while a missing
		// attribute yielded 0 above.
		default:
			return 1;
		}
	}
}
