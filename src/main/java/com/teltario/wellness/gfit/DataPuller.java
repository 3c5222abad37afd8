/*
 * Copies Google Fit data for a time range into local tables. Sessions become activity, workout and
 * sleep records, heart-rate and goal data are read from data sources, and each list is then
 * bulk-inserted through its table helper. Both entry points first get a connected client from
 * ClientManager and return early when none is available or the cancel checker fires.
 * pullDataFromGoogleFit groups sessions by type and device with SessionClassifier, reads each
 * group with a type-specific reader and also pulls workout goals. pullDataFromGoogleFit_old
 * converts the sessions one at a time through FitnessDataManager. Cloud devices missing from the
 * device map are written to the device table and added to that map.
 */
package com.teltario.wellness.gfit;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;

import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.data.WorkoutGoalInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.database.ActivityGoalTable;
import com.teltario.wellness.database.BodyConditionsTable;
import com.teltario.wellness.database.DeviceInfoTable;
import com.teltario.wellness.database.ExerciseTable;
import com.teltario.wellness.database.SleepInfoTable;
import com.teltario.wellness.database.WorkoutGoalTable;
import com.teltario.wellness.gfit.session.DataReaderActivity;
import com.teltario.wellness.gfit.session.DataReaderSleep;
import com.teltario.wellness.gfit.session.DataReaderWorkout;
import com.teltario.wellness.gfit.session.SessionBase;
import com.teltario.wellness.gfit.session.SessionClassifier;
import com.teltario.wellness.utils.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.data.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataPuller {
    private static final String TAG = DataPuller.class.getSimpleName();

    /**
     * DefaultLocale is suppressed because the count logs below use String.format with the default
     * locale. Cancellation is only checked up to the end of the session loop; a cancel there
     * returns before any insert, so nothing from this run is written.
     */
    @SuppressLint("DefaultLocale")
    public static void pullDataFromGoogleFit_old(Context context, long startTime, long endTime, HashMap<Long, DeviceInfo> allDeviceMap, SyncHelper.CancelChecker checker) {
        Log.d(TAG, "[pullDataFromGoogleFit], start = " + startTime + ", end = " + endTime);

        // Null when the user is not signed in, a permission is missing or connecting failed;
        // nothing is pulled in that case.
        GoogleApiClient client = ClientManager.getClientInstance(context);

        // google api client
        if(client == null) {
            Log.i(TAG, "[pullDataFromGoogleFit], can't get available google api client");
            return;
        }

        // A null map is replaced by a fresh local query; new devices are then added to that
        // queried map, not to anything the caller holds.
        if(allDeviceMap == null) {
            allDeviceMap = SyncHelper.queryAllDevice(context);
        }

        // sessions
        List<Session> sessionList = FitnessDataManager.pullSessionList(client, startTime, endTime);

        // With no sessions, an empty list is used, so heart rate and goals are still pulled for
        // the range.
        if(sessionList == null) sessionList = new ArrayList<>();

        // Checked once after the session list call and before any per-session work.
        if(SyncHelper.checkCanceled(checker)) return;

        // Passed to progressSession and pullHeartRateData to collect cloud devices; its values are
        // compared with allDeviceMap by device id at the end.
        HashMap<Long, DeviceInfo> cloudDeviceMap = new HashMap<>();

        // handle session data
        ArrayList<ActivityInfo> aList = new ArrayList<>();
        ArrayList<WorkoutInfo> wList = new ArrayList<>();
        ArrayList<SleepInfo> sList = new ArrayList<>();
        // The cancel checker is polled only after every ten sessions that produced data. With 25
        // such sessions, it runs before the 11th and the 21st; null sessions and null results do
        // not advance the counter.
        int checkCancelCount = 0;
        for (Session temp : sessionList) {
            if(checkCancelCount == 10) {
                if(SyncHelper.checkCanceled(checker)) return;
                checkCancelCount = 0;
            }

            if(temp != null) {
                // The result is sorted into the three lists by runtime type; a non-null object of
                // another type is dropped but still counts toward the cancel poll.
                Object data = FitnessDataManager.progressSession(client, temp, cloudDeviceMap);

                if(data != null) {
                    if(data instanceof ActivityInfo) {
                        ActivityInfo aInfo = (ActivityInfo) data;
                        aList.add(aInfo);
                    } else if(data instanceof WorkoutInfo) {
                        wList.add((WorkoutInfo) data);
                    } else if(data instanceof SleepInfo) {
                        sList.add(((SleepInfo) data));
                    }

                    checkCancelCount ++;
                }
            }
        }

        // No cancel check follows this point, so once the loop finishes, all pulls and inserts run
        // to the end.
        ArrayList<HeartRateInfo> hrList = FitnessDataManager.pullHeartRateData(client, startTime, endTime, cloudDeviceMap);
        ArrayList<ActivityGoalInfo> agList = FitnessDataManager.pullActivityGoalData(client, startTime, endTime);

        int count;

        // insert the data to local device
        ContentResolver resolver = context.getContentResolver();

        // Each insert is skipped for an empty list. The log pairs the number pulled with the
        // number the table call returned, e.g. (12, 9).
        count = 0;
        if(aList.size() > 0)
            count = ExerciseTable.insertActivityFromCloud(resolver, aList);
        Log.v(TAG, String.format("[pullDataFromGoogleFit], Activity: cloud to local (%d, %d)", aList.size(), count));

        count = 0;
        if(wList.size() > 0)
            count = ExerciseTable.insertWorkoutFromCloud(resolver, wList);
        Log.v(TAG, String.format("[pullDataFromGoogleFit], Workout: cloud to local (%d, %d)", wList.size(), count));

        count = 0;
        if(sList.size() > 0)
            count = SleepInfoTable.insertSleepFromCloud(resolver, sList);
        Log.v(TAG, String.format("[pullDataFromGoogleFit], Sleep: cloud to local (%d, %d)", sList.size(), count));

        count = 0;
        // The heart-rate and goal lists may be null, so their sizes fall back to 0 and their
        // inserts are skipped.
        int hrListCount = hrList != null? hrList.size():0;
        if(hrListCount > 0)
            count = BodyConditionsTable.insertHeartRateFromCloud(resolver, hrList);
        Log.v(TAG, String.format("[pullDataFromGoogleFit], Heart Rate: cloud to local (%d, %d)", hrListCount, count));

        count = 0;
        int agCount = agList != null?agList.size():0;
        if(agCount > 0)
            count = ActivityGoalTable.insertActivityGoalFromCloud(resolver, agList);
        Log.v(TAG, String.format("[pullDataFromGoogleFit], Activity Goal: cloud to local (%d, %d)", agCount, count));

        // update the new device in cloud and local
        for (DeviceInfo info : cloudDeviceMap.values()){
            // Only devices absent from allDeviceMap are written, with 0 as the third argument, and
            // then put in the map so a later pass over the same map skips them.
            if(info != null && !allDeviceMap.containsKey(info.getDeviceId())) {
                Log.v(TAG, "[pullDataFromGoogleFit], find new device: " + info.getDeviceId() + ";" + info.getName());
                DeviceInfoTable.setDeviceInfo(resolver, info, 0);
                allDeviceMap.put(info.getDeviceId(), info);
            }
        }
    }

    /**
     * Grouped pull: sessions are split by type and device, and each device's sessions go to one
     * reader call. Cancellation is checked before each device read; a cancel returns before any
     * insert. Unlike pullDataFromGoogleFit_old, workout goals are also pulled and inserted.
     */
    @SuppressLint("DefaultLocale")
    public static void pullDataFromGoogleFit(Context context, long startTime, long endTime, HashMap<Long, DeviceInfo> allDeviceMap, SyncHelper.CancelChecker checker) {
        Log.d(TAG, "[pullDataFromGoogleFit], start = " + startTime + ", end = " + endTime);

        GoogleApiClient client = ClientManager.getClientInstance(context);

        // google api client
        if(client == null) {
            Log.i(TAG, "[pullDataFromGoogleFit], can't get available google api client");
            return;
        }

        if(allDeviceMap == null) {
            allDeviceMap = SyncHelper.queryAllDevice(context);
        }

        // sessions
        List<Session> sessionList = FitnessDataManager.pullSessionList(client, startTime, endTime);

        // A null session list becomes empty, so classification and the data-source pulls below
        // still run.
        if(sessionList == null) sessionList = new ArrayList<>();

        if(SyncHelper.checkCanceled(checker)) return;

        // classify is called once, before any of the getters below read its groups.
        SessionClassifier classify = new SessionClassifier();
        classify.classify(sessionList);

        // handle session data
        ArrayList<ActivityInfo> aList = new ArrayList<>();
        ArrayList<WorkoutInfo> wList = new ArrayList<>();
        ArrayList<SleepInfo> sList = new ArrayList<>();

        List<DeviceInfo> deviceInfoList;
        List<SessionBase> sessionSummaryList;

        // query activity
        deviceInfoList = classify.getQueryDeviceList(SessionClassifier.SessionType.Activity);
        // The checker is polled before each device's read rather than per session count.
        if(deviceInfoList != null && deviceInfoList.size() > 0) {
            // check all devices in cloud
            for(DeviceInfo info : deviceInfoList) {
                if(SyncHelper.checkCanceled(checker)) return;

                sessionSummaryList = classify.getSessionList(SessionClassifier.SessionType.Activity, info.getDeviceId());

                // A new reader per device gets that device's session list plus the full time
                // range; null or empty results add nothing.
                List<ActivityInfo> infoList = (new DataReaderActivity()).read(client, info, sessionSummaryList, startTime, endTime);

                if(infoList != null && infoList.size() > 0) {
                    aList.addAll(infoList);
                }
            }
        }

        // query workout
        deviceInfoList = classify.getQueryDeviceList(SessionClassifier.SessionType.Workout);
        if(deviceInfoList != null && deviceInfoList.size() > 0) {
            // check all devices in cloud
            for(DeviceInfo info : deviceInfoList) {
                if(SyncHelper.checkCanceled(checker)) return;

                sessionSummaryList = classify.getSessionList(SessionClassifier.SessionType.Workout, info.getDeviceId());

                // Same per-device pattern as activity, using the workout reader.
                List<WorkoutInfo> infoList = (new DataReaderWorkout()).read(client, info, sessionSummaryList, startTime, endTime);

                if(infoList != null && infoList.size() > 0){
                    wList.addAll(infoList);
                }
            }
        }

        // query sleep
        deviceInfoList = classify.getQueryDeviceList(SessionClassifier.SessionType.Sleep);
        if(deviceInfoList != null && deviceInfoList.size() > 0){
            // check the data from different devices
            for(DeviceInfo info : deviceInfoList) {
                if(SyncHelper.checkCanceled(checker)) return;

                sessionSummaryList = classify.getSessionList(SessionClassifier.SessionType.Sleep, info.getDeviceId());

                // Same per-device pattern, using the sleep reader.
                List<SleepInfo> infoList = (new DataReaderSleep()).read(client, info, sessionSummaryList, startTime, endTime);

                if(infoList != null && infoList.size() > 0){
                    sList.addAll(infoList);
                }
            }
        }

        // query data from data source (Heart Rate, Goal)
        HashMap<Long, DeviceInfo> cloudDeviceMap = classify.getAllDeviceMap();
        ArrayList<HeartRateInfo> hrList = FitnessDataManager.pullHeartRateData(client, startTime, endTime, cloudDeviceMap);
        ArrayList<ActivityGoalInfo> agList = FitnessDataManager.pullActivityGoalData(client, startTime, endTime);
        // Workout goals are pulled only in this method.
        ArrayList<WorkoutGoalInfo> wgList = FitnessDataManager.pullWorkoutGoalData(client, startTime, endTime, cloudDeviceMap);

        int count;

        // insert the data to local device
        ContentResolver resolver = context.getContentResolver();

        // Activity, workout and sleep logs show three numbers: sessions classified for the type,
        // records read and the count the insert returned, e.g. (5, 5, 4).
        count = 0;
        if(aList.size() > 0)
            count = ExerciseTable.insertActivityFromCloud(resolver, aList);
        Log.v(TAG, String.format("[pullDataFromGoogleFit], Activity: cloud to local (%d, %d, %d)", classify.getCount(SessionClassifier.SessionType.Activity), aList.size(), count));

        count = 0;
        if(wList.size() > 0)
            count = ExerciseTable.insertWorkoutFromCloud(resolver, wList);
        Log.v(TAG, String.format("[pullDataFromGoogleFit], Workout: cloud to local (%d, %d, %d)", classify.getCount(SessionClassifier.SessionType.Workout), wList.size(), count));

        count = 0;
        if(sList.size() > 0)
            count = SleepInfoTable.insertSleepFromCloud(resolver, sList);
        Log.v(TAG, String.format("[pullDataFromGoogleFit], Sleep: cloud to local (%d, %d, %d)", classify.getCount(SessionClassifier.SessionType.Sleep), sList.size(), count));

        count = 0;
        // Data-source lists may be null, so their sizes fall back to 0 and the inserts are
        // skipped.
        int hrListCount = hrList != null? hrList.size():0;
        if(hrListCount > 0)
            count = BodyConditionsTable.insertHeartRateFromCloud(resolver, hrList);
        Log.v(TAG, String.format("[pullDataFromGoogleFit], Heart Rate: cloud to local (%d, %d)", hrListCount, count));

        count = 0;
        int agCount = agList != null?agList.size():0;
        if(agCount > 0)
            count = ActivityGoalTable.insertActivityGoalFromCloud(resolver, agList);
        Log.v(TAG, String.format("[pullDataFromGoogleFit], Activity Goal: cloud to local (%d, %d)", agCount, count));

        count = 0;
        int wgListCount = wgList != null?wgList.size():0;
        // Skipped when no workout goals came back; the log still reports the (0, 0) pair.
        if(wgListCount > 0)
            count = WorkoutGoalTable.insertWorkoutGoalFromCloud(resolver, wgList);
        Log.v(TAG, String.format("[pullDataFromGoogleFit], Workout Goal: cloud to local (%d, %d)", wgListCount, count));

        // update the new device in cloud and local
        for (DeviceInfo info : cloudDeviceMap.values()){
            // Only devices absent from allDeviceMap are written and then added to it, so a map
            // passed in and reused by the caller stops repeated inserts of the same device.
            if(info != null && !allDeviceMap.containsKey(info.getDeviceId())) {
                Log.v(TAG, "[pullDataFromGoogleFit], find new device: " + info.getDeviceId() + ";" + info.getName());
                DeviceInfoTable.setDeviceInfo(resolver, info, 0);
                allDeviceMap.put(info.getDeviceId(), info);
            }
        }
    }
}
