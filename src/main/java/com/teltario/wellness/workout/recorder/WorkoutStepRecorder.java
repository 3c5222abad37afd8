/*
 * Counts steps taken during a workout from the device's step-counter sensor and turns them into a
 * distance, as a process-wide single instance. The sensor listener sends each cumulative reading
 * to Record. Record adds the increase since the previous reading to the workout total only while
 * the base state is STARTED, and keeps moving its baseline in every state. saveWorkoutInfo reports
 * the steps, the distance from the profile height, and the base class's times, without any
 * location list.
 */
package com.teltario.wellness.workout.recorder;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

public class WorkoutStepRecorder extends WorkoutRecorder implements WorkoutRecorder.IWorkoutRecorderWithDistance{
    private static final String TAG = WorkoutStepRecorder.class.getSimpleName();

    // sampling period in micro seconds
    private static final int STEP_SAMPLING_PERIODS_US = 1*1000*1000;

    private Sensor mStepCounterSensor;
    private SensorManager mSensorManager;

    private int mSteps = 0;
    private int mLastStepCounter = 0;
    private int mLastSteps = 0;
    private static WorkoutStepRecorder sInstance = null;
    private int mHeight = 0;

    /**
     * Android's step counter reports the total steps since boot, not steps per event, so Record
     * works from differences between readings.
     */
    private final SensorEventListener mStepListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            Log.d(TAG, "onSensorChanged: " + event.sensor.getType());
            if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
                Log.d(TAG, "STEP_COUNTER: " + event.values[0]);
                Record(event.values[0]);
            }
        }
    };

    private WorkoutStepRecorder(Context context, int workoutType) {
        super(workoutType);
        this.mContext = context;
        initUpdate();
    }

    /**
     * An existing instance is returned unchanged, and the workout type passed later is ignored
     * until release.
     */
    public static WorkoutStepRecorder create(Context context, int workoutType){
        if(sInstance == null) {
            sInstance = new WorkoutStepRecorder(context, workoutType);
        }
        return sInstance;
    }

    /**
     * The first reading only sets the baseline, so steps since boot are not counted. The baseline
     * then moves with every reading, so steps taken while paused are dropped. For example, with a
     * baseline of 1,000, a reading of 1,030 while STARTED and 50 earlier steps, the total becomes
     * 80. A later reading of 1,100 while PAUSED leaves it at 80 and moves the baseline to 1,100.
     */
    private void Record(float steps) {
        long now = System.currentTimeMillis();
        if (mLastStepCounter == 0) {
            mLastStepCounter = (int) steps;
        }
        if(mState == State.STARTED) {
            int stepsSinceReboot = (int) (steps - mLastStepCounter);
            mSteps = stepsSinceReboot + mLastSteps;
        }
        mLastStepCounter = (int) steps;
        mLastSteps = mSteps;
        if (mRecordEventListener != null) {
            mRecordEventListener.onStepUpdated(mSteps);
        }

        Log.d(TAG, "STEPS: " + mSteps);
    }

    protected void initUpdate(){
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mStepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

        // getDefaultSensor returns null when the device has no step counter. The registration
        // result is then false and is only logged, so no steps are ever recorded.
        boolean supportCountStep = mSensorManager.registerListener(
                mStepListener,
                mStepCounterSensor,
                STEP_SAMPLING_PERIODS_US);

        Log.d(TAG, "STEP_COUNT: "+supportCountStep+", Step-Counter Sensor = "+mStepCounterSensor);
    }

    protected void saveCurrentInfo(boolean isPause) {
        //do nothing
    }

    public WorkoutInfo saveWorkoutInfo(){
        DurationInfo durationInfo = new DurationInfo(mStartTime, mStartPauseTime - mPauseTime);
        WorkoutInfo workoutInfo = new WorkoutInfo(durationInfo, mSteps, mWorkoutType, (int) getDistanceInM(), 0, 0, null);
        return workoutInfo;
    }

    /**
     * Runs under the shared lock. The sensor manager is cleared only after it has been used to
     * unregister the listener.
     */
    public void release(){
        synchronized (sLock) {
            sInstance = null;
            mState = State.STOPPED;
            mStartTime = 0;
            mSteps = 0;
            mLastStepCounter = 0;
            mLastSteps = 0;
            stopStepUpdate();
            mSensorManager = null;
            mStepCounterSensor = null;
        }
    }

    private void stopStepUpdate() {
        Log.v(TAG, "stopUpdate()");
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mStepListener, mStepCounterSensor);
        }
    }

    public void setProfileHeight(int height) {
        mHeight = height;
    }

    @Override
    public float getDistanceInM() {
        float distance;
        if (mWorkoutType == 2) {
            distance = WellnessUtils.stepsToDistanceInM(mSteps, mHeight, 1);
        } else if (mWorkoutType == 3) {
            distance = WellnessUtils.stepsToDistanceInM(mSteps, mHeight, 2);

        } else {
            distance = WellnessUtils.stepsToDistanceInM(mSteps, mHeight, 0);
        }
        return distance;
    }
}
