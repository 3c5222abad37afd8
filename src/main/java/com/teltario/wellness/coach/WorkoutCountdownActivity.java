/*
 * Runs a pre-workout countdown whose length in seconds comes from the default shared preference
 * "key_workout_countdown", 5 if unset. When it completes, the coach model is set to START,
 * EBCommandUtils is told of the state change, StartWorkoutActivity is opened and this activity
 * finishes. mForceCancelWorkout stays true unless onFinish runs, so leaving early makes onDestroy
 * stop WorkoutDataService.
 */
package com.teltario.wellness.coach;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.WApplication;
import com.teltario.wellness.utils.EBCommandUtils;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.Utility;

public class WorkoutCountdownActivity extends FragmentActivity {

    private static final String TAG = WorkoutCountdownActivity.class.getSimpleName();

    private CoachDataModel mCoachDataModel;

    private int mCountdownValue = 5;
    private CountDownTimer mTimer;
    private boolean mForceCancelWorkout = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCoachDataModel = ((WApplication)getApplication()).getCoachDataModel();
        setContentView(R.layout.activity_workout_countdown);

        final TextView countdown = (TextView) findViewById(R.id.countdown);

        mCountdownValue = PreferenceManager.getDefaultSharedPreferences(this).getInt("key_workout_countdown", 5);

        if (countdown != null) {
            countdown.setText(Integer.toString(mCountdownValue));
        }

        // Total length is seconds times 1000, for example 5 gives 5000 ms, ticking every 500 ms.
        mTimer = new CountDownTimer(mCountdownValue * 1000L, 500) {

            @Override
            public void onTick(long millisUntilFinished) {
                // The fraction is kept before rounding. For example, 4600 ms left shows 5.
                countdown.setText(String.valueOf(Math.round(millisUntilFinished / 1000.0)));
            }

            @Override
            public void onFinish() {
                mCoachDataModel.setState(CoachDataModel.eState.START);
                EBCommandUtils.changeCoachState(WorkoutCountdownActivity.this.getClass().getName());
                Utility.startSingleActivity(WorkoutCountdownActivity.this, StartWorkoutActivity.class);
                // Cleared before finish so onDestroy does not stop the service for a workout that
                // just started.
                mForceCancelWorkout = false;
                finish();
            }
        };
        mTimer.start();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Cancelling stops a pending onFinish from starting the workout after the screen is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if(mForceCancelWorkout){
            Log.d(TAG, "onDestroy(), cancel this workout.");
            stopService(new Intent(this, WorkoutDataService.class));
        }
        super.onDestroy();
    }
}
