/*
 * Collects the Google Fit data points of one workout session and turns them into a WorkoutInfo.
 * The activity name passed to the constructor selects the workout code. addDataPoint must feed
 * every point before parseTo reads the fields it filled. Scalar fields keep only the latest value
 * of each data type, while location fixes accumulate in a list. parseTo returns null whenever the
 * activity, the exercise name or the required count cannot be resolved.
 */
package com.teltario.wellness.gfit.session;

import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import java.util.ArrayList;

public class SessionWorkout extends SessionBase<WorkoutInfo> {

    /**
     * -1 marks a value as not received. parseTo rejects a session whose count stays negative, but
     * distance and calories are cast and passed on with whatever value they hold.
     */
    private float mDistance = -1;
    private float mCalories = -1;
    private float mAvgHR = 0;
    private String mExerciseType = null;
    private int mCount = -1;

    private String mSessionActivityStr = null;
    /**
     * Created on the first usable fix, so it stays null when none arrives, and WorkoutInfo then
     * receives that null.
     */
    private ArrayList<Location> mLocationList = null;

    public SessionWorkout(DeviceInfo deviceInfo, long start, long end, String activityStr) {
        super(deviceInfo, start, end);

        mSessionActivityStr = activityStr;
    }

    @Override
    public void addDataPoint(DataPoint dp) {
        DataType type = dp.getDataType();

        if (type.equals(DataType.TYPE_DISTANCE_DELTA)) {
            // Each distance point replaces the previous value, so parseTo uses the last one read.
            mDistance = dp.getValue(Field.FIELD_DISTANCE).asFloat();
        } else if (type.equals(DataType.TYPE_CALORIES_EXPENDED)) {
            // Calories are stored as ten times the reported value, so 12.5 becomes 125 after the
            // int cast in parseTo.
            mCalories = dp.getValue(Field.FIELD_CALORIES).asFloat() * 10;
        } else if (type.equals(DataType.TYPE_HEART_RATE_BPM)) {
            // Only the most recent bpm sample is kept.
            mAvgHR = dp.getValue(Field.FIELD_BPM).asFloat();
        } else if (type.equals(DataType.TYPE_WORKOUT_EXERCISE)) {
            mExerciseType = dp.getValue(Field.FIELD_EXERCISE).asString();
            // mCount is shared by the repetitions here and the steps below, so whichever of the
            // two types is read last sets the count.
            mCount = dp.getValue(Field.FIELD_REPETITIONS).asInt();
        } else if (type.equals(DataType.TYPE_LOCATION_TRACK)) {
            float curLat = dp.getValue(Field.FIELD_LATITUDE).asFloat();
            float curLon = dp.getValue(Field.FIELD_LONGITUDE).asFloat();
            float curAccuracy = dp.getValue(Field.FIELD_ACCURACY).asFloat();
            float curAltitude = dp.getValue(Field.FIELD_ALTITUDE).asFloat();
            // A fix whose latitude or longitude is exactly 0 is dropped. An accuracy or altitude
            // of 0 is simply left unset on the Location.
            if (curLat != 0 && curLon != 0) {
                Location current = new Location(LocationManager.PASSIVE_PROVIDER);
                current.setLatitude(curLat);
                current.setLongitude(curLon);
                if (curAccuracy != 0) {
                    current.setAccuracy(curAccuracy);
                }
                if (curAltitude != 0) {
                    current.setAltitude(curAltitude);
                }
                if (mLocationList == null) {
                    mLocationList = new ArrayList<Location>();
                }
                mLocationList.add(current);
            }
        } else if (type.equals(DataType.TYPE_STEP_COUNT_DELTA)) {
            mCount = dp.getValue(Field.FIELD_STEPS).asInt();
        }

    }

    @Override
    public WorkoutInfo parseTo() {

        WorkoutInfo result = null;

        // The switch below would throw on a null activity. So a null or empty name, a missing
        // device, or a count that was never received returns null first.
        if (TextUtils.isEmpty(mSessionActivityStr) || mDevice == null || mCount < 0) {
            // return null directly.
            return result;
        }

        int workoutType = -1;
        // Fitness walking maps to 2, running to 3 and biking to 7. Circuit training is resolved
        // through the exercise name, and any other activity leaves -1.
        switch (mSessionActivityStr) {
            case FitnessActivities.WALKING_FITNESS:
                workoutType = 2;
                break;
            case FitnessActivities.RUNNING:
                workoutType = 3;
                break;
            case FitnessActivities.BIKING:
                workoutType = 7;
                break;
            case FitnessActivities.CIRCUIT_TRAINING:
                // workout detail
                int detailType = -1;
                // Exercise names map in two steps: first to a detail index from 0 to 6, then to
                // workout codes 4, 5, 6, 8, 9, 10 and 11. For example, "situp" gives detail 1 and
                // code 5. A missing or unknown name leaves the code at -1.
                if (mExerciseType != null) {
                    switch (mExerciseType) {
                        case "pushup":
                            detailType = 0;
                            break;
                        case "situp":
                            detailType = 1;
                            break;
                        case "7MINUTES":
                            detailType = 2;
                            break;
                        case "press.shoulder":
                            detailType = 3;
                            break;
                        case "press.bench":
                            detailType = 4;
                            break;
                        case "fly":
                            detailType = 5;
                            break;
                        case "pulldown":
                            detailType = 6;
                            break;
                        default:
                            break;
                    }
                }
                switch (detailType) {
                    case 0: workoutType = 4; break;
                    case 1: workoutType = 5; break;
                    case 2: workoutType = 6; break;
                    case 3: workoutType = 8; break;
                    case 4: workoutType = 9; break;
                    case 5: workoutType = 10; break;
                    case 6: workoutType = 11; break;
                    default:
                        break;
                }
                break;
        }

        // Reaching here with a code of 0 or more means it is one of the values handled by the
        // switch below.
        if (workoutType < 0) {
            // proper workout type was not detected.
            return result;
        }

        // correct workout type.
        DurationInfo workoutDur = new DurationInfo(mStart, mEnd);
        // Walking, running and biking carry the distance and the location list; the strength codes
        // get distance 0 and no locations. The int casts truncate, so 1234.9 m becomes 1234.
        switch (workoutType) {
            case 2:  // walking exercise
            case 3:  // running
                result = new WorkoutInfo(workoutDur, mCount, workoutType,
                        (int)mDistance, (int)mCalories, (int)mAvgHR, mLocationList, mDevice.getDeviceId());
                break;
            case 4:  // push up
            case 5:  // sit up
            case 6:  // 7-minutes training
            case 8:  // press shoulder
            case 9:  // press bench
            case 10: // fly
            case 11: // pull down
                result = new WorkoutInfo(workoutDur, mCount, workoutType,
                        0, (int)mCalories, (int)mAvgHR, null, mDevice.getDeviceId());
                break;
            case 7:  // biking
                result = new WorkoutInfo(workoutDur, mCount, workoutType,
                        (int)mDistance, (int)mCalories, (int)mAvgHR, mLocationList, mDevice.getDeviceId());
                break;
        }

        return result;
    }
}
