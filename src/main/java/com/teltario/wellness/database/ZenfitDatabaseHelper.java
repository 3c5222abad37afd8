/*
 * Creates and upgrades the SQLite database that holds exercise, sleep, body-condition, goal,
 * profile and device-info tables. It also offers static helpers that work on those tables through
 * a ContentResolver. getInstance hands out one shared helper, and both onCreate and onUpgrade end
 * in setupAllTables, whose CREATE TABLE IF NOT EXISTS statements make repeated runs harmless.
 * Older schemas gain a flag column in each data table, and the upload helpers set the bit with
 * value 2 in that column. updateRecordDeviceId rewrites the device_id column of the rows a content
 * URI matches.
 */
package com.teltario.wellness.database;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.teltario.wellness.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZenfitDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = ZenfitDatabaseHelper.class
            .getSimpleName();
    public static final String DATABASE_NAME = "asus_wellness.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file: a missing
     * version leads to onCreate, and a lower one leads to onUpgrade with the stored number as
     * oldVersion.
     */
    public static final int DATABASE_VERSION = 1203;

    public interface Tables {
        String EXERCISE_TABLE = "exercise_table";
        String SLEEP_INFO_TABLE = "sleepinfo_table";
        String BODY_CONDITIONS_TABLE = "body_conditions_table";
        String ACTIVITY_GOAL_TABLE = "activity_goal_table";
        String WORKOUT_GOAL_TABLE = "workout_goal_table";
        String PROFILE_TABLE = "profile_table";
        String DEVICE_INFO_TABLE = "deviceinfo_table";
    }

    /**
     * Shared by the schema statements and by updateRecordDeviceId's selection, so the column name
     * stays the same in both.
     */
    public static final String DEVICE_ID_FIELD_NAME = "device_id";

    /**
     * Built lazily by getInstance and guarded by the class lock that the synchronized static
     * method takes.
     */
    private static ZenfitDatabaseHelper mSingleton = null;
    /**
     * Passed to WellnessMigration during onUpgrade; only the four-argument constructor sets it,
     * and getInstance uses that constructor.
     */
    private Context mContext;

    public ZenfitDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public ZenfitDatabaseHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    /**
     * Synchronized, so concurrent first calls build a single helper. The application context is
     * stored rather than the caller's, so the singleton does not hold an Activity. Later calls
     * ignore their argument and return the same object.
     */
    public static synchronized ZenfitDatabaseHelper getInstance(Context context) {
        Log.d(TAG, "getInstance");
        if (mSingleton == null) {
            mSingleton = new ZenfitDatabaseHelper(
                    context.getApplicationContext(), DATABASE_NAME, null,
                    DATABASE_VERSION);
        }

        Log.d(TAG, "Leaving getInstance..."
                + ((mSingleton == null) ? "NULL" : mSingleton));
        return mSingleton;
    }

    /**
     * Called when the database file is new. It builds the current schema directly, so no upgrade
     * step runs on a fresh install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(TAG, "onCreate");
        setupAllTables(db);
    }

    /**
     * Steps fall through in order: each block moves oldVersion to the next number so that the
     * following block also runs. For example, from 1200 the three-table ALTER runs, then the
     * activity-goal ALTER, then the workout-goal ALTER. Versions 1103 to 1199 match no block and
     * only get the final setupAllTables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "onUpgrade, old version = " + oldVersion + ", newVersion = "
                + newVersion);

        // Databases at version 1102 or lower are migrated, then treated as current, because
        // setupAllTables has just made every table with its flag column; no ALTER step runs.
        if (oldVersion <= 1102) {
            // Old Wellness databases are migrated into the Zenfit schema.
            // Create all the tables first
            setupAllTables(db);
            // Records through WellnessMigration that a migration is needed and which version it
            // starts from, before the data move, which gets the same open database and context.
            WellnessMigration.setMigrationState(mContext,
                    "db_migration_needed", true);
            WellnessMigration.setMigrationDbVersion(mContext, oldVersion);
            WellnessMigration.upgradeWellnessToZenfit(db, mContext);
            oldVersion = DATABASE_VERSION;
        }

        // ADD COLUMN raises SQLiteException when flag is already present. Nothing here catches it,
        // unlike in setupAllTables, so each block runs only for its exact source version.
        if (oldVersion == 1200) {
            String sql = "ALTER TABLE " + Tables.EXERCISE_TABLE
                    + " ADD COLUMN flag INTEGER ";
            db.execSQL(sql);
            sql = "ALTER TABLE " + Tables.BODY_CONDITIONS_TABLE
                    + " ADD COLUMN flag INTEGER ";
            db.execSQL(sql);
            sql = "ALTER TABLE " + Tables.SLEEP_INFO_TABLE
                    + " ADD COLUMN flag INTEGER ";
            db.execSQL(sql);

            oldVersion = 1201;
        }

        if (oldVersion == 1201) {
            String sql = "ALTER TABLE " + Tables.ACTIVITY_GOAL_TABLE
                    + " ADD COLUMN flag INTEGER ";
            db.execSQL(sql);

            oldVersion = 1202;
        }

        if (oldVersion == 1202) {
            String sql = "ALTER TABLE " + Tables.WORKOUT_GOAL_TABLE
                    + " ADD COLUMN flag INTEGER ";
            db.execSQL(sql);
        }

        // Runs on every upgrade path to create any table the old schema lacked. IF NOT EXISTS
        // leaves existing tables and their rows as they are.
        setupAllTables(db);
    }

    /**
     * One try covers every statement, so a failing CREATE stops the tables after it from being
     * built. The error is only logged and never reaches the caller.
     */
    private void setupAllTables(SQLiteDatabase db) {
        try {
            // The exercise, sleep, body-condition, activity-goal and workout-goal tables end with
            // flag, the column the upload helpers read; the profile and device-info tables have no
            // flag column.
            String sql = "CREATE TABLE IF NOT EXISTS "
                    + Tables.EXERCISE_TABLE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT "
                    + ",exercise_type INTEGER"
                    + ",exercise_date TEXT "
                    + ",start_time LONG"
                    + ",end_time LONG"
                    + ",counts INTEGER"
                    + ",distances LONG"
                    + ",calories INTEGER"
                    + ",avg_heartrate INTEGER"
                    + ",latitude TEXT"
                    + ",longitude TEXT"
                    + ",goal_index_id INTEGER,"
                    + ZenfitDatabaseHelper.DEVICE_ID_FIELD_NAME + " TEXT"
                    + ",altitude TEXT" + ",accuracy TEXT" + ", flag INTEGER);";
            db.execSQL(sql);
            Log.i(TAG, "Exercise table was created.");

            sql = "CREATE TABLE IF NOT EXISTS "
                    + Tables.SLEEP_INFO_TABLE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT "
                    + ",date LONG"
                    + ",start_time LONG"
                    + ",end_time LONG"
                    + ",asleep_time LONG"
                    + ",awake_time LONG"
                    + ",sleep_logs TEXT"
                    + ",deep_sleep LONG"
                    + ",light_sleep LONG"
                    + ",awakening_times INTEGER," + DEVICE_ID_FIELD_NAME
                    + " TEXT" + ",flag INTEGER);";
            db.execSQL(sql);
            Log.i(TAG, "Sleep Info table was created.");

            sql = "CREATE TABLE IF NOT EXISTS "
                    + Tables.BODY_CONDITIONS_TABLE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT "
                    + ",type INTEGER"
                    + ",date LONG"
                    + ",time LONG"
                    + ",value1 INTEGER"
                    + ",value2 INTEGER," + DEVICE_ID_FIELD_NAME + " TEXT"
                    + ",flag INTEGER);";
            db.execSQL(sql);
            Log.i(TAG, "Body Conditions table was created.");

            sql = "CREATE TABLE IF NOT EXISTS "
                    + Tables.ACTIVITY_GOAL_TABLE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT "
                    + ",date LONG"
                    + ",goal_type INTEGER"
                    + ",goal_value LONG"
                    + ",flag INTEGER);";
            db.execSQL(sql);
            Log.i(TAG, "Activity Goal table was created.");

            sql = "CREATE TABLE IF NOT EXISTS "
                    + Tables.WORKOUT_GOAL_TABLE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT "
                    + ",time LONG" + ",goal_name TEXT"
                    + ",goal_type INTEGER" + ",goal_value INTEGER"
                    + ",subgoal_type INTEGER"
                    + ",subgoal_value INTEGER, " + DEVICE_ID_FIELD_NAME
                    + " TEXT" + ",flag INTEGER);";
            db.execSQL(sql);
            Log.i(TAG, "Workout Goal table was created.");

            sql = "CREATE TABLE IF NOT EXISTS "
                    + Tables.PROFILE_TABLE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT "
                    + ",user_id TEXT"
                    + ",account_name TEXT"
                    + ",account_type INTEGER" 
                    + ",token TEXT"
                    + ",user_name TEXT"
                    + ",photo_path TEXT"
                    + ",gender INTEGER"
                    + ",birthday LONG"
                    + ",height INTEGER"
                    + ",weight INTEGER"
                    + ",height_unit INTEGER"
                    + ",weight_unit INTEGER"
                    + ",distance_unit INTEGER"
                    + ",start_time LONG" 
                    + ",synced_time LONG);";
            db.execSQL(sql);
            Log.i(TAG, "Profile table table was created.");

            sql = "CREATE TABLE IF NOT EXISTS "
                    + Tables.DEVICE_INFO_TABLE
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT "
                    + ",device_id TEXT"
                    + ",device_name TEXT"
                    + ",device_bt_address TEXT"
                    + ",device_capability INTEGER"
                    + ",device_type INTEGER"
                    + ",last_connected_time LONG"
                    + ",last_step_sync_time LONG"
                    + ",last_hr_sync_time LONG"
                    + ",last_workout_sync_time LONG"
                    + ",last_sleep_sync_time LONG);";
            db.execSQL(sql);
            Log.i(TAG, "Device Info table was created.");
        } catch (SQLiteException e) {
            Log.e(TAG, "Failed to create tables: " + e.toString());
        }
    }

    /**
     * Returns true when the query finds at least one row matching the selection. If doMarkUpload
     * is set, each matched row whose two low flag bits are both clear is then marked. The URI must
     * expose _id and flag, because both are requested.
     */
    static boolean checkRecordExisted(ContentResolver contentResolver, Uri uri, String selection, String[] selectionArgs, boolean doMarkUpload) {
        boolean existed = false;
        
        // Rows are copied out so that the cursor is closed in the finally block before any update
        // runs.
        ArrayList<ContentValues> records = new ArrayList<ContentValues>();
        
        String queryCol[] = new String[] {
                "_id",
                "flag"
        };
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, queryCol, selection, selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ContentValues cv = new ContentValues();
                    cv.put("_id", cursor.getLong(0));
                    cv.put("flag", cursor.getInt(1));
                    records.add(cv);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        if (records.size() > 0) {
            existed = true;
        }
        
        // Runs even when nothing matched; the list overload then returns 0 at once, and its count
        // is not used here.
        if (doMarkUpload) {
            markRecordHasUploaded(contentResolver, uri, records);
        }
        
        return existed;
    }
    
    @SuppressLint("DefaultLocale")
    private static int markRecordHasUploaded(ContentResolver contentResolver, Uri uri, List<ContentValues> records) {
        if (contentResolver == null) {
            return 0;
        }
        
        if (records == null || records.size() == 0) {
            return 0;
        }
        
        int updateCount = 0;
        int skipCount = 0;

        // Groups record ids by the flag value they will be updated to
        HashMap<Integer, ArrayList<Long>> mapRecords = new HashMap<Integer, ArrayList<Long>>();
        for (ContentValues cv : records) {
            if (cv == null) {
                continue;
            }
            
            long _id = -1;
            if (cv.containsKey("_id")) {
                _id = cv.getAsLong("_id");
            }
            
            int readFlag = -1;
            if (cv.containsKey("flag")) {
                readFlag = cv.getAsInteger("flag");
            }
            
            if (_id <= 0 || readFlag < 0) {
                continue;
            }
            
            // Records with either of the two low flag bits set are left untouched
            if ((readFlag & 3) == 0) {
                // Sets the bit with value 2 and keeps the higher bits, so flag 4 becomes 6 and
                // flag 0 becomes 2. Flags 1, 2 and 3 go to the else branch.
                int updatedFlag = readFlag | 2;

                // Keyed by the new flag, so a row with flag 0 and a row with flag 8 go into
                // separate updates, to 2 and to 10.
                ArrayList<Long> listID = mapRecords.get(updatedFlag);
                if (listID != null) {
                    listID.add(_id);
                } else {
                    listID = new ArrayList<Long>();
                    listID.add(_id);
                    mapRecords.put(updatedFlag, listID);
                }
            } else {
                ++skipCount;
            }
        }
        
        for (Map.Entry<Integer, ArrayList<Long>> entry : mapRecords.entrySet()) {
            if (entry == null) {
                continue;
            }
            
            int newFlag = entry.getKey();
            ArrayList<Long> listID = entry.getValue();
            if (listID != null && listID.size() > 0) {
                ArrayList<String> listSelectionArgs = new ArrayList<String>();
                String selection = null;
                // Adds one placeholder per id: ids 5, 9 and 12 give "_id in (?,?,?)" with the
                // arguments "5", "9" and "12".
                for (long _id : listID) {
                    if (selection == null) {
                        selection = "_id in (?"; 
                    } else {
                        selection = selection + ",?";
                    }
                    
                    listSelectionArgs.add(String.valueOf(_id));
                }
                
                if (selection != null && listSelectionArgs.size() > 0) {
                    selection = selection + ")"; 

                    ContentValues cvNewValues = new ContentValues();
                    cvNewValues.put("flag", newFlag);
                    
                    updateCount += contentResolver.update(uri, cvNewValues, selection, listSelectionArgs.toArray(new String[listSelectionArgs.size()]));
                }
            }
        }
        
        Log.d(TAG, String.format("[markRecordHasUploaded], input, update, skip = (%d, %d, %d)", records.size(), updateCount, skipCount));
        // The sum counts rows whose flag now has a low bit set, whether this call set it or it was
        // set before.
        return updateCount + skipCount;
    }
    
    /**
     * Single-row form that takes a flag the caller has already read. Returns false for a null
     * resolver, a non-positive id, or an update that touches no row. Returns true without writing
     * when either low bit is already set, as for flag 1 or 6.
     */
    static boolean markRecordHasUploaded(ContentResolver contentResolver, Uri uri, long _id, int flag) {
        if (contentResolver == null) {
            return false;
        }
        
        if (_id <= 0) {
            return false;
        }
        
        if ((flag & 3) == 0) {
            int updatedFlag = flag | 2;
            ContentValues cv = new ContentValues();
            cv.put("flag", updatedFlag);
            
            String selectionWhere = "_id=?";
            String[] selectArgs = new String[] { String.valueOf(_id) };

            int successUpdateCount = contentResolver.update(uri, cv, selectionWhere, selectArgs);

            return successUpdateCount > 0;
        }
        
        return true;
    }
    
    /**
     * Moves every row on uri from one device id to another and returns the provider's count of
     * changed rows. Returns 0 when the resolver or uri is null. The old id is bound as its decimal
     * string in the device_id=? selection.
     */
    public static int updateRecordDeviceId(ContentResolver contentResolver, Uri uri, long oldDeviceId, long newDeviceId) {
        if (contentResolver == null) {
            Log.w(TAG, "[updateRecordDeviceId], ContentResolver is null");
            return 0;
        }
        
        if (uri == null) {
            Log.w(TAG, "[updateRecordDeviceId], uri is null");
            return 0;
        }

        ContentValues cvNewValues = new ContentValues();
        cvNewValues.put(DEVICE_ID_FIELD_NAME, newDeviceId);
        
        int updateCount = contentResolver.update(uri, cvNewValues, DEVICE_ID_FIELD_NAME + "=?", new String[] { String.valueOf(oldDeviceId) });
        Log.d(TAG, String.format("[updateRecordDeviceId], uri = %s, (old, new, count) = (%d, %d, %d)", uri.getLastPathSegment(), oldDeviceId, newDeviceId, updateCount));
        
        return updateCount;
    }
}
