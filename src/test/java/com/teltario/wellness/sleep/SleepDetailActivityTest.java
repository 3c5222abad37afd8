/*
 * Drives the sleep detail screen's three pager pages (day, week and month) under Robolectric and
 * checks figures computed from synthetic nights. Each test writes nights with store(), which waits
 * for the repository's change notice, then starts the activity and reads a page with page().
 * night() builds each night from a run-length table, so every expected figure follows from
 * counting five-minute entries. Loads go through AsyncTask's serial executor and deliver on the
 * main looper, so settle() must follow every write and every click before views are read.
 */
package com.teltario.wellness.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.data.SleepInfoRepository;
import com.teltario.wellness.database.SleepInfoTable;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.widget.sleep.SleepDayBarChartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SleepDetailActivityTest {
    /**
     * Used for the selected device and for every stored night, so the stored nights belong to the
     * selected device.
     */
    private static final int DEVICE_ID = 7;
    private static final long MIN = 60_000L;

    // 96 five-minute entries over 8 h in bed: value,count pairs.
    // Quality 88 (Excellent): latency 10 min, sleep 7 h 40 min, efficiency 93, deep 2 h 30 min,
    // light 5 h 0 min, 1 awakening.
    private static final int[] GOOD = {0, 2, 2, 30, 1, 20, 0, 2, 1, 40, 0, 2};
    // Quality 48 (Average): latency 35, sleep 7 h 10 min, deep 9.3 %, 4 awakenings.
    private static final int[] AVERAGE = {0, 7, 1, 20, 0, 1, 1, 20, 0, 1, 1, 20, 0, 1, 2, 8, 0, 1, 1, 14, 0, 3};
    // Quality 36 (Fair): latency 35, sleep 5 h 30 min, deep 12.1 %, 4 awakenings.
    private static final int[] FAIR = {0, 7, 1, 20, 0, 1, 1, 20, 0, 1, 1, 10, 0, 1, 2, 8, 0, 1, 1, 4, 0, 23};
    // Quality 16 (Poor): latency 60, sleep 4 h 0 min, deep 8.3 %, 4 awakenings.
    private static final int[] POOR = {0, 12, 1, 10, 0, 1, 1, 10, 0, 1, 1, 10, 0, 1, 1, 10, 0, 1, 2, 4, 0, 36};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The database helper is a process-wide singleton, so rows of earlier tests stay.
        app.getContentResolver().delete(SleepInfoTable.CONTENT_URI, null, null);
        // The selected device's id matches DEVICE_ID, and its capability marks it as a
        // sleep-tracking watch.
        DeviceManager.setSelectedDevice(app, new DeviceInfo(DEVICE_ID, "Watch", "00:11:22:33:44:55",
                DeviceInfo.SLEEP_CAPABILITY_WATCH, DeviceInfo.DEVICE_TYPE_SINGLE, 0));
    }

    /** Job 1: the day page shows last night's values and its chart. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void dayPageShowsLastNight() {
        // A night that leaves bed at 07:00 today, on the day the day page opens on.
        store(night(daysAgo(0), GOOD));
        View day = page(start(), 0);

        // From GOOD: 30 entries of 2 give the 2 h 30 min of deep sleep, and 20 + 40 entries of 1
        // give the 5 h 0 min of light sleep. Its three runs of two 0 entries give the 10 min
        // latency, the one awakening and the final wake.
        assertEquals("88", text(day, R.id.summary_quality, R.id.summary_content_highlight_1));
        assertEquals(" Excellent", text(day, R.id.summary_quality, R.id.summary_title_highlight));
        // Hours and minutes sit in two views, so they are joined with a space.
        assertEquals("7 40", text(day, R.id.summary_duration, R.id.content_highlight_1)
                + " " + text(day, R.id.summary_duration, R.id.content_highlight_2));
        assertEquals("93", text(day, R.id.summary_efficiency, R.id.content_highlight_1));
        assertEquals("2 30", text(day, R.id.detail_deep_sleep, R.id.content_highlight_1)
                + " " + text(day, R.id.detail_deep_sleep, R.id.content_highlight_2));
        assertEquals("5 0", text(day, R.id.detail_light_sleep, R.id.content_highlight_1)
                + " " + text(day, R.id.detail_light_sleep, R.id.content_highlight_2));
        assertEquals("1", text(day, R.id.detail_awakening_times, R.id.content_highlight_1));
        assertEquals("10", text(day, R.id.detail_sleep_latency, R.id.content_highlight_1));

        // The chart draws the one deep run and the two light runs as bars in their colours.
        SleepDayBarChartView chart = day.findViewById(R.id.bar_chart);
        Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        ShadowCanvas drawn = Shadow.extract(canvas);
        int deep = 0, light = 0;
        // Each recorded rectangle is counted by its paint colour; rectangles of other colours
        // count for neither.
        for (int i = 0; i < drawn.getRectPaintHistoryCount(); i++) {
            int color = drawn.getDrawnRect(i).paint.getColor();
            deep += color == app.getColor(R.color.indicator_deep_sleep) ? 1 : 0;
            light += color == app.getColor(R.color.indicator_light_sleep) ? 1 : 0;
        }
        // GOOD has one deep run and two light runs, split by the awake run in the middle of the
        // night.
        assertEquals("1 deep, 2 light", deep + " deep, " + light + " light");
    }

    /** Job 2: the week page shows the average quality, a tip and the rows past the thresholds. */
    @Test
    public void weekPageShowsAverageTipAndReport() {
        // AVERAGE: 7 awake entries give the 35 min latency. Its 82 sleep entries (410 min) plus 4
        // single awake entries (20 min) give 7 h 10 min asleep, and 8 deep entries are 40 min, 9.3
        // % of 430.
        store(night(daysAgo(0), AVERAGE));
        View week = page(start(), 1);

        // The week holds one night, so the average is that night's 48.
        assertEquals("48", ((TextView) week.findViewById(R.id.quality_value)).getText().toString());
        assertEquals(" Average", ((TextView) week.findViewById(R.id.sleep_quality)).getText().toString());
        assertEquals(View.VISIBLE, week.findViewById(R.id.tip_region).getVisibility());
        List<String> tips = new ArrayList<>();
        // Several tips can be shown, so the strings for every flag set are gathered and only
        // membership is checked.
        for (int id : SleepDataHelper.getTipsResourceIds(true, true, true, true, true)) {
            tips.add(app.getString(id));
        }
        assertTrue(tips.contains(((TextView) week.findViewById(R.id.sleep_tip)).getText().toString()));

        ListView list = week.findViewById(R.id.list_view);
        List<String> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.text_primary)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.text_secondary)).getText());
        }
        // Each secondary line carries the night's own figure: 35 min, 7 h 10 min, 4 awakenings and
        // 9 % deep. The 0 h 50 min in the duration row is the gap from 7 h 10 min to 8 h.
        assertEquals(Arrays.asList(
                app.getString(R.string.sleep_week_report_latency_primary, 15) + " | "
                        + app.getString(R.string.sleep_week_report_latency_secondary, 35),
                app.getString(R.string.sleep_week_report_duration_primary, 0, 50) + " | "
                        + app.getString(R.string.sleep_week_report_duration_secondary, 7, 10),
                app.getString(R.string.sleep_week_report_awakening_primary, 1.0f) + " | "
                        + app.getString(R.string.sleep_week_report_awakening_secondary, 4.0f),
                app.getString(R.string.sleep_week_report_deep_sleep_primary, 11) + " | "
                        + app.getString(R.string.sleep_week_report_deep_sleep_secondary, 9)), rows);
    }

    /** Job 2: the month page shows the counts per grade and the fair and poor nights. */
    @Test
    public void monthPageShowsGradesAndFairAndPoorNights() {
        SleepInfo fair = night(lastMonth(16), FAIR);
        SleepInfo poor = night(lastMonth(20), POOR);
        // Four nights on days 10 to 20 of last month, one for every grade except good; their
        // qualities 88 + 48 + 36 + 16 = 188 give 188 / 4 = 47.
        store(night(lastMonth(10), GOOD), night(lastMonth(13), AVERAGE), fair, poor);
        View month = page(start(), 2);
        // The month page opens on the current month, so one back click moves it to the month
        // holding the nights.
        month.findViewById(R.id.btn_back).performClick();
        settle();

        assertEquals("47", ((TextView) month.findViewById(R.id.quality_value)).getText().toString());
        assertEquals(" Average", ((TextView) month.findViewById(R.id.sleep_quality)).getText().toString());
        // The expected spacing means each day_count text ends in a space, and trim() drops it only
        // from the last one. The counts read one excellent, no good, one average, one fair and one
        // poor.
        assertEquals("1 0 1 1 1", count(month, R.id.progress_excellent) + count(month, R.id.progress_good)
                + count(month, R.id.progress_average) + count(month, R.id.progress_fair)
                + count(month, R.id.progress_poor).trim());
        assertEquals(View.VISIBLE, month.findViewById(R.id.tip_region).getVisibility());
        assertEquals(View.VISIBLE, month.findViewById(R.id.month_report_title).getVisibility());

        ExpandableListView list = month.findViewById(R.id.expandable_list_view);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Only the fair and poor grades get a group.
        assertEquals(2, adapter.getGroupCount());
        String sep = "\n\n";
        // FAIR's own figures lead each reason: 35 min latency and 5 h 30 min asleep (62 sleep
        // entries plus 4 awake ones, 330 min). Then come 4 awakenings and 12 % deep (40 of 330
        // min). The reasons are joined by a blank line.
        assertEquals(Arrays.asList("Fair", date(fair),
                        app.getString(R.string.sleep_month_report_latency, 35, 15) + sep
                        + app.getString(R.string.sleep_month_report_duration, 5, 30, 2, 30) + sep
                        + app.getString(R.string.sleep_month_report_awakening, 4, 1) + sep
                        + app.getString(R.string.sleep_month_report_deep_sleep, 12, 8)),
                group(list, 0));
        // POOR: 12 awake entries give 60 min latency, 44 sleep entries plus 4 awake ones give 4 h
        // 0 min, and 4 deep entries give 20 of 240 min, 8 %.
        assertEquals(Arrays.asList("Poor", date(poor),
                        app.getString(R.string.sleep_month_report_latency, 60, 40) + sep
                        + app.getString(R.string.sleep_month_report_duration, 4, 0, 4, 0) + sep
                        + app.getString(R.string.sleep_month_report_awakening, 4, 1) + sep
                        + app.getString(R.string.sleep_month_report_deep_sleep, 8, 12)),
                group(list, 1));
    }

    /** Job 3: moving the date reloads the day and week pages; a span with no night is empty. */
    @Test
    public void movingTheDateReloadsAndEmptySpansShowPlaceholders() {
        // No night today, so the day page starts on placeholders.
        store(night(daysAgo(1), GOOD), night(daysAgo(7), GOOD));
        SleepDetailActivity activity = start();
        View day = page(activity, 0);
        View week = page(activity, 1);

        // Today has no night yet.
        assertEquals("--", text(day, R.id.summary_quality, R.id.summary_content_highlight_1));
        day.findViewById(R.id.btn_back).performClick();
        settle();
        assertEquals("88", text(day, R.id.summary_quality, R.id.summary_content_highlight_1));
        assertEquals("10", text(day, R.id.detail_sleep_latency, R.id.content_highlight_1));
        // Two days ago holds no night, so every field falls back to the dash.
        day.findViewById(R.id.btn_back).performClick();
        settle();
        assertEquals("--", text(day, R.id.summary_quality, R.id.summary_content_highlight_1));
        assertEquals("--", text(day, R.id.detail_sleep_latency, R.id.content_highlight_1));

        // Last week holds the night of 7 days ago (and maybe yesterday's, which is the same).
        week.findViewById(R.id.btn_back).performClick();
        // One week back holds the night of 7 days ago. If yesterday's night falls in it too, both
        // are GOOD, so the average is 88 either way.
        settle();
        assertEquals("88", ((TextView) week.findViewById(R.id.quality_value)).getText().toString());
        // Two weeks back is empty: the quality shows the dash, the tip region is hidden and the
        // list has no adapter rows.
        week.findViewById(R.id.btn_back).performClick();
        settle();
        assertEquals("--", ((TextView) week.findViewById(R.id.quality_value)).getText().toString());
        assertEquals(View.GONE, week.findViewById(R.id.tip_region).getVisibility());
        ListView list = week.findViewById(R.id.list_view);
        assertEquals(0, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    // --- helpers ---

    private static String count(View month, int rowId) {
        return ((TextView) month.findViewById(rowId).findViewById(R.id.day_count)).getText().toString();
    }

    private static String date(SleepInfo night) {
        // Month-day of the leave-bed time, as the report's date row shows it.
        return new SimpleDateFormat("MM-dd").format(night.getLeaveBedTime());
    }

    /** The group title and its one night's date and reasons. */
    private static List<String> group(ExpandableListView list, int group) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Each group must hold exactly one night, so only child 0 is read.
        assertEquals(1, adapter.getChildrenCount(group));
        View title = adapter.getGroupView(group, false, null, list);
        View child = adapter.getChildView(group, 0, true, null, list);
        return Arrays.asList(((TextView) title.findViewById(R.id.grade)).getText().toString(),
                ((TextView) child.findViewById(R.id.date)).getText().toString(),
                ((TextView) child.findViewById(R.id.text_primary)).getText().toString());
    }

    /** A night of 8 h in bed leaving bed at 07:00 on the given day. */
    private static SleepInfo night(Calendar day, int[] runs) {
        // Changes the caller's Calendar in place; each caller passes a fresh one.
        day.set(Calendar.HOUR_OF_DAY, 7);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long leave = day.getTimeInMillis();
        StringBuilder log = new StringBuilder();
        // Expands value,count pairs into a comma list, one entry per five minutes: {0, 2, 2, 3}
        // becomes 0,0,2,2,2.
        for (int i = 0; i < runs.length; i += 2) {
            for (int n = 0; n < runs[i + 1]; n++) {
                log.append(log.length() == 0 ? "" : ",").append(runs[i]);
            }
        }
        // In bed from 23:00 the day before, so each table's 96 entries fill the 480 min exactly.
        return new SleepInfo(leave - 480 * MIN, leave, log.toString(), DEVICE_ID);
    }

    private static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return c;
    }

    /**
     * Day 1 is set before stepping back, so today's day of the month cannot affect the step. Days
     * 10 to 20 exist in every month.
     */
    private static Calendar lastMonth(int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return c;
    }

    /** Writes the nights through the repository and waits for its change notice. */
    private void store(SleepInfo... nights) {
        SleepInfoRepository repo = FitnessRepositories.getSleepInfoRepository();
        final AtomicBoolean changed = new AtomicBoolean();
        SleepInfoRepository.SleepInfoObserver observer = () -> changed.set(true);
        repo.registerSleepInfoObserver(observer);
        repo.setSleepInfo(app, DEVICE_ID, new ArrayList<>(Arrays.asList(nights)));
        settle();
        // Fails if the write settled without any change notice.
        assertTrue(changed.get());
        repo.unregisterSleepInfoObserver(observer);
    }

    private SleepDetailActivity start() {
        return Robolectric.buildActivity(SleepDetailActivity.class).setup().get();
    }

    /** The view of pager page position once the loads have ended. */
    private View page(SleepDetailActivity activity, int position) {
        // Loads started by the activity must finish before the page's views hold values.
        settle();
        ViewPager pager = activity.findViewById(R.id.sleep_detail_viewpager);
        Fragment f = ((SleepDetailFragment.MyFragmentPagerAdapter) pager.getAdapter()).getItem(position);
        return f.getView();
    }

    private static String text(View page, int rowId, int viewId) {
        return ((TextView) page.findViewById(rowId).findViewById(viewId)).getText().toString();
    }

    /** Lets the queued repository tasks end and their results reach the main thread. */
    private static void settle() {
        // Three rounds, so work queued by a delivered result also runs and delivers.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            CountDownLatch done = new CountDownLatch(1);
            // The serial executor runs tasks one at a time in order, so this marker counts down
            // only after the tasks queued before it have ended; the wait fails after 10 s.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                assertTrue(done.await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Delivers the results the finished tasks posted to the main thread.
            ShadowLooper.idleMainLooper();
        }
    }
}
