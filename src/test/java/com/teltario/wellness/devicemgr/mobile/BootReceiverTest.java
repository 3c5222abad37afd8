package com.teltario.wellness.devicemgr.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.teltario.wellness.data.Profile;
import com.teltario.wellness.database.ProfileTable;
import com.teltario.wellness.devicemgr.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void bootOrOwnUpdateRestartsStepServiceOnceSetUp() throws Exception {
        DeviceManager.getAllDeviceList(); // the app start's layers, which enable the receiver, are set up
        // The app's own save: row 1, replacing a profile earlier tests left (singleton database).
        ProfileTable.setProfile(context.getContentResolver(), new Profile(1, "u1",
                "user", Profile.ACCOUNT_TYPE_LOCAL, "", "User", "", Profile.GENDER_MALE, 180, 0, 80, 0, 0, 0, 0), 0);

        // The tutorial is still to be shown: nothing starts.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextStartedService());

        context.getSharedPreferences("com.teltario.wellness.oobe", Context.MODE_PRIVATE).edit()
                .putBoolean("oobe.tutorial.enabled", false).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MobileDataLayerListenerService.class.getName(), nextStartedService().getComponent().getClassName());

        // Robolectric registers manifest receivers by action only, so a package: broadcast is matched
        // against the manifest through the package manager and then handed to the receiver.
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.teltario.wellness"));
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(replaced, 0);
        assertEquals(BootReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")));
        assertNull(nextStartedService());
        new BootReceiver().onReceive(context, replaced);
        assertEquals(MobileDataLayerListenerService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    /** The receiver decides on a thread of its own; give it time to start the service. */
    private Intent nextStartedService() throws Exception {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 40; i++) {
            Intent intent = shadowOf(context).peekNextStartedService();
            if (intent != null) {
                return shadowOf(context).getNextStartedService();
            }
            Thread.sleep(25);
        }
        return null;
    }
}
