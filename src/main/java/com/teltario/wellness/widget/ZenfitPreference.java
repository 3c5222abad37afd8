package com.teltario.wellness.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A settings row whose text (the current value, e.g. the units or the start of the week) shows
 * under its title.
 */
public class ZenfitPreference extends Preference {

    public ZenfitPreference(Context context) {
        super(context);
    }

    public ZenfitPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text) {
        setSummary(text);
    }

    public void setText(int resId) {
        setSummary(resId);
    }
}
