/*
 * Lists three ways a client connects, each tagged with the numeric code returned by getMode.
 */
package de.lanritro.integration.adapter.mqtt.listener;

/**
 * Types of connects are possible
 */
public enum ConnectionMode {

    ALWAYS_ONLINE_ON_STARTUP (0),
    ALWAYS_ONLINE_ON_FIRST_PUBLISH (1),
    ONLINE_ON_DEMAND (2);
    private int mode;

    ConnectionMode(int aMode){
     mode = aMode;
    }

    public int getMode(){
        return mode;
    }
}
