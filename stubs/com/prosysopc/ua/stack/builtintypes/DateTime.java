/*
 * Stands in for the Prosys OPC UA SDK type of this name, which no registry serves, and hands the
 * work on to Eclipse Milo. See README, "Stand-ins".
 */
package com.prosysopc.ua.stack.builtintypes;

import java.time.Instant;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A point in time in 100 nanosecond steps since 1601-01-01 UTC.
 */
public final class DateTime {
    public static final DateTime MIN_VALUE = new DateTime(0L);

    private static final long TICKS_TO_1970 = 116_444_736_000_000_000L;

    private final long value;

    public DateTime(long value) {
        this.value = value;
    }

    public DateTime(Calendar calendar) {
        this(calendar.getTimeInMillis() * 10_000 + TICKS_TO_1970);
    }

    /**
     * The month counts from 0; the fraction is in 100 nanosecond steps.
     */
    public DateTime(int year, int month, int day, int hour, int minute, int second, int fraction, TimeZone zone) {
        this(ticks(year, month, day, hour, minute, second, zone) + fraction);
    }

    private static long ticks(int year, int month, int day, int hour, int minute, int second, TimeZone zone) {
        Calendar calendar = new GregorianCalendar(zone);
        calendar.clear();
        calendar.set(year, month, day, hour, minute, second);
        return calendar.getTimeInMillis() * 10_000 + TICKS_TO_1970;
    }

    public static DateTime currentTime() {
        return new DateTime(System.currentTimeMillis() * 10_000 + TICKS_TO_1970);
    }

    public long getValue() {
        return value;
    }

    public long getTimeInMillis() {
        return (value - TICKS_TO_1970) / 10_000;
    }

    public Calendar getCalendar(TimeZone zone) {
        Calendar calendar = new GregorianCalendar(zone);
        calendar.setTimeInMillis(getTimeInMillis());
        return calendar;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateTime && ((DateTime) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Instant.ofEpochMilli(getTimeInMillis()).toString();
    }
}
