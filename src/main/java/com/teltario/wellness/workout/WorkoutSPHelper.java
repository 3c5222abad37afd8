/*
 * Keeps workout profile settings as ints in one private SharedPreferences file, through static
 * setter and getter pairs that share the key constants below. Setters write with apply(), so a new
 * value is visible to later reads right away while the disk write happens in the background.
 * Getters fall back to fixed defaults when a key is absent: 60 kg, 170 cm, distance unit 0 and a
 * 5-second countdown. The weight, height and unit methods also return those defaults, or do
 * nothing, when the context is null.
 */
package com.teltario.wellness.workout;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltario.wellness.utils.Log;

public class WorkoutSPHelper {

    private static final String TAG = WorkoutSPHelper.class.getSimpleName();

    /**
     * The single preferences file every method reads and writes; renaming it would leave values
     * saved under the old name unreachable.
     */
    private static final String PREFERENCE_WORKOUT_PROFILE = "workout_profile_info";

    /**
     * Renaming any key has the same effect: values already stored under the old key are no longer
     * found.
     */
    private static final String KEY_PROFILE_WEIGHT      = "profile_weight";
    private static final String KEY_PROFILE_HEIGHT      = "profile_height";
    private static final String KEY_PROFILE_DISTANCE_UNIT = "profile_distance_unit";
    private static final String KEY_PROFILE_COUNTDOWN   = "profile_countdown";

    private static final String KEY_PROFILE_CITY_CODE   = "profile_citycode";
    private static final String KEY_PROFILE_GMAP_AVAILABLE = "profile_gmap_available";

    /**
     * A null context makes this a silent no-op, with nothing stored and nothing logged.
     */
    public static void setUserWeight(final Context context, final int weightInKg) {
        if(context == null){
            return ;
        }

        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_WORKOUT_PROFILE,
                Context.MODE_PRIVATE);
        sp.edit().putInt(KEY_PROFILE_WEIGHT, weightInKg).apply();
        Log.v(TAG, "Set the user profile weight in KG = " + weightInKg);
    }

    public static int getUserWeight(final Context context) {
        if(context == null){
            // The same 60 kg default is used for a null context and for a weight that was never
            // stored.
            return 60;
        }

        int weight;

        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_WORKOUT_PROFILE,
                Context.MODE_PRIVATE);
        weight = sp.getInt(KEY_PROFILE_WEIGHT, 60);
        Log.v(TAG, "Get the user profile weight in KG = " + weight);

        return weight;
    }

    public static void setUserHeight(final Context context, final int heightInCM) {
        if(context == null){
            return ;
        }

        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_WORKOUT_PROFILE,
                Context.MODE_PRIVATE);
        sp.edit().putInt(KEY_PROFILE_HEIGHT, heightInCM).apply();
        Log.v(TAG, "Set the user profile height in CM = " + heightInCM);
    }

    public static int getUserHeight(final Context context) {
        if(context == null){
            // The same 170 cm default is used for a null context and for a height that was never
            // stored.
            return 170;
        }

        int height;

        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_WORKOUT_PROFILE,
                Context.MODE_PRIVATE);
        height = sp.getInt(KEY_PROFILE_HEIGHT, 170);
        Log.v(TAG, "Get the user profile height in CM = " + height);

        return height;
    }

    public static void setDistanceUnit(final Context context, final int unit) {
        if(context == null){
            return ;
        }

        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_WORKOUT_PROFILE,
                Context.MODE_PRIVATE);
        sp.edit().putInt(KEY_PROFILE_DISTANCE_UNIT, unit).apply();
        Log.v(TAG, "Set the user profile distance unit = " + unit);
    }

    public static int getDistanceUnit(final Context context) {
        if(context == null){
            // Unit 0 is returned both for a null context and when no unit has been stored.
            return 0;
        }

        int distanceUnit;

        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_WORKOUT_PROFILE,
                Context.MODE_PRIVATE);
        distanceUnit = sp.getInt(KEY_PROFILE_DISTANCE_UNIT, 0);
        Log.v(TAG, "Get the user profile distance unit = " + distanceUnit);

        return distanceUnit;
    }

    /**
     * Unlike the setters above there is no null check, so a null context throws
     * NullPointerException at getSharedPreferences.
     */
    public static void setStartWorkoutCountdown(final Context context, final int second){
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_WORKOUT_PROFILE,
                Context.MODE_PRIVATE);
        sp.edit().putInt(KEY_PROFILE_COUNTDOWN, second).apply();

        Log.v(TAG, "Set the user countdown: " + second);
    }

    public static int getStartWorkoutCountdown(final Context context){
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_WORKOUT_PROFILE,
                Context.MODE_PRIVATE);
        // Five seconds is returned until a countdown has been stored.
        int second = sp.getInt(KEY_PROFILE_COUNTDOWN, 5);
        Log.v(TAG, "Get the user countdown: " + second);
        return second;

    }
}
