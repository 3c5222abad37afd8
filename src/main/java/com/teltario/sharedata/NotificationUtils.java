/*
 * Holds one public static path string, which is not final.
 */
package com.teltario.sharedata;

public class NotificationUtils {
	public static String OPEN_ACTIVITY_DAILY_DETAIL_PATH = "/activity_daily_detail_notification";
}
