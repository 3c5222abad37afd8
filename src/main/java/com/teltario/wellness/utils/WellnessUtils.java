/*
 * Gathers static helpers for a wellness app: metric and imperial unit conversions, step, distance
 * and calorie estimates, date and number formatting, preference lookups, dialog and bitmap
 * helpers, and a device capability bit mask. Most estimates rest on two rules. Step length is
 * height times a walk-type factor, and calories in kcal are 0.76 times weight in kg times distance
 * in km. The other step, distance and calorie methods wrap these rules with unit conversions or
 * invert them. Shared state is the public static mProfile, which getProfile uses as a fallback,
 * and the start-of-week value in the OOBE_SP_KEY preferences file, written by setPreferStartOfWeek
 * and read by getFirstDayOfWeek.
 */
package com.teltario.wellness.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.ProfileRepository;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.devicemgr.DeviceManager;

import java.math.BigDecimal;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WellnessUtils {
    /**
     * Tag passed to every Log call in this class.
     */
    private static final String TAG = WellnessUtils.class.getSimpleName();

    /**
     * Pixel height that getStatusBarHeight returns when the platform dimension cannot be looked
     * up.
     */
    private static final int DEFAULT_STATUS_BAR_HEIGHT = 75;

    public static final int MIN_CM_VALUE = 55;
    public static final int MAX_CM_VALUE = 272;
    public static final int MIN_KG_VALUE = 15;
    public static final int MAX_KG_VALUE = 453;
    public static final int MIN_INCHES_VALUE = 0;
    public static final int MAX_INCHES_VALUE = 85;
    /**
     * Integer arithmetic: 15 * 110 / 50 = 1650 / 50 = 33 lbs, the kg minimum scaled by 2.2 and
     * truncated.
     */
    public static final int MIN_LBS_VALUE = MIN_KG_VALUE * 110 / 50;
    public static final int MAX_LBS_VALUE = 999;

    /**
     * Fallback profile returned by getProfile when the repository has none; it is public and
     * static, so any code can replace it and every later caller sees the new value.
     */
    public static Profile mProfile = null;

    public static final float STANDARD_HEIGHT = 175F;
    public static final float STANDARD_WEIGHT = 70F;

    /**
     * Unit codes are plain ints that overlap across groups (UNIT_CM, UNIT_KG, UNIT_CELSIUS and
     * UNIT_KM are all 0), so a value only has meaning together with the group the caller expects.
     */
    public static final int UNIT_CM = 0;
    public static final int UNIT_INCHES = 1;

    public static final int UNIT_KG = 0;
    public static final int UNIT_LBS = 1;

    public static final int UNIT_CELSIUS = 0;
    public static final int UNIT_FAHRENHEIT = 1;

    public static final int UNIT_KM = 0;
    public static final int UNIT_MILES = 1;

    /**
     * Walk types chosen by oneStepLengthInCm; any other value is treated like NORMAL_WALK.
     */
    public static final int NORMAL_WALK = 0;
    public static final int WORKOUT_WALK = 1;
    public static final int WORKOUT_RUN = 2;

    public static final String WATCH_DEFAULT_STEP_GOAL = "watch.default.step.goal";
    public static final int DEFAULT_COUNTDOWN = 5;

    public static final int UNIT_CONVERTER = 1;

    public static final String START_OF_THE_WEEK = "start.of.the.week";
    /**
     * OOBE_SP_KEY names a private preferences file, not a key inside one; the start-of-week
     * methods store START_OF_THE_WEEK in it.
     */
    public static final String OOBE_SP_KEY = "com.teltario.wellness.oobe";
    public static final String OOBE_PROFILE_SP_ENABLED = "oobe.profile.enabled";
    public static final String OOBE_TUTORIAL_SP_ENABLED = "oobe.tutorial.enabled";
    public static final String SETTINGS_UNIT_KEY = "com.teltario.wellness.settings.unit";
    /**
     * Keys read from the default shared preferences; isEnableStepCounterOnThisDevice reads
     * DEFAULT_PREF_KEY_ENABLE_STEP_COUNTER and defaults to true.
     */
    public static final String DEFAULT_PREF_KEY_DAILY_ACTIVITY_GOAL = "key_daily_activity_goal";
    public static final String DEFAULT_PREF_KEY_ENABLE_STEP_COUNTER = "key_count_step_switch";
    public static final String DEFAULT_PREF_KEY_BATCHING_STATUS = "DEFAULT_PREF_KEY_BATCHING_STATUS";
    public static final String DB_DEFAULT_ACTIVITYGOAL_INSERTED = "db.default.activitygoal.inserted";
    public static final String DB_PREDEFINED_WORKOUTGOAL_INSERTED = "db.predefined.workoutgoal.inserted";

    public static final String STRING_SPACE = " ";
    public static final String STRING_EMPTY_DATA = "--";
    public static final String STRING_PERCENTAGE_SYMBOL = "%";
    public static final String STRING_COMMA = ",";
    public static final String STRING_PERCENTAGE_SUFFIX = "/100";

    public static final int COLOR_DEFAULT_GRADIENT_START = Color.parseColor("#ff10e4e5");
    public static final int COLOR_DEFAULT_GRADIENT_END = Color.parseColor("#ffe0f027");

    /**
     * Each typeface is created once when the class loads and is then shared by all callers.
     */
    public static final Typeface FONT_ROBOTO_NORMAL = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface FONT_ROBOTO_MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    public static final Typeface FONT_ROBOTO_LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);
    public static final Typeface FONT_ROBOTO_THIN = Typeface.create("sans-serif-thin", Typeface.NORMAL);
    public static final Typeface FONT_ROBOTO_BOLD = Typeface.create("sans-serif", Typeface.BOLD);

    public static final int START_PROFILE_REQUEST = 10001;
    public static final int PICK_UNIT_REQUEST = 1001;
    public static final int SET_IDLE_ALARM_REQUEST = 1002;
    public static final int UNIT_NUM = 2;
    public static final int UNIT_NUMBERS = 4;
    public static final int SEEK_BAR_MAX_STEPS = 15000;
    public static final int SEEK_BAR_MIN_STEPS = 100;
    public static final int SEEK_BAR_MAX_DISTANCE = 10500;
    public static final int SEEK_BAR_MIN_DISTANCE = 70;
    public static final int SEEK_BAR_MAX_DISTANCE_MILES = 6000;
    public static final int SEEK_BAR_MIN_DISTANCE_MILES = 40;
    public static final int SEEK_BAR_MAX_CALORIES = 750;
    public static final int SEEK_BAR_MIN_CALORIES = 5;
    /**
     * Bit positions in the int returned by getDeviceListInfo; a flag is read back as (flags >>
     * shift) & MASK_ONE_BIT.
     */
    public static final int SHIFT_BIT_CUR_PHONE_SUPPORT_STEPCOUNTS = 8;
    public static final int SHIFT_BIT_CONNECTED_WITH_ZW = 0;
    public static final int SHIFT_BIT_CAN_MEASURE_HR_VIA_PHONE = 19;
    public static final int SHIFT_BIT_ZW1_CONNECTED = 16;
    public static final int SHIFT_BIT_ZW2_CONNECTED = 17;
    public static final int SHIFT_BIT_ZW3_CONNECTED = 18;
    public static final int MASK_ONE_BIT = 1;

    /**
     * Divisor that turns a workout's millisecond duration into minutes.
     */
    private static final long ONE_MINUTES_MILLIS = 60 * 1000;

    /**
     * True only for the "userdebug" and "eng" build types; it gates verbose logging such as in
     * getFirstDayOfWeek.
     */
    protected static final boolean sIsUserDebugBuild = "userdebug".equals(Build.TYPE) || "eng".equals(Build.TYPE);

    static {
        // Runs once when the class is first loaded and logs the build type that sIsUserDebugBuild
        // was derived from.
        Log.i(TAG, String.format("Build type: %s", Build.TYPE));
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when
     * the dimension is absent, and in that case, or with a null context or resources, the 75 px
     * default is kept.
     */
    public static int getStatusBarHeight(Context context) {
        int result = DEFAULT_STATUS_BAR_HEIGHT;
        if (context != null) {
            Resources res = context.getResources();

            if (res != null) {
                int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    result = res.getDimensionPixelSize(resourceId);
                    Log.d(TAG, "getStatusBarHeight(): " + result);
                }
            }
        }
        return result;
    }

    /**
     * Counts whole years in the default time zone: the year difference, minus one if the reference
     * month and day come before the birthday's. Example: a birthday on the 15th and a reference 24
     * years later on the 14th of the same month gives 24 - 1 = 23; on the 15th it stays 24. A
     * reference before the birthday gives a negative age.
     */
    public static int getAge(long birthday, long refTime) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(refTime);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        cal.setTimeInMillis(birthday);
        int age = year - cal.get(Calendar.YEAR);
        if (month < cal.get(Calendar.MONTH) || (month == cal.get(Calendar.MONTH) && day < cal.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }

        return age;
    }

    /**
     * These conversions are plain float multiplications with no rounding; callers round or format
     * the result themselves.
     */
    public static float kgToLbs(float kg) {
        return 2.2046225f * kg;
    }

    public static float lbsToKg(float lbs) {
        return 0.45359236f * lbs;
    }

    public static float cmToInches(float cm) {
        return 0.3937007874f * cm;
    }

    public static float inchesToCm(float inches) {
        return 2.54f * inches;
    }

    /**
     * Takes a long so whole-centimetre totals can be passed directly; very large values lose
     * precision in the float result.
     */
    public static float cmToM(long cm) {
        return 0.01f * cm;
    }

    public static float mToCm(float m) {
        return 100f * m;
    }

    public static float mToKm(float m) {
        return 0.001f * m;
    }

    public static float kmToM(float km) {
        return 1000f * km;
    }

    public static float cmToKm(float cm) {
        return 0.00001f * cm;
    }

    public static float kmToCm(float km) {
        return 100000f * km;
    }

    public static float milesToKm(float miles) {
        return 1.609344f * miles;
    }

    public static float kmToMiles(float km) {
        return km / 1.609344f;
    }

    /**
     * Chains through km: 1 mile becomes 1.609344 km, then 1609.344 m.
     */
    public static float milesToM(float miles) {
        return kmToM(milesToKm(miles));
    }

    public static float mToMiles(float m) {
        return kmToMiles(mToKm(m));
    }

    public static float kcalToCal(float kcal) {
        return 1000f * kcal;
    }

    /**
     * Multiplies by 10, giving the tenth-of-a-kcal units that getWorkoutCaloriesInOneTenthKCal and
     * stepsToCaloriesInOneTenthCal produce: 37.24 becomes 372.4. oneTenthCalToKcal reverses it.
     */
    public static float kcalToOneTenthCal(float kcal) {
        return 10 * kcal;
    }

    public static float oneTenthCalToKcal(float oneTenthCal) {
        return 0.1f * oneTenthCal;
    }

    public static float calToKcal(float cal) {
        return 0.001f * cal;
    }

    /**
     * Step length is a fixed fraction of height: 0.4 for normal walking, 0.5 for workout walking
     * and 0.7 for running, with unknown types falling back to 0.4. Example: 175 cm gives 70, 87.5
     * and 122.5 cm.
     */
    public static float oneStepLengthInCm(float heightInCm, int walkType) {
        if (walkType == NORMAL_WALK) {
            return heightInCm * 0.4f;
        } else if (walkType == WORKOUT_WALK) {
            return heightInCm * 0.5f;
        } else if (walkType == WORKOUT_RUN) {
            return heightInCm * 0.7f;
        } else {
            return heightInCm * 0.4f;
        }
    }

    /**
     * Takes an int height but widens it for the float chain; the result is kcal times 1000.
     */
    public static float stepsToCaloriesInCal(int steps, int heightInCm, float weightInKg, int walkType) {
        return kcalToCal(stepsToCaloriesInKcal(steps, heightInCm, weightInKg, walkType));
    }

    /**
     * Computes 0.76 * weight * metres / 100 and truncates, which equals ten times the kcal figure.
     * Example: 10000 normal steps at 175 cm are 7000 m, and at 70 kg give 0.76 * 70 * 7000 / 100 =
     * 3724, against 372.4 kcal from stepsToCaloriesInKcal.
     */
    public static int stepsToCaloriesInOneTenthCal(int steps, float heightInCm, float weightInKg, int walkType) {
        return (int) (0.76f * weightInKg * stepsToDistanceInM(steps, heightInCm, walkType) / 100);
    }

    /**
     * Steps become km through the step length, then kcal = 0.76 * weight * km; with the numbers
     * above that is 7 km and 372.4 kcal.
     */
    public static float stepsToCaloriesInKcal(int steps, float heightInCm, float weightInKg, int walkType) {
        return distanceInKmToCaloriesInKcal(stepsToDistanceInKm(steps, heightInCm, walkType), weightInKg);
    }

    /**
     * Steps times step length in cm, scaled by 0.00001: 10000 * 70 cm = 700000 cm = 7 km.
     */
    public static float stepsToDistanceInKm(int steps, float heightInCm, int walkType) {
        return cmToKm(steps * oneStepLengthInCm(heightInCm, walkType));
    }

    public static float stepsToDistanceInM(int steps, float heightInCm, int walkType) {
        return kmToM(stepsToDistanceInKm(steps, heightInCm, walkType));
    }

    /**
     * Inverts the calorie rule to get km, kcal / (0.76 * weight), then divides by the step length.
     * Example: 372.4 kcal at 70 kg and 175 cm gives 7 km and about 10000 steps, though float error
     * plus truncation can land one step lower. A weight of 0 gives infinite km, and the int cast
     * clamps that to Integer.MAX_VALUE.
     */
    public static int caloriesInKcalToSteps(float caloriesInKcal, float heightInCm, float weightInKg, int walkType) {
        return distanceInKmToSteps((caloriesInKcal / (0.76f * weightInKg)), heightInCm, walkType);
    }

    public static int caloriesInCalToSteps(float caloriesInCal, float heightInCm, float weightInKg, int walkType) {
        return caloriesInKcalToSteps(calToKcal(caloriesInCal), heightInCm, weightInKg, walkType);
    }

    /**
     * The same inverse without the step conversion; a zero weight gives infinity, or NaN when the
     * calories are also zero.
     */
    public static float caloriesInKcalToDistanceInKm(float caloriesInKcal, float weightInKg) {
        return (caloriesInKcal / (0.76f * weightInKg));
    }

    public static float caloriesInKcalToDistanceInM(float caloriesInKcal, float weightInKg) {
        return kmToM(caloriesInKcalToDistanceInKm(caloriesInKcal, weightInKg));
    }

    /**
     * Converts small calories to kcal first, then applies the same inverse.
     */
    public static float caloriesInCalToDistanceInKm(float caloriesInCal, float weightInKg) {
        return (calToKcal(caloriesInCal) / (0.76f * weightInKg));
    }

    public static float caloriesInCalToDistanceInM(float caloriesInCal, float weightInKg) {
        return kmToM(caloriesInCalToDistanceInKm(caloriesInCal, weightInKg));
    }

    /**
     * The int cast truncates toward zero, so partial steps are dropped.
     */
    public static int distanceInKmToSteps(float distanceInKm, float heightInCm, int walkType) {
        return (int) (kmToCm(distanceInKm) / oneStepLengthInCm(heightInCm, walkType));
    }

    public static int distanceInMToSteps(float distanceInM, float heightInCm, int walkType) {
        return distanceInKmToSteps(mToKm(distanceInM), heightInCm, walkType);
    }

    /**
     * Core calorie rule that the other calorie methods here wrap or invert.
     */
    public static float distanceInKmToCaloriesInKcal(float distanceInKm, float weightInKg) {
        return 0.76f * weightInKg * distanceInKm;
    }

    public static float distanceInMToCaloriesInKcal(float distanceInM, float weightInKg) {
        return distanceInKmToCaloriesInKcal(mToKm(distanceInM), weightInKg);
    }

    public static float distanceInKmToCaloriesInCal(float distanceInKm, float weightInKg) {
        return kcalToCal(distanceInKmToCaloriesInKcal(distanceInKm, weightInKg));
    }

    public static float distanceInMToCaloriesInCal(float distanceInM, float weightInKg) {
        return distanceInKmToCaloriesInCal(mToKm(distanceInM), weightInKg);
    }

    /**
     * Equals distanceInMToCaloriesInKcal times 10, truncated: 7000 m at 70 kg gives 3724.
     */
    public static int distanceInMToCaloriesInOneTenthCal(float distanceInM, float weightInKg) {
        return (int) (0.76f * weightInKg * distanceInM / 100);
    }

    /**
     * Multiplies by the screen density: 16 dp at density 2.0 is 32 px. Null metrics give 0 instead
     * of throwing.
     */
    public static float convertDpToPx(DisplayMetrics displayMetrics, float dpValue) {
        return displayMetrics != null ? displayMetrics.density * dpValue : 0;
    }

    /**
     * Each formatter here builds its own SimpleDateFormat from a DurationInfo pattern, so no
     * formatter instance is shared between calls.
     */
    public static String formatTimeToDateWithoutYearString(long time) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);
        return new SimpleDateFormat(DurationInfo.DATE_WITHOUT_YEAR_FORMAT).format(date.getTime());
    }

    public static String formatTimeToDateString(long time) {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        date.setTimeInMillis(time);
        return new SimpleDateFormat(DurationInfo.DATE_FORMAT).format(date.getTime());
    }

    public static String formatTimeToDateTimeString(long time) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);
        return new SimpleDateFormat(DurationInfo.DATETIME_FORMAT).format(date.getTime());
    }

    public static String formatTimeToHourMinuteString(long time) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);
        return new SimpleDateFormat(DurationInfo.TIME_FORMAT).format(date.getTime());
    }

    /**
     * Only workout type codes 4, 5, 8, 9, 10 and 11 are costed; every other type, and a null info,
     * gives 0. The estimate is 0.08 * weight * minutes, times 10 for tenths of a kcal: 70 kg for
     * 30 minutes gives 0.08 * 70 * 30 * 10 = 1680.
     */
    public static int getWorkoutCaloriesInOneTenthKCal(WorkoutInfo info, int bofy_weight) {
        float calories = 0f;
        if (info == null) {
            return 0;
        }
        switch (info.getType()) {

            case 4:
            case 5:
            case 8:
            case 9:
            case 10:
            case 11:
                // Minutes from the duration's start and end millis; info.getDuration() must be
                // non-null here.
                float timeInMinute = (float) (info.getDuration().getEndTime() - info.getDuration().getStartTime()) / ONE_MINUTES_MILLIS;
                calories = 0.08f * bofy_weight * timeInMinute * 10;
                break;
            default:
                break;
        }
        return (int)calories;
    }

    /**
     * Hashes the ANDROID_ID string to an int; getDeviceListInfo compares this with
     * DeviceInfo.getDeviceId() to find the current phone's entry.
     */
    public static int getZenfoneId(Context ctx) {
        int id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID).hashCode();

        return id;
    }

    public static String addComma(int value) {
        return addComma((long)value);
    }

    /**
     * Groups thousands with the default locale's separator and shows no decimals: 1234567 becomes
     * "1,234,567" in an English locale.
     */
    public static String addComma(long value) {
        DecimalFormat df = new DecimalFormat("#,###");

        return df.format(value);
    }

    public static String addComma(float value) {
        return addComma((double)value);
    }

    /**
     * Keeps at most five fraction digits and drops trailing zeros: 1234.5 becomes "1,234.5". The
     * float overload widens to double first, and the five-digit cut hides most of the noise that
     * widening adds.
     */
    public static String addComma(double value) {
        DecimalFormat df = new DecimalFormat("#,###.#####");
        return df.format(value);
    }

    /**
     * Divides by 1.609 instead of the 1.609344 that kmToMiles uses; calculatePace and
     * calculateSpeed call this one.
     */
    public static float convertKmToMiles(float km) {
        return (km / 1.609f);
    }

    /**
     * Rounds half-up (BigDecimal's rounding mode 4) to the given number of decimals, starting from
     * the float's exact binary value: 1.25f with 1 digit gives 1.3.
     */
    public static float round(float value, int digit) {
        return (new BigDecimal(value).setScale(digit, 4)).floatValue();
    }

    /**
     * Truncates toward zero at the given precision: 3.789 with 2 gives 378.9, then 378, then 3.78,
     * and -3.789 gives -3.78. Products outside the int range clamp at the cast.
     */
    public static float floorToPrecision(float value, int precision)
    {
        return (float)((int)(value *  Math.pow(10, precision))  / Math.pow(10,precision));
    }

    /**
     * Null info gives null; otherwise delegates with the workout's distance in metres and its
     * duration length in milliseconds.
     */
    public static String calculatePace(WorkoutInfo info, int unit) {
        if(info == null) {
            return null;
        } else {
            return calculatePace(info.getDistance(), info.getDuration().getLength(), unit);
        }
    }

    /**
     * Pace is seconds per km or per mile, rounded and shown as minutes'seconds". Example: 5000 m
     * in 1500000 ms is 1500 s over 5 km, so 300 s per km, shown as 5'00". The result is null when
     * distance or duration is not positive, when the unit is neither UNIT_KM nor UNIT_MILES, or
     * when the pace rounds to 0.
     */
    public static String calculatePace(int meter, long duration, int currentUnit) {
        if (duration > 0 && meter > 0) {
            int paceSec = 0;
            float seconds = 1.0f * duration / 1000;
            float km = mToKm(meter);
            if (currentUnit == UNIT_KM) {
                paceSec = Math.round(seconds / km);
            } else if (currentUnit ==  UNIT_MILES) {
                paceSec = Math.round(seconds / convertKmToMiles(km));
            }
            if (paceSec > 0) {
                int paceMin = paceSec / 60;
                paceSec = paceSec % 60;
                // Paces of 1000 minutes or more show a fixed dashed placeholder; seconds are
                // zero-padded to two digits.
                return paceMin > 999 ? "---\'--\"" : paceMin + "\'" + (paceSec < 10 ? "0" : "") + paceSec + "\"";
            }
        }
        return null;
    }

    /**
     * Speed per hour in the chosen unit with two decimals: 5 km in 1500 s is 5 * 3600 / 1500 = 12,
     * shown as "12.00". Non-positive inputs give the bare "0", and an unknown unit leaves res at
     * 0.
     */
    public static String calculateSpeed(int meter, long duration, int currentUnit) {
        String result = "0";
        if (duration > 0 && meter > 0 ) {
            float seconds = 1.0f * duration / 1000;
            float km = mToKm(meter);

            float res = 0;
            DecimalFormat df = new DecimalFormat("##.00");
            if (currentUnit == WellnessUtils.UNIT_KM) {
                res = km * (3600f / seconds);

            } else if (currentUnit ==  WellnessUtils.UNIT_MILES) {
                res = convertKmToMiles(km) * (3600f / seconds);

            }

            // "##.00" prints no leading zero below 1, so 0.5 formats as ".50" and the prefix turns
            // it into "0.50".
            result = res >= 1 ? df.format(res) : "0" + df.format(res);
        }

        return result;
    }

    /**
     * Builds a non-cancelable dialog in which resource ids of 0 or less mean "not set". The
     * positive button always appears, with platform OK text by default. A negative button appears
     * when a cancel listener is given, with Cancel text by default, or when only negativeBtnResId
     * is set, in which case it just dismisses. A null context shows nothing.
     */
    public static void showDialog(Context context, int titleId, int msgId, int postiveBtnResId, int negativeBtnResId, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListen) {
        if (null == context) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (titleId > 0) {
            builder = builder.setTitle(titleId);
        }
        if (msgId > 0) {
            builder = builder.setMessage(msgId);
        }

        builder = builder.setPositiveButton((postiveBtnResId > 0) ? postiveBtnResId : android.R.string.ok, okListener);

        if (null != cancelListen) {
            builder = builder.setNegativeButton((negativeBtnResId > 0) ? negativeBtnResId : android.R.string.cancel, cancelListen);
        } else if (negativeBtnResId > 0) {
            builder = builder.setNegativeButton(negativeBtnResId, null);
        }

        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        // The buttons are looked up only after show(), because an AlertDialog creates its button
        // views when shown and getButton returns null before that.
        if (null != dialog) {
            dialog.show();
            if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
            }
            if (dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
            }
        }
    }

    /**
     * SDK newer than M, that is N and above; the same test as isAfterN.
     */
    public static boolean isAndroidNorLater() {
        return android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M;
    }

    public static boolean isAndroidMorLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }

    /**
     * Calendar weekdays run from SUNDAY (1) to SATURDAY (7); anything else, including the -1
     * "unset" value from getPreferStartOfWeek, is rejected with a warning.
     */
    public static boolean isValidWeekday(int day) {
        boolean bRet = true;
        if (day < Calendar.SUNDAY || day > Calendar.SATURDAY) {
            bRet = false;
            Log.w(TAG, "Not a valid weekday.");
        }
        return bRet;
    }
    /**
     * A saved preference wins when it is a valid weekday; otherwise the default locale's first day
     * is used, with SUNDAY as the last resort.
     */
    public static int getFirstDayOfWeek(Context context) {
        int nFirstDayOfWeek = Calendar.SUNDAY;
        int nPreferStartDay = getPreferStartOfWeek(context);
        if(isValidWeekday(nPreferStartDay)) {
            nFirstDayOfWeek = nPreferStartDay;
        } else { // Use the system settings.
            Calendar c = Calendar.getInstance();
            if (null == c) {
                Log.w(TAG, "Failed to get calendar install!");
                return nFirstDayOfWeek;
            }
            nFirstDayOfWeek = c.getFirstDayOfWeek();
            if (!isValidWeekday(nFirstDayOfWeek)) {
                nFirstDayOfWeek =  Calendar.SUNDAY;
            }
        }
        if (WellnessUtils.sIsUserDebugBuild) {
            Log.v(TAG, String.format("First Day Of Week: %d", nFirstDayOfWeek));
        }

        return nFirstDayOfWeek;
    }

    /**
     * getWeekdays() is indexed by the Calendar constants and leaves slot 0 unused, so day indexes
     * it directly; an invalid day gives "". Names follow the default locale.
     */
    public static String getWeekdayName(int day) {
        String[] namesOfDays = DateFormatSymbols.getInstance().getWeekdays();
        String retName = "";
        if (null != namesOfDays && isValidWeekday(day)) {
            retName = namesOfDays[day];
        }
        return retName;
    }

    /**
     * The same lookup fixed to Locale.US, so the names are English whatever the user's locale.
     */
    public static String getWeekdayNameForGa(int day) {
        String[] namesOfDays = DateFormatSymbols.getInstance(Locale.US).getWeekdays();
        String retName = "";
        if (null != namesOfDays && isValidWeekday(day)) {
            retName = namesOfDays[day];
        }
        return retName;
    }

    /**
     * Returns -1 when the context is null or the key was never written.
     */
    public static int getPreferStartOfWeek(Context context) {
        int nPreferDay = -1;
        if (null != context) {
            SharedPreferences sp = context.getSharedPreferences(OOBE_SP_KEY, Context.MODE_PRIVATE);
            if (null != sp) {
                nPreferDay = sp.getInt(START_OF_THE_WEEK, -1);
            }
        }
        return nPreferDay;
    }

    public static void setPreferStartOfWeek(Context context, int nStartOfWeek) {
        if (null != context) {
            SharedPreferences sp = context.getSharedPreferences(OOBE_SP_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = null;
            if (null != sp) {
                editor = sp.edit();
            }
            if (null != editor) {
                // apply() writes to disk in the background, but a read right after it through the
                // same SharedPreferences already sees the new value.
                editor.putInt(START_OF_THE_WEEK, nStartOfWeek).apply();
            }
        }
    }

    /**
     * Defaults to true when the key is unset; unlike the overloads below, it does not check the
     * context for null.
     */
    public static boolean isEnableStepCounterOnThisDevice(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (null == sp) {
            return true;
        }
        return sp.getBoolean(DEFAULT_PREF_KEY_ENABLE_STEP_COUNTER, true);
    }

    /**
     * Returns bDefValue unchanged when the context is null or the key is unset; this overload
     * reads the default preferences and the next one reads a named private file.
     */
    public static boolean isFunctionEnabledOnThisDevice(Context context, String strKey, boolean bDefValue) {
        if (null != context) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            if (null != sp) {
                bDefValue = sp.getBoolean(strKey, bDefValue);
            }
        }
        return bDefValue;
    }

    public static boolean isFunctionEnabledOnThisDevice(Context context, String strPrefName, String strKey, boolean bDefValue) {
        if (null != context) {
            SharedPreferences sp = context.getSharedPreferences(strPrefName, Context.MODE_PRIVATE);
            if (null != sp) {
                bDefValue = sp.getBoolean(strKey, bDefValue);
            }
        }
        return bDefValue;
    }

    /**
     * True when the record carries a positive distance; info must be non-null.
     */
    public static boolean isSupportStepLength(ActivityInfo info) {
        return info.getDistance() > 0;
    }
    public static boolean isSupportStepLength(WorkoutInfo info) {
        return info.getDistance() > 0;
    }

    public static boolean isUserDebugBuild() { return sIsUserDebugBuild; }

    /**
     * The repository's profile wins, and mProfile is returned only when the repository has none;
     * mProfile may itself be null.
     */
    public static Profile getProfile(Context ctx) {
        ProfileRepository repoProfile = FitnessRepositories.getProfileRepository();
        Profile profile = repoProfile.getProfile(ctx);
        if (profile == null) {
            profile = WellnessUtils.mProfile;
        }
        return profile;
    }

    /**
     * Folds the device list into a bit mask: bit 0 for any watch model, bit 8 when this phone
     * counts steps, bits 16 to 18 for a model 1, 2 or 3 watch, and bit 19 when this phone measures
     * heart rate. A null or empty list is replaced by DeviceManager.getAllDeviceList(). A null
     * context returns 0, the same as no flags.
     */
    public static int getDeviceListInfo(Context context, List<DeviceInfo> deviceList) {
        if (null == context) {
            return 0;
        }

        if (null == deviceList || 0 == deviceList.size()) {
            deviceList = DeviceManager.getAllDeviceList();
        }
        int nThisDeviceId = WellnessUtils.getZenfoneId(context);
        boolean bIsThisDeviceSupportStepCount = false;
        boolean bIsAnyWatchConnected = false;
        boolean bIsThisDeviceSupportHeartRate = false;
        boolean bAnyZW1Connected = false;
        boolean bAnyZW2Connected = false;
        boolean bAnyZW3Connected = false;
        if (null != deviceList) {
            for (DeviceInfo device : deviceList) {
                if (null != device) {
                    // Capability bits are taken only from the entry whose id matches this phone's
                    // hashed ANDROID_ID.
                    if (nThisDeviceId == device.getDeviceId()) {
                        if (DeviceInfo.isDeviceSupportActivity(device.getCapability())) {
                            bIsThisDeviceSupportStepCount = true;
                        }

                        if (DeviceInfo.isDeviceSupportHeartrate(device.getCapability())) {
                            bIsThisDeviceSupportHeartRate = true;
                        }
                    }

                    // Watch models are 1, 2 and 3
                    int model = device.getModel();
                    if (!bIsAnyWatchConnected) {
                        if (model == 1
                                || model == 2
                                || model == 3) {
                            bIsAnyWatchConnected = true;
                        }
                    }
                    if (model == 1
                            || model == 2
                            || model == 3) {
                        if (model == 1) {
                            bAnyZW1Connected = true;
                        } else if (model == 2) {
                            bAnyZW2Connected = true;
                        } else if (model == 3) {
                            bAnyZW3Connected = true;
                        }
                    }
                }
            }
        }
        // Example: this phone counts steps without heart rate and one model 2 watch is listed,
        // giving (1 << 17) | (1 << 8) | 1 = 131072 + 256 + 1 = 131329.
        int nDeviceListFlag = ((bIsThisDeviceSupportHeartRate ? 1 : 0) << SHIFT_BIT_CAN_MEASURE_HR_VIA_PHONE)
                | ((bAnyZW1Connected ? 1 : 0) << SHIFT_BIT_ZW1_CONNECTED)
                | ((bAnyZW2Connected ? 1 : 0) << SHIFT_BIT_ZW2_CONNECTED)
                | ((bAnyZW3Connected ? 1 : 0) << SHIFT_BIT_ZW3_CONNECTED)
                | ((bIsThisDeviceSupportStepCount ? 1 : 0) << SHIFT_BIT_CUR_PHONE_SUPPORT_STEPCOUNTS)
                | ((bIsAnyWatchConnected ? 1 : 0) << SHIFT_BIT_CONNECTED_WITH_ZW);
        return nDeviceListFlag;
    }

    /**
     * Integer division puts each timestamp into day-length slots counted from the epoch, so day
     * boundaries are fixed to the epoch rather than to local midnight.
     */
    public static boolean isSameDay(long timestamp1, long timestamp2) {
        long oneDayInMillis = TimeUnitInMillis.daysInMillis(1);
        return (timestamp1 / oneDayInMillis) == (timestamp2 / oneDayInMillis);
    }

    /**
     * Applies one fixed opaque foreground colour to the whole title and returns a new
     * SpannableString.
     */
    public static SpannableString formatTitle(String title) {
        SpannableString builder = new SpannableString(title);
        builder.setSpan(new ForegroundColorSpan(0xFF424242), 0, builder.length(), 0);
        return builder;
    }

    /**
     * SRC_IN keeps each source pixel's alpha and replaces its colour with color, so shape and
     * transparency survive. The result is a new ARGB_8888 bitmap of the same size, and the input
     * is left untouched.
     */
    public static Bitmap tintImage(Bitmap bitmap, int color) {
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapResult);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return bitmapResult;
    }

    public static boolean isAfterN() {
        return  android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N;
    }

    /**
     * True exactly when the repository returns no profile; unlike getProfile, it does not consult
     * mProfile.
     */
    public static boolean isFirstSettingProfile(Context ctx) {
        ProfileRepository repoProfile = FitnessRepositories.getProfileRepository();
        Profile profile = repoProfile.getProfile(ctx);
        return (profile == null) ? true: false;
    }

    /**
     * Resolves the theme's actionBarSize attribute; a theme without it falls back to 56 dp, for
     * example 168 px at density 3.
     */
    public static int getActionbarHeight(Context context) {
        int result;

        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            result = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        } else {
            final float SCALE = context.getResources().getDisplayMetrics().density;
            result = Math.round(56 /* dp */ * SCALE);
        }

        return result;
    }
}
