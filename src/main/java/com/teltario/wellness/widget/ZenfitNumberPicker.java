package com.teltario.wellness.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * The NumberPicker of the profile's height and weight dialogs, inflated from their layouts.
 */
public class ZenfitNumberPicker extends NumberPicker {

    public ZenfitNumberPicker(Context context) {
        super(context);
    }

    public ZenfitNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
