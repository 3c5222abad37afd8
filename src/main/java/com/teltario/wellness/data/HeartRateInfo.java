/*
 * Holds one heart rate sample: when it was measured, which activity state it was taken in, the
 * beat value and the device it came from. It is built either from plain values or from a cursor
 * row, and only the device id may be left at its default of 0.
 */
package com.teltario.wellness.data;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HeartRateInfo {
    // Resting status
    public static final int RESTING_HR = 0;
    // Sedentary status
    public static final int NORMAL_HR = 1;
    // Workout status
    public static final int WORKOUT_HR = 2;
    // Relaxation status
    public static final int RELAXATION_HR = 3;

    private final long mMeasureTime;
    private final int mMeasureType;
    private final int mBeat;
    private long mDeviceId = 0;

    public HeartRateInfo(long measureTime, int measureType, int beat) {
        this.mMeasureTime = measureTime;
        this.mMeasureType = measureType;
        this.mBeat = beat;
    }

    /**
     * Reads columns by position, not by name: column 0 is the measure type, 2 the time, 3 the beat
     * and 4 the device id, with column 1 unused. The cursor must already be on a row.
     */
    public HeartRateInfo(Cursor cursor) {
        this.mMeasureTime = cursor.getLong(2);
        this.mMeasureType =cursor.getInt(0);
        this.mBeat = cursor.getInt(3);
        this.mDeviceId = cursor.getLong(4);
    }

    public HeartRateInfo(long measureTime, int measureType, int beat, long deviceId) {
        this(measureTime, measureType, beat);
        this.mDeviceId = deviceId;
    }

    public long getMeasureTime() {
        return mMeasureTime;
    }

    public int getMeasureType() {
        return mMeasureType;
    }

    public int getBeat() {
        return mBeat;
    }

    public long getDeviceId() {
        return mDeviceId;
    }

    /**
     * Formats the time with DurationInfo.DATETIME_FORMAT in the default locale and time zone and
     * leaves the device id out.
     */
    @Override
    public String toString() {
        Calendar dateMeasureTime = Calendar.getInstance();
        dateMeasureTime.setTimeInMillis(mMeasureTime);

        return String.format("HeartRate{Measure time ="
                + new SimpleDateFormat(DurationInfo.DATETIME_FORMAT).format(dateMeasureTime.getTime())
                + ", Measure type =" + this.mMeasureType
                + ", Beat =" + this.mBeat + "}");
    }
}
