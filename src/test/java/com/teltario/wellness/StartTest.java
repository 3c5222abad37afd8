package com.teltario.wellness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.database.ZenfitDatabaseHelper;
import com.teltario.wellness.hub.HubFragment;
import com.teltario.wellness.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launch() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, EntrySelector.class);
        Robolectric.buildActivity(EntrySelector.class, intent).setup();
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            next = shadowOf(app).getNextStartedActivity();
            if (next == null) Thread.sleep(10);
        }
        return next;
    }

    @Test
    public void freshInstallLandsOnTheTutorialAndAProfileOnTheHub() throws Exception {
        Host.bindServices(app);
        SQLiteDatabase db = ZenfitDatabaseHelper.getInstance(app).getWritableDatabase();
        db.delete("profile_table", null, null);
        assertEquals(TutorialActivity.class.getName(), launch().getComponent().getClassName());

        app.getSharedPreferences("com.teltario.wellness.oobe", Context.MODE_PRIVATE).edit()
                .putBoolean("oobe.tutorial.enabled", false).commit();
        FitnessRepositories.getProfileRepository().addProfile(app,
                new Profile(0L, null, null, -1, null, "Ann", null, 1, 165, 0, 55, 0, 0L, 0, 0L));
        Intent main = launch();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("HUB"));
    }
}
