/*
 * Maps SleepInfo records to and from the sleepinfo table behind the app's content provider, and
 * holds the table's schema, URIs, column names and projection indices. Local records are written
 * with flag 0 by insertSleepInfoRecord, and cloud records with flag 1 by insertSleepFromCloud.
 * Both skip any record whose device id and go-to-bed time are already stored, a check that
 * checkRecordExist hands to ZenfitDatabaseHelper. Reads go through querySleepInfoRecord, which
 * filters by end-time range and device, and querySleepNeedUpdate, which filters by start-time
 * range and upload flag; both project QUERY_COLUMNS and build a SleepInfo from each cursor row.
 * The insert, query and mark methods are static synchronized on the class, so their calls run one
 * at a time, including their use of the shared mStartTime field.
 */
package com.teltario.wellness.database;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.provider.ZenfitProvider;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.ArrayList;

public class SleepInfoTable {

    private static final String TAG = SleepInfoTable.class.getSimpleName();

    /**
     * SQL that creates the table if it is absent, with an autoincrement _id followed by eleven
     * data columns; the private index constants below follow this column order.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS sleepinfo_table ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
            + SleepInfoColumns.DATE + " LONG,"
            + SleepInfoColumns.START_TIME + " LONG,"
            + SleepInfoColumns.END_TIME + " LONG,"
            + SleepInfoColumns.ASLEEP_TIME + " LONG,"
            + SleepInfoColumns.AWAKE_TIME + " LONG,"
            + SleepInfoColumns.SLEEP_LOGS + " TEXT,"
            + SleepInfoColumns.DEEP_SLEEP + " LONG,"
            + SleepInfoColumns.LIGHT_SLEEP + " LONG,"
            + SleepInfoColumns.AWAKENING_TIMES + " INTEGER,"
            + SleepInfoColumns.DEVICE_ID + " TEXT,"
            + SleepInfoColumns.FLAG + " INTEGER);";

    /**
     * The content URI for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.wellness.provider/sleepinfo");

    public static final Uri CONTENT_URI_LAST = Uri.parse("content://com.teltario.wellness.provider/sleepinfo_last");

    /**
     * The need-upload query and the existence check use this URI, while inserts and range queries
     * go through CONTENT_URI.
     */
    public static final Uri CONTENT_URI_DETAIL = Uri.parse("content://com.teltario.wellness.provider/sleepinfo_detail");

    /**
     * Column-name constants shared by the schema, the projection and every selection string in
     * this class.
     */
    public interface SleepInfoColumns {

        /**
         * Column value as long
         * <P>
         * Type: INTEGER(Long)
         * </P>
         * <P>
         * Column Name: _id
         * </P>
         */
        public static final String _ID = "_id";

        /**
         * Column value as long
         * <P>
         * Type: INTEGER(Long)
         * </P>
         * <P>
         * Column Name: date
         * </P>
         */
        public static final String DATE = "date";

        /**
         * Column value as long
         * <P>
         * Type: INTEGER(Long)
         * </P>
         * <P>
         * Column Name: start_time
         * </P>
         */
        public static final String START_TIME = "start_time";

        /**
         * Column value as long
         * <P>
         * Type: INTEGER(Long)
         * </P>
         * <P>
         * Column Name: end_time
         * </P>
         */
        public static final String END_TIME = "end_time";

        /**
         * Column value as long
         * <P>
         * Type: INTEGER(Duration)
         * </P>
         * <P>
         * Column Name: asleep_time
         * </P>
         */
        public static final String ASLEEP_TIME = "asleep_time";

        /**
         * Column value as long
         * <P>
         * Type: INTEGER(Duration)
         * </P>
         * <P>
         * Column Name: awake_time
         * </P>
         */
        public static final String AWAKE_TIME = "awake_time";

        /**
         * Column value as string
         * <P>
         * Type: String
         * </P>
         * <P>
         * Column Name: sleep_logs
         * </P>
         */
        public static final String SLEEP_LOGS = "sleep_logs";

        /**
         * Column value as long
         * <P>
         * Type: INTEGER(Duration)
         * </P>
         * <P>
         * Column Name: deep_sleep
         * </P>
         */
        public static final String DEEP_SLEEP = "deep_sleep";

        /**
         * Column value as long
         * <P>
         * Type: INTEGER(Duration)
         * </P>
         * <P>
         * Column Name: light_sleep
         * </P>
         */
        public static final String LIGHT_SLEEP = "light_sleep";

        /**
         * Column value as integer
         * <P>
         * Type: INTEGER(Count)
         * </P>
         * <P>
         * Column Name: awakening_times
         * </P>
         */
        public static final String AWAKENING_TIMES = "awakening_times";

        /**
         * Column value as string
         * <P>
         * Type: STRING
         * </P>
         * <P>
         * Column Name: device_id
         * </P>
         */
        public static final String DEVICE_ID = "device_id";

        /**
         * Column value as integer
         * <P>
         * Type: INTEGER
         * </P>
         * <P>
         * Column Name: flag
         * </P>
         */
        public static final String FLAG = "flag";
    }

    /**
     * Timestamp shared by the insert and query methods, used only to log elapsed milliseconds;
     * class-level synchronization keeps one call from resetting it during another.
     */
    private static long mStartTime = 0L;

    /**
     * Projection for every query here; its order defines the public ID_* indices, with _id last at
     * position 8, and deep sleep, light sleep and awakening times are not read.
     */
    public static final String[] QUERY_COLUMNS = {
            // Column 0 ~ 8
            SleepInfoColumns.DATE,
            SleepInfoColumns.START_TIME,
            SleepInfoColumns.END_TIME,
            SleepInfoColumns.ASLEEP_TIME,
            SleepInfoColumns.AWAKE_TIME,
            SleepInfoColumns.SLEEP_LOGS,
            SleepInfoColumns.DEVICE_ID,
            SleepInfoColumns.FLAG,
            SleepInfoColumns._ID,
    };
    //Column Index
    private static final int DATE = 1;
    private static final int START_TIME = 2;
    private static final int END_TIME = 3;
    private static final int ASLEEP_TIME = 4;
    private static final int AWAKE_TIME = 5;
    private static final int SLEEP_LOGS = 6;
    private static final int DEEP_SLEEP = 7;
    private static final int LIGHT_SLEEP = 8;
    private static final int AWAKENING_TIMES = 9;
    private static final int DEVICE_ID = 10;
    private static final int FLAG = 11;
    private static final int _ID = 0;

    /**
     * Indices into a cursor built from QUERY_COLUMNS, e.g. ID_FLAG 7 selects flag, the eighth
     * projected column.
     */
    public static final int ID_DATE = 0;
    public static final int ID_START_TIME = 1;
    public static final int ID_END_TIME = 2;
    public static final int ID_ASLEEP_TIME = 3;
    public static final int ID_AWAKE_TIME = 4;
    public static final int ID_SLEEP_LOGS = 5;
    public static final int ID_DEVICE_ID = 6;
    public static final int ID_FLAG = 7;

    /**
     * Initial capacity for ContentValues, equal to the table's twelve columns including _id.
     */
    private static final int COLUMN_COUNT = 12;

    /**
     * Private so the class is used only through its static members.
     */
    private SleepInfoTable() {
    }

    /**
     * Local-record variant: fromCloud is false, so the stored flag is 0.
     */
    public static ContentValues createSleepInfoContentValues(long nDeviceId, SleepInfo info) {
        return createSleepInfoContentValues(nDeviceId, info, false);
    }

    public static ContentValues createSleepInfoContentValues(long nDeviceId, SleepInfo info, boolean fromCloud) {
        ContentValues values = new ContentValues(COLUMN_COUNT);
        // The date comes from the leave-bed time, not the go-to-bed time, so a night is filed
        // under the day it ends; deep sleep, light sleep and awakening times are not put and stay
        // unset on insert.
        values.put(SleepInfoColumns.DATE, WellnessUtils.formatTimeToDateString(info.getLeaveBedTime()));
        values.put(SleepInfoColumns.START_TIME, info.getGotoBedTime());
        values.put(SleepInfoColumns.END_TIME, info.getLeaveBedTime());
        values.put(SleepInfoColumns.ASLEEP_TIME, info.getAsleepTime());
        values.put(SleepInfoColumns.AWAKE_TIME, info.getAwakeTime());
        values.put(SleepInfoColumns.SLEEP_LOGS, info.getSleepLogs());
        values.put(SleepInfoColumns.DEVICE_ID, nDeviceId);
        // Bit 0 of flag marks a record as uploaded: a cloud record gets flag 1 and a local one
        // gets 0.
        int flag = 0;
        if (fromCloud) {
            // records coming from the cloud are already uploaded
            flag |= 1;
        }
        values.put(SleepInfoColumns.FLAG, flag);
        return values;
    }

    public static synchronized int insertSleepInfoRecord(ContentResolver contentResolver, long nDeviceId, ArrayList<SleepInfo> pInfoList) {
        int insertCount = 0;

        // A null resolver, a null list or an empty list inserts nothing and returns 0.
        if ((contentResolver == null) || (pInfoList == null) || (pInfoList.size() <= 0))
            return insertCount;

        ArrayList<SleepInfo> doInsertList = new ArrayList<SleepInfo>();
        mStartTime = System.currentTimeMillis();
        // Null entries are dropped, and an entry is kept only if no stored row has the same device
        // id and go-to-bed time. Existence is checked against stored rows only, so two entries in
        // this list with the same start time both pass.
        for (SleepInfo info : pInfoList) {
            if (info != null) {
                // markUpload is false, so checking a local record leaves the existing row's upload
                // state alone.
                if (!checkRecordExist(contentResolver, info.getGotoBedTime(), nDeviceId, false)) {
                    doInsertList.add(info);
                }
            }
        }
        Log.i(TAG, "check existing, time = " + (System.currentTimeMillis() - mStartTime));

        mStartTime = System.currentTimeMillis();
        // bulkInsert runs only when something is left to insert; the returned count is whatever
        // the provider reports.
        if (doInsertList.size() > 0) {
            ContentValues[] cvArray = new ContentValues[doInsertList.size()];
            for (int i = 0; i < doInsertList.size(); i++) {
                SleepInfo sleepInfo = doInsertList.get(i);
                cvArray[i] = SleepInfoTable.createSleepInfoContentValues(nDeviceId, sleepInfo);
            }
            insertCount = contentResolver.bulkInsert(SleepInfoTable.CONTENT_URI, cvArray);
        }
        Log.i(TAG, "bulkInsert sleep records, insertCount = " + insertCount + ", time consumed = "
                + (System.currentTimeMillis() - mStartTime));
        return insertCount;

    }

    public static synchronized boolean querySleepInfoRecord(ContentResolver contentResolver,
                                                            ArrayList<SleepInfo> sleepInfoList, DurationInfo duration, long device_id, boolean bIsQueryLastRecord) {
        boolean bRet = false;
        if (contentResolver == null) {
            return bRet;
        } else {
            String selection = "";
            String selectionArgs[] = null;
            // The last-record mode puts LIMIT 1 into the order clause, so the provider's SQL
            // returns just the row with the greatest end time.
            String strOrderBy = bIsQueryLastRecord ?
                    (SleepInfoTable.SleepInfoColumns.END_TIME + " DESC LIMIT 1")
                    : SleepInfoTable.SleepInfoColumns.END_TIME + " ASC";
            if (duration != null) {
                if (duration.isDurationWithinOneDay()) { // full-day duration
                    // A duration whose start equals its end is widened by
                    // adjustMilliSecondToEntireDay before the filter is built. This changes the
                    // caller's DurationInfo object as well.
                    if (duration.getStartTime() == duration.getEndTime()) {
                        Log.d(TAG, "Before: " + duration.toString());
                        duration.adjustMilliSecondToEntireDay();     //the same start/end time, so query full-day
                        Log.d(TAG, "After: " + duration.toString());
                    }
                }
                // Both range bounds are inclusive and compare END_TIME; values are written into
                // the string as quoted literals, which is why selectionArgs stays null.
                selection = SleepInfoColumns.END_TIME
                        + ">='" + duration.getStartTime() + "' AND "
                        + SleepInfoColumns.END_TIME
                        + "<='" + duration.getEndTime() + "'";
            }
            // A device_id of -1 means any device. For example, a duration from 1000 to 2000 with
            // device 5 gives end_time>='1000' AND end_time<='2000' AND device_id='5', while a null
            // duration with -1 leaves the selection empty and returns every row.
            if (device_id != -1) {
                selection += ((selection.isEmpty()) ? ("") : (" AND "));
                selection += SleepInfoColumns.DEVICE_ID + "='" + device_id + "'";
            }

            Log.d(TAG, "selection = " + selection);

            mStartTime = System.currentTimeMillis();
            Cursor cursor = contentResolver.query(SleepInfoTable.CONTENT_URI,
                    SleepInfoTable.QUERY_COLUMNS, selection, selectionArgs, strOrderBy);
            // A null cursor returns false and leaves the list unchanged.
            if (cursor == null) {
                return bRet;
            }

            Log.d(TAG, "cursor count = " + cursor.getCount() + ", time consumed = "
                    + (System.currentTimeMillis() - mStartTime));

            // Returns true only if at least one row was read. An empty result throws inside the
            // try, which is logged and turns into false, and the cursor is closed in every case.
            try {
                int count = 0;
                if (!cursor.moveToFirst()) {
                    throw new Exception("failed to moveToFirst");
                } else {
                    do {
                        // Rows are appended to the caller's list without clearing it first, in
                        // END_TIME order.
                        SleepInfo info = new SleepInfo(cursor);

                        sleepInfoList.add(info);
                        Log.d(TAG, "Query result " + (++count) + ":" + info.toString());
                    } while (cursor.moveToNext());

                    bRet = true;
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            } finally {
                cursor.close();
            }
            return bRet;
        }
    }

    /**
     * Returns the rows whose go-to-bed time lies in [fromMs, toMs] inclusive and whose flag
     * satisfies the provider's need-upload selection, newest first. It returns null, never an
     * empty list, when there is no resolver or no match.
     */
    public static synchronized ArrayList<SleepInfo> querySleepNeedUpdate(ContentResolver resolver,
                                                                         long fromMs, long toMs) {
        if (resolver == null) {
            return null;
        }
        String timeSelection = SleepInfoTable.SleepInfoColumns.START_TIME + ">=? AND "
                + SleepInfoTable.SleepInfoColumns.START_TIME + "<=?";
        // The flag condition comes from ZenfitProvider and is wrapped in parentheses, so any OR
        // inside it cannot escape the time range.
        String flagSelection = ZenfitProvider.getQuerySelection_NeedUpload(SleepInfoTable.SleepInfoColumns.FLAG);
        String selection = "(" + timeSelection + ") AND (" + flagSelection + ")";
        String[] selectionArgs = new String[]{
                String.valueOf(fromMs),
                String.valueOf(toMs)
        };
        String strOrderBy = SleepInfoTable.SleepInfoColumns.START_TIME + " DESC";
        ArrayList<SleepInfo> sList = new ArrayList<SleepInfo>();
        Cursor cursor = null;
        // The try has no catch: an exception from the query reaches the caller, and finally still
        // closes the cursor.
        try {
            cursor = resolver.query(SleepInfoTable.CONTENT_URI_DETAIL,
                    SleepInfoTable.QUERY_COLUMNS, selection,
                    selectionArgs, strOrderBy);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // _id is the last entry of QUERY_COLUMNS
                    long id = cursor.getLong(8);
                    // The id, flag, start and device values are read only for the log line; the
                    // SleepInfo itself is built from the whole row.
                    int flag = cursor.getInt(ID_FLAG);
                    long start = cursor.getLong(ID_START_TIME);
                    long deviceID = cursor.getLong(ID_DEVICE_ID);
                    Log.e(TAG, "need upload: id = " + id + ", flag = " + flag
                            + ", start = " + start + ", deviceID = " + deviceID);
                    SleepInfo item = new SleepInfo(cursor);
                    sList.add(item);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (sList.size() <= 0) {
            sList = null;
        }
        return sList;
    }


    /**
     * Stores cloud records that are not yet present, with flag 1, and returns the number of rows
     * bulkInsert reports; it returns 0 for a null resolver or list, or when every entry is
     * skipped.
     */
    @SuppressLint("DefaultLocale")
    public static synchronized int insertSleepFromCloud(ContentResolver resolver,
                                                        ArrayList<SleepInfo> sList) {
        if (resolver == null || sList == null) {
            return 0;
        }
        ArrayList<ContentValues> updateCVList = new ArrayList<>();
        for (SleepInfo sInfo : sList) {
            if (sInfo == null) {
                continue;
            }
            // The device id comes from each SleepInfo, not from a parameter, so entries whose id
            // fails DeviceInfo.isDeviceIdValid are dropped.
            long deviceId = sInfo.getDeviceId();
            // if deviceID invalid, don't record the data.
            if (!DeviceInfo.isDeviceIdValid(deviceId)) {
                continue;
            }
            long time = sInfo.getGotoBedTime();
            // markUpload is true here, the same argument markRecordHasUploaded passes, so a local
            // copy that already exists is handled as markRecordHasUploaded handles it instead of
            // being inserted again.
            boolean exist = checkRecordExist(resolver, time, deviceId, true);
            if (!exist) {
                // insert this record into sleep table
                ContentValues updateCV = createSleepInfoContentValues(deviceId, sInfo, true);
                Log.v(TAG, "[insetRecordFromCloud], insert: " + updateCV.toString());
                updateCVList.add(updateCV);
            }
        }
        int insertCount = 0;
        // ContentValues are gathered first and sent in a single bulkInsert; the log line compares
        // the number sent with the number the provider accepted.
        if (updateCVList.size() > 0) {
            insertCount = resolver.bulkInsert(SleepInfoTable.CONTENT_URI,
                    updateCVList.toArray(new ContentValues[updateCVList.size()]));
            Log.d(TAG, String.format("[insetRecordFromCloud], bulkInsert result (%d, %d)",
                    updateCVList.size(), insertCount));
        }
        return insertCount;
    }

    /**
     * A record is identified by device id plus go-to-bed time; e.g. device 7 with start 1000 is
     * logged as "7:1000" and matched with device_id=? AND start_time=? using bound arguments.
     */
    private static synchronized boolean checkRecordExist(ContentResolver resolver, long time,
                                                         long deviceId, boolean markUpload) {
        String recordStr = String.valueOf(deviceId) + ":" + String.valueOf(time);
        String selection = SleepInfoTable.SleepInfoColumns.DEVICE_ID + "=? AND "
                + SleepInfoTable.SleepInfoColumns.START_TIME + "=?";
        String[] keys = new String[]{
                String.valueOf(deviceId),
                String.valueOf(time)
        };
        // Lookup and optional upload marking are delegated to ZenfitDatabaseHelper on the detail
        // URI; the boolean it returns is passed back unchanged.
        boolean recordExist = ZenfitDatabaseHelper.checkRecordExisted(resolver,
                CONTENT_URI_DETAIL, selection, keys, markUpload);
        Log.d(TAG, "[checkRecordExist], record: " + recordStr + ", existed: " + recordExist);
        return recordExist;
    }

    /**
     * Calls checkRecordExist with markUpload true for the given device and go-to-bed time and
     * ignores whether the row existed.
     */
    public static synchronized void markRecordHasUploaded(ContentResolver resolver, long time,
                                                          long deviceId) {
        // reuse "checkRecordExist()" to simplify the logic.
        checkRecordExist(resolver, time, deviceId, true);
    }
}
