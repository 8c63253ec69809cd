/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.builtintypes;

import org.eclipse.milo.opcua.stack.core.StatusCodes;

/**
 * An OPC UA status code; the two top bits tell good, uncertain and bad apart.
 */
public final class StatusCode {
    private final long value;

    /**
     * In this stub the code is taken and returned as a long, while the stack's StatusCode holds it
     * as an UnsignedInteger.
     */
    public StatusCode(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public boolean isGood() {
        return (value & 0xC0000000L) == 0;
    }

    public boolean isNotGood() {
        return !isGood();
    }

    public boolean isBad() {
        return (value & 0x80000000L) != 0;
    }

    /**
     * The code's name, such as Good or Bad_NodeIdUnknown.
     */
    public String getName() {
        return StatusCodes.lookup(value).map(nameAndText -> nameAndText[0]).orElse(String.format("0x%08X", value));
    }

    @Override
    public String toString() {
        return getName() + String.format(" (0x%08X)", value);
    }
}
