/*
 * Reads weather from another app's content provider and returns it as a WeatherInfo flagged as
 * coming from that source. getWeatherInfo takes the first row whose currentLocation column is 0.
 * While that cursor is still open, it calls getTemperatureUnit and getAQIDescription, which query
 * two more tables. As a side effect it saves the provider's temperature unit through
 * WeatherPreference. It returns null when the context, the resolver or a matching row is missing.
 */
package com.teltario.wellness.hub.weather;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.wellness.utils.Log;

/*package*/ class AsusWeatherHelper {
    /**
     * Reads weather from the com.teltario.weathertime content provider. Every query closes its cursor
     * in a finally block.
     */
    private static final String TAG = AsusWeatherHelper.class.getSimpleName();

    private static final Uri CITY_URI = Uri.parse("content://com.teltario.weathertime.provider/cityweather");
    private static final Uri AQI_URI = Uri.parse("content://com.teltario.weathertime.provider/aqiinfo");
    private static final Uri SETTING_URI = Uri.parse("content://com.teltario.weathertime.provider/widgetcity");

    public static WeatherInfo getWeatherInfo(Context context) {
        ContentResolver cr = null;
        if (context != null) {
            cr = context.getContentResolver();
        }

        WeatherInfo info = null;
        if (cr != null) {
            Cursor c = null;
            try {
                // Only the first row read is used.
                c = cr.query(CITY_URI, null, "currentLocation is 0", null, null);

                if (c != null && c.moveToNext()) {
                    info = new WeatherInfo();
                    info.mIsFromAsus = true;
                    info.mTemperature = c.getFloat(c.getColumnIndex("temperature"));
                    info.mUVindex = c.getInt(c.getColumnIndex("uvindex"));
                    // When the hourly rain column exists, the highest of the rain, snow and ice
                    // probabilities is used, so 20, 60 and 10 give 60. Otherwise the single
                    // rain_probability column is read.
                    final int rainIndex = c.getColumnIndex("rain1hr_probability");
                    if (rainIndex >= 0) {
                        final int rain = c.getInt(rainIndex);
                        final int snow = c.getInt(c.getColumnIndex("snow1hr_probability"));
                        final int ice = c.getInt(c.getColumnIndex("ice1hr_probability"));
                        info.mRainProbability = Math.max(rain, Math.max(snow, ice));
                    } else {
                        info.mRainProbability = c.getInt(c.getColumnIndex("rain_probability"));
                    }
                    // The unit is never null here. "c" saves 0 and "f" saves 1, with case ignored;
                    // any other text leaves the saved unit unchanged.
                    final String temperatureUnit = getTemperatureUnit(cr);
                    if (temperatureUnit.equalsIgnoreCase("c")) {
                        WeatherPreference.writeAsusUnit(context, 0);
                    } else if (temperatureUnit.equalsIgnoreCase("f")) {
                        WeatherPreference.writeAsusUnit(context, 1);
                    }

                    // The city id links this row to its air quality rows.
                    int cityId = c.getInt(c.getColumnIndex("cityId"));
                    info.mAirQuality = getAQIDescription(cr, cityId);
                } else {
                    // Reached both for a null cursor and for an empty one; info stays null.
                    Log.w(TAG, "[getWeatherInfo], query cursor is null");
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return info;
    }

    /**
     * Returns the aqi_description of the last matching row that has that column, or null when
     * there is no such row or column.
     */
    private static String getAQIDescription(ContentResolver cr, int cityId) {
        String description = null;
        if (cr != null) {
            Cursor cursor = null;
            try {
                cursor = cr.query(AQI_URI, null, "cityId is ?", new String[]{String.valueOf(cityId)}, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        final int descriptionIndex = cursor.getColumnIndex("aqi_description");
                        if (descriptionIndex >= 0) {
                            description = cursor.getString(descriptionIndex);
                        }
                    }
                } else {
                    Log.w(TAG, "[getAQIDescription], query cursor is null");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        Log.d(TAG, "[getAQIDescription], return " + description);
        return description;
    }

    private static String getTemperatureUnit(ContentResolver cr) {
        String tempUnit = null;
        if (cr != null) {
            Cursor cursor = null;
            try {
                // The sort order string carries LIMIT 1, asking only for the row with the lowest
                // _id.
                cursor = cr.query(SETTING_URI, new String[]{"tempunits"}, null, null, "_id ASC LIMIT 1");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        tempUnit = cursor.getString(0);
                    }
                } else {
                    Log.w(TAG, "[getTemperatureUnit], query cursor is null");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        Log.d(TAG, "[getTemperatureUnit], unit in database is  " + tempUnit);
        // Falls back to "C" when the provider gives no value, so the caller can compare without a
        // null check.
        if (tempUnit == null) {
            tempUnit = "C";
        }
        Log.d(TAG, "[getTemperatureUnit], return  " + tempUnit);
        return tempUnit;
    }
}
