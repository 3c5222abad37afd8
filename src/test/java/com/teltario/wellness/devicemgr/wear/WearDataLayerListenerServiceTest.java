/*
 * Checks how the wear listener service handles what a paired watch sends. Each test builds data
 * items and calls onDataChanged directly, then reads the results through the fitness repositories,
 * the device manager, preferences, local broadcasts or files. Storing often happens on other
 * threads, so checks wait through Host.await. What the phone sends back is read from the data
 * items recorded by Wearable, which setUp resets before each test. registerWatch must run first in
 * tests that need the watch stored and listed as a device.
 */
package com.teltario.wellness.devicemgr.wear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.teltario.wellness.Host;
import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.DeviceExerciseRepository;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.devicemgr.mobile.MobileDataLayerListenerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives WearDataLayerListenerService as a paired watch would: data items and messages built
 * with the stand-in's constructors are handed to its callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class WearDataLayerListenerServiceTest {

    private static final long HOUR = 3600_000L;
    private static final String NAME = "ZenWatch 3 5A";
    private static final String ADDR = "AA:BB:CC:DD:EE:FF";
    /**
     * This is the id the app is expected to give this watch: the hash code of its name joined with
     * its address.
     */
    private static final int WATCH_ID = (NAME + ADDR).hashCode();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The current time is rounded down to a whole hour, for example 10:37 becomes 10:00, so every
     * offset below falls on an hour.
     */
    private final long now = System.currentTimeMillis() / HOUR * HOUR;
    private WearDataLayerListenerService service;

    @Before
    public void setUp() {
        // The reset clears the recorded data items, so published() sees only what this test
        // produced.
        Wearable.reset();
        service = Robolectric.buildService(WearDataLayerListenerService.class).create().get();
    }

    /** AsyncTasks and the device manager run on real threads; callbacks need the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Host.await reports whether the condition came true, and the assertion fails if it did
        // not in time.
        assertTrue(Host.await(done));
    }

    /**
     * The four arguments fill the step, heart rate, workout and sleep sync time fields of the
     * device JSON.
     */
    private static String deviceJson(long stepSync, long hrSync, long workoutSync, long sleepSync) {
        return "{\"id\":1,\"name\":\"" + NAME + "\",\"blueaddr\":\"" + ADDR + "\",\"isrobin\":false,"
                + "\"model\":3,\"lastconnecttime\":0,\"stepsynctime\":" + stepSync
                + ",\"ecgsynctime\":" + hrSync + ",\"workoutSyncTime\":" + workoutSync
                + ",\"sleepSyncTime\":" + sleepSync + "}";
    }

    private void put(String path, DataMap map) {
        // The URI path selects the handler, and the host names the sending node.
        DataItem item = new DataItem(Uri.parse("wear://watch-1" + path), map);
        // A single TYPE_CHANGED event is wrapped in a buffer and delivered on the test thread.
        service.onDataChanged(new DataEventBuffer(new DataEvent(DataEvent.TYPE_CHANGED, item)));
    }

    /**
     * The helper scans the stored devices for WATCH_ID and returns null when the watch is not
     * there yet.
     */
    private DeviceInfo storedWatch() {
        for (DeviceInfo d : FitnessRepositories.getDeviceInfoRepository().getDeviceInfo(context)) {
            if (d.getDeviceId() == WATCH_ID) {
                return d;
            }
        }
        return null;
    }

    /**
     * This checks the device manager's list by name, not the database.
     */
    private static boolean listed() {
        return DeviceManager.getDeviceInfoByName(NAME) != null;
    }

    /**
     * peer_connect is set to true, and the helper waits for both the stored row and the listed
     * device, because the two are filled separately.
     */
    private void registerWatch() throws InterruptedException {
        DataMap map = new DataMap();
        map.putString("device_name", deviceJson(0, 0, 0, 0));
        map.putBoolean("peer_connect", true);
        put("/wear-device-type", map);
        await(() -> storedWatch() != null);
        await(WearDataLayerListenerServiceTest::listed);
    }

    /**
     * Data maps are collected from every recorded item whose URI path matches, in the order the
     * items are returned.
     */
    private List<DataMap> published(String path) {
        List<DataMap> maps = new ArrayList<>();
        for (DataItem item : Wearable.getDataItems()) {
            if (path.equals(item.getUri().getPath())) {
                maps.add(DataMapItem.fromDataItem(item).getDataMap());
            }
        }
        return maps;
    }

    @Test
    public void watchRegistersAsDevice() throws Exception {
        // Background tasks are held: the new watch must be stored before the device list that
        // its registration rebuilds is read back.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        // The JSON has no sync times, which shows a name, an address and a model are enough to
        // register.
        DataMap map = new DataMap();
        map.putString("device_name", "{\"name\":\"ZenWatch 2 5B\",\"blueaddr\":\"11:22:33:44:55:66\",\"model\":2}");
        put("/wear-device-type", map);

        int id = ("ZenWatch 2 5B" + "11:22:33:44:55:66").hashCode();
        DeviceInfo stored = null;
        for (DeviceInfo d : FitnessRepositories.getDeviceInfoRepository().getDeviceInfo(context)) {
            // The loop keeps the matching device, and stored stays null if none matches.
            stored = d.getDeviceId() == id ? d : stored;
        }
        assertEquals("11:22:33:44:55:66", stored.getBlueAddr());
        assertEquals(2, stored.getModel());
        assertEquals(id, DeviceManager.getDeviceInfoByName("ZenWatch 2 5B").getDeviceId());
    }

    @Test
    public void fullSyncStoresRecordsAndAdvancesSyncTimes() throws Exception {
        registerWatch();
        // The phone's own layer binds a local service Robolectric cannot hand a binder for.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(context, MobileDataLayerListenerService.class));
        // Syncing and then connecting should publish a sync request that names the watch.
        DeviceManager.syncDevices(context);
        DeviceManager.connectDevices();
        await(() -> !published("/request_sync_data_path").isEmpty());
        String request = published("/request_sync_data_path").get(0).getString("device_name");
        assertTrue(request, request.contains(NAME));

        // The steps cover ten minutes three hours ago, the workout half an hour two hours ago, the
        // heart rate reading is an hour ago, and sleep runs from 11 to 4 hours ago.
        long stepEnd = now - 3 * HOUR + 600_000;
        long workoutEnd = now - 2 * HOUR + 1_800_000;
        long hrTime = now - HOUR;
        long sleepEnd = now - 4 * HOUR;
        // The payload is '&'-separated sections, each a name, '#' and a JSON array; the coachdata
        // section carries two '#'-separated arrays.
        String payload = "stepcount#[{\"id\":1,\"start\":" + (now - 3 * HOUR) + ",\"end\":" + stepEnd
                + ",\"step_count\":800,\"step_length_measure\":70}]"
                + "&coachdata#[{\"start\":" + (now - 2 * HOUR) + ",\"end\":" + workoutEnd
                + ",\"duration\":1800,\"type\":100,\"value\":4000}]"
                + "#[{\"id\":1,\"start\":" + (now - 2 * HOUR) + ",\"end\":" + workoutEnd
                + ",\"duration\":1800,\"value\":4000,\"percent\":80,\"type\":100,\"deviceId\":1,"
                + "\"stepLength\":300000,\"weight\":\"62.5\",\"weightUnit\":0}]"
                + "&ecgdata#[{\"id\":1,\"measure_time\":" + hrTime + ",\"measure_value\":72,"
                + "\"measure_type\":2,\"measure_comment\":\"\",\"deviceId\":1}]"
                + "&sleepnewdata#[{\"id\":1,\"start\":" + (now - 11 * HOUR) + ",\"end\":" + sleepEnd
                + ",\"date\":\"20261217\",\"data\":\"1,1,2,2,3\",\"deviceId\":1}]";
        DataMap map = new DataMap();
        // The device JSON carries the sync times the phone should store, and these are checked at
        // the end.
        map.putString("device_name", deviceJson(stepEnd, hrTime, workoutEnd, sleepEnd));
        map.putBoolean("is_support_step_length", true);
        // The records travel as an asset under the key "/data", not inline in the map.
        map.putAsset("/data", Asset.createFromBytes(payload.getBytes(StandardCharsets.UTF_8)));
        put("/sync_alldata_path", map);

        // The cast gives access to queries for one device.
        DeviceExerciseRepository repo = (DeviceExerciseRepository) FitnessRepositories.getActivityRepository();
        await(() -> !repo.getActivityInfo(context, WATCH_ID, now - 4 * HOUR, now).isEmpty());
        ActivityInfo steps = repo.getActivityInfo(context, WATCH_ID, now - 4 * HOUR, now).get(0);
        assertEquals(800, steps.getStepCount());

        // The coach record of type 100 is expected back as a run.
        await(() -> !repo.getWorkoutInfo(context, WATCH_ID, now - 3 * HOUR, now, WorkoutInfo.TYPE_RUN).isEmpty());
        WorkoutInfo run = repo.getWorkoutInfo(context, WATCH_ID, now - 3 * HOUR, now, WorkoutInfo.TYPE_RUN).get(0);
        assertEquals(4000, run.getCounts());

        await(() -> !FitnessRepositories.getHeartRateRepository()
                .getHeartRate(context, WATCH_ID, now - 2 * HOUR, now).isEmpty());
        HeartRateInfo beat = FitnessRepositories.getHeartRateRepository()
                .getHeartRate(context, WATCH_ID, now - 2 * HOUR, now).get(0);
        assertEquals(72, beat.getBeat());

        await(() -> !FitnessRepositories.getSleepInfoRepository()
                .getSleepInfo(context, WATCH_ID, now - 12 * HOUR, now).isEmpty());
        SleepInfo night = FitnessRepositories.getSleepInfoRepository()
                .getSleepInfo(context, WATCH_ID, now - 12 * HOUR, now).get(0);
        // The sleep record's end becomes the leave-bed time.
        assertEquals(sleepEnd, night.getLeaveBedTime());

        // The test waits for the sleep sync time before reading the other sync times from the same
        // row.
        await(() -> storedWatch().getLastSleepSyncTime() == sleepEnd);
        DeviceInfo stored = storedWatch();
        assertEquals(stepEnd, stored.getLastStepSyncTime());
        assertEquals(workoutEnd, stored.getLastWorkoutSyncTime());
        assertEquals(hrTime, stored.getLastHrSyncTime());
    }

    @Test
    public void heartRateReadingIsStored() throws Exception {
        long time = now - HOUR / 2;
        DataMap map = new DataMap();
        map.putString("device_name", deviceJson(0, 0, 0, 0));
        // The reading's time, type and value are sent as separate keys.
        map.putLong("ecg_measure_time", time);
        map.putInt("ecg_measure_type", 2);
        map.putInt("ecg_measure_value", 66);
        put("/ecg", map);

        await(() -> !FitnessRepositories.getHeartRateRepository()
                .getHeartRate(context, WATCH_ID, time - 1000, time + 1000).isEmpty());
        HeartRateInfo beat = FitnessRepositories.getHeartRateRepository()
                .getHeartRate(context, WATCH_ID, time - 1000, time + 1000).get(0);
        assertEquals(66, beat.getBeat());
        // Type 2 is sent and type 1 is read back.
        assertEquals(1, beat.getMeasureType());
    }

    @Test
    public void profileAndGoalTravelBothWays() throws Exception {
        DataMap map = new DataMap();
        map.putInt("key_profile_gender", 1);
        map.putInt("key_profile_height", 165);
        map.putInt("key_profile_height_unit", 0);
        map.putInt("key_profile_weight", 55);
        map.putInt("key_profile_weight_unit", 0);
        map.putInt("key_profile_distance_unit", 0);
        map.putInt("key_profile_step_goal", 8000);
        map.putBoolean("key_profile_supported_goal_type", true);
        map.putInt("key_profile_goal_type", ActivityGoalInfo.TYPE_STEP);
        put("/set_profile_from_wear_path", map);

        // The profile may be null or still old until the height 165 is stored.
        await(() -> {
            Profile stored = FitnessRepositories.getProfileRepository().getProfile(context);
            return stored != null && stored.getHeight() == 165;
        });
        Profile profile = FitnessRepositories.getProfileRepository().getProfile(context);
        assertEquals(55, profile.getWeight());
        assertEquals(1, profile.getGender());
        await(() -> FitnessRepositories.getActivityRepository().getLastActivityGoal(context).getGoalValue() == 8000);

        DataMap next = new DataMap();
        next.putInt("key_profile_next_goal", 9000);
        next.putBoolean("key_profile_supported_goal_type", true);
        next.putInt("key_profile_goal_type", ActivityGoalInfo.TYPE_STEP);
        put("/next_goal", next);
        await(() -> FitnessRepositories.getActivityRepository().getLastActivityGoal(context).getGoalValue() == 9000);

        // The phone's own changes go out to the watch.
        Wearable.reset();
        profile.setWeight(58);
        FitnessRepositories.getProfileRepository().updateProfile(context, profile);
        // The profile sent out also carries the step goal of 9000 that the watch set.
        await(() -> sentProfile(58, 9000));
        FitnessRepositories.getActivityRepository().setActivityGoal(context, now,
                new ActivityGoalInfo(System.currentTimeMillis(), ActivityGoalInfo.TYPE_STEP, 10000));
        await(() -> sentProfile(58, 10000));
    }

    /**
     * Every published /profile map is checked, because each change may publish another one.
     */
    private boolean sentProfile(int weight, int goal) {
        for (DataMap sent : published("/profile")) {
            if (sent.getInt("key_profile_weight") == weight && sent.getInt("key_profile_step_goal") == goal) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void idleAlarmFromWatchIsSavedAndBroadcast() throws Exception {
        // The flag is a one-element array, so the anonymous receiver can set it.
        final boolean[] received = {false};
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received[0] = true;
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter("com.teltario.wellness.sync"));

        DataMap map = new DataMap();
        map.putBoolean("key_idle_alarm_switch", false);
        put("/idle_alarm_from_wear_path", map);

        // The preference is already written when put returns, before the looper is idled.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("key_idle_alarm_switch", true));
        // The local broadcast reaches the receiver only after the main looper runs.
        ShadowLooper.idleMainLooper();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        assertTrue(received[0]);
    }

    @Test
    public void watchLogIsWrittenAsZip() throws Exception {
        byte[] zip = {'P', 'K', 3, 4, 1, 2, 3};
        DataMap map = new DataMap();
        map.putAsset("/sync_logcat_data_key", Asset.createFromBytes(zip));
        map.putString("/sync_logcat_file_name", "wear_logcat.zip");
        put("/sync_logcat_path", map);

        // The file is written under the data directory in ZenfitLogcat, with the name sent under
        // "/sync_logcat_file_name", and its bytes must match the asset exactly.
        File file = new File(context.getApplicationInfo().dataDir, "ZenfitLogcat/wear_logcat.zip");
        assertTrue(file.exists());
        assertArrayEquals(zip, Files.readAllBytes(file.toPath()));
    }
}
