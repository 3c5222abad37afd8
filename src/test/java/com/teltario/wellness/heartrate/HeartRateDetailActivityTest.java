/*
 * Checks that the heart-rate detail screen's day and week pages show the minimum, average and
 * maximum of stored readings and draw them on their charts. Before each test, a phone device with
 * the heart-rate function is stored and selected, and a profile is added. Readings are written
 * through the repository and awaited before the screen is built. The static helpers find a page
 * among the detail fragment's children, read an info value from it, and draw its chart onto a
 * RecordingCanvas that keeps line colours and texts instead of pixels.
 */
package com.teltario.wellness.heartrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.TextView;

import com.teltario.wellness.Host;
import com.teltario.wellness.R;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.data.HeartRateRepository;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.heartrate.HeartRateCurveChartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class HeartRateDetailActivityTest {

    /**
     * Id of the test phone; readings are stored and read under it.
     */
    private static final int DEVICE_ID = 5;
    private static final long HOUR = 3600_000L;
    private static final long DAY = 24 * HOUR;

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void selectDeviceAndProfile() throws Exception {
        DeviceInfo phone = new DeviceInfo(DEVICE_ID, "phone", "", DeviceInfo.FUNCTION_HEART_RATE_PHONE,
                1, System.currentTimeMillis());
        // The device is stored and then selected, so the screen reads this device's readings.
        FitnessRepositories.getDeviceInfoRepository().applyDeviceInfo(context, phone);
        DeviceManager.setSelectedDevice(context, phone);
        FitnessRepositories.getProfileRepository().addProfile(context,
                new Profile(1, "user", "", 0, "", "Ann", "", 1, 168, 0, 60, 0, 0, 0, 0));
        // The profile write completes on another thread, so the test waits until the profile reads
        // back.
        await(() -> FitnessRepositories.getProfileRepository().getProfile(context) != null);
    }

    /** AsyncTasks run on real threads; their onPostExecute needs the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        assertTrue(Host.await(done));
    }

    static String info(Fragment page, int infoId) {
        // Each info block has its own R.id.value child, so the lookup goes through the block's id
        // first.
        return ((TextView) page.getView().findViewById(infoId).findViewById(R.id.value)).getText().toString();
    }

    static Fragment page(HeartRateDetailActivity activity, Class<?> type) {
        // The day and week pages are child fragments of the fragment with this tag.
        Fragment detail = activity.getFragmentManager().findFragmentByTag("tagHeartRateDetailActivity");
        for (Fragment f : detail.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        // The error names the missing page type.
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** Records the chart's lines by colour, and texts. */
    static class RecordingCanvas extends Canvas {
        /**
         * Colour of each drawLine call, in call order.
         */
        final List<Integer> lines = new ArrayList<>();
        final List<String> texts = new ArrayList<>();

        RecordingCanvas(int w, int h) {
            // A real bitmap backs the canvas, so calls that are not overridden still have a
            // surface to draw on.
            super(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        }

        @Override public void drawLine(float x0, float y0, float x1, float y1, Paint paint) { lines.add(paint.getColor()); }
        @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
    }

    static RecordingCanvas draw(Fragment page) {
        HeartRateCurveChartView chart = (HeartRateCurveChartView) page.getView().findViewById(R.id.chart_view);
        // Gives the chart the same 1080×900 size as the canvas before drawing.
        chart.layout(0, 0, 1080, 900);
        RecordingCanvas canvas = new RecordingCanvas(1080, 900);
        chart.draw(canvas);
        return canvas;
    }

    @Test
    public void dayAndWeekPagesShowStoredReadings() throws Exception {
        // Midnight today, in the default time zone.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long today = c.getTimeInMillis();
        // Steps back day by day to the first day of the week, as set by the app.
        while (c.get(Calendar.DAY_OF_WEEK) != WellnessUtils.getFirstDayOfWeek(context)) {
            c.add(Calendar.DAY_OF_MONTH, -1);
        }
        // Another day of this week: its first day, or the second when today is the first.
        long otherDay = c.getTimeInMillis() == today ? today + DAY : c.getTimeInMillis();

        ArrayList<HeartRateInfo> readings = new ArrayList<>();
        readings.add(new HeartRateInfo(today + 8 * HOUR, HeartRateInfo.RESTING_HR, 62));
        readings.add(new HeartRateInfo(today + 10 * HOUR, HeartRateInfo.NORMAL_HR, 80));
        readings.add(new HeartRateInfo(today + 12 * HOUR, HeartRateInfo.NORMAL_HR, 95));
        readings.add(new HeartRateInfo(otherDay + 9 * HOUR, HeartRateInfo.NORMAL_HR, 70));
        readings.add(new HeartRateInfo(otherDay + 11 * HOUR, HeartRateInfo.NORMAL_HR, 100));
        HeartRateRepository repo = FitnessRepositories.getHeartRateRepository();
        repo.setHeartRateList(context, DEVICE_ID, readings);
        // A range of seven days either side of today covers both days; all five readings must read
        // back before the screen opens.
        await(() -> repo.getHeartRate(context, DEVICE_ID, today - 7 * DAY, today + 7 * DAY).size() == 5);

        HeartRateDetailActivity activity = Robolectric.buildActivity(HeartRateDetailActivity.class).setup().get();
        Fragment day = page(activity, HeartRateDayFragment.class);
        Fragment week = page(activity, HeartRateWeekFragment.class);
        // The averages appear once the pages have loaded: the day's is 237/3 = 79, and the week's
        // is the mean of 79 and 85, which is 82.
        await(() -> info(day, R.id.info2).equals("79") && info(week, R.id.info2).equals("82"));

        // Day: min 62, average of 62, 80, 95 = 79, max 95; the latest value written beside its
        // point. (The marks are shape drawables, which the legacy canvas, unlike the native one
        // that Linux on Arm lacks, does not draw.)
        assertEquals("62", info(day, R.id.info1));
        assertEquals("95", info(day, R.id.info3));
        RecordingCanvas dayChart = draw(day);
        // 95, the latest reading, is written as a label beside its point.
        assertTrue(dayChart.texts.contains("95"));

        // Week: each day's min/avg/max (today 62/79/95, the other day 70/85/100); the summary is
        // the lowest minimum, the mean of the daily averages and the highest maximum.
        assertEquals("62", info(week, R.id.info1));
        assertEquals("100", info(week, R.id.info3));
        RecordingCanvas weekChart = draw(week);
        // Colour of the average curve, taken from resources.
        int avg = context.getResources().getColor(R.color.heart_rate_max_min_avg_curve_color);
        // The average curve is counted by lines painted in its colour, at least two of them.
        assertTrue(weekChart.lines.stream().filter(col -> col == avg).count() >= 2);
    }
}
