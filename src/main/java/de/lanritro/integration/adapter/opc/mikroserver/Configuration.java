/*
 * Loads the OPC connection settings and item groups from the repository file opc.xml into a
 * Configuration. readConfiguration parses the file without validation and copies the Connection
 * children into the host, domain, user, password and clsId fields. It then turns every Group
 * element into a name mapped to its sorted, de-duplicated item ids. The static text helpers turn a
 * missing element into null instead of failing, and any exception during loading is logged and
 * yields null instead of a Configuration.
 */
package de.lanritro.integration.adapter.opc.mikroserver;

import de.lanritro.integration.adapter.opc.OpcAdapter;
import de.lanritro.integration.util.X4XMLReaderFactory;
import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configuration {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(Configuration.class);

	String host;

	String domain;

	String user;

	String password;

	/**
	 * This is the only way to build an instance, since the constructor is private; callers must
	 * handle a null result, which means opc.xml could not be read or parsed.
	 */
	public static Configuration readConfiguration() {
		try {
			Configuration config = new Configuration();
			Document configDoc = getConfigurationDocument();

			Element configRoot = configDoc.getRootElement();

			// If there is no Connection element, the container is null and every connection field
			// stays null, while clsId keeps its default.
			readConnectionDetails(config, configRoot.element("Connection"));

			config.groups = getConfiguredIds(elements(configRoot, "Group"));

			return config;
		} catch (Exception e) {
			OpcAdapter.LOGGER.error("Unable to process OPC configuration.", e);
			return null;
		}
	}

	private static void readConnectionDetails(Configuration config,
			Element container) {
		config.host = getText(container, "Host");
		config.domain = getText(container, "Domain");
		config.user = getText(container, "User");
		config.password = getText(container, "Password");
		// Without a ClsId element the built-in default class id stays.
		String clsId = getText(container, "ClsId");
		if (clsId != null) {
			config.clsId = clsId;
		}
	}

	private Configuration() {
	}

	String clsId = "3DA28330-68CB-11d2-9C65-0021A0020009";

	Map<String, List<String>> groups;

	private static Document getConfigurationDocument() throws IOException,
			DocumentException {

		try (InputStream is = ServerConfiguration.INSTANCE
				.read(new RepositoryRelativeFilePath("opc.xml"))) {
			SAXReader reader = X4XMLReaderFactory.createNoValidationSAXReader();

			return reader.read(is);
		}
	}

	/**
	 * Skips groups with a missing or empty name and keeps only the first of duplicate names. Item
	 * ids pass through a TreeSet, so items named b, a, b become the list [a, b], and items without
	 * a name are dropped. Both the lists and the map are unmodifiable.
	 */
	private static Map<String, List<String>> getConfiguredIds(
			List<Element> groups) {
		Map<String, List<String>> ret = new HashMap<String, List<String>>();

		for (Element group : groups) {
			String groupName = group.attributeValue("name");
			if (groupName == null || groupName.length() <= 0) {
				LOGGER.warn("A group with an empty name has been declared. It will be ignored.");
				continue;
			}
			if (ret.containsKey(groupName)) {
				LOGGER.warn("There group "
						+ groupName
						+ " has been declared multiple times, only the first declaration will be used.");
				continue;
			}

			List<Element> items = elements(group, "Item");
			TreeSet<String> ids = new TreeSet<String>();
			for (Element item : items) {
				String name = item.attributeValue("name");
				if (name == null || name.length() <= 0) {
					continue;
				}
				ids.add(name);
			}
			List<String> itemIds = new ArrayList<String>(ids);
			ret.put(groupName, Collections.unmodifiableList(itemIds));
		}

		return Collections.unmodifiableMap(ret);
	}

	public static String getSafeText(Node node) {
		String text = null;
		if (node != null) {
			text = node.getText();
		}
		return text;
	}

	/**
	 * Returns null when the container, the name or the child element is missing; only the first
	 * child with that name is read.
	 */
	public static String getText(Element container, String name) {
		String result = null;
		if (container != null && name != null) {
			result = getSafeText(container.element(name));
		}
		return result;
	}

	/**
	 * Unlike getText, this does not tolerate a null base and throws NullPointerException.
	 */
	public static List<Element> elements(Element base, String localname) {
		return base.elements(localname);
	}

}
