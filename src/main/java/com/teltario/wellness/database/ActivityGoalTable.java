/*
 * Maps daily activity goals to rows of activity_goal_table and reaches them only through a
 * ContentResolver at CONTENT_URI. Every write goes through createContentValues, which normalizes
 * the goal time to UTC midnight of its local calendar day. As a result, the date column holds one
 * value per day, and setActivityGoal's update can match on it. Cloud imports set the low bit of
 * flag and local writes leave flag 0; queryNeedUpdate and the existence check hand that column to
 * provider and helper code. Every method that uses the resolver is static synchronized, so these
 * calls run one at a time on the class lock and share the timer mStartTime.
 */
package com.teltario.wellness.database;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.provider.ZenfitProvider;
import com.teltario.wellness.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ActivityGoalTable {

    private static final String TAG = ActivityGoalTable.class.getSimpleName();

    /**
     * Column names of activity_goal_table; they must stay in step with CREATE_TABLE and
     * QUERY_COLUMNS.
     */
    public interface ActivityGoalColumns {
        String _ID = "_id";
        String DATE = "date";
        String GOAL_TYPE = "goal_type";
        String GOAL_VALUE = "goal_value";
        String FLAG = "flag";
    }

    /**
     * Cursor indexes into QUERY_COLUMNS, not table positions: date is 0 because _id is not
     * projected, so reordering QUERY_COLUMNS shifts every one of these.
     */
    public static final int ID_DATE = 0;
    public static final int ID_GOAL_TYPE = 1;
    public static final int ID_GOAL_VALUE = 2;
    public static final int ID_FLAG = 3;

    private static final int _ID = 0;
    private static final int DATE = 1;
    private static final int GOAL_TYPE = 2;
    private static final int GOAL_VALUE = 3;
    private static final int FLAG = 4;
    /**
     * Sizes the ContentValues built in createContentValues; it counts _id, which is never put, so
     * it is one more than the four values written.
     */
    private static final int COLUMN_COUNT = 5;

    /**
     * date and goal_value are declared LONG, which SQLite maps to INTEGER affinity.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS activity_goal_table " +
                                              "(_id INTEGER PRIMARY KEY AUTOINCREMENT " +
                                              ",date LONG" +
                                              ",goal_type INTEGER" +
                                              ",goal_value LONG" +
                                              ",flag INTEGER" +
                                              ");";
    /**
     * Start stamp for the elapsed-time logs, shared across calls; every method that writes it is
     * static synchronized, so one timing cannot overwrite another mid-measurement.
     */
    private static long mStartTime = 0;

    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.wellness.provider/activity_goal");

    /**
     * Projection for every query in this class; its order is what the ID_* indexes point into.
     */
    public static final String[] QUERY_COLUMNS = new String[] {
            ActivityGoalColumns.DATE,
            ActivityGoalColumns.GOAL_TYPE,
            ActivityGoalColumns.GOAL_VALUE,
            ActivityGoalColumns.FLAG
    };

    private ActivityGoalTable() {
    }

    /**
     * Reads year, month and day in the device's default time zone and rebuilds them as midnight
     * UTC. For example, a goal set late in the evening still maps to that local day's UTC
     * midnight, a multiple of 86,400,000 ms, so all goals of one local day share a single date
     * value.
     */
    public static long adjustActivityGoalTime(long nGoalTime) {
        Calendar date = Calendar.getInstance();
        Calendar new_date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        date.setTimeInMillis(nGoalTime);
        // clear() zeroes every field including milliseconds, which the six-argument set would
        // otherwise keep from the instant getInstance captured.
        new_date.clear();
        new_date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE), 0, 0, 0);

        return new_date.getTimeInMillis();
    }

    public static ContentValues createContentValues(ActivityGoalInfo activityGoalInfo) {
        return createContentValues(activityGoalInfo, false);
    }

    /**
     * fromCloud sets the low bit (value 1) of flag and every other bit stays 0: true gives flag 1,
     * false gives flag 0.
     */
    public static ContentValues createContentValues(ActivityGoalInfo activityGoalInfo, boolean fromCloud) {
        ContentValues values = new ContentValues(COLUMN_COUNT);
        values.put(ActivityGoalColumns.DATE, adjustActivityGoalTime(activityGoalInfo.getTime()));
        values.put(ActivityGoalColumns.GOAL_TYPE, activityGoalInfo.getType());
        values.put(ActivityGoalColumns.GOAL_VALUE, activityGoalInfo.getGoalValue());

        int flag = 0;
        if (fromCloud) {
            flag |= 1;
        }

        values.put(ActivityGoalColumns.FLAG, flag);

        return values;
    }

    /**
     * nTaskId selects the operation: 0 inserts a new row, 2 updates rows whose date equals the
     * normalized date of activityGoalInfo, and any other value logs an error and returns false.
     * Success means a non-null insert URI or at least one updated row; an update that matches
     * nothing returns false and does not fall back to an insert.
     */
    public static synchronized boolean setActivityGoal(ContentResolver contentResolver,
                                                       ActivityGoalInfo activityGoalInfo,
                                                       int nTaskId) {
        boolean bRet = false;

        if ((activityGoalInfo == null) || (contentResolver == null)) {
            return bRet;
        }

        ContentValues values = ActivityGoalTable.createContentValues(activityGoalInfo);

        if (nTaskId == 0) {
            Uri uri = contentResolver.insert(CONTENT_URI, values);
            if (uri != null) {
                bRet = true;
            }
        } else if (nTaskId == 2) {
            // values come from the local overload, so the update also rewrites flag to 0 on every
            // matched row.
            final int nCount = contentResolver.update(CONTENT_URI,
                                                values,
                                                ActivityGoalColumns.DATE + "=\'" + values.getAsLong(ActivityGoalColumns.DATE) + "\'",
                                                null);
            if (nCount != 0) {
                bRet = true;
            }
        } else {
            Log.e(TAG, "Invalid task!");
        }

        return bRet;
    }

    /**
     * Converts every item with the local overload (flag 0), in list order, and inserts them all in
     * one bulkInsert call. A null or empty list returns false; once bulkInsert returns, the result
     * is true whatever count it reports.
     */
    public static synchronized boolean insertActivityGoalList(ContentResolver contentResolver,
                                                       ArrayList<ActivityGoalInfo> activityGoalInfoList) {
        boolean bRet = false;

        if ((activityGoalInfoList == null) || (activityGoalInfoList.size() <= 0)) {
            return bRet;
        }

        Log.d(TAG, "activity goal info list, count = " + activityGoalInfoList.size());

        int i = 0;
        ContentValues[] aryContentValue = new ContentValues[activityGoalInfoList.size()];
        for (ActivityGoalInfo activityGoalInfo : activityGoalInfoList) {
            ContentValues values = ActivityGoalTable.createContentValues(activityGoalInfo);
            aryContentValue[i++] = values;
        }

        mStartTime = System.currentTimeMillis();
        int nCount = contentResolver.bulkInsert(CONTENT_URI, aryContentValue);

        Log.d(TAG, "bulkInsert activity goal records, count = " + nCount
                + ", time consumed = " + (System.currentTimeMillis() - mStartTime));
        bRet = true;

        return bRet;
    }

    /**
     * Appends matching rows to the caller's activityGoalList without clearing it first. A null
     * duration leaves the selection empty, so no date filter is added; otherwise both bounds are
     * inclusive. Returns true only when at least one row was read: an empty cursor makes
     * moveToFirst fail, the thrown exception is logged and caught, and false is returned.
     */
    public static synchronized boolean queryActivityGoal(ContentResolver contentResolver,
                                              ArrayList<ActivityGoalInfo> activityGoalList,
                                              DurationInfo duration,
                                              boolean bIsQueryLastRecord) {
        boolean bRet = false;

        if (contentResolver == null) {
            return bRet;
        }

        String strSelection = "";
        // As SQL, 1 orders by the first projected column, date; with bIsQueryLastRecord the LIMIT
        // keeps only the row with the latest date.
        String strOrderBy = bIsQueryLastRecord ? "1 DESC LIMIT 1" : "1 ASC";

        if (duration != null) {
            strSelection = ActivityGoalTable.ActivityGoalColumns.DATE + " >= \'" + duration.getStartTime() + "\' AND "
                         + ActivityGoalTable.ActivityGoalColumns.DATE + " <= \'" + duration.getEndTime() + "\'";
        }

        Log.d(TAG, String.format("[queryActivityGoal], selection: %s", strSelection));

        mStartTime = System.currentTimeMillis();
        Cursor cursor = contentResolver.query(CONTENT_URI, QUERY_COLUMNS, strSelection, null, strOrderBy);
        if (cursor == null) {
            return bRet;
        }

        long timeConsumed = System.currentTimeMillis() - mStartTime;
        Log.d(TAG, "[queryActivityGoal] count = " + cursor.getCount() + ", time consumed = " + timeConsumed);

        try {
            if (!cursor.moveToFirst()) {
                throw new Exception("failed to moveToFirst");
            }

            do {
            ActivityGoalInfo activityGoalInfo = new ActivityGoalInfo(cursor);
                activityGoalList.add(activityGoalInfo);
            } while (cursor.moveToNext());

            bRet = true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            cursor.close();
        }

        Log.v(TAG, String.format("[queryActivityGoal], bRet: %b, count: %d, time: %d",
                bRet,
                (activityGoalList != null) ? activityGoalList.size(): 0,
                timeConsumed));
        return bRet;
    }

    /**
     * Returns goal rows with date in [beginTime, endTime] whose flag passes the provider's
     * need-upload selection, newest first; it returns null for a null resolver.
     */
    public static synchronized ArrayList<ActivityGoalInfo> queryNeedUpdate(ContentResolver resolver,
                                                                         long beginTime,
                                                                         long endTime) {
        if (resolver == null)
            return null;

        // Clamp end time to just before today's start (UTC); it must stay after the begin time.
        final long maxEndTime = (System.currentTimeMillis() / 86400000L)
                                    * 86400000L
                                    - 1;

        // Example: with currentTimeMillis 172,800,500, maxEndTime is 2 × 86,400,000 − 1 =
        // 172,799,999. The beginTime check runs only when clamping happened; an unclamped endTime
        // is used as given.
        if (endTime > maxEndTime) {
            endTime = maxEndTime;
            if (endTime <= beginTime) {
                return null;
            }
        }

        String timeSelection = ActivityGoalColumns.DATE + ">=? AND " +
                               ActivityGoalColumns.DATE + "<=?";
        // The same provider helper builds the flag condition for the heart-rate query in
        // BodyConditionsTable; the parentheses keep any OR inside it from escaping the AND.
        String flagSelection = ZenfitProvider.getQuerySelection_NeedUpload(ActivityGoalColumns.FLAG);

        String selection = "(" + timeSelection + ") AND (" + flagSelection + ")";

        String[] selectionArgs = new String[] {
                String.valueOf(beginTime),
                String.valueOf(endTime)
        };

        String sortOrder = ActivityGoalColumns.DATE + " DESC";

        ArrayList<ActivityGoalInfo> list = new ArrayList<ActivityGoalInfo>();
        Cursor cursor = null;

        try {
            cursor = resolver.query(CONTENT_URI,
                    QUERY_COLUMNS,
                    selection,
                    selectionArgs,
                    sortOrder);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(new ActivityGoalInfo(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // An empty result collapses to null, so callers must null-check rather than test
        // isEmpty().
        return ((list.size() > 0)? list : null);
    }

    /**
     * Inserts cloud goals whose date is not yet stored, each with the low flag bit set, and skips
     * null items. Every item is checked before the single bulkInsert, so two absent items with the
     * same time are both inserted. Returns the bulkInsert count, or 0 when resolver or infoList is
     * null or nothing is new.
     */
    @SuppressLint("DefaultLocale")
    public static synchronized int insertActivityGoalFromCloud(ContentResolver resolver,
                                                               ArrayList<ActivityGoalInfo> infoList) {
        int result = 0;

        if ((resolver == null) || (infoList == null))
            return result;

        ArrayList<ContentValues> updateCVList = new ArrayList<ContentValues>();

        for (ActivityGoalInfo info : infoList) {
            if (info == null) {
                continue;
            }

            long time = info.getTime();

            // Passes markUpload true, the same value markRecordHasUploaded passes.
            boolean exist = checkRecordExist(resolver, time, true);
            if (!exist) {
                ContentValues updateCV = createContentValues(info, true);
                Log.v(TAG, "[insertActivityGoalFromCloud], insert: " + updateCV.toString());
                updateCVList.add(updateCV);
            }
        }

        if (updateCVList.size() > 0) {
            ContentValues[] values = updateCVList.toArray(new ContentValues[updateCVList.size()]);
            result = resolver.bulkInsert(CONTENT_URI, values);
            Log.d(TAG, String.format("[insertActivityGoalFromCloud], bulkInsert result (%d, %d)",
                            updateCVList.size(), result));
        }

        return result;
    }

    /**
     * Matches on the date column alone through a bound argument; recordStr only feeds the log
     * line.
     */
    private synchronized static boolean checkRecordExist(ContentResolver resolver,
                                                         long time,
                                                         boolean markUpload) {
        String recordStr = String.valueOf(time);
        String selection = "date=?";
        String[] selectArgs = new String[] {
                String.valueOf(time),
        };

        boolean recordExist = ZenfitDatabaseHelper.checkRecordExisted(resolver,
                CONTENT_URI,
                selection,
                selectArgs,
                markUpload);

        Log.d(TAG, "[checkRecordExist], record: " + recordStr + ", existed: " + recordExist);

        return recordExist;
    }

    /**
     * Runs the existence check with markUpload true and discards whether the record was found.
     */
    public synchronized static void markRecordHasUploaded(ContentResolver resolver, long time) {
        checkRecordExist(resolver, time, true);
    }
}
