/*
 * First-run tutorial screen: a ViewPager fed by TutorialFragmentAdapter shows the pages, a page
 * indicator follows the pager, and one button is labelled skip or done depending on the page.
 * Pressing the button saves a flag that turns the tutorial off, opens ProfileActivity marked as a
 * first run and closes this screen. Creation also paints a status-bar strip into the window
 * background and copies older idle-alarm preferences to their current keys. The page listener is
 * attached only between onResume and onPause.
 */
package com.teltario.wellness.tutorial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.teltario.wellness.R;
import com.teltario.wellness.profile.ProfileActivity;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.TimeUnitInMillis;
import com.teltario.wellness.utils.WellnessUtils;

public class TutorialActivity extends AppCompatActivity{
    private static final String TAG = TutorialActivity.class.getSimpleName();
    private TutorialFragmentAdapter mAdapter;
    private PageIndicator mIndicator;
    private ViewPager.OnPageChangeListener mPageChangeListener;
    private ViewPager mPager;
    private Button mButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_wellness);

        setStatusBarThemeColor(this);
        mAdapter = new TutorialFragmentAdapter(getSupportFragmentManager(), this);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        // Only onPageSelected acts: the last page (index OOBE_PAGE_NO - 1, which is 1 with two
        // pages) labels the button done, and any other page labels it skip. The label changes only
        // on a selection event, so the first page shows the button's starting text. mButton is
        // assigned further down, but this listener runs only after onResume registers it, by which
        // time onCreate has finished.
        mPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if(position == TutorialFragmentAdapter.OOBE_PAGE_NO-1){
                    mButton.setText(getResources().getString(R.string.tutorial_done));
                } else{
                    mButton.setText(getResources().getString(R.string.tutorial_skip));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        // The indicator is bound to the pager here, apart from mPageChangeListener, which the
        // pager receives directly in onResume.
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);

        mButton = (Button) findViewById(R.id.act_button);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // disableOOBE uses commit(), which writes synchronously, so the flag is stored
                // before the next screen starts.
                disableOOBE();

                final Intent intent = new Intent();
                intent.setClass(TutorialActivity.this, ProfileActivity.class);
                intent.putExtra("EXTRA_BOOLEAN_FIRST_RUN", true);
                startActivity(intent);

                // Finishing after starting the profile screen removes the tutorial from the back
                // stack, so Back from the profile does not return here.
                finish();
            }
        });

        // Runs on every creation, but it only fills keys that are missing, so repeated runs leave
        // earlier values untouched.
        migratePreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause; without it, each pause and resume would register the
        // same listener again.
        mPager.addOnPageChangeListener(mPageChangeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPager.removeOnPageChangeListener(mPageChangeListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void disableOOBE() {
        final SharedPreferences sharedPref = getSharedPreferences(
                "com.teltario.wellness.oobe", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("oobe.tutorial.enabled", false);
        editor.commit();
    }

    /**
     * Sets a window background made of the activity colour plus a status-bar-coloured strip along
     * the top. FLAG_TRANSLUCENT_STATUS lets the window draw under the status bar, so that strip
     * shows through it. A null context or drawable only logs a warning and leaves the window
     * unchanged.
     */
    private void setStatusBarThemeColor(final Context context){
        if(context == null){
            Log.w(TAG, "setStatusBarThemeColor(), context is null");
            return;
        }
        final int statusBarHeight = WellnessUtils.getStatusBarHeight(context);
        final LayerDrawable windowBackground = getWindowBackgroundDrawable(context, statusBarHeight);

        if(windowBackground == null){
            Log.w(TAG, "setStatusBarThemeColor(), mWindowBackground is null");
        }else{
            final Window window = getWindow();
            if(window != null){
                window.setBackgroundDrawable(windowBackground);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * getRealMetrics gives the full display height including system bars. Layer 1 is inset from
     * the bottom by that height minus statusBarHeight, so it covers only the top statusBarHeight
     * pixels. Example: a 1920 px display with a 72 px status bar gives a bottom inset of 1848,
     * leaving a 72 px strip over the layer 0 colour.
     */
    private LayerDrawable getWindowBackgroundDrawable(
            final Context context, int statusBarHeight){

        if(context == null) return null;

        final DisplayMetrics realMetrics = new DisplayMetrics();
        final WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        display.getRealMetrics(realMetrics);

        final Drawable[] layers = new Drawable[2];
        final Resources res = context.getResources();

        if(res != null){
            layers[0] = new ColorDrawable(res.getColor(R.color.activity_background));
            layers[1] = new ColorDrawable(res.getColor(R.color.status_bar));

            final LayerDrawable layerDrawable = new LayerDrawable(layers);
            layerDrawable.setLayerInset(
                    1,
                    0,
                    0,
                    0,
                    realMetrics.heightPixels - statusBarHeight);

            return layerDrawable;
        }else{
            return null;
        }
    }

    /**
     * Copies each legacy idle-alarm value to its new key only when the new key is absent. If the
     * legacy key is missing too, defaults apply: switch on, interval one hour (3,600,000 ms, which
     * fits an int) and a window from 0:00 to 20:00. All writes go into one editor and are saved by
     * a single commit at the end.
     */
    private void migratePreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sp.edit();
        if (!sp.contains("key_idle_alarm_switch")) {
            boolean idle_alarm_switch_on = sp.getBoolean("pref_key_idle_alarm_switch", true);
            editor.putBoolean("key_idle_alarm_switch", idle_alarm_switch_on);
        }
        if (!sp.contains("key_idle_alarm_interval")) {
            int interval = sp.getInt("pref_key_idle_alarm_options_interval", (int)TimeUnitInMillis.hoursInMillis(1));
            editor.putInt("key_idle_alarm_interval", interval);
        }
        if (!sp.contains("key_idle_alarm_hour_of_day_from")) {
            int hour_of_day_from = sp.getInt("hour_of_day_from", 0);
            editor.putInt("key_idle_alarm_hour_of_day_from", hour_of_day_from);
        }
        if (!sp.contains("key_idle_alarm_minute_from")) {
            int minute_from = sp.getInt("minute_from", 0);
            editor.putInt("key_idle_alarm_minute_from", minute_from);
        }
        if (!sp.contains("key_idle_alarm_hour_of_day_to")) {
            int hour_of_day_to = sp.getInt("hour_of_day_to", 20);
            editor.putInt("key_idle_alarm_hour_of_day_to", hour_of_day_to);
        }
        if (!sp.contains("key_idle_alarm_minute_to")) {
            int minute_to = sp.getInt("minute_to", 0);
            editor.putInt("key_idle_alarm_minute_to", minute_to);
        }
        editor.commit();
    }
}
