package com.teltario.wellness.ga;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.Settings;

/**
 * Reads and observes the system setting in which the user allows the vendor's analytics. The
 * setting is off unless it holds 1.
 */
public class AnalyticsReflectionUtility {

    private static final String KEY_ASUS_ANALYTICS = "asus_analytics";

    public static boolean getEnableAsusAnalytics(Context context) {
        return Settings.System.getInt(context.getContentResolver(), KEY_ASUS_ANALYTICS, 0) == 1;
    }

    /**
     * observer is told of every change of the setting, on its own handler.
     */
    public static void registerContentObserver(Context context, ContentObserver observer) {
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(KEY_ASUS_ANALYTICS), false, observer);
    }

    public static void unregisterContentObserver(Context context, ContentObserver observer) {
        context.getContentResolver().unregisterContentObserver(observer);
    }
}
