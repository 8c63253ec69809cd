/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua;

/**
 * Anonymous, or a user name with its password.
 */
public class UserIdentity {
    private final String userName;
    private final String password;

    public UserIdentity() {
        this(null, null);
    }

    public UserIdentity(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
