/*
 * Draws one night of sleep as a bar chart inside a custom view. Callers pass in a per-item array
 * of sleep levels plus bed times through setSleepData. Each onDraw first draws three horizontal
 * level lines with labels. It then fills the whole bar area as awake and draws light and deep runs
 * on top at their own heights, with a latency block up to the first asleep item. Last come the
 * start and end times under dots at both bar ends. Drawing the labels records their widest width,
 * and the bar's left margin is derived from it, so the labels must be drawn before the bar
 * geometry is computed.
 */
package com.teltario.wellness.widget.sleep;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.wellness.R;
import com.teltario.wellness.sleep.SleepData;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class SleepDayBarChartView extends View {
    private static final String TAG = SleepDayBarChartView.class.getSimpleName();

    /**
     * Created once for the class and used for both the level labels and the time text.
     */
    private static final Typeface FONT_ROBOTO_MEDIUM = Typeface.create("roboto_medium", Typeface.NORMAL);

    // Horizontal margins.
    private static final float DEFAULT_SLEEP_BAR_LEFT_MARGIN_DP = 52;
    /**
     * The labels start this far from the left edge; the bar must start after the widest label.
     */
    private static final float LEVEL_TEXT_MARGIN_LEFT_DP = 9;
    private static final float SLEEP_BAR_RIGHT_MARGIN_DP = 15;

    // Height related
    private static final float DEEP_LINE_HEIGHT_DP = 31;
    /**
     * These vertical positions are measured from the view's top, so smaller values sit higher: the
     * deep line is highest and the bar bottom is lowest. Deep bars are therefore the tallest and
     * awake blocks the shortest. The dp values are used only when resources are null; otherwise
     * dimension resources supply the heights.
     */
    private static final float LIGHT_LINE_HEIGHT_DP = 75;
    private static final float AWAKE_LINE_HEIGHT_DP = 119;
    private static final float SLEEP_BAR_BOTTOM_HEIGHT_DP = 163;

    // Time point and time text related
    private static final float TIME_POINT_RADIUS_DP = 3;
    private static final float TIME_TEXT_MARGIN_BOTTOM_DP = 12;

    /**
     * These values appear in the sleep data array, one per item. Any value above 0 counts as
     * asleep when finding the latency span, and 0 also selects the latency pass in drawSleepBar.
     */
    private static final int LEVEL_AWAKE = 0;
    private static final int LEVEL_LIGHT_SLEEP = 1;
    private static final int LEVEL_DEEP_SLEEP = 2;

    // Resources
    private Resources mResources = null;

    // Canvas
    private Canvas mCanvas = null;

    // Paint
    private Paint mLinePaint;
    private Paint mDeepBarPaint;
    private Paint mLightBarPaint;
    private Paint mAwakePaint;
    private Paint mSleepLatencyPaint;
    private TextPaint mTextPaint;
    private Paint mTimePointPaint;

    // Screen
    private float mDensity = 1;
    private float mWidth = 0;
    private float mHeight = 0;

    // Calculation
    private int mBarStartPosX = 0;
    /**
     * The bar area bounds in pixels are recomputed on every draw from the measured width and the
     * current margins.
     */
    private int mBarEndPosX = 0;
    private int mBarPartLengthX = 0;
    /**
     * This is the width in pixels of one data item, so item i spans from mBarStartPosX + i *
     * mEveryItemLength to the next multiple.
     */
    private float mEveryItemLength = 0;
    /**
     * A value of -1 means not yet set. The light and deep passes of drawSleepBar set this to the
     * left edge of the first asleep item, and set mSleepEndPos to the right edge of the last one.
     */
    private float mSleepStartPos = -1;
    private float mSleepEndPos = 0;

    /**
     * When null, onDraw draws only the level lines and their labels.
     */
    private int[] mSleepDataArray;
    private long mGoToBedTime = 0; // ms
    private long mLeaveBedTime = 0; // ms
    private long mAsleepTime = 0; // ms
    private long mAwakeTime = 0; // ms
    /**
     * Holds the widest level label in pixels seen so far. It only ever grows, and
     * getSleepBarLeftMargin widens the bar's left margin to fit it.
     */
    private int mMaxTextWidth = 0;

    public SleepDayBarChartView(Context context) {
        super(context);
        init();
    }

    public SleepDayBarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SleepDayBarChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Builds every paint once per instance from color resources. If resources are null, the paints
     * stay null, and each draw helper logs and skips its part instead of failing.
     */
    private void init() {
        mResources = getResources();
        if (mResources == null) {
            Log.e(TAG, "init(), mResources == null");
        } else {
            mDensity = mResources.getDisplayMetrics().density;
            Log.d(TAG, "density: " + mDensity);

            mLinePaint = new Paint();
            mLinePaint.setColor(mResources.getColor(R.color.bar_chart_line));
            mLinePaint.setStrokeWidth(1f);

            mDeepBarPaint = new Paint();
            mDeepBarPaint.setColor(mResources.getColor(R.color.indicator_deep_sleep));
            mDeepBarPaint.setStyle(Paint.Style.FILL);
            mDeepBarPaint.setAntiAlias(true);

            mLightBarPaint = new Paint();
            mLightBarPaint.setColor(mResources.getColor(R.color.indicator_light_sleep));
            mLightBarPaint.setStyle(Paint.Style.FILL);
            mLightBarPaint.setAntiAlias(true);

            mAwakePaint = new Paint();
            mAwakePaint.setColor(mResources.getColor(R.color.indicator_awakening_times));
            mAwakePaint.setStyle(Paint.Style.FILL);
            mAwakePaint.setAntiAlias(true);

            mSleepLatencyPaint = new Paint();
            mSleepLatencyPaint.setColor(mResources.getColor(R.color.indicator_sleep_latency));
            mSleepLatencyPaint.setStyle(Paint.Style.FILL);
            mSleepLatencyPaint.setAntiAlias(true);

            mTextPaint = new TextPaint();
            mTextPaint.density = mDensity;
            mTextPaint.setTypeface(FONT_ROBOTO_MEDIUM);
            mTextPaint.setColor(mResources.getColor(R.color.bar_chart_text));
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            mTextPaint.setAntiAlias(true);

            mTimePointPaint = new Paint();
            mTimePointPaint.setColor(mResources.getColor(R.color.bar_chart_text));
            mTimePointPaint.setAntiAlias(true);

            mMaxTextWidth = 0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured size is cached here because the draw helpers need the width for line ends
        // and the right margin, and the height for the time text baseline.
        mWidth = this.getMeasuredWidth();
        mHeight = this.getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The canvas is kept in a field so the helpers can draw without taking it as a parameter;
        // it is only meaningful during this call. The level lines are drawn first because that
        // updates mMaxTextWidth, which getSleepBarLeftMargin reads just below.
        mCanvas = canvas;

        // Draw lines.
        drawLevelLines();

        // Draw bars.
        if (mSleepDataArray == null) {
            Log.w(TAG, "onDraw(), mSleepDataArray == null");
        } else {
            // For example, at density 3 with a 400 px width and a 156 px left margin, the right
            // margin is 45 px, so the bar ends at 355 and is 199 px long.
            mBarStartPosX = getSleepBarLeftMargin();
            mBarEndPosX = Math.round(mWidth - getSleepBarRightMargin());
            mBarPartLengthX = mBarEndPosX - mBarStartPosX;

            if (mSleepDataArray.length > 0) {
                // The float division gives fractional item widths; for example, 199 px over 100
                // items gives 1.99 px each. With an empty array the previous value is kept, which
                // does no harm because the draw loops then never run.
                mEveryItemLength = mBarPartLengthX / (float) 1 / mSleepDataArray.length;

                Log.d(TAG, "mBarPartLengthX: " + mBarPartLengthX
                        + ", mSleepDataArray.length: " + mSleepDataArray.length);
            }

            // The order matters: the full awake background goes first, the light and deep runs are
            // painted over it, and the latency block is painted last over the start of the bar.
            drawAwake();
            drawLightSleep();
            drawDeepSleep();
            drawSleepLatency();

            // Draw text.
            drawText();

            // Draw time point.
            drawTimePoint();
        }
    }

    /**
     * Sets the label text size on every call because drawText switches the shared text paint to
     * the time text size.
     */
    private void drawLevelLines() {
        if (mCanvas == null || mLinePaint == null || mTextPaint == null
                || mResources == null) {
            Log.e(TAG, "drawLines(), "
                    + "mCanvas == null || mLinePaint == null || mTextPaint == null "
                    + "|| mResources == null");
        } else {
            // Draw deep level line.
            mCanvas.drawLine(0, getDeepLineHeight(), mWidth, getDeepLineHeight(), mLinePaint);

            // Draw light level line.
            mCanvas.drawLine(0, getLightLineHeight(), mWidth, getLightLineHeight(), mLinePaint);

            // Draw awake level line.
            mCanvas.drawLine(0, getAwakeLineHeight(), mWidth, getAwakeLineHeight(), mLinePaint);

            // Draw level text.
            mTextPaint.setTextSize(mResources.getDimensionPixelSize(
                    R.dimen.sleep_day_bar_chart_view_text_size));
            // The alignment is reset here because drawText leaves the shared paint right-aligned.
            mTextPaint.setTextAlign(Paint.Align.LEFT);

            Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
            float x = getLevelTextMarginLeft();
            // Subtracting the font's bottom metric puts the baseline so that descenders end on the
            // line, leaving each label sitting just above its line.
            float y = getDeepLineHeight() - fontMetrics.bottom;
            String levelText = mResources.getString(R.string.text_deep);
            mCanvas.drawText(levelText, x, y, mTextPaint);
            // Every label is measured so that the bar's left margin can clear the longest one.
            if ((int) mTextPaint.measureText(levelText) > mMaxTextWidth) {
                mMaxTextWidth = (int)mTextPaint.measureText(levelText);
            }

            y = getLightLineHeight() - fontMetrics.bottom;
            levelText = mResources.getString(R.string.text_light);
            mCanvas.drawText(levelText, x, y, mTextPaint);
            if ((int) mTextPaint.measureText(levelText) > mMaxTextWidth) {
                mMaxTextWidth = (int)mTextPaint.measureText(levelText);
            }

            y = getAwakeLineHeight() - fontMetrics.bottom;
            levelText = mResources.getString(R.string.text_awake);
            mCanvas.drawText(levelText, x, y, mTextPaint);
            if ((int) mTextPaint.measureText(levelText) > mMaxTextWidth) {
                mMaxTextWidth = (int)mTextPaint.measureText(levelText);
            }
        }
    }

    /**
     * Fills the whole bar width from the awake line down to the bottom. Any stretch that the later
     * light, deep or latency passes do not cover therefore shows as awake.
     */
    private void drawAwake() {
        if (mCanvas == null || mAwakePaint == null) {
            Log.e(TAG, "drawAwake(), mCanvas == null || mAwakePaint == null");
        } else {
            int leftMargin = getSleepBarLeftMargin();
            int top = getAwakeLineHeight();
            int bottom = getSleepBarBottomHeight();
            int rightMargin = (int) (mWidth - getSleepBarRightMargin());

            Log.i(TAG, "leftMargin: " + leftMargin + ", wakeupHeightTop: "
                    + top + ", wakeupHeightBottom: " + bottom
                    + ", rightMargin: " + rightMargin);
            mCanvas.drawRect(leftMargin, top, rightMargin, bottom, mAwakePaint);
        }
    }

    private void drawLightSleep() {
        drawSleepBar(mLightBarPaint, LEVEL_LIGHT_SLEEP);
    }

    private void drawDeepSleep() {
        drawSleepBar(mDeepBarPaint, LEVEL_DEEP_SLEEP);
    }

    private void drawSleepLatency() {
        drawSleepBar(mSleepLatencyPaint, LEVEL_AWAKE);
    }

    /**
     * Scans the array once. For the light and deep levels, it draws one rectangle per run of equal
     * items, from the run's first item's left edge to the left edge of the first item that
     * differs. For example, with a bar starting at 100, 10 px items and data {0,1,1,2}, the light
     * pass draws 110 to 130 and the deep pass draws 130 to 140. For LEVEL_AWAKE, it instead draws
     * the latency block from the bar start to the first asleep item and stops.
     */
    private void drawSleepBar(Paint paint, int level) {
        if (mCanvas == null || paint == null) {
            Log.e(TAG, "drawSleepBar(), mCanvas == null || paint == null");
        } else {
            if (mSleepDataArray == null) {
                Log.e(TAG, "mSleepDataArray == null");
            } else {
                float start = -1;
                float end = 0;
                int top;
                int bottom;
                boolean isFirst = true;

                for (int i = 0; i < mSleepDataArray.length; ++i) {
                    // Each asleep item moves mSleepEndPos to its own right edge, so after the loop
                    // it marks the end of the last asleep item.
                    if (mSleepDataArray[i] > 0) {
                        mSleepEndPos = mBarStartPosX + i * mEveryItemLength;
                        if (isFirst) {
                            // In the data {0,1,1,2} example, the latency block spans 100 to 110.
                            // If the first item is already asleep, the block has zero width. If no
                            // item is asleep, this branch never runs.
                            if (level == LEVEL_AWAKE) {
                                // Sleep latency spans from the bar start to the first sleep item.
                                top = getAwakeLineHeight();
                                bottom = getSleepBarBottomHeight();
                                mCanvas.drawRect(mBarStartPosX, top, mSleepEndPos, bottom, paint);
                                return;
                            } else {
                                mSleepStartPos = mSleepEndPos;
                                isFirst = false;
                            }
                        }
                        mSleepEndPos += mEveryItemLength;
                    }

                    // A run starts at the first matching item and stays open while the items keep
                    // matching.
                    if (mSleepDataArray[i] == level) {
                        if (start == -1) {
                            start = mBarStartPosX + i * mEveryItemLength;
                        }
                    } else {
                        if (start >= 0) {
                            end = mBarStartPosX + i * mEveryItemLength;

                            // The top defaults to the bar bottom, so a run closed on the
                            // LEVEL_AWAKE pass has zero height and shows nothing.
                            top = getSleepBarBottomHeight();
                            if (level == LEVEL_LIGHT_SLEEP) {
                                top = getLightLineHeight();
                            } else if (level == LEVEL_DEEP_SLEEP) {
                                top = getDeepLineHeight();
                            }
                            mCanvas.drawRect(start, top, end,
                                    getSleepBarBottomHeight(), paint);

                            start = -1; // reset.
                        }
                    }

                    // A run still open at the last item is closed at that item's right edge, which
                    // is the bar's end.
                    if (i == mSleepDataArray.length - 1) {
                        if (start >= 0) {
                            end = mBarStartPosX + (i + 1) * mEveryItemLength;
                            Log.i(TAG, "drawSleepBar(), start: " + start + ", end: " + end);

                            top = getSleepBarBottomHeight();
                            if (level == LEVEL_LIGHT_SLEEP) {
                                top = getLightLineHeight();
                            } else if (level == LEVEL_DEEP_SLEEP) {
                                top = getDeepLineHeight();
                            }
                            mCanvas.drawRect(start, top, end,
                                    getSleepBarBottomHeight(), paint);

                            start = -1; // reset.
                        }
                    }
                }
            }
        }
    }

    private void drawText() {
        if (mCanvas == null || mTextPaint == null || mResources == null) {
            Log.e(TAG, "drawText(), "
                    + "mCanvas == null || mTextPaint == null || mResources == null");
        } else {
            mTextPaint.setTextSize(mResources.getDimensionPixelSize(
                    R.dimen.sleep_day_bar_chart_view_time_text_size));
            mTextPaint.setTextAlign(Paint.Align.LEFT);
            // The go-to-bed time starts at the bar's left edge, above the left dot. A null
            // formatted string becomes empty text.
            float x = getSleepBarLeftMargin();
            float y = mHeight - getTimeTextMarginBottom();
            String strStartTime = WellnessUtils.formatTimeToHourMinuteString(mGoToBedTime);
            if (strStartTime == null) {
                strStartTime = "";
            }
            mCanvas.drawText(strStartTime, x, y, mTextPaint);

            // Right alignment makes the leave-bed time end exactly at the bar's right edge, above
            // the right dot.
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            x = mWidth - getSleepBarRightMargin();
            y = mHeight - getTimeTextMarginBottom();
            String strEndTime = WellnessUtils.formatTimeToHourMinuteString(mLeaveBedTime);
            if (strEndTime == null) {
                strEndTime = "";
            }
            mCanvas.drawText(strEndTime, x, y, mTextPaint);
        }
    }

    private void drawTimePoint() {
        if (mCanvas == null || mTimePointPaint == null) {
            Log.e(TAG, "drawTimePoint(), mCanvas == null || mTimePointPaint == null");
        } else {
            // The two dots mark both ends of the bar's bottom edge, under the start and end times.
            mCanvas.drawCircle(getSleepBarLeftMargin(), getSleepBarBottomHeight(),
                    getTimePointRadius(), mTimePointPaint);
            mCanvas.drawCircle(mWidth - getSleepBarRightMargin(), getSleepBarBottomHeight(),
                    getTimePointRadius(), mTimePointPaint);
        }
    }

    private int getLevelTextMarginLeft() {
        return (int) (LEVEL_TEXT_MARGIN_LEFT_DP * mDensity);
    }

    /**
     * The default 52 dp is widened when the labels need more room. For example, at density 3 the
     * default is 156 px, but a 150 px label plus the 27 px text margin and 5 px gap gives 182 px,
     * so 182 is used.
     */
    private int getSleepBarLeftMargin() {
        int sleepBarLeftMargin = (int) (DEFAULT_SLEEP_BAR_LEFT_MARGIN_DP * mDensity);
        if (mMaxTextWidth + getLevelTextMarginLeft() + 5 > sleepBarLeftMargin) {
            sleepBarLeftMargin = mMaxTextWidth + getLevelTextMarginLeft() + 5;
            Log.d(TAG, "sleepBarLeftMargin: " + sleepBarLeftMargin
                    + ", mMaxTextWidth: " + mMaxTextWidth);
        }
        return sleepBarLeftMargin;
    }

    private int getSleepBarRightMargin() {
        return (int) (SLEEP_BAR_RIGHT_MARGIN_DP * mDensity);
    }

    /**
     * These heights come from dimension resources when available, and the dp constants scaled by
     * density are used only without resources.
     */
    private int getDeepLineHeight() {
        return mResources != null ? mResources.getDimensionPixelSize(
                R.dimen.sleep_day_chart_deep_line_height)
                : (int) (DEEP_LINE_HEIGHT_DP * mDensity);
    }

    private int getLightLineHeight() {
        return mResources != null ? mResources.getDimensionPixelSize(
                R.dimen.sleep_day_chart_light_line_height) :
                (int) (LIGHT_LINE_HEIGHT_DP * mDensity);
    }

    private int getAwakeLineHeight() {
        return mResources != null ? mResources.getDimensionPixelSize(
                R.dimen.sleep_day_chart_awake_line_height) :
                (int) (AWAKE_LINE_HEIGHT_DP * mDensity);
    }

    private int getSleepBarBottomHeight() {
        return mResources != null ? mResources.getDimensionPixelSize(
                R.dimen.sleep_day_chart_bar_bottom_height) :
                (int) (SLEEP_BAR_BOTTOM_HEIGHT_DP * mDensity);
    }

    private int getTimeTextMarginBottom() {
        return mResources != null ? mResources.getDimensionPixelSize(
                R.dimen.sleep_day_chart_time_text_margin_bottom) :
                (int) (TIME_TEXT_MARGIN_BOTTOM_DP * mDensity);
    }

    private int getTimePointRadius() {
        return (int) (TIME_POINT_RADIUS_DP * mDensity);
    }

    @SuppressWarnings("unused")
    private String formatTimeMillis(long timeMillis) {
        // Formats the time as 24-hour hours and minutes, using the default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        String result = simpleDateFormat.format(timeMillis);

        if (result == null) {
            Log.w(TAG, "formatTimeMillis(), result is null.");
            result = "";
        }

        return result;
    }

    /**
     * A null SleepData or null list clears the chart. Otherwise the list is unboxed into a new int
     * array and passed on with the four times.
     */
    public void setSleepData(SleepData sleepData) {
        if (sleepData == null) {
            Log.w(TAG, "setSleepData(), sleepData == null.");
            setEmptyData();
        } else {
            List<Integer> list = sleepData.getDataList();
            if (list == null) {
                Log.w(TAG, "setSleepData(), sleepData.getDataList() == null.");
                setEmptyData();
            } else {
                int[] data = new int[list.size()];
                for (int i = 0; i < list.size(); ++i) {
                    data[i] = list.get(i);
                }

                setSleepData(data,
                        sleepData.getGoToBedTime(),
                        sleepData.getLeaveBedTime(),
                        sleepData.getAsleepTime(),
                        sleepData.getAwakeTime());
            }
        }
    }

    /**
     * Stores the array reference as given, so the values are read at the next onDraw. The
     * go-to-bed and leave-bed times feed the time text.
     */
    public void setSleepData(int[] data, long goToBedTime, long leaveBedTime,
                             long asleepTime, long awakeTime) {
        mSleepDataArray = data;
        mGoToBedTime = goToBedTime;
        mLeaveBedTime = leaveBedTime;
        mAsleepTime = asleepTime;
        mAwakeTime = awakeTime;
    }

    /**
     * Clears the data array and all times. The next draw then shows only the level lines and
     * labels.
     */
    public void setEmptyData() {
        Log.i(TAG, "setEmptyData()");
        setSleepData(null, 0, 0, 0, 0);
    }
}
