/*
 * Draws a horizontal bar chart, one row per day, with the day label at the left, a bar whose
 * length is proportional to that day's progress percentage, the percentage text after the bar, and
 * a dashed vertical goal line at 100% with a target icon and label above the rows and "100 %"
 * below them. init builds paints, sizes and drawables from resources. setChartViewData stores the
 * data and measures the label column. onMeasure derives the view height and the drawing area from
 * those values. onDraw computes pixels per percent and then draws labels, dividers, bars and the
 * goal in that order, with all helpers reading the shared fields and the canvas kept in mCanvas.
 */
package com.teltario.wellness.widget.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

/**
 * Chart view for chart card, which showing spans of progress with targets.
 *
 */
public class ActivityMonthChartView extends View {
    private static final String TAG = ActivityMonthChartView.class.getSimpleName();

    /**
     * Gap between the label column and the bars, as a fraction of measured width; a 1000 px wide
     * view gets a 30 px gap.
     */
    private static final float HORIZONTAL_MARGIN_RATIO = 0.03f; // percent of width

    private Resources mResources = null;
    /**
     * Set at the start of each onDraw so the draw helpers can paint without taking the canvas as a
     * parameter.
     */
    private Canvas mCanvas = null;
    
    private float mWidth = 0;
    private float mHeight = 0;
    private float mDrawWidth = 0;
    private float mDrawHeight = 0;
    private float mStartDrawPosX = 0.0f;
    private float mStartDrawPosY = 0.0f;
    
    private float mSpanDividerStrokeWidth = 0.0f;
    private float mSpanHeight = 0.0f;
    /**
     * Vertical pitch of one row: a span plus one divider stroke, so row i starts i pitches below
     * the first divider.
     */
    private float mSpanHeightWithStorke = 0.0f;
    private float mDaysTextMarginStart = 0.0f;
    /**
     * Width of the label column, computed in initData and consumed by onMeasure to place the bars.
     */
    private float mDaysTextMaxWidth = 0.0f;
    /**
     * Pixels per percent of progress, recomputed on every draw from the current drawing width and
     * data.
     */
    private float mMappingRatio = 0.0f;
    private float mChartBarHeight = 0.0f;
    
    private Paint mSpanDividerPaint = null;
    private Paint mGoalLinePaint = null;
    
    private TextPaint mDaysTextPaint = null;
    private TextPaint mProgressTextPaint = null;
    private float mProgressTextMarginStart = 0.0f;
    private TextPaint mTargetTextPaint = null;
    private float mTargetTextWidth = 0.0f;
    private Drawable mTargetDrawable = null;
    private TextPaint mGoalPercentageTextPaint = null;

    /**
     * Height reserved both above the rows (target icon and label) and below them (the 100 % text).
     */
    private float mTargetAreaHeight = 0.0f;
    
    private Drawable mGreenDrawable = null;
    private Drawable mGrayDrawable = null;
    
    private ActivityMonthChartViewData mChartViewData = null;

    public ActivityMonthChartView(Context context) {
        super(context);
        init(null, 0);
    }

    public ActivityMonthChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ActivityMonthChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }
    
    /**
     * The label column width is measured here, so it only affects layout from the next onMeasure
     * onward.
     */
    public void setChartViewData(ActivityMonthChartViewData chartViewData) {
        mChartViewData = chartViewData;
        initData();
    }

    /**
     * If getResources returns null, nothing below runs and every paint, drawable and size keeps
     * its null or zero default.
     */
    private void init(AttributeSet attrs, int defStyle) {
        mResources = getResources();
        
        if (null == mResources) {
            Log.w(TAG, "init(), mResources == null");
        } else {
            
            final float density = mResources.getDisplayMetrics().density;
            
            // Divider
            mSpanDividerStrokeWidth = mResources.getDimensionPixelSize(
                    R.dimen.activity_month_chart_view_span_divider_stroke_width);
            mSpanHeight = mResources.getDimensionPixelSize(
                    R.dimen.activity_month_chart_view_span_height);
            mDaysTextMarginStart = mResources.getDimensionPixelSize(R.dimen.activity_month_chart_view_days_text_margin_start);
            mSpanHeightWithStorke = mSpanHeight + mSpanDividerStrokeWidth;
            
            mSpanDividerPaint = new Paint();
            mSpanDividerPaint.setColor(Color.parseColor("#000000"));
            // 77 out of 255, about 30% opacity, over black.
            mSpanDividerPaint.setAlpha(77); // 0x4D
            mSpanDividerPaint.setStrokeWidth(mSpanDividerStrokeWidth);
            
            mGoalLinePaint = new Paint();
            mGoalLinePaint.setStrokeWidth(mResources.getDimensionPixelSize(
                    R.dimen.activity_month_chart_view_goal_line_stroke_width));
            mGoalLinePaint.setColor(mResources.getColor(R.color.activity_chart_text_highlight));
            mGoalLinePaint.setStyle(android.graphics.Paint.Style.STROKE);
            mGoalLinePaint.setAntiAlias(true);
            // Dashes 8 px long with 4 px gaps, starting one pixel into the pattern.
            mGoalLinePaint.setPathEffect(new DashPathEffect(new float[]{8, 4}, 1));
            
            // Days
            mDaysTextPaint = new TextPaint();
            mDaysTextPaint.density = density;
            mDaysTextPaint.setTypeface(WellnessUtils.FONT_ROBOTO_MEDIUM);
            mDaysTextPaint.setTextSize(mResources.getDimensionPixelSize(
                    R.dimen.activity_month_chart_view_days_text_size));
            mDaysTextPaint.setColor(mResources.getColor(R.color.activity_chart_text_normal));
            mDaysTextPaint.setTextAlign(Align.LEFT);
            mDaysTextPaint.setAntiAlias(true);
            
            // Bar Progress Text
            mProgressTextPaint = new TextPaint();
            mProgressTextPaint.density = density;
            mProgressTextPaint.setTypeface(WellnessUtils.FONT_ROBOTO_MEDIUM);
            mProgressTextPaint.setTextSize(mResources.getDimensionPixelSize(
                    R.dimen.activity_month_chart_view_progress_text_size));
            mProgressTextPaint.setColor(mResources.getColor(R.color.activity_chart_text_highlight));
            mProgressTextPaint.setTextAlign(Align.LEFT);
            mProgressTextPaint.setAntiAlias(true);
            
            // Goal target text and line
            mTargetTextPaint = new TextPaint();
            mTargetTextPaint.density = density;
            mTargetTextPaint.setTypeface(WellnessUtils.FONT_ROBOTO_NORMAL);
            mTargetTextPaint.setTextSize(mResources.getDimensionPixelSize(
                    R.dimen.activity_month_chart_view_overlay_target_text_size));
            mTargetTextPaint.setColor(mResources.getColor(R.color.activity_chart_text_highlight));
            mTargetTextPaint.setTextAlign(Align.LEFT);
            mTargetTextPaint.setAntiAlias(true);
            
            mGoalPercentageTextPaint = new TextPaint();
            mGoalPercentageTextPaint.density = density;
            mGoalPercentageTextPaint.setTypeface(WellnessUtils.FONT_ROBOTO_MEDIUM);
            mGoalPercentageTextPaint.setTextSize(mResources.getDimensionPixelSize(
                    R.dimen.activity_month_chart_view_overlay_goal_text_size));
            mGoalPercentageTextPaint.setColor(mResources.getColor(R.color.activity_chart_text_highlight));
            mGoalPercentageTextPaint.setTextAlign(Align.CENTER);
            mGoalPercentageTextPaint.setAntiAlias(true);
            
            mTargetAreaHeight = mResources.getDimensionPixelSize(
                    R.dimen.activity_month_chart_view_overlay_goal_area_height);
            
            // The label width is measured once and used in drawGoalTarget to center the icon plus
            // label over the goal line.
            String target = mResources.getString(R.string.activity_month_tab_target_label);
            Rect textBounds = new Rect();
            mTargetTextPaint.getTextBounds(target, 0, target.length(), textBounds);
            mTargetTextWidth = textBounds.width();
            
            mTargetDrawable = mResources.getDrawable(R.drawable.asus_zenfit_activity_weekly_icon_target);
            // Bounds sit at the origin; drawGoalTarget positions the icon by translating the
            // canvas instead.
            mTargetDrawable.setBounds(0, 0, mTargetDrawable.getIntrinsicWidth(), mTargetDrawable.getIntrinsicHeight());
            
            // Progress bars and texts
            mProgressTextMarginStart = mResources.getDimensionPixelSize(
                    R.dimen.activity_month_chart_view_progress_text_margin_start);
            
            mGreenDrawable = mResources.getDrawable(R.drawable.asus_zenfit_activity_monthly_graph_green);
            mGrayDrawable = mResources.getDrawable(R.drawable.asus_zenfit_activity_monthly_graph_gray);
            // The bar height is twice the half-height dimension, so bars can be centered within a
            // span.
            mChartBarHeight = 2 * mResources.getDimensionPixelSize(R.dimen.activity_month_chart_bar_half_height);
        }
    }
    
    private void initData() {
        if (null != mChartViewData) {
            // Reset so widths from earlier data do not carry over; empty data leaves the column at
            // zero width.
            mDaysTextMaxWidth = 0.0f;
            final int dataSize = mChartViewData.getDataSize();
            if (0 == dataSize) {
                return;
            }
            
            String day = null;
            Rect textBounds = new Rect();
            int curTextWidth = 0;
            // Finds the widest day label as measured by its text bounds.
            for (int i = 0 ; i < dataSize ; i++) {
                day  = mChartViewData.getDay(i);
                mDaysTextPaint.getTextBounds(day, 0, day.length(), textBounds);
                curTextWidth = textBounds.width();
                if (mDaysTextMaxWidth < curTextWidth) {
                    mDaysTextMaxWidth = curTextWidth;
                }
            }
            
            // Widens the column by twice the amount the widest label exceeds the start margin.
            // With a widest label of 40 px and a margin of 10 px, the column becomes 40 + 60 = 100
            // px; a label narrower than the margin shrinks it instead.
            mDaysTextMaxWidth += (mDaysTextMaxWidth - mDaysTextMarginStart) * 2;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        // Width comes straight from the spec; height from the spec is kept only when there are no
        // rows.
        int desiredWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int desiredHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        float finalHeight = desiredHeight;
        
        if (null != mChartViewData) {
            final int numOfDays = (null != mChartViewData) ? mChartViewData.getDataSize() : 0;
            if (0 != numOfDays) {
                
                // Spans, + dividers, + space for top/bottom target area
                finalHeight = (numOfDays * mSpanHeight) + ((numOfDays + 1) * mSpanDividerStrokeWidth)
                        + (2 * mTargetAreaHeight);
            }
        }
        
        setMeasuredDimension(desiredWidth, (int) finalHeight);

        // Update mWidth and mHeight as measured
        mWidth = desiredWidth;
        mHeight = finalHeight;
        
        // Bars start right of the label column plus the margin and below the top target area;
        // mDrawHeight is the y where the bottom target area begins, used as the goal line's end.
        final float margin = mWidth * HORIZONTAL_MARGIN_RATIO;
        mDrawWidth = mWidth - mDaysTextMaxWidth - margin;
        mDrawHeight = mHeight - mTargetAreaHeight;
        mStartDrawPosX = mDaysTextMaxWidth + margin;
        mStartDrawPosY = mTargetAreaHeight;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (null == mChartViewData) {
            Log.w(TAG, "onDraw() mChartViewData == null, return it");
            return;
        }

        mCanvas = canvas;
        // This must run before the bars and the goal are drawn, because both are positioned by
        // mMappingRatio.
        initMappingRatio();
        
        drawDaysText();
        drawSpanDividerLines();

        drawProgressBars();
            
        drawGoalTarget();
    }
    
    /**
     * Reserves room for the text of the largest value plus a margin on each side, then divides
     * what is left by at least 100, so the goal line always fits. For example, with a 600 px
     * width, 60 px text and 10 px margins, 520 px remain; a maximum of 130% gives 4 px per
     * percent, and a maximum of 80% gives 5.2.
     */
    private void initMappingRatio() {
        final float maxDataProgress = mChartViewData.getDataMaxProgress();
        final String maxProgressStr = getProgressString(maxDataProgress);
        Rect textBounds = new Rect();
        mProgressTextPaint.getTextBounds(maxProgressStr, 0, maxProgressStr.length(), textBounds);
        final float maxWidth =
                mDrawWidth - (textBounds.width() + 2 * mProgressTextMarginStart);
        final float toMaxData = (float)Math.max(maxDataProgress, 100.0f);
        mMappingRatio = maxWidth / toMaxData; // pixels per percent
    }
    
    private String getProgressString(float progress) {
        // Values of 1 or more, and values below 0.1 (negatives included), are truncated to whole
        // numbers, so 57.9 gives "57 %" and 0.05 gives "0 %". Values from 0.1 up to 1 pass through
        // floorToPrecision with precision 1 and are printed with one decimal.
        if (progress >= 1 || progress < 0.1) {
            return String.format("%d %s", (int)progress , "%");
        } else {
            return String.format("%1.1f %s", WellnessUtils.floorToPrecision(progress, 1), "%");
        }
    }
    
    private void drawDaysText() {
        final int dataSize = mChartViewData.getDataSize();
        if (0 == dataSize) {
            return;
        }
        
        // Vertically centering text
        final FontMetrics fms = mDaysTextPaint.getFontMetrics();
        final float fontHeight = fms.bottom - fms.top;
        // Shifts the baseline up from a row's lower divider so the font box, from top to bottom,
        // sits centered in the span.
        final float offset = fms.descent + (mSpanHeight - fontHeight) * 0.5f;
        float drawPosY = 0.0f;
        for (int i = 0 ; i < dataSize ; i++) {
            // Uses the y of the divider below row i (row i + 1's divider position) minus the
            // centering offset.
            drawPosY = mTargetAreaHeight + mSpanDividerStrokeWidth + (i + 1) * mSpanHeightWithStorke - offset;
            
            final String day = mChartViewData.getDay(i);
            mCanvas.drawText(day, mDaysTextMarginStart, drawPosY, mDaysTextPaint);
        }
    }
    
    private void drawSpanDividerLines() {
        // One divider above each row and one more below the last row.
        final int dividerSize = mChartViewData.getDataSize() + 1;
        if (0 == dividerSize) {
            return;
        }
        
        for (int i = 0 ; i < dividerSize ; i++) {
            final float drawPosY = mTargetAreaHeight + mSpanDividerStrokeWidth + i * mSpanHeightWithStorke;
            mCanvas.drawLine(0, drawPosY, mWidth, drawPosY, mSpanDividerPaint);
        }
    }
    
    private void drawProgressBars() {
        final FontMetrics fms = mProgressTextPaint.getFontMetrics();
        final float fontHeight = fms.descent - fms.ascent;
        // Baseline distance from the bar top that centers the ascent-to-descent text box on the
        // bar's height.
        final float fontShiftY = Math.abs(fms.ascent) + 0.5f * (mChartBarHeight - fontHeight);
        // Centers the bar within its span, below the divider stroke.
        final float barMarginTop = (mSpanHeight - mChartBarHeight) * 0.5f + mSpanDividerStrokeWidth;
        final int dataSize = mChartViewData.getDataSize();
        float dataProgress = 0.0f;
        Rect bounds = null;
        String progressString = null;
        for (int i = 0 ; i < dataSize ; i++) {
            dataProgress = mChartViewData.getDataProgress(i);
            // The bar's right edge is progress times pixels per percent, so a 0% bar has zero
            // width but still gets its text.
            bounds = new Rect((int)mStartDrawPosX,
                    (int)(mStartDrawPosY + (i * mSpanHeightWithStorke) + barMarginTop),
                    (int)(mStartDrawPosX + (mMappingRatio * dataProgress)),
                    (int)(mStartDrawPosY + (i * mSpanHeightWithStorke) + mChartBarHeight + barMarginTop));
            // Values under 100% draw gray; 100% or more draws green.
            if (dataProgress < 100.0f) {
                mGrayDrawable.setBounds(bounds);
                mGrayDrawable.draw(mCanvas);
            } else {
                mGreenDrawable.setBounds(bounds);
                mGreenDrawable.draw(mCanvas);
            }
            
            // Draw percentage of progress right after the bar
            mCanvas.save();
            // Translating lets the text be drawn at the origin just after the bar's right end,
            // vertically aligned with the bar.
            mCanvas.translate(bounds.right + mProgressTextMarginStart, bounds.top + fontShiftY);
            progressString = getProgressString(dataProgress);
            mCanvas.drawText(progressString, 0.0f, 0.0f,
                    mProgressTextPaint);
            mCanvas.restore();
        }
    }
    
    private void drawGoalTarget() {
        final FontMetrics fms = mTargetTextPaint.getFontMetrics();
        final float targetFontHeight = fms.bottom - fms.top;
        Rect bounds = mTargetDrawable.getBounds();
        final int iconWidth = bounds.width();
        final float lineStartYPos = Math.max(targetFontHeight, bounds.height());
        // X of the 100% mark, the same place a bar with exactly 100% progress ends.
        final float targetDrawPosX = mStartDrawPosX + (100.0f * mMappingRatio);
        mCanvas.save();
        // Half the combined width of the icon and label; shifting left by this centers the pair on
        // the goal x.
        final float translationX = 0.5f * (mTargetTextWidth + iconWidth); // center aligned
        mCanvas.translate(targetDrawPosX - translationX, 0);
        mTargetDrawable.draw(mCanvas);
        // The label sits right of the icon, with its baseline at |ascent| so its top touches y =
        // 0.
        mCanvas.drawText(mResources.getString(R.string.activity_month_tab_target_label), iconWidth,
                (float) Math.abs(fms.ascent), mTargetTextPaint);
        // In translated coordinates, translationX is the goal x. The line starts below the taller
        // of the icon and the label and runs to the top of the bottom target area.
        mCanvas.drawLine(translationX, lineStartYPos, translationX, mDrawHeight, mGoalLinePaint);
        mCanvas.restore();
        
        // centering text
        final FontMetrics fmsGoal = mGoalPercentageTextPaint.getFontMetrics();
        final float targetPercentageFontHeight = fmsGoal.bottom - fmsGoal.top;
        // "%3.0f" renders 100 as "100"; center alignment puts the text on the goal x, and the
        // baseline is set from the bottom target area's height, the goal font height and the
        // target paint's descent.
        mCanvas.drawText(String.format("%3.0f %s", 100.0f, "%"), targetDrawPosX,
                mHeight - 0.5f * (mTargetAreaHeight - targetPercentageFontHeight) - fms.descent,
                mGoalPercentageTextPaint);
    }
}
