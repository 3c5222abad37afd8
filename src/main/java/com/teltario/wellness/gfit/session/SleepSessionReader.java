/*
 * Reads the activity samples and segments of a sleep session from Google Fit and builds a
 * SleepInfo from them. The two query methods supply the data types and sources. processDataPoint
 * fills the log list and the scalar fields from each point, and getResult reads them back.
 * getResult returns null while mReadSuccess is false. When the stage list has any entry, it takes
 * precedence over the scalar fallback.
 */
package com.teltario.wellness.gfit.session;

import android.annotation.SuppressLint;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.gfit.GFitUtils;
import com.teltario.wellness.utils.Log;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

public class SleepSessionReader extends SessionReader<SleepInfo> {

    /**
     * The same array serves as the query types and as the input for building the sources, so the
     * two stay aligned.
     */
    private static DataType[] mDataTypes = {
            DataType.TYPE_ACTIVITY_SAMPLE,
            DataType.TYPE_ACTIVITY_SEGMENT,
    };

    /**
     * 0 marks a value as not received; the fallback in getResult needs all four fields above zero.
     */
    private long mAsleepTime = 0;
    private long mAwakeTime = 0;
    private int mDeepSleepRatio = 0;
    private int mLightSleepRatio = 0;

    /**
     * Holds stage segments as read; getResult sorts this list in place by start time.
     */
    ArrayList<SleepLogPoint> mLogList = new ArrayList<>();

    @Override
    protected DataSource[] getQueryDataSources(DeviceInfo deviceInfo) {
        // Sources are built from the shared type list with the sleep stream kind.
        return GFitUtils.genDataSources(mDataTypes, deviceInfo, GFitUtils.StreamType.STREAM_SLEEP);
    }

    @Override
    protected DataType[] getQueryDataTypes() {
        return mDataTypes;
    }

    @Override
    protected void processDataPoint(DataPoint dp) {
        DataType dataType = dp.getDataType();
        if (dataType.equals(DataType.TYPE_ACTIVITY_SEGMENT)) {
            String activityStr = dp.getValue(Field.FIELD_ACTIVITY).asActivity();
            long start = dp.getStartTime(TimeUnit.MILLISECONDS);
            long end = dp.getEndTime(TimeUnit.MILLISECONDS);

            // events (sleep, deep sleep, awake or light sleep)
            if (activityStr.equals(FitnessActivities.SLEEP)) {
                // asleep -> awake
                mAsleepTime = start;
                // A later SLEEP segment overwrites an earlier one. Stages are stored as 2 for
                // deep, 0 for awake and 1 for light, and other activities are ignored.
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
            // The confidence is truncated to an int, and the latest deep or light sample replaces
            // an earlier one.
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
    public SleepInfo getResult() {

        SleepInfo result;

        // check if the reading was done or not.
        if (!mReadSuccess) {
            // mReadSuccess is not set in this class. Until it is true, no result is built,
            // whatever points were processed.
            return null;
        }

        // check log info first.
        if (mLogList.size() > 0) {
            // Ascending start order puts the earliest segment first, and its length is the unit
            // for the encoding.
            Collections.sort(mLogList, new Comparator<SleepLogPoint>() {
                @Override
                public int compare(SleepLogPoint lhs, SleepLogPoint rhs) {
                    return Long.compare(lhs.start, rhs.start);
                }
            });

            String sleepLogStr = null;
            SleepLogPoint basePoint = mLogList.get(0);
            // An unusable earliest segment makes the whole result null.
            if (basePoint == null || !basePoint.available()) {
                Log.w(TAG, "[getResult], retrieve base sleep log point failed.");
                return null;
            }

            // generate sleep log string.
            float baseInterval = basePoint.interval;
            sleepLogStr = String.valueOf(basePoint.quality);
            for (int i = 1; i < mLogList.size(); i++) {
                SleepLogPoint nextPoint = mLogList.get(i);
                if (nextPoint.available()) {
                    // For example, a 20-minute awake base followed by a 40-minute light segment
                    // gives "0,1,1". A 50-minute deep segment rounds 2.5 up to 3 and adds three
                    // 2s. Segments shorter than half the base round to 0 and vanish. The divisor
                    // is positive because the base passed available().
                    int matchTimes = Math.round(nextPoint.interval / baseInterval);
                    for (int j = 0; j < matchTimes; j++) {
                        sleepLogStr = sleepLogStr + "," + String.valueOf(nextPoint.quality);
                    }
                }
            }

            result = new SleepInfo(mSessionStartTime, mSessionEndTime, sleepLogStr, mDeviceInfo.getDeviceId());
            // A false return from SleepInfo's processing of the log discards the result.
            boolean postProcess = result.processSleepLog();
            if (!postProcess) {
                result = null;
            }
        } else {
            // Used only without stage segments; it needs both the SLEEP times and both stage
            // confidences.
            if (mAsleepTime > 0 && mAwakeTime > 0
                    && mDeepSleepRatio > 0 && mLightSleepRatio > 0) {
                result = new SleepInfo(mSessionStartTime, mAsleepTime, mAwakeTime,
                        mSessionEndTime, null, mDeviceInfo.getDeviceId());
                result.setDeepSleepRatio(mDeepSleepRatio);
                result.setLightSleepRatio(mLightSleepRatio);
                // Wake gets the remainder of 100; for example, deep 25 and light 55 leave 20.
                result.setWakeRatio(100 - mDeepSleepRatio - mLightSleepRatio);
            } else {
                Log.w(TAG, String.format("[getResult], information is not enough." +
                        "(%d, %d, %d, %d", mAsleepTime, mAwakeTime, mDeepSleepRatio, mLightSleepRatio));
                result = null;
            }
        }

        return result;
    }

    /**
     * One stage segment, with interval holding end - start in milliseconds and quality 0 for
     * awake, 1 for light and 2 for deep.
     */
    class SleepLogPoint {
        long start = 0;
        long end = 0;
        int quality = -1;
        float interval = 0;
        SleepLogPoint(long start, long end, int quality) {
            this.start = start;
            this.end = end;
            this.interval = end - start;
            this.quality = quality;
        }

        boolean available() {
            // Requires a positive start, end after start, and a quality from 0 to 2.
            return start > 0 && end > start && quality >= 0 && quality <= 2;
        }
    }
}
