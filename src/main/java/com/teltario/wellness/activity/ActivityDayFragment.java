/*
 * Shows one day of activity: a main chart with a progress ring for the day's goal metric, plus
 * three smaller panels for the remaining metrics among steps, calories, active duration and
 * distance. onCreateView reads the capability and distance-unit arguments, binds the views, builds
 * the four chart strategies and takes the picker's initial day range. loadData then asks the
 * repository for activity samples and goal entries under fresh request codes.
 * MyGetActivityDataCallback keeps both replies, drops stale or null ones, and once both are
 * present it samples the activity, feeds every strategy and fills the panels by goal type. Date
 * picks reload directly, while onResume and repository change notices go through reloadData's
 * overlap check against the initial range.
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
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.ga.GaTrackerHelper;
import com.teltario.wellness.widget.ZenFitProgressBar;
import com.teltario.wellness.widget.activity.ActivityCurveChartView;
import com.teltario.wellness.widget.activity.NavigationDatePicker;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Acts both as a pager page, supplying its title, and as a repository observer whose onChanged
 * triggers a conditional reload.
 */
public class ActivityDayFragment extends Fragment implements ActivityDetailFragment.MyFragmentPagerAdapter.IFragmentCallback, ActivityRepository.ActivityObserver {
    private static final String TAG = ActivityDayFragment.class.getSimpleName();

    /**
     * Packed int values passed to setGradientColors as the start and end of the main goal chart's
     * gradient.
     */
    public static final int PATH_GRADIENT_GOAL_START = -15670043;
    public static final int PATH_GRADIENT_GOAL_END = -2035673;

    /**
     * Passed as both the start and the end value for each smaller panel's chart, so those charts
     * get one value along the whole gradient.
     */
    public static final int PATH_GRADIENT_OTHERS = 1292840039;

    /**
     * Receives both repository replies for the current load and renders the day once both lists
     * are present; one instance is created per view and reused across loads, with resetData
     * clearing it between them.
     */
    private static class MyGetActivityDataCallback implements ActivityRepository.GetActivityCallback, ActivityRepository.GetActivityGoalCallback {
        /**
         * Ten minutes in milliseconds (10 × 60 × 1000 = 600000), the period width handed to the
         * sampler.
         */
        private static final long SAMPLING_PERIOD = 10 * 60 * 1000;

        /**
         * Weak so that a pending repository reply does not keep a destroyed fragment alive; each
         * callback checks get() for null before using it.
         */
        private final WeakReference<ActivityDayFragment> mFragment;
        /**
         * Null means the reply for the current load has not arrived yet; updateChartData waits
         * until neither list is null.
         */
        private ArrayList<ActivityInfo> mActivityInfoList = null;
        private ArrayList<ActivityGoalInfo> mGoalInfoList = null;
        /**
         * Built once in the constructor and shared by the main chart and the smaller ones on every
         * redraw.
         */
        private ArrayList<String> mXLabelList = null;

        public MyGetActivityDataCallback(ActivityDayFragment fragment) {
            mFragment = new WeakReference<ActivityDayFragment>(fragment);
            // Needs fragment.mCurStartTime to be set already, which is why onCreateView creates
            // this callback only after reading the picker's range.
            this.initXLabels(fragment.mCurStartTime);
        }

        /**
         * Called at the start of each load so that the next render waits for both new replies;
         * otherwise a new activity list could be drawn with the previous range's goals.
         */
        public void resetData() {
            mActivityInfoList = null;
            mGoalInfoList = null;
        }

        @Override
        public void onActivityLoaded(int requestCode, ArrayList<ActivityInfo> activityInfoList) {
            ActivityDayFragment fragment = mFragment.get();
            // A reply is kept only if its request code equals the fragment's current one; replies
            // from an earlier load, issued before loadData advanced the code, are dropped, and so
            // are null lists.
            if (fragment != null && activityInfoList != null && fragment.mCurLoadDataRequestCode == requestCode) {
                mActivityInfoList = activityInfoList;
                updateChartData(fragment);
            }
        }

        @Override
        public void onActivityGoalCallback(int requestCode, ArrayList<ActivityGoalInfo> goalInfoList) {
            ActivityDayFragment fragment = mFragment.get();
            // Same filtering as onActivityLoaded, but checked against the separate goal request
            // code.
            if (fragment != null && goalInfoList != null && fragment.mCurLoadGoalDataRequestCode == requestCode) {
                mGoalInfoList = goalInfoList;
                updateChartData(fragment);
            }
        }

        private void updateChartData(ActivityDayFragment fragment) {
            // Whichever reply arrives first stops here, and the second reply performs the render.
            if (mActivityInfoList == null || mGoalInfoList == null) {
                return;
            }
            Activity activity = fragment.getActivity();
            // Replies can arrive after the fragment is detached, when getResources and the views
            // can no longer be used.
            if (activity == null || !fragment.isAdded()) {
                return;
            }

            Resources res = fragment.getResources();


            // With no stored goal, a default step goal for the picked day is added, so index 0,
            // which getGoalType and getGoalValue read below, exists.
            if (mGoalInfoList.isEmpty()) {
                mGoalInfoList.add(ActivityGoalSetupActivity.StepsStrategy.getDefaultStepGoal(fragment.mPickedStartTime));
            }

            // The sampled list replaces the raw one in the field and is what every strategy and
            // chart receives. 144 periods of 600000 ms add up to 86400000 ms, one 24-hour day.
            mActivityInfoList = Utils.samplingActivityInfo(
                    mActivityInfoList,
                    fragment.mPickedStartTime,
                    fragment.mPickedEndTime,
                    SAMPLING_PERIOD,
                    144
            );

            // All four strategies get the same lists, because the main chart and the three panels
            // each draw with one of them.
            fragment.mStepStrategy.setDayInfoData(mActivityInfoList, mGoalInfoList);
            fragment.mCaloriesStrategy.setDayInfoData(mActivityInfoList, mGoalInfoList);
            fragment.mActiveDurationStrategy.setDayInfoData(mActivityInfoList, mGoalInfoList);
            fragment.mDistanceStrategy.setDayInfoData(mActivityInfoList, mGoalInfoList);
            // Index of the panel to hide, or -1 for none. It stays -1 when the goal type matches
            // no case, and then the header and panels keep what they showed before.
            int curChartIndex = -1;

            // The goal type of entry 0, read through the step strategy, decides which metric takes
            // the main chart: 0 steps, 1 calories, 2 active duration, 3 distance. The other three
            // metrics fill panels 0 to 2 in the order steps, calories, active duration, distance.
            switch (fragment.mStepStrategy.getGoalType(0)) {
                case 0:
                    fragment.mGoalChartView.setStrategy(fragment.mStepStrategy);
                    fragment.mGoalIcon.setImageResource(R.drawable.asus_zenfit_activity_daily_icon_step);
                    fragment.mGoalTitle.setText(R.string.activity_day_tab_steps_info_title);
                    // The cast drops any fractional part of the progress value.
                    fragment.mGoalProgressBar.setProgress((int)fragment.mStepStrategy.getProgress());
                    fragment.mGoalValuesNumText.setText(fragment.mStepStrategy.getDisplayedValueString(fragment.mStepStrategy.getSumValue()));
                    // The denominator text formats the goal of entry 0 into the
                    // activity_day_tab_goal_info_value string.
                    fragment.mGoalValuesDenoText.setText(res.getString(R.string.activity_day_tab_goal_info_value, fragment.mStepStrategy.getDisplayedValueString(fragment.mStepStrategy.getGoalValue(0))));
                    fragment.mGoalValuesUnit.setText(fragment.mStepStrategy.getDisplayedUnitStringResId());
                    // Each panel gets the icon, title, summed value and unit of one remaining
                    // metric, plus the strategy its chart draws with.
                    fragment.mOtherChartInfoLayouts[0].setData(
                            R.drawable.asus_zenfit_activity_daily_icon_calories,
                            R.string.activity_day_tab_calories_info_title,
                            fragment.mCaloriesStrategy.getDisplayedValueString(fragment.mCaloriesStrategy.getSumValue()),
                            fragment.mCaloriesStrategy.getDisplayedUnitStringResId(),
                            fragment.mCaloriesStrategy);
                    // Panel 1 holds active duration in this layout, so it is the panel hidden
                    // unless the capability bit below is set.
                    curChartIndex = 1;
                    fragment.mOtherChartInfoLayouts[1].setData(
                            R.drawable.asus_zenfit_activity_daily_icon_active_duration,
                            R.string.activity_day_tab_active_duration_info_title,
                            fragment.mActiveDurationStrategy.getDisplayedValueString(fragment.mActiveDurationStrategy.getSumValue()),
                            fragment.mActiveDurationStrategy.getDisplayedUnitStringResId(),
                            fragment.mActiveDurationStrategy);
                    fragment.mOtherChartInfoLayouts[2].setData(
                            R.drawable.asus_zenfit_activity_daily_icon_distance,
                            R.string.activity_day_tab_distance_info_title,
                            fragment.mDistanceStrategy.getDisplayedValueString(fragment.mDistanceStrategy.getSumValue()),
                            fragment.mDistanceStrategy.getDisplayedUnitStringResId(),
                            fragment.mDistanceStrategy);
                    break;

                case 1:
                    fragment.mGoalChartView.setStrategy(fragment.mCaloriesStrategy);
                    fragment.mGoalIcon.setImageResource(R.drawable.asus_zenfit_activity_daily_icon_calories);
                    fragment.mGoalTitle.setText(R.string.activity_day_tab_calories_info_title);
                    fragment.mGoalProgressBar.setProgress((int)fragment.mCaloriesStrategy.getProgress());
                    fragment.mGoalValuesNumText.setText(fragment.mCaloriesStrategy.getDisplayedValueString(fragment.mCaloriesStrategy.getSumValue()));
                    fragment.mGoalValuesDenoText.setText(res.getString(R.string.activity_day_tab_goal_info_value, fragment.mCaloriesStrategy.getDisplayedValueString(fragment.mCaloriesStrategy.getGoalValue(0))));
                    // Unlike in the other cases, the unit here comes from a fixed string resource
                    // instead of from the strategy.
                    fragment.mGoalValuesUnit.setText(R.string.activity_calories_info_unit);
                    fragment.mOtherChartInfoLayouts[0].setData(
                            R.drawable.asus_zenfit_activity_daily_icon_step,
                            R.string.activity_day_tab_steps_info_title,
                            fragment.mStepStrategy.getDisplayedValueString(fragment.mStepStrategy.getSumValue()),
                            fragment.mStepStrategy.getDisplayedUnitStringResId(),
                            fragment.mStepStrategy);
                    // Panel 1, which again holds active duration, is marked for hiding.
                    curChartIndex = 1;
                    fragment.mOtherChartInfoLayouts[1].setData(
                            R.drawable.asus_zenfit_activity_daily_icon_active_duration,
                            R.string.activity_day_tab_active_duration_info_title,
                            fragment.mActiveDurationStrategy.getDisplayedValueString(fragment.mActiveDurationStrategy.getSumValue()),
                            fragment.mActiveDurationStrategy.getDisplayedUnitStringResId(),
                            fragment.mActiveDurationStrategy);
                    fragment.mOtherChartInfoLayouts[2].setData(
                            R.drawable.asus_zenfit_activity_daily_icon_distance,
                            R.string.activity_day_tab_distance_info_title,
                            fragment.mDistanceStrategy.getDisplayedValueString(fragment.mDistanceStrategy.getSumValue()),
                            fragment.mDistanceStrategy.getDisplayedUnitStringResId(),
                            fragment.mDistanceStrategy);
                    break;

                case 2:
                    // Active duration is the main chart here, so curChartIndex stays -1 and all
                    // three panels are shown.
                    fragment.mGoalChartView.setStrategy(fragment.mActiveDurationStrategy);
                    fragment.mGoalIcon.setImageResource(R.drawable.asus_zenfit_activity_daily_icon_active_duration);
                    fragment.mGoalTitle.setText(R.string.activity_day_tab_active_duration_info_title);
                    fragment.mGoalProgressBar.setProgress((int)fragment.mActiveDurationStrategy.getProgress());
                    fragment.mGoalValuesNumText.setText(fragment.mActiveDurationStrategy.getDisplayedValueString(fragment.mActiveDurationStrategy.getSumValue()));
                    fragment.mGoalValuesDenoText.setText(res.getString(R.string.activity_day_tab_goal_info_value, fragment.mActiveDurationStrategy.getDisplayedValueString(fragment.mActiveDurationStrategy.getGoalValue(0))));
                    fragment.mGoalValuesUnit.setText(fragment.mActiveDurationStrategy.getDisplayedUnitStringResId());
                    fragment.mOtherChartInfoLayouts[0].setData(
                            R.drawable.asus_zenfit_activity_daily_icon_step,
                            R.string.activity_day_tab_steps_info_title,
                            fragment.mStepStrategy.getDisplayedValueString(fragment.mStepStrategy.getSumValue()),
                            fragment.mStepStrategy.getDisplayedUnitStringResId(),
                            fragment.mStepStrategy);
                    fragment.mOtherChartInfoLayouts[1].setData(
                            R.drawable.asus_zenfit_activity_daily_icon_calories,
                            R.string.activity_day_tab_calories_info_title,
                            fragment.mCaloriesStrategy.getDisplayedValueString(fragment.mCaloriesStrategy.getSumValue()),
                            fragment.mCaloriesStrategy.getDisplayedUnitStringResId(),
                            fragment.mCaloriesStrategy);
                    fragment.mOtherChartInfoLayouts[2].setData(
                            R.drawable.asus_zenfit_activity_daily_icon_distance,
                            R.string.activity_day_tab_distance_info_title,
                            fragment.mDistanceStrategy.getDisplayedValueString(fragment.mDistanceStrategy.getSumValue()),
                            fragment.mDistanceStrategy.getDisplayedUnitStringResId(),
                            fragment.mDistanceStrategy);
                    break;

                case 3:
                    fragment.mGoalChartView.setStrategy(fragment.mDistanceStrategy);
                    fragment.mGoalIcon.setImageResource(R.drawable.asus_zenfit_activity_daily_icon_distance);
                    fragment.mGoalTitle.setText(R.string.activity_day_tab_distance_info_title);
                    fragment.mGoalProgressBar.setProgress((int)fragment.mDistanceStrategy.getProgress());
                    fragment.mGoalValuesNumText.setText(fragment.mDistanceStrategy.getDisplayedValueString(fragment.mDistanceStrategy.getSumValue()));
                    // The goal number uses getGoalValueString here, whereas the other cases use
                    // getDisplayedValueString.
                    fragment.mGoalValuesDenoText.setText(res.getString(R.string.activity_day_tab_goal_info_value, fragment.mDistanceStrategy.getGoalValueString(fragment.mDistanceStrategy.getGoalValue(0))));
                    fragment.mGoalValuesUnit.setText(fragment.mDistanceStrategy.getDisplayedUnitStringResId());
                    fragment.mOtherChartInfoLayouts[0].setData(
                            R.drawable.asus_zenfit_activity_daily_icon_step,
                            R.string.activity_day_tab_steps_info_title,
                            fragment.mStepStrategy.getDisplayedValueString(fragment.mStepStrategy.getSumValue()),
                            fragment.mStepStrategy.getDisplayedUnitStringResId(),
                            fragment.mStepStrategy);
                    fragment.mOtherChartInfoLayouts[1].setData(
                            R.drawable.asus_zenfit_activity_daily_icon_calories,
                            R.string.activity_day_tab_calories_info_title,
                            fragment.mCaloriesStrategy.getDisplayedValueString(fragment.mCaloriesStrategy.getSumValue()),
                            fragment.mCaloriesStrategy.getDisplayedUnitStringResId(),
                            fragment.mCaloriesStrategy);
                    // Active duration moves to panel 2 in this layout, so that index is the one
                    // marked for hiding.
                    curChartIndex = 2;
                    fragment.mOtherChartInfoLayouts[2].setData(
                            R.drawable.asus_zenfit_activity_daily_icon_active_duration,
                            R.string.activity_day_tab_active_duration_info_title,
                            fragment.mActiveDurationStrategy.getDisplayedValueString(fragment.mActiveDurationStrategy.getSumValue()),
                            fragment.mActiveDurationStrategy.getDisplayedUnitStringResId(),
                            fragment.mActiveDurationStrategy);
                    break;
            }

            // The main chart gets the picked range both as its picked range and as its draw range,
            // then reset and invalidate make it redraw with the new list.
            fragment.mGoalChartView.setXLabelList(mXLabelList);
            fragment.mGoalChartView.setPickedTimeRange(fragment.mPickedStartTime, fragment.mPickedEndTime);
            fragment.mGoalChartView.setDrawTimeRange(fragment.mPickedStartTime, fragment.mPickedEndTime);
            // The panels below receive the same sampled list, x labels and ranges.
            fragment.mGoalChartView.setActivityInfoList(mActivityInfoList);
            fragment.mGoalChartView.reset();
            fragment.mGoalChartView.invalidate();

            // With this capability bit set, no chart gets hidden
            if ((fragment.mDeviceCapability & 0x8000) == 0x8000) {
                curChartIndex = -1;
            }

            // Each panel is made visible first, so a panel hidden for an earlier day reappears.
            // Only the panel at curChartIndex is then set to GONE, and it gets no chart data.
            for (int i = 0; i < fragment.mOtherChartInfoLayouts.length; ++i) {
                fragment.mOtherChartInfoLayouts[i].setVisibility(View.VISIBLE);
                if (i != curChartIndex) {
                    fragment.mOtherChartInfoLayouts[i].mChartView.setXLabelList(mXLabelList);
                    fragment.mOtherChartInfoLayouts[i].mChartView.setPickedTimeRange(fragment.mPickedStartTime, fragment.mPickedEndTime);
                    fragment.mOtherChartInfoLayouts[i].mChartView.setDrawTimeRange(fragment.mPickedStartTime, fragment.mPickedEndTime);
                    fragment.mOtherChartInfoLayouts[i].mChartView.setActivityInfoList(mActivityInfoList);
                    fragment.mOtherChartInfoLayouts[i].mChartView.reset();
                    fragment.mOtherChartInfoLayouts[i].mChartView.invalidate();
                } else {
                    fragment.mOtherChartInfoLayouts[curChartIndex].setVisibility(View.GONE);
                }
            }
        }

        /**
         * Five labels at 4-hour steps after startTime, formatted HH:mm; a start at 00:00 gives
         * 04:00, 08:00, 12:00, 16:00 and 20:00. They come from the initial start time only and are
         * reused for every loaded day.
         */
        private void initXLabels(long startTime) {
            Calendar c = Calendar.getInstance();
            // Four hours in milliseconds: 4 × 3600000 = 14400000.
            long diff = 4 * 60 * 60 * 1000;
            mXLabelList = new ArrayList<String>();

            c.setTimeInMillis(startTime + diff);
            mXLabelList.add(new SimpleDateFormat("HH:mm").format(c.getTime()));
            c.setTimeInMillis(startTime + 2 * diff);
            mXLabelList.add(new SimpleDateFormat("HH:mm").format(c.getTime()));
            c.setTimeInMillis(startTime + 3 * diff);
            mXLabelList.add(new SimpleDateFormat("HH:mm").format(c.getTime()));
            c.setTimeInMillis(startTime + 4 * diff);
            mXLabelList.add(new SimpleDateFormat("HH:mm").format(c.getTime()));
            c.setTimeInMillis(startTime + 5 * diff);
            mXLabelList.add(new SimpleDateFormat("HH:mm").format(c.getTime()));
        }
    }

    /**
     * Holds the views of one smaller panel, each looked up by child id inside its own
     * RelativeLayout, so the three panels share one layout structure.
     */
    private static class ChartInfoLayout {
        public RelativeLayout mParent = null;
        public ImageView mIcon = null;
        public TextView mTitle = null;
        public TextView mValue = null;
        public TextView mUnit = null;

        public ActivityCurveChartView mChartView = null;

        public ChartInfoLayout(RelativeLayout parent) {
            mParent = parent;
            mIcon = (ImageView) parent.findViewById(R.id.info_header_icon);
            mTitle = (TextView) parent.findViewById(R.id.info_header_title);
            mValue = (TextView) parent.findViewById(R.id.info_header_value);
            mUnit = (TextView) parent.findViewById(R.id.info_header_unit);

            mChartView = (ActivityCurveChartView) parent.findViewById(R.id.info_chart_view);
            mChartView.setGradientColors(PATH_GRADIENT_OTHERS, PATH_GRADIENT_OTHERS);
        }

        /**
         * Fills the header and the strategy only; the chart's time range and data are set
         * separately in updateChartData.
         */
        public void setData(int iconResId, int titleResId, String value, int unitResId, ActivityCurveChartView.IStrategy strategy) {
            mIcon.setImageResource(iconResId);
            mTitle.setText(titleResId);
            mValue.setText(value);
            mUnit.setText(unitResId);
            mChartView.setStrategy(strategy);
        }

        /**
         * Applies to the whole panel, header and chart together.
         */
        public void setVisibility(int visibility) {
            mParent.setVisibility(visibility);
        }
    }

    private Context mContext = null;
    /**
     * Current request codes; loadData advances both, and the callback ignores replies that carry
     * any other code.
     */
    private int mCurLoadDataRequestCode = 0;
    private int mCurLoadGoalDataRequestCode = 0;

    /**
     * Day range taken from the picker at view creation and not changed afterwards. It is used by
     * reloadData's overlap test, the x labels and setCurDayEndTime.
     */
    private long mCurStartTime = 0;
    private long mCurEndTime = 0;
    /**
     * Range of the latest load, read by the callback for sampling, for the default goal and for
     * the chart ranges.
     */
    private long mPickedStartTime = 0;
    private long mPickedEndTime = 0;

    private ActivityRepository mRepo = null;
    private MyGetActivityDataCallback mMyGetActivityDataCallback = null;

    private ActivityCurveChartView.StepStrategy mStepStrategy = null;
    private ActivityCurveChartView.CaloriesStrategy mCaloriesStrategy = null;
    private ActivityCurveChartView.ActiveDurationStrategy mActiveDurationStrategy = null;
    private ActivityCurveChartView.DistanceStrategy mDistanceStrategy = null;

    private NavigationDatePicker mDatePicker = null;

    private ZenFitProgressBar mGoalProgressBar = null;
    private ActivityCurveChartView mGoalChartView = null;
    private ImageView mGoalIcon = null;
    private TextView mGoalTitle = null;
    private TextView mGoalValuesNumText = null;
    private TextView mGoalValuesDenoText = null;
    private TextView mGoalValuesUnit = null;

    private TextView mTimeStampText = null;

    private ChartInfoLayout[] mOtherChartInfoLayouts = null;

    /**
     * Bit flags from the deviceCapability argument, 0 when the argument is absent; only bit 0x8000
     * is tested here.
     */
    private int mDeviceCapability = 0;
    /**
     * Distance unit from the profile argument, 0 when there is no profile; it must be read before
     * the distance strategy is built.
     */
    private int mDistanceUnit = 0;

    /**
     * Title of this page in the pager that hosts it.
     */
    @Override
    public int getPageTitleResId() {
        return R.string.activity_day_tab_title;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Either onAttach overload stores the host as the context that is later passed to the date
        // picker and to the repository calls.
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are read first because mDistanceUnit feeds the DistanceStrategy
        // constructor further down.
        Bundle args = this.getArguments();
        if (args != null) {
            mDeviceCapability = args.getInt("deviceCapability", 0);
            Profile profile = (Profile) args.getSerializable("profile");
            if (profile != null) {
                mDistanceUnit = profile.getDistance_unit();
            }
        }

        View baseView = inflater.inflate(R.layout.fragment_activity_day, container, false);

        Resources res = getResources();

        LinearLayout llDatePicker = (LinearLayout) baseView.findViewById(R.id.date_picker_navigation_layout);
        mDatePicker = new NavigationDatePicker(mContext, getChildFragmentManager(), llDatePicker, 0, new MyDateCallback());
        // Applied before getTimeDuration is read below, so any restored state is in place when the
        // initial range is taken.
        mDatePicker.setSavedInstanceState(savedInstanceState);

        mGoalProgressBar = (ZenFitProgressBar) baseView.findViewById(R.id.progress);
        mGoalProgressBar.setType(ZenFitProgressBar.TYPE.CIRCLE);
        mGoalProgressBar.setProgressHeightPX(res.getDimensionPixelSize(R.dimen.activity_progress_bar_height));

        mGoalChartView = (ActivityCurveChartView) baseView.findViewById(R.id.goal_info_chartview);
        mGoalChartView.setGradientColors(PATH_GRADIENT_GOAL_START, PATH_GRADIENT_GOAL_END);

        mGoalIcon = (ImageView) baseView.findViewById(R.id.goal_info_header_icon);
        mGoalTitle = (TextView) baseView.findViewById(R.id.goal_info_header_title);
        mGoalValuesNumText = (TextView) baseView.findViewById(R.id.goal_info_header_progress_value_num);
        mGoalValuesDenoText = (TextView) baseView.findViewById(R.id.goal_info_header_progress_value_deno);
        mGoalValuesUnit = (TextView) baseView.findViewById(R.id.goal_info_progress_unit);

        mTimeStampText = (TextView) baseView.findViewById(R.id.info_header_timestamp);

        int i = 0;
        // The three panels are indexed 0 to 2 in layout order; updateChartData relies on this
        // order when it chooses which index to hide.
        mOtherChartInfoLayouts = new ChartInfoLayout[3];
        mOtherChartInfoLayouts[i++] = new ChartInfoLayout((RelativeLayout) baseView.findViewById(R.id.other_info_layout0));
        mOtherChartInfoLayouts[i++] = new ChartInfoLayout((RelativeLayout) baseView.findViewById(R.id.other_info_layout1));
        mOtherChartInfoLayouts[i++] = new ChartInfoLayout((RelativeLayout) baseView.findViewById(R.id.other_info_layout2));

        mStepStrategy = new ActivityCurveChartView.StepStrategy();
        mCaloriesStrategy = new ActivityCurveChartView.CaloriesStrategy();
        mActiveDurationStrategy = new ActivityCurveChartView.ActiveDurationStrategy();
        mDistanceStrategy = new ActivityCurveChartView.DistanceStrategy(mDistanceUnit);

        NavigationDatePicker.TimeDuration td = mDatePicker.getTimeDuration();
        // The initial and picked ranges start out equal; only the picked range moves with later
        // loads.
        mCurStartTime = mPickedStartTime = td.mStartTime;
        mCurEndTime = mPickedEndTime = td.mEndTime;

        // Each chart gets the end of the initial day.
        mGoalChartView.setCurDayEndTime(mCurEndTime);
        for (ChartInfoLayout chart : mOtherChartInfoLayouts) {
            chart.mChartView.setCurDayEndTime(mCurEndTime);
        }

        // The callback is created last because its constructor reads mCurStartTime.
        mRepo = FitnessRepositories.getActivityRepository();
        mMyGetActivityDataCallback = new MyGetActivityDataCallback(this);

        return baseView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timestamp shows the wall-clock time of the resume in h:mm a format.
        initTimeStamp();
        reloadData();
        // Registered after the reload and removed again in onPause, so change notices reach
        // onChanged only while the fragment is resumed.
        mRepo.registerActivityObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mRepo.unregisterActivityObserver(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reports the screen name only when the page becomes visible.
        if (isVisibleToUser) {
            GaTrackerHelper.sendScreenName(GaTrackerHelper.TrackerId.APP_TRACKER, this.getClass().getSimpleName());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the picker store its state, which onCreateView passes back through
        // setSavedInstanceState.
        mDatePicker.saveInstanceState(outState);
    }

    /**
     * Reloads only when an endpoint of the initial range falls inside the picker's range. With
     * initial day [D, D+1) and the picker on [D-1, D), the test D < D fails and so does D+1 <= D,
     * so nothing reloads. With the picker on [D, D+1), the first test passes.
     */
    private void reloadData() {
        NavigationDatePicker.TimeDuration td = mDatePicker.getTimeDuration();
        // A null duration skips the reload.
        if (td != null) {
            if ((mCurStartTime >= td.mStartTime && mCurStartTime < td.mEndTime) ||
                    (mCurEndTime > td.mStartTime && mCurEndTime <= td.mEndTime)) {
                loadData(td.mStartTime, td.mEndTime);
            }
        }
    }

    private void initTimeStamp() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("h:mm a");
        Date date = c.getTime();
        String time = formatter.format(date);
        mTimeStampText.setText(time);
    }

    /**
     * The picked range is stored and the callback cleared before the codes advance and the
     * requests go out, so every reply is matched against the new codes and drawn over the new
     * range.
     */
    private void loadData(long startTime, long endTime) {
        mPickedStartTime = startTime;
        mPickedEndTime = endTime;
        mMyGetActivityDataCallback.resetData();
        mCurLoadDataRequestCode = Utils.incSerialNumber(mCurLoadDataRequestCode);
        mCurLoadGoalDataRequestCode = Utils.incSerialNumber(mCurLoadGoalDataRequestCode);
        mRepo.getActivityInfo(mContext, mPickedStartTime, mPickedEndTime, mCurLoadDataRequestCode, mMyGetActivityDataCallback);
        mRepo.getActivityGoal(mContext, mPickedStartTime, mPickedEndTime, mCurLoadGoalDataRequestCode, mMyGetActivityDataCallback);
    }

    /**
     * Picker selections call loadData directly, without reloadData's overlap test.
     */
    private class MyDateCallback implements NavigationDatePicker.IDateCallback {
        @Override
        public void onDateChanged(long startTime, long endTime) {
            loadData(startTime, endTime);
        }
    }

    /**
     * Repository change notice, routed through reloadData so that it refreshes only when the
     * picker's range overlaps the initial day.
     */
    @Override
    public void onChanged() {
        reloadData();
    }

}
