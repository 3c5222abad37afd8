/*
 * Shows one month of activity as a chart with an average goal-progress bar. The date picker
 * supplies a time range, and loadData asks the repository for activity records and for goal
 * records, each under a fresh request code. A static callback holder keeps both lists and builds
 * chart data only once both have arrived, then refreshes the chart and progress views. The switch
 * buttons choose the metric the chart shows, and that choice survives rebuilds. onResume loads
 * data and registers for repository changes and onPause unregisters, so change notifications
 * reload only while the fragment is resumed.
 */
package com.teltario.wellness.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.ActivityRepository;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.ga.GaTrackerHelper;
import com.teltario.wellness.widget.ZenFitProgressBar;
import com.teltario.wellness.widget.activity.ActivityMonthChartView;
import com.teltario.wellness.widget.activity.ActivityMonthChartViewData;
import com.teltario.wellness.widget.activity.NavigationDatePicker;
import com.teltario.wellness.widget.activity.SwitchButtons;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActivityMonthFragment extends Fragment
        implements ActivityDetailFragment.MyFragmentPagerAdapter.IFragmentCallback,
        ActivityRepository.ActivityObserver {

    private static final String TAG = ActivityMonthFragment.class.getSimpleName();

    private Context mContext = null;
    private Resources mResources = null;

    /**
     * Serial numbers of the latest activity and goal requests, both advanced in loadData; a
     * callback carrying any other code is stale and is ignored.
     */
    private int mCurLoadDataRequestCode = 0;
    private int mCurLoadGoalDataRequestCode = 0;

    /**
     * Range captured when the view is created; reloadData tests it for overlap with the picker's
     * current range.
     */
    private long mCurStartTime = 0;
    private long mCurEndTime = 0;

    /**
     * Range of the most recent load, handed to the chart data when it is built.
     */
    private long mPickedStartTime = 0;
    private long mPickedEndTime = 0;

    private NavigationDatePicker mDatePicker = null;
    private RelativeLayout mProgressLayout = null;
    private RelativeLayout mCongratulationsLayout = null;
    private TextView mProgressTitle = null;
    private TextView mProgressValue = null;
    private ImageView mThumb = null;
    private ZenFitProgressBar mProgress = null;
    private SwitchButtons mSwitchButtons = null;

    private ActivityMonthChartView mChartView = null;
    private ActivityMonthChartViewData mChartViewData = null;
    /**
     * Metric from the last button click, steps by default; used when chart data is built with
     * nothing earlier to carry over.
     */
    private int mSelectedStrategyId = ActivityMonthChartViewData.STRATEGY_STEPS;

    private ActivityRepository mRepo = null;
    private MyGetActivityDataCallback mMyGetActivityCallback = null;

    /**
     * Taken from the "deviceCapability" argument, 0 when absent, and passed to SwitchButtons.
     */
    private int mDeviceCapability = 0;

    @Override
    public int getPageTitleResId() {
        return R.string.activity_month_tab_title;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both overloads store the host, so mContext is set whichever one the platform calls.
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            mDeviceCapability = args.getInt("deviceCapability", 0);
        }
        View baseView = inflater.inflate(R.layout.fragment_activity_month, container, false);

        // DatePicker
        LinearLayout llDatePicker = baseView.findViewById(R.id.date_picker_navigation_layout);
        mDatePicker = new NavigationDatePicker(mContext, getChildFragmentManager(),
                llDatePicker, 2, new MyDateCallback());
        // Restores picker state before its range is read at the end of this method.
        mDatePicker.setSavedInstanceState(savedInstanceState);

        // Progress
        mProgressLayout = baseView.findViewById(R.id.progress_info_layout);
        mCongratulationsLayout = baseView.findViewById(R.id.congratulation_layout);
        mProgressTitle = baseView.findViewById(R.id.title);
        mProgressValue = baseView.findViewById(R.id.percentage_value);
        mThumb = baseView.findViewById(R.id.thumb);
        mProgress = baseView.findViewById(R.id.progress);
        mProgress.setType(ZenFitProgressBar.TYPE.NORMAL);
        mProgress.setProgressHeightPX(mResources.getDimensionPixelSize(R.dimen.activity_progress_bar_height));

        // Navigation Buttons
        LinearLayout llButtons = baseView.findViewById(R.id.switch_btn_layout);
        mSwitchButtons = new SwitchButtons(mContext, llButtons, mDeviceCapability, new ClickCallback());
        mSwitchButtons.setDefaultClickedButton(R.id.btn_steps);

        mChartView = baseView.findViewById(R.id.chart_view);

        mRepo = FitnessRepositories.getActivityRepository();
        mMyGetActivityCallback = new MyGetActivityDataCallback(this);

        NavigationDatePicker.TimeDuration td = mDatePicker.getTimeDuration();
        // Seeding the stored range from the picker's range makes the overlap test in the first
        // onResume pass, so the first load happens there.
        mCurStartTime = mPickedStartTime = td.mStartTime;
        mCurEndTime = mPickedEndTime = td.mEndTime;

        return baseView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading before registering means later repository changes arrive through onChanged.
        reloadData();
        mRepo.registerActivityObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops change notifications from reloading data while the fragment is paused.
        mRepo.unregisterActivityObserver(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Reports the screen to analytics only when this page becomes visible to the user.
            GaTrackerHelper.sendScreenName(GaTrackerHelper.TrackerId.APP_TRACKER, getClass().getSimpleName());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved picker state is handed back to the picker in onCreateView.
        mDatePicker.saveInstanceState(outState);
    }

    private void reloadData() {
        NavigationDatePicker.TimeDuration td = mDatePicker.getTimeDuration();
        // Reloads when either end of the stored range falls inside the picker's range. Example:
        // stored 1–31 and picker 15–45: the start 1 is outside [15,45), but the end 31 lies in
        // (15,45], so data reloads. With picker 40–70, neither end matches and nothing loads.
        if (td != null && ((mCurStartTime >= td.mStartTime && mCurStartTime < td.mEndTime) ||
                (mCurEndTime > td.mStartTime && mCurEndTime <= td.mEndTime))) {
            loadData(td.mStartTime, td.mEndTime);
        }
    }

    @Override
    public void onChanged() {
        reloadData();
    }

    private void updateAllViews() {
        // Callers must ensure mChartViewData is non-null, since updateProgressViews reads it.
        updateProgressViews();
        mChartView.invalidate();
    }

    private void selectStrategy(int strategyId) {
        // Without chart data the choice is only remembered, and updateChartData applies it later.
        mSelectedStrategyId = strategyId;
        if (mChartViewData != null) {
            mChartViewData.switchStrategy(strategyId);
        }
    }

    private void updateProgressViews() {
        final int targetProgress = 100;
        float progress = mChartViewData.getAvgProgress();
        mProgress.setMax(targetProgress);
        // The bar is capped at 100 and floored: an average of 87.6 gives 87, and 130 gives 100.
        // The text below is built from the uncapped value.
        mProgress.setProgress((int)Math.floor(Math.min(progress, targetProgress)));
        mProgressTitle.setText(mResources.getString(R.string.activity_month_tab_progress_title,
                mChartViewData.getDayCount(), mResources.getString(R.string.activity_month_tab_progress_title_unit)));
        mProgressValue.setText(Utils.getProgressWithLimited(progress));
        // At exactly 100 the goal counts as reached, so the congratulations layout and thumb
        // replace the progress layout.
        if (progress < targetProgress) { // goal unreached
            mThumb.setVisibility(View.INVISIBLE);
            mProgressLayout.setVisibility(View.VISIBLE);
            mCongratulationsLayout.setVisibility(View.GONE);
        } else { // goal reached
            mThumb.setVisibility(View.VISIBLE);
            mProgressLayout.setVisibility(View.GONE);
            mCongratulationsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void loadData(long startTime, long endTime) {
        mPickedStartTime = startTime;
        mPickedEndTime = endTime;
        // Clearing both lists stops a new activity list from being paired with goals from the
        // previous range; both new responses must arrive again.
        mMyGetActivityCallback.resetData();

        // Fresh codes make the callbacks discard any responses still pending for an earlier range.
        mCurLoadDataRequestCode = Utils.incSerialNumber(mCurLoadDataRequestCode);
        mCurLoadGoalDataRequestCode = Utils.incSerialNumber(mCurLoadGoalDataRequestCode);
        mRepo.getActivityInfo(mContext, mPickedStartTime, mPickedEndTime, mCurLoadDataRequestCode,
                mMyGetActivityCallback);
        mRepo.getActivityGoal(mContext, mPickedStartTime, mPickedEndTime, mCurLoadGoalDataRequestCode,
                mMyGetActivityCallback);
    }

    /**
     * Holds the fragment only weakly, so a pending repository call does not keep it reachable. The
     * two lists collected here are combined by updateChartData.
     */
    private static class MyGetActivityDataCallback
            implements ActivityRepository.GetActivityCallback,
            ActivityRepository.GetActivityGoalCallback {

        private final WeakReference<ActivityMonthFragment> mFragment;
        private ArrayList<ActivityInfo> mActivityInfoList = null;
        private ArrayList<ActivityGoalInfo> mGoalInfoList = null;

        public MyGetActivityDataCallback(ActivityMonthFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        public void resetData() {
            mActivityInfoList = null;
            mGoalInfoList = null;
        }

        @Override
        public void onActivityLoaded(int requestCode, ArrayList<ActivityInfo> activityInfoList) {
            ActivityMonthFragment fragment = mFragment.get();
            // A null list or a stale code is ignored, so the chart keeps waiting for a valid
            // response.
            if (fragment != null && activityInfoList != null &&
                    fragment.mCurLoadDataRequestCode == requestCode) {
                mActivityInfoList = activityInfoList;
                updateChartData(fragment);
            }
        }

        @Override
        public void onActivityGoalCallback(int requestCode, ArrayList<ActivityGoalInfo> goalInfoList) {
            ActivityMonthFragment fragment = mFragment.get();
            if (fragment != null && goalInfoList != null &&
                    fragment.mCurLoadGoalDataRequestCode == requestCode) {
                // Any goal response with the current code replaces the stored list and, if
                // activity data is present, rebuilds the chart.
                mGoalInfoList = goalInfoList;
                updateChartData(fragment);
            }
        }

        // Builds the chart data once both the activity and the goal lists have arrived
        private void updateChartData(ActivityMonthFragment fragment) {
            if (mActivityInfoList == null || mGoalInfoList == null) return;

            // Keeps the selected metric across a rebuild; the last clicked button (steps by
            // default) when no chart data exists yet.
            int curStrategyId = fragment.mSelectedStrategyId;
            if (fragment.mChartViewData != null) {
                curStrategyId = fragment.mChartViewData.getCurStrategyId();
            }

            // The data is rebuilt whenever either list arrives while the other is present. For
            // example, a later goal response with the current code is combined with the activity
            // list already stored.
            fragment.mChartViewData = new ActivityMonthChartViewData(
                    mActivityInfoList, mGoalInfoList, fragment.mPickedStartTime, fragment.mPickedEndTime);
            fragment.mChartViewData.switchStrategy(curStrategyId);
            fragment.mChartView.setChartViewData(fragment.mChartViewData);
            // Requests a new layout pass for the replaced data; updateAllViews then redraws the
            // chart and refreshes the progress views.
            fragment.mChartView.requestLayout();
            fragment.updateAllViews();
        }
    }

    private class MyDateCallback implements NavigationDatePicker.IDateCallback {
        @Override
        public void onDateChanged(long startTime, long endTime) {
            // Each picker change starts a new load; the range stored at view creation, which
            // reloadData checks, stays as it was.
            loadData(startTime, endTime);
        }
    }

    private class ClickCallback implements SwitchButtons.IClickCallback {
        @Override
        public void onClicked(int id) {
            // An id not listed here leaves the strategy unchanged, but the views are still
            // refreshed below.
            switch (id) {
                case R.id.btn_steps:
                    selectStrategy(ActivityMonthChartViewData.STRATEGY_STEPS);
                    break;
                case R.id.btn_calories:
                    selectStrategy(ActivityMonthChartViewData.STRATEGY_CALORIES);
                    break;
                case R.id.btn_active_duration:
                    selectStrategy(ActivityMonthChartViewData.STRATEGY_ACTIVE_DURATION);
                    break;
                case R.id.btn_distance:
                    selectStrategy(ActivityMonthChartViewData.STRATEGY_DISTANCE);
                    break;
            }
            // Refreshes only once chart data exists; before that, the stored strategy takes effect
            // when the data is built.
            if (mChartViewData != null) {
                updateAllViews();
            }
        }
    }
}
