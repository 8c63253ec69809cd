/*
 * Logs every connect and disconnect of an OPC UA client, with its endpoint URL when the client has
 * one.
 */
package de.lanritro.integration.adapter.opcua.client;

import com.prosysopc.ua.client.UaClient;
import com.prosysopc.ua.client.UaClientListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs when a client connects to its server or disconnects from it.
 */
public class AdapterUaClientListener implements UaClientListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(AdapterUaClientListener.class);

	@Override
	public void onConnectionChange(UaClient client, boolean connected) {
		// A client without an endpoint yet logs an empty URL rather than failing on null.
		LOGGER.info("Client {} {}", client.getEndpoint() == null ? "" : client.getEndpoint().getEndpointUrl(),
				connected ? "connected" : "disconnected");
	}
}
