/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua;

public class SecureIdentityException extends Exception {
    public SecureIdentityException(Throwable cause) {
        super(cause);
    }
}
