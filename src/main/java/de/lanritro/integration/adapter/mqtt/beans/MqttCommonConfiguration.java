/*
 * Holds the broker settings that the publisher and subscriber configurations share: alias, client
 * id, topic, server address, connection mode and timeout, keystore, login, and the payload format.
 * The field annotations declare each setting as an adapter parameter with its data type, display
 * name and optional flag. Three settings also get an allowed value list, and four get an id
 * override. The accessors simply store and return values, except setInputFormat, which turns a
 * name into an IoType.
 */
package de.lanritro.integration.adapter.mqtt.beans;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.mqtt.listener.IoType;

public class MqttCommonConfiguration {

    /**
     * Both adapters require a non-blank alias for every operation.
     */
    @AdapterParameterIdOverride("Alias")
    @AdapterParameter (dataType = AdapterParameterDataType.STRING, displayName = "alias", description = "Alias of the broker (case sensitive)", optional = false)
    private String alias;
    /**
     * The subscriber adapter also requires this to parse as a UUID; the publisher only requires it
     * to be non-blank.
     */
    @AdapterParameterIdOverride("ClientId")
    @AdapterParameter (dataType = AdapterParameterDataType.STRING, displayName = "clientId", description = "Id of the client connected to broker who sending the message", optional = false)
    private String clientId;
    /**
     * An Integer, so null means unset; both adapters require a value when the connection mode is
     * ONLINE_ON_DEMAND.
     */
    @AdapterParameter (dataType = AdapterParameterDataType.INTEGER, displayName = "clientTimeout", description = "Timeout for the client connection to be released after the connection", optional = true)
    private Integer clientTimeout;
    /**
     * Kept as a String; the adapters turn it into a ConnectionMode with valueOf, so the text must
     * match a constant name exactly, including case.
     */
    @AdapterParameter (dataType = AdapterParameterDataType.ARRAY, displayName = "connectionMode", description = "Connection mode selected", optional = true)
    @AllowedPropertiesValue ( {
            @AllowedPropertyValue(displayName = "ALWAYS_ONLINE_ON_FIRST_PUBLISH", value = "ALWAYS_ONLINE_ON_FIRST_PUBLISH"),
            @AllowedPropertyValue(displayName = "ONLINE_ON_DEMAND", value = "ONLINE_ON_DEMAND")
    })
    private String connectionMode;
    /**
     * Held as the text "TRUE" or "FALSE", not as a boolean.
     */
    @AdapterParameter (dataType = AdapterParameterDataType.ARRAY, displayName = "stateful", description = "stateful state", optional = true)
    @AllowedPropertiesValue ( {
            @AllowedPropertyValue (displayName = "TRUE", value = "TRUE"),
            @AllowedPropertyValue (displayName = "FALSE", value = "FALSE")
    })
    private String stateful;
    @AdapterParameter (dataType = AdapterParameterDataType.STRING, displayName = "Keystore Path", description = "Path where keystore is located", optional = true)
    private String keystorePath;
    @AdapterParameter (dataType = AdapterParameterDataType.PASSWORD, displayName = "Keystore Password", description = "Password of the keystore", optional = true)
    private String keystorePassword;
    @AdapterParameterIdOverride("Topic")
    @AdapterParameter (dataType = AdapterParameterDataType.STRING, displayName = "topic", description = "Name of the Topic to send the message to", optional = false)
    private String topic;
    /**
     * Both adapters check this only in their adapter-parameter validation, which their validate
     * methods reach only after the alias, client id and topic terms have already failed.
     */
    @AdapterParameter (dataType = AdapterParameterDataType.STRING, displayName = "server", description = "server address (tcp://hostname:port or ssl://hostname:port)", optional = true)
    private String server;
    @AdapterParameterIdOverride("InputFormat")
    @AdapterParameter (dataType = AdapterParameterDataType.ARRAY, displayName = "inputFormat", description = "How the message is provided to the adapter", optional = false, defaultValue = "BYTES")
    @AllowedPropertiesValue ( {
            @AllowedPropertyValue (displayName = "BYTES", value = "BYTES"),
            @AllowedPropertyValue (displayName = "BASE64_STRING", value = "BASE64_STRING"),
            @AllowedPropertyValue (displayName = "BASE64_XML", value = "BASE64_XML")
    })
    private IoType inputFormat = IoType.BYTES;
    @AdapterParameter (dataType = AdapterParameterDataType.STRING, displayName = "Login Username", description = "Username to login into a topic", optional = true)
    private String loginUsername;
    @AdapterParameter (dataType = AdapterParameterDataType.PASSWORD, displayName = "Login Password", description = "Password to login into a topic", optional = true)
    private String loginPassword;

    //Getters & Setters

    public IoType getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String form) {
        // A null name keeps the BYTES default. Any other name is upper-cased before lookup, so
        // "base64_xml" becomes BASE64_XML, and a name that is not a constant makes valueOf throw
        // IllegalArgumentException.
        this.inputFormat = (form == null ? IoType.BYTES : IoType.valueOf(form.toUpperCase()));
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public Integer getClientTimeout() {
        return clientTimeout;
    }

    public void setClientTimeout(Integer clientTimeout) {
        this.clientTimeout = clientTimeout;
    }

    public String getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(String connectionMode) {
        this.connectionMode = connectionMode;
    }

    public String getStateful() {
        return stateful;
    }

    public void setStateful(String stateful) {
        this.stateful = stateful;
    }

    public String getKeystorePath() {
        return keystorePath;
    }

    public void setKeystorePath(String keystorePath) {
        this.keystorePath = keystorePath;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String keystorePassword) {
        this.keystorePassword = keystorePassword;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getLoginUsername() {
        return loginUsername;
    }

    public void setLoginUsername(String loginUsername) {
        this.loginUsername = loginUsername;
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }
}
