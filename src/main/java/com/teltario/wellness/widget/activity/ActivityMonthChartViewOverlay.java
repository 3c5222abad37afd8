/*
 * Draws a fixed overlay above the month activity chart: a "100 %" label centred on the target X
 * near the bottom, a target icon with its label and a dashed vertical line, and a shadow band that
 * disappears once the chart is scrolled to the goal line. Paints, the icon and the shadow gradient
 * are built once in init, while positions are read from the ActivityMonthChartViewData given to
 * setChartViewData on every onDraw. Nothing is drawn until that data is set, and new positions
 * show only on the next draw.
 */
package com.teltario.wellness.widget.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.WellnessUtils;

public class ActivityMonthChartViewOverlay extends View {

    private static final String TAG = ActivityMonthChartViewOverlay.class.getSimpleName();

    private Resources mResources = null;
    /**
     * Set at the start of each onDraw; the draw helpers use it and are only valid inside that
     * call.
     */
    private Canvas mCanvas = null;
    private float mWidth = 0f;
    private float mHeight = 0f;
    /**
     * Measured once in init from the target label, used to centre icon plus label on the target X.
     */
    private float mTargetTextWidth = 0f;
    /**
     * Height of the bottom band holding the goal value; also sets the target line's extent and the
     * shadow's height.
     */
    private float mGoalAreaHeight = 0f;
    private TextPaint mGoalTextPaint = null;
    private TextPaint mTargetTextPaint = null;
    private Drawable mTargetDrawable = null;
    private Paint mGoalLinePaint = null;
    private GradientDrawable mShadowDrawable = null;

    private ActivityMonthChartViewData mChartViewData = null;

    public ActivityMonthChartViewOverlay(Context context) {
        super(context);
        init(null, 0);
    }

    public ActivityMonthChartViewOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ActivityMonthChartViewOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public void setChartViewData(ActivityMonthChartViewData chartViewData) {
        mChartViewData = chartViewData;
        initData();
    }

    private void init(AttributeSet attrs, int defStyle) {
        mResources = getResources();

        float density = mResources.getDisplayMetrics().density;
        mTargetTextPaint = new TextPaint();
        mTargetTextPaint.density = density;
        mTargetTextPaint.setTypeface(WellnessUtils.FONT_ROBOTO_NORMAL);
        mTargetTextPaint.setTextSize(mResources.getDimensionPixelSize(R.dimen.activity_month_chart_view_overlay_target_text_size));
        mTargetTextPaint.setColor(Color.parseColor("#1fbcb0"));
        mTargetTextPaint.setTextAlign(Paint.Align.LEFT);
        mTargetTextPaint.setAntiAlias(true);
        mGoalTextPaint = new TextPaint();
        mGoalTextPaint.density = density;
        mGoalTextPaint.setTypeface(WellnessUtils.FONT_ROBOTO_MEDIUM);
        mGoalTextPaint.setTextSize(mResources.getDimensionPixelSize(R.dimen.activity_month_chart_view_overlay_goal_text_size));
        mGoalTextPaint.setColor(Color.parseColor("#1fbcb0"));
        mGoalTextPaint.setTextAlign(Paint.Align.CENTER);
        mGoalTextPaint.setAntiAlias(true);
        mGoalLinePaint = new Paint();
        mGoalLinePaint.setStrokeWidth(mResources.getDimensionPixelSize(R.dimen.activity_month_chart_view_overlay_goal_stroke_width));
        mGoalLinePaint.setColor(Color.parseColor("#1fbcb0"));
        mGoalLinePaint.setStyle(Paint.Style.STROKE);
        mGoalLinePaint.setAntiAlias(true);
        // Dashes of 8 px drawn and 4 px skipped, starting 1 px into the pattern.
        mGoalLinePaint.setPathEffect(new DashPathEffect(new float[]{8.0f, 4.0f}, 1.0f));
        mGoalAreaHeight = mResources.getDimensionPixelSize(R.dimen.activity_month_chart_view_overlay_goal_area_height);

        String target = mResources.getString(R.string.activity_month_tab_target_label);
        Rect textBounds = new Rect();
        // getTextBounds gives the label's tight pixel width, which drawGoalTarget relies on for
        // centring.
        mTargetTextPaint.getTextBounds(target, 0, target.length(), textBounds);
        mTargetTextWidth = textBounds.width();

        mTargetDrawable =
                mResources.getDrawable(R.drawable.asus_zenfit_activity_weekly_icon_target);
        // Bounds are fixed at intrinsic size because drawGoalTarget positions the icon by
        // translating the canvas.
        mTargetDrawable.setBounds(0, 0,
                mTargetDrawable.getIntrinsicWidth(), mTargetDrawable.getIntrinsicHeight());

        mShadowDrawable = new GradientDrawable();
        mShadowDrawable.setColors(new int[]{Color.parseColor("#34000000"), Color.parseColor("#00000000")});
        // BOTTOM_TOP puts the first colour at the bottom edge and fades to the second toward the
        // top.
        mShadowDrawable.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);
    }

    private void initData() {
        if (mChartViewData == null) {
            return;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size offered by the parent; mWidth and mHeight are reused by the drawing
        // helpers.
        final int defaultWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int defaultHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        mWidth = defaultWidth;
        mHeight = defaultHeight;

        setMeasuredDimension((int) mWidth, (int) mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Call order sets layering: goal text first, then the target marker, then the shadow on
        // top.
        if (mChartViewData != null) {
            mCanvas = canvas;
            drawGoalValues();
            drawGoalTarget();
            if (!mChartViewData.isReachedBottom()) {
                drawShadow();
            }
        }
    }

    private void drawGoalTarget() {
        Paint.FontMetrics fontMetrics = mTargetTextPaint.getFontMetrics();
        final float fontHeight = fontMetrics.bottom - fontMetrics.top;

        final Rect bounds = mTargetDrawable.getBounds();
        final int targetIconWidth = bounds.width();
        // The dashed line starts below the taller of the label text and the icon and ends at
        // mGoalAreaHeight.
        final float lineStartYPos = Math.max(fontHeight, bounds.height());
        final float lineHeight = mGoalAreaHeight - lineStartYPos;

        mCanvas.save();

        // Shifting left by half the combined icon-plus-label width centres the group on the target
        // X; after the translate, x = shiftX is the target X itself, so the line runs through it.
        float shiftX = (mTargetTextWidth + targetIconWidth) * 0.5f;
        mCanvas.translate(mChartViewData.getTargetPosX() - shiftX, 0f);
        mTargetDrawable.draw(mCanvas);

        // Text sits right of the icon with its baseline at |ascent|, putting its top at y = 0.
        mCanvas.drawText(mResources.getString(R.string.activity_month_tab_target_label),
                targetIconWidth, Math.abs(fontMetrics.ascent),
                mTargetTextPaint);

        mCanvas.drawLine(shiftX, lineStartYPos,
                shiftX, lineStartYPos + lineHeight,
                mGoalLinePaint);

        mCanvas.restore();
    }

    private void drawGoalValues() {
        Paint.FontMetrics fontMetrics = mGoalTextPaint.getFontMetrics();
        final float goalFontHeight = fontMetrics.bottom - fontMetrics.top;

        // Baseline is half of (band height minus font height) above the bottom, minus descent,
        // which centres the text vertically in the bottom band; "%3.0f %s" with 100 gives "100 %".
        mCanvas.drawText(String.format("%3.0f %s", ActivityMonthChartViewData.TARGET_PROGRESS, "%"),
                mChartViewData.getTargetPosX(), mHeight - (mGoalAreaHeight - goalFontHeight) * 0.5f - fontMetrics.descent, mGoalTextPaint);
    }

    private void drawShadow() {
        // A band one goal-area height tall directly above the bottom goal band: with mHeight 800
        // and mGoalAreaHeight 60 it spans y 680 to 740.
        mShadowDrawable.setBounds(0, (int)(mHeight - mGoalAreaHeight * 2), (int)mWidth, (int)(mHeight - mGoalAreaHeight));
        mShadowDrawable.draw(mCanvas);
    }
}
