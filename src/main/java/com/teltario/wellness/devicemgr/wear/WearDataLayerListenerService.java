/*
 * Receives data-layer events and messages from a paired watch and turns them into database writes,
 * preference changes, service intents, file writes and an activity launch. onDataChanged freezes
 * the event buffer, opens its own blocking GoogleApiClient connection and hands each changed item
 * to a handler picked by URI path prefix. The bulk sync handler reads a JSON asset split into
 * per-kind sections, stores each kind through its repository and then advances the device's stored
 * per-kind sync times. onMessageReceived matches exact paths and mostly forwards the UTF-8 payload
 * to WorkoutUpdateService as intent extras. The WearDataLayerManager created in onCreate is shared
 * by the handlers for asset streams, syncing and pushing profile and idle-alarm settings, and is
 * disconnected in onDestroy.
 */
package com.teltario.wellness.devicemgr.wear;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.teltario.sharedata.CoachListSyncItem;
import com.teltario.sharedata.CoachSyncItem;
import com.teltario.sharedata.Device;
import com.teltario.sharedata.EcgListSyncItem;
import com.teltario.sharedata.ShareUtils;
import com.teltario.sharedata.SleepListSyncItem;
import com.teltario.sharedata.StepCountListSyncItem;
import com.teltario.wellness.activity.ActivityDetailActivity;
import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.ActivityRepository;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.DeviceInfoRepository;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.data.HeartRateRepository;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.ProfileRepository;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.data.SleepInfoRepository;
import com.teltario.wellness.data.WorkoutGoalInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.data.WorkoutRepository;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.profile.ProfileActivity;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.workout.WorkoutHelper;
import com.teltario.wellness.workout.WorkoutSPHelper;
import com.teltario.wellness.workout.WorkoutUpdateService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/**
 * Wearable listener service; the platform creates it, runs onCreate before any callback and
 * onDestroy last, so every field set in onCreate can be used by all handlers.
 */
public class WearDataLayerListenerService extends WearableListenerService {
    private static final String TAG = WearDataLayerListenerService.class.getSimpleName();
    /**
     * Used only by the idle-alarm handler, to tell in-process UI that a setting synced from the
     * watch changed.
     */
    private LocalBroadcastManager mLocalBroadcastMgr;
    /**
     * Created and connected in onCreate and disconnected in onDestroy; handlers use it to open
     * asset streams, request syncs and push settings back to the watch.
     */
    private WearDataLayerManager mWearDataLayerMgr;
    /**
     * Set to the service itself at the end of onCreate; used as the context for
     * WorkoutUpdateService intents and the goal conversion.
     */
    private Context mContext;

    public WearDataLayerListenerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocalBroadcastMgr = LocalBroadcastManager.getInstance(getApplicationContext());
        // The manager is connected here, before any data or message callback can reach the
        // handlers that depend on it.
        mWearDataLayerMgr = new WearDataLayerManager(this);
        mWearDataLayerMgr.connect();
        mContext = this;
    }

    @Override
    public void onDestroy() {
        // Disconnects before super.onDestroy so the manager's connection ends with the service.
        mWearDataLayerMgr.disconnect();
        super.onDestroy();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.d(TAG, "onDataChanged: " + dataEvents);

        // Frozen copies stay readable after the platform releases the DataEventBuffer, so the loop
        // below does not depend on the buffer's lifetime.
        final List<DataEvent> events = FreezableUtils
                .freezeIterable(dataEvents);

        // A separate client for this call only; the logcat handler needs it to fetch an asset
        // through Wearable.DataApi, and it is disconnected at the end of the method.
        GoogleApiClient googleApiClient = new GoogleApiClient.
                Builder(this).addApi(Wearable.API).build();
        // Blocks the calling thread for up to 30 seconds until the client connects or the timeout
        // expires.
        ConnectionResult connectionResult = googleApiClient.
                blockingConnect(30 /* timeout */, TimeUnit.SECONDS);

        // On a failed connection the whole batch is logged and skipped; no event in it is handled.
        if (!connectionResult.isSuccess()) {
            Log.e(TAG, "Failed to connect to GoogleApiClient");
        } else {
            for (DataEvent event : events) {
                if (event == null)
                    continue;
                int type = event.getType();
                Uri uri = event.getDataItem().getUri();
                String host = uri.getHost();
                String path = uri.getPath();
                Log.d(TAG, "onDataChanged: " + type + " / " + host + " / " + path);

                // Only changed items are dispatched; deletion events fall through without any
                // work.
                if (type == DataEvent.TYPE_CHANGED) {
                    // Prefixes are tested in this order and the first match wins, so a path such
                    // as "/ecg/123" goes to the heart-rate handler; paths that match none are
                    // ignored.
                    if (path.startsWith("/ecg")) {
                        processHeartRateData(event);
                    } else  if (path.startsWith("/wear-device-type")) {
                        processDeviceType(event);
                    } else if (path.startsWith("/sync_alldata_path")) {
                        processSyncData(event);
                    } else if (path.startsWith("/set_profile_from_wear_path")) {
                        processWearProfileData(event);
                    } else if (path.startsWith("/idle_alarm_from_wear_path")) {
                        processWearIdleAlarmData(event);
                    } else if (path.startsWith("/sync_db_path")) {
                        processWearDb(event);
                    } else if (path.startsWith("/sync_logcat_path")) {
                        // The logcat handler is the only one given the connected client, because
                        // it reads its asset directly through the Data API rather than through the
                        // manager.
                        processWearLogcat(event, googleApiClient);
                    } else if (path.startsWith("/next_goal")) {
                        // The next-goal path reuses the same goal update as the profile path,
                        // reading the goal value from a different key.
                        DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                        if(dataMap != null) {
                            updateActivityGoalToDB(dataMap, "key_profile_next_goal");
                        } else {
                            Log.e(TAG, "onDataChanged()::dataMap == null");
                        }
                    }
                }
            } //end of for
        }
        // Runs whether or not the connection succeeded, so the per-call client is always released.
        googleApiClient.disconnect();
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        Log.d(TAG, "onMessageReceived: " + messageEvent);

        // Guards against a missing event or path before the chain of equals checks below, which
        // would otherwise throw.
        if (messageEvent == null || messageEvent.getPath() == null) {
            Log.d(TAG, "onMessageReceived(), cannot get messageEvent info.");
            return;
        }

        // Tap the activity daily on zenWatch.
        if (messageEvent.getPath().equals("/activity_daily_detail_notification")) {
            // The payload is the watch's device name in UTF-8; if decoding throws, the name stays
            // empty and the method returns at the empty check.
            String deviceName = "";
            try {
                deviceName = new String (messageEvent.getData(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d(TAG, "MSG_PATH_OPEN_ACTIVITY_DAILY, deviceName: " + deviceName);
            if (deviceName == null || deviceName.isEmpty()) {
                Log.d(TAG, "deviceName is empty.");
                return;
            }

            // A sync is requested before the lookup; when the manager is missing or no stored
            // device has this name, control falls through to the warning and nothing opens.
            if (mWearDataLayerMgr != null) {
                mWearDataLayerMgr.sync(this);
                DeviceInfo device = DeviceManager.getDeviceInfoByName(deviceName);
                Log.d(TAG, "MSG_PATH_OPEN_ACTIVITY_DAILY, device: " + device);
                if (device != null) {
                    long deviceId = device.getDeviceId();
                    // Remembers the tapped device id in a private preference file, under a key
                    // that has the same name as the file.
                    SharedPreferences pref = getSharedPreferences("pref_last_device", Context.MODE_PRIVATE);
                    if (pref != null) {
                        pref.edit().putLong("pref_last_device", deviceId).apply();
                    }
                    // The device is marked as selected before the detail screen is started.
                    DeviceManager.setSelectedDevice(this, device);

                    Log.d(TAG, "Enter activity detail day page.");
                    Intent intent = new Intent();
                    intent.setClass(this, ActivityDetailActivity.class);
                    // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK;
                    // without it startActivity throws.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return;
                }
            }
            Log.w(TAG, "Cannot get ZenWatch device info, do nothing.");
        } else if (messageEvent.getPath().equals("/request_phone_gps_path")) {
            //  Open the recording/pause page on Wear.
            String extraMsg = "";
            // Payload decoding is best effort; on failure extraMsg stays empty and the else branch
            // below runs.
            try {
                extraMsg = new String(messageEvent.getData(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only the exact payload "sync_workout_status" also asks for the recording page; any
            // other payload, including an empty one, starts location sending without it.
            if ("sync_workout_status".equals(extraMsg)) {
                processSendLocationInfoToWear(true, true);
            } else {
                processSendLocationInfoToWear(true, false);
            }
        } else if (messageEvent.getPath().equals("/cancel_request_phone_gps_path")) {
            // The cancel path carries no payload; it goes to the stop branch of
            // processSendLocationInfoToWear.
            processSendLocationInfoToWear(false, false);
        } else if (messageEvent.getPath().equals("/sync_current_wear_workout_info_path")) {
            String extraMsg = "";
            try {
                extraMsg = new String(messageEvent.getData(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An empty payload, including one left empty by a decoding failure, is logged and no
            // service call is made.
            if (TextUtils.isEmpty(extraMsg)) {
                Log.w(TAG, "SYNC_CURRENT_WEAR_WORKOUT_INFO_PATH, extraMsg is empty.");
            } else {
                processSyncWorkoutStatus(extraMsg);
            }
        } else if (messageEvent.getPath().equals("/sync_current_wear_workout_state_path")) {
            // The state arrives as decimal text; it is parsed and range-checked in
            // processSyncWearWorkoutState, not here.
            String state = "";
            try {
                state = new String(messageEvent.getData(), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(state)) {
                Log.w(TAG, "SYNC_CURRENT_WEAR_WORKOUT_STATE_PATH, state is empty.");
            } else {
                processSyncWearWorkoutState(state);
            }
        } else if (messageEvent.getPath().equals("/is_send_gps_info_path")) {
            // This path carries no payload that is read; the manager is only given the context.
            mWearDataLayerMgr.setIsSendGpsToWear(mContext);
        }
    }

    @Override
    public void onPeerConnected(Node peer) {
        Log.d(TAG, "onPeerConnected: " + peer.getId() + " / " + peer.getDisplayName());
        mWearDataLayerMgr.setProfile(this);
        mWearDataLayerMgr.setIdleAlarm(this);
        mWearDataLayerMgr.setWorkoutCountdown(WorkoutSPHelper.getStartWorkoutCountdown(this));
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        Log.d(TAG, "onPeerDisconnected: " + peer.getId() + " / " + peer.getDisplayName());
    }

    /**
     * Both branches start WorkoutUpdateService and differ only in extras: (true, true) sends the
     * location flag plus the recording-page flag, (true, false) sends only the location flag, and
     * (false, any) sends only the remote-stop flag, so the second argument is ignored when
     * stopping.
     */
    private void processSendLocationInfoToWear(boolean isStartingTask, boolean isNeedShowingRecordingPage) {
        if (isStartingTask) {
            Intent intent = new Intent(mContext, WorkoutUpdateService.class);
            intent.putExtra("key_send_location_info_to_wear", true);
            if (isNeedShowingRecordingPage) {
                intent.putExtra("key_show_recording_page", true);
            }
            startService(intent);
        }
        else {
            Intent intent = new Intent(mContext, WorkoutUpdateService.class);
            intent.putExtra("key_stop_service_from_remote", true);
            startService(intent);
        }
    }

    /**
     * Forwards the watch's workout info string unparsed; WorkoutUpdateService receives it as a
     * string extra.
     */
    private void processSyncWorkoutStatus(String workoutInfoString) {
        Intent intent = new Intent(mContext, WorkoutUpdateService.class);
        intent.putExtra("key_sync_recording_page_info", workoutInfoString);
        startService(intent);
    }

    /**
     * Uses -1 as "no valid state": text that fails to parse leaves -1, and any negative number
     * such as "-3" is rejected the same way, while "0" or "2" is forwarded as an int extra.
     */
    private void processSyncWearWorkoutState(String stateString) {
        int state = -1;
        try {
            state = Integer.parseInt(stateString);
        } catch (Exception ex) {
            Log.e(TAG, "processSyncWearWorkoutState(), Exception: ", ex);
        }
        if (state < 0) {
            return;
        }
        Intent intent = new Intent(mContext, WorkoutUpdateService.class);
        intent.putExtra("key_sync_wear_state", state);
        startService(intent);
    }

    /**
     * Stores one heart-rate reading carried directly in a data item; nothing is written when
     * device_name is missing or is not valid Device JSON.
     */
    private void processHeartRateData(DataEvent event) {
        DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem())
                .getDataMap();

        long time           = dataMap.getLong("ecg_measure_time");
        int type            = dataMap.getInt("ecg_measure_type");
        int value           = dataMap.getInt("ecg_measure_value");
        // The comment is read as an int and turned into text for the log line only; it is not
        // stored.
        String comment      = String.valueOf(dataMap.getInt("ecg_measure_comment"));

        Device device = extractDevice(dataMap);
        if (device != null) {
            // The device record is added or refreshed before the reading is written under the same
            // id.
            int deviceId = DeviceManager.getDeviceId(device);
            DeviceInfo zenDevice = DeviceManager.addOrUpdateZenWatch(this, device, deviceId);

            // put to db
            HeartRateRepository heartRateRepository = FitnessRepositories.getHeartRateRepository();
            // Measure type 2 is stored as 1 and every other type as 3; processHeartRate applies
            // the same mapping to bulk-synced readings.
            HeartRateInfo hearRateInfo = new HeartRateInfo(time,
                    (type == 2) ? 1 : 3, value);
            heartRateRepository.setHeartRate(this, deviceId, hearRateInfo);

            Log.d(TAG, "[HeartRate]" + " TIME: " + time + ", " +
                    "TYPE: " + type + ", " +
                    "VALUE: " + value + ", " +
                    "COMMENT: " + comment + ", " +
                    "DEVICEID: " + zenDevice.getDeviceId());
        }
    }

    /**
     * Registers or refreshes the watch's device record from the device_name JSON; the result
     * object is returned unchanged and onDataChanged does not use it.
     */
    private WearDataEventResult processDeviceType(DataEvent event) {
        WearDataEventResult retVal = new WearDataEventResult();

        DataItem dataItem = event.getDataItem();
        DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();

        Device connectedWath = extractDevice(dataMap);
        if (connectedWath != null) {
            int deviceId = DeviceManager.getDeviceId(connectedWath);
            DeviceManager.addOrUpdateZenWatch(this, connectedWath, deviceId);
            dataMap.getBoolean("peer_connect", false);
        }

        return retVal;
    }

    /**
     * device_name holds a JSON-serialized Device; the method returns null when the key is absent
     * or the JSON is malformed, and each caller skips its work on null.
     */
    private Device extractDevice(DataMap map) {
        Device device = null;

        String dataMapString = map.getString("device_name", null);

        if (dataMapString == null) {
            Log.i(TAG, "Value of device_name is null");
        } else {
            try {
                Log.i(TAG, "device_name " + dataMapString);
                // A new Gson instance is built per call; JsonSyntaxException is the only failure
                // caught, and it leaves device as null.
                device = new Gson().fromJson(dataMapString, Device.class);
            } catch (JsonSyntaxException e) {
                Log.i(TAG, "Invalid json of device_name");
            }

        }
        return device;
    }

    /**
     * Imports a bulk sync from the watch, but only when the watch reports a sync time newer than
     * the phone's stored one for at least one data kind.
     */
    private void processSyncData(DataEvent event) {
        DataItem dataItem = event.getDataItem();
        DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();

        Device wearDevice = extractDevice(dataMap);
        if (wearDevice == null) {
            return;
        }

        int deviceId = DeviceManager.getDeviceId(wearDevice);
        // The device record is created or refreshed first, and its stored sync times are what the
        // watch's times are compared against.
        DeviceInfo deviceDb = DeviceManager.addOrUpdateZenWatch(this, wearDevice, deviceId);

        // A sync time the watch did not send counts as 0, which keeps the comparisons below free
        // of null unboxing on the watch side.
        Long lastStepSyncTime = wearDevice.getStepsynctime() == null ? 0L : wearDevice.getStepsynctime();
        Long lastWorkoutSyncTime = wearDevice.getWorkoutSyncTime() == null ? 0L : wearDevice.getWorkoutSyncTime();
        Long lastSleepSyncTime = wearDevice.getSleepSyncTime() == null ? 0L : wearDevice.getSleepSyncTime();
        Long lastHrSyncTime = wearDevice.getEcgsynctime() == null ? 0L : wearDevice.getEcgsynctime();
        // When the watch reports 0 for all four kinds, there is nothing to import and the asset is
        // not read.
        if ((lastStepSyncTime == 0) && (lastWorkoutSyncTime == 0) && (lastSleepSyncTime == 0) && (lastHrSyncTime == 0)) {
            return;
        }

        Long dbStepSyncTime = deviceDb.getLastStepSyncTime();
        Long dbWorkoutSyncTime = deviceDb.getLastWorkoutSyncTime();
        Long dbSleepSyncTime = deviceDb.getLastSleepSyncTime();
        Long dbHrSyncTime = deviceDb.getLastHrSyncTime();
        // Returns when the phone is at or ahead of the watch for every kind; for example, stored
        // step 1000 against watch step 900 with the other three equal returns, but watch step 1100
        // continues and all sections in the asset are imported.
        if ((dbStepSyncTime >= lastStepSyncTime) &&
                (dbWorkoutSyncTime >= lastWorkoutSyncTime) &&
                (dbSleepSyncTime >= lastSleepSyncTime) &&
                (dbHrSyncTime >= lastHrSyncTime)) {
            Log.i(TAG, "wear step data sync = " + String.valueOf(dbStepSyncTime) + ", " + String.valueOf(lastStepSyncTime) +
                    ", wear workout data sync = " + String.valueOf(dbWorkoutSyncTime) + ", " + String.valueOf(lastWorkoutSyncTime) +
                    ", wear sleep data sync = " + String.valueOf(dbSleepSyncTime) + ", " + String.valueOf(lastSleepSyncTime) +
                    ", wear ecg data sync = " + String.valueOf(dbHrSyncTime) + ", " + String.valueOf(lastHrSyncTime));
            return;
        }

        // The payload is an asset stored under the key "/data"; the data map itself only carries
        // the device and its sync times.
        Asset asset = dataMap.getAsset("/data");
        if (asset == null) {
            Log.d(TAG, "Asset must be non-null");
            return ;
        }

        // Asset streams are opened through the shared manager, not the per-call client created in
        // onDataChanged.
        InputStream inputStream =mWearDataLayerMgr.getInputStream(asset);
        if (inputStream == null) {
            Log.d(TAG, "Requested an unknown Asset");
            return;
        }

        // A null result means the stream was empty, and nothing is imported.
        String jsonResult = inputStream2String(inputStream);
        if (jsonResult == null) {
            return;
        }

        dataMap.getBoolean(ShareUtils.mIsSupportStepLength);
        // The text is a list of sections joined by "&", each of the form kind#json, or
        // kind#json#json for workouts, for example "stepcount#[...]&sleepnewdata#[...]".
        String[] result = jsonResult.split("&");
        // Each kind starts at -1, meaning no records were stored, which updateDeviceSyncTime
        // treats as "leave this sync time unchanged".
        Long maxDiffStepLastSync = new Long(-1);
        Long maxDiffWorkoutLastSync = new Long(-1);
        Long maxDiffHrLastSync = new Long(-1);
        Long maxDiffSleepLastSync = new Long(-1);
        for(String diffData: result) {
            if (diffData == null)
                continue;

            String[] startChar = diffData.split("#");
            // A section without a "#" separator has no JSON part and is skipped.
            if (startChar.length <= 1)
                continue;

            // Each matching section replaces the kind's latest time, so if a kind appears twice
            // only the last section's value is kept.
            if (diffData.startsWith("stepcount")) {
                maxDiffStepLastSync = processActivity(deviceId, startChar);
            } else if (diffData.startsWith("coachdata")) {
                maxDiffWorkoutLastSync = processWorkout(deviceId, startChar);
            } else if (diffData.startsWith("ecgdata")) {
                maxDiffHrLastSync = processHeartRate(deviceId, startChar);
            } else if (diffData.startsWith("sleepnewdata")) {
                maxDiffSleepLastSync = processSleep(deviceId, startChar);
            }
        }

        // Sync times are written only when at least one kind stored records.
        if ((maxDiffStepLastSync != -1) ||
                (maxDiffWorkoutLastSync != -1) ||
                (maxDiffHrLastSync != -1) ||
                (maxDiffSleepLastSync != -1)) {
            updateDeviceSyncTime(deviceId, maxDiffStepLastSync, maxDiffWorkoutLastSync, maxDiffHrLastSync, maxDiffSleepLastSync);
        }
    }

    /**
     * Parses strings[1] as a list of step-count items, stores them in one batch and returns the
     * latest item end time, or -1 when nothing was stored.
     */
    private Long processActivity(int id, String[] strings) {
        Long maxDiffLastSync = new Long(-1);
        List<StepCountListSyncItem> stepCountList = new Gson().fromJson(strings[1], new TypeToken<List<StepCountListSyncItem>>() {}.getType());
        if (stepCountList == null || stepCountList.size() == 0) {
            return maxDiffLastSync;
        }

        ArrayList<ActivityInfo> activityList = new ArrayList<>();
        for (StepCountListSyncItem item : stepCountList) {
            if (item == null)
                continue;

            Log.d(TAG, "[ACTIVITY] ID: " + item.getId() + ", START: " + item.getStart() + ", END: " + item.getEnd()
                    + ", COUNT: " + item.getStep_count() + ", STEP LENGTH: " + item.getStep_length_measure());

            DurationInfo duration = null;
            // A zero-length item gets a one-unit span, so start 5000 and end 5000 are stored as
            // 5000 to 5001.
            if (item.getStart() == item.getEnd()) {
                duration = new DurationInfo(item.getStart(), (item.getEnd() + 1));
            } else {
                duration = new DurationInfo(item.getStart(), item.getEnd());
            }

            ActivityInfo activityInfo;
            // Items without a step length use the four-argument constructor, so no step length is
            // passed for them.
            if (item.getStep_length_measure() == null) {
                activityInfo = new ActivityInfo(duration,
                        0,
                        item.getStep_count(),
                        null);
            } else {
                activityInfo = new ActivityInfo(duration,
                        0,
                        item.getStep_count(),
                        null,
                        item.getStep_length_measure());
            }

            activityList.add(activityInfo);
            // The returned time comes from item ends, so the highest end among stored items
            // becomes the new step sync time.
            if (item.getEnd() > maxDiffLastSync) {
                maxDiffLastSync = item.getEnd();
            }
        }

        // When every item was null, -1 is returned and the repository is not called.
        if (activityList.size() == 0) {
            maxDiffLastSync = new Long(-1);
        } else {
            ActivityRepository activityRepository = FitnessRepositories.getActivityRepository();
            activityRepository.addActivityInfo(this, id, activityList);

            Log.v(TAG, "[ACTIVITY] last sync time: " + maxDiffLastSync);
        }

        return maxDiffLastSync;
    }

    /**
     * strings[1] holds workout summaries, which are only logged; strings[2] holds the detail
     * records that are stored, so a section without a third part stores nothing and returns -1.
     */
    private Long processWorkout(int id, String[] strings) {
        Long maxDiffLastSync = new Long(-1);
        processRecord(id, strings[1]);
        if (strings.length > 2) {
            maxDiffLastSync = processDetailRecord(strings[1], id, strings[2]);
        }
        return maxDiffLastSync;
    }

    /**
     * Parses the summary list and writes one log line per entry; nothing from it reaches a
     * repository.
     */
    private void processRecord(int id, String record) {
        if (record == null)
            return;

        List<CoachSyncItem> recordList = new Gson().fromJson(record, new TypeToken<List<CoachSyncItem>>() {}.getType());
        if (recordList == null || recordList.size() == 0) {
            return;
        }

        for (CoachSyncItem item : recordList) {
            Log.d(TAG, "[WORKOUT]" + " START: " + item.getStart() + "," +
                    " END: " + item.getEnd() + "," +
                    " DURATION: " + item.getDuration() + "," +
                    " TYPE: " + item.getType() + "," +
                    " VALUE: " + item.getValue() + "," +
                    " STEP LENGTH: " + item.getStepLength() + "," +
                    " WEIGHT: " + item.getWeight() + "," +
                    " WEIGHT UNIT: " + item.getWeightUnit());
        }
    }

    /**
     * Converts each workout detail item into a WorkoutInfo plus WorkoutGoalInfo and stores them,
     * returning the latest end time among stored items or -1.
     */
    private Long processDetailRecord(String record, int id, String recordDetail) {
        Long maxDiffLastSync = new Long(-1);

        if (recordDetail == null)
            return maxDiffLastSync;

        List<CoachListSyncItem> recordDetailList = new Gson().fromJson(recordDetail, new TypeToken<List<CoachListSyncItem>>() {}.getType());
        if (recordDetailList == null || recordDetailList.size() == 0) {
            return maxDiffLastSync;
        }

        WorkoutRepository workoutRepository = FitnessRepositories.getWorkoutRepository();

        // 70 is the fallback when no profile exists; the weight only feeds the calorie estimate in
        // the code 104 branch.
        int weight = 70;
        Profile profile = WellnessUtils.getProfile(getApplicationContext());
        if (profile != null) {
            weight = profile.getWeight();
        }

        for (CoachListSyncItem item : recordDetailList) {
            if (item == null)
                continue;

            Log.d(TAG, "[WORKOUT] ID: " + item.getId() + ", START: " +  item.getStart() + ", END: " +  item.getEnd()
                    + ", DURATION: " + item.getDuration() + ", VALUE: " + item.getValue()
                    + ", PERCENT: " + item.getPercent() + ", TYPE: " + item.getType()
                    + ", DEVICE ID: " + item.getDeviceId() + ", STEP LENGTH: " + item.getStepLength()
                    + ", WEIGHT: " + item.getWeight() + ", WEIGHT UNIT: " + item.getWeightUnit());

            int step = item.getValue();
            int stepLength = 0;
            int calories = 0;
            int type = -1;

            // The converted value is cast to int, so any fractional part is dropped.
            if (item.getStepLength() != null) {
                // convert cm to m as default.
                stepLength = (int)WellnessUtils.cmToM(item.getStepLength());
            }

            // Watch type codes 100 to 108 are mapped to local types; a null or unlisted code gives
            // -1, and such an item is neither stored nor counted toward the sync time.
            if (item.getType() == null) {
                type = -1;
            } else {
                switch (item.getType()) {
                    case 100:
                        type = 3;
                        break;

                    case 101:
                        type = 4;
                        break;

                    case 102:
                        type = 5;
                        break;

                    case 103:
                        type = 2;
                        break;

                    // For code 104 the item's value is moved into stepLength and the step count is
                    // set to 0, overriding any converted step length.
                    case 104:
                        type = 7;

                        stepLength = step;
                        step = 0;

                        // convert kcal to 0.1kcal as default.
                        calories = (int)WellnessUtils.kcalToOneTenthCal(WorkoutHelper.CyclingCaloriesInKcal(item.getDuration(), stepLength, weight));
                        break;

                    case 105:
                        type = 8;
                        break;

                    case 106:
                        type = 9;
                        break;

                    case 107:
                        type = 10;
                        break;

                    case 108:
                        type = 11;
                        break;

                    default:
                        type = -1;
                        break;
                }
            }

            if (type != -1) {
                List<Location> locationList = new ArrayList<>();
                // Coordinates come as parallel comma-separated strings; a route is built only when
                // both exist, have equal counts and hold more than one point, so "1.0,2.0" with
                // "3.0,4.0" yields two locations while a single point yields an empty list.
                if (item.getLongitude() != null && !item.getLongitude().equals("")
                        && item.getLatitude() != null && !item.getLatitude().equals("")) {
                    String longitudeArr[] = item.getLongitude().split(",");
                    String latitudeArr[] = item.getLatitude().split(",");
                    if (longitudeArr.length == latitudeArr.length && longitudeArr.length > 1) {
                        for (int i = 0; i < longitudeArr.length; i++) {
                            Location location = new Location("cycling");
                            location.setLongitude(Double.valueOf(longitudeArr[i]));
                            location.setLatitude(Double.valueOf(latitudeArr[i]));
                            locationList.add(i, location);
                        }
                    }
                }

                // The end is derived from start plus duration, read as seconds: start 1,000,000
                // with duration 60 gives an end of 1,060,000; item.getEnd() is used only for the
                // sync time.
                DurationInfo duration = new DurationInfo(item.getStart(), (item.getStart() + item.getDuration()*1000L));
                WorkoutInfo workoutInfo = new WorkoutInfo(duration,
                            step,
                            type,
                            stepLength,
                            calories,
                            0,
                            locationList,
                            id);

                WorkoutGoalInfo workoutGoal = null;
                // The weight text is parsed as a float and scaled by 10 into an int, so "65.5" is
                // stored as 655; a missing weight or weight unit is stored as 0.
                workoutGoal = new WorkoutGoalInfo(id,
                            type,
                            4,
                            item.getPercent(),
                            (item.getWeightUnit() == null) ? 0 : item.getWeightUnit(),
                            (item.getWeight() == null) ? 0 : (int)(Float.valueOf(item.getWeight()) * 10.0F));
                workoutRepository.setWorkoutInfoWithGoal(this, id, workoutInfo, workoutGoal);
                // Only stored items can raise the returned time.
                if (item.getEnd() > maxDiffLastSync) {
                    maxDiffLastSync = item.getEnd();
                }
            }
        }

        Log.d(TAG, "[WORKOUT] last sync time: " + maxDiffLastSync);
        return maxDiffLastSync;
    }

    /**
     * Parses strings[1] as a list of heart-rate readings, writes each one separately and returns
     * the latest measure time, or -1 when none was written.
     */
    private Long processHeartRate(@NonNull int id, @NonNull String[] strings) {
        Long maxDiffLastSync = new Long(-1);
        List<EcgListSyncItem> ecgList = new Gson().fromJson(strings[1], new TypeToken<List<EcgListSyncItem>>() {}.getType());
        if (ecgList == null || ecgList.size() == 0) {
            return maxDiffLastSync;
        }

        HeartRateRepository heartRateRepository = FitnessRepositories.getHeartRateRepository();

        for (EcgListSyncItem item : ecgList) {
            if (item == null)
                continue;

            Log.d(TAG, "[HEARTRATE] ID: " + item.getId() + ", TIME: " +  item.getMeasure_time() + ", VALUE: "
                    + item.getMeasure_value() + ", TYPE: " + item.getMeasure_type()+ ", COMMENT: "
                    + item.getMeasure_comment() + ", DEVICEID: " + item.getDeviceId());

            HeartRateInfo hearRateInfo = new HeartRateInfo(item.getMeasure_time(),
                    (item.getMeasure_type() == 2) ? 1 : 3,
                    item.getMeasure_value().intValue());
            heartRateRepository.setHeartRate(this, id, hearRateInfo);
            if (item.getMeasure_time() > maxDiffLastSync) {
                maxDiffLastSync = item.getMeasure_time();
            }
        }

        Log.v(TAG, "[HEARTRATE] last sync time: " + maxDiffLastSync);
        return maxDiffLastSync;
    }

    /**
     * Parses strings[1] as a list of sleep records, stores all of them in one repository call and
     * returns the latest end time, or -1 if the list was empty.
     */
    private Long processSleep(@NonNull int id, @NonNull String[] strings) {
        Long maxDiffLastSync = new Long(-1);

        List<SleepListSyncItem> sleepList = new Gson().fromJson(strings[1], new TypeToken<List<SleepListSyncItem>>() {}.getType());
        if (sleepList == null || sleepList.size() == 0) {
            return maxDiffLastSync;
        }

        SleepInfoRepository sleepInfoRepository = FitnessRepositories.getSleepInfoRepository();
        ArrayList<SleepInfo> sleepInfoList = new ArrayList<>();

        for (SleepListSyncItem item : sleepList) {
            if (item == null)
                continue;

            Log.d(TAG, "[SLEEP] ID: " + item.getId() + ", START: " + item.getStart() + ", END: " + item.getEnd()
                    + ", DATE: " + item.getDate() + ", DATA: " + item.getData() + ", DEVIEID: " + item.getDeviceId());

            SleepInfo sleepInfo = new SleepInfo(item.getStart(), item.getEnd(), item.getData());
            sleepInfoList.add(sleepInfo);
            if (item.getEnd() > maxDiffLastSync) {
                maxDiffLastSync = item.getEnd();
            }
        }
        // Runs even when every item was null, in which case the list is empty and -1 is returned.
        sleepInfoRepository.setSleepInfo(this, id, sleepInfoList);
        Log.v(TAG, "[SLEEP] last sync time: " + maxDiffLastSync);

        return maxDiffLastSync;
    }

    /**
     * The Long values from processSyncData are unboxed into these parameters, with -1 meaning no
     * records of that kind were stored.
     */
    private void updateDeviceSyncTime(int deviceId, long maxDiffStepLastSync, long maxDiffWorkoutLastSync, long maxDiffHrLastSync, long maxDiffSleepLastSync) {
        List<DeviceInfo> deviceList = DeviceManager.getAllDeviceList();
        DeviceInfo currentDevice = null;
        // The device is looked up in the full device list by id; when no entry matches, no sync
        // time is saved.
        for (DeviceInfo item : deviceList) {
            if (item == null)
                continue;

            if (item.getDeviceId() == deviceId) {
                currentDevice = item;
                break;
            }
        }

        if (currentDevice == null)
            return;

        // Each sync time only moves forward: stored 2000 with new 1500 is left alone, stored 2000
        // with new 2500 becomes 2500.
        if ((maxDiffStepLastSync != -1) && (currentDevice.getLastStepSyncTime() < maxDiffStepLastSync)) {
            currentDevice.setLastStepSyncTime(maxDiffStepLastSync);
        }

        if ((maxDiffWorkoutLastSync != -1) && (currentDevice.getLastWorkoutSyncTime() < maxDiffWorkoutLastSync)) {
            currentDevice.setLastWorkoutSyncTime(maxDiffWorkoutLastSync);
        }

        if ((maxDiffHrLastSync != -1) && (currentDevice.getLastHrSyncTime() < maxDiffHrLastSync)) {
            currentDevice.setLastHrSyncTime(maxDiffHrLastSync);
        }

        if ((maxDiffSleepLastSync != -1) && (currentDevice.getLastSleepSyncTime() < maxDiffSleepLastSync)) {
            currentDevice.setLastSleepSyncTime(maxDiffSleepLastSync);
        }

        // The record is written once after all four checks, even when none of the fields changed.
        DeviceInfoRepository deviceInfoRepository= FitnessRepositories.getDeviceInfoRepository();
        deviceInfoRepository.updateDeviceInfo(this, currentDevice);
    }

    /**
     * Scanner.next() with the default whitespace delimiter returns only the first whitespace-free
     * token; an empty stream throws NoSuchElementException and the method returns null.
     */
    private String inputStream2String(InputStream is) {
        Scanner scanner = new Scanner(is);
        try {
            return scanner.next();
        } catch (java.lang.IllegalStateException ex) {
            ex.printStackTrace();
        } catch (NoSuchElementException ex) {
            ex.printStackTrace();
        } finally {
            // Closing the scanner also closes the asset input stream it wraps.
            scanner.close();
        }
        return null;
    }

    /**
     * One profile data item carries both the profile fields and the step goal, so both updates
     * read the same map.
     */
    private void processWearProfileData(DataEvent event) {
        final DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
        if(dataMap != null) {
            updateProfileToDB(dataMap);
            updateActivityGoalToDB(dataMap, "key_profile_step_goal");
        } else {
            Log.e(TAG, "processWearProfileData()::dataMap == null");
        }
    }

    private void updateProfileToDB(final DataMap dataMap) {
        final ProfileRepository profileRepository = FitnessRepositories.getProfileRepository();
        // The class hash of ProfileActivity serves as the request code; the check in the callback
        // only accepts results for this request.
        profileRepository.getProfile(this, ProfileActivity.class.hashCode(), new ProfileRepository.GetProfileCallback() {
            @Override
            public void onProfileLoaded(int requestCode, Profile profile) {
                if (requestCode == ProfileActivity.class.hashCode()) {
                    // Missing keys fall back to these defaults, for example height 170 and weight
                    // 60, with units 0.
                    int gender = dataMap.getInt("key_profile_gender", 0);
                    int height_num = dataMap.getInt("key_profile_height", 170);
                    int height_unit = dataMap.getInt("key_profile_height_unit", 0);
                    int weight_num = dataMap.getInt("key_profile_weight", 60);
                    int weight_unit = dataMap.getInt("key_profile_weight_unit", 0);
                    int distance_unit = dataMap.getInt("key_profile_distance_unit", 0);
                    if (profile != null) {
                        int mod_height = height_num;
                        int mod_weight = weight_num;

                        // Height unit 1 is converted to centimeters and rounded; any other unit
                        // value keeps the number as sent.
                        if (height_unit == 1) {
                            // input data type is Inch, 1Inch = 2.54, round number by Integer
                            mod_height = Math.round(WellnessUtils.inchesToCm(height_num + 22));
                            // keep the stored height when the converted value differs by at most 2 cm
                            if(Math.abs(mod_height - profile.getHeight()) <= 2){
                                mod_height = profile.getHeight();
                            }
                        }

                        // Weight unit 1 is converted to kilograms and rounded to a whole number;
                        // other units keep the number as sent.
                        if (weight_unit == 1) {
                            // input data type is Lb, 1Lb = 0.45359237, round number by Integer
                            mod_weight = Math.round(WellnessUtils.lbsToKg(weight_num));
                        }

                        profile.setGender(gender);
                        profile.setHeight(mod_height);
                        profile.setHeight_unit(height_unit);
                        profile.setWeight(mod_weight);
                        profile.setWeight_unit(weight_unit);
                        profile.setDistance_unit(distance_unit);

                        // WearDataLayerListenerService.this is needed here because plain this
                        // refers to the anonymous callback.
                        profileRepository.updateProfile(WearDataLayerListenerService.this, profile);
                    } else {
                        // With no stored profile, a new one is created from the raw watch numbers
                        // without any unit conversion.
                        profile = new Profile(0L,
                                null, null,
                                -1,
                                null, null, null,
                                gender, height_num, height_unit, weight_num, weight_unit,
                                0L, 0, 0L);

                        profileRepository.addProfile(WearDataLayerListenerService.this, profile);
                    }
                }
            }
        });
    }

    /**
     * Stores a new activity goal from the watch; keyGoal names the map key holding the value,
     * either the profile step goal or the next goal.
     */
    private void updateActivityGoalToDB(final DataMap dataMap, String keyGoal) {
        // The goal type starts at 0 and is replaced by the last stored goal's type when one
        // exists.
        int new_activity_goal_type = 0;
        ActivityRepository activityRepository = FitnessRepositories.getActivityRepository();
        if (activityRepository != null) {
            ActivityGoalInfo activityGoalInfo = activityRepository.getLastActivityGoal(this);
            if (activityGoalInfo != null) {
                new_activity_goal_type  = activityGoalInfo.getType();
            }
        }

        int new_activity_goal_value = dataMap.getInt(keyGoal);
        // DataMap returns false and 0 for missing keys, so a watch that omits the support flag
        // goes through the conversion branch.
        boolean bIsSupportGoalType = dataMap.getBoolean("key_profile_supported_goal_type");
        int newGoalType = dataMap.getInt("key_profile_goal_type");
        Log.d(TAG, "[updateActivityGoalToDB], New goal value: " + String.valueOf(new_activity_goal_value) + ", " + bIsSupportGoalType );

        // Without goal-type support, the previous type is kept and the value is converted for the
        // watch's type; with support, the watch's type and value are taken as sent.
        if (!bIsSupportGoalType) {
            new_activity_goal_value = ActivityGoalInfo.transferGoalValueForWatch(mContext, new_activity_goal_value, newGoalType);
        } else {
            new_activity_goal_type = newGoalType;
        }
        Log.d(TAG, "[updateActivityGoalToDB], final goal value: " + String.valueOf(new_activity_goal_value));

        if (activityRepository != null) {
            // Timestamped with the current time and saved through the watch-specific setter.
            ActivityGoalInfo activityGoal = new ActivityGoalInfo(System.currentTimeMillis(),
                    new_activity_goal_type,
                    new_activity_goal_value);
            activityRepository.setActivityGoalFromWatch(this, System.currentTimeMillis(), activityGoal);
        }
    }

    private void processWearIdleAlarmData(DataEvent event) {
        DataItem dataItem = event.getDataItem();
        DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
        // The switch defaults to on when the key is missing.
        boolean alarmon = dataMap.getBoolean("key_idle_alarm_switch", true);

        Log.i("DataEventHelper", "SyncIdleAlarm KEY_IDLE_ALARM_SWITCH " + alarmon);

        final SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("key_idle_alarm_switch", alarmon);
        // commit writes the preference synchronously, before the setting is pushed back through
        // the manager and the UI is notified.
        editor.commit();

        mWearDataLayerMgr.setIdleAlarm(this);

        // capable of update IdleAlarm Switch ui on timeline activity
        mLocalBroadcastMgr.sendBroadcast(new Intent("com.teltario.wellness.sync"));
    }

    private void processWearDb(DataEvent event) {
    }

    /**
     * Copies a logcat archive asset from the watch into a folder inside the app's data directory,
     * using the client connected in onDataChanged.
     */
    private void processWearLogcat(DataEvent event, GoogleApiClient googleApiClient) {
        if (event == null || googleApiClient == null) {
            Log.w(TAG, "processWearLogcat(), dataEvent == null || googleApiClient == null");
            return;
        }

        DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
        Asset asset = dataMap.getAsset("/sync_logcat_data_key");
        if (asset == null) {
            Log.w(TAG, "processWearLogcat(), asset == null");
            return;
        }

        String logcatFileName = dataMap.getString("/sync_logcat_file_name");
        if (TextUtils.isEmpty(logcatFileName)) {
            Log.w(TAG, "processWearLogcat(), cannot get logcat file name.");
            // Without a file name from the watch, a name built from the current time in
            // milliseconds is used, so each such transfer gets its own file.
            logcatFileName = "" + System.currentTimeMillis() + "_wear_zenfit_logcat.zip";
        }

        // await blocks until the asset's file descriptor is available.
        InputStream assertInputStream = Wearable.DataApi.getFdForAsset(googleApiClient, asset)
                .await().getInputStream();
        if (assertInputStream == null) {
            Log.w(TAG, "processWearLogcat(), assertInputStream == null");
            return;
        }

        String directoryName = "/ZenfitLogcat";
        String dirPath = getApplicationInfo().dataDir + directoryName;
        createLogcatFolder(dirPath);

        String logcatPath = dirPath + "/" + logcatFileName;
        File logcatFile = new File(logcatPath);
        // A name such as "../other.zip" resolves outside the logcat folder and is rejected; the
        // asset stream is closed before returning so it is not left open.
        if (!isInsideDirectory(new File(dirPath), logcatFile)) {
            Log.w(TAG, "processWearLogcat(), invalid logcat file name: " + logcatFileName);
            try {
                assertInputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "processWearLogcat(), IOException: ", e);
            }
            return;
        }
        // An existing file with the same name is deleted before the new archive is written.
        if (logcatFile.exists()) {
            Log.i(TAG, "delete old logcat file: " + logcatPath);
            boolean ret = logcatFile.delete();
            Log.i(TAG, "delete file result:" + ret);
        }
        ShareUtils.writeStreamToFile(assertInputStream, logcatFile);
    }

    /**
     * The separator is appended so a sibling such as "/data/logs2/a" does not pass as inside
     * "/data/logs"; canonical paths resolve ".." and links before the prefix test.
     */
    private boolean isInsideDirectory(File dir, File file) {
        try {
            String dirCanonicalPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirCanonicalPath);
        } catch (IOException e) {
            Log.e(TAG, "isInsideDirectory(), IOException: ", e);
            return false;
        }
    }

    /**
     * mkdir creates only the last path component, which works here because the app's data
     * directory already exists; its result is not checked.
     */
    private void createLogcatFolder(String dirPath) {
        File file = new File(dirPath);
        if (!file.exists()) {
            Log.d(TAG, "createLogcatFolder(), creating directory: " + dirPath);
            try {
                file.mkdir();
            } catch(SecurityException se) {
                Log.e(TAG, "createLogcatFolder(), SecurityException: ", se);
            }
        }
    }
}
