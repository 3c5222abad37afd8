package com.teltario.wellness.ga;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.TimeUnitInMillis;
import com.teltario.wellness.utils.WellnessUtils;

/**
 * Provide GA update Preference statics.
 */
public class GaPreference {
    public static final String KEY_LAST_UPDATE_TIME = "last_update_time";

    private static final String TAG = GaPreference.class.getSimpleName();

    /**
     * Read long from GaPreference.
     *
     * @param context that want to change the value
     * @param strKey identify the value
     * @param devaultValue if preference is not been store
     * @return store value
     */
    public synchronized static long readLong(Context context, String strKey, long devaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(strKey, devaultValue);
    }

    public synchronized static void writeLong(Context context, String strKey, long value) {
        // apply() makes the new value visible to readers in this process at once and writes it to
        // disk in the background.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(strKey, value);
        editor.apply();
    }

    public static synchronized boolean readBoolean(Context context, String strKey, boolean defaultValue) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(strKey, defaultValue);
    }

    public static synchronized void writeBoolean(Context context, String strKey, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(strKey, value);
        editor.apply();
    }

    /**
     * Read last_update_time and decide need to update ga or not.
     * @param context that want to change the value
     * @param strKey identify the value
     * @return true for judging one day has been passed after preference last update.
     */
    public static boolean isTimeToUpdateGa(Context context, String strKey) {
        boolean bResult = false;

        final long lastSyncTime = GaPreference.readLong(context, strKey, -1);

        // A missing key reads as -1. First run stores now and returns false, so the first update
        // comes on a later call.
        if (lastSyncTime <= 0) {
            Log.w(TAG, "[isTimeToUpdateGa], first execute this function.");
            GaPreference.writeLong(context, strKey, System.currentTimeMillis());
        } else {
            long now = System.currentTimeMillis();
            boolean bIsSameDay = WellnessUtils.isSameDay(now, lastSyncTime);
            // Test builds replace the day check with a 10-second window. For example, with the
            // last update at t and now at t+9s it stays false; at t+10s it becomes true.
            if(GaTrackerHelper.IS_LOCAL_TEST_BUILD) {
                if (now - lastSyncTime < TimeUnitInMillis.secondsInMillis(10)){
                    bIsSameDay = true;
                } else {
                    bIsSameDay = false;
                }
            }

            if (bIsSameDay) {
                Log.d(TAG, "[isTimeToUpdateGa], last update is less than one day");
            } else {
                bResult = true;
            }
        }
        return bResult;
    }

    /**
     * update the timestamp.
     * @param context current context
     * @param strKey identify the value
     * @param time set the value time. (not need equal to current time.)
     */
    public static void updateTimestamp(Context context, String strKey, long time) {
        writeLong(context, strKey, time);
    }
}
