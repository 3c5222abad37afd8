/*
 * Copies a user's data from the source tables (profile, step_goal, device, sleep, coach, ecg,
 * activity_state) into the target tables (profile_table, activity_goal_table, deviceinfo_table,
 * sleepinfo_table, exercise_table, workout_goal_table, body_conditions_table) of the same
 * SQLiteDatabase. Progress is recorded in the DB_MIGRATION_SP_KEY SharedPreferences file, so an
 * interrupted run resumes where it stopped. upgradeWellnessToZenfit migrates the profile, device
 * and step goal tables on the calling thread. MigrationWorkerThread then pages through the sleep,
 * coach, ecg and activity_state tables 500 rows at a time and notifies registered
 * MigrationObservers at the end. Source device ids are mapped to target ids through the static
 * mAllDeviceMap, which getWellnessDeviceList must fill before any record insert.
 */
package com.teltario.wellness.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.DeviceExerciseRepository;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.ProfileRepository;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.data.WorkoutGoalInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.profile.AvatarFactory;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.TimeUnitInMillis;
import com.teltario.wellness.utils.WellnessUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * All state is static, so the class works as one process-wide migrator. mContext, mAllDeviceMap,
 * mHeightCM, mWeightKg and the chosen query strings are shared between the calling thread and the
 * worker thread without locking; only the observer list is synchronized.
 */
public class WellnessMigration {
    private static final String TAG = WellnessMigration.class.getSimpleName();
    /**
     * Observers told when the worker thread finishes; every access to this list is inside a
     * synchronized block on the list itself.
     */
    private static final ArrayList<MigrationObserver> mMigrationObservers = new ArrayList<MigrationObserver>();
    /**
     * Source version at or below which there is no device table; records of such a source are
     * assigned to WELLNESS_VIRTUAL_DEVICE_ID.
     */
    public static final int WELLNESS_MIGRATION_VERSION_2 = 2;
    /**
     * Source version whose profile query has distance_unit but no birthday column; at or below
     * this version the migrated birthday is 0.
     */
    private static final int WELLNESS_MIGRATION_VERSION_9 = 9;
    /**
     * Version assumed when none is stored in preferences; it is above 9, so the newest profile,
     * activity and ecg queries are used.
     */
    private static final int DEF_WELLNESS_MIGRATION_VERSION = 1102;

    /**
     * Maps a source device key to the DeviceInfo built for it. getWellnessDeviceList rebuilds it,
     * and getZenfitDeviceId reads it for every record batch; in the version 2 path its single
     * entry has key WELLNESS_VIRTUAL_DEVICE_ID.
     */
    private static HashMap<Integer, DeviceInfo> mAllDeviceMap = new HashMap<Integer, DeviceInfo>();
    /**
     * Height and weight used by the calorie and distance formulas. getPhysiologicalData sets them
     * on the worker thread before the coach and activity tables are read; until then they are 0.
     */
    private static int mHeightCM;
    private static int mWeightKg;
    /**
     * Process-wide cache for getMigrationDbVersion; -1 means the preference has not been read yet.
     */
    private static int mMigrationVersion = -1;
    private static long mStartTime = 0;
    /**
     * Context saved by upgradeWellnessToZenfit and used by the private helpers to reach
     * preferences. While it is null, those helpers fall back to their null-context results, for
     * example readTableIndex returns INVALID_TABLE_INDEX.
     */
    public static Context mContext = null;
    /**
     * Returned by readTableIndex only when no context is available; the paged upgrade methods then
     * return false without reading anything.
     */
    private static final long INVALID_TABLE_INDEX = -1;
    /**
     * Page index meaning "start from the first page"; it is also the value read when no index has
     * been saved yet.
     */
    private static final long TABLE_INDEX_FIRST_ROW = 0;
    /**
     * Marks that no device has been seen yet on the current page, so the first row starts a batch
     * instead of flushing one.
     */
    private static int INVALID_DEVICE_ID = -1;

    /**
     * Column positions within mStrQueryDevice's select list; they must stay in step with that
     * query's column order.
     */
    private static final int DEVICE_TABLE_COLUMN_ID = 0;
    private static final int DEVICE_TABLE_COLUMN_NAME = 1;
    private static final int DEVICE_TABLE_COLUMN_BLUEADDR = 2;
    private static final int DEVICE_TABLE_COLUMN_IS_ROBIN = 3;
    private static final int DEVICE_TABLE_COLUMN_LAST_CONNECT_TIME = 4;
    private static final int DEVICE_TABLE_COLUMN_LAST_STEPSYNC_TIME = 5;
    private static final int DEVICE_TABLE_COLUMN_LAST_ECGSYNC_TIME = 6;

    /**
     * Holds the most recently started worker; each accepted call of upgradeWellnessToZenfit
     * creates a new one.
     */
    private static MigrationWorkerThread mMigrationThread = null;
    /**
     * Set when a migration starts and cleared at the end of the worker's run. While it is true,
     * upgradeWellnessToZenfit returns at once and resetMigrationPreference does not start another
     * run.
     */
    private static boolean mbIsMigrationOngoing = false;
    private static int mnWellnessDBVersion = DEF_WELLNESS_MIGRATION_VERSION;
    /**
     * Source device key given to every record of a version 2 or older source, and the key of that
     * path's single device in mAllDeviceMap, so getZenfitDeviceId(1) resolves to that device.
     */
    private static int WELLNESS_VIRTUAL_DEVICE_ID = 1;
    /**
     * Page size for paged reads. readDbRecords turns page index i into LIMIT i*500, 500, and a
     * page with fewer rows than this ends the page loop.
     */
    private static final int MAX_RECORDS_READ = 500;

    public static final String WELLNESS_DEVICE_TABLE_NAME = "device";
    public static final String WELLNESS_PROFILE_TABLE_NAME = "profile";
    public static final String WELLNESS_STEPGOAL_TABLE_NAME = "step_goal";
    public static final String WELLNESS_SLEEP_TABLE_NAME = "sleep";
    public static final String WELLNESS_WORKOUT_TABLE_NAME = "coach";
    public static final String WELLNESS_ECG_TABLE_NAME = "ecg";
    public static final String WELLNESS_ACTIVITY_TABLE_NAME = "activity_state";
    /**
     * Names of the source tables that the queries below read.
     */
    public static final String[] Wellness_Tables = {
            WELLNESS_PROFILE_TABLE_NAME, WELLNESS_STEPGOAL_TABLE_NAME,
            WELLNESS_DEVICE_TABLE_NAME, WELLNESS_SLEEP_TABLE_NAME,
            WELLNESS_WORKOUT_TABLE_NAME, WELLNESS_ECG_TABLE_NAME,
            WELLNESS_ACTIVITY_TABLE_NAME
    };

    public static final String MIGRATION_PROFILE_TABLE_FINISHED = "TABLE_PROFILE_FINISHED";
    public static final String MIGRATION_DEVICE_TABLE_FINISHED = "TABLE_DEVICE_FINISHED";
    public static final String MIGRATION_STEPGOAL_TABLE_FINISHED = "TABLE_STEP_GOAL_FINISHED";
    public static final String MIGRATION_SLEEP_TABLE_FINISHED = "TABLE_SLEEP_FINISHED";
    public static final String MIGRATION_ECG_TABLE_FINISHED = "TABLE_ECG_FINISHED";
    public static final String MIGRATION_COACH_TABLE_FINISHED = "TABLE_COACH_FINISHED";
    public static final String MIGRATION_STEPCOUNT_TABLE_FINISHED = "TABLE_STEP_COUNT_FINISHED";

    /**
     * Per-table done flags; isWellnessMigrationFinished needs every one of them to be true.
     */
    public static final String[] Wellness_Tables_Migrated = {
            MIGRATION_PROFILE_TABLE_FINISHED, MIGRATION_DEVICE_TABLE_FINISHED,
            MIGRATION_STEPGOAL_TABLE_FINISHED, MIGRATION_SLEEP_TABLE_FINISHED,
            MIGRATION_ECG_TABLE_FINISHED, MIGRATION_COACH_TABLE_FINISHED,
            MIGRATION_STEPCOUNT_TABLE_FINISHED
    };

    /**
     * Keys holding the next page index of each paged table, so a restarted run continues after the
     * last saved page instead of starting from the first.
     */
    public static final String MIGRATION_STEPCOUNT_RECORD_INDEX = "INDEX_STEPCOUNT_RECORD";
    public static final String MIGRATION_SLEEP_RECORD_INDEX = "INDEX_SLEEP_RECORD";
    public static final String MIGRATION_COACH_RECORD_INDEX = "INDEX_COACH_RECORD";
    public static final String MIGRATION_ECG_RECORD_INDEX = "INDEX_ECG_RECORD";

    // For wellness V2 user who doesn't have device table, we need re-do migration
    // However we are not able to migrate data for unknown device.
    // Create a virtual device info for V2 migration.
    public static final String DB_MIGRATION_SP_KEY = "pref_wellness_migration";
    /**
     * Keys inside the DB_MIGRATION_SP_KEY file: the stored source version, the flag that migration
     * is needed, whether a real device was recorded for a version 2 source, and that device stored
     * as "name,address".
     */
    public static final String DB_MIGRATION_VERSION = "db_migration_version";
    public static final String DB_MIGRATION_NEEDED = "db_migration_needed";
    public static final String DEVICE_TABLE_MIGRATION_V2 = "device_table_migration_v2";
    public static final String CONNECT_DEVICE_4_MIGRATION_V2 = "connected_device_for_migration_v2";

    /**
     * Prefix of the per-device keys written by setDeviceInfoWithBtaddrChanged.
     */
    public static final String DEVICE_BTADDR_CHANGED_PREFIX = "device_btaddr_changed_";

    /**
     * To check if wellness migration is finished or not.
     * @param context
     * @return
     */
    public static boolean isWellnessMigrationFinished(Context context) {
        // A null context counts as finished, as does a user whose preferences never asked for a
        // migration.
        boolean bRet = true;
        if(context == null) {
            return bRet;
        }
        if (!isNeededDbMigration(context)) {
            Log.i(TAG, "No need to do DB migration");
            return true;
        }

        Log.i(TAG, "Migrated from Wellness");
        // The loop checks every flag without stopping early, so each one is logged; a single
        // unfinished table makes the result false.
        for(String strTableName : Wellness_Tables_Migrated) {
            if(!isTableMigrationFinished(context, strTableName)) {
                bRet = false;
            }
        }
        return bRet;
    }

    /**
     * To check if Wellness DB need to migrate
     * @param context
     * @return
     */
    public static boolean isNeededDbMigration(Context context) {
        if (context == null) {
            return false;
        }
        // Check if there is need to do DB migration
        SharedPreferences sharedPref = context.getSharedPreferences(
                WellnessMigration.DB_MIGRATION_SP_KEY, Context.MODE_PRIVATE);
        // A missing key reads as false, so no migration is needed until DB_MIGRATION_NEEDED has
        // been written as true.
        boolean bNeededDbMigration = sharedPref.getBoolean(DB_MIGRATION_NEEDED, false);
        return bNeededDbMigration;
    }

    /**
     * To set migrated Wellness DB version to preference.
     * @param context
     * @param nVersion
     */
    public static void setMigrationDbVersion(Context context, int nVersion) {
        if(context == null) {
            return;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                WellnessMigration.DB_MIGRATION_SP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(DB_MIGRATION_VERSION, nVersion);
        // commit writes synchronously, so the value is stored before the method returns. A version
        // already cached in this process by getMigrationDbVersion is not replaced by this write.
        editor.commit();
    }

    /**
     * To get migrated Wellness DB version
     * @param context
     */
    public static int getMigrationDbVersion(Context context) {
        // Returns the cached version when there is one. Otherwise it reads the preference once,
        // caches it in mMigrationVersion and returns it. A null context before any read returns
        // DEF_WELLNESS_MIGRATION_VERSION without caching it.
        int nVersion = DEF_WELLNESS_MIGRATION_VERSION;
        if (mMigrationVersion != -1) {
            nVersion = mMigrationVersion;
        } else {
            if (context == null) {
                return nVersion;
            }
            // Get migration DB version from preference
            SharedPreferences sharedPref = context.getSharedPreferences(
                    WellnessMigration.DB_MIGRATION_SP_KEY, Context.MODE_PRIVATE);
            mMigrationVersion = sharedPref
                    .getInt(DB_MIGRATION_VERSION, DEF_WELLNESS_MIGRATION_VERSION);
            Log.d(TAG, "Migrated from Wellness DB v" + mMigrationVersion);
            nVersion = mMigrationVersion;
        }
        return nVersion;
    }

    /**
     * To check if Table migration is finished or not.
     * @param context
     * @param strPrefKeyName
     * @return
     */
    public static boolean isTableMigrationFinished(Context context, String strPrefKeyName) {
        boolean bRet = false;
        if(context == null) {
            return bRet;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                WellnessMigration.DB_MIGRATION_SP_KEY, Context.MODE_PRIVATE);
        // A key that was never written reads as false, so every table starts as unfinished.
        bRet = sharedPref.getBoolean(strPrefKeyName, false);
        Log.i(TAG, "[isTableMigrationFinished], " + strPrefKeyName + ", " + bRet);
        return bRet;
    }

    /**
     * Writes one boolean flag synchronously; it is used both for the per-table done flags and for
     * DEVICE_TABLE_MIGRATION_V2.
     */
    public static void setMigrationState(Context context, String strPrefKeyName, boolean value) {
        if(context == null) {
            return;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                WellnessMigration.DB_MIGRATION_SP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(strPrefKeyName, value);
        editor.commit();
    }

    public static void setConnectDevice4MigrationV2(Context context, String strDeviceName, String strBtAddr) {
        if(context == null) {
            return;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                WellnessMigration.DB_MIGRATION_SP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Name and address are joined by a comma. getWellnessDeviceList splits on commas and takes
        // the first two parts, so a comma inside the name moves part of the name into the address
        // field.
        editor.putString(CONNECT_DEVICE_4_MIGRATION_V2, strDeviceName + "," + strBtAddr);
        editor.commit();
    }

    /**
     * Returns the stored "name,address" string, or an empty string when the context is null or
     * nothing was stored.
     */
    public static String getConnectDevice4MigrationV2(Context context) {

        if(context == null) {
            return "";
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                WellnessMigration.DB_MIGRATION_SP_KEY, Context.MODE_PRIVATE);

        return sharedPref.getString(CONNECT_DEVICE_4_MIGRATION_V2, "");
    }

    /**
     * True once resetMigrationPreference has recorded a real device for a version 2 source; the
     * worker polls this before migrating those records again.
     */
    public static boolean isDeviceTableMigrationDoneForV2(Context context) {
        if(context == null) {
            return false;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                WellnessMigration.DB_MIGRATION_SP_KEY, Context.MODE_PRIVATE);

        return sharedPref.getBoolean(DEVICE_TABLE_MIGRATION_V2, false);
    }

    /**
     * Returns the saved page index of a paged table, 0 when none was saved, and
     * INVALID_TABLE_INDEX only for a null context.
     */
    private static long readTableIndex(Context context, String strPrefKeyName) {
        long index = INVALID_TABLE_INDEX;
        if(context == null) {
            return index;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                WellnessMigration.DB_MIGRATION_SP_KEY, Context.MODE_PRIVATE);
        index = sharedPref.getLong(strPrefKeyName, TABLE_INDEX_FIRST_ROW);
        return index;
    }

    /**
     * Called after every page, so a restart repeats at most the page that was being processed when
     * the run stopped.
     */
    private static void setTableIndex(Context context, String strPrefKeyName, long index) {
        if(context == null) {
            return;
        }
        SharedPreferences sharedPref = context.getSharedPreferences(
                WellnessMigration.DB_MIGRATION_SP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(strPrefKeyName, index);
        editor.commit();
    }

    /**
     * Paged activity queries select only type '0' rows with a positive step count, and
     * readDbRecords appends "offset, count" after LIMIT. The _v2 form has no deviceId column,
     * matching sources without a device table.
     */
    private static final String mStrQueryActivity_last = "SELECT _id, start, end, step_count, distance, type, deviceId FROM activity_state WHERE type = '0' AND step_count > '0' ORDER BY start, deviceId DESC  LIMIT ";
    private static final String mStrQueryActivityByDevice = "SELECT _id, start, end, step_count, distance, type, deviceId FROM activity_state WHERE deviceId = ? AND type = '0' AND step_count > '0' ORDER BY start, deviceId DESC  LIMIT ";
    private static final String mStrQueryActivity_v2 = "SELECT _id, start, end, step_count, distance, type FROM activity_state WHERE type = '0' AND step_count > '0' ORDER BY start DESC  LIMIT ";
    /**
     * Profile queries by schema version. Columns 0 to 9 sit at the same positions in all three; v9
     * adds distance_unit at 10 and v10 adds birthday at 11, and upgradeProfileTable reads them by
     * position.
     */
    private static final String mStrQueryProfile_v2 = "SELECT _id, name, photo_path, age, gender, height, height_unit, weight, weight_unit, start_time FROM profile ORDER BY _id";
    private static final String mStrQueryProfile_v9 = "SELECT _id, name, photo_path, age, gender, height, height_unit, weight, weight_unit, start_time, distance_unit FROM profile ORDER BY _id";
    private static final String mStrQueryProfile_v10 = "SELECT _id, name, photo_path, age, gender, height, height_unit, weight, weight_unit, start_time, distance_unit, birthday FROM profile ORDER BY _id";

    /**
     * Column 1 holds a date string that is parsed with DurationInfo.DATE_FORMAT, and column 2
     * holds the goal.
     */
    private static final String mStrQueryStepGoal = "SELECT _id, date_milli, step_goal FROM step_goal ORDER BY _id";
    /**
     * Ordered by deviceId, so the rows of one device arrive together and are inserted as one
     * batch.
     */
    private static final String mStrQuerySleep = "SELECT _id, start, end, date, data, deviceId FROM sleep ORDER BY deviceId  LIMIT ";
    private static final String mStrQuerySleepByDevice = "SELECT _id, start, end, date, data, deviceId FROM sleep WHERE deviceId = ?ORDER BY deviceId  LIMIT ";
    /**
     * ECG queries: the _v2 form lacks deviceId, and the later form has it at position 5.
     */
    private static final String mStrQueryEcg_v2 = "SELECT _id, measure_time, measure_value, measure_type, measure_comment FROM ecg ORDER BY _id LIMIT ";
    private static final String mStrQueryEcg_last = "SELECT _id, measure_time, measure_value, measure_type, measure_comment, deviceId FROM ecg ORDER BY _id LIMIT ";
    private static final String mStrQueryEcgByDevice = "SELECT _id, measure_time, measure_value, measure_type, measure_comment, deviceId FROM ecg WHERE deviceId = ? ORDER BY _id LIMIT ";
    /**
     * Only the three workout types 100, 101 and 102 are read, ordered by deviceId. Column 3 is
     * multiplied by 1000 to build the end time, column 4 is the count, column 5 the goal value and
     * column 6 the type.
     */
    private static final String mStrQueryCoach = "SELECT _id, start, end, duration, value, percent, type, deviceId FROM coach WHERE type = '100' OR type = '101' OR type = '102' ORDER BY deviceId LIMIT ";
    private static final String mStrQueryCoachByDevice = "SELECT _id, start, end, duration, value, percent, type, deviceId FROM coach WHERE deviceId = ? AND (type = '100' OR type = '101' OR type = '102') ORDER BY deviceId LIMIT ";
    /**
     * Read without paging; its column order must match the DEVICE_TABLE_COLUMN_* positions.
     */
    private static final String mStrQueryDevice = "SELECT _id, name, blueaddr, isrobin, lastconnecttime, stepsynctime, ecgsynctime FROM device ORDER BY _id";
    /**
     * The queries actually run. upgradeActivityStateTable, upgradeProfileTable and upgradeEcgTable
     * replace them according to the stored source version.
     */
    private static String mStrQueryActivity = mStrQueryActivity_last;
    private static String mStrQueryProfile = mStrQueryProfile_v10;
    private static String mStrQueryEcg = mStrQueryEcg_last;

    public static boolean isMigrationOngoing() {
        return mbIsMigrationOngoing;
    }

    /**
     * Starts a migration unless one is already running. The profile, device and step goal tables
     * are migrated on the calling thread, each only while its done flag is false, and a flag is
     * set only when its upgrade reports success. The device list built here is handed to the
     * worker, which migrates the remaining tables.
     */
    public static void upgradeWellnessToZenfit(SQLiteDatabase db, Context context) {
        if(mbIsMigrationOngoing) {
            Log.i(TAG, "Migration is ongoing!");
            return;
        }
        // Stored before any helper runs, because the private upgrade methods read preferences and
        // the version through mContext, not through the context argument.
        mContext = context;
        mbIsMigrationOngoing = true;
        ArrayList<DeviceInfo> deviceInfoList = new ArrayList<DeviceInfo>();
        Log.i(TAG, "Start Migration from Wellness...");

        // Device table is migrated before the worker thread starts,
        // because the other tables need the device ID.
        // 0. Profile table
        if (!isTableMigrationFinished(context, MIGRATION_PROFILE_TABLE_FINISHED)) {
            if (upgradeProfileTable(db)) {
                setMigrationState(context, MIGRATION_PROFILE_TABLE_FINISHED, true);
            }
        }
        // 1. Device table
        if (!isTableMigrationFinished(context, MIGRATION_DEVICE_TABLE_FINISHED)) {
            // Fills deviceInfoList as a side effect. When the device flag is already set this call
            // is skipped, the list stays empty and the worker builds it instead.
            if (upgradeDeviceTable(db, deviceInfoList)) {
                setMigrationState(context, MIGRATION_DEVICE_TABLE_FINISHED, true);
            }
        }
        // 2. Step goal table
        if (!isTableMigrationFinished(context, MIGRATION_STEPGOAL_TABLE_FINISHED)) {
            if (upgradeStepGoalTable(db)) {
                setMigrationState(context, MIGRATION_STEPGOAL_TABLE_FINISHED, true);
            }
        }

        // Start worker thread for the rest of tables
        mMigrationThread = new MigrationWorkerThread(context, db,
                deviceInfoList, "UpgradeWellnessToZenfit-WorkerThread");
        mMigrationThread.start();
    }

    /**
     * Builds the device list when the caller passed an empty one, then upserts each device into
     * deviceinfo_table keyed by device_id. It returns true only when every listed device was
     * written; a null entry or a failed write makes it false, while an empty list gives 0 == 0 and
     * returns true.
     */
    private static boolean upgradeDeviceTable(SQLiteDatabase db,
                                              ArrayList<DeviceInfo> deviceInfoList) {
        boolean bRet = true;
        int nCount = 0;
        Cursor cursor = null;

        try {
            // getWellnessDeviceList also refills mAllDeviceMap, which the later record inserts
            // depend on.
            if (deviceInfoList != null && deviceInfoList.size() == 0) {
                getWellnessDeviceList(db, deviceInfoList);
            }
            if (deviceInfoList == null) {
                Log.e(TAG, "[upgradeDeviceTable] device array is null");
                return false;
            }

            // The same where clause and argument serve both the existence check and the update
            // inside insertOrUpdateDbRecord.
            String strWhere = "device_id = ? ";
            String strSqlQuery = "SELECT * FROM deviceinfo_table WHERE "
                    + strWhere;
            int nTotalCount = deviceInfoList.size();
            for (DeviceInfo device : deviceInfoList) {
                if (device != null) {
                    String[] strSelectionArgs = {String.valueOf(device
                            .getDeviceId())};
                    ContentValues cv = DeviceInfoTable.createContentValues(device);
                    if (insertOrUpdateDbRecord(db,
                            "deviceinfo_table", strSqlQuery,
                            strWhere, strSelectionArgs, cv)) {
                        nCount++;
                    }
                }
            }

            if (nCount == nTotalCount) {
                bRet = true;
            } else {
                bRet = false;
            }

            Log.i(TAG, "[upgradeDeviceTable], count: " + nCount);
        } catch (Exception ex) {
            Log.e(TAG, "[upgradeDeviceTable]" + ex.toString());
            bRet = false;
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bRet;
    }

    /**
     * Fills deviceInfoList and mAllDeviceMap from the source. For version 2 or lower it makes one
     * device, either the one saved by setConnectDevice4MigrationV2 or a fixed virtual name and
     * address, under key WELLNESS_VIRTUAL_DEVICE_ID. For later versions it reads every device row
     * and keys each DeviceInfo by its source _id. Errors are logged rather than thrown, so callers
     * simply see a shorter or empty list.
     */
    private static void getWellnessDeviceList(SQLiteDatabase db, ArrayList<DeviceInfo> deviceInfoList) {
        Cursor cursor = null;
        int index = 0;

        // The map is cleared first, so each call replaces the mapping instead of adding to it.
        if (mAllDeviceMap != null) {
            mAllDeviceMap.clear();
        } else {
            Log.w(TAG, "[getWellnessDeviceList] No hash map to save!");
            return;
        }
        int nMigrationDbVersion = getMigrationDbVersion(mContext);
        if(nMigrationDbVersion <= WELLNESS_MIGRATION_VERSION_2) {
            String strDeviceName = "";
            String strBtAddr = "";
            // Wellness version 2 doesn't contain device table
            if(isDeviceTableMigrationDoneForV2(mContext)) {
                String strConnectedDevice = getConnectDevice4MigrationV2(mContext);
                String[] deviceInfoAry = strConnectedDevice.split(",");
                // With fewer than two comma-separated parts, the name and address keep their
                // initial values.
                if(deviceInfoAry != null && deviceInfoAry.length >= 2) {
                    strDeviceName = deviceInfoAry[0];
                    strBtAddr = deviceInfoAry[1];
                }
                Log.d(TAG, "[getWellnessDeviceList]: "+ strDeviceName + ", "+ strBtAddr);
            } else {
                Log.d(TAG, "[getWellnessDeviceList] No device table. Create virtual device info first");
                strDeviceName = "ASUS ZenWatch";
                strBtAddr = "00:00:00:00:00:00";
            }

            // A version 2 source has no isrobin column, so its device gets the same capability
            // value as the isrobin branch below.
            int nCapability = 2691;
            nCapability |= 0x10000000;
            // The id comes from DeviceManager.getDeviceId for the chosen name and address.
            // reinsertRecordsForVirtualDevice and the insert helpers call the same method with the
            // virtual pair to recognise virtual-device records.
            long nDeviceId = DeviceManager.getDeviceId(strDeviceName, strBtAddr);
            DeviceInfo deviceInfo = new DeviceInfo(nDeviceId, strDeviceName, strBtAddr,
                    nCapability, 1, 0L);
            if (deviceInfo != null) {
                deviceInfo.setLastStepSyncTime(0L);
                deviceInfo.setLastWorkoutSyncTime(0L);
                deviceInfo.setLastHrSyncTime(0L);
                deviceInfo.setLastSleepSyncTime(0L);
                deviceInfoList.add(deviceInfo);
                // Uses key 1 because every version 2 record is given WELLNESS_VIRTUAL_DEVICE_ID as
                // its source device.
                mAllDeviceMap.put(WELLNESS_VIRTUAL_DEVICE_ID, deviceInfo);
            }

        } else {
            try {
                // Index -1 reads the whole device table without a LIMIT.
                cursor = readDbRecords(db, mStrQueryDevice, null, -1);
                if (cursor == null) {
                    Log.d(TAG, "[getWellnessDeviceList] No device info!");
                    return;
                }
                if (deviceInfoList == null) {
                    Log.d(TAG, "[getWellnessDeviceList] No array to save!");
                    return;
                }
                Log.i(TAG, "[getWellnessDeviceList] device count = " + cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        boolean bIsZw1 = false;
                        int nCapability = 0;
                        // The isrobin column chooses which of the two capability values below is
                        // used.
                        if (cursor.getInt(DEVICE_TABLE_COLUMN_IS_ROBIN) == 1) {
                            bIsZw1 = true;
                        }
                        if (bIsZw1) {
                            // ZW1
                            nCapability = 2691;
                            nCapability |= 0x10000000;
                        } else {
                            // ZW2
                            nCapability = 2745;
                            nCapability |= 0x20000000;
                        }
                        String strDeviceName = cursor.getString(DEVICE_TABLE_COLUMN_NAME);
                        String strBtAddr = cursor.getString(DEVICE_TABLE_COLUMN_BLUEADDR);
                        // On this path the id is the Java hashCode of the name followed by the
                        // address, widened to long, so it can be negative. The same name and
                        // address always give the same id.
                        long nDeviceId = (strDeviceName + strBtAddr).hashCode();
                        DeviceInfo deviceInfo = new DeviceInfo(
                                nDeviceId, strDeviceName, strBtAddr,
                                nCapability, 1, cursor.getLong(DEVICE_TABLE_COLUMN_LAST_CONNECT_TIME));
                        // The step, workout and sleep sync times are all taken from the
                        // stepsynctime column; the heart rate sync time comes from ecgsynctime.
                        deviceInfo.setLastStepSyncTime(cursor.getLong(DEVICE_TABLE_COLUMN_LAST_STEPSYNC_TIME));
                        deviceInfo.setLastWorkoutSyncTime(cursor.getLong(DEVICE_TABLE_COLUMN_LAST_STEPSYNC_TIME));
                        deviceInfo.setLastHrSyncTime(cursor.getLong(DEVICE_TABLE_COLUMN_LAST_ECGSYNC_TIME));
                        deviceInfo.setLastSleepSyncTime(cursor.getLong(DEVICE_TABLE_COLUMN_LAST_STEPSYNC_TIME));
                        deviceInfoList.add(deviceInfo);
                        // Keyed by the source row _id, which is the key that deviceId values of
                        // record rows are looked up with in getZenfitDeviceId.
                        mAllDeviceMap.put(cursor.getInt(DEVICE_TABLE_COLUMN_ID), deviceInfo);
                        Log.w(TAG, String.format("[getWellnessDeviceList] device%d: %s, %s, %d",
                                ++index, deviceInfo.getName(), deviceInfo.getBlueAddr(), deviceInfo.getDeviceId()));
                    } while (cursor.moveToNext());

                } else {
                    // An empty device table is handled as an error: it is logged and the list is
                    // left empty.
                    throw new Exception("[getWellnessDeviceList], failed to moveToFirst");
                }
            } catch (Exception ex) {
                Log.e(TAG, "[getWellnessDeviceList]" + ex.toString());
            } finally {
                if ((cursor != null) && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Migrates the first profile row into profile_table as _id 1, choosing the query by source
     * version and converting units and the birthday. It returns false when the query or the upsert
     * fails, and true when the table has no rows. bRet is first set by the avatar copy and then
     * overwritten by the upsert result, so only the upsert decides success.
     */
    private static boolean upgradeProfileTable(SQLiteDatabase db) {
        boolean bRet = false;
        int nMigrationDbVersion = getMigrationDbVersion(mContext);
        // Versions 9 and 2 get their own queries; any other version keeps the v10 query with the
        // birthday column.
        if(nMigrationDbVersion == WELLNESS_MIGRATION_VERSION_9) {
            mStrQueryProfile = mStrQueryProfile_v9;
        } else if(nMigrationDbVersion == WELLNESS_MIGRATION_VERSION_2) {
            mStrQueryProfile = mStrQueryProfile_v2;
        }
        Cursor cursor = readDbRecords(db, mStrQueryProfile, null, -1);
        if (cursor == null) {
            Log.d(TAG, "[upgradeProfileTable] No profile info!");
            return false;
        }

        try {
            int nHeightCm;
            int nWeightKg;

            if (cursor.moveToFirst()) {
                // Columns 5 to 8 are height, height unit, weight and weight unit. A unit of 1
                // sends the value through WellnessUtils.inchesToCm or lbsToKg, and the result is
                // rounded to a whole number.
                nHeightCm = cursor.getInt(5);
                nWeightKg = cursor.getInt(7);
                if (cursor.getInt(6) == 1) {
                    nHeightCm = Math.round(WellnessUtils.inchesToCm(nHeightCm));
                }
                if (cursor.getInt(8) == 1) {
                    nWeightKg = Math.round(WellnessUtils.lbsToKg(nWeightKg));
                }
                int nDistUnit = 0;
                long nBirthday = 0;

                // Sources at or below version 9 have no birthday column, so the birthday is 0.
                if(nMigrationDbVersion <= WELLNESS_MIGRATION_VERSION_9) {
                    nBirthday = 0;
                } else {
                    nBirthday = cursor.getLong(11);

                    // A non-zero birthday is read as an instant in local time; its local year,
                    // month and day are kept and rebuilt as midnight UTC of that day. For example,
                    // local midnight in a UTC+8 zone at millis T becomes T plus 8 hours, which is
                    // midnight UTC on the same calendar day.
                    if(nBirthday != 0) {
                        Log.i(TAG, "[upgradeProfileTable] before: "+ nBirthday);
                        Calendar localtime = Calendar.getInstance();
                        localtime.setTimeInMillis(nBirthday);
                        Calendar utctime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        // clear() zeroes the hour, minute, second and millisecond fields, so
                        // set(year, month, day) gives exactly midnight.
                        utctime.clear();
                        utctime.set(localtime.get(Calendar.YEAR), localtime.get(Calendar.MONTH), localtime.get(Calendar.DAY_OF_MONTH));
                        nBirthday = utctime.getTimeInMillis();
                        Log.i(TAG, "[upgradeProfileTable] after: "+ nBirthday);
                    }
                }
                // Above version 2 the query includes distance_unit at column 10; at or below it
                // the unit is 0.
                if(nMigrationDbVersion <= WELLNESS_MIGRATION_VERSION_2) {
                    nDistUnit = 0;
                } else {
                    nDistUnit = cursor.getInt(10);
                }

                // Only one profile is migrated: it gets id 1 and empty account fields
                String wellness_photo_path = cursor.getString(2);
                // A null or empty path skips the avatar copy. A path starting with "file" is
                // parsed as a URI and reduced to its path part first, and a plain path is passed
                // as it is.
                if(wellness_photo_path != null && !wellness_photo_path.isEmpty()) {
                    if(wellness_photo_path.startsWith("file")) {
                        Uri url = Uri.parse(wellness_photo_path);
                        wellness_photo_path = url.getPath();
                    }
                    bRet = AvatarFactory.wellnessAvatarMigration(mContext, wellness_photo_path);
                    Log.i(TAG, "[upgradeProfileTable] Copy user photo: "+ wellness_photo_path + ", Ret = " + bRet);
                }

                // Gender comes from column 4 and start time from column 9; the fixed leading
                // arguments give row id 1 and blank account fields.
                Profile profile = new Profile(1L, "", "", -1, "",
                        cursor.getString(1), wellness_photo_path, cursor.getInt(4), nHeightCm, cursor.getInt(6),
                        nWeightKg, cursor.getInt(8), cursor.getLong(9), nDistUnit, nBirthday);
                if(profile == null) {
                    return false;
                }

                profile.setSyncedTime(0L);
                ContentValues values = ProfileTable.createContentValues(profile);
                // table name
                String strTableName = "profile_table";
                // update condition
                String strWhere = "_id = ? ";
                // query to check if data exist
                String strSqlQuery = "SELECT * FROM "
                        + strTableName + " WHERE " + strWhere;
                // ID
                String[] strSelectionArgs = {String.valueOf(1L)};
                // Upserts row _id 1, so running the migration again updates the same profile
                // instead of adding a second one.
                bRet = insertOrUpdateDbRecord(db, strTableName, strSqlQuery,
                        strWhere, strSelectionArgs, values);
                Log.i(TAG, "[upgradeProfileTable]: " + bRet);

            } else {
                // An empty profile table counts as success, so the done flag is set.
                bRet = true;
                Log.i(TAG, "[upgradeProfileTable] No profile info, failed to moveToFirst!");
            }
        } catch (Exception ex) {
            Log.e(TAG, "[upgradeProfileTable]: "+ ex.toString());
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bRet;
    }

    /**
     * Reads the sleep table page by page from the saved index and inserts the rows into
     * sleepinfo_table in per-device batches, saving the next index after each page. It stops when
     * a page has fewer than 500 rows, the query returns no cursor or a page is empty, and returns
     * true in those cases. It returns false only when no context is available to read the index.
     */
    private static boolean upgradeSleepTable(SQLiteDatabase db){
        boolean bFinished = false;
        int nDeviceId=0;

        long index = readTableIndex(mContext, MIGRATION_SLEEP_RECORD_INDEX);
        if (index != INVALID_TABLE_INDEX) {
            Log.i(TAG, "[upgradeSleepTable], start upgrade..." );
        } else {
            Log.e(TAG, "[upgradeSleepTable], Not able to read index from preference.");
            return false;
        }

        int nInsertCount = 0;
        int nCursorCount = 0;
        do {
            // Page 0 reads rows 0 to 499 and page 1 rows 500 to 999, with the LIMIT built by
            // readDbRecords.
            Cursor cursor = readDbRecords(db, mStrQuerySleep, null, index);

            // No sleep info but still return true to keep wizard.
            if (cursor == null) {
                bFinished = true;
                Log.d(TAG, "[upgradeSleepTable] No sleep info!");
                break;
            }

            // Reset on every page, so the first valid row of each page starts a new batch.
            int nWellnessDeviceId = INVALID_DEVICE_ID;
            try {
                if (cursor.moveToFirst()) {
                    nCursorCount = cursor.getCount();
                    // For example, a page of 500 rows keeps the loop going, while a page of 37
                    // rows is treated as the last.
                    if(nCursorCount < MAX_RECORDS_READ) {
                        // Fewer rows than one page means this is the last page
                        bFinished = true;
                    }
                    nInsertCount = 0;
                    ArrayList<SleepInfo> sleepListByDevice = new ArrayList<>();
                    if(sleepListByDevice != null) {
                        do {
                            // Rows whose data string is null or contains neither a '1' nor a '2'
                            // character are skipped. In a do-while, continue jumps to moveToNext,
                            // so the next row is read rather than the same one again. The
                            // decrement only changes the logged count.
                            String strLogs = cursor.getString(4);
                            if(strLogs == null || (strLogs.indexOf(String.valueOf(2)) == -1
                                    && strLogs.indexOf(String.valueOf(1)) == -1)) {
                                Log.w(TAG, "[upgradeSleepTable] Not a valid record, skip it");
                                nCursorCount--;
                                continue;
                            }
                            nDeviceId = cursor.getInt(5);
                            if(nDeviceId < 1) {
                                // Records without a valid device go to the first device
                                nDeviceId = 1;
                            }

                            SleepInfo sleepInfo = new SleepInfo(cursor.getLong(1), cursor.getLong(2), cursor.getString(4));
                            // Rows are grouped while consecutive rows share a device. When the
                            // device changes, the finished batch is inserted under the previous
                            // device and a new list begins; with rows ordered by deviceId, each
                            // device normally forms one batch per page.
                            if(nWellnessDeviceId == INVALID_DEVICE_ID) {
                                nWellnessDeviceId = nDeviceId;
                            } else if(nDeviceId != nWellnessDeviceId) {
                                // Write to DB per device
                                int nCount2 = insertSleepRecords(db, sleepListByDevice, nWellnessDeviceId);
                                nInsertCount += nCount2;
                                sleepListByDevice = new ArrayList<>();
                                Log.d(TAG, "[upgradeSleepTable] device id 1: " + nWellnessDeviceId+ ", device id 2: "+ nDeviceId);
                                nWellnessDeviceId = nDeviceId;
                            }
                            sleepListByDevice.add(sleepInfo);

                        }while (cursor.moveToNext());

                        // Write last bunch of data of last device to DB
                        nInsertCount += insertSleepRecords(db, sleepListByDevice, nWellnessDeviceId);

                    } else {
                        bFinished = false;
                        throw new Exception("[upgradeSleepTable] failed to allocate array list.");
                    }
                } else {
                    // An empty page ends the loop; the exception only carries a message to the
                    // log.
                    bFinished = true;
                    throw new Exception("[upgradeSleepTable] failed to moveToFirst");
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            } finally {
                if ((cursor != null) && !cursor.isClosed()) {
                    cursor.close();
                }
                Log.i(TAG, "[upgradeSleepTable] Cursor count: "+ nCursorCount + ", Inserted count: "+ nInsertCount);
            }
            // The index is advanced and saved even when the page threw, so a failing page is not
            // read again.
            index++;
            setTableIndex(mContext, MIGRATION_SLEEP_RECORD_INDEX, index);
        } while (!bFinished);

        Log.i(TAG, "[upgradeSleepTable], finished upgrade, "+ bFinished);
        return bFinished;
    }

    /**
     * Uses the same paging and per-device batching as upgradeSleepTable, for the step records of
     * activity_state. Each row becomes an ActivityInfo whose calories and distance are computed
     * from its step count with mHeightCM and mWeightKg, so getPhysiologicalData must run first.
     * Batches are written to exercise_table through insertActivityRecords.
     */
    private static boolean upgradeActivityStateTable(SQLiteDatabase db){
        boolean bFinished = false;
        int nDeviceId=0;

        long index = readTableIndex(mContext, MIGRATION_STEPCOUNT_RECORD_INDEX);
        if (index != INVALID_TABLE_INDEX) {
            Log.i(TAG, "[upgradeActivityStateTable], start upgrade..." );
        } else {
            Log.e(TAG, "[upgradeActivityStateTable], Not able to read index from preference.");
            return false;
        }

        int nInsertCount = 0;
        int nCursorCount = 0;
        int nMigrationDbVersion = getMigrationDbVersion(mContext);
        // Sources at version 2 or lower have no deviceId column, so they use the query without it,
        // and every row is given WELLNESS_VIRTUAL_DEVICE_ID.
        if(nMigrationDbVersion <= WELLNESS_MIGRATION_VERSION_2) {
            mStrQueryActivity = mStrQueryActivity_v2;
        } else {
            mStrQueryActivity = mStrQueryActivity_last;
        }
        do
        {
            Cursor cursor = readDbRecords(db, mStrQueryActivity, null, index);

            // No step count info but still return true to keep wizard.
            if (cursor == null) {
                bFinished = true;
                Log.d(TAG, "[upgradeActivityStateTable] No step data!");
                break;
            }

            int nWellnessDeviceId = INVALID_DEVICE_ID;
            try {
                if (cursor.moveToFirst()) {
                    nCursorCount = cursor.getCount();
                    if(nCursorCount < MAX_RECORDS_READ) {
                        // Fewer rows than one page means this is the last page
                        bFinished = true;
                    }
                    nInsertCount = 0;
                    ArrayList<ActivityInfo> activityInfoList = new ArrayList<>();
                    int nCalories = 0;
                    int nDistance = 0;
                    if(activityInfoList != null) {
                        do
                        {
                            // Rows with zero steps are skipped as invalid; continue moves on to
                            // the next row.
                            if(cursor.getLong(3) == 0) {
                                Log.w(TAG, "[upgradeActivityStateTable] Not a valid record, skip it");
                                nCursorCount--;
                                continue;
                            }
                            if(nMigrationDbVersion <= WELLNESS_MIGRATION_VERSION_2) {
                                nDeviceId = WELLNESS_VIRTUAL_DEVICE_ID;
                            } else {
                                nDeviceId = cursor.getInt(6);
                                if(nDeviceId < 1) {
                                    // Records without a valid device go to the first device
                                    nDeviceId = 1;
                                }
                            }
                            // index 5 is type, but we only need pedometer
                            ActivityInfo activityInfo = new ActivityInfo(new DurationInfo(cursor.getLong(1), cursor.getLong(2)),
                                    0, (int) cursor.getLong(3), null);

                            // Both values come from the step count plus the shared height and
                            // weight, so every step record with the same count gets the same
                            // calories and distance.
                            nCalories = WellnessUtils.stepsToCaloriesInOneTenthCal(activityInfo.getStepCount(),
                                    mHeightCM, mWeightKg, 0);
                            nDistance = (int) WellnessUtils.stepsToDistanceInM(activityInfo.getStepCount(), mHeightCM, 0);

                            activityInfo.setCalories(nCalories);
                            activityInfo.setDistance(nDistance);

                            if(nWellnessDeviceId == INVALID_DEVICE_ID) {
                                nWellnessDeviceId = nDeviceId;
                            } else if(nDeviceId != nWellnessDeviceId) {
                                // Write to DB per device
                                int nCount2 = insertActivityRecords(db, activityInfoList, nWellnessDeviceId);
                                nInsertCount += nCount2;
                                activityInfoList = new ArrayList<ActivityInfo>();
                                Log.d(TAG, "[upgradeActivityStateTable] device id 1: " + nWellnessDeviceId+ ", device id 2: "+ nDeviceId);
                                nWellnessDeviceId = nDeviceId;
                            }
                            activityInfoList.add(activityInfo);
                        } while (cursor.moveToNext());

                        // Write last bunch of data of last device to DB
                        nInsertCount += insertActivityRecords(db, activityInfoList, nWellnessDeviceId);

                    } else {
                        bFinished = false;
                        throw new Exception("[upgradeActivityStateTable] failed to allocate array list.");
                    }
                } else {
                    bFinished = true;
                    throw new Exception("[upgradeActivityStateTable] failed to moveToFirst");
                }
            } catch (Exception ex) {
                Log.i(TAG, "[upgradeActivityStateTable]" + ex.toString());
            } finally {
                if ((cursor != null) && !cursor.isClosed()) {
                    cursor.close();
                }
                Log.i(TAG, "[upgradeActivityStateTable] Cursor count: "+ nCursorCount + ", Inserted count: "+ nInsertCount);
            }
            index++;
            setTableIndex(mContext, MIGRATION_STEPCOUNT_RECORD_INDEX, index);
        } while (!bFinished);

        Log.d(TAG, "[upgradeActivityStateTable], finished upgrade, "+ bFinished);
        return bFinished;
    }

    /**
     * Migrates workout rows of types 100 to 102 into exercise_table, and each non-zero goal value
     * into workout_goal_table, with the same paging and per-device batching as the other tables.
     * Calories and distance depend on mHeightCM and mWeightKg, which getPhysiologicalData sets.
     */
    private static boolean upgradeCoachTable(SQLiteDatabase db) {
        boolean bFinished = false;
        int nDeviceId = 0;
        int nInsertCount = 0;
        int nCursorCount = 0;
        // Declared outside the page loop, so it carries the last device of one page into the next.
        // If the next page starts with another device, the new and still empty lists are flushed
        // first, which inserts nothing.
        int nWellnessDeviceId = INVALID_DEVICE_ID;
        long index = readTableIndex(mContext, MIGRATION_COACH_RECORD_INDEX);
        if (index != INVALID_TABLE_INDEX) {
            Log.i(TAG, "[upgradeCoachTable], start upgrade..." );
        } else {
            Log.e(TAG, "[upgradeCoachTable], Not able to read index from preference.");
            return false;
        }

        do {
            Cursor cursor = readDbRecords(db, mStrQueryCoach, null, index);
            // No workout info but still return true to keep wizard.
            if (cursor == null) {
                bFinished = true;
                Log.d(TAG, "[upgradeCoachTable] No workout data!");
                break;
            }
            try {
                if (cursor.moveToFirst()) {
                    nCursorCount = cursor.getCount();
                    if(nCursorCount < MAX_RECORDS_READ) {
                        // Fewer rows than one page means this is the last page
                        bFinished = true;
                    }
                    Log.d(TAG, "[upgradeCoachTable], workout count = "+ nCursorCount);
                    nInsertCount = 0;
                    ArrayList<WorkoutInfo> workoutList = new ArrayList<WorkoutInfo>();
                    ArrayList<WorkoutGoalInfo> workoutGoalList = new ArrayList<WorkoutGoalInfo>();
                    long startTime = 0;
                    long endTime = 0;
                    long value = 0;
                    long type = 0;
                    int nCalories = 0;
                    int nDistance = 0;
                    WorkoutInfo info = null;
                    WorkoutGoalInfo goalInfo = null;
                    if (workoutList != null && workoutGoalList != null) {
                        do {
                            // Rows with a zero count in column 4 are skipped.
                            if (cursor.getLong(4) == 0) {
                                Log.w(TAG, "[upgradeCoachTable] Not a valid record, skip it");
                                nCursorCount--;
                                continue;
                            }
                            nDeviceId = cursor.getInt(7);
                            if (nDeviceId < 1) {
                                // Records without a valid device go to the first device
                                nDeviceId = 1;
                            }
                            startTime = cursor.getLong(1);
                            // Column 3 is multiplied by 1000 and added to the start: a start of
                            // 1,000,000 with 60 in column 3 gives an end of 1,060,000.
                            endTime = startTime + cursor.getLong(3) * 1000;
                            type = cursor.getLong(6);
                            value = cursor.getLong(5);
                            // Map Wellness workout types (100, 101, 102) to Zenfit types (3, 4, 5)
                            if (type == 100) {
                                type = 3;
                            } else if (type == 101) {
                                type = 4;
                            } else if (type == 102) {
                                type = 5;
                            } else {
                                // Any other type is skipped, which leaves only the three mapped
                                // types.
                                continue;
                            }
                            info = new WorkoutInfo(new DurationInfo(startTime, endTime),
                                    (int) cursor.getLong(4), (int) type, 0);

                            // A goal is created only when column 5 is non-zero; otherwise null is
                            // kept, so goals stay aligned by position with the workouts.
                            goalInfo = null;
                            if (value != 0) {
                                goalInfo = new WorkoutGoalInfo(0, (int) type,
                                        4, (int) value, "",
                                        getZenfitDeviceId(nDeviceId), startTime);
                            }
                            if (info != null) {
                                // Type 3 uses the step formulas with mode 2, while types 4 and 5
                                // use getWorkoutCaloriesInOneTenthKCal with weight only and a
                                // distance of 0.
                                if(info.getType() != 2 && info.getType() != 7) {
                                    if(info.getType() == 3) {
                                        nCalories = WellnessUtils.stepsToCaloriesInOneTenthCal(info.getCounts(),
                                                mHeightCM, mWeightKg, 2);
                                        nDistance = (int) WellnessUtils.stepsToDistanceInM(info.getCounts(), mHeightCM, 2);
                                    } else {
                                        nCalories = WellnessUtils.getWorkoutCaloriesInOneTenthKCal(info, mWeightKg);
                                        nDistance = 0x00;
                                    }
                                } else {
                                    nCalories = WellnessUtils.stepsToCaloriesInOneTenthCal(info.getCounts(),
                                            mHeightCM, mWeightKg, 1);
                                    nDistance = (int) WellnessUtils.stepsToDistanceInM(info.getCounts(), mHeightCM, 1);
                                }
                                Log.d(TAG, "CALORIES: "+ nCalories + ", DISTANCE: "+ nDistance);
                                info.setCalories(nCalories);
                                info.setDistance(nDistance);
                                if (nWellnessDeviceId == INVALID_DEVICE_ID) {
                                    nWellnessDeviceId = nDeviceId;
                                } else if (nDeviceId != nWellnessDeviceId) {
                                    // Write to DB per device
                                    int nCount2 = insertWorkoutRecords(db, workoutList,
                                            workoutGoalList, nWellnessDeviceId);
                                    nInsertCount += nCount2;
                                    workoutList = new ArrayList<>();
                                    workoutGoalList = new ArrayList<>();
                                    Log.d(TAG, "[upgradeCoachTable] device id 1: " + nWellnessDeviceId+ ", device id 2: "+ nDeviceId);
                                    nWellnessDeviceId = nDeviceId;
                                }
                                // The workout and its goal, which may be null, are added together,
                                // keeping both lists the same length for insertWorkoutRecords.
                                workoutList.add(info);
                                workoutGoalList.add(goalInfo);
                            }
                        } while (cursor.moveToNext());
                        // Write last bunch of data of last device to DB
                        nInsertCount += insertWorkoutRecords(db, workoutList, workoutGoalList, nWellnessDeviceId);

                    } else {
                        bFinished = false;
                        throw new Exception("[upgradeCoachTable] failed to allocate array list.");
                    }
                } else {
                    bFinished = true;
                    throw new Exception("[upgradeCoachTable] failed to moveToFirst");
                }

            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            } finally {
                if ((cursor != null) && !cursor.isClosed()) {
                    cursor.close();
                }
                Log.i(TAG, "[upgradeCoachTable] Cursor count: "+ nCursorCount + ", Inserted count: "+ nInsertCount);
            }
            index++;
            setTableIndex(mContext, MIGRATION_COACH_RECORD_INDEX, index);
        } while (!bFinished);

        Log.i(TAG, "[upgradeCoachTable], finished upgrade, "+ bFinished);
        return bFinished;
    }

    /**
     * Copies every step goal row into activity_goal_table, keyed by the goal's date in millis, and
     * sets a flag in another preference file when at least one row was written. It returns true
     * when there is no table or no rows and when every row was upserted. It returns false when any
     * row failed or an exception, such as a date parse error, stopped the loop.
     */
    private static boolean upgradeStepGoalTable(SQLiteDatabase db) {
        boolean bRet = true;
        int nCount = 0;
        int ID_DATE_MILLI = 1;
        int ID_STEP_GOAL = 2;

        Cursor cursor = readDbRecords(db, mStrQueryStepGoal, null, -1);

        // No step goal info but still return true to keep wizard.
        if (cursor == null) {
            Log.d(TAG, "[upgradeStepGoalTable] No step goal table!");
            return true;
        }

        try {
            if (cursor.moveToFirst()) {
                int nCount2 = cursor.getCount();
                Log.i(TAG, "[upgradeStepGoalTable] step goal count = " + nCount2);
                // table name
                String strTableName = "activity_goal_table";
                // update condition
                String strWhere = "date = ? ";
                // query to check if data exist
                String strSqlQuery = "SELECT * FROM "
                        + strTableName + " WHERE " + strWhere;
                ActivityGoalInfo goal;
                // The date string is parsed in the default time zone. A string that does not match
                // the format throws ParseException, and the remaining rows are not processed.
                SimpleDateFormat sdf = new SimpleDateFormat(DurationInfo.DATE_FORMAT);
                do {
                    // Insert / Update DB
                    goal = null;
                    String strDate = cursor.getString(ID_DATE_MILLI);
                    goal = new ActivityGoalInfo(sdf.parse(strDate).getTime(),
                            0, (int) cursor.getLong(ID_STEP_GOAL));
                    if (goal != null) {
                        ContentValues values = ActivityGoalTable.createContentValues(goal);
                        // ID
                        String[] strSelectionArgs = {String.valueOf(goal.getTime())};
                        boolean bSucceed = insertOrUpdateDbRecord(db,
                                strTableName, strSqlQuery, strWhere,
                                strSelectionArgs, values);
                        if (bSucceed) {
                            nCount++;
                        }
                    }

                } while (cursor.moveToNext());
                // The flag goes into the separate "com.teltario.wellness.oobe" preference file,
                // not DB_MIGRATION_SP_KEY, and it is set even when some other rows failed.
                if(nCount != 0) {
                    // Activity goal info was inserted
                    SharedPreferences sharedPref = mContext.getSharedPreferences(
                            "com.teltario.wellness.oobe", Context.MODE_PRIVATE);
                    sharedPref = mContext.getSharedPreferences(
                            "com.teltario.wellness.oobe", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("db.default.activitygoal.inserted", true);
                    editor.commit();
                }
                // Success needs every row to be written. With 10 rows and 9 upserts the done flag
                // stays unset and the table is migrated again on the next run, where existing
                // dates are updated rather than duplicated.
                if (nCount == nCount2) {
                    bRet = true;
                } else {
                    bRet = false;
                }
                Log.i(TAG, "[upgradeStepGoalTable] insert: " + nCount);
            } else {
                bRet = true;
                Log.i(TAG, "[upgradeStepGoalTable], failed to moveToFirst");
            }
        } catch (Exception ex) {
            bRet = false;
            Log.e(TAG, ex.toString());
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return bRet;
    }

    /**
     * Migrates ecg rows into body_conditions_table as HeartRateInfo records, using the shared
     * paging and per-device batching. Version 2 uses the query without deviceId, and all of its
     * rows go to WELLNESS_VIRTUAL_DEVICE_ID.
     */
    private static boolean upgradeEcgTable(SQLiteDatabase db) {
        boolean bFinished = false;
        final int ID_MEASURE_TIME = 1;
        final int ID_MEASURE_VALUE = 2;
        final int ID_MEASURE_TYPE = 3;
        final int ID_DEVICE_ID = 5;
        int nDeviceId = 0;

        int nInsertCount = 0;
        // Kept across pages, as in upgradeCoachTable.
        int nWellnessDeviceId = INVALID_DEVICE_ID;
        int nCursorCount = 0;
        long index = readTableIndex(mContext, MIGRATION_ECG_RECORD_INDEX);
        if (index != INVALID_TABLE_INDEX) {
            Log.i(TAG, "[upgradeEcgTable], start upgrade..." );
        } else {
            Log.e(TAG, "[upgradeEcgTable], Not able to read index from preference.");
            return false;
        }
        int nMigrationDbVersion = getMigrationDbVersion(mContext);
        // mStrQueryEcg is static, so once it is switched it keeps the v2 query for later calls in
        // this process.
        if(nMigrationDbVersion == WELLNESS_MIGRATION_VERSION_2) {
            mStrQueryEcg = mStrQueryEcg_v2;
        }
        do {
            Cursor cursor = readDbRecords(db, mStrQueryEcg, null, index);
            // No HR info but still return true to keep wizard.
            if (cursor == null) {
                bFinished = true;
                Log.d(TAG, "[upgradeEcgTable] No HR data!");
                break;
            }

            try {
                if (cursor.moveToFirst()) {
                    nCursorCount = cursor.getCount();
                    if(nCursorCount < MAX_RECORDS_READ) {
                        // Fewer rows than one page means this is the last page
                        bFinished = true;
                    }
                    Log.d(TAG, "[upgradeEcgTable], HR count = "+ nCursorCount);
                    nInsertCount = 0;
                    ArrayList<HeartRateInfo> heartRateList = new ArrayList<>();
                    if(heartRateList != null) {
                        do {
                            if(nMigrationDbVersion <= WELLNESS_MIGRATION_VERSION_2) {
                                nDeviceId = WELLNESS_VIRTUAL_DEVICE_ID;
                            } else {
                                nDeviceId = cursor.getInt(ID_DEVICE_ID);
                                if(nDeviceId < 1) {
                                    // Records without a valid device go to the first device
                                    nDeviceId = 1;
                                }
                            }
                            // Measure type 2 becomes HeartRateInfo type 1; any other measure type
                            // becomes 3.
                            int nMeasureType = (int) cursor.getLong(ID_MEASURE_TYPE);
                            HeartRateInfo hr = new HeartRateInfo(cursor.getLong(ID_MEASURE_TIME),
                                    nMeasureType == 2 ? 1 : 3, (int) cursor.getLong(ID_MEASURE_VALUE));
                            if(hr == null) {
                                continue;
                            }

                            if(nWellnessDeviceId == INVALID_DEVICE_ID) {
                                nWellnessDeviceId = nDeviceId;
                            } else if(nDeviceId != nWellnessDeviceId) {
                                // Write to DB per device
                                int nCount2 = insertHeartRateRecords(db, heartRateList, nWellnessDeviceId);
                                nInsertCount += nCount2;
                                heartRateList = new ArrayList<>();
                                Log.d(TAG, "[upgradeEcgTable] device id 1: " + nWellnessDeviceId+ ", device id 2: "+ nDeviceId);
                                nWellnessDeviceId = nDeviceId;
                            }
                            heartRateList.add(hr);

                        } while (cursor.moveToNext());

                        // Write last bunch of data of last device to DB
                        nInsertCount += insertHeartRateRecords(db, heartRateList, nWellnessDeviceId);
                    } else {
                        bFinished = false;
                        throw new Exception("[upgradeEcgTable] failed to allocate array list.");
                    }
                } else {
                    bFinished = true;
                    throw new Exception("[upgradeEcgTable], failed to moveToFirst");
                }

            } catch (Exception ex) {
                Log.e(TAG, "[upgradeEcgTable]" + ex.toString());
            } finally {
                // The cursor is closed here whether or not the page succeeded.
                if (cursor != null) {
                    cursor.close();
                }
                Log.i(TAG, "[upgradeEcgTable] Cursor count: "+ nCursorCount + ", Inserted count: "+ nInsertCount);
            }

            index++;
            setTableIndex(mContext, MIGRATION_ECG_RECORD_INDEX, index);
        } while (!bFinished);

        Log.i(TAG, "[upgradeEcgTable], finished upgrade, "+ bFinished);
        return bFinished;
    }

    /**
     * Used for version 2 or lower sources once a real device is recorded. It rebuilds the device
     * list so that key 1 points at that device, reruns the ecg and activity migration for tables
     * whose done flag is false, and then deletes every body_conditions_table and exercise_table
     * row whose device_id is the virtual device's id. Rows written under the real device have a
     * different device_id and are kept.
     */
    private static void reinsertRecordsForVirtualDevice(Context context, SQLiteDatabase db) {
        int nMigrationVersion = getMigrationDbVersion(context);
        if(nMigrationVersion > WELLNESS_MIGRATION_VERSION_2) {
            Log.v(TAG, String.format("DB version: %d, no need to do this", nMigrationVersion));
            return;
        }

        ArrayList<DeviceInfo> dList = new ArrayList<DeviceInfo>();
        getWellnessDeviceList(db, dList);

        // On this path the list holds the single version 2 device built by getWellnessDeviceList.
        if(dList.size() > 0) {
            Log.v(TAG, "Re-do migration for Activity / HR records!");
            if (!isTableMigrationFinished(context, MIGRATION_ECG_TABLE_FINISHED)) {
                if(upgradeEcgTable(db)) {
                    setMigrationState(context, MIGRATION_ECG_TABLE_FINISHED, true);
                }
            }
            if (!isTableMigrationFinished(context, MIGRATION_STEPCOUNT_TABLE_FINISHED)) {
                if(upgradeActivityStateTable(db)) {
                    setMigrationState(context, MIGRATION_STEPCOUNT_TABLE_FINISHED, true);
                }
            }
        }

        // Computed from the same fixed name and address that getWellnessDeviceList uses for the
        // virtual device.
        long nVirtualDeviceId = DeviceManager.getDeviceId("ASUS ZenWatch", "00:00:00:00:00:00");
        int nCount = 0;
        String []strArgs = {String.valueOf(nVirtualDeviceId)};
        String strWhere = "device_id=?";
        // The deletes run after the reruns, so the virtual-device copies are removed only after
        // the records have been written again under the real device id. The delete counts are only
        // logged.
        nCount = db.delete("body_conditions_table", strWhere, strArgs);
        Log.i(TAG, "Delete HR records: " + nCount);

        strWhere = "device_id=?";
        nCount = db.delete("exercise_table", strWhere, strArgs);
        Log.i(TAG, "Delete activity records: " + nCount);
    }

    /**
     * Read records from DB
     * @param db
     * @param strQuery
     * @param strArgs, assign null if there is no need
     * @param index page index, or a negative value to read all records
     * @return
     */
    private static Cursor readDbRecords(SQLiteDatabase db, String strQuery, String[] strArgs, long index) {
        // Runs a raw query and returns its cursor, or null when the query throws; the caller must
        // close the returned cursor. A non-negative index appends "offset, count" to a query
        // ending in LIMIT, so index 3 gives LIMIT 1500, 500. A negative index runs the query
        // unchanged. Calling getCount for the log makes the query execute here, so SQL errors are
        // caught inside this try.
        Long timeStart = System.currentTimeMillis();
        String strSqlCommand = "";
        try {
            Cursor cursor;
            if(index >= 0) {
                strSqlCommand = strQuery + String.valueOf(MAX_RECORDS_READ * index) + ", " + String.valueOf(MAX_RECORDS_READ);
                cursor = db.rawQuery(strSqlCommand, strArgs);
                Log.d(TAG, String.format("[readDbRecords], count: %d, time: %d, index: %d",
                        cursor == null? 0 : cursor.getCount(), (System.currentTimeMillis()- timeStart), index));
            } else {
                strSqlCommand = strQuery;
                cursor = db.rawQuery(strSqlCommand, strArgs);
                Log.d(TAG, String.format("[readDbRecords], count: %d, time: %d",
                        cursor == null? 0 : cursor.getCount(), (System.currentTimeMillis()- timeStart)));
            }
            return cursor;
        } catch (Exception ex) {
            Log.e(TAG, "[readDbRecords]: "+ strSqlCommand + ", " + ex.toString());
            return null;
        }
    }

    /**
     * Looks up the DeviceInfo stored in mAllDeviceMap for a source device key and returns its id
     * narrowed to int. It returns 0 when the key is absent, and the insert helpers treat 0 as "do
     * not insert".
     */
    private static int getZenfitDeviceId(int nWellnessDeviceId) {
        int nZenFitDeviceId = 0x00;

        try {
            Log.d(TAG, "nWellnessDeviceId: " + nWellnessDeviceId);
            if (mAllDeviceMap != null && mAllDeviceMap.containsKey(nWellnessDeviceId)) {
                DeviceInfo deviceInfo = mAllDeviceMap.get(nWellnessDeviceId);
                nZenFitDeviceId = (int) deviceInfo.getDeviceId();
            } else {
                nZenFitDeviceId = 0x00;
                Log.e(TAG, "Not able to get device ID from list.");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Not able to get device ID for records.");
        }
        return nZenFitDeviceId;
    }

    /**
     * Runs strSqlQuery with strWhereArgs to see whether the row exists; if it does, the row is
     * updated with the same where clause and arguments, otherwise a new row is inserted. It
     * returns true when the update touched at least one row or the insert returned a row id. Any
     * exception, such as a constraint failure from insertOrThrow, gives false. The placeholders of
     * the query and of strWhere must match.
     */
    private static boolean insertOrUpdateDbRecord(SQLiteDatabase db, String strTableName,
                                                  String strSqlQuery,
                                                  String strWhere, String[] strWhereArgs,
                                                  ContentValues values) {
        boolean bRet = true;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(strSqlQuery, strWhereArgs);
            if ((cursor != null) && (cursor.getCount() > 0)) {
                // Update
                int nCount = db.update(strTableName, values, strWhere,
                        strWhereArgs);
                if (nCount > 0) {
                    bRet = true;
                } else {
                    bRet = false;
                }
                Log.d(TAG, String.format("[insertOrUpdateDbRecord] update %s, %d",
                        strTableName, nCount));
            } else {
                // Insert
                long len = db.insertOrThrow(strTableName, null, values);
                Log.d(TAG, String.format("[insertOrUpdateDbRecord] inserted: %s, %d", strTableName, len));
                if (len == -1) {
                    bRet = false;
                } else {
                    bRet = true;
                }
            }
        } catch (Exception ex) {
            bRet = false;
            Log.e(TAG, "[insertOrUpdateDbRecord]" + ex.toString());
        } finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return bRet;
    }

    /**
     * Inserts one device's step records into exercise_table inside a single transaction and
     * returns how many inserts succeeded. Records of the virtual device are tagged with record
     * source 4 and all others with 0. Nothing is inserted when the source device is not in
     * mAllDeviceMap.
     */
    private static int insertActivityRecords(SQLiteDatabase db, ArrayList<ActivityInfo> list, int nWellnessDeviceId) {
        int nRecordSrc = 0;
        int nInsertCount = 0;
        int nZenfitId = getZenfitDeviceId(nWellnessDeviceId);

        if(nZenfitId == 0x00) {
            // Invalid ID, do not insert to DB
            return 0;
        }
        long nVirtualDeviceId = DeviceManager.getDeviceId("ASUS ZenWatch", "00:00:00:00:00:00");
        if (nVirtualDeviceId == nZenfitId) {
            nRecordSrc = 4;
        }
        try {
            db.beginTransaction();
            for(ActivityInfo aInfo: list) {
                ContentValues cv = ExerciseTable.createActivityContentValues(nZenfitId, aInfo, nRecordSrc);
                long nCount = db.insertOrThrow("exercise_table", null, cv);
                if(nCount != -1) {
                    nInsertCount++;
                }
                // yieldIfContendedSafely may commit the rows written so far and reopen the
                // transaction so other threads can use the database. Rows committed this way stay
                // even if a later insert throws.
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
            Log.d(TAG, "[insertActivityRecords] Inserted step count records: "+ nInsertCount);

        } catch (Exception ex){
            Log.e(TAG, "[insertActivityRecords]" + ex.toString());
        } finally {
            db.endTransaction();
        }
        return nInsertCount;
    }

    /**
     * Uses the same transaction pattern as insertActivityRecords, for sleepinfo_table and without
     * a record-source tag.
     */
    private static int insertSleepRecords(SQLiteDatabase db, ArrayList<SleepInfo> list, int nWellnessDeviceId) {
        int nInsertCount = 0;
        int nZenfitId = getZenfitDeviceId(nWellnessDeviceId);

        if(nZenfitId == 0x00) {
            // Invalid ID, do not insert to DB
            return 0;
        }
        try {
            db.beginTransaction();
            for(SleepInfo sleep: list) {
                ContentValues cv =  SleepInfoTable.createSleepInfoContentValues(nZenfitId, sleep);
                long nCount = db.insertOrThrow("sleepinfo_table", null, cv);
                if(nCount != -1) {
                    nInsertCount++;
                }
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
            Log.d(TAG, "[insertSleepRecords] Inserted sleep records: "+ nInsertCount);

        } catch (Exception ex){
            Log.e(TAG, "[insertSleepRecords]" + ex.toString());
        } finally {
            db.endTransaction();
        }
        return nInsertCount;
    }

    /**
     * Inserts workouts into exercise_table and, for each workout inserted, the goal at the same
     * list position into workout_goal_table with that workout's start time and device id. A null
     * workout is passed over but still advances index, which keeps the two lists paired.
     */
    private static int insertWorkoutRecords(SQLiteDatabase db, ArrayList<WorkoutInfo> list,
                                            ArrayList<WorkoutGoalInfo> gList, int nWellnessDeviceId) {
        int nInsertCount = 0;
        int index = 0;
        int nZenfitId = getZenfitDeviceId(nWellnessDeviceId);

        if(nZenfitId == 0x00) {
            // Invalid ID, do not insert to DB
            return 0;
        }
        try {
            db.beginTransaction();
            for(WorkoutInfo workout: list) {
                if(workout != null) {
                    ContentValues cv = ExerciseTable.createWorkoutContentValues(nZenfitId, workout);
                    long nCount = db.insertOrThrow("exercise_table", null, cv);
                    if(nCount != -1) {
                        nInsertCount++;
                        // A goal is inserted only when its workout row was inserted and the paired
                        // entry is non-null; the goal's own insert is not counted in the result.
                        if(gList != null && gList.get(index) != null) {
                            WorkoutGoalInfo goal = gList.get(index);
                            ContentValues cv1 = WorkoutGoalTable.createContentValues(goal, workout.getDuration().getStartTime(), nZenfitId);
                            db.insertOrThrow("workout_goal_table", null, cv1);
                        }
                    }
                    db.yieldIfContendedSafely();
                }
                index++;
            }
            db.setTransactionSuccessful();
            Log.d(TAG, "[insertWorkoutRecords] Inserted workout records: "+ nInsertCount);

        } catch (Exception ex){
            Log.e(TAG, "[insertWorkoutRecords]" + ex.toString());
        } finally {
            db.endTransaction();
        }
        return nInsertCount;
    }

    /**
     * Uses the same pattern as insertActivityRecords, writing heart rate records into
     * body_conditions_table, including record source 4 for the virtual device.
     */
    private static int insertHeartRateRecords(SQLiteDatabase db, ArrayList<HeartRateInfo> list, int nWellnessDeviceId) {
        int nRecordSrc = 0;
        int nInsertCount = 0;

        int nZenfitId = getZenfitDeviceId(nWellnessDeviceId);
        if(nZenfitId == 0x00) {
            // Invalid ID, do not insert to DB
            return 0;
        }
        long nVirtualDeviceId = DeviceManager.getDeviceId("ASUS ZenWatch", "00:00:00:00:00:00");
        if (nVirtualDeviceId == nZenfitId) {
            nRecordSrc = 4;
        }
        try {
            db.beginTransaction();
            for(HeartRateInfo hr: list) {
                ContentValues cv = BodyConditionsTable.createHeartRateContentValues(nZenfitId, hr, nRecordSrc);
                long nCount = db.insertOrThrow("body_conditions_table", null, cv);
                if(nCount != -1) {
                    nInsertCount++;
                }
                db.yieldIfContendedSafely();
            }
            db.setTransactionSuccessful();
            Log.d(TAG, "[insertHeartRateRecords] Inserted heart rate records: "+ nInsertCount);

        } catch (Exception ex){
            Log.e(TAG, "[insertHeartRateRecords]" + ex.toString());
        } finally {
            db.endTransaction();
        }
        return nInsertCount;
    }

    /**
     * onMigrationFinished is called on the worker thread at the end of its run.
     */
    public interface MigrationObserver {
        void onProgressChanged(int percent);
        void onMigrationFinished();
    }

    /**
     * Adds the observer once; registering the same observer again does nothing. The list holds
     * strong references, so the observer stays reachable until it is unregistered.
     */
    public static void registerMigrationObserver(@NonNull MigrationObserver observer) {
        if (observer == null)
            return;
        synchronized (mMigrationObservers) {
            if (!mMigrationObservers.contains(observer)) {
                mMigrationObservers.add(observer);
            }
        }
    }

    /**
     * Removes the observer when present; an unknown observer is ignored.
     */
    public static void unregisterMigrationObserver(@NonNull MigrationObserver observer) {
        if (observer == null)
            return;
        synchronized (mMigrationObservers) {
            int nIndex = mMigrationObservers.indexOf(observer);
            if (nIndex != -1) {
                mMigrationObservers.remove(nIndex);
            }
        }
    }

    private static void notifyMigrationFinished() {
        synchronized (mMigrationObservers) {
            // Iterates from the last index down while holding the lock. Because the lock is
            // reentrant, an observer that unregisters itself from its callback on this thread does
            // not make the loop skip any other observer.
            for(int i = mMigrationObservers.size() - 1; i >= 0; --i)
                mMigrationObservers.get(i).onMigrationFinished();
        }
    }

    /**
     * For version 2 or lower sources, this records the real device and clears the ecg and
     * step-count done flags and page indexes so those tables migrate again from the first page. It
     * then starts a new migration on the helper's writable database unless one is running. For
     * later versions it does nothing.
     */
    public static void resetMigrationPreference(Context context, String StrDeviceName, String strBtAddr){
        int nMigrationDbVersion = getMigrationDbVersion(context);
        if(nMigrationDbVersion <= WELLNESS_MIGRATION_VERSION_2) {
            setMigrationState(context, DEVICE_TABLE_MIGRATION_V2, true);
            setConnectDevice4MigrationV2(context, StrDeviceName, strBtAddr);
            setMigrationState(context, WellnessMigration.MIGRATION_ECG_TABLE_FINISHED, false);
            setTableIndex(context, WellnessMigration.MIGRATION_ECG_RECORD_INDEX, TABLE_INDEX_FIRST_ROW);
            setMigrationState(context, WellnessMigration.MIGRATION_STEPCOUNT_TABLE_FINISHED, false);
            setTableIndex(context, WellnessMigration.MIGRATION_STEPCOUNT_RECORD_INDEX, TABLE_INDEX_FIRST_ROW);
            // If a migration is running, its worker sees the cleared flags in its final step and
            // migrates those tables again there.
            if(!isMigrationOngoing()) {
                ZenfitDatabaseHelper mZenfitDbHelper = ZenfitDatabaseHelper.getInstance(context);
                SQLiteDatabase db = mZenfitDbHelper.getWritableDatabase();
                WellnessMigration.upgradeWellnessToZenfit(db, context);
            }
        }
    }


    /**
     * Migrates the sleep, coach, ecg and step-count tables in that order, off the calling thread.
     * The context is held weakly, so if it is gone when run starts, the thread returns at once.
     * run is replaced entirely, so no Looper is set up and the thread ends when its steps finish.
     */
    private static class MigrationWorkerThread extends HandlerThread {
        private final WeakReference<Context> mContext;
        private final SQLiteDatabase mDb;
        ArrayList<DeviceInfo>  mDeviceList;

        public MigrationWorkerThread(Context context, SQLiteDatabase db,
                                     ArrayList<DeviceInfo> list, String name) {
            super(name);
            mContext = new WeakReference<>(context);
            mDb = db;
            mDeviceList = list;
        }

        /**
         * Each table runs only while its done flag is false, and the flag is set only on success.
         * For version 2 sources it then waits up to 30 seconds, polling once a second, for a real
         * device to be recorded; if one is, it migrates the ecg and step records again under that
         * device and deletes the virtual-device copies. Last, it clears the running flag and
         * notifies observers.
         */
        @Override
        public void run() {
            // Whether the device map below is built with the connected device rather than the
            // virtual one.
            boolean bV2DeviceReadyAtStart = isDeviceTableMigrationDoneForV2(mContext.get());
            // When upgradeDeviceTable was skipped, the list is empty, and this call also rebuilds
            // mAllDeviceMap, which every insert helper needs.
            if (mDeviceList != null && mDeviceList.size() == 0) {
                getWellnessDeviceList(mDb, mDeviceList);
            }
            // getPhysiologicalData must run before the coach and step tables, because their
            // calorie and distance formulas use the height and weight it sets.
            Context context = mContext.get();
            if (context == null) {
                return;
            }
            // Get profile info to calculate calories and distance from step count
            getPhysiologicalData(context);

            // 0. Sleep table
            if (!isTableMigrationFinished(context, MIGRATION_SLEEP_TABLE_FINISHED)) {
                if(upgradeSleepTable(mDb)) {
                    setMigrationState(context, MIGRATION_SLEEP_TABLE_FINISHED, true);
                }
            }

            // 1. Workout and goal table
            if (!isTableMigrationFinished(context, MIGRATION_COACH_TABLE_FINISHED)) {
                // Predefined workout goals are written before the coach rows, and only when they
                // are not already present.
                if(!DeviceExerciseRepository.isPredefinedGoalInserted(context)) {
                    ArrayList<WorkoutGoalInfo> workoutGoalInfoListForRun = new ArrayList<WorkoutGoalInfo>();
                    ArrayList<WorkoutGoalInfo> workoutGoalInfoListForCycling = new ArrayList<WorkoutGoalInfo>();
                    DeviceExerciseRepository.setPredefinedWorkoutGoalToDb(context,
                            workoutGoalInfoListForRun, workoutGoalInfoListForCycling);
                }

                if(upgradeCoachTable(mDb)) {
                    setMigrationState(context, MIGRATION_COACH_TABLE_FINISHED, true);
                }
            }
            // 2. Target Heart Rates and HR
            if (!isTableMigrationFinished(context, MIGRATION_ECG_TABLE_FINISHED)) {
                if (upgradeEcgTable(mDb)) {
                    setMigrationState(context, MIGRATION_ECG_TABLE_FINISHED, true);
                }
            }
            // 3. Calories and Step count
            if (!isTableMigrationFinished(context, MIGRATION_STEPCOUNT_TABLE_FINISHED)) {
                if(upgradeActivityStateTable(mDb)) {
                    setMigrationState(context, MIGRATION_STEPCOUNT_TABLE_FINISHED, true);
                }
            }

            // 4. Re-do migration for wellness V2 user if device table is finished
            if (getMigrationDbVersion(context) <= WELLNESS_MIGRATION_VERSION_2) {
                int nCount = 0;
                // nCount caps the wait at 30 one-second polls. An interrupted sleep is logged and
                // does not advance nCount.
                while (!isDeviceTableMigrationDoneForV2(context) && nCount < 30) {
                    try {
                        sleep(TimeUnitInMillis.secondsInMillis(1));
                        nCount++;
                    } catch (Exception ex) {
                        Log.e(TAG, "Wait for DeviceInfo Table is ready," + ex);
                    }
                }
                if(isDeviceTableMigrationDoneForV2(context)) {
                    Log.v(TAG, "DeviceInfo Table is ready. Migrate data again!");
                    // When the device was already recorded at start, this run's records used it,
                    // so the flags stay set and reinsertRecordsForVirtualDevice only deletes
                    // virtual-device rows.
                    if (!bV2DeviceReadyAtStart) {
                        // HR and step records of this run went to the virtual device, so they
                        // must be migrated again before the virtual device records are deleted.
                        setMigrationState(context, MIGRATION_ECG_TABLE_FINISHED, false);
                        setTableIndex(context, MIGRATION_ECG_RECORD_INDEX, TABLE_INDEX_FIRST_ROW);
                        setMigrationState(context, MIGRATION_STEPCOUNT_TABLE_FINISHED, false);
                        setTableIndex(context, MIGRATION_STEPCOUNT_RECORD_INDEX, TABLE_INDEX_FIRST_ROW);
                    }
                    reinsertRecordsForVirtualDevice(context, mDb);
                }
            }

            // Cleared before observers are notified, so an observer can start another migration
            // from its callback.
            mbIsMigrationOngoing = false;
            notifyMigrationFinished();
        }

        /**
         * Reads the current profile through the repository; when there is none, 170 cm and 60 kg
         * are used.
         */
        private void getPhysiologicalData(Context context) {
            ProfileRepository profileRepo = FitnessRepositories.getProfileRepository();
            // Get real time profile info to calculate calories
            Profile profile = profileRepo.getProfile(context);
            if (profile != null){
                mHeightCM = profile.getHeight();
                mWeightKg = profile.getWeight();
            } else {
                mHeightCM = 170;
                mWeightKg = 60;
            }
            Log.d(TAG, "HEIGHT: "+ mHeightCM + ", WEIGHT: "+ mWeightKg);
        }
    }

    /**
     * Stores "name,old,new" under a key built from the absolute hash of the device name, so two
     * names with the same hash share one key. A name hashing to Integer.MIN_VALUE keeps its minus
     * sign, since Math.abs cannot negate that value. A null name throws NullPointerException.
     */
    public static void setDeviceInfoWithBtaddrChanged(Context context, String strDeviceName, String strOldBtAddr, String strNewBtAddr){
        if(context == null) {
            return;
        }
        String strKey = DEVICE_BTADDR_CHANGED_PREFIX + String.valueOf(Math.abs(strDeviceName.hashCode()));
        SharedPreferences sharedPref = context.getSharedPreferences(
                WellnessMigration.DB_MIGRATION_SP_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(strKey, strDeviceName + "," + strOldBtAddr
                + "," + strNewBtAddr);
        editor.commit();
    }

    /**
     * Reads the entry written by setDeviceInfoWithBtaddrChanged for the same name. It returns an
     * empty string when no entry exists or the context is null.
     */
    public static String getDeviceInfoWithBtaddrChanged(Context context, String strDeviceName){
        if(context == null) {
            return "";
        }
        String strKey = DEVICE_BTADDR_CHANGED_PREFIX + String.valueOf(Math.abs(strDeviceName.hashCode()));
        SharedPreferences sharedPref = context.getSharedPreferences(
                WellnessMigration.DB_MIGRATION_SP_KEY, Context.MODE_PRIVATE);
        return sharedPref.getString(strKey, "");
    }
}
