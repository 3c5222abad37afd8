/*
 * Holds one activity record: a time span, whether it is a period or a day summary, a step count,
 * distance in meters, calories, the device id and optional active spans. The constructors differ
 * in which of distance, calories and device id they set, and those they omit stay 0. Distance and
 * calories can be changed through setters, while span, type and step count are fixed after
 * construction.
 */
package com.teltario.wellness.data;

import android.database.Cursor;
import android.support.annotation.NonNull;

import com.teltario.wellness.utils.WellnessUtils;

import java.util.List;

/**
 * Model class for the activity information.
 */
public class ActivityInfo {
    /**
     * Define the activity type.
     */
    public static final int TYPE_TIME = 0;
    public static final int TYPE_DAY = 1;
    private int mDistance;//in meters
    private float mCalories;
    private long mDeviceId;

    private final DurationInfo mDuration;
    private final int mActivityType;
    private final int mStepCounts;
    private List<DurationInfo> mActiveDurations;

    /**
     * Distance comes from stepLength passed through WellnessUtils.cmToM and truncated to int;
     * calories and device id stay 0.
     */
    public ActivityInfo(@NonNull DurationInfo duration, int type, int stepCounts, List<DurationInfo> activeDurations, long stepLength) {
        this.mDuration = duration;
        this.mActivityType = type;
        this.mStepCounts = stepCounts;
        this.mActiveDurations = activeDurations;
        this.mDistance = (int) WellnessUtils.cmToM(stepLength);
    }

    /**
     * Distance, calories and device id stay at 0.
     */
    public ActivityInfo(@NonNull DurationInfo duration, int type, int stepCounts, List<DurationInfo> activeDurations) {
        this.mDuration = duration;
        this.mActivityType = type;
        this.mStepCounts = stepCounts;
        this.mActiveDurations = activeDurations;
    }

    public ActivityInfo(@NonNull DurationInfo duration, int type, int stepCounts, int distance, float calories, List<DurationInfo> activeDurations) {
        this.mDuration = duration;
        this.mActivityType = type;
        this.mStepCounts = stepCounts;
        this.mDistance = distance;
        this.mCalories = calories;
        this.mActiveDurations = activeDurations;
    }

    public ActivityInfo(@NonNull DurationInfo duration, int type, int stepCounts, int distance, float calories, List<DurationInfo> activeDurations, long deviceId) {
        this.mDuration = duration;
        this.mActivityType = type;
        this.mStepCounts = stepCounts;
        this.mDistance = distance;
        this.mCalories = calories;
        this.mActiveDurations = activeDurations;
        this.mDeviceId = deviceId;
    }

    /**
     * Reads column 0 as the type, columns 2 and 3 as start and end times, 4 as steps, 5 as
     * distance, 6 as calories and 8 as the device id; columns 1 and 7 are not read.
     */
    public ActivityInfo(Cursor cursor, boolean bIsSummarizedData, boolean bIsForGfit) {
        mDuration = new DurationInfo(cursor.getLong(2), cursor.getLong(3));
        // For summarized rows the span is widened through adjustMilliSecondToEntireDay and the
        // type is forced to TYPE_DAY, ignoring column 0.
        if (bIsSummarizedData)
            mDuration.adjustMilliSecondToEntireDay();
        mActivityType = bIsSummarizedData ? ActivityInfo.TYPE_DAY : (cursor.getInt(0));
        mStepCounts = cursor.getInt(4);
        mDistance = cursor.getInt(5);
        // scaled by 0.1 unless the data is for Google Fit
        mCalories = cursor.getInt(6)*(bIsForGfit?1f:.1f);
        mDeviceId = cursor.getLong(8);
        // Records built from a cursor never carry active spans.
        mActiveDurations = null;
    }

    public DurationInfo getDuration() {
        return mDuration;
    }

    public int getStepCount() {
        return mStepCounts;
    }

    public int getType() {
        return mActivityType;
    }

    public int getDistance() {
        return mDistance;
    }

    public void setDistance(int distance) {
        this.mDistance = distance;
    }

    public float getCalories() {
        return mCalories;
    }

    public void setCalories(float calories) {
        this.mCalories = calories;
    }

    public List<DurationInfo> getActiveDuration() {
        return mActiveDurations;
    }
    public long getDeviceId() {
        return mDeviceId;
    }

    @Override
    public String toString() {
        // TYPE_TIME prints as "Period" and any other type prints as "Day summary".
        return (String.format("ActivityInfo{" +
                                    (mDuration != null ? mDuration.toString() : "Duration is null") +
                                    ", Type =" + ((mActivityType == TYPE_TIME) ? "Period" : "Day summary") +
                                    ", Step counts =" + mStepCounts +
                                    ", Distance (m) =" + mDistance +
                                    ", Calorie =" + mCalories +
                                    ", mDeviceId =" + mDeviceId +
                                    '}'));
    }
}
