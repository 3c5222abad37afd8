/*
 * Sends debug text to a log file on user-debug builds only; init starts file recording once, and
 * writeToFile does nothing on other builds.
 */
package com.teltario.wellness.devicemgr.mobile;

import android.content.Context;

import com.teltario.wellness.utils.LogFileWriter;
import com.teltario.wellness.utils.WellnessUtils;

class DebugWriter {

    /**
     * Read once when the class loads.
     */
    private static final boolean DEBUG = WellnessUtils.isUserDebugBuild();

    static void init(Context context) {
        if (DEBUG && !LogFileWriter.isRecordingLog()) {
            LogFileWriter.start(context);
        }
    }

    static void  writeToFile(String debugStr) {
        if (DEBUG) {
            LogFileWriter.writeLogToFile(debugStr);
        }
    }
}
