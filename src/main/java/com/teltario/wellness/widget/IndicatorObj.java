/*
 * Groups an indicator's drawable with its primary and secondary text paints.
 */
package com.teltario.wellness.widget;

import android.graphics.drawable.Drawable;
import android.text.TextPaint;

class IndicatorObj {

    Drawable mDrawable = null;
    TextPaint mPrimaryTextPaint = null;
    TextPaint mSecondaryTextPaint = null;
}
