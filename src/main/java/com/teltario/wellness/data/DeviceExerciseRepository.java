/*
 * Stores and serves step-activity records, workout records and their goals through the
 * ExerciseTable, ActivityGoalTable and WorkoutGoalTable helpers, doing most database work in
 * AsyncTask subclasses off the main thread. Reads start a retrieve task whose onPostExecute passes
 * the list to the caller's callback on the main thread; the activity read can also merge
 * overlapping records and roll them into per-date totals first. Writes start an update task that
 * may fill in calories and distance from the user's profile, store the rows, forward the rows the
 * insert returns to FitnessDataManager, and then call every observer in the matching list. Goal
 * reads and writes first seed a default activity goal and predefined workout goals, each guarded
 * by a shared-preference flag so the seeding is skipped once the flag is set.
 */
package com.teltario.wellness.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.teltario.wellness.database.ActivityGoalTable;
import com.teltario.wellness.database.ExerciseTable;
import com.teltario.wellness.database.WorkoutGoalTable;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.gfit.FitnessDataManager;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Most public entry points return silently on a null Context and then only build and start a task,
 * so synchronized here serializes the scheduling of work; the database access itself runs later on
 * a background thread, after the method has returned.
 */
public class DeviceExerciseRepository implements ActivityRepository, WorkoutRepository {
    private static final String TAG = DeviceExerciseRepository.class.getSimpleName();
    /**
     * Each observer list is guarded by locking on the list itself in register, unregister and
     * notify, and registration skips an observer that the list already contains by equals.
     */
    private final ArrayList<ActivityObserver> mActivityObservers = new ArrayList<>();
    private final ArrayList<WorkoutObserver> mWorkoutObservers = new ArrayList<>();
    private final ArrayList<ActivityGoalObserver> mActivityGoalObservers = new ArrayList<>();
    /**
     * Static cache of the predefined-workout-goal preference flag, shared by all instances: null
     * means it has not been read yet, and setPredefinedWorkoutGoalToDb sets it to true alongside
     * the preference so later checks skip the preference read.
     */
    private static Boolean mbHasPredefinedGoalInserted = null;

    /**
     * Static nested task, so it holds no reference to the repository; its only output is the
     * callback call in onPostExecute, which runs on the main thread after doInBackground finishes.
     */
    private static class RetrieveActivitiesTask extends AsyncTask<Void, Void, ArrayList<ActivityInfo>> {
        private ArrayList<ActivityInfo> mActivityInfoList;
        int mnTaskId = -1;
        private final ContentResolver mContentResolver;
        private final ActivityRepository.GetActivityCallback mGetActivitiesCallback;
        private final int mnRequestCode;
        private final DurationInfo mRequestDuration;
        private final long mDeviceId;
        public RetrieveActivitiesTask(ContentResolver contentResolver, long deviceId, DurationInfo duration,  int task_id, int reqCode, ActivityRepository.GetActivityCallback callback) {
            mContentResolver = contentResolver;
            mGetActivitiesCallback = callback;
            mnRequestCode = reqCode;
            // getLastActivityInfoRecord passes a null duration with task id 4; a zero-length span
            // at the current time is put in its place so the query below always receives a
            // DurationInfo object. The two clock reads are separate, so the end may be a
            // millisecond past the start.
            if (duration == null && task_id == 4)
                mRequestDuration = new DurationInfo(System.currentTimeMillis(), System.currentTimeMillis());
            else
                mRequestDuration = duration;
            mnTaskId = task_id;
            mDeviceId = deviceId;
        }

        /**
         * Builds a fresh list on every run. Device id 999 or task id 4 takes the merge path
         * through aggregateActivityInfo; any other request falls through to a single plain query
         * for the given device and range.
         */
        protected ArrayList<ActivityInfo> doInBackground(Void... ids) {
            mActivityInfoList = new ArrayList<>();
            if (mActivityInfoList == null)
                return mActivityInfoList;
            // For device id 999 the query receives -1; any other id is cast to int, so an id
            // beyond the int range would wrap.
            if (mDeviceId == 999 || mnTaskId == 4) {
                aggregateActivityInfo(mDeviceId == 999 ? -1 : (int) mDeviceId);
                // Per-date totals are built for task id 4 or when the requested start and end fall
                // on different dates; a request within one date gets the merged records as they
                // are.
                if (mnTaskId == 4
                        || !isDurationWithinOneDay(mRequestDuration.getStartTime(), mRequestDuration.getEndTime())) {
                    ArrayList<ActivityInfo> retList = new ArrayList<>();

                    int steps = 0;
                    int distance = 0;
                    float calories = 0;
                    // With no merged records an empty list is returned and no zero-total entry is
                    // produced.
                    if (mActivityInfoList.size() == 0) return mActivityInfoList;
                    // The first record's span seeds the current bucket, so the first comparison in
                    // the loop below always finds the same date and keeps adding to it.
                    long startTime = mActivityInfoList.get(0).getDuration().getStartTime();
                    long endTime = mActivityInfoList.get(0).getDuration().getEndTime();

                    // Records are grouped by consecutive runs that share the date of the current
                    // bucket's start. For example, records on date A with 100 and 50 steps
                    // followed by one on date B with 30 steps give two entries, A with 150 steps
                    // and B with 30; a later record back on date A would open a third bucket.
                    for (ActivityInfo info : mActivityInfoList) {
                        if (info == null) continue;
                        // Records with zero or negative steps are dropped entirely, so their
                        // distance and calories are not counted either.
                        if (info.getStepCount() <= 0) continue;
                        // A date change flushes the finished bucket and restarts the span and all
                        // three totals from this record.
                        if (!isDurationWithinOneDay(info.getDuration().getStartTime(), startTime)) {
                            addToLoist(retList, startTime, endTime, steps, distance, calories);
                            startTime = info.getDuration().getStartTime();
                            endTime = info.getDuration().getEndTime();
                            steps = 0;
                            distance = 0;
                            calories = 0;
                        }

                        steps += info.getStepCount();
                        distance += info.getDistance();
                        calories += info.getCalories();
                        // The bucket's span widens to cover every record added to it, taking the
                        // earliest start and the latest end.
                        if (info.getDuration().getStartTime() < startTime) startTime = info.getDuration().getStartTime();
                        if (info.getDuration().getEndTime() > endTime) endTime = info.getDuration().getEndTime();
                    }
                    // Flushes the last open bucket. If every record was skipped above, this still
                    // adds one entry with zero totals and the first record's span.
                    addToLoist(retList, startTime, endTime, steps, distance, calories);

                    Log.d(TAG, String.format("after aggregation, device: %d, count: %d", mDeviceId, retList != null ? retList.size() : 0));

                    return retList;
                } else {
                    return mActivityInfoList;
                }
            }

            // Plain path: the device id is used as given, and the final argument is true only for
            // task id 4.
            ExerciseTable.queryActivityRecord(mContentResolver, mActivityInfoList, mRequestDuration, mDeviceId, mnTaskId == 4);

            return mActivityInfoList;
        }

        /**
         * Task id 4 keeps the bucket's exact span with type 0; every other task widens it with
         * adjustMilliSecondToEntireDay and stores type 1. The new ActivityInfo carries null as its
         * last constructor argument.
         */
        private void addToLoist(ArrayList<ActivityInfo> arrList, long startTime, long endTime, int steps, int distance, float calories) {
            DurationInfo timeInfo = new DurationInfo(startTime, endTime);
            int type = 0;
            if (mnTaskId != 4) {
                timeInfo.adjustMilliSecondToEntireDay();
                type = 1;
            }
            ActivityInfo activityInfo = new ActivityInfo(timeInfo, type, steps, distance, calories, null);
            if (activityInfo != null)
                arrList.add(activityInfo);
        }

        /**
         * Two times count as the same date when WellnessUtils.formatTimeToDateString yields equal
         * strings for them, so date boundaries follow whatever time zone and format that helper
         * applies.
         */
        private boolean isDurationWithinOneDay(long time1, long time2) {
            String strStartDate = WellnessUtils.formatTimeToDateString(time1);
            String strEndDate = WellnessUtils.formatTimeToDateString(time2);
            return strStartDate.equals(strEndDate);
        }

        /**
         * Runs on the main thread. doInBackground always returns a list, possibly empty, so
         * list.size() here does not see null; a null callback only produces a log entry and the
         * result is dropped.
         */
        @Override
        protected void onPostExecute(ArrayList<ActivityInfo> list) {
            if (mGetActivitiesCallback == null)
                Log.e(TAG, "onPostExecute, callback function is null!");
            else {
                mGetActivitiesCallback.onActivityLoaded(mnRequestCode, list);
                Log.d(TAG, "onPostExecute, activity record count = " + list.size() + ", Request code = " + mnRequestCode);
            }
        }

        /**
         * Queries the records for the given device, or all devices with -1, with the final flag
         * false, then resolves overlaps pair by pair and appends the outcome to mActivityInfoList.
         * Each record is compared only with the one directly after it, so the result depends on
         * the order in which the query returns the records.
         */
        private void aggregateActivityInfo(int deviceId) {
            DeviceManager.getAllDeviceList();
            ArrayList<ActivityInfo> ativityInfoList = new ArrayList<>();
            boolean bRet = ExerciseTable.queryActivityRecord(mContentResolver, ativityInfoList, mRequestDuration, deviceId, false);
            Log.d(TAG, String.format("query aggregated activities, bRet: %b, device: %d, count: %d", bRet, mDeviceId, ativityInfoList != null ? ativityInfoList.size() : 0));
            // Overlapping records: keep the one contributing more steps to the overlap, trim the other
            for (int i = 0; i < ativityInfoList.size(); i++) {
                // prevRecord may be a trimmed replacement written into index i by the previous
                // iteration; skipping with i++ below removes a record from consideration entirely.
                ActivityInfo prevRecord = ativityInfoList.get(i);
                // The final record has no neighbour and is kept as it is, unless an earlier
                // iteration already consumed it with i++.
                if (i+1 >= ativityInfoList.size()) {
                    mActivityInfoList.add(prevRecord);
                    continue;
                }
                ActivityInfo nextRecord = ativityInfoList.get(i+1);

                // Records that touch or leave a gap do not overlap, and the earlier record is kept
                // unchanged.
                if (prevRecord.getDuration().getEndTime() <= nextRecord.getDuration().getStartTime()) {
                    mActivityInfoList.add(prevRecord);
                } else {
                    long timeOverlap = 0;
                    // If the next record ends inside the previous one, the overlap is its whole
                    // length; otherwise it runs from the next record's start to the previous
                    // record's end. For example, prev 0–100 and next 60–200 overlap by 40.
                    if (nextRecord.getDuration().getEndTime() <= prevRecord.getDuration().getEndTime()) {
                        timeOverlap = nextRecord.getDuration().getLength();
                    } else {
                        timeOverlap = prevRecord.getDuration().getEndTime() - nextRecord.getDuration().getStartTime();
                    }

                    // Steps are assumed to be spread evenly over each record, so each record's
                    // share of the overlap is scaled from its own count. Continuing the example:
                    // prev with 200 steps gets 40/100 of them, 80; next with 70 steps over 140
                    // gets 40/140 of them, 20 after truncation.
                    float percentPrevRecord = (float) timeOverlap / (float) prevRecord.getDuration().getLength();
                    float percentNextRecord = (float) timeOverlap / (float) nextRecord.getDuration().getLength();
                    int stepDeltaOfPrevRecord = (int) (prevRecord.getStepCount() * percentPrevRecord);
                    int stepDeltaOfNextRecord = (int) (nextRecord.getStepCount() * percentNextRecord);

                    // The record with more estimated steps inside the overlap keeps it whole, and
                    // ties go to the previous record.
                    if (stepDeltaOfPrevRecord >= stepDeltaOfNextRecord) {
                        mActivityInfoList.add(prevRecord);

                        // When the next record lies wholly inside the previous one it is skipped
                        // and its steps are discarded, because the previous record's full count
                        // already covers that time.
                        if (timeOverlap == nextRecord.getDuration().getLength()) {
                            i++;
                        } else {

                            // Otherwise the next record is replaced in the list by its tail,
                            // starting 1 ms after the previous record ends, with steps, distance
                            // and calories cut by its overlap share. In the example it becomes
                            // 101–200 with 70 − 20 = 50 steps, and the next iteration compares
                            // this trimmed record with the one after it.
                            ActivityInfo newRecord = new ActivityInfo(
                                    new DurationInfo(prevRecord.getDuration().getEndTime() + 1, nextRecord.getDuration().getEndTime()),
                                    nextRecord.getType(),
                                    nextRecord.getStepCount() - stepDeltaOfNextRecord,
                                    (int) (nextRecord.getDistance() * (1 - percentNextRecord)),
                                    (1 - percentNextRecord) * nextRecord.getCalories(),
                                    null);

                            // Writing the replacement back into the list, rather than adding it to
                            // the result, is what lets it take part in the following pair
                            // comparison.
                            ativityInfoList.set(i+1, newRecord);
                        }
                    } else {
                        // The next record wins and lies wholly inside the previous one: the
                        // previous span is kept, its own overlap share is removed and the next
                        // record's full totals are added. For example, prev 0–100 with 200 steps
                        // and next 20–40 with 100 steps give 200 − 40 + 100 = 260 steps, and i++
                        // consumes the next record.
                        if (timeOverlap == nextRecord.getDuration().getLength()) {
                            ActivityInfo newRecord = new ActivityInfo(
                                    new DurationInfo(prevRecord.getDuration().getStartTime(), prevRecord.getDuration().getEndTime()),
                                    prevRecord.getType(),
                                    prevRecord.getStepCount() - stepDeltaOfPrevRecord + stepDeltaOfNextRecord,
                                    (int) (prevRecord.getDistance() * (1 - percentPrevRecord)) + nextRecord.getDistance(),
                                    (1 - percentPrevRecord) * prevRecord.getCalories() + nextRecord.getCalories(),
                                    null);

                            mActivityInfoList.add(newRecord);
                            i++;
                        } else {
                            // The next record wins a partial overlap: the previous record keeps
                            // its original start and end but loses its overlap share of steps,
                            // distance and calories, and the next record stays in the list
                            // unchanged for the following iteration.
                            ActivityInfo newRecord = new ActivityInfo(
                                    new DurationInfo(prevRecord.getDuration().getStartTime(), prevRecord.getDuration().getEndTime()),
                                    prevRecord.getType(),
                                    prevRecord.getStepCount() - stepDeltaOfPrevRecord,
                                    (int) (prevRecord.getDistance() * (1 - percentPrevRecord)),
                                    (1 - percentPrevRecord) * prevRecord.getCalories(),
                                    null);

                            mActivityInfoList.add(newRecord);
                        }
                    }
                }
            }
        }
    }

    /**
     * Inner (non-static) task, so onPostExecute can reach the repository's observer lists. Only
     * task id 0 does any work; category 0 handles the activity list and category 1 the workout
     * list.
     */
    private class UpdateExerciseTableTask extends AsyncTask<Void, Void, Boolean> {
        final Context mContext;
        final ContentResolver mContentResolver;
        final int mnTaskId;
        final int mnCategory;
        final ArrayList<ActivityInfo> mActivityInfoList;
        final ArrayList<WorkoutInfo> mWorkoutInfoList;
        final int mDeviceId;
        public UpdateExerciseTableTask(Context context, int task_id, int deviceId, int category, ArrayList<ActivityInfo> activityInfoList, ArrayList<WorkoutInfo> workoutInfoList) {
            mContext = context;
            mContentResolver = context.getContentResolver();
            mnTaskId = task_id;
            mnCategory = category;
            mActivityInfoList = activityInfoList;
            mWorkoutInfoList = workoutInfoList;
            // The caller's device id is translated through DeviceManager.getRealDeviceId before it
            // is stored with the records.
            mDeviceId = DeviceManager.getRealDeviceId(context, deviceId);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean bRet = false;

            // Loads height and weight before any conversion, since every calories and distance
            // formula below reads these two fields.
            getPhysiologicalData(mContext);

            switch (mnTaskId) {
                case 0:
                    // Records that pass through here are changed in place, so the caller's own
                    // ActivityInfo objects end up holding the computed calories and distance.
                    if (mnCategory == 0 && mActivityInfoList != null && mActivityInfoList.size() > 0) {
                        for (ActivityInfo info: mActivityInfoList) {
                            if (info == null)
                                continue;
                            int calories = 0;
                            int distance = 0;
                            // When WellnessUtils.isSupportStepLength accepts the record, the
                            // recorded distance is kept and calories are derived from it;
                            // otherwise both calories and distance are derived from the step count
                            // and height with mode 0.
                            boolean isSupportStepLength = WellnessUtils.isSupportStepLength(info);
                            if (isSupportStepLength) {
                                calories = WellnessUtils.distanceInMToCaloriesInOneTenthCal(info.getDistance(), mWeightKg);
                            } else {
                                calories = WellnessUtils.stepsToCaloriesInOneTenthCal(info.getStepCount(), mHeightCM, mWeightKg, 0);
                            }
                            if (isSupportStepLength) {
                                distance = (int) info.getDistance();
                            } else {
                                distance = (int) WellnessUtils.stepsToDistanceInM(info.getStepCount(), mHeightCM, 0);
                            }

                            info.setCalories(calories);
                            info.setDistance(distance);
                        }

                        // Only a non-null, non-empty list returned by the insert is passed to
                        // FitnessDataManager. The activity branch reports success whenever its
                        // input list was non-empty, whatever the insert returned, so activity
                        // observers are still notified.
                        ArrayList<ActivityInfo> toGfitList = ExerciseTable.insertActivityRecord(mContentResolver, mActivityInfoList, mDeviceId);
                        if (toGfitList != null && toGfitList.size() > 0)
                            FitnessDataManager.insertActivityInfo(mContext, toGfitList, mDeviceId);
                        bRet = true;
                    }
                    // Category 1 runs only when a non-empty workout list is present; the activity
                    // list is not read here.
                    if (mnCategory == 1 && mWorkoutInfoList != null && mWorkoutInfoList.size() > 0) {
                        for (WorkoutInfo info: mWorkoutInfoList) {
                            // Null and zero-count workouts are left as they came and are still
                            // handed to insertWorkoutRecord with the rest.
                            if (info == null || info.getCounts() == 0)
                                continue;
                            int calories = 0;
                            int distance = 0;
                            boolean isSupportStepLength = WellnessUtils.isSupportStepLength(info);
                            // Types 2 and 3 use the step-based formulas with modes 1 and 2. Any
                            // other type gets calories from getWorkoutCaloriesInOneTenthKCal, and
                            // its distance is overwritten with 0.
                            if (info.getType() == 2) {
                                if (isSupportStepLength) {
                                    calories = WellnessUtils.distanceInMToCaloriesInOneTenthCal(info.getDistance(), mWeightKg);
                                } else {
                                    calories = WellnessUtils.stepsToCaloriesInOneTenthCal(info.getCounts(), mHeightCM, mWeightKg, 1);
                                }
                                if (isSupportStepLength) {
                                    distance = (int) info.getDistance();
                                } else {
                                    distance = (int) WellnessUtils.stepsToDistanceInM(info.getCounts(), mHeightCM, 1);
                                }
                            } else if (info.getType() == 3) {
                                if (isSupportStepLength) {
                                    calories = WellnessUtils.distanceInMToCaloriesInOneTenthCal(info.getDistance(), mWeightKg);
                                } else {
                                    calories = WellnessUtils.stepsToCaloriesInOneTenthCal(info.getCounts(), mHeightCM, mWeightKg, 2);
                                }
                                if (isSupportStepLength) {
                                    distance = (int) info.getDistance();
                                } else {
                                    distance = (int) WellnessUtils.stepsToDistanceInM(info.getCounts(), mHeightCM, 2);
                                }
                            } else {
                                calories = WellnessUtils.getWorkoutCaloriesInOneTenthKCal(info, mWeightKg);
                            }

                            info.setCalories(calories);
                            info.setDistance(distance);
                        }

                        // Unlike the activity branch, workouts report success only when the insert
                        // returns rows to forward, so an insert that returns none leaves the
                        // workout observers uncalled.
                        ArrayList<WorkoutInfo> toGfitList = ExerciseTable.insertWorkoutRecord(mContentResolver, mWorkoutInfoList, mDeviceId);
                        if (toGfitList != null && toGfitList.size() > 0) {
                            FitnessDataManager.insertWorkoutInfo(mContext, toGfitList, mDeviceId);
                            bRet = true;
                        }
                    }
                    break;

                default: // unnecessary and ignore
                    Log.i(TAG, "Not a valid task. Do nothing");
                    break;
            }
            return bRet;
        }

        /**
         * Runs on the main thread. The category chosen in the constructor selects which observer
         * list hears about a successful write, and a false result notifies nobody.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // Notify observers that we're done.
            if (result) {
                switch (mnCategory) {
                    case 0:
                        notifyActivityChanged();
                        break;
                    case 1:
                        notifyWorkoutChanged();
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Uses the stored profile's height and weight when a profile exists; otherwise 175 cm and
         * 70 kg are used for every conversion in this run.
         */
        private void getPhysiologicalData(Context context) {
            Profile userProfile = WellnessUtils.getProfile(context);
            if (userProfile != null) {
                mHeightCM = userProfile.getHeight();
                mWeightKg = userProfile.getWeight();
            } else {
                mHeightCM = 175;
                mWeightKg = 70;
            }
        }
        /**
         * Written by getPhysiologicalData at the start of doInBackground, before any conversion
         * reads them.
         */
        private int mHeightCM;
        private int mWeightKg;
    }

    /**
     * With no current device the call only logs and returns, and the callback is never invoked.
     * Task id 3 with a real device id takes the plain-query path, unless that device's id happens
     * to be 999.
     */
    @Override
    public synchronized void getActivityInfo(Context context, long startTime, long endTime, int requestCode,  @NonNull ActivityRepository.GetActivityCallback callback) {
        if (context == null)
            return;

        DeviceInfo deviceInfo = DeviceManager.getCurrentDeviceInfo();
        if (deviceInfo == null) {
            Log.w(TAG, "current device info is null");
            return;
        }

        new RetrieveActivitiesTask(context.getContentResolver(), deviceInfo.getDeviceId(), new DurationInfo(startTime, endTime),
                3, requestCode, callback).execute();
    }

    /**
     * The current device is only checked for presence; passing 999 sends the task down the merge
     * path over every device, with per-date totals when the range spans more than one date.
     */
    @Override
    public synchronized void getActivityAllInfo(Context context, long startTime, long endTime, int requestCode,  @NonNull ActivityRepository.GetActivityCallback callback) {
        if (context == null)
            return;

        DeviceInfo deviceInfo = DeviceManager.getCurrentDeviceInfo();
        if (deviceInfo == null) {
            Log.w(TAG, "current device info is null");
            return;
        }

        new RetrieveActivitiesTask(context.getContentResolver(), 999, new DurationInfo(startTime, endTime),
                3, requestCode, callback).execute();
    }

    /**
     * Runs the query on the calling thread with no merging. Returns null only for a null Context,
     * and an empty list when nothing matches.
     */
    @Override
    public List<ActivityInfo> getActivityInfo(Context context, long deviceId, long startTime, long endTime) {
        ArrayList<ActivityInfo> activityList = null;
        if (context == null)
            return activityList;

        activityList = new ArrayList<>();
        ExerciseTable.queryActivityRecord(context.getContentResolver(), activityList, new DurationInfo(startTime, endTime), deviceId, false);
        return activityList;
    }

    /**
     * Activity writes are queued on AsyncTask.SERIAL_EXECUTOR, so they run one at a time in the
     * order they were submitted. Null or empty lists are ignored without any notification.
     */
    @Override
    public synchronized void addActivityInfo(Context context, int id, ArrayList<ActivityInfo> activityInfoList) {
        if (context == null)
            return;

        if (activityInfoList == null || activityInfoList.size() == 0)
            return;

        new UpdateExerciseTableTask(context, 0, id, 0, activityInfoList, null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Both bounds become midnight UTC of their own local calendar date, because calUtc is cleared
     * before set(y, m, d) leaves the time fields at zero. For example, 23:30 local time in a UTC−5
     * zone maps to 00:00 UTC of that same local date, not of the following UTC date.
     */
    @Override
    public synchronized void getActivityGoal(Context context, long startTime, long endTime, int requestCode, @NonNull ActivityRepository.GetActivityGoalCallback callback) {
        if (context == null)
            return;

        Calendar calReq = Calendar.getInstance();
        Calendar calUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        calReq.setTimeInMillis(startTime);
        int y = calReq.get(Calendar.YEAR);
        int m = calReq.get(Calendar.MONTH);
        int d = calReq.get(Calendar.DAY_OF_MONTH);
        calUtc.clear();
        calUtc.set(y, m, d);
        startTime = calUtc.getTimeInMillis();

        // The calendar is reused for the end time, so it is cleared and reloaded before the year,
        // month and day are read from it.
        calReq.clear();
        calReq.setTimeInMillis(endTime);
        y = calReq.get(Calendar.YEAR);
        m = calReq.get(Calendar.MONTH);
        d = calReq.get(Calendar.DAY_OF_MONTH);
        calUtc.clear();
        calUtc.set(y, m, d);
        endTime = calUtc.getTimeInMillis();

        // Task id 3 makes retrieveActivityGoal add an earlier goal when no record falls on the
        // requested start date.
        new RetrieveActivityGoalTask(context, new DurationInfo(startTime, endTime),
                3, requestCode, callback).execute();
    }

    /**
     * Runs on the calling thread. setDefaultActivityGoalToDb returns the default goal only on the
     * call that seeds it, so when the table is empty on a later call the result is null.
     */
    @Override
    public ActivityGoalInfo getLastActivityGoal(Context context) {
        ActivityGoalInfo goalInfo = setDefaultActivityGoalToDb(context);
        // Task id 4 queries with a null duration and the final flag true, and the first element of
        // the result is returned.
        ArrayList<ActivityGoalInfo> activityGoalInfoList = retrieveActivityGoal(context, 4, null);

        if (activityGoalInfoList == null || activityGoalInfoList.size() == 0) {
            return goalInfo;
        } else {
            return activityGoalInfoList.get(0);
        }
    }

    /**
     * goalSteps is only logged; the goal is stored exactly as given. A null goal still starts the
     * task, which then returns false without notifying anyone.
     */
    @Override
    public synchronized void setActivityGoal(Context context, long Time, ActivityGoalInfo activityGoalInfo) {
        if (context == null)
            return;

        if (activityGoalInfo != null) {
            long goalSteps = ActivityGoalInfo.transferGoalValueForWatch(context, activityGoalInfo.getGoalValue(), activityGoalInfo.getType());
            Log.d(TAG, "goal in steps: " + goalSteps + ", original value: " + activityGoalInfo.getGoalValue());
        }
        new UpdateActivityGoalTask(context.getContentResolver()).execute(activityGoalInfo);

    }
    /**
     * Same write as setActivityGoal but without the lock or the logged conversion; success
     * notifies the goal observers.
     */
    @Override
    public void setActivityGoalFromWatch(Context context, long Time, ActivityGoalInfo activityGoalInfo) {
        if (context == null)
            return;

        new UpdateActivityGoalTask(context.getContentResolver()).execute(activityGoalInfo);

    }

    /**
     * The whole list is inserted in the background by UpdateActivityGoalListTask.
     */
    @Override
    public synchronized void setActivityGoalList(Context context, ArrayList<ActivityGoalInfo> activityGoalList) {
        if (context == null)
            return;

        new UpdateActivityGoalListTask(context.getContentResolver()).execute(activityGoalList);
    }


    /**
     * The null duration is replaced by a current-time span inside RetrieveActivitiesTask, and task
     * id 4 sends the request down the merge and per-record path.
     */
    @Override
    public synchronized void getLastActivityInfoRecord(Context context, int requestCode, @NonNull ActivityRepository.GetActivityCallback callback) {
        if (context == null)
            return;

        DeviceInfo deviceInfo = DeviceManager.getCurrentDeviceInfo();
        if (deviceInfo == null)
            Log.d(TAG, "current device info is null");
        else {
            new RetrieveActivitiesTask(context.getContentResolver(), deviceInfo.getDeviceId(), null,
                    4, requestCode, callback).execute();
        }
    }

    /**
     * The null duration is accepted because retrieveActivityGoal reads the duration only for task
     * id 3.
     */
    @Override
    public void getLastActivityGoal(Context context, int requestCode, @NonNull ActivityRepository.GetActivityGoalCallback callback) {
        if (context == null)
            return;
        new RetrieveActivityGoalTask(context, null,
                4, requestCode, callback).execute();
    }

    @Override
    public void registerActivityObserver(@NonNull ActivityObserver observer) {
        if (observer == null)
            return;
        synchronized(mActivityObservers) {
            if (!mActivityObservers.contains(observer)) {
                mActivityObservers.add(observer);
            }
        }
    }

    /**
     * Removes the first entry equal to the observer; an observer that was never registered is
     * ignored.
     */
    @Override
    public void unregisterActivityObserver(ActivityObserver observer) {
        if (observer == null)
            return;
        synchronized(mActivityObservers) {
            int index = mActivityObservers.indexOf(observer);
            if (index != -1) {
                mActivityObservers.remove(index);
            }
        }
    }

    /**
     * Same duplicate-free registration as the activity observers, on the goal observer list's own
     * lock.
     */
    @Override
    public void registerActivityGoalObserver(ActivityGoalObserver observer) {
        if (observer == null)
            return;
        synchronized(mActivityGoalObservers) {
            if (!mActivityGoalObservers.contains(observer)) {
                mActivityGoalObservers.add(observer);
            }
        }
    }

    /**
     * Removes the first equal entry from the goal observer list, under that list's lock.
     */
    @Override
    public void unregisterActivityGoalObserver(ActivityGoalObserver observer) {
        if (observer == null)
            return;
        synchronized(mActivityGoalObservers) {
            int index = mActivityGoalObservers.indexOf(observer);
            if (index != -1) {
                mActivityGoalObservers.remove(index);
            }
        }
    }

    /**
     * Static nested task with the same shape as RetrieveActivitiesTask, but it runs a single query
     * with no merging or per-date totals.
     */
    private static class RetrieveWorkoutInfoTask extends AsyncTask<Void, Void, ArrayList<WorkoutInfo> > {
        private ArrayList<WorkoutInfo> mWorkoutInfoList;
        int mnTaskId = -1;
        private final ContentResolver mContentResolver;
        private final WorkoutRepository.GetWorkoutCallback mGetWorkoutInfoCallback;
        private final int mnRequestCode;
        private final int mnWorkoutType;
        private final DurationInfo mRequestDuration;
        private final long mDeviceId;
        public RetrieveWorkoutInfoTask(ContentResolver contentResolver, long deviceId, DurationInfo duration, int workout_type, int task_id,
                                       int reqCode, WorkoutRepository.GetWorkoutCallback callback) {
            mContentResolver = contentResolver;
            mGetWorkoutInfoCallback = callback;
            mnRequestCode = reqCode;
            mnWorkoutType = workout_type;
            mRequestDuration = duration;
            mnTaskId = task_id;
            mDeviceId = deviceId;
            Log.d(TAG, "duration: " + (mRequestDuration != null ? mRequestDuration.toString() : "null") + ", type = "
                    + workout_type);
        }

        protected ArrayList<WorkoutInfo> doInBackground(Void... ids) {
            mWorkoutInfoList = new ArrayList<WorkoutInfo>();

            // Device id 999 is sent as -1 to query every device, and the final argument is true
            // only for task id 4.
            boolean bRet = ExerciseTable.queryWorkoutRecordWithGoal(mContentResolver, mWorkoutInfoList,
                    mnWorkoutType, mRequestDuration, mDeviceId == 999 ? -1 : mDeviceId, mnTaskId == 4);
            Log.d(TAG, "query workout records done, " + bRet);

            return mWorkoutInfoList;
        }

        @Override
        protected void onPostExecute(ArrayList<WorkoutInfo> list) {
            if (mGetWorkoutInfoCallback == null)
                Log.e(TAG, "onPostExecute, callback function is null!");
            else {
                mGetWorkoutInfoCallback.onWorkoutLoaded(mnRequestCode, list);
                Log.d(TAG, "onPostExecute, workout record count = " + list.size() + ", Request code = " + mnRequestCode);
            }
        }
    }

    /**
     * With no current device the call returns without invoking the callback.
     */
    @Override
    public synchronized void getWorkoutInfo(Context context, long startTime, long endTime, int workout_type, int requestCode,  @NonNull WorkoutRepository.GetWorkoutCallback callback) {
        if (context == null)
            return;

        DeviceInfo device = DeviceManager.getCurrentDeviceInfo();
        if (device == null)
            return;

        new RetrieveWorkoutInfoTask(context.getContentResolver(), device.getDeviceId(), new DurationInfo(startTime, endTime),
                workout_type, 3, requestCode, callback).execute();
    }

    /**
     * Runs the query on the calling thread; returns null only for a null Context, and otherwise
     * the list even when the query reports failure.
     */
    @Override
    public List<WorkoutInfo> getWorkoutInfo(Context context, long deviceId, long startTime, long endTime, int workout_type) {

        ArrayList<WorkoutInfo> workoutList = null;
        if (context == null)
            return workoutList;

        workoutList = new ArrayList<>();
        boolean bRet = ExerciseTable.queryWorkoutRecordWithGoal(context.getContentResolver(), workoutList, workout_type,
                new DurationInfo(startTime, endTime), deviceId, false);
        Log.d(TAG, "query workout records done, " + bRet);
        return workoutList;
    }
    /**
     * Wraps the single workout in a list so it goes through the same conversion and insert path as
     * addWorkoutInfoList.
     */
    @Override
    public synchronized void setWorkoutInfo(Context context, int deviceId, @NonNull WorkoutInfo workoutInfo) {
        if (context == null)
            return;
        ArrayList<WorkoutInfo> workoutInfoList = new ArrayList<>();
        workoutInfoList.add(workoutInfo);
        addWorkoutInfoList(context, deviceId, workoutInfoList);
    }
    /**
     * With a goal, one task stores the goal using the workout's start time and device, and a
     * separate task then stores the workout, so the two writes are not one transaction. Without a
     * goal, only the predefined-goal seeding is requested, and only if it has not happened yet.
     */
    @Override
    public synchronized void setWorkoutInfoWithGoal(Context context, int nDeviceId, @NonNull WorkoutInfo workoutInfo, @NonNull WorkoutGoalInfo workoutGoalInfo) {
        if (context == null)
            return;
        if (workoutGoalInfo != null) {
            ArrayList<WorkoutGoalInfo> workoutGoalInfosList = new ArrayList<>();
            workoutGoalInfosList.add(workoutGoalInfo);

            long[] lWorkoutTime = new long[]{workoutInfo.getDuration().getStartTime()};
            new UpdateWorkoutGoalTask(context, lWorkoutTime, nDeviceId, 0).execute(workoutGoalInfosList);
        } else {
            if (!isPredefinedGoalInserted(context)) {
                Log.d(TAG, "[setWorkoutInfoWithGoal] Not insert predefined workout goals into DB yet!");
                ArrayList<WorkoutGoalInfo> workoutGoalInfosList = new ArrayList<>();
                // An empty list makes UpdateWorkoutGoalTask seed the predefined goals and then
                // return false before it reads the null time list.
                new UpdateWorkoutGoalTask(context, null, nDeviceId, 0).execute(workoutGoalInfosList);
            }
        }
        setWorkoutInfo(context, nDeviceId, workoutInfo);
    }

    /**
     * Unlike addActivityInfo, this uses plain execute() without naming an executor.
     */
    @Override
    public synchronized void addWorkoutInfoList(Context context, int id, @NonNull ArrayList<WorkoutInfo> workoutInfoList) {
        if (context == null)
            return;

        new UpdateExerciseTableTask(context, 0, id, 1, null, workoutInfoList).execute();
    }

    /**
     * Inner task. It seeds the predefined workout goals before its query so the very first read
     * already sees them.
     */
    private class RetrieveWorkoutGoalInfoTask extends AsyncTask<Void, Void, ArrayList<WorkoutGoalInfo> > {
        private final Context mContext;
        private final ContentResolver mContentResolver;
        private final WorkoutRepository.GetWorkoutGoalCallback mGetWorkoutGoalCallback;
        private final int mnRequestCode;
        private final int mnWorkoutType;
        private final long mlWorkoutStartTime;
        private final String mStrDeviceId;
        public RetrieveWorkoutGoalInfoTask(Context context, int workout_type, long workout_time, String strDeviceId,
                                           int reqCode, WorkoutRepository.GetWorkoutGoalCallback callback) {
            mContext = context;
            mContentResolver = context.getContentResolver();
            mGetWorkoutGoalCallback = callback;
            mnRequestCode = reqCode;
            mnWorkoutType = workout_type;
            mlWorkoutStartTime = workout_time;
            mStrDeviceId = strDeviceId;
        }

        protected ArrayList<WorkoutGoalInfo> doInBackground(Void... ids) {
            ArrayList<WorkoutGoalInfo> workoutGoalInfoList = new ArrayList<WorkoutGoalInfo>();

            // The flag check here and the one inside setPredefinedWorkoutGoalToDb run on different
            // threads; the second check sits inside the static synchronized method.
            if (!isPredefinedGoalInserted(mContext)) {
                ArrayList<WorkoutGoalInfo> workoutGoalInfoListForRun = new ArrayList<>();
                ArrayList<WorkoutGoalInfo> workoutGoalInfoListForCycling = new ArrayList<>();
                setPredefinedWorkoutGoalToDb(mContext, workoutGoalInfoListForRun, workoutGoalInfoListForCycling);
            }

            boolean bRet = WorkoutGoalTable.queryWorkoutGoalInfo(mContentResolver, workoutGoalInfoList,
                    mnWorkoutType, mlWorkoutStartTime, mStrDeviceId);
            Log.d(TAG, "query workout goal records done, " + bRet);

            return workoutGoalInfoList;
        }

        @Override
        protected void onPostExecute(ArrayList<WorkoutGoalInfo> list) {
            if (mGetWorkoutGoalCallback == null)
                Log.e(TAG, "onPostExecute, callback function is null!");
            else {
                mGetWorkoutGoalCallback.onWorkoutGoalLoaded(mnRequestCode, list);
                Log.d(TAG, "onPostExecute, workout goal record, count = " + list.size() + ", Request code = " + mnRequestCode);
            }
        }
    }

    /**
     * Passes -1 as the start time and an empty device string, the same filter values the
     * synchronous overload uses.
     */
    @Override
    public synchronized void getWorkoutGoalInfo(Context context, int workout_type, int requestCode, @NonNull WorkoutRepository.GetWorkoutGoalCallback callback) {
        if (context == null)
            return;

        new RetrieveWorkoutGoalInfoTask(context, workout_type, -1, "", requestCode, callback).execute();
    }
    /**
     * Seeds and queries on the calling thread, and returns null when the context is null or the
     * query reports failure.
     */
    @Override
    public synchronized List<WorkoutGoalInfo> getWorkoutGoalInfo(Context context, int workout_type) {
        ArrayList<WorkoutGoalInfo> workoutGoalInfoList = null;
        if (context == null)
            return workoutGoalInfoList;

        if (!isPredefinedGoalInserted(context)) {
            ArrayList<WorkoutGoalInfo> workoutGoalInfoListForRun = new ArrayList<>();
            ArrayList<WorkoutGoalInfo> workoutGoalInfoListForCycling = new ArrayList<>();
            setPredefinedWorkoutGoalToDb(context, workoutGoalInfoListForRun, workoutGoalInfoListForCycling);
        }

        workoutGoalInfoList = new ArrayList<>();
        if (!WorkoutGoalTable.queryWorkoutGoalInfo(context.getContentResolver(), workoutGoalInfoList, workout_type, -1, "")) {
            workoutGoalInfoList = null;
        }
        return workoutGoalInfoList;
    }
    @Override
    public void registerWorkoutObserver(@NonNull WorkoutObserver observer) {
        if (observer == null)
            return;
        synchronized(mWorkoutObservers) {
            if (!mWorkoutObservers.contains(observer)) {
                mWorkoutObservers.add(observer);
            }
        }
    }

    @Override
    public void unregisterWorkoutObserver(@NonNull WorkoutObserver observer) {
        if (observer == null)
            return;
        synchronized(mWorkoutObservers) {
            int index = mWorkoutObservers.indexOf(observer);
            if (index != -1) {
                mWorkoutObservers.remove(index);
            }
        }
    }

    /**
     * Only goal lists whose first entry is type 2, 3 or 7 are stored, and the type of the first
     * entry is applied to the whole list. Shorter lists are padded up to six entries with
     * placeholder goals named "Reserved"; longer lists are kept as they are.
     */
    @Override
    public synchronized void setWorkoutGoal(Context context, @NonNull ArrayList<WorkoutGoalInfo> goalInfoList) {
        if (context == null || goalInfoList == null || goalInfoList.size() == 0)
            return;

        int count = goalInfoList.size();
        final int expect_count = 6; // default count if init workout goal is 6
        int workout_type = goalInfoList.get(0).getType();
        int nTaskId = 2;

        if (workout_type == 3
                || workout_type == 2
                || workout_type == 7) {
            // For example, four type-7 goals get two placeholders with ids 5 and 6. The loop below
            // then renumbers all six as 7 to 12, while types 2 and 3 are renumbered 1 to 6.
            if (count < expect_count) {
                for (int i = 0; i < expect_count - count; i++) {
                    final WorkoutGoalInfo workoutGoalInfo = new WorkoutGoalInfo(count+i+1, workout_type, -1, 0, "Reserved");
                    goalInfoList.add(workoutGoalInfo);
                }
            }

            Log.d(TAG, "Set predefined goals, count = " + goalInfoList.size());
            for (int i = 0; i < goalInfoList.size(); i++) {
                if (workout_type == 3 || workout_type == 2) {
                    goalInfoList.get(i).setId(i + 1);
                } else if (workout_type == 7) {
                    goalInfoList.get(i).setId(expect_count + i + 1);
                }
            }

            // The first six slots of the shared static WorkoutGoalTable.startTimeList are stamped
            // with the current time. Task id 2 reads one time per goal, so this array must have at
            // least as many entries as the goal list.
            for (int i = 0; i < 6; i++)
                WorkoutGoalTable.startTimeList[i] = System.currentTimeMillis();

            setWorkoutGoalList(context, goalInfoList, WorkoutGoalTable.startTimeList, -1, nTaskId);
        }
    }

    /**
     * Starts a goal write with the given per-goal times; the device id is resolved through
     * DeviceManager.getRealDeviceId inside the task.
     */
    public synchronized void setWorkoutGoalList(Context context, @NonNull ArrayList<WorkoutGoalInfo> goalInfoList, long[] workoutTimeList, int nDeviceId, int nTaskId) {
        if (context == null)
            return;

        new UpdateWorkoutGoalTask(context, workoutTimeList, nDeviceId, nTaskId).execute(goalInfoList);
    }

    /**
     * Queries on the calling thread with a null duration and the final flag true, and returns null
     * on a null Context or a failed query.
     */
    @Override
    public synchronized List<WorkoutInfo> getLastWorkoutInfoRecord(Context context, int deviceId, int workout_type) {
        ArrayList<WorkoutInfo> workoutList = null;
        if (context == null)
            return workoutList;

        workoutList = new ArrayList<>();
        if (!ExerciseTable.queryWorkoutRecordWithGoal(context.getContentResolver(), workoutList, workout_type, null, deviceId, true)) {
            workoutList = null;
        }
        return workoutList;
    }
    /**
     * Workout type -1 and task id 4 are passed for the current device; with no current device the
     * callback is never invoked.
     */
    @Override
    public synchronized void getLastWorkoutInfoRecord(Context context, int requestCode, @NonNull WorkoutRepository.GetWorkoutCallback callback) {
        if (context == null)
            return;

        DeviceInfo device = DeviceManager.getCurrentDeviceInfo();
        if (device == null)
            return;

        new RetrieveWorkoutInfoTask(context.getContentResolver(), device.getDeviceId(), null,
                -1, 4, requestCode, callback).execute();
    }

    /**
     * Called from onPostExecute, so observers run on the main thread while the list lock is held.
     * Walking from the end means that an observer which unregisters itself in onChanged, allowed
     * because the lock is reentrant, only shifts entries that have already been called.
     */
    private void notifyActivityChanged() {
        synchronized(mActivityObservers) {
            for (int i = mActivityObservers.size() - 1; i >= 0; i--) {
                mActivityObservers.get(i).onChanged();
            }
        }
    }

    /**
     * Same reverse walk under the workout list's lock.
     */
    private void notifyWorkoutChanged() {
        synchronized(mWorkoutObservers) {
            for (int i = mWorkoutObservers.size() - 1; i >= 0; i--) {
                mWorkoutObservers.get(i).onChanged();
            }
        }
    }

    /**
     * With bUpdateDefaultValue set, nothing is written if the table already holds any goal.
     * Otherwise a goal already stored at the adjusted goal time is updated with task id 2, and a
     * new one is inserted with task id 0. A null goal returns false.
     */
    private boolean updateActivityGoalTask(ContentResolver contentResolver, ActivityGoalInfo activityGoalInfo, boolean bUpdateDefaultValue) {
        boolean bRet = false;
        int nTaskID = 0;

        ArrayList<ActivityGoalInfo> activityGoalList = new ArrayList<>();
        if (activityGoalInfo == null)
            return bRet;

        long nGoalTime = ActivityGoalTable.adjustActivityGoalTime(activityGoalInfo.getTime());
        // The boolean returned by queryActivityGoal serves as the "records found" signal in both
        // lookups; the list it fills is not read.
        if (bUpdateDefaultValue && ActivityGoalTable.queryActivityGoal(contentResolver, activityGoalList, null, true)) {
            Log.d(TAG, "Already had goal records in the DB! No need to insert default goal, skip it!");
        } else {

            if (ActivityGoalTable.queryActivityGoal(contentResolver, activityGoalList, new DurationInfo(nGoalTime, nGoalTime), false)) {
                nTaskID = 2;
                Log.d(TAG, "Already had data in the DB! Update it, not insert");
            }

            switch(nTaskID) {
                case 0:
                case 2:
                    if (activityGoalInfo != null) {
                        bRet = ActivityGoalTable.setActivityGoal(contentResolver, activityGoalInfo, nTaskID);
                    }
                    Log.d(TAG, (nTaskID == 0 ? "Insert" : "Update") + " activity goal, bRet = " + bRet);
                    break;
                default: // un-necessary and ignore
                    Log.i(TAG, "Not a valid task. Do nothing");
                    break;
            }
        }
        return bRet;
    }

    /**
     * Inner task so that onPostExecute can notify the repository's goal observers; only the first
     * argument passed to execute is used.
     */
    private class UpdateActivityGoalTask extends AsyncTask<ActivityGoalInfo, Void, Boolean> {
        final ContentResolver mContentResolver;
        public UpdateActivityGoalTask(ContentResolver contentResolver) {
            mContentResolver = contentResolver;
        }

        protected Boolean doInBackground(ActivityGoalInfo... activityGoalInfoList) {
            boolean bRet = updateActivityGoalTask(mContentResolver, activityGoalInfoList[0], false);
            return bRet;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Notify observers that we're done.
            if (result)
                notifyActivityGoalChanged();
        }
    }

    private void notifyActivityGoalChanged() {
        synchronized(mActivityGoalObservers) {
            for (int i = mActivityGoalObservers.size() - 1; i >= 0; i--) {
                mActivityGoalObservers.get(i).onChanged();
            }
        }
    }

    /**
     * Always inserts the whole list with task id 0. A null list returns false without notifying.
     */
    private class UpdateActivityGoalListTask extends AsyncTask<ArrayList<ActivityGoalInfo>, Void, Boolean> {
        final ContentResolver mContentResolver;

        public UpdateActivityGoalListTask(ContentResolver contentResolver) {
            mContentResolver = contentResolver;
        }

        protected Boolean doInBackground(ArrayList<ActivityGoalInfo>... activityGoalLists) {
            boolean bRet = false;
            if (activityGoalLists[0] == null)
                return bRet;
            int nTaskID = 0;

            switch (nTaskID) {
                case 0:
                    if (activityGoalLists[0] != null) {
                        bRet = ActivityGoalTable.insertActivityGoalList(mContentResolver, activityGoalLists[0]);
                    }
                    Log.d(TAG, (nTaskID == 0 ? "Insert" : "Update") + " activity goal, bRet = " + bRet);
                    break;
                default: // un-necessary and ignore
                    Log.i(TAG, "Not a valid task. Do nothing");
                    break;
            }
            // Unlike the other tasks, the observers are called here from doInBackground, so their
            // onChanged runs on the background thread.
            if (bRet)
                notifyActivityGoalChanged();
            return bRet;
        }

    }
    /**
     * Compares the two times by the date strings from WellnessUtils.formatTimeToDateString, so any
     * two times within the same formatted date match.
     */
    private static boolean hasStartDateGoalRecord(long reguestStartDate, long returnStartDate) {
        String strRequestStartDate = WellnessUtils.formatTimeToDateString(reguestStartDate);
        String strReturnStartDate = WellnessUtils.formatTimeToDateString(returnStartDate);
        Log.d(TAG, "[hasStartDateGoalRecord] Requested: " + strRequestStartDate + ", returned: " + strReturnStartDate);
        return strRequestStartDate.equals(strReturnStartDate);
    }

    /**
     * Task id 4 queries with the final flag true, and any other id with false. For task id 3, when
     * the result is empty or its first record is not on the requested start date, a second query
     * over 0 to the start time with flag true is tried. If that finds records, the originals are
     * appended after them; otherwise the original list is returned.
     */
    private static ArrayList<ActivityGoalInfo> retrieveActivityGoal(Context context, int taskId, DurationInfo duration) {
        ArrayList<ActivityGoalInfo> activityGoalInfoList = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();

        if (activityGoalInfoList != null) {
            ActivityGoalTable.queryActivityGoal(contentResolver, activityGoalInfoList, duration,
                    taskId == 4 ? true : false);

            // check if there is a record for the requested start date
            if (taskId == 3 &&
                    (activityGoalInfoList.size() == 0 || !hasStartDateGoalRecord(duration.getStartTime(), activityGoalInfoList.get(0).getTime()))) {
                ArrayList<ActivityGoalInfo> retActivityGoalInfoList = new ArrayList<>();
                DurationInfo newDuration = new DurationInfo(0, duration.getStartTime());
                if (retActivityGoalInfoList != null &&
                        ActivityGoalTable.queryActivityGoal(contentResolver, retActivityGoalInfoList, newDuration, true)) {
                    if (retActivityGoalInfoList != null && retActivityGoalInfoList.size() > 0) {
                        // query with old record success
                        for (ActivityGoalInfo activityGoalInfo : activityGoalInfoList) {
                            retActivityGoalInfoList.add(activityGoalInfo);
                        }

                        return retActivityGoalInfoList;
                    }
                }
                return activityGoalInfoList;
            }
        }

        return activityGoalInfoList;
    }

    /**
     * Inner task because doInBackground calls the repository's setDefaultActivityGoalToDb to seed
     * the default goal before querying.
     */
    private class RetrieveActivityGoalTask extends AsyncTask<Void, Void, ArrayList<ActivityGoalInfo> > {
        private final Context mContext;
        private final ContentResolver mContentResolver;
        private final ActivityRepository.GetActivityGoalCallback mGetActivityGoalCallback;
        private final int mnRequestCode;
        private final DurationInfo mRequestDuration;
        int mnTaskId = -1;
        public RetrieveActivityGoalTask(Context context, DurationInfo duration, int task_id, int reqCode, ActivityRepository.GetActivityGoalCallback callback) {
            mContext = context;
            mContentResolver = context.getContentResolver();
            mRequestDuration = duration;
            mnRequestCode = reqCode;
            mGetActivityGoalCallback = callback;
            mnTaskId = task_id;
        }

        protected ArrayList<ActivityGoalInfo> doInBackground(Void... ids) {
            setDefaultActivityGoalToDb(mContext);
            return retrieveActivityGoal(mContext, mnTaskId, mRequestDuration);
        }

        @Override
        protected void onPostExecute(ArrayList<ActivityGoalInfo> list) {
            // retrieveActivityGoal always returns a list, so the callback branch runs; the
            // callback itself is not null-checked before the call.
            if (list == null)
                Log.e(TAG, "onPostExecute, callback function is null!");
            else {
                mGetActivityGoalCallback.onActivityGoalCallback(mnRequestCode, list);
                Log.d(TAG, "onPostExecute, activity goal record count = " + list.size() + ", Request code = " + mnRequestCode);
            }
        }
    }

    /**
     * Returns the default goal only on the call that seeds it, and null on every later call. The
     * flag is written whatever bRet reports, so a failed insert is not tried again.
     * updateActivityGoalTask is called with bUpdateDefaultValue true, so nothing is written if
     * goals already exist.
     */
    private ActivityGoalInfo setDefaultActivityGoalToDb(Context context) {
        ActivityGoalInfo activityGoalInfo = null;
        SharedPreferences settings = context.getSharedPreferences("com.teltario.wellness.oobe", context.MODE_PRIVATE);
        boolean bHasDefaultActivityGoalInsertedInDb = settings.getBoolean("db.default.activitygoal.inserted", false);
        if (!bHasDefaultActivityGoalInsertedInDb) {
            activityGoalInfo = ActivityGoalInfo.getDefActivityGoalInfo();
            boolean bRet = updateActivityGoalTask(context.getContentResolver(), activityGoalInfo, true);
            Log.d(TAG, "Inserted default activity goal into DB: " + bRet);
            SharedPreferences.Editor editor = context.getSharedPreferences("com.teltario.wellness.oobe", context.MODE_PRIVATE).edit();
            editor.putBoolean("db.default.activitygoal.inserted", true);
            editor.commit();
        }
        return activityGoalInfo;
    }

    /**
     * Locks on the class, so concurrent seeding from the two background tasks and the synchronous
     * getter cannot interleave inside it. The flag and the static cache are set before the rows
     * are written, and the first six predefined run and cycling goals are added to the caller's
     * lists, which are then written.
     */
    public static synchronized void setPredefinedWorkoutGoalToDb(Context context,
                                                                 ArrayList<WorkoutGoalInfo> workoutGoalInfoListForRun,
                                                                 ArrayList<WorkoutGoalInfo> workoutGoalInfoListForCycling) {
        context.getSharedPreferences("com.teltario.wellness.oobe", context.MODE_PRIVATE);
        if (isPredefinedGoalInserted(context)) {
            Log.d(TAG, "Had inserted predefined workout goals into DB!");
        } else {
            SharedPreferences.Editor editor = context.getSharedPreferences("com.teltario.wellness.oobe", context.MODE_PRIVATE).edit();
            editor.putBoolean("db.predefined.workoutgoal.inserted", true);
            editor.commit();
            mbHasPredefinedGoalInserted = true;
            Log.d(TAG, "Insert predefined workout goals into DB!");
            for (int i = 0; i < 6; i++) {
                workoutGoalInfoListForRun.add(WorkoutGoalTable.sPredefinedGoalForRun[i]);
                workoutGoalInfoListForCycling.add(WorkoutGoalTable.sPredefinedGoalForCycling[i]);
            }
            WorkoutGoalTable.setWorkoutGoalList(context.getContentResolver(), workoutGoalInfoListForRun);
            WorkoutGoalTable.setWorkoutGoalList(context.getContentResolver(), workoutGoalInfoListForCycling);
        }
    }

    /**
     * Reads the preference only while the static cache is null. After that the cached value is
     * returned, and only setPredefinedWorkoutGoalToDb changes it.
     */
    public static boolean isPredefinedGoalInserted(Context context) {
        if (mbHasPredefinedGoalInserted == null) {
            mbHasPredefinedGoalInserted = context.getSharedPreferences("com.teltario.wellness.oobe", context.MODE_PRIVATE).
                    getBoolean("db.predefined.workoutgoal.inserted", false);
        }
        return mbHasPredefinedGoalInserted;
    }

    /**
     * Task id 0 with one goal writes it using the first time and the resolved device id; task id 0
     * with several goals writes the list without times or device. Task id 2 writes each goal with
     * its own time, and the result is not passed to any observer.
     */
    private class UpdateWorkoutGoalTask extends AsyncTask<ArrayList<WorkoutGoalInfo>, Void, Boolean> {
        final Context mContext;
        final ContentResolver mContentResolver;
        final int mnTaskId;
        final long[] mlWorkoutTimeList;
        final int mnDeviceId;
        public UpdateWorkoutGoalTask(Context context, long[] workoutTimeList, int nDeviceId, int nTaskId) {
            mContext = context;
            mContentResolver = context.getContentResolver();
            mlWorkoutTimeList = workoutTimeList;
            mnDeviceId = DeviceManager.getRealDeviceId(context, nDeviceId);
            mnTaskId = nTaskId;
        }

        protected Boolean doInBackground(ArrayList<WorkoutGoalInfo>... activityGoalLists) {
            boolean bRet = false;
            // Seeding happens before the empty-list check, so even an empty request makes sure the
            // predefined goals exist.
            if (!isPredefinedGoalInserted(mContext)) {
                Log.d(TAG, "[UpdateWorkoutGoalTask] Not insert predefined workout goals into DB yet!");
                ArrayList<WorkoutGoalInfo> workoutGoalInfoListForRun = new ArrayList<>();
                ArrayList<WorkoutGoalInfo> workoutGoalInfoListForCycling = new ArrayList<>();
                setPredefinedWorkoutGoalToDb(mContext, workoutGoalInfoListForRun, workoutGoalInfoListForCycling);
            }

            if (activityGoalLists[0] == null || activityGoalLists[0].size() == 0)
                return bRet;
            switch(mnTaskId) {
                case 0:
                case 2:
                    if (activityGoalLists[0] != null) {
                        if (mnTaskId == 0) {
                            if (activityGoalLists[0].size() == 1)
                                bRet = WorkoutGoalTable.setWorkoutGoal(mContentResolver, activityGoalLists[0].get(0), mlWorkoutTimeList[0], mnDeviceId, mnTaskId);
                            else
                                bRet = WorkoutGoalTable.setWorkoutGoalList(mContentResolver, activityGoalLists[0]);
                        } else {
                            // bRet is overwritten on each pass, so the task reports only the last
                            // goal's write result.
                            for (int i = 0; i < activityGoalLists[0].size(); i++)
                                bRet = WorkoutGoalTable.setWorkoutGoal(mContentResolver, activityGoalLists[0].get(i), mlWorkoutTimeList[i], mnDeviceId, mnTaskId);
                        }
                    }
                    Log.d(TAG, (mnTaskId == 0 ? "Insert" : "Update") + " workout goals, bRet = " + bRet);
                    break;
                default: // un-necessary and ignore
                    Log.i(TAG, "Not a valid task. Do nothing");
                    break;
            }
            return bRet;
        }

    }
}
