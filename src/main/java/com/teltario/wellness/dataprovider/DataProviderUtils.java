/*
 * Holds today's step, calorie and distance totals in static fields shared by the complication
 * providers, and loads them once per process from the standard profile and StepHelper.
 * initInBackgroundThread starts the load on a new thread. initComplicationData converts height and
 * weight to metric, asks StepHelper for today's values and sets the flag that stops later loads.
 * requestUpdateData asks the system to refresh every active complication of a given provider
 * class.
 */
package com.teltario.wellness.dataprovider;

import android.content.ComponentName;
import android.content.Context;
import android.support.wearable.complications.ProviderUpdateRequester;

import com.teltario.wellness.dbhelper.Profile;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.ProfileHelper;
import com.teltario.wellness.utils.StepHelper;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.HashMap;

public class DataProviderUtils {

    /**
     * These start at 0 and stay so until the first load or a setter changes them, and readers see
     * these defaults in the meantime.
     */
    private static int mSteps = 0;
    private static int mCaloriesInKCal = 0;
    private static int mDistanceInM = 0;

    private static boolean isInitData = false;

    public static void setSteps(int step) {
        mSteps = step;
    }

    public static int getSteps() {
        return mSteps;
    }

    public static void setCalories(int cal) {
        mCaloriesInKCal = cal;
    }

    public static int getCalories() {
        return mCaloriesInKCal;
    }

    public static void setDistances(int distance) {
        mDistanceInM = distance;
    }

    public static int getDistances() {
        return mDistanceInM;
    }

    /**
     * Requests an update for all subscribed fit complications
     */
    public static void requestUpdateData(Context context, Class mClazz) {
        ComponentName componentTarget = new ComponentName(context, mClazz);
        ProviderUpdateRequester providerUpdateRequesterSteps = new ProviderUpdateRequester(context, componentTarget);
        providerUpdateRequesterSteps.requestUpdateAll();
    }

    /**
     * Being synchronized, together with the isInitData check, makes the load run once even when
     * several threads were started.
     */
    private static synchronized void initComplicationData() {
        if (!isInitData) {

            Profile profile = ProfileHelper.getStandardProfile();

            int height = profile.getHeight();
            // Unit 1 values are converted with WellnessUtils and rounded; any other unit value is
            // passed on unchanged.
            if (profile.getHeight_unit() == 1) {
                height = Math.round(WellnessUtils.inchesToCm(height));
            }

            int weight = profile.getWeight();
            if (profile.getWeight_unit() == 1) {
                weight = Math.round(WellnessUtils.lbsToKg(weight));
            }


            long[] todayStartAndEndInMillis = WellnessUtils.getTodayStartAndEndInMillis();
            long startInMillis = todayStartAndEndInMillis[0];
            long endInMillis = todayStartAndEndInMillis[1];

            // The map keys are 0 for steps, 1 for distance and 2 for calories; a missing key
            // returns null, and unboxing it into the int setter throws NullPointerException.
            HashMap<Integer, Integer> todayValues = StepHelper.getDayValues(startInMillis, endInMillis, height, weight);
            DataProviderUtils.setSteps(todayValues.get(0));
            DataProviderUtils.setCalories(todayValues.get(2));
            DataProviderUtils.setDistances(todayValues.get(1));

            // Set only after all three values are stored, so a load that throws leaves the flag
            // false and a later activation retries.
            isInitData = true;
        }
    }

    static void initInBackgroundThread(final String Tag) {
        // This unlocked check only avoids starting threads once loaded; two calls made before the
        // first load ends each start a thread.
        if (!isInitData) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DataProviderUtils.initComplicationData();
                    Log.i(Tag, "initComplicationData");
                }
            }).start();
        }
    }

}
