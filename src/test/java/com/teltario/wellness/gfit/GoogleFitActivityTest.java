/*
 * Walks GoogleFitActivity through sign-in, the offered first full sync and sign-out, against a
 * real GFitSyncService whose binder is handed to bindService. The screen's state is read from its
 * switch, sync button and progress text. Each step is awaited through waitFor, because the changes
 * appear only after work the screen has started completes.
 */
package com.teltario.wellness.gfit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.teltario.wellness.Host;
import com.teltario.wellness.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void switchSignsInSyncsWithProgressAndSwitchingOffSignsOut() {
        // The permissions are granted before the screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BODY_SENSORS);
        // The host binds the screen to the real sync service.
        GFitSyncService service = Robolectric.buildService(GFitSyncService.class).create().get();
        // Any bindService call for this component receives the binder of the service created just
        // above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, GFitSyncService.class),
                service.onBind(new Intent(context, GFitSyncService.class)));
        GoogleFitActivity activity = Robolectric.buildActivity(GoogleFitActivity.class).setup().get();
        Switch connect = activity.findViewById(R.id.connect_switch);
        Button sync = activity.findViewById(R.id.btn_sync);
        TextView progress = activity.findViewById(R.id.textview_sync_progress);
        // The switch starts disabled, so the test waits until it can be clicked.
        waitFor(connect::isEnabled);
        assertFalse(connect.isChecked());

        connect.performClick();
        // The click starts the sign-in activity; answering it with RESULT_OK completes the
        // sign-in.
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        // Signed in: connected, and the screen offers the first full sync.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(connect.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gfit_panel).getVisibility());
        assertTrue(Preference.hasUserSignIn(context));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "99%".contentEquals(progress.getText()) && "Sync now".contentEquals(sync.getText()));
        assertTrue(connect.isChecked());

        // A second click signs out: the switch goes off and is enabled again, the sign-in flag is
        // cleared and the sign-in time is reset to −1.
        connect.performClick();
        waitFor(() -> !connect.isChecked() && connect.isEnabled());
        assertFalse(Preference.hasUserSignIn(context));
        assertEquals(-1, Preference.readLong(context, Preference.KEY_LONG_SIGN_IN_TIME, 0));
    }

    private static void waitFor(BooleanSupplier condition) {
        // Fails the test unless Host.await reports the condition true within the limit of 20000.
        assertTrue(Host.await(condition, 20000));
    }
}
