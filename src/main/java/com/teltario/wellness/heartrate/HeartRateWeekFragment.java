/*
 * Shows a week of heart-rate readings as three daily curves (minimum, average, maximum) plus
 * overall minimum, average and maximum values. The date picker supplies the week range, and
 * loadData asks the heart-rate repository for readings under a fresh request code. The repository
 * callback accepts only the latest code and stores the list, while the profile arrives through a
 * separate callback. updateData draws only once both the readings and the profile are present,
 * whichever arrives last. The repository observer is registered in onResume and removed in
 * onPause, so onChanged reloads only while the fragment is resumed.
 */
package com.teltario.wellness.heartrate;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teltario.wellness.R;
import com.teltario.wellness.activity.ActivityDetailFragment;
import com.teltario.wellness.activity.Utils;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.data.HeartRateRepository;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.ProfileRepository;
import com.teltario.wellness.ga.GaTrackerHelper;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.activity.NavigationDatePicker;
import com.teltario.wellness.widget.heartrate.HeartRateCurveChartView;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.util.ArrayList;

public class HeartRateWeekFragment extends Fragment
        implements ActivityDetailFragment.MyFragmentPagerAdapter.IFragmentCallback,
        HeartRateRepository.HeartRateObserver {

    private static final String TAG = HeartRateWeekFragment.class.getSimpleName();

    private static final int REQUEST_CODE_PROFILE = 10;

    /**
     * Set by both onAttach overloads, so it holds the host whichever overload the platform calls.
     */
    private Context mContext = null;

    /**
     * Serial number of the newest heart-rate request; responses carrying any other code are
     * ignored.
     */
    private int mCurLoadDataRequestCode = 0;

    /**
     * Range captured once in onCreateView; reloadData compares it against the picker's current
     * range.
     */
    private long mCurStartTime = 0;
    private long mCurEndTime = 0;

    /**
     * Range of the most recent request, used to bucket readings and to place chart points.
     */
    private long mPickedStartTime = 0;
    private long mPickedEndTime = 0;

    private NavigationDatePicker mDatePicker = null;

    private HeartRateDayFragment.Info mMinInfo = null;
    private HeartRateDayFragment.Info mAvgInfo = null;
    private HeartRateDayFragment.Info mMaxInfo = null;

    private HeartRateCurveChartView mChartView = null;

    private HeartRateRepository mRepo = null;
    private MyGetHeartRateCallback mMyGetHeartRateCallback = null;

    private Profile mProfile = null;

    /**
     * Latest loaded readings; stays null until the first accepted response, which keeps updateData
     * from drawing.
     */
    private ArrayList<HeartRateInfo> mHrInfoList = null;

    /**
     * Seven upper-cased weekday labels in display order, built once per view creation.
     */
    ArrayList<String> mXLabelList = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.fragment_heart_rate_day, container, false);
        Resources res = getResources();

        // Date Picker.
        LinearLayout llDatePicker = (LinearLayout)baseView.findViewById(
                com.teltario.wellness.R.id.date_picker_navigation_layout);
        mDatePicker = new NavigationDatePicker(mContext,
                getChildFragmentManager(), llDatePicker, 1, new MyDateCallback());
        // The saved state is handed to the picker before its time duration is read further down.
        mDatePicker.setSavedInstanceState(savedInstanceState);
        // Info.
        int color = res.getColor(com.teltario.wellness.R.color.heart_rate_max_min_avg_curve_color);
        RelativeLayout rlInfo = null;
        rlInfo = (RelativeLayout)baseView.findViewById(com.teltario.wellness.R.id.info1);
        mMinInfo = new HeartRateDayFragment.Info(rlInfo);
        mMinInfo.mInfoTitle.setText(com.teltario.wellness.R.string.heart_rate_day_info_minimum);
        mMinInfo.mInfoValue.setTextColor(color);
        rlInfo = (RelativeLayout)baseView.findViewById(com.teltario.wellness.R.id.info2);
        mAvgInfo = new HeartRateDayFragment.Info(rlInfo);
        mAvgInfo.mInfoTitle.setText(com.teltario.wellness.R.string.heart_rate_day_info_average);
        mAvgInfo.mInfoValue.setTextColor(color);
        rlInfo = (RelativeLayout)baseView.findViewById(com.teltario.wellness.R.id.info3);
        mMaxInfo = new HeartRateDayFragment.Info(rlInfo);
        mMaxInfo.mInfoTitle.setText(com.teltario.wellness.R.string.heart_rate_day_info_maximum);
        mMaxInfo.mInfoValue.setTextColor(color);
        // Chart view.
        mChartView = (HeartRateCurveChartView)baseView.findViewById(com.teltario.wellness.R.id.chart_view);
        mChartView.setChartType(1);
        // Arrives asynchronously and may land before or after the heart-rate list; either callback
        // retries updateData.
        FitnessRepositories.getProfileRepository().getProfile(mContext, REQUEST_CODE_PROFILE, new MyGetProfileCallback(this));

        mRepo = FitnessRepositories.getHeartRateRepository();
        mMyGetHeartRateCallback = new MyGetHeartRateCallback(this);

        NavigationDatePicker.TimeDuration td = mDatePicker.getTimeDuration();
        mCurStartTime = mPickedStartTime = td.mStartTime;
        mCurEndTime = mPickedEndTime = td.mEndTime;
        String[] namesOfDays = DateFormatSymbols.getInstance().getShortWeekdays();
        int nFirstDayOfWeek = WellnessUtils.getFirstDayOfWeek(getActivity());
        int index = 0;
        mXLabelList = new ArrayList<String>();
        // Short weekday names are 1-based; wrapping past 7 skips the empty slot 0.
        for(int i = 0; i < 7; i++){
            // For a first day of 2, i = 0..5 gives indices 2..7; i = 6 gives 8 > 7, so 9, and 9 %
            // 8 = 1 wraps to the first entry.
            index = (nFirstDayOfWeek + i > 7) ? nFirstDayOfWeek + i + 1 : nFirstDayOfWeek + i;
            mXLabelList.add(namesOfDays[index%8].toUpperCase());
        }
        return baseView;
    }

    @Override
    public int getPageTitleResId() {
        return com.teltario.wellness.R.string.activity_week_tab_title;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads before registering, so the observer only covers changes made after the fragment
        // has resumed.
        reloadData();
        mRepo.registerHeartRateObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this, repository changes no longer reach onChanged until the next onResume.
        mRepo.unregisterHeartRateObserver(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The screen name is sent only when the page becomes visible, not when it is hidden.
        if(isVisibleToUser) {
            GaTrackerHelper.sendScreenName(GaTrackerHelper.TrackerId.APP_TRACKER, getClass().getSimpleName());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the picker keep its selected week across recreation; onCreateView feeds it back.
        mDatePicker.saveInstanceState(outState);
    }

    private void loadData(long startTime, long endTime) {
        mPickedStartTime = startTime;
        mPickedEndTime = endTime;
        // Each call bumps the code, so a slower response to an earlier range is dropped by the
        // callback.
        mCurLoadDataRequestCode = Utils.incSerialNumber(mCurLoadDataRequestCode);
        mRepo.getHeartRate(mContext, mPickedStartTime, mPickedEndTime, mCurLoadDataRequestCode, mMyGetHeartRateCallback);
    }

    private void reloadData() {
        NavigationDatePicker.TimeDuration td = mDatePicker.getTimeDuration();
        if(td != null) {
            // Reloads only when the range captured at view creation overlaps the picker's current
            // range, at either its start or its end.
            if((mCurStartTime >= td.mStartTime && mCurStartTime < td.mEndTime) ||
                (mCurEndTime > td.mStartTime && mCurEndTime <= td.mEndTime))
            {
                loadData(td.mStartTime, td.mEndTime);
            }
        }
    }

    @Override
    public void onChanged() {
        reloadData();
    }

    private void updateData(ArrayList<HeartRateInfo> hrInfoList, Profile profile) {
        if(hrInfoList != null && profile != null) {
            // If the picked range is exactly seven days, the end passed here equals the timestamp
            // of the seventh point.
            mChartView.setTimeRange(mPickedStartTime, mPickedEndTime - DateUtils.DAY_IN_MILLIS);
            mChartView.setHrDataLists(initHrDataList(hrInfoList));
            mChartView.setXLabelList(mXLabelList);
            // Age is taken at the midpoint of the range, so a birthday inside the week counts only
            // if it falls before mid-week.
            mChartView.setAge(WellnessUtils.getAge(profile.getBirthday(), (mPickedStartTime + mPickedEndTime) / 2L));
            mChartView.initData();
            mChartView.invalidate();
        }
    }

    /**
     * Buckets readings by whole days from mPickedStartTime and returns three lists (min, avg, max)
     * of seven entries each; empty days stay as null entries so positions line up with the labels.
     */
    private ArrayList<ArrayList<HeartRateCurveChartView.HrData>> initHrDataList(ArrayList<HeartRateInfo> hrInfoList) {
        final int nDay = 7;
        ArrayList<ArrayList<HeartRateCurveChartView.HrData>> hrDataLists = new ArrayList<ArrayList<HeartRateCurveChartView.HrData>>();
        ArrayList<HeartRateCurveChartView.HrData> minHrDataList = new ArrayList<HeartRateCurveChartView.HrData>();
        ArrayList<HeartRateCurveChartView.HrData> avgHrDataList = new ArrayList<HeartRateCurveChartView.HrData>();
        ArrayList<HeartRateCurveChartView.HrData> maxHrDataList = new ArrayList<HeartRateCurveChartView.HrData>();
        int[] min = new int[nDay];
        int[] max = new int[nDay];
        int[] avgNormal = new int[nDay];
        int[] accNormal = new int[nDay];
        int i;
        for(i = 0; i < nDay; ++i) {
            min[i] = Integer.MAX_VALUE;
            max[i] = avgNormal[i] = accNormal[i] = 0;
        }
        for(HeartRateInfo hri : hrInfoList) {
            long ts = hri.getMeasureTime();
            // Both ends are inclusive, so a reading exactly at mPickedEndTime passes this check.
            if(ts < mPickedStartTime || ts > mPickedEndTime) {
                continue;
            }
            // Example: a reading 2.5 days after the start goes to day 2; a reading at the end of a
            // seven-day range gives day 7 and is skipped below.
            int day = (int)((ts - mPickedStartTime) / DateUtils.DAY_IN_MILLIS);
            if(day < 0 || day >= nDay) continue;
            int beat = hri.getBeat();
            avgNormal[day] += beat;
            ++accNormal[day];
            if(min[day] > beat) min[day] = beat;
            if(max[day] < beat) max[day] = beat;
        }
        for(i = 0; i < nDay; ++i) {
            long ts = mPickedStartTime + DateUtils.DAY_IN_MILLIS * i;
            HeartRateCurveChartView.HrData minHrData = null;
            HeartRateCurveChartView.HrData avgHrData = null;
            HeartRateCurveChartView.HrData maxHrData = null;
            // A day needs at least one reading and a positive sum and maximum; otherwise all three
            // entries for that day are null.
            if(min[i] < Integer.MAX_VALUE && avgNormal[i] > 0 && max[i] > 0) {
                minHrData = new HeartRateCurveChartView.HrData(2, min[i], ts);
                // Example: beats summing to 215 over 3 readings give 71.67, rounded to 72.
                avgHrData = new HeartRateCurveChartView.HrData(4, Math.round((float)avgNormal[i] / (float)accNormal[i]), ts);
                maxHrData = new HeartRateCurveChartView.HrData(3, max[i], ts);
            }
            minHrDataList.add(minHrData);
            avgHrDataList.add(avgHrData);
            maxHrDataList.add(maxHrData);
        }
        hrDataLists.add(minHrDataList);
        hrDataLists.add(avgHrDataList);
        hrDataLists.add(maxHrDataList);
        // Fills the summary values as a side effect, from the same lists the chart receives.
        updateDetailInfoViews(minHrDataList, avgHrDataList, maxHrDataList);
        return hrDataLists;
    }

    /**
     * The summary average is the mean of the daily averages, not of the raw readings.
     */
    private void updateDetailInfoViews(ArrayList<HeartRateCurveChartView.HrData> minHrDataList,
                                     ArrayList<HeartRateCurveChartView.HrData> avgHrDataList,
                                     ArrayList<HeartRateCurveChartView.HrData> maxHrDataList) {
        int min = Integer.MAX_VALUE;
        int n = minHrDataList.size();
        if(n > 0) {
            for(HeartRateCurveChartView.HrData hrd : minHrDataList) {
                // Null days are skipped; if every day is null, min stays at MAX_VALUE and shows
                // "--".
                if(hrd != null && min > hrd.mBeat) min = hrd.mBeat;
            }
        }
        int avg = 0;
        if(avgHrDataList.size() > 0) {
            int acc = 0;
            for(HeartRateCurveChartView.HrData hrd : avgHrDataList) {
                if(hrd != null) {
                    avg += hrd.mBeat;
                    ++acc;
                }
            }
            // With no non-null day, acc is 0 and 0f/0f is NaN; Math.round(NaN) is 0, so "--" is
            // shown.
            avg = Math.round((float)avg / (float)acc);
        }
        int max = 0;
        if(maxHrDataList.size() > 0) {
            for(HeartRateCurveChartView.HrData hrd : maxHrDataList) {
                if(hrd != null && max < hrd.mBeat) max = hrd.mBeat;
            }
        }
        mMinInfo.mInfoValue.setText(min < Integer.MAX_VALUE ? String.format("%d", min) : "--");
        mAvgInfo.mInfoValue.setText(avg > 0 ? String.format("%d", avg) : "--");
        mMaxInfo.mInfoValue.setText(max > 0 ? String.format("%d", max) : "--");
    }

    /**
     * Holds the fragment weakly, so a pending repository request does not keep a destroyed
     * fragment reachable.
     */
    private static class MyGetHeartRateCallback implements HeartRateRepository.GetHeartRateCallback {
        private final WeakReference<HeartRateWeekFragment> mFragment;

        public MyGetHeartRateCallback(HeartRateWeekFragment fragment) {
            super();
            mFragment = new WeakReference<HeartRateWeekFragment>(fragment);
        }

        @Override
        public void onHeartRateLoaded(int requestCode, ArrayList<HeartRateInfo> hrInfoList) {
            HeartRateWeekFragment fragment = mFragment.get();
            // A null list is ignored and leaves the previous readings in place.
            if(fragment != null && hrInfoList != null) {
                if(fragment.mCurLoadDataRequestCode == requestCode) {
                    fragment.mHrInfoList = hrInfoList;
                    // Draws only if the profile has already arrived; otherwise the profile
                    // callback draws later.
                    fragment.updateData(fragment.mHrInfoList, fragment.mProfile);
                }
            }
        }
    }

    private class MyDateCallback implements NavigationDatePicker.IDateCallback {
        @Override
        public void onDateChanged(long startTime, long endTime) {
            // A picker change starts a new request immediately, superseding any earlier one still
            // in flight.
            loadData(startTime, endTime);
        }
    }

    private static class MyGetProfileCallback implements ProfileRepository.GetProfileCallback {
        private final WeakReference<HeartRateWeekFragment> mFragment;

        public MyGetProfileCallback(HeartRateWeekFragment fragment) {
            super();
            mFragment = new WeakReference<HeartRateWeekFragment>(fragment);
        }

        @Override
        public void onProfileLoaded(int requestCode, Profile profile) {
            // Only responses tagged with this fragment's profile request code are accepted.
            if(HeartRateWeekFragment.REQUEST_CODE_PROFILE == requestCode) {
                HeartRateWeekFragment fragment = mFragment.get();
                if(fragment != null) {
                    fragment.mProfile = profile;
                    // Draws only if readings have already been accepted; otherwise the heart-rate
                    // callback draws later.
                    fragment.updateData(fragment.mHrInfoList, fragment.mProfile);
                }
            }
        }
    }
}
