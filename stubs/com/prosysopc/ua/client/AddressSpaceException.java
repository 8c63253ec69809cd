/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.client;

/**
 * A node could not be found or read from the address space.
 */
public class AddressSpaceException extends Exception {
    public AddressSpaceException(String message) {
        super(message);
    }
}
