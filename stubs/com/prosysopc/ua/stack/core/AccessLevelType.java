/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.core;

import java.util.EnumSet;

/**
 * The bits of a variable's access level.
 */
public enum AccessLevelType {
    CurrentRead, CurrentWrite, HistoryRead, HistoryWrite, SemanticChange, StatusWrite, TimestampWrite;

    public static EnumSet<AccessLevelType> fromValue(int bits) {
        EnumSet<AccessLevelType> levels = EnumSet.noneOf(AccessLevelType.class);
        for (AccessLevelType level : values()) {
            if ((bits & 1 << level.ordinal()) != 0) {
                levels.add(level);
            }
        }
        return levels;
    }
}
