/*
 * Holds one client's settings for a broker connection as immutable values. These are the ID,
 * whether the session is stateful, the connection mode, a disconnect timeout and login
 * credentials. The constructor turns the optional raw inputs into primitive defaults.
 */
package de.lanritro.integration.adapter.mqtt.listener;

import org.apache.commons.lang.BooleanUtils;

/**
 * Client configuration.
 * Containing client ID and connection parameters.
 *
 */
public class ClientConfig {
    private final String clientId;
    private final boolean stateful;

    /**
     * Connection mode
     */
    private final ConnectionMode mode;

    /**
     * Timeout disconnection
     */
    private final int timeout;

    /**
     * Login username
     */
    private final String loginUsername;

    /**
     * Login password
     */
    private final String loginPassword;

    public ClientConfig(String clientId, String stateful, ConnectionMode mode, Integer timeout, String loginUsername, String loginPassword) {
        this.clientId = clientId;
        // A missing value defaults to true. Other text goes through BooleanUtils.toBoolean, so
        // "true", "yes" or "on" give true and unrecognized text gives false.
        if (stateful == null) {
            this.stateful = true;
        } else {
            this.stateful = BooleanUtils.toBoolean(stateful);
        }
        this.mode = mode;
        // A null timeout becomes 0. No range check is made here.
        if (timeout == null) {
            this.timeout = 0;
        } else {
            this.timeout = timeout;
        }
        this.loginUsername = loginUsername;
        this.loginPassword = loginPassword;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isStateful() {
        return stateful;
    }

    public ConnectionMode getMode() {
        return mode;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getLoginUsername() {
        return loginUsername;
    }


    public String getLoginPassword() {
        return loginPassword;
    }
}
