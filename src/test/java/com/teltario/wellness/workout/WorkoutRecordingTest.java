package com.teltario.wellness.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkoutRecordingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocationManager locationManager;
    private WorkoutUpdateService service;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The system would create the service on the first bind and hand its binder to each client.
        service = Robolectric.buildService(WorkoutUpdateService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WorkoutUpdateService.class), service.onBind(null));
        // 80 kg, 180 cm, metric.
        FitnessRepositories.getProfileRepository().addProfile(app, new Profile(1, "runner", "runner", Profile.ACCOUNT_TYPE_LOCAL,
                "", "Runner", "", Profile.GENDER_MALE, 180, 0, 80, 0, 0, 0, 0));
        ShadowLooper.idleMainLooper();
    }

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

    @Test
    public void runIsRecordedFromGpsPausedResumedAndSavedWithItsRoute() throws Exception {
        // From the run page's start button through the countdown to the recording screen.
        Intent hubIntent = new Intent(app, WorkoutDetailActivity.class)
                .putExtra("support_workout_types", DeviceManager.getCurrentDeviceInfo().getCapability())
                .putExtra("last_workout_type", 3);
        WorkoutDetailActivity detail = Robolectric.buildActivity(WorkoutDetailActivity.class, hubIntent).setup().get();
        ShadowLooper.idleMainLooper();
        detail.findViewById(R.id.btn_workout_norecord_start_from_basic).performClick();
        WorkoutCountdownActivity countdown = Robolectric.buildActivity(WorkoutCountdownActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        countdown.findViewById(R.id.btn_workout_start_goal).performClick();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        WorkoutRecordingActivity recording = Robolectric.buildActivity(WorkoutRecordingActivity.class,
                shadowOf(countdown).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();

        long t = System.currentTimeMillis();
        for (int i = 0; i <= 3; i++) {
            fix(i, t + i * 5000L);
        }
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Run", text(recording, R.id.text_workout_recording_type));
        assertEquals("0.30", text(recording, R.id.text_workout_recording_distance));
        assertEquals("18", text(recording, R.id.text_workout_recording_calories));   // 0.76 * 80 kg * 0.3 km
        String duration = text(recording, R.id.text_workout_recording_duration);   // wall-clock time
        assertTrue(duration, duration.matches("0:\\d\\d:\\d\\d") && !duration.equals("0:00:00"));
        assertTrue(text(recording, R.id.text_workout_recording_pace).matches("\\d+'\\d\\d\""));
        assertEquals("min/km", text(recording, R.id.text_workout_recording_pace_unit));

        // 200 m covered while paused do not count; after resuming, 200 m more do.
        recording.findViewById(R.id.btn_workout_recording_status).performClick();
        fix(4, t + 20000L);
        fix(5, t + 25000L);
        assertEquals("0.30", text(recording, R.id.text_workout_recording_distance));
        recording.findViewById(R.id.btn_workout_recording_status).performClick();
        for (int i = 6; i <= 8; i++) {
            fix(i, t + i * 5000L);
        }
        assertEquals("0.50", text(recording, R.id.text_workout_recording_distance));
        assertEquals("30", text(recording, R.id.text_workout_recording_calories));

        // Stop and save: the run is stored with its route and opens its detail screen.
        recording.findViewById(R.id.btn_workout_recording_stop).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(WorkoutItemDetailMapActivity.class.getName(),
                shadowOf(recording).getNextStartedActivity().getComponent().getClassName());
        List<WorkoutInfo> stored = new ArrayList<>();
        FitnessRepositories.getWorkoutRepository().getWorkoutInfo(app, 0, System.currentTimeMillis(), 3, 0,
                (code, list) -> stored.addAll(list));
        ShadowLooper.idleMainLooper();
        assertEquals(1, stored.size());
        assertEquals(501, stored.get(0).getDistance());
        assertEquals(30, stored.get(0).getCalories());   // 60 kg would give 22
        assertEquals(7, stored.get(0).getLocationList().size());
    }
}
