/*
 * Value object for one workout goal: a workout type (getTypeSet lists walk, run and cycling), a
 * goal kind stored in mGoalType and exposed as the unit, a target value, an optional sub-goal, and
 * a name, device id and date. Instances are built from arguments or from a database Cursor, and
 * each cursor constructor reads its own column layout. isTheSameGoal compares only workout type,
 * unit and target.
 */
package com.teltario.wellness.data;

import android.database.Cursor;

public class WorkoutGoalInfo {
    private int mId;
    /**
     * Read and written through getUnit and setUnit, so callers compare it against the UNIT_
     * constants.
     */
    private int mGoalType;

    private int mGoalValue;
    private String mName;
    /**
     * -1 and 0 are the defaults this class uses when no device or date is known.
     */
    private int mDeviceId = -1;
    private long mDate = 0;
    public final static int TYPE_WALK = 2;
    public final static int TYPE_RUN = 3;
    public final static int TYPE_CYCLING = 7;

    public final static int UNIT_DISTANCE = 0;
    public final static int UNIT_DURATION = 1;
    public final static int UNIT_CALORIE = 2;
    public final static int UNIT_ACTIVE_DURATION = 3;
    public final static int UNIT_PERCENT = 4;
    public final static int UNIT_NONE = -1;

    private int mWorkoutType;
    private int mSubGoalType;
    private int mSubGoalValue;

    public WorkoutGoalInfo(int id, int workout_type, int goal_type, int goal_value, int subGoalType, int subGoalValue) {
        mId = id;
        mWorkoutType = workout_type;
        mGoalType = goal_type;
        mGoalValue = goal_value;
        mName = "";
        mDeviceId = -1;
        mDate = 0;
        mSubGoalType = subGoalType;
        mSubGoalValue = subGoalValue;
    }

    /**
     * Does not set the sub-goal fields, so both stay 0.
     */
    public WorkoutGoalInfo(int id, int workout_type, int goal_type, int goal_value, String name, int deviceId, long date){
        mId = id;
        mWorkoutType = workout_type;
        mGoalType = goal_type;
        mGoalValue = goal_value;
        mName = name;
        mDeviceId = deviceId;
        mDate = date;
    }

    /**
     * Leaves mId and mWorkoutType at 0 and mName null, because it does not assign them.
     */
    public WorkoutGoalInfo(long date, int type, int value, int deviceId, int subType, int subValue) {
        mDate = date;
        mGoalType = type;
        mGoalValue = value;
        mDeviceId = deviceId;
        mSubGoalType = subType;
        mSubGoalValue = subValue;
    }

    /**
     * Reads a goal row: id from column 0, unit from 1, target from 2, name from 3, device from 4,
     * date from 5, and sub-goal type and value from 6 and 7. The workout type comes from the
     * caller rather than from the row.
     */
    public WorkoutGoalInfo(Cursor cursor, int nWorkoutType) {
        mId = cursor.getInt(0);
        mWorkoutType = nWorkoutType;
        mGoalType = cursor.getInt(1);
        mGoalValue = cursor.getInt(2);
        mName = cursor.getString(3);
        mDeviceId = cursor.getInt(4);
        mDate = cursor.getLong(5);
        mSubGoalType = cursor.getInt(6);
        mSubGoalValue = cursor.getInt(7);
    }

    /**
     * With bIsForGfit true, it reads the same columns as the goal-row constructor but sets no id,
     * name or workout type. Otherwise it reads the workout-row layout also used by
     * WorkoutInfoBase: column 0 is the workout type, 13 the device, 15 the date, and the goal
     * occupies columns 16 to 19. WorkoutInfo calls it with false.
     */
    public WorkoutGoalInfo(Cursor cursor, boolean bIsForGfit) {
        mId = -1;
        mWorkoutType = bIsForGfit ? -1 : cursor.getInt(0);
        mGoalType = cursor.getInt(bIsForGfit?1 : 16);
        mGoalValue = cursor.getInt(bIsForGfit?2 : 17);
        mName = "";
        mDeviceId = cursor.getInt(bIsForGfit?4:13);
        mDate = cursor.getLong(bIsForGfit?5:15);
        mSubGoalType = cursor.getInt(bIsForGfit?6:18);
        mSubGoalValue = cursor.getInt(bIsForGfit?7:19);
    }

    /**
     * Delegates with device -1 and date 0, which leaves both sub-goal fields at 0.
     */
    public WorkoutGoalInfo(int id, int workout_type, int goal_type, int goal_value, String name) {
        this(id, workout_type, goal_type, goal_value, name, -1, 0L);
    }

    public int getId() {
        return mId;
    }

    public int getUnit() {
        return mGoalType;
    }

    public int getType() {
        return mWorkoutType;
    }

    public int getTarget() {
        return mGoalValue;
    }

    public String getName(){
        return mName;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setUnit(int type) {
        mGoalType = type;
    }

    public void setTarget(int value){
        mGoalValue = value;
    }

    public void setGoalName(String name){
        mName = name;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public long getDate() {
        return mDate;
    }

    public void setDate(long date) {
        this.mDate = date;
    }

    public int getSubGoalType() {
        return mSubGoalType;
    }

    public int getSubGoalValue() {
        return mSubGoalValue;
    }

    /**
     * Ignores id, name, device, date and sub-goal. Example: two run goals with unit UNIT_DISTANCE
     * and target 5000 match even when their names and dates differ.
     */
    public boolean isTheSameGoal(WorkoutGoalInfo goal) {
        if (goal == null)
            return false;

        if (goal.getType() == mWorkoutType && goal.getUnit() == mGoalType && goal.getTarget() == mGoalValue) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a new array on every call, so a caller that changes it does not affect other callers.
     */
    public static int[] getTypeSet() {
        int[] typeSet = {
                WorkoutGoalInfo.TYPE_WALK,
                WorkoutGoalInfo.TYPE_RUN,
                WorkoutGoalInfo.TYPE_CYCLING
        };

        return typeSet;
    }

    @Override
    public String toString() {
        return "WorkoutGoalInfo{" + ", Workout type ="+mWorkoutType + ", Name ="+ mName + ", type =" + mGoalType + ", Value =" + mGoalValue + "}";
    }
}
