/*
 * Hosts an activity's content inside a single ScrollView that fills the viewport. onCreate
 * installs the ScrollView as the real content view, each setContentView overload adds the given
 * view into it, and addContentView is refused. The ScrollView's top padding reserves room for the
 * action bar and, on KitKat and lower, for the translucent status bar. On those versions a colored
 * view is laid over the decor to tint the status bar, and a layout listener sizes the ScrollView
 * to the visible frame. A non-cancelable progress dialog is created in onCreate and dismissed in
 * onDestroy.
 */
package com.teltario.wellness.widget;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.teltario.wellness.R;
import com.teltario.wellness.utils.WellnessUtils;

public class ScrollActivity extends AppCompatActivity {

    private ScrollView mScrollView = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Evaluated once when the class loads; true for API 19 and lower.
     */
    private static final boolean msIsSdkKKLower = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT);

    @Override
    public void setContentView(int layoutResID) {
        // Inflating against a throwaway ScrollView parent without attaching gives the root view
        // layout params built from its XML attributes, in a form a ScrollView accepts.
        final View decor = LayoutInflater.from(this).inflate(layoutResID, new ScrollView(this), false);
        setContentView(decor, decor.getLayoutParams());
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, null);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // onCreate and setContentView each create the ScrollView only if it is absent, so both
        // share one instance.
        if (mScrollView == null) {
            mScrollView = createScrollView();
        }

        if (view != null) {
            if (params != null)
                view.setLayoutParams(params);

            // A ScrollView accepts only one direct child, so calling setContentView a second time
            // throws.
            mScrollView.addView(view);

            // Every new content view resets the padding to the non-overlay value, which undoes an
            // earlier setActionBarOverlay(true).
            setActionBarOverlay(false);
        }
    }

    /**
     * Builds the top padding from its parts. For example, with a status bar of 48 and an action
     * bar of 112: KitKat or lower gives 160 without overlay and 48 with it, and newer versions
     * give 112 and 0.
     */
    public void setActionBarOverlay(boolean isOverlay) {
        if (mScrollView != null) {
            int editPadding = 0;
            if (msIsSdkKKLower)
                editPadding = WellnessUtils.getStatusBarHeight(this);
            editPadding += (!isOverlay) ? WellnessUtils.getActionbarHeight(ScrollActivity.this) : 0;
            mScrollView.setPadding(0, editPadding, 0, 0);
        }
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // Always throws; content must go through setContentView.
        throw new UnsupportedOperationException(
                "ScrollActivity not support addContentView()");
    }

    private ScrollView createScrollView() {
        ScrollView retScrollview = new ScrollView(this);
        ViewGroup.LayoutParams scrollparams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        retScrollview.setLayoutParams(scrollparams);
        // Stretches short content to the full height of the ScrollView.
        retScrollview.setFillViewport(true);
        return retScrollview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mScrollView == null) {
            mScrollView = createScrollView();
        }

        // Calls the superclass directly, because this class's override would try to add the
        // ScrollView into itself.
        super.setContentView(mScrollView);

        setBackgroundColor(getResources().getColor(R.color.colorLight));
        setStatusBarColor(getResources().getColor(R.color.status_bar));

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        setActionBarOverlay(false);

        if (msIsSdkKKLower) {

            // Sets the ScrollView height to the bottom of the visible window frame, so it shrinks
            // when part of the window is covered. It writes new params only when the height
            // differs, which avoids triggering another layout pass on every callback.
            ViewTreeObserver.OnGlobalLayoutListener mainGlobalListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    mScrollView.getWindowVisibleDisplayFrame(r);
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mScrollView.getLayoutParams();
                    if (params.height != r.bottom) {
                        params.height = r.bottom;
                        mScrollView.setLayoutParams(params);
                    }
                }
            };

            ViewTreeObserver mainVTO = mScrollView.getViewTreeObserver();
            mainVTO.addOnGlobalLayoutListener(mainGlobalListener);
        }


        // Non-cancelable, so back presses and outside touches do not dismiss it.
        mProgressDialog = new ZenfitProgressDialog(this, R.style.Style_Account_ProgressDialog);
        mProgressDialog.setCancelable(false);

    }

    @Override
    protected void onDestroy() {
        // Dismissed before destruction so that the dialog's window does not stay attached to the
        // finishing activity.
        if (isProgressDialogShowing()) {
            showProgressDialog(false);
        }

        mProgressDialog = null;

        super.onDestroy();
    }

    @TargetApi(23)
    public boolean setStatusBarColor(int color) {
        // From API 20 up, the color is set on the window directly. Otherwise the status bar is
        // made translucent and a view of status-bar height, tinted with the color, is added at the
        // top of the decor view. Each such call adds another view. The method always returns true.
        if (!msIsSdkKKLower) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        } else {

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            View statusBarTintView = new View(this);
            ViewGroup decorViewGrp = (ViewGroup) getWindow().getDecorView();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    WellnessUtils.getStatusBarHeight(this));
            params.gravity = Gravity.TOP;
            statusBarTintView.setLayoutParams(params);
            statusBarTintView.setBackgroundColor(color);
            decorViewGrp.addView(statusBarTintView);
        }

        return true;
    }

    public void setBackgroundColor(int color) {
        if (mScrollView != null)
            mScrollView.setBackgroundColor(color);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume;
        switch (item.getItemId()) {
            // The up button acts as back and consumes the event.
            case android.R.id.home:
                onBackPressed();
                consume = true;
                break;
            default:
                consume = super.onOptionsItemSelected(item);
        }
        return consume;
    }

    /**
     * Shows the dialog only if it is not already showing; false dismisses it whatever its state.
     * Both do nothing once onDestroy has cleared the dialog.
     */
    protected void showProgressDialog(boolean show) {
        if (mProgressDialog != null) {
            if (show && !isProgressDialogShowing()) {
                mProgressDialog.show();
            } else if (!show) {
                mProgressDialog.dismiss();
            }
        }
    }

    protected boolean isProgressDialogShowing() {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

}
