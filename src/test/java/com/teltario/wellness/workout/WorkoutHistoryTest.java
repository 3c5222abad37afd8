/*
 * Checks through Robolectric that the workout detail screen lists the selected type's stored
 * workouts newest first, under one header row and with a separator before each month group. It
 * also checks that a type with no workouts shows its empty message and both start buttons. Each
 * test stores runs with storeRun, drains the main looper, opens the run page with openRunPage and
 * reads adapter rows by position with text.
 */
package com.teltario.wellness.workout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.WorkoutInfo;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.utils.WellnessUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class WorkoutHistoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Before each test FreshInstall.apply runs on the application context. AsyncTask work is
     * handed to Runnable::run, so it runs at once on the calling thread instead of a background
     * executor.
     */
    @Before
    public void setUp() throws Exception {
        FreshInstall.apply(context);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Builds a local-time timestamp at 08:00 on the given day, with month as the zero-based
     * Calendar constant. clear() zeroes every field first, so seconds and milliseconds do not
     * carry over from now: at(2025, Calendar.MARCH, 20) is 20 March 2025 08:00:00.000.
     */
    private static long at(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, 8, 0);
        return c.getTimeInMillis();
    }

    /**
     * The run ends minutes later, and 60000L keeps the product a long. Calories are stored as kcal
     * times ten and listed back as whole kcal, so 420 is stored as 4200 and shown as "420 kcal".
     * Distance is in metres, so 8250 is shown as "8.25" km.
     */
    private void storeRun(long start, int minutes, int meters, int kcal) {
        FitnessRepositories.getWorkoutRepository().setWorkoutInfo(context, WellnessUtils.getZenfoneId(context),
                new WorkoutInfo(new DurationInfo(start, start + minutes * 60000L), 0, WorkoutInfo.TYPE_RUN, meters, kcal * 10, 0, null));
    }

    private WorkoutDetailActivity openRunPage() {
        // Last workout type 3 opens the run page, as the spinner's "Run" confirms in the first
        // test.
        Intent intent = new Intent(context, WorkoutDetailActivity.class)
                .putExtra("support_workout_types", DeviceManager.getCurrentDeviceInfo().getCapability())
                .putExtra("last_workout_type", 3);
        WorkoutDetailActivity activity = Robolectric.buildActivity(WorkoutDetailActivity.class, intent).setup().get();
        // Runs what the activity posted to the main looper during setup, so the list is filled
        // before it is read.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void eachTypeListsItsWorkoutsNewestFirstWithMonthSeparators() {
        storeRun(at(2025, Calendar.FEBRUARY, 3), 20, 3000, 150);
        storeRun(at(2025, Calendar.MARCH, 5), 30, 5000, 300);
        storeRun(at(2025, Calendar.MARCH, 20), 45, 8250, 420);
        // Lets work posted by the three stores finish before the screen queries them.
        ShadowLooper.idleMainLooper();

        WorkoutDetailActivity activity = openRunPage();

        ListView list = activity.findViewById(R.id.listview_workout);
        ListAdapter adapter = list.getAdapter();
        // header, March separator, 20 Mar, 5 Mar, February separator, 3 Feb
        assertEquals(6, adapter.getCount());
        // Month names come from the default locale, so the separator check is not tied to one
        // language.
        String[] months = new java.text.DateFormatSymbols().getMonths();
        assertEquals(months[Calendar.MARCH], text(adapter.getView(1, null, list), R.id.text_list_item_separator));
        View newest = adapter.getView(2, null, list);
        assertEquals("03/20", text(newest, R.id.text_list_item_workout_date));
        assertEquals("8.25", text(newest, R.id.text_list_item_workout_count));
        assertEquals("km", text(newest, R.id.text_list_item_workout_unit));
        assertEquals("0:45:00", text(newest, R.id.text_list_item_workout_time));
        assertEquals("420 kcal", text(newest, R.id.text_list_item_workout_calories));
        assertEquals("03/05", text(adapter.getView(3, null, list), R.id.text_list_item_workout_date));
        assertEquals(months[Calendar.FEBRUARY], text(adapter.getView(4, null, list), R.id.text_list_item_separator));
        assertEquals("02/03", text(adapter.getView(5, null, list), R.id.text_list_item_workout_date));

        // The walk page has no workouts: its empty message and both start buttons.
        Spinner pages = (Spinner) activity.getSupportActionBar().getCustomView();
        assertEquals("Run", pages.getSelectedItem());
        // Page 1 is the walk page. Idling lets the selection change take effect before its views
        // are read.
        pages.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("No walks yet. Start one to record it.",
                ((TextView) activity.findViewById(R.id.text_workout_norecord)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_workout_norecord_start_from_basic).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_workout_norecord_start_from_goal).getVisibility());
    }

    @Test
    public void theSameMonthOfTwoYearsGetsASeparatorEach() {
        storeRun(at(2024, Calendar.MARCH, 5), 30, 5000, 300);
        storeRun(at(2025, Calendar.MARCH, 20), 45, 8250, 420);
        ShadowLooper.idleMainLooper();

        WorkoutDetailActivity activity = openRunPage();

        ListView list = activity.findViewById(R.id.listview_workout);
        ListAdapter adapter = list.getAdapter();
        // header, March 2025 separator, 20 Mar 2025, March 2024 separator, 5 Mar 2024
        assertEquals(5, adapter.getCount());
        String march = new java.text.DateFormatSymbols().getMonths()[Calendar.MARCH];
        assertEquals(march, text(adapter.getView(1, null, list), R.id.text_list_item_separator));
        assertEquals("03/20", text(adapter.getView(2, null, list), R.id.text_list_item_workout_date));
        assertEquals(march, text(adapter.getView(3, null, list), R.id.text_list_item_separator));
        assertEquals("03/05", text(adapter.getView(4, null, list), R.id.text_list_item_workout_date));
    }
}
