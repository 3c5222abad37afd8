package com.teltario.wellness.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The action bar's device spinner. Its detach hook is public so that MainActionbar can close an
 * open drop-down without removing the view.
 */
public class DeviceSpinner extends Spinner {

    public DeviceSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
