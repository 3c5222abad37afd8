/*
 * Draws a week of daily values as vertical bars against a target value, with a target line and
 * icon and a row of weekday letters underneath. setWeekValues stores the values and target,
 * computes the week maximum and calls invalidate. onDraw then draws the bars, the indicator lines
 * with the icon, and the weekday letters, in that order. All three drawing steps share one
 * vertical layout. The icon bitmap's half-height is the top margin, and mMaxBarHeight is the full
 * bar scale. If the icon fails to decode, nothing is drawn at all.
 */
package com.teltario.wellness.chartview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.Log;

import java.util.ArrayList;
import java.util.Calendar;

public class ActivityBarChart extends View {

    private static final String TAG = ActivityBarChart.class.getSimpleName();
    private Context mContext;

    // dimens
    private int mBarWidth;
    /**
     * Pixel height of a bar whose value equals the scale maximum. Bars, lines and labels are all
     * placed from this height plus half the icon height.
     */
    private int mMaxBarHeight;
    private int mBarSpace;
    private int mBarLeftOffset;
    private int mBarWeekTextSpace;
    /**
     * Also used as the x where the indicator lines start, and as the matching inset from the right
     * edge where they stop.
     */
    private int mTargetIconLeftOffset;

    // data
    private ArrayList<Integer> mWeekValues;
    private int mTargetValues;
    /**
     * Largest value in mWeekValues, never below 0. It is recomputed by setWeekValues and is 0 when
     * the list is null or empty.
     */
    private int mWeekMaxValues;

    // draw resources
    private Bitmap mIconBitmap;
    private Drawable mGreenDrawable;
    private Drawable mGrayDrawable;

    public ActivityBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initBarChart();
    }

    public ActivityBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initBarChart();
    }

    public ActivityBarChart(Context context) {
        super(context);
        mContext = context;
        initBarChart();
    }

    private void initBarChart() {
        mBarWidth = Math.round(mContext.getResources()
                .getDimension(R.dimen.bar_chart_bar_width));
        mMaxBarHeight = Math.round(mContext.getResources()
                .getDimension(R.dimen.bar_chart_max_bar_height));
        mBarSpace = Math.round(mContext.getResources()
                .getDimension(R.dimen.bar_chart_bar_space));
        mBarLeftOffset = Math.round(mContext.getResources()
                .getDimension(R.dimen.bar_chart_bar_left_offset));
        mBarWeekTextSpace = Math.round(mContext.getResources()
                .getDimension(R.dimen.bar_chart_bar_week_text_space));
        mTargetIconLeftOffset = Math.round(mContext.getResources()
                .getDimension(R.dimen.bar_chart_target_ic_left_offset));

        // onDraw checks this bitmap for null, and its width and height position the lines, bars
        // and labels.
        mIconBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.asus_zenfit_microapp_activity_ic_target);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mIconBitmap == null) {
            Log.e(TAG,"mIconBitmap == null");
            return;
        }

        // Bars go first so the lines and icon are painted over them.
        drawBar(canvas);

        drawIndicatorLines(canvas);

        drawBottomWeekText(canvas);
    }

    private void drawBottomWeekText(Canvas canvas) {
        Paint textPaint = new Paint();
        textPaint.setColor(this.getResources().getColor(R.color.bar_chart_week_text));
        textPaint.setTextSize(Math.round(mContext.getResources()
                .getDimension(R.dimen.bar_chart_week_text_size)));
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        Paint circlePaint = new Paint();
        circlePaint.setColor(this.getResources().getColor(R.color.bar_chart_week_circle));
        circlePaint.setAntiAlias(true);

        // Index 6 is the seventh label, which is today's date.
        int latestDayIndexInWeek = 6;
        int daysInWeek = 7;
        Calendar cal = Calendar.getInstance();
        // Steps back 6 days so the loop visits 6 days ago through today. Exactly 7 labels are
        // drawn whatever the size of mWeekValues.
        cal.add(Calendar.DAY_OF_MONTH, -daysInWeek+1); //to 6 days ago
        for (int i = 0; i < daysInWeek; i++) {
            int day = cal.get(Calendar.DAY_OF_WEEK);
            String weekText = getWeekString(day);
            float textWidth = textPaint.measureText(weekText);
            Rect bound = new Rect();
            textPaint.getTextBounds(weekText, 0, 1, bound);

            // Centres the letter under bar slot i. For example, with offset 10, width 20, space 8,
            // i=2 and text width 6, left = 10 + 56 + 10 - 3 = 73.
            int left = (int) (mBarLeftOffset + (mBarWidth+mBarSpace)*i
                + mBarWidth/2 - textWidth/2.0f);
            // The baseline sits below the bar area by the glyph's ascent (-bound.top, measured on
            // the first character only), the text gap, and the same half-icon margin the bars use.
            int top = mMaxBarHeight+ (-bound.top) + mBarWeekTextSpace +
                    mIconBitmap.getHeight() / 2;

            // The highlight text colour is set only on this last pass, so earlier letters keep the
            // normal colour. The paint is created new on each draw.
            if (i == latestDayIndexInWeek) {
                // today is highlighted with a circle behind its letter
                textPaint.setColor(this.getResources().getColor(R.color.bar_chart_week_circle_text));
                canvas.drawCircle(left + (textWidth/2.0f),
                        top - (-bound.top/2),
                        Math.round(mContext.getResources()
                                .getDimension(R.dimen.bar_chart_week_circle_radius)), circlePaint);
            } else {
                // The calendar advances after each label except the last, so it ends on today.
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            canvas.drawText(weekText, left, top, textPaint);
        }
    }

    /**
     * Draws the indicator lines and the target icon.
     * If the target is below the week's maximum, a solid line is drawn at the top
     * and a dotted line with the icon at the target height; otherwise only the
     * top solid line is drawn with the icon beside it.
     */
    private void drawIndicatorLines(Canvas canvas) {
        float targetValuesHeight = 0.0f;

        // Guarding against zero avoids dividing by a zero maximum. For example, target 5000, max
        // 10000 and bar height 200 give a target height of 100.
        if (mWeekMaxValues != 0 && mTargetValues != 0) {
            targetValuesHeight = (float)mTargetValues/(float)mWeekMaxValues*mMaxBarHeight;
        }

        int startX = mTargetIconLeftOffset;
        int stopX = canvas.getWidth() - startX;
        float maxValuesY = 0;
        // Counted down from the top of the bar area. A target of 0 puts the dotted line at the
        // bottom.
        int targetValuesY = (int) (mMaxBarHeight - targetValuesHeight);

        Path path = new Path();
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.bar_chart_straight_line));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setPathEffect(null);

        Paint drawPaint = new Paint();
        drawPaint.setAntiAlias(true);

        // Here the bars are scaled to the week maximum (see drawBar), so the dotted line's
        // target/max ratio matches the bar heights. Otherwise the bars are scaled to the target,
        // so the top line is the target.
        if (mTargetValues < mWeekMaxValues) {
            //solid line at the top (max)
            path.moveTo(startX, maxValuesY + mIconBitmap.getHeight() / 2);
            path.lineTo(stopX, maxValuesY + mIconBitmap.getHeight() / 2);
            canvas.drawPath(path, paint);
            path.reset();

            //dotted line at target height
            DashPathEffect dottedLine = new DashPathEffect(new float[] {5,2}, 1);
            paint.setPathEffect(dottedLine);
            paint.setColor(getResources().getColor(R.color.bar_chart_dotted_line));
            path.moveTo(startX + mIconBitmap.getWidth(), targetValuesY + mIconBitmap.getHeight() / 2);
            path.lineTo(stopX, targetValuesY + mIconBitmap.getHeight()/2);
            canvas.drawPath(path, paint);

            //draw target icon
            canvas.drawBitmap(mIconBitmap, mTargetIconLeftOffset, targetValuesY, drawPaint);
        } else {
            //target >= max
            //solid line at the top
            path.moveTo(startX + mIconBitmap.getWidth(), maxValuesY + mIconBitmap.getHeight()/2);
            path.lineTo(stopX, maxValuesY + mIconBitmap.getHeight() / 2);
            canvas.drawPath(path, paint);

            //draw target icon
            canvas.drawBitmap(mIconBitmap, mTargetIconLeftOffset, maxValuesY, drawPaint);
        }
    }

    private void drawBar(Canvas canvas) {
        if (mWeekValues == null) {
            Log.w(TAG,"drawBar(), mWeekValues == null");
            return;
        }

        int left = mBarLeftOffset;
        int rectRight = left + mBarWidth;
        // Half the icon height is reserved above the bars so the icon, centred on the top line, is
        // not clipped.
        int top = mIconBitmap.getHeight() / 2;
        int rectBottom = top + mMaxBarHeight;
        Rect foreRect = new Rect();
        int maxValues = 0;

        // The scale is the larger of the week maximum and the target, so no bar exceeds
        // mMaxBarHeight. When both are 0, the float division gives NaN, Math.round makes it 0, and
        // bars are empty.
        if (mWeekMaxValues >= mTargetValues) {
            maxValues = mWeekMaxValues;
        } else if (mWeekMaxValues < mTargetValues) {
            maxValues = mTargetValues;
        }

        // Both drawables are loaded again on every draw.
        mGreenDrawable = getResources().getDrawable(R.drawable.asus_zenfit_activity_graph_green);
        mGrayDrawable = getResources().getDrawable(R.drawable.asus_zenfit_activity_graph_gray);


        for (int i = 0; i < mWeekValues.size(); i++) {
            // For example, a value of 3000 with a scale of 6000 and a bar height of 200 gives a
            // bar height of 100. The bar is bottom-aligned at rectBottom.
            int forePos = Math.round((float)mWeekValues.get(i)/(float)maxValues * mMaxBarHeight);
            if (mWeekValues.get(i) > 0 && forePos == 0 ) {
                //even if data is small, still show a bar of at least 1px
                forePos = 1;
            }
            foreRect.set(left,
                    mMaxBarHeight - forePos + top,
                    rectRight,
                    rectBottom);
            // A bar whose value reaches or exceeds the target uses the green drawable. Any value
            // below the target uses the gray one.
            if (mWeekValues.get(i) < mTargetValues) {
                //less than target
                mGrayDrawable.setBounds(foreRect);
                mGrayDrawable.draw(canvas);
            } else {
                mGreenDrawable.setBounds(foreRect);
                mGreenDrawable.draw(canvas);
            }

            left += mBarWidth + mBarSpace;
            rectRight = left + mBarWidth;
        }
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, and returns the computed week
     * maximum. A null list makes drawBar log a warning and draw no bars.
     */
    public int setWeekValues(ArrayList<Integer> weekValues,int targetValues) {
        mWeekValues = weekValues;
        mTargetValues = targetValues;
        mWeekMaxValues = 0;

        if (mWeekValues != null) {
            for (int i = 0; i < mWeekValues.size(); i++) {
                // Starts from 0, so an all-negative list leaves the maximum at 0.
                if (mWeekValues.get(i) >= mWeekMaxValues) {
                    mWeekMaxValues = mWeekValues.get(i);
                }
            }
        }

        invalidate();
        return mWeekMaxValues;
    }
    /**
     * Maps a Calendar DAY_OF_WEEK to one letter. Tuesday and Thursday share T, and Saturday and
     * Sunday share S. Any other value yields the literal text "null".
     */
    private String getWeekString(int day) {
        String weekText = "null";
        switch (day) {
            case Calendar.MONDAY:
                weekText = "M";
                break;
            case Calendar.TUESDAY:
                weekText = "T";
                break;
            case Calendar.WEDNESDAY:
                weekText = "W";
                break;
            case Calendar.THURSDAY:
                weekText = "T";
                break;
            case Calendar.FRIDAY:
                weekText = "F";
                break;
            case Calendar.SATURDAY:
            case Calendar.SUNDAY:
                weekText = "S";
                break;
        }
        return weekText;
    }
}
