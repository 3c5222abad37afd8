/*
 * Shows a month of sleep results as an expandable list whose header holds an overall quality
 * score, five grade rows with day counts and bars, a tip area and a report title. The month picker
 * in the header gives a start and end time, and loadData asks the sleep info repository for that
 * range under a fresh request code. The weakly held callback applies a result only when its code
 * matches the latest request. It turns the sleep info into month data through SleepDataHelper,
 * fills the header, and hands fair and poor groups to the adapter, whose child rows carry text
 * about latency, duration, awakenings and deep sleep. Empty or unusable results put the
 * placeholders back.
 */
package com.teltario.wellness.sleep;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.activity.Utils;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.data.SleepInfoRepository;
import com.teltario.wellness.ga.GaTrackerHelper;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.ZenFitProgressBar;
import com.teltario.wellness.widget.activity.NavigationDatePicker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

/**
 * Also serves as a pager page: getPageTitleResId gives the tab title, and setUserVisibleHint
 * reports the screen when the page is shown.
 */
public class SleepMonthFragment extends Fragment implements SleepDetailFragment.MyFragmentPagerAdapter.IFragmentCallback {

    private static final String TAG = SleepMonthFragment.class.getSimpleName();

    /**
     * Bar height in dp, given to each of the five grade progress bars in onCreateView.
     */
    private static final int PROGRESS_BAR_HEIGHT_DP = 17;

    /**
     * Set by whichever onAttach overload runs; onCreateView builds nothing when it is still null.
     */
    private Context mContext = null;
    private Resources mResources = null;

    /**
     * Created in onCreateView with month mode; it supplies the first time range and calls
     * MyDateCallback when the user moves to another month.
     */
    private NavigationDatePicker mDatePicker = null;
    private SleepInfoRepository mSleepInfoRepository = null;
    /**
     * Built once per view creation and passed to each repository request, so every response for
     * this fragment goes through the same weak reference.
     */
    private MyGetSleepInfoCallback mMyGetSleepInfoCallback = null;

    /**
     * The adapter is replaced only in onCreateView; after that its group list is swapped by the
     * callback or reset by setDefaultValueOnUi.
     */
    ExpandableListView mExpandableListView = null;
    MonthReportListAdapter mExpandableListViewAdapter = null;

    LinearLayout mListViewHeader = null;
    TextView mQualityGrade = null;
    TextView mQualityPercentage = null;
    TextView mTextViewQualityPercentage = null;

    TextView mDayCountExcellent = null;
    TextView mDayCountGood = null;
    TextView mDayCountAverage = null;
    TextView mDayCountFair = null;
    TextView mDayCountPoor = null;

    ZenFitProgressBar mProgressBarExcellent = null;
    ZenFitProgressBar mProgressBarGood = null;
    ZenFitProgressBar mProgressBarAverage = null;
    ZenFitProgressBar mProgressBarFair = null;
    ZenFitProgressBar mProgressBarPoor = null;

    RelativeLayout mTipsView = null;
    TextView mTextViewSleepTip = null;
    TextView mMonthReportTitle = null;

    /**
     * Serial of the most recent load. The callback compares it with the returned code to drop
     * stale results. For example, if March is requested and then April, a late March response
     * carries the older code and is ignored.
     */
    private int mCurLoadDataRequestCode = 0;

    public static SleepMonthFragment newInstance(int position, String title) {
        SleepMonthFragment fragment = new SleepMonthFragment();
        return fragment;
    }

    /**
     * Older platforms call the Activity overload and newer ones the Context overload; both store
     * the context so mContext is set either way.
     */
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

    /**
     * The picker writes its selected range into the bundle, and onCreateView hands the bundle back
     * so the same month is shown after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mDatePicker.saveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Cached here for the fake list builders; the data callback reads resources from the
        // fragment at result time instead.
        mResources = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a context no layout is inflated and every view field stays null, so nothing else
        // in the fragment can run safely until a later view creation succeeds.
        if (mContext == null) {
            Log.e(TAG, "onCreateView() , mContext == null");
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            View layout = inflater.inflate(R.layout.fragment_sleep_month, container, false);

            mExpandableListView = (ExpandableListView) layout.findViewById(R.id.expandable_list_view);
            mExpandableListViewAdapter = new MonthReportListAdapter(mContext);
            mExpandableListView.setAdapter(mExpandableListViewAdapter);

            // Header and footer are inflated without a parent and added as non-selectable list
            // items, so the summary scrolls together with the report groups.
            mListViewHeader = (LinearLayout) inflater.inflate(R.layout.sleep_month_list_header, null);
            mExpandableListView.addHeaderView(mListViewHeader, null, false);

            View ListViewFooter = inflater.inflate(R.layout.sleep_list_view_footer, null);
            mExpandableListView.addFooterView(ListViewFooter, null, false);

            // The picker is laid out inside the header, so it scrolls with the list as well.
            LinearLayout llDatePicker = (LinearLayout) mListViewHeader.findViewById(R.id.date_picker_navigation_layout);
            // 2 selects the month picker
            mDatePicker = new NavigationDatePicker(mContext, getFragmentManager(), llDatePicker,
                    2, new MyDateCallback());
            // Saved state must reach the picker before getTimeDuration is read below, so the first
            // load uses the restored month rather than the default one.
            mDatePicker.setSavedInstanceState(savedInstanceState);

            mQualityGrade = (TextView) mListViewHeader.findViewById(R.id.sleep_quality);
            mQualityPercentage = (TextView) mListViewHeader.findViewById(R.id.quality_value);
            mTextViewQualityPercentage = (TextView) mListViewHeader.findViewById(R.id.quality_percentage_suffix);
            // Suffix shown next to the score; it is hidden when the score reaches three digits.
            mTextViewQualityPercentage.setText("/100");

            // Each grade row reuses the same child ids (grade, day_count, progress_bar), so every
            // lookup is scoped to that row's container to find the right view.
            RelativeLayout progressInfoExcellent = (RelativeLayout) mListViewHeader.findViewById(R.id.progress_excellent);
            TextView gradeExcellent = (TextView) progressInfoExcellent.findViewById(R.id.grade);
            gradeExcellent.setText(R.string.quality_grade_excellent);
            mDayCountExcellent = (TextView) progressInfoExcellent.findViewById(R.id.day_count);
            mProgressBarExcellent = (ZenFitProgressBar) progressInfoExcellent.findViewById(R.id.progress_bar);
            mProgressBarExcellent.setProgressHeightDP(PROGRESS_BAR_HEIGHT_DP);

            RelativeLayout progressInfoGood = (RelativeLayout) mListViewHeader.findViewById(R.id.progress_good);
            TextView gradeGood = (TextView) progressInfoGood.findViewById(R.id.grade);
            gradeGood.setText(R.string.quality_grade_good);
            mDayCountGood = (TextView) progressInfoGood.findViewById(R.id.day_count);
            mProgressBarGood = (ZenFitProgressBar) progressInfoGood.findViewById(R.id.progress_bar);
            mProgressBarGood.setProgressHeightDP(PROGRESS_BAR_HEIGHT_DP);

            RelativeLayout progressInfoAverage = (RelativeLayout) mListViewHeader.findViewById(R.id.progress_average);
            TextView gradeAverage = (TextView) progressInfoAverage.findViewById(R.id.grade);
            gradeAverage.setText(R.string.quality_grade_average);
            mDayCountAverage = (TextView) progressInfoAverage.findViewById(R.id.day_count);
            mProgressBarAverage = (ZenFitProgressBar) progressInfoAverage.findViewById(R.id.progress_bar);
            mProgressBarAverage.setProgressHeightDP(PROGRESS_BAR_HEIGHT_DP);

            RelativeLayout progressInfoFair = (RelativeLayout) mListViewHeader.findViewById(R.id.progress_fair);
            TextView gradeFair = (TextView) progressInfoFair.findViewById(R.id.grade);
            gradeFair.setText(R.string.quality_grade_fair);
            mDayCountFair = (TextView) progressInfoFair.findViewById(R.id.day_count);
            mProgressBarFair = (ZenFitProgressBar) progressInfoFair.findViewById(R.id.progress_bar);
            mProgressBarFair.setProgressHeightDP(PROGRESS_BAR_HEIGHT_DP);

            RelativeLayout progressInfoPoor = (RelativeLayout) mListViewHeader.findViewById(R.id.progress_poor);
            TextView gradePoor = (TextView) progressInfoPoor.findViewById(R.id.grade);
            gradePoor.setText(R.string.quality_grade_poor);
            mDayCountPoor = (TextView) progressInfoPoor.findViewById(R.id.day_count);
            mProgressBarPoor = (ZenFitProgressBar) progressInfoPoor.findViewById(R.id.progress_bar);
            mProgressBarPoor.setProgressHeightDP(PROGRESS_BAR_HEIGHT_DP);

            mTipsView = (RelativeLayout) mListViewHeader.findViewById(R.id.tip_region);
            mTextViewSleepTip = (TextView)mListViewHeader.findViewById(R.id.sleep_tip);
            mMonthReportTitle = (TextView) mListViewHeader.findViewById(R.id.month_report_title);

            // Dashes stay visible until the first result arrives, and they come back when a result
            // is empty.
            setDefaultValueOnUi();

            // Both the repository and the callback must exist before loadData runs below, because
            // loadData passes them to the request.
            mSleepInfoRepository = FitnessRepositories.getSleepInfoRepository();
            mMyGetSleepInfoCallback = new MyGetSleepInfoCallback(this);

            NavigationDatePicker.TimeDuration td = mDatePicker.getTimeDuration();
            // With no range from the picker no first load happens here; a later date change still
            // starts one through MyDateCallback.
            if (td != null) {
                loadData(td.mStartTime, td.mEndTime);
            }

            return layout;
        }
    }

    /**
     * Puts every header field back to its placeholder and empties the report list. A max of 1 with
     * progress 0 draws each bar empty. It is called from onCreateView and whenever a result is
     * empty or cannot be shown.
     */
    private void setDefaultValueOnUi() {
        mQualityGrade.setText(" --");
        mQualityPercentage.setText("--");
        mTextViewQualityPercentage.setVisibility(View.VISIBLE);

        mDayCountExcellent.setText("-- ");
        mProgressBarExcellent.setMax(1);
        mProgressBarExcellent.setProgress(0);

        mDayCountGood.setText("-- ");
        mProgressBarGood.setMax(1);
        mProgressBarGood.setProgress(0);

        mDayCountAverage.setText("-- ");
        mProgressBarAverage.setMax(1);
        mProgressBarAverage.setProgress(0);

        mDayCountFair.setText("-- ");
        mProgressBarFair.setMax(1);
        mProgressBarFair.setProgress(0);

        mDayCountPoor.setText("-- ");
        mProgressBarPoor.setMax(1);
        mProgressBarPoor.setProgress(0);

        mTipsView.setVisibility(View.GONE);

        // Clearing the list makes getGroupCount return 0, so notifying the adapter removes any
        // groups from an earlier month together with their title.
        if (mExpandableListViewAdapter != null) {
            mExpandableListViewAdapter.setExpandableList(null);
            mExpandableListViewAdapter.notifyDataSetChanged();

            mMonthReportTitle.setVisibility(View.GONE);
        }
    }

    /**
     * The serial is renewed before the request is sent, so any response still pending for an older
     * range no longer matches and is skipped by the callback.
     */
    private void loadData(long startTime, long endTime) {
        mCurLoadDataRequestCode = Utils.incSerialNumber(mCurLoadDataRequestCode);

        mSleepInfoRepository.getSleepInfo(mContext, startTime, endTime, mCurLoadDataRequestCode,
                mMyGetSleepInfoCallback);
    }

    /**
     * Generate Expandable list group and group item info
     */
    private static ArrayList<SleepMonthListGroupInfo> getExpandableList(ArrayList<SleepData> fairSleepDataList,
            ArrayList<SleepData> poorSleepDataList, Resources res) {
        // The fair group is titled by index 0 of mMonthReportGroupList and the poor group by index
        // 1. A group is added only when its list has entries, so the result holds zero, one or two
        // groups and is never null.
        ArrayList<SleepMonthListGroupInfo> list = new ArrayList<SleepMonthListGroupInfo>();

        // Missing resources yield an empty list, which the callback treats as nothing to report
        // and uses to hide the title.
        if (res == null) {
            Log.w(TAG, "getExpandableList(),res == null.");
        } else if ((fairSleepDataList == null || fairSleepDataList.size() == 0)
                && (poorSleepDataList == null || poorSleepDataList.size() == 0)) {
            Log.w(TAG, "getExpandableList(), no report to show.");
        } else {
            if (fairSleepDataList != null && fairSleepDataList.size() > 0) {
                list.add(new SleepMonthListGroupInfo(
                        res.getString(SleepDataHelper.mMonthReportGroupList[0]),
                        getMonthReportChildItemList(fairSleepDataList, res)));
            }
            if (poorSleepDataList != null && poorSleepDataList.size() > 0) {
                list.add(new SleepMonthListGroupInfo(
                        res.getString(SleepDataHelper.mMonthReportGroupList[1]),
                        getMonthReportChildItemList(poorSleepDataList, res)));
            }
        }

        return list;
    }

    /**
     * Builds one child row per non-null SleepData: a date taken from the leave-bed time and a
     * comment made of one section for each threshold the night misses.
     */
    private static ArrayList<SleepMonthListItemInfo> getMonthReportChildItemList(
            ArrayList<SleepData> sleepDataList, Resources res) {
        ArrayList<SleepMonthListItemInfo> itemList = new ArrayList<SleepMonthListItemInfo>();
        if (sleepDataList != null && res != null) {
            for (SleepData sleepData : sleepDataList) {
                if (sleepData == null) {
                    continue;
                }

                String date = WellnessUtils.formatTimeToDateWithoutYearString(sleepData.getLeaveBedTime());
                // A night that misses none of the thresholds below still gets a row, with an empty
                // comment.
                String comment = "";

                int sleepLatency = sleepData.getSleepLatency().getTotalMinutes();
                int sleepDuration = sleepData.getSleepDuration().getTotalMinutes();
                int awakeningTimes = sleepData.getAwakeningTimes();
                int deepSleepPercentage = Math.round(sleepData.getDeepSleepPercentage());

                // Latency over 20 minutes adds a section with the latency and the excess; for
                // example 35 minutes formats as 35 and 15.
                if (sleepLatency > 20) {
                    comment += String.format(res.getString(R.string.sleep_month_report_latency),
                            sleepLatency, sleepLatency - 20);
                }
                // Duration under 480 minutes (eight hours) is shown as hours and minutes plus the
                // shortfall; for example 410 minutes gives 6, 50 and a shortfall of 70, so 1, 10.
                if (sleepDuration < 480) {
                    // A blank line goes in only when a section is already present, so the comment
                    // never starts with empty lines.
                    if (!"".equals(comment)) {
                        comment += "\n\n";
                    }
                    comment += String.format(res.getString(R.string.sleep_month_report_duration),
                            sleepDuration / 60, sleepDuration % 60,
                            (480 - sleepDuration) / 60, (480 - sleepDuration) % 60);
                }
                // More than 3 awakenings adds the count and the excess; for example 5 awakenings
                // formats as 5 and 2.
                if (awakeningTimes > 3) {
                    if (!"".equals(comment)) {
                        comment += "\n\n";
                    }
                    comment += String.format(res.getString(R.string.sleep_month_report_awakening),
                            awakeningTimes, awakeningTimes - 3);
                }
                // Deep sleep is rounded to a whole percent before the check; below 20 it adds the
                // value and the gap, for example 14 gives 14 and 6.
                if (deepSleepPercentage < 20) {
                    if (!"".equals(comment)) {
                        comment += "\n\n";
                    }
                    comment += String.format(res.getString(R.string.sleep_month_report_deep_sleep),
                            deepSleepPercentage, 20 - deepSleepPercentage);
                }

                itemList.add(new SleepMonthListItemInfo(date, comment));
            }
        }

        return itemList;
    }

    /**
     * Generate Expandable list with fake data
     */
    private ArrayList<SleepMonthListGroupInfo> getFakeExpandableList() {
        // Builds the fair and poor groups, each from its own call to getFakeItemList, with titles
        // taken from the cached resources.
        ArrayList<SleepMonthListGroupInfo> list = new ArrayList<SleepMonthListGroupInfo>();

        SleepMonthListGroupInfo fairGroup = new SleepMonthListGroupInfo(
                mResources.getString(SleepDataHelper.mMonthReportGroupList[0]), getFakeItemList());
        list.add(fairGroup);

        SleepMonthListGroupInfo poorGroup = new SleepMonthListGroupInfo(
                mResources.getString(SleepDataHelper.mMonthReportGroupList[1]), getFakeItemList());
        list.add(poorGroup);

        return list;
    }

    /**
     * Generate Expandable list item info with fake data
     */
    private ArrayList<SleepMonthListItemInfo> getFakeItemList() {
        // The loop runs once and adds four dated rows whose comments hold one, two, three and then
        // four sections, joined by the same blank-line separator as real rows.
        ArrayList<SleepMonthListItemInfo> itemList = new ArrayList<SleepMonthListItemInfo>();

        for (int i = 0; i < 1; i++) {
            itemList.add(new SleepMonthListItemInfo("04/15",
                    String.format(mContext.getResources().getString(R.string.sleep_month_report_latency), 100, 100)));
            itemList.add(new SleepMonthListItemInfo("04/16",
                            String.format(mContext.getResources().getString(R.string.sleep_month_report_latency), 100, 100)
                            + "\n\n" + String.format(mContext.getResources().getString(R.string.sleep_month_report_duration),
                            100, 100, 100, 100)));
            itemList.add(new SleepMonthListItemInfo("04/17",
                    String.format(mContext.getResources().getString(R.string.sleep_month_report_latency), 100, 100)
                    + "\n\n" + String.format(mContext.getResources().getString(R.string.sleep_month_report_duration),
                            100, 100, 100, 100)
                    + "\n\n" + String.format(mContext.getResources().getString(R.string.sleep_month_report_awakening),
                            1, 1)
            ));
            itemList.add(new SleepMonthListItemInfo("04/18",
                    String.format(mContext.getResources().getString(R.string.sleep_month_report_latency), 100, 100)
                            + "\n\n" + String.format(mContext.getResources().getString(R.string.sleep_month_report_duration),
                            100, 100, 100, 100)
                            + "\n\n" + String.format(mContext.getResources().getString(R.string.sleep_month_report_awakening),
                            1, 1)
                            + "\n\n" + String.format(mContext.getResources().getString(R.string.sleep_month_report_deep_sleep),
                            100, 100)
            ));
        }

        return itemList;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The screen name is sent only when the page becomes visible, not when it is hidden.
        if (isVisibleToUser) {
            GaTrackerHelper.sendScreenName(GaTrackerHelper.TrackerId.APP_TRACKER, getClass().getSimpleName());
        }
    }

    @Override
    public int getPageTitleResId() {
        // Month tab title used by the pager.
        return R.string.activity_month_tab_title;
    }

    /**
     * Inner, non-static class so it can call loadData; each month change starts a new request and
     * renews the request code.
     */
    private class MyDateCallback implements NavigationDatePicker.IDateCallback {

        @Override
        public void onDateChanged(long startTime, long endTime) {
            loadData(startTime, endTime);
        }
    }

    /**
     * Static and holding the fragment only weakly, so a pending repository call does not keep a
     * destroyed fragment in memory.
     */
    private static class MyGetSleepInfoCallback implements SleepInfoRepository.GetSleepInfoCallback {

        private final WeakReference<SleepMonthFragment> mFragment;

        public MyGetSleepInfoCallback(SleepMonthFragment fragment) {
            mFragment = new WeakReference<SleepMonthFragment>(fragment);
        }

        @Override
        public void onSleepInfoLoaded(int requestCode, ArrayList<SleepInfo> sleepInfoList) {
            SleepMonthFragment fragment = mFragment.get();

            // The fragment has been collected, so the result is dropped without touching any
            // views.
            if (fragment == null) {
                Log.w(TAG, "onSleepInfoLoaded(), fragment == null");
            } else {
                // Responses whose code is not the latest are ignored, so only the month the user
                // is viewing gets drawn.
                if (fragment.mCurLoadDataRequestCode == requestCode) {
                    if (sleepInfoList == null || sleepInfoList.size() == 0) {
                        fragment.setDefaultValueOnUi();
                    } else {
                        // SleepDataHelper reduces the sleep info list to a month summary: the
                        // average score, per-grade day counts, a total count, tip ids and the fair
                        // and poor nights.
                        SleepMonthData sleepMonthData = SleepDataHelper.getSleepMonthData(sleepInfoList);
                        if (sleepMonthData == null) {
                            Log.w(TAG, "onSleepInfoLoaded(), sleepWeekData == null");

                            fragment.setDefaultValueOnUi();
                        } else {
                            int qualityPercentage = sleepMonthData.getAverageQualityPercentage();

                            int[] gradeDayCountArray = sleepMonthData.getGradeDayCountArray();
                            int totalCount = sleepMonthData.getDataCount();

                            Resources res = null;
                            // The fragment's getResources throws IllegalStateException once it is
                            // detached; in that case the placeholders are restored and nothing
                            // else is drawn.
                            try {
                                res = fragment.getResources();
                            } catch (IllegalStateException ie) {
                                Log.e(TAG, "updateDataOnUi(), IllegalStateException: ", ie);
                                fragment.setDefaultValueOnUi();

                                return;
                            }
                            if (res == null) {
                                Log.w(TAG, "onSleepInfoLoaded(), res == null");

                                fragment.setDefaultValueOnUi();
                            } else {

                                String qualityGrade;
                                // A positive id names a grade string; any other value shows
                                // dashes.
                                int qualityGradeResourceId = SleepDataHelper.getQualityGradeResourceId(qualityPercentage);
                                if (qualityGradeResourceId > 0) {
                                    qualityGrade = res.getString(qualityGradeResourceId);
                                } else {
                                    qualityGrade = "--";
                                }

                                // The leading space matches the " --" placeholder set by
                                // setDefaultValueOnUi.
                                fragment.mQualityGrade.setText(" " + qualityGrade);

                                fragment.mQualityPercentage.setText(String.valueOf(qualityPercentage));
                                // Scores below 100 use the normal size and keep the "/100" suffix;
                                // a score of 100 switches to the three-digit size and hides the
                                // suffix. For example 87 keeps the suffix and 100 drops it.
                                if (qualityPercentage < 100) {
                                    fragment.mQualityPercentage.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.quality_value_text_size));
                                    fragment.mTextViewQualityPercentage.setVisibility(View.VISIBLE);
                                } else {
                                    fragment.mQualityPercentage.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.quality_value_3_digit_text_size));
                                    fragment.mTextViewQualityPercentage.setVisibility(View.GONE);
                                }

                                // The grade counts are indexed poor 0, fair 1, average 2, good 3
                                // and excellent 4. Each bar's max is the total count, so 6 good
                                // nights out of 30 fill one fifth of the good bar.
                                fragment.mDayCountPoor.setText(String.valueOf(gradeDayCountArray[0]) + " ");
                                fragment.mProgressBarPoor.setMax(totalCount);
                                fragment.mProgressBarPoor.setProgress(gradeDayCountArray[0]);

                                fragment.mDayCountFair.setText(String.valueOf(gradeDayCountArray[1]) + " ");
                                fragment.mProgressBarFair.setMax(totalCount);
                                fragment.mProgressBarFair.setProgress(gradeDayCountArray[1]);

                                fragment.mDayCountAverage.setText(String.valueOf(gradeDayCountArray[2]) + " ");
                                fragment.mProgressBarAverage.setMax(totalCount);
                                fragment.mProgressBarAverage.setProgress(gradeDayCountArray[2]);

                                fragment.mDayCountGood.setText(String.valueOf(gradeDayCountArray[3]) + " ");
                                fragment.mProgressBarGood.setMax(totalCount);
                                fragment.mProgressBarGood.setProgress(gradeDayCountArray[3]);

                                fragment.mDayCountExcellent.setText(String.valueOf(gradeDayCountArray[4]) + " ");
                                fragment.mProgressBarExcellent.setMax(totalCount);
                                fragment.mProgressBarExcellent.setProgress(gradeDayCountArray[4]);

                                ArrayList<Integer> tipsResourceIds = sleepMonthData.getTipsResourceIds();
                                // A tip is drawn at random from the summary's list on each load,
                                // so reloading the same month can show a different tip; with no
                                // tips the area is hidden.
                                if (tipsResourceIds != null && tipsResourceIds.size() > 0) {
                                    Random random = new Random();
                                    int index = random.nextInt(tipsResourceIds.size());

                                    // The stored value is a string resource id, so the int
                                    // overload of setText resolves it to text.
                                    fragment.mTextViewSleepTip.setText(tipsResourceIds.get(index).intValue());
                                    fragment.mTipsView.setVisibility(View.VISIBLE);
                                } else {
                                    fragment.mTipsView.setVisibility(View.GONE);
                                }

                                // Builds the fair and poor groups from the summary's lists; when
                                // both are empty the list has no groups and the title is hidden.
                                ArrayList<SleepMonthListGroupInfo> monthReportList
                                        = getExpandableList(sleepMonthData.getFairSleepDataList(), sleepMonthData.getPoorSleepDataList(), res);

                                if (monthReportList == null || monthReportList.size() == 0) {
                                    Log.i(TAG, "onSleepInfoLoaded(), no SleepData below average,  hide month report.");

                                    fragment.mMonthReportTitle.setVisibility(View.GONE);
                                } else {
                                    Log.i(TAG, "onSleepInfoLoaded(), show month report.");

                                    fragment.mMonthReportTitle.setVisibility(View.VISIBLE);
                                }

                                // The adapter is updated even with an empty list, so groups from
                                // the previous month do not stay on screen.
                                fragment.mExpandableListViewAdapter.setExpandableList(monthReportList);
                                fragment.mExpandableListViewAdapter.notifyDataSetChanged();

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One child row: the date label and the comment text built for that night.
     */
    private static class SleepMonthListItemInfo {
        private String mDate;
        private String mPrimaryText;

        public SleepMonthListItemInfo(String date, String primaryText) {
            mDate = date;
            mPrimaryText = primaryText;
        }

        public String getDate() {
            return mDate;
        }

        public String getPrimaryText() {
            return mPrimaryText;
        }
    }

    /**
     * One expandable group: its title and the child rows listed under it.
     */
    private static class SleepMonthListGroupInfo {
        private String mGroupTitle;
        private ArrayList<SleepMonthListItemInfo> mItemList;

        public SleepMonthListGroupInfo(String groupTitle, ArrayList<SleepMonthListItemInfo> itemList) {
            mGroupTitle = groupTitle;
            mItemList = itemList;
        }

        public void setGroupTitle(String groupTitle) {
            mGroupTitle = groupTitle;
        }

        public String getGroupTitle() {
            return mGroupTitle;
        }

        public void setItemList(ArrayList<SleepMonthListItemInfo> itemList) {
            mItemList = itemList;
        }

        public ArrayList<SleepMonthListItemInfo> getItemList() {
            return mItemList;
        }
    }

    /**
     * Reads the group list that the callback or setDefaultValueOnUi sets, and turns missing
     * groups, children or views into null views instead of throwing. Callers must call
     * notifyDataSetChanged after setExpandableList so the list redraws.
     */
    private class MonthReportListAdapter extends BaseExpandableListAdapter {
        private Context mCtx;
        private ArrayList<SleepMonthListGroupInfo> mExpandableList;

        public MonthReportListAdapter(Context context) {
            mCtx = context;
        }

        public void setExpandableList(ArrayList<SleepMonthListGroupInfo> expandableList) {
            mExpandableList = expandableList;
        }

        @Override
        public int getGroupCount() {
            // A null list reports no groups, which is the state after setDefaultValueOnUi.
            return mExpandableList == null ? 0 : mExpandableList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int size = 0;
            // An out-of-range group or a null item list reports zero children.
            if (mExpandableList == null || mExpandableList.size() == 0 || groupPosition >= mExpandableList.size()
                    || mExpandableList.get(groupPosition).getItemList() == null) {
                Log.d(TAG, "getChildrenCount, mExpandableList == null || groupPosition >= mExpandableList.size()"
                        + " || mExpandableList.get(groupPosition).getItemList() == null");
            } else {
                size = mExpandableList.get(groupPosition).getItemList().size();
            }

            return size;
        }

        @Override
        public Object getGroup(int groupPosition) {
            Object object = null;
            // Returns null for an out-of-range position; getGroupView checks for that and returns
            // no view.
            if (mExpandableList == null || mExpandableList.size() == 0 || groupPosition >= mExpandableList.size()) {
                Log.d(TAG, "getGroup, mExpandableList == null || groupPosition >= mExpandableList.size()");
            } else {
                object = mExpandableList.get(groupPosition);
            }

            return object;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Log.d(TAG, "getChild, groupPosition: " + groupPosition + ", childPosition: " + childPosition);
            Object object = null;
            if (mExpandableList == null || mExpandableList.size() == 0 || groupPosition >= mExpandableList.size()) {
                Log.d(TAG, "getChild, mExpandableList == null || groupPosition >= mExpandableList.size()");
            } else {
                ArrayList<SleepMonthListItemInfo> itemList = mExpandableList.get(groupPosition).getItemList();
                // The child index is checked against its own group's list, so positions past the
                // end give null.
                if (itemList == null || childPosition >= itemList.size()) {
                    Log.d(TAG, "getChild, itemList == null || childPosition >= itemList.size()");
                } else {
                    object = itemList.get(childPosition);
                }
            }

            return object;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are the positions themselves; hasStableIds returns true.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Stays null when the context or the group is missing, and that null is what gets
            // returned.
            View v = null;
            Log.d(TAG, "getGroupView(), groupPosition: " + groupPosition);

            if (mCtx == null) {
                Log.w(TAG, "getGroupView(), mCtx == null.");
            } else {
                SleepMonthListGroupInfo sleepMonthListGroupInfo = (SleepMonthListGroupInfo) getGroup(groupPosition);
                if (sleepMonthListGroupInfo == null) {
                    Log.w(TAG, "getGroupView(), sleepMonthListGroupInfo == null.");
                } else {
                    GroupViewHolder viewHolder;
                    // A fresh row is inflated with a holder stored in its tag; a recycled row
                    // reuses that holder instead of looking its views up again.
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                        v = inflater.inflate(R.layout.common_sleep_month_list_group, null);
                        viewHolder = new GroupViewHolder();
                        viewHolder.title = (TextView) v.findViewById(R.id.grade);
                        viewHolder.btn = (ImageView) v.findViewById(R.id.expand_btn);
                        v.setTag(viewHolder);
                    } else {
                        v = convertView;
                        viewHolder = (GroupViewHolder)v.getTag();
                    }

                    viewHolder.title.setText(sleepMonthListGroupInfo.getGroupTitle());

                    // The arrow image follows the expand state, so an open group shows the unfold
                    // image and a closed one the fold image.
                    if (isExpanded) {
                        viewHolder.btn.setImageDrawable(mCtx.getResources()
                                .getDrawable(R.drawable.asus_zenfit_sleep_month_unfold_btn));
                    } else {
                        viewHolder.btn.setImageDrawable(mCtx.getResources()
                                .getDrawable(R.drawable.asus_zenfit_sleep_month_fold_btn));
                    }
                }
            }

            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = null;
            Log.d(TAG, "getChildView(), groupPosition: " + groupPosition + ", childPosition: " + childPosition);

            if (mCtx == null) {
                Log.w(TAG, "getChildView(), mCtx == null.");
            } else {
                SleepMonthListItemInfo sleepMonthListItemInfo = (SleepMonthListItemInfo) getChild(groupPosition,
                        childPosition);
                if (sleepMonthListItemInfo == null) {
                    Log.w(TAG, "getChildView(), sleepMonthListItemInfo == null.");
                } else {
                    ChildViewHolder viewHolder;
                    if (convertView == null) {
                        LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                        v = inflater.inflate(R.layout.common_sleep_month_list_item, null);
                        viewHolder = new ChildViewHolder();
                        viewHolder.date = (TextView) v.findViewById(R.id.date);
                        viewHolder.primaryText = (TextView) v.findViewById(R.id.text_primary);
                        viewHolder.divider = v.findViewById(R.id.list_item_divider);

                        v.setTag(viewHolder);
                    } else {
                        v = convertView;

                        viewHolder = (ChildViewHolder) v.getTag();
                    }

                    // A recycled row without a holder tag is logged and left unchanged instead of
                    // throwing.
                    if (viewHolder == null) {
                        Log.w(TAG, "getChildView(), viewHolder == null");
                    } else {
                        viewHolder.date.setText(sleepMonthListItemInfo.getDate());
                        viewHolder.primaryText.setText(sleepMonthListItemInfo.getPrimaryText());

                        // The divider is hidden under the last child, so it only separates rows
                        // inside a group.
                        if (isLastChild) {
                            viewHolder.divider.setVisibility(View.GONE);
                        } else {
                            viewHolder.divider.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }


            return v;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Report rows are for reading only, so none of them can be selected.
            return false;
        }
    }

    /**
     * Caches a child row's date, comment and divider views, filled once when the row is inflated.
     */
    class ChildViewHolder {
        TextView date;
        TextView primaryText;
        View divider;
    }

    /**
     * Caches a group row's title and expand arrow, filled once when the row is inflated.
     */
    class GroupViewHolder {
        TextView title;
        ImageView btn;
    }
}
