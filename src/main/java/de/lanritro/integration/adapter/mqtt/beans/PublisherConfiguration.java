/*
 * Declares the MQTT publisher's settings: the common MQTT ones plus an optional boolean retained
 * flag. As a primitive the field is false until it is set, which matches the false default
 * declared on the parameter.
 */
package de.lanritro.integration.adapter.mqtt.beans;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

/**
 * Adds the retained flag that the publisher sets on every message it sends.
 */
public class PublisherConfiguration extends MqttCommonConfiguration {

    @AdapterParameter (dataType = AdapterParameterDataType.BOOLEAN, displayName = "retained", description = "The broker keeps the message for clients that subscribe later", optional = true, defaultValue = "false")
    private boolean retained;

    public boolean isRetained() {
        return retained;
    }

    public void setRetained(boolean retained) {
        this.retained = retained;
    }
}
