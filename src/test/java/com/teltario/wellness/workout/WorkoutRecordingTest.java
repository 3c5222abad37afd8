/*
 * Drives whole workout recordings through Robolectric: the detail screen's no-record page,
 * optionally the goal list, then the countdown and the recording screen. The tests feed simulated
 * GPS fixes or step counter events and check the shown distance and calories and the WorkoutInfo
 * stored after stopping. setUp builds one WorkoutUpdateService and registers its binder for binds
 * to it, so the screens and the test share that instance. It also stores the 80 kg, 180 cm profile
 * that every expected calorie and step distance is derived from. The helpers run in order:
 * startRecording, then fix or sensor events, then stopAndSave and storedWorkouts.
 */
package com.teltario.wellness.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.devicemgr.DeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkoutRecordingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocationManager locationManager;
    private WorkoutUpdateService service;

    @Before
    public void setUp() throws Exception {
        FreshInstall.apply(app);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Location permissions and an enabled GPS provider are the starting state. The walk and
        // warning tests switch the provider off themselves.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The system would create the service on the first bind and hand its binder to each client.
        service = Robolectric.buildService(WorkoutUpdateService.class).create().get();
        // The prebuilt service's binder is what bindService hands back for this component, so
        // every screen talks to the same service object the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WorkoutUpdateService.class), service.onBind(null));
        // 80 kg, 180 cm, metric.
        FitnessRepositories.getProfileRepository().addProfile(app, new Profile(1, "runner", "runner", Profile.ACCOUNT_TYPE_LOCAL,
                "", "Runner", "", Profile.GENDER_MALE, 180, 0, 80, 0, 0, 0, 0));
        // Lets the profile write finish before any screen reads it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Simulates a GPS fix step positions north of the start. 0.000905 degrees of latitude is about
     * 100.2 m, so n counted legs store a little over n hundred metres: five legs give 501 and ten
     * give 1002. Idling the main looper for five seconds also advances the emulated clock by the
     * five seconds the callers space fix times by.
     */
    private void fix(int step, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(25.0 + step * 0.000905);   // about 100 m a step
        location.setLongitude(121.5);
        location.setAccuracy(5);
        location.setTime(time);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the workout screen on the given type, starts it from the no-record page (with the
     * goal list's first goal when asked), lets the countdown run out and opens the recording
     * screen it starts.
     */
    private WorkoutRecordingActivity startRecording(int type, boolean withGoal) {
        Intent hubIntent = new Intent(app, WorkoutDetailActivity.class)
                .putExtra("support_workout_types", DeviceManager.getCurrentDeviceInfo().getCapability())
                .putExtra("last_workout_type", type);
        WorkoutDetailActivity detail = Robolectric.buildActivity(WorkoutDetailActivity.class, hubIntent).setup().get();
        ShadowLooper.idleMainLooper();
        // Type 2 is the walk and 3 the run. With no stored workouts of that type, the no-record
        // page offers both start buttons.
        detail.findViewById(withGoal ? R.id.btn_workout_norecord_start_from_goal
                : R.id.btn_workout_norecord_start_from_basic).performClick();
        // Robolectric records started activities instead of launching them, so each next screen is
        // built from the intent its predecessor started.
        Intent next = shadowOf(detail).getNextStartedActivity();
        if (withGoal) {
            WorkoutGoalListActivity goals = Robolectric.buildActivity(WorkoutGoalListActivity.class, next).setup().get();
            ShadowLooper.idleMainLooper();
            // The first goal in the list is the one the goal test expects to see as 3 km.
            shadowOf((ListView) goals.findViewById(R.id.listview_workout_goal)).performItemClick(0);
            next = shadowOf(goals).getNextStartedActivity();
        }
        WorkoutCountdownActivity countdown = Robolectric.buildActivity(WorkoutCountdownActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // The system delivers the countdown's start command (the last intent; Robolectric also lists binds).
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Robolectric does not call onStartCommand, so the service gets the last started intent by
        // hand, with no flags and start id 1.
        service.onStartCommand(started.get(started.size() - 1), 0, 1);
        countdown.findViewById(R.id.btn_workout_start_goal).performClick();
        // Advancing the main looper by six seconds lets the countdown run out and start the
        // recording screen.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        WorkoutRecordingActivity recording = Robolectric.buildActivity(WorkoutRecordingActivity.class,
                shadowOf(countdown).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return recording;
    }

    private void stopAndSave(WorkoutRecordingActivity recording) {
        // Stop opens a confirmation dialog. Its positive button saves, and idling lets the save
        // and the next screen's start run.
        recording.findViewById(R.id.btn_workout_recording_stop).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private List<WorkoutInfo> storedWorkouts(int type) {
        List<WorkoutInfo> stored = new ArrayList<>();
        // Queries stored workouts of the type from time 0 to now. Idling lets the callback fill
        // the list before it is returned.
        FitnessRepositories.getWorkoutRepository().getWorkoutInfo(app, 0, System.currentTimeMillis(), type, 0,
                (code, list) -> stored.addAll(list));
        ShadowLooper.idleMainLooper();
        return stored;
    }

    @Test
    public void runIsRecordedFromGpsPausedResumedAndSavedWithItsRoute() throws Exception {
        WorkoutRecordingActivity recording = startRecording(3, false);
        Thread.sleep(1100);   // the recorder times the workout by the wall clock
        long t = System.currentTimeMillis();
        // Fixes 0 to 3, five seconds apart, make three legs of about 100 m, so 0.30 km.
        for (int i = 0; i <= 3; i++) {
            fix(i, t + i * 5000L);
        }
        assertEquals("Run", text(recording, R.id.text_workout_recording_type));
        assertEquals("0.30", text(recording, R.id.text_workout_recording_distance));
        assertEquals("18", text(recording, R.id.text_workout_recording_calories));   // 0.76 * 80 kg * 0.3 km
        String duration = text(recording, R.id.text_workout_recording_duration);   // wall-clock time
        assertTrue(duration, duration.matches("0:\\d\\d:\\d\\d") && !duration.equals("0:00:00"));
        // Pace is shown as minutes and seconds, such as 5'30".
        assertTrue(text(recording, R.id.text_workout_recording_pace).matches("\\d+'\\d\\d\""));
        assertEquals("min/km", text(recording, R.id.text_workout_recording_pace_unit));

        // 200 m covered while paused do not count; after resuming, 200 m more do.
        recording.findViewById(R.id.btn_workout_recording_status).performClick();
        fix(4, t + 20000L);
        fix(5, t + 25000L);
        assertEquals("0.30", text(recording, R.id.text_workout_recording_distance));
        // The second click resumes. Only legs 6 to 7 and 7 to 8 count, not the jump from fix 5, so
        // the distance reaches 0.50. Calories come to 0.76 × 80 × 0.5 = 30.4, shown as 30.
        recording.findViewById(R.id.btn_workout_recording_status).performClick();
        for (int i = 6; i <= 8; i++) {
            fix(i, t + i * 5000L);
        }
        assertEquals("0.50", text(recording, R.id.text_workout_recording_distance));
        assertEquals("30", text(recording, R.id.text_workout_recording_calories));

        // Stop and save: the run is stored with its route and opens its detail screen.
        stopAndSave(recording);
        assertEquals(WorkoutItemDetailMapActivity.class.getName(),
                shadowOf(recording).getNextStartedActivity().getComponent().getClassName());
        List<WorkoutInfo> stored = storedWorkouts(3);
        assertEquals(1, stored.size());
        // Five counted legs of about 100.2 m store 501 m, which the screen rounds to 0.50.
        assertEquals(501, stored.get(0).getDistance());
        assertEquals(30, stored.get(0).getCalories());   // 60 kg would give 22
        // The route holds fixes 0 to 3 and 6 to 8, seven points, and leaves out the two paused
        // fixes.
        assertEquals(7, stored.get(0).getLocationList().size());
    }

    @Test
    public void anImperialProfileHandsItsStoredKilogramsAndCentimetresToTheWorkoutScreens() {
        // The runner switches to lbs, inches and miles; the profile still holds 80 kg and 180 cm.
        Profile runner = FitnessRepositories.getProfileRepository().getProfile(app);
        // Unit value 1 is the imperial choice for weight, height and distance. Opening the detail
        // screen must leave WorkoutSPHelper with 80 and 180, not converted values near 176 lb or
        // 71 in, while the distance unit follows the profile's 1.
        runner.setWeight_unit(1);
        runner.setHeight_unit(1);
        runner.setDistance_unit(1);
        FitnessRepositories.getProfileRepository().updateProfile(app, runner);
        ShadowLooper.idleMainLooper();

        Robolectric.buildActivity(WorkoutDetailActivity.class, new Intent(app, WorkoutDetailActivity.class)
                .putExtra("support_workout_types", DeviceManager.getCurrentDeviceInfo().getCapability())).setup();
        assertEquals(80, WorkoutSPHelper.getUserWeight(app));
        assertEquals(180, WorkoutSPHelper.getUserHeight(app));
        assertEquals(1, WorkoutSPHelper.getDistanceUnit(app));
    }

    @Test
    public void walkIsRecordedFromStepsWhenGpsIsOff() {
        // GPS is off before recording starts, so the screen hides its GPS indicator. The step
        // counter added here, before the screen starts, supplies the distance.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SensorManager sensorManager = app.getSystemService(SensorManager.class);
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensorManager).addSensor(stepCounter);

        WorkoutRecordingActivity recording = startRecording(2, false);
        assertEquals(View.GONE, recording.findViewById(R.id.layout_workout_recording_gps).getVisibility());
        // The step counter counts since boot: 1000 steps after the first reading.
        for (float total : new float[]{5000, 5600, 6000}) {
            shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[]{total}).build());
            ShadowLooper.idleMainLooper();
        }
        // 1000 steps of half the profile's 180 cm: 900 m (170 cm would give 850 m).
        assertEquals("0.90", text(recording, R.id.text_workout_recording_distance));
        assertEquals("54", text(recording, R.id.text_workout_recording_calories));   // 0.76 * 80 kg * 0.9 km

        stopAndSave(recording);
        WorkoutInfo walk = storedWorkouts(2).get(0);
        assertEquals(1000, walk.getCounts());
        assertEquals(900, walk.getDistance());
    }

    @Test
    public void recordingWithAGoalShowsTheGoalAndStoresTheWorkoutWithIt() {
        // With a goal, the screen shows the goal title and its value. The first listed goal is a
        // 3000 m target, shown as 3 km.
        WorkoutRecordingActivity recording = startRecording(3, true);
        assertEquals(View.VISIBLE, recording.findViewById(R.id.text_workout_recording_goal_title).getVisibility());
        assertEquals("3 km", text(recording, R.id.text_workout_recording_goal_value));
        long t = System.currentTimeMillis();
        // Eleven fixes make ten legs, about 1002 m, shown as 1.00.
        for (int i = 0; i <= 10; i++) {
            fix(i, t + i * 5000L);
        }
        assertEquals("1.00", text(recording, R.id.text_workout_recording_distance));

        stopAndSave(recording);
        WorkoutInfo run = storedWorkouts(3).get(0);
        assertEquals(1002, run.getDistance());
        assertEquals(3000, run.getWorkoutGoal().getTarget());
    }

    @Test
    public void recordingScreenWarnsWhenGpsTurnsOffNotWhenItTurnsOn() {
        WorkoutRecordingActivity recording = startRecording(3, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Idling after the provider change lets the screen react before the latest dialog is
        // fetched.
        ShadowLooper.idleMainLooper();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("Poor GPS signal", shadowOf(warning).getTitle().toString());
        warning.dismiss();
        // Turning GPS back on must not show the dismissed warning again.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowLooper.idleMainLooper();
        assertFalse(warning.isShowing());

        // Stop opens the confirmation dialog again. This test answers with the negative button,
        // unlike stopAndSave, and asserts nothing afterwards.
        recording.findViewById(R.id.btn_workout_recording_stop).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
