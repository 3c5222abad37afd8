/*
 * Records a workout's route and distance from Android location updates, as a process-wide single
 * instance. GPS and network updates go to one inner listener, which passes only fixes that are
 * better than the last accepted one and come from GPS within the accuracy limit. Accepted fixes go
 * to Record, which adds the straight-line distance between consecutive fixes of the current period
 * while the recorder is STARTED and local. The base class's pause and stop call saveCurrentInfo,
 * which moves each period's fixes into the overall list. saveWorkoutInfo packages that list with
 * the distance and times.
 */
package com.teltario.wellness.workout.recorder;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.utils.Log;

import java.util.ArrayList;

public class WorkoutLocationRecorder extends WorkoutRecorder implements WorkoutRecorder.IWorkoutRecorderWithDistance{
    private static final String TAG = WorkoutLocationRecorder.class.getSimpleName();

    public static final long LOCATION_UPDATE_INTERVAL_IN_SECONDS = 4;
    public static final long LOCATION_UPDATE_INTERVAL_IN_SECONDS_RUN = 6;
    public static final long LOCATION_UPDATE_INTERVAL_IN_SECONDS_CYCLING = 4;
    public static final long LOCATION_UPDATE_INTERVAL_IN_SECONDS_WALK = 8;

    public static final int ACCURACY_GOOD_THRESHOLD = 12;
    public static final int ACCURACY_MIDDLE_THRESHOLD = 24;
    public static final int ACCURACY_MIN_THRESHOLD = 20;
    public static final int ACCURACY_INACCURATE_THRESHOLD = 36;

    public static final float SMALLEST_DISPLACEMENT = 2.0f;
    public static final float MIN_SPEED_FOR_WALK = 0.5f; // 0.5m/s = 1.8km/h
    public static final float MIN_SPEED_FOR_RUN = 0.75f; // 0.75 m/s = 2.7km/h
    public static final float MIN_SPEED_FOR_CYCLING = 1.0f;
    public static final String KEY_BUNDLE_IS_RECORDING_PAUSE = "isPause";
    /**
     * Shared by every caller of create until release sets it back to null.
     */
    private static WorkoutLocationRecorder sInstance = null;

    private MyLocationListener myLocationListener;
    private LocationManager mLocationManager;
    private Location mPrevLocation;
    private float mDistance = 0;

    /**
     * Fixes from all finished periods, filled by saveCurrentInfo.
     */
    private ArrayList<Location> mLocList = new ArrayList<Location>();
    /**
     * Fixes of the period in progress. Clearing it at each pause keeps distance from being added
     * across the gap between the last fix before a pause and the first fix after it.
     */
    private ArrayList<Location> mPeriodLocList = new ArrayList<Location>();
    /**
     * The last fix that passed the quality check. It is the reference for isBetterLocation and is
     * not reset between periods.
     */
    private Location mPreviousBestLocation;

    private WorkoutLocationRecorder(Context context, int workoutType) {
        super(workoutType);
        this.mContext = context;
        initUpdate();
    }

    /**
     * While an instance exists, later calls return it and ignore their context and workout type.
     */
    public static WorkoutLocationRecorder create(Context context, int workoutType){
        if(sInstance == null) {
            sInstance = new WorkoutLocationRecorder(context, workoutType);
        }
        return sInstance;
    }

    /**
     * Registers for GPS at the update interval (4 s, so 4,000 ms) with a 2 m minimum move, and for
     * network at three times that interval (12,000 ms). It then reports the current GPS on/off
     * state through the same listener callbacks used for later changes.
     */
    protected void initUpdate() {
        myLocationListener = new MyLocationListener();

        mLocationManager = (LocationManager)(mContext.getSystemService(Context.LOCATION_SERVICE));
        long minTime = getLocationUpdateIntervalInSeconds();
        // A missing location permission throws SecurityException. Both exceptions are logged and
        // construction continues without updates.
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    minTime * 1000, SMALLEST_DISPLACEMENT, myLocationListener);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    3 * minTime * 1000, SMALLEST_DISPLACEMENT, myLocationListener);
        } catch (SecurityException se) {
            Log.e(TAG, "Failed to Location update by SecurityException: " + se);
        } catch (Exception e) {
            Log.e(TAG, "Failed to Location update: " + e);
        }

        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            myLocationListener.onProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            myLocationListener.onProviderDisabled(LocationManager.GPS_PROVIDER);
        }

        mPrevLocation = null;
    }

    private void stopLocationUpdate() {
        Log.v(TAG, "stopUpdate()");
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(myLocationListener);
            } catch (SecurityException se) {
                Log.e(TAG, "Failed to Location update by SecurityException: " + se);
            } catch (Exception e) {
                Log.e(TAG, "Failed to Location update: " + e);
            }
            myLocationListener = null;
        }
    }

    public boolean isGpsEnabled() {
        boolean isEnabled = false;

        if (mLocationManager != null)
        {
            isEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        return isEnabled;
    }

    /**
     * When pausing, the last fix of the period gets an extras bundle with isPause true, so the
     * merged list keeps where each pause started. On stop the fixes are moved without a marker.
     */
    protected void saveCurrentInfo(boolean isPause) {
        if(isPause){
            if (mPeriodLocList.size() > 0) {
                Location loc = mPeriodLocList.get(mPeriodLocList.size() - 1);
                if (loc != null) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(KEY_BUNDLE_IS_RECORDING_PAUSE, true);
                    loc.setExtras(bundle);
                    mPeriodLocList.set(mPeriodLocList.size() - 1, loc);
                }
            }
        }
        mLocList.addAll(mPeriodLocList);
        mPeriodLocList.clear();
    }

    private void Record(Location location) {
        // Remote updates and any state other than STARTED only forward the fix to the listener.
        // They do not store it or add distance.
        if((mState == WorkoutRecorder.State.STARTED) && !mIsFromRemote) {
            mPeriodLocList.add(location);
            // A single fix adds no distance. Each later one adds its distance from the previous
            // fix of the same period.
            if (mPeriodLocList.size()>1) {
                Location preLoc = mPeriodLocList.get(mPeriodLocList.size() - 2);
                float[] results = new float[1];
                Location.distanceBetween(location.getLatitude(),location.getLongitude(),
                        preLoc.getLatitude(),preLoc.getLongitude(),results);
                mDistance += results[0];
            }
        }
        if (mRecordEventListener != null) {
            mRecordEventListener.onLocationUpdated(location);
        }
    }

    public WorkoutInfo saveWorkoutInfo(){
        // Passes the start time and the last pause or stop timestamp minus the total paused time.
        // For example, a start at 1,000 ms, a stop at 9,000 ms and 2,000 ms of pauses gives 7,000
        // as the second argument.
        DurationInfo durationInfo = new DurationInfo(mStartTime, mStartPauseTime - mPauseTime);
        // The distance is truncated to whole metres. Fixes still in the period list are left out,
        // so stop must run first to move them.
        WorkoutInfo workoutInfo = new WorkoutInfo(durationInfo,0 ,mWorkoutType, (int)mDistance,0, 0, mLocList);
        return workoutInfo;
    }

    public void release() {
        // Holds the same static lock that guards listener changes, so a listener cannot be set
        // halfway through teardown. Clearing sInstance lets the next create build a new recorder.
        synchronized (sLock) {
            stopLocationUpdate();
            mDistance = 0;
            mStartTime = 0;
            mStartPauseTime = 0;
            mPauseTime = 0;
            mContext = null;
            sInstance = null;
            mRecordEventListener = null;
            mLocList.clear();
            mLocList = null;
            mPeriodLocList.clear();
            mPeriodLocList = null;
            mPrevLocation = null;
        }
    }

    private class MyLocationListener implements LocationListener {
        @Override
        public void onStatusChanged(
                String provider,
                int status,
                Bundle extras){}

        @Override
        public void onProviderEnabled(String provider) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                Log.v(TAG, "GPS ProviderEnabled()");
                if (mRecordEventListener != null) {
                    mRecordEventListener.onSensorStateChanged(WorkoutRecorder.SensorEventType.GPS_STATE, WorkoutRecorder.SENSOR_EVENT_GPS_ON);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                Log.v(TAG, "GPS ProviderDisabled()");
                if (mRecordEventListener != null) {
                    mRecordEventListener.onSensorStateChanged(WorkoutRecorder.SensorEventType.GPS_STATE, WorkoutRecorder.SENSOR_EVENT_GPS_OFF);
                }
            }
        }

        /**
         * Decides by time first, then by accuracy. With a 4 s interval, a fix more than 4,000 ms
         * newer always wins and one more than 4,000 ms older always loses. Otherwise a smaller
         * accuracy radius wins. A newer fix also wins if it is not less accurate, or if it is from
         * the same provider and at most 20 m worse. For example, 30 m against 5 m gives a delta of
         * 25, which is more than 20, so the newer fix is rejected.
         */
        private boolean isBetterLocation(Location location, Location currentBestLocation) {
            if (currentBestLocation == null) {
                return true;
            }

            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // location times are in milliseconds
            long GPS_READING_INTERVAL_SENSITIVITY = getLocationUpdateIntervalInSeconds() * 1000;
            boolean isSignificantlyNewer = timeDelta > GPS_READING_INTERVAL_SENSITIVITY;
            boolean isSignificantlyOlder = timeDelta < -GPS_READING_INTERVAL_SENSITIVITY;
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer) {
                return true;
            } else if (isSignificantlyOlder) {
                return false;
            }

            // The float difference is truncated toward zero, so a difference below 1 m counts as
            // equal accuracy.
            int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
            boolean isLessAccurate = accuracyDelta > 0;
            boolean isMoreAccurate = accuracyDelta < 0;
            boolean isSignificantlyLessAccurate = accuracyDelta > getMinAccuracyValue();

            boolean isFromSameProvider = isSameProvider(location.getProvider(),
                    currentBestLocation.getProvider());

            if (isMoreAccurate) {
                return true;
            } else if (isNewer && !isLessAccurate) {
                return true;
            } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                return true;
            }
            return false;
        }

        private boolean isSameProvider(String provider1, String provider2) {
            // Two null providers count as the same provider.
            if (provider1 == null) {
                return provider2 == null;
            }
            return provider1.equals(provider2);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (mRecordEventListener != null) {
                // Every incoming fix reports its accuracy, including fixes rejected below.
                mRecordEventListener.onSensorStateChanged(WorkoutRecorder.SensorEventType.GPS_ACCURATE, location.getAccuracy());
            }
            boolean isLocationQualify = true;

            // A fix is recorded only if it beats the previous best, came from GPS and has an
            // accuracy of 20 m or less. Network fixes can still reach this point but are never
            // recorded.
            if(!isBetterLocation(location, mPreviousBestLocation)
                    || !isAvailableLocationProvider(location)
                    || (location.getAccuracy() > getMinAccuracyValue())) {
                Log.v(TAG, "the quality of this location doesn't batter than previous one");
                isLocationQualify = false;
            }

            if (isLocationQualify){
                mPreviousBestLocation = location;
                Record(location);
            }
            mPrevLocation = location;
        }
    }

    private boolean isAvailableLocationProvider(Location location) {
        return LocationManager.GPS_PROVIDER.equals(location.getProvider());
    }

    private int getMinAccuracyValue() {
        int minAccuracyValue = ACCURACY_MIN_THRESHOLD;

        return minAccuracyValue;
    }

    private long getLocationUpdateIntervalInSeconds() {
        long interval = LOCATION_UPDATE_INTERVAL_IN_SECONDS;

        return interval;
    }

    private float getMinSpeed(int nWorkoutType) {
        float minSpeed = MIN_SPEED_FOR_WALK;
        if (nWorkoutType == 7) {
            minSpeed = MIN_SPEED_FOR_CYCLING;
        } else if (nWorkoutType == 3) {
            minSpeed = MIN_SPEED_FOR_RUN;
        }

        return minSpeed;
    }

    @Override
    public float getDistanceInM() {
        return mDistance;
    }
}
