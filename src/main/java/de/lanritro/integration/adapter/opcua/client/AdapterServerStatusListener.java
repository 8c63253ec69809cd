/*
 * Receives the OPC UA client's server status callback and turns it into a log line: info when the
 * session becomes active, warn when it turns inactive. It keeps no state and changes nothing on
 * the client.
 */
package de.lanritro.integration.adapter.opcua.client;

import com.prosysopc.ua.client.ServerStatusListener;
import com.prosysopc.ua.client.UaClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs when the session with the server becomes active or is lost.
 */
public class AdapterServerStatusListener implements ServerStatusListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(AdapterServerStatusListener.class);

	@Override
	public void onStatusChange(UaClient client, boolean active) {
		if (active) {
			LOGGER.info("Session with the server is active");
		} else {
			LOGGER.warn("Session with the server is inactive");
		}
	}
}
