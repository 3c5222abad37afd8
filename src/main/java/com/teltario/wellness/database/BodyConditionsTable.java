/*
 * Stores heart-rate readings in body_conditions_table, reached only through a ContentResolver at
 * CONTENT_URI_HR. Every row is built by createHeartRateContentValues, which fills both a
 * date-string column and a raw time column from the measure time and encodes the record source
 * into flag. Local writes go through insertHeartRateRecord, which updates by device and time and
 * bulk-inserts whatever matched nothing. Cloud imports go through insertHeartRateFromCloud, which
 * inserts only rows absent by device, time and type. Every method that uses the resolver is static
 * synchronized, so these calls run one at a time on the class lock and share the timer mStartTime.
 */
package com.teltario.wellness.database;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.provider.ZenfitProvider;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.ArrayList;

public class BodyConditionsTable {

    private static final String TAG = BodyConditionsTable.class.getSimpleName();

    /**
     * Column names of body_conditions_table; the Java name DATA_TYPE maps to the column named
     * type.
     */
    public interface BodyConditionsColumns {
        String _ID = "_id";
        String DATA_TYPE = "type";
        String DATE = "date";
        String TIME = "time";
        String VALUE1 = "value1";
        String VALUE2 = "value2";
        String DEVICE_ID = "device_id";
        String FLAG = "flag";
    }

    /**
     * Values for the type column; queryHeartRateInfoRecord filters on type < 3, which covers 0, 1
     * and 2.
     */
    public static final int TYPE_HEART_RATE = 0;
    public static final int TYPE_WEIGHT = 1;
    public static final int TYPE_5A_DAY = 2;

    /**
     * Cursor indexes into HR_QUERY_COLUMNS (six entries, matching HR_COLUMN_COUNT), not table
     * positions, since _id and value2 are not projected.
     */
    public static final int HR_ID_DATA_TYPE = 0;
    public static final int HR_ID_DATE = 1;
    public static final int HR_ID_TIME = 2;
    public static final int HR_ID_VALUE1 = 3;
    public static final int HR_ID_DEVICE_ID = 4;
    public static final int HR_ID_FLAG = 5;

    /**
     * Positions in the full eight-column table; COLUMN_COUNT sizes each ContentValues built below.
     */
    private static final int _ID = 0;
    private static final int DATA_TYPE = 1;
    private static final int DATE = 2;
    private static final int TIME = 3;
    private static final int VALUE1 = 4;
    private static final int VALUE2 = 5;
    private static final int DEVICE_ID = 6;
    private static final int FLAG = 7;
    private static final int COLUMN_COUNT = 8;

    public static final int HR_COLUMN_COUNT = 6;

    /**
     * time holds the raw measure time and is the column every selection and sort in this class
     * uses; date is written but never appears in a selection here.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS body_conditions_table " +
                                              "(_id INTEGER PRIMARY KEY AUTOINCREMENT " +
                                              ",type INTEGER" +
                                              ",date LONG" +
                                              ",time LONG" +
                                              ",value1 INTEGER" +
                                              ",value2 INTEGER" +
                                              ",device_id TEXT" +
                                              ",flag INTEGER" +
                                              ");";
    /**
     * Start stamp for the elapsed-time logs; every method that writes it is static synchronized,
     * so timings do not interleave.
     */
    private static long mStartTime = 0;

    /**
     * Every query, update and insert in this class targets this URI.
     */
    public static final Uri CONTENT_URI_HR = Uri.parse("content://com.teltario.wellness.provider/body_condition_hr");

    public static final String[] HR_QUERY_COLUMNS = new String[] {
            BodyConditionsColumns.DATA_TYPE,
            BodyConditionsColumns.DATE,
            BodyConditionsColumns.TIME,
            BodyConditionsColumns.VALUE1,
            BodyConditionsColumns.DEVICE_ID,
            BodyConditionsColumns.FLAG
    };

    private BodyConditionsTable() {
    }

    /**
     * Local overload: recordSrc 0 yields flag 0.
     */
    public static ContentValues createHeartRateContentValues(long deviceId, HeartRateInfo heartRateInfo) {
        return createHeartRateContentValues(deviceId, heartRateInfo, 0);
    }

    /**
     * recordSrc maps to flag: 1 gives 1, 4 gives 4, and any other value gives 0, so the two bits
     * never appear together in one row. value2 is always written as 0.
     */
    public static ContentValues createHeartRateContentValues(long deviceId,
                                                             HeartRateInfo heartRateInfo,
                                                             int recordSrc) {
        ContentValues values = new ContentValues(COLUMN_COUNT);
        values.put(BodyConditionsColumns.DATA_TYPE, heartRateInfo.getMeasureType());
        // date is derived from the same measure time as time, so both columns of a row describe
        // one instant.
        values.put(BodyConditionsColumns.DATE, WellnessUtils.formatTimeToDateString(heartRateInfo.getMeasureTime()));
        values.put(BodyConditionsColumns.TIME, heartRateInfo.getMeasureTime());
        values.put(BodyConditionsColumns.VALUE1, heartRateInfo.getBeat());
        values.put(BodyConditionsColumns.VALUE2, 0);
        values.put(BodyConditionsColumns.DEVICE_ID, deviceId);

        int flag = 0;
        if (recordSrc == 1) {
            flag |= 1;
        } else if (recordSrc == 4) {
            flag |= 4;
        }
        values.put(BodyConditionsColumns.FLAG, flag);

        return values;
    }

    /**
     * Upsert keyed by device_id and time: each reading is first applied as an update, and only
     * readings that matched no row are collected for one bulkInsert at the end. Type is not part
     * of the key, so an update overwrites a row of any type at that device and time, including its
     * type. Returns false only for a null resolver or a null or empty list, and otherwise true
     * once the calls return.
     */
    public static synchronized boolean insertHeartRateRecord(ContentResolver contentResolver,
                                                             long deviceId,
                                                             ArrayList<HeartRateInfo> heartRateInfoList) {
        boolean bRet = false;

        if ((contentResolver == null) || (heartRateInfoList == null) || (heartRateInfoList.size() <= 0)) {
            return bRet;
        }

        String selection;
        String[] selectionArgs;
        int count;
        int updateCount = 0;
        ArrayList<HeartRateInfo> doInsertList = new ArrayList<>();

        selection = BodyConditionsColumns.DEVICE_ID + "=? AND "
                  + BodyConditionsColumns.TIME + "=?";

        for (HeartRateInfo heartRateInfo : heartRateInfoList) {
            selectionArgs = new String[] {
                    String.valueOf(deviceId),
                    String.valueOf(heartRateInfo.getMeasureTime())
            };
            ContentValues cv = BodyConditionsTable.createHeartRateContentValues(deviceId, heartRateInfo);

            // cv comes from the local overload, so a matched row also has its flag rewritten to 0.
            count = contentResolver.update(CONTENT_URI_HR,
                    cv,
                    selection,
                    selectionArgs);

            if (count == 0) { // not updated, then insert
                doInsertList.add(heartRateInfo);
            } else { // updated, accumulate
                updateCount += count;
            }
        }

        int insertCount = 0;
        // The timer starts after the update loop, so the logged time covers only the bulk insert.
        mStartTime = System.currentTimeMillis();
        // Items are checked before any insert, so two readings in the list with the same device
        // and time that match no stored row are both inserted.
        if (doInsertList.size() > 0) {
            ContentValues[] cvArray = new ContentValues[doInsertList.size()];
            for (int i = 0; i < doInsertList.size(); ++i) {
                HeartRateInfo heartRateInfo = doInsertList.get(i);
                ContentValues values = BodyConditionsTable.createHeartRateContentValues(deviceId, heartRateInfo);
                cvArray[i] = values;
            }

            insertCount = contentResolver.bulkInsert(CONTENT_URI_HR, cvArray);
        }

        Log.i(TAG, "bulkInsert heart rate records, insertCount = " + insertCount + ", updateCount = " + updateCount
                 + ", time consumed = " + (System.currentTimeMillis() - mStartTime));
        bRet = true;

        return bRet;
    }

    /**
     * Appends rows to the caller's heartRateInfoList and returns true only when at least one row
     * was read; an empty cursor throws inside the try, is logged, and yields false. An
     * nRecentCount of -1 or a non-null duration sorts oldest first with no limit; otherwise the
     * newest nRecentCount rows come back newest first. A device_id of -1 means any device.
     */
    public static synchronized boolean queryHeartRateInfoRecord(ContentResolver contentResolver,
                                                         ArrayList<HeartRateInfo> heartRateInfoList,
                                                        DurationInfo duration,
                                                        long device_id,
                                                        int nRecentCount,
                                                        boolean bIsSummarizeData) {
        boolean bRet = false;

        if (contentResolver == null)
            return bRet;

        String strSelection = "";
        String strOrderBy;

        if ((nRecentCount == -1) || (duration != null)) {
            strOrderBy = BodyConditionsColumns.TIME + " ASC";
        } else {
            // Example: nRecentCount 5 with no duration gives "time DESC LIMIT 5 ", the five latest
            // readings.
            strOrderBy = BodyConditionsColumns.TIME + " DESC LIMIT " + nRecentCount + " ";
        }

        if (duration != null) {
            // A duration within one day whose start and end are equal goes through
            // adjustMilliSecondToEntireDay on the caller's object before its bounds are read.
            if (duration.isDurationWithinOneDay() && (duration.getStartTime() == duration.getEndTime())) {
                Log.v(TAG, "[queryHeartRateInfoRecord], original: " + duration.toString());
                duration.adjustMilliSecondToEntireDay();
            }
            strSelection = BodyConditionsColumns.TIME + " >= \'" + duration.getStartTime() + "\' AND "
                    + BodyConditionsColumns.TIME + " <= \'" + duration.getEndTime() + "\'";
        }

        // The type < 3 condition is added only when a result list was supplied. Example: duration
        // 1000 to 2000, a list, and device 7 give time >= '1000' AND time <= '2000' AND type < 3
        // AND device_id='7'.
        if (heartRateInfoList != null) {
            strSelection += (!strSelection.isEmpty() ? " AND " : "");
            strSelection += BodyConditionsColumns.DATA_TYPE + " < 3";
        }

        if (device_id != -1) {
            strSelection += (!strSelection.isEmpty() ? " AND " : "");
            strSelection += BodyConditionsColumns.DEVICE_ID + "=\'" + device_id + "\'";
        }

        Log.v(TAG, "[queryHeartRateInfoRecord]: " + (duration != null ? duration.toString() : null) + "selection = " + strSelection);

        mStartTime = System.currentTimeMillis();
        Cursor cursor =  ((nRecentCount == -1) || (duration != null))
                ? contentResolver.query(CONTENT_URI_HR, HR_QUERY_COLUMNS, strSelection, null, strOrderBy)
                : contentResolver.query(CONTENT_URI_HR, HR_QUERY_COLUMNS, strSelection, null, strOrderBy);
        if (cursor == null) {
            return bRet;
        }

        long timeConsumed = System.currentTimeMillis() - mStartTime;

        try {
            if (!cursor.moveToFirst()) {
                throw new Exception("failed to moveToFirst");
            }

            do {
                HeartRateInfo heartRateInfo = new HeartRateInfo(cursor);
                heartRateInfoList.add(heartRateInfo);
            } while (cursor.moveToNext());

            bRet = true;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            cursor.close();
        }

        Log.v(TAG, String.format("[queryHeartRateInfoRecord], bRet: %b, "
                + "time: %d, count: %d ",
                bRet,
                timeConsumed,
                (heartRateInfoList != null) ? heartRateInfoList.size() : 0));

        return bRet;
    }

    /**
     * Same shape as ActivityGoalTable.queryNeedUpdate, but filters on time and does not clamp
     * endTime. Returns rows in [beginTime, endTime] passing the need-upload flag selection, newest
     * first, or null when none match or resolver is null.
     */
    public static synchronized ArrayList<HeartRateInfo> queryHeartRateNeedUpdate(ContentResolver resolver,
                                                                                 long beginTime,
                                                                                 long endTime) {
        if (resolver == null)
            return null;

        String timeSelection = BodyConditionsColumns.TIME + ">=? AND " +
                BodyConditionsColumns.TIME + "<=?";
        String flagSelection = ZenfitProvider.getQuerySelection_NeedUpload(BodyConditionsColumns.FLAG);

        String selection = "(" + timeSelection + ") AND (" + flagSelection + ")";

        String[] selectionArgs = new String[] {
                String.valueOf(beginTime),
                String.valueOf(endTime)
        };

        String sortOrder = BodyConditionsColumns.TIME + " DESC";

        ArrayList<HeartRateInfo> list = new ArrayList<HeartRateInfo>();
        Cursor cursor = null;

        try {
            cursor = resolver.query(CONTENT_URI_HR,
                    HR_QUERY_COLUMNS,
                    selection,
                    selectionArgs,
                    sortOrder);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(new HeartRateInfo(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ((list.size() > 0)? list : null);
    }

    /**
     * Inserts cloud readings not already stored, keyed by device, time and type, each with flag 1.
     * Null entries and entries whose device id DeviceInfo.isDeviceIdValid rejects are skipped. All
     * existence checks run before the one bulkInsert, so duplicates within hrList that are absent
     * from the table are each inserted. Returns the bulkInsert count, or 0.
     */
    @SuppressLint("DefaultLocale")
    public static synchronized int insertHeartRateFromCloud(ContentResolver resolver,
                                                            ArrayList<HeartRateInfo> hrList) {
        int result = 0;

        if ((resolver == null) || (hrList == null))
            return result;

        ArrayList<ContentValues> updateCVList = new ArrayList<ContentValues>();
        for (HeartRateInfo hrInfo : hrList) {
            if (hrInfo == null) {
                continue;
            }

            long deviceId = hrInfo.getDeviceId();

            if (DeviceInfo.isDeviceIdValid(deviceId) == false)
                continue;

            long time = hrInfo.getMeasureTime();
            int type = hrInfo.getMeasureType();

            // Passes markUpload true, the same value markRecordHasUploaded passes.
            boolean recordExist = BodyConditionsTable.checkHeartRateRecordExist(resolver, time, deviceId, type, true);

            if (!recordExist) {
                ContentValues updateCV = createHeartRateContentValues(deviceId, hrInfo, 1);
                Log.v(TAG, "[insetRecordFromCloud], insert: " + updateCV.toString());
                updateCVList.add(updateCV);
            }
        }

        if (updateCVList.size() > 0) {
            ContentValues[] values = updateCVList.toArray(new ContentValues[updateCVList.size()]);
            result = resolver.bulkInsert(CONTENT_URI_HR, values);
            Log.d(TAG, String.format("[insetRecordFromCloud], bulkInsert result (%d, %d)",
                            updateCVList.size(), result));
        }

        return result;
    }

    /**
     * Unlike the key used by insertHeartRateRecord, this lookup includes type. recordStr, for
     * example "7:1000:0" for device 7, time 1000 and type 0, is used only in the log line.
     */
    public synchronized static boolean checkHeartRateRecordExist(ContentResolver resolver,
                                                                 long time,
                                                                 long deviceId,
                                                                 int type,
                                                                 boolean markUpload) {
        String recordStr = String.valueOf(deviceId) + ":"
                         + String.valueOf(time) + ":"
                         + String.valueOf(type);
        String selection = "device_id=? AND time=? AND type=?";
        String[] selectArgs = new String[] {
                String.valueOf(deviceId),
                String.valueOf(time),
                String.valueOf(type)
        };

        boolean recordExist = ZenfitDatabaseHelper.checkRecordExisted(resolver,
                CONTENT_URI_HR,
                selection,
                selectArgs,
                markUpload);

        Log.d(TAG, "[checkHeartRateRecordExist], record: " + recordStr + ", existed: " + recordExist);

        return recordExist;
    }

    /**
     * Runs the existence check with markUpload true and ignores whether the row was found.
     */
    public synchronized static void markRecordHasUploaded(ContentResolver resolver,
                                                          long time,
                                                          long deviceId,
                                                          int type) {
        checkHeartRateRecordExist(resolver, time, deviceId, type, true);
    }
}
