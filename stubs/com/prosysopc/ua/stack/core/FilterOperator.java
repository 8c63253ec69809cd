/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.core;

/**
 * Operators of content filter elements; the names are those of the OPC UA specification.
 */
public enum FilterOperator {
    /**
     * Only eight operators here; OPC UA also defines Or, IsNull, Between and others, which the
     * Prosys SDK's enum includes.
     */
    Equals, GreaterThan, LessThan, GreaterThanOrEqual, LessThanOrEqual, Like, Not, And
}
