/*
 * Draws a seven-column weekly sleep chart. setWeekValues stores the day entries and the latest
 * date, takes the largest duration as the scale, and calls invalidate. onDraw then stacks deep,
 * light and awake segments in each column and writes a one-letter weekday under each column,
 * circling the last one. Bars and labels each skip themselves when their own input is null, so
 * either can appear without the other.
 */
package com.teltario.wellness.chartview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.wellness.R;
import com.teltario.wellness.sleep.SleepActionFragment;
import com.teltario.wellness.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class WeekSleepBarChart extends View {

    private static final String TAG = WeekSleepBarChart.class.getSimpleName();

    private Context mContext;
    /**
     * Date of the rightmost column. When setWeekValues gets a non-null Calendar, this is the
     * caller's own object, which label drawing shifts and then returns to its starting day.
     */
    private Calendar mLatestSleepDate;
    private List<SleepActionFragment.BarChartWeekInfo> mWeekSleepInfo;

    /**
     * Largest entry duration; each segment height is its value divided by this, times
     * mMaxBarHeight.
     */
    private int mWeekMaxValues;

    private int mBarWidth;
    private int mMaxBarHeight;
    private int mBarSpace;
    private int mBarLeftOffset;
    private int mBarWeekTextSpace;

    private Rect mForeRectDeep;
    private Rect mForeRectLight;
    private Rect mForeRectAwaken;
    private Drawable mGrayDrawable;

    public WeekSleepBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initBarChart();
    }

    public WeekSleepBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initBarChart();
    }

    public WeekSleepBarChart(Context context) {
        super(context);
        mContext = context;
        initBarChart();
    }

    private void initBarChart() {
        // getDimension yields pixels as a float; each size is rounded once here and reused on
        // every draw.
        mBarWidth = Math.round(mContext.getResources().getDimension(R.dimen.sleep_bar_chart_bar_width));
        mMaxBarHeight = Math.round(mContext.getResources().getDimension(R.dimen.sleep_bar_chart_max_bar_height));
        mBarSpace = Math.round(mContext.getResources().getDimension(R.dimen.sleep_bar_chart_bar_space));
        mBarLeftOffset = Math.round(mContext.getResources().getDimension(R.dimen.sleep_bar_chart_bar_left_offset));
        mBarWeekTextSpace = Math.round(mContext.getResources().getDimension(R.dimen.sleep_bar_chart_bar_week_text_space));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBar(canvas);
        drawBottomWeekText(canvas);
    }

    private void drawBottomWeekText(Canvas canvas) {
        if (mLatestSleepDate == null) {
            Log.w(TAG, "drawBottomWeekText(), mLatestSleepDate == null");
            return;
        }

        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.bar_chart_week_text));
        paint.setTextSize(Math.round(mContext.getResources().getDimension(R.dimen.sleep_bar_chart_week_text_size)));
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        Paint circlePaint = new Paint();
        circlePaint.setColor(getResources().getColor(R.color.bar_chart_week_circle));
        circlePaint.setAntiAlias(true);

        // Steps back six days to the leftmost column. The loop adds one day after each of the
        // first six labels and none after the seventh, so drawing ends on the latest date again: a
        // Wednesday goes back to Thursday, and the labels read T F S S M T W.
        mLatestSleepDate.add(Calendar.DAY_OF_MONTH, -6);

        int latestDayIndexInWeek = 6;
        final int daysInWeek = 7;
        for(int i = 0; i < daysInWeek; i++) {
            int week = mLatestSleepDate.get(Calendar.DAY_OF_WEEK);
            String weekText =getWeekString(week);
            float textWidth = paint.measureText(weekText);

            Rect bound = new Rect();
            // Only the first character is measured; bound.top is negative, so -bound.top is the
            // glyph height above the baseline.
            paint.getTextBounds(weekText, 0, 1, bound);
            // Centres the label under column i: with offset 10, width 20 and space 12, column 3
            // starts at 10 + 32*3 = 106, so the label centre is at 116.
            int left = (int)(mBarLeftOffset + (mBarWidth + mBarSpace) * i + mBarWidth / 2 - textWidth / 2);
            // The baseline sits below the bar area's bottom (mBarWidth/2 + mMaxBarHeight) by the
            // glyph height plus the text spacing.
            int top = mMaxBarHeight + (-bound.top) + mBarWeekTextSpace + mBarWidth / 2;

            if (i == latestDayIndexInWeek) {
                paint.setColor(getResources().getColor(R.color.bar_chart_week_circle_text));
                // The circle is centred on the label, half a glyph height above its baseline, and
                // is drawn before the text so the letter lands on top in the switched colour.
                canvas.drawCircle(left + textWidth / 2, top - (-bound.top) / 2,
                        Math.round(mContext.getResources().getDimension(R.dimen.sleep_bar_chart_week_circle_radius)),
                                circlePaint);
            } else {
                mLatestSleepDate.add(Calendar.DAY_OF_MONTH, 1);
            }
            canvas.drawText(weekText, left, top, paint);
        }

    }

    private void drawBar(Canvas canvas) {
        if (mWeekSleepInfo == null) {
            Log.w(TAG, "drawBar(), mWeekSleepInfo == null");
            return;
        }

        // Bars span from mBarWidth/2 down to mBarWidth/2 + mMaxBarHeight; that top margin equals
        // the smallest awake segment.
        int left = mBarLeftOffset;
        int top = mBarWidth / 2;
        int right = left + mBarWidth;
        int bottom = top + mMaxBarHeight;

        Paint barPaintDeep = new Paint();

        barPaintDeep.setColor(getResources().getColor(R.color.bar_chart_deep));
        Paint barPaintLight = new Paint();
        barPaintLight.setColor(getResources().getColor(R.color.bar_chart_light));

        Paint barPaintAwaken = new Paint();
        barPaintAwaken.setColor(getResources().getColor(R.color.bar_chart_awake));
        mGrayDrawable = getResources().getDrawable(R.drawable.asus_zenfit_activity_graph_gray);
        // The list is walked from its end; each entry is drawn in the column of its day
        int ListIndex = mWeekSleepInfo.size() - 1;
        for (int x = 0; x < 7; x++) {
            // An entry is used only when its day matches the column, and the index moves only on a
            // match. The list therefore needs days descending from start to end for every entry to
            // be reached; unmatched columns stay empty.
            if (ListIndex >= 0 && mWeekSleepInfo.get(ListIndex).day == x) {
                // With a scale of 480, deep 120 and a 200 px max height: round(0.25 * 200) = 50
                // px.
                int deepHeight = Math.round(((float) mWeekSleepInfo.get(ListIndex).deep / mWeekMaxValues) * mMaxBarHeight);
                int lightHeight = Math.round(((float) mWeekSleepInfo.get(ListIndex).light / mWeekMaxValues) * mMaxBarHeight);
                int awakenHeight = Math.round(((float) mWeekSleepInfo.get(ListIndex).awaken / mWeekMaxValues) * mMaxBarHeight);

                if (mWeekSleepInfo.get(ListIndex).duration != 0) {
                    // Any nonzero deep or light value gets at least 1 px, so rounding to zero
                    // cannot hide it.
                    if (mWeekSleepInfo.get(ListIndex).deep > 0 && deepHeight == 0) {
                        deepHeight = 1;
                    }
                    mForeRectDeep = new Rect(left, bottom - deepHeight, right, bottom);
                    canvas.drawRect(mForeRectDeep, barPaintDeep);

                    if (mWeekSleepInfo.get(ListIndex).light > 0 && lightHeight == 0) {
                        lightHeight = 1;
                    }
                    mForeRectLight = new Rect(left, mForeRectDeep.top - lightHeight, right, mForeRectDeep.top);
                    canvas.drawRect(mForeRectLight, barPaintLight);

                    // When any awake time exists, the awake cap is at least half a bar width, so
                    // it can rise above its scaled height.
                    if (mWeekSleepInfo.get(ListIndex).awaken > 0 && awakenHeight < mBarWidth / 2) {
                        awakenHeight = mBarWidth / 2;
                    }
                    // Segments stack upward: deep from the bottom, light on deep, and awake on
                    // light, drawn with the gray drawable.
                    mForeRectAwaken = new Rect(left, mForeRectLight.top - awakenHeight, right, mForeRectLight.top);
                    mGrayDrawable.setBounds(mForeRectAwaken);
                    mGrayDrawable.draw(canvas);
                }

                ListIndex--;
            }

            left = left + mBarWidth + mBarSpace;
            right = left + mBarWidth;
        }
    }

    /**
     * sleepLatestDate is used as given; when it is null, weekSleepLatestDate is parsed as
     * yyyy-MM-dd, and a parse failure leaves the calendar at the current time.
     */
    public void setWeekValues(List<SleepActionFragment.BarChartWeekInfo> weekSleepInfo, Calendar sleepLatestDate, String weekSleepLatestDate) {
        mWeekSleepInfo = weekSleepInfo;

        Calendar cal = Calendar.getInstance();
        if (sleepLatestDate == null){
            try {
                cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(weekSleepLatestDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            mLatestSleepDate = cal;
        }else{
            mLatestSleepDate = sleepLatestDate;
        }

        if (mWeekSleepInfo != null) {
            mWeekMaxValues = 0;
            for (int i = 0; i < mWeekSleepInfo.size(); i++) {
                if (mWeekSleepInfo.get(i).duration >= mWeekMaxValues) {
                    mWeekMaxValues = mWeekSleepInfo.get(i).duration;
                }
            }
        }
        invalidate();
    }
    /**
     * Maps Calendar's 1 (Sunday) to 7 (Saturday). Tuesday/Thursday and Sunday/Saturday share
     * letters, and any other value returns the text "null".
     */
    private String getWeekString(int week) {
        String weekStr;
        switch (week) {
            case 1:
                weekStr = "S";
                break;
            case 2:
                weekStr = "M";
                break;
            case 3:
                weekStr = "T";
                break;
            case 4:
                weekStr = "W";
                break;
            case 5:
                weekStr = "T";
                break;
            case 6:
                weekStr = "F";
                break;
            case 7:
                weekStr = "S";
                break;
            default:
                weekStr = "null";
        }

        return weekStr;
    }
}
