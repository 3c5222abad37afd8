/*
 * Synchronizes locally stored wellness records with Google Fit in both directions: each time
 * window is first pulled from the cloud through DataPuller, then locally flagged activity,
 * workout, sleep, heart-rate and goal records are pushed through FitnessDataManager and marked as
 * uploaded. regularSync covers a short recent window at most once per eight hours. An instance's
 * fullSync walks backward in overlapping 20-day windows down to a fixed 2014 floor, saving its
 * position in preferences so a later run can resume. Both paths serialize on one static lock, and
 * cancellation reaches the static sync code through a CancelChecker that reads the instance flag.
 */
package com.teltario.wellness.gfit;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;

import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.data.WorkoutGoalInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.database.ActivityGoalTable;
import com.teltario.wellness.database.BodyConditionsTable;
import com.teltario.wellness.database.DeviceInfoTable;
import com.teltario.wellness.database.ExerciseTable;
import com.teltario.wellness.database.SleepInfoTable;
import com.teltario.wellness.database.WorkoutGoalTable;
import com.teltario.wellness.utils.Log;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncHelper {
    
    private static final String TAG = SyncHelper.class.getSimpleName();
    
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;
    /**
     * Consecutive full-sync windows share this much time, because each next window ends OVERLAY
     * after the previous window's start.
     */
    private static final long OVERLAY = 12 * HOUR;
    /**
     * Length of one full-sync window: 20 days, or 1,728,000,000 ms.
     */
    private static final long SPAN = 20 * DAY;
    private static final long TIMESTAMP_2014_11 = 1414800000000L; // November 2014 in UTC
    
    /**
     * Receives progress after each full-sync window that finishes without a cancel; maxProgress is
     * getSpanCount's value for the starting timestamp.
     */
    public interface Listener {
        public void onProgressUpdate(int currentProgress, int maxProgress);
    }
    
    private Context mContext = null;
    private Listener mListener = null;
    /**
     * Per-instance cancel flag, set by cancelFullSync and reset at the start of each fullSync;
     * read through the synchronized isCanceled.
     */
    private boolean mIsCanceled = false;
    
    /**
     * Lets static sync code poll for cancellation; a null checker means the work cannot be
     * canceled, as checkCanceled shows.
     */
    interface CancelChecker {
        boolean isCanceled();
    }
    
    /**
     * Bridges this instance's cancel state into the static doSync and push calls, so fullSync can
     * stop between windows and between data categories.
     */
    private CancelChecker mCancelChecker = new CancelChecker() {
        @Override
        public boolean isCanceled() {            
            return SyncHelper.this.isCanceled();
        }        
    };
    
    /**
     * Estimates the number of windows back to the 2014 floor for progress reporting: whole spans
     * plus one, then an extra allowance for the overlap. For 100 days elapsed, 100 / 20 + 1 = 6,
     * then 6 * 12h / 20d is 0 in long division, plus 1 gives 7. Zero or negative elapsed time
     * gives 0.
     */
    private static int getSpanCount(long currentTime) {
        int count = 0;
        long totalMilliseconds = currentTime - TIMESTAMP_2014_11;
        if (totalMilliseconds > 0) {
            count = (int)(totalMilliseconds / SPAN) + 1;
            count += (int)(count * OVERLAY / SPAN) + 1;
        }
        return count;
    }
    
    /**
     * Static, so regular and full syncs from any caller or SyncHelper instance in this process
     * never run their sync work at the same time.
     */
    private static final Object mSyncLocker = new Object();
    
    /**
     * The result only tells whether ClientManager handed back a non-null instance.
     */
    private static boolean checkClientConnecting(Context context) {
        GoogleApiClient client = ClientManager.getClientInstance(context); // can't ensure the return instance is connecting
        if (client != null) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Runs an incremental sync whose window reaches back from the stored last sync time, or from
     * the sign-in time on a first run, and only when at least eight hours have passed. For a last
     * sync at 10:00 and now 20:00 the same day, 10 hours pass the check and the window runs from
     * 10:00 three days earlier up to 20:00.
     */
    public static void regularSync(Context context) {
        if (checkClientConnecting(context) == true) {
            long lastSyncTime = Preference.readLong(context, "lastSyncTime", -1);
            if (lastSyncTime <= 0) {
                lastSyncTime = Preference.readLong(context, "sign_in_time", -1);
                if (lastSyncTime <= 0) {
                    Log.w(TAG, "[regularSync], can't get last sync time or sign in time");
                    return;
                }
            }            
            
            long currentTime = System.currentTimeMillis();
            if ((currentTime - lastSyncTime) < 8 * HOUR) {
                Log.d(TAG, "[regularSync], from last sync is not large than 8 hours");
                return;
            }
            
            // start from 3 days ago
            lastSyncTime = lastSyncTime - 3 * DAY;
            Log.d(TAG, "[regularSync], start from " + lastSyncTime + " to " + currentTime);
            synchronized(mSyncLocker) { // critical session
                Log.v(TAG, "[regularSync], in critical section.");
                // No device map or checker is passed, so doSync queries devices itself and this
                // sync cannot be canceled.
                doSync(context, lastSyncTime, currentTime);
                // The new last sync time is written inside the lock and only after doSync returns,
                // so an exception from doSync leaves the old value and the next call covers the
                // window again.
                Preference.writeLong(context, "lastSyncTime", currentTime);
                Log.v(TAG, "[regularSync], leave critical section.");
            }
            Log.d(TAG, "[regularSync], finish. time cost: " + (System.currentTimeMillis() - currentTime));
        } else {
            Log.d(TAG, "[regularSync], can't get available client");
        }
    }
    
    public SyncHelper(Context c) {
        mContext = c;
    }
    
    public void setListener(Listener listener) {
        mListener = listener;
    }   
    
    /**
     * Persists the cancel alongside the in-memory flag, so a later fullSync(false) skips and
     * isLastFullSyncUnFinish reports false until a forced run clears it.
     */
    public synchronized void cancelFullSync() {
        Log.i(TAG, "[cancelFullSync]");
        mIsCanceled = true;        
        Preference.writeBoolean(mContext, "user_cancel", true);
    }
    
    public synchronized boolean isCanceled() {
        return mIsCanceled;
    }
    
    /**
     * @param forceContinueLastTime if true, sync even if the user canceled last time, starting from now
     */
    public void fullSync(boolean forceContinueLastTime) {
        mIsCanceled = false;
        boolean cancelLastTime = Preference.readBoolean(mContext, "user_cancel", false);
        Log.d(TAG, "[fullSync], force = " + forceContinueLastTime + ", userCancelLastTime = " + cancelLastTime);
        // A previous user cancel blocks unforced runs; a forced run proceeds and clears the stored
        // flag below.
        if ((!forceContinueLastTime) && cancelLastTime) {
            Log.v(TAG, "[fullSync], skip this sync ");
            return;
        }
        if (checkClientConnecting(mContext) == false) {
            Log.d(TAG, "[fullSync], can't get available client");
            return;
        }
        
        Log.d(TAG, "[fullSync], start.");
        
        // cancelLastTime can only be true here on a forced run, so forcing is what clears the
        // stored cancel.
        if (cancelLastTime) {
            Preference.writeBoolean(mContext, "user_cancel", false);
        }
        
        long currentTime = System.currentTimeMillis();
        long recoveryBaseTimestamp = currentTime;
        // Unforced runs resume from the saved window end when it is positive; forced runs start
        // from now.
        if (!forceContinueLastTime) {
            long lastRestoreProgress = Preference.readLong(mContext, "restore_progress", -1);
            Log.v(TAG, "[fullSync], lastRestoreProgress = " + lastRestoreProgress);
            if (lastRestoreProgress > 0) { // if request last time has not full completed continue it
                recoveryBaseTimestamp = lastRestoreProgress;
            }
        }
        
        synchronized(mSyncLocker) { // critical session
            Log.v(TAG, "[fullSync], in critical section.");
            
            int spanCount = getSpanCount(recoveryBaseTimestamp);
            int curSpanIndex = 0;
            // Saving the starting point before any window runs means an interruption during the
            // first window still resumes from here.
            Preference.writeLong(mContext, "restore_progress", recoveryBaseTimestamp);
            // 1. query the device info at the first time
            HashMap<Long, DeviceInfo> linkedDeviceMap = queryAllDevice(mContext);
            
            // Each pass syncs [base - SPAN, base] with the one device map fetched above. Starting
            // at base T, the windows are [T-20d, T], then [T-39.5d, T-19.5d], stepping back 19.5
            // days each time.
            while (true) {
                // 2. query data according to current day and static device info
                long startTS = recoveryBaseTimestamp - SPAN;
                if (isCanceled()) {
                    break;
                }
                doSync(mContext, startTS, recoveryBaseTimestamp, linkedDeviceMap, mCancelChecker);
                if (isCanceled()) {
                    break;
                }
                // Progress is counted only for windows that finished without a cancel.
                curSpanIndex++;
                if (mListener != null) {
                    mListener.onProgressUpdate(curSpanIndex, spanCount);
                }
                
                // Stops after the first window whose start reaches or passes the 2014 floor, so
                // that window is the last one synced.
                if (startTS <= TIMESTAMP_2014_11) {
                    break;
                }
                // Stepping back by SPAN minus OVERLAY keeps a 12-hour overlap, so records near a
                // boundary fall in two windows; the saved value is where a resumed run restarts.
                recoveryBaseTimestamp = startTS + OVERLAY;
                Preference.writeLong(mContext, "restore_progress", recoveryBaseTimestamp);                
            }
            // -1 marks the whole history as done; a canceled run leaves its last saved base in
            // place.
            if (!isCanceled()) {
                Preference.writeLong(mContext, "restore_progress", -1);
            }
            
            Log.v(TAG, "[fullSync], leave critical section.");
        }        
        Log.d(TAG, "[fullSync], finish. time cost: " + (System.currentTimeMillis() - currentTime));
    }
    
    /**
     * A null checker counts as never canceled, which is how the regularSync path runs without
     * cancellation.
     */
    static boolean checkCanceled(CancelChecker checker) {
        if (checker != null && checker.isCanceled()) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Builds a device-id lookup from the device table; null entries are skipped and a later entry
     * with the same id replaces an earlier one.
     */
    static HashMap<Long, DeviceInfo> queryAllDevice(Context context) {
        HashMap<Long, DeviceInfo> result = new HashMap<Long, DeviceInfo>();
        ArrayList<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
        DeviceInfoTable.queryAllDeviceInfo(context.getContentResolver(), deviceList);
        deviceList.remove(null);
        for (DeviceInfo di : deviceList) {
            if (di != null) {
                result.put(di.getDeviceId(), di);
            }
        }
        return result;
    }    
    
    /**
     * Form used by regularSync: devices are queried for this call and no cancel check applies.
     */
    private static void doSync(Context context, long startTS, long endTS) {
        doSync(context, startTS, endTS, null, null);
    }
    
    /**
     * Pulls the window from Google Fit before pushing local changes, and skips the push if a
     * cancel arrived during the pull; the finally block logs elapsed time even on an early return.
     */
    private static void doSync(Context context, long startTS, long endTS, HashMap<Long, DeviceInfo> allDevice, CancelChecker checker) {
        Log.d(TAG, "[doSync], start = " + startTS + ", end = " + endTS);
        long currentTime = System.currentTimeMillis();
        try {
            if (context == null) {
                return;
            }
            
            if (allDevice == null) {
                allDevice = queryAllDevice(context);
            }
            DataPuller.pullDataFromGoogleFit(context, startTS, endTS, allDevice, checker);
            if (checkCanceled(checker)) {
                return;
            }
            pushDataToGoogleFit(context, startTS, endTS, allDevice, checker);    
        } finally {
            Log.d(TAG, "[doSync], time consumed = " + (System.currentTimeMillis() - currentTime));
        }
    }    
    
    /**
     * Uploads six record kinds for the window in a fixed order, checking for cancellation before
     * each kind. A record whose device is not in allDevice is skipped and keeps its pending flag.
     * Otherwise the upload is attempted and the record is then marked whether the insert returned
     * true, returned false or threw. successCnt counts only true results, and each log line shows
     * (records found, records accepted).
     */
    @SuppressLint("DefaultLocale")
    public static void pushDataToGoogleFit(Context context, long startTS, long endTS, HashMap<Long, DeviceInfo> allDevice, CancelChecker checker) {
        Log.d(TAG, "[pushDataToGoogleFit], start = " + startTS + ", end = " + endTS);
        
        if (context == null) {
            return;
        }
        
        if (allDevice == null) {
            allDevice = queryAllDevice(context);
        }
        ContentResolver resolver = context.getContentResolver();
        
        // Upload activity
        if (checkCanceled(checker)) {
            return;
        }
        int successCnt = 0;
        ArrayList<ActivityInfo> activityList = ExerciseTable.queryActivityNeedUpdate(resolver, startTS, endTS);
        if ((activityList != null) && (activityList.size() > 0)) {
            for (ActivityInfo ai : activityList) {
                if (ai != null) {
                    DeviceInfo device = allDevice.get(ai.getDeviceId());
                    if (device != null) {
                        boolean result = false;
                        // Exceptions are caught per record, so one failed insert does not stop the
                        // rest of the list or the later categories.
                        try {
                            result = FitnessDataManager.insertActivityInfo(context, ai, device);
                        } catch (Exception e) {
                            Log.w(TAG, "[pushDataToGoogleFit] exception = " + e.getMessage());
                        }                    
                        // remove set need flag
                        ExerciseTable.checkRecordExist(resolver, ai.getDuration().getStartTime(), 
                                device.getDeviceId(), 0, true);
                        successCnt += result ? 1 : 0;
                    }
                }
            }
        }
        Log.v(TAG, String.format("[pushDataToGoogleFit], Activity: local to cloud (%d, %d)", 
                (activityList != null ? activityList.size() : 0), successCnt));
            
        // Upload workout
        if (checkCanceled(checker)) {
            return;
        }
        successCnt = 0;
        ArrayList<WorkoutInfo> workoutList = ExerciseTable.queryWorkoutNeedUpdate(resolver, startTS, endTS);
        if ((workoutList != null) && (workoutList.size() > 0)) {
            for (WorkoutInfo wi : workoutList) {
                if (wi != null) {
                    DeviceInfo device = allDevice.get(wi.getDeviceId());
                    if (device != null) {
                        boolean result = false;
                        try {
                            result = FitnessDataManager.insertWorkoutInfo(context, wi, device);
                        } catch (Exception e) {
                            Log.w(TAG, "[pushDataToGoogleFit] exception = " + e.getMessage());
                        }
                        ExerciseTable.markRecordHasUploaded(resolver, wi.getDuration().getStartTime(), 
                                device.getDeviceId(), wi.getType());
                        successCnt += result ? 1 : 0;
                    }
                }
            }
        }
        Log.v(TAG, String.format("[pushDataToGoogleFit], Workout: local to cloud (%d, %d)", 
                (workoutList != null ? workoutList.size() : 0), successCnt));
            
        // Upload sleep
        if (checkCanceled(checker)) {
            return;
        }
        successCnt = 0;
        ArrayList<SleepInfo> sleepList = SleepInfoTable.querySleepNeedUpdate(resolver, startTS, endTS);
        if ((sleepList != null) && (sleepList.size() > 0)) {
            for (SleepInfo si : sleepList) {
                if (si != null) {
                    DeviceInfo device = allDevice.get(si.getDeviceId());
                    if (device != null) {  
                        boolean result = false;
                        try {
                            result = FitnessDataManager.insertSleepInfo(context, si, device);
                        } catch (Exception e) {
                            Log.w(TAG, "[pushDataToGoogleFit] exception = " + e.getMessage());
                        }
                        // Sleep records are marked by go-to-bed time and device id.
                        SleepInfoTable.markRecordHasUploaded(resolver, si.getGotoBedTime(), device.getDeviceId());
                        successCnt += result ? 1 : 0;
                    }
                }
            }
        }
        Log.v(TAG, String.format("[pushDataToGoogleFit], Sleep: local to cloud (%d, %d)", 
                (sleepList != null ? sleepList.size() : 0), successCnt));
            
        // Upload heart rate
        if (checkCanceled(checker)) {
            return;
        }
        successCnt = 0;
        ArrayList<HeartRateInfo> heartRateList = BodyConditionsTable.queryHeartRateNeedUpdate(resolver, startTS, endTS);
        if ((heartRateList != null) && (heartRateList.size() > 0)) {
            for (HeartRateInfo hi : heartRateList) {
                if (hi != null) {
                    DeviceInfo device = allDevice.get(hi.getDeviceId());
                    if (device != null) { 
                        boolean result = false;
                        try {
                            result = FitnessDataManager.insertHeartRateInfo(context, hi, device);
                        } catch (Exception e) {
                            Log.w(TAG, "[pushDataToGoogleFit] exception = " + e.getMessage());
                        }
                        // Heart-rate records are marked by measure time, device id and measure
                        // type.
                        BodyConditionsTable.markRecordHasUploaded(resolver, hi.getMeasureTime(), 
                                device.getDeviceId(), hi.getMeasureType());
                        successCnt += result ? 1 : 0;
                    }
                }
            }
        }
        Log.v(TAG, String.format("[pushDataToGoogleFit], Heart rate: local to cloud (%d, %d)", 
                (heartRateList != null ? heartRateList.size() : 0), successCnt));
            
        // Upload activity goal
        if (checkCanceled(checker)) {
            return;
        }
        successCnt = 0;
        ArrayList<ActivityGoalInfo> activityGoalList = ActivityGoalTable.queryNeedUpdate(resolver, startTS, endTS);
        if ((activityGoalList != null) && (activityGoalList.size() > 0)) {
            // Activity goals go up as one batch whose return value is the success count; every
            // queried goal is then marked by its time, with no device lookup.
            successCnt = FitnessDataManager.insertActivityGoal(context, activityGoalList);
            
            for (ActivityGoalInfo agi : activityGoalList) {
                ActivityGoalTable.markRecordHasUploaded(resolver, agi.getTime());
            }
        }
        Log.v(TAG, String.format("[pushDataToGoogleFit], Activity Goal: local to cloud (%d, %d)", 
                (activityGoalList != null ? activityGoalList.size() : 0), successCnt));
            
        // Upload workout goal
        if (checkCanceled(checker)) {
            return;
        }
        successCnt = 0;
        ArrayList<WorkoutGoalInfo> workoutGoalList = WorkoutGoalTable.queryNeedUpdate(resolver, startTS, endTS);
        if ((workoutGoalList != null) && (workoutGoalList.size() > 0)) {
            for (WorkoutGoalInfo wgi : workoutGoalList) {
                if (wgi != null) {
                    // The cast makes the key autobox to Long, matching the map's keys; a narrower
                    // key type would box to a different wrapper and find nothing.
                    DeviceInfo device = allDevice.get((long) wgi.getDeviceId());
                    if (device != null) {
                        boolean result = false;
                        try {
                            result = FitnessDataManager.insertWorkoutGoal(context, wgi, device);
                        } catch (Exception e) {
                            Log.w(TAG, "[pushDataToGoogleFit] exception = " + e.getMessage());
                        }
                        WorkoutGoalTable.markRecordHasUploaded(resolver, wgi.getDate(), device.getDeviceId());
                        successCnt += result ? 1 : 0;
                    }
                }
            }
        }
        Log.v(TAG, String.format("[pushDataToGoogleFit], Workout Goal: local to cloud (%d, %d)",
                (workoutGoalList != null ? workoutGoalList.size() : 0), successCnt));
    }  
    
    /**
     * Returns true when a full sync started and has not reached its final reset, and no user
     * cancel is recorded; a canceled run reports false even though its progress stays saved.
     */
    public static boolean isLastFullSyncUnFinish(Context context) {
        boolean bRet = false;
        boolean userCancelLastTime = Preference.readBoolean(context, "user_cancel", false);
        if (!userCancelLastTime) {
            long lastRestoreProgress = Preference.readLong(context, "restore_progress", -1);
            if (lastRestoreProgress > 0) {
                bRet = true;
            } else {
                bRet = false;
            }
        } else {
            bRet = false;
        }
        
        Log.d(TAG, "[isLastFullSyncUnFinish], " + bRet);
        return bRet;
    }
    
}
