/*
 * A single test stores a profile, opens the units screen with four zero units, and picks pounds,
 * inches, miles and Fahrenheit. On Done, it checks that the profile, the weather preference and
 * the returned array all hold 1.
 */
package com.teltario.wellness.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.teltario.wellness.R;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.ProfileRepository;
import com.teltario.wellness.database.ZenfitDatabaseHelper;
import com.teltario.wellness.hub.weather.WeatherPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class UnitsActivityTest {
    /**
     * The extra carrying the unit array, both into the screen and back in its result.
     */
    private static final String EXTRA_UNITS = "com.teltario.wellness.settings.unit";

    @Test
    public void imperialUnitsAreStoredInTheProfileAndTheWeatherUnit() {
        // Runs each AsyncTask inline, so the profile is loaded and saved before the following
        // checks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        ProfileRepository repository = FitnessRepositories.getProfileRepository();
        // The database helper is a process-wide singleton, so rows outlive a test; the profile
        // is row 1.
        SQLiteDatabase db = ZenfitDatabaseHelper.getInstance(context).getWritableDatabase();
        db.delete("profile_table", null, null);
        // Deleting the sqlite_sequence row resets AUTOINCREMENT, so the profile added below is row
        // 1 again.
        db.delete("sqlite_sequence", "name = ?", new String[] {"profile_table"});
        repository.addProfile(context, new Profile(0L, null, null, -1, null, "Ann", null,
                1, 165, 0, 55, 0, 0L, 0, 0L));

        // Every unit starts at 0, so each click below moves one entry to 1.
        Intent intent = new Intent(context, UnitsActivity.class).putExtra(EXTRA_UNITS, new int[] {0, 0, 0, 0});
        UnitsActivity activity = Robolectric.buildActivity(UnitsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.unit_lbs).performClick();
        activity.findViewById(R.id.unit_inches).performClick();
        activity.findViewById(R.id.unit_miles).performClick();
        activity.findViewById(R.id.unit_f).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_done);
        // Runs what Done posted before the stored values are read.
        ShadowLooper.idleMainLooper();

        Profile stored = repository.getProfile(context);
        assertEquals(1, stored.getWeight_unit());
        assertEquals(1, stored.getHeight_unit());
        assertEquals(1, (int) stored.getDistance_unit());
        // The temperature unit is kept in the weather preference rather than the profile.
        assertEquals(1, WeatherPreference.getUnit(context));
        assertArrayEquals(new int[] {1, 1, 1, 1}, shadowOf(activity).getResultIntent().getIntArrayExtra(EXTRA_UNITS));
    }
}
