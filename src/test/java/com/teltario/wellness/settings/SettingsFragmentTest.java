/*
 * A single test builds the settings fragment on a phone whose step counter is found by the device
 * layer, with a distance goal of 8000 already stored. It sets the start of the week through the
 * dialog and checks the stored first day and the summary. It then turns off the step-counting
 * switch and checks the stored preference. Finally, it taps the goal row and checks that the goal
 * screen is started with the current goal's type and value.
 */
package com.teltario.wellness.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.teltario.wellness.Host;
import com.teltario.wellness.activity.ActivityGoalSetupActivity;
import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityRepository;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.utils.WellnessUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startOfWeekStepCountingSwitchAndGoalRowWithTheCurrentGoal() {
        // A phone with a step counter, as the device layers find it when the app starts.
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        // Sets up the device layer and then scans, so the added sensor is found as described in
        // the comment above.
        DeviceManager.initializeDeviceLayer(context);
        DeviceManager.scanDevices(context);
        ActivityRepository activities = FitnessRepositories.getActivityRepository();
        long now = System.currentTimeMillis();
        activities.setActivityGoal(context, now, new ActivityGoalInfo(now, ActivityGoalInfo.TYPE_DISTANCE, 8000));
        // The goal write is not awaited by setActivityGoal, so the test polls until it reads back.
        waitFor(() -> activities.getLastActivityGoal(context).getGoalValue() == 8000);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SettingsFragment fragment = new SettingsFragment();
        // commitNow adds the fragment at once, so its preferences exist when it is searched below.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();

        Preference week = fragment.findPreference("start_of_the_week");
        week.performClick(fragment.getPreferenceScreen());
        // Item 2 of the week dialog stores Monday as the first day.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(Calendar.MONDAY, WellnessUtils.getFirstDayOfWeek(context));
        assertEquals("Monday", week.getSummary().toString());

        SwitchPreference steps = (SwitchPreference) fragment.findPreference("key_count_step_switch");
        assertTrue(steps.isChecked());
        steps.performClick(fragment.getPreferenceScreen());
        // The default here is true, so false shows the click wrote the switch off.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_count_step_switch", true));

        fragment.findPreference("key_daily_activity_goal").performClick(fragment.getPreferenceScreen());
        // The goal screen starts only after the current goal is read, so the test waits for it.
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent goal = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityGoalSetupActivity.class.getName(), goal.getComponent().getClassName());
        assertEquals(ActivityGoalInfo.TYPE_DISTANCE, goal.getIntExtra("latestGoalType", -1));
        assertEquals(8000, goal.getIntExtra("latestGoalValue", -1));
    }

    private static void waitFor(BooleanSupplier condition) {
        assertTrue(Host.await(condition, 20000));
    }
}
