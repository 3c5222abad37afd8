/*
 * Sets up the window colors and a configurable action bar for activities built on it. During
 * onCreate it reads the action bar height from the theme, then colors the status bar and window
 * background. Below Lollipop it makes the status bar translucent over a two-layer window
 * background whose top strip has the status-bar color; from Lollipop on it sets the status-bar
 * color directly. Subclasses call setActionBar to enable the up button, set a title and option
 * menu, and optionally swap the title for a dropdown spinner. The stored menu resource is read
 * later in onCreateOptionsMenu, and spinner selections fall back to this activity's logging
 * listener.
 */
package com.teltario.wellness.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener{
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Set to this in onCreate; the Lollipop branch of setStatusBarThemeColor reads resources
     * through it instead of its parameter.
     */
    private Context mContext = null;
    private Window mWindow = null;
    private Drawable mWindowBackground = null;
    /**
     * Filled only below Lollipop, and it must be set before getWindowBackgroundDrawable runs
     * because it sizes the status-bar layer.
     */
    private int mStatusBarHeight = 0;
    private ActionBar mActionBar = null;
    /**
     * Zero means no option menu is inflated; setActionBar stores the real resource id here.
     */
    private int mOptionMenuResID = 0;
    /**
     * In pixels; used as the spinner's drop-down vertical offset.
     */
    private int mActionBarHeight;

    ArrayList<String> mDropDownMenuList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mContext = this;
        TypedValue tv=new TypedValue();

        // Resolves the theme's action bar size and converts the dimension to pixels with the
        // current display metrics; if the attribute is not found, a fixed 160 pixels is used.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            mActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        else
            mActionBarHeight = 160;

        // Runs after mContext is assigned, because the Lollipop branch reads resources through
        // mContext.
        setStatusBarThemeColor(mContext);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void setStatusBarThemeColor(Context context){
        if(context==null){
            Log.w(TAG, "setStatusBarThemeColor(), context is null");
        }else{
            mWindow = getWindow();
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                // Read before building the background, since the layer inset depends on this
                // height.
                mStatusBarHeight = WellnessUtils.getStatusBarHeight(context);
                mWindowBackground = getWindowBackgroundDrawable(context);
                if(mWindowBackground==null){
                    Log.w(TAG, "setStatusBarThemeColor(), mWindowBackground is null");
                }else{
                    if(mWindow!=null){
                        mWindow.setBackgroundDrawable(mWindowBackground);
                        // A translucent status bar lets the window background show behind it, so
                        // the colored top strip of the layered drawable appears as the status-bar
                        // color.
                        mWindow.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    }
                }
            }else{
                Resources res = mContext.getResources();
                if(mWindow!=null && res!=null){
                    // The window must draw system bar backgrounds for setStatusBarColor to take
                    // effect.
                    mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    mWindow.setStatusBarColor(res.getColor(R.color.status_bar));
                    mWindowBackground = new ColorDrawable(
                            mContext.getResources().getColor(R.color.activity_background));
                    mWindow.setBackgroundDrawable(mWindowBackground);
                }
            }
        }
    }

    /**
     * Always returns true so the menu is displayed. It inflates whichever resource id setActionBar
     * stored before the framework called this, and inflates nothing while the id is zero.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        if(mOptionMenuResID!=0){
            Log.d(TAG, "inflate option menu");
            this.getMenuInflater().inflate(mOptionMenuResID, menu);
        }

        return true;
    }

    /**
     * Builds the pre-Lollipop window background: the activity color fills the whole window, and
     * the status-bar color layer is inset from the bottom by the screen height minus the
     * status-bar height. For example, with a height of 1920 and a status bar of 72, the bottom
     * inset is 1848, which leaves a 72-pixel strip at the top. Returns null if the context or its
     * resources are null.
     */
    private LayerDrawable getWindowBackgroundDrawable(Context context){
        LayerDrawable layerDrawable = null;

        if(context!=null){
            DisplayMetrics realMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

            windowManager.getDefaultDisplay().getMetrics(realMetrics);

            Drawable[] layers = new Drawable[2];
            Resources res = context.getResources();
            if(res!=null){
                layers[0] = new ColorDrawable(res.getColor(R.color.activity_background));
                layers[1] = new ColorDrawable(res.getColor(R.color.status_bar));
                layerDrawable = new LayerDrawable(layers);
                layerDrawable.setLayerInset(1, 0, 0, 0, realMetrics.heightPixels - mStatusBarHeight);
            }
        }

        return layerDrawable;
    }

    /**
     * Default listener used when setActionBar gets no listener; it only logs the position.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
        Log.d(TAG, "onItemSelected: " + position + " was pressed");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent){
        Log.d(TAG, "onNothingSelected");
    }

    /**
     * Does nothing but log an error if there is no support action bar. Otherwise it stores the
     * list and menu id even when the list is empty, but builds the spinner only for a non-empty
     * list.
     */
    public void setActionBar(int nTitleResID, int nOptionMenuResID, ArrayList listDropDownMenu, AdapterView.OnItemSelectedListener onItemSelectedListener){
        mActionBar = getSupportActionBar();
        if(mActionBar==null){
            Log.e(TAG, "setActionBar(), actionBar is null");
        }else{
            mDropDownMenuList = listDropDownMenu;
            mOptionMenuResID = nOptionMenuResID;

            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(nTitleResID);

            if(mDropDownMenuList!=null && mDropDownMenuList.size()>0){
                AdapterView.OnItemSelectedListener newItemSelectedListener;
                if(onItemSelectedListener != null) {
                    newItemSelectedListener = onItemSelectedListener;
                }
                else {
                    newItemSelectedListener = this;
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        R.layout.dropdown_menu_item,
                        R.id.dropdown_menu_item1,
                        mDropDownMenuList);

                // Uses the action-bar dropdown style, and is offset by the action bar height so
                // the list opens below the bar.
                Spinner mySpinner = new Spinner(this, null, android.R.attr.actionDropDownStyle);
                mySpinner.setDropDownVerticalOffset(mActionBarHeight);
                mySpinner.setOnItemSelectedListener(newItemSelectedListener);
                mySpinner.setAdapter(adapter);

                mActionBar.setDisplayShowCustomEnabled(true);
                mActionBar.setCustomView(mySpinner);
                // The title set above stays on the bar but is hidden, because the spinner takes
                // its place.
                mActionBar.setDisplayShowTitleEnabled(false);

            }
        }
    }


}
