/*
 * Turns the Google Fit sleep data points of one session into a SleepInfo. addDataPoint is called
 * for each point before parseTo, and the two share state through the fields. Stage segments (deep,
 * light, awake) go into mLogList, while a whole-night SLEEP segment and the activity-sample
 * confidences go into the four scalar fields. parseTo prefers the stage list and encodes it as a
 * comma-separated quality string. It falls back to the scalar fields only when no stage segment
 * was seen.
 */
package com.teltario.wellness.gfit.session;

import android.annotation.SuppressLint;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.utils.Log;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

public class SessionSleep extends SessionBase<SleepInfo> {

    /**
     * -1 marks a value as not received. The fallback in parseTo needs all four fields above zero,
     * so a confidence of 0 also counts as missing.
     */
    private long mAsleepTime = -1;
    private long mAwakeTime = -1;
    private int mDeepSleepRatio = -1;
    private int mLightSleepRatio = -1;

    /**
     * Holds stage segments in arrival order; parseTo sorts this list in place by start time.
     */
    ArrayList<SleepLogPoint> mLogList = new ArrayList<>();

    public SessionSleep(DeviceInfo deviceInfo, long start, long end) {
        super(deviceInfo, start, end);
    }

    @Override
    public void addDataPoint(DataPoint dp) {
        DataType dataType = dp.getDataType();
        if (dataType.equals(DataType.TYPE_ACTIVITY_SEGMENT)) {
            String activityStr = dp.getValue(Field.FIELD_ACTIVITY).asActivity();
            long start = dp.getStartTime(TimeUnit.MILLISECONDS);
            long end = dp.getEndTime(TimeUnit.MILLISECONDS);

            // events (sleep, deep sleep, awake or light sleep)
            if (activityStr.equals(FitnessActivities.SLEEP)) {
                // asleep -> awake
                mAsleepTime = start;
                // A later SLEEP segment replaces the times of an earlier one. Stage segments are
                // stored with quality 2 for deep, 0 for awake and 1 for light, and any other
                // activity is dropped.
                mAwakeTime = end;
            } else if (activityStr.equals(FitnessActivities.SLEEP_DEEP)) {
                // deep sleep
                mLogList.add(new SleepLogPoint(start, end, 2));
            } else if (activityStr.equals(FitnessActivities.SLEEP_AWAKE)) {
                // wake
                mLogList.add(new SleepLogPoint(start, end, 0));
            } else if (activityStr.equals(FitnessActivities.SLEEP_LIGHT)) {
                // light sleep
                mLogList.add(new SleepLogPoint(start, end, 1));
            }

        } else if (dataType.equals(DataType.TYPE_ACTIVITY_SAMPLE)) {
            // collection of all activities in this session.
            String activityStr = dp.getValue(Field.FIELD_ACTIVITY).asActivity();
            // The float confidence is truncated, so 42.7 becomes 42. Only deep and light samples
            // are kept, and the latest of each wins.
            int confidence = (int)dp.getValue(Field.FIELD_CONFIDENCE).asFloat();

            if (activityStr.equals(FitnessActivities.SLEEP_DEEP)) {
                mDeepSleepRatio = confidence;
            } else if (activityStr.equals(FitnessActivities.SLEEP_LIGHT)) {
                mLightSleepRatio = confidence;
            }

        }
    }

    @Override
    @SuppressLint("DefaultLocale")
    public SleepInfo parseTo() {

        SleepInfo result;

        // check log info first.
        if (mLogList.size() > 0) {
            // Sorting by start makes index 0 the earliest segment, and its length becomes the unit
            // for every later one.
            Collections.sort(mLogList, new Comparator<SleepLogPoint>() {
                @Override
                public int compare(SleepLogPoint lhs, SleepLogPoint rhs) {
                    return Long.compare(lhs.start, rhs.start);
                }
            });

            String sleepLogStr = null;
            SleepLogPoint basePoint = mLogList.get(0);
            // If the earliest segment fails available(), the whole result is null, even when later
            // segments are valid.
            if (basePoint == null || !basePoint.available()) {
                Log.w(TAG, "[parseTo], retrieve base sleep log point failed.");
                return null;
            }

            // generate sleep log string.
            float baseInterval = basePoint.interval;
            sleepLogStr = String.valueOf(basePoint.quality);
            for (int i = 1; i < mLogList.size(); i++) {
                SleepLogPoint nextPoint = mLogList.get(i);
                if (nextPoint.available()) {
                    // Each later segment is written as its quality repeated round(length / base
                    // length) times. For example, a 30-minute light base followed by a 60-minute
                    // deep segment gives "1,2,2". A 10-minute segment rounds 0.33 to 0 and is left
                    // out. baseInterval is above zero here because available() required end >
                    // start. Gaps between segments are not encoded.
                    int matchTimes = Math.round(nextPoint.interval / baseInterval);
                    for (int j = 0; j < matchTimes; j++) {
                        sleepLogStr = sleepLogStr + "," + String.valueOf(nextPoint.quality);
                    }
                }
            }

            result = new SleepInfo(mStart, mEnd, sleepLogStr, mDevice.getDeviceId());
            // When SleepInfo's own processing of the assembled log reports false, no result is
            // returned.
            boolean postProcess = result.processSleepLog();
            if (!postProcess) {
                result = null;
            }
        } else {
            // This fallback, used when there are no stage segments, needs the overall asleep and
            // awake times and both confidences.
            if (mAsleepTime > 0 && mAwakeTime > 0
                    && mDeepSleepRatio > 0 && mLightSleepRatio > 0) {
                result = new SleepInfo(mStart, mAsleepTime, mAwakeTime,
                        mEnd, null, mDevice.getDeviceId());
                result.setDeepSleepRatio(mDeepSleepRatio);
                result.setLightSleepRatio(mLightSleepRatio);
                // The wake share is whatever the two confidences leave of 100; for example, deep
                // 30 and light 50 give 20.
                result.setWakeRatio(100 - mDeepSleepRatio - mLightSleepRatio);
            } else {
                Log.w(TAG, String.format("[getResult], information is not enough." +
                        "(%d, %d, %d, %d)", mAsleepTime, mAwakeTime, mDeepSleepRatio, mLightSleepRatio));
                result = null;
            }
        }

        return result;
    }

    /**
     * One stage segment. interval caches end - start in milliseconds as a float, and quality is 0
     * for awake, 1 for light and 2 for deep.
     */
    class SleepLogPoint {

        long start = -1;
        long end = -1;
        int quality = -1;
        float interval = -1;

        SleepLogPoint(long start, long end, int quality) {
            this.start = start;
            this.end = end;
            this.interval = end - start;
            this.quality = quality;
        }

        boolean available() {
            // A segment is usable only with a positive start, a positive length and a quality code
            // from 0 to 2.
            return start > 0 && end > start && quality >= 0 && quality <= 2;
        }

    }
}
