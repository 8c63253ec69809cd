/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua;

/**
 * The transport protocols of an OPC UA application.
 */
public class UaApplication {
    public enum Protocol {
        OpcTcp, OpcHttps
    }
}
