/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.core;

import com.prosysopc.ua.stack.builtintypes.UnsignedByte;

/**
 * How the server computes aggregates.
 */
public class AggregateConfiguration {
    private final boolean useServerCapabilitiesDefaults;
    private final boolean treatUncertainAsBad;
    private final UnsignedByte percentDataBad;
    private final UnsignedByte percentDataGood;
    private final boolean useSlopedExtrapolation;

    public AggregateConfiguration(boolean useServerCapabilitiesDefaults, boolean treatUncertainAsBad,
            UnsignedByte percentDataBad, UnsignedByte percentDataGood, boolean useSlopedExtrapolation) {
        this.useServerCapabilitiesDefaults = useServerCapabilitiesDefaults;
        this.treatUncertainAsBad = treatUncertainAsBad;
        this.percentDataBad = percentDataBad;
        this.percentDataGood = percentDataGood;
        this.useSlopedExtrapolation = useSlopedExtrapolation;
    }

    public boolean getUseServerCapabilitiesDefaults() {
        return useServerCapabilitiesDefaults;
    }

    public boolean getTreatUncertainAsBad() {
        return treatUncertainAsBad;
    }

    public UnsignedByte getPercentDataBad() {
        return percentDataBad;
    }

    public UnsignedByte getPercentDataGood() {
        return percentDataGood;
    }

    public boolean getUseSlopedExtrapolation() {
        return useSlopedExtrapolation;
    }
}
