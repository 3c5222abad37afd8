/*
 * Static helpers that store tip progress in one private SharedPreferences file: a last index and a
 * last date for each tip type, plus one shared achievement-check date. Keys are the enum
 * constant's name plus a suffix, so renaming a constant loses its saved values.
 */
package com.teltario.wellness.hub;

import android.content.Context;
import android.content.SharedPreferences;

class PreferenceHelper {
    private static final String PREF_NAME = "pref_tips";
    private static final String KEY_ACHIEVEMENT_DATE = "achievement_date";
    private static final String STR_INDEX = "_index";
    private static final String STR_DATE = "_date";

    public static int getLastIndex(Context context, TipController.TipType type) {
        int index = 0;

        // Mode 0 is MODE_PRIVATE.
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, 0);
        if (sp != null) {
            // Returns 0 when nothing has been saved for this type.
            index = sp.getInt(type.name() + STR_INDEX, 0);
        }

        return index;
    }

    public static void saveTipIndex(Context context, TipController.TipType type, int index) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = (sp != null) ? sp.edit() : null;
        if (editor != null) {
            // apply writes to disk in the background, but reads from this process see the new
            // value at once.
            editor.putInt(type.name() + STR_INDEX, index).apply();
        }
    }

    public static String getLastTipDate(Context context, TipController.TipType type) {
        String date = null;

        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, 0);
        if (sp != null) {
            // Null when no date has been saved for this type.
            date = sp.getString(type.name() + STR_DATE, null);
        }

        return date;
    }

    public static void saveTipDate(Context context, TipController.TipType type, String date) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = (sp != null) ? sp.edit() : null;
        if (editor != null) {
            editor.putString(type.name() + STR_DATE, date).apply();
        }
    }

    public static String getCheckAchievementDate(Context context) {
        String date = null;

        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, 0);
        if (sp != null) {
            // Null until saveCheckAchievementDate has run once.
            date = sp.getString(KEY_ACHIEVEMENT_DATE, null);
        }

        return date;
    }

    public static void saveCheckAchievementDate(Context context, String date) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, 0);
        SharedPreferences.Editor editor = (sp != null) ? sp.edit() : null;
        if (editor != null) {
            editor.putString(KEY_ACHIEVEMENT_DATE, date).apply();
        }
    }
}
