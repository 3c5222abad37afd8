/*
 * Keeps one shared AsyncFileWriter for app debug logs. start opens a new timestamped .txt file
 * under SENSOR_FOLDER_APP and writes a status header; stop writes a last line and closes the file.
 * Both record the recording flag in the "debug" shared preferences. Writes made while not
 * recording are dropped.
 */
package com.teltario.wellness.debug;

import android.content.Context;
import android.text.TextUtils;

import com.teltario.wellness.PowerStatusMonitor;
import com.teltario.wellness.StepCountManager_APOLLO;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LogFileWriter {

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    static {
        sdf.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Non-null exactly while recording; isRecordingLog reads this.
     */
    private static AsyncFileWriter mLogWriter = null;

    public static boolean isRecordingLog() {
        return mLogWriter != null;
    }

    public static void start(Context context) {
        if (mLogWriter == null) {
            context.getSharedPreferences("debug", Context.MODE_PRIVATE).edit()
                    .putBoolean("recoding_app_log", true).apply();

            // Batch size 50, so the writer starts a save once 51 lines are held.
            mLogWriter = new AsyncFileWriter(50);
            mLogWriter.Open(AsyncFileWriter.SENSOR_FOLDER_APP + "/" + AsyncFileWriter.getTime(System.currentTimeMillis()) + ".txt");
            StepCountManager_APOLLO.checkSensorInstance();
            LogFileWriter.writeLogToFile("wake lock status: " + DebugFragment.getWakeLockDebugStr());
            LogFileWriter.writeLogToFile("is monitoring power status: " + PowerStatusMonitor.getInstance(context).isMonitoring());
            LogFileWriter.writeLogToFile("is power connected: " + PowerStatusMonitor.getInstance(context).isPowerConnected());
            LogFileWriter.writeLogToFile("-------------------------------------------------------------------");
            LogFileWriter.writeLogToFile("start recoding");
        }
    }

    public static void stop(Context context) {
        if (mLogWriter != null) {
            context.getSharedPreferences("debug", Context.MODE_PRIVATE).edit()
                    .putBoolean("recoding_app_log", false).apply();

            // Written before Close so it lands in the final save. The field is cleared right
            // after, so isRecordingLog returns false while that save may still be running.
            LogFileWriter.writeLogToFile("stop recoding");
            mLogWriter.Close();
            mLogWriter = null;
        }
    }

    /**
     * Null or empty strings are skipped. A timestamp of 0 or less omits the date prefix; otherwise
     * the prefix is the formatDate output followed by a tab. The trailing newline is added here
     * because AsyncFileWriter writes no separators.
     */
    public static void writeLogToFile(long timeStamp, String s) {
        if (mLogWriter != null && !TextUtils.isEmpty(s)) {
            mLogWriter.AppendString((timeStamp > 0 ? LogFileWriter.formatDate(timeStamp) + "\t" : "") + s + "\n");
        }
    }

    public static void writeLogToFile(String s) {
        writeLogToFile(System.currentTimeMillis(), s);
    }

    public static void writeLogToFileNoTimeStamp(String s) {
        writeLogToFile(0, s);
    }

    public static String formatDate(long time) {
        // Resetting the zone on each call picks up any device time zone change since the class
        // loaded. The output is yyyy-MM-dd HH:mm:ss.SSS followed by the raw milliseconds in
        // parentheses.
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date(time)) + "(" + time + ")";
    }
}
