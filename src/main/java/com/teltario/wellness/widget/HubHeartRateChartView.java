/*
 * Draws heart-rate samples as a stroked line chart with a highlighted normal band. setData copies
 * the samples, removes null entries and sorts them by measure time. onSizeChanged builds the
 * vertical gradient shader that colors the stroke. onDraw spaces the points evenly across the
 * padded width and maps each beat from 40–200 onto the padded height. It then draws the highlight
 * drawable over the 60–100 band, on top of the line. Changing the stroke width also rebuilds the
 * corner effect so that rounding keeps pace with the width.
 */
package com.teltario.wellness.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.wellness.R;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HubHeartRateChartView extends View {

    /**
     * The lower and upper limits map to the bottom and top of the content area. Only the upper
     * limit is clamped in calculateRelativeHeight.
     */
    private static final float LIMIT_UPPER = 200;
    private static final float LIMIT_LOWER = 40;
    /**
     * Bounds of the band covered by the highlight drawable.
     */
    private static final float REGULAR_UPPER = 100;
    private static final float REGULAR_LOWER = 60;
    /**
     * The gradient runs from the end color at the top to the start color at the bottom.
     */
    private static final int COLOR_TOP = WellnessUtils.COLOR_DEFAULT_GRADIENT_END;
    private static final int COLOR_BOTTOM = WellnessUtils.COLOR_DEFAULT_GRADIENT_START;

    private Drawable mDrawableNormalBound = null;

    private Paint mPaint = null;
    private Path mLinePath = new Path();
    private LinearGradient mGradient = null;
    private PathEffect mPathEffect = null;
    /**
     * In pixels; half of it is used both as the corner radius and as the horizontal inset of the
     * end points.
     */
    private float mStrokeWidth = 10;

    private ArrayList<HeartRateInfo> mData = null;

    public HubHeartRateChartView(Context context) {
        this(context, null);
    }

    public HubHeartRateChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HubHeartRateChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        mDrawableNormalBound = getResources().getDrawable(R.drawable.asus_zenfit_healthhub_heartrate_chart_hl);

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.RED);

        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // The gradient is still null during construction, so in practice onSizeChanged attaches
        // the shader.
        if (mGradient != null)
            mPaint.setShader(mGradient);

        mPathEffect = new CornerPathEffect(mStrokeWidth / 2);
        mPaint.setPathEffect(mPathEffect);
    }

    /**
     * The data must be non-null, because copying a null list throws. A list that is empty after
     * removing nulls is stored as null, and then onDraw draws nothing. No redraw is requested
     * here.
     */
    public void setData(ArrayList<HeartRateInfo> data) {
        mData = new ArrayList<>(data);
        mData.removeAll(Collections.singleton(null));

        if (mData.size() > 0) {
            // Sorts in ascending time order so x positions follow time. Long.compare avoids the
            // overflow that subtracting two longs could cause.
            Collections.sort(mData, new Comparator<HeartRateInfo>() {
                @Override
                public int compare(HeartRateInfo lhs, HeartRateInfo rhs) {
                    long valueL = lhs.getMeasureTime();
                    long valueR = rhs.getMeasureTime();
                    return Long.compare(valueL, valueR);
                }
            });
        } else
            mData = null;
    }

    /**
     * Converts dp to pixels with the view's display metrics, then applies the result as a pixel
     * width.
     */
    public void setStrokeWidthDP(float DP) {
        setStrokeWidthPx(WellnessUtils.convertDpToPx(getResources().getDisplayMetrics(), DP));
    }

    public void setStrokeWidthPx(float px) {
        mStrokeWidth = px;
        if (mPaint != null) {
            mPaint.setStrokeWidth(mStrokeWidth);
            mPathEffect = new CornerPathEffect(mStrokeWidth / 2);
            mPaint.setPathEffect(mPathEffect);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The gradient is vertical, so only a height change or the first layout requires a new
        // one. It spans from the top padding to the height minus the bottom padding.
        if (h != oldh || mGradient == null) {
            mGradient = new LinearGradient(0, getPaddingTop(), 0, h - getPaddingBottom(), COLOR_TOP, COLOR_BOTTOM, Shader.TileMode.CLAMP);
            if (mPaint != null)
                mPaint.setShader(mGradient);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mData == null || mData.size() == 0)
            return;

        // Content width and height inside the padding.
        float w = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        float h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        float intervalW;
        // With n samples the spacing is w/(n-1), so the first and last points reach both edges.
        // For example, w = 600 with 4 samples gives 200 px spacing and x offsets of 0, 200, 400
        // and 600. A single sample gets spacing 0 and is drawn at dxMin.
        if (mData.size() > 1)
            intervalW = w / (mData.size() - 1);
        /**
         *  Even data.size() == 1, don't show error message.
         */
        else
            intervalW = 0;

        mLinePath.reset();

        float dx;
        float dy;
        // The end points are pulled in by half the stroke width so the round caps stay inside the
        // padding.
        float dxMin = getPaddingStart() + mStrokeWidth / 2;
        float dxMax = getMeasuredWidth() - getPaddingEnd() - mStrokeWidth / 2;

        for (int i = 0; i < mData.size(); i++) {
            dx = i * intervalW + getPaddingStart();
            if (dx < dxMin)
                dx = dxMin;
            else if (dx > dxMax)
                dx = dxMax;
            dy = calculateRelativeHeight(h, mData.get(i).getBeat());

            if (i == 0) {
                mLinePath.moveTo(dx, dy);
            } else {
                mLinePath.lineTo(dx, dy);
            }
        }

        if (mPaint != null) {
            canvas.save();
            canvas.drawPath(mLinePath, mPaint);
            canvas.restore();
        }

        // Spans the full content width, from the y of 100 beats down to the y of 60 beats. It is
        // drawn after the line, so it sits on top of it.
        if (mDrawableNormalBound != null) {
            mDrawableNormalBound.setBounds(getPaddingLeft(), (int) calculateRelativeHeight(h, REGULAR_UPPER),
                    getMeasuredWidth() - getPaddingRight(), (int) calculateRelativeHeight(h, REGULAR_LOWER));

            mDrawableNormalBound.draw(canvas);
        }
    }

    /**
     * Linear map from a value to a y coordinate: 40 gives the bottom of the content area and 200
     * gives the top padding. For example, with totalH = 320 and a value of 120, (120-40)*320/160 =
     * 160, so y = top padding + 160. Values above 200 are treated as 200.
     */
    private float calculateRelativeHeight(float totalH, float h) {
        float f = h > LIMIT_UPPER ? LIMIT_UPPER : h;
        return getPaddingTop() + totalH - (f - LIMIT_LOWER) * totalH / (LIMIT_UPPER - LIMIT_LOWER);
    }
}
