/*
 * Accumulates steps and active time for one workout from a cumulative step-counter reading, driven
 * by a start, pause and stop state machine, and saves the totals through WorkoutRepository on
 * stop. Record() moves its baseline to every sample but adds step and time deltas only while
 * STARTED, so paused intervals are excluded. stop() resets the totals but keeps the baseline.
 */
package com.teltario.wellness.devicemgr.mobile;

import android.content.Context;

import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.data.WorkoutRepository;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

public class WorkoutRecorder {

    private static final String TAG = WorkoutRecorder.class.getSimpleName();

    private static WorkoutRecorder sInstance = null;

    private Context mContext;

    private State mState = State.STOPPED;
    private int mSteps = 0;
    private long mDuration = 0;
    private long mStartTime = 0;

    private int mLastStepCounter = 0;
    private int mLastSteps = 0;
    private long mLastEndTime = 0;
    private long mLastDuration = 0;

    public enum State {
        STARTED,
        PAUSED,
        STOPPED,
    }

    private WorkoutRecorder() {

    }

    private WorkoutRecorder(Context context) {
        mContext = context;
    }

    public static WorkoutRecorder create(Context context) {
        // The first caller's context is kept; contexts passed on later calls are ignored.
        if (sInstance == null) {
            sInstance = new WorkoutRecorder(context);
        }
        return sInstance;
    }

    public void start() {
        Log.d(TAG, "start");
        mState = State.STARTED;
        // A resume after pause keeps the original start time.
        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }
    }

    public void pause() {
        Log.d(TAG, "pause");
        if (mState == State.STARTED) {
            mState = State.PAUSED;
        }
    }

    public void stop() {
        Log.d(TAG, "stop");
        // End time is start plus accumulated active time, not the wall-clock time of stop().
        DurationInfo di = new DurationInfo(mStartTime, mStartTime + mDuration);
        WorkoutInfo wi = new WorkoutInfo(di, mSteps, 3, 0);
        WorkoutRepository mWorkoutRepository = FitnessRepositories.getWorkoutRepository();
        mWorkoutRepository.setWorkoutInfo(mContext, WellnessUtils.getZenfoneId(mContext), wi);
        mState = State.STOPPED;
        mStartTime = 0;
        mSteps = 0;
        mDuration = 0;
        mLastSteps = 0;
        mLastDuration = 0;
    }

    public void Record(float stepCount) {
        long timestamp = System.currentTimeMillis();

        if (mLastStepCounter == 0) {
            mLastStepCounter = (int) stepCount;
        }

        if (mLastEndTime == 0) {
            mLastEndTime = timestamp;
        }

        if (mState == State.STARTED) {
            // Example: readings 1000, then 1030 five seconds later, give 30 steps and 5000 ms; a
            // paused rise to 1100 adds nothing, and 1110 after resuming gives 40.
            mSteps = (int) (stepCount - mLastStepCounter) + mLastSteps;
            mDuration = (timestamp - mLastEndTime) + mLastDuration;
        }

        // counter data for next run;
        mLastStepCounter = (int) stepCount;
        mLastSteps = mSteps;
        mLastEndTime = timestamp;
        mLastDuration = mDuration;

        Log.d(TAG, "START: " + mStartTime + ", END: " + mDuration + ", STEPS: " + mSteps);
    }
}
