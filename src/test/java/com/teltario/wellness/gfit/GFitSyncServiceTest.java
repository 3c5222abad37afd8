/*
 * Drives GFitSyncService through start commands and its binder to check when it syncs and how it
 * keeps full-sync progress. Every test begins with GFitPushTest.signedIn, so the last sync is 9
 * hours back, and then creates the service. A regular sync is run by sending its command and
 * idling the service's own looper, so its effect can be checked at once. Full syncs report through
 * a listener that fills progress and counts down finished, and the tests wait on that latch. Local
 * walking rows, flagged 0 when unsent and 2 when uploaded, show what each sync covered.
 */
package com.teltario.wellness.gfit;

import static com.teltario.wellness.gfit.GFitPushTest.DAY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.database.ExerciseTable;
import com.teltario.wellness.utils.WellnessUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GFitSyncServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<GFitSyncService> controller;
    private GFitSyncService.GFitSyncServiceBinder binder;
    /**
     * Progress values in the order they were reported, filled by the listener installed by listen.
     */
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Has a count of 1, so only the first onSyncFinish is awaited.
     */
    private final CountDownLatch finished = new CountDownLatch(1);

    @Before
    public void setUp() {
        GFitPushTest.signedIn(context);
        // Created after signedIn, so the service starts with the reset preferences and an empty
        // store.
        controller = Robolectric.buildService(GFitSyncService.class).create();
    }

    @Test
    public void regularSyncRunsOverItsWindowAtMostEveryEightHours() {
        // This is nine hours before now, as written by signedIn.
        long lastSync = Preference.readLong(context, Preference.KEY_LONG_LAST_SYNC_TIME, -1);
        addActivity(lastSync - 4 * DAY); // before the window, which opens 3 days before the last sync
        addActivity(lastSync - 2 * DAY);

        // More than 8 hours have passed, so this sync runs. Only the row inside the window is
        // uploaded, giving [0, 2] in start_time order.
        regularSync();
        assertEquals(Arrays.asList(0, 2), activityFlags());
        long syncedAt = Preference.readLong(context, Preference.KEY_LONG_LAST_SYNC_TIME, -1);
        // A sync that ran saves a newer last sync time.
        assertTrue(syncedAt > lastSync);

        addActivity(lastSync - DAY);
        regularSync(); // less than 8 hours after the last one
        // The new row stays at 0 and the saved time is unchanged, so the second request did
        // nothing.
        assertEquals(Arrays.asList(0, 2, 0), activityFlags());
        assertEquals(syncedAt, Preference.readLong(context, Preference.KEY_LONG_LAST_SYNC_TIME, -1));
    }

    @Test
    public void withoutNetworkTheRequestIsDropped() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the service sees no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        long lastSync = Preference.readLong(context, Preference.KEY_LONG_LAST_SYNC_TIME, -1);
        addActivity(lastSync - DAY);

        regularSync();
        // The row stays unsent and the last sync time is not advanced.
        assertEquals(Arrays.asList(0), activityFlags());
        assertEquals(lastSync, Preference.readLong(context, Preference.KEY_LONG_LAST_SYNC_TIME, -1));
    }

    @Test
    public void fullSyncResumesFromSavedProgressAndReportsIt() throws Exception {
        long savedEnd = 1422748800000L; // 2015-02-01, a run that stopped there is picked up again
        // A saved progress end marks a full sync as interrupted at that point.
        Preference.writeLong(context, Preference.KEY_LONG_RESTORE_PROGRESS_END, savedEnd);
        // One row lies 10 days before the saved end, inside the resumed run's range; the other
        // lies 10 days after, beyond where the run starts.
        addActivity(savedEnd - 10 * DAY);
        addActivity(savedEnd + 10 * DAY);
        assertTrue(SyncHelper.isLastFullSyncUnFinish(context)); // so the main screen asks for a full sync

        listen(false);
        controller.withIntent(new Intent(GFitSyncService.ACTION_FULL_SYNC)).startCommand(0, 1);

        assertTrue(finished.await(60, TimeUnit.SECONDS));
        // Only the earlier row is uploaded, so the run went back from savedEnd instead of from
        // now.
        assertEquals(Arrays.asList(2, 0), activityFlags());
        // Windows of 20 days, 12 hours overlapping, from 2015-02-01 back to 2014-11: 5 of an estimated 6.
        assertEquals(Arrays.asList(16, 33, 50, 66, 83), progress);
        // The progress values above are k×100/6 truncated for k = 1 to 5; for example, 500/6 = 83.
        // When the run completes, the saved end is reset to −1, so no unfinished full sync is
        // reported any more.
        assertEquals(-1, Preference.readLong(context, Preference.KEY_LONG_RESTORE_PROGRESS_END, 0));
        assertFalse(SyncHelper.isLastFullSyncUnFinish(context));
    }

    @Test
    public void canceledFullSyncKeepsItsProgressAndOnlyAForcedRunGoesOn() throws Exception {
        listen(true);
        // Starts a full sync without forcing it; the listener cancels it at its first progress
        // report.
        binder.startFullSync(false);

        assertTrue(finished.await(60, TimeUnit.SECONDS));
        assertEquals(1, progress.size());
        // The user's cancel is remembered in a preference.
        assertTrue(Preference.readBoolean(context, Preference.KEY_BOOLEAN_USER_CANCEL_FULL_SYNC, false));
        long savedEnd = Preference.readLong(context, Preference.KEY_LONG_RESTORE_PROGRESS_END, -1);
        // The saved end is one window back, now − 20 days + 12 hours, which leaves the 12-hour
        // overlap for the next window; a minute of tolerance allows for the test's run time.
        assertEquals(System.currentTimeMillis() - 20 * DAY + DAY / 2, savedEnd, 60000);
        // Although progress is kept, a canceled run is not reported as unfinished.
        assertFalse(SyncHelper.isLastFullSyncUnFinish(context));

        progress.clear();
        binder.startFullSync(false); // the user canceled the last one
        idleServiceLooper();
        // No progress arrived, so nothing ran.
        assertTrue(progress.isEmpty());
        // A forced start runs anyway. The listener still cancels at the first report, so exactly
        // one value arrives.
        binder.startFullSync(true);
        idleServiceLooper();
        assertEquals(1, progress.size());
    }

    /** Binds and listens to full syncs, stopping one at its first progress report if asked. */
    private void listen(final boolean cancelAtFirstProgress) {
        // Binds by calling onBind on the created service and keeps the binder, which the listener
        // also needs to stop the sync.
        binder = (GFitSyncService.GFitSyncServiceBinder) controller.get().onBind(new Intent());
        binder.setFullSyncListener(new GFitSyncService.FullSyncListener() {
            @Override
            public void onProgressUpdate(int value, int max) {
                // Real progress only: the timer's estimate waits on a clock that stands still here.
                progress.add(value);
                if (cancelAtFirstProgress) {
                    binder.stopFullSync();
                }
            }

            @Override
            public void onSyncFinish() {
                finished.countDown();
            }
        });
    }

    private void regularSync() {
        // startCommand only queues the request; idling the service's looper then runs it before
        // this helper returns.
        controller.withIntent(new Intent(GFitSyncService.ACTION_REGULAR_SYNC)).startCommand(0, 1);
        idleServiceLooper();
    }

    /** Waits until the service's own looper has handled what was sent to it. */
    private void idleServiceLooper() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The service's looper thread is named from its hashCode. Only that looper is idled;
            // the others are left alone.
            if (looper.getThread().getName().equals("GFitSyncService[" + controller.get().hashCode() + "]")) {
                shadowOf(looper).idle();
            }
        }
    }

    private void addActivity(long start) {
        // Rounds down to a 10-minute slot and stores a 5-minute walk for the phone.
        long slot = start / 600000L * 600000L;
        ExerciseTable.insertActivityRecord(context.getContentResolver(), new ArrayList<>(Arrays.asList(
                new ActivityInfo(new DurationInfo(slot, slot + 300000), 0, 500, 400, 300f, null))),
                WellnessUtils.getZenfoneId(context));
    }

    private List<Integer> activityFlags() {
        List<Integer> flags = new ArrayList<>();
        // Walking rows only, ordered by start_time, so each list position follows time.
        Cursor c = context.getContentResolver().query(ExerciseTable.CONTENT_URI, new String[]{"flag"},
                "exercise_type=0", null, "start_time");
        while (c.moveToNext()) {
            flags.add(c.getInt(0));
        }
        c.close();
        return flags;
    }
}
