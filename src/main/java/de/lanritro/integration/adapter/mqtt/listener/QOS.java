/*
 * Three MQTT delivery levels, each carrying its numeric code in value.
 */
package de.lanritro.integration.adapter.mqtt.listener;

/**
 * QOS Types
 */
public enum QOS {

    AT_MOST_ONCE(0),
    AT_LEAST_ONCE(1),
    EXACTLY_ONCE(2);

    public final int value;

    QOS(int value) {
        this.value = value;
    }
}
