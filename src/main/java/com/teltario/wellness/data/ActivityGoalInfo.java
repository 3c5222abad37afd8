/*
 * Immutable goal record holding a time, a goal type and a target value, built directly or from a
 * cursor row. A static helper converts a goal of any type into a step count for the watch and
 * stores it in shared preferences. toString renders the time with DurationInfo.DATETIME_FORMAT.
 */
package com.teltario.wellness.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.teltario.wellness.utils.WellnessUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Immutable model class for the activity goal information.
 */
public class ActivityGoalInfo {

    /**
     * Define goal type.
     */
    public static final int TYPE_STEP = 0;
    public static final int TYPE_CALORIE = 1;
    public static final int TYPE_ACTIVE_DURATION = 2;
    public static final int TYPE_DISTANCE = 3;
    public static final int DEFAULT_STEP_GOAL = 5000;

    private final long mTime;
    private final int mType;
    private final int mGoalValue;

    public ActivityGoalInfo(long time, int type, int target) {
        this.mTime = time;
        this.mType = type;
        this.mGoalValue = target;
    }

    public ActivityGoalInfo(Cursor cursor) {
        // Column order is fixed: 0 time, 1 type, 2 goal value.
        mTime = cursor.getLong(0);
        mType = cursor.getInt(1);
        mGoalValue = cursor.getInt(2);
    }

    public long getTime() {
        return mTime;
    }

    public int getType() {
        return mType;
    }

    public int getGoalValue() {
        return mGoalValue;
    }

    /**
     * Default goal is 5000 steps, stamped with the current time.
     */
    public static ActivityGoalInfo getDefActivityGoalInfo() {
        return new ActivityGoalInfo(System.currentTimeMillis(), TYPE_STEP, DEFAULT_STEP_GOAL);
    }

    public static int transferGoalValueForWatch(Context context, int goalValue, int goalType) {
        int goal_value_for_watch = goalValue;
        // Step goals pass through unchanged, and so do TYPE_ACTIVE_DURATION and unknown types
        // through the default branch.
        switch (goalType) {
            case TYPE_STEP:
            	break;
            case TYPE_CALORIE:
            	// Integer division runs first, so the remainder is lost: 123 gives 24 * 100 =
            	// 2400, the same result as 120.
            	goal_value_for_watch = goalValue / 5 * 100;// 1 cal = 20 steps
            	break;
            case TYPE_DISTANCE:
            	goal_value_for_watch = WellnessUtils.distanceInMToSteps(goalValue, 175.0F, 0);
                break;
            default:
                break;
        }
        // With a null context the converted value is still returned but is not saved.
        if (context != null) {
        	SharedPreferences sharedPref = context
                            .getSharedPreferences("com.teltario.wellness.oobe", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("watch.default.step.goal", goal_value_for_watch);// in steps
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
        
        return goal_value_for_watch;
    }

    @Override
    public String toString() {
    	final Calendar goal_date = Calendar.getInstance();
        goal_date.setTimeInMillis(mTime);
        return (String.format("ActivityGoalInfo{Time = " +
                                    new SimpleDateFormat(DurationInfo.DATETIME_FORMAT).format(goal_date.getTime()) +
                                    ", Type =" + mType +
                                    ", Value =" + mGoalValue + "}"));
    }
}
