/*
 * Reports the wellness app's settings and usage summaries to Google Analytics as category, action
 * and label events through one app tracker. init must run first to build the tracker map; until
 * then each send method finds no tracker and does nothing. The update methods query the fitness
 * repositories for goals, workouts, sleep and heart-rate records. They reduce the results to short
 * labels such as yes, no, na or counts, and pass them to the synchronized sendEvent overloads.
 * Opt-out follows a device setting read through AnalyticsReflectionUtility: init applies it once,
 * and registerContentObserver starts a worker thread that reapplies it on each change until
 * unregisterContentObserver stops it.
 */
package com.teltario.wellness.ga;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityRepository;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.data.HeartRateRepository;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.data.SleepInfoRepository;
import com.teltario.wellness.data.WorkoutGoalInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.data.WorkoutRepository;
import com.teltario.wellness.database.WorkoutGoalTable;
import com.teltario.wellness.gfit.GFitUtils;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.TimeUnitInMillis;
import com.teltario.wellness.utils.WellnessUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * All state is static, and the synchronized static methods share the class lock, so tracker
 * creation and sends do not interleave across threads.
 */
public class GaTrackerHelper {
    private static final String TAG = GaTrackerHelper.class.getSimpleName();

    public enum TrackerId {
        APP_TRACKER
    }

    /**
     * When true, the sendEvent overloads log what they report; it is read at each call, so
     * changing it at runtime takes effect on the next event.
     */
    public static boolean IS_LOCAL_TEST_BUILD = false;

    /**
     * Evaluated once at class load: a userdebug build type routes hits to the development tracker
     * in init, and any other build type routes them to the production one.
     */
    private static boolean IS_DEBUG = Build.TYPE.equals("userdebug");

    private static final String TRACKER_ID_PRODUCTION = "UA-XXXXXXXX-2";
    private static final String TRACKER_ID_DEVELOPMENT = "UA-XXXXXXXX-1";

    /**
     * Null until init runs; holds at most one tracker, under APP_TRACKER, and is read by the send
     * methods under the class lock.
     */
    private static HashMap<TrackerId, Tracker> sTrackers;

    /**
     * Set by registerContentObserver and cleared by unregisterContentObserver; stays null on
     * devices that fail checkAsusDevice.
     */
    static private MyWorkerThread sMyWorkerThread = null;

    // Category
    public final static String CATEGORY_ACTIVITY = "activity";
    public final static String CATEGORY_HEARTRATE = "heart_rate";
    public final static String CATEGORY_WORKOUT = "workout";
    public final static String CATEGORY_SLEEP_TRACKING = "sleep_tracking";
    public final static String CATEGORY_MISC = "misc";

    // Activity Action
    public final static String ACTION_ACTIVITY_GOAL_TYPE = "activity_goal_type";
    public final static String ACTION_DEFAULT_ACTIVITY_GOAL = "default_activity_goal";
    public final static String ACTION_ACTIVITY_GOAL_LEVEL = "activity_goal_level";
    public final static String ACTION_ENABLE_STEP_COUNTS_OF_PHONE = "enable_step_counts_of_phone";
    public final static String ACTION_ENABLE_IDLE_ALARM = "enable_idle_alarm";

    // Heart rate Action
    public final static String ACTION_MEASURE_HR_VIA_PHONE_EVER = "measure_hr_via_phone_ever";
    public final static String ACTION_MEASURE_TIMES_YESTERDAY = "measure_times_yesterday";
    public final static String ACTION_MEASURE_MEDIA_LAST_7_DAYS = "measure_times_yesterday";

    // Sleep Tracking Action
    public final static String ACTION_HAS_DONE_SLEEPTRACKING_EVER = "has_done_sleep_tracking_ever";
    public final static String ACTION_AMOUNT_OF_SLEEPRECORDS_LAST_7_DAYS =
            "amount_of_sleep_records_last_7days";

    // Workout Action
    public final static String ACTION_HAS_DONE_WORKOUT_EVER = "has_done_workout_ever";
    public final static String ACTION_DID_WORKOUT_YESTERDAY = "did_workout_yesterday";
    public final static String ACTION_HAD_MODIFIED_PREDEFINITION_GOALS =
            "had_modified_predefinition_goal";
    public final static String ACTION_TIMES_OF_WALK_YESTERDAY = "times_of_walk_yesterday";
    public final static String ACTION_TIMES_OF_RUN_YESTERDAY = "times_of_run_yesterday";
    public final static String ACTION_TIMES_OF_CYCLING_YESTERDAY = "times_of_cycling_yesterday";
    public final static String ACTION_TIMES_OF_PUSHUP_YESTERDAY = "times_of_pushup_yesterday";
    public final static String ACTION_TIMES_OF_SITUP_YESTERDAY = "times_of_situp_yesterday";

    // Misc Action
    public final static String ACTION_CONNECTED_WITH_WATCH = "connected_with_watch";
    public final static String ACTION_CONNECTED_WITH_ZW1 = "connected_with_zenwatch1";
    public final static String ACTION_CONNECTED_WITH_ZW2 = "connected_with_zenwatch2";
    public final static String ACTION_CONNECTED_WITH_ZW3 = "connected_with_zenwatch3";

    public final static String ACTION_USING_GOOGLE_FIT = "using_google_fit";
    public final static String ACTION_START_OF_THE_WEEK = "start_of_the_week";

    // Custom Action (for sendEvent 4th parameter)
    public final static String ACTION_LEVEL_YES = "yes";
    public final static String ACTION_LEVEL_NO = "no";
    public final static String ACTION_LEVEL_NA = "na";
    /**
     * Label used by updateHeartRateGA when yesterday's phone measurements exceed four, so counts
     * of five and up fall into one bucket.
     */
    public final static String ACTION_LEVEL_AMOUNT_LARGER_THAN_4 = "> 4";
    /**
     * Outcomes of comparing seven-day phone and ZW1 heart-rate counts in updateHeartRateGA; that
     * comparison is sent only when both counts are positive.
     */
    public final static String ACTION_LEVEL_AMOUNT_PHONE_OUTNUMBER = "phone_outnumber";
    public final static String ACTION_LEVEL_AMOUNT_WATCH_OUTNUMBER = "watch_outnumber";
    public final static String ACTION_LEVEL_AMOUNT_PHONE_TIE_WATCH = "phone_tie_with_watch";

    public final static String ACTION_REPORTED_BUG_TODAY = "reported_bug_today";
    public final static String ACTION_BROWSING_FAQ_TODAY = "browsing_faq_today";

    private static final String BRAND_ASUS = "asus";
    private static final String BRAND_GOOGLE = "google";

    private final static int msCode = GaTrackerHelper.class.hashCode();


    /**
     * Applies the opt-out flag on every call but builds the tracker only on the first, so a later
     * call cannot switch between development and production trackers. On devices failing
     * checkAsusDevice the flag is false, so the app is opted out there.
     */
    public synchronized static void init(Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

        boolean isEnable = getEnableAsusAnalytics(context);
        analytics.setAppOptOut(!isEnable);

        if (sTrackers == null) {
            sTrackers = new HashMap<TrackerId, Tracker>();
            // Both branches configure the tracker the same way, with full sampling, automatic
            // activity screen tracking and advertising id collection; only the property id
            // differs.
            if (IS_DEBUG) {
                Tracker t = analytics.newTracker(TRACKER_ID_DEVELOPMENT);
                t.setSampleRate(100.0d);
                t.enableAutoActivityTracking(true);
                t.enableAdvertisingIdCollection(true);

                sTrackers.put(TrackerId.APP_TRACKER, t);
            } else {
                Tracker t = analytics.newTracker(TRACKER_ID_PRODUCTION);
                t.setSampleRate(100.0d);
                t.enableAutoActivityTracking(true);
                t.enableAdvertisingIdCollection(true);

                sTrackers.put(TrackerId.APP_TRACKER, t);
            }
        }
    }

    /**
     * Pair with unregisterContentObserver. The thread registers its observer in onLooperPrepared,
     * so registration happens on the worker thread some time after start returns.
     */
    public synchronized static void registerContentObserver(Context context) {
        if (checkAsusDevice()) {
            sMyWorkerThread = new MyWorkerThread(context, "AnalyticsObserver-WorkerThread");
            sMyWorkerThread.start();
        }
    }

    /**
     * Unregisters the observer before quitting the looper; quitSafely lets change callbacks
     * already due finish, then the reference is dropped so a later register starts a fresh thread.
     */
    public synchronized static void unregisterContentObserver() {
        if (checkAsusDevice() && sMyWorkerThread != null) {
            sMyWorkerThread.unregisterContentObserver();
            sMyWorkerThread.quitSafely();
            sMyWorkerThread = null;
        }
    }

    /**
     * Returns false without reading the setting when checkAsusDevice fails, which init and
     * AnalyticsObserver turn into an opt-out.
     */
    public static boolean getEnableAsusAnalytics(Context context) {
        return checkAsusDevice()
                ? AnalyticsReflectionUtility.getEnableAsusAnalytics(context)
                : false;
    }

    /**
     * Comparisons ignore case. BRAND matching BRAND_ASUS gives true; MANUFACTURER matching
     * BRAND_ASUS gives true unless BRAND matches BRAND_GOOGLE; anything else gives false.
     */
    public static boolean checkAsusDevice() {
        // ASUS-made devices sold under the Google brand are not treated as ASUS devices
        return Build.BRAND.equalsIgnoreCase(BRAND_ASUS)
                || (Build.MANUFACTURER.equalsIgnoreCase(BRAND_ASUS)
                && !Build.BRAND.equalsIgnoreCase(BRAND_GOOGLE));
    }

    /**
     * Sets the screen name only for this single screen-view hit and then resets it to null,
     * because the tracker keeps the value and would otherwise attach it to later hits such as
     * events.
     */
    public synchronized static void sendScreenName(TrackerId id, String screenName) {
        Tracker tracker = null;

        if (sTrackers != null) {
            tracker = sTrackers.get(id);
        }

        if (tracker != null) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
            tracker.setScreenName(null);
        }
    }

    /**
     * Each overload looks up the tracker by id and silently drops the hit when init has not run or
     * the id has no tracker; this one sends category and action only.
     */
    public synchronized static void sendEvent(TrackerId id, String category, String action) {
        Tracker tracker = null;

        if (sTrackers != null) {
            tracker = sTrackers.get(id);
        }

        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .build());

            if (IS_LOCAL_TEST_BUILD) {
                Log.d(TAG, String.format("Send GA data1: category = %s, action = %s"
                        , category, action));
            }
        }
    }

    /**
     * Same lookup as the other overloads, adding a text label; the update methods below report all
     * their results through this overload.
     */
    public synchronized static void sendEvent(TrackerId id, String category, String action,
            String label) {
        Tracker tracker = null;

        if (sTrackers != null) {
            tracker = sTrackers.get(id);
        }

        if (tracker != null) {
            if (!IS_LOCAL_TEST_BUILD) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
            }

            if (IS_LOCAL_TEST_BUILD) {
                Log.d(TAG, String.format("Send GA data2: category = %s, action = %s, label = %s"
                        , category, action, label));
            }
        }
    }

    /**
     * Attaches a numeric event value instead of a label, for metrics that Analytics should sum or
     * average.
     */
    public synchronized static void sendEvent(TrackerId id, String category, String action,
            long value) {
        Tracker tracker = null;

        if (sTrackers != null) {
            tracker = sTrackers.get(id);
        }

        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setValue(value)
                    .build());

            if (IS_LOCAL_TEST_BUILD) {
                Log.d(TAG, String.format("Send GA data3: category = %s, action = %s, value = %d",
                        category, action, value));
            }
        }
    }

    /**
     * Sends both label and value; unlike the other overloads it logs each hit whatever
     * IS_LOCAL_TEST_BUILD holds.
     */
    public synchronized static void sendEvent(TrackerId id, String category, String action,
            String label, long value) {
        Tracker tracker = null;

        if (sTrackers != null) {
            tracker = sTrackers.get(id);
        }

        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value)
                    .build());

            Log.d(TAG, String.format(
                    "Send GA data4: category = %s, action = %s, label = %s, value = %d",
                    category, action, label, value));
        }
    }

    //-------------------------------------------------------------------//
    // <Activity>
    //-------------------------------------------------------------------//
    public static void updateActivityGA(Context context, boolean bIsThisDeviceSupportStepCount,
            boolean IsAnyWatchConnected) {
        // The three goal events are sent only when a repository, a context and a stored goal all
        // exist; the step-count and idle-alarm events further down are sent in every case.
        ActivityRepository repoActivity
                = FitnessRepositories.getActivityRepository();

        ActivityGoalInfo goalInfo = null;
        if ((repoActivity != null) && (context != null)) {
            goalInfo = repoActivity.getLastActivityGoal(context);
        }

        if (goalInfo != null) {
            // Calculate goal level
            String[] GOAL_VALUE_LEVEL = new String[] {
                    "Low active" , "Somewhat active", "Active", "Highly active"};

            // Bounds start at the step range, so a goal type outside the three cases keeps the
            // label na but is still bucketed against step bounds.
            int SEEK_BAR_MIN = 100;
            int SEEK_BAR_MAX = 15000;
            int nGoalValue = goalInfo.getGoalValue();
            String strGoalTypeLevel = ACTION_LEVEL_NA;
            switch(goalInfo.getType()) {
                case 0: // step
                    strGoalTypeLevel = "Step";
                    SEEK_BAR_MIN = 100;
                    SEEK_BAR_MAX = 15000;
                    break;
                case 3: // distance
                    strGoalTypeLevel = "Distance";
                    SEEK_BAR_MIN = 70;
                    SEEK_BAR_MAX = 10500;
                    break;
                case 1: // calories
                    strGoalTypeLevel = "Calories";
                    SEEK_BAR_MIN = 5;
                    SEEK_BAR_MAX = 750;
                    break;
                default:
                    break;
            }

            String strDefGoalValueLevel;
            // Only a step goal of exactly 5000 counts as the default; any other value or type,
            // including a distance goal of 5000, reports no.
            if ((goalInfo.getType() == 0)
                    && (nGoalValue == 5000)) {
                strDefGoalValueLevel = ACTION_LEVEL_YES;
            } else {
                strDefGoalValueLevel = ACTION_LEVEL_NO;
            }

            String strGoalLevel;
            // Buckets split the type's maximum into thirds. For steps (max 15000) the cut points
            // are 5000, 10000 and 15000: a 7000-step goal is Somewhat active, 5000 is also
            // Somewhat active because the tests are strict less-than, and 15000 or more is Highly
            // active. Calories cut at 250, 500 and 750.
            int[] activeValues = new int[]{SEEK_BAR_MIN, SEEK_BAR_MAX / 3,
                    SEEK_BAR_MAX * 2 / 3, SEEK_BAR_MAX};
            if (nGoalValue < activeValues[1]) {
                strGoalLevel = GOAL_VALUE_LEVEL[0];
            } else if (nGoalValue < activeValues[2]) {
                strGoalLevel = GOAL_VALUE_LEVEL[1];
            } else if (nGoalValue < activeValues[3]) {
                strGoalLevel = GOAL_VALUE_LEVEL[2];
            } else { // nGoalValue >= activeValues[3]
                strGoalLevel = GOAL_VALUE_LEVEL[3];
            }

            // Calculate goal level Mark as NA if there is no watch install base on a specific type.
            if (!bIsThisDeviceSupportStepCount && !IsAnyWatchConnected) {
                // The override runs after the labels are computed, so all three sends below carry
                // na whenever neither phone step counting nor a watch is available.
                strGoalTypeLevel = ACTION_LEVEL_NA;
                strDefGoalValueLevel = ACTION_LEVEL_NA;
                strGoalLevel = ACTION_LEVEL_NA;
            }

            // Send report
            sendEvent(TrackerId.APP_TRACKER, CATEGORY_ACTIVITY, ACTION_ACTIVITY_GOAL_TYPE,
                    strGoalTypeLevel);

            sendEvent(TrackerId.APP_TRACKER, CATEGORY_ACTIVITY, ACTION_DEFAULT_ACTIVITY_GOAL,
                    strDefGoalValueLevel);

            sendEvent(TrackerId.APP_TRACKER, CATEGORY_ACTIVITY, ACTION_ACTIVITY_GOAL_LEVEL,
                    strGoalLevel);
        }

        // enableStepCountsOfPhone
        String strPhoneStepCountLevel = ACTION_LEVEL_NA;
        // na when the phone cannot count steps; otherwise yes or no from the key_count_step_switch
        // setting, read with true as the last argument, against false for the idle alarm below.
        if (!bIsThisDeviceSupportStepCount) {
            strPhoneStepCountLevel = ACTION_LEVEL_NA;
        } else if (WellnessUtils.isFunctionEnabledOnThisDevice(context,
                "key_count_step_switch", true)) {
            strPhoneStepCountLevel = ACTION_LEVEL_YES;
        } else {
            strPhoneStepCountLevel = ACTION_LEVEL_NO;
        }
        sendEvent(TrackerId.APP_TRACKER, CATEGORY_ACTIVITY, ACTION_ENABLE_STEP_COUNTS_OF_PHONE,
                strPhoneStepCountLevel);

        String strIdleAlarmLevel;
        // The idle alarm is reported relative to watch connection: without a connected watch it is
        // na whatever the setting holds.
        if (!IsAnyWatchConnected) {
            strIdleAlarmLevel = ACTION_LEVEL_NA;
        } else if (WellnessUtils.isFunctionEnabledOnThisDevice(context,
                "key_idle_alarm_switch", false)) {
            strIdleAlarmLevel = ACTION_LEVEL_YES;
        } else {
            strIdleAlarmLevel = ACTION_LEVEL_NO;
        }
        sendEvent(TrackerId.APP_TRACKER, CATEGORY_ACTIVITY, ACTION_ENABLE_IDLE_ALARM,
                strIdleAlarmLevel);
    }
    //-------------------------------------------------------------------//
    // </Activity>
    //-------------------------------------------------------------------//

    //-------------------------------------------------------------------//
    // <Workout>
    //-------------------------------------------------------------------//
    public static void updateWorkoutGA(Context context, long now) {
        WorkoutRepository repoWorkout
                = FitnessRepositories.getWorkoutRepository();

        // Days are cut by integer division of epoch millis, so boundaries fall on multiples of
        // oneDay, not local midnight. With oneDay written D and now = 3.5D: now / D = 3, start =
        // 2D, end = 3D − 1, a closed range covering exactly the previous day.
        long oneDay = TimeUnitInMillis.daysInMillis(1);
        long yesterdayStartTime = (now / oneDay - 1) * oneDay;
        long yesterdayEndTime = yesterdayStartTime + (oneDay - 1);

        // All workout events, including the goal check, are skipped when the repository or context
        // is missing.
        if ((repoWorkout != null) && (context != null)) {
            String strGaLevel;

            List<WorkoutInfo> workoutInfoList =
                    repoWorkout.getLastWorkoutInfoRecord(context, -1, -1);

            strGaLevel = (workoutInfoList != null) && (workoutInfoList.size() > 0) ?
                    ACTION_LEVEL_YES : ACTION_LEVEL_NO;
            sendEvent(TrackerId.APP_TRACKER, CATEGORY_WORKOUT, ACTION_HAS_DONE_WORKOUT_EVER,
                    strGaLevel);

            workoutInfoList =
                    repoWorkout.getWorkoutInfo(context, -1L, yesterdayStartTime, yesterdayEndTime, -1);
            // The did-workout label is yesterday's record count as text, "0" when there are none;
            // null entries still count toward the size though the loop below skips them.
            strGaLevel = String.valueOf(0);

            // Per-type counts are sent only when yesterday has at least one record; types outside
            // the five handled cases add to the total but to no per-type event.
            if ((workoutInfoList != null) && (workoutInfoList.size() > 0)) {
                strGaLevel = String.valueOf(workoutInfoList.size());
                int nWalkTimes = 0, nRunTimes = 0, nCyclingTimes = 0, nPushupTimes = 0, nSitupTimes = 0;
                for(WorkoutInfo workoutInfo : workoutInfoList) {
                    if (workoutInfo == null) {
                        continue;
                    }

                    switch (workoutInfo.getType()) {
                        case 2: // walk
                            nWalkTimes++;
                            break;
                        case 3: // run
                            nRunTimes++;
                            break;
                        case 7: // cycling
                            nCyclingTimes++;
                            break;
                        case 4: // push-up
                            nPushupTimes++;
                            break;
                        case 5: // sit-up
                            nSitupTimes++;
                            break;
                        default:
                            break;
                    }
                }

                sendEvent(TrackerId.APP_TRACKER, CATEGORY_WORKOUT, ACTION_TIMES_OF_WALK_YESTERDAY,
                        String.valueOf(nWalkTimes));
                sendEvent(TrackerId.APP_TRACKER, CATEGORY_WORKOUT, ACTION_TIMES_OF_RUN_YESTERDAY,
                        String.valueOf(nRunTimes));
                sendEvent(TrackerId.APP_TRACKER, CATEGORY_WORKOUT, ACTION_TIMES_OF_CYCLING_YESTERDAY,
                        String.valueOf(nCyclingTimes));
                sendEvent(TrackerId.APP_TRACKER, CATEGORY_WORKOUT, ACTION_TIMES_OF_PUSHUP_YESTERDAY,
                        String.valueOf(nPushupTimes));
                sendEvent(TrackerId.APP_TRACKER, CATEGORY_WORKOUT, ACTION_TIMES_OF_SITUP_YESTERDAY,
                        String.valueOf(nSitupTimes));
            }
            sendEvent(TrackerId.APP_TRACKER, CATEGORY_WORKOUT, ACTION_DID_WORKOUT_YESTERDAY,
                    strGaLevel);

            // The stored run list must hold one fewer goal than sPredefinedGoalForRun, while the
            // cycling list must match the full cycling table; predefined entries whose unit is -1
            // are never matched.
            final int nPredefinedRunGoalSize = WorkoutGoalTable.sPredefinedGoalForRun.length - 1;
            final int nPredefinedCyclingGoalSize = WorkoutGoalTable.sPredefinedGoalForCycling.length;

            // A goal set counts as unmodified only if its size matches and each stored goal equals
            // some usable predefined goal via isTheSameGoal. Matching is not one-to-one, so two
            // stored copies of one predefined goal would pass. A null list or a size mismatch
            // counts as modified.
            boolean bIsGoalModified = false;

            List <WorkoutGoalInfo> workoutGoalListForRun
                    = repoWorkout.getWorkoutGoalInfo(context, 3);
            if ((workoutGoalListForRun != null)
                    && (workoutGoalListForRun.size() == nPredefinedRunGoalSize)) {
                for (WorkoutGoalInfo workoutGoalInfo : workoutGoalListForRun) {
                    boolean bFound = false;
                    for (WorkoutGoalInfo predefGoal : WorkoutGoalTable.sPredefinedGoalForRun) {
                        if (predefGoal.getUnit() == -1) {
                            continue;
                        }

                        if (predefGoal.isTheSameGoal(workoutGoalInfo)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (!bFound) {
                        bIsGoalModified = true;
                        break;
                    }
                }
            } else {
                bIsGoalModified = true;
            }

            // Cycling goals are queried only when run goals look unmodified, since one modified
            // set already decides the yes label.
            if (!bIsGoalModified) {
                List <WorkoutGoalInfo> workoutGoalListForCycling
                        = repoWorkout.getWorkoutGoalInfo(context, 7);
                if ((workoutGoalListForCycling != null)
                        && (workoutGoalListForCycling.size() == nPredefinedCyclingGoalSize)) {
                    for (WorkoutGoalInfo workoutGoalInfo : workoutGoalListForCycling) {
                        boolean bFound = false;
                        for (WorkoutGoalInfo predefGoal : WorkoutGoalTable.sPredefinedGoalForCycling) {
                            if (predefGoal.getUnit() == -1) {
                                continue;
                            }

                            if (predefGoal.isTheSameGoal(workoutGoalInfo)) {
                                bFound = true;
                                break;
                            }
                        }

                        if (!bFound) {
                            bIsGoalModified = true;
                            break;
                        }
                    }
                } else {
                    bIsGoalModified = true;
                }
            }

            sendEvent(TrackerId.APP_TRACKER, CATEGORY_WORKOUT, ACTION_HAD_MODIFIED_PREDEFINITION_GOALS,
                    bIsGoalModified ? ACTION_LEVEL_YES : ACTION_LEVEL_NO);
        }
    }
    //-------------------------------------------------------------------//
    // </Workout>
    //-------------------------------------------------------------------//

    //-------------------------------------------------------------------//
    // <Sleep Tracking>
    //-------------------------------------------------------------------//
    public static void updateSleepGA(Context context, long now, List<DeviceInfo> deviceList,
            boolean bIsAnyZW2Connected, boolean bIsAnyZW3Connected) {
        // Same epoch-day boundaries as updateWorkoutGA; lastWeekStartTime adds six more days
        // before yesterday.
        long oneDay = TimeUnitInMillis.daysInMillis(1);
        long yesterdayStartTime = (now / oneDay - 1) * oneDay;
        long yesterdayEndTime = yesterdayStartTime + (oneDay - 1);

        long lastWeekStartTime = (now / oneDay - 7) * oneDay; // start of the day 7 days ago

        // hasDoneSleepTrackingEver
        if (!bIsAnyZW2Connected && !bIsAnyZW3Connected) {
            // Without a ZW2 or ZW3 connection only this na event is sent; the seven-day record
            // count is not reported at all in that case.
            sendEvent(TrackerId.APP_TRACKER, CATEGORY_SLEEP_TRACKING, ACTION_HAS_DONE_SLEEPTRACKING_EVER,
                    ACTION_LEVEL_NA);
        } else {
            SleepInfoRepository repoSleep = FitnessRepositories.getSleepInfoRepository();
            // When the repository or context is missing, neither sleep event is sent, even with a
            // watch connected.
            if ((repoSleep != null) && (context != null)) {
                String strGaLevel = ACTION_LEVEL_NO;
                List<SleepInfo> sleepInfoList = repoSleep.getLastSleepInfo(context, -1L);
                if ((sleepInfoList != null) && (sleepInfoList.size() > 0)) {
                    strGaLevel = ACTION_LEVEL_YES;
                }
                sendEvent(TrackerId.APP_TRACKER, CATEGORY_SLEEP_TRACKING,
                        ACTION_HAS_DONE_SLEEPTRACKING_EVER, strGaLevel);

                // The window runs from the start of the day seven days back to the end of
                // yesterday, seven whole days; with now in day 10 it covers days 3 through 9.
                sleepInfoList = repoSleep.getSleepInfo(context, -1L, lastWeekStartTime, yesterdayEndTime);
                if ((sleepInfoList != null) && (sleepInfoList.size() > 0)) {
                    sendEvent(TrackerId.APP_TRACKER, CATEGORY_SLEEP_TRACKING,
                            ACTION_AMOUNT_OF_SLEEPRECORDS_LAST_7_DAYS,
                            String.valueOf(sleepInfoList.size()));
                } else {
                    sendEvent(TrackerId.APP_TRACKER, CATEGORY_SLEEP_TRACKING,
                            ACTION_AMOUNT_OF_SLEEPRECORDS_LAST_7_DAYS,
                            String.valueOf(0));
                }
            }
        }
    }
    //-------------------------------------------------------------------//
    // </Sleep Tracking>
    //-------------------------------------------------------------------//

    //-------------------------------------------------------------------//
    // <Heart Rate>
    //-------------------------------------------------------------------//
    public static void updateHeartRateGA(Context context, long now, List<DeviceInfo> deviceList,
            boolean bIsThisDeviceSupportHr, boolean bIsAnyZW1Connected) {
        // Phone readings are looked up by the id from getZenfoneId; watch readings further down
        // are looked up by each device's own id.
        int nThisDeviceId = WellnessUtils.getZenfoneId(context);

        long oneDay = TimeUnitInMillis.daysInMillis(1);
        long yesterdayStartTime = (now / oneDay - 1) * oneDay;
        long yesterdayEndTime = yesterdayStartTime + (oneDay - 1);

        long lastWeekStartTime = (now / oneDay - 7) * oneDay; // start of the day 7 days ago

        // hasDoneMeasureHrViaPhoneEver
        int nPhoneMeasureCount = 0;
        int nWatchMeasureCount = 0;

        // Without phone heart-rate support only the na event is sent; yesterday's count and the
        // phone-versus-watch comparison are skipped as well.
        if (!bIsThisDeviceSupportHr) {
            sendEvent(TrackerId.APP_TRACKER, CATEGORY_HEARTRATE, ACTION_MEASURE_HR_VIA_PHONE_EVER,
                    ACTION_LEVEL_NA);
        } else {
            HeartRateRepository repoHr = FitnessRepositories.getHeartRateRepository();

            if ((repoHr != null) && (context != null)) {
                List<HeartRateInfo> hrInfoList =
                        repoHr.getRecentHeartRate(context, nThisDeviceId, 1);
                String strGaLevel = ACTION_LEVEL_NO;
                if ((hrInfoList != null) && (hrInfoList.size() > 0)) {
                    strGaLevel = ACTION_LEVEL_YES;
                }
                sendEvent(TrackerId.APP_TRACKER, CATEGORY_HEARTRATE, ACTION_MEASURE_HR_VIA_PHONE_EVER,
                        strGaLevel);

                // measureHrYesterday
                hrInfoList = repoHr.getHeartRate(context, nThisDeviceId, yesterdayStartTime, yesterdayEndTime);

                // Yesterday's phone count is bucketed: 0 to 4 are sent as the number itself and 5
                // or more as "> 4"; for example 6 readings report "> 4" and 3 report "3".
                if ((hrInfoList != null) && (hrInfoList.size() > 0)) {
                    if (hrInfoList.size() > 4) {
                        sendEvent(TrackerId.APP_TRACKER, CATEGORY_HEARTRATE,
                                ACTION_MEASURE_TIMES_YESTERDAY, ACTION_LEVEL_AMOUNT_LARGER_THAN_4);
                    } else {
                        sendEvent(TrackerId.APP_TRACKER, CATEGORY_HEARTRATE,
                                ACTION_MEASURE_TIMES_YESTERDAY, String.valueOf(hrInfoList.size()));
                    }
                } else {
                    sendEvent(TrackerId.APP_TRACKER, CATEGORY_HEARTRATE, ACTION_MEASURE_TIMES_YESTERDAY,
                            String.valueOf(0));
                }

                // The amount of heart rate measured via the phone and measured via ZW1 of last
                // 7 days
                if (bIsAnyZW1Connected) {
                    // Runs only with a ZW1 connected: sums seven-day readings over devices whose
                    // model is 1 and compares them with this phone's seven-day readings over the
                    // same window.
                    hrInfoList =
                            repoHr.getHeartRate(context, nThisDeviceId, lastWeekStartTime, yesterdayEndTime);
                    if ((hrInfoList != null) && (hrInfoList.size() > 0)) {
                        nPhoneMeasureCount = hrInfoList.size();
                    }

                    // deviceList is iterated directly, so a caller passing a true ZW1 flag must
                    // also pass a list.
                    for (DeviceInfo deviceInfo : deviceList) {
                        // model 1 is ZenWatch 1
                        if ((deviceInfo == null)
                                || (deviceInfo.getModel() != 1)) {
                            continue;
                        }
                        hrInfoList = repoHr.getHeartRate(context, deviceInfo.getDeviceId(),
                                lastWeekStartTime, yesterdayEndTime);
                        if ((hrInfoList != null) && (hrInfoList.size() > 0)) {
                            nWatchMeasureCount += hrInfoList.size();
                        }
                    }
                    // For example phone 8 and watch 3 give phone_outnumber, 3 and 8 give
                    // watch_outnumber, and 5 and 5 give phone_tie_with_watch.
                    if ((nPhoneMeasureCount > 0) && (nWatchMeasureCount > 0)) {
                        if (nPhoneMeasureCount > nWatchMeasureCount)
                            strGaLevel = ACTION_LEVEL_AMOUNT_PHONE_OUTNUMBER;
                        else if (nPhoneMeasureCount < nWatchMeasureCount)
                            strGaLevel = ACTION_LEVEL_AMOUNT_WATCH_OUTNUMBER;
                        else
                            strGaLevel = ACTION_LEVEL_AMOUNT_PHONE_TIE_WATCH;

                        sendEvent(TrackerId.APP_TRACKER, CATEGORY_HEARTRATE,
                                ACTION_MEASURE_TIMES_YESTERDAY, strGaLevel);
                    }

                    // Logged whenever the ZW1 branch runs, including when no comparison was sent
                    // because one side had no readings.
                    Log.d(TAG, String.format("phone: %d, watch: %d", nPhoneMeasureCount,
                            nWatchMeasureCount));
                }
            }
        }
    }
    //-------------------------------------------------------------------//
    // </Heart Rate>
    //-------------------------------------------------------------------//

    //-------------------------------------------------------------------//
    // <Miscellaneous settings>
    //-------------------------------------------------------------------//
    public static void updateMiscSettingGA(Context context, boolean bIsAnyZW1Connected,
            boolean bIsAnyZW2Connected, boolean bIsAnyZW3Connected) {
        // Start time for the elapsed cost logged at the end of the method.
        long start = System.currentTimeMillis();

        // Connected with watch
        boolean bIsAnyWatchConnected = bIsAnyZW1Connected || bIsAnyZW2Connected || bIsAnyZW3Connected;
        sendEvent(TrackerId.APP_TRACKER, CATEGORY_MISC, ACTION_CONNECTED_WITH_WATCH,
                bIsAnyWatchConnected ? ACTION_LEVEL_YES : ACTION_LEVEL_NO);

        // Per-model events are sent only as yes for connected models; a disconnected model sends
        // nothing rather than no.
        if (bIsAnyWatchConnected) {
            if (bIsAnyZW1Connected) {
                sendEvent(TrackerId.APP_TRACKER, CATEGORY_MISC, ACTION_CONNECTED_WITH_ZW1,
                        ACTION_LEVEL_YES);
            }
            if (bIsAnyZW2Connected) {
                sendEvent(TrackerId.APP_TRACKER, CATEGORY_MISC, ACTION_CONNECTED_WITH_ZW2,
                        ACTION_LEVEL_YES);
            }
            if (bIsAnyZW3Connected) {
                sendEvent(TrackerId.APP_TRACKER, CATEGORY_MISC, ACTION_CONNECTED_WITH_ZW3,
                        ACTION_LEVEL_YES);
            }
        }

        // Using Google Fit
        String strGoogleFitLevel = ACTION_LEVEL_NA;
        // na when GFitUtils reports no support; otherwise yes or no from
        // isFunctionEnabledOnThisDevice with pref_gfit and user_sign_in, false as the fallback
        // argument.
        if (!GFitUtils.isSupportGoogleFit(context)) {
            strGoogleFitLevel = ACTION_LEVEL_NA;
        } else if (WellnessUtils.isFunctionEnabledOnThisDevice(
                context, "pref_gfit",
                "user_sign_in", false)) {
            strGoogleFitLevel = ACTION_LEVEL_YES;
        } else {
            strGoogleFitLevel = ACTION_LEVEL_NO;
        }

        sendEvent(TrackerId.APP_TRACKER, CATEGORY_MISC, ACTION_USING_GOOGLE_FIT, strGoogleFitLevel);

        // Start of the week
        sendEvent(TrackerId.APP_TRACKER, CATEGORY_MISC, ACTION_START_OF_THE_WEEK,
                WellnessUtils.getWeekdayNameForGa(WellnessUtils.getFirstDayOfWeek(context)));

        // The logged cost covers the whole method, including each send and the settings reads.
        Log.d(TAG, "[updateMiscSettingGA], finish. time cost: " + (System.currentTimeMillis() - start));
    }
    //-------------------------------------------------------------------//
    // </Miscellaneous settings>
    //-------------------------------------------------------------------//

    private static class MyWorkerThread extends HandlerThread {

        /**
         * Weak so the long-lived thread does not keep the context from being collected; once it is
         * gone, registration and unregistration are skipped.
         */
        private final WeakReference<Context> mContext;
        /**
         * Created lazily on the worker thread in onLooperPrepared; stays null if the context was
         * already gone then, so unregistering has nothing to remove.
         */
        private AnalyticsObserver mAnalyticsObserver = null;

        public MyWorkerThread(Context context, String name) {
            super(name);

            mContext = new WeakReference<Context>(context);
        }

        /**
         * Removes the observer through the same utility that registered it; does nothing if no
         * observer was created or the context has been collected.
         */
        public void unregisterContentObserver() {
            Context context = mContext.get();

            if (context != null && mAnalyticsObserver != null) {
                AnalyticsReflectionUtility.unregisterContentObserver(
                        context, mAnalyticsObserver);
            }
        }

        /**
         * Runs on the new thread once its looper exists, so the observer's Handler binds to that
         * looper and onChange callbacks run off the caller's thread.
         */
        @Override
        protected void onLooperPrepared() {
            Context context = mContext.get();

            if (context != null) {
                if (mAnalyticsObserver == null) {
                    mAnalyticsObserver = new AnalyticsObserver(
                            context, new Handler(getLooper()));
                }

                AnalyticsReflectionUtility.registerContentObserver(
                        context, mAnalyticsObserver);
            }
        }

    }

    /**
     * Keeps the Analytics opt-out in step with the device setting after init has applied it once.
     */
    private static class AnalyticsObserver extends ContentObserver {
        private final WeakReference<Context> mContext;

        public AnalyticsObserver(Context context, Handler handler) {
            super(handler);

            mContext = new WeakReference<Context>(context);
        }
        /**
         * Ignores selfChange; it re-reads the setting through getEnableAsusAnalytics and sets
         * opt-out to its inverse, so turning the setting off stops hits without restarting the
         * app.
         */
        @Override
        public void onChange(boolean selfChange) {
            Context context = mContext.get();

            if (context != null) {
                boolean isEnable = getEnableAsusAnalytics(context);
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
                analytics.setAppOptOut(!isEnable);
            }
        }

    }
}
