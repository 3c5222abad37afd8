/*
 * Drives a set of standard and vendor-defined motion sensors and turns their events into step and
 * step-length updates, workout repetition posts, sleep records and idle reminders. A single
 * instance, created through getInstance, registers listeners and records the registered sensor
 * types in a map, so repeated registration calls change nothing. Commands go to a sensor by
 * registering the user-info sensor with a coded value in the report-latency argument. A flush ends
 * either with that sensor's next event or with onFlushCompleted for a plain platform flush, and
 * then the queued FlushActions run in order. Life-log-changing events drive a sleep state machine
 * whose flags live in SharedPreferences. Life-log entries are buffered between light sleep and the
 * next user-info event, and the recorder's queue is saved as a comma-separated string so it can be
 * merged back after registration restarts.
 */
package com.teltario.wellness;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.teltario.wellness.coach.CoachDataModel;
import com.teltario.wellness.coach.WorkoutDataService;
import com.teltario.wellness.dbhelper.Profile;
import com.teltario.wellness.dbhelper.Sleep;
import com.teltario.wellness.dbhelper.SleepDao;
import com.teltario.wellness.debug.LogFileWriter;
import com.teltario.wellness.debug.RawRecoder;
import com.teltario.wellness.notification.NotificationHelperRemindMe;
import com.teltario.wellness.sleep.AutoSleepRecorder;
import com.teltario.wellness.sleep.SleepActionFragment;
import com.teltario.wellness.utils.LifeLog;
import com.teltario.wellness.utils.ProfileHelper;
import com.teltario.wellness.utils.TimeUnitInMillis;
import com.teltario.wellness.utils.Utility;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * This is the step count sensor manager used by APOLLO.
 *
 */
@SuppressLint("DefaultLocale")
@TargetApi(23)
public class StepCountManager_APOLLO extends StepCountManager implements AutoSleepRecorder.Listener,
        PowerStatusMonitor.PowerStatusListener {
    /**
     * Singleton, created on the first getInstance call. The static helpers checkSensorInstance,
     * enableRaw, dumpQueueToFile, isRawSensorRegistered and doTest read it and do nothing while it
     * is null.
     */
    private static StepCountManager_APOLLO s_stepCountManager = null;

    // About UserInfo
    private static final int USER_INFO_GROUP = 1;
    /**
     * Command codes for the type argument of registerUserInfoSensor. The value the sensor actually
     * receives is the matching _LATENCY_US constant or workout-type constant below.
     * registerUserInfoSensor picks it and passes it where registerListener expects a maximum
     * report latency.
     */
    private static final int UPDATE_ASUS_SLEEP_ALGORITHM = 1;
    private static final int UPDATE_ASUS_SLEEP_ALGORITHM_LATENCY_US = 805306416;
    private static final int STOP_ASUS_SLEEP_ALGORITHM = 2;
    private static final int STOP_ASUS_SLEEP_ALGORITHM_LATENCY_US = 805306380;
    private static final int UPDATE_ASUS_USER_INFO = 3;
    private static final int UPDATE_ASUS_WORKOUT_INFO = 4;
    private static final int STOP_ASUS_WORKOUT = 5;
    private static final int UPDATE_WATCH_CHARGING_STATE = 6;
    private static final int UPDATE_WATCH_DISCHARGING_STATE = 7;
    private static final int UPDATE_WATCH_CHARGING_STATE_LATENCY_US = 536872448;
    private static final int UPDATE_WATCH_DISCHARGING_STATE_LATENCY_US = 536871424;
    /**
     * These workout-type values travel in the latency slot for the workout-info and stop-workout
     * commands. The NONE value is used both to stop a workout and for coach types that have no
     * code of their own.
     */
    private static final int ASUS_WORKOUT_TYPE_NONE = 805830656;
    private static final int ASUS_WORKOUT_TYPE_PUSH_UP = 806879232;
    private static final int ASUS_WORKOUT_TYPE_SIT_UP = 807927808;
    private static final int ASUS_WORKOUT_TYPE_SHOULDER_PRESS = 808976384;
    private static final int ASUS_WORKOUT_TYPE_CHEST_PRESS = 810024960;
    private static final int ASUS_WORKOUT_TYPE_BUTTERFLY = 811073536;
    private static final int ASUS_WORKOUT_TYPE_LAT_PULLDOWN = 812122112;
    private static final int ASUS_WORKOUT_TYPE_ROWING = 813170688;

    /* this is the extended sensor type */
    private static final int SENSOR_TYPE_APOLLO_LIFE_LOG = 65636;
    private static final int SENSOR_TYPE_APOLLO_SIT_UP_COUNTER = 65637;
    private static final int SENSOR_TYPE_APOLLO_PUSH_UP_COUNTER = 65638;
    private static final int SENSOR_TYPE_APOLLO_STEP_LENGTH_MEASURER = 65646;
    private static final int SENSOR_TYPE_APOLLO_USER_INFO = 65644;
    private static final int SENSOR_TYPE_APOLLO_LIFE_LOG_CHANGING = 65647;
    private static final int SENSOR_TYPE_APOLLO_GYM_WORKOUT = 65648;
    /**
     * Equal to the platform's Sensor.TYPE_STEP_COUNTER; the types above are extended types that
     * are looked up by number.
     */
    private static final int SENSOR_TYPE_STEP_COUNTER = 19;

    /* use for log to readable data */
    private static String mappingSensorName(int type) {
        // Types not listed below keep this initial value, so logs show UNKNOWN instead of failing.
        String sensorName = "UNKNOWN";
        switch (type) {
            case SENSOR_TYPE_STEP_COUNTER:
                sensorName = "STEP_COUNTER";
                break;
            case SENSOR_TYPE_APOLLO_LIFE_LOG:
                sensorName = "LIFE_LOG";
                break;
            case SENSOR_TYPE_APOLLO_SIT_UP_COUNTER:
                sensorName = "SIT_UP";
                break;
            case SENSOR_TYPE_APOLLO_PUSH_UP_COUNTER:
                sensorName = "PUSH_UP";
                break;
            case SENSOR_TYPE_APOLLO_USER_INFO:
                sensorName = "USER_INFO";
                break;
            case SENSOR_TYPE_APOLLO_STEP_LENGTH_MEASURER:
                sensorName = "STEP_LENGTH_MEASURER";
                break;
            case SENSOR_TYPE_APOLLO_LIFE_LOG_CHANGING:
                sensorName = "LIFE_LOG_CHANGING";
                break;
            case SENSOR_TYPE_APOLLO_GYM_WORKOUT:
                sensorName = "GYM_WORKOUT";
                break;
        }
        return sensorName;
    }

    public static StepCountManager_APOLLO getInstance(Context context, StepCountCallback callback) {
        // Lazy creation without locking. The context and callback only matter on the first call;
        // later calls return the existing instance and ignore both arguments.
        if (s_stepCountManager == null) {
            s_stepCountManager = new StepCountManager_APOLLO(context, callback);
        }
        return s_stepCountManager;
    }

    /**
     * The key is Sensor.getType(), and a present entry means this listener is registered for that
     * type. registerSensor, registerUserInfoSensor and unRegisterSensor keep the map in step with
     * SensorManager. Because the key is the type, the wake-up and non-wake-up variants of one type
     * share a single entry.
     */
    private HashMap<Integer, Boolean> mSensorRegisterStatus = new HashMap<Integer, Boolean>();
    private PowerManager mPowerManager = null;
    private PowerStatusMonitor mPowerMonitor = null;
    /**
     * -1 means there is no workout baseline yet; the first sit-up, push-up or gym event sets it.
     * The fitness register and unregister paths reset it.
     */
    private long mWorkoutBase = -1;
    /**
     * True from a successful flush request until onFlushCompleted (for the step counter) or the
     * user-info event ends the flush. While it is true, doFlush only queues actions.
     */
    private boolean mDoingFlush = false;
    /**
     * Consulted only when life-log changing is unsupported. getBatchingLatency uses it to choose
     * between BATCHING_LATENCY_US and 0.
     */
    private boolean mIsBatchingMode = true;
    /**
     * FIFO list of work to run once the current flush ends; handleActionQueue drains it
     * completely.
     */
    private LinkedList<FlushAction> mActionQueue = new LinkedList<FlushAction>();
    private boolean mIsSupportLifeLogChanging = false;
    /**
     * Counts how often handleLifeLogChanging switched theater mode on. mObserverTheaterModeCount
     * counts setting changes seen while that count is above zero. Both are read and written only
     * under mSynchronizedLocker.
     */
    private int mAutoTheaterModeCount = 0;
    private int mObserverTheaterModeCount = 0;
    private final Object mSynchronizedLocker = new Object();
    /**
     * Set by the first light-sleep changing event. While it is true, collectSleepPattern buffers
     * entries in mLifeLogQueue instead of feeding the recorder, until the next user-info event
     * drains them.
     */
    private boolean mNeedToQueueLifeLog = false;
    private LinkedList<LifeLog> mLifeLogQueue = new LinkedList<LifeLog>();
    /**
     * Set by registerStepCountSensor. The next queue dump then merges the persisted queue from
     * SharedPreferences and clears this flag, so the merge happens once per registration.
     */
    private boolean mProcessesHasBeenKilled = true;
    /**
     * cleanLifeLogQueueSPInBackground clears this to skip the next save, so the preference it just
     * emptied is not rewritten. The user-info handler sets it back to true.
     */
    private boolean mNeedToSaveSharedPreferences = true;
    private TheaterModeObserver mTheaterModeObserver = null;
    private RawRecoder mRawRecorder;

    private final static int BATCHING_LATENCY_US = 60000000;// 1 min
    /**
     * Used for every registration when life-log changing is supported, whatever mIsBatchingMode
     * holds.
     */
    private final static int SINGLE_BATCHING_LATENCY_US = 0x000F4240;

    /**
     * Fed life-log entries. It calls back onSleepRecordCreate with finished records and
     * onTheaterModeChanged is forwarded to it.
     */
    private AutoSleepRecorder mSleepRecorder = new AutoSleepRecorder(this);
    /**
     * Counts consecutive sedentary events inside the alert window. Step events, charging or
     * leaving the window clear it, and so does a shown reminder.
     */
    private int mIdleAlarmAccumulation = 0;
    private boolean mIdleAlarmShowing = false;

    /**
     * Work to run after a flush finishes. NONE only causes a flush, and ENABLE_BATCHING is queued
     * without starting one.
     */
    private enum FlushAction {
        NONE,
        REGISTER_FITNESS_SENSOR,
        DISABLE_BATCHING,
        ENABLE_BATCHING,
        UPDATE_CHARGING_STATE,
        UPDATE_DISCHARGING_STATE
    }

    /**
     * Runs as an instance initializer, before the constructor body that tests it, and it depends
     * on sensorManager being set by the time super(...) returns. The true argument asks for the
     * wake-up variant.
     */
    private final Sensor mSensorLifeLogChanging = sensorManager.getDefaultSensor(
            SENSOR_TYPE_APOLLO_LIFE_LOG_CHANGING, true);
    private final Sensor mSensorStepCount;
    private final Sensor mSensorLifeLog;
    private final Sensor mSensorSitUp;
    private final Sensor mSensorPushUp;
    private final Sensor mSensorStepLengthMeasurer;
    private final Sensor mSensorUserInfo;
    private final Sensor mSensorGymWorkout;

    protected StepCountManager_APOLLO(Context context, StepCountCallback callback) {
        super(context, callback);
        // The step counter is taken as the wake-up variant only when the life-log changing sensor
        // exists; otherwise the default variant is used. USER_INFO is always looked up as the
        // default variant.
        if (mSensorLifeLogChanging != null) {
            mIsSupportLifeLogChanging = true;
            mSensorStepCount = sensorManager.getDefaultSensor(SENSOR_TYPE_STEP_COUNTER, true);
        } else {
            mSensorStepCount = sensorManager.getDefaultSensor(SENSOR_TYPE_STEP_COUNTER);
        }
        mSensorLifeLog = sensorManager.getDefaultSensor(SENSOR_TYPE_APOLLO_LIFE_LOG, true);
        mSensorSitUp = sensorManager.getDefaultSensor(SENSOR_TYPE_APOLLO_SIT_UP_COUNTER, true);
        mSensorPushUp = sensorManager.getDefaultSensor(SENSOR_TYPE_APOLLO_PUSH_UP_COUNTER, true);
        mSensorStepLengthMeasurer = sensorManager.getDefaultSensor(
                SENSOR_TYPE_APOLLO_STEP_LENGTH_MEASURER, true);
        mSensorUserInfo = sensorManager.getDefaultSensor(SENSOR_TYPE_APOLLO_USER_INFO);
        mSensorGymWorkout = sensorManager.getDefaultSensor(SENSOR_TYPE_APOLLO_GYM_WORKOUT, true);
    }

    /* Start Override API of base */

    @Override
    public boolean registerFitnessSensor() {
        logv("[registerFitnessSensor]");
        // Registration waits until pending sensor data is flushed, and doRegisterFitnessSensor
        // then runs from handleActionQueue. The true result does not reflect whether that later
        // registration succeeds.
        doFlush(FlushAction.REGISTER_FITNESS_SENSOR);
        return true;
    }

    /**
     * Called from handleActionQueue()
     */
    private void doRegisterFitnessSensor() {
        boolean ret = false;
        // The workout-type command is sent before the exercise sensor is registered. Batching is
        // then turned off, which is a no-op when life-log changing is supported.
        if (mIsSupportLifeLogChanging) {
            registerUserInfoSensor(mSensorUserInfo, UPDATE_ASUS_WORKOUT_INFO);
        }
        enableBatchingMode(false);
        CoachDataModel coachDataModel = WApplication.getInstance().getCoachDataModel();
        // Coach types not listed register no sensor, which leaves ret false and mWorkoutBase
        // unchanged.
        switch (coachDataModel.getType()) {
            case PUSHUP:
                ret = registerSensor(mSensorPushUp);
                break;
            case SITUP:
                ret = registerSensor(mSensorSitUp);
                break;
            case SHOULDER_PRESS:
            case CHEST_PRESS:
            case BUTTERFLY:
            case LAT_PULL_DOWN:
                ret = registerSensor(mSensorGymWorkout);
                break;
            default:
                break;
        }
        // ret is also true when the sensor was already registered. In either case the next event
        // of the session sets a fresh baseline.
        if (ret) {
            mWorkoutBase = -1;
        }
    }

    @Override
    public void unRegisterFitnessSensor() {
        logv("[unRegisterFitnessSensor]");
        // Sends the stop-workout command, unregisters all three counters whatever the coach type
        // is, and restores batching.
        if (mIsSupportLifeLogChanging) {
            registerUserInfoSensor(mSensorUserInfo, STOP_ASUS_WORKOUT);
        }
        unRegisterSensor(mSensorPushUp);
        unRegisterSensor(mSensorSitUp);
        unRegisterSensor(mSensorGymWorkout);
        mWorkoutBase = -1;
        enableBatchingMode(true);
    }

    @Override
    public void onMainPageLaunch(boolean launch) {
        logv(String.format("[onMainPageLaunch], launch = %b, mDoingFlush = %b", launch,
                mDoingFlush));
        // Turning batching off waits for a flush, so buffered events are delivered first. Turning
        // it on is immediate unless a flush is running. In that case ENABLE_BATCHING is queued
        // without starting a second flush and runs when the current one ends.
        if (launch) {
            doFlush(FlushAction.DISABLE_BATCHING);
        } else {
            if (!mDoingFlush) {
                enableBatchingMode(true);
            } else {
                // Wait for onFlushCompleted() to handle it
                doFlush(FlushAction.ENABLE_BATCHING);
            }
        }
    }

    public synchronized boolean enableBatchingMode(boolean enable) {
        // Returns false in single-batch mode, where latency is fixed. It returns true both when
        // the mode changed and when it already matched the request.
        boolean changed = true;
        if (mIsSupportLifeLogChanging) {
            //this batch is single batch
            logv("Single batch mode.");
            changed = false;
        } else if (enable != mIsBatchingMode) {
            logv("[enableBatchingMode] = " + enable);
            mIsBatchingMode = enable;
            // Report latency is fixed at registration, so each sensor is unregistered and
            // registered again to pick up the new getBatchingLatency(). Unregistering first is
            // required because registerSensor skips types already present in
            // mSensorRegisterStatus.
            unRegisterSensor(mSensorStepCount);
            unRegisterSensor(mSensorLifeLog);
            unRegisterSensor(mSensorLifeLogChanging);
            registerSensor(mSensorStepCount);
            registerSensor(mSensorLifeLog);
            registerSensor(mSensorLifeLogChanging);
            if (mIsSupportStepLength) {
                unRegisterSensor(mSensorStepLengthMeasurer);
                registerSensor(mSensorStepLengthMeasurer);
            }
            // An active raw recorder is re-registered with the same new latency.
            reRegisterRaw();
        }
        return changed;
    }

    @Override
    public void registerStepCountSensor() {
        // Makes the next user-info dump merge the persisted life-log queue.
        mProcessesHasBeenKilled = true;
        registerSensor(mSensorStepCount);
        registerSensor(mSensorLifeLog);
        registerSensor(mSensorLifeLogChanging);
        // Step-length support is decided by whether this sensor registers, and the result is kept
        // for registerUserInfoAgain and enableBatchingMode.
        mIsSupportStepLength = registerSensor(mSensorStepLengthMeasurer);
        if (mIsSupportStepLength) {
            // Sends the packed user profile. Without life-log changing, no user-info event is
            // handled to end the command, so the sensor is unregistered at once to allow the next
            // command.
            registerUserInfoSensor(mSensorUserInfo, UPDATE_ASUS_USER_INFO);
            if (!mIsSupportLifeLogChanging) {
                unRegisterSensor(mSensorUserInfo);
            }
        }
        // Switches in the private "debug" preferences turn on raw recording and log-file capture.
        // Log capture starts only if it is not already running.
        if (getContext().getSharedPreferences("debug", Context.MODE_PRIVATE)
                .getBoolean("recording_raw", false)) {
            enableRaw(true);
        }
        if (getContext().getSharedPreferences("debug", Context.MODE_PRIVATE)
                .getBoolean("recoding_app_log", false) && !LogFileWriter.isRecordingLog()) {
            LogFileWriter.start(getContext());
        }
        mPowerMonitor = PowerStatusMonitor.getInstance(getContext());
        mPowerMonitor.setEventListener(this);
        mPowerMonitor.startMonitor();
        // The observer watches the global theater_mode_on setting, including descendant URIs. Its
        // Handler is bound to the looper of the thread that calls this method.
        mTheaterModeObserver = new TheaterModeObserver(new Handler());
        getContext().getContentResolver().registerContentObserver(
                Settings.Global.getUriFor("theater_mode_on"), true, mTheaterModeObserver);
    }

    @Override
    public void unRegisterStepCountSensor() {
        // Undoes registerStepCountSensor. The fitness counters are left to
        // unRegisterFitnessSensor.
        unRegisterSensor(mSensorStepCount);
        unRegisterSensor(mSensorLifeLog);
        unRegisterSensor(mSensorLifeLogChanging);
        unRegisterSensor(mSensorStepLengthMeasurer);
        unRegisterSensor(mSensorUserInfo);
        if (mPowerMonitor != null) {
            mPowerMonitor.setEventListener(null);
            mPowerMonitor.stopMonitor();
            mPowerMonitor = null;
        }
        if (mTheaterModeObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mTheaterModeObserver);
            mTheaterModeObserver = null;
        }
    }

    /* End Override API of base */

    private boolean isSensorRegistered(int type) {
        // A type with no entry counts as not registered.
        return mSensorRegisterStatus.containsKey(type) ? mSensorRegisterStatus.get(type) : false;
    }

    private int getBatchingLatency() {
        // With life-log changing, SINGLE_BATCHING_LATENCY_US is used. Otherwise batching on gives
        // BATCHING_LATENCY_US, and batching off gives 0, which means no batching.
        return mIsSupportLifeLogChanging ? SINGLE_BATCHING_LATENCY_US
                : mIsBatchingMode ? BATCHING_LATENCY_US : 0;
    }

    public synchronized boolean registerSensor(Sensor sensor) {
        // Returns true when the type is already registered or registration succeeds, and false for
        // a null sensor or a failure. Every sensor is sampled with a 62500 µs period.
        boolean ret = false;
        if (sensor != null) {
            if (isSensorRegistered(sensor.getType())) {
                ret = true;
            } else {
                ret = sensorManager.registerListener(this, sensor,
                        62500, getBatchingLatency());
                if (ret) {
                    mSensorRegisterStatus.put(sensor.getType(), true);
                }
                logv(String.format("[registerSensor] sensor: %s, ret = %b, isBatching = %b",
                        sensor.getName(), ret, mIsBatchingMode));
            }
        }
        return ret;
    }

    private synchronized boolean registerUserInfoSensor(Sensor sensor, int type) {
        // Sends one command by registering the user-info sensor with a coded value in the latency
        // slot. If the sensor is still registered from an earlier command, nothing is sent and
        // false is returned. doFlush then treats the flush as not started and drains the queue at
        // once.
        boolean ret = false;
        if (sensor != null) {
            if (isSensorRegistered(sensor.getType())) {
                logv("isAlreadyRegisterUserInfo, type = " + type);
            } else {
                int latencyTime = 0;
                if (type == UPDATE_ASUS_SLEEP_ALGORITHM) {
                    latencyTime = UPDATE_ASUS_SLEEP_ALGORITHM_LATENCY_US;
                } else if (type == STOP_ASUS_SLEEP_ALGORITHM) {
                    latencyTime = STOP_ASUS_SLEEP_ALGORITHM_LATENCY_US;
                } else if (type == UPDATE_WATCH_CHARGING_STATE) {
                    latencyTime = UPDATE_WATCH_CHARGING_STATE_LATENCY_US;
                } else if (type == UPDATE_WATCH_DISCHARGING_STATE) {
                    latencyTime = UPDATE_WATCH_DISCHARGING_STATE_LATENCY_US;
                } else if (type == STOP_ASUS_WORKOUT) {
                    latencyTime = ASUS_WORKOUT_TYPE_NONE;
                } else if (type == UPDATE_ASUS_WORKOUT_INFO) {
                    CoachDataModel coachDataModel = WApplication.getInstance()
                            .getCoachDataModel();
                    switch (coachDataModel.getType()) {
                        case PUSHUP:
                            latencyTime = ASUS_WORKOUT_TYPE_PUSH_UP;
                            break;
                        case SITUP:
                            latencyTime = ASUS_WORKOUT_TYPE_SIT_UP;
                            break;
                        case SHOULDER_PRESS:
                            latencyTime = ASUS_WORKOUT_TYPE_SHOULDER_PRESS;
                            break;
                        case CHEST_PRESS:
                            latencyTime = ASUS_WORKOUT_TYPE_CHEST_PRESS;
                            break;
                        case BUTTERFLY:
                            latencyTime = ASUS_WORKOUT_TYPE_BUTTERFLY;
                            break;
                        case LAT_PULL_DOWN:
                            latencyTime = ASUS_WORKOUT_TYPE_LAT_PULLDOWN;
                            break;
                        default:
                            latencyTime = ASUS_WORKOUT_TYPE_NONE;
                            break;
                    }
                } else {
                    // Any other type, including the user-info update, packs the profile into the
                    // value.
                    Profile profile = ProfileHelper.getStandardProfile();
                    int height, weight;
                    // Unit 0 is used as stored. Any other unit is converted from inches or pounds
                    // and rounded to whole cm or kg.
                    height = profile.getHeight_unit() == 0 ? profile.getHeight() : Math
                            .round(WellnessUtils.inchesToCm(profile.getHeight()));
                    weight = profile.getWeight_unit() == 0 ? profile.getWeight() : Math
                            .round(WellnessUtils.lbsToKg(profile.getWeight()));

                    int age = profile.getAge();
                    int gender = profile.getGender();
                    // This local is only logged; the packed value uses USER_INFO_GROUP, which is
                    // also 1.
                    int user_info_group = 1;
                    LogFileWriter.writeLogToFile(String.format(
                            "height = %d\nweight = %d\nage = %d\ngender = %d\nuser_info_group = %d\n",
                            height, weight, age, gender, user_info_group));

                    // Shift binds tighter than OR, so height takes the low 9 bits, weight bits 9
                    // to 17, age bits 18 to 25, gender bits 26 to 27 and the group bit 28.
                    // Example: height 170, weight 65, age 30, gender 1 give 170 + 33280 + 7864320
                    // + 67108864 + 268435456 = 343442090. Values wider than their field overlap
                    // the next one.
                    latencyTime = weight << 9 | height | (age << 18) | (gender << 26)
                            | (USER_INFO_GROUP << 28);
                }
                ret = sensorManager.registerListener(this, sensor,
                        62500, latencyTime);
                if (ret) {
                    mSensorRegisterStatus.put(sensor.getType(), true);
                }
                logv(String.format(
                        "[registerSensor] sensor: %s, ret = %b, latencyTime = %s, type = %s",
                        sensor.getName(), ret, latencyTime, type));
            }
        }
        return ret;
    }

    /**
     * Removing the entry lets a later registerSensor or registerUserInfoSensor register again.
     * Types that are not registered are ignored.
     */
    public synchronized void unRegisterSensor(Sensor sensor) {
        if (sensor != null) {
            int type = sensor.getType();
            if (isSensorRegistered(type)) {
                sensorManager.unregisterListener(this, sensor);
                mSensorRegisterStatus.remove(type);
                logv(String.format("[unRegisterSensor] sensor: %s", sensor.getName()));
            }
        }
    }

    @Override
    public void enableSleepSensor(boolean enable) {
        // not supported on APOLLO 
    }

    public static boolean hasFitnessSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        // Static check that needs both the wake-up sit-up and push-up sensors. The gym workout
        // sensor does not affect the answer.
        Sensor sensorSitUp = sensorManager.getDefaultSensor(SENSOR_TYPE_APOLLO_SIT_UP_COUNTER,
                true);
        Sensor sensorPushUp = sensorManager.getDefaultSensor(SENSOR_TYPE_APOLLO_PUSH_UP_COUNTER,
                true);
        if (sensorSitUp != null && sensorPushUp != null) {
            return true;
        }
        return false;
    }

    private static String getEventValuesDebugStr(float[] values) {
        // Formats the values as "{a, b, ...}" for logs, e.g. {12.0, 3.0}. A null or empty array
        // gives "null".
        String result = "null";
        if (values != null && values.length > 0) {
            result = "{" + values[0];
            for (int i = 1; i < values.length; i++) {
                result += ", " + values[i];
            }
            result += "}";
        }
        return result;
    }

    @Override
    public void onPowerConnectedStatusChange(boolean isConnected) {
        logv("onPowerConnectedStatusChange = " + isConnected);
        // With life-log changing, the new charging state is sent as a command once the flush ends.
        // Otherwise only a flush is started, with NONE queued, which handleActionQueue ignores.
        if (mIsSupportLifeLogChanging) {
            doFlush(isConnected ? FlushAction.UPDATE_CHARGING_STATE
                    : FlushAction.UPDATE_DISCHARGING_STATE);
        } else {
            doFlush(FlushAction.NONE);
        }
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // The method is synchronized like the registry methods, so event handling never
        // interleaves with registration or flush bookkeeping.
        if (event == null || event.sensor == null) {
            return;
        }

        if (mPowerManager == null) {
            mPowerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        }
        // A partial wake lock keeps the CPU running while the event is handled. The finally block
        // releases it even if handling throws, and exceptions are only printed.
        PowerManager.WakeLock wl = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "zenfit-sensor_listener");
        try {
            wl.acquire();

            long now = System.currentTimeMillis();
            int type = event.sensor.getType();
            String sensorName = mappingSensorName(type);
            Log.d(TAG, "[onSensorChanged], type = " + sensorName + ", values = "
                    + getEventValuesDebugStr(event.values));

            if (type == SENSOR_TYPE_STEP_COUNTER) {
                long count = (long) event.values[0];
                onStepCountUpdate(count);
                LogFileWriter.writeLogToFile(now, String.format("StepCount: count = %d", count));
                // Any step event clears the idle count and dismisses a reminder that is showing.
                mIdleAlarmAccumulation = 0;
                if (mIdleAlarmShowing) {
                    NotificationHelperRemindMe.getInstance().cancelNotification(
                            NotificationHelperRemindMe.WARM_UP_NOTIFICATION_ID, getContext());
                    mIdleAlarmShowing = false;
                }

            } else if (type == SENSOR_TYPE_APOLLO_STEP_LENGTH_MEASURER) {
                long count = (long) event.values[0];
                onStepLengthMeasurerUpdate(count);
                LogFileWriter
                        .writeLogToFile(now, String.format("StepLengthMeasurer: count = %d", count));
            } else if (type == SENSOR_TYPE_APOLLO_SIT_UP_COUNTER
                    || type == SENSOR_TYPE_APOLLO_PUSH_UP_COUNTER) {
                CoachDataModel coachDataModel = WApplication.getInstance().getCoachDataModel();
                // Events are ignored unless a sit-up or push-up session is coaching. Either
                // sensor's value is accepted for either of these two session types.
                boolean handle = coachDataModel.isCoaching()
                        && (coachDataModel.getType() == CoachDataModel.eType.SITUP
                        || coachDataModel.getType() == CoachDataModel.eType.PUSHUP);
                if (handle) {
                    // The sensor reports a running total, so the session count is that total minus
                    // the first value seen. A first value of 120 sets the base and posts 0; a
                    // later 125 posts 5.
                    long sensorValue = Math.round(event.values[0]);
                    if (mWorkoutBase < 0) {
                        mWorkoutBase = sensorValue;
                    }
                    long diff = sensorValue - mWorkoutBase;
                    LogFileWriter.writeLogToFile(now, String.format(
                            "%s: sensorValue = %d, base = %d, diff=%d", sensorName, sensorValue,
                            mWorkoutBase, diff));
                    postEBComment(WorkoutDataService.class.getName(), "fitness_activity",
                            diff);
                }
            } else if (type == SENSOR_TYPE_APOLLO_GYM_WORKOUT) {
                CoachDataModel coachDataModel = WApplication.getInstance().getCoachDataModel();
                boolean handle = coachDataModel.isCoaching()
                        && coachDataModel.isGymWorkout(coachDataModel.getType());
                if (handle) {
                    // Gym events carry an increment in values[1], which is summed. Values 3 then 2
                    // set the base to 3 and post 3, then post 5.
                    long sensorValue = Math.round(event.values[1]);
                    if (mWorkoutBase < 0) {
                        mWorkoutBase = sensorValue;
                    } else {
                        mWorkoutBase += sensorValue;
                    }
                    LogFileWriter.writeLogToFile(now, String.format(
                            "%s: sensorValue = %d, base = %d", sensorName, sensorValue, mWorkoutBase));
                    postEBComment(WorkoutDataService.class.getName(), "fitness_activity",
                            mWorkoutBase);
                }
            } else if (type == SENSOR_TYPE_APOLLO_LIFE_LOG) {
                // values[0] is the activity label and values[1] is how long ago the activity
                // started; handleLifeLog uses it to back-date the entry.
                int labelActivity = (int) event.values[0];
                long delayTime = (long) event.values[1];
                handleLifeLog(labelActivity, delayTime);
            } else if (type == SENSOR_TYPE_APOLLO_LIFE_LOG_CHANGING) {
                int labelActivity = (int) event.values[0];
                long delayTime = (long) event.values[1];
                handleLifeLogChanging(labelActivity, delayTime);
            } else if (type == SENSOR_TYPE_APOLLO_USER_INFO && mIsSupportLifeLogChanging) {
                // Dump LifeLog queue
                if (mNeedToQueueLifeLog && mLifeLogQueue.size() >= 0) {
                    Collections.sort(mLifeLogQueue, LifeLog.COMPARATOR);
                    // On the first dump after registerStepCountSensor, persisted entries are
                    // inserted at the front of the buffer before it is drained.
                    if (mProcessesHasBeenKilled) {
                        mergeLifeLogQueue(getContext());
                        mProcessesHasBeenKilled = false;
                    }
                    LifeLog lifelog;
                    while ((lifelog = mLifeLogQueue.pollFirst()) != null) {
                        mSleepRecorder.addElement(lifelog);
                    }

                    if (mNeedToSaveSharedPreferences) {
                        // Copies the recorder's queue into new LifeLog objects, so the background
                        // save reads its own list and not the live one.
                        LinkedList<LifeLog> mQueue = AutoSleepRecorder.getQueue();
                        LinkedList<LifeLog> queue = new LinkedList<LifeLog>();
                        if (mQueue != null) {
                            for (int i = 0; i < mQueue.size(); i++) {
                                queue.add(new LifeLog(mQueue.get(i).mActivityLabel, mQueue.get(i).mStartTime,
                                        mQueue.get(i).mChargingStatus));
                            }
                            saveLifeLogQueueSPInBackground(getContext(), queue);
                        }
                    }
                    logv("Dump LifeLog queue.");
                }
                logv("mNeedToQueueLifeLog = " + mNeedToQueueLifeLog
                        + ", mNeedToSaveSharedPreferences = " + mNeedToSaveSharedPreferences);
                // Unregistering frees the user-info sensor for the next command. Queued actions
                // can send commands, so this must happen before handleActionQueue.
                unRegisterSensor(mSensorUserInfo);

                handleActionQueue();
                // forceClose runs only when this event ended a flush. The flags and buffer are
                // reset whichever command produced the event.
                if (mDoingFlush) {
                    mSleepRecorder.forceClose();
                }
                mDoingFlush = false;
                mNeedToQueueLifeLog = false;
                mNeedToSaveSharedPreferences = true;
                mLifeLogQueue.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (wl.isHeld()) {
                wl.release();
            }
        }
    }

    @Override
    public synchronized void onFlushCompleted(Sensor sensor) {
        // SensorManager.flush(listener) flushes every sensor of this listener and reports each
        // one. Only the step counter's report is treated as the end of the flush.
        logv(String.format("[onFlushCompleted], sensor = %s", sensor.getName()));
        if (sensor.getType() == SENSOR_TYPE_STEP_COUNTER) {
            mDoingFlush = false;
            handleActionQueue();
            mSleepRecorder.forceClose();
        }
    }

    private synchronized void doFlush(FlushAction nextAction) {
        boolean ret;
        // Every action is queued first. ENABLE_BATCHING then returns without starting a flush and
        // runs at the next queue drain.
        mActionQueue.add(nextAction);
        if (nextAction == FlushAction.ENABLE_BATCHING) {
            logv("[doFlush], next action is ENABLE_BATCHING");
            return;
        }
        // While a flush is outstanding, new actions just wait for it to complete.
        if (mDoingFlush) {
            logv("[doFlush], last flush operation was not finish");
        } else {
            if (mIsSupportLifeLogChanging) {
                // With life-log changing, the flush is the stop-sleep-algorithm command, which the
                // user-info event ends. Otherwise it is a platform flush, which onFlushCompleted
                // ends.
                ret = registerUserInfoSensor(mSensorUserInfo, STOP_ASUS_SLEEP_ALGORITHM);
                mDoingFlush = ret;
            } else {
                ret = sensorManager != null ? sensorManager.flush(this) : false;
                mDoingFlush = ret;
            }

            // flush may fail, handle action queue to avoid blocking forever
            if (!mDoingFlush) {
                handleActionQueue();
            }
            logv(String.format("[doFlush], ret = %b", ret));
        }
    }

    private void handleLifeLog(int labelValue, long delayTime) {
        long now = System.currentTimeMillis();
        // Back-dates the entry: now 10:00:00 with a delay of 90000 ms gives 09:58:30. Charging is
        // looked up at that start time, and is false without a power monitor.
        long start_time = now - delayTime;
        boolean chargingStatus = mPowerMonitor != null ? mPowerMonitor.isPowerConnected(start_time)
                : false;
        logv(String.format("%s\tLifeLog: label = %s, delay time = %d, charging = %b",
                LogFileWriter.formatDate(start_time), LifeLog.ActivityLabel.getName(labelValue), delayTime,
                chargingStatus));

        // Sedentary entries never reach the sleep queue and feed only the idle alarm. A negative
        // delay would put the start time after now, so such entries are dropped.
        if (shouldAddToSleepQueue(labelValue)) {
            if (delayTime >= 0) {
                collectSleepPattern(labelValue, start_time, chargingStatus);
            } else {
                LogFileWriter.writeLogToFile("drop this event, delay time < 0");
            }
        }

        if (labelValue == LifeLog.ActivityLabel.SEDENTARY.getLabelValue()) {
            handleIdleAlarm();
        }
    }

    private boolean shouldAddToSleepQueue(int labelValue) {
        return labelValue != LifeLog.ActivityLabel.SEDENTARY.getLabelValue();
    }

    @Override
    public void onSleepRecordCreate(final Sleep record) {
        if (record != null) {
            // Inserts on a new thread and then notifies the sleep table URI, so observers reload.
            // The notification is sent even when no DAO was returned.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SleepDao sdao = WApplication.getDataHelper().getDaoSession().getSleepDao();
                    if (sdao != null) {
                        sdao.insert(record);
                    }
                    getContext().getContentResolver().notifyChange(SleepActionFragment.TABLE_URI,
                            null);
                }

            }).start();
        }
    }

    private void collectSleepPattern(int label, long startTime, boolean chargingStatus) {
        // Between the first light-sleep changing event and the next user-info reply, entries are
        // buffered. At other times they go straight to the recorder.
        if (mNeedToQueueLifeLog) {
            mLifeLogQueue.add(new LifeLog(label, startTime, chargingStatus));
        } else {
            mSleepRecorder.addElement(new LifeLog(label, startTime, chargingStatus));
        }
    }

    private void handleIdleAlarm() {
        StringBuilder debugSB = new StringBuilder();
        // needReset stays true unless the alarm is on, the time is inside the window, there is no
        // power or USB, and the threshold is not reached yet. If any of these fails, the count is
        // cleared.
        boolean needReset = true;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());

        boolean alarmOn = sp != null && sp.getBoolean("key_idle_alarm_switch", false) ? true
                : false;
        debugSB.append("alarmOn = " + alarmOn + ", ");

        if (alarmOn) {
            final int DEFAULT_HOUR_FROM = 8;
            final int DEFAULT_MINUTE_FROM = 0;
            final int DEFAULT_HOUR_TO = 20;
            final int DEFAULT_MINUTE_TO = 0;
            final int DEFAULT_IDLE_TIME = 60 * 60 * 1000;
            int hourOfDayFrom = sp.getInt("key_idle_alarm_hour_of_day_from", DEFAULT_HOUR_FROM);
            int minuteFrom = sp.getInt("key_idle_alarm_minute_from", DEFAULT_MINUTE_FROM);
            int hourOfDayTo = sp.getInt("key_idle_alarm_hour_of_day_to", DEFAULT_HOUR_TO);
            int minuteTo = sp.getInt("key_idle_alarm_minute_to", DEFAULT_MINUTE_TO);
            // Times are minutes since midnight, so the defaults 08:00 and 20:00 become 480 and
            // 1200.
            int totalFrom = hourOfDayFrom * 60 + minuteFrom;
            int totalTo = hourOfDayTo * 60 + minuteTo;
            Calendar c = Calendar.getInstance();
            int hourCur = c.get(Calendar.HOUR_OF_DAY);
            int minuteCur = c.get(Calendar.MINUTE);
            int totalCur = hourCur * 60 + minuteCur;
            debugSB.append("from " + hourOfDayFrom + ":" + minuteFrom + "(" + totalFrom + ")"
                    + " to " + hourOfDayTo + ":" + minuteTo + "(" + totalTo + ")"
                    + " current " + hourCur + ":" + minuteCur + "(" + totalCur + ")");

            // The window may wrap past midnight. From 22:00 (1320) to 06:00 (360), 23:30 (1410)
            // and 05:00 (300) are inside and 12:00 (720) is not. Equal ends give a one-minute
            // window.
            boolean isInAlertTime = (totalTo >= totalFrom && totalCur >= totalFrom && totalCur <= totalTo)
                    || (totalTo < totalFrom && (totalCur >= totalFrom || totalCur <= totalTo)) ? true
                    : false;
            boolean isPowerOn = Utility.isPowerConnected(getContext());
            boolean isUsbOn = Utility.isUsbConnected(getContext());
            debugSB.append(", isInAlertTime = " + isInAlertTime);
            debugSB.append(", isPowerOn = " + isPowerOn);
            debugSB.append(", isUsbOn = " + isUsbOn);
            debugSB.append("\n");

            if (isInAlertTime && !isPowerOn && !isUsbOn) {
                int interval = sp.getInt("key_idle_alarm_interval", DEFAULT_IDLE_TIME);
                mIdleAlarmAccumulation++;
                debugSB.append(", interval = " + interval + ", mIdleAlarmAccumulation = "
                        + mIdleAlarmAccumulation);
                // Each sedentary event counts as thirty minutes. With the default interval of
                // 3600000 ms and minutesInMillis(30) returning 1800000, the reminder fires on the
                // second event in a row.
                if (mIdleAlarmAccumulation * TimeUnitInMillis.minutesInMillis(30) >= interval) {
                    debugSB.append("(SEND NOTIFICATION)");
                    NotificationHelperRemindMe.getInstance().showRemindMeNotification(getContext());

                    final boolean vibrateOn = sp.getBoolean("key_idle_alarm_vibrate", true);
                    debugSB.append("(vibrate " + (vibrateOn ? "on" : "off") + ")");

                    if (vibrateOn) {
                        Vibrator vibratorService = (Vibrator) getContext().getSystemService(
                                Context.VIBRATOR_SERVICE);
                        if (vibratorService != null) {
                            // Pattern: wait 0, buzz 200 ms, pause 300 ms, buzz 200 ms. The -1
                            // means the pattern does not repeat.
                            vibratorService
                                    .vibrate(new long[] {
                                            0, 200, 300, 200
                                    }, -1);
                        } else {
                            debugSB.append("\ncan't get vibrator service");
                        }
                    }
                    // Lets the next step event cancel the reminder; needReset then clears the
                    // count below.
                    mIdleAlarmShowing = true;
                } else {
                    needReset = false;
                }
            }
        }

        if (needReset) {
            debugSB.append("(RESET COUNT)");
            mIdleAlarmAccumulation = 0;
        }

        LogFileWriter.writeLogToFile(debugSB.toString());
        Log.d(TAG, "[handleIdleAlarm], " + debugSB.toString());
    }

    public static void checkSensorInstance() {
        // Debug dump of each sensor's name, or NULL, and its registry state. A type with no entry
        // is logged as false.
        if (s_stepCountManager != null) {
            Boolean enabled = s_stepCountManager.mSensorRegisterStatus
                    .get(SENSOR_TYPE_APOLLO_LIFE_LOG);
            LogFileWriter.writeLogToFile("mSensorLifeLog :"
                    + (s_stepCountManager.mSensorLifeLog != null ? s_stepCountManager.mSensorLifeLog
                            .getName() : "NULL") + ", registered = "
                    + (enabled != null ? enabled : false));

            enabled = s_stepCountManager.mSensorRegisterStatus.get(SENSOR_TYPE_STEP_COUNTER);
            LogFileWriter
                    .writeLogToFile("mSensorStepCount :"
                            + (s_stepCountManager.mSensorStepCount != null ? s_stepCountManager.mSensorStepCount
                                    .getName() : "NULL") + ", registered = "
                            + (enabled != null ? enabled : false));

            enabled = s_stepCountManager.mSensorRegisterStatus
                    .get(SENSOR_TYPE_APOLLO_SIT_UP_COUNTER);
            LogFileWriter.writeLogToFile("mSensorSitUp :"
                    + (s_stepCountManager.mSensorSitUp != null ? s_stepCountManager.mSensorSitUp
                            .getName() : "NULL") + ", registered = "
                    + (enabled != null ? enabled : false));

            enabled = s_stepCountManager.mSensorRegisterStatus.get(SENSOR_TYPE_APOLLO_GYM_WORKOUT);
            LogFileWriter.writeLogToFile("mSensorGymWorkout :"
                    + (s_stepCountManager.mSensorGymWorkout != null ? s_stepCountManager.mSensorGymWorkout
                            .getName() : "NULL") + ", registered = "
                    + (enabled != null ? enabled : false));

            enabled = s_stepCountManager.mSensorRegisterStatus
                    .get(SENSOR_TYPE_APOLLO_PUSH_UP_COUNTER);
            LogFileWriter.writeLogToFile("mSensorPushUp :"
                    + (s_stepCountManager.mSensorPushUp != null ? s_stepCountManager.mSensorPushUp
                            .getName() : "NULL") + ", registered = "
                    + (enabled != null ? enabled : false));

            enabled = s_stepCountManager.mSensorRegisterStatus
                    .get(SENSOR_TYPE_APOLLO_STEP_LENGTH_MEASURER);
            LogFileWriter.writeLogToFile("mSensorStepLengthMeasurer :"
                    + (s_stepCountManager.mSensorStepLengthMeasurer != null ? s_stepCountManager.mSensorStepLengthMeasurer
                            .getName() : "NULL") + ", registered = "
                    + (enabled != null ? enabled : false));

            enabled = s_stepCountManager.mSensorRegisterStatus.get(SENSOR_TYPE_APOLLO_USER_INFO);
            LogFileWriter.writeLogToFile("mSensorUserInfo :"
                    + (s_stepCountManager.mSensorUserInfo != null ? s_stepCountManager.mSensorUserInfo
                            .getName() : "NULL") + ", registered = "
                    + (enabled != null ? enabled : false));

            enabled = s_stepCountManager.mSensorRegisterStatus
                    .get(SENSOR_TYPE_APOLLO_LIFE_LOG_CHANGING);
            LogFileWriter.writeLogToFile("mSensorLifeLogChanging :"
                    + (s_stepCountManager.mSensorLifeLogChanging != null ? s_stepCountManager.mSensorLifeLogChanging
                            .getName() : "NULL") + ", registered = "
                    + (enabled != null ? enabled : false));

        }
    }

    public static void dumpQueueToFile() {
        // Writes the sleep recorder's whole queue to the log file without a timestamp; does
        // nothing before getInstance.
        if (s_stepCountManager != null) {
            String queueStr = s_stepCountManager.mSleepRecorder.queueToString("ALL");
            LogFileWriter.writeLogToFileNoTimeStamp(queueStr);
        }
    }

    private void reRegisterRaw() {
        // Keeps the raw recorder's latency in step with the batching mode; does nothing unless raw
        // recording is registered.
        if (mRawRecorder != null && mRawRecorder.isRawSensorRegistered()) {
            mRawRecorder.unRegisterSensor();
            mRawRecorder.registerSensor(getBatchingLatency());
        }
    }

    public static void enableRaw(boolean enable) {
        // Does nothing before getInstance. It creates the recorder lazily and registers it with
        // the current batching latency. Disabling unregisters but keeps the recorder object.
        if (s_stepCountManager != null) {
            if (enable) {
                if (s_stepCountManager.mRawRecorder == null) {
                    s_stepCountManager.mRawRecorder = new RawRecoder(
                            s_stepCountManager.getContext());
                }
                if (!s_stepCountManager.mRawRecorder.isRawSensorRegistered()) {
                    s_stepCountManager.mRawRecorder.enableRAWSensor(true,
                            s_stepCountManager.getBatchingLatency());
                }
            } else if (s_stepCountManager.mRawRecorder != null
                    && s_stepCountManager.mRawRecorder.isRawSensorRegistered()) {
                s_stepCountManager.mRawRecorder.enableRAWSensor(false, 0);
            }
        }
    }

    public static boolean isRawSensorRegistered() {
        return (s_stepCountManager != null && s_stepCountManager.mRawRecorder != null) ? s_stepCountManager.mRawRecorder
                .isRawSensorRegistered() : false;
    }

    private void logv(String str) {
        Log.v(TAG, str);
        LogFileWriter.writeLogToFile(str);

    }

    public static void doTest(Context context) {
        // Runs the idle check once as if a sedentary event had arrived, so it counts toward the
        // threshold.
        if (s_stepCountManager != null) {
            s_stepCountManager.handleIdleAlarm();
        }
    }

    @Override
    public synchronized void registerUserInfoAgain() {
        Log.i(TAG, "registerUserInfoAgain()");
        // Re-sends the user profile. Without life-log changing, all continuous sensors are
        // re-registered, then the profile command is sent and the user-info sensor unregistered at
        // once. With life-log changing, only the command is sent, and the reply event unregisters
        // the sensor. Devices without step length get nothing.
        if (mIsSupportStepLength) {
            if (!mIsSupportLifeLogChanging) {
                unRegisterSensor(mSensorStepCount);
                registerSensor(mSensorStepCount);
                unRegisterSensor(mSensorLifeLog);
                registerSensor(mSensorLifeLog);
                unRegisterSensor(mSensorLifeLogChanging);
                registerSensor(mSensorLifeLogChanging);
                unRegisterSensor(mSensorStepLengthMeasurer);
                registerSensor(mSensorStepLengthMeasurer);
                registerUserInfoSensor(mSensorUserInfo, UPDATE_ASUS_USER_INFO);
                unRegisterSensor(mSensorUserInfo);
            } else {
                registerUserInfoSensor(mSensorUserInfo, UPDATE_ASUS_USER_INFO);
            }
        } // No need to register these sensors if it doesn't support step
          // length measurer sensor
    }

    private void handleActionQueue() {
        FlushAction nextAction;
        // Drains the queue in FIFO order, and NONE does nothing. Command actions go through
        // registerUserInfoSensor, which skips any command while the user-info sensor is still
        // registered.
        while ((nextAction = mActionQueue.pollFirst()) != null) {
            logv(String.format("[handleActionQueue], mActionQueue = %s, action = %s", mActionQueue,
                    nextAction));
            switch (nextAction) {
                case REGISTER_FITNESS_SENSOR:
                    doRegisterFitnessSensor();
                    break;
                case DISABLE_BATCHING:
                    enableBatchingMode(false);
                    break;
                case ENABLE_BATCHING:
                    enableBatchingMode(true);
                    break;
                case UPDATE_CHARGING_STATE:
                    registerUserInfoSensor(mSensorUserInfo, UPDATE_WATCH_CHARGING_STATE);
                    break;
                case UPDATE_DISCHARGING_STATE:
                    registerUserInfoSensor(mSensorUserInfo, UPDATE_WATCH_DISCHARGING_STATE);
                    break;
                default:
                    break;
            }
        }
    }

    private void handleLifeLogChanging(int labelValue, long delayTime) {
        // Sleep state machine over light sleep, deep sleep and wake-up. Its flags are kept in the
        // default SharedPreferences, so they survive a process restart. Nothing changes when the
        // context or the theater-mode state is null.
        long now = System.currentTimeMillis();
        long startTime = now - delayTime;
        Context context = getContext();
        boolean chargingStatus = mPowerMonitor != null ? mPowerMonitor.isPowerConnected(startTime)
                : false;
        logv(String.format("%s\tLifeLogChanging: label = %s, delay time = %d, charging = %b",
                LogFileWriter.formatDate(startTime), LifeLog.ActivityLabel.getName(labelValue), delayTime,
                chargingStatus));
        if (context != null) {
            Integer theaterModeState = WellnessUtils.getTheaterModeState(context
                    .getContentResolver());
            if (theaterModeState != null) {
                logv("EnableTheaterMode = " + (theaterModeState == 1));
                if (labelValue == LifeLog.ActivityLabel.LIGHTSLEEP.getLabelValue()) {
                    // Only the first light sleep of a cycle sets the flag and starts buffering;
                    // repeats are only logged.
                    if (!getSharedPreferencesValue(context, LIFE_LOG_CHANGING_HAVE_LIGHT_SLEEP)) {
                        setSharedPreferencesValue(context, LIFE_LOG_CHANGING_HAVE_LIGHT_SLEEP,
                                true);
                        mNeedToQueueLifeLog = true;
                        logv("Start LifeLog queue.");
                    } else {
                        logv("Receive LIGHT SLEEP (Changing) again.");
                    }
                } else if (labelValue == LifeLog.ActivityLabel.DEEPSLEEP.getLabelValue()) {
                    if (!getSharedPreferencesValue(context, LIFE_LOG_CHANGING_HAVE_DEEP_SLEEP)) {
                        // Theater mode is handled only when the watch face supports it and power
                        // is not connected. If the state is off (0), the automatic switch is
                        // counted, theater mode is turned on and marked as automatic. If it is
                        // already on (1), it is marked not automatic, so wake-up leaves it on.
                        if (checkSupportTheaterModeAndNotPowerConnected(context)) {
                            switch (theaterModeState) {
                                case 0:
                                    synchronized (mSynchronizedLocker) {
                                        mAutoTheaterModeCount++;
                                    }
                                    Utility.sendTheaterModeOn(context);
                                    setSharedPreferencesValue(context, AUTO_THEATER_MODE_ON, true);
                                    break;
                                case 1:
                                    setSharedPreferencesValue(context, AUTO_THEATER_MODE_ON, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The deep-sleep flag is set even when theater mode was left alone, so
                        // later deep-sleep events are ignored until wake-up.
                        setSharedPreferencesValue(context, LIFE_LOG_CHANGING_HAVE_DEEP_SLEEP, true);
                    } else {
                        logv("Receive DEEP SLEEP (Changing) again.");
                    }
                } else if (labelValue == LifeLog.ActivityLabel.WAKEUP.getLabelValue()) {
                    // Wake-up acts only after a light sleep was seen; deep sleep alone does not
                    // arm it.
                    if (getSharedPreferencesValue(context, LIFE_LOG_CHANGING_HAVE_LIGHT_SLEEP)) {
                        if (Utility.isWatchfaceSupportTheaterMode(context)
                                && getSharedPreferencesValue(context, AUTO_THEATER_MODE_ON)) {
                            synchronized (mSynchronizedLocker) {
                                logv("mAutoTheaterModeCount = " + mAutoTheaterModeCount
                                        + ", mObserverTheaterModeCount = "
                                        + mObserverTheaterModeCount);
                                // Equal counts mean each observed change matches a switch made
                                // here. A manual change adds an extra observer count, so theater
                                // mode is then left as the user set it.
                                if (mAutoTheaterModeCount == mObserverTheaterModeCount) {
                                    switch (theaterModeState) {
                                        case 1:
                                            Utility.sendTheaterModeOff(context);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        // Sends the update-sleep-algorithm command, then clears the counters and
                        // all three flags for the next cycle.
                        registerUserInfoSensor(mSensorUserInfo, UPDATE_ASUS_SLEEP_ALGORITHM);
                        synchronized (mSynchronizedLocker) {
                            mAutoTheaterModeCount = 0;
                            mObserverTheaterModeCount = 0;
                        }
                        setSharedPreferencesValue(context, AUTO_THEATER_MODE_ON, false);
                        setSharedPreferencesValue(context, LIFE_LOG_CHANGING_HAVE_LIGHT_SLEEP,
                                false);
                        setSharedPreferencesValue(context, LIFE_LOG_CHANGING_HAVE_DEEP_SLEEP, false);
                        logv("Reset all flag.");
                    } else {
                        logv("Receive WAKE UP (Changing) again.");
                    }
                }
            }
        }
    }

    private static final String AUTO_THEATER_MODE_ON = "auto_theater_mode_on";
    private static final String LIFE_LOG_CHANGING_HAVE_LIGHT_SLEEP = "life_log_have_light_sleep";
    private static final String LIFE_LOG_CHANGING_HAVE_DEEP_SLEEP = "life_log_have_deep_sleep";

    private void setSharedPreferencesValue(Context context, String name, boolean value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes asynchronously, but the new value is visible to getSharedPreferencesValue
        // at once.
        sp.edit().putBoolean(name, value).apply();
    }

    private boolean getSharedPreferencesValue(Context context, String name) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as false, so with no stored flags every stage counts as not yet
        // seen.
        return sp.getBoolean(name, false);
    }

    private boolean checkSupportTheaterModeAndNotPowerConnected(Context context) {
        boolean isSupportTheaterModeAndNotPowerConnected = Utility
                .isWatchfaceSupportTheaterMode(context) && !Utility.isPowerConnected(context);
        logv("isSupportTheaterModeAndNotPowerConnected = "
                + isSupportTheaterModeAndNotPowerConnected);
        return isSupportTheaterModeAndNotPowerConnected;
    }

    @Override
    public void updateAsusSleepAlgorithm() {
        // Sent only when life-log changing is supported. It is skipped if the user-info sensor is
        // still registered from an earlier command.
        if (mIsSupportLifeLogChanging) {
            registerUserInfoSensor(mSensorUserInfo, UPDATE_ASUS_SLEEP_ALGORITHM);
        }
    }

    /**
     * Reacts to theater-mode setting changes. Each non-null state goes to the sleep recorder as on
     * when above zero. While an automatic switch is pending (auto count above zero), each change
     * is counted for the comparison at wake-up.
     */
    private class TheaterModeObserver extends ContentObserver {
        public TheaterModeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if (getContext() != null) {
                Integer theaterModeState = WellnessUtils.getTheaterModeState(getContext()
                        .getContentResolver());
                logv("[TheaterModeObserver], onchange: " + theaterModeState);
                if (theaterModeState != null) {
                    if (mSleepRecorder != null) {
                        mSleepRecorder.onTheaterModeChanged(theaterModeState > 0,
                                System.currentTimeMillis());
                    }
                    synchronized (mSynchronizedLocker) {
                        if (mAutoTheaterModeCount > 0) {
                            mObserverTheaterModeCount++;
                        }
                    }
                }
            }
        }
    }

    // LifeLog queue persistence
    private final static String LIFE_LOG_QUEUE_FILE_NAME = "life_log_queue";
    /**
     * The stored value is label,startTime,chargingStatus triples joined by commas.
     * saveLifeLogQueueSPInBackground writes it and mergeLifeLogQueue reads it back.
     */
    private final static String LIFE_LOG_QUEUE_FIELD_NAME = "queue_info";

    private void mergeLifeLogQueue(Context context) {
        if (context == null) {
            logv("[mergeLifeLogQueue] context == null");
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                LIFE_LOG_QUEUE_FILE_NAME, Context.MODE_PRIVATE);
        // An empty string means nothing is saved; both the clean path and saving an empty list
        // write it.
        if (sharedPreferences.getString(LIFE_LOG_QUEUE_FIELD_NAME, "").equals("")) {
            logv("[mergeLifeLogQueue] life_log_queue sharedPreferences is empty");
            return;
        }
        String[] queueInfo = sharedPreferences.getString(LIFE_LOG_QUEUE_FIELD_NAME, "").split(",");
        // A length not divisible by three is not whole triples, and the whole value is then
        // ignored.
        if ((queueInfo.length % 3) != 0) {
            logv("[mergeLifeLogQueue] life_log_queue sharedPreferences is % 3 != 0");
            return;
        }
        // Walks the triples from last to first and inserts each at the front, keeping stored order
        // ahead of existing entries. "5,1000,false,6,2000,true" first adds (6,2000,true), then
        // (5,1000,false) before it. Unparsable numbers throw, and onSensorChanged's catch absorbs
        // the exception.
        for (int i = queueInfo.length; i > 2; i -= 3) {
            mLifeLogQueue.addFirst(new LifeLog(Integer.valueOf(queueInfo[i - 3]), Long
                    .valueOf(queueInfo[i - 2]), Boolean.valueOf(queueInfo[i - 1])));
        }
        for (int i = 0; i < mLifeLogQueue.size(); i++) {
            logv("[mergeLifeLogQueue] mLifeLogQueue = " + mLifeLogQueue.get(i).mStartTime + " "
                    + mLifeLogQueue.get(i).mActivityLabel + " "
                    + mLifeLogQueue.get(i).mChargingStatus);
        }
    }

    private void saveLifeLogQueueSPInBackground(final Context context,
            final LinkedList<LifeLog> lifeLogQueue) {
        if (context == null) {
            logv("[saveLifeLogQueueSPInBackground] context == null");
            return;
        }
        // Writes on an AsyncTask. The list passed in is the snapshot built in onSensorChanged.
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(
                        LIFE_LOG_QUEUE_FILE_NAME, Context.MODE_PRIVATE);
                StringBuilder queueInfo = new StringBuilder();
                // Two entries give "5,1000,false,6,2000,true", with a comma before every triple
                // after the first. An empty list stores "", which mergeLifeLogQueue treats as
                // nothing saved.
                if (lifeLogQueue.size() > 0) {
                    for (int i = 0; i < lifeLogQueue.size(); i++) {
                        if (i != 0) {
                            queueInfo.append(",");
                        }
                        queueInfo.append(lifeLogQueue.get(i).mActivityLabel).append(",")
                                .append(lifeLogQueue.get(i).mStartTime).append(",")
                                .append(lifeLogQueue.get(i).mChargingStatus);
                    }
                } else {
                    queueInfo.append("");
                }
                logv("[saveLifeLogQueueSPInBackground] set queueInfo = " + queueInfo.toString());
                sharedPreferences.edit().putString(LIFE_LOG_QUEUE_FIELD_NAME, queueInfo.toString())
                        .apply();
                return null;
            }
        };
        task.execute();
    }

    @Override
    public void cleanLifeLogQueueSPInBackground() {
        if (getContext() == null) {
            logv("[cleanLifeLogQueueSPInBackground] context == null");
            return;
        }
        // Without life-log changing no queue is ever saved, so there is nothing to clean.
        if (!mIsSupportLifeLogChanging) {
            logv("[cleanLifeLogQueueSPInBackground] Do not support LifeLogChanging");
            return;
        }
        // Makes the next user-info dump skip its save, so the queue just cleared is not written
        // back.
        mNeedToSaveSharedPreferences = false;
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                SharedPreferences sharedPreferences = getContext().getSharedPreferences(
                        LIFE_LOG_QUEUE_FILE_NAME, Context.MODE_PRIVATE);
                StringBuilder queueInfo = new StringBuilder();
                queueInfo.append("");
                logv("[cleanLifeLogQueueSPInBackground] clean queueInfo");
                sharedPreferences.edit().putString(LIFE_LOG_QUEUE_FIELD_NAME, queueInfo.toString())
                        .apply();
                return null;
            }
        };
        task.execute();
    }
}
