/*
 * Checks that readings from the phone's step counter sensor become step rows in the exercise table
 * for the phone's own device. Each test adds a sensor to the shadowed SensorManager and runs the
 * app's device-layer setup, which records the phone as a device with activity capability and
 * starts the listener service. The test builds that service itself. Readings are cumulative
 * counter totals: the first one after a start is only the baseline, and later ones add their
 * difference from the previous reading. One test turns batching off and checks the stored steps,
 * the derived distance and calories, the ten-minute slot and a reset of the baseline when counting
 * is switched off. The other leaves batching on and checks that rows are filed at the times the
 * readings carry.
 */
package com.teltario.wellness.devicemgr.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.database.DeviceInfoTable;
import com.teltario.wellness.database.ExerciseTable;
import com.teltario.wellness.database.ProfileTable;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.utils.WellnessUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhoneStepsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    /**
     * This shadow sensor is added to the SensorManager in each test before the device layer
     * starts, so the phone's device has a step counter.
     */
    private final Sensor counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);

    @Test
    public void stepCounterEventsBecomeTenMinuteActivityRows() throws Exception {
        DeviceManager.getAllDeviceList(); // the app start's layer setup and scan are done
        // The database helper is a singleton, so rows of earlier tests are still there.
        resolver.delete(DeviceInfoTable.CONTENT_URI, null, null);
        // Exercise rows are cleared so the SUM in stepsInTable starts from zero.
        resolver.delete(ExerciseTable.CONTENT_URI, null, null);
        // The app's own save: row 1, replacing a profile earlier tests left (singleton database).
        ProfileTable.setProfile(resolver, new Profile(1, "u1",
                "user", Profile.ACCOUNT_TYPE_LOCAL, "", "User", "", Profile.GENDER_MALE, 180, 0, 80, 0, 0, 0, 0), 0);
        // The sensor must be present before initializeDeviceLayer, because the phone's capability
        // checked below depends on it.
        shadowOf(sensorManager).addSensor(counter);
        // Without batching, each reading is handled at once instead of after five minutes.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("DEFAULT_PREF_KEY_BATCHING_STATUS", false).commit();

        // What the app's start does, now with a step counter and a profile.
        DeviceManager.initializeDeviceLayer(context);
        DeviceManager.scanDevices(context);
        DeviceManager.getAllDeviceList();

        final int phoneId = WellnessUtils.getZenfoneId(context);
        DeviceInfo phone = DeviceInfoTable.queryDeviceInfoByID(resolver, phoneId);
        assertNotNull(phone);
        assertTrue(DeviceInfo.isDeviceSupportActivity(phone.getCapability()));
        // The service is built from the exact intent the device layer started, so it gets the same
        // extras.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(MobileDataLayerListenerService.class.getName(), started.getComponent().getClassName());
        ServiceController<MobileDataLayerListenerService> service =
                Robolectric.buildService(MobileDataLayerListenerService.class, started).create().startCommand(0, 1);

        // A total of 1000 sets the baseline, and 1050 then credits 1050 − 1000 = 50 steps.
        step(1000); // the first reading after start is only the baseline
        step(1050);
        awaitTrue(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stepsInTable(phoneId) == 50;
            }
        });
        Cursor c = resolver.query(ExerciseTable.CONTENT_URI, new String[]{"exercise_type", "counts",
                "distances", "calories", "start_time", "end_time"}, "device_id=?", new String[]{"" + phoneId}, null);
        assertTrue(c.moveToFirst());
        // exercise_type 0 is the step type, the same one stepsInTable sums.
        assertEquals(0, c.getInt(0));
        // The expected distance comes from the same helper with height 180 and unit 0, truncated
        // to int.
        assertEquals((int) WellnessUtils.stepsToDistanceInM(50, 180, 0), c.getInt(2));
        assertEquals(WellnessUtils.stepsToCaloriesInOneTenthCal(50, 180, 80, 0), c.getInt(3));
        // Subtracting 1 from the end lets a row that ends exactly on a slot boundary count as the
        // slot before; for example, start 600000 and end 1200000 both give slot 1.
        assertEquals(c.getLong(4) / 600000L, (c.getLong(5) - 1) / 600000L); // within one 10-minute slot
        c.close();

        // Switched off, the counter is not listened to; switched on, the next reading is a new
        // baseline, so steps taken meanwhile are not credited.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_count_step_switch", false).commit();
        // Turning the preference off removes the sensor listener.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_count_step_switch", true).commit();
        assertFalse(shadowOf(sensorManager).getListeners().isEmpty());
        // After the switch goes back on, 3000 is a new baseline, so the 1950 steps since 1050 are
        // not credited; 3020 then adds 20, for a total of 50 + 20 = 70.
        step(3000);
        step(3020);
        awaitTrue(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stepsInTable(phoneId) == 70;
            }
        });
        // Destroying the service ends this test's run of it.
        service.destroy();
    }

    @Test
    public void batchedStepEventsAreFiledAtTheTimesTheyWereTaken() throws Exception {
        DeviceManager.getAllDeviceList();
        resolver.delete(DeviceInfoTable.CONTENT_URI, null, null);
        resolver.delete(ExerciseTable.CONTENT_URI, null, null);
        ProfileTable.setProfile(resolver, new Profile(1, "u1",
                "user", Profile.ACCOUNT_TYPE_LOCAL, "", "User", "", Profile.GENDER_MALE, 180, 0, 80, 0, 0, 0, 0), 0);
        shadowOf(sensorManager).addSensor(counter);
        // Batching is left on (the default), so readings arrive together and are recorded later.
        DeviceManager.initializeDeviceLayer(context);
        DeviceManager.scanDevices(context);
        DeviceManager.getAllDeviceList();
        final int phoneId = WellnessUtils.getZenfoneId(context);
        ServiceController<MobileDataLayerListenerService> service = Robolectric.buildService(
                MobileDataLayerListenerService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);

        // One batch, delivered now, of readings taken 30, 20 and 10 minutes ago and just now.
        long bootNanos = SystemClock.elapsedRealtimeNanos();
        // The time window taken around the sends limits where the converted event times may fall.
        long before = System.currentTimeMillis();
        // The totals give 1040 − 1000 = 40 steps at −20 minutes, 1100 − 1040 = 60 at −10 minutes
        // and 0 now, for a total of 100.
        send(1000, bootNanos - TimeUnit.MINUTES.toNanos(30)); // the baseline
        send(1040, bootNanos - TimeUnit.MINUTES.toNanos(20));
        send(1100, bootNanos - TimeUnit.MINUTES.toNanos(10));
        send(1100, bootNanos);
        long after = System.currentTimeMillis();
        awaitTrue(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stepsInTable(phoneId) == 100;
            }
        });
        // Sorting by start_time puts the 40-step row before the 60-step row.
        Cursor c = resolver.query(ExerciseTable.CONTENT_URI, new String[]{"counts", "start_time"},
                "device_id=?", new String[]{"" + phoneId}, "start_time");
        assertTrue(c.moveToFirst());
        assertEquals(40, c.getInt(0));
        long start = c.getLong(1);
        // The start must lie between before − 20 minutes and after − 20 minutes, which shows the
        // row follows the reading's timestamp and not its arrival.
        assertTrue("40 steps filed at " + start + ", not 20 minutes before " + before,
                start >= before - 20 * 60000L && start <= after - 20 * 60000L);
        assertTrue(c.moveToNext());
        assertEquals(60, c.getInt(0));
        start = c.getLong(1);
        assertTrue("60 steps filed at " + start + ", not 10 minutes before " + before,
                start >= before - 10 * 60000L && start <= after - 10 * 60000L);
        c.close();
        service.destroy();
    }

    /**
     * The reading carries an explicit event timestamp in nanoseconds, so a test can place it in
     * the past.
     */
    private void send(int total, long timestampNanos) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(counter).setValues(new float[]{total}).setTimestamp(timestampNanos).build());
    }

    private void step(final int total) throws Exception {
        // The helper then waits until the service has saved this total as LastCounter, so the next
        // reading is compared against it.
        send(total, System.nanoTime());
        awaitTrue(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return context.getSharedPreferences("StepCounter", Context.MODE_PRIVATE).getInt("LastCounter", 0) == total;
            }
        });
    }

    /**
     * The sum covers only step rows of the device, and it is 0 when the cursor has no row.
     */
    private int stepsInTable(int deviceId) {
        Cursor c = resolver.query(ExerciseTable.CONTENT_URI, new String[]{"SUM(counts)"}, "device_id=? AND exercise_type=0",
                new String[]{"" + deviceId}, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * The helper polls for up to about 5 seconds (200 × 25 ms) and idles the main looper between
     * tries. A last call after the loop makes the assertion fail with a message.
     */
    static void awaitTrue(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue("condition not met in time", condition.call());
    }
}
