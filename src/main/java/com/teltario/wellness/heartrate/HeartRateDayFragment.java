/*
 * Shows one day of heart-rate readings as a curve chart with minimum, average and maximum figures,
 * plus a button that opens the measuring screen after a camera permission check. A date picker
 * supplies the time window, and each change goes through loadData, which tags the repository
 * request with a new request code so that only the answer to the newest request is drawn. One
 * callback object receives both the profile, requested once per view creation, and the heart-rate
 * lists, and it draws only when both have arrived. While the fragment is resumed it is registered
 * as a repository observer and reloads when the data changes.
 */
package com.teltario.wellness.heartrate;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.wellness.R;
import com.teltario.wellness.activity.ActivityDetailFragment;
import com.teltario.wellness.activity.Utils;
import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.data.FitnessRepositories;
import com.teltario.wellness.data.HeartRateInfo;
import com.teltario.wellness.data.HeartRateRepository;
import com.teltario.wellness.data.Profile;
import com.teltario.wellness.data.ProfileRepository;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.ga.GaTrackerHelper;
import com.teltario.wellness.utils.WellnessUtils;
import com.teltario.wellness.widget.activity.NavigationDatePicker;
import com.teltario.wellness.widget.heartrate.HeartRateCurveChartView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class HeartRateDayFragment extends Fragment
    implements ActivityDetailFragment.MyFragmentPagerAdapter.IFragmentCallback,
               PermissionCheckHelper.OnCheckPermissionListener,
               HeartRateRepository.HeartRateObserver {
    private static final String TAG = HeartRateDayFragment.class.getSimpleName();
    /**
     * Passed with the profile request and checked again in onProfileLoaded, so any profile answer
     * carrying another code is ignored.
     */
    private static final int REQUEST_CODE_PROFILE = 10;

    private Context mContext = null;
    /**
     * Code of the newest heart-rate request; onHeartRateLoaded drops any answer whose code
     * differs, so a slow older request cannot overwrite newer data.
     */
    private int mCurLoadDataRequestCode = 0;
    /**
     * Window shown when the view was created; it is set only in onCreateView and is the reference
     * for the overlap test in reloadData and for the x-axis labels.
     */
    private long mCurStartTime = 0;
    private long mCurEndTime = 0;
    /**
     * Window of the latest loadData call; the chart's time range and the age midpoint come from
     * these two values.
     */
    private long mPickedStartTime = 0;
    private long mPickedEndTime = 0;
    private NavigationDatePicker mDatePicker = null;
    private Info mMaxInfo = null;
    private Info mAvgInfo = null;
    private Info mMinInfo = null;
    private HeartRateCurveChartView mChartView = null;
    private Button mMeasureButton = null;
    private HeartRateRepository mRepo = null;
    private MyGetHeartRateCallback mMyGetHeartRateCallback = null;
    private PermissionCheckHelper mPermissionCheckHelper = null;

    public HeartRateDayFragment() {
    }

    @Override
    public int getPageTitleResId() {
        return R.string.activity_day_tab_title;
    }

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
        // Created in onCreate so it exists before the measure button can be clicked; the fragment
        // is both the host and the listener that receives onPermissionGranted.
        mPermissionCheckHelper = new PermissionCheckHelper(
                this,
                new PermissionCheckHelper.OnePermDlgTextStrategy(
                        getActivity(),
                        Manifest.permission.CAMERA,
                        R.string.permission_heart_rate_camera_explanation),
                this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View baseView = inflater.inflate(R.layout.fragment_heart_rate_day, container, false);
        final LinearLayout llDatePicker = (LinearLayout) baseView.findViewById(R.id.date_picker_navigation_layout);
        // Date changes come back through MyDateCallback into loadData; the saved state is handed
        // over right away so the picker can restore the previously chosen date.
        mDatePicker = new NavigationDatePicker(mContext, getChildFragmentManager(), llDatePicker,
                0, new MyDateCallback());
        mDatePicker.setSavedInstanceState(savedInstanceState);

        mChartView = (HeartRateCurveChartView) baseView.findViewById(R.id.chart_view);
        mMeasureButton = (Button) baseView.findViewById(R.id.start_measure_btn);
        mMeasureButton.setOnClickListener(new MyOnClickListener(this));

        mChartView.setChartType(0);
        final NavigationDatePicker.TimeDuration td = mDatePicker.getTimeDuration();
        mCurStartTime = mPickedStartTime = td.mStartTime;
        mCurEndTime = mPickedEndTime = td.mEndTime;

        final RelativeLayout rlInfo1 = (RelativeLayout) baseView.findViewById(R.id.info1);
        mMinInfo = new Info(rlInfo1);
        mMinInfo.mInfoTitle.setText(R.string.heart_rate_day_info_minimum);
        final RelativeLayout rlInfo2 = (RelativeLayout) baseView.findViewById(R.id.info2);
        mAvgInfo = new Info(rlInfo2);
        mAvgInfo.mInfoTitle.setText(R.string.heart_rate_day_info_average);
        final RelativeLayout rlInfo3 = (RelativeLayout) baseView.findViewById(R.id.info3);
        mMaxInfo = new Info(rlInfo3);
        mMaxInfo.mInfoTitle.setText(R.string.heart_rate_day_info_maximum);

        mMyGetHeartRateCallback = new MyGetHeartRateCallback(this);
        // The answer arrives in MyGetHeartRateCallback.onProfileLoaded; nothing is drawn until the
        // profile has been set.
        FitnessRepositories.getProfileRepository().getProfile(mContext, REQUEST_CODE_PROFILE, mMyGetHeartRateCallback);
        mRepo = FitnessRepositories.getHeartRateRepository();

        // Hide the measure button when the current device cannot measure heart rate
        final DeviceInfo di = DeviceManager.getCurrentDeviceInfo();
        // When no device info is available the button stays visible.
        if (di != null && (di.getCapability() & 4) != 4) {
            mMeasureButton.setVisibility(View.GONE);
        } else {
            mMeasureButton.setVisibility(View.VISIBLE);
        }

        return baseView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Data is refreshed on each resume, and the observer is registered only while resumed,
        // paired with the unregister in onPause.
        reloadData();
        mRepo.registerHeartRateObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mRepo.unregisterHeartRateObserver(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The screen name is reported only when this page becomes visible, not when it is hidden.
        if (isVisibleToUser)
            GaTrackerHelper.sendScreenName(GaTrackerHelper.TrackerId.APP_TRACKER, getClass().getSimpleName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mDatePicker.saveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Delegates the result to the permission helper.
        mPermissionCheckHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionGranted() {
        launchMeasureActivity();
    }

    /**
     * Reloads the picker's current window only if it overlaps the window from view creation. For
     * example, with an initial window of 00:00 day D to 00:00 day D+1 and the picker on day D-1
     * (ending at 00:00 day D), the start is not below that end and the end is past it, so nothing
     * is loaded. A null duration also skips loading.
     */
    private void reloadData() {
        final NavigationDatePicker.TimeDuration td = mDatePicker.getTimeDuration();
        if (td != null &&
            ((mCurStartTime >= td.mStartTime && mCurStartTime < td.mEndTime) ||
             (mCurEndTime > td.mStartTime && mCurEndTime <= td.mEndTime))) {
            loadData(td.mStartTime, td.mEndTime);
        }
    }

    @Override
    public void onChanged() {
        reloadData();
    }

    private class MyDateCallback implements  NavigationDatePicker.IDateCallback {
        @Override
        public void onDateChanged(long sTime, long eTime) {
            loadData(sTime, eTime);
        }
    }

    /**
     * Holds the fragment weakly, so a click that arrives after the fragment has been collected
     * does nothing.
     */
    private static class MyOnClickListener implements View.OnClickListener {
        private final WeakReference<HeartRateDayFragment> mFragment;

        public MyOnClickListener(HeartRateDayFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onClick(View v) {
            HeartRateDayFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.mPermissionCheckHelper.checkPermission();
            }
        }
    }

    /**
     * Records the window before requesting it, so the chart range and age use this window once the
     * answer matches the new code.
     */
    private void loadData(long sTime, long eTime) {
        mPickedStartTime = sTime;
        mPickedEndTime = eTime;
        mCurLoadDataRequestCode = Utils.incSerialNumber(mCurLoadDataRequestCode);
        mRepo.getHeartRate(mContext, mPickedStartTime, mPickedEndTime, mCurLoadDataRequestCode, mMyGetHeartRateCallback);
    }

    /**
     * Holds the latest profile and heart-rate list; whichever arrives second triggers the drawing
     * in updateData.
     */
    private static class MyGetHeartRateCallback implements HeartRateRepository.GetHeartRateCallback, ProfileRepository.GetProfileCallback {
        private Profile mProfile = null;
        private ArrayList<HeartRateInfo> mHrInfoList = null;
        private ArrayList<String> mXLabelList = null;
        private final WeakReference<HeartRateDayFragment> mFragment;

        public MyGetHeartRateCallback(HeartRateDayFragment fragment) {
            mFragment = new WeakReference<>(fragment);
            // Labels are built once from the initial start time and are not rebuilt when the
            // picker changes date.
            initXLabels(fragment.mCurStartTime);
        }

        @Override
        public void onHeartRateLoaded(int requestCode, ArrayList<HeartRateInfo> hrInfoList) {
            HeartRateDayFragment fragment = mFragment.get();
            // Null lists, stale request codes and a collected fragment are dropped, while an empty
            // list is accepted and clears the figures to "--".
            if (fragment != null && hrInfoList != null && fragment.mCurLoadDataRequestCode == requestCode) {
                mHrInfoList = hrInfoList;
                updateData(fragment);
            }
        }

        @Override
        public void onProfileLoaded(int requestCode, Profile profile) {
            if (REQUEST_CODE_PROFILE == requestCode) {
                HeartRateDayFragment fragment = mFragment.get();
                if (fragment != null) {
                    mProfile = profile;
                    updateData(fragment);
                }
            }
        }

        private void updateData(HeartRateDayFragment fragment) {
            if (mHrInfoList != null && mProfile != null) {
                ArrayList<ArrayList<HeartRateCurveChartView.HrData>> hrDataLists = new ArrayList<>();
                ArrayList<HeartRateCurveChartView.HrData> hrData = new ArrayList<>();
                for (HeartRateInfo hri : mHrInfoList) {
                    int type = hri.getMeasureType();
                    // Type 0 stays 0, and type 1 or any other value becomes 1.
                    HeartRateCurveChartView.HrData hrd = new HeartRateCurveChartView.HrData(
                            (type == 1) ? 1 :
                                    (type == 0) ? 0 :
                                            1,
                            hri.getBeat(),
                            hri.getMeasureTime());
                    hrData.add(hrd);
                }
                // All readings go into a single series.
                hrDataLists.add(hrData);
                fragment.mChartView.setTimeRange(fragment.mPickedStartTime, fragment.mPickedEndTime);
                fragment.mChartView.setHrDataLists(hrDataLists);
                fragment.mChartView.setXLabelList(mXLabelList);
                // Age is computed at the midpoint of the picked window.
                fragment.mChartView.setAge(WellnessUtils.getAge(mProfile.getBirthday(),
                        (fragment.mPickedStartTime + fragment.mPickedEndTime) / 2));
                // Runs after all setters so the chart is built from the new range, data, labels
                // and age.
                fragment.mChartView.initData();
                fragment.mChartView.invalidate();

                int min = 0;
                int max = 0;
                int sum = 0;
                int avg = 0;
                int n = mHrInfoList.size();
                if (n > 0) {
                    if (n == 1) {
                        // A single reading only fills in the average
                        max = min = 0;
                        avg = mHrInfoList.get(0).getBeat();
                    } else {
                        // The minimum starts at Integer.MAX_VALUE and the maximum at 0. For
                        // example, beats 60, 72 and 90 give min 60, max 90, sum 222 and avg 74.
                        min = Integer.MAX_VALUE;
                        for (HeartRateInfo hri : mHrInfoList) {
                            int beat = hri.getBeat();
                            if (max < beat)
                                max = beat;
                            if (min > beat)
                                min = beat;
                            sum += beat;
                        }
                        // Float division is rounded to the nearest integer, so beats 60 and 61
                        // give 60.5 and then 61.
                        avg = Math.round((float)sum / n);
                    }
                }
                // Values of 0 or less show "--", so a single reading shows only its average.
                fragment.mMinInfo.mInfoValue.setText(min > 0 ?
                        String.format("%d", min) : "--");
                fragment.mAvgInfo.mInfoValue.setText(avg > 0 ?
                        String.format("%d", avg) : "--");
                fragment.mMaxInfo.mInfoValue.setText(max > 0 ?
                        String.format("%d", max) : "--");
            }
        }

        /**
         * Five labels at 6-hour steps from the start: +0, +6, +12, +18 and +24 hours. The last
         * uses "kk", whose hours run 1 to 24, so the next midnight reads 24:00 rather than 00:00.
         */
        private void initXLabels(long startTime) {
            Calendar c = Calendar.getInstance();
            // 21,600,000 ms, which is six hours.
            long span = 6 * 60 * 60 * 1000;
            mXLabelList = new ArrayList<>();
            c.setTimeInMillis(startTime);
            mXLabelList.add(new SimpleDateFormat("HH:mm").format(c.getTime()));
            c.setTimeInMillis(startTime + span);
            mXLabelList.add(new SimpleDateFormat("HH:mm").format(c.getTime()));
            c.setTimeInMillis(startTime + 2*span);
            mXLabelList.add(new SimpleDateFormat("HH:mm").format(c.getTime()));
            c.setTimeInMillis(startTime + 3*span);
            mXLabelList.add(new SimpleDateFormat("HH:mm").format(c.getTime()));
            c.setTimeInMillis(startTime + 4*span);
            mXLabelList.add(new SimpleDateFormat("kk:mm").format(c.getTime()));
        }
    }

    private void launchMeasureActivity() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), HeartRateMeasureActivity.class);
        startActivity(intent);
    }

    /**
     * Title and value text views looked up by id inside one info block of the layout.
     */
    public static class Info {
        public TextView mInfoTitle = null;
        public TextView mInfoValue = null;

        public Info(View v) {
            mInfoTitle = (TextView)v.findViewById(R.id.title);
            mInfoValue = (TextView)v.findViewById(R.id.value);
        }
    }
}
