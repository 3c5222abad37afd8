/*
 * Converts second, minute, hour and day counts to milliseconds. The int argument is widened to
 * long before multiplying, so hoursInMillis(1) = 3,600,000 and daysInMillis(30) = 2,592,000,000.
 */
package com.teltario.wellness.utils;

public class TimeUnitInMillis {
    private static long ONE_SECOND = 1000;
    private static long ONE_MINUTE = 60 * ONE_SECOND;
    private static long ONE_HOUR = 60 * ONE_MINUTE;
    private static long ONE_DAY = 24 * ONE_HOUR;

    public static long secondsInMillis(int sec) {
        return sec * ONE_SECOND;
    }

    public static long minutesInMillis(int min) {
        return min * ONE_MINUTE;
    }

    public static long hoursInMillis(int hours) {
        return hours * ONE_HOUR;
    }

    public static long daysInMillis(int days) {
        return days * ONE_DAY;
    }
}
