/*
 * Supplies watch-face complications with today's activity-goal progress as a percentage. When a
 * complication is activated, it starts a one-time background load of today's steps, calories and
 * distance into the static cache in DataProviderUtils. Each update then reads that cache and
 * divides the value chosen by the profile's goal type by the target from StepHelper. It builds
 * either a ranged-value or a short-text payload with a trophy icon and a tap action that starts
 * UpdateComplicationDataService. Until the background load finishes the cached values are still 0,
 * so early updates show 0%.
 */
package com.teltario.wellness.dataprovider;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationManager;
import android.support.wearable.complications.ComplicationProviderService;
import android.support.wearable.complications.ComplicationText;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.ProfileHelper;
import com.teltario.wellness.utils.StepHelper;

import java.util.Locale;

/**
 * Provides the activity goal progress to watch side complications.
 */
public class DataProviderServiceTarget extends ComplicationProviderService {
    private static final String TAG = DataProviderServiceTarget.class.getSimpleName();

    /*
     * Called when a complication has been activated. The method is for any
     * one-time (per complication) set-up.
     *
     * You can continue sending data for the active complicationId until you
     * receive a call to onComplicationDeactivated().
     */
    @Override
    public void onComplicationActivated(
            int complicationId, int dataType, ComplicationManager complicationManager) {
        Log.d(TAG, "onComplicationActivated(): " + complicationId);

        super.onComplicationActivated(complicationId, dataType, complicationManager);

        // The load runs off the calling thread and happens at most once per process, because
        // DataProviderUtils skips it once its data flag is set.
        DataProviderUtils.initInBackgroundThread(TAG);
    }

    /*
     * Called when a complication has been deactivated.
     */
    @Override
    public void onComplicationDeactivated(int complicationId) {
        Log.d(TAG, "onComplicationDeactivated(): " + complicationId);

        super.onComplicationDeactivated(complicationId);
    }

    @Override
    public void onComplicationUpdate(
            int complicationId, int dataType, ComplicationManager complicationManager) {
        Log.d(TAG, "onComplicationUpdate() id: " + complicationId + ", dataType: " + dataType);

        // mGoal is the divisor for every goal type below; a goal of 0 makes the float division
        // give infinity (or NaN for 0/0), which the int cast turns into Integer.MAX_VALUE (or 0).
        int mGoal = StepHelper.getTargetValue(getApplicationContext());
        int activityGoalType = ProfileHelper.getActivityGoalType(getApplicationContext());
        // Stays 0 for any goal type other than 0, 1 or 3, including 2.
        int progress = 0;

        // 0: steps, 1: calories, 3: distance
        switch (activityGoalType) {
            case 0:
                // Multiplying by 100f first makes the division floating point: 4500 steps against
                // a goal of 6000 gives 75.0, truncated to 75; 9000 steps gives 150, so the value
                // is not capped at 100.
                progress = (int) (DataProviderUtils.getSteps() * 100f / mGoal);
                break;

            case 1:
                progress = (int) (DataProviderUtils.getCalories() * 100f / mGoal);
                break;

            case 3:
                progress = (int) (DataProviderUtils.getDistances() * 100f / mGoal);
                break;

            default:
                break;
        }

        // Locale-aware formatting of the integer followed by a literal percent sign, e.g. "75%".
        String goalText = String.format(Locale.getDefault(), "%d", progress) + "%";

        Intent updateIntent = new Intent(getApplicationContext(), UpdateComplicationDataService.class);

        updateIntent.setAction("com.example.android.wearable.watchface.provider.action.ACTION_OPEN_ASUS_ZENFIT");

        // Passing complicationId as the request code keeps one PendingIntent per complication
        // instead of all complications sharing one.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), complicationId, updateIntent, 0);

        ComplicationData complicationData = null;

        // Only ranged-value and short-text complications get data; any other requested type is
        // logged and receives no update.
        switch (dataType) {
            case ComplicationData.TYPE_RANGED_VALUE:
                // The range is fixed at 0 to 100 while progress can be larger, as in the 150
                // example above.
                complicationData =
                        new ComplicationData.Builder(ComplicationData.TYPE_RANGED_VALUE)
                                .setValue(progress)
                                .setMinValue(0)
                                .setMaxValue(100)
                                .setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.asus_watch_ic_trophy))
                                .setShortText(ComplicationText.plainText(goalText))
                                .setTapAction(pendingIntent)
                                .build();
                break;


            case ComplicationData.TYPE_SHORT_TEXT:
                complicationData =
                        new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT)
                                .setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.asus_watch_ic_trophy))
                                .setShortText(ComplicationText.plainText(goalText))
                                .setTapAction(pendingIntent)
                                .build();
                break;

            default:
                Log.w(TAG, "Unexpected complication type " + dataType);
        }

        // Null here means an unsupported type was requested, so nothing is sent to the manager.
        if (complicationData != null) {
            complicationManager.updateComplicationData(complicationId, complicationData);
        }
    }
}
