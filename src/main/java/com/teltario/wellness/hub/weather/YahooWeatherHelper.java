/*
 * Finds the device location through the platform LocationManager and fetches current weather for
 * it from an HTTP JSON service. The constructor picks a low-power coarse provider and reads the
 * query base URL from default preferences. getLastLocation returns the cached fix, while
 * getCurrentLocation requests one fresh fix and arms a ten-second timeout, reporting whichever
 * comes first to the YWListener. queryFromYahoo then builds the URL with getQueryString, reads and
 * parses the response on the calling thread, and returns a WeatherInfo or null.
 */
package com.teltario.wellness.hub.weather;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.teltario.wellness.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

class YahooWeatherHelper {

    private static final String TAG = YahooWeatherHelper.class.getSimpleName();
    private LocationManager mLocationManager = null;
    private String mBestProvider = null;
    /**
     * Receives the outcome of getCurrentLocation: either a fix, or onTimeOut when none arrives
     * within TIMEOUT_LIMIT.
     */
    public interface YWListener {
        void onLocationUpdate(Location loc);
        void onTimeOut();
    }
    private YWListener mYWListener = null;

    @SuppressLint("handlerleak")
    private Handler mTimeoutHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_TIMEOUT) {
                Log.d(TAG, "[mTimeoutHanlder], TIME OUT");
                if (mLocationManager != null && mLocationListener != null) {
                    try {
                        // Cancels the pending single-update request so that a late fix cannot
                        // reach the listener after onTimeOut.
                        mLocationManager.removeUpdates(mLocationListener);
                    } catch (SecurityException se) {
                        Log.w(TAG, "[mTimeoutHanlder] Security Exception: " + se.getMessage());
                        se.printStackTrace();
                    }
                }
                if (mYWListener != null) {
                    mYWListener.onTimeOut();
                }
            }
        }
    };

    LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "[LocationListener:onLocationChanged], location = " + location);
            if (mTimeoutHandler != null) {
                // Drops the pending timeout so the listener hears only the fix, not a later
                // onTimeOut as well.
                mTimeoutHandler.removeMessages(MSG_TIMEOUT);
            }
            if (mYWListener != null) {
                mYWListener.onLocationUpdate(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };
    /**
     * Waits 10,000 ms for a fresh fix before reporting onTimeOut.
     */
    private static final long TIMEOUT_LIMIT = 1000 * 10;
    /**
     * Used only as the what code of the timeout message, which is posted and removed by this
     * value.
     */
    private static final int MSG_TIMEOUT = 85632;

    /** The query's server: the preference weather_query_url when set, else Yahoo's. */
    private static final String QUERY_URL = "https://americano-yql.media.yahoo.com/v1/weather?";
    /**
     * Static, so every instance and the static getQueryString share it, and each constructor call
     * overwrites it with the current preference value.
     */
    private static String sQueryUrl = QUERY_URL;

    public YahooWeatherHelper(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("input context should not be null");
        }
        sQueryUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("weather_query_url", QUERY_URL);
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // Passing true limits the choice to enabled providers, so this is null when none
        // qualifies. In that case getLastLocation returns null, and getCurrentLocation requests
        // nothing but still posts the timeout.
        mBestProvider = mLocationManager.getBestProvider(criteria, true);
        Log.d(TAG, "[YahooWeatherHelper], mBestProvider = " + mBestProvider);
    }

    public Location getLastLocation() {
        Location last = null;
        if (mLocationManager != null && mBestProvider != null) {
            try {
                last = mLocationManager.getLastKnownLocation(mBestProvider);
            } catch (SecurityException se) {
                Log.w(TAG, "[getLastLocation] SecurityException: " + se.getMessage());
                last = null;
            }
        }
        Log.d(TAG, "[getLastLocation], last = " + last);
        return last;
    }

    public void getCurrentLocation(YWListener listener) {
        if (listener != null && mLocationManager != null) {
            // Only the latest listener is kept, so an earlier unfinished request reports to this
            // one.
            mYWListener = listener;
            try {
                if (mBestProvider != null) {
                    // A null Looper makes the platform deliver the fix on the calling thread's
                    // Looper.
                    mLocationManager.requestSingleUpdate(mBestProvider, mLocationListener, null);
                }
                if (mTimeoutHandler != null) {
                    // Posted even when there is no provider, so the listener still gets onTimeOut
                    // after TIMEOUT_LIMIT.
                    mTimeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT_LIMIT);
                }
            } catch (SecurityException se) {
                Log.w(TAG, "[getCurrentLocation] Security Exception: " + se.getMessage());
                se.printStackTrace();
            }
        }
    }

    /**
     * Appends the coordinates to the base URL. For example, lat 25.5 and lon 121.25 give the base
     * followed by lat=25.5&lon=121.25, and the default base already ends with the ? separator.
     */
    public static String getQueryString(double lat, double lon) {
        String queryString = sQueryUrl;
        queryString += "lat=" + lat;
        queryString += "&lon=" + lon;
        return queryString;
    }

    /**
     * Runs the HTTP request synchronously on the calling thread. It returns null for a null
     * location, a malformed URL, or any I/O or JSON failure. Only temperature, sunset time, rain
     * probability and time are filled; the other fields keep their defaults.
     */
    public WeatherInfo queryFromYahoo(Location loc) {
        WeatherInfo info = null;
        if (loc == null) {
            Log.w(TAG, "[queryFromYahoo]  input Location is null");
        } else {
            Log.d(TAG, "[queryFromYahoo] input loc (" + loc.getLatitude() + ", " + loc.getLongitude() + ")");
            URL query_url = null;
            try {
                query_url = new URL(getQueryString(loc.getLatitude(), loc.getLongitude()));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "[queryFromYahoo] query url = " + (query_url != null ? query_url.toString() : null));
            if (query_url != null) {
                InputStreamReader in = null;
                BufferedReader reader = null;
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) query_url.openConnection();
                    in = new InputStreamReader(urlConnection.getInputStream());
                    reader = new BufferedReader(in);
                    StringBuilder json_string = new StringBuilder();
                    String line = null;
                    // readLine strips line breaks, which JSON does not need between tokens, so the
                    // joined text parses the same.
                    while ((line = reader.readLine()) != null) {
                        json_string.append(line);
                    }
                    line = json_string.toString();
                    JSONObject jOverall = new JSONObject(line);
                    JSONObject jItems = jOverall.getJSONObject("items");
                    // getString throws when the error key is absent, and the catch below then
                    // leaves info null.
                    String errorString = jItems.getString("error");
                    if (errorString != null) {
                        Log.w(TAG, "[queryFromYahoo]  error = " + errorString);
                    }
                    JSONArray jArray = jItems.getJSONArray("result");
                    // Only the first result is used; an empty array throws and yields null.
                    JSONObject jOverall1 = jArray.getJSONObject(0);
                    JSONObject current = jOverall1.getJSONObject("current");
                    String sunset_local_time = current.getString("sunset_local_time");
                    double temperature = current.getDouble("temperature");
                    JSONObject jCondition = current.getJSONObject("condition");
                    int pop = jCondition.getInt("pop");
                    info = new WeatherInfo();
                    // Math.round gives a whole number that is stored as a float: 21.6 becomes 22.0
                    // and -3.5 becomes -3.0.
                    info.mTemperature = Math.round(temperature);
                    info.mSunsetTime = sunset_local_time;
                    info.mRainProbability = pop;
                    // Uses the fix time when it is positive, otherwise the current wall-clock
                    // time.
                    info.mTime = loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis();
                } catch (Exception e) {
                    Log.w(TAG, "[queryFromYahoo] exception = " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    // Runs on both success and failure, closing the readers and releasing the
                    // connection.
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }
        return info;
    }
}
