/*
 * Shows the activity_avatar_wellness layout, with its toolbar set as the support action bar,
 * titled avatar_title and given an Up button that goes back. Before that, the window gets a
 * two-layer background whose top strip, one status bar tall, uses the status_bar color. The status
 * bar is made translucent so that this strip shows through it.
 */
package com.teltario.wellness.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.BaseActivity;

public class PrivacyActivity extends BaseActivity {
    private static final String TAG = PrivacyActivity.class.getSimpleName();

	private Context mContext = null;
	private Window mWindow = null;
	private LayerDrawable mWindowBackground = null;
	private int mStatusBarHeight = 0;
	
    ActionBar mActionBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_wellness);
        mContext = this;
        // Must be set before setStatusBar, because the background drawable uses it to size the top
        // strip.
        mStatusBarHeight = WellnessUtils.getStatusBarHeight(mContext);
        
        setStatusBar();
		setActionBar();
    }

	private void setStatusBar() {
		mWindowBackground = getWindowBackgroundDrawable(mContext);
        mWindow = getWindow();
    	if(mWindow != null){
        	mWindow.setBackgroundDrawable(mWindowBackground);
        	// The translucent flag lets the window draw under the status bar, so the colored strip
        	// becomes its visible background.
        	mWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    	}
	}

	/** Activity background with a status-bar-colored strip across the top. **/
	private LayerDrawable getWindowBackgroundDrawable(Context context) {
		android.graphics.drawable.LayerDrawable layerDrawable = null;
		if (context != null) {
			DisplayMetrics realMetrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(realMetrics);
			
			Drawable[] array = new Drawable[2];
			android.content.res.Resources res = context.getResources();
			
			if (res != null) {
				// Layer 0 fills the whole window with the activity background, and layer 1 is
				// drawn on top of it.
				array[0] = new ColorDrawable(res.getColor(R.color.activity_background));
				array[1] = new ColorDrawable(res.getColor(R.color.status_bar));
				
				layerDrawable = new android.graphics.drawable.LayerDrawable(
						array);
				// Insetting the second layer from the bottom by screen height minus status bar
				// height leaves only a strip at the top. For example, a heightPixels of 1920 and a
				// 63 px status bar give an inset of 1857, so the strip is 63 px tall.
				layerDrawable.setLayerInset(1, 0, 0, 0, realMetrics.heightPixels - mStatusBarHeight);
			}
		}
		// This is null when the context or its resources are null, and setStatusBar then passes
		// null to setBackgroundDrawable.
		return layerDrawable;
	}
	
    private void setActionBar() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        mActionBar = getSupportActionBar();
        // getSupportActionBar can return null; the Up button and title are then skipped and only
        // an error is logged.
        if (mActionBar == null) {
            Log.e(TAG, "setActionBar(), actionBar is null");
        } else {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.avatar_title);
        }
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Up/Home behaves like Back, and every item still falls through to the base class.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
            	onBackPressed();
                break;

            default:
                break;
        }
		return super.onOptionsItemSelected(item);
	}
}
