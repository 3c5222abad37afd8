/*
 * Holds one snapshot of a workout in progress: its type, timestamp, state, goal type and value,
 * percentage, duration in seconds, distance in metres and calories. Every field is mutable and
 * copied as given, with no range or consistency checks. The int constants are the codes the type,
 * state and goal fields are meant to hold. The short constructor sets only timestamp, state,
 * duration and distance, so the other fields keep their Java default of zero until a setter is
 * called.
 */
package com.teltario.sharedata;

public class WorkoutCurrentInfoSyncItem {

    private int mWorkoutType;
    private long mTimeStamp;
    private int mState;

    private int mGoalType;
    private int mGoalValue;

    /**
     * Stored exactly as passed; nothing limits it to 0–100 or derives it from the goal value and
     * progress fields.
     */
    private int mPercentage;

    private long mDurationInSec;
    private long mDistanceInM;
    private int mCaloriesInKcal;

    /**
     * Workout type codes 0–2; a zero left by the short constructor reads as WORKOUT_TYPE_WALK.
     */
    public static final int WORKOUT_TYPE_WALK = 0;
    public static final int WORKOUT_TYPE_RUN = 1;
    public static final int WORKOUT_TYPE_CYCLING = 2;

    /**
     * State codes 0–2; they overlap the workout type codes numerically, so the field a value came
     * from decides its meaning.
     */
    public static final int WORKOUT_STATE_STARTED = 0;
    public static final int WORKOUT_STATE_PAUSED = 1;
    public static final int WORKOUT_STATE_STOPPED = 2;

    /**
     * Goal type codes run from 100 to 103, so the zero goal type left by the short constructor
     * matches none of them.
     */
    public static final int WORKOUT_GOAL_TYPE_FREE = 100;
    public static final int WORKOUT_GOAL_TYPE_DISTANCE = 101;
    public static final int WORKOUT_GOAL_TYPE_DURATION = 102;
    public static final int WORKOUT_GOAL_TYPE_CALORIES = 103;


    /**
     * Copies all nine arguments straight into the fields in the same order as declared.
     */
    public WorkoutCurrentInfoSyncItem(
        int workoutType,
        long timeStamp,
        int state,
        int goalType,
        int goalValue,
        int percentage,
        long durationInSec,
        long distanceInM,
        int caloriesInKcal){

        this.mWorkoutType = workoutType;
        this.mTimeStamp = timeStamp;
        this.mState = state;
        this.mGoalType = goalType;
        this.mGoalValue = goalValue;
        this.mPercentage = percentage;
        this.mDurationInSec = durationInSec;
        this.mDistanceInM = distanceInM;
        this.mCaloriesInKcal = caloriesInKcal;

    }

    /**
     * Partial constructor: workout type, goal type, goal value, percentage and calories stay zero,
     * so callers must set them afterwards if they matter.
     */
    public WorkoutCurrentInfoSyncItem(
        long timeStamp,
        int state,
        long durationInSec,
        long distanceInM){

        this.mTimeStamp = timeStamp;
        this.mState = state;
        this.mDurationInSec = durationInSec;
        this.mDistanceInM = distanceInM;
    }

    public void setWorkoutType(int workoutType){
        this.mWorkoutType = workoutType;
    }

    public int getWorkoutType(){
        return mWorkoutType;
    }

    public void setTimeStamp(long timeStamp){
        this.mTimeStamp = timeStamp;
    }

    public long getTimeStamp(){
        return mTimeStamp;
    }

    public void setState(int state){
        this.mState = state;
    }

    public int getState(){
        return mState;
    }

    public void setGoalType(int goalType){
        this.mGoalType = goalType;
    }

    public int getGoalType(){
        return mGoalType;
    }

    public void setGoalValue(int goalValue){
        this.mGoalValue = goalValue;
    }

    public int getGoalValue(){
        return mGoalValue;
    }

    public void setPercentage(int percentage){
        this.mPercentage = percentage;
    }

    public int getPercentage(){
        return mPercentage;
    }

    public void setDurationInSec(long durationInSec){
        this.mDurationInSec = durationInSec;
    }

    public long getDurationInSec(){
        return mDurationInSec;
    }

    public void setDistanceInM(long distanceInM){
        this.mDistanceInM = distanceInM;
    }

    public long getDistanceInM(){
        return mDistanceInM;
    }

    public void setCaloriesInKcal(int caloriesInKcal){
        this.mCaloriesInKcal = caloriesInKcal;
    }

    public int getCaloriesInKcal(){
        return mCaloriesInKcal;
    }

}
