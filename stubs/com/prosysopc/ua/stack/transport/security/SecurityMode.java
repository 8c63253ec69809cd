/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.transport.security;

import java.util.Objects;

import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;

/**
 * A security policy with the message security mode used with it.
 */
public final class SecurityMode {
    public static final SecurityMode NONE = new SecurityMode(SecurityPolicy.NONE, MessageSecurityMode.None);
    public static final SecurityMode BASIC128RSA15_SIGN = new SecurityMode(SecurityPolicy.BASIC128RSA15, MessageSecurityMode.Sign);
    public static final SecurityMode BASIC128RSA15_SIGN_ENCRYPT =
            new SecurityMode(SecurityPolicy.BASIC128RSA15, MessageSecurityMode.SignAndEncrypt);
    public static final SecurityMode BASIC256_SIGN = new SecurityMode(SecurityPolicy.BASIC256, MessageSecurityMode.Sign);
    public static final SecurityMode BASIC256_SIGN_ENCRYPT = new SecurityMode(SecurityPolicy.BASIC256, MessageSecurityMode.SignAndEncrypt);
    public static final SecurityMode BASIC256SHA256_SIGN = new SecurityMode(SecurityPolicy.BASIC256SHA256, MessageSecurityMode.Sign);
    public static final SecurityMode BASIC256SHA256_SIGN_ENCRYPT =
            new SecurityMode(SecurityPolicy.BASIC256SHA256, MessageSecurityMode.SignAndEncrypt);

    private final SecurityPolicy securityPolicy;
    /**
     * Milo's MessageSecurityMode enum, whereas the Prosys SDK's SecurityMode uses the SDK's own
     * MessageSecurityMode type.
     */
    private final MessageSecurityMode messageSecurityMode;

    public SecurityMode(SecurityPolicy securityPolicy, MessageSecurityMode messageSecurityMode) {
        this.securityPolicy = securityPolicy;
        this.messageSecurityMode = messageSecurityMode;
    }

    public SecurityPolicy getSecurityPolicy() {
        return securityPolicy;
    }

    public MessageSecurityMode getMessageSecurityMode() {
        return messageSecurityMode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SecurityMode && ((SecurityMode) o).securityPolicy == securityPolicy
                && ((SecurityMode) o).messageSecurityMode == messageSecurityMode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(securityPolicy, messageSecurityMode);
    }

    /**
     * NONE, or the policy and mode, such as BASIC256SHA256_SIGN.
     */
    @Override
    public String toString() {
        if (securityPolicy == SecurityPolicy.NONE) {
            return "NONE";
        }
        return securityPolicy + (messageSecurityMode == MessageSecurityMode.Sign ? "_SIGN" : "_SIGN_ENCRYPT");
    }
}
