/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.transport.security;

/**
 * TLS versions for OPC UA over HTTPS; ALL_102 and ALL_104 are those the 1.02 and 1.04
 * specifications allow.
 */
public enum HttpsSecurityPolicy {
    TLS_1_0, TLS_1_1, TLS_1_2;

    public static final HttpsSecurityPolicy[] ALL_102 = {TLS_1_0, TLS_1_1, TLS_1_2};
    public static final HttpsSecurityPolicy[] ALL_104 = {TLS_1_2};
}
