/*
 * Checks that each repository from FitnessRepositories stores what is written to it and notifies
 * its observers. Before each test, a DeviceInfo with id 7 is stored and selected. Each test
 * registers observers that bump the changes counter, writes through a repository, waits until the
 * count reaches the number of writes so far and reads the rows back over a time window. Workout
 * goals are instead polled by reading them until the written goal is found.
 */
package com.teltario.wellness.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.teltario.wellness.Host;
import com.teltario.wellness.devicemgr.DeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FitnessRepositoriesTest {

    private static final int DEVICE_ID = 7;
    private static final long HOUR = 3600_000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final AtomicInteger changes = new AtomicInteger();
    /**
     * Cut to the whole hour, so 10:37 becomes 10:00 and every window below starts and ends on a
     * whole hour.
     */
    private final long now = System.currentTimeMillis() / HOUR * HOUR;

    @Before
    public void selectDevice() {
        DeviceInfo device = new DeviceInfo(DEVICE_ID, "watch", "00:11:22:33:44:55",
                DeviceInfo.FUNCTION_STEP_COUNT | DeviceInfo.FUNCTION_HEART_RATE_WEARABLE, 2, now);
        FitnessRepositories.getDeviceInfoRepository().applyDeviceInfo(context, device);
        DeviceManager.setSelectedDevice(context, device);
    }

    /** AsyncTasks run on real threads; their onPostExecute needs the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Unlike the detail screen test's helper, this one fails the test when the wait runs out.
        assertTrue(Host.await(done));
    }

    private void awaitChange(int expected) throws InterruptedException {
        // The count grows across a test, so the second write in a test waits for 2.
        await(() -> changes.get() >= expected);
    }

    @Test
    public void profileAndDeviceInfoAreStoredAndObserved() throws Exception {
        ProfileRepository profiles = FitnessRepositories.getProfileRepository();
        profiles.registerProfileObserver(changes::incrementAndGet);
        Profile profile = new Profile(1, "user", "", 0, "", "Ann", "", 1, 168, 0, 60, 0, now, 0, 0);
        profiles.addProfile(context, profile);
        awaitChange(1);
        assertEquals("Ann", profiles.getProfile(context).getName());
        assertEquals(168, profiles.getProfile(context).getHeight());

        DeviceInfoRepository devices = FitnessRepositories.getDeviceInfoRepository();
        devices.registerDeviceInfoObserver(changes::incrementAndGet);
        devices.addDeviceInfo(context, new DeviceInfo(8, "band", "66:77", DeviceInfo.FUNCTION_SLEEP_TRACKING, 3, now));
        awaitChange(2);
        boolean found = false;
        for (DeviceInfo d : devices.getDeviceInfo(context)) {
            found |= d.getDeviceId() == 8 && "band".equals(d.getName());
        }
        assertEquals(true, found);
    }

    @Test
    public void activityAndGoalAreStoredAndObserved() throws Exception {
        ActivityRepository activities = FitnessRepositories.getActivityRepository();
        activities.registerActivityObserver(changes::incrementAndGet);
        ArrayList<ActivityInfo> list = new ArrayList<>();
        // The row starts an hour ago and lasts 600,000 ms, inside the window from now - 2 h to now
        // that is read below.
        list.add(new ActivityInfo(new DurationInfo(now - HOUR, now - HOUR + 600_000), 0, 800, 560, 32f,
                new ArrayList<DurationInfo>(), DEVICE_ID));
        activities.addActivityInfo(context, DEVICE_ID, list);
        awaitChange(1);
        // The ranged read goes through the DeviceExerciseRepository type, so the cast throws if
        // the activity repository is not one.
        List<ActivityInfo> read = ((DeviceExerciseRepository) activities).getActivityInfo(context, DEVICE_ID, now - 2 * HOUR, now);
        assertEquals(1, read.size());
        assertEquals(800, read.get(0).getStepCount());

        activities.registerActivityGoalObserver(changes::incrementAndGet);
        activities.setActivityGoal(context, now, new ActivityGoalInfo(now, ActivityGoalInfo.TYPE_STEP, 9000));
        awaitChange(2);
        ActivityGoalInfo goal = activities.getLastActivityGoal(context);
        assertEquals(9000, goal.getGoalValue());
        assertEquals(ActivityGoalInfo.TYPE_STEP, goal.getType());
    }

    @Test
    public void workoutAndWorkoutGoalAreStoredAndObserved() throws Exception {
        WorkoutRepository workouts = FitnessRepositories.getWorkoutRepository();
        workouts.registerWorkoutObserver(changes::incrementAndGet);
        WorkoutInfo run = new WorkoutInfo(new DurationInfo(now - HOUR, now - HOUR / 2), 0,
                WorkoutInfo.TYPE_RUN, 3000, 2100, 120, null, DEVICE_ID);
        workouts.setWorkoutInfo(context, DEVICE_ID, run);
        awaitChange(1);
        List<WorkoutInfo> read = workouts.getWorkoutInfo(context, DEVICE_ID, now - 2 * HOUR, now, WorkoutInfo.TYPE_RUN);
        assertEquals(1, read.size());
        assertEquals(3000, read.get(0).getDistance());

        ArrayList<WorkoutGoalInfo> goals = new ArrayList<>();
        goals.add(new WorkoutGoalInfo(0, WorkoutInfo.TYPE_RUN, 1, 5000, "5 km"));
        workouts.setWorkoutGoal(context, goals);
        // The app's predefined goals may stand beside it; no goal at all reads as null.
        await(() -> {
            // A null list counts as empty, and the wait ends once any stored run goal has target
            // 5000 and the name 5 km.
            List<WorkoutGoalInfo> stored = workouts.getWorkoutGoalInfo(context, WorkoutInfo.TYPE_RUN);
            for (WorkoutGoalInfo goal : stored != null ? stored : new ArrayList<WorkoutGoalInfo>()) {
                if (goal.getTarget() == 5000 && "5 km".equals(goal.getName())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void sleepAndHeartRateAreStoredAndObserved() throws Exception {
        SleepInfoRepository sleeps = FitnessRepositories.getSleepInfoRepository();
        sleeps.registerSleepInfoObserver(changes::incrementAndGet);
        ArrayList<SleepInfo> nights = new ArrayList<>();
        // One night from 8 h to 1 h before now, inside the 9 h window read back.
        nights.add(new SleepInfo(now - 8 * HOUR, now - HOUR, "1,1,2,2,3", DEVICE_ID));
        sleeps.setSleepInfo(context, DEVICE_ID, nights);
        awaitChange(1);
        List<SleepInfo> read = sleeps.getSleepInfo(context, DEVICE_ID, now - 9 * HOUR, now);
        assertEquals(1, read.size());
        assertEquals(now - 8 * HOUR, read.get(0).getGotoBedTime());

        HeartRateRepository heartRates = FitnessRepositories.getHeartRateRepository();
        heartRates.registerHeartRateObserver(changes::incrementAndGet);
        // One reading of 64 from an hour ago, inside the 2 h window read below.
        heartRates.setHeartRate(context, DEVICE_ID, new HeartRateInfo(now - HOUR, 1, 64));
        awaitChange(2);
        List<HeartRateInfo> beats = heartRates.getHeartRate(context, DEVICE_ID, now - 2 * HOUR, now);
        assertEquals(1, beats.size());
        assertEquals(64, beats.get(0).getBeat());
    }
}
