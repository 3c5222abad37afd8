/*
 * A static switch for recording app log lines to a file. start saves a debug preference flag, then
 * opens an AsyncFileWriter with a threshold of 10 under the app sensor folder, named by the
 * current time. writeLogToFile formats and appends lines only while that writer exists. stop
 * clears the flag, writes one last line, closes the writer and drops it.
 */
package com.teltario.wellness.utils;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LogFileWriter {

    private static AsyncFileWriter mLogWriter = null;
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    static {
        sdf.setTimeZone(TimeZone.getDefault());
    }

    public static boolean isRecordingLog() {
        return mLogWriter != null;
    }

    public static void start(Context context) {
        if(mLogWriter == null) {

            context.getSharedPreferences("debug", Context.MODE_PRIVATE)
                    .edit().putBoolean("recoding_app_log", true)
                    .apply();

            mLogWriter = new AsyncFileWriter(10);
            mLogWriter.Open(AsyncFileWriter.SENSOR_FOLDER_APP
                    + "/" + AsyncFileWriter.getTime(System.currentTimeMillis()) + ".txt");
        }
    }

    public static void stop(Context context) {
        if(mLogWriter != null) {
            context.getSharedPreferences("debug", Context.MODE_PRIVATE)
                    .edit().putBoolean("recoding_app_log", false)
                    .apply();
            // Written before Close, so this line is part of the final flush.
            writeLogToFile("stop recoding");
            mLogWriter.Close();
            mLogWriter = null;
        }
    }

    public static void writeLogToFile(long timeStamp, String log) {
        if(mLogWriter == null || TextUtils.isEmpty(log)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        // A timestamp of 0 or less omits the prefix; writeLogToFileNoTimeStamp relies on this to
        // write bare lines.
        if(timeStamp > 0) {
            sb.append(formatDate(timeStamp) + "\t");
        }
        sb.append(log);
        sb.append("\n");
        mLogWriter.AppendString(sb.toString());
    }

    public static void writeLogToFile(String log) {
        writeLogToFile(System.currentTimeMillis(), log);
    }

    public static void writeLogToFileNoTimeStamp(String log) {
        writeLogToFile(0, log);
    }

    public static String formatDate(long date) {
        // Resetting the zone on each call picks up any change to the default zone since the class
        // loaded. The raw milliseconds are appended in brackets after the formatted time.
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date(date)) + "(" + date + ")";
    }
}
