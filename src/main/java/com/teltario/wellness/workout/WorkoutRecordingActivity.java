/*
 * Shows the live screen of a workout being recorded and drives it through a bound recording
 * service. onCreate builds the views and binds the service; once connected, the binder supplies
 * the recorder, a one-second timer refreshes duration, pace and calories, and recorder listener
 * callbacks refresh distance and the GPS indicator. A workout is either local or mirrored from a
 * remote device. For a remote workout the buttons only forward requests through the binder; for a
 * local one they pause, resume or stop the recorder directly and report the new state back.
 * Stopping a local workout goes through a save-or-discard dialog that either stores the workout
 * and opens its detail screen, or tears down the service and leaves.
 */
package com.teltario.wellness.workout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.WorkoutGoalInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.data.WorkoutRepository;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.workout.recorder.WorkoutLocationRecorder;
import com.teltario.wellness.workout.recorder.WorkoutRecorder;
import com.teltario.wellness.workout.recorder.WorkoutStepRecorder;
import com.teltario.wellness.workout.widget.TouchableScrollView;
import com.teltario.wellness.workout.widget.WorkoutGpsAccuracyView;
import com.teltario.wellness.workout.widget.WorkoutRecordingSlidingMenu;

public class WorkoutRecordingActivity extends Activity {

    private static final String TAG = WorkoutRecordingActivity.class.getSimpleName();

    private View mGpsStatusLayout;
    private WorkoutGpsAccuracyView mViewCountdownGpsAccuracy;
    private Intent mIntent;
    /**
     * Starts from the "workout_type" extra (default 2) and is replaced by the recorder's own type
     * in updateUiFromService; the value 7 switches pace to speed, changes the calorie formula and
     * moves calorie updates into the timer.
     */
    private int mType;
    private TextView mTextType;
    private TextView mTextDistance;
    private TextView mTextDistanceUnit;
    private TextView mTextGoal;
    private TextView mTextPaceTitle;
    private TextView mTextGoalTitle;
    private TextView mTextPace;
    private TextView mTextPaceUnit;
    private TextView mTextDuration;
    private TextView mTextCalories;
    private TextView mTextHeartrate;
    private Button mBtnStop;
    private Button mBtnStatus;
    /**
     * One listener serves both buttons and tells them apart by comparing the clicked view with the
     * button fields.
     */
    private ControlBtnClickListener mControlBtnClickListener = new ControlBtnClickListener();
    private WorkoutUpdateService.WorkoutUpdateBinder mBinder;
    private boolean mIsSupportHeartRate;
    /**
     * Set from the binder on connection and false until then; it decides whether buttons act on
     * the recorder or only forward requests, and where the timer reads distance.
     */
    private boolean mIsRemoteWorkout = false;
    /**
     * Owned by the service and taken from the binder; null before connection and after onDestroy,
     * which is why the timer and listeners check it first.
     */
    private WorkoutRecorder mRecorder;
    private long mLastRemoteDuration = -1L;
    private View mControlMenu;
    /**
     * Height and weight are re-read from preferences in every onStart; a weight of zero turns off
     * every calorie calculation below.
     */
    private float mUserHeight;
    private float mUserWeight;
    /**
     * Filled from the binder; when non-null the save path stores the workout together with this
     * goal.
     */
    private WorkoutGoalInfo mGoalInfo;
    private AlertDialog mGpsInaccuracyDialog;
    /**
     * Set only by the Continue button of the GPS warning, after which neither GPS callback shows
     * the warning again for this activity instance.
     */
    private boolean mHasGpsInaccuracyDialogShown = false;
    private TouchableScrollView mScrollview = null;
    private WorkoutHelper.WorkoutDistanceUnitTools mUnitTools;
    /**
     * Built lazily on first need and shared by the stop button and the remote stop request, so at
     * most one save dialog is shown.
     */
    private AlertDialog mSaveConfirmDialog = null;
    /**
     * Created while the activity is constructed on the main thread, so the timer runs on the UI
     * thread and may touch views.
     */
    private Handler mTimerHandler = new Handler();

    /**
     * Ticks once a second: it reposts itself first, then reads the recorder and refreshes the
     * screen; a null recorder returns before reposting, which ends the loop.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTimerHandler == null || mRecorder == null) {
                return;
            }
            mTimerHandler.postDelayed(this, 1000L);
            if (mRecorder.getState() == WorkoutRecorder.State.STARTED || mRecorder.getState() == WorkoutRecorder.State.PAUSED) {
                // The recorder duration is treated as seconds and turned into milliseconds for the
                // pace math, then divided back for display: 95 becomes 95000 ms and
                // parseTimeFormat(95).
                long time = mRecorder.getDuration() * 1000L;
                int distanceInM;
                if (mIsRemoteWorkout) {
                    distanceInM = (int) mRecorder.getRemoteDistanceInM();
                } else {
                    // Local recorders are cast to the distance interface; a recorder not
                    // implementing it would throw ClassCastException here.
                    WorkoutRecorder.IWorkoutRecorderWithDistance recorder = (WorkoutRecorder.IWorkoutRecorderWithDistance) mRecorder;
                    distanceInM = (int) recorder.getDistanceInM();
                }
                if (mIsRemoteWorkout) {
                    // Update UI only
                    mTextDistance.setText(getSpannableString(distanceInM));
                    if (null != mViewCountdownGpsAccuracy && null != mBinder) {
                        mViewCountdownGpsAccuracy.setLevelByAccuracy(mBinder.getLocationAccuracy());
                    }
                    // The recorder flags a state change made on the remote side; the flag is
                    // cleared after the button is redrawn so each change updates it once.
                    if (mRecorder.getNeedUpdateStateFromRemote()) {
                        updateBtnbyStatus(mRecorder.getState());
                        mRecorder.setNeedUpdateStateFromRemote(false);
                    }
                } else {
                    if (mRecorder.getNeedUpdateStateFromRemote()) {
                        updateBtnbyStatus(mRecorder.getState());
                        mRecorder.setNeedUpdateStateFromRemote(false);
                    }
                    // Stop was requested from the remote device: ask whether to save
                    if (mRecorder.getStopWorkoutFromRemote()) {
                        if (null == mSaveConfirmDialog) {
                            mSaveConfirmDialog = setupSaveConfirmDialog(WorkoutRecordingActivity.this);
                        }
                        if (!mSaveConfirmDialog.isShowing()) {
                            mSaveConfirmDialog.show();
                        }
                        // Clearing the request after showing the dialog keeps the next tick from
                        // reopening it.
                        mRecorder.setStopWorkoutFromRemote(false);
                    }
                }
                mTextDuration.setText(WorkoutHelper.parseTimeFormat(time / 1000L));
                // Pace and speed both come from metres and elapsed milliseconds in the current
                // unit; type 7 gets speed, every other type gets pace.
                if (mType == 7) {
                    mTextPace.setText(WellnessUtils.calculateSpeed(distanceInM, time, mUnitTools.getUnit()));
                } else {
                    mTextPace.setText(WellnessUtils.calculatePace(distanceInM, time, mUnitTools.getUnit()));
                }
                mTextPaceUnit.setText(mUnitTools.getMovingUnitStringId(mType));
                // For type 7 calories follow time and distance, so they are recomputed every tick;
                // other types update calories in updateTrackingContent on distance events.
                if (mType == 7 && mUserWeight != 0 && null != mTextCalories) {
                    int calories = (int) WorkoutHelper.CyclingCaloriesInKcal(time, distanceInM, mUserWeight);
                    mTextCalories.setText(String.valueOf(calories));
                }
            } else if (mRecorder.getState() == WorkoutRecorder.State.STOPPED) {
                // The repost at the top of run is already queued, so removeCallbacks cancels it
                // before leaving the screen; a stopped local workout keeps ticking without
                // updating anything.
                if (mIsRemoteWorkout) {
                    mTimerHandler.removeCallbacks(this);
                    stopWorkout();
                }
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate()");
        // Window features must be requested before content is added, hence before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_workout_recording);
        mIntent = new Intent(getIntent());
        mType = mIntent.getIntExtra("workout_type", 2);
        mUnitTools = new WorkoutHelper.WorkoutDistanceUnitTools(this);
        mIsSupportHeartRate = WorkoutHelper.isSupportHeartrateForWorkout();
        initLayout();
        // Binding is asynchronous; initLayout runs first so every view exists when
        // onServiceConnected touches them.
        bindService(new Intent(this, WorkoutUpdateService.class), this.connection, BIND_AUTO_CREATE);
    }

    private void initLayout() {
        mTextType = (TextView) findViewById(R.id.text_workout_recording_type);
        mTextGoalTitle = (TextView) findViewById(R.id.text_workout_recording_goal_title);
        mTextGoal = (TextView) findViewById(R.id.text_workout_recording_goal_value);
        mTextDistance = (TextView) findViewById(R.id.text_workout_recording_distance);
        mTextDistanceUnit = (TextView) findViewById(R.id.text_workout_recording_distance_unit);
        mTextDuration = (TextView) findViewById(R.id.text_workout_recording_duration);
        mTextPaceTitle = (TextView) findViewById(R.id.text_workout_recording_pace_title);
        mTextPace = (TextView) findViewById(R.id.text_workout_recording_pace);
        mTextPaceUnit = (TextView) findViewById(R.id.text_workout_recording_pace_unit);
        mTextCalories = (TextView) findViewById(R.id.text_workout_recording_calories);
        mTextHeartrate = (TextView) findViewById(R.id.text_workout_recording_heartrate);
        mGpsStatusLayout = findViewById(R.id.layout_workout_recording_gps);
        mViewCountdownGpsAccuracy =
            (WorkoutGpsAccuracyView) findViewById(R.id.view_workout_countdown_gps_accuracy);
        mViewCountdownGpsAccuracy.setTrackingType(2);
        mBtnStop = (Button) findViewById(R.id.btn_workout_recording_stop);
        mBtnStatus = (Button) findViewById(R.id.btn_workout_recording_status);
        mControlMenu = (View) findViewById(R.id.layout_workout_recording_control_menu);
        mControlMenu.setFocusable(true);

        mBtnStop.setOnClickListener(mControlBtnClickListener);
        mBtnStatus.setOnClickListener(mControlBtnClickListener);
        View layoutHeartRate =  findViewById(R.id.layout_workout_recording_heartrate);
        View underlineCalories = findViewById(R.id.line_workout_recording_below_calories);
        // Without heart-rate support the heart-rate row and the divider under calories are both
        // removed from the layout.
        if (!mIsSupportHeartRate) {
            layoutHeartRate.setVisibility(View.GONE);
            underlineCalories.setVisibility(View.GONE);
        }
        // Built once up front so the GPS callbacks can test isShowing without a null check.
        mGpsInaccuracyDialog = setupInaccuracyDialog();
        mScrollview = (TouchableScrollView) findViewById(R.id.layout_workout_recording_main_scrollview);
        WorkoutRecordingSlidingMenu slidingMenuContainer = (WorkoutRecordingSlidingMenu) findViewById(R.id.layout_workout_recording_main);
        // While the sliding control menu is open the scroll view ignores touches, so dragging the
        // menu does not scroll the content.
        slidingMenuContainer.setOnMenuStateChangeListener(new WorkoutRecordingSlidingMenu.OnMenuStateChangeListener() {
            @Override
            public void onMenuStateChange(boolean isOpen) {
                mScrollview.setTouchable(!isOpen);
            }
        });
    }

    /**
     * Sets the labels that depend only on goal, type and unit: goal row shown or hidden, type
     * name, distance unit, and the pace or speed title with its unit.
     */
    private void updateWorkoutContent(final WorkoutGoalInfo goalInfo) {
        Log.v(TAG, "updateGoalContent() type = " + mType);
        if (goalInfo != null) {
            mTextGoalTitle.setVisibility(View.VISIBLE);
            mTextGoal.setVisibility(View.VISIBLE);
            mTextGoal.setText(goalInfo.getName());
        } else {
            mTextGoalTitle.setVisibility(View.GONE);
            mTextGoal.setVisibility(View.GONE);
        }
        mTextType.setText(WorkoutHelper.getTypeStringIdByType(mType));
        mTextDistanceUnit.setText(mUnitTools.getDistanceUnitStringId());
        int paceTitle = (mType == 7)
            ? R.string.workout_detail_label_speed
            : R.string.workout_detail_label_pace;
        mTextPaceTitle.setText(paceTitle);
        mTextPaceUnit.setText(mUnitTools.getMovingUnitStringId(mType));
    }

    /**
     * Refreshes distance and, for types other than 7, calories, but only while the recorder is
     * started or paused; it is reached from recorder events and from updateUiFromService for local
     * workouts.
     */
    private void updateTrackingContent() {
        if (mRecorder != null &&
            (mRecorder.getState() == WorkoutRecorder.State.STARTED
            || mRecorder.getState() == WorkoutRecorder.State.PAUSED)) {
            WorkoutRecorder.IWorkoutRecorderWithDistance recorder = (WorkoutRecorder.IWorkoutRecorderWithDistance) mRecorder;
            int distanceInM = (int) recorder.getDistanceInM();
            Log.v(TAG, "Update distance = " + distanceInM);
            mTextDistance.setText(getSpannableString(distanceInM));
            mTextDistanceUnit.setText(mUnitTools.getDistanceUnitStringId());
            // do not update calories for cycling workout
            if (mType != 7 && mUserWeight > 0) {
                // Calories are floored to whole kilocalories before display, so 87.9 shows as 87.
                int calories = (int) Math.floor(
                        WellnessUtils.distanceInMToCaloriesInKcal(distanceInM, mUserWeight));
                mTextCalories.setText(String.valueOf(calories));
            }
        }
    }

    /**
     * Does nothing before the service is bound; any exception while reading from the binder or
     * recorder is logged and leaves the labels as they were.
     */
    private void updateUiFromService() {
        if (mBinder != null) {
            try {
                mGoalInfo = mBinder.getWorkoutGoalInfo();
                // The recorder's type replaces the launch extra, so labels follow what is actually
                // being recorded.
                mType = mRecorder.getWorkoutType();
                updateWorkoutContent(mGoalInfo);
                if (!mIsRemoteWorkout) {
                    updateTrackingContent();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to update Ui:" + e);
            }
        }
    }

    /**
     * STOPPED shows the same pause drawable as STARTED; only PAUSED shows the resume drawable, and
     * other states leave the button unchanged.
     */
    private void updateBtnbyStatus(WorkoutRecorder.State status) {
        Log.v(TAG, "updateUibyStatus() status = " + status.name());
        switch (status) {
            case STARTED:
            case STOPPED:
                mBtnStatus.setBackgroundResource(R.drawable.asus_zenfit_recording_btn_pause);
                break;
            case PAUSED:
                mBtnStatus.setBackgroundResource(R.drawable.asus_zenfit_recording_btn_resume);
                break;
            default:
                break;
        }
    }

    /**
     * Both buttons share one listener, which branches on the button constant passed as which.
     */
    private AlertDialog setupSaveConfirmDialog(Context context) {
        WorkoutSaveClickListener clickListener = new WorkoutSaveClickListener();
        final AlertDialog dialog = new AlertDialog.Builder(
            context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
            .setTitle(R.string.workout_message_record_save_confim_title)
            .setMessage(R.string.workout_message_record_save_confim)
            .setPositiveButton(R.string.workout_btn_recording_save, clickListener)
            .setNegativeButton(R.string.workout_btn_recording_discard, clickListener).create();
        return dialog;
    }

    /**
     * Continue only silences further warnings; Cancel stops the recorder, reports the state for a
     * local workout, and leaves the screen without a save prompt.
     */
    private AlertDialog setupInaccuracyDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(
            this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
            .setTitle(R.string.workout_message_gps_inaccuracy_warning_title)
            .setMessage(R.string.workout_message_gps_inaccuracy_warning)
            .setPositiveButton(
                R.string.workout_btn_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mHasGpsInaccuracyDialogShown = true;
                    }
                })
            .setNegativeButton(R.string.workout_btn_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mRecorder != null) {
                        mRecorder.stop();
                        if (!mIsRemoteWorkout && mBinder != null) {
                            mBinder.updateLocalWorkoutStateToWear();
                        }
                    }
                    stopWorkout();
                }

            })
            .create();
        return dialog;
    }

    /**
     * Clearing the recorder's listener stops location, step and sensor callbacks from reaching
     * this activity once it is going away.
     */
    private void releaseListeners() {
        if (mRecorder != null) {
            mRecorder.cleanRecordEventListener();
        }
    }

    private class ControlBtnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Log.v(TAG, "onClick id = " + v.getId() + ", v =" + v.toString());
            if (v.equals(mBtnStop)) {
                Log.v(TAG, "Stop button onClick()");

                // A remote stop forwards the value 2 through the binder and leaves at once with no
                // save prompt; a local stop asks save or discard first.
                if (mIsRemoteWorkout) {
                    if (mBinder != null) {
                        mBinder.updateRemoteWorkoutStateFromLocal(2);
                    }
                    stopWorkout();
                } else {
                    if (null == mSaveConfirmDialog) {
                        mSaveConfirmDialog = setupSaveConfirmDialog(WorkoutRecordingActivity.this);
                    }
                    if (!mSaveConfirmDialog.isShowing()) {
                        mSaveConfirmDialog.show();
                    }
                }
            } else if (v.equals(mBtnStatus)) {
                // pause or resume record
                if (mRecorder == null) {
                    return;
                }
                WorkoutRecorder.State status = mRecorder.getState();
                Log.v(TAG, "Status button onClick(): status = " + status.name());
                // PAUSED resumes and STARTED pauses. Remote workouts only send 0 or 1 through the
                // binder and let the timer redraw the button when the remote change comes back;
                // local ones change the recorder, redraw the button at once and then report the
                // new state.
                if (status == WorkoutRecorder.State.PAUSED) {
                    if (mIsRemoteWorkout) {
                        if (mBinder != null) {
                            mBinder.updateRemoteWorkoutStateFromLocal(0);
                        }
                    } else {
                        mRecorder.start();
                        updateBtnbyStatus(WorkoutRecorder.State.STARTED);
                        if (mBinder != null) {
                            mBinder.updateLocalWorkoutStateToWear();
                        }
                    }
                } else if (status == WorkoutRecorder.State.STARTED) {
                    if (mIsRemoteWorkout) {
                        if (mBinder != null) {
                            mBinder.updateRemoteWorkoutStateFromLocal(1);
                        }
                    } else {
                        mRecorder.pause();
                        updateBtnbyStatus(WorkoutRecorder.State.PAUSED);
                        if (mBinder != null) {
                            mBinder.updateLocalWorkoutStateToWear();
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered only for local workouts in onServiceConnected; each callback runs UI updates, so
     * it depends on the recorder delivering events where views may be touched.
     */
    private class MyRecordEventListener implements WorkoutRecorder.IRecordEventListener {
        @Override
        public void onLocationUpdated(Location location) {
            // Update UI only
            if (mRecorder != null) {
                updateTrackingContent();
            }
        }

        @Override
        public void onStepUpdated(float distance) {
            if (mRecorder != null) {
                updateTrackingContent();
            }
        }

        @Override
        public void onSensorStateChanged(final WorkoutRecorder.SensorEventType sensorType, float value) {
            switch(sensorType) {
            case GPS_STATE:
                // GPS turned off drops the indicator to the -1 accuracy level and raises the
                // warning, unless the user already chose Continue.
                if ((int) value == WorkoutRecorder.SENSOR_EVENT_GPS_OFF) {
                    mViewCountdownGpsAccuracy.setLevelByAccuracy(-1.0F);
                    if (!mHasGpsInaccuracyDialogShown && !mGpsInaccuracyDialog.isShowing()) {
                        mGpsInaccuracyDialog.show();
                    }
                }
                break;
            case GPS_ACCURATE:
                mViewCountdownGpsAccuracy.setLevelByAccuracy(value);
                // An accuracy value of 36 or more raises the warning; below that an open warning
                // is dismissed. For example 40 shows it and 12 closes it.
                if (value >= 36.0F) {
                    if (!mHasGpsInaccuracyDialogShown && !mGpsInaccuracyDialog.isShowing()) {
                        mGpsInaccuracyDialog.show();
                    }
                } else {
                    if (mGpsInaccuracyDialog.isShowing()) {
                        try {
                            mGpsInaccuracyDialog.dismiss();
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to dismiss the GPS inaccuracy dialog.");
                        }
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Either button first stops the recorder and reports the state, so saving and discarding both
     * end the recording.
     */
    private class WorkoutSaveClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mRecorder != null) {
                mRecorder.stop();
                if (mBinder != null) {
                    mBinder.updateLocalWorkoutStateToWear();
                }
            }
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Log.v(TAG, "Position button clicked");
                Context context = WorkoutRecordingActivity.this;
                // The workout info is taken after stop so it covers the whole recording.
                WorkoutInfo workoutInfo = mRecorder.saveWorkoutInfo();
                int cal = 0;
                float params = 0;
                if (mUserWeight > 0) {
                    if (mType != 7) {
                        params = WellnessUtils.distanceInMToCaloriesInKcal(
                                workoutInfo.getDistance(), mUserWeight);
                    } else {
                        params = (float) WorkoutHelper.CyclingCaloriesInKcal(
                                workoutInfo.getDuration().getLength(),
                                workoutInfo.getDistance(),
                                mUserWeight);
                    }
                    // The stored calories are floor(params × 10): params 123.46 gives 1234, while
                    // the detail screen below receives (int) params, here 123.
                    cal = (int) Math.floor(params * 10);
                }
                workoutInfo.setCalories(cal);
                workoutInfo.dumpWorkoutInfo();

                // The repository call differs only in whether the goal is stored with the workout.
                WorkoutRepository repo = FitnessRepositories.getWorkoutRepository();
                if (mGoalInfo != null) {
                    repo.setWorkoutInfoWithGoal(
                            context,
                            WellnessUtils.getZenfoneId(context),
                            workoutInfo,
                            mGoalInfo);
                } else {
                    repo.setWorkoutInfo(
                            context,
                            WellnessUtils.getZenfoneId(context),
                            workoutInfo);
                }

                try {
                    // finish only schedules the close, so the rest of this method still runs and
                    // can start the detail screen.
                    WorkoutRecordingActivity.this.finish();
                } catch (Exception e) {
                    Log.e(TAG, "Fail to finish activity WorkoutRecordingActivity: " + e);
                }

                // A second info object is taken for the detail screen and given the unscaled
                // calorie value.
                workoutInfo = mRecorder.saveWorkoutInfo();
                workoutInfo.setCalories((int) params);
                WorkoutBaseFragment.startDetailActivityByWorkoutInfo(
                    WorkoutRecordingActivity.this, workoutInfo);
                // The service is released here instead of through stopWorkout, so the detail
                // screen for this workout stays on top.
                stopRecordingService();
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                Log.v(TAG, "Negative button clicked");
                stopWorkout();
            }
        }
    }

    /**
     * Leaves the recording: releases the service, opens WorkoutDetailActivity with the current
     * device's capability under "support_workout_types", then finishes this activity.
     */
    private void stopWorkout() {
        stopRecordingService();
        DeviceInfo curDevice = DeviceManager.getCurrentDeviceInfo();
        Intent startMainUiIntent =
            new Intent(WorkoutRecordingActivity.this, WorkoutDetailActivity.class);
        startMainUiIntent.putExtra("support_workout_types", curDevice.getCapability());
        // With CLEAR_TOP an existing WorkoutDetailActivity in the task is brought forward and the
        // activities above it are removed.
        startMainUiIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMainUiIntent);
        try {
            WorkoutRecordingActivity.this.finish();
        } catch (Exception e) {
            Log.e(TAG, "Fail to finish activity WorkoutRecordingActivity: " + e);
        }
    }

    /**
     * Order matters: the listener is cleared before the binder releases the recorder, and the
     * service is unbound before being stopped so it can be destroyed with no clients left.
     */
    private void stopRecordingService() {
        releaseListeners();
        if (mBinder != null) {
            mBinder.releaseRecorder();
        }
        unbindService(this.connection);
        stopService(new Intent(this, WorkoutUpdateService.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read before the service connects on first launch, because onStart runs before the
        // asynchronous onServiceConnected, so the step recorder receives the height.
        mUserWeight = WorkoutSPHelper.getUserWeight(this);
        mUserHeight = WorkoutSPHelper.getUserHeight(this);
        // On first start the binder is still null and this does nothing; on later returns it
        // refreshes labels from the running service.
        updateUiFromService();
        // The unit setting is re-read so the timer's next tick formats with the current choice.
        mUnitTools.recheckUnit(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped first so no tick runs against a destroyed screen.
        if (mTimerHandler != null) {
            mTimerHandler.removeCallbacks(timerRunnable);
        }
        if (!mIsRemoteWorkout) {
            releaseListeners();
        }
        mSaveConfirmDialog = null;
        // Nulling the recorder makes any remaining listener or timer callback return early.
        mRecorder = null;
        try {
            // stopRecordingService may have unbound already, and unbinding a connection that is
            // not bound throws, so the error is only logged.
            unbindService(this.connection);
        } catch (Exception e) {
            Log.e(TAG, "Fail to unbind recording service : " + e);
        }
        super.onDestroy();
    }

    /**
     * Everything that needs the recorder starts here; until this runs the binder, recorder and
     * remote flag keep their initial values.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (WorkoutUpdateService.WorkoutUpdateBinder) service;
            mIsRemoteWorkout = mBinder.getIsRemoteDeviceWorkout();
            // If the service is not updating, nothing is set up: no listener, no timer, and the
            // recorder stays null.
            if (mBinder.isUpdating()) {
                if (mIsRemoteWorkout) {
                    Log.i(TAG, "onServiceConnected(), the workout is from remote device, do not setRecordEventListener.");
                } else {
                    mBinder.setRecordEventListener(new MyRecordEventListener());
                }

                mRecorder = mBinder.getRecorder();
                // A new recording starts when the service has none or the existing one is stopped.
                if (mRecorder == null || mRecorder.getState() == WorkoutRecorder.State.STOPPED) {
                    mBinder.startRecord();
                }

                // A step recorder gets the user height as an int and the GPS row is hidden; a
                // location recorder shows the GPS row and drops the indicator to the -1 level if
                // GPS is off.
                if (mBinder.getRecorderType() == WorkoutUpdateService.RecorderType.STEP) {
                    ((WorkoutStepRecorder) mRecorder)
                        .setProfileHeight((int) (mUserHeight));
                    mGpsStatusLayout.setVisibility(View.GONE);
                } else if (mBinder.getRecorderType() == WorkoutUpdateService.RecorderType.LOCATION) {
                    mGpsStatusLayout.setVisibility(View.VISIBLE);
                    if (!((WorkoutLocationRecorder) mRecorder).isGpsEnabled()) {
                        mViewCountdownGpsAccuracy.setLevelByAccuracy(-1.0F);
                    }
                }
                // Removing before posting keeps a repeated connection from running two timers at
                // once.
                mTimerHandler.removeCallbacks(timerRunnable);
                mTimerHandler.postDelayed(timerRunnable, 1000L);
                // The button and labels are drawn once now instead of waiting for the first tick.
                updateBtnbyStatus(mRecorder.getState());
                updateUiFromService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Do nothing
        }
    };

    /**
     * Builds the distance text and styles its two characters ending at position with a 70 dp light
     * typeface.
     */
    private SpannableString getSpannableString(int distanceInM) {
        // position is the length of the shown distance, so the spans cover its two decimals:
        // 12345 m ("12.34") gives 3..5, 250 m ("0.25") gives 2..4, in miles as in km.
        int position = mUnitTools.getDistanceToShow(distanceInM, true).length();
        // Short texts are treated as length 4, so lengths 2, 3 and 4 all style the characters at 2
        // and 3.
        if (position <= 3) {
            position = 4;
        }
        SpannableString msp = new SpannableString(mUnitTools.getDistanceToShow(distanceInM, true));
        msp.setSpan(new AbsoluteSizeSpan(70, true), position - 2, position,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The size span is exclusive at both ends, and the typeface span is inclusive at its end
        // so text typed after it would take the typeface; neither matters since the text is not
        // edited.
        msp.setSpan(new TypefaceSpan("sans-serif-light"), position - 2, position,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return msp;
    }
}
