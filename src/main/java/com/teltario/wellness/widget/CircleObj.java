/*
 * Groups a circle's drawing state: background and foreground paints, plus start and end indicator
 * drawables.
 */
package com.teltario.wellness.widget;

import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;

class CircleObj {
    Paint mBgPaint = null;
    Paint mFgPaint = null;
    Drawable mIndicatorStart = null;
    Drawable mIndicatorEnd = null;

    private SweepGradient mGradient;
}
