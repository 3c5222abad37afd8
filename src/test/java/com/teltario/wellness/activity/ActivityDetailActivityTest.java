/*
 * Drives the activity detail screen and its goal setup screen in Robolectric, using rows written
 * through ActivityRepository. Each test stores exercise rows and a goal for the device that
 * DeviceManager reports as current. After each write it waits until the repository's observers
 * have counted it. It then opens ActivityDetailActivity and finds the day, week or month page
 * inside the detail fragment. Values come from TextViews, and chart numbers come from the strings
 * a view passes to Canvas.drawText. The @Before step empties both tables and registers the two
 * observers that share the writes counter. The @After step unregisters them and closes the screen
 * the test opened.
 */
package com.teltario.wellness.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.wellness.Host;
import com.teltario.wellness.R;
import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.ActivityRepository;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.database.ActivityGoalTable;
import com.teltario.wellness.database.ExerciseTable;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.widget.ZenFitProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The activity detail screen and the goal setup screen, fed with rows written through the
 * repositories for the device the app picked as current.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityDetailActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ActivityRepository repo = FitnessRepositories.getActivityRepository();
    /**
     * Both observers bump this one counter; helpers read it before a write and wait until it has
     * grown by one.
     */
    private final AtomicInteger writes = new AtomicInteger();
    private final ActivityRepository.ActivityObserver activityObserver = writes::incrementAndGet;
    private final ActivityRepository.ActivityGoalObserver goalObserver = writes::incrementAndGet;
    /**
     * Midnight of the day this test instance is created, in the default time zone.
     */
    private final long today = startOfDay(0);
    /**
     * Set by open(); it stays null in tests that never open the detail screen, which closeScreen
     * checks.
     */
    private ActivityController<ActivityDetailActivity> controller;

    @Before
    public void emptyTablesAndObserveWrites() {
        // The database helper is a process-wide singleton, so rows of earlier tests are still there.
        context.getContentResolver().delete(ExerciseTable.CONTENT_URI, null, null);
        context.getContentResolver().delete(ActivityGoalTable.CONTENT_URI, null, null);
        repo.registerActivityObserver(activityObserver);
        repo.registerActivityGoalObserver(goalObserver);
    }

    @After
    public void closeScreen() {
        repo.unregisterActivityObserver(activityObserver);
        repo.unregisterActivityGoalObserver(goalObserver);
        if (controller != null) {
            // Taking the screen down stops its work before the next test runs against the same
            // database.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Clears the time of day first and then moves by whole days, so startOfDay(-7) is midnight
     * seven days back, even across a month or year boundary.
     */
    private static long startOfDay(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, daysFromToday);
        return c.getTimeInMillis();
    }

    /** AsyncTasks run on real threads; their results come back through the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Host.await's result is dropped here, so callers check the outcome themselves, as page
        // and awaitText do.
        Host.await(done);
    }

    /** One 10-minute row at 08:00 of the given day, for the current device. */
    private void addRow(long day, int steps, int distanceM) throws InterruptedException {
        long deviceId = DeviceManager.getCurrentDeviceInfo().getDeviceId();
        ArrayList<ActivityInfo> rows = new ArrayList<>();
        // 08:00 is day + 8 × 3,600,000 ms, and the row ends 599,999 ms later, 1 ms short of ten
        // minutes.
        rows.add(new ActivityInfo(new DurationInfo(day + 8 * 3_600_000L, day + 8 * 3_600_000L + 599_999),
                ActivityInfo.TYPE_TIME, steps, distanceM, 0f, new ArrayList<DurationInfo>(), deviceId));
        // The target is taken before the write, so a notification that arrives before the wait
        // starts still counts.
        int expected = writes.get() + 1;
        repo.addActivityInfo(context, (int) deviceId, rows);
        await(() -> writes.get() >= expected);
    }

    private void setGoal(long time, int type, int value) throws InterruptedException {
        int expected = writes.get() + 1;
        repo.setActivityGoal(context, time, new ActivityGoalInfo(time, type, value));
        await(() -> writes.get() >= expected);
    }

    private ActivityDetailActivity open() {
        controller = Robolectric.buildActivity(ActivityDetailActivity.class).setup();
        return controller.get();
    }

    /** The pager is built once the profile has loaded; then each page's view. */
    private static View page(ActivityDetailActivity activity, Class<?> pageClass) throws InterruptedException {
        // The pages are child fragments of this fragment, and each has a view only once the pager
        // exists.
        Fragment detail = activity.getFragmentManager().findFragmentByTag("tagActivityDetailActivity");
        // A one-element array lets the lambda hand the found view out.
        View[] found = new View[1];
        await(() -> {
            for (Fragment f : detail.getChildFragmentManager().getFragments()) {
                if (pageClass.isInstance(f)) {
                    found[0] = f.getView();
                }
            }
            return found[0] != null;
        });
        // Fails with the page class's name if the wait ran out without finding the view.
        assertNotNull(pageClass.getSimpleName(), found[0]);
        return found[0];
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void awaitText(View parent, int id, String expected) throws InterruptedException {
        await(() -> expected.equals(text(parent, id)));
        assertEquals(expected, text(parent, id));
    }

    /** The texts a view draws on the screen. */
    private static ArrayList<String> drawnTexts(View view) {
        ArrayList<String> texts = new ArrayList<>();
        // Needs a laid-out view, because Bitmap.createBitmap throws on zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Only this drawText overload is recorded, and the recorded text is not drawn; text drawn
        // through other overloads is missed.
        view.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    private static String dayLabel(long time) {
        return new SimpleDateFormat("MMM dd").format(time);
    }

    @Test
    public void dayPageOpensOnTodayWithTheRowsAgainstTheGoal() throws Exception {
        // Two rows of 1500 m make 3.00 km of the 6.00 km goal, which is 50 %, and 2000 + 2000
        // steps give 4000.
        addRow(today, 2000, 1500);
        addRow(today + 3_600_000L, 2000, 1500);
        // A goal dated 40 days back applies on every day the pages show.
        setGoal(startOfDay(-40), ActivityGoalInfo.TYPE_DISTANCE, 6000);

        View day = page(open(), ActivityDayFragment.class);

        awaitText(day, R.id.goal_info_header_progress_value_num, "3.00");
        assertEquals(dayLabel(today), text(day, R.id.date_text));
        assertEquals("Distance", text(day, R.id.goal_info_header_title));
        assertEquals("/ 6.00", text(day, R.id.goal_info_header_progress_value_deno));
        assertEquals("km", text(day, R.id.goal_info_progress_unit));
        assertEquals(50, ((ZenFitProgressBar) day.findViewById(R.id.progress)).getProgress());
        View steps = day.findViewById(R.id.other_info_layout0);
        assertEquals("Steps", text(steps, R.id.info_header_title));
        assertEquals("4000", text(steps, R.id.info_header_value));
        // the day chart's highest point is one 10-minute row of 1.5 km
        assertTrue(drawnTexts(day.findViewById(R.id.goal_info_chartview)).contains("1.50"));
    }

    @Test
    public void weekPageComparesWithLastWeekAndMonthPageShowsEachDaysPercentage() throws Exception {
        // Today's 4000 of 8000 steps is 50 %. The row seven days back reaches 100 % and always
        // falls in the previous week, whichever day a week starts on.
        addRow(today, 4000, 0);
        addRow(startOfDay(-7), 8000, 0);
        setGoal(startOfDay(-40), ActivityGoalInfo.TYPE_STEP, 8000);

        ActivityDetailActivity activity = open();

        // this week: 50 % on one of 7 days; last week: 100 % on one of 7 days
        View week = page(activity, ActivityWeekFragment.class);
        View thisWeek = week.findViewById(R.id.info_progress_this_week_layout);
        View lastWeek = week.findViewById(R.id.info_progress_last_week_layout);
        // Week values are averaged over 7 days and cut to an integer: 50 / 7 = 7.14 gives 7, and
        // 100 / 7 = 14.28 gives 14.
        awaitText(thisWeek, R.id.percentage_value, "7");
        awaitText(lastWeek, R.id.percentage_value, "14");

        Calendar c = Calendar.getInstance();
        int daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        // The row seven days back falls in this month only from the 8th on. For example, on the
        // 15th of a 30-day month, (50 + 100) / 30 = 5.
        float sum = 50 + (dayOfMonth > 7 ? 100 : 0);
        View month = page(activity, ActivityMonthFragment.class);
        awaitText(month, R.id.percentage_value, String.valueOf((int) (sum / daysInMonth)));
        assertEquals("Average of " + daysInMonth + " days", text(month, R.id.title));
        // day labels run from the last day of the month down to 1, then one percentage per day
        ArrayList<String> drawn = drawnTexts(month.findViewById(R.id.chart_view));
        // Labels sit at indexes 0 to daysInMonth - 1, with day d at daysInMonth - d, and
        // percentages follow in the same order, with day d at 2 × daysInMonth - d. On the 15th of
        // a 30-day month, label 15 is at 15, 50 % is at 45, and the 8th's 100 % is at 52.
        assertEquals(String.valueOf(dayOfMonth), drawn.get(daysInMonth - dayOfMonth));
        assertEquals("50 %", drawn.get(2 * daysInMonth - dayOfMonth));
        if (dayOfMonth > 7) {
            assertEquals("100 %", drawn.get(2 * daysInMonth - dayOfMonth + 7));
        }
    }

    @Test
    public void movingTheDateReloadsEachPage() throws Exception {
        Calendar previousMonth = Calendar.getInstance();
        previousMonth.setTimeInMillis(today);
        previousMonth.add(Calendar.MONTH, -1);
        // Today is already midnight, so this is midnight on the 15th of the previous month.
        previousMonth.set(Calendar.DAY_OF_MONTH, 15);
        addRow(today, 4000, 0);
        addRow(startOfDay(-1), 6000, 0);
        addRow(previousMonth.getTimeInMillis(), 8000, 0);
        // That 15th is at most 47 days before today, so a goal from 60 days back covers its row.
        setGoal(startOfDay(-60), ActivityGoalInfo.TYPE_STEP, 8000);
        ActivityDetailActivity activity = open();

        View day = page(activity, ActivityDayFragment.class);
        awaitText(day, R.id.goal_info_header_progress_value_num, "4000");
        // Back moves the day page to yesterday, where 6000 of 8000 steps give the 75 % checked
        // below.
        day.findViewById(R.id.btn_back).performClick();
        awaitText(day, R.id.goal_info_header_progress_value_num, "6000");
        assertEquals(dayLabel(startOfDay(-1)), text(day, R.id.date_text));
        assertEquals(75, ((ZenFitProgressBar) day.findViewById(R.id.progress)).getProgress());

        // the date text opens the picker dialog; picking today loads today again
        day.findViewById(R.id.date_text).performClick();
        // Lets the click's dialog show before the latest dialog is taken.
        ShadowLooper.idleMainLooper();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // The month is 0-based both in Calendar and in DatePickerDialog.updateDate.
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitText(day, R.id.goal_info_header_progress_value_num, "4000");
        assertEquals(dayLabel(today), text(day, R.id.date_text));

        // a week back, "this week" is the week that was "last week"
        View week = page(activity, ActivityWeekFragment.class);
        View lastWeek = week.findViewById(R.id.info_progress_last_week_layout);
        View thisWeek = week.findViewById(R.id.info_progress_this_week_layout);
        // The last-week value is read once it is filled in, and it must show as this week's value
        // after moving back one week.
        await(() -> !text(lastWeek, R.id.percentage_value).isEmpty());
        String lastWeekValue = text(lastWeek, R.id.percentage_value);
        String thisWeekRange = text(week, R.id.date_text);
        week.findViewById(R.id.btn_back).performClick();
        awaitText(thisWeek, R.id.percentage_value, lastWeekValue);
        // The range text must change too, which shows the page moved to another week.
        assertFalse(thisWeekRange.equals(text(week, R.id.date_text)));

        // a month back: one day at 100 % over the 28 to 31 days of the previous month gives 3 %
        View month = page(activity, ActivityMonthFragment.class);
        await(() -> !text(month, R.id.percentage_value).isEmpty());
        month.findViewById(R.id.btn_back).performClick();
        awaitText(month, R.id.percentage_value, "3");
        assertEquals("Average of " + previousMonth.getActualMaximum(Calendar.DAY_OF_MONTH) + " days",
                text(month, R.id.title));
        assertEquals(new SimpleDateFormat("MMM").format(previousMonth.getTime()), text(month, R.id.date_text));
    }

    @Test
    public void metricPickedOnTheMonthPageBeforeItsDataArrivesIsShownWhenItDoes() throws Exception {
        addRow(today, 4000, 12000);
        setGoal(startOfDay(-40), ActivityGoalInfo.TYPE_STEP, 8000);
        // Background loads are held: the screen's own go through, the pages' wait for the tap.
        ArrayList<Runnable> held = new ArrayList<>();
        // From here on, every AsyncTask is queued in held instead of running, and runs on the test
        // thread only when the test calls it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityDetailActivity activity = open();
        // Loads queued while the screen opened are run first so the pager gets built; anything
        // queued after that belongs to the pages.
        ArrayList<Runnable> screenLoads = new ArrayList<>(held);
        held.clear();
        screenLoads.forEach(Runnable::run);
        View month = page(activity, ActivityMonthFragment.class);

        // Distance is picked while the month page's load is still held, and only then is that load
        // let through.
        month.findViewById(R.id.btn_distance).performClick();
        held.forEach(Runnable::run);

        // 12 km passes the 5.6 km that 8000 steps make, while 4000 steps are half the goal
        int daysInMonth = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
        // The one day counts as 100 %, so the month average is 100 / daysInMonth cut to an
        // integer, for example 3 in a 30-day month.
        awaitText(month, R.id.percentage_value, String.valueOf(100 / daysInMonth));
        assertEquals("Average of " + daysInMonth + " days", text(month, R.id.title));
    }

    @Test
    public void goalSetFromTheSettingsItemIsSavedAndShown() throws Exception {
        addRow(today, 4000, 0);
        setGoal(startOfDay(-40), ActivityGoalInfo.TYPE_STEP, 8000);
        ActivityDetailActivity detail = open();
        View day = page(detail, ActivityDayFragment.class);
        awaitText(day, R.id.goal_info_header_progress_value_deno, "/ 8000");

        shadowOf(detail).clickMenuItem(R.id.menu_settings);
        // The intent is only recorded, so the setup screen is built from it here to receive its
        // extras.
        Intent request = shadowOf(detail).getNextStartedActivity();
        assertEquals(ActivityGoalSetupActivity.class.getName(), request.getComponent().getClassName());
        ActivityGoalSetupActivity setup = Robolectric.buildActivity(ActivityGoalSetupActivity.class, request)
                .setup().get();
        EditText value = setup.findViewById(R.id.target_edit_text);
        assertEquals("8000", value.getText().toString());

        // the phone lists steps, calories and distance; calories is the second
        Spinner type = setup.findViewById(R.id.target_type_spinner);
        // Spinner selection callbacks are posted, so the looper is idled before the unit is read.
        type.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("kcal", text(setup.getWindow().getDecorView(), R.id.target_type_unit));
        value.setText("300");
        // The goal is written in the background after done, so the counter target is taken before
        // the click.
        int expected = writes.get() + 1;
        shadowOf(setup).clickMenuItem(R.id.menu_done);
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        await(() -> writes.get() >= expected);

        // The result is handed back directly, and pausing then resuming makes the detail screen
        // show the new goal.
        shadowOf(detail).receiveResult(request, Activity.RESULT_OK, shadowOf(setup).getResultIntent());
        controller.pause().resume();
        awaitText(day, R.id.goal_info_header_title, "Calories");
        assertEquals("/ 300", text(day, R.id.goal_info_header_progress_value_deno));
        assertEquals("kcal", text(day, R.id.goal_info_progress_unit));
        // the settings item now opens on the new goal
        shadowOf(detail).clickMenuItem(R.id.menu_settings);
        Intent again = shadowOf(detail).getNextStartedActivity();
        // The settings intent carries the goal as the latestGoalType and latestGoalValue extras,
        // which the next test builds by hand.
        assertEquals(ActivityGoalInfo.TYPE_CALORIE, again.getIntExtra("latestGoalType", -1));
        assertEquals(300, again.getIntExtra("latestGoalValue", -1));
    }

    @Test
    public void goalBelowTheMinimumIsRefusedWithTheWarning() throws Exception {
        // A stored goal of 8000 lets the last check show that the refused value left the goal
        // unchanged.
        setGoal(startOfDay(-40), ActivityGoalInfo.TYPE_STEP, 8000);
        Intent request = new Intent(context, ActivityGoalSetupActivity.class)
                .putExtra("latestGoalType", ActivityGoalInfo.TYPE_STEP).putExtra("latestGoalValue", 8000);
        ActivityGoalSetupActivity setup = Robolectric.buildActivity(ActivityGoalSetupActivity.class, request)
                .setup().get();
        View warning = setup.findViewById(R.id.target_warning);
        EditText value = setup.findViewById(R.id.target_edit_text);
        assertEquals(View.INVISIBLE, warning.getVisibility());

        value.setText("50");
        // Typing the value alone shows the warning, before done is pressed.
        assertEquals(View.VISIBLE, warning.getVisibility());
        shadowOf(setup).clickMenuItem(R.id.menu_done);

        // not saved: the screen stays, the value is raised to the minimum of 100 steps
        assertFalse(setup.isFinishing());
        assertEquals("100", value.getText().toString());
        assertEquals(View.INVISIBLE, warning.getVisibility());
        assertEquals(8000, repo.getLastActivityGoal(context).getGoalValue());
    }
}
