/*
 * Static helpers shared by the workout screens turn seconds, counts, goals and distances into
 * display strings, map integer workout types to string and drawable resources, and test device
 * capability bits. They also carry a goal between screens through Intent extras: prepareGoalIntent
 * writes the same "id", "type", "unit", "target" and "name" keys that composeGoalInfoByIntent
 * reads back. The nested WorkoutDistanceUnitTools caches the user's distance unit (1 for miles,
 * otherwise kilometres) and converts between stored metres and shown values. getGoalName builds a
 * fresh one per call, while long-lived holders keep one and call recheckUnit.
 */
package com.teltario.wellness.workout;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;

import com.teltario.wellness.R;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.WorkoutGoalInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.workout.recorder.WorkoutRecorder;

public class WorkoutHelper {
    private static final String TAG = WorkoutHelper.class.getSimpleName();
    public static final boolean DEBUG = false;
    public static final float DENSITY_HDPI = 1.5f;

    public static final int GPS_STATUS_NO_SIGNAL = 0;
    public static final int GPS_STATUS_LOW_ACCURACY = 1;
    public static final int GPS_STATUS_HIGH_ACCURACY = 2;
    public static final int GPS_STATUS_CHECKING = 3;

    public static final int SECS_PER_MIN = 60;
    public static final int MILLISECONDS_PER_SECOND = 1000;
    public static final int METERS_PER_KM = 1000;

    public static final String KEY_SHOW_RECORDING_PAGE = "key_show_recording_page";
    public static final String KEY_SYNC_RECORDING_PAGE_INFO = "key_sync_recording_page_info";
    public static final String KEY_STOP_SERVICE_FROM_REMOTE = "key_stop_service_from_remote";
    public static final String KEY_SYNC_WEAR_STATE = "key_sync_wear_state";
    public static final String KEY_SEND_LOCATION_INFO_TO_WEAR = "key_send_location_info_to_wear";

    /**
     * Returns how many goal units can be offered: four when the current device reports the
     * heart-rate capability bit, otherwise three.
     */
    public static int getWorkoutGoalUnitCount() {
        int workout_goal_array_length = 4;
        if (!WorkoutHelper.isSupportHeartratePPG()) {
            workout_goal_array_length--;

        }
        return workout_goal_array_length;
    }

    /**
     * Formats seconds as hours:minutes:seconds, padding minutes and seconds to two digits but
     * never the hours; for example 3725 gives 1, 2 and 5, so "1:02:05", and 90000 gives
     * "25:00:00".
     */
    public static String parseTimeFormat(long sec) {
        long hour = sec / 3600;
        long min = sec / 60 % 60;
        long second = sec % 60;
        String strHour = String.valueOf(hour);
        String strMin = null;
        if (min < 10) {
            strMin = "0" + String.valueOf(min);
        } else{
            strMin = String.valueOf(min);
        }
        String strSec = null;
        if (second < 10) {
            strSec = "0" + String.valueOf(second);
        } else {
            strSec = String.valueOf(second);
        }
        String textTime = strHour + ":" + strMin + ":" + strSec;
        return textTime;
    }

    /**
     * Returns repetitions per minute rounded to a whole number, with the duration first cut to
     * whole seconds; 50 counts over 120000 ms give 50 / 120 * 60 = 25, so "25". A duration under
     * one second truncates to zero and returns "0" instead of dividing by zero.
     */
    public static String parseTimesPerMins(WorkoutInfo info) {
        long duration = info.getDuration().getLength() / MILLISECONDS_PER_SECOND;
        if (duration == 0) {
            return "0";
        }
        int counts = info.getCounts();
        double timesPerSecond = counts / (double)duration;
        double timesPerMins = timesPerSecond * SECS_PER_MIN;
        long exerciseTotal = Math.round(timesPerMins);

        return String.valueOf(exerciseTotal);
    }

    /**
     * Builds the label of a goal: type 0 is a distance in metres shown in the user's unit, types 1
     * and 3 are seconds shown as a clock, and type 2 is kilocalories; any other type yields an
     * empty string. The floor flag only affects distance, choosing truncation over rounding.
     */
    public static String getGoalName(Context context, int type, int value, boolean floor) {
        String output = "";
        int hour = -1;
        int min = -1;
        int sec = -1;
        int totalTime = value;
        switch (type) {
            case 0:
                WorkoutDistanceUnitTools mUnitTools = new WorkoutDistanceUnitTools(context);
                output = mUnitTools.getDistanceToShow(value, floor) + " " + context.getText(mUnitTools.getDistanceUnitStringId());
                break;
            case 1:
            case 3:
                hour = (totalTime) / 3600;
                // Minutes are what remains after whole hours; value 3725 gives hour 1, min 2 and
                // sec 5, printed "1:02:05", while 125 gives "02:05" because the hour part is
                // dropped when it is zero.
                min = (totalTime - (hour * 3600)) / 60;
                sec = totalTime % 60;
                String strMin = null;
                if (min >= 10) {
                    strMin = String.valueOf(min);
                } else {
                    strMin = String.valueOf("0" + min);
                }
                String strSec = null;
                if (sec >= 10) {
                    strSec = String.valueOf(sec);
                } else {
                    strSec = String.valueOf("0" + sec);
                }
                if (hour > 0) {
                    output = hour + ":" + strMin + ":" + strSec;
                } else {
                    output = strMin + ":" + strSec;
                }
                break;
            case 2:
                output = String.valueOf(value) + " " + context.getText(R.string.workout_unit_kcal);
                break;
            default:
                Log.d(TAG, "Invalid unit, skipped");
                break;
        }
        return output;

    }

    /**
     * Maps a workout type to its label resource; type 3 and every unknown type resolve to the run
     * label, the unknown ones after a log line.
     */
    public static int getTypeStringIdByType(int type) {
        int resId = R.string.workout_label_type_run;
        switch(type) {
            case 3:
                resId = R.string.workout_label_type_run;
                break;
            case 2:
                resId = R.string.workout_label_type_walk;
                break;
            case 4:
                resId = R.string.workout_label_type_pushup;
                break;
            case 5:
                resId = R.string.workout_label_type_situp;
                break;
            case 6:
                resId = R.string.workout_label_type_7min;
                break;
            case 7:
                resId = R.string.workout_label_type_cycling;
                break;
            case 8:
                resId = R.string.shoulder_press_machine;
                break;
            case 9:
                resId = R.string.chest_press_machine;
                break;
            case 10:
                resId = R.string.butterfly_machine;
                break;
            case 11:
                resId = R.string.lat_pull_down;
                break;
            default:
                Log.d(TAG, "Invalid type, use Run as default.");
                break;
        }
        return resId;
    }

    /**
     * Reports whether the phone may record a workout of the given type, with each of types 3, 2, 7
     * and 6 testing its own bit of the feature mask and every other type returning false. Each
     * tested bit lies below the sign bit, so a set bit always makes the masked value positive.
     */
    public static boolean isSupportRecordingByPhone(int type, int fwFeature) {
        boolean support = false;
        switch (type) {
            case 3:
                if ((fwFeature & 0x100) > 0) {
                    support = true;
                }
                break;
            case 2:
                if ((fwFeature & 0x400) > 0) {
                    support = true;
                }
                break;
            case 7:
                if ((fwFeature & 0x1000) > 0) {
                    support = true;
                }
                break;
            case 6:
                if ((fwFeature & 0x4000) > 0) {
                    support = true;
                }
                break;
        default:
            support = false;
        }
        return support;
    }

    /**
     * Reads the capability mask of the current device and tests bit 0x8000;
     * getWorkoutGoalUnitCount depends on this result.
     */
    public static boolean isSupportHeartratePPG() {
        boolean support = false;
        DeviceInfo info = DeviceManager.getCurrentDeviceInfo();
        int fwFeatureMask = info.getCapability();
        if ((fwFeatureMask & 0x8000) > 0) {
            support = true;
        }
        return support;
    }

    /**
     * Returns false as written, which keeps the detail list in WorkoutItemBaseActivity at two
     * rows.
     */
    public static boolean isSupportHeartrateForWorkout() {
        boolean isSupport = false;
        return isSupport;
    }

    /**
     * Maps a type to its goal setup icon; types 4 and 5 reuse the run icon, and any unlisted type,
     * including 8 to 11, keeps the run icon after a log line.
     */
    public static int getGoalSetupIconByType(int type) {
        int resId = R.drawable.asus_zenfit_goal_setup_icon_run;
        switch(type) {
            case 3:
                resId = R.drawable.asus_zenfit_goal_setup_icon_run;
                break;
            case 2:
                resId = R.drawable.asus_zenfit_goal_setup_icon_walk;
                break;
            case 4:
                resId = R.drawable.asus_zenfit_goal_setup_icon_run;
                break;
            case 5:
                resId = R.drawable.asus_zenfit_goal_setup_icon_run;
                break;
            case 6:
                resId = R.drawable.asus_zenfit_goal_setup_icon_7minute;
                break;
            case 7:
                resId = R.drawable.asus_zenfit_goal_setup_icon_cycling;
                break;
            default:
                Log.d(TAG, "Invalid type, use Run as default.");
        }
        return resId;
    }

    /**
     * Rebuilds a goal from extras written by prepareGoalIntent. It returns null for a null intent
     * or when "type" or "unit" is missing, and callers take that as a new goal; a missing "target"
     * becomes 0, a missing "name" an empty string and a missing "id" -1.
     */
    public static WorkoutGoalInfo composeGoalInfoByIntent(Intent intent) {
        Log.v(TAG, "composeGoalInfoByIntent()");

        WorkoutGoalInfo goalInfo = null;
        if (intent != null) {
            int goal_id = intent.getIntExtra("id", -1);
            int goal_type = intent.getIntExtra("type", -1);
            int goal_unit = intent.getIntExtra("unit", -1);
            int goal_target = intent.getIntExtra("target", 0);
            String goal_name = "";
            if (intent.hasExtra("name")) {
                goal_name = intent.getStringExtra("name");
            }
            if (goal_type != -1 && goal_unit != -1) {
                Log.d(TAG, "Edit Workout goal : id = " + goal_id + ", type = " +goal_type + ", unit = " + goal_unit + ", target = " + goal_target + ", name = " + goal_name);
                goalInfo = new WorkoutGoalInfo(goal_id, goal_type, goal_unit, goal_target, goal_name);
            } else {
                Log.d(TAG, "Invalid id/type/unit : " + goal_id + "/" + goal_type + "/" + goal_unit + ", treat this as new goal.");
            }
        }

        return goalInfo;
    }

    /**
     * The workout type is stored twice, under "workout_type", which WorkoutItemBaseActivity reads,
     * and under "type" for composeGoalInfoByIntent; the id comes from the argument, not from the
     * goal. With a null goal the intent holds only the new-task flag, which lets it be started
     * from a context that is not an activity.
     */
    public static Intent prepareGoalIntent(WorkoutGoalInfo info, int id) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (info != null) {
            // Set workout type
            intent.putExtra("workout_type", info.getType());
            // Set Workout ID
            intent.putExtra("id", id);
            // Set Workout goal info.
            intent.putExtra("type", info.getType());
            intent.putExtra("unit", info.getUnit());
            intent.putExtra("target", info.getTarget());
            intent.putExtra("name", info.getName());
        }
        return intent;
    }

    /**
     * Estimates cycling calories from duration in milliseconds, distance in metres and weight,
     * returning 0 when any input is zero so the speed division never sees a zero duration. The
     * seconds cancel, leaving converted distance times weight times 0.5: for 3600000 ms, a
     * converted distance of 20 and weight 70, speed is 20 and calories are 20 * 70 * 0.5 = 700,
     * truncated to an int.
     */
    public static int CyclingCaloriesInKcal(long duration, int distanceInM, float weight) {
        if (duration == 0 || distanceInM == 0 || weight == 0) {
            Log.v(TAG, "invalid value, return 0");
            return 0;
        }
        float speedInKmH = 3600 / (duration / 1000f) * WellnessUtils.mToKm(distanceInM);
        float calories = (float) (speedInKmH * weight * 0.5 * (duration / 1000f) / 3600.0);
        return (int) calories;
    }

    /**
     * Returns the unit text for a goal unit: 0 gives the user's distance unit and 2 gives
     * kilocalories; time units 1 and 3 and any other value give an empty string, matching
     * getGoalName, which shows time goals as a clock.
     */
    public static String findUnitStringByGoalUnit(Context context, int unit, WorkoutDistanceUnitTools unitTools) {
        Log.v(TAG, "findUnitStringIdByGoalUnit : " + unit);
        String unitStr = "";
        switch (unit) {
            case 0:
                unitStr = context.getString(unitTools.getDistanceUnitStringId());
                break;
            case 2:
                unitStr = context.getString(R.string.workout_unit_kcal);
                break;
            default:
                Log.v(TAG, "No appropriate unit string");
                break;
        }

        return unitStr;
    }

    /**
     * True on screens whose density is below 1.5, the HDPI scale factor.
     */
    public static boolean isDensityLessThanHdpi(Context context) {
        boolean result = false;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics.density < DENSITY_HDPI) {
            result = true;
        }
        return result;
    }

    /**
     * The unit is read once at construction and is not refreshed on its own, so holders call
     * recheckUnit, as WorkoutItemBaseActivity does in onStart, to pick up a changed setting.
     */
    public static class WorkoutDistanceUnitTools {
        private int mDistanceUnit;

        public WorkoutDistanceUnitTools(Context context) {
            mDistanceUnit = WorkoutSPHelper.getDistanceUnit(context);
        }

        public int getUnit() {
            return mDistanceUnit;
        }

        public void recheckUnit(Context context) {
            mDistanceUnit = WorkoutSPHelper.getDistanceUnit(context);
        }

        /**
         * Converts metres to kilometres, then to miles for unit 1, and cuts or rounds to two
         * decimals before formatting with the default locale, so the decimal separator follows the
         * device language; a converted 1.609 shows "1.61" when rounded and "1.60" when floored.
         */
        public String getDistanceToShow(int distanceM, boolean bFloor) {
            float out = WellnessUtils.mToKm(distanceM);
            // 1 means miles
            if (mDistanceUnit == 1) {
                out = WellnessUtils.kmToMiles(out);
            }
            out = bFloor? WellnessUtils.floorToPrecision(out, 2) : WellnessUtils.round(out, 2);
            return String.format("%.2f", out);
        }

        /**
         * Inverse of getDistanceToShow: turns a value typed in the user's unit back to metres,
         * dropping any fraction through the int cast; every unit other than 1 is treated as
         * kilometres.
         */
        public int getDistanceToSave(float count) {
            switch (mDistanceUnit) {
                case 1:
                    return (int) (WellnessUtils.milesToM(count));
                default:
                    return (int) (WellnessUtils.kmToM(count));
            }
        }

        /* String Resource */
        public int getDistanceUnitStringId() {
            switch (mDistanceUnit) {
                case 1:
                    return R.string.workout_unit_MILES;
                default:
                    return R.string.workout_unit_KM;
            }
        }

        public int getMovingUnitStringId(int type) {
            // Cycling shows speed, the others show pace
            if (type == 7) {
                return getSpeedUnitStringId();
            }
            return getPaceUnitStringId();
        }

        private int getPaceUnitStringId() {
            switch (mDistanceUnit) {
                case 1:
                    return R.string.workout_unit_min_per_MILES;
                default:
                    return R.string.workout_unit_min_per_KM;
            }
        }

        private int getSpeedUnitStringId() {
            switch (mDistanceUnit) {
                case 1:
                    return R.string.workout_unit_miles_per_hours;
                default:
                    return R.string.workout_unit_km_per_hours;
            }
        }


    }
    public static final boolean ENABLE_DEBUG_PAGE = false;

    /**
     * Picks the notification icon from the workout type: a null recorder or a type other than 3, 2
     * or 7 gets the generic status icon, and WellnessUtils.isAfterN selects the notification set
     * over the older workout set.
     */
    public static int getWorkoutTypeIcon(WorkoutRecorder workoutRecorder) {
        int iconId = R.drawable.asus_zenfit_status_icon;
        boolean isNewIconPolicy = WellnessUtils.isAfterN();
        if (workoutRecorder == null) {
            return iconId;
        }
        switch (workoutRecorder.getWorkoutType()) {
            case 3:
                if (isNewIconPolicy) {
                    iconId = R.drawable.asus_zenfit_notification_run;
                } else {
                    iconId = R.drawable.asus_zenfit_workout_icon_run;
                }
                break;
            case 2:
                if (isNewIconPolicy) {
                    iconId = R.drawable.asus_zenfit_notification_walk;
                } else {
                    iconId = R.drawable.asus_zenfit_workout_icon_walk;
                }
                break;
            case 7:
                if (isNewIconPolicy) {
                    iconId = R.drawable.asus_zenfit_notification_cycle;
                } else {
                    iconId = R.drawable.asus_zenfit_workout_icon_cycling;
                }
                break;
        }
        return iconId;
    }
}
