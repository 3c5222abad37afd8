/*
 * Shows a weekly sleep report: a list header holding a date picker, a quality grade and score, and
 * one random tip, followed by one list row for each weekly figure that misses its threshold.
 * onCreateView builds the list and date picker, then asks the sleep repository for the picker's
 * current range. Every request is tagged with a fresh serial number in mCurLoadDataRequestCode.
 * The static callback applies a result only when its code matches that field, so an older reply
 * that arrives late is dropped. Moving the picker goes through MyDateCallback to the same loadData
 * path, and each load either fills or resets the header and the adapter.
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
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.activity.Utils;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.SleepInfo;
import com.teltario.wellness.data.SleepInfoRepository;
import com.teltario.wellness.ga.GaTrackerHelper;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.widget.activity.NavigationDatePicker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

public class SleepWeekFragment extends Fragment implements SleepDetailFragment.MyFragmentPagerAdapter.IFragmentCallback {

    private static final String TAG = SleepWeekFragment.class.getSimpleName();

    /**
     * Set by whichever onAttach overload the platform calls, and used by the adapter, the date
     * picker and every repository request.
     */
    private Context mContext = null;
    private Resources mResources = null;

    private NavigationDatePicker mDatePicker = null;

    private SleepInfoRepository mSleepInfoRepository = null;
    private MyGetSleepInfoCallback mMyGetSleepInfoCallback = null;

    ListView mListView = null;

    WeekReportListAdapter mListViewAdapter = null;
    LinearLayout mListViewHeader = null;

    TextView mQualityGrade = null;
    TextView mQualityPercentage = null;
    TextView mTextViewQualityPercentage = null;

    RelativeLayout mTipsView = null;
    TextView mTextViewSleepTip = null;

    /**
     * Serial number of the newest data request; replies carrying any other code are ignored.
     */
    private int mCurLoadDataRequestCode = 0;

    public static SleepWeekFragment newInstance(int sectionNumber, String title) {
        SleepWeekFragment fragment = new SleepWeekFragment();
        return fragment;
    }

    /**
     * Both overloads store the same host, so mContext is set before onCreateView runs, whatever
     * the platform level.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mDatePicker is created in onCreateView, so this relies on the view having been built
        // before state is saved.
        mDatePicker.saveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        mResources = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_sleep_week, container, false);

        mListView = (ListView)rootView.findViewById(R.id.list_view);
        mListViewAdapter = new WeekReportListAdapter(mContext);
        mListView.setAdapter(mListViewAdapter);
        // The header holds the date picker and all quality and tip views, so they are looked up in
        // mListViewHeader rather than rootView; header and footer are added as non-selectable
        // rows.
        mListViewHeader = (LinearLayout) inflater.inflate(R.layout.sleep_week_list_header, null);
        mListView.addHeaderView(mListViewHeader, null, false);
        View listViewFooter = inflater.inflate(R.layout.sleep_list_view_footer, null);
        mListView.addFooterView(listViewFooter, null, false);

        LinearLayout llDatePicker = (LinearLayout)mListViewHeader.findViewById(R.id.date_picker_navigation_layout);
        // MyDateCallback reloads data whenever the user moves to another range.
        mDatePicker = new NavigationDatePicker(mContext, getFragmentManager(), llDatePicker, 1, new MyDateCallback());
        // Restore the picker's state before reading its time duration below, so a recreated view
        // loads the range that was shown before.
        mDatePicker.setSavedInstanceState(savedInstanceState);

        mQualityGrade = (TextView)mListViewHeader.findViewById(R.id.sleep_quality);
        mQualityPercentage = (TextView)mListViewHeader.findViewById(R.id.quality_value);
        mTextViewQualityPercentage = (TextView)mListViewHeader.findViewById(R.id.quality_percentage_suffix);
        // Fixed suffix shown after scores below 100; it is hidden for a three-digit score.
        mTextViewQualityPercentage.setText("/100");

        mTipsView = (RelativeLayout)mListViewHeader.findViewById(R.id.tip_region);
        mTextViewSleepTip = (TextView)mListViewHeader.findViewById(R.id.sleep_tip);

        // Show placeholders until data arrives; the adapter already exists here, so its rows are
        // cleared as well.
        setDefaultValueOnUi();

        mSleepInfoRepository = FitnessRepositories.getSleepInfoRepository();
        mMyGetSleepInfoCallback = new MyGetSleepInfoCallback(this);

        NavigationDatePicker.TimeDuration td = mDatePicker.getTimeDuration();
        // With no duration, nothing loads until the picker reports a date change.
        if (td != null) {
            loadData(td.mStartTime, td.mEndTime);
        }

        return rootView;
    }

    /**
     * Resets the header to placeholders, hides the tip and empties the list; used on first display
     * and whenever a reply has no usable data.
     */
    private void setDefaultValueOnUi() {
        mQualityGrade.setText(" --");
        mQualityPercentage.setText("--");
        mTextViewQualityPercentage.setVisibility(View.VISIBLE);
        mTipsView.setVisibility(View.GONE);

        if (mListViewAdapter != null) {
            mListViewAdapter.setWeeklyReportList(null);
            mListViewAdapter.notifyDataSetChanged();
        }
    }

    private void loadData(long startTime, long endTime) {
        // The code is advanced before the request is sent, so any reply still pending from an
        // earlier request no longer matches.
        mCurLoadDataRequestCode = Utils.incSerialNumber(mCurLoadDataRequestCode);
        mSleepInfoRepository.getSleepInfo(mContext, startTime, endTime, mCurLoadDataRequestCode, mMyGetSleepInfoCallback);
    }

    /**
     * Static and holding only a weak reference, so a pending repository request does not keep a
     * destroyed fragment alive.
     */
    private static class MyGetSleepInfoCallback implements SleepInfoRepository.GetSleepInfoCallback {

        private final WeakReference<SleepWeekFragment> mFragment;

        public MyGetSleepInfoCallback(SleepWeekFragment fragment) {
            mFragment = new WeakReference<SleepWeekFragment>(fragment);
        }

        @Override
        public void onSleepInfoLoaded(int requestCode, ArrayList<SleepInfo> sleepInfoList) {
            SleepWeekFragment fragment = mFragment.get();
            if (fragment == null) {
                Log.w(TAG, "onSleepInfoLoaded(), fragment == null");
                return;
            }

            // Drop stale replies: if the user pages twice quickly, requests n+1 and n+2 are both
            // pending, and only the reply for n+2 is applied.
            if (fragment.mCurLoadDataRequestCode != requestCode)
                return;

            // An empty or null week shows placeholders instead of scores.
            if (sleepInfoList == null || sleepInfoList.size() == 0) {
                fragment.setDefaultValueOnUi();
                return;
            }

            SleepWeekData sleepWeekData = SleepDataHelper.getSleepWeekData(sleepInfoList);
            if (sleepWeekData == null) {
                Log.w(TAG, "onSleepInfoLoaded(), sleepWeekData == null");
                fragment.setDefaultValueOnUi();
                return;
            }

            int qualityPercentage = sleepWeekData.getQualityPercentage();

            Resources res;
            try {
                // Fragment.getResources throws IllegalStateException when the fragment is no
                // longer attached, so a late reply falls back to placeholders.
                res = fragment.getResources();
            }
            catch(IllegalStateException ie) {
                Log.e(TAG, "updateDataOnUi(), IllegalStateException: ", ie);
                fragment.setDefaultValueOnUi();
                return;
            }

            if (res == null) {
                Log.w(TAG, "onSleepInfoLoaded(), res == null");
                fragment.setDefaultValueOnUi();
                return;
            }

            // quality
            String qualityGrade;
            int qualityGradeResourceId = SleepDataHelper.getQualityGradeResourceId(qualityPercentage);
            // A positive id is a string resource for the grade; any other value shows "--".
            if (qualityGradeResourceId > 0)
                qualityGrade = res.getString(qualityGradeResourceId);
            else
                qualityGrade = "--";

            // The leading space matches the " --" placeholder set in setDefaultValueOnUi.
            fragment.mQualityGrade.setText(" " + qualityGrade);
            fragment.mQualityPercentage.setText(String.valueOf(qualityPercentage));

            // Scores below 100 use the normal size and keep the "/100" suffix, for example "87"
            // followed by "/100"; a score of 100 or more uses the smaller three-digit size and
            // shows the number alone.
            if (qualityPercentage < 100) {
                fragment.mQualityPercentage.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.sleep_list_header_quality_value_text_size));
                fragment.mTextViewQualityPercentage.setVisibility(View.VISIBLE);
            }
            else {
                fragment.mQualityPercentage.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.sleep_list_header_quality_value_3_digit_text_size));
                fragment.mTextViewQualityPercentage.setVisibility(View.GONE);
            }

            // tips
            ArrayList<Integer> tipsResourceIds = sleepWeekData.getTipsResourceIds();

            if (tipsResourceIds != null && tipsResourceIds.size() > 0) {
                // A tip is picked at random from the list each time data loads, so reloading the
                // same week can show a different tip.
                Random generator = new Random();
                int index = generator.nextInt(tipsResourceIds.size());

                // setText(int) resolves the value as a string resource id.
                fragment.mTextViewSleepTip.setText(tipsResourceIds.get(index).intValue());
                fragment.mTipsView.setVisibility(View.VISIBLE);
            }
            else {
                fragment.mTipsView.setVisibility(View.GONE);
            }

            // set data for list view items

            int sleepLatency = sleepWeekData.getSleepLatency();
            int sleepDuration = sleepWeekData.getSleepDuration();
            float awakeningTimes = sleepWeekData.getAwakeningTimes();
            int deepSleepPercentage = sleepWeekData.getDeepSleepPercentage();

            ArrayList<WeekReportListItemInfo> weeklyReportItemList = new ArrayList<WeekReportListItemInfo>();

            // Latency is in minutes. The first line reports the excess over 20 and the second the
            // actual value, so 35 gives 15 and 35.
            if (sleepLatency > 20) {
                Log.d(TAG, "weekly report: sleepLatency > 20 minutes: " + sleepLatency);
                weeklyReportItemList.add(new WeekReportListItemInfo(String.format(res.getString(R.string.sleep_week_report_latency_primary), (sleepLatency - 20)),
                        String.format(res.getString(R.string.sleep_week_report_latency_secondary), sleepLatency)));
            }

            // Duration is in minutes against a target of 480, which is 8 hours. Both lines split
            // minutes into hours and minutes: 410 gives a shortfall of 70, shown as 1 and 10, and
            // an actual of 6 and 50.
            if (sleepDuration < 480) {
                Log.d(TAG, "weekly report: sleepDuration < 8 hours: " + sleepDuration);
                weeklyReportItemList.add(new WeekReportListItemInfo(String.format(res.getString(R.string.sleep_week_report_duration_primary), (480 - sleepDuration) / 60, (480 - sleepDuration) % 60),
                        String.format(res.getString(R.string.sleep_week_report_duration_secondary), sleepDuration / 60, sleepDuration % 60)));
            }

            // Awakenings are an average, so they are a float; 4.5 reports 1.5 above the limit of
            // 3.
            if (awakeningTimes > 3) {
                Log.d(TAG, "weekly report: awakeningTimes > 3: " + awakeningTimes);
                weeklyReportItemList.add(new WeekReportListItemInfo(String.format(res.getString(R.string.sleep_week_report_awakening_primary), awakeningTimes - 3),
                        String.format(res.getString(R.string.sleep_week_report_awakening_secondary), awakeningTimes)));
            }

            // Deep sleep is a percentage; 12 reports a shortfall of 8 below the 20 target.
            if (deepSleepPercentage < 20) {
                Log.d(TAG, "weekly report: deepSleepPercentage < 20% : " + deepSleepPercentage);
                weeklyReportItemList.add(new WeekReportListItemInfo(String.format(res.getString(R.string.sleep_week_report_deep_sleep_primary), 20 - deepSleepPercentage),
                        String.format(res.getString(R.string.sleep_week_report_deep_sleep_secondary), deepSleepPercentage)));
            }

            // If every figure meets its threshold, the list is empty and only the header and
            // footer remain visible.
            if (fragment.mListViewAdapter != null) {
                fragment.mListViewAdapter.setWeeklyReportList(weeklyReportItemList);
                fragment.mListViewAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Inner, not static, so it can use TAG. Null mList means zero rows, and the list is replaced
     * whole through setWeeklyReportList.
     */
    private class WeekReportListAdapter extends BaseAdapter {

        private Context mCtx;
        ArrayList<WeekReportListItemInfo> mList;

        public WeekReportListAdapter(Context ctx) {
            mCtx = ctx;
        }

        public void setWeeklyReportList(ArrayList<WeekReportListItemInfo> list) {
            mList = list;
        }

        @Override
        public int getCount() {

            int count;
            if (mList == null) {
                Log.w(TAG, "getCount(), mList == null");
                count = 0;
            }
            else {
                Log.w(TAG, "mList.size(): " + mList.size());
                count = mList.size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            Object item;
            if (mList == null) {
                Log.w(TAG, "getItem(), mList == null");
                item = null;
            }
            else {
                Log.w(TAG, "getItem() position: " + position);
                item = mList.get(position);
            }
            return item;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, because rows have no stable identity.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Log.d(TAG, "getView(), position: " + position);

            // Returns null instead of a view when no list is set, or when the item at the position
            // is null.
            if (mCtx == null || mList == null) {
                Log.w(TAG, "getView(), mCtx == null || mList == null.");
                return null;
            }

            WeekReportListItemInfo listItemInfo = mList.get(position);

            if (listItemInfo == null) {
                Log.w(TAG, "getView(), listItemInfo == null.");
                return null;
            }
            else {
                // Reuse the recycled row when the list view supplies one; inflate only when it
                // supplies none.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.common_sleep_week_list_item, null);
                }

                TextView textView = (TextView) convertView.findViewById(R.id.text_primary);
                textView.setText(listItemInfo.getPrimaryText());

                textView = (TextView) convertView.findViewById(R.id.text_secondary);
                textView.setText(listItemInfo.getSecondaryText());

                return convertView;
            }
        }
    }

    /**
     * Holds the pair of already formatted strings for one report row; both are set once in the
     * constructor.
     */
    private static class WeekReportListItemInfo {

        private String mPrimaryText;
        private String mSecondaryText;

        public WeekReportListItemInfo(String primaryText, String seconaryText) {
            mPrimaryText = primaryText;
            mSecondaryText = seconaryText;
        }

        public String getPrimaryText() {
            return mPrimaryText;
        }
        public String getSecondaryText() {
            return mSecondaryText;
        }
    }

    /**
     * Inner, not static, so a date change can call loadData directly on this fragment.
     */
    private class MyDateCallback implements NavigationDatePicker.IDateCallback{
        @Override
        public void onDateChanged(long startTime, long endTime) {
            loadData(startTime, endTime);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Report the screen name to analytics only when this page becomes visible to the user.
        if (isVisibleToUser) {
            GaTrackerHelper.sendScreenName(GaTrackerHelper.TrackerId.APP_TRACKER, getClass().getSimpleName());
        }
    }

    @Override
    public int getPageTitleResId() {
        return R.string.activity_week_tab_title;
    }
}
