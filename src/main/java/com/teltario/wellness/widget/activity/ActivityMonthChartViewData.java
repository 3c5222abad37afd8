/*
 * Turns a month of per-day activity records and goal history into per-day goal-progress
 * percentages for a month chart, and holds the scroll and marker positions that the chart's views
 * share. The constructor runs initData, which builds one Data row per calendar day with its goal
 * and activity, then initChartRange, which turns each row into steps, calories and distance
 * percentages held in one DataValues. Only after that are the four strategy objects built over the
 * same rows and values. Callers pick a metric with switchStrategy and then read days, per-day
 * progress, maximum and average through the current strategy, with index 0 being the last day of
 * the month.
 */
package com.teltario.wellness.widget.activity;

import com.teltario.wellness.activity.ActivityGoalSetupActivity;
import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

public class ActivityMonthChartViewData {

    private static final String TAG = ActivityMonthChartViewData.class.getSimpleName();

    private ArrayList<ActivityInfo> mActivityInfoList = null;
    private ArrayList<ActivityGoalInfo> mGoalInfoList = null;
    /**
     * One row per calendar day, newest day first once initData finishes; the same list instance is
     * handed to all four strategies.
     */
    private ArrayList<Data> mDataArrayList = null;
    /**
     * Stays null when the month produced no rows; the strategies then report NO_DATA for maximum
     * and per-day progress.
     */
    private DataValues mDataValues = null;

    /**
     * Metric ids accepted by switchStrategy and returned by getCurStrategyId.
     */
    public static final int STRATEGY_STEPS = 0;
    public static final int STRATEGY_CALORIES = 1;
    public static final int STRATEGY_ACTIVE_DURATION = 2;
    public static final int STRATEGY_DISTANCE = 3;

    /**
     * Progress value meaning the goal was exactly met, since percentages are scaled so that 100
     * equals the day's goal.
     */
    public static final float TARGET_PROGRESS = 100f;

    private int mCurStrategyId = STRATEGY_STEPS;
    private IStrategy mCurStrategy = null;
    private StepStrategy mStepStrategy = null;
    private CaloriesStrategy mCaloriesStrategy = null;
    private ActiveDurationStrategy mActiveDurationStrategy = null;
    private DistanceStrategy mDistanceStrategy = null;

    /**
     * Vertical scroll window of the chart, written by setScrollViewYRange; only the end position
     * feeds isReachedBottom.
     */
    private int mCurScrollViewYStartPos = 0;
    private int mCurScrollViewYEndPos = 0;

    /**
     * Horizontal position of the target marker, set from outside and read back by the overlay when
     * drawing.
     */
    private float mTargetPosX = 0f;
    private float mGoalLinePoxY0 = 0f;
    private float mGoalLinePoxY1 = 0f;

    /**
     * One chart row: the day-of-month label, that day's activity record or null, and the goal that
     * applies to the day.
     */
    public static class Data {
        public String mDay = null;
        public ActivityInfo mInfo = null;
        public ActivityGoalInfo mGoalInfo = null;

        public Data(String day, ActivityInfo info, ActivityGoalInfo goalInfo) {
            mDay = day;
            mInfo = info;
            mGoalInfo = goalInfo;
        }
    }

    /**
     * Order matters: the strategies capture mDataArrayList and mDataValues and compute their
     * averages in their constructors, so both init methods must run first; steps is selected by
     * default.
     */
    public ActivityMonthChartViewData(ArrayList<ActivityInfo> activityInfoList,
                                     ArrayList<ActivityGoalInfo> goalInfoList,
                                     long startTime, long endTime) {
        mActivityInfoList = activityInfoList;
        mGoalInfoList = goalInfoList;

        initData(startTime, endTime);
        initChartRange();

        mStepStrategy = new StepStrategy(mDataArrayList, mDataValues);
        mCaloriesStrategy = new CaloriesStrategy(mDataArrayList, mDataValues);
        mActiveDurationStrategy = new ActiveDurationStrategy(mDataArrayList, mDataValues);
        mDistanceStrategy = new DistanceStrategy(mDataArrayList, mDataValues);
        switchStrategy(STRATEGY_STEPS);
    }

    /**
     * An id outside the four constants still updates mCurStrategyId but leaves mCurStrategy
     * unchanged.
     */
    public void switchStrategy(final int strategy) {
        mCurStrategyId = strategy;

        switch (strategy) {
            case STRATEGY_STEPS:
                mCurStrategy = mStepStrategy;
                break;
            case STRATEGY_CALORIES:
                mCurStrategy = mCaloriesStrategy;
                break;
            case STRATEGY_ACTIVE_DURATION:
                mCurStrategy = mActiveDurationStrategy;
                break;
            case STRATEGY_DISTANCE:
                mCurStrategy = mDistanceStrategy;
                break;
        }
    }

    public int getCurStrategyId() {
        return mCurStrategyId;
    }

    /**
     * Counts rows regardless of the selected metric, which is the number of days in the month.
     */
    public int getDataSize() {
        return mDataArrayList != null ? mDataArrayList.size() : 0;
    }

    /**
     * These getters delegate to the current strategy and fall back to null or 0 only when no
     * strategy is set.
     */
    public String getDay(final int index) {
        return mCurStrategy != null ? mCurStrategy.getDay(index) : null;
    }

    public int getDayCount() {
        return mCurStrategy != null ? mCurStrategy.getDayCount() : 0;
    }

    public float getDataMaxProgress() {
        return mCurStrategy != null ? mCurStrategy.getMaxProgress() : 0f;
    }

    public float getDataProgress(final int index) {
        return mCurStrategy != null ? mCurStrategy.getProgress(index) : 0f;
    }

    public float getAvgProgress() {
        return mCurStrategy != null ? mCurStrategy.getAvgProgress() : 0f;
    }

    public void setScrollViewYRange(final int yStartPos, final int yEndPos) {
        mCurScrollViewYStartPos = yStartPos;
        mCurScrollViewYEndPos = yEndPos;
        Log.v(TAG, "setScrollViewYRange() yStartPos:" + yStartPos + ", yEndPos:" + yEndPos);
    }

    public int getScrollViewYStartPos() {
        return mCurScrollViewYStartPos;
    }

    public void setTargetPosX(final float posX) {
        mTargetPosX = posX;
    }

    public float getTargetPosX() {
        return mTargetPosX;
    }

    /**
     * Only posY1 takes part in isReachedBottom.
     */
    public void setGoalLineYPos(final float posY0, final float posY1) {
        mGoalLinePoxY0 = posY0;
        mGoalLinePoxY1 = posY1;
    }

    /**
     * True once the scroll window's bottom edge is at or past the goal line's second Y; the
     * overlay stops drawing its shadow then.
     */
    public boolean isReachedBottom() {
        return mCurScrollViewYEndPos >= mGoalLinePoxY1;
    }

    /**
     * The month comes from the midpoint of startTime and endTime in the device time zone, while
     * day boundaries are laid out from the first of that month at UTC midnight.
     */
    private void initData(final long startTime, final long endTime) {
        Calendar c = Calendar.getInstance();
        Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis((startTime + endTime) / 2);

        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);

        // clear() drops the current time of day, so mst is exactly midnight UTC on day 1.
        utcCalendar.clear();
        utcCalendar.set(year, month, 1);

        final long mst = utcCalendar.getTimeInMillis();
        final int daysInMonth = utcCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        final int nGoal = mGoalInfoList != null ? mGoalInfoList.size() : 0;

        mDataArrayList = new ArrayList<ActivityMonthChartViewData.Data>();
        // Rows with no goal recorded at or before their end keep this default step goal.
        ActivityGoalInfo defaultAgi = ActivityGoalSetupActivity.StepsStrategy.getDefaultStepGoal(startTime);
        for (int i = 0; i < daysInMonth; ++i) {
            // Last millisecond of day i + 1 in UTC; for i = 0 it is mst + 86399999.
            long dayEnd = mst + (i + 1) * 86400000L - 1;
            ActivityMonthChartViewData.Data data =
                    new ActivityMonthChartViewData.Data(Integer.toString(i + 1), null, defaultAgi);
            // Each goal whose time is at or before the day's end overwrites the previous one, so
            // the last matching entry in list order wins; with goals in ascending time order that
            // is the most recent goal in effect.
            for (int j = 0; j < nGoal; ++j) {
                ActivityGoalInfo agi = mGoalInfoList.get(j);
                if (dayEnd >= agi.getTime()) {
                    data.mGoalInfo = agi;
                }
            }

            mDataArrayList.add(data);
        }

        final int nInfo = mActivityInfoList != null ? mActivityInfoList.size() : 0;
        for (int i = 0; i < nInfo; ++i) {
            final ActivityInfo ai = mActivityInfoList.get(i);

            // Only records starting inside the requested range are placed, and the slot counts
            // whole days from startTime: a record starting 2.5 days after startTime gets index 2,
            // day label "3". A later record in the same slot replaces an earlier one.
            final long aist = ai.getDuration().getStartTime();
            if (aist >= startTime && aist <= endTime) {
                final int index = (int) ((aist - startTime) / 86400000);
                if (index >= 0 && index < daysInMonth) {
                    ActivityMonthChartViewData.Data data = mDataArrayList.get(index);
                    data.mInfo = ai;
                }
            }
        }

        // Last day of the month comes first
        Collections.reverse(mDataArrayList);
    }

    /**
     * Expresses each row's actual value as a percentage of that day's goal for steps, calories and
     * distance, tracking each metric's maximum; rows lacking a goal or an activity record keep 0
     * in every array, and the active-duration array and maximum are passed on as initialized. An
     * empty list creates nothing and leaves mDataValues null.
     */
    private void initChartRange() {
        if (mDataArrayList != null && mDataArrayList.size() > 0) {
            final int nData = mDataArrayList.size();

            float stepMaxProgress = Float.MIN_VALUE;
            float caloriesMaxProgress = Float.MIN_VALUE;
            float activeDurationMaxProgress = Float.MIN_VALUE;
            float distanceMaxProgress = Float.MIN_VALUE;

            float[] stepsProgressArray = new float[nData];
            float[] caloriesProgressArray = new float[nData];
            float[] activeDurationProgressArray = new float[nData];
            float[] distanceProgressArray = new float[nData];

            for (int i = 0; i < nData; ++i) {
                final ActivityMonthChartViewData.Data data = mDataArrayList.get(i);

                int goalSteps = -1;
                float goalDistance = 0, goalCalories = 0;
                if (data.mGoalInfo != null) {
                    // The goal type decides which value is taken directly (0 steps, 1 calories, 3
                    // distance, as the conversions show); the other two are derived through
                    // WellnessUtils with fixed numeric arguments so one goal serves all three
                    // metrics. Any other type leaves goalSteps at -1 and the other goals at 0.
                    switch (data.mGoalInfo.getType()) {
                        case 0:
                            goalSteps = data.mGoalInfo.getGoalValue();
                            goalCalories = WellnessUtils.stepsToCaloriesInKcal(goalSteps, 175, 70, 0);
                            goalDistance = WellnessUtils.stepsToDistanceInM(goalSteps, 175, 0);
                            break;

                        case 1:
                            goalCalories = data.mGoalInfo.getGoalValue();
                            goalSteps = WellnessUtils.caloriesInKcalToSteps(goalCalories, 175, 70, 0);
                            goalDistance = WellnessUtils.caloriesInKcalToDistanceInM(goalCalories, 70);
                            break;

                        case 3:
                            goalDistance = data.mGoalInfo.getGoalValue();
                            goalSteps = WellnessUtils.distanceInMToSteps(goalDistance, 175, 0);
                            goalCalories = WellnessUtils.distanceInMToCaloriesInKcal(goalDistance, 70);
                            break;

                        default:
                            break;
                    }

                    if (data.mInfo != null) {
                        // Example: 5000 steps against a 10000-step goal gives 50; values above 100
                        // mean the goal was exceeded and are kept uncapped here.
                        stepsProgressArray[i] = data.mInfo.getStepCount() * 100f / goalSteps;
                        caloriesProgressArray[i] = data.mInfo.getCalories() * 100f / goalCalories;
                        distanceProgressArray[i] = data.mInfo.getDistance() * 100f / goalDistance;
                        if (stepMaxProgress < stepsProgressArray[i]) {
                            stepMaxProgress = stepsProgressArray[i];
                        }
                        if (caloriesMaxProgress < caloriesProgressArray[i]) {
                            caloriesMaxProgress = caloriesProgressArray[i];
                        }
                        if (distanceMaxProgress < distanceProgressArray[i]) {
                            distanceMaxProgress = distanceProgressArray[i];
                        }
                        Log.d(TAG, "initChartRange(), "
                                + "day: " + data.mDay
                                + ", value: " + data.mInfo.getStepCount()
                                + ", goal: " + goalSteps
                                );
                    }
                }
            }

            // All four strategies receive this same instance.
            mDataValues = new DataValues(stepMaxProgress, caloriesMaxProgress,
                    activeDurationMaxProgress, distanceMaxProgress,
                    stepsProgressArray, caloriesProgressArray,
                    activeDurationProgressArray, distanceProgressArray);
        }
    }

    /**
     * Per-metric progress arrays indexed like mDataArrayList, plus the largest progress seen for
     * each metric.
     */
    private static class DataValues {
        public float mMaxProgressSteps = 0f;
        public float mMaxProgressCalories = 0f;
        public float mMaxProgressActiveDuration = 0f;
        public float mMaxProgressDistance = 0f;
        public float[] mStepsProgress = null;
        public float[] mCaloriesProgress = null;
        public float[] mActiveDurationProgress = null;
        public float[] mDistanceProgress = null;

        public DataValues(float maxProgressSteps, float maxProgressCalories,
                          float maxProgressActiveDuration, float maxProgressDistance,
                          float[] stepsProgress, float[] caloriesProgress,
                          float[] activeDurationProgress, float[] distanceProgress
                        ) {
            mMaxProgressSteps = maxProgressSteps;
            mMaxProgressCalories = maxProgressCalories;
            mMaxProgressActiveDuration = maxProgressActiveDuration;
            mMaxProgressDistance = maxProgressDistance;
            mStepsProgress = stepsProgress;
            mCaloriesProgress = caloriesProgress;
            mActiveDurationProgress = activeDurationProgress;
            mDistanceProgress = distanceProgress;
        }
    }

    /**
     * Read interface for one metric; NO_DATA is returned for maximum and per-day progress when no
     * DataValues exist.
     */
    private interface IStrategy {
        public static final int NO_DATA = -1;
        String getDay(final int index);
        int getDayCount();
        float getMaxProgress();
        float getProgress(final int index);
        float getAvgProgress();
    }

    /**
     * Serves step progress from the shared values and computes the average once, at construction.
     */
    private static class StepStrategy implements IStrategy {

        private ArrayList<Data> mData = null;
        private DataValues mDataValues = null;
        private float mAvgProgress = 0f;

        public StepStrategy(ArrayList<Data> data, DataValues dataValues) {
            mData = data;
            mDataValues = dataValues;
            // Each day's progress is capped at 100 before averaging and days without data count as
            // 0: progress 150, 50 and 0 averages to (100 + 50 + 0) / 3 = 50.
            if (mDataValues != null && mDataValues.mStepsProgress != null) {
                mAvgProgress = 0f;
                final int n = mDataValues.mStepsProgress.length;
                for (float progress : mDataValues.mStepsProgress) {
                    mAvgProgress += Math.min(progress, 100f);
                }
                mAvgProgress /= n;
            }
        }

        @Override
        public String getDay(final int index) {
            String day = null;
            if (mData != null) {
                // index follows the reversed list, so 0 is the month's last day; get throws for
                // indices outside the list.
                Data data = mData.get(index);
                if (data != null) {
                    day = data.mDay;
                }
            }
            return day;
        }

        @Override
        public int getDayCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public float getMaxProgress() {
            return mDataValues == null ? NO_DATA : mDataValues.mMaxProgressSteps;
        }

        @Override
        public float getProgress(final int index) {
            return mDataValues == null ? NO_DATA : mDataValues.mStepsProgress[index];
        }

        @Override
        public float getAvgProgress() {
            return mAvgProgress;
        }
    }

    /**
     * Same shape as StepStrategy, reading calorie progress and its maximum.
     */
    private static class CaloriesStrategy implements IStrategy {

        private ArrayList<Data> mData = null;
        private DataValues mDataValues = null;
        private float mAvgProgress = 0f;

        public CaloriesStrategy(ArrayList<Data> data, DataValues dataValues) {
            mData = data;
            mDataValues = dataValues;
            // Same 100-capped average as the step strategy, taken over calorie progress.
            if (mDataValues != null && mDataValues.mCaloriesProgress != null) {
                mAvgProgress = 0f;
                final int n = mDataValues.mCaloriesProgress.length;
                for (float progress : mDataValues.mCaloriesProgress) {
                    mAvgProgress += Math.min(progress, 100f);
                }
                mAvgProgress /= n;
            }
        }

        @Override
        public String getDay(final int index) {
            String day = null;
            if (mData != null) {
                Data data = mData.get(index);
                if (data != null) {
                    day = data.mDay;
                }
            }
            return day;
        }

        @Override
        public int getDayCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public float getMaxProgress() {
            return mDataValues == null ? NO_DATA : mDataValues.mMaxProgressCalories;
        }

        @Override
        public float getProgress(final int index) {
            return mDataValues == null ? NO_DATA : mDataValues.mCaloriesProgress[index];
        }

        @Override
        public float getAvgProgress() {
            return mAvgProgress;
        }
    }

    /**
     * Reads the active-duration array and maximum; no average is computed, so getAvgProgress
     * returns 0.
     */
    private static class ActiveDurationStrategy implements IStrategy {

        private ArrayList<Data> mData = null;
        private DataValues mDataValues = null;
        private float mAvgProgress = 0f;

        public ActiveDurationStrategy(ArrayList<Data> data, DataValues dataValues) {
            mData = data;
            mDataValues = dataValues;
        }

        @Override
        public String getDay(final int index) {
            String day = null;
            if (mData != null) {
                Data data = mData.get(index);
                if (data != null) {
                    day = data.mDay;
                }
            }
            return day;
        }

        @Override
        public int getDayCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public float getMaxProgress() {
            return mDataValues == null ? NO_DATA : mDataValues.mMaxProgressActiveDuration;
        }

        @Override
        public float getProgress(final int index) {
            return mDataValues == null ? NO_DATA : mDataValues.mActiveDurationProgress[index];
        }

        @Override
        public float getAvgProgress() {
            return mAvgProgress;
        }
    }

    /**
     * Distance counterpart of StepStrategy, with the same 100-capped average over distance
     * progress.
     */
    private static class DistanceStrategy implements IStrategy {

        private ArrayList<Data> mData = null;
        private DataValues mDataValues = null;
        private float mAvgProgress = 0f;

        public DistanceStrategy(ArrayList<Data> data, DataValues dataValues) {
            mData = data;
            mDataValues = dataValues;
            if (mDataValues != null && mDataValues.mDistanceProgress != null) {
                mAvgProgress = 0f;
                final int n = mDataValues.mDistanceProgress.length;
                for (float progress : mDataValues.mDistanceProgress) {
                    mAvgProgress += Math.min(progress, 100f);
                }
                mAvgProgress /= n;
            }
        }

        @Override
        public String getDay(final int index) {
            String day = null;
            if (mData != null) {
                Data data = mData.get(index);
                if (data != null) {
                    day = data.mDay;
                }
            }
            return day;
        }

        @Override
        public int getDayCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public float getMaxProgress() {
            return mDataValues == null ? NO_DATA : mDataValues.mMaxProgressDistance;
        }

        @Override
        public float getProgress(final int index) {
            return mDataValues == null ? NO_DATA : mDataValues.mDistanceProgress[index];
        }

        @Override
        public float getAvgProgress() {
            return mAvgProgress;
        }
    }

}
