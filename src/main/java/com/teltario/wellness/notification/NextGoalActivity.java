/*
 * Raises the user's current activity target by 5 percent, sends the new goal to the phone through
 * DataLayerManager and saves it as the next step goal. It then shows the goal in the unit for the
 * profile's goal type and cancels the notification that opened the screen.
 */
package com.teltario.wellness.notification;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.datalayer.DataLayerManager;
import com.teltario.wellness.microprovider.StepCountInfo;
import com.teltario.wellness.utils.ProfileHelper;
import com.teltario.wellness.utils.StepHelper;
import com.teltario.wellness.utils.WellnessUtils;

public class NextGoalActivity extends Activity {
    private static final String TAG = NextGoalActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_next_goal_layout);

        TextView gStepTv = (TextView) findViewById(R.id.step_count);
        TextView stepUnit = (TextView) findViewById(R.id.step_unit);
        DataLayerManager mDataLayerManager = DataLayerManager.getInstance(this);
        // The client is connected before sending, and null is passed as the argument.
        mDataLayerManager.connectGoogleApiClient(null);
        int notifyId = getIntent().getIntExtra("nofity_id",1000);
        int targetType = ProfileHelper.getActivityGoalType(this);
        long value = StepHelper.getTargetValue(this);
        // next goal is 5% above the current target
        long goal = (long) (value * 1.05);
        // A zero or negative product is clamped to 0 before it is sent or stored.
        if (goal <= 0) goal = 0;
        mDataLayerManager.sendStepGoalDataToPhone(goal, this);
        StepCountInfo.getInstance(this).saveNextStepGoalToDB((int) goal);
        Log.i(TAG,"targetGoal = " + value + ", nextGoal = " +goal+ ", notifyID = " + notifyId
                + ", targetType = " + targetType);
        // Type 0 shows steps, 1 shows calories and 3 treats the goal as metres. Any other type
        // leaves the layout's default text in place.
        switch (targetType) {
            case 0:
                gStepTv.setText(String.valueOf(goal));
                stepUnit.setText(R.string.steps);
                break;
            case 1:
                gStepTv.setText(String.valueOf(goal));
                stepUnit.setText(R.string.calories_unit);
                break;
            case 3:

                // A distance unit of 0 shows kilometres, any other value shows miles, both with
                // two decimals in the default locale.
                if (ProfileHelper.getStandardProfile().getDistance_unit().intValue() == 0) {
                    gStepTv.setText(String.format("%.2f", WellnessUtils.mToKm(goal)));
                    stepUnit.setText(R.string.km);
                } else {
                    gStepTv.setText(String.format("%.2f", WellnessUtils.kmToMiles(WellnessUtils.mToKm(goal))));
                    stepUnit.setText(R.string.miles);
                }
                break;
        }
        // 1000 is also the default when the extra is missing, and that id goes to
        // cancelNotification while every other id goes to cancelMyNotification.
        if (notifyId == 1000) {
            NotificationHelper.getInstance().cancelNotification(1000,getApplicationContext());
        }else {
            NotificationHelper.getInstance().cancelMyNotification(notifyId, getApplicationContext());
        }
    }
}
