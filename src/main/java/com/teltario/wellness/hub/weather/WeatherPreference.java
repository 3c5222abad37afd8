/*
 * Persists one WeatherInfo snapshot and an int unit setting in the private SharedPreferences file
 * PREF_WEATHER, with one key per field. readWeatherInfo and writeWeatherInfo both pass through
 * WeatherInfo.isValid, so a snapshot without a temperature is never stored, and a stored one
 * without it reads back as null. The unit is kept in three int keys filled by separate writers,
 * and getUnit resolves them in a fixed priority order, accepting only 0 or 1.
 */
package com.teltario.wellness.hub.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class WeatherPreference {

    public static final String PREF_WEATHER = "pref_weather";

    //----------------------------
    //mIsFromAsus: boolean
    //mTemperature: float
    //mRainProbability: int
    //mUVindex: int
    //mAirQuality: String
    //mSunsetTime: String
    //mTime: long
    //----------------------------
    public static WeatherInfo readWeatherInfo(Context context) {
        // Stays null when context is null, so the isValid check below also returns null in that
        // case.
        WeatherInfo info = null;
        if (context != null) {
            SharedPreferences sPref = context.getSharedPreferences(PREF_WEATHER, Context.MODE_PRIVATE);
            if (sPref != null) {
                info = new WeatherInfo();
                // A missing temperature key reads as the Float.MIN_VALUE sentinel, which makes the
                // snapshot invalid and the result null.
                info.mTemperature = sPref.getFloat("mTemperature", Float.MIN_VALUE);
                info.mIsFromAsus = sPref.getBoolean("mIsFromAsus", false);
                info.mAirQuality = sPref.getString("mAirQuality", null);
                info.mRainProbability = sPref.getInt("mRainProbability", 0);
                info.mUVindex = sPref.getInt("mUVindex", 0);
                info.mSunsetTime = sPref.getString("mSunsetTime", null);
                info.mTime = sPref.getLong("mTime", 0);
            }
        }
        if(!WeatherInfo.isValid(info)) {
            info = null;
        }
        return info;
    }

    public static boolean writeWeatherInfo(Context context, WeatherInfo info) {
        boolean result = false;
        // Null info or an unset temperature writes nothing and returns false, leaving any stored
        // snapshot untouched.
        if (context != null && WeatherInfo.isValid(info)) {
            SharedPreferences sPref = context.getSharedPreferences(PREF_WEATHER, Context.MODE_PRIVATE);
            if (sPref != null) {
                SharedPreferences.Editor editor = sPref.edit();
                if (editor != null) {
                    // Each key matches the name that readWeatherInfo reads back. A null air
                    // quality or sunset time removes its key, which then reads back as the same
                    // null default.
                    editor.putBoolean("mIsFromAsus", info.mIsFromAsus)
                        .putFloat("mTemperature", info.mTemperature)
                        .putInt("mRainProbability", info.mRainProbability)
                        .putInt("mUVindex", info.mUVindex)
                        .putString("mAirQuality", info.mAirQuality)
                        .putString("mSunsetTime", info.mSunsetTime)
                        .putLong("mTime", info.mTime);
                    // apply updates the in-memory preferences at once and saves to disk in the
                    // background, so true means the edit was queued, not that the file was
                    // written.
                    editor.apply();
                    result = true;
                }
            }
        }
        return result;
    }

    private static final String KEY_USER_UNIT = "user_unit";
    private static final String KEY_OOBE_UNIT = "oobe_unit";
    private static final String KEY_ASUS_WEATHER_UNIT = "asus_weather_unit";

    public static int getUnit(Context context) {
        // Falls back to 0 when none of the three keys holds 0 or 1. For example, an absent user
        // key, KEY_ASUS_WEATHER_UNIT holding 5 and the OOBE key holding 1 give 1.
        int unit = 0;
        // Integer.MIN_VALUE marks an absent key and always fails isUnitValid, so the lookup moves
        // on to the next key.
        int userUnit = readInt(context, KEY_USER_UNIT, Integer.MIN_VALUE);
        if (isUnitValid(userUnit)) {
            unit = userUnit;
        } else {
            int asusUnit = readInt(context, KEY_ASUS_WEATHER_UNIT, Integer.MIN_VALUE);
            if (isUnitValid(asusUnit)) {
                unit = asusUnit;
            } else {
                int oobeUnit = readInt(context, KEY_OOBE_UNIT, Integer.MIN_VALUE);
                if (isUnitValid(oobeUnit)) {
                    unit = oobeUnit;
                }
            }
        }
        return unit;
    }

    private static boolean isUnitValid(int unit) {
        return (unit == 0 || unit == 1);
    }

    /**
     * The writers store any int unchecked; getUnit ignores any value other than 0 or 1.
     */
    public static void writeUserUnit(Context context, int value) {
        writeInt(context, KEY_USER_UNIT, value);
    }

    public static void writeOOBEUnit(Context context, int value) {
        writeInt(context, KEY_OOBE_UNIT, value);
    }

    public static void writeAsusUnit(Context context, int value) {
        writeInt(context, KEY_ASUS_WEATHER_UNIT, value);
    }

    private static int readInt(Context context, String string, int defValue) {
        // A null context or an empty key returns defValue without touching preferences.
        int value = defValue;
        SharedPreferences preferences = null;
        if (context != null) {
            preferences = context.getSharedPreferences(PREF_WEATHER, Context.MODE_PRIVATE);
        }
        if (preferences != null && !TextUtils.isEmpty(string)) {
            value = preferences.getInt(string, defValue);
        }
        return value;
    }

    private static void writeInt(Context context, String string, int value) {
        SharedPreferences preferences = null;
        if (context != null) {
            preferences = context.getSharedPreferences(PREF_WEATHER, Context.MODE_PRIVATE);
        }
        // A null context or an empty key makes the write do nothing.
        if (preferences != null && !TextUtils.isEmpty(string)) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt(string, value).apply();
            }
        }
    }
}
