/*
 * Fills the repositories with one day's records for a selected watch, starts MainActivity and
 * reads the hub's panels as text through Host. The first test checks each function's figure and
 * which detail screen a click on each panel starts. The second checks a seven-minute workout on a
 * watch that has only that function. Panel clicks and permission requests land in the same queue
 * of started activities, so the tests take them off in the order the screen makes them.
 */
package com.teltario.wellness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.teltario.wellness.activity.ActivityDetailActivity;
import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.heartrate.HeartRateDetailActivity;
import com.teltario.wellness.sleep.SleepDetailActivity;
import com.teltario.wellness.workout.WorkoutDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class HubTest {

    /**
     * Device id of the watch in the first test; every record there is stored under it.
     */
    private static final int WATCH = 31;
    /**
     * One minute in milliseconds, the unit the record durations are built from.
     */
    private static final long MIN = 60_000L;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void hubShowsTodaysFiguresPerFunctionAndPanelsOpenTheirScreens() throws Exception {
        Host.bindServices(app);
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Halfway between local midnight and now, so the records fall earlier today at any hour:
        // at 14:00 this gives 07:00. now is read before the fields are cleared, so getTimeInMillis
        // after clearing gives midnight.
        long t = c.getTimeInMillis() + (now - c.getTimeInMillis()) / 2;   // earlier today

        // The function bits decide which panels the hub builds: steps, sleep, run and heart rate
        // here.
        DeviceInfo watch = new DeviceInfo(WATCH, "ZenWatch 3", "AA:BB:CC:DD:EE:31",
                DeviceInfo.FUNCTION_STEP_COUNT | DeviceInfo.FUNCTION_SLEEP_TRACKING
                        | DeviceInfo.FUNCTION_RUN_WEARABLE | DeviceInfo.FUNCTION_HEART_RATE_WEARABLE,
                DeviceInfo.DEVICE_TYPE_SINGLE, now);
        FitnessRepositories.getDeviceInfoRepository().applyDeviceInfo(app, watch);
        // Selected after it is stored, so the hub reads this watch's records.
        DeviceManager.setSelectedDevice(app, watch);
        FitnessRepositories.getProfileRepository().addProfile(app,
                new Profile(0L, null, null, -1, null, "Ann", null, 1, 165, 0, 55, 0, 0L, 0, 0L));
        ArrayList<ActivityInfo> steps = new ArrayList<>();
        // Ten minutes of activity; 1234 is the figure the activity panel shows as 1,234.
        steps.add(new ActivityInfo(new DurationInfo(t, t + 10 * MIN), 0, 1234, 900, 50f,
                new ArrayList<DurationInfo>(), WATCH));
        FitnessRepositories.getActivityRepository().addActivityInfo(app, WATCH, steps);
        FitnessRepositories.getActivityRepository().setActivityGoal(app, now,
                new ActivityGoalInfo(now, ActivityGoalInfo.TYPE_STEP, 8000));
        // A twenty-minute run whose 3000 the workout panel shows as 3.00.
        FitnessRepositories.getWorkoutRepository().setWorkoutInfo(app, WATCH, new WorkoutInfo(
                new DurationInfo(t, t + 20 * MIN), 0, WorkoutInfo.TYPE_RUN, 3000, 2100, 120, null, WATCH));
        ArrayList<SleepInfo> nights = new ArrayList<>();
        // A night of seven hours ending at t, which the sleep panel shows as 7.
        nights.add(new SleepInfo(t - 7 * 60 * MIN, t, "1,1,2,2,3,3,2,1", WATCH));
        FitnessRepositories.getSleepInfoRepository().setSleepInfo(app, WATCH, nights);
        FitnessRepositories.getHeartRateRepository().setHeartRate(app, WATCH, new HeartRateInfo(t, HeartRateInfo.NORMAL_HR, 64));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String activity = app.getString(R.string.function_activity);
        // Panels fill in from worker threads; this waits until the activity and heart rate figures
        // are there before the checks below.
        Host.await(() -> Host.panel(main, activity) != null
                && Host.texts(Host.panel(main, activity)).contains("1,234")
                && Host.texts(Host.panel(main, app.getString(R.string.function_heartrate))).contains("64"));

        // Takes the weather card's location request off the queue, so that the next activity open
        // reads is the one the panel started.
        assertTrue(Host.awaitLocationRequest(app));
        List<String> a = Host.texts(Host.panel(main, activity));
        assertTrue(a.toString(), a.contains("/ 8,000 steps"));
        List<String> w = Host.texts(Host.panel(main, app.getString(R.string.function_workout)));
        assertTrue(w.toString(), w.contains("3.00"));
        List<String> s = Host.texts(Host.panel(main, app.getString(R.string.function_sleep)));
        assertTrue(s.toString(), s.contains("7"));
        List<String> h = Host.texts(Host.panel(main, app.getString(R.string.function_heartrate)));
        assertTrue(h.toString(), h.contains("64"));

        assertEquals(ActivityDetailActivity.class.getName(), open(main, R.string.function_activity));
        assertEquals(WorkoutDetailActivity.class.getName(), open(main, R.string.function_workout));
        assertEquals(SleepDetailActivity.class.getName(), open(main, R.string.function_sleep));
        // Without BODY_SENSORS the heart rate panel starts no screen; once the permission is
        // granted, the same click opens the detail screen.
        assertNull(open(main, R.string.function_heartrate));
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        assertEquals(HeartRateDetailActivity.class.getName(), open(main, R.string.function_heartrate));
    }

    @Test
    public void sevenMinuteWorkoutOfTodayShowsItsDurationOnTheWorkoutPanel() throws Exception {
        Host.bindServices(app);
        long now = System.currentTimeMillis();
        // A watch whose only bits are the workout capability and the seven-minute function, so its
        // workout panel shows the record below.
        DeviceInfo watch = new DeviceInfo(32, "ZenWatch 3", "AA:BB:CC:DD:EE:32",
                DeviceInfo.WORKOUT_CAPABILITY_ZW2 | DeviceInfo.FUNCTION_7MINUTES_WEARABLE,
                DeviceInfo.DEVICE_TYPE_SINGLE, now);
        FitnessRepositories.getDeviceInfoRepository().applyDeviceInfo(app, watch);
        DeviceManager.setSelectedDevice(app, watch);
        // Seven minutes ending now, which the panel shows as 0:07:00 next to the duration label.
        FitnessRepositories.getWorkoutRepository().setWorkoutInfo(app, 32, new WorkoutInfo(
                new DurationInfo(now - 7 * MIN, now), 0, WorkoutInfo.TYPE_7MINUTES, 0, 0, 0, null, 32));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String workout = app.getString(R.string.function_workout);
        assertTrue(Host.await(() -> Host.panel(main, workout) != null
                && Host.texts(Host.panel(main, workout)).contains("0:07:00")));
        assertTrue(Host.texts(Host.panel(main, workout)).contains(app.getString(R.string.activity_duration)));
    }

    /**
     * Clicks the panel titled by the string resource and returns the class of the activity that
     * click started, or null when none was started; the panel must exist, or the click throws.
     */
    private String open(MainActivity main, int title) {
        Host.panel(main, app.getString(title)).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
