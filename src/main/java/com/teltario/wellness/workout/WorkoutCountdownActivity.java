/*
 * Shows a countdown screen that runs before a workout recording starts. It binds to
 * WorkoutUpdateService; on connection it either starts the service with a location recorder or, if
 * the service is already updating, jumps straight to WorkoutRecordingActivity. The user sets a
 * delay of 0 to 10 seconds. Pressing start saves the delay to preferences and the wearable, swaps
 * to a step recorder for types 2 and 3 when GPS is off, and runs a CountDownTimer. When the timer
 * finishes it opens WorkoutRecordingActivity and broadcasts INTENT_ACTION_WORKOUT_START_RECORDING.
 * GPS reports from the recorder listener drive the accuracy view and a warning dialog, and three
 * boolean flags decide whether leaving the screen stops the service.
 */
package com.teltario.wellness.workout;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.data.WorkoutGoalInfo;
import com.teltario.wellness.devicemgr.wear.WearDataLayerManager;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.widget.BaseActivity;
import com.teltario.wellness.workout.recorder.WorkoutLocationRecorder;
import com.teltario.wellness.workout.recorder.WorkoutRecorder;
import com.teltario.wellness.workout.widget.WorkoutGpsAccuracyView;

public class WorkoutCountdownActivity extends BaseActivity {


    private static final String TAG = WorkoutCountdownActivity.class.getSimpleName();

    /**
     * Action of the local broadcast sent through LocalBroadcastManager in the timer's onFinish,
     * after the recording screen is launched.
     */
    public static final String INTENT_ACTION_WORKOUT_START_RECORDING = "intent_action_start_recording";


    /**
     * Assigned in onServiceConnected and set to null in stopRecordingService; uses outside
     * onServiceConnected check for null because binding completes asynchronously.
     */
    private WorkoutUpdateService.WorkoutUpdateBinder mBinder;
    private Context mContext;
    private Intent mIntent;
    private WorkoutGoalInfo mGoalInfo;
    private WorkoutHelper.WorkoutDistanceUnitTools mUnitTools;

    private View mCountdownSecsAdjustLayout;
    private TextView mTextCountdownSecs;
    private TextView mTextStartCounting;
    private ImageView mBtnStartCountdown;
    private TextView mTextStartBtn;

    private TextView mTextRemainSecs;
    private ImageView mIconWorkoutType;
    private WorkoutGpsAccuracyView mViewCountdownGpsAccuracy;

    private AlertDialog mGpsWarningDialog;

    /**
     * True when composeGoalInfoByIntent gives no goal; the goal layout is then hidden.
     */
    private boolean mIsFromBasic;
    private int mType;
    /**
     * Last saved countdown length; prepareActivityLayout clamps it to 0..10, and the start button
     * writes back only a changed value.
     */
    private int mCountdownSecs;
    private WearDataLayerManager  mWearDataLayerManager;

    /**
     * Keeps the GPS warning dialog to at most one automatic showing per activity instance.
     */
    private boolean mHasGpsDialogShown = false;
    /**
     * Set when start is pressed so that onDestroy leaves the service running for the recording
     * screen.
     */
    private boolean mCountdownToRecording = false;

    /**
     * Set by onBackPressed; the timer is never cancelled, so onFinish reads this flag to skip
     * launching the recording screen.
     */
    private boolean mForceCancelRecording = false;

    /**
     * Set when the bound service was already updating, so stopRecordingService leaves that other
     * workout's service alone.
     */
    private boolean mAnotherWorkoutTaskExist = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_workout_countdown);

        mContext = this;
        mIntent = new Intent(getIntent());
        // Falls back to type 2 when the launching intent carries no workout_type extra.
        mType = mIntent.getIntExtra("workout_type", 2);
        mUnitTools = new WorkoutHelper.WorkoutDistanceUnitTools(mContext);

        prepareActivityLayout();

        // Setup that needs the service waits for onServiceConnected, since binding does not
        // complete here.
        bindService(new Intent(mContext, WorkoutUpdateService.class), connection,
                Context.BIND_AUTO_CREATE);
        mWearDataLayerManager = new WearDataLayerManager(this);
        mWearDataLayerManager.connect();



    }



    @Override
    protected void onDestroy() {
        mWearDataLayerManager.disconnect();

        // If the countdown never started, the recorder this screen created has no user and is
        // released. Once start is pressed, the recording screen takes the service over.
        if(!mCountdownToRecording)
        {
            stopRecordingService();
        }

        // stopRecordingService may already have unbound this connection; unbinding a second time
        // throws IllegalArgumentException, which is caught and logged here.
        try {
            unbindService(connection);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Fail to unbind WorkoutUpdateService, "+e);
        }
        mAnotherWorkoutTaskExist = false;

        super.onDestroy();
    }

    /**
     * Runs from both onBackPressed and onDestroy, so it can run twice. On the second run mBinder
     * is null, and the repeated unbind throws and is only logged.
     */
    private void stopRecordingService() {

        if(mAnotherWorkoutTaskExist)
        {
            Log.w(TAG, "stopRecordingService(), another workout task exist, do not stopService.");
        }
        else {//release WorkoutRecorder, and stop WorkoutUpdateService.
            if (mBinder != null) {
                mBinder.releaseRecorder();
            } else {
                Log.v(TAG, "[stopRecordingService] mBinder == null");
            }

            try {
                unbindService(connection);
            } catch (Exception e) {
                Log.e(TAG, "Fail to unbind service : " + e);
            }

            // Nulling the binder keeps later code paths from reaching the released recorder.
            mBinder = null;
            stopService(new Intent(this, WorkoutUpdateService.class));
        }

    }


    private void prepareActivityLayout()
    {
        setActionBar(R.string.function_workout, 0, null, this);

        mCountdownSecsAdjustLayout = findViewById(R.id.layout_workout_countdown_secs_adjust);
        mTextCountdownSecs = (TextView) findViewById(R.id.text_workout_countdown_secs);
        mCountdownSecs = WorkoutSPHelper.getStartWorkoutCountdown(this);
        // A stored value outside 0..10, such as 12 or -1, is replaced by 5.
        if(mCountdownSecs>10 || mCountdownSecs<0)
            mCountdownSecs = 5;
        mTextCountdownSecs.setText(String.valueOf(mCountdownSecs));

        mTextStartCounting = (TextView) findViewById(R.id.text_workout_countdown_starting);
        mTextStartCounting.setVisibility(View.GONE);

        mIconWorkoutType = (ImageView) findViewById(R.id.icon_workout_countdown_title);
        mBtnStartCountdown = (ImageView) findViewById(R.id.btn_workout_start_goal);
        mBtnStartCountdown.setOnClickListener(new StartBtnClickListener());

        mTextStartBtn = (TextView) findViewById(R.id.text_workout_countdown_start);

        mTextRemainSecs = (TextView) findViewById(R.id.text_workout_countdown_remain_secs);
        mViewCountdownGpsAccuracy = (WorkoutGpsAccuracyView) findViewById(R.id.view_workout_countdown_gps_accuracy);
        mViewCountdownGpsAccuracy.setTrackingType(1);

        mGpsWarningDialog = setupGpsDialog();
        mIconWorkoutType.setImageResource(WorkoutHelper.getGoalSetupIconByType(mType));

        ImageButton btnMinus = (ImageButton) findViewById(R.id.icon_workout_countdown_minus);
        ImageButton btnPlus = (ImageButton) findViewById(R.id.icon_workout_countdown_plus);
        CountdownSecsBtnClickListener countdownSecsBtnClickListener = new CountdownSecsBtnClickListener();
        btnMinus.setOnClickListener(countdownSecsBtnClickListener);
        btnPlus.setOnClickListener(countdownSecsBtnClickListener);


        // A missing goal marks the workout as basic, which hides the goal row.
        mGoalInfo = WorkoutHelper.composeGoalInfoByIntent(mIntent);
        if(mGoalInfo == null)
            mIsFromBasic = true;
        if(mIsFromBasic)
            findViewById(R.id.layout_workout_countdown_goal).setVisibility(View.GONE);
        else
        {
            ImageView iconGoal = (ImageView) findViewById(R.id.icon_workout_countdown_goal);
            TextView textGoalTarget = (TextView) findViewById(R.id.text_workout_countdown_goal_target);
            TextView textGoalUnit = (TextView) findViewById(R.id.text_workout_countdown_goal_unit);
            textGoalUnit.setText(WorkoutHelper.findUnitStringByGoalUnit(mContext, mGoalInfo.getUnit(), mUnitTools));
            // Each unit case picks an icon and a target format. The unit label is shown for cases
            // 0 and 2 and hidden for the time-formatted cases 1 and 3; any other unit leaves the
            // views as laid out.
            switch (mGoalInfo.getUnit())
            {
                case 0:
                    iconGoal.setImageResource(R.drawable.asus_zenfit_workout_coutdown_icon_distance);
                    // The intent's floor flag is passed to getDistanceToShow, which controls how
                    // the distance target is formatted.
                    textGoalTarget.setText(mUnitTools.getDistanceToShow(mGoalInfo.getTarget(), mIntent.getBooleanExtra("WorkoutInfo_distance_need_floor",false)));
                    textGoalUnit.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    iconGoal.setImageResource(R.drawable.asus_zenfit_workout_coutdown_icon_duration);
                    textGoalTarget.setText(WorkoutHelper.parseTimeFormat(mGoalInfo.getTarget()));
                    textGoalUnit.setVisibility(View.GONE);
                    break;
                case 2:
                    iconGoal.setImageResource(R.drawable.asus_zenfit_workout_coutdown_icon_calories);
                    textGoalTarget.setText(String.valueOf(mGoalInfo.getTarget()));
                    textGoalUnit.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    iconGoal.setImageResource(R.drawable.asus_zenfit_workout_coutdown_icon_active_duration);
                    textGoalTarget.setText(WorkoutHelper.parseTimeFormat(mGoalInfo.getTarget()));
                    textGoalUnit.setVisibility(View.GONE);
                    break;
            }

        }

    }


    /**
     * startService keeps the service alive after this activity unbinds. The recorder is always
     * created as LOCATION, and the start button may later replace it with a STEP recorder.
     */
    private void startUpdateService()
    {
        Intent updateServiceIntent = new Intent(mContext, WorkoutUpdateService.class);
        if(mGoalInfo != null)
            updateServiceIntent.putExtras(WorkoutHelper.prepareGoalIntent(mGoalInfo, mGoalInfo.getId()));
        mContext.startService(updateServiceIntent);
        if(mBinder != null)
        {
            mBinder.initRecorder(mType, WorkoutUpdateService.RecorderType.LOCATION, mGoalInfo);
        }
    }

    private class CountdownSecsBtnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Ignores empty or non-digit text. For example, minus at 7 gives 6, minus at 0 stays
            // 0, and plus at 10 stays 10.
            if(TextUtils.isEmpty(mTextCountdownSecs.getText()) || !TextUtils.isDigitsOnly(mTextCountdownSecs.getText()))
                return;
            int countdownSecs = Integer.parseInt(mTextCountdownSecs.getText().toString());
            if(v.getId() == R.id.icon_workout_countdown_minus && countdownSecs>0)
                countdownSecs -= 1;
            else if(v.getId() == R.id.icon_workout_countdown_plus && countdownSecs < 10)
                countdownSecs += 1;
            mTextCountdownSecs.setText(String.valueOf(countdownSecs));
        }
    }

    private class StartBtnClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {

            // Set before anything else, so the finish() in onFinish does not make onDestroy stop
            // the service.
            mCountdownToRecording = true;
            mCountdownSecsAdjustLayout.setVisibility(View.GONE);
            mTextStartBtn.setVisibility(View.GONE);
            mTextStartCounting.setVisibility(View.VISIBLE);
            mTextRemainSecs.setVisibility(View.VISIBLE);
            mTextRemainSecs.setText(mTextCountdownSecs.getText());

            // Without GPS, types 2 and 3 fall back to step recording.
            if(mBinder!=null && mBinder.getRecorderType() == WorkoutUpdateService.RecorderType.LOCATION && !((WorkoutLocationRecorder) mBinder.getRecorder()).isGpsEnabled() && (mType == 2 || mType == 3))
            {
                // The old recorder is released before the step recorder is created with the same
                // type and goal, so only one recorder exists at a time.
                mBinder.releaseRecorder();
                mBinder.initRecorder(mType, WorkoutUpdateService.RecorderType.STEP, mGoalInfo);
            }

            // Removing the listener stops a second tap from starting a second timer.
            mBtnStartCountdown.setOnClickListener(null);

            if(TextUtils.isEmpty(mTextCountdownSecs.getText()) || !TextUtils.isDigitsOnly(mTextCountdownSecs.getText()))
                return;
            int countdownSecs = Integer.parseInt(mTextCountdownSecs.getText().toString());
            // Only a changed, in-range value is stored and pushed to the wearable. For example,
            // with 5 saved and 8 shown, 8 is written to both.
            if(countdownSecs!=mCountdownSecs && countdownSecs>=0 && countdownSecs<=10)
            {
                mCountdownSecs = countdownSecs;
                WorkoutSPHelper.setStartWorkoutCountdown(WorkoutCountdownActivity.this, mCountdownSecs);
                mWearDataLayerManager.setWorkoutCountdown(mCountdownSecs);
            }



            // The text is re-parsed: 5 gives a 5000 ms timer ticking every 500 ms. A value of 0
            // finishes at once.
            long countdownMilliSecs = Long.parseLong(mTextCountdownSecs.getText().toString()) * 1000;
            // The timer is a local that nothing keeps or cancels; it runs until onFinish even
            // after back is pressed.
            CountDownTimer countDownTimer = new CountDownTimer(countdownMilliSecs, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // The fraction is kept before rounding, so 4600 ms left shows 5.
                    mTextRemainSecs.setText(String.valueOf(Math.round(millisUntilFinished / 1000.0)));
                }

                @Override
                public void onFinish() {

                    // By this point back has already released the recorder and stopped the
                    // service, so opening the recording screen is skipped.
                    if(mForceCancelRecording)
                    {
                        Log.i(TAG, "CountDownTimer onFinish(), but user cancel recording by pressing back.");
                        return;
                    }

                    // Only the workout type is passed on; the goal was already handed to the
                    // service through initRecorder.
                    Intent startRecordingIntent = new Intent(mContext, WorkoutRecordingActivity.class);
                    startRecordingIntent.putExtra("workout_type", mType);
                    try {
                        Log.e(TAG, "startActivity(startRecordingIntent)");
                        startActivity(startRecordingIntent);
                        // Because mCountdownToRecording is true, the onDestroy triggered by this
                        // finish leaves the service running.
                        finish();
                    }
                    catch (Exception e)
                    {
                        Log.v(TAG, "Fail to start recording UI: "+e);
                    }
                    //Finish the workout main UI with the following broadcast.
                    try
                    {
                        Intent finishMainUIIntent = new Intent(INTENT_ACTION_WORKOUT_START_RECORDING);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(finishMainUIIntent);
                    }
                    catch (Exception e)
                    {
                        Log.v(TAG, "Fail to finish Workout main UI: "+e);
                    }
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * Built once in prepareActivityLayout and reused for every showing. The positive button opens
     * the system location settings; the negative button only lets the dialog dismiss.
     */
    private AlertDialog setupGpsDialog()
    {
        AlertDialog dialog = new AlertDialog.Builder(mContext, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
                .setTitle(R.string.workout_message_gps_warning_title)
                .setMessage(R.string.workout_message_gps_warning)
                .setPositiveButton(R.string.workout_btn_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button)
                    {
                        Intent GpsSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // NEW_TASK is set because the intent is launched from inside a dialog
                        // click callback.
                        GpsSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(GpsSettingIntent);
                    }
                })
                .setNegativeButton(R.string.workout_btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button)
                    {
                    }
                })
                .create();
        return dialog;
    }


    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName cName, IBinder binder) {
            mBinder = (WorkoutUpdateService.WorkoutUpdateBinder) binder;
            // If the service is idle, this screen starts it, registers the listener and reflects
            // the initial GPS state. If the service is busy, another workout is running: the flag
            // blocks teardown and the user is sent to the recording screen.
            if(!mBinder.isUpdating())
            {
                startUpdateService();
                mBinder.setRecordEventListener(new MyRecorderEventListener());
                if(mBinder.getRecorderType() == WorkoutUpdateService.RecorderType.LOCATION)
                {
                    WorkoutLocationRecorder recorder = (WorkoutLocationRecorder) mBinder.getRecorder();
                    if(recorder!=null && !recorder.isGpsEnabled())
                    {
                        // Passes the same level the listener uses when GPS reports disabled, so
                        // the view shows no fix before any state event arrives.
                        mViewCountdownGpsAccuracy.setLevelByAccuracy(-1.0F);
                    }
                }
            }
            else
            {
                mAnotherWorkoutTaskExist = true;
                Log.w(TAG, "onServiceConnected(), binder is already updating, do not init a new workout recorder.");
                startActivity(new Intent(mContext, WorkoutRecordingActivity.class));
                finish();
            }
        }

        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Only sensor state matters on this screen; location and step updates are ignored until
     * recording begins.
     */
    private class MyRecorderEventListener implements WorkoutRecorder.IRecordEventListener
    {

        @Override
        public void onLocationUpdated(Location location) {

        }

        @Override
        public void onStepUpdated(float step) {

        }

        @Override
        public void onSensorStateChanged(WorkoutRecorder.SensorEventType type, float value) {
            switch (type)
            {
                case GPS_STATE:
                {
                    // Only a value of exactly 1 counts as enabled; any other value is treated as
                    // disabled.
                    boolean isGpsEnabled = (int) value == 1;
                    if (!isGpsEnabled) {
                        mViewCountdownGpsAccuracy.setLevelByAccuracy(-1.0F);
                    }

                    // The first disabled report shows the dialog, and later disabled reports only
                    // update the view. An enabled report closes a visible dialog, and any dismiss
                    // failure is ignored.
                    if (!isGpsEnabled && !mHasGpsDialogShown ) {
                        mGpsWarningDialog.show();
                        mHasGpsDialogShown = true;
                    } else if (isGpsEnabled && mGpsWarningDialog.isShowing()) {
                        try {
                            mGpsWarningDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                    break;
                }
                case GPS_ACCURATE:
                {
                    // The accuracy value is forwarded unchanged for the view to map to a level.
                    mViewCountdownGpsAccuracy.setLevelByAccuracy(value);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar home button takes the same cancel path as the system back key.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // Set before the service is stopped, so a timer that is still pending skips its launch in
        // onFinish.
        mForceCancelRecording = true;
        stopRecordingService();
        super.onBackPressed();
    }
}
