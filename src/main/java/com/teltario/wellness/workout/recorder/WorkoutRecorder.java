/*
 * Holds the state machine and timing shared by the location and step recorders. start, pause and
 * stop move between STOPPED, STARTED and PAUSED. Along the way they record a start timestamp, the
 * time of the last pause or stop, and the total time spent paused, and they call the subclass's
 * saveCurrentInfo on pause and stop. The remote variants only store the values from the watch,
 * change the state and raise a flag for the caller to act on. They set no timestamps and save no
 * data.
 */
package com.teltario.wellness.workout.recorder;

import android.content.Context;
import android.location.Location;

import com.teltario.wellness.data.WorkoutInfo;

import java.util.Calendar;

public abstract class WorkoutRecorder {
    private static final String TAG = WorkoutRecorder.class.getSimpleName();
    public static final int SENSOR_EVENT_GPS_OFF = 0;
    public static final int SENSOR_EVENT_GPS_ON = 1;

    public static enum SensorEventType {
        GPS_STATE,
        GPS_ACCURATE
    }

    public static enum State {
        STARTED,
        PAUSED,
        STOPPED
    }

    public interface IWorkoutRecorderWithDistance {
        float getDistanceInM();
    }

    public interface IRecordEventListener {
        void onLocationUpdated(Location location);
        void onStepUpdated(float value);
        void onSensorStateChanged(WorkoutRecorder.SensorEventType type, float value);
    }

    /**
     * Static, so one lock is shared by every recorder instance of every subclass.
     */
    protected static Object sLock = new Object();
    protected Context mContext;
    protected int mWorkoutType;
    protected IRecordEventListener mRecordEventListener;
    protected State mState = State.STOPPED;

    protected long mStartTime = 0;
    /**
     * Total milliseconds spent paused, added to on each resume.
     */
    protected long mPauseTime= 0;
    /**
     * Time of the most recent pause, or the stop time if the recorder was running when stopped.
     * Subclasses use it as the end of the workout.
     */
    protected long mStartPauseTime = 0;
    protected boolean mIsFromRemote = false; // is updating from watch?
    protected long mRemoteLastTimeStamp = 0;
    protected long mRemoteDurationInSec = 0;
    protected long mRemoteDistanceInM = 0;
    protected boolean mNeedUpdateStateFromRemote = false;
    protected boolean mStopWorkoutFromRemote = false;
    private long mDuration = 0;

    public WorkoutRecorder(int nWorkoutType) {
        mWorkoutType = nWorkoutType;
    }

    public int getWorkoutType() {
        return mWorkoutType;
    }
    public State getState(){ return mState; }
    public long getStartTime(){ return mStartTime; }
    public long getPauseTime(){ return mPauseTime; }
    public long getStartPauseTime(){ return mStartPauseTime; }
    public boolean getIsFromRemote(){ return mIsFromRemote;}
    public void setIsFromRemote(boolean isFromRemote){ mIsFromRemote = isFromRemote;}
    public long getRemoteLastTimeStamp(){ return mRemoteLastTimeStamp;}
    public long getRemoteTotalDuration(){ return mRemoteDurationInSec;}
    public void setRemoteDistanceInM(long distanceInM){ mRemoteDistanceInM = distanceInM;}
    public long getRemoteDistanceInM(){ return mRemoteDistanceInM;}

    // for update when the value is from watch but state of phone sensor arranged
    public void setNeedUpdateStateFromRemote(boolean needUpdateState){ this.mNeedUpdateStateFromRemote = needUpdateState;}
    public boolean getNeedUpdateStateFromRemote(){ return this.mNeedUpdateStateFromRemote;}

    // normally, pause workout from remote then recorder only update its state
    // only while user decides to stop workout from remote, then remote send stopworkout command to phone
    public void setStopWorkoutFromRemote(boolean stopWorkoutFromRemote){ mStopWorkoutFromRemote = stopWorkoutFromRemote;}
    public boolean getStopWorkoutFromRemote(){ return mStopWorkoutFromRemote;}

    /**
     * From STOPPED this sets a new start time. From PAUSED it adds the paused span instead: a
     * pause at 10,000 ms and a resume at 13,000 ms adds 3,000 to mPauseTime. Calling it while
     * already STARTED changes nothing.
     */
    public void start() {
        if(mState == State.STOPPED) {
            //start
            Calendar calendar = Calendar.getInstance();
            mStartTime = calendar.getTimeInMillis();
        }else if(mState == State.PAUSED){
            //resume
            Calendar calendar = Calendar.getInstance();
            mPauseTime += calendar.getTimeInMillis() - mStartPauseTime;
        }
        mState = State.STARTED;
    }

    /**
     * The flag is raised only when the state actually changes, so repeated remote starts are
     * ignored after the first.
     */
    public void remoteStart(long timeStamp, long totalDuration) {
        mRemoteLastTimeStamp = timeStamp;
        mRemoteDurationInSec = totalDuration;
        //if remote state isn't same as recorder state then update its state.
        if(mState != State.STARTED){
            mState = State.STARTED;
            mNeedUpdateStateFromRemote = true;
        }
    }

    /**
     * Has no effect unless STARTED, so a second pause does not move the pause timestamp.
     */
    public void pause() {
        if(mState == State.STARTED) {
            mState = State.PAUSED;
            Calendar calendar = Calendar.getInstance();
            mStartPauseTime = calendar.getTimeInMillis();
            saveCurrentInfo(true);
        }
    }

    public void remotePause(long timeStamp, long totalDuration) {
        mRemoteLastTimeStamp = timeStamp;
        mRemoteDurationInSec = totalDuration;
        //if remote state isn't same as recorder state then update its state
        if(mState != State.PAUSED) {
            mState = State.PAUSED;
            mNeedUpdateStateFromRemote = true;
        }
    }

    /**
     * When stopping from PAUSED, the pause time is kept as the end, so the paused tail is not
     * counted. saveCurrentInfo runs even if the recorder is already stopped.
     */
    public void stop() {
        if(mState == State.STARTED) {
            Calendar calendar = Calendar.getInstance();
            mStartPauseTime = calendar.getTimeInMillis();
        }
        mState = State.STOPPED;
        saveCurrentInfo(false);
    }

    /**
     * Only the state changes here. Timestamps and saveCurrentInfo are left to whoever handles
     * mNeedUpdateStateFromRemote.
     */
    public void remoteStop(long timeStamp,long totalDuration) {
        mRemoteDurationInSec = totalDuration;
        mRemoteLastTimeStamp = timeStamp;
        //Only invoke stop workout while remote arranged this process
        if(mState != State.STOPPED){
            mState = State.STOPPED;
            mNeedUpdateStateFromRemote = true;
        }
    }

    public void setRecordEventListener(IRecordEventListener listener) {
        synchronized(sLock) {
            mRecordEventListener = listener;
        }
    }

    public void cleanRecordEventListener() {
        synchronized(sLock) {
            mRecordEventListener = null;
        }
    }

    protected abstract void initUpdate();
    protected abstract void saveCurrentInfo(boolean isPause);
    public abstract WorkoutInfo saveWorkoutInfo();
    public abstract void release();

    public void setDuration(long duration){
        mDuration = duration;
    }

    public long getDuration(){
        return mDuration;
    }

}
