package com.teltario.wellness.utils;

import android.util.Log;

/**
 * Helper class to print logs.
 * 
 */
public class AsusLog {

	/**
	 * Print info log.
	 * 
	 * @param tag
	 *            Text tag set while printing logs.
	 * @param msg
	 *            The content of log message.
	 */
	public static void i(String tag, String msg) {
		// Passes tag and message unchanged to the platform info log.
		Log.i(tag, msg);
	}

}
