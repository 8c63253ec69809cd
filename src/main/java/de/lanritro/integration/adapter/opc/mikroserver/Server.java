/*
 * Holds the single connection to the OPC server, set up once when INSTANCE is created. Setup loads
 * the Configuration, opens a DCOM session with its credentials, creates the COM server object by
 * class id on the host and builds one Group per configured group. readItems and writeItems route
 * requests to a group by name and are synchronized, so only one request at a time reaches any
 * group.
 */
package de.lanritro.integration.adapter.opc.mikroserver;

import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIClsid;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JISession;
import org.openscada.opc.dcom.da.impl.OPCServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Server {
	private static final Logger LOGGER = LoggerFactory.getLogger(Server.class);

	// Runs before INSTANCE is created, so the connection is made with automatic registration.
	static 
	{
		JISystem.setAutoRegisteration(true);
	}
	
	public static final Server INSTANCE = new Server();

	Configuration config;
	JISession session;
	OPCServer server;
	Map<String, Group> groups = new HashMap<String, Group>();

	/**
	 * Any failure during setup is only logged; the instance then keeps whatever groups were
	 * created before it, and requests for the others get the unknown-group answer.
	 */
	private Server() {
		try {
			config = Configuration.readConfiguration();
			session = createSession();
			server = createServer(session);
			for (Map.Entry<String, List<String>> group : config.groups
					.entrySet()) {
				String groupName = group.getKey();
				groups.put(groupName,
						new Group(server, groupName, group.getValue()));
			}
		} catch (Exception e) {
			LOGGER.error("Unable to configure the micro server",
					e);
		}
	}

	private JISession createSession() {
		return JISession.createSession(config.domain, config.user,
				config.password);
	}

	private OPCServer createServer(JISession session)
			throws UnknownHostException, JIException {

		// The class id comes from opc.xml, or from the default in Configuration when opc.xml gives
		// none.
		JIComServer comServer = new JIComServer(JIClsid.valueOf(config.clsId),
				config.host, session);
		IJIComObject serverObject = comServer.createInstance();

		return new OPCServer(serverObject);
	}

	public synchronized Map<String, String> readItems(String groupName)
			throws JIException {
		Group group = groups.get(groupName);
		if (group == null) {
			LOGGER.warn("The read request for group "
					+ groupName
					+ " cannot be answered, the group is unknown to the server.");
			// Returns an immutable empty map rather than null for unknown groups.
			return Collections.emptyMap();
		}
		return group.readValues();
	}

	public synchronized void writeItems(String groupName,
			Map<String, String> values) throws JIException {
		Group group = groups.get(groupName);
		if (group == null) {
			LOGGER.warn("The write request for group "
					+ groupName
					+ " cannot be answered, the group is unknown to the server.");

			return;
		}
		group.writeValues(values);
	}

}
