/*
 * Reads distance, calorie, heart-rate, exercise, location and step data for a workout session from
 * Google Fit and turns it into a WorkoutInfo. One data type list drives both query methods, and
 * processDataPoint fills the fields from each point. getResult then maps the session activity name
 * to a workout code. It returns null while mReadSuccess is false, when the activity name or device
 * is missing, or when no code matches.
 */
package com.teltario.wellness.gfit.session;

import android.location.Location;
import android.location.LocationManager;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.gfit.GFitUtils;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import java.util.ArrayList;

public class WorkoutSessionReader extends SessionReader<WorkoutInfo> {

    /**
     * A single array serves both query methods, so the types and sources line up.
     */
    private static DataType[] mDataTypes = {
            DataType.TYPE_DISTANCE_DELTA,
            DataType.TYPE_CALORIES_EXPENDED,
            DataType.TYPE_HEART_RATE_BPM,
            DataType.TYPE_WORKOUT_EXERCISE,
            DataType.TYPE_LOCATION_TRACK,
            DataType.TYPE_STEP_COUNT_DELTA,
    };

    /**
     * Defaults are 0, so a session with no distance, calorie or count data still yields a
     * WorkoutInfo with zeros in those places.
     */
    private float mDistance = 0;
    private float mCalories = 0;
    private float mAvgHR = 0;
    private String mExerciseType = null;
    private int mCount = 0;

    /**
     * Created on the first usable fix; it stays null when no fix qualifies.
     */
    private ArrayList<Location> mLocationList = null;

    @Override
    protected DataSource[] getQueryDataSources(DeviceInfo deviceInfo) {
        // Sources are built from the shared type list with the workout stream kind.
        return GFitUtils.genDataSources(mDataTypes, deviceInfo, GFitUtils.StreamType.STREAM_WORKOUT);
    }

    @Override
    protected DataType[] getQueryDataTypes() {
        return mDataTypes;
    }

    @Override
    protected void processDataPoint(DataPoint dp) {
        DataType type = dp.getDataType();

        if (type.equals(DataType.TYPE_DISTANCE_DELTA)) {
            // The last distance point read replaces any earlier one.
            mDistance = dp.getValue(Field.FIELD_DISTANCE).asFloat();
        } else if (type.equals(DataType.TYPE_CALORIES_EXPENDED)) {
            // Calories are kept as reported here, without scaling.
            mCalories = dp.getValue(Field.FIELD_CALORIES).asFloat();
        } else if (type.equals(DataType.TYPE_HEART_RATE_BPM)) {
            // Only the latest bpm sample is kept.
            mAvgHR = dp.getValue(Field.FIELD_BPM).asFloat();
        } else if (type.equals(DataType.TYPE_WORKOUT_EXERCISE)) {
            mExerciseType = dp.getValue(Field.FIELD_EXERCISE).asString();
            // Repetitions and steps both write mCount, so the type read last decides the count.
            mCount = dp.getValue(Field.FIELD_REPETITIONS).asInt();
        } else if (type.equals(DataType.TYPE_LOCATION_TRACK)) {
            float curLat = dp.getValue(Field.FIELD_LATITUDE).asFloat();
            float curLon = dp.getValue(Field.FIELD_LONGITUDE).asFloat();
            float curAccuracy = dp.getValue(Field.FIELD_ACCURACY).asFloat();
            float curAltitude = dp.getValue(Field.FIELD_ALTITUDE).asFloat();
            // Fixes with a latitude or longitude of exactly 0 are skipped; a zero accuracy or
            // altitude is left unset.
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
    public WorkoutInfo getResult() {

        WorkoutInfo result = null;

        // mReadSuccess is not set in this class, and no result is built while it is false.
        if (!mReadSuccess) {
            // reading was failed.
            return result;
        }

        // A null activity would make the string switch throw, so it is rejected here. An empty
        // name passes, matches no case and ends as -1.
        if (mSessionActivityStr == null || mDeviceInfo == null) {
            // return null directly.
            return result;
        }

        int workoutType = -1;
        // Fitness walking maps to 2, running to 3 and biking to 7. Circuit training depends on the
        // exercise name, and every other activity stays at -1.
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
                // The exercise name first becomes a detail index from 0 to 6, then a workout code.
                // For example, "press.bench" gives detail 4 and code 9, and "fly" gives detail 5
                // and code 10.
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

        // Covers unmatched activities and circuit training whose exercise name is missing or not
        // one of the seven listed.
        if (workoutType < 0) {
            // proper workout type was not detected.
            return result;
        }

        // correct workout type.
        DurationInfo workoutDur = new DurationInfo(mSessionStartTime, mSessionEndTime);
        // Walking, running and biking pass distance and locations; the strength codes pass
        // distance 0 and null locations. The int casts truncate, so 1234.9 m becomes 1234 and 87.6
        // bpm becomes 87.
        switch (workoutType) {
            case 2:  // walking exercise
            case 3:  // running
                result = new WorkoutInfo(workoutDur, mCount, workoutType,
                        (int)mDistance, (int)mCalories, (int)mAvgHR, mLocationList, mDeviceInfo.getDeviceId());
                break;
            case 4:  // push up
            case 5:  // sit up
            case 6:  // 7-minutes training
            case 8:  // press shoulder
            case 9:  // press bench
            case 10: // fly
            case 11: // pull down
                result = new WorkoutInfo(workoutDur, mCount, workoutType,
                        0, (int)mCalories, (int)mAvgHR, null, mDeviceInfo.getDeviceId());
                break;
            case 7:  // biking
                result = new WorkoutInfo(workoutDur, mCount, workoutType,
                        (int)mDistance, (int)mCalories, (int)mAvgHR, mLocationList, mDeviceInfo.getDeviceId());
                break;
        }

        return result;
    }

}
