/*
 * Serves the app's SQLite tables through a ContentProvider. A shared UriMatcher maps each URI path
 * to a code, and query, insert, bulkInsert, update and delete each turn that code into a table
 * name. Every operation uses the database of the singleton helper obtained in onCreate. Writes
 * notify the ContentResolver, so cursors registered in query learn that their data changed. In
 * insert, update and delete an unknown URI raises an IllegalArgumentException that is caught and
 * logged, so callers get 0 or null rather than an exception; bulkInsert just logs and returns 0.
 */
package com.teltario.wellness.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.teltario.wellness.database.ActivityGoalTable;
import com.teltario.wellness.database.DeviceInfoTable;
import com.teltario.wellness.database.ExerciseTable;
import com.teltario.wellness.database.ProfileTable;
import com.teltario.wellness.database.WorkoutGoalTable;
import com.teltario.wellness.database.ZenfitDatabaseHelper;
import com.teltario.wellness.utils.Log;

public class ZenfitProvider extends ContentProvider {
    /**
     * Must equal the authority the provider is registered under in the manifest. Every path in the
     * static block is added under it.
     */
    public static final String AUTHORITY = "com.teltario.wellness.provider";
    private static final String TAG = ZenfitProvider.class.getSimpleName();
    /**
     * Static and filled once by the static block. URIs not added there match NO_MATCH (-1) and
     * reach the default branches.
     */
    private static final UriMatcher mURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Set in onCreate. Every operation below takes its database from this helper.
     */
    private ZenfitDatabaseHelper mZenfitDbHelper = null;

    private static final int PROFILE = 100;
    private static final int PROFILE_ID = 101;

    private static final int EXERCISE = 200;
    private static final int EXERCISE_DAY = 201;
    private static final int EXERCISE_WITH_GOAL = 202;

    private static final int SLEEPINFO = 300;
    private static final int SLEEPINFO_LAST = 301;
    private static final int SLEEPINFO_DETAIL = 302;

    private static final int BODY_CONDITION = 400;
    private static final int BODY_CONDITION_HR = 401;

    private static final int ACTIVITY_GOAL = 500;

    private static final int WORKOUT_GOAL = 600;

    private static final int DEVICE_INFO = 700;
    private static final int DEVICE_INFO_ID = 701;

    static {
        // Each path matches only that exact segment. "#" matches a single numeric segment, so
        // device_info/42 gives DEVICE_INFO_ID while device_info gives DEVICE_INFO.
        mURIMatcher.addURI(AUTHORITY, "profile", PROFILE);

        mURIMatcher.addURI(AUTHORITY, "exercise", EXERCISE);
        mURIMatcher.addURI(AUTHORITY, "exercise_day", EXERCISE_DAY);
        mURIMatcher.addURI(AUTHORITY, "exercise_with_goal", EXERCISE_WITH_GOAL);

        mURIMatcher.addURI(AUTHORITY, "sleepinfo", SLEEPINFO);
        mURIMatcher.addURI(AUTHORITY, "sleepinfo_last", SLEEPINFO_LAST);
        mURIMatcher.addURI(AUTHORITY, "sleepinfo_detail", SLEEPINFO_DETAIL);

        mURIMatcher.addURI(AUTHORITY, "body_condition_hr", BODY_CONDITION_HR);

        mURIMatcher.addURI(AUTHORITY, "activity_goal", ACTIVITY_GOAL);

        mURIMatcher.addURI(AUTHORITY, "workout_goal", WORKOUT_GOAL);

        mURIMatcher.addURI(AUTHORITY, "device_info", DEVICE_INFO);
        mURIMatcher.addURI(AUTHORITY, "device_info/#", DEVICE_INFO_ID);
    }

    /**
     * These are distinct powers of two, so one integer column can hold any mix of them. Together
     * they form the mask 7.
     */
    public final static int FLAG_BIT_FROM_CLOUD = 1;
    public final static int FLAG_BIT_ALREADY_UPDATED = 1 << 1; // 2
    public final static int FLAG_BIT_BY_VIRTUAL_DEVICE = 1 << 2; // 4

    /**
     * Builds a SQL condition that is true for rows with none of the three flag bits set, treating
     * NULL as 0. For column "flag" it returns IFNULL(flag,0)&7=0. SQLite binds & more tightly than
     * =, so rows with flag 0, NULL or 8 match, while 5 (1|4) does not.
     */
    public static String getQuerySelection_NeedUpload(String column) {
        return "IFNULL(" + column + ",0)&" + (FLAG_BIT_FROM_CLOUD | FLAG_BIT_ALREADY_UPDATED | FLAG_BIT_BY_VIRTUAL_DEVICE) + "=0";
    }

	/**
	 * Getting a readable database here opens it when the provider starts instead of on the first
	 * request. Returning true reports the provider as loaded.
	 */
	@Override
	public boolean onCreate() {
		Log.i(TAG, "onCreate");
		mZenfitDbHelper = ZenfitDatabaseHelper.getInstance(getContext());
		mZenfitDbHelper.getReadableDatabase();

		return true;
	}

	/**
	 * The URI picks the table, and for some paths a GROUP BY and HAVING. projection, selection,
	 * selectionArgs and sortOrder pass straight to SQLiteQueryBuilder.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String groupBy = null;
        String having = null;

        try {
            int uri_type = mURIMatcher.match(uri);
            switch (uri_type) {
                case PROFILE_ID:
                    queryBuilder.setTables("profile_table");
                    queryBuilder.appendWhere("_id=");
                    queryBuilder.appendWhere(uri.getLastPathSegment());
                    break;
                case PROFILE:
                    queryBuilder.setTables("profile_table");
                    break;
                case EXERCISE:
                    queryBuilder.setTables("exercise_table");
                    break;
                case EXERCISE_DAY:
                    // Gives one result row per exercise_date. Aggregates in the caller's
                    // projection, such as a SUM, are computed per day.
                    groupBy = "exercise_date";
                    queryBuilder.setTables("exercise_table");
                    break;
                case EXERCISE_WITH_GOAL:
                    // The left outer join keeps every exercise row. Rows whose start_time equals a
                    // goal's time get that goal's columns; the rest get NULLs. The string resolves
                    // to exercise_table LEFT OUTER JOIN workout_goal_table ON
                    // (exercise_table.start_time = workout_goal_table.time).
                    queryBuilder.setTables(String.format("%s LEFT OUTER JOIN %s ON (%s.%s = %s.%s)",
                                "exercise_table", "workout_goal_table",
                                "exercise_table", "start_time",
                                "workout_goal_table", "time"));
                    break;
                // The last and detail paths read the same table without grouping, so the caller's
                // selection and sort order decide which rows come back. Only the plain sleepinfo
                // path groups by date.
                case SLEEPINFO_LAST:
                case SLEEPINFO_DETAIL:
                case SLEEPINFO:
                    if (uri_type == SLEEPINFO) {
                        groupBy = "date";
                        having = "MAX (end_time-start_time)"; // select the row which has maximum value after prefer by "GROUP BY date" method.
                    }
                    queryBuilder.setTables("sleepinfo_table");
                    break;
                case BODY_CONDITION_HR:
                    queryBuilder.setTables("body_conditions_table");
                    break;
                case ACTIVITY_GOAL:
                    queryBuilder.setTables("activity_goal_table");
                    break;
                case WORKOUT_GOAL:
                    queryBuilder.setTables("workout_goal_table");
                    break;
                case DEVICE_INFO:
                case DEVICE_INFO_ID:
                    queryBuilder.setTables("deviceinfo_table");
                    break;
                default:
                    throw new IllegalArgumentException("Cannot query with URI: " + uri);
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, e.toString());
        }

		SQLiteDatabase db = mZenfitDbHelper.getReadableDatabase();

		// Query our table(s)
		Cursor retCursor = queryBuilder.query(db, projection, selection, selectionArgs, groupBy, having, sortOrder);
		// A returned cursor is tied to the request URI, so a later notifyChange that covers that
		// URI tells its observers to reload.
		if (retCursor == null) {
			Log.e(TAG, "query failed");
		} else {
			// Listen for changes
			retCursor.setNotificationUri(getContext().getContentResolver(), uri);
		}

		return retCursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

    /**
     * The URI only selects the table. selection and selectionArgs alone decide which rows change,
     * and a null selection updates every row of that table. PROFILE_ID shares the profile branch,
     * and DEVICE_INFO_ID shares the device branch.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mZenfitDbHelper.getWritableDatabase();

        int count = 0;
        try {
            int uri_type = mURIMatcher.match(uri);
            switch (uri_type) {
                case PROFILE_ID:
                case PROFILE:
                    count = db.update("profile_table", values, selection, selectionArgs);
                    Log.d(TAG, "updated profile done, count = " + count);
                    break;
                case EXERCISE:
                    count = db.update("exercise_table", values, selection, selectionArgs);
                    Log.d(TAG, "updated exercise table done, count = " + count);
                    break;
                case SLEEPINFO:
                case SLEEPINFO_DETAIL:
                    count = db.update("sleepinfo_table", values, selection, selectionArgs);
                    Log.d(TAG, "updated sleep info table done, count = " + count);
                    break;
                case BODY_CONDITION_HR:
                    count = db.update("body_conditions_table", values, selection, selectionArgs);
                    Log.d(TAG, "updated hr info table done, count = " + count);
                    break;
                case ACTIVITY_GOAL:
                    count = db.update("activity_goal_table", values, selection, selectionArgs);
                    Log.d(TAG, "updated activity goal done, count = " + count);
                    break;
                case WORKOUT_GOAL:
                    count = db.update("workout_goal_table", values, selection, selectionArgs);
                    Log.d(TAG, "updated workout goal done, count = " + count);
                    break;
                case DEVICE_INFO:
                case DEVICE_INFO_ID:
                    count = db.update("deviceinfo_table", values, selection, selectionArgs);
                    Log.d(TAG, "updated device info done, count = " + count);
                    break;
                default:
                    throw new IllegalArgumentException("Cannot update with URI: " + uri);
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Not a valid Uri. " + e);
        }

        // Observers are notified only when at least one row changed, so an update that matches
        // nothing sends no change.
        if (count > 0) {
            uri.getLastPathSegment();
            ContentResolver resolver = getContext().getContentResolver();
            resolver.notifyChange(uri, null);
        }
        return count;
    }

	/**
	 * Inserts one row into the table the URI names and returns that table's CONTENT_URI with the
	 * new id appended; for example, row 12 of the exercise table gives
	 * ExerciseTable.CONTENT_URI/12. Only the profile, exercise, activity goal, workout goal and
	 * device info paths are accepted.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		SQLiteDatabase db = mZenfitDbHelper.getWritableDatabase();

		long rowId = -1;
        Uri rowUri = null;
        try {
            int uri_type = mURIMatcher.match(uri);
            switch (uri_type) {
                case PROFILE:
                    rowId = db.insert("profile_table", null, initialValues);
                    rowUri = ContentUris.withAppendedId(ProfileTable.CONTENT_URI, rowId);
                    break;
                case EXERCISE:
                    rowId = db.insert("exercise_table", null, initialValues);
                    rowUri = ContentUris.withAppendedId(ExerciseTable.CONTENT_URI, rowId);
                    break;
                case ACTIVITY_GOAL:
                    rowId = db.insert("activity_goal_table", null, initialValues);
                    rowUri = ContentUris.withAppendedId(ActivityGoalTable.CONTENT_URI, rowId);
                    break;
                case WORKOUT_GOAL:
                    rowId = db.insert("workout_goal_table", null, initialValues);
                    rowUri = ContentUris.withAppendedId(WorkoutGoalTable.CONTENT_URI, rowId);
                    break;
                case DEVICE_INFO:
                    rowId = db.insert("deviceinfo_table", null, initialValues);
                    rowUri = ContentUris.withAppendedId(DeviceInfoTable.CONTENT_URI, rowId);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Not a valid Uri. " + e);
        }

		// SQLiteDatabase.insert returns -1 on failure, and an unmatched URI leaves rowId at -1. In
		// both cases the method returns null and notifies nothing.
		if (rowId != -1) {
            ContentResolver resolver = getContext().getContentResolver();
            // Observers are notified on the new row's URI, not on the request URI.
            resolver.notifyChange(rowUri, null);
		} else {
			rowUri = null;
		}

        return rowUri;
	}

    /**
     * Inserts every value in one transaction and returns the number of rows added. Profile URIs
     * and unmatched URIs only log and return 0, without starting a transaction.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        int numInserted = 0;
        long nRowId = 0;
        SQLiteDatabase db = mZenfitDbHelper.getWritableDatabase();

        int uri_type = mURIMatcher.match(uri);
        Log.v(TAG, "bulkInsert..., match = " + uri_type);

        switch (uri_type) {
            case BODY_CONDITION_HR:
            case EXERCISE:
            case SLEEPINFO:
            case SLEEPINFO_DETAIL:
            case ACTIVITY_GOAL:
            case WORKOUT_GOAL:
            case DEVICE_INFO:
                try {
                    db.beginTransaction();
                    // An empty array still commits an empty transaction and notifies observers,
                    // and returns 0.
                    for (ContentValues cv : valuesArray) {
                        if (uri_type == EXERCISE) {
                            // insertOrThrow throws SQLException instead of returning -1. A bad row
                            // therefore leaves the loop, skips setTransactionSuccessful, and the
                            // finally block rolls back the open transaction before the exception
                            // reaches the caller.
                            nRowId = db.insertOrThrow("exercise_table", null, cv);
                        } else if (uri_type == SLEEPINFO || uri_type == SLEEPINFO_DETAIL) {
                            nRowId = db.insertOrThrow("sleepinfo_table", null, cv);
                        } else if (uri_type == BODY_CONDITION_HR) {
                            nRowId = db.insertOrThrow("body_conditions_table", null, cv);
                        } else if (uri_type == ACTIVITY_GOAL) {
                            nRowId = db.insertOrThrow("activity_goal_table", null, cv);
                        } else if (uri_type == WORKOUT_GOAL) {
                            nRowId = db.insertOrThrow("workout_goal_table", null, cv);
                        } else if (uri_type == DEVICE_INFO) {
                            nRowId = db.insertOrThrow("deviceinfo_table", null, cv);
                        }

                        // Lets other threads use the database during a long batch. It commits the
                        // rows so far and starts a new transaction, so a later failure rolls back
                        // only the rows inserted after the last yield.
                        db.yieldIfContendedSafely();
                        // insertOrThrow never returns -1, so every finished iteration counts; for
                        // example, an array of 3 values returns 3.
                        if (nRowId != -1) {
                            numInserted ++;
                        }
                    }
                    // Reached only after every row went in. Because the notification sits inside
                    // the try, a failed batch sends no change.
                    db.setTransactionSuccessful();
                    Context context = getContext();
                    ContentResolver resolver = context.getContentResolver();
                    resolver.notifyChange(uri, null);
                } finally {
                    // Ends the transaction whether or not it was marked successful. Without the
                    // mark, the rows not yet committed are rolled back.
                    db.endTransaction();
                }
                break;
            default:
                Log.d(TAG, "Not a valid Uri. Do nothing!");
                break;
        }

        return numInserted;
    }

	/**
	 * Deletes from the table the URI names, using selection to choose rows; a null selection
	 * deletes every row of that table. PROFILE_ID shares the profile branch.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Delete records from the database
		SQLiteDatabase db = mZenfitDbHelper.getWritableDatabase();

		int count = 0;
        try {
            int uri_type = mURIMatcher.match(uri);
            switch (uri_type) {
                case PROFILE_ID:
                case PROFILE:
                    count = db.delete("profile_table", selection, selectionArgs);
                    Log.d(TAG, "delete profile done, count = " + count);
                    break;
                case EXERCISE:
                    count = db.delete("exercise_table", selection, selectionArgs);
                    Log.d(TAG, "delete EXERCISE done, count = " + count);
                    break;
                case SLEEPINFO:
                case SLEEPINFO_DETAIL:
                    count = db.delete("sleepinfo_table", selection, selectionArgs);
                    Log.d(TAG, "delete SLEEPINFO done, count = " + count);
                    break;
                case BODY_CONDITION_HR:
                    count = db.delete("body_conditions_table", selection, selectionArgs);
                    Log.d(TAG, "delete BODY_CONDITION_HR done, count = " + count);
                    break;
                case ACTIVITY_GOAL:
                    count = db.delete("activity_goal_table", selection, selectionArgs);
                    Log.d(TAG, "delete ACTIVITY_GOAL_TABLE done, count = " + count);
                    break;
                case WORKOUT_GOAL:
                    count = db.delete("workout_goal_table", selection, selectionArgs);
                    Log.d(TAG, "delete WORKOUT_GOAL done, count = " + count);
                    break;
                case DEVICE_INFO:
                    count = db.delete("deviceinfo_table", selection, selectionArgs);
                    Log.d(TAG, "delete DEVICE done, count = " + count);
                    break;
                default:
                    throw new IllegalArgumentException("Cannot delete with URI: " + uri);
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Not a valid Uri: " + e);
        }

        // Observers are notified on the request URI whatever the count, including 0 and unmatched
        // URIs.
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        resolver.notifyChange(uri, null);

		return count;
	}

    public static final int DB_TASK_INSERT_ID = 0;
    public static final int DB_TASK_DELETE_ID = 1;
    public static final int DB_TASK_UPDATE_ID = 2;
    public static final int DB_TASK_QUERY_ID = 3;
    public static final int DB_TASK_QUERY_LAST_ID = 4;
}
