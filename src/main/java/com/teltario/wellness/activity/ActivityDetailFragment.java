/*
 * Shows activity history as a three-tab pager (day, week, month) and lets the user edit the
 * activity goal from the options menu. onCreate starts an asynchronous query for today's goal,
 * while onCreateView starts a profile load whose callback builds the pager, so the tabs appear
 * only after that callback runs. The goal type and value, plus a distance unit taken from the
 * profile, are sent to the goal setup activity, and its returned extras overwrite the stored goal.
 * All three pages receive one shared Bundle carrying the current device's capability and the
 * loaded profile.
 */
package com.teltario.wellness.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.wellness.R;
import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityRepository;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.ProfileRepository;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class ActivityDetailFragment extends Fragment {
    private static final String TAG = ActivityDetailFragment.class.getSimpleName();

    /**
     * Set in both onAttach overloads, because different platform versions call only one of them.
     */
    private Context mContext = null;
    private Resources mResources = null;

    private ViewPager mViewPager = null;
    private TabLayout mTabLayout = null;
    private MyFragmentPagerAdapter mMyFragmentPagerAdapter = null;
    private ArrayList<Fragment> mFragments = null;

    private static final int REQUEST_CODE_TARGET_SETUP_ACTIVITY = 100;
    private static final int REQUEST_CODE_LOAD_GOAL_DATA = 101;
    /**
     * Stay zero until the goal query or the setup activity supplies values, and are sent as they
     * stand if the menu is used first.
     */
    private int mLatestGoalType = 0;
    private int mLatestGoalValue = 0;

    private static final int REQUEST_CODE_PROFILE = 10;
    /**
     * Stays null when the repository returns no profile; the menu then falls back to
     * WellnessUtils.mProfile for the distance unit.
     */
    private Profile mProfile = null;

    public static final String BUNDLE_LATEST_GOAL_TYPE = "latestGoalType";
    public static final String BUNDLE_LATEST_GOAL_VALUE = "latestGoalValue";
    public static final String BUNDLE_DISTANCE_UNIT = "distanceUnit";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mContext = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mResources = getResources();

        loadLatestGoalData();

        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.main_activity_detail, container, false);

        mViewPager = (ViewPager) baseView.findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) baseView.findViewById(R.id.tabs);

        // The pager and tab views must be found before this call, because its callback uses them
        // to build the pages.
        loadProfileData();

        return baseView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.activity_goal_menu, menu);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch(item.getItemId()){
            case R.id.menu_settings:
                Bundle bundle = new Bundle();
                bundle.putInt(BUNDLE_LATEST_GOAL_TYPE, mLatestGoalType);
                bundle.putInt(BUNDLE_LATEST_GOAL_VALUE, mLatestGoalValue);
                // Defaults to 0 when neither this fragment nor WellnessUtils holds a profile.
                int distanceUnit = 0;
                if ( null != mProfile ){
                    distanceUnit = mProfile.getDistance_unit();
                }else if ( null != WellnessUtils.mProfile ){
                    distanceUnit = WellnessUtils.mProfile.getDistance_unit();
                }
                bundle.putInt(BUNDLE_DISTANCE_UNIT, distanceUnit);


                Intent intent = new Intent();
                intent.setClass(mContext, ActivityGoalSetupActivity.class);
                intent.putExtras(bundle);
                // Started from the fragment, so the result is delivered to this fragment's
                // onActivityResult with this request code.
                startActivityForResult(intent, REQUEST_CODE_TARGET_SETUP_ACTIVITY);

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_TARGET_SETUP_ACTIVITY:
                // The result code is not checked; any returned intent updates the goal, and a
                // missing extra keeps the current value.
                if (data != null) {
                    mLatestGoalType = data.getIntExtra(BUNDLE_LATEST_GOAL_TYPE, mLatestGoalType);
                    mLatestGoalValue = data.getIntExtra(BUNDLE_LATEST_GOAL_VALUE, mLatestGoalValue);
                }
                break;
            default:
                break;
        }
    }

    private void setViewPager() {
        DeviceInfo deviceInfo = DeviceManager.getCurrentDeviceInfo();

        Bundle bundle = new Bundle();
        // Capability 0 is sent when no device is currently selected.
        bundle.putInt(MyFragmentPagerAdapter.BUNDLE_DEVICE_CAPABILITY, (null != deviceInfo) ? deviceInfo.getCapability() : 0);
        bundle.putSerializable(MyFragmentPagerAdapter.BUNDLE_PROFILE, mProfile);

        mFragments = new ArrayList<Fragment>(3);
        mFragments.add(Fragment.instantiate(mContext, ActivityDayFragment.class.getName()));
        mFragments.add(Fragment.instantiate(mContext, ActivityWeekFragment.class.getName()));
        mFragments.add(Fragment.instantiate(mContext, ActivityMonthFragment.class.getName()));
        mMyFragmentPagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(), mResources, mFragments, bundle);
        mViewPager.setAdapter(mMyFragmentPagerAdapter);
        // A limit of 3 with three pages keeps every page alive while the user swipes.
        mViewPager.setOffscreenPageLimit(3);

        // Tab labels come from the adapter's getPageTitle, so the adapter must be set before this
        // call.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setSelectedTabIndicatorColor(mResources.getColor(R.color.colorBackground));
        mTabLayout.setBackground(new ColorDrawable(mResources.getColor(R.color.activity_background)));
        mTabLayout.setTabTextColors(mResources.getColor(R.color.tab_text_normal),
                mResources.getColor(R.color.tab_text_selected));
    }

    private void loadProfileData() {
        FitnessRepositories.getProfileRepository().getProfile(mContext, REQUEST_CODE_PROFILE, new ProfileRepository.GetProfileCallback() {
            @Override
            public void onProfileLoaded(int requestCode, Profile p) {
                if ( null != p ) {
                    mProfile = p;
                }

                // Runs even when no profile was loaded, in which case the pages receive a null
                // profile.
                setViewPager();
            }
        });
    }

    private void loadLatestGoalData() {
        // Builds today's range in local time. If the midnight start is T, the end is the next
        // local midnight - 1, the last millisecond of the day.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);

        // query range covers today from midnight to the last millisecond
        c.clear();
        c.set(year, month, day);
        long startTime = c.getTimeInMillis();
        // Adding one calendar day rolls over months and years (31 Dec becomes 1 Jan) and follows
        // daylight-saving changes, where a fixed 86,400,000 ms step would not.
        c.add(Calendar.DATE, 1);
        long endTime = c.getTimeInMillis() - 1;

        FitnessRepositories.getActivityRepository().getActivityGoal(mContext, startTime, endTime, REQUEST_CODE_LOAD_GOAL_DATA, new ActivityRepository.GetActivityGoalCallback() {
            @Override
            public void onActivityGoalCallback(int requestCode, ArrayList<ActivityGoalInfo> goalInfoList) {
                // Only the first entry of the list is used, and only for this request's code.
                if ((REQUEST_CODE_LOAD_GOAL_DATA == requestCode) && (null != goalInfoList) && (goalInfoList.size() > 0)) {
                    ActivityGoalInfo agi = goalInfoList.get(0);
                    mLatestGoalType = agi.getType();
                    mLatestGoalValue = agi.getGoalValue();
                }
            }
        });

    }

    /**
     * Serves the fragments from the supplied list in order and takes page titles from them; its
     * page-change listener methods do nothing.
     */
    public static class MyFragmentPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        public static final String BUNDLE_DEVICE_CAPABILITY = "deviceCapability";
        public static final String BUNDLE_PROFILE = "profile";

        public interface IFragmentCallback {
            int getPageTitleResId();
        }

        private Resources mResources = null;
        private ArrayList<Fragment> mFragments = null;
        private Bundle mBundle = null;

        /**
         * Leaves mBundle null, so getItem hands out fragments without setting arguments.
         */
        public MyFragmentPagerAdapter(FragmentManager fm, Resources resources, ArrayList<Fragment> fragments) {
            super(fm);
            mFragments = fragments;
            mResources = resources;
        }

        public MyFragmentPagerAdapter(FragmentManager fm, Resources resources, ArrayList<Fragment> fragments, Bundle bundle) {
            super(fm);
            mFragments = fragments;
            mResources = resources;
            mBundle = bundle;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if (null != mBundle) {
                fragment = mFragments.get(position);
                // Every page receives the same Bundle instance, so a change one page makes to its
                // arguments is seen by all of them.
                fragment.setArguments(mBundle);
            } else {
                fragment = mFragments.get(position);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each page fragment must implement IFragmentCallback, or this cast throws
            // ClassCastException.
            return mResources.getString(((IFragmentCallback) mFragments.get(position)).getPageTitleResId());
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

}
