/*
 * Extends the shared MQTT settings with the two values that only subscribing uses: the quality of
 * service to subscribe with and the process to run when a message arrives. The subscriber adapter
 * reads both through the plain getters below.
 */
package de.lanritro.integration.adapter.mqtt.beans;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class SubscriberConfiguration extends MqttCommonConfiguration{

    /**
     * Stored as the constant name, not a number. The subscriber adapter checks it only in its
     * adapter-parameter validation.
     */
    @AdapterParameter (dataType = AdapterParameterDataType.ARRAY, displayName = "qos", description = "Quality of Service of the topic", optional = false, defaultValue = "AT_LEAST_ONCE")
    @AdapterParameterIdOverride("QoS")
    @AllowedPropertiesValue ( {
            @AllowedPropertyValue(displayName = "AT_LEAST_ONCE", value = "AT_LEAST_ONCE"),
            @AllowedPropertyValue(displayName = "AT_MOST_ONCE", value = "AT_MOST_ONCE"),
            @AllowedPropertyValue(displayName = "EXACTLY_ONCE", value = "EXACTLY_ONCE")
    })
    private String qos;
    /**
     * Subscribe refuses to run while this is blank, while unsubscribe ignores it.
     */
    @AdapterParameter (dataType = AdapterParameterDataType.STRING, displayName = "process", description = "Process executed after receiving the message", optional = false)
    @AdapterParameterIdOverride("Process")
    private String process;

    public String getQos() {
        return qos;
    }

    public void setQos(String qos) {
        this.qos = qos;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }
}
