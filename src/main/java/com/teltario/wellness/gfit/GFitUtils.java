/*
 * Static helpers around the Google Fit API and the app's content provider. getCustomDataType reads
 * custom data types from Fit, creates them when the read reports them missing, and caches them in
 * a static map. The three goal and heart-rate DataSource builders return null until that cache
 * holds their type, so getCustomDataType must run first with a connected client. Other helpers
 * build per-device data sources, convert DeviceInfo to and from a semicolon-separated string,
 * clear or delete provider rows by flag bits, list missing runtime permissions, floor timestamps
 * to 10-minute or daily boundaries, and cache the GMSChecker result.
 */
package com.teltario.wellness.gfit;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.database.ActivityGoalTable;
import com.teltario.wellness.database.BodyConditionsTable;
import com.teltario.wellness.database.ExerciseTable;
import com.teltario.wellness.database.SleepInfoTable;
import com.teltario.wellness.utils.GMSChecker;
import com.teltario.wellness.utils.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Device;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataTypeCreateRequest;
import com.google.android.gms.fitness.result.DataTypeResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class GFitUtils {
    public static final String PACKAGE_NAME = "com.teltario.wellness";

    /**
     * Names of the three custom data types; isDatatypeStrAvailable accepts only these, and each is
     * a key of mDataTypeInstanceMap.
     */
    public static final String DATA_TYPE_ASUS_HEART_RATE = PACKAGE_NAME + ".heart_rate";
    public static final String DATA_TYPE_ASUS_ACTIVITY_GOAL = PACKAGE_NAME + ".activity_goal";
    public static final String DATA_TYPE_ASUS_WORKOUT_GOAL = PACKAGE_NAME + ".workout_goal";

    /**
     * Field names used by createCustomDataType when it defines the custom types.
     */
    public static final String FIELD_INT_HEART_RATE_TYPE = "heart_rate_type";
    public static final String FIELD_INT_GOAL_TYPE = "goal_type";
    public static final String FIELD_INT_GOAL_VALUE = "goal_value";
    public static final String FIELD_INT_SUB_GOAL_TYPE = "sub_goal_type";
    public static final String FIELD_INT_SUB_GOAL_VALUE = "sub_goal_value";
    public static final String FIELD_STRING_DEVICE_INFO = "device_info";

    private static final String TAG = GFitUtils.class.getSimpleName();

    public static final String STR_EXERCISE_7MINUTES = "7MINUTES";

    public enum StreamType {
        STREAM_STEP,
        STREAM_WORKOUT,
        STREAM_SLEEP,
        HEART_RATE,
        ACTIVITY_GOAL,
        WORKOUT_GOAL
    }

    /**
     * BODY_SENSORS is requested only from API level 20 (KITKAT_WATCH), where that permission
     * exists.
     */
    public static String[] mNeededPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ?
            new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BODY_SENSORS } :
            new String[] {Manifest.permission.ACCESS_FINE_LOCATION };

    /**
     * Returns the permissions still missing, or null when all are granted; below API 23 (M) it
     * always returns null, since permissions there are granted at install.
     */
    public static String[] checkNotGrantedPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> list = new ArrayList<>();
            if (mNeededPermission != null && mNeededPermission.length > 0) {
                for(String p : mNeededPermission) {
                    if (p != null) {
                        int ret = context.checkCallingOrSelfPermission(p);
                        Log.d(TAG, "[checkNotGrantedPermission], " + p + ", check result = " + ret);
                        if (ret != PackageManager.PERMISSION_GRANTED) {
                            list.add(p);
                        }
                    }
                }
            }
            if (list.size() > 0) {
                return list.toArray(new String[list.size()]);
            }
        }
        return null;
    }

    /**
     * Helper method, creates DataSource objects for the given DataTypes
     *
     * @param types {@link DataType}s
     * @param streamName Stream name for the DataSources
     * @return {@link DataSource}s
     */
    public static DataSource[] genDataSources(DataType[] types, DeviceInfo deviceInfo, StreamType streamName) {
        // One source per type, in the same order; an empty types array gives an empty result.
        DataSource[] datasource = new DataSource[types.length];

        for(int i = 0; i < types.length; i++) {
            datasource[i] = genDataSource(types[i], deviceInfo, streamName);
        }
        return datasource;
    }

    public static DataSource genDataSource(DataType type, DeviceInfo deviceInfo, StreamType streamName) {
        // The stream name joins the device id and the enum name, e.g. device id 42 with
        // STREAM_STEP gives "42:STREAM_STEP", so each device gets its own stream for each kind of
        // data.
        return new DataSource.Builder()
            .setAppPackageName(PACKAGE_NAME)
            .setStreamName(deviceInfo.getDeviceId()+":"+streamName.name())
            .setType(DataSource.TYPE_RAW)
            .setDataType(type).build();
    }

    /**
     * Produces id;name;capability;address, writing an empty or null name or address as the literal
     * null, e.g. id 7, no name, capability 3 and no address give "7;null;3;null";
     * parseStringToDeviceInfo reverses it.
     */
    public static String parseDeviceInfoToString(DeviceInfo device) {
        String name = device.getName();
        name = TextUtils.isEmpty(name) ? "null" : name;
        String blueAddr = device.getBlueAddr();
        blueAddr = TextUtils.isEmpty(blueAddr) ? "null" : blueAddr;
        String ret = device.getDeviceId() + ";" + name + ";" + device.getCapability() + ";" + blueAddr;
        return ret;
    }

    /**
     * Returns null for empty input or when any part fails: fewer than four fields throw an index
     * exception and a non-numeric id or capability throws NumberFormatException, both caught and
     * logged.
     */
    public static DeviceInfo parseStringToDeviceInfo(String input) {
        DeviceInfo info = null;
        Log.v(TAG, "[parseStringToDeviceInfo] str: " + input);
        if (!TextUtils.isEmpty(input)) {
            try {
                String[] ret = input.split(";");
                long deviceId = Long.valueOf(ret[0]);
                String name = ret[1];
                // Turns the null placeholder back into null; the match ignores case.
                if (name != null && name.equalsIgnoreCase("null")) {
                    name = null;
                }
                int capability = Integer.valueOf(ret[2]);
                String bluetoothAddr = ret[3];
                if (bluetoothAddr != null && bluetoothAddr.equalsIgnoreCase("null")) {
                    bluetoothAddr = null;
                }
                info = new DeviceInfo(deviceId, name, bluetoothAddr, capability, 1, 0L);
            } catch (Exception e) {
                Log.w(TAG, "[parseStringToDeviceInfo] exception: " + e.getMessage());
            }
        }
        return info;
    }

    /**
     * Filled only by getCustomDataType and never cleared, so once a type has been obtained it is
     * not requested again during the process.
     */
    private static HashMap<String, DataType> mDataTypeInstanceMap = new HashMap<>();

    public static DataSource getActivityGoalDataSource() {
        // Null until getCustomDataType has cached the activity goal type.
        DataType type = GFitUtils.mDataTypeInstanceMap.get(GFitUtils.DATA_TYPE_ASUS_ACTIVITY_GOAL);
        return (type != null) ? new DataSource.Builder()
                .setDataType(type)
                .setAppPackageName(GFitUtils.PACKAGE_NAME)
                .setDevice(
                        new Device("ASUS", "wellness", GFitUtils.StreamType.ACTIVITY_GOAL.name(), 0))
                .setStreamName(GFitUtils.StreamType.ACTIVITY_GOAL.name())
                .setType(DataSource.TYPE_RAW)
                .build() : null;
    }

    public static DataSource getHearRateDataSource() {
        // Null until getCustomDataType has cached the heart rate type.
        DataType type = GFitUtils.mDataTypeInstanceMap.get(GFitUtils.DATA_TYPE_ASUS_HEART_RATE);
        return (type != null) ? new DataSource.Builder()
                .setDataType(type)
                .setAppPackageName(GFitUtils.PACKAGE_NAME)
                .setDevice(
                        new Device("ASUS", "wellness", "heart_rate", 0))
                .setStreamName(GFitUtils.StreamType.HEART_RATE.name())
                .setType(DataSource.TYPE_RAW)
                .build() : null;
    }

    public static DataSource getWorkoutGoalDataSource() {
        // Null until getCustomDataType has cached the workout goal type.
        DataType type = GFitUtils.mDataTypeInstanceMap.get(GFitUtils.DATA_TYPE_ASUS_WORKOUT_GOAL);
        return (type != null) ? new DataSource.Builder()
                .setDataType(type)
                .setAppPackageName(GFitUtils.PACKAGE_NAME)
                .setDevice(
                        new Device("ASUS", "wellness", GFitUtils.StreamType.WORKOUT_GOAL.name(), 0))
                .setStreamName(GFitUtils.StreamType.WORKOUT_GOAL.name())
                .setType(DataSource.TYPE_RAW)
                .build() : null;
    }

    /**
     * Shared by the read and create paths so only the three custom names are sent to Fit.
     */
    private static boolean isDatatypeStrAvailable(String s) {
        if (!TextUtils.isEmpty(s)) {
            switch (s) {
                case GFitUtils.DATA_TYPE_ASUS_HEART_RATE:
                case GFitUtils.DATA_TYPE_ASUS_ACTIVITY_GOAL:
                case GFitUtils.DATA_TYPE_ASUS_WORKOUT_GOAL:
                    return true;
            }
        }
        Log.w(TAG, "[isDatatypeStrAvailable], not available: " + s);
        return false;
    }

    /**
     * Returns the cached type if present; otherwise a blocking read of up to one minute, followed,
     * when the status says the type is missing, by a blocking create of up to another minute. Only
     * successful non-null results are cached, so other failures return null and the lookup is
     * retried on the next call.
     */
    public static DataType getCustomDataType(GoogleApiClient client, String str) {
        if (!isDatatypeStrAvailable(str)) {
            return null;
        }

        DataType dataType = null;
        dataType = GFitUtils.mDataTypeInstanceMap.get(str);
        if (dataType == null) { //not instantiate yet.
            // A null or disconnected client yields null without caching anything.
            if (client != null && client.isConnected()) {
                final DataTypeResult result = Fitness.ConfigApi.readDataType(client, str)
                    .await(1, TimeUnit.MINUTES);
                final Status status = result.getStatus();
                final String logStr = "[getCustomDataType], type = " + str + " status = " + status;
                if (status.isSuccess()) {
                    Log.d(TAG, logStr);
                    dataType = result.getDataType();
                    if (dataType != null) {
                        GFitUtils.mDataTypeInstanceMap.put(str, dataType);
                    }

                } else if (status.getStatusCode() == 5003) { // data type not found, create it
                    dataType = createCustomDataType(client, str);
                    if (dataType != null) {
                        GFitUtils.mDataTypeInstanceMap.put(str, dataType);
                    }
                } else {
                    Log.w(TAG, logStr);
                }
            } else {
                Log.w(TAG, "[getCustomDataType], input client is not available ");
            }
        }
        return dataType;
    }

    private static DataType createCustomDataType(GoogleApiClient client, String str) {
        if (!isDatatypeStrAvailable(str)) {
            return null;
        }

        DataType dataType = null;
        if (client != null && client.isConnected()) {
            DataTypeCreateRequest.Builder createBuilder =  new DataTypeCreateRequest.Builder()
                .setName(str);
            // Each case adds that type's fields; heart rate pairs the standard bpm field with its
            // custom ones.
            switch (str) {
                case GFitUtils.DATA_TYPE_ASUS_HEART_RATE:
                    createBuilder = createBuilder
                        .addField(Field.FIELD_BPM)
                        .addField(GFitUtils.FIELD_INT_HEART_RATE_TYPE, Field.FORMAT_INT32)
                        .addField(GFitUtils.FIELD_STRING_DEVICE_INFO, Field.FORMAT_STRING);
                    break;
                case GFitUtils.DATA_TYPE_ASUS_ACTIVITY_GOAL:
                    createBuilder = createBuilder
                        .addField(GFitUtils.FIELD_INT_GOAL_TYPE, Field.FORMAT_INT32)
                        .addField(GFitUtils.FIELD_INT_GOAL_VALUE, Field.FORMAT_INT32);
                    break;

                case GFitUtils.DATA_TYPE_ASUS_WORKOUT_GOAL:
                    createBuilder = createBuilder
                        .addField(GFitUtils.FIELD_INT_GOAL_TYPE, Field.FORMAT_INT32)
                        .addField(GFitUtils.FIELD_INT_GOAL_VALUE, Field.FORMAT_INT32)
                        .addField(GFitUtils.FIELD_INT_SUB_GOAL_TYPE, Field.FORMAT_INT32)
                        .addField(GFitUtils.FIELD_INT_SUB_GOAL_VALUE, Field.FORMAT_INT32)
                        .addField(GFitUtils.FIELD_STRING_DEVICE_INFO, Field.FORMAT_STRING);
                    break;

                default:
                    Log.w(TAG, "[createCustomDataType], un-known Type");
                    return null;
            }
            // Blocks the calling thread for up to one minute.
            final DataTypeResult result = Fitness.ConfigApi.createCustomDataType(client, createBuilder.build())
                .await(1, TimeUnit.MINUTES);
            final Status status = result.getStatus();
            final String logStr = "[createCustomDataType], status = " + status;
            if (status.isSuccess()) {
                Log.d(TAG, logStr);
                dataType = result.getDataType();
            } else {
                Log.w(TAG, logStr);
            }
        } else {
            Log.w(TAG, "[createCustomDataType], input client is not available ");
        }
        return dataType;
    }

    public static void deleteDBDataFromCloud(Context context) {
        // Selects rows whose flag has bit value 1 set; the same condition is applied to the
        // exercise, sleep, heart-rate and activity-goal tables.
        final String deleteWhere = "flag&1>0";
        final ContentResolver resolver = context.getContentResolver();
        resolver.delete(ExerciseTable.CONTENT_URI, deleteWhere, null);
        resolver.delete(SleepInfoTable.CONTENT_URI, deleteWhere, null);
        resolver.delete(BodyConditionsTable.CONTENT_URI_HR, deleteWhere, null);
        resolver.delete(ActivityGoalTable.CONTENT_URI, deleteWhere, null);
    }

    /**
     * Clears bit value 2 of flag on every row that has it, with one update per distinct flag value
     * rather than one per row.
     */
    public static void clearHasUploadFlag(Context context, Uri uri) {
        final String where = "flag&2>0";
        HashSet<Integer> notSyncSet = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {"DISTINCT flag"},
                where, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    notSyncSet.add(cursor.getInt(0));
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if reading rows throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        if (!notSyncSet.isEmpty()) {
            Iterator<Integer> it = notSyncSet.iterator();
            while(it.hasNext()) {
                int old = it.next();
                // Keeps every other bit, e.g. flags 2, 3 and 6 become 0, 1 and 4.
                int newValue = old & (~2);
                ContentValues values = new ContentValues();
                values.put("flag", newValue);
                context.getContentResolver().update(uri, values, "flag=?",
                    new String[] {String.valueOf(old)});
            }
        }
    }

    public static long getCurrentActivitySpanStart() {
        // Floors to a 10-minute boundary of epoch time, e.g. 1,000,000 ms becomes 600,000.
        final long CUR_SPAN = 10 * 60 * 1000; //10mins
        return (System.currentTimeMillis() / CUR_SPAN) * CUR_SPAN;
    }

    public static long getActivitySpanStart(long input) {
        final long CUR_SPAN = 10 * 60 * 1000; //10mins
        // Integer division truncates toward zero, so a negative input is rounded up, e.g. -1
        // becomes 0.
        return (input / CUR_SPAN) * CUR_SPAN;
    }

    public static long getTodayStart() {
        final long ONE_DAY = 24*3600*1000L;
        // A multiple of 24 hours since the epoch, which is midnight UTC rather than local
        // midnight.
        return (System.currentTimeMillis() / ONE_DAY) * ONE_DAY;
    }

    /**
     * Computed on the first call and kept for the life of the process, so later changes are not
     * seen.
     */
    private static Boolean mSupportGfit = null;
    public static boolean isSupportGoogleFit(Context context) {
        if (mSupportGfit == null) {
            mSupportGfit = GMSChecker.isGMSInstalled(context);
        }
        return mSupportGfit;
    }
}
