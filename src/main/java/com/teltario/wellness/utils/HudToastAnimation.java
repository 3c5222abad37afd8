package com.teltario.wellness.utils;

import android.app.Activity;
import android.widget.Toast;

import com.teltario.wellness.R;

/**
 * Run a moment after the store page opens: a heads-up toast that asks the user to rate the app
 * there. Nothing shows once the activity is finishing.
 */
public class HudToastAnimation implements Runnable {
    private final Activity mActivity;

    public HudToastAnimation(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void run() {
        if (mActivity != null && !mActivity.isFinishing()) {
            Toast.makeText(mActivity, R.string.settings_hud_rate_hint, Toast.LENGTH_LONG).show();
        }
    }
}
