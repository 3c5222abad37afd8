/*
 * Runs a workout recording as an Android background service and keeps a paired wearable in step
 * with it. The service holds a partial wake lock, ticks once a second to refresh the duration and
 * the foreground notification, and sends state snapshots to the wear side through
 * WearDataLayerManager. Each start command picks a branch from its extras: start a location
 * recording for the wearable, apply a snapshot sent by the wearable, stop, apply a wearable pause
 * or resume to a local recording, or toggle pause from the notification button. Bound clients call
 * initRecorder, then startRecord, then releaseRecorder on the binder. All paths share mRecorder,
 * mIsUpdating, mIsRemoteDeviceWorkout and mGoalInfo.
 */
package com.teltario.wellness.workout;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.teltario.sharedata.WorkoutCurrentInfoSyncItem;
import com.teltario.wellness.R;
import com.teltario.wellness.data.WorkoutGoalInfo;
import com.teltario.wellness.devicemgr.wear.WearDataLayerManager;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.workout.recorder.WorkoutLocationRecorder;
import com.teltario.wellness.workout.recorder.WorkoutRecorder;
import com.teltario.wellness.workout.recorder.WorkoutStepRecorder;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Started and bound at once: start commands carry control extras, while the binder lets a client
 * in the same process create and drive the recorder directly.
 */
public class WorkoutUpdateService extends Service {

    private static final String TAG = WorkoutUpdateService.class.getSimpleName();

    /**
     * Set to the service itself in onCreate; workoutNotification returns early while it is null.
     */
    private Context mContext;
    /**
     * Created and acquired only on the first start command and released in onDestroy, so repeated
     * or redelivered commands never acquire it twice.
     */
    private PowerManager.WakeLock mWakelock = null;

    /**
     * True while a recording session owns mRecorder; initRecorder and the wear location branch do
     * nothing while it is set, so a running recorder is not replaced. It is cleared by
     * releaseRecorder and onDestroy.
     */
    private boolean mIsUpdating = false;
    private WorkoutRecorder mRecorder;
    private RecorderType mRecordType = RecorderType.LOCATION;
    private WorkoutGoalInfo mGoalInfo;
    /**
     * Re-read from preferences on every start command and used only for the calorie figures in
     * sync snapshots.
     */
    private float mUserWeight;
    private WorkoutUpdateBinder mBinder = new WorkoutUpdateBinder();
    private WearDataLayerManager mWearDataLayerManager;
    private WorkoutHelper.WorkoutDistanceUnitTools mUnitTools;

    /**
     * True when the wearable drives the workout. It makes durations and distances come from wear
     * snapshots, makes the notification button forward to the wear, and is required before
     * snapshot and stop-from-remote commands are honoured.
     */
    private boolean mIsRemoteDeviceWorkout = false;
    /**
     * -1 means no reading yet or GPS off; otherwise it holds the last accuracy value reported to
     * the listener.
     */
    private float mLocationAccuracy = -1;
    /**
     * Message code for the periodic snapshot push handled by UiHandler; the interval below is in
     * milliseconds, so pushes repeat every 10 s.
     */
    private final int UI_MSG_SYNC_MOBILE_RECORDING_PAGE_INFO = 10001;
    private final int MOBILE_RECORDING_PAGE_INFO_SYNC_INTERVAL = 10000;

    private Handler mUiHandler = null;

    /**
     * Largest remote duration in seconds shown so far, used to keep the displayed time from going
     * backwards; reset only in onDestroy.
     */
    private long mLastRemoteDuration = 0;

    /**
     * Extra key set by the notification's pause or resume button; its presence selects the last
     * branch of onStartCommand.
     */
    private final String NOTIFICATION_CONTROLLER = "NOTIFICATION_CONTROLLER";
    /**
     * Chooses between the two notification layouts built in workoutNotification.
     */
    private final boolean mIsAfterN = WellnessUtils.isAfterN();

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // The UI handler is bound to the main looper, so snapshot pushes run on the main thread.
        mUiHandler = new UiHandler();
        // The same connect-if-missing step is repeated in the wear location branch of
        // onStartCommand, because the location listener sends through this manager.
        if (mWearDataLayerManager == null) {
            mWearDataLayerManager = new WearDataLayerManager(this);
            mWearDataLayerManager.connect();
        }
        // Supplies the distance conversion and unit label for the notification text.
        mUnitTools = new WorkoutHelper.WorkoutDistanceUnitTools(WorkoutUpdateService.this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        /* Set the Wakelock object. */
        if (mWakelock == null) {
            // A partial wake lock keeps the CPU running with the screen off, so the one-second
            // tick and the recorder keep working.
            mWakelock = ((PowerManager) mContext.getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wakelock_WORKOUT_RECORDING");
            mWakelock.acquire();
            Log.v(TAG, "mWakelock acquire");
        }

        // Goal info is read from a start intent only while none is held, so later commands do not
        // replace it; initRecorder on the binder can still overwrite it.
        if (mGoalInfo == null) {
            mGoalInfo = WorkoutHelper.composeGoalInfoByIntent(intent);
        }
        mUserWeight = WorkoutSPHelper.getUserWeight(this);

        // The wearable asked for location info. While a session is already updating the request is
        // only logged.
        if (intent != null && intent.getBooleanExtra("key_send_location_info_to_wear", false)) {
            Log.d(TAG, "onStartCommand(), KEY_SEND_LOCATION_INFO_TO_WEAR");
            if (mIsUpdating) {
                Log.d(TAG, "onStartCommand(), KEY_SEND_LOCATION_INFO_TO_WEAR, mIsUpdating");
            } else {
                if (mRecorder != null) {
                    // Any earlier recorder is released before a new one is created, so its
                    // resources are not held twice.
                    mRecorder.release();
                }
                // Always a location recorder with workout type 7 on this path.
                mRecorder = WorkoutLocationRecorder.create(mContext, 7);
                mRecordType = RecorderType.LOCATION;
                // Without key_show_recording_page the recorder is created and gets the listener,
                // but it is not started and mIsUpdating stays false.
                if (intent.getBooleanExtra("key_show_recording_page", false)) {
                    Log.d(TAG, "onStartCommand(), KEY_SEND_LOCATION_INFO_TO_WEAR, start remote workout");
                    mIsUpdating = true;
                    mRecorder.setIsFromRemote(true);
                    // The remote flag is read back from the recorder rather than set directly, so
                    // the two always agree.
                    mIsRemoteDeviceWorkout = mRecorder.getIsFromRemote();
                    startRecord();
                }
                if (mWearDataLayerManager == null) {
                    mWearDataLayerManager = new WearDataLayerManager(this);
                    mWearDataLayerManager.connect();
                }
                // The listener forwards location batches and GPS status to the wear while this
                // recorder runs.
                mRecorder.setRecordEventListener(new LocationRequestRecordEventListener());
            }
        } else if (intent != null && intent.getStringExtra("key_sync_recording_page_info") != null) {
            // Snapshots are ignored unless the wearable owns the workout.
            if (!mIsRemoteDeviceWorkout) {
                Log.i(TAG, "onStartCommand(), KEY_SYNC_RECORDING_PAGE_INFO, !mIsRemoteDeviceWorkout");
            } else {
                WorkoutCurrentInfoSyncItem infoSyncItem = null;
                // Malformed JSON is logged and leaves infoSyncItem null, so nothing below is
                // applied.
                try {
                    infoSyncItem = new Gson().fromJson(
                            intent.getStringExtra("key_sync_recording_page_info"),
                            new TypeToken<WorkoutCurrentInfoSyncItem>() {
                            }.getType());
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, "KEY_SYNC_RECORDING_PAGE_INFO, JsonSyntaxException: ", e);
                }
                if (infoSyncItem != null && mRecorder != null) {
                    // Distance is applied before the state switch, so every state, stop included,
                    // carries the latest remote distance.
                    mRecorder.setRemoteDistanceInM(infoSyncItem.getDistanceInM());
                    // State codes match getLocalWorkoutSyncItem: 0 started, 1 paused, 2 stopped;
                    // any other value only updates the distance.
                    switch (infoSyncItem.getState()) {
                        case 0:
                            mRecorder.remoteStart(infoSyncItem.getTimeStamp(), infoSyncItem.getDurationInSec());
                            break;
                        case 1:
                            mRecorder.remotePause(infoSyncItem.getTimeStamp(), infoSyncItem.getDurationInSec());
                            break;
                        case 2:
                            mRecorder.remoteStop(infoSyncItem.getTimeStamp(), infoSyncItem.getDurationInSec());
                            // A remote stop also ends the service after the recorder has taken the
                            // final timestamp and duration.
                            stopRemoteWorkout();
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (intent != null && intent.getBooleanExtra("key_stop_service_from_remote", false)) {
            // Only a wearable-owned workout can be stopped this way; a local recording keeps
            // running.
            if (mIsRemoteDeviceWorkout) {
                Log.i(TAG, "onStartCommand(), Stop service from remote.");
                stopSelf();
            }
        } else if (intent != null && mRecorder != null && intent.getIntExtra("key_sync_wear_state", -1) >= 0) {
            int state = intent.getIntExtra("key_sync_wear_state", -1);
            Log.d(TAG, "onStartCommand(), KEY_SYNC_WEAR_STATE, state: " + state);
            // Wear commands for a local workout: 0 starts, 1 pauses, 2 only marks the stop as
            // coming from the wear without stopping the recorder here; other values change
            // nothing.
            switch (state) {
                case 0:
                    mRecorder.start();
                    mRecorder.setNeedUpdateStateFromRemote(true);
                    break;
                case 1:
                    mRecorder.pause();
                    mRecorder.setNeedUpdateStateFromRemote(true);
                    break;
                case 2:
                    mRecorder.setStopWorkoutFromRemote(true);
                    break;
            }
            // The resulting local state is sent back so the wear mirrors it.
            updateLocalWorkoutStateToWear();
        } else if (
                intent != null
                        && mRecorder != null
                        && intent.getBooleanExtra(NOTIFICATION_CONTROLLER, false)
                ) {
            // For a local workout the button toggles the recorder itself, then pushes the new
            // state to the wear.
            if (!mIsRemoteDeviceWorkout) {
                if (mRecorder.getState() == WorkoutRecorder.State.STARTED) {
                    mRecorder.pause();
                } else if (mRecorder.getState() == WorkoutRecorder.State.PAUSED) {
                    mRecorder.start();
                }
                mRecorder.setNeedUpdateStateFromRemote(true);
                updateLocalWorkoutStateToWear();
            } else {
                // For a wearable-owned workout the local recorder is not touched; the opposite
                // state goes to the wear (1 while started, 0 while paused), and the recorder
                // changes here only when a later snapshot arrives through the sync branch.
                if (mRecorder.getState() == WorkoutRecorder.State.STARTED) {
                    mBinder.updateRemoteWorkoutStateFromLocal(1);
                } else if (mRecorder.getState() == WorkoutRecorder.State.PAUSED) {
                    mBinder.updateRemoteWorkoutStateFromLocal(0);
                }
            }
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, which is why the wake lock and goal setup above are guarded by null checks.
        return START_REDELIVER_INTENT;
    }

    /**
     * Detaches the listener before stopSelf so no more location data goes to the wear; it does
     * nothing for a local workout.
     */
    private void stopRemoteWorkout() {
        if (mIsRemoteDeviceWorkout) {
            if (mRecorder != null) {
                mRecorder.cleanRecordEventListener();
            }
            stopSelf();
        }
    }

    /**
     * Tears down in dependency order: wake lock, recorder, wear connection, pending snapshot
     * pushes and the one-second tick.
     */
    @Override
    public void onDestroy() {
        if (mWakelock != null) {
            mWakelock.release();
            Log.v(TAG, "mWakelock released");
            mWakelock = null;
        }
        if (mRecorder != null) {
            mRecorder.release();
        }
        mRecorder = null;
        mIsUpdating = false;
        if (mWearDataLayerManager != null) {
            mWearDataLayerManager.disconnect();
            mWearDataLayerManager = null;
        }
        mGoalInfo = null;
        if (mUiHandler != null) {
            // A null token removes every pending snapshot message, so the 10 s push loop cannot
            // outlive the service.
            mUiHandler.removeCallbacksAndMessages(null);
            mUiHandler = null;
        }
        Log.d(TAG, "onDestroy() executed");
        super.onDestroy();
        mHandler.removeCallbacks(runnable);
        mHandler = null;
        mLastRemoteDuration = 0;
    }

    /**
     * Selects which recorder class initRecorder creates.
     */
    public enum RecorderType {
        LOCATION,
        STEP
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same binder instance.
        return mBinder;
    }

    /**
     * The no-argument Handler uses the looper of the thread that builds the service, the main
     * thread for an Android service.
     */
    private Handler mHandler = new Handler();
    /* Refreshes the duration and the notification once a second while a recorder exists. */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // With no recorder the runnable does not repost itself, which ends the tick loop until
            // startRecord posts it again.
            if (mRecorder == null) {
                Log.d(TAG, "[runnable] mRecorder == null");
            } else {
                setWorkoutDuration();
                workoutNotification();
                // Reposting after each run gives a tick about once a second for the duration and
                // notification.
                mHandler.postDelayed(runnable, 1000);
            }
        }
    };

    /**
     * Used by the wear location branch; unlike the binder's startRecord it does not start the
     * UiHandler snapshot loop.
     */
    private void startRecord() {
        mHandler.post(runnable);
        mRecorder.start();
    }

    private void updateLocalWorkoutStateToWear() {
        if (mUiHandler != null) {
            // Pending pushes are removed first, so at most one snapshot loop is scheduled.
            mUiHandler.removeMessages(UI_MSG_SYNC_MOBILE_RECORDING_PAGE_INFO);
            WorkoutCurrentInfoSyncItem localItem = getLocalWorkoutSyncItem();
            // A started workout goes through UiHandler, which sends this item and then repeats
            // every 10 s; any other state, or a null item, is sent once directly and the loop
            // stays stopped.
            if (localItem != null && localItem.getState() == 0) {
                Message pageCountDownMessage =
                        mUiHandler.obtainMessage(
                                UI_MSG_SYNC_MOBILE_RECORDING_PAGE_INFO,
                                localItem
                        );
                mUiHandler.sendMessage(pageCountDownMessage);
            } else {
                if (mWearDataLayerManager != null) {
                    mWearDataLayerManager.sendCurrentWorkoutInfoToWear(localItem);
                }
            }
        }
    }

    /**
     * Builds the snapshot sent to the wear. It returns null when there is no recorder or the
     * recorder does not report distance.
     */
    private WorkoutCurrentInfoSyncItem getLocalWorkoutSyncItem() {
        WorkoutCurrentInfoSyncItem item = null;
        if (mRecorder != null && mRecorder instanceof WorkoutRecorder.IWorkoutRecorderWithDistance) {
            // Recorder workout types map to wire values 3 to 1 and 7 to 2; any other type is sent
            // as 0.
            int workoutType = 0;
            switch (mRecorder.getWorkoutType()) {
                case 3:
                    workoutType = 1;
                    break;
                case 7:
                    workoutType = 2;
                    break;
                default:
                    break;
            }
            long timeStamp = System.currentTimeMillis();
            long durationInMs = 0;
            // Stays -1 when the recorder is in none of the three states, and the duration then
            // stays 0.
            int state = -1;
            if (mRecorder.getState() == WorkoutRecorder.State.STARTED) {
                state = 0;
                // Running time is now minus start minus total paused time: a start at 0 ms with 60
                // 000 ms paused and now at 600 000 ms gives 540 000 ms.
                durationInMs = timeStamp - mRecorder.getStartTime() - mRecorder.getPauseTime();
            } else if (mRecorder.getState() == WorkoutRecorder.State.PAUSED) {
                state = 1;
                // While paused or stopped, the start of the current pause replaces now, so the
                // duration stays frozen.
                durationInMs = mRecorder.getStartPauseTime() - mRecorder.getStartTime() - mRecorder.getPauseTime();
            } else if (mRecorder.getState() == WorkoutRecorder.State.STOPPED) {
                state = 2;
                durationInMs = mRecorder.getStartPauseTime() - mRecorder.getStartTime() - mRecorder.getPauseTime();
            }
            int distanceInM = (int) ((WorkoutRecorder.IWorkoutRecorderWithDistance) mRecorder).getDistanceInM();
            float caloriesInKcal;
            // Workout type 7 uses the duration-based helper; every other type derives calories
            // from distance and weight.
            if (mRecorder.getWorkoutType() != 7) {
                caloriesInKcal = WellnessUtils.distanceInMToCaloriesInKcal(distanceInM, mUserWeight);
            } else {
                caloriesInKcal = WorkoutHelper.CyclingCaloriesInKcal(durationInMs, distanceInM, mUserWeight);
            }
            // 100 marks no goal or an unknown unit, with target and progress left at 0.
            int goalInfoType = 100;
            int goalTarget = 0;
            int goalProgress = 0;
            if (mGoalInfo != null) {
                switch (mGoalInfo.getUnit()) {
                    case 0:
                        goalInfoType = 101;
                        goalTarget = mGoalInfo.getTarget();
                        // The zero check avoids dividing by a zero target; progress is a whole
                        // percentage, e.g. 2500 m of a 5000 m goal gives 50.
                        if (goalTarget == 0) {
                            goalProgress = 0;
                        } else {
                            goalProgress = distanceInM * 100 / goalTarget;
                        }
                        break;
                    case 1:
                        goalInfoType = 102;
                        // The time goal is stored in seconds but sent in minutes; a 1800 s goal
                        // sends 30, and 540 s elapsed gives 100 * 540 / 1800 = 30 percent.
                        goalTarget = (mGoalInfo.getTarget() / 60);
                        if (mGoalInfo.getTarget() == 0) {
                            goalProgress = 0;
                        } else {
                            goalProgress = (int) (100L * (durationInMs / 1000) / mGoalInfo.getTarget());
                        }
                        break;
                    case 2:
                        goalInfoType = 103;
                        goalTarget = mGoalInfo.getTarget();
                        if (goalTarget == 0) {
                            goalProgress = 0;
                        } else {
                            // A 300 kcal goal with 150 kcal burned gives 50; the float product is
                            // truncated to int.
                            goalProgress = (int) ((caloriesInKcal * 100) / goalTarget);
                        }
                        break;
                    default:
                        break;
                }
            }

            // Duration goes out in whole seconds and calories truncated to int.
            item =
                    new WorkoutCurrentInfoSyncItem(
                            workoutType,
                            timeStamp,
                            state,
                            goalInfoType,
                            goalTarget,
                            goalProgress,
                            (durationInMs / 1000),
                            distanceInM,
                            (int) caloriesInKcal
                    );
        } else {
            Log.w(TAG, "getLocalWorkoutSyncItem(), invalid mRecorder.");
        }
        return item;
    }

    /**
     * Same-process clients use these methods to act on the service's fields directly.
     */
    class WorkoutUpdateBinder extends Binder {

        /**
         * Does nothing while a session is updating. mIsUpdating is set after the switch whatever
         * the type, so the default case also blocks later calls until releaseRecorder.
         */
        public void initRecorder(int workoutType, RecorderType type, WorkoutGoalInfo goalInfo) {
            if (!mIsUpdating) {
                mGoalInfo = goalInfo;
                switch (type) {
                    case LOCATION:
                        mRecorder = WorkoutLocationRecorder.create(mContext, workoutType);
                        mRecordType = RecorderType.LOCATION;
                        break;
                    case STEP:
                        mRecorder = WorkoutStepRecorder.create(mContext, workoutType);
                        mRecordType = RecorderType.STEP;
                        break;
                    default:
                        Log.v(TAG, "Invalid type, skipped.");
                        break;
                }
                mIsUpdating = true;
            }
        }

        /**
         * Needs initRecorder first, since mRecorder is used without a null check. The empty
         * message makes UiHandler compute and send a fresh snapshot at once, then every 10 s while
         * started.
         */
        public void startRecord() {
            mHandler.post(runnable);
            mRecorder.start();
            if (mUiHandler != null) {
                mUiHandler.removeMessages(UI_MSG_SYNC_MOBILE_RECORDING_PAGE_INFO);
                mUiHandler.sendEmptyMessage(UI_MSG_SYNC_MOBILE_RECORDING_PAGE_INFO);
            }
        }

        /**
         * A null listener or a missing recorder is ignored.
         */
        public void setRecordEventListener(WorkoutRecorder.IRecordEventListener listener) {
            if (mRecorder != null && listener != null) {
                mRecorder.setRecordEventListener(listener);
            }
        }

        /**
         * Clearing mIsUpdating lets the next initRecorder build a new recorder; the one-second
         * tick stops when it next finds mRecorder null.
         */
        public void releaseRecorder() {
            if (mRecorder != null) {
                mRecorder.release();
            }
            mRecorder = null;
            mIsUpdating = false;
        }

        public WorkoutRecorder getRecorder() {
            return mRecorder;
        }

        public boolean isUpdating() {
            return mIsUpdating;
        }

        public RecorderType getRecorderType() {
            return mRecordType;
        }

        public WorkoutGoalInfo getWorkoutGoalInfo() {
            return mGoalInfo;
        }

        public boolean getIsRemoteDeviceWorkout() {
            return mIsRemoteDeviceWorkout;
        }

        public void updateRemoteWorkoutStateFromLocal(int state) {
            if (mWearDataLayerManager != null) {
                // The state travels as its decimal string, e.g. 1 becomes "1".
                mWearDataLayerManager.sendCurrentWorkoutStateToWear(new Integer(state).toString());
            }
        }

        /**
         * Same steps as the service's private updateLocalWorkoutStateToWear, exposed to bound
         * clients.
         */
        public void updateLocalWorkoutStateToWear() {
            if (mUiHandler != null) {
                mUiHandler.removeMessages(UI_MSG_SYNC_MOBILE_RECORDING_PAGE_INFO);
                WorkoutCurrentInfoSyncItem localItem = getLocalWorkoutSyncItem();
                if (localItem != null && localItem.getState() == 0) {
                    Message pageCountDownMessage =
                            mUiHandler.obtainMessage(
                                    UI_MSG_SYNC_MOBILE_RECORDING_PAGE_INFO,
                                    localItem
                            );
                    mUiHandler.sendMessage(pageCountDownMessage);
                } else {
                    if (mWearDataLayerManager != null) {
                        mWearDataLayerManager.sendCurrentWorkoutInfoToWear(localItem);
                    }
                }
            }
        }

        /**
         * Returns -1 until an accuracy reading arrives and again after GPS turns off.
         */
        public float getLocationAccuracy() {
            return mLocationAccuracy;
        }

    }

    /**
     * Called on every tick to rebuild the foreground notification with elapsed time and distance.
     * A wearable-owned workout shows the distance reported by the wear instead of the local
     * recorder's.
     */
    private void workoutNotification() {
        if (mContext == null) {
            Log.d(TAG, "[workoutNotification] Context == null");
            return;
        }
        /* For Notification UI setting. */
        int themeColor = getResources().getColor(R.color.notification_theme_color);
        // When paused, the button offers play or resume, otherwise pause; it shows the action a
        // tap will perform.
        boolean bIsWorkoutStatePaused = (mRecorder.getState() == WorkoutRecorder.State.PAUSED);
        String notify_time_title = getString(
                R.string.notification_time_title,
                WorkoutHelper.parseTimeFormat(mRecorder.getDuration())
        );
        // Distance is cast to whole metres before conversion to the display unit.
        String notify_distance_title = getString(
                R.string.notification_distance_title,
                mUnitTools.getDistanceToShow(
                        mIsRemoteDeviceWorkout ?
                                (int) mRecorder.getRemoteDistanceInM()
                                : (int) ((WorkoutRecorder.IWorkoutRecorderWithDistance) mRecorder).getDistanceInM(),
                        true
                ),
                getString(mUnitTools.getDistanceUnitStringId())
        );

        /* Build click intent. */
        Intent intentClick = new Intent(mContext, WorkoutRecordingActivity.class);
        // FLAG_UPDATE_CURRENT lets the per-second rebuilds reuse one PendingIntent and refresh its
        // extras.
        PendingIntent pendingIntentClick = PendingIntent.getActivity(mContext, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);

        /* Build pause or resume action. */
        Intent intentController = new Intent(mContext, WorkoutUpdateService.class);
        // The button's PendingIntent starts this service again with this extra, so a tap reaches
        // the toggle branch of onStartCommand.
        intentController.putExtra(NOTIFICATION_CONTROLLER, true);
        PendingIntent pendingIntentAction = PendingIntent.getService(mContext, 123, intentController, PendingIntent.FLAG_UPDATE_CURRENT);
        /* Add button. */
        NotificationCompat.Action periodAction = new NotificationCompat
                .Action
                .Builder(
                bIsWorkoutStatePaused ? R.drawable.asus_ic_play : R.drawable.asus_ic_pause,
                bIsWorkoutStatePaused ? getString(R.string.notification_resume) : getString(R.string.notification_pause),
                pendingIntentAction
        ).build();

        /* Build notification. */
        NotificationCompat.Builder notification =
                new NotificationCompat
                        .Builder(mContext)
                        .setSmallIcon(
                                mIsAfterN ?
                                        R.drawable.notification_zenfit_icon
                                        : WorkoutHelper.getWorkoutTypeIcon(mRecorder))
                        .setContentTitle(
                                mIsAfterN ?
                                        WellnessUtils.formatTitle(notify_time_title)
                                        : getString(R.string.app_name)
                        )
                        .setContentText(
                                mIsAfterN ?
                                        WellnessUtils.formatTitle(notify_distance_title)
                                        : notify_time_title
                        )
                        .setContentIntent(pendingIntentClick)
                        .addAction(periodAction)
                        .setColor(themeColor);

        /* For style */
        if (mIsAfterN) {
            // On N and later the title holds the time and the text the distance, with a tinted
            // workout-type large icon; earlier versions show the app name, the time, and an inbox
            // style listing both lines.
            notification.setLargeIcon(
                    WellnessUtils.tintImage(BitmapFactory
                                    .decodeResource(
                                            getResources(),
                                            WorkoutHelper.getWorkoutTypeIcon(mRecorder)
                                    ),
                            themeColor
                    )
            );
        } else {
            // The notification is then posted with startForeground under the fixed id 255, so each
            // tick replaces the same notification and keeps the service in the foreground.
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(getString(R.string.app_name))
                    .addLine(notify_time_title)
                    .addLine(notify_distance_title);
            /* Add to notification. */
            notification.setStyle(inboxStyle);
        }

        /* Notify. */
        startForeground(255, notification.build());
    }

    /**
     * Sets {@link #mRecorder}'s duration.
     */
    private void setWorkoutDuration() {
        // Duration is in seconds. A local workout uses the recorder's start and pause times; a
        // remote one adds the seconds since the last snapshot to that snapshot's total, e.g. a 300
        // s snapshot stamped at 100 000 ms read at 105 500 ms gives 305.
        long curDuration = 0;
        boolean bIsWorkoutStatePaused = (mRecorder.getState() == WorkoutRecorder.State.PAUSED);
        long currentTimeStamp = System.currentTimeMillis();

        if (!mIsRemoteDeviceWorkout) {
            if (bIsWorkoutStatePaused) {
                curDuration = (mRecorder.getStartPauseTime() - mRecorder.getStartTime() - mRecorder.getPauseTime()) / 1000;

            } else {
                curDuration = (currentTimeStamp - mRecorder.getStartTime() - mRecorder.getPauseTime()) / 1000;
            }
        } else {
            if (bIsWorkoutStatePaused) {
                curDuration = mRecorder.getRemoteTotalDuration();
            } else {
                curDuration =
                        (currentTimeStamp - mRecorder.getRemoteLastTimeStamp()) / 1000 +
                                mRecorder.getRemoteTotalDuration();
            }
            // A zero timestamp means no snapshot has arrived yet, so 0 is shown.
            if (mRecorder.getRemoteLastTimeStamp() == 0) {
                curDuration = 0;
            } else if (curDuration >= mLastRemoteDuration) {
                mLastRemoteDuration = curDuration;
            } else {
                curDuration = mLastRemoteDuration;
            }
        }

        mRecorder.setDuration(curDuration);

    }

    /**
     * Runs on the main looper and drives the periodic snapshot push to the wear.
     */
    private class UiHandler extends Handler {

        public UiHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case UI_MSG_SYNC_MOBILE_RECORDING_PAGE_INFO:
                    WorkoutCurrentInfoSyncItem localSyncItem;
                    // An item attached by updateLocalWorkoutStateToWear is sent as is; empty or
                    // delayed messages compute a fresh snapshot, which may be null and is still
                    // sent.
                    if (message.obj instanceof WorkoutCurrentInfoSyncItem) {
                        localSyncItem = (WorkoutCurrentInfoSyncItem) message.obj;
                    } else {
                        localSyncItem = getLocalWorkoutSyncItem();
                    }
                    if (mWearDataLayerManager != null) {
                        mWearDataLayerManager.sendCurrentWorkoutInfoToWear(localSyncItem);
                    }
                    // Rescheduling happens only while the workout is started, so a pause or stop
                    // ends the loop after one last send.
                    if (localSyncItem != null && localSyncItem.getState() == 0) {
                        sendEmptyMessageDelayed(
                                UI_MSG_SYNC_MOBILE_RECORDING_PAGE_INFO,
                                MOBILE_RECORDING_PAGE_INFO_SYNC_INTERVAL
                        );
                    }
                    break;
                default:
                    break;

            }
        }
    }

    private class LocationRequestRecordEventListener implements WorkoutRecorder.IRecordEventListener {

        private int mLatestStatus = 3;  // 0-- GPS off; 1-- GPS on, accuracy above 24; 2-- locating; 3-- initial value
        /**
         * Positions buffered since the last send to the wear.
         */
        private List<Location> mLocationList = new ArrayList<>();

        @Override
        public void onLocationUpdated(Location location) {
            if (mWearDataLayerManager != null && location != null) {
                // Only latitude and longitude are copied into a new Location under the
                // "phone_provider" provider, so other fields do not reach the JSON.
                Location tmpLocation = new Location("phone_provider");
                tmpLocation.setLongitude(location.getLongitude());
                tmpLocation.setLatitude(location.getLatitude());
                mLocationList.add(tmpLocation);
                // The first fix after any other status switches to 2, notifies the wear and
                // flushes the buffer. The buffer is cleared even when the recorder is not started,
                // so those points are dropped.
                if (mLatestStatus != 2) {
                    mLatestStatus = 2;
                    mWearDataLayerManager.sendLocationStatusToWear(
                            String.valueOf(mLatestStatus)
                    );
                    if (mRecorder != null && mRecorder.getState() == WorkoutRecorder.State.STARTED) {
                        mWearDataLayerManager.sendLocationInfoToWear(
                                new Gson().toJson(mLocationList)
                        );
                    }
                    mLocationList.clear();
                } else {
                    // While locating, points go out in batches of three, e.g. the third buffered
                    // fix triggers one send of three positions.
                    if (mLocationList.size() >= 3) {
                        if (mRecorder != null && mRecorder.getState() == WorkoutRecorder.State.STARTED) {
                            mWearDataLayerManager.sendLocationInfoToWear(
                                    new Gson().toJson(mLocationList)
                            );
                        }
                        mLocationList.clear();
                    }
                }
            }
        }

        @Override
        public void onStepUpdated(float steps) {

        }

        @Override
        public void onSensorStateChanged(WorkoutRecorder.SensorEventType type, float value) {
            // Nothing happens without a wear connection.
            if (mWearDataLayerManager != null) {
                switch (type) {
                    case GPS_STATE:
                        // GPS on sets status 1; GPS off resets accuracy to -1 and sets status 0.
                        // Both flush the buffer, so any pending points go out with the new status.
                        boolean bGPSEnabled = ((int) value == WorkoutRecorder.SENSOR_EVENT_GPS_ON);
                        if (bGPSEnabled) {
                            mLatestStatus = 1;
                            mWearDataLayerManager.sendLocationStatusToWear(
                                    String.valueOf(mLatestStatus)
                            );
                            if (mRecorder != null && mRecorder.getState() == WorkoutRecorder.State.STARTED) {
                                mWearDataLayerManager.sendLocationInfoToWear(
                                        new Gson().toJson(mLocationList)
                                );
                            }
                            mLocationList.clear();
                        } else {
                            mLocationAccuracy = -1;
                            mLatestStatus = 0;
                            mWearDataLayerManager.sendLocationStatusToWear(
                                    String.valueOf(mLatestStatus)
                            );
                            if (mRecorder != null && mRecorder.getState() == WorkoutRecorder.State.STARTED) {
                                mWearDataLayerManager.sendLocationInfoToWear(
                                        new Gson().toJson(mLocationList)
                                );
                            }
                            mLocationList.clear();
                        }
                        break;
                    case GPS_ACCURATE:
                        mLocationAccuracy = value;
                        // Accuracy above 24 moves to status 1 once; values of 24 or below leave
                        // the status alone, and the next location update sets it back to 2.
                        if (mLocationAccuracy > 24 && mLatestStatus != 1) {
                            mLatestStatus = 1;
                            mWearDataLayerManager.sendLocationStatusToWear(
                                    String.valueOf(mLatestStatus)
                            );
                            if (mRecorder != null && mRecorder.getState() == WorkoutRecorder.State.STARTED) {
                                mWearDataLayerManager.sendLocationInfoToWear(
                                        new Gson().toJson(mLocationList)
                                );
                            }
                            mLocationList.clear();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
