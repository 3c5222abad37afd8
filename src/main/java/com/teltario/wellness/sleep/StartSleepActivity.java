/*
 * Runs the sleep-tracking screen on a wearable. It shows two fragment pages, the current sleep
 * info and the sleep controls, in a ViewPager with an icon indicator. On the first start it marks
 * sleep as started, shows a power-saving tip, and may queue a delayed two-step handler chain that
 * ends in theater mode. An EventBus subscription, registered in onCreate and removed in onDestroy,
 * lets a "start_sleep" false command finish sleep and return to the main app. Ambient callbacks
 * switch the background and the visible page, and report the ambient state.
 */
package com.teltario.wellness.sleep;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.wearable.activity.WearableActivity;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.teltario.wellness.R;
import com.teltario.wellness.WellnessMicroAppMain;
import com.teltario.wellness.notification.NotificationHelperRemindMe;
import com.teltario.wellness.sleep.SleepDataModel.eSleep;
import com.teltario.wellness.utils.Constant;
import com.teltario.wellness.utils.EBCommand;
import com.teltario.wellness.utils.EBCommandUtils;
import com.teltario.wellness.utils.Utility;
import com.viewpagerindicator.IconPageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class StartSleepActivity extends WearableActivity {
    private StartSleepPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private IconPageIndicator mIndicator;
    private ArrayList<Fragment> mFragments;

    private RelativeLayout mRootView;

    /**
     * MSG_THEATER shows the notice and then queues MSG_THEATER_ENTER, so theater mode starts 3000
     * + 3000 = 6000 ms after showTips queues the first message.
     */
    private static final int MSG_THEATER = 1;
    private static final int MSG_THEATER_ENTER = 2;

    /**
     * Delay in milliseconds used for each of the two handler steps.
     */
    private static final int TIME_SPAN = 3000;

    // Shows the screen-off notice, then switches the watch into theater mode after a delay
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_THEATER: {
                    String notice = getString(R.string.screenoff);
                    Toast toast = Toast.makeText(StartSleepActivity.this, notice, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    sendEmptyMessageDelayed(MSG_THEATER_ENTER, TIME_SPAN);
                }
                break;
                case MSG_THEATER_ENTER:
                    Utility.sendTheaterModeOn(StartSleepActivity.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_sleep);
        setAmbientEnabled();

        // The status is changed to START before the tip is shown, so a later onCreate sees START
        // and does not repeat the tip or schedule theater mode again.
        if (getSleepStatus() == eSleep.FIRST_START) {
            SleepDataModel.getInstance().setSleepStatus(eSleep.START);
            showTips();
        }

        mFragments = new ArrayList<>();
        mFragments.add(Fragment.instantiate(this, SleepCurrentInfoFragment.class.getName()));
        mFragments.add(Fragment.instantiate(this, SleepStatusControlFragment.class.getName()));

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        if (mViewPager != null) {
            mPagerAdapter = new StartSleepPagerAdapter(getFragmentManager(), mFragments);
            mViewPager.setAdapter(mPagerAdapter);
            // With only two pages, a limit of 2 keeps both fragments alive, so the ambient page
            // switches do not recreate them.
            mViewPager.setOffscreenPageLimit(2);
        }

        mIndicator = (IconPageIndicator) findViewById(R.id.indicator);
        if (mIndicator != null) {
            mIndicator.setViewPager(mViewPager);
        }
        mRootView = (RelativeLayout) findViewById(R.id.root_layout);
        // Clears the warm-up reminder once the sleep screen is open.
        NotificationHelperRemindMe.getInstance().cancelNotification(
                NotificationHelperRemindMe.WARM_UP_NOTIFICATION_ID, this);
        // Needed so onEventMainThread receives commands; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        SleepDataModel dataModel = SleepDataModel.getInstance();
        // While sleep tracking is still enabled, leaving the screen asks for the sleep
        // notification so the session stays reachable.
        if (dataModel.getSleepEnabled()) {
            EBCommandUtils.showSleepNotification(this.getClass().getName(), true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any queued theater-mode messages so they cannot fire after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        SleepDataModel dataModel = SleepDataModel.getInstance();
        if (dataModel.getSleepEnabled()) {
            EBCommandUtils.showSleepNotification(this.getClass().getName(), true);
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        EBCommandUtils.enterAmbientMode(this.getClass().getName(), true);
        // Ambient mode uses a black background and shows page 0, the current-info fragment.
        mRootView.setBackgroundResource(R.color.black);
        mViewPager.setCurrentItem(0);
    }

    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        EBCommandUtils.enterAmbientMode(this.getClass().getName(), false);
        mRootView.setBackgroundResource(R.drawable.asus_zenfit_microapp_bg);
        // Leaving ambient restores the normal background and returns to page 1, the control
        // fragment.
        mViewPager.setCurrentItem(1);
    }

    public void onEventMainThread(EBCommand command) {
        // Only "start_sleep" commands get past this check. Their param is unboxed as a Boolean,
        // and a true value is ignored here.
        if (!"sleep_state".equals(command.command) && "start_sleep".equals(command.command)) {
            boolean enabled = ((Boolean) command.param);
            if (!enabled) {
                // Cancels a pending theater-mode switch before the session is marked FINISH.
                mHandler.removeCallbacksAndMessages(null);
                SleepDataModel dataModel = SleepDataModel.getInstance();
                dataModel.setSleepStatus(eSleep.FINISH);

                Intent activityIntent = new Intent(this, WellnessMicroAppMain.class);
                // Sends the value 2 under "scrollSleepPage" so the main activity can choose which
                // sleep page to show.
                activityIntent.putExtra("scrollSleepPage", 2);
                startActivity(activityIntent);
                finish();
            }
        }
    }

    /**
     * Serves the activity's fragment list by reference. A null list yields zero pages and null
     * items.
     */
    public static class StartSleepPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
        private ArrayList<Fragment> mFragmentList = null;

        public StartSleepPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            mFragmentList = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList == null ? null : mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList == null ? 0 : mFragmentList.size();
        }

        @Override
        public int getIconResId(int index) {
            int[] icons = Constant.getPaperIndicatorIcons();
            // The modulo wraps the index so pages beyond the icon count reuse icons. For example,
            // with 3 icons, index 4 gets icon 1.
            return icons[index % icons.length];
        }
    }

    private eSleep getSleepStatus() {
        SleepDataModel dataModel = SleepDataModel.getInstance();
        return dataModel.getSleepStatus();
    }

    private void showTips() {
        Toast toast = Toast.makeText(this, getString(R.string.savingpower), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
        // Theater mode is scheduled only when the watch face supports it. Otherwise only the tip
        // is shown.
        boolean ret = Utility.isWatchfaceSupportTheaterMode(StartSleepActivity.this);
        if (ret) {
            mHandler.sendEmptyMessageDelayed(MSG_THEATER, TIME_SPAN);
        }
    }
}
