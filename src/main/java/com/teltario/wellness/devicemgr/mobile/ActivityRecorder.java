/*
 * Turns cumulative step-counter sensor readings into step segments grouped by ten-minute slot and
 * stores them in the activity repository. Record keeps the last counter, segment steps, start and
 * end times in the StepCounter preferences. Each call either adds to the current segment or, on a
 * new slot or a counter reset, closes the previous one through checkActivityInfoValidity and opens
 * a new one. Both paths end in updateActvityRepository, which writes the segment read back from
 * those preferences.
 */
package com.teltario.wellness.devicemgr.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.ActivityRepository;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class ActivityRecorder {

    private static final String TAG = ActivityRecorder.class.getSimpleName();

    private static final String PREF_STEP_COUNTER = "StepCounter";
    private static final String KEY_LAST_COUNTER = "LastCounter";
    private static final String KEY_LAST_STEPS = "LastSteps";
    private static final String KEY_LAST_START_TIME = "LastStartTime";
    private static final String KEY_LAST_END_TIME = "LastEndTime";

    private static final long TEN_MINUTE_MILLIS = 600000L;
    private static final long ONE_HOUR_MILLIS = 3600000L;
    public static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * Counter baseline for the current call: the stored last counter, or the sensor value itself
     * on the first callback or when nothing is stored.
     */
    private int mStepCounter;
    /**
     * Steps in the segment being recorded, as saved under KEY_LAST_STEPS.
     */
    private int mSteps;

    public void Record(Context context, float stepCounter, long timeStamp, boolean bIsFirstCallback) {
        SharedPreferences pref = context.getSharedPreferences(PREF_STEP_COUNTER, Context.MODE_PRIVATE);
        mStepCounter = (bIsFirstCallback) ? (int)stepCounter : pref.getInt(KEY_LAST_COUNTER, 0);
        int lastSteps = pref.getInt(KEY_LAST_STEPS, 0);
        long endTimeStamp = pref.getLong(KEY_LAST_END_TIME, 0L);

        Log.d(TAG, String.format("last counter = %d, last steps = %d, last end time = %d, first callback = %b", mStepCounter, lastSteps, endTimeStamp, bIsFirstCallback));

        SharedPreferences.Editor editor = pref.edit();
        // A stored counter of 0 means no baseline yet, so this reading becomes the baseline.
        if (mStepCounter == 0)
            mStepCounter = (int)stepCounter;

        // A reading below the baseline means the sensor restarted its count, so the raw reading
        // becomes the segment's steps and the previous segment is closed first.
        if (mStepCounter > stepCounter) {
            mSteps = (int)stepCounter;
            // Must run before this editor commits, so it still reads the previous segment's start,
            // end and steps.
            checkActivityInfoValidity(context, pref);
            editor.putLong(KEY_LAST_START_TIME, timeStamp);
        } else if (isTheSameTenMinute(endTimeStamp, timeStamp)) {
            // Still in the last reading's ten-minute slot, so the delta is added to the saved
            // steps, e.g. baseline 1000, reading 1025 and 40 saved steps give 65.
            mSteps = (int)stepCounter - mStepCounter + lastSteps;
        } else {
            // A new slot starts a segment holding only this delta, after the previous segment is
            // closed.
            mSteps = (int)stepCounter - mStepCounter;
            checkActivityInfoValidity(context, pref);
            editor.putLong(KEY_LAST_START_TIME, timeStamp);
        }

        // A negative result falls back to the raw reading.
        if (mSteps < 0)
            mSteps = (int)stepCounter;

        // End time, counter and steps are saved on every call, so the next call compares against
        // this reading.
        editor.putLong(KEY_LAST_END_TIME, timeStamp);
        editor.putInt(KEY_LAST_COUNTER, (int)stepCounter);
        editor.putInt(KEY_LAST_STEPS, mSteps);
        editor.commit();

        Log.d(TAG, "SENSOR: " + stepCounter + ", STEPS: " + mSteps + ", START: " + pref.getLong(KEY_LAST_START_TIME, 0L) + ", END: " + timeStamp);

        updateActvityRepository(context, pref);
    }

    // When the stored steps exceed the stored time span, push the end time forward,
    // but never past the end of the current ten-minute slot.
    private void checkActivityInfoValidity(Context context, SharedPreferences pref) {
        long startTimeStamp = pref.getLong(KEY_LAST_START_TIME, 0L);
        long endTimeStamp = pref.getLong(KEY_LAST_END_TIME, 0L);
        int lastSteps = pref.getInt(KEY_LAST_STEPS, 0);

        if (startTimeStamp > endTimeStamp) {
            Log.w(TAG, "time line was wrong, ignore it!");

            return;
        }

        // The span is in milliseconds and is compared with the step count directly, so a segment
        // may hold at most one step per millisecond.
        long timeSpan = endTimeStamp - startTimeStamp;

        if (lastSteps <= timeSpan)
            return;

        // eSpan is how far the end must move past the step count, and the boundary is the last
        // millisecond of the end's slot, e.g. start 600000, end 600010 and 50 steps give span 10,
        // eSpan 41, boundary 1199999, so the end becomes 600051.
        long eSpan = lastSteps - timeSpan + 1;
        long eSpanBoundary = ((endTimeStamp / TEN_MINUTE_MILLIS) + 1) * TEN_MINUTE_MILLIS - 1;

        Log.d(TAG, "[Adjustment] last Steps: " + lastSteps + ", time: " + timeSpan + ", exceeded steps: " + eSpan + ", boundary: " + eSpanBoundary);

        if (endTimeStamp + eSpan > eSpanBoundary) {
            // When stretching would cross the slot, the steps are cut instead to the span from
            // start to the boundary.
            lastSteps = (int) (eSpanBoundary - startTimeStamp);
            endTimeStamp = eSpanBoundary;
        } else {
            endTimeStamp += eSpan;
        }

        Log.d(TAG, "[Adjustment] (After) last Steps: " + lastSteps + ", end time: " + endTimeStamp);

        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(KEY_LAST_END_TIME, endTimeStamp);
        editor.putInt(KEY_LAST_STEPS, lastSteps);
        editor.commit();

        // Re-sends the adjusted closing segment to the repository.
        updateActvityRepository(context, pref);
    }

    private void updateActvityRepository(Context context, SharedPreferences pref) {
        long startTimeStamp = pref.getLong(KEY_LAST_START_TIME, 0L);
        long endTimeStamp = pref.getLong(KEY_LAST_END_TIME, 0L);
        int lastSteps = pref.getInt(KEY_LAST_STEPS, 0);

        // No entry is written for a segment with zero steps.
        if (lastSteps == 0)
            return;

        ArrayList<ActivityInfo> newActivities = new ArrayList<ActivityInfo>();

        // The duration is forced to last at least one millisecond by moving the end to just after
        // the start.
        if (startTimeStamp > endTimeStamp)
            endTimeStamp = startTimeStamp+1;
        else if (startTimeStamp == endTimeStamp)
            endTimeStamp++;

        DurationInfo durationInfo = new DurationInfo(startTimeStamp, endTimeStamp);
        ActivityInfo activity = new ActivityInfo(durationInfo, 0, lastSteps, null);
        newActivities.add(activity);

        int zenfoneId = WellnessUtils.getZenfoneId(context);
        ActivityRepository activityRepo = FitnessRepositories.getActivityRepository();
        activityRepo.addActivityInfo(context, zenfoneId, newActivities);

        Log.d(TAG, "START: " + startTimeStamp + ", END: " + endTimeStamp + ", STEP: " + lastSteps);
    }

    private boolean isTheSameHour(long t1, long t2) {
        // Compares hour and day indices counted from the epoch.
        return (getHourMillis(t1) / ONE_HOUR_MILLIS == getHourMillis(t2) / ONE_HOUR_MILLIS)
                && (getHourMillis(t1) / ONE_DAY_MILLIS == getHourMillis(t2) / ONE_DAY_MILLIS);
    }

    private long getHourMillis(long t) {
        return (t / ONE_HOUR_MILLIS) * ONE_HOUR_MILLIS;
    }

    private long getTenMinuteMillis(long t) {
        return (t / TEN_MINUTE_MILLIS) * TEN_MINUTE_MILLIS;
    }

    /**
     * Slot and day indices come from plain millisecond division of epoch time, so slot edges
     * follow UTC rather than the device time zone.
     */
    private boolean isTheSameTenMinute(long t1, long t2) {
        return (getTenMinuteMillis(t1) / TEN_MINUTE_MILLIS == getTenMinuteMillis(t2) / TEN_MINUTE_MILLIS)
                && (getHourMillis(t1) / ONE_DAY_MILLIS == getHourMillis(t2) / ONE_DAY_MILLIS);
    }

    /**
     * Compares only the minute field in the default time zone, whatever the hour.
     */
    private boolean isTheSameMinute(long t1, long t2) {
        Calendar c = Calendar.getInstance();

        c.setTimeInMillis(t1);
        int min1 = c.get(Calendar.MINUTE);

        c.setTimeInMillis(t2);
        int min2 = c.get(Calendar.MINUTE);

        return min1 == min2;
    }
}
