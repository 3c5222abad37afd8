/*
 * Converts wellness records (daily activity, workouts, sleep, heart rate, activity goals and
 * workout goals) into Google Fit data and reads them back into the app's record types. Activity,
 * workout and sleep records each become one Session whose description holds the serialized
 * DeviceInfo, with one DataSet per metric, all sent together through doInsertSession. Heart rate
 * and goals skip sessions and go straight to the History API under custom data types and sources
 * looked up through GFitUtils. The read paths pull sessions or custom points for a time range,
 * parse the device info back and add each device to a caller-supplied map keyed by device id.
 * Every method is static and each remote call blocks the calling thread for up to one minute.
 */
package com.teltario.wellness.gfit;

import android.content.ContentResolver;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.data.WorkoutGoalInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.database.DeviceInfoTable;
import com.teltario.wellness.gfit.session.ActivitySessionReader;
import com.teltario.wellness.gfit.session.SessionReader;
import com.teltario.wellness.gfit.session.SleepSessionReader;
import com.teltario.wellness.gfit.session.WorkoutSessionReader;
import com.teltario.wellness.utils.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.fitness.result.SessionReadResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Every method is static and the only field is the log tag, so there is nothing to construct or
 * initialize; the remote connection is a GoogleApiClient that each method gets from ClientManager
 * or receives as an argument.
 */
public class FitnessDataManager {
    private static final String TAG = FitnessDataManager.class.getSimpleName();

    // util function
    private static Session genSession(String activity, long startTime, long endTime, DeviceInfo deviceInfo) {
        Session session = null;
        try {
            Session.Builder builder = new Session.Builder()
                    .setActivity(activity)
                    .setStartTime(startTime, TimeUnit.MILLISECONDS)
                    .setEndTime(endTime, TimeUnit.MILLISECONDS)
                    .setDescription(GFitUtils.parseDeviceInfoToString(deviceInfo));

            session = builder.build();
        } catch (Exception e) {
            Log.w(TAG, "[genSession] exception: " + e.getMessage());
            e.printStackTrace();
        }
        return session;
    }

    /**
     * Wraps exactly one data point in a new data set whose source GFitUtils derives from the data
     * type, the device and the stream type. value arrives autoboxed, so an int argument becomes
     * Integer and a float becomes Float, and that boxed type decides which setter runs. Any other
     * type, such as a Double or a Long, throws IllegalArgumentException, and no caller here
     * catches it.
     */
    private static DataSet createDataSetAndPoint(DataType dataType, long startTime, long endTime,
                                                 Field field, Object value, DeviceInfo deviceInfo, GFitUtils.StreamType streamType) {
        DataSet dataSet = DataSet.create(GFitUtils.genDataSource(dataType, deviceInfo, streamType));
        DataPoint dataPoint = dataSet.createDataPoint();
        // The test is >= 0, so an endTime of 0 still builds an interval; callers pass -1 (as the
        // workout heart-rate sample does) to get an instantaneous point stamped at startTime.
        if (endTime >= 0) {
            dataPoint = dataPoint.setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
        } else {
            dataPoint = dataPoint.setTimestamp(startTime, TimeUnit.MILLISECONDS);
        }

        if (value instanceof Integer) {
            dataPoint.getValue(field).setInt((int) value);
        } else if (value instanceof Float) {
            dataPoint.getValue(field).setFloat((float) value);
        } else {
            throw new IllegalArgumentException("input value type is wrong");
        }
        dataSet.add(dataPoint);
        return dataSet;
    }

    /**
     * Gathers only non-null, non-empty sets into one SessionInsertRequest, so the session and its
     * samples are written in a single call. When no set is left it logs and returns false without
     * contacting the service; this is how an unparsable sleep log ends up as a failed insert. The
     * return value is exactly status.isSuccess(), so a timeout and a rejected request both read as
     * false.
     */
    private static boolean doInsertSession(Context context, Session session, List<DataSet> dataSetList) {
        boolean success = false;
        SessionInsertRequest.Builder builder = new SessionInsertRequest.Builder()
                .setSession(session);
        int dataSetCount = 0;
        if (dataSetList != null) {
            for (DataSet dataSet : dataSetList) {
                if (dataSet != null && !dataSet.isEmpty()) {
                    builder = builder.addDataSet(dataSet);
                    dataSetCount++;
                }
            }
        }
        if (dataSetCount == 0) {
            Log.w(TAG, "[doInsertSession], dataSet should not be empty");
        } else {
            SessionInsertRequest request = builder.build();
            // The client is fetched per call from ClientManager; only a null client is handled
            // before the request is sent.
            GoogleApiClient client = ClientManager.getClientInstance(context);
            if (client != null) {
                // await blocks the calling thread for up to one minute; on timeout it still
                // returns a Status, whose isSuccess() is then false.
                Status status = Fitness.SessionsApi.insertSession(client, request)
                        .await(1, TimeUnit.MINUTES);
                String logStr = "[doInsertSession], insert result:" + status;
                success = status.isSuccess();
                if (success) {
                    Log.d(TAG, logStr);
                } else {
                    Log.w(TAG, logStr);
                }
            } else {
                Log.w(TAG, "[doInsertSession], client is null");
            }
        }
        return success;
    }

    /**
     * Thin wrapper over DeviceInfoTable used by every deviceId overload; a null result makes the
     * DeviceInfo overload it feeds return false, or count that record as failed in the list
     * versions.
     */
    private static DeviceInfo queryDeviceInfoById(ContentResolver contentResolver, long deviceId) {
        return DeviceInfoTable.queryDeviceInfoByID(contentResolver, deviceId);
    }

    /**
     * The device is looked up once for the whole list. context is dereferenced here before any
     * null check, so it must be non-null.
     */
    public static int insertActivityInfo(Context context, List<ActivityInfo> infoList, long deviceId) {
        int successCount = 0;
        DeviceInfo dInfo = queryDeviceInfoById(context.getContentResolver(), deviceId);
        successCount = insertActivityInfo(context, infoList, dInfo);
        return successCount;
    }

    /**
     * Inserts each record as its own session, one remote call per record, and returns how many
     * succeeded; a failed record does not stop the loop. A null or empty list returns 0 after
     * logging (0, 0). The logged pair is (total, succeeded), e.g. (5, 3) when two of five inserts
     * failed. Null elements are passed through and counted as failures, since the single-record
     * overload returns false for them.
     */
    public static int insertActivityInfo(Context context, List<ActivityInfo> infoList, DeviceInfo dInfo) {
        int successCount = 0;
        int totalCount = (infoList != null) ? infoList.size() : 0;
        if (totalCount > 0) {
            for (ActivityInfo info : infoList) {
                boolean done = insertActivityInfo(context, info, dInfo);
                successCount += done ? 1 : 0;
            }
        }
        Log.d(TAG, "[insertActivityInfo], (" + totalCount + ", " + successCount + ")");
        return successCount;
    }

    /**
     * Single-record form of the deviceId lookup; as in the list version, context must be non-null
     * because it is used before any check.
     */
    public static boolean insertActivityInfo(Context context, ActivityInfo info, long deviceId) {
        boolean success = false;
        DeviceInfo dInfo = queryDeviceInfoById(context.getContentResolver(), deviceId);
        success = insertActivityInfo(context, info, dInfo);
        return success;
    }

    /**
     * Normalizes the record with correctActivityInfo first, so the session and all three data sets
     * use the possibly moved end time and capped counts. The record becomes a walking session
     * carrying step count, distance and calories over the same interval. Returns true only when
     * doInsertSession reports success.
     */
    public static boolean insertActivityInfo(Context context, ActivityInfo info, DeviceInfo deviceInfo) {
        boolean success = false;
        // correctActivityInfo returns null for a null record, so it can run before the argument
        // check below and a null record still ends in the illegal-argument branch.
        info = correctActivityInfo(info);
        if (context != null && info != null && deviceInfo != null) {
            // extract session needed info
            long startTime = info.getDuration().getStartTime();
            long endTime = info.getDuration().getEndTime();

            // extract datapoint info
            int stepCount = info.getStepCount();
            // stepCount must stay an int and distance and calories floats, because
            // createDataSetAndPoint accepts only Integer and Float after boxing.
            float distance = info.getDistance();
            // The record's calorie value is divided by 10 before it is written, e.g. 235 is stored
            // as 23.5; correctActivityInfo uses the same 0.1 scale.
            float calories = ((float) info.getCalories()) / 10.0F;

            Log.v(TAG, "[insertActivityInfo], record: " + deviceInfo.getDeviceId() + ":" + startTime);
            // The walking activity string is what progressSession maps back to
            // ActivitySessionReader, so it has to change together with that switch.
            Session session = genSession("walking", startTime, endTime, deviceInfo);
            if (session != null) {
                // The three sets share one interval and one stream type, and doInsertSession sends
                // them in one request together with the session.
                List<DataSet> dataSetList = new ArrayList<>();
                // step count
                DataSet dataSet = createDataSetAndPoint(DataType.TYPE_STEP_COUNT_DELTA, startTime, endTime,
                        Field.FIELD_STEPS, stepCount, deviceInfo, GFitUtils.StreamType.STREAM_STEP);
                dataSetList.add(dataSet);
                // distance
                dataSet = createDataSetAndPoint(DataType.TYPE_DISTANCE_DELTA, startTime, endTime,
                        Field.FIELD_DISTANCE, distance, deviceInfo, GFitUtils.StreamType.STREAM_STEP);
                dataSetList.add(dataSet);
                // calories
                dataSet = createDataSetAndPoint(DataType.TYPE_CALORIES_EXPENDED, startTime, endTime,
                        Field.FIELD_CALORIES, calories, deviceInfo, GFitUtils.StreamType.STREAM_STEP);
                dataSetList.add(dataSet);

                // do insert
                success = doInsertSession(context, session, dataSetList);
            }
        } else {
            Log.w(TAG, "[insertActivityInfo], input argument illegal.");
        }
        return success;
    }

    /**
     * Adjusts a record so that its length in milliseconds exceeds both the step count and the
     * calories scaled by 0.1, while keeping the end inside the 10-minute (600000 ms) bucket that
     * holds the start. A record that already meets this is returned as is; otherwise a new
     * ActivityInfo keeps the start, distance, active duration and device id and gets a new end and
     * possibly capped values. A null record returns null.
     */
    private static ActivityInfo correctActivityInfo(ActivityInfo info) {
        // parse input info
        if (info == null) {
            return null;
        }
        float _cal = ((float) info.getCalories()) * 0.1F;
        long _startTime = info.getDuration().getStartTime();
        // The next statement finds the last millisecond of the 10-minute bucket holding the start:
        // a start of 1,200,000 is in bucket 2, giving (2 + 1) * 600000 - 1 = 1,799,999.
        long _endTime = info.getDuration().getEndTime();

        // cal the max endtime of one record (end of the current 10-minute bucket)
        long mMaxEndTime = (_startTime / 600000L + 1)
                * 600000L - 1;
        // The minimum end lies one millisecond past the larger of steps and scaled calories,
        // counted from the start. With 100 steps and a raw calorie value of 300 (30 after scaling)
        // the larger is 100, so the minimum end is 1,200,000 + 101 = 1,200,101; the long cast
        // drops any fraction, so 30.5 + 1 gives 31.
        float mLarger = Math.max(info.getStepCount(), _cal);
        long mMinEndTime = _startTime + (long) (mLarger + 1);
        // Equivalent to _endTime >= mMinEndTime; in the example a record lasting 101 ms or more is
        // kept unchanged.
        if (_endTime - _startTime >= mMinEndTime - _startTime) {
            return info;
        }
        // A short record whose minimum end still fits in the bucket only has its end moved out,
        // e.g. an end of 1,200,050 becomes 1,200,101; steps and calories keep their values and
        // calories are passed unscaled.
        if (mMinEndTime <= mMaxEndTime) {
            return new ActivityInfo(new DurationInfo(info.getDuration().getStartTime(), mMinEndTime),
                    0, info.getStepCount(), info.getDistance(), info.getCalories(),
                    info.getActiveDuration(), info.getDeviceId());
        } else {
            // The minimum end would cross the bucket, so the end is clamped to the bucket's last
            // millisecond and steps and scaled calories are capped at one less than the remaining
            // span. A start of 1,799,990 with 100 steps has a minimum end of 1,800,091, past
            // 1,799,999, so the end becomes 1,799,999, the cap is 1,799,999 - 1,799,990 - 1 = 8,
            // steps become 8, and a capped calorie value of 8 is scaled back by 10 and passed as
            // 80.
            _endTime = mMaxEndTime;
            long mMaxValue = (mMaxEndTime - _startTime - 1);
            int _step = info.getStepCount();
            if (_step > mMaxValue)
                _step = (int) mMaxValue;
            float _fcal = _cal;
            if (_fcal > mMaxValue)
                _fcal = mMaxValue;
            return new ActivityInfo(new DurationInfo(info.getDuration().getStartTime(), _endTime),
                    0, _step, info.getDistance(), (_fcal * 10), info.getActiveDuration(), info.getDeviceId());
        }
    }

    /**
     * Resolves the device once for the whole list and delegates; context must be non-null because
     * it is used before any check.
     */
    public static int insertWorkoutInfo(Context context, List<WorkoutInfo> infoList, long deviceId) {
        int successCount = 0;
        DeviceInfo dInfo = queryDeviceInfoById(context.getContentResolver(), deviceId);
        successCount = insertWorkoutInfo(context, infoList, dInfo);
        return successCount;
    }

    /**
     * Same loop as the activity list version: one session per workout, failures counted but not
     * fatal, and a null or empty list returns 0.
     */
    public static int insertWorkoutInfo(Context context, List<WorkoutInfo> infoList, DeviceInfo dInfo) {
        int successCount = 0;
        int totalCount = (infoList != null) ? infoList.size() : 0;
        if (totalCount > 0) {
            for (WorkoutInfo info : infoList) {
                boolean done = insertWorkoutInfo(context, info, dInfo);
                successCount += done ? 1 : 0;
            }
        }
        Log.d(TAG, "[insertWorkoutInfo], (" + totalCount + ", " + successCount + ")");
        return successCount;
    }

    /**
     * Single-record lookup form; a null lookup result reaches the DeviceInfo overload, which logs
     * an illegal argument and returns false unless the record is dropped first.
     */
    public static boolean insertWorkoutInfo(Context context, WorkoutInfo info, long deviceId) {
        boolean success = false;
        DeviceInfo dInfo = queryDeviceInfoById(context.getContentResolver(), deviceId);
        success = insertWorkoutInfo(context, info, dInfo);
        return success;
    }

    /**
     * shouldDropWorkoutInfo runs before anything else, so a null record is logged as dropped
     * rather than as an illegal argument. The workout type picks the session activity; types 2, 3
     * and 7 also carry distance, steps and an optional location track, while types 4, 5, 6 and 8
     * to 11 carry one workout-exercise point. Every mapped workout gets calories over the whole
     * interval and one heart-rate sample at the start. An unmapped type logs a warning and returns
     * false before any session is built.
     */
    public static boolean insertWorkoutInfo(Context context, WorkoutInfo info, DeviceInfo deviceInfo) {
        boolean success = false;
        boolean shouldDrop = shouldDropWorkoutInfo(info);
        if (shouldDrop == true) {
            Log.w(TAG, "[insertWorkoutInfo], drop this workout info. " + info);
            return success;
        }
        if (context != null && deviceInfo != null) {
            // extract session needed info
            long startTime = info.getDuration().getStartTime();
            long endTime = info.getDuration().getEndTime();
            int type = info.getType();

            // switch forType
            String activityStr = null;
            // These activity strings must stay in step with progressSession, which sends
            // walking.fitness, running, biking and circuit_training to WorkoutSessionReader. Types
            // 4, 5, 6 and 8 to 11 share circuit_training and differ only in the exercise name set
            // further down.
            switch (type) {
                case 2:
                    activityStr = "walking.fitness";
                    break;
                case 3:
                    activityStr = "running";
                    break;
                case 7:
                    activityStr = "biking";
                    break;
                // all other exercise types are mapped to circuit training
                case 6:
                case 4:
                case 5:
                case 9:
                case 8:
                case 11:
                case 10:
                    activityStr = "circuit_training";
                    break;
                default:
                    Log.w(TAG, "[insertWorkoutInfo] not support this workout type:" + type);
                    return success;
            }
            Log.v(TAG, "[insertWorkoutInfo], record: " + deviceInfo.getDeviceId() + ":"
                    + startTime + ":" + type);
            Session session = genSession(activityStr, startTime, endTime, deviceInfo);
            if (session != null) {
                // Calories use the same 0.1 scale as insertActivityInfo, e.g. 235 becomes 23.5.
                // hrAvg and distance box to Float and count to Integer, the only types
                // createDataSetAndPoint accepts.
                float calories = ((float) info.getCalories()) * 0.1F;
                float hrAvg = info.getAveHeartRate();
                float distance = info.getDistance();
                int count = info.getCounts();

                List<DataSet> dataSetList = new ArrayList<>();
                DataSet dataSet = null;

                // calories
                dataSet = createDataSetAndPoint(DataType.TYPE_CALORIES_EXPENDED, startTime, endTime,
                        Field.FIELD_CALORIES, calories, deviceInfo, GFitUtils.StreamType.STREAM_WORKOUT);
                dataSetList.add(dataSet);

                // heart rate bpm
                dataSet = createDataSetAndPoint(DataType.TYPE_HEART_RATE_BPM, startTime, -1,
                        Field.FIELD_BPM, hrAvg, deviceInfo, GFitUtils.StreamType.STREAM_WORKOUT);
                dataSetList.add(dataSet);

                // These are the same three types for which shouldDropWorkoutInfo checks counts
                // against the duration; here count is written as steps, while the other types
                // write it as repetitions.
                if (type == 3 || type == 2
                        || type == 7) {
                    // distance delta
                    dataSet = createDataSetAndPoint(DataType.TYPE_DISTANCE_DELTA, startTime, endTime,
                            Field.FIELD_DISTANCE, distance, deviceInfo, GFitUtils.StreamType.STREAM_WORKOUT);
                    dataSetList.add(dataSet);

                    // step count
                    dataSet = createDataSetAndPoint(DataType.TYPE_STEP_COUNT_DELTA, startTime, endTime,
                            Field.FIELD_STEPS, count, deviceInfo, GFitUtils.StreamType.STREAM_WORKOUT);
                    dataSetList.add(dataSet);

                    // location tracks
                    List<Location> mLocationList = info.getLocationList();
                    if (mLocationList != null && !mLocationList.isEmpty()) {
                        dataSet = DataSet.create(GFitUtils.genDataSource(DataType.TYPE_LOCATION_TRACK, deviceInfo, GFitUtils.StreamType.STREAM_WORKOUT));
                        DataPoint dataPoint = null;
                        Location location = null;
                        long mInterval = 0;
                        // Locations carry no time of their own, so they are spread evenly from
                        // start to end. Four locations over 0 to 9000 ms give an interval of 9000
                        // / 3 = 3000 and timestamps 0, 3000, 6000 and 9000. A single location
                        // keeps an interval of 0 and is stamped at the start; integer division can
                        // leave the last point short of the end, e.g. 10000 / 3 = 3333 puts it at
                        // 9999.
                        if (mLocationList.size() > 1) {
                            mInterval = (endTime - startTime) / (mLocationList.size() - 1);
                        }
                        for (int i = 0; i < mLocationList.size(); i++) {
                            location = mLocationList.get(i);
                            long mTimeStamp = startTime + i * mInterval;
                            dataPoint = dataSet.createDataPoint()
                                    .setTimestamp(mTimeStamp, TimeUnit.MILLISECONDS);
                            // Latitude, longitude and altitude are doubles and accuracy is already
                            // a float; all four are written with setFloat.
                            dataPoint.getValue(Field.FIELD_LATITUDE).setFloat((float) location.getLatitude());
                            dataPoint.getValue(Field.FIELD_LONGITUDE).setFloat((float) location.getLongitude());
                            dataPoint.getValue(Field.FIELD_ACCURACY).setFloat(location.getAccuracy());
                            dataPoint.getValue(Field.FIELD_ALTITUDE).setFloat((float) location.getAltitude());
                            dataSet.add(dataPoint);
                        }
                        if (dataSet != null && !dataSet.isEmpty()) {
                            dataSetList.add(dataSet);
                        }
                    }
                } else {
                    // workout exercise
                    dataSet = DataSet.create(GFitUtils.genDataSource(DataType.TYPE_WORKOUT_EXERCISE, deviceInfo, GFitUtils.StreamType.STREAM_WORKOUT));

                    DataPoint dataPoint = dataSet.createDataPoint()
                            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
                    dataPoint.getValue(Field.FIELD_REPETITIONS).setInt(count);
                    dataPoint.getValue(Field.FIELD_DURATION).setInt((int) (endTime - startTime));
                    dataPoint.getValue(Field.FIELD_RESISTANCE_TYPE).setInt(6);
                    dataPoint.getValue(Field.FIELD_RESISTANCE).setFloat(1.0f);

                    // Every type that reaches this branch (4, 5, 6, 8, 9, 10 and 11) has a name
                    // below, because the switch above returned for every other type and 2, 3 and 7
                    // took the other branch.
                    if (type == 4) {
                        dataPoint.getValue(Field.FIELD_EXERCISE).setString("pushup");
                    } else if (type == 5) {
                        dataPoint.getValue(Field.FIELD_EXERCISE).setString("situp");
                    } else if (type == 6) {
                        dataPoint.getValue(Field.FIELD_EXERCISE).setString("7MINUTES");
                    } else if (type == 8) {
                        dataPoint.getValue(Field.FIELD_EXERCISE).setString("press.shoulder");
                    } else if (type == 9) {
                        dataPoint.getValue(Field.FIELD_EXERCISE).setString("press.bench");
                    } else if (type == 10) {
                        dataPoint.getValue(Field.FIELD_EXERCISE).setString("fly");
                    } else if (type == 11) {
                        dataPoint.getValue(Field.FIELD_EXERCISE).setString("pulldown");
                    }

                    dataSet.add(dataPoint);
                    // The exercise set is added directly, so this branch sends exactly calories,
                    // heart rate and the exercise point with the session.
                    dataSetList.add(dataSet);
                }

                // do insert
                success = doInsertSession(context, session, dataSetList);
            }
        } else {
            Log.w(TAG, "[insertWorkoutInfo], input argument illegal.");
        }
        return success;
    }

    /**
     * A record is dropped when it is null, when its calories exceed its duration length, or, for
     * types 2, 3 and 7 only, when its counts also exceed that length. For example, with a length
     * of 600, a record with 700 calories is dropped whatever its type, while a type 4 record with
     * 1000 counts and 500 calories is kept, since counts are checked only for the three distance
     * types. Unmapped types pass this filter and are rejected later by the switch in
     * insertWorkoutInfo.
     */
    private static boolean shouldDropWorkoutInfo (WorkoutInfo info) {
        boolean shouldDrop = true;
        if (info != null) {
            long duration = info.getDuration().getLength();
            if (info.getCalories() <= duration) {
                int type = info.getType();
                if (type == 3 ||
                        type == 2 ||
                        type == 7) {
                    if (info.getCounts() <= duration) {
                        shouldDrop = false;
                    }
                } else {
                    shouldDrop = false;
                }
            }
        }
        return shouldDrop;
    }

    /**
     * Resolves the device once for the list; context must be non-null because it is used before
     * any check.
     */
    public static int insertSleepInfo(Context context, List<SleepInfo> infoList, long deviceId) {
        int successCount = 0;
        DeviceInfo dInfo = queryDeviceInfoById(context.getContentResolver(), deviceId);
        successCount = insertSleepInfo(context, infoList, dInfo);
        return successCount;
    }

    /**
     * Same per-record loop as the other list inserts: each night is its own session and call,
     * failures are counted but do not stop the loop, and a null or empty list returns 0.
     */
    public static int insertSleepInfo(Context context, List<SleepInfo> infoList, DeviceInfo dInfo) {
        int successCount = 0;
        int totalCount = (infoList != null) ? infoList.size() : 0;
        if (totalCount > 0) {
            for (SleepInfo info : infoList) {
                boolean done = insertSleepInfo(context, info, dInfo);
                successCount += done ? 1 : 0;
            }
        }
        Log.d(TAG, "[insertSleepInfo], (" + totalCount + ", " + successCount + ")");
        return successCount;
    }

    /**
     * Single-record lookup form; a null lookup result makes the DeviceInfo overload log an illegal
     * argument and return false.
     */
    public static boolean insertSleepInfo(Context context, SleepInfo info, long deviceId) {
        boolean success = false;
        DeviceInfo dInfo = queryDeviceInfoById(context.getContentResolver(), deviceId);
        success = insertSleepInfo(context, info, dInfo);
        return success;
    }

    /**
     * Writes one night as a sleep session from go-to-bed time to leave-bed time. A non-null sleep
     * log becomes per-slot light, deep and awake segments through parseFromSleepLog; if that
     * yields nothing, no set is added and doInsertSession returns false without a remote call.
     * Only a null log takes the summary path: one sleep segment from asleep to awake time plus two
     * activity samples holding the deep and light sleep ratios as confidence values.
     */
    public static boolean insertSleepInfo(Context context, SleepInfo info, DeviceInfo deviceInfo) {
        boolean success = false;
        if (context != null && info != null && deviceInfo != null) {
            // extract session needed info, use goto bed time and leave bed time
            long gotoBedTime = info.getGotoBedTime();
            long wakeUpTime = info.getLeaveBedTime();
            Log.v(TAG, "[insertSleepInfo], record: " + deviceInfo.getDeviceId() + ":" + gotoBedTime);
            // The sleep activity string is what progressSession maps back to SleepSessionReader.
            Session session = genSession("sleep",
                    gotoBedTime, wakeUpTime, deviceInfo);
            if (session != null) {
                // parse data
                DataSet dataSet = null;
                List<DataSet> dataSetList = new ArrayList<>();

                String mSleepDataStr = info.getSleepLogs();
                // The test is for null only: an empty string still takes this branch, parses to
                // null, and leaves the insert with no data set.
                if (mSleepDataStr != null) {
                    dataSet = parseFromSleepLog(info.getSleepLogs(), gotoBedTime, wakeUpTime, deviceInfo);
                    if (dataSet != null && !dataSet.isEmpty()) {
                        dataSetList.add(dataSet);
                    }
                } else {
                    // The summary segment uses asleep and awake times, which are separate values
                    // from the session bounds of going to and leaving bed.
                    long mAsleepTime = info.getAsleepTime();
                    long mAwakeTime = info.getAwakeTime();

                    // activity segment
                    dataSet = DataSet.create(GFitUtils.genDataSource(DataType.TYPE_ACTIVITY_SEGMENT, deviceInfo, GFitUtils.StreamType.STREAM_SLEEP));
                    DataPoint dataPoint = dataSet.createDataPoint()
                            .setTimeInterval(mAsleepTime, mAwakeTime, TimeUnit.MILLISECONDS);
                    dataPoint.getValue(Field.FIELD_ACTIVITY).setActivity("sleep");
                    dataSet.add(dataPoint);
                    dataSetList.add(dataSet);
                    // activity sample
                    dataSet = DataSet.create(GFitUtils.genDataSource(DataType.TYPE_ACTIVITY_SAMPLE, deviceInfo, GFitUtils.StreamType.STREAM_SLEEP));

                    // Both samples go into one data set: the deep-sleep ratio is stamped at
                    // gotoBedTime and the light-sleep ratio at wakeUpTime, each stored as the
                    // confidence of its activity.
                    dataPoint = dataSet.createDataPoint()
                            .setTimestamp(gotoBedTime, TimeUnit.MILLISECONDS);
                    dataPoint.getValue(Field.FIELD_ACTIVITY).setActivity("sleep.deep");
                    dataPoint.getValue(Field.FIELD_CONFIDENCE).setFloat(info.getDeepSleepRatio());
                    dataSet.add(dataPoint);

                    dataPoint = dataSet.createDataPoint()
                            .setTimestamp(wakeUpTime, TimeUnit.MILLISECONDS);
                    dataPoint.getValue(Field.FIELD_ACTIVITY).setActivity("sleep.light");
                    dataPoint.getValue(Field.FIELD_CONFIDENCE).setFloat(info.getLightSleepRatio());
                    dataSet.add(dataPoint);
                    dataSetList.add(dataSet);
                }
                // do insert
                success = doInsertSession(context, session, dataSetList);
            }
        } else {
            Log.w(TAG, "[insertSleepInfo], input argument illegal.");
        }
        return success;
    }

    /**
     * Turns a comma-separated list of sleep codes into activity segments that split [startMs,
     * endMs] into equal slots, one per numeric entry. Entries that are not integers, including
     * blanks and entries with spaces, are dropped before the slot width is computed, so they take
     * no time. Runs of equal codes after the first entry are merged into one segment; the first
     * entry always gets its own slot, even when the second entry has the same code. Returns null
     * for an empty string, no numeric entries, or when no code maps to a sleep stage.
     */
    public static DataSet parseFromSleepLog(String sleepData, long startMs, long endMs, DeviceInfo deviceInfo) {
        if (!TextUtils.isEmpty(sleepData)) {
            DataSet dataSet = null;
            String[] sleepRawData = sleepData.split(",");
            ArrayList<Integer> sleepNumData = new ArrayList<>();
            for (String tempData : sleepRawData) {
                try {
                    int data = Integer.valueOf(tempData);
                    sleepNumData.add(data);
                } catch (NumberFormatException e) {
                    // skip entries that are not numbers
                }
            }
            if (sleepNumData.size() > 0) {
                dataSet = DataSet.create(GFitUtils.genDataSource(DataType.TYPE_ACTIVITY_SEGMENT, deviceInfo, GFitUtils.StreamType.STREAM_SLEEP));
                // Integer division: 3 entries over 1000 ms give 333 ms slots, so the last segment
                // ends at startMs + 999 and the remaining millisecond is not covered.
                long interval = (endMs - startMs) / sleepNumData.size();
                // insert first data point
                int tempCount = 1;
                long mIntervalStart = startMs;
                long mIntervalEnd = startMs + interval;
                int tempSleepQuality = sleepNumData.get(0);
                insertSleepDpToSet(dataSet, mIntervalStart, mIntervalEnd, tempSleepQuality);
                // a single entry has no further data points
                if (sleepNumData.size() == 1) {
                    return dataSet.isEmpty() ? null : dataSet;
                }
                // insert other data points
                tempSleepQuality = sleepNumData.get(1);
                for (int i = 2; i < sleepNumData.size(); i++) {
                    int sleepQuality = sleepNumData.get(i);
                    if (sleepQuality == tempSleepQuality) {
                        tempCount++;
                    } else {
                        // The run that just ended covers the tempCount slots immediately before
                        // slot i, so its start is i - tempCount slots from startMs.
                        mIntervalStart = startMs + (i - tempCount) * interval;
                        mIntervalEnd = startMs + (i) * interval;
                        insertSleepDpToSet(dataSet, mIntervalStart, mIntervalEnd, tempSleepQuality);
                        tempSleepQuality = sleepQuality;
                        tempCount = 1;
                    }
                }
                // The final run is written after the loop and ends at startMs + size * interval;
                // in the trace above it is deep sleep from (4 - 2) * 1000 = 2000 to 4000.
                mIntervalEnd = startMs + sleepNumData.size() * interval;
                mIntervalStart = startMs + (sleepNumData.size() - tempCount) * interval;
                insertSleepDpToSet(dataSet, mIntervalStart, mIntervalEnd, tempSleepQuality);
                // Empty only when every code in the log is outside 0 to 2, since each of them adds
                // no point.
                if (dataSet != null && !dataSet.isEmpty()) {
                    return dataSet;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Maps code 1 to light sleep, 2 to deep sleep and 0 to awake; any other code adds no point,
     * leaving a gap in the timeline instead of failing the whole parse.
     */
    private static void insertSleepDpToSet(DataSet dataSet, long mIntervalStart, long mIntervalEnd, int tempSleepQuality) {
        DataPoint dataPoint = dataSet.createDataPoint()
                .setTimeInterval(mIntervalStart, mIntervalEnd, TimeUnit.MILLISECONDS);
        if (tempSleepQuality == 1) {
            dataPoint.getValue(Field.FIELD_ACTIVITY).setActivity("sleep.light");
        } else if (tempSleepQuality == 2) {
            dataPoint.getValue(Field.FIELD_ACTIVITY).setActivity("sleep.deep");
        } else if (tempSleepQuality == 0) {
            dataPoint.getValue(Field.FIELD_ACTIVITY).setActivity("sleep.awake");
        } else {
            return;
        }
        dataSet.add(dataPoint);
    }

    /**
     * Resolves the device once for the list; context must be non-null because it is used before
     * any check.
     */
    public static int insertHeartRateInfo(Context context, List<HeartRateInfo> infoList, long deviceId) {
        int successCount = 0;
        DeviceInfo dInfo = queryDeviceInfoById(context.getContentResolver(), deviceId);
        successCount = insertHeartRateInfo(context, infoList, dInfo);
        return successCount;
    }

    /**
     * Same per-record loop as the other list inserts; every reading is a separate History API call
     * and a null or empty list returns 0.
     */
    public static int insertHeartRateInfo(Context context, List<HeartRateInfo> infoList, DeviceInfo dInfo) {
        int successCount = 0;
        int totalCount = (infoList != null) ? infoList.size() : 0;
        if (totalCount > 0) {
            for (HeartRateInfo info : infoList) {
                boolean done = insertHeartRateInfo(context, info, dInfo);
                successCount += done ? 1 : 0;
            }
        }
        Log.d(TAG, "[insertHeartRateInfo], (" + totalCount + ", " + successCount + ")");
        return successCount;
    }

    /**
     * Single-record lookup form; a null lookup result makes the DeviceInfo overload return false
     * without logging.
     */
    public static boolean insertHeartRateInfo(Context context, HeartRateInfo info, long deviceId) {
        boolean success = false;
        DeviceInfo dInfo = queryDeviceInfoById(context.getContentResolver(), deviceId);
        success = insertHeartRateInfo(context, info, dInfo);
        return success;
    }

    /**
     * Writes one reading into the custom heart-rate data type through the History API rather than
     * as a session, so pullHeartRateData reads it back and progressSession does not. It needs a
     * connected client plus the custom type and its data source from GFitUtils; if either lookup
     * fails it logs and returns false. A null reading or device returns false silently.
     */
    public static boolean insertHeartRateInfo(Context context, HeartRateInfo info, DeviceInfo deviceInfo) {
        boolean success = false;
        if (info != null && deviceInfo != null) {
            GoogleApiClient client = ClientManager.getClientInstance(context);
            if (client != null && client.isConnected()) {
                // get custom data type
                DataType mHeartRateDataType = GFitUtils.getCustomDataType(client, "com.teltario.wellness.heart_rate");
                if (mHeartRateDataType == null) {
                    Log.w(TAG, "[insertHeartRateInfo] can't retrieve custom data type");
                    return success;
                }
                // get data source
                DataSource dataSource = GFitUtils.getHearRateDataSource();
                if (dataSource == null) {
                    Log.w(TAG, "[insertHeartRateInfo] can't retrieve data source");
                    return success;
                }
                // create data set and data point
                // extract things
                Log.v(TAG, "[insertHeartRateInfo], record: " + deviceInfo.getDeviceId() + ":" + info.getMeasureTime());
                float bpm = info.getBeat();
                long mTime = info.getMeasureTime();
                int mType = info.getMeasureType();
                String deviceInfoStr = GFitUtils.parseDeviceInfoToString(deviceInfo);

                DataSet dataSet = DataSet.create(dataSource);
                DataPoint dataPoint = dataSet.createDataPoint()
                        .setTimestamp(mTime, TimeUnit.MILLISECONDS);
                // Fields are matched against the retrieved type: FIELD_BPM by equality,
                // heart_rate_type and device_info by name, so any other field in the type stays
                // unset and field order does not matter.
                List<Field> mFieldList = mHeartRateDataType.getFields();
                for (Field field : mFieldList) {
                    if (field.equals(Field.FIELD_BPM)) {
                        dataPoint.getValue(field).setFloat(bpm);
                    } else if (field.getName().equals("heart_rate_type")) {
                        dataPoint.getValue(field).setInt(mType);
                    } else if (field.getName().equals("device_info")) {
                        dataPoint.getValue(field).setString(deviceInfoStr);
                    }
                }
                dataSet.add(dataPoint);
                // The set always holds the single point added above; the insert waits up to one
                // minute and its status alone decides the return value.
                if (!dataSet.isEmpty()) {
                    com.google.android.gms.common.api.Status status = Fitness.HistoryApi.insertData(client, dataSet)
                            .await(1, TimeUnit.MINUTES);
                    if (status.isSuccess()) {
                        Log.d(TAG, "[insertHeartRateInfo], insert success.");
                    } else {
                        Log.w(TAG, "[insertHeartRateInfo], insert failed. " + status);
                    }
                    success = status.isSuccess();
                }
            } else {
                Log.d(TAG, "[insertHeartRateInfo] can't get available client");
            }
        }
        return success;
    }

    /**
     * Writes all goals in one data set and one History API call, with no device info attached. The
     * count of non-null goals is returned only when the insert succeeds; a failed insert resets it
     * to 0. For example, three goals with one null give 2 on success and 0 on failure. A list of
     * only null goals sends nothing and returns 0, as do a disconnected client and a missing
     * custom type or source.
     */
    public static int insertActivityGoal(Context context, ArrayList<ActivityGoalInfo> infoList) {
        int successCount = 0;
        if (infoList == null || infoList.size() == 0) {
            return successCount;
        }
        GoogleApiClient client = ClientManager.getClientInstance(context);
        if (client != null && client.isConnected()) {
            // get custom data type
            DataType mActivityGoalDataType = GFitUtils
                    .getCustomDataType(client, "com.teltario.wellness.activity_goal");
            if (mActivityGoalDataType == null) {
                Log.w(TAG, "[insertActivityGoal] can't retrieve custom data type");
                return successCount;
            }
            // get data source
            DataSource dataSource = GFitUtils.getActivityGoalDataSource();
            if (dataSource == null) {
                Log.w(TAG, "[insertActivityGoal] can't retrieve custom data source");
                return successCount;
            }

            DataSet dataSet = DataSet.create(dataSource);
            for (ActivityGoalInfo info : infoList) {
                if (info != null) {
                    DataPoint dataPoint = dataSet.createDataPoint()
                            .setTimestamp(info.getTime(), TimeUnit.MILLISECONDS);
                    // Only goal_type and goal_value are filled; any other field in the type stays
                    // unset.
                    List<Field> mFieldList = mActivityGoalDataType.getFields();
                    for (Field field : mFieldList) {
                        if (field.getName().equals("goal_type")) {
                            dataPoint.getValue(field).setInt(info.getType());
                        } else if (field.getName().equals("goal_value")) {
                            dataPoint.getValue(field).setInt(info.getGoalValue());
                        }
                    }
                    // Counted before the insert result is known; the block below returns it on
                    // success and zeroes it otherwise.
                    successCount++;
                    dataSet.add(dataPoint);
                }
            }
            if (!dataSet.isEmpty()) {
                com.google.android.gms.common.api.Status status = Fitness.HistoryApi.insertData(client, dataSet)
                        .await(1, TimeUnit.MINUTES);
                if (status.isSuccess()) {
                    Log.d(TAG, "[insertActivityGoal], insert success.");
                    return successCount;
                } else {
                    Log.w(TAG, "[insertActivityGoal], insert failed. " + status);
                }
                successCount = 0;
            }
        }
        return successCount;
    }

    /**
     * Resolves the device once for the list; context must be non-null because it is used before
     * any check.
     */
    public static int insertWorkoutGoal(Context context, List<WorkoutGoalInfo> infoList, long deviceId) {
        int successCount = 0;
        DeviceInfo dInfo = queryDeviceInfoById(context.getContentResolver(), deviceId);
        successCount = insertWorkoutGoal(context, infoList, dInfo);
        return successCount;
    }

    /**
     * Unlike insertActivityGoal, each workout goal is sent in its own call and counted
     * individually, so a partial failure still returns the number that succeeded.
     */
    public static int insertWorkoutGoal(Context context, List<WorkoutGoalInfo> infoList, DeviceInfo dInfo) {
        int successCount = 0;
        int totalCount = (infoList != null) ? infoList.size() : 0;
        if (totalCount > 0) {
            for (WorkoutGoalInfo info : infoList) {
                boolean done = insertWorkoutGoal(context, info, dInfo);
                successCount += done ? 1 : 0;
            }
        }
        Log.d(TAG, "[insertWorkoutGoal], (" + totalCount + ", " + successCount + ")");
        return successCount;
    }

    /**
     * Single-record lookup form; a null lookup result makes the DeviceInfo overload return false
     * immediately.
     */
    public static boolean insertWorkoutGoal(Context context, WorkoutGoalInfo info, long deviceId) {
        boolean success = false;
        DeviceInfo dInfo = queryDeviceInfoById(context.getContentResolver(), deviceId);
        success = insertWorkoutGoal(context, info, dInfo);
        return success;
    }

    /**
     * Writes one goal as a point in the custom workout-goal type, stamped at the goal's date. The
     * record's unit goes into goal_type and its target into goal_value, along with the sub-goal
     * type, sub-goal value and serialized device info; pullWorkoutGoalData reads the same field
     * names back. A null goal or device, a disconnected client, or a missing type or source
     * returns false before any remote call.
     */
    public static boolean insertWorkoutGoal(Context context, WorkoutGoalInfo info, DeviceInfo deviceInfo) {
        boolean success = false;
        if (info == null || deviceInfo == null) {
            return success;
        }
        GoogleApiClient client = ClientManager.getClientInstance(context);
        if (client != null && client.isConnected()) {
            // get custom data type
            DataType mWorkoutGoalDataType = GFitUtils
                    .getCustomDataType(client, "com.teltario.wellness.workout_goal");
            if (mWorkoutGoalDataType == null) {
                Log.w(TAG, "[insertWorkoutGoal] can't retrieve custom data type");
                return success;
            }
            // get data source
            DataSource dataSource = GFitUtils.getWorkoutGoalDataSource();
            if (dataSource == null) {
                Log.w(TAG, "[insertWorkoutGoal] can't retrieve data source");
                return success;
            }
            // create data set and data point
            // extract things
            Log.v(TAG, "[insertWorkoutGoal], record: " + deviceInfo.getDeviceId() + ":" + info.getDate());
            long mDate = info.getDate();
            int mType = info.getUnit();
            int mValue = info.getTarget();
            int subGoalType = info.getSubGoalType();
            int subGoalValue = info.getSubGoalValue();

            String deviceInfoStr = GFitUtils.parseDeviceInfoToString(deviceInfo);

            DataSet dataSet = DataSet.create(dataSource);
            DataPoint dataPoint = dataSet.createDataPoint()
                    .setTimestamp(mDate, TimeUnit.MILLISECONDS);
            List<Field> mFieldList = mWorkoutGoalDataType.getFields();
            for (Field field : mFieldList) {
                if (field.getName().equals("goal_type")) {
                    dataPoint.getValue(field).setInt(mType);
                } else if (field.getName().equals("goal_value")) {
                    dataPoint.getValue(field).setInt(mValue);
                } else if (field.getName().equals("sub_goal_type")) {
                    dataPoint.getValue(field).setInt(subGoalType);
                } else if (field.getName().equals("sub_goal_value")) {
                    dataPoint.getValue(field).setInt(subGoalValue);
                } else if (field.getName().equals("device_info")) {
                    dataPoint.getValue(field).setString(deviceInfoStr);
                }
            }
            dataSet.add(dataPoint);
            if (!dataSet.isEmpty()) {
                com.google.android.gms.common.api.Status status = Fitness.HistoryApi.insertData(client, dataSet)
                        .await(1, TimeUnit.MINUTES);
                if (status.isSuccess()) {
                    Log.d(TAG, "[insertWorkoutGoal], insert success.");
                } else {
                    Log.w(TAG, "[insertWorkoutGoal], insert failed. " + status);
                }
                success = status.isSuccess();
            }
        } else {
            Log.d(TAG, "[insertWorkoutGoal] can't get available client");
        }
        return success;
    }

    /**
     * Reads the sessions for the given range, with server queries enabled, waiting up to one
     * minute. Returns null rather than an empty list when the client is null or disconnected, when
     * the read fails, or when nothing is found, so callers only need a null check. The final log
     * gives the count and the elapsed wall-clock time.
     */
    public static List<Session> pullSessionList(GoogleApiClient client, long startTime, long endTime) {
        Log.d(TAG, "[pullSessionList], form: " + startTime + " to " + endTime);
        long startPullingTime = System.currentTimeMillis();
        List<Session> sessionList = null;
        if (client != null && client.isConnected()) {
            SessionReadRequest.Builder builder = new SessionReadRequest.Builder()
                    .enableServerQueries()
                    .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);

            SessionReadRequest request = builder.build();
            SessionReadResult readResult = Fitness.SessionsApi.readSession(client, request)
                    .await(1, TimeUnit.MINUTES);
            Status readStatus = readResult.getStatus();
            Log.d(TAG, "[pullSessionList], readStatus: " + readStatus);
            if (readStatus.isSuccess()) {
                sessionList = readResult.getSessions();
            }
        }
        int sessionCount = 0;
        if (sessionList != null) {
            sessionCount = sessionList.size();
        }
        Log.d(TAG, "[pullSessionList], finish, count = " + sessionCount + ", time consumed = "
                + (System.currentTimeMillis() - startPullingTime));
        return sessionCount > 0 ? sessionList : null;
    }

    /**
     * Turns one session back into an app record. The description is parsed into DeviceInfo, which
     * is stored in deviceCollector under its device id (a later session from the same device
     * replaces the entry), and the activity string selects the reader. Null is returned for a
     * disconnected client, a description that does not parse, an empty or unknown activity, or a
     * failed read; otherwise the result is the reader's getResult(), typed as Object.
     */
    public static Object progressSession(GoogleApiClient client, Session session, HashMap<Long, DeviceInfo> deviceCollector) {
        Object result = null;
        if (client != null && client.isConnected() && session != null) {
            DeviceInfo mDeviceInfo = GFitUtils.parseStringToDeviceInfo(session.getDescription());
            if (mDeviceInfo != null) {
                // The device is recorded before the activity is checked, so sessions that yield no
                // record still add their device to the map.
                if (deviceCollector != null) {
                    deviceCollector.put(mDeviceInfo.getDeviceId(), mDeviceInfo);
                }

                String mActivityRecognition = session.getActivity();
                if (!TextUtils.isEmpty(mActivityRecognition)) {
                    SessionReader reader = null;
                    // The cases mirror the activity strings the insert methods write: walking for
                    // activity records, the four workout strings for workouts, and sleep for sleep
                    // records.
                    switch (mActivityRecognition) {
                        case "walking":
                            reader = new ActivitySessionReader();
                            break;
                        case "walking.fitness":
                        case "biking":
                        case "running":
                        case "circuit_training":
                            reader = new WorkoutSessionReader();
                            break;
                        case "sleep":
                            reader = new SleepSessionReader();
                            break;
                        default:
                            Log.w(TAG, "[progressSession], unknown session's activity = " + mActivityRecognition);
                            break;
                    }
                    // A null reader from an unknown activity and a read that fails both lead to a
                    // null result.
                    boolean success = reader != null ? reader.read(client, session, mDeviceInfo) : false;
                    result = success ? reader.getResult() : null;
                }
            }
        }
        return result;
    }

    /**
     * Reads points from the custom heart-rate source in the range and turns each valid one into a
     * HeartRateInfo, adding its device to deviceCollector. The float bpm is truncated to int, e.g.
     * 72.9 becomes 72. Returns null for a disconnected client, a missing type or source, a
     * successful read with no data sets, a failed read, or no valid points; otherwise the list is
     * non-empty.
     */
    public static ArrayList<HeartRateInfo> pullHeartRateData(GoogleApiClient client, long startTime, long endTime,
                                                             HashMap<Long, DeviceInfo> deviceCollector) {
        ArrayList<HeartRateInfo> infoList = new ArrayList<>();
        if (client != null && client.isConnected()) {
            // get custom data type
            DataType mHeartRateDataType = GFitUtils
                    .getCustomDataType(client, "com.teltario.wellness.heart_rate");
            if (mHeartRateDataType == null) {
                Log.w(TAG, "[pullHeartRateData] can't get data type");
                return null;
            }
            // get data source of custom data type
            DataSource dataSource = GFitUtils.getHearRateDataSource();
            if (dataSource == null) {
                Log.w(TAG, "[pullHeartRateData] can't get data source");
                return null;
            }
            // pull data
            DataReadRequest dataReadRequest = new DataReadRequest.Builder()
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .read(dataSource)
                    .enableServerQueries()
                    .build();
            DataReadResult readResult = Fitness.HistoryApi.readData(client, dataReadRequest)
                    .await(1, TimeUnit.MINUTES);
            Status readStatus = readResult.getStatus();
            Log.d(TAG, "[pullHeartRateData] read status: " + readStatus);
            if (readStatus.isSuccess()) {
                List<DataSet> dataSetList = readResult.getDataSets();
                if (dataSetList != null && !dataSetList.isEmpty()) {
                    for (DataSet dataSet : dataSetList) {
                        if (dataSet != null && !dataSet.isEmpty()) {
                            List<DataPoint> dataPointList = dataSet.getDataPoints();
                            if (dataPointList != null) {
                                List<Field> mFieldList = mHeartRateDataType.getFields();
                                for (DataPoint dataPoint : dataPointList) {
                                    if (dataPoint != null) {
                                        long mTime = dataPoint.getTimestamp(TimeUnit.MILLISECONDS);
                                        // The -1 and null defaults stand for fields the type did
                                        // not supply; they fail the check below, so such points
                                        // are skipped.
                                        float mBpm = -1.0f;
                                        int mType = -1;
                                        String deviceInfoStr = null;
                                        for (Field field : mFieldList) {
                                            if (field.equals(Field.FIELD_BPM)) {
                                                mBpm = dataPoint.getValue(field).asFloat();
                                            } else if (field.getName().equals("heart_rate_type")) {
                                                mType = dataPoint.getValue(field).asInt();
                                            } else if (field.getName().equals("device_info")) {
                                                deviceInfoStr = dataPoint.getValue(field).asString();
                                            }
                                        }
                                        // A point is kept only with a positive timestamp, a
                                        // positive bpm, a non-negative type and a device_info
                                        // string that parses back into DeviceInfo.
                                        if (mTime > 0 && !(mBpm <= 0.0f) && mType >= 0) {
                                            DeviceInfo mDeviceInfo = GFitUtils.parseStringToDeviceInfo(deviceInfoStr);
                                            if (mDeviceInfo != null) {
                                                if (deviceCollector != null) {
                                                    deviceCollector.put(mDeviceInfo.getDeviceId(), mDeviceInfo);
                                                }
                                                infoList.add(new HeartRateInfo(mTime, mType, (int) mBpm,
                                                        mDeviceInfo.getDeviceId()));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    return null;
                }
            } else {
                Log.w(TAG, "[pullHeartRateData] pull failed, " + readStatus);
            }
            // An empty list becomes null, so an empty range and a failed read look the same to
            // callers.
            infoList = infoList.size() > 0 ? infoList : null;
        } else {
            return null;
        }
        return infoList;
    }

    /**
     * Same read pattern as pullHeartRateData, applied to the custom activity-goal type. Goals
     * carry no device info, so no device map is taken and no parse is needed. A point is kept when
     * its timestamp is positive and both goal_type and goal_value are non-negative, so a goal
     * value of 0 is accepted.
     */
    public static ArrayList<ActivityGoalInfo> pullActivityGoalData(GoogleApiClient client, long startTime, long endTime) {
        ArrayList<ActivityGoalInfo> infoList = new ArrayList<>();
        if (client != null && client.isConnected()) {
            // get custom data type
            DataType mActivityGoalDataType = GFitUtils
                    .getCustomDataType(client, "com.teltario.wellness.activity_goal");
            if (mActivityGoalDataType == null) {
                Log.w(TAG, "[pullActivityGoalData] can't get data type");
                return null;
            }
            // get data source of custom data type
            DataSource dataSource = GFitUtils.getActivityGoalDataSource();
            if (dataSource == null) {
                Log.w(TAG, "[pullActivityGoalData] can't get data source");
                return null;
            }
            // pull data
            DataReadRequest dataReadRequest = new DataReadRequest.Builder()
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .read(dataSource)
                    .enableServerQueries()
                    .build();
            DataReadResult readResult = Fitness.HistoryApi.readData(client, dataReadRequest)
                    .await(1, TimeUnit.MINUTES);
            Status readStatus = readResult.getStatus();
            Log.d(TAG, "[pullActivityGoalData] read status: " + readStatus);
            if (readStatus.isSuccess()) {
                List<DataSet> dataSetList = readResult.getDataSets();
                if (dataSetList != null && !dataSetList.isEmpty()) {
                    for (DataSet dataSet : dataSetList) {
                        if (dataSet != null && !dataSet.isEmpty()) {
                            List<DataPoint> dataPointList = dataSet.getDataPoints();
                            if (dataPointList != null) {
                                List<Field> mFieldList = mActivityGoalDataType.getFields();
                                for (DataPoint dataPoint : dataPointList) {
                                    if (dataPoint != null) {
                                        long mTime = dataPoint.getTimestamp(TimeUnit.MILLISECONDS);
                                        int typeValue = -1;
                                        int goalValue = -1;
                                        for (Field field : mFieldList) {
                                            if (field.getName().equals("goal_type")) {
                                                typeValue = dataPoint.getValue(field).asInt();
                                            } else if (field.getName().equals("goal_value")) {
                                                goalValue = dataPoint.getValue(field).asInt();
                                            }
                                        }
                                        if (mTime > 0 && typeValue >= 0 && goalValue >= 0) {
                                            ActivityGoalInfo info = new ActivityGoalInfo(mTime, typeValue, goalValue);
                                            infoList.add(info);
                                            Log.v(TAG, "[pullActivityGoalData] get: " + info);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    return null;
                }
            } else {
                Log.w(TAG, "[pullActivityGoalData] pull failed, " + readStatus);
            }
            // As in the other pulls, a failed read or no valid points returns null instead of an
            // empty list.
            infoList = infoList.size() > 0 ? infoList : null;
        } else {
            return null;
        }
        return infoList;
    }

    /**
     * Same read pattern, applied to the custom workout-goal type. Points whose device_info does
     * not parse are skipped, and each kept point adds its device to deviceCollector.
     */
    public static ArrayList<WorkoutGoalInfo> pullWorkoutGoalData(GoogleApiClient client, long startTime, long endTime,
                                                                 HashMap<Long, DeviceInfo> deviceCollector) {
        ArrayList<WorkoutGoalInfo> infoList = new ArrayList<>();
        if (client != null && client.isConnected()) {
            // get custom data type
            DataType mWorkoutGoalDataType = GFitUtils
                    .getCustomDataType(client, "com.teltario.wellness.workout_goal");
            if (mWorkoutGoalDataType == null) {
                Log.w(TAG, "[pullWorkoutGoalData] can't get data type");
                return null;
            }
            // get data source of custom data type
            DataSource dataSource = GFitUtils.getWorkoutGoalDataSource();
            if (dataSource == null) {
                Log.w(TAG, "[pullWorkoutGoalData] can't get data source");
                return null;
            }
            // pull data
            DataReadRequest dataReadRequest = new DataReadRequest.Builder()
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .read(dataSource)
                    .enableServerQueries()
                    .build();
            DataReadResult readResult = Fitness.HistoryApi.readData(client, dataReadRequest)
                    .await(1, TimeUnit.MINUTES);
            Status readStatus = readResult.getStatus();
            Log.d(TAG, "[pullWorkoutGoalData] read status: " + readStatus);
            if (readStatus.isSuccess()) {
                List<DataSet> dataSetList = readResult.getDataSets();
                if (dataSetList != null && !dataSetList.isEmpty()) {
                    for (DataSet dataSet : dataSetList) {
                        if (dataSet != null && !dataSet.isEmpty()) {
                            List<DataPoint> dataPointList = dataSet.getDataPoints();
                            if (dataPointList != null) {
                                List<Field> mFieldList = mWorkoutGoalDataType.getFields();
                                for (DataPoint dataPoint : dataPointList) {
                                    if (dataPoint != null) {
                                        long mTime = dataPoint.getTimestamp(TimeUnit.MILLISECONDS);
                                        int typeValue = -1;
                                        int goalValue = -1;
                                        int subGoalType = -1;
                                        int subGoaValue = -1;
                                        String deviceInfoStr = null;
                                        for (Field field : mFieldList) {
                                            if (field.getName().equals("goal_type")) {
                                                typeValue = dataPoint.getValue(field).asInt();
                                            } else if (field.getName().equals("goal_value")) {
                                                goalValue = dataPoint.getValue(field).asInt();
                                            } else if (field.getName().equals("sub_goal_type")) {
                                                subGoalType = dataPoint.getValue(field).asInt();
                                            } else if (field.getName().equals("sub_goal_value")) {
                                                subGoaValue = dataPoint.getValue(field).asInt();
                                            } else if (field.getName().equals("device_info")) {
                                                deviceInfoStr = dataPoint.getValue(field).asString();
                                            }
                                        }
                                        // goal_type must be strictly positive here, unlike the >=
                                        // 0 test for activity goals, so a type of 0 is discarded,
                                        // while goal value and both sub-goal fields may be 0.
                                        if (mTime > 0 && typeValue > 0 && goalValue >= 0 && subGoalType >= 0 && subGoaValue >= 0) {
                                            DeviceInfo mDeviceInfo = GFitUtils.parseStringToDeviceInfo(deviceInfoStr);
                                            if (mDeviceInfo != null) {
                                                if (deviceCollector != null) {
                                                    deviceCollector.put(mDeviceInfo.getDeviceId(), mDeviceInfo);
                                                }
                                                // The device id is narrowed to int for
                                                // WorkoutGoalInfo, while HeartRateInfo receives it
                                                // unconverted.
                                                WorkoutGoalInfo info = new WorkoutGoalInfo(mTime, typeValue, goalValue,
                                                        (int) mDeviceInfo.getDeviceId(), subGoalType, subGoaValue);
                                                infoList.add(info);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    return null;
                }
            } else {
                Log.w(TAG, "[pullWorkoutGoalData] pull failed, " + readStatus);
            }
            infoList = infoList.size() > 0 ? infoList : null;
        } else {
            return null;
        }
        return infoList;
    }

    /**
     * Requests deletion of all data and all sessions in the range in a single History API call,
     * waiting up to one minute. The method returns nothing and only logs the status, so callers
     * cannot tell whether the deletion succeeded. Only a null client is checked before the request
     * is sent.
     */
    public static void deleteData(Context context, long startTime, long endTime) {
        GoogleApiClient client = ClientManager.getClientInstance(context);
        if (client != null) {
            DataDeleteRequest mRequest = new DataDeleteRequest.Builder()
                    .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                    .deleteAllData()
                    .deleteAllSessions()
                    .build();
            com.google.android.gms.common.api.Status mStatus = Fitness.HistoryApi.deleteData(client, mRequest)
                    .await(1, TimeUnit.MINUTES);
            Log.i(TAG, "[deleteData], " + mStatus);
        }
    }

}
