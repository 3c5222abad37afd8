/*
 * Drives MainActivity with a device stored and selected through the repositories. It covers
 * switching devices in the action bar spinner and keeping that choice across starts, the menu's
 * profile, settings, help and bug report items, the hub's greeting and tip, and the dialogs shown
 * while an old database migrates. setUp binds the data layer service before any screen starts.
 * Started activities come off one queue in order, so a test first takes the hub's location request
 * before it checks what a menu item started.
 */
package com.teltario.wellness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.database.WellnessMigrationTest;
import com.teltario.wellness.database.ZenfitDatabaseHelper;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.profile.ProfileActivity;
import com.teltario.wellness.settings.SettingsFragment;
import com.teltario.wellness.settings.UserVoiceConfig;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.ZenfitProgressDialog;
import com.uservoice.uservoicesdk.UserVoice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.bindServices(app);
    }

    /** UserVoiceConfig keeps the log folder of the app that made it first; each test has an app of its own. */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(UserVoiceConfig.class, "mStaticInstance", null);
    }

    /**
     * Stores a profile for the hub; the greeting test expects its name in the title.
     */
    private void addProfile() {
        FitnessRepositories.getProfileRepository().addProfile(app,
                new Profile(0L, null, null, -1, null, "Ann", null, 1, 165, 0, 55, 0, 0L, 0, 0L));
    }

    /**
     * Scans the spinner's items, each a DeviceInfo, for the given id and returns its position, or
     * -1 while the device is not listed yet; null items are skipped.
     */
    private static int indexOf(Spinner spinner, long deviceId) {
        for (int i = 0; i < spinner.getCount(); i++) {
            DeviceInfo d = (DeviceInfo) spinner.getItemAtPosition(i);
            if (d != null && d.getDeviceId() == deviceId) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void anotherDeviceInTheSpinnerReloadsTheHubAndIsRestoredOnTheNextStart() throws Exception {
        long now = System.currentTimeMillis();
        DeviceInfo watch = new DeviceInfo(41, "ZenWatch 2", "AA:BB:CC:DD:EE:41",
                DeviceInfo.FUNCTION_STEP_COUNT | DeviceInfo.FUNCTION_SLEEP_TRACKING, 1, now);
        FitnessRepositories.getDeviceInfoRepository().applyDeviceInfo(app, watch);
        DeviceManager.setSelectedDevice(app, watch);
        // The phone's own device id, which the spinner lists next to the watch.
        int phone = WellnessUtils.getZenfoneId(app);
        addProfile();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Spinner spinner = main.getActionBar().getCustomView().findViewById(R.id.spinner);
        String sleep = app.getString(R.string.function_sleep);
        // The spinner fills from a worker thread; this waits until the phone is listed, the
        // spinner accepts input and the watch's sleep panel is built.
        assertTrue(Host.await(() -> indexOf(spinner, phone) >= 0 && spinner.isEnabled()
                && Host.panel(main, sleep) != null));

        // Choosing the phone switches the current device and reloads the hub: the phone gets no
        // sleep panel but does get a workout panel.
        spinner.setSelection(indexOf(spinner, phone));
        assertTrue(Host.await(() -> DeviceManager.getCurrentDeviceInfo().getDeviceId() == phone));
        assertNull(Host.panel(main, sleep));
        assertNotNull(Host.panel(main, app.getString(R.string.function_workout)));

        // Pausing and stopping the screen writes the selected device id to the preferences file
        // named PREF_DEVICE, under the key of the same name; 0 would mean nothing was written.
        controller.pause().stop();
        assertEquals(phone, app.getSharedPreferences(MainActivity.PREF_DEVICE, Context.MODE_PRIVATE)
                .getLong(MainActivity.PREF_DEVICE, 0));
        // The next start: no device is selected yet, and the watch connected last.
        DeviceManager.setSelectedDevice(app, null);
        // Runs the application's start again, which restores the phone from the preferences
        // instead of leaving no device selected.
        app.onCreate();
        assertEquals(phone, DeviceManager.getCurrentDeviceInfo().getDeviceId());
    }

    @Test
    public void menuOpensProfileSettingsHelpAndReportBug() throws Exception {
        addProfile();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The hub's location request comes first in the queue; taking it off leaves the profile
        // screen as the next started activity.
        assertTrue(Host.awaitLocationRequest(app));

        shadowOf(main).clickMenuItem(R.id.profile);
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());

        // Settings replaces the hub with a fragment tagged SETTING and puts its title first in the
        // action bar's custom view; back detaches it and shows the hub again.
        shadowOf(main).clickMenuItem(R.id.settings);
        assertTrue(main.getFragmentManager().findFragmentByTag("SETTING") instanceof SettingsFragment);
        assertEquals(app.getString(R.string.drawer_list_settings),
                Host.texts(main.getActionBar().getCustomView()).get(0));
        main.onBackPressed();
        assertTrue(main.getFragmentManager().findFragmentByTag("HUB").isVisible());
        assertTrue(main.getFragmentManager().findFragmentByTag("SETTING").isDetached());
        assertTrue(Host.awaitLocationRequest(app));   // the hub starts again

        // Help starts an activity that carries the portal URI checked below and leaves UserVoice
        // with a context.
        shadowOf(main).clickMenuItem(R.id.help);
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals("uservoice://portal?catalog=ZenUI-ZenFit&forum=0&topic=0", help.getDataString());
        assertNotNull(UserVoice.getContext());

        // The host's log buffer is where the app's log goes (the logcat stand-in reads it).
        File buffer = new File(System.getenv("LOGCAT_SOURCE"));
        // LOGCAT_SOURCE must be set, or new File gets null and throws. ShadowLog copies each log
        // call to this stream, and auto-flush puts each line in the file before the report reads
        // it.
        ShadowLog.stream = new PrintStream(new FileOutputStream(buffer), true);
        try {
            shadowOf(main).clickMenuItem(R.id.report_bug);
            // With a watch connected the report waits 5 s for the watch's log first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        } finally {
            // Closed and cleared even if the click fails, so later log calls neither reach this
            // file nor go to a closed stream.
            ShadowLog.stream.close();
            ShadowLog.stream = null;
        }
        // The report is a send intent whose stream extra is a zip; its log entry holds a line the
        // app logged itself, which shows the log written above reached the report.
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, report.getAction());
        Uri attachment = report.getParcelableExtra(Intent.EXTRA_STREAM);
        try (ZipFile zip = new ZipFile(attachment.getPath())) {
            ZipEntry log = zip.getEntry("ZenfitLogcat/zenfit_logcat.txt");
            String text = new String(zip.getInputStream(log).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("createLogcatFolder(), creating directory"));
        }
    }

    @Test
    public void reportBugStillSendsAfterThePermissionDialogPausesTheScreen() throws Exception {
        addProfile();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertTrue(Host.awaitLocationRequest(app));

        // The permission dialog pauses the screen without stopping it.
        controller.pause().resume();
        // Clicked only after the screen resumes, as it would once the dialog is gone; the send
        // intent must still come after the 5 s wait.
        shadowOf(main).clickMenuItem(R.id.report_bug);
        // With a watch connected the report waits 5 s for the watch's log first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, report.getAction());
    }

    /**
     * Text of the TextView with the given id; the view must exist and be a TextView, or this
     * throws.
     */
    private static String tip(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void greetingShowsFirstThenTheTipOfTheDay() throws Exception {
        // A device without activity records: no goal is reached, so no achievement is told.
        DeviceInfo band = new DeviceInfo(61, "band", "AA:BB:CC:DD:EE:61", DeviceInfo.FUNCTION_STEP_COUNT, 1, 0);
        FitnessRepositories.getDeviceInfoRepository().applyDeviceInfo(app, band);
        DeviceManager.setSelectedDevice(app, band);
        addProfile();

        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        String greeting = "Welcome to " + app.getString(R.string.app_name) + "!";
        // The first start shows the greeting with the app's name, under a title built from the
        // profile's name.
        assertTrue(Host.await(() -> tip(first.get(), R.id.fragment_hub_msg_subtitle).equals(greeting)));
        assertEquals("Hi, Ann", tip(first.get(), R.id.fragment_hub_msg_title));
        // Destroyed so that the second build is a new start, which shows the tip instead of the
        // greeting.
        first.pause().stop().destroy();

        // The tip list follows the hour: 2 to 11 gives heart health, 12 to 19 gives workout, and
        // any other hour gives sleep. At 13:00 the workout tips are chosen, and the check expects
        // the first entry of that list.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int tips = hour >= 2 && hour < 12 ? R.array.hub_tips_heart_health
                : hour >= 12 && hour < 20 ? R.array.hub_tips_workout : R.array.hub_tips_sleep;
        String tipOfTheDay = app.getResources().getStringArray(tips)[0];
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.await(() -> tip(second, R.id.fragment_hub_msg_subtitle).equals(tipOfTheDay)));
    }

    @Test
    public void oldDatabaseShowsTheMigrationDialogAndTheHubReloadsWhenItFinishes() throws Exception {
        // An install over the old app finds its database where the helper opens it (as in
        // WellnessMigrationTest), with today's steps of its watch.
        // The application's start has scanned the devices (its reads would reopen the file).
        DeviceManager.getAllDeviceList();
        // This test's start gets its own database helper (the migration notes go to its context).
        ZenfitDatabaseHelper helper = Host.newDatabaseHelper(app);
        // The path the helper opens; the helper is closed and the file deleted, so the old schema
        // below is created at that same path.
        File file = new File(helper.getWritableDatabase().getPath());
        helper.close();
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Old tables as WellnessMigrationTest builds them, then one device, profile, step goal and
        // activity row. The activity lasts ten minutes from the same earlier-today time as in
        // HubTest, and 800 is the figure expected on the activity panel.
        WellnessMigrationTest.createOldTables(old);
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long t = c.getTimeInMillis() + (now - c.getTimeInMillis()) / 2;
        old.execSQL("INSERT INTO device VALUES (1, 'ZenWatch', 'AA:BB:CC:DD:EE:01', 1, ?, ?, ?)",
                new Object[] {now, now, now});
        old.execSQL("INSERT INTO profile VALUES (1, 'Ann', NULL, 30, 1, 168, 0, 60, 0, ?, 0, 0)", new Object[] {now});
        old.execSQL("INSERT INTO step_goal VALUES (1, '2016-05-10', 8000)");
        old.execSQL("INSERT INTO activity_state VALUES (1, ?, ?, 800, 0, 0, 1)", new Object[] {t, t + 600_000});
        // setVersion writes the user_version that the helper compares with its own when it opens
        // the file.
        old.setVersion(1102);
        old.close();
        // The selected watch gets the String hash of its name followed by its address as id; with
        // that id the hub finds the migrated activity row.
        long watchId = "ZenWatchAA:BB:CC:DD:EE:01".hashCode();
        DeviceManager.setSelectedDevice(app, new DeviceInfo(watchId, "ZenWatch", "AA:BB:CC:DD:EE:01",
                DeviceInfo.FUNCTION_STEP_COUNT, 1, now));

        // The application's start opens the database first, which starts the migration; a big old
        // database keeps it running while the main screen opens (here the worker waits for the
        // database until the screen is up).
        SQLiteDatabase db = helper.getWritableDatabase();
        // An open transaction holds the database, so the migration worker blocks until
        // endTransaction. The finally ends it even when an assertion fails; without it the worker
        // would wait for good.
        db.beginTransaction();
        MainActivity main;
        Dialog progress;
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ZenfitProgressDialog);
            assertTrue(progress.isShowing());
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        String activity = app.getString(R.string.function_activity);
        // Once the worker finishes, an AlertDialog with the moved message takes the place of the
        // progress dialog.
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        assertTrue(!progress.isShowing());
        assertEquals("Your data has been moved to " + app.getString(R.string.app_name) + ".",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The message argument is built before the wait, so a failure shows the panel texts as
        // they were before the hub reloaded.
        assertTrue(Host.texts(Host.panel(main, activity)).toString(),
                Host.await(() -> Host.texts(Host.panel(main, activity)).contains("800")));
    }
}
