/*
 * Shows today's activity totals and a week of bar charts, arranged around the user's goal type
 * (steps, calories or distance). onResume loads the profile and calls updateActivityInfo, which
 * reads the week lists from StepHelper, builds the display strings, feeds the three charts through
 * addBarChartData and then writes every view in changeGoalType. A refresh is also triggered by
 * profile-table changes (ContentObserver posting to mHandler), by date, clock and time-zone
 * broadcasts while resumed, and by updateSteps. The observer lives from onCreateView to onDestroy,
 * while the time receiver is registered in onResume and removed in onPause.
 */
package com.teltario.wellness.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltario.wellness.Profile.model.ProfileModel;
import com.teltario.wellness.R;
import com.teltario.wellness.StepCountManager;
import com.teltario.wellness.chartview.ActivityBarChart;
import com.teltario.wellness.dbhelper.Profile;
import com.teltario.wellness.microprovider.ProfileTable;
import com.teltario.wellness.notification.ProfileTableObserver;
import com.teltario.wellness.utils.EBCommandUtils;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.ProfileHelper;
import com.teltario.wellness.utils.StepHelper;
import com.teltario.wellness.utils.WearDeviceType;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.ZenFitProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class TargetStatusFragment extends ScrollByPageBaseFragment implements
        UpdateStepListener {

    private static final String TAG = TargetStatusFragment.class
            .getSimpleName();

    /**
     * Bundle keys under which onSaveInstanceState stores today's steps and the goal as longs, and
     * under which onViewCreated reads them back.
     */
    private static String Key_Toady = "key_today_steps";
    private static String Key_Target = "key_target_steps";
    public static final boolean sIsUserDebugBuild = "userdebug".equals(Build.TYPE)
            || "eng".equals(Build.TYPE);
    public static final String DEBUG_FILE_NODE = Environment.getExternalStorageDirectory()
            + "/asusraw/debug_mode.txt";
    /**
     * Static initializers run in textual order, so DEBUG_FILE_NODE on the lines above is already
     * set when this check runs; moving this line above it would pass null to new File. The result
     * is fixed once per process.
     */
    public static final boolean sIsDebugFileNodeExisted = isFileExisting(DEBUG_FILE_NODE);

    static {
        Log.i(TAG, String.format("DM: %s, %b.", Build.TYPE, sIsDebugFileNodeExisted));
    }

    private ZenFitProgressBar mProgressBarTodayValue;

    /**
     * Supplies the page that onCreateView scrolls to when the view is built.
     */
    private WearDeviceType.PageIndex mPageIndex = new WearDeviceType.PageIndex();

    private ActivityBarChart mDrawTop;
    private ActivityBarChart mDrawCentre;
    private ActivityBarChart mDrawBottom;
    private TextView mActivityBarChartTopValue;
    private TextView mActivityBarChartTopUnit;
    private TextView mActivityBarChartCentreValue;
    private TextView mActivityBarChartCentreUnit;
    private TextView mActivityBarChartBottomValue;
    private TextView mActivityBarChartBottomUnit;
    private ScrollView mScroll;
    private ProfileTableObserver mStepGoalTableObserver;
    private Profile mProfile;
    /**
     * Key 0 holds steps, 1 distance in metres and 2 calories; position 6 of each list is read as
     * today's value. The map is null when StepHelper returns no week data.
     */
    private HashMap<Integer, ArrayList<Integer>> mWeekValues;
    private int mHeightInCM;
    private int mWeightInKG;
    private String mDistanceUnit;
    private boolean distanceUnitInKM;
    /**
     * 0 means steps, 1 calories and 3 distance; any other value leaves the views untouched in
     * changeGoalType and the charts unfed in addBarChartData.
     */
    private int mGoalType;
    /**
     * Divisor for the progress percentage. If it is 0, the float division gives Infinity, which
     * casts to Integer.MAX_VALUE, or NaN for 0/0, which casts to 0.
     */
    private int mGoalValue = 0;
    private int mTodaySteps = 0;
    private int mTodayDistancesInM = 0;
    private int mTodayCaloriesInKCal = 0;
    private TextView mTodayCentreValue;
    private TextView mTodayTopValue;
    private TextView mTodayBottomValue;
    private TextView mTodayCentreUnit;
    private TextView mTodayTopUnit;
    private TextView mTodayBottomUnit;
    private int mBarChartSteps = 0;
    private int mBarChartDistancesInM = 0;
    private int mBarChartCaloriesInKCal = 0;
    private ImageView mTodayTopImage;
    private ImageView mTodayBottomImage;

    /**
     * Cached texts let changeGoalType place any metric in any slot; these defaults show until the
     * first data arrives, and they are kept when a later load finds no week data.
     */
    private String mTodayStepsText = "0";
    private String mTodayDistanceText = "0.00";
    private String mTodayCaloriesText = "0";
    private String mBarChartStepsText = "0";
    private String mBarChartDistanceText = "0.00";
    private String mBarChartCaloriesText = "0";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "TargetStatusFragment onCreate");
    }

    public static TargetStatusFragment newInstance(Intent intent) {
        TargetStatusFragment fragment = new TargetStatusFragment();
        return fragment;
    }

    /**
     * Built with the looper of the thread that constructs the fragment; only PROFILE_CHANGE
     * messages from ProfileTableObserver trigger a reload, and other codes are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage");
            if (msg.what == ProfileTableObserver.PROFILE_CHANGE) {
                updateActivityInfo();
                Log.i(TAG, "Sync data.");
            }
        }
    };

    @Override
    public void setScrollView(View view) {
        mScroll = (ScrollView) view.findViewById(R.id.scrollview_container);
    }

    @Override
    public ScrollView getScrollView() {
        return mScroll;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.target_status_layout, container,
                false);
        // setScrollView runs first so that getScrollView already returns the inflated ScrollView
        // when scrollByPage runs.
        setScrollView(view);
        scrollByPage(mPageIndex.getActivityPageIndex());

        mTodayTopImage = (ImageView) view.findViewById(R.id.today_top_image);
        mTodayBottomImage = (ImageView) view.findViewById(R.id.today_bottom_image);

        mTodayCentreValue = (TextView) view.findViewById(R.id.today_centre_value);
        mTodayTopValue = (TextView) view.findViewById(R.id.today_top_value);
        mTodayBottomValue = (TextView) view.findViewById(R.id.today_bottom_value);

        mTodayCentreUnit = (TextView) view.findViewById(R.id.today_centre_unit);
        mTodayTopUnit = (TextView) view.findViewById(R.id.today_top_unit);
        mTodayBottomUnit = (TextView) view.findViewById(R.id.today_bottom_unit);

        // Getting the resolver through getActivity assumes the fragment is attached, which holds
        // during onCreateView.
        Context context = getActivity();
        // Registered here, replacing any observer from an earlier view, and otherwise unregistered
        // only in onDestroy, so profile changes keep refreshing the screen while paused.
        if (mStepGoalTableObserver != null) {
            context.getContentResolver().unregisterContentObserver(mStepGoalTableObserver);
        }
        mStepGoalTableObserver = new ProfileTableObserver(mHandler);
        context.getContentResolver().registerContentObserver(
                ProfileTable.TABLE_URI, true, mStepGoalTableObserver);

        EBCommandUtils.getFitnessStep(getClass().getName());
        RelativeLayout progressView = (RelativeLayout) view
                .findViewById(R.id.activity_progress_bar_info);
        mProgressBarTodayValue = (ZenFitProgressBar) progressView
                .findViewById(R.id.progress);
        // changeGoalType sets progress as a whole percentage, e.g. 4,500 of a 6,000 step goal
        // gives (int) 75.0 = 75; values above the goal give more than 100.
        mProgressBarTodayValue.setMax(100);

        // The three chart blocks reuse the same inner ids, so each lookup is scoped to its own
        // container layout.
        RelativeLayout chartView1 = (RelativeLayout) view.findViewById(R.id.activity_bar_chart_layout_top);
        mActivityBarChartTopValue = (TextView) chartView1.findViewById(R.id.activity_bar_chart_value);
        mActivityBarChartTopUnit = (TextView) chartView1.findViewById(R.id.activity_bar_chart_unit);
        mDrawTop = (ActivityBarChart) chartView1.findViewById(R.id.bar_chart);

        RelativeLayout chartView2 = (RelativeLayout) view.findViewById(R.id.activity_bar_chart_layout_centre);
        mActivityBarChartCentreValue = (TextView) chartView2.findViewById(R.id.activity_bar_chart_value);
        mActivityBarChartCentreUnit = (TextView) chartView2.findViewById(R.id.activity_bar_chart_unit);
        mDrawCentre = (ActivityBarChart) chartView2.findViewById(R.id.bar_chart);

        RelativeLayout chartView3 = (RelativeLayout) view.findViewById(R.id.activity_bar_chart_layout_bottom);
        mActivityBarChartBottomValue = (TextView) chartView3.findViewById(R.id.activity_bar_chart_value);
        mActivityBarChartBottomUnit = (TextView) chartView3.findViewById(R.id.activity_bar_chart_unit);
        mDrawBottom = (ActivityBarChart) chartView3.findViewById(R.id.bar_chart);

        Log.i(TAG, "mIsSupportStepLength = " + StepCountManager.mIsSupportStepLength);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing key reads as 0 through getLong. Both values are overwritten by the next
        // updateActivityInfo call in onResume.
        if (null != savedInstanceState) {
            mGoalValue = (int) savedInstanceState.getLong(Key_Target);
            mTodaySteps = (int) savedInstanceState.getLong(Key_Toady);
        }
        Log.i(TAG, "onViewCreated");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Zero values are not written; on restore the missing key yields 0 anyway, so the result
        // is the same.
        if (mTodaySteps > 0) {
            outState.putLong(Key_Toady, (long) mTodaySteps);
        }

        if (mGoalValue > 0) {
            outState.putLong(Key_Target, (long) mGoalValue);
        }
        super.onSaveInstanceState(outState);
        Log.i(TAG, "onSaveInstanceState");
    }

    @Override
    public void onResume() {
        super.onResume();
        ProfileModel profileModel = new ProfileModel();
        profileModel.reset();
        // mProfile is read here on every resume, and updateActivityInfo dereferences it without a
        // null check, so it must be loaded before that call.
        mProfile = ProfileHelper.getStandardProfile();
        updateActivityInfo();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        // Registered on each resume and unregistered in onPause, so the calls stay paired across
        // pause and resume cycles.
        getContext().registerReceiver(mTimeChangedReceiver, intentFilter);
        Log.i(TAG, "onResume");
    }

    private final BroadcastReceiver mTimeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A date, clock or time-zone change can shift the week window from
            // getWeekStartAndEndInMillis and which entry counts as today, so all data is reloaded.
            if (action.equals(Intent.ACTION_TIME_CHANGED)
                    || action.equals(Intent.ACTION_DATE_CHANGED)
                    || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                updateActivityInfo();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        getContext().unregisterReceiver(mTimeChangedReceiver);
        Log.i(TAG, "onPause");
    }

    private void updateActivityInfo() {
        // The observer, handler and listener can fire while the fragment is detached; getString
        // and getContext below need it attached.
        if (!isAdded()) {
            Log.e(TAG, "updateActivityInfo fail");
            return;
        }
        // A unit of 0 keeps the stored value as is; any other unit converts through WellnessUtils
        // and rounds to the nearest whole number.
        mHeightInCM = (mProfile.getHeight_unit() == 0) ? mProfile.getHeight() : Math.round(WellnessUtils.inchesToCm(mProfile.getHeight()));
        mWeightInKG = (mProfile.getWeight_unit() == 0) ? mProfile.getWeight() : Math.round(WellnessUtils.lbsToKg(mProfile.getWeight()));
        distanceUnitInKM = (mProfile.getDistance_unit() == 0);
        mDistanceUnit = (distanceUnitInKM) ? getString(R.string.km) : getString(R.string.miles);

        mGoalType = ProfileHelper.getActivityGoalType(getContext());
        mGoalValue = StepHelper.getTargetValue(getContext());
        // Element 0 is the week's start and element 1 its end, in milliseconds.
        long[] timeInMillis = WellnessUtils.getWeekStartAndEndInMillis();
        long start = timeInMillis[0];
        long end = timeInMillis[1];

        mWeekValues = StepHelper.getWeekValues(start, end, mHeightInCM, mWeightInKG);

        // With no data the charts are cleared, but the today texts keep their previous or default
        // values and changeGoalType shows them again.
        if (null == mWeekValues) {
            emptyBarChartData();
            changeGoalType();
        } else {
            // Index 6 is the last entry of each list and is taken as today's value.
            mTodaySteps = mWeekValues.get(0).get(6);
            mTodayDistancesInM = mWeekValues.get(1).get(6);
            mTodayCaloriesInKCal = mWeekValues.get(2).get(6);

            mTodayStepsText = WellnessUtils.addComma(mTodaySteps);

            // The value is floored to two decimals before formatting so that it is never rounded
            // up, e.g. 1,237 m gives 1.237 km and then "1.23". String.format uses the default
            // locale, so the decimal separator may differ.
            mTodayDistanceText = (distanceUnitInKM) ?
                                    String.format("%.2f", WellnessUtils.floorToPrecision(WellnessUtils.mToKm(mTodayDistancesInM), 2)) :
                                    String.format("%.2f", WellnessUtils.floorToPrecision(WellnessUtils.mToMiles(mTodayDistancesInM), 2));

            mTodayCaloriesText = WellnessUtils.addComma(mTodayCaloriesInKCal);

            addBarChartData();
            changeGoalType();

            Log.i(TAG, "mTodaySteps = " + mTodaySteps + ", mGoalValue = " + mGoalValue);
        }
    }

    /**
     * The goal metric fills the centre slot and drives the progress bar, computed as value * 100 /
     * goal and truncated, e.g. 350 of 500 kcal gives 70. The other two metrics fill the top and
     * bottom slots. Chart labels follow the same order addBarChartData uses for the top, centre
     * and bottom charts, so the two switches must be changed together.
     */
    private void changeGoalType() {
        switch (mGoalType) {
            case 0:
                mTodayTopImage.setImageResource(R.drawable.asus_zenfit_microapp_activity_distance);
                mTodayBottomImage.setImageResource(R.drawable.asus_zenfit_microapp_activity_calories);

                mTodayCentreValue.setText(mTodayStepsText);
                mTodayCentreUnit.setText(getString(R.string.steps));
                mProgressBarTodayValue.setProgress((int) (mTodaySteps * 100.0f / mGoalValue));
                mTodayTopValue.setText(mTodayDistanceText);
                mTodayTopUnit.setText(mDistanceUnit);
                mTodayBottomValue.setText(mTodayCaloriesText);
                mTodayBottomUnit.setText(getString(R.string.calories_unit));

                mActivityBarChartTopValue.setText(mBarChartStepsText);
                mActivityBarChartTopUnit.setText(getString(R.string.steps));
                mActivityBarChartCentreValue.setText(mBarChartDistanceText);
                mActivityBarChartCentreUnit.setText(mDistanceUnit);
                mActivityBarChartBottomValue.setText(mBarChartCaloriesText);
                mActivityBarChartBottomUnit.setText(getString(R.string.calories_unit));

                break;
            case 1:
                mTodayTopImage.setImageResource(R.drawable.asus_zenfit_microapp_activity_steps);
                mTodayBottomImage.setImageResource(R.drawable.asus_zenfit_microapp_activity_distance);

                mTodayCentreValue.setText(mTodayCaloriesText);
                mTodayCentreUnit.setText(getString(R.string.calories_unit));
                mProgressBarTodayValue.setProgress((int) (mTodayCaloriesInKCal * 100.0f / mGoalValue));
                mTodayTopValue.setText(mTodayStepsText);
                mTodayTopUnit.setText(getString(R.string.steps));
                mTodayBottomValue.setText(mTodayDistanceText);
                mTodayBottomUnit.setText(mDistanceUnit);

                mActivityBarChartTopValue.setText(mBarChartCaloriesText);
                mActivityBarChartTopUnit.setText(getString(R.string.calories_unit));
                mActivityBarChartCentreValue.setText(mBarChartStepsText);
                mActivityBarChartCentreUnit.setText(getString(R.string.steps));
                mActivityBarChartBottomValue.setText(mBarChartDistanceText);
                mActivityBarChartBottomUnit.setText(mDistanceUnit);

                break;
            case 3:
                mTodayTopImage.setImageResource(R.drawable.asus_zenfit_microapp_activity_steps);
                mTodayBottomImage.setImageResource(R.drawable.asus_zenfit_microapp_activity_calories);

                mTodayCentreValue.setText(mTodayDistanceText);
                mTodayCentreUnit.setText(mDistanceUnit);
                mProgressBarTodayValue.setProgress((int) (mTodayDistancesInM * 100.0f / mGoalValue));
                mTodayTopValue.setText(mTodayStepsText);
                mTodayTopUnit.setText(getString(R.string.steps));
                mTodayBottomValue.setText(mTodayCaloriesText);
                mTodayBottomUnit.setText(getString(R.string.calories_unit));

                mActivityBarChartTopValue.setText(mBarChartDistanceText);
                mActivityBarChartTopUnit.setText(mDistanceUnit);
                mActivityBarChartCentreValue.setText(mBarChartStepsText);
                mActivityBarChartCentreUnit.setText(getString(R.string.steps));
                mActivityBarChartBottomValue.setText(mBarChartCaloriesText);
                mActivityBarChartBottomUnit.setText(getString(R.string.calories_unit));

                break;
        }
    }

    /**
     * Each chart receives one metric's week list and a goal. Only the goal metric uses mGoalValue
     * directly; the other two goals are converted from it by WellnessUtils. Whatever setWeekValues
     * returns is stored as the value shown beside that chart.
     */
    private void addBarChartData() {
        // The conversions use these fixed body values and gender index, not mHeightInCM or
        // mWeightInKG from the profile.
        float height = 175.0f;
        float weight = 70.0f;
        int genderIndex = 0;

        switch (mGoalType) {
            case 0:
                mBarChartSteps = mDrawTop.setWeekValues(mWeekValues.get(0), mGoalValue);
                mBarChartDistancesInM = mDrawCentre.setWeekValues(mWeekValues.get(1), (int)WellnessUtils.stepsToDistanceInM(mGoalValue, height, genderIndex));
                mBarChartCaloriesInKCal = mDrawBottom.setWeekValues(mWeekValues.get(2), (int)WellnessUtils.stepsToCaloriesInKcal(mGoalValue, height, weight, genderIndex));
                break;
            case 1:
                mBarChartCaloriesInKCal = mDrawTop.setWeekValues(mWeekValues.get(2), mGoalValue);
                mBarChartSteps = mDrawCentre.setWeekValues(mWeekValues.get(0), WellnessUtils.caloriesInKcalToSteps(mGoalValue, height, weight, genderIndex));
                mBarChartDistancesInM = mDrawBottom.setWeekValues(mWeekValues.get(1), (int)WellnessUtils.caloriesInKcalToDistanceInM(mGoalValue, weight));
                break;
            case 3:
                // With goal type 3 the goal is passed directly as a distance in metres, matching
                // the mTodayDistancesInM progress in changeGoalType.
                mBarChartDistancesInM = mDrawTop.setWeekValues(mWeekValues.get(1), mGoalValue);
                mBarChartSteps = mDrawCentre.setWeekValues(mWeekValues.get(0), WellnessUtils.distanceInMToSteps(mGoalValue, height, genderIndex));
                mBarChartCaloriesInKCal = mDrawBottom.setWeekValues(mWeekValues.get(2), (int)WellnessUtils.distanceInMToCaloriesInKcal(mGoalValue, weight));
                break;
        }

        // Each chart text gets a trailing space; calories are not comma-grouped, unlike the today
        // calories text.
        mBarChartStepsText = WellnessUtils.addComma(mBarChartSteps) + " ";
        mBarChartDistanceText = (distanceUnitInKM) ?
                                    String.format("%.2f", WellnessUtils.floorToPrecision(WellnessUtils.mToKm(mBarChartDistancesInM), 2)) + " " :
                                    String.format("%.2f", WellnessUtils.floorToPrecision(WellnessUtils.mToMiles(mBarChartDistancesInM), 2)) + " ";
        mBarChartCaloriesText = mBarChartCaloriesInKCal + " ";
    }

    private void emptyBarChartData() {
        // All three charts receive a null list, each with mGoalValue as its goal regardless of
        // metric.
        mDrawTop.setWeekValues(null, mGoalValue);
        mDrawCentre.setWeekValues(null, mGoalValue);
        mDrawBottom.setWeekValues(null, mGoalValue);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        removeCallbacks();

        // Registration happens in onCreateView, so the observer may still be null if no view was
        // ever created.
        if (mStepGoalTableObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(
                    mStepGoalTableObserver);
        }
        // Pending messages are dropped before the handler is nulled, so none reach handleMessage
        // after destruction.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mStepGoalTableObserver = null;
    }

    /**
     * Uses the same reload path as the observer and the time broadcasts, including the isAdded
     * guard.
     */
    @Override
    public void updateSteps(Intent intent) {
        updateActivityInfo();
    }

    /**
     * Called once during class initialization through sIsDebugFileNodeExisted, and logs which way
     * the check went.
     */
    private static boolean isFileExisting(String strPath) {
        boolean isExisting = false;

        File file = new File(strPath);
        if (file.exists()) {
            isExisting = true;
            Log.i(TAG, "Allow DM.");
        } else {
            Log.i(TAG, "Deny DM.");
        }

        return isExisting;
    }

}
