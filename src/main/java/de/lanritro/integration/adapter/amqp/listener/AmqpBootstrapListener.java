/*
 * Singleton that, once the server has started, loads named link configurations from amqpconfig.xml
 * and then serves subscribe, unsubscribe and publish requests from the adapters. Each request
 * first looks up the configuration's storedConfig name: on a hit the stored link supplies the
 * connection settings, otherwise the adapter's own parameters do. Either way a new connection and
 * session are opened and handed to ListenerOperations, which owns the consumer links and their
 * threads.
 */
package de.lanritro.integration.adapter.amqp.listener;

import com.swiftmq.amqp.v100.client.AMQPException;
import com.swiftmq.amqp.v100.client.AuthenticationException;
import com.swiftmq.amqp.v100.client.Connection;
import com.swiftmq.amqp.v100.client.ConnectionClosedException;
import com.swiftmq.amqp.v100.client.Session;
import com.swiftmq.amqp.v100.client.SessionHandshakeException;
import com.swiftmq.amqp.v100.client.UnsupportedProtocolVersionException;
import com.swiftmq.amqp.v100.messaging.AMQPMessage;

import de.lanritro.integration.adapter.amqp.beans.configuration.AmqpConfiguration;
import de.lanritro.integration.adapter.amqp.beans.configuration.AmqpSubscriberConfiguration;
import de.lanritro.x4.server.bootstrap.BootstrapListenerAdapter;
import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.project.repository.ServerConfiguration;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.dom4j.DocumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmqpBootstrapListener extends BootstrapListenerAdapter {
	private static final Logger LOGGER = LoggerFactory.getLogger(AmqpBootstrapListener.class);
	
	public static final AmqpBootstrapListener INSTANCE = new AmqpBootstrapListener();
	
	/**
	 * Keyed by the name attribute of each AMQPConfig element. It stays empty until serverStarted
	 * runs, and until then every request falls back to the adapter parameters.
	 */
	private Map<String, LinkConfiguration> storedConfigurations = new HashMap<>();
		
	
	private AmqpBootstrapListener() {
		
	}
	
	/**
	 * The link name passed on is always the adapter's storedConfig, even on a stored hit, so for a
	 * stored link the subscription key is that name; only when it is blank does ListenerOperations
	 * build the key from username and queue.
	 */
	public void subscribe(AmqpSubscriberConfiguration config) throws AMQPException, IOException, UnsupportedProtocolVersionException, AuthenticationException, JAXBException {
		if (existsStoredConfiguration(config.getStoredConfig())) {
			LinkConfiguration linkConfig = storedConfigurations.get(config.getStoredConfig());
			ListenerOperations.INSTANCE.subscribe(
					config.getStoredConfig(),
					linkConfig.getUsername(),
					createSessionWithConfigFile(linkConfig),
					linkConfig.getQos(), 
					linkConfig.getQueue(), 
					config.getProcess());
		} else {
			ListenerOperations.INSTANCE.subscribe(
					config.getStoredConfig(),
					config.getUsername(),
					createSessionWithAdapterParameters(config), 
					config.getQos(), 
					config.getQueue(), 
					config.getProcess());
		}
	}	
	
	/**
	 * Resolves username and queue the same way subscribe did, so the key ListenerOperations
	 * generates matches the one the subscription was stored under.
	 */
	public void unsubscribe(AmqpSubscriberConfiguration config) throws AMQPException {
		if (existsStoredConfiguration(config.getStoredConfig())) {
			LinkConfiguration linkConfig = storedConfigurations.get(config.getStoredConfig());
			ListenerOperations.INSTANCE.unsubscribe(
					config.getStoredConfig(),
					linkConfig.getUsername(),
					linkConfig.getQueue());
		} else {
			ListenerOperations.INSTANCE.unsubscribe(
					config.getStoredConfig(),
					config.getUsername(),
					config.getQueue());
		}
	}
	
	/**
	 * Opens a fresh session for each call; ListenerOperations.publish closes it after the batch.
	 */
	public void publish(AmqpConfiguration config, List<AMQPMessage> messages) throws AMQPException, IOException, UnsupportedProtocolVersionException, AuthenticationException {
		if (existsStoredConfiguration(config.getStoredConfig())) {
			LinkConfiguration linkConfig = storedConfigurations.get(config.getStoredConfig());
			ListenerOperations.INSTANCE.publish(
					createSessionWithConfigFile(linkConfig),
					linkConfig.getQos(), 
					linkConfig.getQueue(), 
					messages);
		} else {
			ListenerOperations.INSTANCE.publish(
					createSessionWithAdapterParameters(config),
					config.getQos(), 
					config.getQueue(), 
					messages);
		}
	}
	
	public void serverStarted() {
		startService();
	}
	
	private void startService() {
		try {
			// Without the file the map stays empty and no warning is logged.
			if (ServerConfiguration.INSTANCE.exists(new ProjectPath(false, "amqpconfig.xml"))) {
				// ConfigParser.parse builds its whole map before putAll, so a parse error leaves
				// this map unchanged rather than half-filled.
				storedConfigurations.putAll(ConfigParser.parse(ServerConfiguration.INSTANCE));
			}
		} catch (DocumentException | IOException e) {
			LOGGER.warn("AMQP configuration can't be loaded. Error in configuration file amqpconfig.xml ../X4DB/0");
		} finally {
			// Logged in finally, so the start message appears whether or not the file loaded.
			// Runtime exceptions from parse, such as NumberFormatException on a bad port, are not
			// caught above and propagate after this line runs.
			LOGGER.info("AMQP Bootstrap Listener started");
		}
	}
	
	private boolean existsStoredConfiguration(final String storedConfig) {
		return storedConfigurations.containsKey(storedConfig);
	}
	
	private Session createSessionWithAdapterParameters(
			AmqpConfiguration config) throws IOException, UnsupportedProtocolVersionException,
			AuthenticationException, ConnectionClosedException, SessionHandshakeException {
		Connection connection = ClientConnections.INSTANCE.getClient(
				config.getHost(), 
				config.getPort(), 
				config.getUsername(), 
				config.getPassword(),
				config.getContainer(), 
				config.getQueue(), 
				config.getQos(), 
				config.isUseSsl(), 
				config.isUseSasl(), 
				config.getMechanism());
		
		// The connection is connected before a session is created on it. The two session factories
		// differ only in where the ten settings come from.
		connection.connect();
		
		return connection.createSession(100L, 100L);
	}

	private Session createSessionWithConfigFile(LinkConfiguration config) throws IOException,
			UnsupportedProtocolVersionException, AuthenticationException,
			ConnectionClosedException, SessionHandshakeException {
		Connection connection = ClientConnections.INSTANCE.getClient(
				config.getHost(), 
				config.getPort(), 
				config.getUsername(), 
				config.getPassword(),
				config.getContainer(), 
				config.getQueue(), 
				config.getQos(), 
				config.isUseSsl(), 
				config.isUseSasl(), 
				config.getMechanism());
		
		connection.connect();
		
		return connection.createSession(100L, 100L);
	}

}
