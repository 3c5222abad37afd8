/*
 * Holds one recorded workout, built either from arguments or from a database Cursor row: duration,
 * type, count, distance, calories, average heart rate, device id and a GPS track. The cursor
 * supplies the track as four parallel comma-separated strings of latitudes, longitudes, altitudes
 * and accuracies. getLocationList parses these into Location objects, and the four get…ListString
 * methods turn the list back into such strings. getWorkoutNameByType maps a type constant to the
 * display name that toString and WorkoutInfo.toString print.
 */
package com.teltario.wellness.data;

import android.database.Cursor;
import android.location.Location;
import android.support.annotation.NonNull;

import com.teltario.wellness.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * WorkoutInfoBase stores the detail information of a user workout.
 */
public class WorkoutInfoBase {
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_WALK = 2;
    public static final int TYPE_RUN = 3;
    public static final int TYPE_PUSHUP = 4;
    public static final int TYPE_SITUP = 5;
    public static final int TYPE_7MINUTES = 6;
    public static final int TYPE_CYCLING = 7;
    public static final int TYPE_SHOULDER_PRESS = 8;
    public static final int TYPE_CHEST_PRESS = 9;
    public static final int TYPE_BUTTERFLY = 10;
    public static final int TYPE_LAT_PULL_DOWN = 11;


    /**
     * Duration, type, count and heart rate are fixed at construction, while distance, calories,
     * track and device id can change afterwards.
     */
    protected final DurationInfo mDuration;
    protected final int mWorkoutType;
    protected final int mCounts;
    protected final int mAveHeartRate;
    protected int mDistance;
    protected int mCalories;
    protected List<Location> mLocationList;
    protected long mDeviceId;

    /**
     * Column map: 0 type, 2 and 3 start and end, 4 counts, 5 distance, 6 calories, 7 heart rate, 8
     * to 11 the track strings, 13 device id. Calories are divided by 10 unless the row is for
     * Google Fit, and the cast to int truncates, so a stored 1234 becomes 123. mLocationList ends
     * up null when the track columns are missing or inconsistent.
     */
    public WorkoutInfoBase(Cursor cursor, boolean bIsForGfit) {
        mDuration = new DurationInfo(cursor.getLong(2), cursor.getLong(3));
        mWorkoutType = cursor.getInt(0);
        mCounts = cursor.getInt(4);
        mAveHeartRate = cursor.getInt(7);
        mDistance = cursor.getInt(5);
        mCalories = (int) (cursor.getInt(6)/(bIsForGfit ? 1f:10f));
        mLocationList = getLocationList(cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11));
        mDeviceId = cursor.getLong(13);
    }

    /**
     * Distance, calories and device id stay 0, and the track starts as an empty list.
     */
    public WorkoutInfoBase(@NonNull DurationInfo duration, int counts, int type, int aveHeartRate) {
        mDuration = duration;
        mWorkoutType = type;
        mCounts = counts;
        mAveHeartRate = aveHeartRate;
        mLocationList = new ArrayList<>();
    }

    /**
     * Copies the given locations into a new list, so later changes to the caller's list do not
     * reach this object. Device id stays 0.
     */
    public WorkoutInfoBase(@NonNull DurationInfo duration, int counts, int type, int distance, int calories, int aveHeartRate, List<Location> locationList) {
        mDuration = duration;
        mWorkoutType = type;
        mCounts = counts;
        mDistance = distance;
        mCalories = calories;
        mAveHeartRate = aveHeartRate;
        mLocationList = new ArrayList<>();
        if (locationList != null) {
            mLocationList.addAll(locationList);
        }
    }

    /**
     * Same as the constructor above, but also sets the device id.
     */
    public WorkoutInfoBase(@NonNull DurationInfo duration, int counts, int type, int distance, int calories, int aveHeartRate, List<Location> locationList, long deviceId) {
        mDuration = duration;
        mWorkoutType = type;
        mCounts = counts;
        mDistance = distance;
        mCalories = calories;
        mAveHeartRate = aveHeartRate;
        mLocationList = new ArrayList<>();
        if (locationList != null) {
            mLocationList.addAll(locationList);
        }
        mDeviceId = deviceId;
    }

    public DurationInfo getDuration() {
        return mDuration;
    }

    public int getCounts() {
        return mCounts;
    }

    public int getType() {
        return mWorkoutType;
    }

    public void setDistance(int distance) {
        mDistance = distance;
    }

    public int getDistance() {
        return mDistance;
    }

    public void setCalories(int calories) {
        mCalories = calories;
    }

    public int getCalories() {
        return mCalories;
    }

    public int getAveHeartRate() {
        return mAveHeartRate;
    }

    public long getDeviceId() {
        return mDeviceId;
    }

    /**
     * Appends to the existing track rather than replacing it. It first creates the list if the
     * cursor constructor left it null. A null argument changes nothing.
     */
    public void setLocationList(List<Location> locationList) {
        if (locationList != null) {
            if (mLocationList == null) {
                mLocationList = new ArrayList<>();
            }
            mLocationList.addAll(locationList);
        }
    }

    /**
     * Returns the internal list itself, not a copy. For a cursor-built workout whose track could
     * not be parsed, it returns null.
     */
    public List<Location> getLocationList() {
        return mLocationList;
    }

    /**
     * Joins latitudes with commas, giving one slot per list entry. A null entry leaves its slot
     * empty, so positions stay aligned with the other three strings. Example: two points give
     * "12.5,13.25", and a null or empty list gives "".
     */
    public String getLatitudeListString() {
        if (mLocationList == null || mLocationList.size() == 0) {
            return "";
        }

        String result = "";
        int i = 0;
        for (Location l : mLocationList) {
            if (l != null) {
                result += l.getLatitude();
            }

            i++;
            if (i < mLocationList.size()) {
                result += (",");
            }
        }
        return result;
    }

    /**
     * Same layout as the latitude string, so both strings have the same number of comma-separated
     * slots.
     */
    public String getLongitudeListString() {
        if (mLocationList == null || mLocationList.size() == 0) {
            return "";
        }

        String result = "";
        int i = 0;
        for (Location l : mLocationList) {
            if (l != null) {
                result += l.getLongitude();
            }
            i++;
            if (i < mLocationList.size()) {
                result += (",");
            }
        }
        return result;
    }

    /**
     * Location.getAltitude returns 0.0 for a point without an altitude, so such points are written
     * as 0.0.
     */
    public String getAltitudeListString() {
        if (mLocationList == null || mLocationList.size() == 0) {
            return "";
        }

        String result = "";
        int i = 0;
        for (Location l : mLocationList) {
            if (l != null) {
                result += l.getAltitude();
            }
            i++;
            if (i < mLocationList.size()) {
                result += (",");
            }
        }
        return result;
    }

    /**
     * Location.getAccuracy returns 0.0 for a point without an accuracy, so such points are written
     * as 0.0.
     */
    public String getAccuracyListString() {
        if (mLocationList == null || mLocationList.size() == 0) {
            return "";
        }

        String result = "";
        int i = 0;
        for (Location l : mLocationList) {
            if (l != null) {
                result += l.getAccuracy();
                l.getAltitude();
            }
            i++;
            if (i < mLocationList.size()) {
                result += (",");
            }
        }
        return result;
    }

    /**
     * Returns null when any string is null or when the four split lengths differ, so the caller
     * never gets a track assembled from mismatched arrays. A point whose latitude or longitude
     * fails to parse is skipped. An unparsable altitude or accuracy only clears that field.
     * Example: latitudes "1.0,x" and longitudes "2.0,3.0", with matching altitude and accuracy
     * strings, yield one Location. An empty string splits into one empty slot, which fails to
     * parse and gives an empty list.
     */
    private List<Location> getLocationList(String latitudes, String longitudes, String altitudes, String accuracies) {
        if (latitudes == null || longitudes == null || altitudes == null || accuracies == null)
            return null;

        List<Location> locationList = null;

        String[] latitudeStrings = latitudes.split(",");
        String[] longitudeStrings = longitudes.split(",");
        String[] altitudeStrings = altitudes.split(",");
        String[] accuracyStrings = accuracies.split(",");

        int size = latitudeStrings.length;

        if (size != longitudeStrings.length
                || size != altitudeStrings.length
                || size != accuracyStrings.length) {
            Log.w("WorkoutInfo", "getLocationList(), the length of location info is wrong.");
            return null;
        }

        locationList = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            Location l = new Location("fused");

            try {
                double latitude = Double.parseDouble(latitudeStrings[i].trim());
                double longitude = Double.parseDouble(longitudeStrings[i].trim());

                l.setLatitude(latitude);
                l.setLongitude(longitude);
            } catch (NumberFormatException numberFormatException) {
                continue;
            }


            try {
                double altitude = Double.parseDouble(altitudeStrings[i].trim());
                l.setAltitude(altitude);
            } catch (NumberFormatException e) {
                l.removeAltitude();
            }

            try {
                float accuracy = Float.parseFloat(accuracyStrings[i].trim());
                l.setAccuracy(accuracy);
            } catch (NumberFormatException e) {
                l.removeAccuracy();
            }
            locationList.add(l);
        }
        return locationList;
    }

    /**
     * TYPE_SHOULDER_PRESS through TYPE_LAT_PULL_DOWN have no case here, so they fall to the
     * default text like any unknown value.
     */
    public static String getWorkoutNameByType(int workoutType) {
        String result;
        switch (workoutType) {
            case TYPE_WALK:
                result = "Walk";
                break;
            case TYPE_RUN:
                result = "Run";
                break;
            case TYPE_PUSHUP:
                result = "Push-up";
                break;
            case TYPE_SITUP:
                result = "Sit-up";
                break;
            case TYPE_7MINUTES:
                result = "7 minutes";
                break;
            case TYPE_CYCLING:
                result = "Cycling";
                break;
            default:
                result = "Unknown workout type";
                break;
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format("WorkoutInfo{" + mDuration.toString() +
                ", Workout type =" + getWorkoutNameByType(mWorkoutType) +
                ", counts =" + mCounts +
                ", Distance (m) =" + mDistance +
                ", Calorie =" + mCalories +
                ", Avg HR = " + mAveHeartRate + '}');
    }

    /**
     * Logs at verbose level and prints a location count of 0 when the track is null.
     */
    public void dumpWorkoutInfo() {
        Log.v("WorkoutInfo",
                "StartTime = " + mDuration.getStartTime() +
                ", Endtime = "+ mDuration.getEndTime() +
                ", WorkoutType = "+ mWorkoutType +
                ", Counts = "+ mCounts +
                ", Distance = "+ mDistance +
                ", Calories = "+ mCalories +
                ", AveHeartRate = "+ mAveHeartRate +
                ", Location count = "+ (mLocationList != null ? mLocationList.size() : 0));
    }
}
