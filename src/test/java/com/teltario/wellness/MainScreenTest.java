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
import android.widget.Spinner;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.profile.ProfileActivity;
import com.teltario.wellness.settings.SettingsFragment;
import com.teltario.wellness.utils.WellnessUtils;
import com.uservoice.uservoicesdk.UserVoice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.bindServices(app);
        FitnessRepositories.getProfileRepository().addProfile(app,
                new Profile(0L, null, null, -1, null, "Ann", null, 1, 165, 0, 55, 0, 0L, 0, 0L));
    }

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
        int phone = WellnessUtils.getZenfoneId(app);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Spinner spinner = main.getActionBar().getCustomView().findViewById(R.id.spinner);
        String sleep = app.getString(R.string.function_sleep);
        assertTrue(Host.await(() -> indexOf(spinner, phone) >= 0 && spinner.isEnabled()
                && Host.panel(main, sleep) != null));

        spinner.setSelection(indexOf(spinner, phone));
        assertTrue(Host.await(() -> DeviceManager.getCurrentDeviceInfo().getDeviceId() == phone));
        assertNull(Host.panel(main, sleep));
        assertNotNull(Host.panel(main, app.getString(R.string.function_workout)));

        controller.pause().stop();
        assertEquals(phone, app.getSharedPreferences(MainActivity.PREF_DEVICE, Context.MODE_PRIVATE)
                .getLong(MainActivity.PREF_DEVICE, 0));
        // The next start: no device is selected yet, and the watch connected last.
        DeviceManager.setSelectedDevice(app, null);
        app.onCreate();
        assertEquals(phone, DeviceManager.getCurrentDeviceInfo().getDeviceId());
    }

    @Test
    public void menuOpensProfileSettingsHelpAndReportBug() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.await(() -> FitnessRepositories.getProfileRepository().getProfile(app) != null));
        while (shadowOf(app).getNextStartedActivity() != null) { }

        shadowOf(main).clickMenuItem(R.id.profile);
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.settings);
        assertTrue(main.getFragmentManager().findFragmentByTag("SETTING") instanceof SettingsFragment);
        assertEquals(app.getString(R.string.drawer_list_settings),
                Host.texts(main.getActionBar().getCustomView()).get(0));
        main.onBackPressed();
        assertTrue(main.getFragmentManager().findFragmentByTag("HUB").isVisible());
        assertTrue(main.getFragmentManager().findFragmentByTag("SETTING").isDetached());

        shadowOf(main).clickMenuItem(R.id.help);
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals("uservoice://portal?catalog=ZenUI-ZenFit&forum=0&topic=0", help.getDataString());
        assertNotNull(UserVoice.getContext());

        // The host's log buffer is where the app's log goes (the logcat stand-in reads it).
        File buffer = new File(System.getenv("LOGCAT_SOURCE"));
        ShadowLog.stream = new PrintStream(new FileOutputStream(buffer), true);
        try {
            shadowOf(main).clickMenuItem(R.id.report_bug);
        } finally {
            ShadowLog.stream.close();
            ShadowLog.stream = null;
        }
        Intent report = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, report.getAction());
        Uri attachment = report.getParcelableExtra(Intent.EXTRA_STREAM);
        try (ZipFile zip = new ZipFile(attachment.getPath())) {
            ZipEntry log = zip.getEntry("ZenfitLogcat/zenfit_logcat.txt");
            String text = new String(zip.getInputStream(log).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("createLogcatFolder(), creating directory"));
        }
    }
}
