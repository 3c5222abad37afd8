/*
 * Checks the other direction: rows written locally for the phone are uploaded to the Fit store by
 * a regular sync and then flagged as uploaded. The pull and service tests share signedIn, HOUR,
 * DAY and points from here. signedIn gives every test the same start: cleared tables, an empty
 * fake Fit store, a signed-in user and a last sync 9 hours back. After the sync, the test reads
 * sessions and data points back through the Fitness APIs and checks the flag column of each local
 * table.
 */
package com.teltario.wellness.gfit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.data.WorkoutGoalInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.database.ActivityGoalTable;
import com.teltario.wellness.database.BodyConditionsTable;
import com.teltario.wellness.database.ExerciseTable;
import com.teltario.wellness.database.SleepInfoTable;
import com.teltario.wellness.database.WorkoutGoalTable;
import com.teltario.wellness.database.ZenfitDatabaseHelper;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.utils.WellnessUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GFitPushTest {

    static final long HOUR = 3600000L;
    static final long DAY = 24 * HOUR;

    private final Application context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Signed in to Google Fit with the permissions it needs, an empty Fit store, no records but the
     * phone's device record (the database helper is a singleton, so its rows outlive a test), and
     * the last sync 9 hours ago.
     */
    static void signedIn(Application context) {
        DeviceManager.getAllDeviceList(); // the app start's phone record is written
        SQLiteDatabase db = ZenfitDatabaseHelper.getInstance(context).getWritableDatabase();
        // These four tables are emptied outright; the goal and device tables below are only partly
        // cleared.
        for (String table : new String[]{"exercise_table", "sleepinfo_table", "body_conditions_table",
                "activity_goal_table"}) {
            db.delete(table, null, null);
        }
        // The phone's id as a string, bound into the selections below.
        String phone = "" + WellnessUtils.getZenfoneId(context);
        // Removes goal rows of the phone and of device 424242, the watch the pull tests use, and
        // keeps every other row.
        db.delete("workout_goal_table", "device_id IN (?, 424242)", new String[]{phone}); // the predefined goals stay
        // Leaves only the phone's device record, so any other device found later must have been
        // stored by a sync.
        db.delete("deviceinfo_table", "device_id<>?", new String[]{phone});
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BODY_SENSORS);
        // Empties the fake Fit store, so reads after a sync see only what that sync wrote.
        Fitness.reset();
        Preference.setUserSignIn(context, true);
        // Nine hours is past the 8-hour minimum checked in GFitSyncServiceTest, so the next
        // regular sync runs. This time also anchors the 3-day window that test counts back from.
        Preference.writeLong(context, Preference.KEY_LONG_LAST_SYNC_TIME, System.currentTimeMillis() - 9 * HOUR);
    }

    @Before
    public void setUp() {
        signedIn(context);
    }

    @Test
    public void regularSyncPushesLocalRowsAndMarksThemUploaded() {
        int phone = WellnessUtils.getZenfoneId(context);
        // Same rounding as the pull test: one day back, truncated to a multiple of 600,000 ms.
        long slot = (System.currentTimeMillis() - DAY) / 600000L * 600000L;
        // Activities and workouts share the exercise table and are told apart by exercise_type, 0
        // and 3 in the flag checks below.
        ExerciseTable.insertActivityRecord(resolver, new ArrayList<>(Arrays.asList(
                new ActivityInfo(new DurationInfo(slot, slot + 300000), 0, 500, 400, 300f, null))), phone);
        ExerciseTable.insertWorkoutRecord(resolver, new ArrayList<>(Arrays.asList(new WorkoutInfo(
                new DurationInfo(slot + HOUR, slot + 2 * HOUR), 3000, WorkoutInfo.TYPE_RUN, 2500, 1500, 120, null))), phone);
        SleepInfoTable.insertSleepInfoRecord(resolver, phone, new ArrayList<>(Arrays.asList(
                new SleepInfo(slot - 10 * HOUR, slot - 9 * HOUR, slot - 3 * HOUR, slot - 2 * HOUR, "1,1,2,2,0"))));
        BodyConditionsTable.insertHeartRateRecord(resolver, phone, new ArrayList<>(Arrays.asList(
                new HeartRateInfo(slot + 3 * HOUR, HeartRateInfo.RESTING_HR, 72))));
        ActivityGoalTable.setActivityGoal(resolver, new ActivityGoalInfo(slot - DAY, 0, 8000), 0);
        // Written at slot+4h for the phone. The flag check below selects the row by that time,
        // because signedIn leaves other goal rows in the table.
        WorkoutGoalTable.setWorkoutGoal(resolver, new WorkoutGoalInfo(0, 3, 1, 5000, "run", phone, 0),
                slot + 4 * HOUR, phone, 0);

        SyncHelper.regularSync(context);

        GoogleApiClient client = ClientManager.getClientInstance(context);
        // The read range starts two days before slot, so it covers the activity goal at slot−DAY
        // and the sleep starting at slot−10h.
        long from = slot - 2 * DAY;
        long to = System.currentTimeMillis();
        List<Session> sessions = Fitness.SessionsApi.readSession(client, new SessionReadRequest.Builder()
                .setTimeInterval(from, to, TimeUnit.MILLISECONDS).build()).await().getSessions();
        List<String> activities = new ArrayList<>();
        for (Session session : sessions) {
            activities.add(session.getActivity());
        }
        // There is one session per pushed record, and the list matches their start order: sleep at
        // slot−10h, the walk at slot, the run at slot+1h.
        assertEquals(Arrays.asList("sleep", "walking", "running"), activities);
        // Exactly one point each for the heart-rate reading, the activity goal and the workout
        // goal; a duplicate upload would raise a count.
        assertEquals(1, points(client, GFitUtils.getHearRateDataSource(), from, to));
        assertEquals(1, points(client, GFitUtils.getActivityGoalDataSource(), from, to));
        assertEquals(1, points(client, GFitUtils.getWorkoutGoalDataSource(), from, to));

        // Every pushed row now carries flag 2, as against 1 for rows pulled from the store.
        assertEquals(Arrays.asList(2), flags(ExerciseTable.CONTENT_URI, "exercise_type=0"));
        assertEquals(Arrays.asList(2), flags(ExerciseTable.CONTENT_URI, "exercise_type=3"));
        assertEquals(Arrays.asList(2), flags(SleepInfoTable.CONTENT_URI, null));
        assertEquals(Arrays.asList(2), flags(BodyConditionsTable.CONTENT_URI_HR, null));
        assertEquals(Arrays.asList(2), flags(ActivityGoalTable.CONTENT_URI, null));
        assertEquals(Arrays.asList(2), flags(WorkoutGoalTable.CONTENT_URI, "time=" + (slot + 4 * HOUR)));
    }

    /**
     * Counts the points stored for source between from and to. It sums the points of every data
     * set the history read returns, blocking on await until the read completes.
     */
    static int points(GoogleApiClient client, com.google.android.gms.fitness.data.DataSource source, long from, long to) {
        int count = 0;
        for (DataSet set : Fitness.HistoryApi.readData(client, new DataReadRequest.Builder()
                .setTimeRange(from, to, TimeUnit.MILLISECONDS).read(source).build()).await().getDataSets()) {
            count += set.getDataPoints().size();
        }
        return count;
    }

    /**
     * Reads the flag of each row matching where (null means all rows); each check above expects
     * exactly one row.
     */
    private List<Integer> flags(Uri uri, String where) {
        List<Integer> flags = new ArrayList<>();
        Cursor c = resolver.query(uri, new String[]{"flag"}, where, null, null);
        while (c.moveToNext()) {
            flags.add(c.getInt(0));
        }
        c.close();
        return flags;
    }
}
