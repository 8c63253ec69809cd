/*
 * Declares the connection settings shared by the OPC UA client and subscriber adapters as an
 * abstract bean, so only its subclasses are instantiated. Each field is an adapter parameter. Only
 * the URL is required; the rest are optional, with a default declared on the annotation where one
 * exists.
 */
package de.lanritro.integration.adapter.opcua.beans.configuration;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

/**
 * Connection settings shared by the OPC UA client and subscriber adapters.
 */
public abstract class OpcUaConfiguration {

	/**
	 * Must start with opc.tcp:, for example opc.tcp://localhost:4840/standin.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "URL", description = "Connection URL of the OPC UA server (opc.tcp://host:port/path)", optional = false)
	private String url;

	/**
	 * Without a user the session is anonymous; a user needs a password.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "User", description = "User name for the server", optional = true)
	private String user;

	/**
	 * Declared with the PASSWORD data type, unlike the plain STRING of the user; the getter still
	 * returns the text as stored.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.PASSWORD, displayName = "Password", description = "Password of the user", optional = true)
	private String password;

	/**
	 * Only a mode that the server offers can be used.
	 */
	@AllowedPropertiesValue ({
		// Each value names an OPC UA security policy (Basic128Rsa15, Basic256 or Basic256Sha256),
		// with SIGN for signed messages or SIGN_ENCRYPT for signed and encrypted ones. NONE uses
		// neither.
		@AllowedPropertyValue (displayName = "NONE", value = "NONE"),
		@AllowedPropertyValue (displayName = "BASIC128RSA15_SIGN", value = "BASIC128RSA15_SIGN"),
		@AllowedPropertyValue (displayName = "BASIC128RSA15_SIGN_ENCRYPT", value = "BASIC128RSA15_SIGN_ENCRYPT"),
		@AllowedPropertyValue (displayName = "BASIC256_SIGN", value = "BASIC256_SIGN"),
		@AllowedPropertyValue (displayName = "BASIC256_SIGN_ENCRYPT", value = "BASIC256_SIGN_ENCRYPT"),
		@AllowedPropertyValue (displayName = "BASIC256SHA256_SIGN", value = "BASIC256SHA256_SIGN"),
		@AllowedPropertyValue (displayName = "BASIC256SHA256_SIGN_ENCRYPT", value = "BASIC256SHA256_SIGN_ENCRYPT")
	})
	@AdapterParameter(dataType = AdapterParameterDataType.ARRAY, displayName = "Security Mode", description = "Security mode of the connection", optional = true, defaultValue = "NONE")
	private String securityMode;

	/**
	 * As a Java boolean the field starts false, and true is only the default declared for the
	 * parameter. Code that builds this bean without calling the setter therefore gets false.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN, displayName = "Auto Reconnect", description = "Reconnect when the connection to the server is lost", optional = true, defaultValue = "true")
	private boolean autoReconnect;



	// ---------------------- GETTERS AND SETTERS ---------------------- //

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSecurityMode() {
		return securityMode;
	}

	public void setSecurityMode(String securityMode) {
		this.securityMode = securityMode;
	}

	public boolean isAutoReconnect() {
		return autoReconnect;
	}

	public void setAutoReconnect(boolean autoReconnect) {
		this.autoReconnect = autoReconnect;
	}
}
