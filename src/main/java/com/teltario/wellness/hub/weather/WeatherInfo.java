/*
 * Holds one weather snapshot as public mutable fields; a temperature left at the Float.MIN_VALUE
 * sentinel marks the snapshot as unset.
 */
package com.teltario.wellness.hub.weather;

public class WeatherInfo{

    private static final String TAG = WeatherInfo.class.getSimpleName();
    public static final String DEFAULT_TEMPERATURE_UNIT = "C";
    public boolean mIsFromAsus = false;
    public float mTemperature = Float.MIN_VALUE;
    public int mRainProbability = 0;
    public int mUVindex = 0;
    public String mAirQuality = null;
    public String mSunsetTime = null;
    public long mTime = 0;

    public static boolean isValid(WeatherInfo info){
        boolean valid = false;
        // A null info or an untouched temperature is invalid; the other fields are not checked.
        if(info != null && info.mTemperature != Float.MIN_VALUE){
            valid = true;
        }
        return valid;
    }
}
