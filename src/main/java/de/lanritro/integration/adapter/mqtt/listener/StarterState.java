/*
 * Keeps MQTT clients grouped by alias and then by client id, together with per-client disconnect
 * timers, and hands out a new StarterState from each operation instead of changing the current
 * one. Clients come either from a starter config at startup or, for aliases absent from the XML
 * config file, from adapter parameters on first publish or subscribe. Publish and subscribe look
 * up the client, connect it when it is not connected, using settings from the file or from the
 * parameters, and in online-on-demand mode arm a timer that disconnects it later. Each state
 * copies only the outer maps, so the per-alias inner maps are shared between old and new states.
 * Received messages are turned into an XML document by makeInput and passed to a
 * SubscriptionExecutor.
 */
package de.lanritro.integration.adapter.mqtt.listener;

import de.lanritro.integration.adapter.mqtt.beans.MqttCommonConfiguration;
import de.lanritro.integration.adapter.mqtt.beans.PublisherConfiguration;
import de.lanritro.integration.adapter.mqtt.beans.SubscriberConfiguration;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StarterState {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(StarterState.class);
	/**
	 * Logged when the alias already has a client map; the placeholder receives the alias.
	 */
	private static final String EXISTING_BROKER_FOUND_MSG = "An existing Broker alias({}) was found. It will be used";
	
	/**
	 * CRLF plus a tab, added as a text node before each child of the Message element so that each
	 * child starts on its own indented line.
	 */
	private static final String LINEBREAK_INDENT = "\r\n\t";
	
	/**
	 * Server URIs starting with this prefix get an SSL socket factory in createConnectionOptions;
	 * the test uses startsWith, so it is case-sensitive.
	 */
	private static final String SSL_SUPPORT = "ssl://";

	/**
	 * Outer key is the alias, inner key the client id.
	 */
	private Map<String, Map<String, MqttClient>> activeClients;
	/**
	 * Same keying as activeClients; entries are added only for online-on-demand clients.
	 */
	private Map<String, Map<String, Timer>> timerAliasClients;
	
	/**
	 * Holds unmodifiable empty maps; every operation copies them into new HashMaps first, and any
	 * lookup by alias on this state fails with IllegalArgumentException.
	 */
	public static final StarterState EMPTY_STATE = new StarterState();
	
	/**
	 * Copies only the outer maps; the inner maps are the very objects the caller passed in.
	 */
	private StarterState(Map<String, Map<String, MqttClient>> clients, Map<String, Map<String, Timer>> timer) {
		this.activeClients = new HashMap<>(clients);
		this.timerAliasClients = new HashMap<>(timer);
	}
	
	private StarterState() {
		this.activeClients = Collections.emptyMap();
		this.timerAliasClients = Collections.emptyMap();
	}
	
	/**
	 * Registers one client per alias and client id, each with an in-memory persistence of its own,
	 * since a client resets its persistence when it connects. For a duplicate alias or client id,
	 * only the first occurrence is kept. An MqttException skips only that client, and its alias is
	 * still registered, possibly with an empty client map.
	 */
	public static StarterState registerClientsFromConfigFile(StarterConfig config){
		Objects.requireNonNull(config, "a starter config is required");
		
		Map<String, Map<String, MqttClient>> clientsByAlias = new HashMap<>();
		// StarterConfig is iterated directly, yielding one ConnectionsConfig per alias.
		for (ConnectionsConfig cc : config){
			// Created for every entry, but for a duplicate alias it is never stored.
			Map<String, MqttClient> clientsById = new HashMap<>();
			// Checking before processing keeps the first alias's clients from being overwritten by
			// a later entry with the same alias.
			if (clientsByAlias.containsKey(cc.getAlias())){
				LOGGER.warn("Duplicate alias found, ignoring all but the first occurence: {}", cc.getAlias());
			}else{
				LOGGER.info("processing alias {}", cc.getAlias());
				cc.getClients().stream().forEach(clientConfig -> {
					try {
						if (clientsById.containsKey(clientConfig.getClientId())){
							LOGGER.warn("Duplicate clientId: {}", clientConfig.getClientId());
						}else{

							// Connection failures at startup are caught inside makeClient, so an
							// MqttException reaching the catch below comes from building the
							// client itself.
							MqttClient client = makeClient(new MemoryPersistence(), cc, clientConfig);
							clientsById.put(clientConfig.getClientId(), client);
						}
					} catch (MqttException e) {
						LOGGER.warn("Unable to connect to the alias: " + cc.getAlias(), e);
					}
				});
				clientsByAlias.put(cc.getAlias(), clientsById);
			}
		}
		// A fresh state starts without timers; timers appear only after publish or subscribe in
		// online-on-demand mode.
		return new StarterState(clientsByAlias, Collections.emptyMap());
	}
	
	/**
	 * Chooses a path by whether the alias is present in the config file. If it is, the client must
	 * already be registered and all connection settings are read from the file. If not, the client
	 * id must be a UUID, and an alias with no clients gets a new client built from the parameters.
	 * An alias that exists with a different client id is not extended, so the later lookup throws
	 * IllegalArgumentException.
	 */
	public StarterState publishMessage(PublisherConfiguration config, MqttMessage message, URL configFile) throws MqttException, DocumentException, IOException{
		// Working copy; the current state is left as it is and the result goes into the returned
		// state.
		Map<String, Map<String, MqttClient>> tempActiveClients = new HashMap<>(activeClients);
		Map<String, MqttClient> clientsByAlias = tempActiveClients.get(config.getAlias());
		if (ConfigParser.isAliasInConfigFile(configFile, config.getAlias())){
			// The return value is ignored; the call throws IllegalArgumentException for an
			// unregistered alias or client id before the config file is read again.
			getCurrentClientFromAliasBroker(config.getAlias(), config.getClientId(), clientsByAlias);
			return publishMessageFromConfigFile(config.getAlias(), config.getClientId(), config.getTopic(), message, configFile);
		}else{
			// For example "123e4567-e89b-12d3-a456-426614174000" passes, while "client-1" is
			// rejected here.
			if (invalidUUIDClientId(config.getClientId())){
				throw new IllegalArgumentException("Client Id is not a valid UUID");
			}
			if (clientsByAlias == null){ 
				LOGGER.info("Client '{}' from broker '{}' not found. It will be registered",  config.getClientId(), config.getAlias());
				Map<String, MqttClient> newClientById = new HashMap<>();
				// The new client is stored under the alias only in the working copy, and is
				// therefore visible only in the state returned below.
				MqttClient client = buildNewClient(config);
				newClientById.put(config.getClientId(), client);
				tempActiveClients.put(config.getAlias(), newClientById);				
			}else{
				LOGGER.info(EXISTING_BROKER_FOUND_MSG,  config.getAlias());
			}
			return publishMessageFromAdapterParameters(config, message, tempActiveClients);
		}
	}

	/**
	 * Same selection as publishMessage; on the config-file path the registration check happens
	 * inside subscribeFromConfigFile.
	 */
	public StarterState subscribe(SubscriberConfiguration configuration, SubscriptionExecutor callback, URL configFile) throws MqttException, DocumentException, IOException{
		Map<String, Map<String, MqttClient>> tempActiveClients = new HashMap<>(activeClients);
		Map<String, MqttClient> clientsByAlias = tempActiveClients.get(configuration.getAlias());
		if (ConfigParser.isAliasInConfigFile(configFile, configuration.getAlias())){
			return subscribeFromConfigFile(configuration, callback, configFile);
		}else{
			if (invalidUUIDClientId(configuration.getClientId())){
				throw new IllegalArgumentException("Client Id is not a valid UUID");
			}
			if (clientsByAlias == null){ 
				LOGGER.info("Client '{}' from broker '{}' not found. It will be registered",  configuration.getClientId(), configuration.getAlias());
				Map<String, MqttClient> newClientById = new HashMap<>();
				MqttClient client = buildNewClient(configuration);
				newClientById.put(configuration.getClientId(), client);
				tempActiveClients.put(configuration.getAlias(), newClientById);
				
			}else{
				LOGGER.info(EXISTING_BROKER_FOUND_MSG,  configuration.getAlias());
			}
			return subscribeFromAdapterParameters(configuration, callback, tempActiveClients);
		}
	}
	
	/**
	 * Works on the current state and returns nothing: timers stay in place and the client stays
	 * connected. An unknown alias or client id raises IllegalArgumentException.
	 */
	public void unsubscribe(SubscriberConfiguration configuration) throws MqttException{
		Map<String, Map<String, MqttClient>> tempActiveClients = new HashMap<>(activeClients);
		Map<String, MqttClient> clientsByAlias = tempActiveClients.get(configuration.getAlias());
		
		MqttClient client = getCurrentClientFromAliasBroker(configuration.getAlias(), configuration.getClientId(), clientsByAlias);
		client.unsubscribe(configuration.getTopic());
	}
	
	
	/**
	 * Wraps the flat adapter parameters into a one-client, one-topic ConnectionsConfig so that new
	 * clients go through the same makeClient path as those from the config file.
	 */
	private MqttClient buildNewClient(MqttCommonConfiguration config) throws MqttException{
		QOS qos;
		if (config instanceof PublisherConfiguration){
			LOGGER.warn("no QOS provided, defaulting to AT_LEAST_ONCE"); 
			// A publisher has no QoS of its own here, so this default is used and the warning is
			// logged each time such a client is built.
			qos = QOS.AT_LEAST_ONCE;
		}else{
			// The subscriber's QoS string has to equal a QOS constant name exactly; any other text
			// makes valueOf throw IllegalArgumentException.
			qos = QOS.valueOf(((SubscriberConfiguration) config).getQos());
		}
		TopicConfig topicConfig = new TopicConfig(config.getTopic(), qos);
		ClientConfig clientConfig = new ClientConfig(config.getClientId(), config.getStateful(), null, config.getClientTimeout(),
				config.getLoginUsername(), config.getLoginPassword());
		ConnectionsConfig connectionsConfig = new ConnectionsConfig(config.getAlias(), config.getServer(),
				Arrays.asList(clientConfig), Arrays.asList(topicConfig), config.getKeystorePath(), config.getKeystorePassword());
		return makeClient(new MemoryPersistence(), connectionsConfig, clientConfig);
	}
	
	/**
	 * Cancels every timer, then disconnects each connected client, logging and skipping any
	 * failure so the remaining clients are still handled. The returned state keeps the client
	 * objects, now disconnected, and holds no timers.
	 */
	public StarterState closeAllClients(){
		// Cancelling first means no pending timer task runs after this point.
		timerAliasClients.values().forEach(timerClients -> timerClients.values().forEach(Timer::cancel));
		Map<String, Map<String, MqttClient>> remainingClients = new HashMap<>();
		for (Map.Entry<String, Map<String, MqttClient>> entry : activeClients.entrySet()){
			String alias = entry.getKey();
			Map<String, MqttClient> clientByAlias = entry.getValue();
			for (Map.Entry<String, MqttClient> entryClient : clientByAlias.entrySet()){
				MqttClient client = entryClient.getValue();
				String clientId = entryClient.getKey();
				try {
					// Clients that are already disconnected are left as they are and still carried
					// into the result.
					if (client.isConnected()){
						LOGGER.info("disconnecting clientId: {}, alias: {}", clientId, alias);
						client.disconnect();
						// Puts the same client back under its existing key; replacing a value is
						// not a structural change, so the ongoing iteration over the entry set is
						// not disturbed.
						clientByAlias.put(clientId, client);
					}
				} catch (Exception e) {
					LOGGER.error("Problems occured during disconnect client: " + clientId +" for alias " +alias, e);
				}
				// The alias entry is added inside the inner loop, so an alias with no clients does
				// not appear in the returned state. The returned state also holds no timers: they
				// were cancelled above.
				remainingClients.put(alias, clientByAlias);
			}
		}
		return new StarterState(remainingClients, Collections.emptyMap());
	}
	
	/**
	 * Returns true when UUID.fromString rejects the id with IllegalArgumentException, and false
	 * when it parses.
	 */
	private boolean invalidUUIDClientId(String clientId){
		try{
			UUID.fromString(clientId);
			return false;
		}catch (IllegalArgumentException e){
			return true;
		}
	}
	
	/**
	 * Config-file publish path: the client must be registered, the keystore settings are
	 * file-wide, and credentials and statefulness come from the client's element when one exists.
	 * After publishing, the timer for this client is re-armed if the file marks it
	 * online-on-demand. The client maps are carried over unchanged.
	 */
	private StarterState publishMessageFromConfigFile(String alias, String clientId, String topic, MqttMessage message, URL configFile) throws MqttException, DocumentException, IOException{
		
		Map<String, Map<String, MqttClient>> tempActiveClients = new HashMap<>(activeClients);
		Map<String, MqttClient> clientsByAlias = tempActiveClients.get(alias);
		MqttClient client = getCurrentClientFromAliasBroker(alias, clientId, clientsByAlias);
		Element clientIdElement = ConfigParser.getClientElement(configFile, alias, clientId);
		// Keystore path and password are read from the file as a whole, not per alias or client.
		String keyStorePath = ConfigParser.getKeyStorePath(configFile);
		String keyStorePassword = ConfigParser.getPasswordKeyStore(configFile);
		if (clientIdElement != null){
			String loginUsername = ConfigParser.getLoginUsernameFromClientId(clientIdElement);
			String loginPassword = ConfigParser.getLoginPasswordFromClientId(clientIdElement);
			boolean stateful = ConfigParser.getStatefulFromClientId(clientIdElement);
			if (!client.isConnected()) {
				connectClient(client, keyStorePath, keyStorePassword, loginUsername, loginPassword, stateful);
			}
		}else{
			if (!client.isConnected()){
				// no client element: connect stateless without credentials
				connectClient(client, keyStorePath, keyStorePassword, null, null, Boolean.FALSE);	
			}
		}
		// The message's own QoS and retained flag are used; the topic comes from the caller.
		client.publish(topic, message);

		// Rearming after each publish means the idle timeout is counted from the most recent
		// publish.
		Map<String, Map<String, Timer>>  tmpTimerAliasClients = configTimeOutOnlineOnDemand(alias, clientId, client, clientIdElement);
		return new StarterState(tempActiveClients, tmpTimerAliasClients);
	}
	
	/**
	 * Adapter-parameter publish path: connects from the parameters when needed, publishes, then
	 * arms a timer when the connection mode is ONLINE_ON_DEMAND.
	 */
	private StarterState publishMessageFromAdapterParameters(PublisherConfiguration config, MqttMessage message, Map<String, Map<String, MqttClient>> tempActiveClients) throws MqttException{
		Map<String, MqttClient> clientsByAlias = tempActiveClients.get(config.getAlias());
		
		MqttClient client = getCurrentClientFromAliasBroker(config.getAlias(), config.getClientId(), clientsByAlias);
		// Only the text "true" in any letter case yields true; for example "yes" yields false.
		Boolean stateful = Boolean.valueOf(config.getStateful().toLowerCase());
		
		if (!client.isConnected()) {
			connectClient(client, config.getKeystorePath(), config.getKeystorePassword(), config.getLoginUsername(), config.getLoginPassword(), stateful);
		}
		client.publish(config.getTopic(), message);
		
		// The mode string must equal a ConnectionMode constant name exactly; parsing happens after
		// the publish, so a bad mode throws only once the message has been sent.
		Map<String, Map<String, Timer>>  tmpTimerAliasClients = configTimeOutOnlineOnDemand(
				config.getAlias(), config.getClientId(), client, config.getClientTimeout(), ConnectionMode.valueOf(config.getConnectionMode()));
		
		return new StarterState(tempActiveClients, tmpTimerAliasClients);
	}
	
	/**
	 * Config-file subscribe path: resolves the topic and QoS, reads connection settings from the
	 * file, and subscribes with a listener bound to the alias and callback. Connecting and arming
	 * the timer happen only when the client is disconnected and its mode is not
	 * ALWAYS_ONLINE_ON_FIRST_PUBLISH; otherwise it subscribes on the client as it stands.
	 */
	private StarterState subscribeFromConfigFile(SubscriberConfiguration config, SubscriptionExecutor callback, URL configFile) throws MqttException, DocumentException, IOException{
		Map<String, Map<String, Timer>>  tmpTimerAliasClients = new HashMap<>(timerAliasClients);
		Map<String, Map<String, MqttClient>> tempActiveClients = new HashMap<>(activeClients);
		Map<String, MqttClient> clientsByAlias = tempActiveClients.get(config.getAlias());
		
		MqttClient client = getCurrentClientFromAliasBroker(config.getAlias(), config.getClientId(), clientsByAlias);
		
		// Topic and QoS from the parameters win when both are non-empty; otherwise the file is
		// searched by topic.
		TopicConfig topicConfig = getTopicFromAdapterParameterOrConfigFile(config.getTopic(), config.getQos(), callback, configFile);
		
		Element clientIdElement = ConfigParser.getClientElement(configFile, config.getAlias(), config.getClientId());
		String keyStorePath = ConfigParser.getKeyStorePath(configFile);
		String keyStorePassword = ConfigParser.getPasswordKeyStore(configFile);
		String loginUsername = ConfigParser.getLoginUsernameFromClientId(clientIdElement);
		String loginPassword = ConfigParser.getLoginPasswordFromClientId(clientIdElement);
		boolean stateful = ConfigParser.getStatefulFromClientId(clientIdElement);
		
		if (!client.isConnected() && !isAlwaysOnlineOnFirstPublishConnection(clientIdElement)) {
			connectClient(client, keyStorePath, keyStorePassword, loginUsername, loginPassword, stateful);
			// The int QoS level of the resolved topic config is used, not the raw parameter
			// string.
			client.subscribe(config.getTopic(), topicConfig.getQos().value, new MessageListener(config.getAlias(), topicConfig));
			tmpTimerAliasClients = configTimeOutOnlineOnDemand(config.getAlias(), config.getClientId(), client, clientIdElement);
		}else{
			client.subscribe(config.getTopic(), topicConfig.getQos().value, new MessageListener(config.getAlias(), topicConfig));
		}
		return  new StarterState(tempActiveClients, tmpTimerAliasClients);
	}

	/**
	 * Both topic and qos must be non-empty for the parameters to be used; for example an empty qos
	 * sends the lookup to the config file. The callback is attached to whichever config results.
	 */
	private TopicConfig getTopicFromAdapterParameterOrConfigFile(String topic, String qos, SubscriptionExecutor callback, URL configFile)
			throws DocumentException, IOException {
		TopicConfig topicConfig;
		if (StringUtils.isNotEmpty(topic) && StringUtils.isNotEmpty(qos)){
			topicConfig = ConfigParser.buildTopicConfig(topic, qos);
		}else{
			topicConfig = ConfigParser.getTopicConfig(configFile, topic);
		}
		topicConfig.setToBeExecuted(callback);
		return topicConfig;
	}
	
	/**
	 * Parameter-based counterpart of subscribeFromConfigFile: the topic and QoS come from the
	 * parameters alone, and the connection mode string decides whether to connect and arm a timer.
	 */
	private StarterState subscribeFromAdapterParameters(SubscriberConfiguration config, SubscriptionExecutor callback, Map<String, Map<String, MqttClient>> tempActiveClients) throws MqttException{
		Map<String, Map<String, Timer>>  tmpTimerAliasClients = new HashMap<>(timerAliasClients);
		
		Map<String, MqttClient> clientsByAlias = tempActiveClients.get(config.getAlias());
		MqttClient client = getCurrentClientFromAliasBroker(config.getAlias(), config.getClientId(), clientsByAlias);
		
		TopicConfig topicConfig = ConfigParser.buildTopicConfig(config.getTopic(), config.getQos());
		topicConfig.setToBeExecuted(callback);
		// Parsed as in publishMessageFromAdapterParameters: only "true" in any case gives true.
		Boolean stateful = Boolean.valueOf(config.getStateful().toLowerCase());

		// The mode string is parsed here as well and must match a ConnectionMode constant name
		// exactly.
		if (!client.isConnected() && !ConnectionMode.ALWAYS_ONLINE_ON_FIRST_PUBLISH.equals(ConnectionMode.valueOf(config.getConnectionMode()))) {
			connectClient(client, config.getKeystorePath(), config.getKeystorePassword(), config.getLoginUsername(), config.getLoginPassword(), stateful);
			client.subscribe(config.getTopic(), topicConfig.getQos().value, new MessageListener(config.getAlias(), topicConfig));
			
			tmpTimerAliasClients = configTimeOutOnlineOnDemand(
					config.getAlias(), config.getClientId(), client, config.getConnectionMode(), config.getClientTimeout());
			
		}else{
			client.subscribe(config.getTopic(), topicConfig.getQos().value, new MessageListener(config.getAlias(), topicConfig));
		}
		return  new StarterState(tempActiveClients, tmpTimerAliasClients);
	}
	
	/**
	 * Connects unconditionally; every caller checks isConnected first.
	 */
	private void connectClient(MqttClient client, String keyStorePath, String keyStorePassword, String loginUsername, String loginPassword, Boolean stateful) throws MqttException {
		MqttConnectOptions connOpts = createConnectionOptions(client.getServerURI(), client.getClientId(), stateful, keyStorePath, keyStorePassword,
				loginUsername, loginPassword);
		client.connect(connOpts);
	}

	private MqttClient getCurrentClientFromAliasBroker(String alias, String clientId, Map<String, MqttClient> clientsByAlias) {
		return checkParamRegisteredInConfigFile(alias, clientId, clientsByAlias);
	}

	/**
	 * Separates the two failures: a missing alias map and a missing client id under an existing
	 * alias each throw IllegalArgumentException with their own message.
	 */
	private static MqttClient checkParamRegisteredInConfigFile(String alias, String clientId, Map<String, MqttClient> clientsByAlias) {
		if (clientsByAlias == null) {
			throw new IllegalArgumentException("The desired alias (" + alias + ") is not registered.");
		}
		MqttClient client = clientsByAlias.get(clientId);
		
		if (client == null) {
			throw new IllegalArgumentException("The desired client id (" + clientId + ") is not registered for the broker "
					+ alias);
		}
		return client;
	}
	
	/**
	 * Starts from a copy of the current timers. When the client element says online-on-demand, any
	 * running timer for this alias and client id is cancelled and a new Timer is scheduled to run
	 * TimerClientTask once after the configured number of seconds. Each call creates a new Timer,
	 * and so a new background thread.
	 */
	private Map<String, Map<String, Timer>> configTimeOutOnlineOnDemand(String alias, String clientId, MqttClient client, Element clientIdElement) {
		Map<String, Map<String, Timer>>  tmpTimerAliasClients = new HashMap<>(timerAliasClients);
		if (isOnlineOnDemandConnection(clientIdElement)){
			Integer timeout = ConfigParser.getTimeOutConnectionFromClientId(clientIdElement);
			
			Map<String, Timer> timerClients = new HashMap<>();
			// With no timers at all the lookup is skipped; otherwise get may still return null for
			// an alias without timers, which is handled further down.
			if (!tmpTimerAliasClients.isEmpty()){
				// This inner map is the same object held by the current state, so the put below is
				// also seen through the old state.
				timerClients = tmpTimerAliasClients.get(alias);
				cancelClientTimerTask(timerClients, clientId); 
			}
			Timer clientIdTimer = new Timer();
			// Multiplying by 1000L does the arithmetic in long: 3,000,000 seconds gives
			// 3,000,000,000 ms, which would overflow an int.
			clientIdTimer.schedule(new TimerClientTask(client), timeout * 1000L);
			if (timerClients == null){
				timerClients = new HashMap<>();
			}
			timerClients.put(clientId, clientIdTimer);
			tmpTimerAliasClients.put(alias, timerClients);
		}
		return tmpTimerAliasClients;
	}
	
	
	/**
	 * Same steps as the Element overload, but the mode is a string parsed with
	 * ConnectionMode.valueOf and the timeout comes from the parameters; note the argument order
	 * mode, then timeout.
	 */
	private Map<String, Map<String, Timer>> configTimeOutOnlineOnDemand(String alias, String clientId, MqttClient client, String connectionMode, Integer connectionTimeout) {
		Map<String, Map<String, Timer>>  tmpTimerAliasClients = new HashMap<>(timerAliasClients);
		if (ConnectionMode.ONLINE_ON_DEMAND.equals(ConnectionMode.valueOf(connectionMode))) {
			Map<String, Timer> timerClients = new HashMap<>();
			if (!tmpTimerAliasClients.isEmpty()){
				timerClients = tmpTimerAliasClients.get(alias);
				cancelClientTimerTask(timerClients, clientId);
			}
			Timer clientIdTimer = new Timer();
			clientIdTimer.schedule(new TimerClientTask(client), connectionTimeout * 1000L);
			if (timerClients == null){
				timerClients = new HashMap<>();
			}
			timerClients.put(clientId, clientIdTimer);
			tmpTimerAliasClients.put(alias, timerClients);
		}
		return tmpTimerAliasClients;
	}
	
	
	/**
	 * Same steps again with an already parsed mode; here the argument order is timeout, then mode.
	 */
	private Map<String, Map<String, Timer>> configTimeOutOnlineOnDemand(String alias, String clientId, MqttClient client, Integer timeout, ConnectionMode mode) {
		Map<String, Map<String, Timer>>  tmpTimerAliasClients = new HashMap<>(timerAliasClients);
		if (ConnectionMode.ONLINE_ON_DEMAND.equals(mode)){
			Map<String, Timer> timerClients = new HashMap<>();
			if (!tmpTimerAliasClients.isEmpty()){
				timerClients = tmpTimerAliasClients.get(alias);
				cancelClientTimerTask(timerClients, clientId);
			}
			Timer clientIdTimer = new Timer();
			clientIdTimer.schedule(new TimerClientTask(client), timeout * 1000L);
			if (timerClients == null){
				timerClients = new HashMap<>();
			}
			timerClients.put(clientId, clientIdTimer);
			tmpTimerAliasClients.put(alias, timerClients);
		}
		return tmpTimerAliasClients;
	}

	/**
	 * Accepts a null map or a missing client id and then does nothing.
	 */
	private void cancelClientTimerTask(Map<String, Timer> timerClients, String clientId) {
		if (timerClients != null){
			Timer timer = timerClients.get(clientId);
			if (timer != null){
				timer.cancel();
			}
		}
	}
	
	/**
	 * The mode is read from the client element and compared with the constant by equals.
	 */
	private boolean isOnlineOnDemandConnection(Element clientIdElement) {
		return ConfigParser.getModeConnectionFromClientId(clientIdElement).equals(ConnectionMode.ONLINE_ON_DEMAND);
	}
	
	private boolean isAlwaysOnlineOnFirstPublishConnection(Element clientIdElement) {
		return ConfigParser.getModeConnectionFromClientId(clientIdElement).equals(ConnectionMode.ALWAYS_ONLINE_ON_FIRST_PUBLISH);
	}
	
	
	/**
	 * Creates the client for the alias's server and the client id, and attaches the logging
	 * callback. Only ALWAYS_ONLINE_ON_STARTUP clients connect here, and any exception while
	 * connecting is logged and swallowed, so the client is returned unconnected and connectClient
	 * can connect it later.
	 */
	private static MqttClient makeClient(MqttClientPersistence persistence, ConnectionsConfig configConnection, 
			ClientConfig clientConfig) throws MqttException {
		MqttClient client = new MqttClient(configConnection.getServer(), clientConfig.getClientId(), persistence);
		// Set before any connect, so the callback also sees the startup connection.
		client.setCallback(new MainCallback(configConnection));
		
		if (ConnectionMode.ALWAYS_ONLINE_ON_STARTUP.equals(clientConfig.getMode())){
			try {
				createConnectionOnStartUp(configConnection, clientConfig, client);
			} catch (Exception e) {
				LOGGER.warn("Could not connect client on startup", e);
			}
		}
		return client;
	}

	private static void createConnectionOnStartUp(ConnectionsConfig configConnection, ClientConfig clientConfig,
			MqttClient client) throws MqttException {
		MqttConnectOptions connOpts = createConnectionOptions(configConnection.getServer(), clientConfig.getClientId(), clientConfig.isStateful(),
				configConnection.getKeyStorePath(), configConnection.getKeyStorePassword(), clientConfig.getLoginUsername(), clientConfig.getLoginPassword());
		client.connect(connOpts);
	}
	
	private static MqttConnectOptions createConnectionOptions(String server, String clientId, boolean stateful,
			String keyStorePath, String keyStorePassword, String loginUsername, String loginPassword) {
		MqttConnectOptions connOpts = new MqttConnectOptions();
		
		if (StringUtils.isNotEmpty(loginUsername) && StringUtils.isNotEmpty(loginPassword)){
			connOpts.setUserName(loginUsername);
			connOpts.setPassword(loginPassword.toCharArray());
		}
		char[] passwordArray = new char[0];
		if (keyStorePassword != null){
			passwordArray = keyStorePassword.toCharArray();
		}
		setStatefulConnection(connOpts, clientId, stateful);
		
		if (server.startsWith(SSL_SUPPORT)) {
			connOpts.setSocketFactory(SslUtil.getSocketFactory(keyStorePath, passwordArray));
		}
		return connOpts;
	}

	/**
	 * Maps the stateful flag to MQTT's clean-session bit: stateful means cleanSession false, so
	 * the broker keeps the session, including subscriptions and queued QoS 1 and 2 messages,
	 * across reconnects.
	 */
	private static void setStatefulConnection(MqttConnectOptions connOpts, String clientId, boolean stateful) {
		if (stateful){
			connOpts.setCleanSession(false);
			LOGGER.info("Stateful connection for client {}", clientId);
		}else{
			connOpts.setCleanSession(true);
			LOGGER.info("Stateless connection for client {}", clientId);
		}
	}

	/**
	 * Builds a Message document with the children Source (alias), Topic, Id, Content and Retained,
	 * each preceded by a line-break text node. The payload goes into Content base64-encoded with
	 * an encoding attribute. A null payload leaves Content empty.
	 */
	static X4Document makeInput(String alias, String topic, MqttMessage message) {
		Document doc = DocumentFactory.getInstance().createDocument();
		Element root = doc.addElement("Message");
		 
		root.addText(LINEBREAK_INDENT);
		DOM4jUtils.addTextElement(root, "Source", alias);
		 
		root.addText(LINEBREAK_INDENT);
		DOM4jUtils.addTextElement(root, "Topic", topic);		
		root.addText(LINEBREAK_INDENT);
		 
		DOM4jUtils.addIntegerElement(root, "Id", message.getId());
		 
		root.addText(LINEBREAK_INDENT);
		Element content = root.addElement("Content");
		content.addAttribute("encoding", "base64");
		byte[] data = message.getPayload();
		if (data != null){
			// The MIME encoder breaks lines at 76 characters with CRLF: 3 bytes become 4
			// characters, and 60 bytes become 80 characters split into a line of 76 and a line of
			// 4.
			content.addText(Base64.getMimeEncoder().encodeToString(data));
		}
		 
		root.addText(LINEBREAK_INDENT);
		DOM4jUtils.addTextElement(root, "Retained", Boolean.valueOf(message.isRetained()));
		 
		// A final line break without a tab, so the closing Message tag starts on its own line.
		root.addText("\r\n"); 
		return X4DocumentFactory.createX4Document(doc);
	}
	
	/**
	 * Listener registered with each subscribe call; it turns each message into the XML input and
	 * runs the subscription's callback. Any exception from either step is logged and not rethrown,
	 * so it does not reach the client's delivery thread.
	 */
	private static class MessageListener implements IMqttMessageListener {
		private final String alias;
		private final SubscriptionExecutor toBeExecuted;
		
	    public MessageListener(String alias, TopicConfig config) {
	    	this.alias = Objects.requireNonNull(alias, "an alias is required");
	    	Objects.requireNonNull(config, "a topic configuration is required");
	    	// The executor is read once, when the listener is built, so later changes to the topic
	    	// config do not reach this listener.
	    	this.toBeExecuted = config.getToBeExecuted();
	    }

	    public void messageArrived(String topic, MqttMessage message) throws Exception {
	    	try {
	    		X4Document input = makeInput(this.alias, topic, message);
	    		this.toBeExecuted.execute(input, message);
	    	}catch (Exception e) {
	    		LOGGER.error("Execution has thrown an exception ", e);
			}
	    }
	}
	
	/**
	 * Client-wide callback that only logs, prefixing each line with the alias so output from
	 * several brokers can be told apart.
	 */
	private static class MainCallback implements MqttCallbackExtended {
		private final String logPrefix;
		
	    public MainCallback(ConnectionsConfig config) {
	    	Objects.requireNonNull(config, "a client config is required");
	        this.logPrefix = "[ConnectionAlias: " + config.getAlias() + "] ";
	    }

	    // Called when the client lost the connection to the broker
	    public void connectionLost(Throwable cause) {
	        LOGGER.warn(logPrefix + "connection lost", cause);
	    }

	    // Called when a message arrives from the server that matches any
	    // subscription made by the client
	    public void messageArrived(String topic, MqttMessage message) throws Exception {
	    	LOGGER.info("{}got message {} in topic {}", logPrefix, message.getId(), topic);
	    }

	    // Called when a outgoing publish is complete
	    public void deliveryComplete(IMqttDeliveryToken token) {
	        LOGGER.info("{}delivery completed for token {}", logPrefix, token.getMessageId());
	    }
	    
	    @Override
	    public void connectComplete(boolean reconnect, String serverURI) {
	    	String state = "connected";
	    	// The reconnect flag separates an automatic reconnect from a first connect in the log.
	    	if (reconnect) {
	    		state = "reconnected";
	    	}
	    	LOGGER.info("{}{} to {}", logPrefix, state, serverURI);
	    }
	}
	
	 /**
	  * One-shot task run by an online-on-demand timer. It disconnects the client but leaves it
	  * registered, and the next publish or subscribe reconnects it because those paths check
	  * isConnected first.
	  */
	 class TimerClientTask extends TimerTask {
		 MqttClient client;

		 public TimerClientTask(MqttClient aClient){
			 this.client = aClient;	 
		 }
		 @Override
	     public void run() {
	        LOGGER.info("Timer up. Close connection for clientId: {}", this.client.getClientId());
	        try {
				// A failed disconnect is logged, and the client is left in whatever state it was
				// in.
				this.client.disconnect();
			} catch (MqttException e) {
				LOGGER.error("Timer up! Problems while trying to disconnect clientId: {}", this.client.getClientId());
			}
	     }
	}
}
