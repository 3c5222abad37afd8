/*
 * Checks that a regular sync copies records another device wrote to the Fit store into the local
 * tables, along with that device's record. Each test first resets state through
 * GFitPushTest.signedIn. It then writes sessions, readings and goals into the fake Fit store
 * through FitnessDataManager, runs SyncHelper.regularSync and reads the local tables back through
 * the content resolver. The rows helper flattens one column or SQL expression per row, in
 * insertion order, so whole records can be compared as plain strings.
 */
package com.teltario.wellness.gfit;

import static com.teltario.wellness.gfit.GFitPushTest.DAY;
import static com.teltario.wellness.gfit.GFitPushTest.HOUR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.data.WorkoutGoalInfo;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.database.ActivityGoalTable;
import com.teltario.wellness.database.BodyConditionsTable;
import com.teltario.wellness.database.DeviceInfoTable;
import com.teltario.wellness.database.ExerciseTable;
import com.teltario.wellness.database.SleepInfoTable;
import com.teltario.wellness.database.WorkoutGoalTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GFitPullTest {

    /**
     * Both fields come from the Robolectric application, so the resolver queries the app's own
     * providers, which the sync fills.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void regularSyncPullsAnotherDevicesRecordsAndTheDevice() {
        GFitPushTest.signedIn(context);
        // A watch this phone has never seen wrote its records to Google Fit.
        DeviceInfo watch = new DeviceInfo(424242, "ZenWatch 3 ABCD", "00:11:22:33:44:55", 0x2f, 1, 0L);
        // Goes back one day and rounds down to a 10-minute boundary. For example, 1,000,123,456 ms
        // becomes 1666 × 600,000 = 999,600,000. The expected start times below can then be written
        // as slot plus whole hours.
        long slot = (System.currentTimeMillis() - DAY) / 600000L * 600000L;
        FitnessDataManager.insertActivityInfo(context, new ActivityInfo(new DurationInfo(slot, slot + 300000), 0, 500,
                400, 300f, null), watch);
        FitnessDataManager.insertWorkoutInfo(context, new WorkoutInfo(new DurationInfo(slot + HOUR, slot + 2 * HOUR),
                3000, WorkoutInfo.TYPE_RUN, 2500, 1500, 120, null), watch);
        // SleepInfo takes four times; the stored row keeps the first as start_time and the fourth
        // as end_time, which is slot−10h and slot−2h in the assertion below.
        FitnessDataManager.insertSleepInfo(context, new SleepInfo(slot - 10 * HOUR, slot - 9 * HOUR, slot - 3 * HOUR,
                slot - 2 * HOUR, "1,1,2,2,0"), watch);
        FitnessDataManager.insertHeartRateInfo(context, new HeartRateInfo(slot + 3 * HOUR, HeartRateInfo.RESTING_HR, 72), watch);
        // insertActivityGoal takes no DeviceInfo, and the goal's time goes through
        // adjustActivityGoalTime before it is written.
        FitnessDataManager.insertActivityGoal(context, new ArrayList<>(Arrays.asList(
                new ActivityGoalInfo(ActivityGoalTable.adjustActivityGoalTime(slot - DAY), 0, 8000))));
        FitnessDataManager.insertWorkoutGoal(context, new WorkoutGoalInfo(slot + 4 * HOUR, 1, 5000, 424242, 0, 0), watch);

        // This one call must both pull the watch's data and store its device record, since nothing
        // local existed for it before.
        SyncHelper.regularSync(context);

        DeviceInfo stored = DeviceInfoTable.queryDeviceInfoByID(resolver, 424242);
        assertNotNull(stored);
        assertEquals("ZenWatch 3 ABCD", stored.getName());
        // Selects the watch's rows only, so phone rows never enter the comparisons.
        String ofWatch = "device_id=424242";
        // The walking row (type 0) comes before the running row (TYPE_RUN, stored as 3), in _id
        // order. The distances and calories read back as whole numbers in the concatenated text,
        // so 300f appears as 300.
        assertEquals(Arrays.asList(slot + ":0:500:400:300", (slot + HOUR) + ":3:3000:2500:1500"),
                rows(ExerciseTable.CONTENT_URI, "start_time||':'||exercise_type||':'||counts||':'||distances||':'||calories", ofWatch));
        assertEquals(Arrays.asList((slot - 10 * HOUR) + ":" + (slot - 2 * HOUR) + ":1,1,2,2,0"),
                rows(SleepInfoTable.CONTENT_URI, "start_time||':'||end_time||':'||sleep_logs", ofWatch));
        assertEquals(Arrays.asList("72"), rows(BodyConditionsTable.CONTENT_URI_HR, "value1", ofWatch));
        // Activity goal rows are read with no device filter, since the goal was written without a
        // device.
        assertEquals(Arrays.asList("8000"), rows(ActivityGoalTable.CONTENT_URI, "goal_value", null));
        assertEquals(Arrays.asList("5000"), rows(WorkoutGoalTable.CONTENT_URI, "goal_value", ofWatch));
        // Pulled rows are marked as coming from the cloud, so they are not pushed back.
        assertEquals(Arrays.asList("1", "1"), rows(ExerciseTable.CONTENT_URI, "flag", ofWatch));
    }

    @Test
    public void regularSyncPullsHeartRateAndGoalsWhenFitHasNoSessions() {
        GFitPushTest.signedIn(context);
        // The watch wrote only a heart-rate reading and goals to Google Fit, no session.
        DeviceInfo watch = new DeviceInfo(424242, "ZenWatch 3 ABCD", "00:11:22:33:44:55", 0x2f, 1, 0L);
        long slot = (System.currentTimeMillis() - DAY) / 600000L * 600000L;
        FitnessDataManager.insertHeartRateInfo(context, new HeartRateInfo(slot + 3 * HOUR, HeartRateInfo.RESTING_HR, 72), watch);
        FitnessDataManager.insertActivityGoal(context, new ArrayList<>(Arrays.asList(
                new ActivityGoalInfo(ActivityGoalTable.adjustActivityGoalTime(slot - DAY), 0, 8000))));
        FitnessDataManager.insertWorkoutGoal(context, new WorkoutGoalInfo(slot + 4 * HOUR, 1, 5000, 424242, 0, 0), watch);

        // With no sessions to read, the sync still pulls the heart-rate reading and both goals,
        // and still stores the device record, which is checked last.
        SyncHelper.regularSync(context);

        String ofWatch = "device_id=424242";
        assertEquals(Arrays.asList("72"), rows(BodyConditionsTable.CONTENT_URI_HR, "value1", ofWatch));
        assertEquals(Arrays.asList("8000"), rows(ActivityGoalTable.CONTENT_URI, "goal_value", null));
        assertEquals(Arrays.asList("5000"), rows(WorkoutGoalTable.CONTENT_URI, "goal_value", ofWatch));
        assertNotNull(DeviceInfoTable.queryDeviceInfoByID(resolver, 424242));
    }

    /**
     * Returns the values of column for the rows matching where (null means all rows), ordered by
     * _id, that is, in insertion order. Because column may be an SQL expression such as a ||
     * concatenation, one string can carry a whole record. The cursor is closed before the list is
     * returned.
     */
    private List<String> rows(Uri uri, String column, String where) {
        List<String> rows = new ArrayList<>();
        Cursor c = resolver.query(uri, new String[]{column}, where, null, "_id");
        while (c.moveToNext()) {
            rows.add(c.getString(0));
        }
        c.close();
        return rows;
    }
}
