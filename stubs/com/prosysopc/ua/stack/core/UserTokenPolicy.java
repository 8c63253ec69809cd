/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.core;

/**
 * A kind of user login an endpoint accepts.
 */
public class UserTokenPolicy {
    private final UserTokenType tokenType;

    /**
     * Holds only the token type; the Prosys SDK's policy also has a policy id and a security
     * policy URI.
     */
    public UserTokenPolicy(UserTokenType tokenType) {
        this.tokenType = tokenType;
    }

    public UserTokenType getTokenType() {
        return tokenType;
    }
}
