/*
 * Draws a three-bar signal indicator whose bars rise in height from left to right. As many bars as
 * the current level are drawn solid and the rest at low alpha. onMeasure derives the bar
 * rectangles from the measured size and a margin dimension, and setLevelByAccuracy maps an
 * accuracy value to a level from 0 to 3 and requests a redraw. onDraw picks the colour from the
 * tracking type. setLevel and setTrackingType only store values, so a change made through them
 * shows only after some later invalidate.
 */
package com.teltario.wellness.workout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.wellness.R;

public class WorkoutGpsAccuracyView extends View {

    private static final String TAG = WorkoutGpsAccuracyView.class.getSimpleName();

    /**
     * Tracking types select the bar colour in onDraw: the countdown type uses grey, and any other
     * value, including the recording type, uses white.
     */
    public static final int TYPE_TRACKING_COUNTDOWN = 1;
    public static final int TYPE_TRACKING_RECORDING = 2;

    private static final String COLOR_GPS_SIGNAL_COUNTDOWN = "#61656c";
    private static final String COLOR_GPS_SIGNAL_RECORDING = "#ffffff";

    private int viewHeight, viewWidth;
    private int rectHeightUnit, rectWidth;
    private int GpsLevel;
    /**
     * Horizontal gap in pixels between neighbouring bars, read once from a dimension resource.
     */
    private int mGpsSignalMarginInPixel;
    private int mTrackingType = TYPE_TRACKING_COUNTDOWN;
    private Rect shortBarRect;
    private Rect mediumBarRect;
    private Rect tallBarRect;


    public WorkoutGpsAccuracyView(Context context) {
        this(context, null);
    }

    public WorkoutGpsAccuracyView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mGpsSignalMarginInPixel = context.getResources().getDimensionPixelSize(R.dimen.workout_gps_accuracy_view_signal_margin);
        shortBarRect = new Rect();
        mediumBarRect = new Rect();
        tallBarRect = new Rect();
        GpsLevel = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Two gaps are removed before splitting the width into three bars; e.g. width 100 and
        // margin 5 give (100 - 10) / 3 = 30, so the bars span 0–30, 35–65 and 70–100, with the
        // tall bar's right edge set to viewWidth to absorb rounding.
        rectWidth = Math.round(((float) viewWidth  - mGpsSignalMarginInPixel * 2) / 3.0f);

        // All bars share the bottom edge and differ only in top; e.g. height 90 gives unit 30, so
        // the short bar starts at 60, the medium at 30 and the tall at 0.
        rectHeightUnit = Math.round((float) viewHeight / 3.0f);

        shortBarRect.set(0, rectHeightUnit * 2, rectWidth, viewHeight);
        mediumBarRect.set(rectWidth + mGpsSignalMarginInPixel, rectHeightUnit, rectWidth * 2 + mGpsSignalMarginInPixel, viewHeight);
        tallBarRect.set(rectWidth * 2 + mGpsSignalMarginInPixel *2, 0,  viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both paints share one colour and differ only in alpha, which is set below.
        Paint paint = new Paint();
        Paint paint_half = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint_half.setStyle(Paint.Style.FILL_AND_STROKE);

        if (mTrackingType == TYPE_TRACKING_COUNTDOWN) {
            paint.setColor(Color.parseColor(COLOR_GPS_SIGNAL_COUNTDOWN));
            paint_half.setColor(Color.parseColor(COLOR_GPS_SIGNAL_COUNTDOWN));
        } else {
            paint.setColor(Color.parseColor(COLOR_GPS_SIGNAL_RECORDING));
            paint_half.setColor(Color.parseColor(COLOR_GPS_SIGNAL_RECORDING));
        }

        // Alpha 50 out of 255 dims the unfilled bars while keeping their outline of the full scale
        // visible.
        paint_half.setAlpha(50);

        // Levels outside 1–3, including 0 and negative values, fall to the default branch and draw
        // all three bars dimmed.
        switch (GpsLevel) {
            case 1:
                canvas.drawRect(shortBarRect, paint);
                canvas.drawRect(mediumBarRect, paint_half);
                canvas.drawRect(tallBarRect, paint_half);
                break;
            case 2:
                canvas.drawRect(shortBarRect, paint);
                canvas.drawRect(mediumBarRect, paint);
                canvas.drawRect(tallBarRect, paint_half);
                break;
            case 3:
                canvas.drawRect(shortBarRect, paint);
                canvas.drawRect(mediumBarRect, paint);
                canvas.drawRect(tallBarRect, paint);
                break;
            default:
                canvas.drawRect(shortBarRect, paint_half);
                canvas.drawRect(mediumBarRect, paint_half);
                canvas.drawRect(tallBarRect, paint_half);
                break;
        }
    }

    /**
     * Stored for the next onDraw; no redraw is requested here.
     */
    public void setTrackingType(int type) {
        mTrackingType = type;
    }
    /**
     * Set displayed GPS level.
     * Level 0 : No signal.
     * Level 1 : Bad signal.
     * Level 2 : Medium signal.
     * Level 3 : Best signal.
     */
    public void setLevel(int level) {
        GpsLevel = level;
    }

    public void setLevelByAccuracy(float accuracy) {
        // Smaller accuracy values give more bars: 30 gives level 1, 24 gives level 2 (the first
        // range excludes 24), 12 gives level 3, and values above 36, zero, negative or NaN fail
        // every test and give level 0.
        if (accuracy > 24.0f && accuracy <= 36.0f) {
            setLevel(1);
        } else if (accuracy > 12.0f && accuracy <= 24.0f) {
            setLevel(2);
        } else if (accuracy <= 12.0f && accuracy > 0.0f) {
            setLevel(3);
        } else {
            setLevel(0);
        }
        // Only this setter forces a redraw.
        invalidate();
    }

}
