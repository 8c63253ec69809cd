/*
 * Holds the connection and link parameters that an AMQP adapter is configured with. Each field is
 * tagged with @AdapterParameter so the adapter framework can present and fill it, and the class is
 * extended by the publisher and subscriber variants. AmqpBootstrapListener reads these values
 * through the getters to open a connection. When storedConfig names an entry loaded from
 * amqpconfig.xml, that entry replaces the host, port, credentials, container, queue, QoS and
 * SSL/SASL fields.
 */
package de.lanritro.integration.adapter.amqp.beans.configuration;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public abstract class AmqpConfiguration {

	/**
	 * Used as the lookup key into the configurations loaded at server start. When it matches,
	 * every other field here is ignored for the connection. It is also passed on as the link name,
	 * so a non-blank value becomes the subscription key.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "Stored Configuration", 
			description = "Name of stored pre-loaded parameter configuration in configuration file", optional = true)
	private String storedConfig;

	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "Host", description = "Host", optional = true)
	private String host;

	/**
	 * Integer rather than int, so it stays null when the parameter is not supplied and is handed
	 * on as null to the client factory.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "Port", description = "Port", optional = true)
	private Integer port;

	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "Username", description = "Login Username", optional = true)
	private String username;
	
	@AdapterParameter(dataType = AdapterParameterDataType.PASSWORD, displayName = "Password", description = "Login Password", optional = true)
	private String password;
	
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "Queue", description = "Name of the queue to send the message to", optional = true)
	private String queue;
	
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "Container", description = "Name of the container of the queue", optional = true)
	private String container;
	
	/**
	 * Set the Quality Of Service (QoS) of the messages
	 * 		0 = AT_MOST_ONCE (Default)
	 * 		1 = AT_LEAST_ONCE
	 * 		2 = EXACTLY_ONCE
	 */
	@AllowedPropertiesValue ({
		// The allowed values are the strings 0, 1 and 2. ConfigParser maps the file's qos
		// attribute onto the same three numbers, so both sources hand the same kind of Integer to
		// producer and consumer creation.
		@AllowedPropertyValue (displayName = "AT_MOST_ONCE", value = "0"),
		@AllowedPropertyValue (displayName = "AT_LEAST_ONCE", value = "1"),
		@AllowedPropertyValue (displayName = "EXACTLY_ONCE", value = "2")
	})
	@AdapterParameter(dataType = AdapterParameterDataType.ARRAY, displayName = "QoS", description = "Quality of Service of the queue", optional = true, defaultValue = "0")
	private Integer qos;

	/**
	 * Set the connection type. 
	 * 		false = plain AMQP 	(Default)
	 * 		true  = AMQP+SSL
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN, displayName = "Use SSL", description = "Choose which protocol to use for the transfer", optional = true, defaultValue = "false")
	private boolean useSsl;
	
	/**
	 * Flag to use SASL authentication
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN, displayName = "Use SASL", description = "Choose if SASL should be used for the transfer", optional = true, defaultValue = "false")
	private boolean useSasl;

	/**
	 * The SASL mechanism of the remote endpoint:
	 * 		PLAIN
	 * 		ANONYMOUS
	 * 		CRAM-MD5
	 * 		Digest-MD5
	 */
	@AllowedPropertiesValue ({
		@AllowedPropertyValue (displayName = "PLAIN", value = "PLAIN"), 			// (Default)
		@AllowedPropertyValue (displayName = "ANONYMOUS", value = "ANONYMOUS"),
		@AllowedPropertyValue (displayName = "CRAM-MD5", value = "CRAM-MD5"),
		@AllowedPropertyValue (displayName = "Digest-MD5", value = "Digest-MD5")
	})
	@AdapterParameter(dataType = AdapterParameterDataType.ARRAY, displayName = "Mechanism", description = "The SASL mechanism of the remote endpoint", optional = true, defaultValue = "PLAIN")
	private String mechanism;
	

	
	
	// ---------------------- GETTERS AND SETTERS ---------------------- //

	public String getStoredConfig() {
		return storedConfig;
	}

	public void setStoredConfig(String storedConfig) {
		this.storedConfig = storedConfig;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getQueue() {
		return queue;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	public String getContainer() {
		return container;
	}

	public void setContainer(String container) {
		this.container = container;
	}

	public Integer getQos() {
		return qos;
	}

	public void setQos(Integer qos) {
		this.qos = qos;
	}

	/**
	 * The field is a primitive, so an unset flag reads as false, which matches the declared
	 * default.
	 */
	public boolean isUseSsl() {
		return useSsl;
	}

	public void setUseSsl(boolean useSsl) {
		this.useSsl = useSsl;
	}

	public boolean isUseSasl() {
		return useSasl;
	}

	public void setUseSasl(boolean useSasl) {
		this.useSasl = useSasl;
	}

	/**
	 * Falls back to PLAIN when unset, the same default ConfigParser.getMechanism applies to the
	 * file, so both paths send a non-null mechanism to the client factory.
	 */
	public String getMechanism() {
		if (mechanism == null) {
			return "PLAIN";
		}
		
		return mechanism;
	}

	public void setMechanism(String mechanism) {
		this.mechanism = mechanism;
	}

	
}
