/*
 * Stores and reads exercise records through a content provider: step periods (type 0), daily steps
 * (type 1) and workouts (types 2 to 11). It holds the table schema, the column projections and the
 * cursor-index constants that must line up with them. It also has static helpers that turn
 * ActivityInfo and WorkoutInfo into ContentValues, and cursor rows back into those objects. Local
 * step periods are written by update-then-insert, local workouts by check-then-insert, and cloud
 * records by a per-record existence check followed by one bulk insert. The low two bits of the
 * flag column decide which rows the need-upload queries return. Every query and insert method is
 * static synchronized, so they run one at a time on the class lock and share the static mStartTime
 * timer.
 */
package com.teltario.wellness.database;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ExerciseTable {
    //------------------- Log tag -------------------------------------------------
    private static final String TAG = ExerciseTable.class.getSimpleName();
    //------------------- ASUS Wellness exercise table -------------------------------------------------
    //-- Content path
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.wellness.provider/exercise");
    /**
     * Read only by queryActivityRecord, together with ACTIVITY_DAY_QUERY_COLUMNS, when it wants
     * the summed per-day step data instead of single periods.
     */
    public static final Uri CONTENT_URI_DAY = Uri.parse("content://com.teltario.wellness.provider/exercise_day");
    /**
     * Queried only by queryWorkoutRecordWithGoal; its projection adds the goal columns time,
     * goal_type, goal_value, subgoal_type and subgoal_value.
     */
    public static final Uri CONTENT_URI_WORKOUT_WITH_GOAL = Uri.parse("content://com.teltario.wellness.provider/exercise_with_goal");
    /**
     * The column order here matches the index constants _ID..FLAG (0..15) below. IF NOT EXISTS
     * makes running the statement again harmless.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS exercise_table (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT ," +
            "exercise_type INTEGER," +
            "exercise_date TEXT ," +
            "start_time LONG," +
            "end_time LONG," +
            "counts INTEGER," +
            "distances LONG," +
            "calories INTEGER," +
            "avg_heartrate INTEGER," +
            "latitude TEXT," +
            "longitude TEXT," +
            "goal_index_id INTEGER," +
            "device_id TEXT," +
            "altitude TEXT," +
            "accuracy TEXT, " +
            "flag INTEGER);";
    //-- Column ID definitions
    private static final int _ID = 0;
    private static final int EXERCISE_TYPE = 1;
    private static final int EXERCISE_DATE = 2;
    private static final int START_TIME = 3;
    private static final int END_TIME = 4;
    private static final int COUNTS = 5;
    private static final int DISTANCE = 6;
    private static final int CALORIES = 7;
    private static final int AVG_HEARTRATE = 8;
    private static final int LATITUDE = 9;
    private static final int LONGITUDE = 10;
    private static final int GOAL_INDEX_ID = 11;
    private static final int DEVICE_ID = 12;
    private static final int ALTITUDE = 13;
    private static final int ACCURACY = 14;
    private static final int FLAG = 15;
    /**
     * The table has 16 columns, so this is used as the initial capacity of every ContentValues
     * built in this class.
     */
    private static final int COLUMN_COUNT = 16;
    // constant for workoutinfo data table
    public static final int WORKOUT_ID_EXERCISE_TYPE = 0;
    public static final int WORKOUT_ID_EXERCISE_DATE = 1;
    public static final int WORKOUT_ID_START_TIME = 2;
    public static final int WORKOUT_ID_END_TIME = 3;
    public static final int WORKOUT_ID_COUNTS = 4;
    public static final int WORKOUT_ID_DISTANCE = 5;
    public static final int WORKOUT_ID_CALORIES = 6;
    public static final int WORKOUT_ID_AVG_HEARTRATE = 7;
    public static final int WORKOUT_ID_LATITUDE = 8;
    public static final int WORKOUT_ID_LONGITUDE = 9;
    public static final int WORKOUT_ID_ALTITUDE = 10;
    public static final int WORKOUT_ID_ACCURACY = 11;
    /**
     * These are projection positions, not table positions: goal_index_id is 12 here but 11 in the
     * table, because altitude and accuracy come before it in WORKOUT_QUERY_COLUMNS.
     */
    public static final int WORKOUT_ID_GOAL_INDEX_ID = 12;
    public static final int WORKOUT_ID_DEVICE_ID = 13;
    public static final int WORKOUT_ID_FLAG = 14;
    /**
     * These indexes also hold for the first 15 entries of WORKOUT_WITH_GOAL_QUERY_COLUMNS, so
     * queryWorkoutRecordWithGoal reads start and end time with the same constants.
     */
    public static final int WORKOUT_COLUMN_COUNT = 15;
    //
    public static final int WORKOUTGOAL_ID_TIME = 15;
    public static final int WORKOUTGOAL_ID_GOAL_TYPE = 16;
    public static final int WORKOUTGOAL_ID_GOAL_VALUE = 17;
    public static final int WORKOUTGOAL_ID_SUB_GOAL_TYPE = 18;
    public static final int WORKOUTGOAL_ID_SUB_GOAL_VALUE = 19;
    public static final int WORKOUT_WITH_GOAL_COLUMN_COUNT = 20;

    /**
     * These column-name strings serve as ContentValues keys and in every selection and projection
     * built here.
     */
    public interface ExerciseDbColumns {
        /**
         * Primary key, id is assigned by provider per row insert
         * <p/>
         * <P>Type: INTEGER (long)</P>
         */
        String _ID = "_id";

        /**
         * User account id.
         * <p/>
         * <P>Type: INTEGER (long)</P>
         */
        String USER_ID = "user_id";
        /**
         * exercise_type is activity type
         * <p/>
         * <P>Type: INTEGER (int)</P>
         */
        String EXERCISE_TYPE = "exercise_type";
        /**
         * exercise_date is activity date
         * <p>Type: TEXT</p>
         */
        String EXERCISE_DATE = "exercise_date";
        /**
         * start_time is activity start time
         * <p/>
         * <P>Type: INTEGER (long)</P>
         */
        String START_TIME = "start_time";
        /**
         * end_time is activity end time
         * <p/>
         * <P>Type: INTEGER (long)</P>
         */
        String END_TIME = "end_time";
        /**
         * counts is activity count in this record
         * <p/>
         * <P>Type: INTEGER (int)</P>
         */
        String COUNTS = "counts";
        /**
         * distances is activity distance in this record
         * <p/>
         * <P>Type: INTEGER (long)</P>
         */
        String DISTANCE = "distances";
        /**
         * calories is activity calories in this record
         * <p/>
         * <P>Type: INTEGER (long)</P>
         */
        String CALORIES = "calories";
        /**
         * avg_heartrate is activity average heartrate in this record
         * <p/>
         * <P>Type: INTEGER (int)</P>
         */
        String AVG_HEARTRATE = "avg_heartrate";
        /**
         * latitude is activity location data in this record
         * <p/>
         * <P>Type: TEXT</P>
         */
        String LATITUDE = "latitude";
        /**
         * longitude is activity location data in this record
         * <p/>
         * <P>Type: TEXT</P>
         */
        String LONGITUDE = "longitude";
        /**
         * altitude is activity location data in this record
         * <p/>
         * <P>Type: TEXT</P>
         */
        String ALTITUDE = "altitude";
        /**
         * accuracy is activity location data in this record
         * <p/>
         * <P>Type: TEXT</P>
         */
        String ACCURACY = "accuracy";
        /**
         * goal_index_id is user goal id of this activity record
         * <p/>
         * <P>Type: INTEGER (long)</P>
         */
        String GOAL_INDEX_ID = "goal_index_id";
        /**
         * device_id is device id of this activity record
         * <p/>
         * <P>Type: TEXT</P>
         */
        String DEVICE_ID = "device_id";
        /**
         * flag is sync state of this activity record
         * <p/>
         * 0x0001: record taken from cloud
         * 0x0004: set for record source 4
         * records with (flag &amp; 3) == 0 still need upload
         * <p/>
         * <P>Type: INTEGER (long)</P>
         */
        String FLAG = "flag";
    }
    //----------------------------- Primitive element -----------------------------------------
    public static final int TYPE_STEPS_PERIOD = 0;
    /**
     * The numeric values are not in source order: TYPE_7MINUTES is 6, between TYPE_SITUP (5) and
     * TYPE_CYCLING (7). WHERE_TYPE_WORKOUT_ALL relies on the workout types forming the single
     * range 2..11.
     */
    public static final int TYPE_STEPS_DAY = 1;
    public static final int TYPE_WALK = 2;
    public static final int TYPE_RUN = 3;
    public static final int TYPE_7MINUTES = 6;
    public static final int TYPE_PUSHUP = 4;
    public static final int TYPE_SITUP = 5;
    public static final int TYPE_CYCLING = 7;
    public static final int TYPE_SHOULDER_PRESS = 8;
    public static final int TYPE_CHEST_PRESS = 9;
    public static final int TYPE_BUTTERFLY = 10;
    public static final int TYPE_LAT_PULL_DOWN = 11;
    public static final int CATEGORY_ACTIVITY = 0;
    public static final int CATEGORY_WORKOUT = 1;
    //----------------------------- Constant definition -----------------------------------------
    public static final String[] ACTIVITY_QUERY_COLUMNS = {
            ExerciseDbColumns.EXERCISE_TYPE,
            ExerciseDbColumns.EXERCISE_DATE,
            ExerciseDbColumns.START_TIME,
            ExerciseDbColumns.END_TIME,
            ExerciseDbColumns.COUNTS,
            ExerciseDbColumns.DISTANCE,
            ExerciseDbColumns.CALORIES,
            ExerciseDbColumns.GOAL_INDEX_ID,
            ExerciseDbColumns.DEVICE_ID,
            ExerciseDbColumns.FLAG
    };

    /**
     * Same order as ACTIVITY_QUERY_COLUMNS, with counts, distances and calories replaced by SUM
     * expressions, so the ACTIVITY_ID_* indexes read both projections the same way.
     */
    public static final String[] ACTIVITY_DAY_QUERY_COLUMNS = {
            ExerciseDbColumns.EXERCISE_TYPE,
            ExerciseDbColumns.EXERCISE_DATE,
            ExerciseDbColumns.START_TIME,
            ExerciseDbColumns.END_TIME,
            "SUM (" + ExerciseDbColumns.COUNTS + ")",
            "SUM (" + ExerciseDbColumns.DISTANCE + ")",
            "SUM (" + ExerciseDbColumns.CALORIES + ")",
            ExerciseDbColumns.GOAL_INDEX_ID,
            ExerciseDbColumns.DEVICE_ID,
            ExerciseDbColumns.FLAG
    };

    /**
     * Unlike the activity projection, this one includes heart rate and the four location strings.
     * Its order defines the WORKOUT_ID_* indexes.
     */
    public static final String[] WORKOUT_QUERY_COLUMNS = {
            ExerciseDbColumns.EXERCISE_TYPE,
            ExerciseDbColumns.EXERCISE_DATE,
            ExerciseDbColumns.START_TIME,
            ExerciseDbColumns.END_TIME,
            ExerciseDbColumns.COUNTS,
            ExerciseDbColumns.DISTANCE,
            ExerciseDbColumns.CALORIES,
            ExerciseDbColumns.AVG_HEARTRATE,
            ExerciseDbColumns.LATITUDE,
            ExerciseDbColumns.LONGITUDE,
            ExerciseDbColumns.ALTITUDE,
            ExerciseDbColumns.ACCURACY,
            ExerciseDbColumns.GOAL_INDEX_ID,
            ExerciseDbColumns.DEVICE_ID,
            ExerciseDbColumns.FLAG
    };

    /**
     * device_id and flag are qualified with the table name so they stay unambiguous if the
     * provider behind this URI joins another table that has columns of the same name. The five
     * unqualified goal columns are not in exercise_table.
     */
    public static final String[] WORKOUT_WITH_GOAL_QUERY_COLUMNS = {
            ExerciseDbColumns.EXERCISE_TYPE,
            ExerciseDbColumns.EXERCISE_DATE,
            ExerciseDbColumns.START_TIME,
            ExerciseDbColumns.END_TIME,
            ExerciseDbColumns.COUNTS,
            ExerciseDbColumns.DISTANCE,
            ExerciseDbColumns.CALORIES,
            ExerciseDbColumns.AVG_HEARTRATE,
            ExerciseDbColumns.LATITUDE,
            ExerciseDbColumns.LONGITUDE,
            ExerciseDbColumns.ALTITUDE,
            ExerciseDbColumns.ACCURACY,
            ExerciseDbColumns.GOAL_INDEX_ID,
            String.format("%s.%s", "exercise_table", ExerciseDbColumns.DEVICE_ID),
            String.format("%s.%s", "exercise_table", ExerciseDbColumns.FLAG),
            "time",
            "goal_type",
            "goal_value",
            "subgoal_type",
            "subgoal_value"
    };

    /**
     * Shared by the three record queries as a start timestamp for timing their provider call. The
     * class-wide lock on those synchronized methods keeps one call from overwriting another's
     * value.
     */
    private static long mStartTime = 0;
    /**
     * Positions in ACTIVITY_QUERY_COLUMNS and ACTIVITY_DAY_QUERY_COLUMNS. queryActivityRecord
     * reads start and end time by these indexes before building an ActivityInfo from the row.
     */
    public static final int ACTIVITY_ID_EXERCISE_TYPE = 0;
    public static final int ACTIVITY_ID_EXERCISE_DATE = 1;
    public static final int ACTIVITY_ID_START_TIME = 2;
    public static final int ACTIVITY_ID_END_TIME = 3;
    public static final int ACTIVITY_ID_COUNTS = 4;
    public static final int ACTIVITY_ID_DISTANCE = 5;
    public static final int ACTIVITY_ID_CALORIES = 6;
    public static final int ACTIVITY_ID_GOAL_INDEX_ID = 7;
    public static final int ACTIVITY_ID_DEVICE_ID = 8;
    public static final int ACTIVITY_ID_FLAG = 9;
    public static final int ACTIVITY_COLUMN_COUNT = 10;
    //----------------------------- Constant string field -----------------------------------------
    private static final String WHERE_TYPE_STEPS_PERIOD = ExerciseDbColumns.EXERCISE_TYPE + "=" + TYPE_STEPS_PERIOD;
    /**
     * Both bounds are inclusive. For example, type 6 (7 minutes) and type 11 match, while step
     * types 0 and 1 do not.
     */
    private static final String WHERE_TYPE_WORKOUT_ALL = ExerciseDbColumns.EXERCISE_TYPE + ">=" + TYPE_WALK + " AND " + ExerciseDbColumns.EXERCISE_TYPE + "<=" + TYPE_LAT_PULL_DOWN;
    /**
     * A null flag counts as 0, so the row still needs upload. Worked values: flag 1 gives 1&3=1
     * and is excluded; flag 4 gives 4&3=0 and is still returned; flag 5 gives 1 and is excluded.
     */
    private static final String WHERE_FLAG_NEED_UPLOAD = "IFNULL(" + ExerciseDbColumns.FLAG + ",0)&3=0";


    /**
     * All members are static, and the private constructor prevents instances.
     */
    private ExerciseTable() {
    }

    /**
     * Joins the non-empty clauses, each wrapped in parentheses, with AND. Null elements are
     * skipped because TextUtils.isEmpty treats null as empty. Example: AND("a=1", null, "b=2")
     * gives "(a=1) AND (b=2)".
     */
    private static String AND(String... wheres) {
        String sRet = null;
        if (wheres != null)
            for (String where : wheres) {
                if (!TextUtils.isEmpty(where)) {
                    where = "(" + where + ")";
                    if (TextUtils.isEmpty(sRet)) {
                        sRet = where;
                    } else {
                        sRet += " AND " + where;
                    }
                }
            }
        // A null array or all-empty clauses give null rather than "", which the resolver calls
        // treat as no selection.
        return TextUtils.isEmpty(sRet) ? null : sRet;
    }

    /**
     * Used to insert a new activity into the ExerciseTable
     */
    public static ContentValues createActivityContentValues(long deviceId, ActivityInfo activityInfo) {
        // Record source 0 leaves the flag at 0, so the row is later returned by the need-upload
        // queries.
        return createActivityContentValues(deviceId, activityInfo, 0);
    }

    /**
     * The date column is derived from the start time, not the end time. Heart rate, latitude and
     * longitude get fixed placeholder values, and altitude and accuracy are not set at all. Any
     * recordSrc other than 1 or 4 yields flag 0.
     */
    public static ContentValues createActivityContentValues(long deviceId, ActivityInfo activityInfo, int recordSrc) {
        ContentValues values = new ContentValues(COLUMN_COUNT);
        values.put(ExerciseDbColumns.EXERCISE_TYPE, activityInfo.getType());
        values.put(ExerciseDbColumns.EXERCISE_DATE, WellnessUtils.formatTimeToDateString(activityInfo.getDuration().getStartTime()));
        values.put(ExerciseDbColumns.START_TIME, activityInfo.getDuration().getStartTime());
        values.put(ExerciseDbColumns.END_TIME, activityInfo.getDuration().getEndTime());
        values.put(ExerciseDbColumns.COUNTS, activityInfo.getStepCount());
        values.put(ExerciseDbColumns.DISTANCE, activityInfo.getDistance());
        values.put(ExerciseDbColumns.CALORIES, activityInfo.getCalories());
        values.put(ExerciseDbColumns.AVG_HEARTRATE, 0);
        values.put(ExerciseDbColumns.LATITUDE, "");
        values.put(ExerciseDbColumns.LONGITUDE, "");
        // Every activity row is written with goal id 1.
        values.put(ExerciseDbColumns.GOAL_INDEX_ID, 1);
        values.put(ExerciseDbColumns.DEVICE_ID, deviceId);
        // record source 1 (cloud) sets bit 0x1, record source 4 sets bit 0x4
        int flag = 0;
        // Source 1 sets bit 0x1, so WHERE_FLAG_NEED_UPLOAD excludes the row. Source 4 sets only
        // 0x4, and since 4&3 is 0 that row still counts as needing upload.
        if (recordSrc == 1) {
            flag |= 1;
        } else if (recordSrc == 4) {
            flag |= 4;
        }
        values.put(ExerciseDbColumns.FLAG, flag);
        return values;
    }

    public static ContentValues createWorkoutContentValues(long nDeviceId, WorkoutInfo workoutInfo) {
        // Local workouts get flag 0 and are therefore picked up by queryWorkoutNeedUpdate.
        return createWorkoutContentValues(nDeviceId, workoutInfo, false);
    }


    public static ContentValues createWorkoutContentValues(long nDeviceId, WorkoutInfo workoutInfo, boolean fromCloud) {
        ContentValues values = new ContentValues(COLUMN_COUNT);
        // fill wellness activity data
        values.put(ExerciseDbColumns.EXERCISE_TYPE, workoutInfo.getType());
        values.put(ExerciseDbColumns.EXERCISE_DATE, WellnessUtils.formatTimeToDateString(workoutInfo.getDuration().getStartTime()));
        values.put(ExerciseDbColumns.START_TIME, workoutInfo.getDuration().getStartTime());
        values.put(ExerciseDbColumns.END_TIME, workoutInfo.getDuration().getEndTime());
        values.put(ExerciseDbColumns.COUNTS, workoutInfo.getCounts());
        values.put(ExerciseDbColumns.DISTANCE, workoutInfo.getDistance());
        values.put(ExerciseDbColumns.CALORIES, workoutInfo.getCalories());
        values.put(ExerciseDbColumns.AVG_HEARTRATE, workoutInfo.getAveHeartRate());
        // Location data is stored as list strings produced by WorkoutInfo, one column per
        // coordinate kind.
        values.put(ExerciseDbColumns.LATITUDE, workoutInfo.getLatitudeListString());
        values.put(ExerciseDbColumns.LONGITUDE, workoutInfo.getLongitudeListString());
        values.put(ExerciseDbColumns.ALTITUDE, workoutInfo.getAltitudeListString());
        values.put(ExerciseDbColumns.ACCURACY, workoutInfo.getAccuracyListString());
        values.put(ExerciseDbColumns.GOAL_INDEX_ID, 1); // default goal id
        values.put(ExerciseDbColumns.DEVICE_ID, nDeviceId);
        // records from cloud are marked as already uploaded
        int flag = 0;
        if (fromCloud) {
            flag |= 1;
        }
        values.put(ExerciseDbColumns.FLAG, flag);
        return values;
    }

    /**
     * Returns the newest type-0 row of this device that starts strictly before the given start
     * time and still needs upload, or null if none exists. The strict comparison means rows
     * inserted at the given start time or later are never returned.
     */
    private static ActivityInfo findPreviousNotUpdateRecord(ContentResolver resolver, long start, long deviceId) {
        ActivityInfo aLast = null;
        String strWhere = AND(ExerciseDbColumns.START_TIME + "<?", ExerciseDbColumns.DEVICE_ID + "=?", WHERE_TYPE_STEPS_PERIOD, WHERE_FLAG_NEED_UPLOAD);
        String[] strValue = new String[]{String.valueOf(start), String.valueOf(deviceId)};
        // only the latest not-uploaded record before the given start time
        String sortOrder = ExerciseDbColumns.START_TIME + " DESC LIMIT 1";
        Cursor c = null;
        try {
            c = resolver.query(CONTENT_URI, ACTIVITY_QUERY_COLUMNS, strWhere, strValue, sortOrder);
            if (c != null && c.moveToFirst()) {
                aLast = new ActivityInfo(c, false, true);
            }
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        return aLast;
    }

    /**
     * Writes local step periods by update-then-insert, keyed on start time, device and type 0. It
     * returns the earlier pending record, if any, plus every newly inserted record except the
     * newest one, in ascending start order. It returns null for invalid input or when that result
     * is empty.
     */
    @SuppressLint("DefaultLocale")
    public static synchronized ArrayList<ActivityInfo> insertActivityRecord(
            ContentResolver resolver, ArrayList<ActivityInfo> inputList, long deviceId) {
        ArrayList<ActivityInfo> gfitList = null;
        // [invalid]
        if (resolver == null || inputList == null || inputList.size() == 0) {
            return gfitList;
        }
        // [processing]
        String strWhere = AND(ExerciseDbColumns.START_TIME + "=?", ExerciseDbColumns.DEVICE_ID + "=?", WHERE_TYPE_STEPS_PERIOD);
        ArrayList<ActivityInfo> doInsertList = new ArrayList<>();
        int updateCount = 0;
        int insertCount = 0;
        long now;
        now = System.currentTimeMillis();
        for (ActivityInfo aInfo : inputList) {
            // Null entries and entries with a step count of zero or less are neither updated nor
            // inserted, but still count in the logged input size.
            if (aInfo != null && aInfo.getStepCount() > 0) {
                String[] strValue = new String[]{
                        String.valueOf(aInfo.getDuration().getStartTime()),
                        String.valueOf(deviceId),
                };
                // The update writes the full values again, including flag 0. An existing row that
                // had been marked uploaded is therefore reset to needing upload.
                ContentValues cv = ExerciseTable.createActivityContentValues(deviceId, aInfo);
                int count = resolver.update(ExerciseTable.CONTENT_URI, cv, strWhere, strValue);
                // A zero update count means no row has this start time, device and type, so the
                // entry is queued for bulk insert. Updated entries never appear in the returned
                // list.
                if (count == 0) {
                    doInsertList.add(aInfo);
                } else {
                    updateCount += count;
                }
            }
        }
        Log.v(TAG, "[insertActivityRecord] update value, time consumed: " + (System.currentTimeMillis() - now));
        now = System.currentTimeMillis();
        gfitList = new ArrayList<>();
        if (doInsertList.size() > 0) {
            ContentValues[] cvArray = new ContentValues[doInsertList.size()];
            for (int i = 0; i < doInsertList.size(); i++) {
                ActivityInfo aInfo = doInsertList.get(i);
                cvArray[i] = ExerciseTable.createActivityContentValues(deviceId, aInfo);
            }
            // The insert happens before sorting, so row order in the table follows the input
            // order.
            insertCount = resolver.bulkInsert(ExerciseTable.CONTENT_URI, cvArray);
            // The sort is ascending by start time so that index 0 is the earliest insert (used for
            // the lookup below) and the last element is the newest (left out of the result).
            Collections.sort(doInsertList, new Comparator<ActivityInfo>() {
                @Override
                public int compare(ActivityInfo lhs, ActivityInfo rhs) {
                    return Long.compare(lhs.getDuration().getStartTime(), rhs.getDuration().getStartTime());
                }
            });
            // Worked example: inserted starts 100, 200 and 300, with a pending stored row at 50,
            // give the result [50, 100, 200]. A single insert with no pending earlier row gives an
            // empty list, and the method returns null.
            ActivityInfo previous = findPreviousNotUpdateRecord(resolver, doInsertList.get(0).getDuration().getStartTime(), deviceId);
            if(previous != null) {
                gfitList.add(previous);
            }
            // the newest inserted record is left out
            gfitList.addAll(new ArrayList<>(doInsertList.subList(0, doInsertList.size() - 1)));
        }
        Log.v(TAG, "[insertActivityRecord] insert value & query latest, time consumed: " + (System.currentTimeMillis() - now));
        Log.d(TAG, String.format("[insertActivityRecord], (inputSize, updateCount, insertCount) = (%d, %d, %d)",
                inputList.size(), updateCount, insertCount));
        return gfitList.size() <= 0 ? null : gfitList;
    }

    /**
     * Inserts only the workouts not yet stored and returns them, or null when nothing was new or
     * the input was invalid. The returned list keeps input order.
     */
    @SuppressLint("DefaultLocale")
    public static synchronized ArrayList<WorkoutInfo> insertWorkoutRecord(ContentResolver resolver,
                                                                          ArrayList<WorkoutInfo> inputList, long deviceId) {
        ArrayList<WorkoutInfo> doInsertList = null;
        // [invalid]
        if (resolver == null || inputList == null || inputList.size() == 0) {
            return doInsertList;
        }
        // [processing]
        String strWhere = AND(ExerciseDbColumns.START_TIME + "=?",
                ExerciseDbColumns.DEVICE_ID + "=?", WHERE_TYPE_WORKOUT_ALL);
        doInsertList = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (WorkoutInfo wInfo : inputList) {
            if (wInfo != null) {
                boolean recordExisted = false;
                Cursor cursor = null;
                try {
                    // The match uses start time, device and any workout type 2..11, not the
                    // entry's own type. A stored workout of a different type at the same start
                    // time makes this one count as existing.
                    cursor = resolver.query(
                            ExerciseTable.CONTENT_URI,
                            new String[] {
                                    ExerciseDbColumns.START_TIME,
                                    ExerciseDbColumns.EXERCISE_TYPE,
                                    ExerciseDbColumns.DEVICE_ID
                            },
                            strWhere, new String[] {String.valueOf(wInfo.getDuration().getStartTime()),
                                    String.valueOf(deviceId)}, null /* sort order */
                    );
                    if (cursor != null && cursor.moveToFirst()) {
                        recordExisted = true;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                }
                // All existence checks run before the bulk insert. Two input entries with the same
                // start time are therefore both queued.
                if (!recordExisted) {
                    doInsertList.add(wInfo);
                }
            }
        }
        Log.v(TAG, "[insertWorkoutRecord] checking records, time consumed: " + (System.currentTimeMillis() - now));
        now = System.currentTimeMillis();
        int insertCount = 0;
        if (doInsertList.size() > 0) {
            ContentValues[] cvArray = new ContentValues[doInsertList.size()];
            for (int i = 0; i < doInsertList.size(); i++) {
                WorkoutInfo wInfo = doInsertList.get(i);
                // Written with flag 0, so these workouts are later offered by
                // queryWorkoutNeedUpdate.
                cvArray[i] = ExerciseTable.createWorkoutContentValues(deviceId, wInfo);
            }
            insertCount = resolver.bulkInsert(ExerciseTable.CONTENT_URI, cvArray);
        }
        Log.v(TAG, "[insertWorkoutRecord] insert value & query latest, time consumed: " + (System.currentTimeMillis() - now));
        Log.d(TAG, String.format("[insertWorkoutRecord], (inputSize, insertCount) = (%d, %d)",
                inputList.size(), insertCount));
        return doInsertList.size() <= 0 ? null : doInsertList;
    }

    /**
     * Appends type-0 rows to the caller's list without clearing it, and returns true when the
     * cursor had at least one row. Rows whose start time is after their end time are skipped but
     * still count toward true. The source is chosen as follows: a span within one day uses the
     * detail URI; a longer span uses the day URI unless device_id is -1; with no duration, the day
     * URI is used only for a last-record query. A device_id of -1 means no device filter.
     */
    public static synchronized boolean queryActivityRecord(ContentResolver contentResolver, ArrayList<ActivityInfo> mActivityInfoList,
                                                           DurationInfo duration, long device_id, boolean bIsQueryLastRecord) {
        boolean bRet = false;
        // check the return parameter
        if (contentResolver == null) {
            return bRet;
        }
        // newest record only when querying the last record, otherwise ascending
        String sortOrder = ExerciseDbColumns.START_TIME + ((bIsQueryLastRecord) ? (" DESC LIMIT 1") : (" ASC"));
        // if record duration is within one day, means we need query in the detail activity
        boolean bIsGetDaySummarizedData = true;
        // get selection sql statement
        String selection = "";
        if (duration != null) {
            if (duration.isDurationWithinOneDay()) {
                // it is within one day, use the detail table and adjust the time range
                bIsGetDaySummarizedData = false;
                // a single point of time is widened to the entire day
                if (duration.getStartTime() == duration.getEndTime()) {
                    Log.v(TAG, "[queryActivityRecord] Original: " + duration.toString());
                    // This changes the caller's DurationInfo in place, so the caller sees the
                    // widened range afterwards.
                    duration.adjustMilliSecondToEntireDay();
                }
            } else {
                // it is accumulated days; all devices use the detail table
                bIsGetDaySummarizedData = (device_id == -1)?
                        false: bIsGetDaySummarizedData;
            }
            // Both bounds are inclusive and compare start time only. A record that starts inside
            // the range but ends after it is still returned.
            selection += ExerciseDbColumns.START_TIME + " >= '" + duration.getStartTime()
                    + "' AND " + ExerciseDbColumns.START_TIME + " <= '" + duration.getEndTime() + "'";
            selection += ((device_id != -1) ? (" AND " + ExerciseDbColumns.DEVICE_ID + "='" + device_id + "'") : (""));
            Log.v(TAG, "[queryActivityRecord]: " + duration.toString());
        } else {
            selection += (device_id != -1) ? (ExerciseDbColumns.DEVICE_ID + "='" + device_id + "'") : ("");
            // With no duration, a full-history query reads single periods, and a last-record query
            // reads the summed day data.
            bIsGetDaySummarizedData = bIsQueryLastRecord;
        }
        selection += (!selection.isEmpty()) ? (" AND ") : ("");
        // The type filter is always appended, so the selection is never empty.
        selection += (ExerciseDbColumns.EXERCISE_TYPE + " = '" + TYPE_STEPS_PERIOD + "'");
        // query content provider
        mStartTime = System.currentTimeMillis();
        // The bIsGetDaySummarizedData flag also goes to the ActivityInfo constructor, so each row
        // is read to match whichever projection was used.
        Cursor cursor = (bIsGetDaySummarizedData)?
                (contentResolver.query(ExerciseTable.CONTENT_URI_DAY, ACTIVITY_DAY_QUERY_COLUMNS, selection, null, sortOrder)):
                (contentResolver.query(ExerciseTable.CONTENT_URI, ACTIVITY_QUERY_COLUMNS, selection, null, sortOrder));
        if (cursor == null) {
            return bRet;
        }
        long timeConsumed = System.currentTimeMillis() - mStartTime;
        try {
            if (cursor.moveToFirst()) {
                do {
                    long startTime = cursor.getLong(ACTIVITY_ID_START_TIME);
                    long endTime = cursor.getLong(ACTIVITY_ID_END_TIME);
                    if (startTime <= endTime) {
                        ActivityInfo activityInfo = null;
                        activityInfo = new ActivityInfo(cursor, bIsGetDaySummarizedData, false);
                        mActivityInfoList.add(activityInfo);
                    }
                } while (cursor.moveToNext());
                bRet = true;
            } else {
                // An empty cursor is routed through the catch block so it is logged and the method
                // returns false. Any exception from building an ActivityInfo ends the loop the
                // same way, but entries already added stay in the caller's list.
                throw new Exception("failed to moveToFirst");
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            cursor.close();
            cursor = null;
        }
        Log.v(TAG, String.format("[queryActivityRecord] bRet: %b, device: %d, count: %d, time: %d",
                bRet, device_id, (mActivityInfoList != null) ? (mActivityInfoList.size()) : (0), timeConsumed));
        return bRet;
    }

    /**
     * Appends matching workouts newest first to the caller's list and returns true when the cursor
     * had at least one row. A workout_type of -1 selects all workout types 2..11, and a device_id
     * of -1 drops the device filter. Without a duration, all times match.
     */
    public static synchronized boolean queryWorkoutRecord(ContentResolver contentResolver, ArrayList<WorkoutInfo> workoutInfoList,
                                                          int workout_type, DurationInfo duration, long device_id, boolean bIsQueryLastRecord) {
        boolean bRet = false;
        // check the return parameter
        if (contentResolver == null) {
            return bRet;
        }
        // newest first; only the newest one when querying the last record
        String sortOrder = ((bIsQueryLastRecord) ? (ExerciseDbColumns.START_TIME + " DESC LIMIT 1") : (ExerciseDbColumns.START_TIME + " DESC"));
        // get selection sql statement
        String selection = "";
        if (duration != null) {
            // adjust time for duration if needed
            if (duration.isDurationWithinOneDay() && duration.getStartTime() == duration.getEndTime()) {
                Log.v(TAG, "[queryWorkoutRecord] Original duration: " + duration.toString());
                // A single point of time is widened in place, so the caller's DurationInfo is
                // changed.
                duration.adjustMilliSecondToEntireDay();
            }
            selection += ExerciseDbColumns.START_TIME + " >= '" + duration.getStartTime() + "' AND "
                    + ExerciseDbColumns.START_TIME + " <= '" + duration.getEndTime() + "'";
            Log.v(TAG, "[queryWorkoutRecord] duration: " + duration.toString());
        }
        if (device_id != -1) {
            selection += (!selection.isEmpty()) ? (" AND ") : ("");
            selection += (ExerciseDbColumns.DEVICE_ID + "='" + device_id + "'");
        }
        // Any type other than -1 is used as given, including step types 0 and 1.
        if (workout_type != -1) {
            selection += (!selection.isEmpty()) ? (" AND ") : ("");
            selection += ((workout_type != -1) ? (ExerciseDbColumns.EXERCISE_TYPE + "='" + workout_type + "'") : (""));
        } else {
            selection += (!selection.isEmpty()) ? (" AND ") : ("");
            selection += WHERE_TYPE_WORKOUT_ALL;
        }
        // query content provider
        mStartTime = System.currentTimeMillis();
        // Unlike queryActivityRecord, this always reads the detail URI, and the order is
        // descending even for full-range queries.
        Cursor cursor = contentResolver.query(ExerciseTable.CONTENT_URI, WORKOUT_QUERY_COLUMNS, selection, null, sortOrder);
        if (cursor == null) {
            return bRet;
        }
        long timeConsumed = System.currentTimeMillis() - mStartTime;
        try {
            if (cursor.moveToFirst()) {
                do {
                    long startTime = cursor.getLong(WORKOUT_ID_START_TIME);
                    long endTime = cursor.getLong(WORKOUT_ID_END_TIME);
                    if (startTime <= endTime) {
                        WorkoutInfo workoutInfo = null;
                        workoutInfo = new WorkoutInfo(cursor, false);
                        workoutInfoList.add(workoutInfo);
                    }
                } while (cursor.moveToNext());
                bRet = true;
            } else {
                throw new Exception("failed to moveToFirst");
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            cursor.close();
            cursor = null;
        }
        Log.v(TAG, String.format("[queryWorkoutRecord] bRet: %b, device: %d, count: %d, time: %d",
                bRet, device_id, (workoutInfoList != null) ? (workoutInfoList.size()) : (0), timeConsumed));
        return bRet;
    }

    public static synchronized boolean deleteExerciseRecord(ContentResolver contentResolver,
                                                            DurationInfo duration, int category) {
        return false;
    }

    /**
     * Returns pending type-0 records, newest first, whose start time is between start and the
     * clamped end, or null when none are found. The end is clamped to the last millisecond before
     * the current 10-minute boundary, so the period still in progress is never returned.
     */
    public static synchronized ArrayList<ActivityInfo> queryActivityNeedUpdate(ContentResolver resolver, long start, long end) {
        ArrayList<ActivityInfo> list = null;
        if (resolver == null) {
            return list;
        }
        // end of the previous completed 10-minute period
        long nowEnd = System.currentTimeMillis();
        // 600000 ms is 10 minutes. Example: now = 1,234,567 floors to 1,200,000, and subtracting 1
        // gives 1,199,999 as the latest allowed start.
        nowEnd = (nowEnd / 600000L) * 600000L;
        nowEnd -= 1;
        if (end > nowEnd) {
            end = nowEnd;
            // The empty-range check only runs after clamping. A caller-given end at or below start
            // that needed no clamping still reaches the query, which then finds nothing.
            if (end <= start) {
                return list;
            }
        }
        String whereTime = ExerciseDbColumns.START_TIME + ">=" + start + " AND " + ExerciseDbColumns.START_TIME + "<=" + end;
        String selection = AND(whereTime, WHERE_FLAG_NEED_UPLOAD, WHERE_TYPE_STEPS_PERIOD);
        String sortOrder = ExerciseDbColumns.START_TIME + " DESC";
        list = new ArrayList<>();
        Cursor c = null;
        try {
            c = resolver.query(ExerciseTable.CONTENT_URI, ACTIVITY_QUERY_COLUMNS, selection, null, sortOrder);
            if (c != null) {
                // A fresh cursor sits before the first row, so moveToNext alone visits every row.
                while (c.moveToNext()) {
                    ActivityInfo aInfo = new ActivityInfo(c, false, true);
                    list.add(aInfo);
                }
            }
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        if (list.size() <= 0) {
            list = null;
        }
        return list;
    }

    /**
     * Like queryActivityNeedUpdate but for workout types 2..11, and the end time is used as given
     * without clamping. Returns null when nothing is pending.
     */
    public static synchronized ArrayList<WorkoutInfo> queryWorkoutNeedUpdate(ContentResolver resolver, long start, long end) {
        ArrayList<WorkoutInfo> list = null;
        if (resolver == null) {
            return list;
        }
        String whereTime = ExerciseDbColumns.START_TIME + ">=" + start + " AND " + ExerciseDbColumns.START_TIME + "<=" + end;
        String selection = AND(whereTime, WHERE_FLAG_NEED_UPLOAD, WHERE_TYPE_WORKOUT_ALL);
        String sortOrder = ExerciseDbColumns.START_TIME + " DESC";
        list = new ArrayList<>();
        Cursor c = null;
        try {
            c = resolver.query(ExerciseTable.CONTENT_URI, ExerciseTable.WORKOUT_QUERY_COLUMNS, selection, null, sortOrder);
            if (c != null) {
                while (c.moveToNext()) {
                    // The true argument makes this a different WorkoutInfo construction from the
                    // one the record queries use (false).
                    list.add(new WorkoutInfo(c, true));
                }
            }
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        if (list.size() <= 0) {
            list = null;
        }
        return list;
    }

    /**
     * Returns the count from bulkInsert, or 0 when the resolver or list is null, every entry has
     * an invalid device id, or every record already exists.
     */
    public static synchronized int insertActivityFromCloud(ContentResolver resolver,
                                                           ArrayList<ActivityInfo> aList) {
        int count = 0;
        if (resolver != null && aList != null) {
            // List.removeAll takes out every null entry of the caller's own list.
            aList.removeAll(Collections.singleton(null));
            ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
            for (ActivityInfo aInfo : aList) {
                // Entries with an invalid device id are skipped here. The remaining ones are
                // written with source 1, so they get flag 1 and are never offered for upload.
                if (DeviceInfo.isDeviceIdValid(aInfo.getDeviceId())) {
                    cvList.add(ExerciseTable.createActivityContentValues(aInfo.getDeviceId(), aInfo, 1));
                }
            }
            if (cvList.size() > 0) {
                // Existence checking and the insert itself happen in the shared helper below. That
                // helper is also synchronized, and re-entering the class lock from this thread is
                // allowed.
                count = ExerciseTable.insetRecordFromCloud(resolver, cvList);
            }
        }
        return count;
    }

    /**
     * Workouts from cloud get flag 1. Every null entry is removed from the caller's list, and
     * entries with an invalid device id are skipped.
     */
    public static synchronized int insertWorkoutFromCloud(ContentResolver resolver, ArrayList<WorkoutInfo> wList) {
        int count = 0;
        if (resolver != null && wList != null) {
            wList.removeAll(Collections.singleton(null));
            ArrayList<ContentValues> cvList = new ArrayList<ContentValues>();
            for (WorkoutInfo wInfo : wList) {
                if (DeviceInfo.isDeviceIdValid(wInfo.getDeviceId())) {
                    // The fromCloud argument sets flag 1 on each stored workout.
                    cvList.add(ExerciseTable.createWorkoutContentValues(wInfo.getDeviceId(), wInfo, true));
                }
            }
            if (cvList.size() > 0) {
                count = ExerciseTable.insetRecordFromCloud(resolver, cvList);
            }
        }
        return count;
    }

    /**
     * Checks each record by device, start time and type, and bulk-inserts only those reported
     * absent. Because all checks run before the insert, duplicate keys within the input list are
     * all inserted.
     */
    @SuppressLint("DefaultLocale")
    private static synchronized int insetRecordFromCloud(ContentResolver resolver, ArrayList<ContentValues> inputList) {
        int result = 0;
        if (resolver == null || inputList == null) {
            return result;
        }
        // initialize array list for database value and query condition
        ArrayList<ContentValues> updateDBList = new ArrayList<>();
        // check exist record
        for (ContentValues input : inputList) {
            if (input != null) {
                // These reads unbox Long and Integer values, so each input must hold start_time,
                // device_id and exercise_type. Both create*ContentValues builders always set these
                // keys.
                long start = input.getAsLong(ExerciseTable.ExerciseDbColumns.START_TIME);
                long deviceId = input.getAsLong(ExerciseTable.ExerciseDbColumns.DEVICE_ID);
                int type = input.getAsInteger(ExerciseTable.ExerciseDbColumns.EXERCISE_TYPE);
                // markUpload is true here, so the same marking applies that markRecordHasUploaded
                // uses for records that already exist.
                boolean exist = ExerciseTable.checkRecordExist(resolver, start, deviceId, type, true);
                if (!exist) {
                    Log.v(TAG, "[insetRecordFromCloud], insert: " + input.toString());
                    updateDBList.add(input);
                }
            }
        }
        // insert back to android provider
        if (updateDBList.size() > 0) {
            // The list is copied into an array because bulkInsert takes ContentValues[].
            result = resolver.bulkInsert(
                    ExerciseTable.CONTENT_URI,
                    updateDBList.toArray(new ContentValues[updateDBList.size()])
            );
            Log.d(TAG, String.format("[insetRecordFromCloud], bulkInsert result (%d, %d)", updateDBList.size(), result));
        }
        return result;
    }

    /**
     * Mark the record and get already exist or not
     *
     * @param resolver  Android Content Resolver for operation
     * @param startTime which data need to query
     * @param deviceId  which data need to query
     */
    public static synchronized boolean checkRecordExist(ContentResolver resolver, long startTime,
                                                        long deviceId, int exerciseType, boolean markUpload) {
        // The key string is built only for the log line below.
        String recordStr = String.valueOf(deviceId) + ";" +
                String.valueOf(startTime) + ";" +
                exerciseType;

        String selection = ExerciseDbColumns.DEVICE_ID + "=? AND " +
                ExerciseDbColumns.START_TIME + "=? AND " +
                ExerciseDbColumns.EXERCISE_TYPE + "=?";
        // Argument order must match the three placeholders: device, start time, then type.
        String[] args = {String.valueOf(deviceId), String.valueOf(startTime), String.valueOf(exerciseType)};

        // The existence test, and any marking when markUpload is true, are done by the database
        // helper's checkRecordExisted on the exercise URI.
        boolean recordExist = ZenfitDatabaseHelper.checkRecordExisted(resolver, CONTENT_URI, selection, args, markUpload);

        Log.d(TAG, "[checkRecordExist], record: " + recordStr + ", existed: " + recordExist);
        return recordExist;
    }

    /**
     * Mark the record has been upload
     *
     * @param resolver  Android Content Resolver for operation
     * @param startTime which data need to query
     * @param deviceId  which data need to query
     */
    public static synchronized void markRecordHasUploaded(ContentResolver resolver, long startTime, long deviceId, int exerciseType) {
        // The existence result is discarded. Only the call with markUpload set to true matters
        // here.
        checkRecordExist(resolver, startTime, deviceId, exerciseType, true);
    }
    /**
     * Works like queryWorkoutRecord, but reads the goal URI with the goal projection. The result
     * is still appended newest first to the caller's list, and the method returns true when the
     * cursor had any row.
     */
    public static synchronized boolean queryWorkoutRecordWithGoal(ContentResolver contentResolver, ArrayList<WorkoutInfo> workoutInfoList,
                                                          int workout_type, DurationInfo duration, long device_id, boolean bIsQueryLastRecord) {
        boolean bRet = false;
        // check the return parameter
        if (contentResolver == null) {
            return bRet;
        }
        // newest first; only the newest one when querying the last record
        String sortOrder = ((bIsQueryLastRecord) ? (ExerciseDbColumns.START_TIME + " DESC LIMIT 1") : (ExerciseDbColumns.START_TIME + " DESC"));
        // get selection sql statement
        String selection = "";
        if (duration != null) {
            // adjust time for duration if needed
            if (duration.isDurationWithinOneDay() && duration.getStartTime() == duration.getEndTime()) {
                Log.v(TAG, "[queryWorkoutRecordWithGoal] Original duration: " + duration.toString());
                duration.adjustMilliSecondToEntireDay();
            }
            selection += ExerciseDbColumns.START_TIME + " >= '" + duration.getStartTime() + "' AND "
                    + ExerciseDbColumns.START_TIME + " <= '" + duration.getEndTime() + "'";
            Log.v(TAG, "[queryWorkoutRecordWithGoal] duration: " + duration.toString());
        }
        if (device_id != -1) {
            selection += (!selection.isEmpty()) ? (" AND ") : ("");
            // The device column is qualified with the table name here, matching the qualified
            // device_id in the projection. Start time and type stay unqualified.
            selection += String.format("%s.%s", "exercise_table", ExerciseDbColumns.DEVICE_ID) + "='" + device_id + "'";
        }
        if (workout_type != -1) {
            selection += (!selection.isEmpty()) ? (" AND ") : ("");
            selection += ((workout_type != -1) ? (ExerciseDbColumns.EXERCISE_TYPE + "='" + workout_type + "'") : (""));
        } else {
            selection += (!selection.isEmpty()) ? (" AND ") : ("");
            selection += WHERE_TYPE_WORKOUT_ALL;
        }
        // query content provider
        mStartTime = System.currentTimeMillis();
        Cursor cursor = contentResolver.query(ExerciseTable.CONTENT_URI_WORKOUT_WITH_GOAL, WORKOUT_WITH_GOAL_QUERY_COLUMNS, selection, null, sortOrder);
        if (cursor == null) {
            return bRet;
        }
        long timeConsumed = System.currentTimeMillis() - mStartTime;
        try {
            if (cursor.moveToFirst()) {
                do {
                    long startTime = cursor.getLong(WORKOUT_ID_START_TIME);
                    long endTime = cursor.getLong(WORKOUT_ID_END_TIME);
                    if (startTime <= endTime) {
                        WorkoutInfo workoutInfo = null;
                        // The constructor gets the same cursor layout up to index 14 as in
                        // queryWorkoutRecord. The goal columns at 15..19 are available through the
                        // WORKOUTGOAL_ID_* indexes.
                        workoutInfo = new WorkoutInfo(cursor, false);
                        workoutInfoList.add(workoutInfo);
                    }
                } while (cursor.moveToNext());
                bRet = true;
            } else {
                throw new Exception("failed to moveToFirst");
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            cursor.close();
            cursor = null;
        }
        Log.v(TAG, String.format("[queryWorkoutRecordWithGoal] bRet: %b, device: %d, count: %d, time: %d",
                bRet, device_id, (workoutInfoList != null) ? (workoutInfoList.size()) : (0), timeConsumed));
        return bRet;
    }
}
