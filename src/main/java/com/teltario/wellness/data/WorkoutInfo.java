/*
 * Extends the base workout record with an optional goal. When built from a non-Google Fit cursor
 * row, it reads the goal from the same row through WorkoutGoalInfo's cursor constructor, but only
 * when column 16 holds a non-empty string; otherwise the goal is null. The other constructors
 * forward to WorkoutInfoBase and leave the goal null until setWorkoutGoal is called.
 */
package com.teltario.wellness.data;

import android.database.Cursor;
import android.location.Location;
import android.support.annotation.NonNull;

import java.util.List;

/**
 * WorkoutInfo stores the detail information of a user workout, including its goal.
 */
public class WorkoutInfo extends WorkoutInfoBase{
    private WorkoutGoalInfo mWorkoutGoal;

    /**
     * Column 16 is the column the goal constructor reads as the unit, so a null or empty value
     * there marks a row that has no goal. For Google Fit rows no goal is read at all.
     */
    public WorkoutInfo(Cursor cursor, boolean bIsForGfit) {
        super(cursor, bIsForGfit);
        if (!bIsForGfit) {
            String strGoalType = cursor.getString(16);
            if (strGoalType != null && !strGoalType.isEmpty())
                mWorkoutGoal = new WorkoutGoalInfo(cursor, false);
            else
                mWorkoutGoal = null;
        }
    }

    public WorkoutInfo(@NonNull DurationInfo duration, int counts, int type, int aveHeartRate) {
        super(duration, counts, type, aveHeartRate);
    }

    public WorkoutInfo(@NonNull DurationInfo duration, int counts, int type, int distance, int calories, int aveHeartRate, List<Location> locationList) {
        super(duration, counts, type,distance, calories, aveHeartRate, locationList);
    }

    public WorkoutInfo(@NonNull DurationInfo duration, int counts, int type, int distance, int calories, int aveHeartRate, List<Location> locationList, long deviceId) {
        super(duration, counts, type,distance, calories, aveHeartRate, locationList, deviceId);
    }

    public WorkoutGoalInfo getWorkoutGoal() {
        return mWorkoutGoal;
    }

    public void setWorkoutGoal(WorkoutGoalInfo workoutGoalInfo) {
        mWorkoutGoal = workoutGoalInfo;
    }

    /**
     * Like the base toString, but also appends the goal, or the word null when no goal is set.
     */
    @Override
    public String toString() {
        return "WorkoutInfo{" + mDuration.toString() +
                ", Workout type ="+getWorkoutNameByType(mWorkoutType) +
                ", counts ="+ mCounts +
                ", Distance (m) =" + mDistance +
                ", Calorie =" + mCalories +
                ", Avg HR = " + mAveHeartRate +
                ", Goal = " + (mWorkoutGoal != null ? mWorkoutGoal.toString() : "null") + '}';
    }
}
