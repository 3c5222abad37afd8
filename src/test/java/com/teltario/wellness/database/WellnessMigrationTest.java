/*
 * Checks that an old app's database becomes the current schema when it is first opened. It builds
 * the old tables and rows in the file the current helper opens and stamps that file with version
 * 1102. A read through the repositories then opens the file and starts the migration. The test
 * waits until the migration observer reports the end, then reads each migrated row back through
 * the content provider. Every row is looked up by the new device id, which is the hash code of the
 * device name joined with its Bluetooth address.
 */
package com.teltario.wellness.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class WellnessMigrationTest {

    /**
     * Every timestamp below is an offset from this base, so the expected values can be written as
     * T plus or minus hours.
     */
    private static final long T = 1462838400000L; // 2016-05-10T00:00:00Z
    private static final long HOUR = 3600_000L;

    private final Context context = RuntimeEnvironment.getApplication();

    /** The old Wellness app's tables, with the columns the migration reads. */
    public static void createOldTables(SQLiteDatabase old) {
        // The inserts below use positional VALUES, so they depend on the column order of each
        // CREATE TABLE here.
        old.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY, name TEXT, blueaddr TEXT, isrobin INTEGER,"
                + " lastconnecttime LONG, stepsynctime LONG, ecgsynctime LONG)");
        old.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY, name TEXT, photo_path TEXT, age INTEGER,"
                + " gender INTEGER, height INTEGER, height_unit INTEGER, weight INTEGER, weight_unit INTEGER,"
                + " start_time LONG, distance_unit INTEGER, birthday LONG)");
        old.execSQL("CREATE TABLE step_goal (_id INTEGER PRIMARY KEY, date_milli TEXT, step_goal INTEGER)");
        old.execSQL("CREATE TABLE sleep (_id INTEGER PRIMARY KEY, start LONG, end LONG, date LONG, data TEXT,"
                + " deviceId INTEGER)");
        old.execSQL("CREATE TABLE coach (_id INTEGER PRIMARY KEY, start LONG, end LONG, duration LONG,"
                + " value LONG, percent LONG, type INTEGER, deviceId INTEGER)");
        old.execSQL("CREATE TABLE ecg (_id INTEGER PRIMARY KEY, measure_time LONG, measure_value INTEGER,"
                + " measure_type INTEGER, measure_comment TEXT, deviceId INTEGER)");
        old.execSQL("CREATE TABLE activity_state (_id INTEGER PRIMARY KEY, start LONG, end LONG,"
                + " step_count LONG, distance LONG, type INTEGER, deviceId INTEGER)");
    }

    @Test
    public void oldWellnessDatabaseIsMigratedWhenOpened() throws Exception {
        // The application's start already opened the current database: close it and put the old
        // one where the helper opens it, as an install over the old app finds it.
        ZenfitDatabaseHelper helper = ZenfitDatabaseHelper.getInstance(context);
        // The path comes from the live helper, so the old file lands exactly where the helper
        // reopens it.
        File file = new File(helper.getWritableDatabase().getPath());
        // The helper is closed before the file is deleted, so no open handle still holds the
        // current schema.
        helper.close();
        SQLiteDatabase.deleteDatabase(file);
        // After the delete this creates an empty file that holds only the old tables.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        createOldTables(old);
        // Columns are _id, name, blueaddr, isrobin, lastconnecttime, stepsynctime and ecgsynctime,
        // so both sync times of the first watch are T.
        old.execSQL("INSERT INTO device VALUES (1, 'ZenWatch', 'AA:BB:CC:DD:EE:01', 1, " + T + ", " + T + ", " + T + ")");
        // The second watch last synced its heart rate (ECG) an hour before its steps.
        old.execSQL("INSERT INTO device VALUES (2, 'ZenWatch 2', 'AA:BB:CC:DD:EE:02', 0, " + T + ", " + T + ", " + (T - HOUR) + ")");
        old.execSQL("INSERT INTO profile VALUES (1, 'Ann', NULL, 30, 1, 168, 0, 60, 0, " + T + ", 0, 0)");
        old.execSQL("INSERT INTO step_goal VALUES (1, '2016-05-10', 8000)");
        // There is one sleep row per old device, and its data string is checked verbatim under
        // that device's new id.
        old.execSQL("INSERT INTO sleep VALUES (1, " + (T - 8 * HOUR) + ", " + (T - HOUR) + ", " + T + ", '1,1,2,2,3', 1)");
        old.execSQL("INSERT INTO sleep VALUES (2, " + (T - 7 * HOUR) + ", " + (T - HOUR) + ", " + T + ", '1,2,2,1', 2)");
        // The type 100 row is expected as exercise_type 3 with counts 3000 for watch 1, and its
        // percent 4000 is expected as a workout_goal at time T+HOUR.
        old.execSQL("INSERT INTO coach VALUES (1, " + (T + HOUR) + ", 0, 1800, 3000, 4000, 100, 1)");
        // The type 101 row is expected as exercise_type 4 with counts 40 for watch 2.
        old.execSQL("INSERT INTO coach VALUES (2, " + (T + 2 * HOUR) + ", 0, 600, 40, 0, 101, 2)");
        old.execSQL("INSERT INTO coach VALUES (3, " + (T + 3 * HOUR) + ", 0, 600, 40, 0, 7, 2)");
        old.execSQL("INSERT INTO ecg VALUES (1, " + (T + HOUR) + ", 72, 2, '', 1)");
        old.execSQL("INSERT INTO ecg VALUES (2, " + (T + HOUR) + ", 64, 1, '', 2)");
        old.execSQL("INSERT INTO activity_state VALUES (1, " + T + ", " + (T + 600_000) + ", 800, 0, 0, 1)");
        old.execSQL("INSERT INTO activity_state VALUES (2, " + (T + HOUR) + ", " + (T + HOUR + 600_000) + ", 500, 0, 0, 2)");
        // value() requires exactly one row, so this 900-step row of type 1 must not land in
        // exercise_type 0 for watch 2 next to the 500-step row.
        old.execSQL("INSERT INTO activity_state VALUES (3, " + (T + HOUR) + ", " + (T + HOUR + 600_000) + ", 900, 0, 1, 2)");
        // This version number on the file is what makes opening it run the helper's upgrade path.
        old.setVersion(1102);
        old.close();

        CountDownLatch finished = new CountDownLatch(1);
        // The observer is registered before the first read, so the finish callback cannot fire
        // before anyone listens.
        WellnessMigration.registerMigrationObserver(new WellnessMigration.MigrationObserver() {
            @Override public void onProgressChanged(int percent) { }
            @Override public void onMigrationFinished() { finished.countDown(); }
        });

        // The first read through the provider opens the file: onUpgrade migrates profile, device
        // and step goal, and the worker thread the rest.
        Profile profile = FitnessRepositories.getProfileRepository().getProfile(context);
        // The loop polls for up to about 5 seconds (500 × 10 ms) and idles the main looper each
        // time, so work the migration posts there can run.
        for (int i = 0; i < 500 && finished.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(0, finished.getCount());

        // The profile was read before the worker finished, and it is still expected to be
        // complete.
        assertEquals("Ann", profile.getName());
        assertEquals(168, profile.getHeight());
        List<DeviceInfo> devices = FitnessRepositories.getDeviceInfoRepository().getDeviceInfo(context);
        // The new ids are hash codes of the name joined with the address, for example "ZenWatch" +
        // "AA:BB:CC:DD:EE:01".
        long watch1 = "ZenWatchAA:BB:CC:DD:EE:01".hashCode();
        long watch2 = "ZenWatch 2AA:BB:CC:DD:EE:02".hashCode();
        assertEquals(2, devices.size());
        assertEquals(8000, FitnessRepositories.getActivityRepository().getLastActivityGoal(context).getGoalValue());
        // Watch 2's step sync time (T) and heart rate sync time (T − HOUR) differ, which shows the
        // two are carried over separately.
        assertEquals(String.valueOf(T), value("device_info", "last_step_sync_time", watch2, null));
        assertEquals(String.valueOf(T - HOUR), value("device_info", "last_hr_sync_time", watch2, null));

        // Worker rows: per old device, in the new tables under the new device ids.
        assertEquals("1,1,2,2,3", value("sleepinfo_detail", "sleep_logs", watch1, null));
        assertEquals("1,2,2,1", value("sleepinfo_detail", "sleep_logs", watch2, null));
        assertEquals("3000", value("exercise", "counts", watch1, "exercise_type=3"));
        assertEquals("40", value("exercise", "counts", watch2, "exercise_type=4"));
        assertEquals("800", value("exercise", "counts", watch1, "exercise_type=0"));
        assertEquals("500", value("exercise", "counts", watch2, "exercise_type=0"));
        assertEquals("72", value("body_condition_hr", "value1", watch1, null));
        assertEquals("64", value("body_condition_hr", "value1", watch2, null));
        // The goal row is found by the coach start time, T + HOUR.
        assertEquals("4000", value("workout_goal", "goal_value", watch1, "time=" + (T + HOUR)));
    }

    /** The one row of a device (and extra condition) in a provider table, column as text. */
    private String value(String path, String column, long deviceId, String extra) {
        // The extra condition is raw SQL that is appended to the device filter with AND.
        String where = "device_id=?" + (extra == null ? "" : " AND " + extra);
        try (Cursor c = context.getContentResolver().query(
                Uri.parse("content://com.teltario.wellness.provider/" + path), new String[] {column},
                where, new String[] {String.valueOf(deviceId)}, null)) {
            // Exactly one row must match, and the failure message names the table and the filter.
            assertEquals(path + " " + where, 1, c.getCount());
            c.moveToFirst();
            // The value is read as text, so numeric columns are compared against string forms.
            return c.getString(0);
        }
    }
}
