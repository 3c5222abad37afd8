/*
 * Represents one in-bed session. It holds go-to-bed and leave-bed times in epoch milliseconds, a
 * comma-separated log of per-slot sleep states, a device id, and values derived from the log.
 * Instances come from a database cursor or from explicit times. processSleepLog splits the in-bed
 * interval into equal slots, one per log entry. From these it fills the asleep and awake times,
 * the awakening count and the wake, light and deep percentages. Until it succeeds, those fields
 * keep 0 or whatever the constructor or setters gave.
 */
package com.teltario.wellness.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.teltario.wellness.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SleepInfo {
    private static final String TAG = SleepInfo.class.getSimpleName();

    /**
     * Log entry codes; an entry that fails to parse is treated as TYPE_AWAKENING.
     */
    public static final int TYPE_AWAKENING = 0;
    public static final int TYPE_LIGHT_SLEEP = 1;
    public static final int TYPE_DEEP_SLEEP = 2;

    private final long mGotoBedTime, mLeaveBedTime;
    private long mAsleepTime, mAwakeTime;
    private final String mSleepLogs;
    private int mNightTimeAwakeningTimes;
    private int mWakeRatio, mDeepSleepRatio, mLightSleepRatio;
    private long mDeviceId;

    /**
     * Reads fixed column positions: 1 go-to-bed, 2 leave-bed, 3 asleep, 4 awake, 5 log, 6 device
     * id. Column 0 is not read, and the count and ratios stay 0.
     */
    public SleepInfo(Cursor cursor) {
        mGotoBedTime = cursor.getLong(1);
        mAsleepTime = cursor.getLong(3);
        mAwakeTime = cursor.getLong(4);
        mLeaveBedTime = cursor.getLong(2);
        mSleepLogs = cursor.getString(5);
        mDeviceId = cursor.getLong(6);
    }

    /**
     * Asleep and awake times start at 0 here; processSleepLog fills them from the log.
     */
    public SleepInfo(long gotobedtime, long leavebedtime, String sleeplogs, long deviceId) {
        this(gotobedtime, leavebedtime, sleeplogs);
        mDeviceId = deviceId;
    }
    /**
     * Device id stays 0 in this and the other overload that takes no device id.
     */
    public SleepInfo(long gotobedtime, long leavebedtime, String sleeplogs) {
        mGotoBedTime = gotobedtime;
        mLeaveBedTime = leavebedtime;
        mSleepLogs = sleeplogs;
    }

    public SleepInfo(long gotobedtime, long asleeptime, long awaketime, long leavebedtime, String sleeplogs, long deviceId) {
        this(gotobedtime, asleeptime, awaketime, leavebedtime, sleeplogs);
        mDeviceId = deviceId;
    }
    public SleepInfo(long gotobedtime, long asleeptime, long awaketime, long leavebedtime, String sleeplogs) {
        mGotoBedTime = gotobedtime;
        mAsleepTime = asleeptime;
        mAwakeTime = awaketime;
        mLeaveBedTime = leavebedtime;
        mSleepLogs = sleeplogs;
    }

    public long getGotoBedTime() {
        return mGotoBedTime;
    }

    public long getAsleepTime() {
        return mAsleepTime;
    }

    public long getAwakeTime() {
        return mAwakeTime;
    }

    public long getLeaveBedTime() {
        return mLeaveBedTime;
    }

    public String getSleepLogs() {
        return mSleepLogs;
    }

    public void setAsSleepTime(long asSleepTime) {
        mAsleepTime = asSleepTime;
    }

    public void setAwakeTime(long awakeTime) {
        mAwakeTime = awakeTime;
    }

    public int getWakeRatio() {
        return mWakeRatio;
    }

    public void setWakeRatio(int ratio) {
        mWakeRatio = ratio;
    }

    public int getDeepSleepRatio() {
        return mDeepSleepRatio;
    }

    public void setDeepSleepRatio(int ratio) {
        mDeepSleepRatio = ratio;
    }

    public int getLightSleepRatio() {
        return mLightSleepRatio;
    }

    public void setLightSleepRatio(int ratio) {
        mLightSleepRatio = ratio;
    }

    public int getNightTimeAwakeningTimes() {
        return mNightTimeAwakeningTimes;
    }

    public void setNightTimeAwakeningTimes(int times) {
        mNightTimeAwakeningTimes = times;
    }

    public long getDeviceId() {
        return mDeviceId;
    }

    @Override
    public String toString() {
        Calendar dateGotoBedTime = Calendar.getInstance();
        Calendar dateAsleepTime = Calendar.getInstance();
        Calendar dateAwakeTime = Calendar.getInstance();
        Calendar dateLeaveBedTime = Calendar.getInstance();

        dateGotoBedTime.setTimeInMillis(mGotoBedTime);
        dateAsleepTime.setTimeInMillis(mAsleepTime);
        dateAwakeTime.setTimeInMillis(mAwakeTime);
        dateLeaveBedTime.setTimeInMillis(mLeaveBedTime);

        return String.format("SleepInfo{" +
                "GoToBed =" + new SimpleDateFormat(DurationInfo.DATETIME_FORMAT).format(dateGotoBedTime.getTime()) +
                ", FallToSleep =" + new SimpleDateFormat(DurationInfo.DATETIME_FORMAT).format(dateAsleepTime.getTime()) +
                ", Awaken =" + new SimpleDateFormat(DurationInfo.DATETIME_FORMAT).format(dateAwakeTime.getTime()) +
                ", LeaveBed =" + new SimpleDateFormat(DurationInfo.DATETIME_FORMAT).format(dateLeaveBedTime.getTime()) +
                ", Sleep log =" + mSleepLogs +
                '}');
    }

    /**
     * Returns true without changing anything when the log is null, empty or splits into no
     * entries. Returns false, also changing nothing, when no entry is a sleep state.
     */
    public boolean processSleepLog() {
        boolean bRet = true;
        if (TextUtils.isEmpty(mSleepLogs)) {
            return bRet;
        }

        // split drops trailing empty strings, so "," gives length 0 and "1,2," gives two entries.
        String[] SleepData = mSleepLogs.split(",");
        if (0 == SleepData.length) {
            return bRet;
        }

        int sleepSpanCnt = SleepData.length;
        // AnHourMS holds the whole in-bed duration, and integer division drops the remainder. For
        // example, 6000 ms over six entries gives 1000 ms slots. A duration shorter than the entry
        // count gives 0 ms slots, which collapses every derived time to mGotoBedTime.
        long AnHourMS = mLeaveBedTime - mGotoBedTime;
        long sleepSpan = AnHourMS / sleepSpanCnt;

        // bHasWakenFirstTime stays true until the first sleep entry; bWakenInWindow marks that the
        // current run of awake entries is already counted.
        boolean bHasWakenFirstTime = true;
        boolean bWakenInWindow = false;
        int lighSleepCnt = 0;
        int deepSleepCnt = 0;
        int wakenTime = 0;
        long startSleepTime = 0;
        long endSleepTime = 0;
        for(int i = 0; i < SleepData.length; i++) {
            int sleepType = 0;
            try {
                sleepType = Integer.parseInt(SleepData[i]);
            }
            catch (Exception e) {
                Log.i(TAG, "Parse sleep data exception: " + SleepData[i]);
            }

            // Any positive code, including ones above TYPE_DEEP_SLEEP, counts as asleep for the
            // times. Start is the beginning of the first such slot and end is the end of the
            // latest one.
            if (sleepType > SleepInfo.TYPE_AWAKENING) {
                endSleepTime = mGotoBedTime + (sleepSpan * (i+1));
                bWakenInWindow = false;

                if (bHasWakenFirstTime) {
                    startSleepTime = mGotoBedTime + (sleepSpan * i);
                    bHasWakenFirstTime = false;
                }
            }

            switch (sleepType) {
                case SleepInfo.TYPE_AWAKENING:
                    // Awake entries before the first sleep are not counted, and a run of
                    // consecutive awake entries counts once.
                    if (!bHasWakenFirstTime && !bWakenInWindow) {
                        wakenTime++;
                    }
                    bWakenInWindow = true;
                    break;

                case SleepInfo.TYPE_LIGHT_SLEEP:
                    lighSleepCnt++;
                    break;
                case SleepInfo.TYPE_DEEP_SLEEP:
                    deepSleepCnt++;
                    break;

                default:
                    break;
            }

            // a trailing awake span is not counted as a night-time awakening
            if (SleepData.length - 1 == i) {
                // Example: for "0,1,0,0,2,0" the run at entries 2 and 3 counts, then the final
                // entry, which this step removes again, giving 1 awakening.
                if (SleepInfo.TYPE_AWAKENING == sleepType && 0 < wakenTime) {
                    wakenTime--;
                }
            }
        }

        if (bHasWakenFirstTime) {
            Log.w(TAG,"processSleepLog(), all 0 case, skip this SleepInfo: " + this);
            bRet = false;
        }
        else {
            Log.i(TAG,"SLEEP START: " + startSleepTime + ", END:" + endSleepTime);
            // With go-to-bed 0, leave-bed 6000 and that log, start is 1000 and end 5000; the cap
            // applies only if an end passes the leave-bed time.
            if (endSleepTime > mLeaveBedTime) {
                endSleepTime = mLeaveBedTime;
            }

            mAsleepTime = startSleepTime;
            mAwakeTime = endSleepTime;
            mNightTimeAwakeningTimes = wakenTime;

            // Percentages truncate toward zero and wake takes the remainder. For example, 1 deep
            // and 1 light out of 6 give 16, 16 and 68. Codes other than 1 and 2 also land in the
            // wake share.
            int deepSleepRatio = (int) ((float) deepSleepCnt / sleepSpanCnt * 100);
            int lightSleepRatio = (int) ((float) lighSleepCnt / sleepSpanCnt * 100);
            int wakenRatio = 100 - deepSleepRatio - lightSleepRatio;

            mDeepSleepRatio = deepSleepRatio;
            mLightSleepRatio = lightSleepRatio;
            mWakeRatio = wakenRatio;
        }

        return bRet;
    }
}
