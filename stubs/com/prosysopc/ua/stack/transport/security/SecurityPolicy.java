/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.transport.security;

/**
 * The security policies, by their URIs.
 */
public enum SecurityPolicy {
    NONE("None"), BASIC128RSA15("Basic128Rsa15"), BASIC256("Basic256"), BASIC256SHA256("Basic256Sha256");

    private final String policyUri;

    SecurityPolicy(String name) {
        this.policyUri = "http://opcfoundation.org/UA/SecurityPolicy#" + name;
    }

    public String getPolicyUri() {
        return policyUri;
    }
}
