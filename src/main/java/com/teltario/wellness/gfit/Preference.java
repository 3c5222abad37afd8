/*
 * Stores values for the Google Fit feature in one private SharedPreferences file. The typed read
 * and write methods are static synchronized, so they run one at a time. The sign-in flag key is
 * private and is reached only through hasUserSignIn and setUserSignIn.
 */
package com.teltario.wellness.gfit;

import android.content.Context;
import android.content.SharedPreferences;

class Preference {

    public static final String KEY_LONG_LAST_SYNC_TIME = "lastSyncTime";
    public static final String KEY_BOOLEAN_USER_CANCEL_FULL_SYNC = "user_cancel";
    public static final String KEY_LONG_SIGN_IN_TIME = "sign_in_time";
    public static final String KEY_LONG_RESTORE_PROGRESS_END = "restore_progress";

    private static final String PREF_NAME = "pref_gfit";
    private static final String KEY_BOOLEAN_USER_SIGNIN = "user_sign_in";


    // === public ===

    public static synchronized long readLong(Context context, String key, long devaultValue) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getLong(key, devaultValue);
    }

    public static synchronized void writeLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
        editor.putLong(key, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this sees the new value.
        editor.apply();
    }

    public static synchronized boolean readBoolean(Context context, String key, boolean defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defaultValue);
    }

    public static synchronized void writeBoolean(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }


    // === package ===

    static boolean hasUserSignIn(Context context) {
        // Returns false when the flag has never been written, so the switch starts off.
        return readBoolean(context, KEY_BOOLEAN_USER_SIGNIN, false);
    }

    static void setUserSignIn(Context context, boolean value) {
        writeBoolean(context, KEY_BOOLEAN_USER_SIGNIN, value);
    }
}
