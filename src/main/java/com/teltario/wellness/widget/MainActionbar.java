/*
 * Wraps a framework ActionBar and replaces its title with a custom layout that holds a title
 * TextView and a DeviceSpinner. The constructor configures the bar and inflates that layout. If
 * the bar, context or found views are null, the matching setters do nothing. Each time the spinner
 * is laid out, its drop-down offset is reset to the spinner's height. The remaining methods pass
 * text, color, size, visibility, adapter, listener and selection through to those views.
 */
package com.teltario.wellness.widget;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.wellness.R;

public class MainActionbar {

    private ActionBar mActionbar = null;
    private TextView mPrimaryText = null;
    /**
     * Set only if the layout's element with this id exists; it must be a DeviceSpinner, or the
     * cast throws.
     */
    private DeviceSpinner mSpinner = null;

    public MainActionbar(Context context, ActionBar actionbar) {
        mActionbar = actionbar;
        init(context);
    }

    /**
     * Hides the home, title and logo displays so that only the custom view shows. The home button
     * stays enabled, and the back indicator is set so that it appears if
     * setDisplayHomeAsUpEnabled(true) is called later.
     */
    private void init(Context context) {
        if(mActionbar != null) {
            mActionbar.setDisplayHomeAsUpEnabled(false);
            mActionbar.setHomeButtonEnabled(true);
            mActionbar.setDisplayShowHomeEnabled(false);
            mActionbar.setDisplayShowTitleEnabled(false);
            mActionbar.setDisplayUseLogoEnabled(false);
            mActionbar.setDisplayShowCustomEnabled(true);
            mActionbar.setHomeAsUpIndicator(R.drawable.asusres_ic_ab_back_holo);

            if(context != null) {
                View rootView = View.inflate(context, R.layout.main_actionbar, null);
                if (rootView != null) {
                    mPrimaryText = (TextView) rootView.findViewById(R.id.title);
                    mSpinner = (DeviceSpinner) rootView.findViewById(R.id.spinner);
                    if(mSpinner!=null){
                        // bottom - top is the spinner's current height. Recomputing it on every
                        // layout keeps the drop-down offset correct when the spinner is resized.
                        // The offset is applied only from Lollipop on.
                        mSpinner.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                            @Override
                            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                if(v!=null && (v instanceof Spinner)){
                                    // Open the drop-down just below the spinner
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        Spinner s = (Spinner) v;
                                        s.setDropDownVerticalOffset(bottom - top);
                                    }
                                }
                            }
                        });
                    }
                    // Installed only when inflation produced a view; without a context, the bar
                    // keeps its flags but has no custom view.
                    mActionbar.setCustomView(rootView);
                }
            }

        }
    }

    public void setBackgroundDrawable(@NonNull Drawable drawable) {
        if(mActionbar != null)
            mActionbar.setBackgroundDrawable(drawable);
    }

    public void setSpinnerEnable(boolean isEnable){
        if(mSpinner!=null){
            mSpinner.setEnabled(isEnable);
        }
    }

    public void setPrimaryText(String text){
        if(mPrimaryText!=null)
            mPrimaryText.setText(text);
    }

    public void setPrimaryText(int resId){
        if(mPrimaryText!=null)
            mPrimaryText.setText(resId);
    }

    public void setPrimaryTextColor(int color){
        if(mPrimaryText!=null)
            mPrimaryText.setTextColor(color);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden spinner takes no space in the bar.
     */
    public void setSpinnerVisibility(boolean show){
        if(mSpinner!=null)
            mSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setSpinnerAdapter(BaseAdapter adapter){
        if(mSpinner!=null){
            mSpinner.setAdapter(adapter);
        }
    }

    public void setOnSpinnerSelectedListener(AdapterView.OnItemSelectedListener listener) {
        if(mSpinner!=null){
            mSpinner.setOnItemSelectedListener(listener);
        }
    }

    public void setSpinnerSelection(int index){
        if(mSpinner!=null){
            mSpinner.setSelection(index);
        }
    }

    /**
     * Invokes the spinner's detach callback directly; the spinner stays in the action bar layout.
     */
    public void dismissSpinner(){
        if(mSpinner!=null){
            mSpinner.onDetachedFromWindow();
        }
    }

    public void setDisplayHomeAsUpEnabled(boolean b) {
        if (mActionbar != null)
            mActionbar.setDisplayHomeAsUpEnabled(b);
    }

    /**
     * The size is in raw pixels, not sp.
     */
    public void setPrimaryTextSize(float textSize) {
        if(mPrimaryText != null)
            mPrimaryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}
