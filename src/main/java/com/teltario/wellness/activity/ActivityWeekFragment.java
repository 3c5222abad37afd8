/*
 * Shows a week of activity data as a nine-column chart (the seven picked days plus an empty day on
 * each side) and two goal-progress rows: one for the picked week and one for the same days a week
 * earlier. A date-picker change leads to loadData, which issues four repository requests tagged
 * with fresh request codes. onResume and repository change notifications also lead there, but only
 * when the picker's range overlaps the range shown at view creation. MyGetActivityDataCallback
 * matches replies by code. Once both the activity list and the goal list of a week are in, it pads
 * them to one entry per day and hands them to all four metric strategies and the chart. The switch
 * buttons choose which strategy draws the chart and feeds the progress rows.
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
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.ga.GaTrackerHelper;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.ZenFitProgressBar;
import com.teltario.wellness.widget.activity.ActivityCurveChartView;
import com.teltario.wellness.widget.activity.NavigationDatePicker;
import com.teltario.wellness.widget.activity.SwitchButtons;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Registers itself as an activity observer only between onResume and onPause, and reports its tab
 * title to the pager through getPageTitleResId.
 */
public class ActivityWeekFragment  extends Fragment implements
                                                    ActivityDetailFragment.MyFragmentPagerAdapter.IFragmentCallback,
                                                    ActivityRepository.ActivityObserver{
    private final static String TAG = ActivityWeekFragment.class.getSimpleName();

    /**
     * Nine is the seven picked days plus the blank day loadData adds on each side; the x-axis
     * label list built in MyGetActivityDataCallback has the same nine entries.
     */
    public final static int WEEK_DISPLAY_DAYS = 9 ;  // 9 days, left and right have one blank day.

    private Context mContext = null ;
    /**
     * Last value handed out by incRequestCode; each loadData advances it four times, once per
     * request.
     */
    private int mSerialNumber = 0 ;
    /**
     * Request codes of the newest loadData; the callback drops any reply whose code matches none
     * of these four.
     */
    private int mCurLoadDataTWRequestCode = 0 ;     // this week
    private int mCurLoadGoalTWDataRequestCode = 0 ;     // this week
    private int mCurLoadDataLWRequestCode = 0 ;     // last week
    private int mCurLoadGoalLWDataRequestCode = 0 ;     // last week

    /**
     * Picker range captured in onCreateView; reloadData only reloads when the picker's current
     * range overlaps this one.
     */
    private long mCurStartTime = 0 ;
    private long mCurEndTime = 0 ;

    /**
     * Range passed to the latest loadData, without the blank days.
     */
    private long mPickedStartTime = 0 ;
    private long mPickedEndTime = 0 ;
    /**
     * Last millisecond of today, handed to the chart once in onCreateView.
     */
    private long mCurDayEndTime = 0 ;

    private NavigationDatePicker mDatePicker = null ;

    private TextView mTitleThisWeek = null ;
    private ZenFitProgressBar mProgressThisWeek = null ;
    private ImageView mThumbThisWeek = null ;

    private TextView mTitleLastWeek = null ;
    private ZenFitProgressBar mProgressLastWeek = null ;
    private ImageView mThumbLastWeek = null ;

    private ActivityCurveChartView mChartView = null ;
    private SwitchButtons mSwitchButtons = null ;

    private ActivityRepository mRepo = null ;
    private MyGetActivityDataCallback mMyGetActivityDataCallback = null ;

    /**
     * Strategy that draws the chart and supplies progress values; it is null until setStrategy
     * first matches a button id, and the progress update methods rely on it being set.
     */
    private ActivityCurveChartView.IStrategy mCurStrategy = null ;
    private ActivityCurveChartView.StepStrategy mStepStrategy = null ;
    private ActivityCurveChartView.CaloriesStrategy mCaloriesStrategy = null ;
    private ActivityCurveChartView.ActiveDurationStrategy mActiveDurationStrategy = null ;
    private ActivityCurveChartView.DistanceStrategy mDistanceStrategy = null ;
    /**
     * Remembered so that freshly loaded data is redrawn with the metric the user last picked.
     */
    private int mCurBtnId = R.id.btn_steps ;

    /**
     * Read from the "deviceCapability" argument and passed to SwitchButtons.
     */
    private int mDeviceCapability = 0 ;

    /**
     * Taken from the profile argument, 0 when absent, and given to DistanceStrategy.
     */
    private int mDistanceUnit = 0 ;

    /**
     * Tab title the pager adapter shows for this page.
     */
    @Override
    public int getPageTitleResId() {
        return R.string.activity_week_tab_title;
    }

    /**
     * Both overloads store the host, so mContext is set whichever one the platform version calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity ;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Missing arguments leave the capability and the distance unit at 0.
        Bundle b = getArguments() ;
        if(b != null) {
            mDeviceCapability = b.getInt("deviceCapability", 0);

            Profile profile = (Profile) b.getSerializable("profile");
            if(profile != null) {
                mDistanceUnit = profile.getDistance_unit();
            }
        }

        View baseView = inflater.inflate(R.layout.fragment_activity_week, container, false);

        Resources res = getResources();

        // append the date picker
        LinearLayout llDatePicker = (LinearLayout) baseView.findViewById(R.id.date_picker_navigation_layout);
        // The picker gets the saved state before its time duration is read below, so any restored
        // state is in place for the first range.
        mDatePicker = new NavigationDatePicker(mContext, getChildFragmentManager(), llDatePicker, 1, new MyDateCallback());
        mDatePicker.setSavedInstanceState(savedInstanceState);

        // prepare info - this week
        int progressBarHeight = res.getDimensionPixelSize(R.dimen.activity_progress_bar_height);
        RelativeLayout rlInfoThisWeek = (RelativeLayout) baseView.findViewById(R.id.info_progress_this_week_layout);
        TextView tvInfoThisWeek = (TextView) rlInfoThisWeek.findViewById(R.id.title);
        tvInfoThisWeek.setText(R.string.activity_week_tab_info_progress_title_this_week);
        mTitleThisWeek = (TextView) rlInfoThisWeek.findViewById(R.id.percentage_value);
        mProgressThisWeek = (ZenFitProgressBar) rlInfoThisWeek.findViewById(R.id.progress);
        mProgressThisWeek.setType(ZenFitProgressBar.TYPE.NORMAL);
        // Progress is in percent; the update methods clamp values to this maximum of 100.
        mProgressThisWeek.setMax(100);
        mProgressThisWeek.setProgressHeightPX(progressBarHeight);
        mThumbThisWeek = (ImageView) rlInfoThisWeek.findViewById(R.id.thumb);

        // prepare info - last week
        RelativeLayout rlInfoLastWeek = (RelativeLayout) baseView.findViewById(R.id.info_progress_last_week_layout);
        TextView tvInfoLastWeek = (TextView) rlInfoLastWeek.findViewById(R.id.title);
        tvInfoLastWeek.setText(R.string.activity_week_tab_info_progress_title_last_week);
        mTitleLastWeek = (TextView) rlInfoLastWeek.findViewById(R.id.percentage_value);
        mProgressLastWeek = (ZenFitProgressBar) rlInfoLastWeek.findViewById(R.id.progress);
        mProgressLastWeek.setType(ZenFitProgressBar.TYPE.NORMAL);
        mProgressLastWeek.setMax(100);
        mProgressLastWeek.setProgressHeightPX(progressBarHeight);
        mThumbLastWeek = (ImageView) rlInfoLastWeek.findViewById(R.id.thumb);

        // append the chart
        mChartView = (ActivityCurveChartView) baseView.findViewById(R.id.chart_view);
        mChartView.setGradientColors(0x4D0F2C67, 0x4D0F2C67);

        // append switch buttons
        LinearLayout llButtons = (LinearLayout) baseView.findViewById(R.id.switch_btn_layout);
        mSwitchButtons = new SwitchButtons(mContext, llButtons, mDeviceCapability, new ClickedCallback());
        mSwitchButtons.setDefaultClickedButton(R.id.btn_steps);

        // One instance per metric, all kept alive, so each receives new data and a button switch
        // only changes which one the chart draws.
        mStepStrategy = new ActivityCurveChartView.StepStrategy();
        mCaloriesStrategy = new ActivityCurveChartView.CaloriesStrategy() ;
        mActiveDurationStrategy = new ActivityCurveChartView.ActiveDurationStrategy();
        mDistanceStrategy = new ActivityCurveChartView.DistanceStrategy(mDistanceUnit);

        // The callback object is created once and reused by every loadData; resetData clears it
        // between loads.
        mRepo = FitnessRepositories.getActivityRepository() ;
        mMyGetActivityDataCallback = new MyGetActivityDataCallback(this) ;

        // create the initial data for displaying
        NavigationDatePicker.TimeDuration td = mDatePicker.getTimeDuration() ;
        // The fixed overlap reference (mCur*) and the picked range both start as the picker's
        // current range.
        mCurStartTime = mPickedStartTime = td.mStartTime ;
        mCurEndTime = mPickedEndTime = td.mEndTime ;

        initCurDayEndTime();

        // set current day-end-time to chart-view
        mChartView.setCurDayEndTime(mCurDayEndTime);

        return baseView;
    }

    @Override
    public void onResume() {
        super.onResume() ;
        reloadData(); // must before "registerActivityObserver"
        // Registered only while resumed; a change notification then reruns reloadData through
        // onChanged.
        mRepo.registerActivityObserver(this) ;
    }

    @Override
    public void onPause() {
        super.onPause() ;
        // Pairs with the registration in onResume, so no change notifications reach a paused
        // fragment.
        mRepo.unregisterActivityObserver(this) ;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // GA screen name (sub-page)
        if (isVisibleToUser) {
            // Reports the class's simple name as the screen name each time the page becomes
            // visible.
            GaTrackerHelper.sendScreenName(GaTrackerHelper.TrackerId.APP_TRACKER, getClass().getSimpleName());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState) ;
        // The saved picker state is handed back through setSavedInstanceState in onCreateView.
        mDatePicker.saveInstanceState(outState);
    }

    /**
     * Reloads the picker's current range only when it overlaps the range captured in onCreateView:
     * the reference start lies in [start, end) or the reference end lies in (start, end]. Example:
     * with reference week S0..E0, a picker still on that week reloads, while a picker moved one
     * week back ends before S0, so nothing is reloaded.
     */
    private void reloadData() {
        NavigationDatePicker.TimeDuration td = mDatePicker.getTimeDuration();
        if (td != null && ((mCurStartTime >= td.mStartTime && mCurStartTime < td.mEndTime) ||
                (mCurEndTime > td.mStartTime && mCurEndTime <= td.mEndTime))){
            // reload
            loadData(td.mStartTime, td.mEndTime);
        }
    }

    @Override
    public void onChanged() {
        reloadData();
    }

    /**
     * Records the id, clears the chart, and points both the chart and mCurStrategy at the matching
     * strategy, then refreshes both progress rows and redraws. An id outside the four buttons
     * still clears the chart but keeps the previous strategy.
     */
    private void setStrategy(int id) {
        mCurBtnId = id ;

        // reset chart's data
        mChartView.reset() ;

        // set the proper strategy
        switch (id) {
            case R.id.btn_steps:
                mChartView.setStrategy(mStepStrategy);
                mCurStrategy = mStepStrategy ;
                break;
            case R.id.btn_calories:
                mChartView.setStrategy(mCaloriesStrategy);
                mCurStrategy = mCaloriesStrategy ;
                break;
            case R.id.btn_active_duration:
                mChartView.setStrategy(mActiveDurationStrategy);
                mCurStrategy = mActiveDurationStrategy ;
                break;
            case R.id.btn_distance:
                mChartView.setStrategy(mDistanceStrategy);
                mCurStrategy = mDistanceStrategy ;
                break;
        }

        // update the progress data on UI
        updateThisWeekProgress();
        updateLastWeekProgress();

        // invalidate the chart
        mChartView.invalidate();
    }

    /**
     * Last millisecond of today in local time: one millisecond before tomorrow's midnight.
     */
    private void initCurDayEndTime() {
        // Calendar uses the default time zone here, so the end of day is local.
        Calendar c = Calendar.getInstance(Locale.getDefault());
        int year = c.get(Calendar.YEAR) ;
        int month = c.get(Calendar.MONTH) ;
        int day = c.get(Calendar.DAY_OF_MONTH) ;
        // clear() drops the time fields, so set(year, month, day) gives local midnight today;
        // adding one DATE rolls over month and year ends, moving the last day of a month to the
        // first of the next.
        c.clear();
        c.set(year, month, day);
        c.add(Calendar.DATE, 1);
        mCurDayEndTime = (c.getTimeInMillis() - 1) ;
    }

    /**
     * Takes four successive values from Utils.incSerialNumber, one per request of a load, and
     * keeps the last in mSerialNumber for the next call.
     */
    private void incRequestCode() {
        mCurLoadDataTWRequestCode = mSerialNumber = Utils.incSerialNumber(mSerialNumber) ;
        mCurLoadGoalTWDataRequestCode = mSerialNumber = Utils.incSerialNumber(mSerialNumber) ;
        mCurLoadDataLWRequestCode = mSerialNumber = Utils.incSerialNumber(mSerialNumber) ;
        mCurLoadGoalLWDataRequestCode = mSerialNumber = Utils.incSerialNumber(mSerialNumber) ;
    }

    /**
     * Requests this week's info and goals over the picked range widened by one day on each side,
     * and last week's over the picked range shifted back seven days without widening. Example:
     * picked S..E gives S-86400000..E+86400000 and S-604800000..E-604800000. The callback's ranges
     * are recorded last and are read when replies arrive.
     */
    private void loadData(long startTime, long endTime) {
        incRequestCode();

        mPickedStartTime = startTime ;
        mPickedEndTime = endTime ;

        long startTimeExt = mPickedStartTime - 86400000L ;   // add left blank day
        long endTimeExt = mPickedEndTime + 86400000L ;       // add right blank day

        // reset old data before calling loading data from DB
        mMyGetActivityDataCallback.resetData();

        /* for this week data */
        mRepo.getActivityInfo(mContext,
                                        startTimeExt,                          // include bar space
                                        endTimeExt,                            // include bar space
                                        mCurLoadDataTWRequestCode,
                                        mMyGetActivityDataCallback) ;
        mRepo.getActivityGoal(mContext,
                                        startTimeExt,                          // include bar space
                                        endTimeExt,                            // include bar space
                                        mCurLoadGoalTWDataRequestCode,
                                        mMyGetActivityDataCallback);

        /* for last week data */
        long startTimeLast = mPickedStartTime - 86400000L * 7;   // a week ago
        long endTimeLast = mPickedEndTime - 86400000L * 7;       // a week ago
        mRepo.getActivityInfo(mContext,
                                        startTimeLast,
                                        endTimeLast,
                                        mCurLoadDataLWRequestCode,
                                        mMyGetActivityDataCallback) ;
        mRepo.getActivityGoal(mContext,
                                        startTimeLast,
                                        endTimeLast,
                                        mCurLoadGoalLWDataRequestCode,
                                        mMyGetActivityDataCallback);

        // updateThisWeekData and updateLastWeekData use these stored ranges for padding and for
        // the chart's ranges.
        mMyGetActivityDataCallback.setThisWeekTimeRange(mPickedStartTime, mPickedEndTime,
                                                        startTimeExt, endTimeExt,
                                                        startTimeLast, endTimeLast);
    }

    /**
     * Requires mCurStrategy to be set. Example: 135.5 sets the bar to 100 and shows the thumb,
     * while 42.7 sets it to 42 (the int cast truncates) and hides the thumb; the text comes from
     * Utils.getProgressWithLimited either way.
     */
    private void updateThisWeekProgress() {
        float progress = mCurStrategy.getProgress() ;
        mTitleThisWeek.setText(Utils.getProgressWithLimited(progress));
        mProgressThisWeek.setProgress((int)(progress < 100f ? progress : 100f ));
        mThumbThisWeek.setVisibility(progress < 100f ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Same clamping as the this-week row, fed by the strategy's last-week value.
     */
    private void updateLastWeekProgress() {
        float progress = mCurStrategy.getLastWeekProgress();
        mTitleLastWeek.setText(Utils.getProgressWithLimited(progress));
        mProgressLastWeek.setProgress((int)(progress < 100f ? progress : 100f));
        mThumbLastWeek.setVisibility(progress < 100f ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Static and holding the fragment only through a WeakReference, so pending repository replies
     * don't keep the fragment alive; once the fragment is collected, replies are ignored. It keeps
     * each week's info list and goal list until both have arrived.
     */
    private static class MyGetActivityDataCallback implements ActivityRepository.GetActivityCallback,
                                                                ActivityRepository.GetActivityGoalCallback {
        private ArrayList<ActivityInfo> mThisWeekInfoList = null ;
        private ArrayList<ActivityGoalInfo> mThisWeekGoalInfoList = null ;
        private ArrayList<ActivityInfo> mLastWeekInfoList = null ;
        private ArrayList<ActivityGoalInfo> mLastWeekGoalInfoList = null ;
        private long mStartTime = 0 ;
        private long mEndTime = 0 ;
        private long mStartTimeExt = 0 ;
        private long mEndTimeExt = 0 ;
        private long mStartTimeLast = 0 ;
        private long mEndTimeLast = 0;
        /**
         * Nine labels: a blank, seven short weekday names starting at the first day of the week,
         * then another blank.
         */
        private ArrayList<String> mXAxisSpanLabelList = null ;
        private final WeakReference<ActivityWeekFragment> mFragment ;

        public MyGetActivityDataCallback(ActivityWeekFragment fragment) {
            mFragment = new WeakReference<>(fragment) ;

            // getShortWeekdays has an empty entry at index 0 and names at 1 to 7 for
            // Calendar.SUNDAY through SATURDAY.
            String[] namesOfDays = DateFormatSymbols.getInstance().getShortWeekdays();

            int nFirstDayOfWeek = WellnessUtils.getFirstDayOfWeek(fragment.getActivity()) ;

            mXAxisSpanLabelList = new ArrayList<>() ;
            mXAxisSpanLabelList.add("");   // for out of range display (left hand side)
            for(int i = 0 ; i < 7 ; i ++ ) {
                // Indices past 7 are bumped by one so the modulo skips the empty slot 0. With a
                // first day of 2, i = 0..5 gives 2..7, and i = 6 gives 8, raised to 9, and 9 % 8 =
                // 1.
                int index = (nFirstDayOfWeek + i > 7) ? (nFirstDayOfWeek + i + 1) : (nFirstDayOfWeek + i) ;
                mXAxisSpanLabelList.add(namesOfDays[index % 8].toUpperCase());   // short weekday name, starting from the first day of week
            }
            mXAxisSpanLabelList.add("");   // for out of range display (right hand side)
        }

        public void resetData() {
            mThisWeekInfoList = null ;
            mThisWeekGoalInfoList = null ;
            mLastWeekInfoList = null ;
            mLastWeekGoalInfoList = null ;
        }

        public void setThisWeekTimeRange(long startTime, long endTime,
                                         long startTimeExt, long endTimeExt,
                                         long startTimeLast, long endTimeLast) {
            mStartTime = startTime ;
            mEndTime = endTime ;

            mStartTimeExt = startTimeExt ;
            mEndTimeExt = endTimeExt ;

            mStartTimeLast = startTimeLast ;
            mEndTimeLast = endTimeLast ;
        }

        /**
         * Null lists and codes from older loads are ignored. A matching list is stored and the
         * week's update runs, but the update waits until the goal list is in as well, so arrival
         * order doesn't matter.
         */
        @Override
        public void onActivityLoaded(int requestCode, ArrayList<ActivityInfo> activityInfoList) {
            ActivityWeekFragment fragment = mFragment.get() ;
            if(fragment == null) {
                return ;
            }
            else if(activityInfoList != null) {
                if(requestCode == fragment.mCurLoadDataTWRequestCode) {        // this week
                    mThisWeekInfoList = activityInfoList ;
                    updateThisWeekData(fragment);
                }
                else if(requestCode == fragment.mCurLoadDataLWRequestCode) {     // last week
                    mLastWeekInfoList = activityInfoList ;
                    updateLastWeekData(fragment);
                }
            }
        }

        /**
         * Mirror of onActivityLoaded for goal lists, with the same code matching and waiting.
         */
        @Override
        public void onActivityGoalCallback(int requestCode, ArrayList<ActivityGoalInfo> goalInfoList) {
            ActivityWeekFragment fragment = mFragment.get() ;
            if(fragment == null) {
                return ;
            }
            else if(goalInfoList != null) {
                if(requestCode == fragment.mCurLoadGoalTWDataRequestCode) {        // this week
                    mThisWeekGoalInfoList = goalInfoList ;
                    updateThisWeekData(fragment);
                }
                else if(requestCode == fragment.mCurLoadGoalLWDataRequestCode) {     // last week
                    mLastWeekGoalInfoList = goalInfoList ;
                    updateLastWeekData(fragment);
                }
            }
        }

        /**
         * Runs only after both of this week's lists have arrived. It pads both to nine days from
         * the widened start and gives them to every strategy, so a button switch needs no reload.
         * It then sets the chart's labels, data and ranges, and calls setStrategy to rebuild the
         * chart for the selected metric.
         */
        private void updateThisWeekData(ActivityWeekFragment fragment) {
            if(mThisWeekInfoList != null && mThisWeekGoalInfoList != null) {
                // if missing some data, must be filled with invalid value
                mThisWeekInfoList = getInfoForEachDay(mThisWeekInfoList, mStartTimeExt, WEEK_DISPLAY_DAYS);
                mThisWeekGoalInfoList = getGoalsForEachDay(mThisWeekGoalInfoList, mStartTimeExt, WEEK_DISPLAY_DAYS);

                fragment.mStepStrategy.setThisWeekInfoData(mThisWeekInfoList, mThisWeekGoalInfoList, mStartTime, mEndTime);
                fragment.mCaloriesStrategy.setThisWeekInfoData(mThisWeekInfoList, mThisWeekGoalInfoList, mStartTime, mEndTime);
                fragment.mActiveDurationStrategy.setThisWeekInfoData(mThisWeekInfoList, mThisWeekGoalInfoList, mStartTime, mEndTime);
                fragment.mDistanceStrategy.setThisWeekInfoData(mThisWeekInfoList, mThisWeekGoalInfoList, mStartTime, mEndTime);

                fragment.mChartView.setXSpanLabelList(mXAxisSpanLabelList);
                fragment.mChartView.setActivityInfoList(mThisWeekInfoList);
                fragment.mChartView.setActivityGoalList(mThisWeekGoalInfoList);
                fragment.mChartView.setPickedTimeRange(mStartTime, mEndTime);   // setup picked time range
                fragment.mChartView.setDrawTimeRange(mStartTimeExt, mEndTimeExt); // setup draw time range

                fragment.setStrategy(fragment.mCurBtnId);  // update chart's data

                fragment.updateThisWeekProgress();
            }
        }

        /**
         * Pads last week to seven days from its unwidened start, matching the unwidened request
         * range, and updates only the strategies and the last-week row.
         */
        private void updateLastWeekData(ActivityWeekFragment fragment) {
            if(mLastWeekInfoList != null && mLastWeekGoalInfoList != null) {
                // if missing some data, must be filled with invalid value
                mLastWeekInfoList = getInfoForEachDay(mLastWeekInfoList, mStartTimeLast, WEEK_DISPLAY_DAYS-2);
                mLastWeekGoalInfoList = getGoalsForEachDay(mLastWeekGoalInfoList, mStartTimeLast, WEEK_DISPLAY_DAYS-2);

                fragment.mStepStrategy.setLastWeekInfoData(mLastWeekInfoList, mLastWeekGoalInfoList);
                fragment.mCaloriesStrategy.setLastWeekInfoData(mLastWeekInfoList, mLastWeekGoalInfoList);
                fragment.mActiveDurationStrategy.setLastWeekInfoData(mLastWeekInfoList, mLastWeekGoalInfoList);
                fragment.mDistanceStrategy.setLastWeekInfoData(mLastWeekInfoList, mLastWeekGoalInfoList);

                fragment.updateLastWeekProgress();
            }
        }

        /*
        * Returns one entry per day (nDay days from startTime); days without data
        * get a placeholder entry with zero values.
        * */
        private ArrayList<ActivityInfo> getInfoForEachDay(ArrayList<ActivityInfo> infoList, long startTime, int nDay) {
            ArrayList<ActivityInfo> newInfoList = infoList ;
            // A list already holding at least nDay entries is returned unchanged, as is null.
            if(infoList != null && infoList.size() < nDay) {  // missing some information
                newInfoList = new ArrayList<>();
                for(int i = 0 ; i < nDay ; i ++) {   // generate the list with a placeholder for each day
                    // Day boundaries come from Calendar in the default time zone, so a day across
                    // a daylight-saving change is 23 or 25 hours long rather than 86400000 ms.
                    Calendar dc = Calendar.getInstance();
                    dc.setTimeInMillis(startTime);
                    dc.add(Calendar.DATE, i);
                    long st = dc.getTimeInMillis() ;
                    dc.add(Calendar.DATE, 1);
                    long et = dc.getTimeInMillis() - 1 ;
                    DurationInfo info = new DurationInfo(st, et);

                    ActivityInfo ai = new ActivityInfo(info, // time range
                                                        1, // dummy data
                                                        0,
                                                        0,
                                                        0f,
                                                        null);
                    newInfoList.add(ai);
                }

                int infoSize = infoList.size() ;
                int newInfoSize = newInfoList.size() ;
                for(int i = 0 ; i < infoSize ; i ++) {      // insert or replace the matched data
                    // use middle-time to find the matched one
                    ActivityInfo ai = infoList.get(i);
                    DurationInfo di = ai.getDuration();
                    // The midpoint keeps an entry's bucket independent of exact boundary
                    // milliseconds: an entry spanning startTime + 3 days to startTime + 4 days - 1
                    // has its midpoint 3.5 days in, giving index 3.
                    long mid = (di.getStartTime() + di.getEndTime()) / 2 ;
                    int index = (int)((mid - startTime) / 86400000L);

                    // fill the earned information to the new list (fixed size)
                    if(index >= 0 && index < newInfoSize) {
                        newInfoList.set(index, ai);
                    }
                }
            }
            return newInfoList ;
        }

        /*
        * Returns one goal per day (nDay days from startTime), taken from the latest
        * goal set up to the end of that day, or the default step goal if none.
        * */
        private ArrayList<ActivityGoalInfo> getGoalsForEachDay(ArrayList<ActivityGoalInfo> goalInfoList, long startTime, int nDay) {
                // Always returns exactly nDay goals; an empty input yields nDay defaults.
                ArrayList<ActivityGoalInfo> newGoalInfoList = new ArrayList<>() ;
                int goalSize = goalInfoList.size();

                // set the start time as UTC date (for moving day as per each day)
                Calendar c = Calendar.getInstance();
                Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")) ;
                c.setTimeInMillis(startTime);
                int year = c.get(Calendar.YEAR) ;
                int month = c.get(Calendar.MONTH) ;
                int day = c.get(Calendar.DAY_OF_MONTH) ;
                // Moves startTime's local calendar date to midnight UTC of that same date.
                // Stepping by 86400000 ms in UTC then lands on midnight of each following date,
                // since UTC has no daylight-saving shifts. In a zone eight hours ahead of UTC, the
                // result is eight hours later than the local midnight.
                utcCalendar.clear();
                utcCalendar.set(year, month, day);
                long utcStartTime = utcCalendar.getTimeInMillis() ;


                for(int i = 0 ; i < nDay ; i ++) {   // generate one goal for each day
                    long st = utcStartTime + (86400000L * i) ;
                    long et = st + 86400000L - 1 ;

                    boolean bAdded = false ;
                    // Walks from the last goal backward and takes the first one set at or before
                    // the day's end. With goalInfoList in ascending time order, that is the goal
                    // in effect that day. Example: for goals at t1 < t2 and et between them, t2 is
                    // skipped and t1 is taken.
                    for(int j = goalSize - 1 ; j >= 0 ; j --) {
                        ActivityGoalInfo agi = goalInfoList.get(j);

                        if(et >= agi.getTime()) {
                            // The copy keeps the goal's type and value but is stamped with the
                            // day's start st.
                            newGoalInfoList.add(new ActivityGoalInfo(st, // new time
                                    agi.getType(),    // old data
                                    agi.getGoalValue()));  // old data
                            bAdded = true ;
                            break;
                        }
                    }

                    if(!bAdded) {   // user didn't set step goal at all
                        newGoalInfoList.add(
                                // default data
                                ActivityGoalSetupActivity.StepsStrategy.getDefaultStepGoal(st)
                        );
                    }
                }

            return newGoalInfoList ;
        }
    }

    private class MyDateCallback implements NavigationDatePicker.IDateCallback {

        /**
         * A picker change loads the new range directly, without the overlap check in reloadData.
         */
        @Override
        public void onDateChanged(long startTime, long endTime) {
            loadData(startTime, endTime);
        }
    }

    private class ClickedCallback implements SwitchButtons.IClickCallback {

        /**
         * A button click only switches the metric without reloading, since every strategy already
         * holds the loaded data.
         */
        @Override
        public void onClicked(int id) {
            setStrategy(id);
        }
    }
}
