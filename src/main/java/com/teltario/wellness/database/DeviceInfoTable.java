/*
 * Stores and reads paired-device records through the app's content provider, and its writes and
 * lookups match rows on device_id rather than _id. Writes turn a DeviceInfo into ContentValues
 * with createContentValues. A single record is then updated, or inserted when no row matched,
 * while a list goes through one bulkInsert or one applyBatch of updates. Reads build DeviceInfo
 * objects from cursors projected with QUERY_COLUMNS, so the public ID_* positions must stay in
 * step with that array. The methods that call the resolver are all static synchronized, so they
 * share the class lock, which also guards the mStartTime timing field.
 */
package com.teltario.wellness.database;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.utils.Log;

import java.util.ArrayList;
import java.util.Collections;

public class DeviceInfoTable
{
    private static final String TAG = DeviceInfoTable.class.getSimpleName();

    /**
     * SQL that creates the table. _id is the only key and device_id has no UNIQUE constraint, so
     * avoiding duplicate rows per device depends on the update-first step in setDeviceInfo.
     * Columns declared LONG get NUMERIC affinity under SQLite's type-name rules, so whole-number
     * millisecond values are still stored as integers.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + "deviceinfo_table" + " (" + DeviceInfoColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT ," + DeviceInfoColumns.DEVICE_ID + " TEXT,"
            + DeviceInfoColumns.DEVICE_NAME + " TEXT," + DeviceInfoColumns.DEVICE_BT_ADDRESS + " TEXT," + DeviceInfoColumns.DEVICE_CAPABILITY + " INTEGER,"
            + DeviceInfoColumns.DEVICE_TYPE + " INTEGER," + DeviceInfoColumns.LAST_CONNECTED_TIME + " LONG," + DeviceInfoColumns.LAST_STEP_SYNC_TIME+ " LONG,"
            + DeviceInfoColumns.LAST_HR_SYNC_TIME + " LONG," + DeviceInfoColumns.LAST_WORKOUT_SYNC_TIME + " LONG," + DeviceInfoColumns.LAST_SLEEP_SYNC_TIME
            + " LONG" + ");";

    /**
     * Base URI for every provider call here; getUri(5) yields this URI with /5 appended.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + "com.teltario.wellness.provider" + "/device_info");

    /**
     * Initial capacity handed to ContentValues in createContentValues; it sizes the map and does
     * not limit it.
     */
    private static final int COLUMN_COUNT = 11;
    /**
     * Start time of the current query, used for the timing log line; it is written and read inside
     * a synchronized method, so concurrent queries cannot overwrite each other's value.
     */
    private static long mStartTime = 0;

    /**
     * Column names shared by the SQL, the projection, the selections and createContentValues.
     * Renaming one here changes all of those together, but an existing table keeps its old column,
     * because CREATE TABLE IF NOT EXISTS does not alter a table that is already there.
     */
    public interface DeviceInfoColumns
    {
        static final String _ID = "_id";
        static final String DEVICE_ID = "device_id";
        static final String DEVICE_NAME = "device_name";
        static final String DEVICE_BT_ADDRESS = "device_bt_address";
        static final String DEVICE_CAPABILITY = "device_capability";
        static final String DEVICE_TYPE = "device_type";
        static final String LAST_CONNECTED_TIME = "last_connected_time";
        static final String LAST_STEP_SYNC_TIME = "last_step_sync_time";
        static final String LAST_HR_SYNC_TIME = "last_hr_sync_time";
        static final String LAST_WORKOUT_SYNC_TIME = "last_workout_sync_time";
        static final String LAST_SLEEP_SYNC_TIME = "last_sleep_sync_time";
    }

    private static final int _ID = 0;
    private static final int DEVICE_ID = 1;
    private static final int DEVICE_NAME = 2;
    private static final int DEVICE_BT_ADDRESS = 3;
    private static final int DEVICE_CAPABILITY = 4;
    private static final int DEVICE_TYPE = 5;
    private static final int LAST_CONNECTED_TIME = 6;
    private static final int LAST_STEP_SYNC_TIME = 7;
    private static final int LAST_HR_SYNC_TIME = 8;
    private static final int LAST_WORKOUT_SYNC_TIME = 9;
    private static final int LAST_SLEEP_SYNC_TIME = 10;

    /**
     * Projection used for reads. It starts at device_id and leaves out _id, so cursors built from
     * it are indexed by the public ID_* constants below.
     */
    public static final String[] QUERY_COLUMNS = new String[] {
            DeviceInfoColumns.DEVICE_ID,
            DeviceInfoColumns.DEVICE_NAME,
            DeviceInfoColumns.DEVICE_BT_ADDRESS,
            DeviceInfoColumns.DEVICE_CAPABILITY,
            DeviceInfoColumns.DEVICE_TYPE,
            DeviceInfoColumns.LAST_CONNECTED_TIME,
            DeviceInfoColumns.LAST_STEP_SYNC_TIME,
            DeviceInfoColumns.LAST_HR_SYNC_TIME,
            DeviceInfoColumns.LAST_WORKOUT_SYNC_TIME,
            DeviceInfoColumns.LAST_SLEEP_SYNC_TIME
    };

    /**
     * Cursor positions for QUERY_COLUMNS: each value is the index of its column in that array, so
     * adding, removing or reordering an entry there means renumbering these.
     */
    public static final int ID_DEVICE_ID= 0;
    public static final int ID_DEVICE_NAME = 1;
    public static final int ID_DEVICE_BT_ADDR = 2;
    public static final int ID_DEVICE_CAPABILITY = 3;
    public static final int ID_DEVICE_TYPE = 4;
    public static final int ID_LAST_CONNECTED_TIME = 5;
    public static final int ID_LAST_STEP_SYNC_TIME = 6;
    public static final int ID_LAST_HR_SYNC_TIME = 7;
    public static final int ID_LAST_WORKOUT_SYNC_TIME = 8;
    public static final int ID_LAST_SLEEP_SYNC_TIME = 9;

    /**
     * Private so the class is used only through its static helpers.
     */
    private DeviceInfoTable()
    {}

    /**
     * Reads the trailing numeric path segment of a row URI, such as the one returned by insert.
     */
    public static long getId(Uri contentUri)
    {
        return ContentUris.parseId(contentUri);
    }

    public static Uri getUri(long id)
    {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    /**
     * Maps every DeviceInfo field except the row id into a fresh ContentValues. Because _id is
     * left out, inserts let SQLite assign it and updates never change it.
     */
    public static ContentValues createContentValues(DeviceInfo deviceInfo)
    {
        ContentValues values = new ContentValues(COLUMN_COUNT);
        values.put(DeviceInfoColumns.DEVICE_ID, deviceInfo.getDeviceId());
        values.put(DeviceInfoColumns.DEVICE_NAME, deviceInfo.getName());
        values.put(DeviceInfoColumns.DEVICE_BT_ADDRESS, deviceInfo.getBlueAddr());
        values.put(DeviceInfoColumns.DEVICE_CAPABILITY, deviceInfo.getCapability());
        values.put(DeviceInfoColumns.DEVICE_TYPE, deviceInfo.getDeviceType());
        values.put(DeviceInfoColumns.LAST_CONNECTED_TIME, deviceInfo.getLastConnectedTime());
        values.put(DeviceInfoColumns.LAST_STEP_SYNC_TIME, deviceInfo.getLastStepSyncTime());
        values.put(DeviceInfoColumns.LAST_HR_SYNC_TIME, deviceInfo.getLastHrSyncTime());
        values.put(DeviceInfoColumns.LAST_SLEEP_SYNC_TIME, deviceInfo.getLastSleepSyncTime());
        values.put(DeviceInfoColumns.LAST_WORKOUT_SYNC_TIME, deviceInfo.getLastWorkoutSyncTime());
        return values;
    }

    /**
     * Writes one record and reports success. Task 0 is an upsert: it updates rows whose device_id
     * matches and inserts only when none matched, so saving a device that is already stored
     * rewrites its row (count 1, returns true) instead of adding a second one. Task 2 only updates
     * and returns false when no row matched. Any other task, a null argument, or a record failing
     * isValidDeviceInfo returns false without touching the provider.
     */
    public synchronized static boolean setDeviceInfo(ContentResolver resolver, DeviceInfo deviceInfo, int task)
    {
        boolean bRet = false;
        if (deviceInfo != null && resolver != null && DeviceInfo.isValidDeviceInfo(deviceInfo))
        {
            ContentValues values = createContentValues(deviceInfo);
            if (task == 0) // insert
            {
                // First try update
                int nCount = resolver.update(CONTENT_URI, values, DeviceInfoColumns.DEVICE_ID + "=?",
                        new String[] {String.valueOf(deviceInfo.getDeviceId())});
                // Zero matched rows means the device is new, so it is inserted; a null URI from
                // insert leaves the result false.
                if (nCount == 0)
                {
                    Uri uri = resolver.insert(CONTENT_URI, values);
                    if (uri != null)
                    {
                        bRet = true;
                    }
                }
                else
                {
                    bRet = true;
                }
            }
            else if (task == 2) // update
            {
                int nCount = resolver.update(CONTENT_URI, values, DeviceInfoColumns.DEVICE_ID + "=?",
                        new String[] {String.valueOf(deviceInfo.getDeviceId())});
                if (nCount != 0)
                {
                    bRet = true;
                }
            }
            else
            {
                // Bulk insert is handled in another function
                Log.e(TAG, "Invalid task!");
            }
        }
        return bRet;
    }

    /**
     * Writes many records at once and returns how many rows were affected, or 0 for null
     * arguments, an empty list or an unknown task. Task 0 hands every record to bulkInsert without
     * the update-first step that setDeviceInfo uses. Task 2 builds one update per record, matched
     * on device_id, and runs them all in a single applyBatch call.
     */
    public static synchronized int batchSetDeviceInfo(ContentResolver resolver,
                                                      ArrayList<DeviceInfo> deviceInfoList, int task)
    {
        int nUpdated = 0;

        if (deviceInfoList != null && resolver != null)
        {
            // ArrayList.removeAll takes out every null element, in place, from the caller's list.
            deviceInfoList.removeAll(Collections.singleton(null));
            // After the nulls are stripped, an empty list returns 0 before any provider call.
            if (deviceInfoList.size() == 0)
            {
                return nUpdated;
            }

            if (task == 0) // insert
            {
                ContentValues[] valuesList = new ContentValues[deviceInfoList.size()];
                for (int i = 0; i < deviceInfoList.size(); i++)
                {
                    valuesList[i] = createContentValues(deviceInfoList.get(i));
                }
                // The return value of bulkInsert is taken as the count; records are not checked
                // with isValidDeviceInfo on this path.
                nUpdated = resolver.bulkInsert(CONTENT_URI, valuesList);
            }
            else if (task == 2) // update
            {
                ContentProviderResult[] cpResult = null;
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                ContentProviderOperation.Builder builder = null;
                for (DeviceInfo deviceInfo : deviceInfoList)
                {
                    // Uses the same device_id selection as the single-record update, so one record
                    // updates every row that shares its device_id.
                    builder = ContentProviderOperation.newUpdate(CONTENT_URI)
                            .withSelection(DeviceInfoColumns.DEVICE_ID + "=?",
                                    new String[] {String.valueOf(deviceInfo.getDeviceId())})
                            .withValues(createContentValues(deviceInfo));

                    operations.add(builder.build());
                }

                if (operations.size() > 0)
                {
                    // If applyBatch throws, the exception is only logged, cpResult stays null and
                    // the method returns 0.
                    try
                    {
                        cpResult = resolver.applyBatch("com.teltario.wellness.provider", operations);
                    }
                    catch (RemoteException | OperationApplicationException e)
                    {
                        Log.w(TAG, "[batchSetDeviceInfo], " + e.getMessage());
                        e.printStackTrace();
                    }
                }

                if (cpResult != null)
                {
                    // Sums the per-operation update counts. For example, three records where two
                    // match one row each and one matches none give 1 + 1 + 0 = 2. Null entries
                    // count as 0.
                    for (ContentProviderResult cp : cpResult)
                    {
                        nUpdated += (cp != null) ? cp.count : 0;
                    }
                }
            }
            else
            {
                Log.w(TAG, "[batchSetDeviceInfo], Invalid task!");
            }
        }

        return nUpdated;
    }

    /**
     * Appends every valid stored device to the caller's list, ordered by name ascending, without
     * clearing the list first, and returns true once the cursor has been walked. An empty table
     * makes moveToFirst fail, which is thrown and caught here, so the result is false and the list
     * is unchanged. A null cursor or a null argument also returns false.
     */
    public synchronized static boolean queryAllDeviceInfo(ContentResolver resolver,
                                                          ArrayList<DeviceInfo> deviceInfoList)
    {
        boolean bRet = false;
        if (resolver != null && deviceInfoList != null)
        {
            mStartTime = System.currentTimeMillis();
            Cursor c = resolver.query(CONTENT_URI, QUERY_COLUMNS, null, null, DeviceInfoColumns.DEVICE_NAME + " ASC");
            if (c == null)
            {
                return bRet;
            }

            Log.d(TAG, "cursor count = " + c.getCount() + ", time consumed = " + (System.currentTimeMillis() - mStartTime));
            int count = 0;
            try
            {
                if (!c.moveToFirst())
                {
                    throw new Exception("failed to moveToFirst");
                }

                do
                {
                    // DeviceInfo(Cursor) reads the current row; a row failing isValidDeviceInfo is
                    // skipped and the loop goes on to the next one.
                    DeviceInfo deviceInfo = new DeviceInfo(c);
                    if (DeviceInfo.isValidDeviceInfo(deviceInfo))
                    {
                        deviceInfoList.add(deviceInfo);
                        Log.d(TAG, "Query result " + (++count) + ":" + deviceInfo.toString());
                    }
                }
                while (c.moveToNext());
                bRet = true;
            }
            catch (Exception e)
            {
                Log.e(TAG, e.toString());
            }
            finally
            {
                // Runs on every path after the cursor was obtained, including the empty-table
                // exception.
                c.close();
            }
        }
        return bRet;
    }

    /**
     * Returns the first row whose device_id equals the given number written as text, or null when
     * no row matches or the resolver is null. Unlike queryAllDeviceInfo, the row is not checked
     * with isValidDeviceInfo.
     */
    public synchronized static DeviceInfo queryDeviceInfoByID(ContentResolver resolver, long id)
    {
        DeviceInfo deviceInfo = null;
        if (resolver != null)
        {
            Cursor cursor = null;
            String selection = DeviceInfoColumns.DEVICE_ID + "=?";
            String[] selectionArgs = new String[] {String.valueOf(id)};
            try
            {
                cursor = resolver.query(DeviceInfoTable.CONTENT_URI, DeviceInfoTable.QUERY_COLUMNS, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst())
                {
                    deviceInfo = new DeviceInfo(cursor);
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        return deviceInfo;
    }

    /**
     * Passes the caller's where clause and arguments straight to the provider, and returns true
     * only when at least one row was removed.
     */
    public synchronized static boolean deleteDeviceInfo(ContentResolver resolver, String where, String[] args)
    {
        boolean bRet = false;
        if (resolver != null)
        {
            int deleted = resolver.delete(DeviceInfoTable.CONTENT_URI, where, args);
            if (deleted != 0)
            {
                bRet = true;
            }
        }

        return bRet;
    }
}
