/*
 * Hands each received message's document to a process reference built from a location string,
 * logging before and after the run.
 */
package de.lanritro.integration.adapter.mqtt.listener;

import de.lanritro.integration.util.x4documents.X4Document;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of SubscriptionExecutor, starting a process.
 *
 */
public class ProcessBasedSubscriptionExecutor implements SubscriptionExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessBasedSubscriptionExecutor.class);

    private ProcessReference process;

    public ProcessBasedSubscriptionExecutor(final String processLocation) {
        process = new ProcessReference(processLocation);
    }

    @Override
    public void execute(X4Document input, MqttMessage message) {
        LOGGER.info("Delivering MQTT message {} to process", message.getId());
        // Any exception from the process is logged with the message ID and swallowed, so execute
        // returns normally and its caller never sees the failure.
        try {
            process.executeProcess(input);
            LOGGER.info("MQTT message {} has been processed", message.getId());
        } catch (Exception e) {
            LOGGER.error("Process has thrown an exception during processing message " + message.getId(), e);
        }
    }
}
