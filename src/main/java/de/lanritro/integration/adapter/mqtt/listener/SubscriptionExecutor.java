/*
 * Callback invoked with a document built for an incoming MQTT message, together with the message
 * itself.
 */
package de.lanritro.integration.adapter.mqtt.listener;

import de.lanritro.integration.util.x4documents.X4Document;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public interface SubscriptionExecutor {

  void execute(X4Document documentToBeSent, MqttMessage mqttMessage);
}
