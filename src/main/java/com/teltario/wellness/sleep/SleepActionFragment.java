/*
 * Shows the wearer's latest night of sleep and a seven-day summary with a bar chart, using records
 * loaded from the SleepDataModel singleton. updateSleepInfo is the single refresh path: onResume
 * calls it, and on Swift devices so does mHandler when the content observer on the sleep table
 * reports a change. The refresh reloads the records, shows either the data layouts or the no-data
 * layouts, and then runs four steps in a fixed order. getLatestWeekSleepInfo sets the latest date
 * and day slots that the chart and both summaries read. setLatestWeekSleepInfo in turn sets the
 * month and day that the latest-day header reads.
 */
package com.teltario.wellness.sleep;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltario.sharedata.SyncSleep;
import com.teltario.wellness.R;
import com.teltario.wellness.chartview.WeekSleepBarChart;
import com.teltario.wellness.dbhelper.Sleep;
import com.teltario.wellness.fragment.ScrollByPageBaseFragment;
import com.teltario.wellness.notification.SleepTableObserver;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WearDeviceType;
import com.teltario.wellness.utils.WellnessUtils;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Sleep record detail fragment.
 */
public class SleepActionFragment extends ScrollByPageBaseFragment {
    private final String TAG = "SleepActionFragment";

    public static final String TABLE_NAME = "sleep";
    /**
     * Content URI of the sleep table; onCreateView registers an observer on it only on Swift
     * devices, so other devices refresh only in onResume.
     */
    public static final Uri TABLE_URI = Uri.parse("content://com.teltario.wear.wellness.provider/"
            + TABLE_NAME);

    private static final int EFFICIENCY_ONE_HUNDRED = 100;
    /**
     * Scale applied to the efficiency number and its "%" unit when the value reaches 100; dividing
     * by it again restores the original size.
     */
    private static final float SIZE_MODULUS = 0.75f;
    private RelativeLayout mSleepDataAuto;
    private RelativeLayout mSleepNoDataAuto;
    private RelativeLayout mSleepDataManual;
    private RelativeLayout mSleepNoDataManual;
    private RelativeLayout mSleepData;
    private TextView mLatestDaySleepDate;
    private TextView mLatestDaySleepStartTime;
    private TextView mLatestDaySleepSymbol;
    private TextView mLatestDaySleepEndTime;
    private TextView mLatestDaySleepQuality;
    private TextView mLatestDaySleepEfficiency;
    private TextView mLatestDaySleepEfficiencyUnit;
    private TextView mLatestDaySleepDurationHours;
    private TextView mLatestDaySleepDurationMins;
    private TextView mLatestDaySleepDeepHours;
    private TextView mLatestDaySleepDeepMins;
    private TextView mLatestDaySleepLightHours;
    private TextView mLatestDaySleepLightMins;
    private TextView mLatestDayAwakenTimes;
    private TextView mLatestDayLatencyMins;
    private TextView mLatestWeekSleepDate;
    private TextView mLatestWeekSleepQuality;
    private TextView mLatestWeekSleepAverageHours;
    private TextView mLatestWeekSleepAverageMins;

    private WeekSleepBarChart mDrawWeekSleepData;

    private SleepTableObserver mSleepTableObserver;
    private WearDeviceType.PageIndex mPageIndex = new WearDeviceType.PageIndex();

    /**
     * Efficiency text and unit sizes in pixels, already multiplied by SIZE_MODULUS, taken once
     * from the layout in onCreateView.
     */
    private float newTextSize;
    private float newUnitSize;

    private ScrollView mScroll;
    private boolean mHasSleepData;

    /**
     * Latest date in the week list as "yyyy-MM-dd", set from the first record's end time; the
     * chart, the week range and the latest-day header all start from it.
     */
    private String mWeekSleepLatestDate;
    private int mLatestStartDay;
    private String mLatestStartMonth;
    /**
     * Chart slot for the record being processed: 6 is the latest date, and each earlier calendar
     * day lowers it by one, gaps included.
     */
    private int mDay;
    /**
     * Holds a running sum of per-record quality percentages until setLatestWeekSleepInfo divides
     * it into an average.
     */
    private int mWeekQualityPercentage;
    private Sleep mLatestSleep;
    private List<BarChartWeekInfo> mWeekSleepInfo;
    private List<Sleep> mWeekSleepList;

    /**
     * Shared parser and formatter for the "yyyy-MM-dd" strings passed between the week and chart
     * methods.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
    }

    @Override
    public void setScrollView(View v) {
        mScroll = (ScrollView) v.findViewById(R.id.scrollview_container);
    }

    @Override
    public ScrollView getScrollView() {
        return mScroll;
    }

    @Override
    public void setHasSleepData(boolean hasData) {
        mHasSleepData = hasData;
    }

    @Override
    public boolean getHasSleepData() {
        return mHasSleepData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.pni_sleep_fragment_action, container, false);

        // Swift devices bind the auto layouts and other devices bind the manual ones;
        // updateSleepInfo must branch on the same check, because the other pair stays null.
        if (WearDeviceType.isSwift()) {
            mSleepDataAuto = (RelativeLayout) v.findViewById(R.id.sleep_data_auto);
            mSleepNoDataAuto = (RelativeLayout) v.findViewById(R.id.sleep_no_data_auto);

            if (mSleepTableObserver == null) {
                mSleepTableObserver = new SleepTableObserver(mHandler);
                // Passing true also reports changes to URIs below the table URI; the null check
                // stops a second view creation from registering a second observer.
                getActivity().getContentResolver().registerContentObserver(
                        TABLE_URI, true, mSleepTableObserver);
            }
        } else {
            mSleepDataManual = (RelativeLayout) v.findViewById(R.id.sleep_data_manual);
            mSleepNoDataManual = (RelativeLayout) v.findViewById(R.id.sleep_no_data_manual);
        }

        mSleepData = (RelativeLayout) v.findViewById(R.id.sleep_info);
        mLatestDaySleepDate = (TextView) v.findViewById(R.id.latest_day_sleep_date);
        mLatestDaySleepStartTime = (TextView) v.findViewById(R.id.latest_day_sleep_start_time);
        mLatestDaySleepSymbol = (TextView) v.findViewById(R.id.latest_day_sleep_time_symbol);
        mLatestDaySleepEndTime = (TextView) v.findViewById(R.id.latest_day_sleep_end_time);
        mLatestDaySleepQuality = (TextView) v.findViewById(R.id.latest_day_sleep_quality);
        mLatestDaySleepEfficiency = (TextView) v.findViewById(R.id.latest_day_sleep_efficiency);
        mLatestDaySleepEfficiencyUnit = (TextView) v.findViewById(R.id.latest_day_sleep_efficiency_unit);
        mLatestDaySleepDurationHours = (TextView) v.findViewById(R.id.latest_day_sleep_duration_h);
        mLatestDaySleepDurationMins = (TextView) v.findViewById(R.id.latest_day_sleep_duration_m);
        mLatestDaySleepDeepHours = (TextView) v.findViewById(R.id.latest_day_sleep_deep_h);
        mLatestDaySleepDeepMins = (TextView) v.findViewById(R.id.latest_day_sleep_deep_m);
        mLatestDaySleepLightHours = (TextView) v.findViewById(R.id.latest_day_sleep_light_h);
        mLatestDaySleepLightMins = (TextView) v.findViewById(R.id.latest_day_sleep_light_m);
        mLatestDayAwakenTimes = (TextView) v.findViewById(R.id.latest_day_awaken);
        mLatestDayLatencyMins = (TextView) v.findViewById(R.id.latest_day_latency);

        mLatestWeekSleepDate = (TextView) v.findViewById(R.id.latest_week_sleep_date);
        mLatestWeekSleepQuality = (TextView) v.findViewById(R.id.latest_week_quality);
        mLatestWeekSleepAverageHours = (TextView) v.findViewById(R.id.latest_week_sleep_h);
        mLatestWeekSleepAverageMins = (TextView) v.findViewById(R.id.latest_week_sleep_m);

        RelativeLayout latestWeekSleepChartLayout  = (RelativeLayout) v.findViewById(R.id.action_week_sleep_bar_chart_layout);
        mDrawWeekSleepData = (WeekSleepBarChart) latestWeekSleepChartLayout.findViewById(R.id.week_sleep_bar_chart);

        mWeekSleepInfo = new ArrayList<>();

        // Reads sizes after inflation so the 75% sizes follow whatever the layout sets.
        newTextSize = mLatestDaySleepEfficiency.getTextSize() * SIZE_MODULUS;
        newUnitSize = mLatestDaySleepEfficiencyUnit.getTextSize() * SIZE_MODULUS;

        setScrollView(v);

        return v;
    }

    /**
     * One bar of the week chart: the durations and awakening count from a record, plus its slot in
     * day, 0 to 6 with 6 the latest date.
     */
    public class BarChartWeekInfo {
        public int duration;
        public int deep;
        public int light;
        public int awaken;
        public int day;

        private BarChartWeekInfo(int duration, int deep, int light, int awaken, int day) {
            this.duration = duration;
            this.deep = deep;
            this.light = light;
            this.awaken = awaken;
            this.day = day;
        }
    }

    /**
     * Adds a bar in the current mDay slot, so the caller must set mDay first; null input or a null
     * list adds nothing.
     */
    private void insertSleepWeekInfo(SyncSleep.SleepInfo sleepInfo) {
        if (mWeekSleepInfo != null && sleepInfo != null) {
            mWeekSleepInfo.add(new BarChartWeekInfo(sleepInfo.durationTotal, sleepInfo.durationDeep,
                   sleepInfo.durationLight, sleepInfo.awaken, mDay));
        }
    }

    /**
     * Loads the week list and the latest record and reports data only when both are non-null, so
     * an empty but non-null list still counts as having data.
     */
    private boolean analysisSleepData() {
        mWeekSleepList = SleepDataModel.getInstance().getSleepRecordByWeek(null);
        mLatestSleep = SleepDataModel.getInstance().getLatestSleepRecord();

        boolean hasSleepData = true;

        if (mWeekSleepList == null || mLatestSleep == null) {
            hasSleepData = false;
            Log.e("WellnessWearDebug", "analysisSleepData , sleepList is empty ");
        }

        return hasSleepData;
    }

    /**
     * Fills the latest-night panel; the header date comes from mWeekSleepLatestDate,
     * mLatestStartMonth and mLatestStartDay, so it must run after the week methods. The times and
     * durations come from mLatestSleep.
     */
    public void setLatestDaySleepInfo() {
        String latestDateString = getDayNameOfWeek(mWeekSleepLatestDate) + ", " + mLatestStartMonth + " " + String.valueOf(mLatestStartDay);
        mLatestDaySleepDate.setText(latestDateString);

        SyncSleep.SleepInfo sleepInfo = SyncSleep.getSleepInfo(mLatestSleep.getData(), mLatestSleep.getStart(), mLatestSleep.getEnd());

        String sleepStartTimeString = WellnessUtils.formatTimeToHourMinuteString(sleepInfo.start);
        String sleepEndTimeString = WellnessUtils.formatTimeToHourMinuteString(sleepInfo.end);

        mLatestDaySleepStartTime.setText(sleepStartTimeString);
        mLatestDaySleepEndTime.setText(sleepEndTimeString);
        mLatestDaySleepSymbol.setText("~");
        mLatestDaySleepEfficiency.setText(String.valueOf((int)sleepInfo.sleepEfficiency));
        mLatestDaySleepEfficiencyUnit.setText("%");

        // Efficiency is truncated to int, and only exactly 100 gets the reduced size. Any other
        // value resets to the layout size, so a view reused after a 100 does not stay small.
        if((int)sleepInfo.sleepEfficiency == EFFICIENCY_ONE_HUNDRED) {
            mLatestDaySleepEfficiency.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
            mLatestDaySleepEfficiencyUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, newUnitSize);
        } else {
            mLatestDaySleepEfficiency.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize / SIZE_MODULUS);
            mLatestDaySleepEfficiencyUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, newUnitSize / SIZE_MODULUS);
        }

        int percentage = SleepDataModel.getInstance().getQualityPercentage(sleepInfo.asleepTime, sleepInfo.start, sleepInfo.end,
                sleepInfo.realSleepTime, sleepInfo.sleepEfficiency, sleepInfo.deepSleepDuration, sleepInfo.duration,
                sleepInfo.durationAwakeningTimes);

        int qualityGrade = SleepDataModel.getInstance().getQualityGradeResourceId(percentage);
        // A resource id of zero or less means no grade for this percentage and shows "--".
        String qualityGradeText = qualityGrade > 0 ? getString(qualityGrade) : "--";
        mLatestDaySleepQuality.setText(qualityGradeText);

        mLatestDaySleepDurationHours.setText(String.valueOf(SleepDataModel.getInstance().getTimeSpan(sleepInfo.duration).mHour));
        mLatestDaySleepDurationMins.setText(String.valueOf(SleepDataModel.getInstance().getTimeSpan(sleepInfo.duration).mMin));

        mLatestDaySleepDeepHours.setText(String.valueOf(SleepDataModel.getInstance().getTimeSpan(sleepInfo.durationDeep).mHour));
        mLatestDaySleepDeepMins.setText(String.valueOf(SleepDataModel.getInstance().getTimeSpan(sleepInfo.durationDeep).mMin));

        mLatestDaySleepLightHours.setText(String.valueOf(SleepDataModel.getInstance().getTimeSpan(sleepInfo.durationLight).mHour));
        mLatestDaySleepLightMins.setText(String.valueOf(SleepDataModel.getInstance().getTimeSpan(sleepInfo.durationLight).mMin));

        mLatestDayAwakenTimes.setText(String.valueOf(sleepInfo.durationAwakeningTimes));
        mLatestDayLatencyMins.setText(String.valueOf(sleepInfo.sleepLatency));
    }

    /**
     * Walks the week list, expected newest first with each date strictly earlier than the one
     * before it. It gives each record a bar slot counted back from 6 by calendar days and sums the
     * quality percentages.
     */
    public void getLatestWeekSleepInfo() {
        mWeekQualityPercentage = 0;

        Date dateToCompare = null;

        for (Sleep slp : mWeekSleepList) {
            Log.i(TAG, "slp.getStart() = " + slp.getStart() + ", slp.getEnd() = " + slp.getEnd() + ", slp.getDate() = " + slp.getDate());

            SyncSleep.SleepInfo sleepInfo = SyncSleep.getSleepInfo(slp.getData(), slp.getStart(), slp.getEnd());

            try {
                Date databaseSleepDate = mDateFormat.parse(String.valueOf(slp.getDate()));

                // The first record anchors the week: its date is slot 6, and its end time,
                // formatted as a date, becomes the latest date.
                if (dateToCompare == null) {
                    dateToCompare = databaseSleepDate;
                    mWeekSleepLatestDate = mDateFormat.format(slp.getEnd());
                    mDay = 6; // for create barchart
                }

                // Steps back one day per missing date. For records on the 10th, 9th and 7th, the
                // slots are 6, 5, and then 3, after one step past the empty 8th.
                while (!dateToCompare.equals(databaseSleepDate)) {
                    --mDay;
                    dateToCompare = addDays(dateToCompare, -1);
                }

                if (dateToCompare.equals(databaseSleepDate))
                    insertSleepWeekInfo(sleepInfo);

                // Moves to the day before the record just placed, so the next record on the
                // previous day matches at once.
                --mDay;
                dateToCompare = addDays(dateToCompare, -1);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The quality sum also counts records whose date failed to parse, although they got no
            // bar.
            mWeekQualityPercentage = mWeekQualityPercentage + SleepDataModel.getInstance().getQualityPercentage(sleepInfo.asleepTime, sleepInfo.start, sleepInfo.end,
                    sleepInfo.realSleepTime, sleepInfo.sleepEfficiency, sleepInfo.deepSleepDuration, sleepInfo.duration,
                    sleepInfo.durationAwakeningTimes);
        }
        Log.i(TAG, "mWeekSleepInfo.size() = " + (mWeekSleepInfo == null ? -1 : mWeekSleepInfo.size()));
    }

    /* set Sleep detail info for latest week ,overview */
    public void setLatestWeekSleepInfo() {
        // Averages only bars with nonzero duration, then writes the week's mean sleep, quality
        // grade and date range, and stores the latest month and day for setLatestDaySleepInfo.
        float latestWeekSleepSum = 0;
        int dataCount = 0;
        int len = mWeekSleepInfo.size();

        for (int i = 0; i < len; i++) {
            latestWeekSleepSum += mWeekSleepInfo.get(i).duration;
            if (mWeekSleepInfo.get(i).duration != 0)
                dataCount += 1;
        }

        // Example: durations 420, 0 and 390 give a sum of 810 over 2 nonzero bars, so the rounded
        // average is 405. With no nonzero bars the average is 0 instead of dividing by zero.
        latestWeekSleepSum = dataCount == 0 ? 0 : Math.round((float) latestWeekSleepSum / (float) dataCount);

        // Splits the average as minutes, so 405 shows 6 hours and 45 minutes.
        int latestWeekSleepAverageHour = (int) latestWeekSleepSum / 60;
        int latestWeekSleepAverageMin = (int) latestWeekSleepSum % 60;
        mLatestWeekSleepAverageHours.setText(String.valueOf(latestWeekSleepAverageHour));
        mLatestWeekSleepAverageMins.setText(String.valueOf(latestWeekSleepAverageMin));

        // Integer division of the summed percentages by the same nonzero-bar count that the
        // duration average uses.
        mWeekQualityPercentage = dataCount == 0 ? 0 : mWeekQualityPercentage / dataCount;

        int qualityGrade = SleepDataModel.getInstance().getQualityGradeResourceId(mWeekQualityPercentage);
        String qualityGradeText = qualityGrade > 0 ? getString(qualityGrade) : "--";
        mLatestWeekSleepQuality.setText(qualityGradeText);

        Calendar cal = Calendar.getInstance();

        try {
            mLatestStartMonth = getMonthName(mWeekSleepLatestDate);
            cal.setTime(mDateFormat.parse(mWeekSleepLatestDate));
            mLatestStartDay = cal.get(Calendar.DAY_OF_MONTH);

            // The range start is six days before the latest date, so the label covers seven
            // calendar days and shows the earlier month and day first.
            String mLatestWeekEndDate = mDateFormat.format(addDays(mDateFormat.parse(mWeekSleepLatestDate), -6));

            String latestEndMonth = getMonthName(mLatestWeekEndDate);
            cal.setTime(mDateFormat.parse(mLatestWeekEndDate));
            int latestEndDay = cal.get(Calendar.DAY_OF_MONTH);

            String x = latestEndMonth + " " + String.valueOf(latestEndDay) + " " + "-" + " " + mLatestStartMonth + " " + mLatestStartDay;
            mLatestWeekSleepDate.setText(x);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the bars, a Calendar set to the latest date and the date string to the chart; if
     * parsing fails, the Calendar keeps the current time.
     */
    public void drawLatestWeekSleepChart() {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(mDateFormat.parse(mWeekSleepLatestDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mDrawWeekSleepData.setWeekValues(mWeekSleepInfo, cal, mWeekSleepLatestDate);
    }

     /* add days */
    public Date addDays(Date date, int days) {
        // Calendar.add rolls the month and year over, so stepping back across the first of a month
        // or a year lands on the correct earlier date.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, days);

        return cal.getTime();
    }

    /**
     * Splits a "yyyy-MM-dd" string into year, month and day ints; input without three numeric
     * parts throws a runtime exception.
     */
    public int[] parseDate(String date) {
        String[] split = date.split("-");
        int[] dateSplit = { Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]) };

        return dateSplit;
    }

    public String getMonthName(String date) {
        int[] d = parseDate(date);

        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, hence the minus one; the short month names come from the
        // default locale.
        cal.set(d[0], d[1] - 1, d[2]);

        String[] monthName = DateFormatSymbols.getInstance().getShortMonths();

        return monthName[cal.get(Calendar.MONTH)];
    }

    public String getDayNameOfWeek(String date) {
        int[] d = parseDate(date);

        Calendar cal = Calendar.getInstance();
        cal.set(d[0], d[1] - 1, d[2]);

        String[] dayNameOfWeek = getResources().getStringArray(R.array.day_of_week);
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so the day_of_week array must hold seven names
        // starting with Sunday.
        return dayNameOfWeek[cal.get(Calendar.DAY_OF_WEEK) - 1];
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSleepInfo();
        Log.i(TAG, "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        removeCallbacks();
        // Unregisters the observer before clearing the handler, so queued or delayed refreshes do
        // not run after destroy.
        if (null != mSleepTableObserver)
            getActivity().getContentResolver().unregisterContentObserver(mSleepTableObserver);
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mSleepTableObserver = null;
    }

    /**
     * Receives change messages from the sleep table observer on the thread that created the
     * fragment.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMessage, " + isAdded());
            if (!isAdded()){
                // While the fragment is detached, getResources and getActivity cannot be used, so
                // it reposts a refresh every 2 seconds until it is added again, whatever message
                // arrived.
                this.sendEmptyMessageDelayed(SleepTableObserver.SLEEP_CHANGE, 2000);
            } else if (msg.what == SleepTableObserver.SLEEP_CHANGE){
                updateSleepInfo();
                Log.i(TAG, "Sync sleep data.");
            }
        }
    };

    private void updateSleepInfo() {
        if (mWeekSleepInfo != null) {
            // Clears the previous bars so that repeated refreshes do not stack a second week of
            // bars onto the chart.
            mWeekSleepInfo.clear();
        }

        boolean hasSleepData = analysisSleepData();
        setHasSleepData(hasSleepData);
        scrollByPage(mPageIndex.getSleepPageIndex());

        if (hasSleepData) {
            if (WearDeviceType.isSwift()) {
                mSleepDataAuto.setVisibility(View.VISIBLE);
                mSleepNoDataAuto.setVisibility(View.GONE);
                mSleepData.setVisibility(View.VISIBLE);
            } else {
                mSleepDataManual.setVisibility(View.VISIBLE);
                mSleepNoDataManual.setVisibility(View.GONE);
                mSleepData.setVisibility(View.VISIBLE);
            }

            // Order matters: the first call sets the latest date and bars that the chart reads,
            // and setLatestWeekSleepInfo sets the month and day that the latest-day header reads.
            getLatestWeekSleepInfo();
            drawLatestWeekSleepChart();
            setLatestWeekSleepInfo();
            setLatestDaySleepInfo();

            // The activity's "scrollSleepPage" extra, when present and not -1, requests a scroll
            // once the data is shown; the isAdded check avoids a null activity.
            if (this.isAdded()) {
                Intent activityIntent = this.getActivity().getIntent();
                int scrollSleepPage = activityIntent != null ? activityIntent.getIntExtra("scrollSleepPage", -1) : -1;
                if (scrollSleepPage != -1) {
                    hasManualSleepDataScroll();
                }
            }
        } else {
            if (WearDeviceType.isSwift()) {
                mSleepDataAuto.setVisibility(View.GONE);
                mSleepNoDataAuto.setVisibility(View.VISIBLE);
                mSleepData.setVisibility(View.GONE);
            } else {
                mSleepDataManual.setVisibility(View.GONE);
                mSleepNoDataManual.setVisibility(View.VISIBLE);
                mSleepData.setVisibility(View.GONE);
            }
        }
    }
}
