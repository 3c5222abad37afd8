/*
 * Draws a filled area chart of activity values over time, with dashed goal segments, optional
 * highlights on the largest and smallest values, and axis labels. The nested strategies each turn
 * the ActivityInfo and ActivityGoalInfo lists into one metric, converting goals of other types
 * where they can and averaging progress percentages. The view asks its current strategy for each
 * point's value, goal and display text. Callers supply lists, time ranges, colours and a strategy
 * through setters; onDraw builds Y labels, points and the curve path while no point arrays are
 * cached. Target marks are placed after the bubbles in the same pass because they avoid the bubble
 * bounds recorded there.
 */
package com.teltario.wellness.widget.activity;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.wellness.R;
import com.teltario.wellness.activity.MetricUnitConvertHelper;
import com.teltario.wellness.activity.Utils;
import com.teltario.wellness.data.ActivityGoalInfo;
import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Uses a strategy for every value it plots, so setStrategy must be called before the first draw
 * with a non-empty activity list.
 */
public class ActivityCurveChartView extends View {
    private static final String TAG = ActivityCurveChartView.class.getSimpleName();
    /**
     * Contract each metric implements: per-index value and goal in the metric's own unit, goal
     * type codes, a total, progress percentages, and the unit resource and text formatting used
     * for labels.
     */
    static public interface IStrategy {
        public int getValue(int index);
        public int getGoalValue(int index);
        public int getGoalType(int index);
        public int getSumValue();
        public float getProgress();
        public float getLastWeekProgress();
        public int getDisplayedUnitStringResId();
        public String getDisplayedValueString(int value);
    }
    /**
     * Plots step counts; goals of other types are converted to steps by the private getGoalValue
     * overload.
     */
    static public class StepStrategy implements IStrategy {
        private ArrayList<ActivityInfo> mActivityInfoList = null;
        private ArrayList<ActivityGoalInfo> mGoalInfoList = null;
        private int mSumSteps = 0;
        private float mProgress = 0;
        private float mLastWeekProgress = 0;
        /**
         * Keeps the given lists for later index lookups and computes the total and the day
         * progress. Progress is 0 when the total is 0, the Utils percentage of the total against
         * goal 0 when that goal is positive, and 100 when there are steps but no usable goal; for
         * example 6000 steps against a goal of unknown type gives 100.
         */
        public  void setDayInfoData(ArrayList<ActivityInfo> activityInfoList, ArrayList<ActivityGoalInfo> goalInfoList) {
            mActivityInfoList = activityInfoList;
            mGoalInfoList = goalInfoList;
            mSumSteps = 0;
            // Iterates the list directly, so activityInfoList must not be null.
            for (ActivityInfo activityInfo : mActivityInfoList) {
                mSumSteps += activityInfo.getStepCount();
            }
            mProgress = 0;
            if (mSumSteps > 0) {
                int goalValue = getGoalValue(0);
                mProgress = (goalValue > 0) ?
                        Utils.getPercentage(mSumSteps, goalValue) :
                        100; // mean that there has value but no goal.
            }
        }
        /**
         * Replaces the stored lists and sets progress to the mean per-entry percentage over
         * entries whose duration midpoint lies within startTime..endTime; the step total keeps
         * whatever the day setter computed. Entries with no steps still count in the divisor, so
         * in-range percentages 50, 100 and 0 give 150 / 3 = 50.
         */
        public  void setThisWeekInfoData(ArrayList<ActivityInfo> activityInfoList, ArrayList<ActivityGoalInfo> goalInfoList, long startTime, long endTime) {
            mActivityInfoList = activityInfoList;
            mGoalInfoList = goalInfoList;
            mProgress = 0;
            int count = 0;
            for (int i = 0, size = mActivityInfoList.size(); i < size; ++i) {
                ActivityInfo ai = mActivityInfoList.get(i);
                // Goals are matched to entries by position; an index past the goal list yields 0,
                // which the sum below treats as having no goal.
                int goalValue = getGoalValue(i);

                DurationInfo di = ai.getDuration();
                // The midpoint decides which period an entry belongs to, the same rule
                // initCurvePath uses for the X position.
                long midTime = (di.getStartTime() + di.getEndTime()) / 2;

                // Inclusive at both ends, so an entry whose midpoint equals endTime still counts.
                if (midTime >= startTime && midTime <= endTime) {
                    int steps = ai.getStepCount();
                    if (steps > 0) {
                        mProgress += (goalValue > 0) ?
                                Utils.getPercentage(steps, goalValue) :
                                100; // mean that there has value but no goal.
                    }
                    ++count;
                }
            }
            // With no entry in range the division is skipped and progress stays 0.
            mProgress  = (count > 0) ? mProgress / count : mProgress;
        }
        /**
         * Computes only the last-week progress, from the given lists rather than the stored ones
         * and without any time filter. It stays 0 unless both lists are non-null, the activity
         * list is non-empty and the goal list is at least as long; otherwise it is the mean of
         * per-entry percentages across all entries.
         */
        public void setLastWeekInfoData(ArrayList<ActivityInfo> activityInfoList, ArrayList<ActivityGoalInfo> goalInfoList) {
            mLastWeekProgress = 0;
            if (activityInfoList != null && goalInfoList != null) {
                int activitySize = activityInfoList.size();
                int goalSize = goalInfoList.size();
                if (activitySize > 0 && activitySize <= goalSize) {
                    for (int i = 0; i < activitySize; ++i) {
                        int steps = activityInfoList.get(i).getStepCount();
                        // Uses the private overload on the parallel goal entry, so extra goal
                        // entries beyond the activity list are ignored.
                        int goalValue = getGoalValue(goalInfoList.get(i));
                        if (steps > 0) {
                            mLastWeekProgress += (goalValue > 0) ?
                                    Utils.getPercentage(steps, goalValue) :
                                    100;
                        }
                    }
                    // Divides by all entries, including those with zero steps.
                    mLastWeekProgress /= activitySize;
                }
            }
        }

        @Override
        public int getValue(int index) {
            // Indexes the stored activity list directly, so index must lie within it.
            return mActivityInfoList.get(index).getStepCount();
        }
        @Override
        public int getGoalValue(int index) {
            // Returns 0 for an index outside the stored goal list, such as a day past the goals
            // given, which callers read as no goal.
            int result = 0;
            int goalSize = mGoalInfoList.size();
            if (index >= 0 && index < goalSize) {
                ActivityGoalInfo goalInfo = mGoalInfoList.get(index);
                result = getGoalValue(goalInfo);
            }
            return result;
        }
        @Override
        public int getGoalType(int index) {
            // Returns the raw type code of the goal at index, or 0 when index has none.
            int result = 0;
            int goalSize = mGoalInfoList.size();
            if (index >= 0 && index < goalSize) {
                ActivityGoalInfo goalInfo = mGoalInfoList.get(index);
                result = goalInfo.getType();
            }
            return result;
        }
        @Override
        public int getSumValue() {
            return mSumSteps;
        }
        @Override
        public float getProgress() {
            return mProgress;
        }
        @Override
        public float getLastWeekProgress() {
            return mLastWeekProgress;
        }
        @Override
        public int getDisplayedUnitStringResId() {
            return R.string.activity_steps_info_unit;
        }
        @Override
        public String getDisplayedValueString(int value) {
            return String.format("%d",
                    value);
        }
        /**
         * Converts one goal into steps by its type code: type 0 is used as is, types 1 and 3 go
         * through WellnessUtils conversions with the fixed arguments 175 and 70, and any other
         * type gives 0.
         */
        private int getGoalValue(ActivityGoalInfo goalInfo) {
            // TODO use real life_info
            int result = 0;
            int goalType = goalInfo.getType();
            switch (goalType) {
                case 0:
                    result = goalInfo.getGoalValue();
                    break;
                case 1:
                    result = WellnessUtils.caloriesInKcalToSteps(goalInfo.getGoalValue(), 175.f, 70.f, 0);
                    break;
                case 3:
                    result = WellnessUtils.distanceInMToSteps(goalInfo.getGoalValue(), 175.f, 0);
                    break;
                default:
            }
            return result;
        }
    }
    /**
     * Plots distances; goals of other types are converted into the distance unit by the private
     * getGoalValue overload, while mDistanceUnit only affects displayed text.
     */
    static public class DistanceStrategy implements IStrategy {
        private ArrayList<ActivityInfo> mActivityInfoList = null;
        private ArrayList<ActivityGoalInfo> mGoalInfoList = null;
        private int mSumDistance = 0; // unit m
        private float mProgress = 0;
        private float mLastWeekProgress = 0;
        private int mDistanceUnit = 0;
        /**
         * distanceUnit picks the display unit: 1 selects WellnessUtils.mToMiles in
         * getGoalValueString and any other value mToKm.
         */
        public DistanceStrategy(int distanceUnit) {
            mDistanceUnit = distanceUnit;
        }
        /**
         * Same flow as the step version: sums getDistance over all entries and rates the total
         * against goal 0, giving 100 when there is distance but no positive goal.
         */
        public  void setDayInfoData(ArrayList<ActivityInfo> activityInfoList, ArrayList<ActivityGoalInfo> goalInfoList) {
            mActivityInfoList = activityInfoList;
            mGoalInfoList = goalInfoList;
            mSumDistance = 0;
            for (ActivityInfo activityInfo : mActivityInfoList) {
                mSumDistance += activityInfo.getDistance();
            }
            mProgress = 0;
            if (mSumDistance > 0) {
                int goalValue = getGoalValue(0);
                mProgress = (goalValue > 0) ?
                        Utils.getPercentage(mSumDistance, goalValue) :
                        100; // mean that there has value but no goal.
            }
        }
        /**
         * Averages per-entry distance percentages over entries whose midpoint falls in
         * startTime..endTime; entries with zero distance still add to the count. The stored total
         * is not recomputed here.
         */
        public  void setThisWeekInfoData(ArrayList<ActivityInfo> activityInfoList, ArrayList<ActivityGoalInfo> goalInfoList, long startTime, long endTime) {
            mActivityInfoList = activityInfoList;
            mGoalInfoList = goalInfoList;
            mProgress = 0;
            int count = 0;
            for (int i = 0, size = mActivityInfoList.size(); i < size; ++i) {
                ActivityInfo ai = mActivityInfoList.get(i);
                int goalValue = getGoalValue(i);

                DurationInfo di = ai.getDuration();
                long midTime = (di.getStartTime() + di.getEndTime()) / 2;

                if (midTime >= startTime && midTime <= endTime) {
                    int distance = ai.getDistance();
                    if (distance > 0) {
                        mProgress += (goalValue > 0) ?
                                Utils.getPercentage(distance, goalValue) :
                                100; // mean that there has value but no goal.
                    }
                    ++count;
                }
            }
            mProgress  = (count > 0) ? mProgress / count : mProgress;
        }
        /**
         * Last-week mean of per-entry distance percentages, 0 unless both lists are present, the
         * activity list is non-empty and it is not longer than the goal list.
         */
        public void setLastWeekInfoData(ArrayList<ActivityInfo> activityInfoList, ArrayList<ActivityGoalInfo> goalInfoList) {
            mLastWeekProgress = 0;
            if (activityInfoList != null && goalInfoList != null) {
                int activitySize = activityInfoList.size();
                int goalSize = goalInfoList.size();
                if (activitySize > 0 && activitySize <= goalSize) {
                    for (int i = 0; i < activitySize; ++i) {
                        int distance = activityInfoList.get(i).getDistance();
                        int goalValue = getGoalValue(goalInfoList.get(i));
                        if (distance > 0) {
                            mLastWeekProgress += (goalValue > 0) ?
                                    Utils.getPercentage(distance, goalValue) :
                                    100;
                        }
                    }
                    mLastWeekProgress /= activitySize;
                }
            }
        }
        @Override
        public int getValue(int index) {
            // Raw distance as stored; getDisplayedValueString applies the display unit.
            return mActivityInfoList.get(index).getDistance();
        }

        @Override
        public int getGoalValue(int index) {
            int result = 0;
            int goalSize = mGoalInfoList.size();
            if (index >= 0 && index < goalSize) {
                ActivityGoalInfo goalInfo = mGoalInfoList.get(index);
                result = getGoalValue(goalInfo);
            }
            return result;
        }
        @Override
        public int getGoalType(int index) {
            // Falls back to type 3 when index has no goal, the type the private conversion passes
            // through unchanged.
            int result = 3;
            int goalSize = mGoalInfoList.size();
            if (index >= 0 && index < goalSize) {
                ActivityGoalInfo goalInfo = mGoalInfoList.get(index);
                result = goalInfo.getType();
            }
            return result;
        }
        @Override
        public int getSumValue() {
            return mSumDistance;
        }
        @Override
        public float getProgress() {
            return mProgress;
        }
        @Override
        public float getLastWeekProgress() {
            return mLastWeekProgress;
        }
        @Override
        public int getDisplayedUnitStringResId() {
            // Resource id of the unit label that MetricUnitConvertHelper chooses for
            // mDistanceUnit.
            return MetricUnitConvertHelper.getDistanceUnitResId(mDistanceUnit);
        }
        @Override
        public String getDisplayedValueString(int value) {
            // Passes a two-decimal pattern and US decimal symbols to MetricUnitConvertHelper, then
            // formats the result with %.2f in the default locale of String.format.
            return String.format("%.2f",
                    MetricUnitConvertHelper.getDistanceValue(value, mDistanceUnit, ".00", DecimalFormatSymbols.getInstance(Locale.US)));
        }
        /**
         * Formats a goal distance in miles or kilometres per mDistanceUnit, at least three
         * characters wide with two decimals in the default locale; zero or negative input yields
         * the literal 0.00 without conversion.
         */
        public String getGoalValueString(int value) {
            String result;
            if (value > 0) {
                switch (mDistanceUnit) {
                    case 1:
                        result = String.format(Locale.getDefault(), "%3.2f", WellnessUtils.mToMiles(value));
                        break;
                    default:
                        result = String.format(Locale.getDefault(),"%3.2f", WellnessUtils.mToKm(value));
                }
            }
            else {
                result = "0.00";
            }
            return result;
        }
        /**
         * Converts a goal into distance by type: type 3 is taken as is, types 0 and 1 go through
         * WellnessUtils with fixed arguments and are truncated to int, and other types give 0.
         */
        private int getGoalValue(ActivityGoalInfo goalInfo) {
            // TODO use real life_info
            int result = 0;
            int goalType = goalInfo.getType();
            switch (goalType) {
                case 0:
                    result = (int)WellnessUtils.stepsToDistanceInM(goalInfo.getGoalValue(), 175.f, 0);
                    break;
                case 1:
                    result = (int)WellnessUtils.caloriesInKcalToDistanceInM(goalInfo.getGoalValue(), 70.f);
                    break;
                case 3:
                    result = goalInfo.getGoalValue();
                    break;
                default:
            }
            return result;
        }
    }

    /**
     * Plots calories; values are floats in ActivityInfo but are truncated to int wherever they
     * meet a percentage or the chart.
     */
    static public class CaloriesStrategy implements IStrategy {
        private ArrayList<ActivityInfo> mActivityInfoList = null;
        private ArrayList<ActivityGoalInfo> mGoalInfoList = null;
        /**
         * Kept as float so fractional calories add up before the single truncation: entries of
         * 0.6, 0.6 and 0.6 total 1.8 and report 1, whereas per-entry truncation would give 0.
         */
        private float mSumCalories = 0;
        private float mProgress = 0;
        private float mLastWeekProgress = 0;
        public  void setDayInfoData(ArrayList<ActivityInfo> activityInfoList, ArrayList<ActivityGoalInfo> goalInfoList) {
            mActivityInfoList = activityInfoList;
            mGoalInfoList = goalInfoList;
            mSumCalories = 0;
            for (ActivityInfo activityInfo : mActivityInfoList) {
                mSumCalories += activityInfo.getCalories();
            }
            mProgress = 0;
            if (mSumCalories > 0) {
                int goalValue = getGoalValue(0);
                // The float total is truncated before the percentage, so a total of 0.5 passes the
                // positive check yet is rated as 0 calories.
                mProgress = (goalValue > 0) ?
                        Utils.getPercentage((int)mSumCalories, goalValue) :
                        100; // mean that there has value but no goal.
            }
        }
        public  void setThisWeekInfoData(ArrayList<ActivityInfo> activityInfoList, ArrayList<ActivityGoalInfo> goalInfoList, long startTime, long endTime) {
            mActivityInfoList = activityInfoList;
            mGoalInfoList = goalInfoList;
            mProgress = 0;
            int count = 0;
            for (int i = 0, size = mActivityInfoList.size(); i < size; ++i) {
                ActivityInfo ai = mActivityInfoList.get(i);
                int goalValue = getGoalValue(i);

                DurationInfo di = ai.getDuration();
                long midTime = (di.getStartTime() + di.getEndTime()) / 2;

                if (midTime >= startTime && midTime <= endTime) {
                    // Truncation happens per entry here, so an entry of 0.8 counts as 0: it adds
                    // nothing to the percentage sum but still adds to count.
                    int calories = (int)ai.getCalories();
                    if (calories > 0) {
                        mProgress += (goalValue > 0) ?
                                Utils.getPercentage(calories, goalValue) :
                                100; // mean that there has value but no goal.
                    }
                    ++count;
                }
            }
            mProgress  = (count > 0) ? mProgress / count : mProgress;
        }
        public void setLastWeekInfoData(ArrayList<ActivityInfo> activityInfoList, ArrayList<ActivityGoalInfo> goalInfoList) {
            mLastWeekProgress = 0;
            if (activityInfoList != null && goalInfoList != null) {
                int activitySize = activityInfoList.size();
                int goalSize = goalInfoList.size();
                if (activitySize > 0 && activitySize <= goalSize) {
                    for (int i = 0; i < activitySize; ++i) {
                        // Same per-entry truncation as the this-week average.
                        int calories = (int)activityInfoList.get(i).getCalories();
                        int goalValue = getGoalValue(goalInfoList.get(i));
                        if (calories > 0) {
                            mLastWeekProgress += (goalValue > 0) ?
                                    Utils.getPercentage(calories, goalValue) :
                                    100;
                        }
                    }
                    mLastWeekProgress /= activitySize;
                }
            }
        }
        @Override
        public int getValue(int index) {
            // Truncated to int because the chart and labels work in whole values.
            return (int)mActivityInfoList.get(index).getCalories();
        }
        @Override
        public int getGoalValue(int index) {
            int result = 0;
            int goalSize = mGoalInfoList.size();
            if (index >= 0 && index < goalSize) {
                ActivityGoalInfo goalInfo = mGoalInfoList.get(index);
                result = getGoalValue(goalInfo);
            }
            return result;
        }
        @Override
        public int getGoalType(int index) {
            // Falls back to type 1 when index has no goal, the type the private conversion passes
            // through unchanged.
            int result = 1;
            int goalSize = mGoalInfoList.size();
            if (index >= 0 && index < goalSize) {
                ActivityGoalInfo goalInfo = mGoalInfoList.get(index);
                result = goalInfo.getType();
            }
            return result;
        }
        @Override
        public int getSumValue() {
            return (int)mSumCalories;
        }
        @Override
        public float getProgress() {
            return mProgress;
        }
        @Override
        public float getLastWeekProgress() {
            return mLastWeekProgress;
        }
        @Override
        public int getDisplayedUnitStringResId() {
            return R.string.activity_calories_info_unit;
        }
        @Override
        public String getDisplayedValueString(int value) {
            return String.format("%d",
                    value);
        }
        /**
         * Converts a goal to calories by type: type 1 is used as is, types 0 and 3 go through
         * WellnessUtils with fixed arguments and are truncated, other types give 0.
         */
        private int getGoalValue(ActivityGoalInfo goalInfo) {
            // TODO use real life_info
            int result = 0;
            int goalType = goalInfo.getType();
            switch (goalType) {
                case 0:
                    result = (int)WellnessUtils.stepsToCaloriesInKcal(goalInfo.getGoalValue(), 175.f, 70.f, 0);
                    break;
                case 1:
                    result = goalInfo.getGoalValue();
                    break;
                case 3:
                    result = (int)WellnessUtils.distanceInMToCaloriesInKcal(goalInfo.getGoalValue(), 70.f);
                    break;
                default:
            }
            return result;
        }
    }
    /**
     * Plots a value per entry derived from its active durations; its goals always evaluate to 0,
     * and its total and progress fields only ever hold 0 because no setter computes them.
     */
    static public class ActiveDurationStrategy implements IStrategy {
        private ArrayList<ActivityInfo> mActivityInfoList = null;
        private ArrayList<ActivityGoalInfo> mGoalInfoList = null;
        private int mSumActiveDuration = 0;
        private float mProgress = 0;
        private float mLastWeekProgress = 0;
        /**
         * Only stores the lists and clears the total; progress keeps its value, which is always 0.
         */
        public  void setDayInfoData(ArrayList<ActivityInfo> activityInfoList, ArrayList<ActivityGoalInfo> goalInfoList) {
            mActivityInfoList = activityInfoList;
            mGoalInfoList = goalInfoList;
            mSumActiveDuration = 0;
        }
        public  void setThisWeekInfoData(ArrayList<ActivityInfo> activityInfoList, ArrayList<ActivityGoalInfo> goalInfoList, long startTime, long endTime) {
            mActivityInfoList = activityInfoList;
            mGoalInfoList = goalInfoList;
            mProgress = 0;
        }
        public void setLastWeekInfoData(ArrayList<ActivityInfo> activityInfoList, ArrayList<ActivityGoalInfo> goalInfoList) {
            mLastWeekProgress = 0;
        }
        @Override
        public int getValue(int index) {
            // Returns 0 when the entry has no active-duration list; otherwise sums a per-interval
            // time value from each DurationInfo in a long and divides by the interval count,
            // truncating to int.
            List<DurationInfo> durationInfoList = mActivityInfoList.get(index).getActiveDuration();
            if (durationInfoList == null) {
                return 0;
            }
            long sum = 0;
            int size = durationInfoList.size();
            for (DurationInfo durationInfo : durationInfoList) {
                sum += (durationInfo.getEndTime() + durationInfo.getEndTime()) / 2;
            }
            return (int)(sum / size);
        }
        @Override
        public int getGoalValue(int index) {
            // Always returns 0, so goal lines for this metric are drawn on the baseline and goals
            // never raise the Y axis top.
            int result = 0;
            int goalSize = mGoalInfoList.size();
            if (index >= 0 && index < goalSize) {
                // not support yet
                ActivityGoalInfo goalInfo = mGoalInfoList.get(index);
            }
            return result;
        }
        @Override
        public int getGoalType(int index) {
            // Falls back to type 2 when index has no goal.
            int result = 2;
            int goalSize = mGoalInfoList.size();
            if (index >= 0 && index < goalSize) {
                ActivityGoalInfo goalInfo = mGoalInfoList.get(index);
                result = goalInfo.getType();
            }
            return result;
        }
        @Override
        public int getSumValue() {
            return mSumActiveDuration;
        }
        @Override
        public float getProgress() {
            return mProgress;
        }
        @Override
        public float getLastWeekProgress() {
            return mLastWeekProgress;
        }
        @Override
        public int getDisplayedUnitStringResId() {
            return R.string.activity_active_duration_info_min_unit;
        }
        @Override
        public String getDisplayedValueString(int value) {
            return String.format("%d",
                    value);
        }
    }

    private Resources mResources = null;
    /**
     * Canvas of the current onDraw call, shared by the draw helpers; every onDraw sets it before
     * drawing.
     */
    private Canvas mCanvas = null;
    /**
     * Number of Y axis steps from the ySizeLabel attribute; 0 or less makes initYLabel build no
     * labels.
     */
    private int mYLabelSize = 2;
    private boolean mMaxPointEnabled = false;
    private boolean mBubbleEnabled = false;
    /**
     * Drawing area: the baseline mDrawStartPosY is the bottom of the view and values grow upward
     * over mDrawHeight pixels.
     */
    private float mDrawHeight = 0;
    private float mDrawWidth = 0;
    private float mDrawStartPosX = 0;
    private float mDrawStartPosY = 0;
    /**
     * Column width shared by X labels and goal segments, recomputed on each draw from the label
     * list size.
     */
    private float mSpanWidthX = 0;
    /**
     * Size of the target mark, its icon plus the label to its right, measured once in init.
     */
    private RectF mTargetMarkBounds = null;
    private float mTargetTextWidth = 0;

    /**
     * Window used by initYLabel: only entries lying entirely within it can become the max or min
     * point.
     */
    private long mPickedTimeRangeStart = 0;
    private long mPickedTimeRangeEnd = 0;
    /**
     * Window mapped onto the full drawing width for X positions, and the span whose day count
     * limits target marks.
     */
    private long mDrawTimeRangeStart = 0;
    private long mDrawTimeRangeEnd = 0;
    private long mCurDayEndTime = 0; // data ending after this time is ignored for the max/min points.

    private IStrategy mStrategy = null;

    /**
     * References handed in by the setters; the view reads them while drawing.
     */
    private ArrayList<ActivityInfo> mActivityInfoList = null;
    private ArrayList<ActivityGoalInfo> mGoalInfoList = null;
    /**
     * Only one kind of X label is drawn, and mXLabelList takes precedence when both are set.
     */
    private ArrayList<String> mXLabelList = null;
    private ArrayList<String> mXSpanLabelList = null;
    /**
     * Either supplied by the caller or built by initYLabel, ordered from the lowest step up to the
     * axis top.
     */
    private ArrayList<String> mYLabelList = null;
    /**
     * Value at the top of the Y axis; point and goal heights are value * mDrawHeight /
     * mYLabelMaxValue.
     */
    private int mYLabelMaxValue = 0;
    /**
     * Indices into mActivityInfoList of the largest and smallest eligible values, chosen by
     * initYLabel.
     */
    private int mMaxPointIndex = 0;
    private int mMinPointIndex = 0;

    /**
     * Pixel positions of the data points, null until initCurvePath builds them; onDraw uses null
     * to decide whether to rebuild.
     */
    private float [] mPointX = null;
    private float [] mPointY = null;
    /**
     * Height of the flat band drawn when there is no data.
     */
    private float mNodataCurveHeight = 0;

    private Path  mCurvePath = null;
    /**
     * Equal colours give a solid fill, different ones a vertical gradient.
     */
    private int   mGradientColorStart = 0;
    private int   mGradientColorEnd = 0;
    private Paint mPathPaint = null;
    private Paint mLabelLinePaint = null;
    private Paint mMaxPointPaint = null;
    private Paint mWireFrameLinePaint = null;
    private Paint mGoalLinePaint = null;
    private TextPaint mLabelLeftTextPaint = null;
    private TextPaint mLabelCenterTextPaint = null;
    private TextPaint mMaxPointTextPaint = null;
    private TextPaint mTargetTextPaint = null;

    private float mWireFrameLineStroke = 0;
    private float mVerticalLineLength = 0;
    private float mHorizontalLineLength = 0;
    private float mXLabelMarginLeft = 0;
    private float mXLabelMarginBottom = 0;
    private float mMaxPointRadius = 0;
    private float mMaxPointTextMarginBottom = 0;
    /**
     * Created only when bubbles are enabled by attribute; their bounds are updated each time they
     * are drawn.
     */
    private BubbleObj mBubbleHighest = null;
    private BubbleObj mBubbleLowest = null;
    private Drawable mTargetDrawable = null;

    /**
     * Every constructor routes through init; the code-only form passes null attributes so the
     * attribute defaults apply.
     */
    public ActivityCurveChartView(Context context) {
        super(context);
        init(null, 0);
    }

    public ActivityCurveChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ActivityCurveChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Setters store references only; a curve already built keeps its points until reset, because
     * onDraw rebuilds only while the point arrays are null.
     */
    public void setActivityInfoList(ArrayList<ActivityInfo> activityInfoList) {
        mActivityInfoList = activityInfoList;
    }
    public void setActivityGoalList(ArrayList<ActivityGoalInfo> goalInfoList) {
        mGoalInfoList = goalInfoList;
    }
    public void setXLabelList(ArrayList<String> xLabelList) {
        mXLabelList = xLabelList;
    }
    public void setXSpanLabelList(ArrayList<String> xSpanLabelList) {
        mXSpanLabelList = xSpanLabelList;
    }
    public void setYLabelList(ArrayList<String> yLabelList) {
        mYLabelList = yLabelList;
    }
    /**
     * Drops the cached points, path and Y labels and zeroes the max and min indices so the next
     * onDraw rebuilds from the current lists and strategy; it does not request a redraw itself.
     */
    public void reset() {
        mPointX = null;
        mPointY = null;
        mYLabelList = null;
        mCanvas = null;
        mCurvePath = null;
        mMaxPointIndex = 0;
        mMinPointIndex = 0;
    }
    public void setStrategy(IStrategy strategy) {
        mStrategy = strategy;
    }
    /**
     * Equal start and end select a solid fill in the start colour.
     */
    public void setGradientColors(int start, int end) {
        mGradientColorStart = start;
        mGradientColorEnd = end;
    }
    /**
     * Uses the same time units as DurationInfo; an entry qualifies only if it starts at or after
     * ts and ends at or before te.
     */
    public void setPickedTimeRange(long ts, long te) {
        mPickedTimeRangeStart = ts;
        mPickedTimeRangeEnd = te;
    }
    /**
     * The span te - ts divides the width in initCurvePath and sets the day count for target marks,
     * so it must be positive.
     */
    public void setDrawTimeRange(long ts, long te) {
        mDrawTimeRangeStart = ts;
        mDrawTimeRangeEnd = te;
    }
    public void setCurDayEndTime(long et) {
        mCurDayEndTime = et;
    }

    /**
     * Distinct colours select a LinearGradient shader, equal ones a plain colour.
     */
    private boolean isPathGradient() {
        return mGradientColorStart != mGradientColorEnd;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent allows, falling back to the suggested minimum.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        mDrawStartPosX = 0;
        // The baseline is the bottom of the view; all Y positions are measured upward from it.
        mDrawStartPosY = height;
        mDrawWidth = width;
        // Leaves room for the wire frame stroke; with goals, the area is also capped so a target
        // mark fits above a goal at the axis top. With height 400, stroke 2 and a 30 px mark this
        // gives min(396, 370) = 370.
        mDrawHeight = height - mWireFrameLineStroke*2;
        // Only takes effect if setActivityGoalList ran before measuring.
        if (mGoalInfoList != null) {
            mDrawHeight = Math.min(mDrawHeight, height - mTargetMarkBounds.height());
        }
        // Vertical X-label lines span the full drawing height; initCurvePath may shorten both
        // later.
        mVerticalLineLength = mDrawHeight;

        setMeasuredDimension(width, height);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Helpers draw on this stored canvas, so it must be set before any of them run.
        mCanvas = canvas;

        drawWireFrameLine();

        // With data the arrays survive later draws; the no-data path leaves them null and is
        // rebuilt on each draw.
        if (mPointX == null || mPointY == null) {
            initCurvePath();
        }
        // Recomputes the column width on every draw, before anything that uses it for goal
        // segments or labels.
        initOtherParameters();
        // Goal lines go first so the filled curve paints over them.
        drawTargetLines(true);

        drawPath();
        if (mMaxPointEnabled) {
            drawPointWithText();
        }
        if (mBubbleEnabled) {
            drawBubbles();
        }

        // Target marks come after drawBubbles because their placement avoids the bubble bounds
        // drawBubble records in this pass.
        drawTargetLines(false);

        // Fixed X labels win over span labels; only one set is drawn.
        if (mXLabelList != null) {
            drawXLabel();
        }
        else if (mXSpanLabelList != null) {
            drawXSpanLabel();
        }
        // Y labels come last so their text sits above the curve.
        drawYLabel();
    }

    private void initOtherParameters() {
        // Fixed labels sit on the inner boundaries of n + 1 equal columns, leaving a column of
        // space at each end: 6 labels over 700 px give 100 px columns. Span labels split the width
        // into n columns with one label centred in each.
        if (mXLabelList != null && mXLabelList.size() != 0) {
            mSpanWidthX = mDrawWidth / (mXLabelList.size() + 1);
        }
        else if (mXSpanLabelList != null && mXSpanLabelList.size() != 0) {
            mSpanWidthX = mDrawWidth / (mXSpanLabelList.size());
        }
    }

    /**
     * Builds point coordinates and the closed fill path, or a flat band when there is no activity
     * data.
     */
    private void initCurvePath() {
        int sizeInfo = 0;
        if (mActivityInfoList != null) {
            sizeInfo = mActivityInfoList.size();
        }
        if (sizeInfo == 0) {
            initNoDataCurve();
        }
        else {
            // The axis top is computed only when the labels are built here, and that call also
            // chooses mMaxPointIndex and mMinPointIndex used just below.
            mYLabelMaxValue = 0;
            if (mYLabelList == null) {
                mYLabelMaxValue = initYLabel();
            }

            // Y of the highest point at the current drawing height, used to check whether the
            // highlight above it would leave the view.
            float maxPosY = (float) (mDrawStartPosY - mStrategy.getValue(mMaxPointIndex) * (mDrawHeight / mYLabelMaxValue));
            // If the bubble and its circle need more room than lies above the highest point, the
            // drawing height shrinks by the shortfall: a 60 px bubble space with the top point at
            // y 20 removes 40 px. The max-point label gets the same treatment when bubbles are
            // off.
            if (mBubbleEnabled) {
                float bubbleSpaceHeight = mBubbleHighest.mBubble.getBounds().height() + mBubbleHighest.mCircleRadius * 2;
                if (maxPosY < bubbleSpaceHeight) {
                    mDrawHeight -= bubbleSpaceHeight - maxPosY;
                }
            }
            else if (mMaxPointEnabled) {
                Paint.FontMetrics fontMetrics = mMaxPointTextPaint.getFontMetrics();
                float fontSpaceHeight = mMaxPointRadius + mMaxPointTextMarginBottom + fontMetrics.bottom - fontMetrics.top;
                if (maxPosY < fontSpaceHeight) {
                    mDrawHeight -= fontSpaceHeight - maxPosY;
                }
            }
            // Keeps the X-label lines at the possibly reduced height.
            mVerticalLineLength = mDrawHeight;

            mPointX = new float[sizeInfo];
            mPointY = new float[sizeInfo];

            // Maps time linearly to X: 700 px over seven days puts an entry whose midpoint lies
            // 3.5 days after the start at x 350.
            long timeRange = mDrawTimeRangeEnd - mDrawTimeRangeStart;
            float dw = mDrawWidth / (timeRange);
            // Pixels per value unit; with 300 px and an axis top of 9000, a value of 4500 sits 150
            // px above the baseline.
            float dh = mDrawHeight / (mYLabelMaxValue);
            for (int i = 0; i < sizeInfo; ++i) {
                ActivityInfo info = mActivityInfoList.get(i);
                DurationInfo duration = info.getDuration();
                long midT = (duration.getStartTime() + duration.getEndTime()) / 2;
                long offsetT = midT - mDrawTimeRangeStart;
                mPointX[i] = (mDrawStartPosX + offsetT * dw);
                mPointY[i] = (mDrawStartPosY - mStrategy.getValue(i) * dh);
            }
            // The gradient runs from the baseline to the highest point, start colour at the bottom
            // and end colour at the peak, clamped beyond those ends.
            if (isPathGradient()) {
                LinearGradient linearGradient = new LinearGradient(0, mDrawStartPosY, 0, mPointY[mMaxPointIndex], mGradientColorStart, mGradientColorEnd, Shader.TileMode.CLAMP);
                mPathPaint.setShader(linearGradient);
            }
            else {
                mPathPaint.setColor(mGradientColorStart);
            }
            // Starts and ends on the baseline under the first and last points so closing the path
            // encloses the area beneath the curve. Points are joined by straight segments in list
            // order, so the list should be sorted by time.
            mCurvePath = new Path();
            mCurvePath.moveTo(mPointX[0], mDrawStartPosY);
            for (int i = 0; i < sizeInfo; ++i) {
                mCurvePath.lineTo(mPointX[i], mPointY[i]);
            }
            mCurvePath.lineTo(mPointX[mPointX.length-1], mDrawStartPosY);
            mCurvePath.close();
        }
    }
    /**
     * Draws a full-width band mNodataCurveHeight tall, with the gradient spanning just that band.
     */
    private void initNoDataCurve() {
        if (isPathGradient()) {
            LinearGradient linearGradient = new LinearGradient(0, mDrawStartPosY, 0, mDrawStartPosY - mNodataCurveHeight, mGradientColorStart, mGradientColorEnd, Shader.TileMode.CLAMP);
            mPathPaint.setShader(linearGradient);
        }
        else {
            mPathPaint.setColor(mGradientColorStart);
        }
        mCurvePath = new Path();
        mCurvePath.moveTo(0, mDrawStartPosY);
        mCurvePath.lineTo(0, mDrawStartPosY - mNodataCurveHeight);
        mCurvePath.lineTo(mDrawWidth, mDrawStartPosY - mNodataCurveHeight);
        mCurvePath.lineTo(mDrawWidth, mDrawStartPosY);
        mCurvePath.close();
    }
    /**
     * Reads the XML flags first, because whether bubble objects are created depends on
     * bubbleEnabled.
     */
    private void init(AttributeSet attrs, int defStyle) {
        mResources = getResources();
        float density = mResources.getDisplayMetrics().density;

        // If reading an attribute fails the field defaults stay in place, and the finally block
        // recycles the array either way.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ActivityCurveChartView, defStyle, 0);
        try {
            mMaxPointEnabled = a.getBoolean(R.styleable.ActivityCurveChartView_maxPointEnabled, false);
            mBubbleEnabled = a.getBoolean(R.styleable.ActivityCurveChartView_bubbleEnabled, false);
            mYLabelSize = a.getInteger(R.styleable.ActivityCurveChartView_ySizeLabel, 2);
        }
        catch (Exception e) {
            Log.e(TAG, "init(): get attributes failed: ", e);
        }
        finally {
            a.recycle();
        }

        mLabelLeftTextPaint = new TextPaint();
        mLabelLeftTextPaint.density = density;
        mLabelLeftTextPaint.setTypeface(WellnessUtils.FONT_ROBOTO_MEDIUM);
        mLabelLeftTextPaint.setTextSize(mResources.getDimensionPixelSize(R.dimen.activity_curve_chart_view_label_left_text_size));
        mLabelLeftTextPaint.setColor(Color.parseColor("#384c6b"));
        mLabelLeftTextPaint.setTextAlign(Paint.Align.LEFT);
        mLabelLeftTextPaint.setAntiAlias(true);

        // Copies the left-aligned label paint, differing only in centre alignment.
        mLabelCenterTextPaint = new TextPaint(mLabelLeftTextPaint);
        mLabelCenterTextPaint.setTextAlign(Paint.Align.CENTER);

        mMaxPointTextPaint = new TextPaint();
        mMaxPointTextPaint.density = density;
        mMaxPointTextPaint.setTypeface(WellnessUtils.FONT_ROBOTO_NORMAL);
        mMaxPointTextPaint.setTextSize(mResources.getDimensionPixelSize(R.dimen.activity_curve_chart_view_max_point_text_size));
        mMaxPointTextPaint.setColor(Color.parseColor("#1fbcb0"));
        mMaxPointTextPaint.setTextAlign(Paint.Align.CENTER);
        mMaxPointTextPaint.setAntiAlias(true);

        mTargetTextPaint = new TextPaint();
        mTargetTextPaint.density = density;
        mTargetTextPaint.setTypeface(WellnessUtils.FONT_ROBOTO_NORMAL);
        mTargetTextPaint.setTextSize(mResources.getDimensionPixelSize(R.dimen.activity_curve_chart_view_target_text_size));
        mTargetTextPaint.setColor(Color.parseColor("#1fbcb0"));
        mTargetTextPaint.setTextAlign(Paint.Align.LEFT);
        mTargetTextPaint.setAntiAlias(true);

        mMaxPointPaint = new Paint();
        mMaxPointPaint.setColor(Color.parseColor("#1fbcb0"));
        mMaxPointPaint.setAntiAlias(true);
        mMaxPointRadius = mResources.getDimensionPixelSize(R.dimen.activity_curve_chart_view_max_point_radius);
        mMaxPointTextMarginBottom = mResources.getDimensionPixelSize(R.dimen.activity_curve_chart_view_max_point_margin_bottom);

        mWireFrameLineStroke = mResources.getDimensionPixelSize(R.dimen.activity_curve_chart_view_wire_frame_line_stroke_width);
        mWireFrameLinePaint = new Paint();
        mWireFrameLinePaint.setStyle(Paint.Style.STROKE);
        mWireFrameLinePaint.setStrokeWidth(mWireFrameLineStroke);
        mWireFrameLinePaint.setColor(Color.parseColor("#000000"));
        // Alpha 77 of 255 makes the frame and label lines partly transparent.
        mWireFrameLinePaint.setAlpha(77);
        mWireFrameLinePaint.setAntiAlias(true);

        mGoalLinePaint = new Paint();
        mGoalLinePaint.setStrokeWidth(mResources.getDimensionPixelSize(R.dimen.activity_curve_chart_view_goal_line_stroke_width));
        mGoalLinePaint.setColor(Color.parseColor("#1fbcb0"));
        mGoalLinePaint.setStyle(Paint.Style.STROKE);
        mGoalLinePaint.setAntiAlias(true);
        // Dashes of 8 px drawn then 4 px skipped, with a phase of 1.
        mGoalLinePaint.setPathEffect(new DashPathEffect(new float[]{8, 4}, 1));

        mPathPaint = new Paint();
        mPathPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPathPaint.setAntiAlias(true);
        mPathPaint.setAlpha(77);

        mHorizontalLineLength = mResources.getDimensionPixelSize(R.dimen.activity_curve_chart_view_horizontal_line_length);
        mXLabelMarginLeft = mResources.getDimensionPixelSize(R.dimen.activity_curve_chart_view_x_label_margin_left);
        mXLabelMarginBottom = mResources.getDimensionPixelSize(R.dimen.activity_curve_chart_view_x_label_margin_bottom);

        // Shares the wire frame colour, alpha and stroke style, with its own stroke width.
        mLabelLinePaint = new Paint(mWireFrameLinePaint);
        mLabelLinePaint.setStrokeWidth(mResources.getDimensionPixelSize(R.dimen.activity_curve_chart_view_label_line_stroke_width));

        mNodataCurveHeight = mResources.getDimensionPixelSize(R.dimen.activity_curve_chart_view_no_data_curve_height);

        mYLabelMaxValue = 0;

        float circleRadius;
        // Bubble objects are created only when bubbleEnabled is set; otherwise both stay null.
        if (mBubbleEnabled) {
            // one bubble style for the highest point and one for the lowest
            circleRadius = mResources.getDimensionPixelSize(R.dimen.activity_curve_chart_view_bubble_circle_radius);

            TextPaint textPaint = new TextPaint();
            textPaint.density = density;
            textPaint.setTypeface(WellnessUtils.FONT_ROBOTO_NORMAL);
            textPaint.setTextSize(mResources.getDimensionPixelSize(R.dimen.activity_curve_chart_view_bubble_circle_text_size));
            textPaint.setColor(Color.parseColor("#343435"));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setAntiAlias(true);

            Paint circleHighestPaint = new Paint();
            circleHighestPaint.setColor(Color.parseColor("#47cb13"));
            circleHighestPaint.setAntiAlias(true);
            Drawable bubble = mResources.getDrawable(R.drawable.asus_zenfit_activity_weekly_bubble_highest);
            bubble.setBounds(0, 0, bubble.getIntrinsicWidth(), bubble.getIntrinsicHeight());
            Drawable expression = mResources.getDrawable(R.drawable.asus_zenfit_activity_weekly_icon_happy);
            expression.setBounds(0, 0, expression.getIntrinsicWidth(), expression.getIntrinsicHeight());
            mBubbleHighest = new BubbleObj(circleHighestPaint, textPaint, bubble, expression, circleRadius);

            Paint circleLowestPaint = new Paint(circleHighestPaint);
            circleLowestPaint.setColor(Color.parseColor("#c74f37"));
            bubble = mResources.getDrawable(R.drawable.asus_zenfit_activity_weekly_bubble_lowest);
            bubble.setBounds(0, 0, bubble.getIntrinsicWidth(), bubble.getIntrinsicHeight());
            expression = mResources.getDrawable(R.drawable.asus_zenfit_activity_weekly_icon_sad);
            expression.setBounds(0, 0, expression.getIntrinsicWidth(), expression.getIntrinsicHeight());
            mBubbleLowest = new BubbleObj(circleLowestPaint, textPaint, bubble, expression, circleRadius);
        }

        // Measures the target mark once from the icon's intrinsic bounds and the label's width and
        // line height.
        String target = mResources.getString(R.string.activity_month_tab_target_label);
        Rect textBounds = new Rect();
        mTargetTextPaint.getTextBounds(target, 0, target.length(), textBounds);
        mTargetTextWidth = textBounds.width();
        mTargetDrawable = mResources.getDrawable(R.drawable.asus_zenfit_activity_weekly_icon_target);
        mTargetDrawable.setBounds(0, 0, mTargetDrawable.getIntrinsicWidth(), mTargetDrawable.getIntrinsicHeight());
        Paint.FontMetrics fontMetrics = mTargetTextPaint.getFontMetrics();
        mTargetMarkBounds = new RectF(mTargetDrawable.getBounds());
        // RectF.union with a point grows the rectangle to include it, so the mark spans icon width
        // plus text width and the larger of icon height and text height.
        mTargetMarkBounds.union(mTargetMarkBounds.width()+mTargetTextWidth, fontMetrics.bottom-fontMetrics.top);
    }

    private void drawPath() {
        if (mCurvePath != null) {
            mCanvas.drawPath(mCurvePath, mPathPaint);
        }
    }
    /**
     * Draws a dot on the max point with its value centred above, only when that value is positive
     * and the index is in range.
     */
    private void drawPointWithText() {
        if (mPointX != null && mPointY != null && mMaxPointIndex >= 0 && mMaxPointIndex < mPointY.length) {
            if (mStrategy.getValue(mMaxPointIndex) > 0) {
                mCanvas.save();
                mCanvas.translate(mPointX[mMaxPointIndex], mPointY[mMaxPointIndex]);
                mCanvas.drawCircle(0, 0, mMaxPointRadius, mMaxPointPaint);
                String valueString = mStrategy.getDisplayedValueString(mStrategy.getValue(mMaxPointIndex));
                Rect textBounds = new Rect();
                mMaxPointTextPaint.getTextBounds(valueString, 0, valueString.length(), textBounds);
                // Keeps the text inside the view horizontally: text 60 px wide centred at x 690 in
                // a 700 px area would end at 720, so it shifts left by 20; text past the left edge
                // shifts right instead.
                int halfWidth = textBounds.width() / 2;

                float shiftX = 0;
                float textRight = mPointX[mMaxPointIndex] + halfWidth;
                float textLeft  = mPointX[mMaxPointIndex] - halfWidth;
                if (textRight > mDrawWidth) {
                    shiftX = mDrawWidth - textRight;
                }
                else if (textLeft < 0) {
                    shiftX = -textLeft;
                }
                mCanvas.save();
                // Places the baseline above the dot by its radius plus the margin.
                mCanvas.translate(shiftX, -(mMaxPointRadius + mMaxPointTextMarginBottom));
                mCanvas.drawText(valueString, 0, 0, mMaxPointTextPaint);
                mCanvas.restore();
                mCanvas.restore();
            }
        }
    }
    /**
     * Each label sits at a column boundary with its text offset right by a margin and its descent
     * mXLabelMarginBottom above the bottom edge, plus a vertical line from the baseline up
     * mVerticalLineLength.
     */
    private void drawXLabel() {
        if (mXLabelList != null) {
            int size = mXLabelList.size();
            if (size == 0) {
                return;
            }
            mLabelLeftTextPaint.setTextAlign(Paint.Align.LEFT);
            Paint.FontMetrics fontMetrics = mLabelLeftTextPaint.getFontMetrics();
            for (int i = 0; i < size; ++i) {
                mCanvas.save();
                // The outer save holds the column offset shared by text and line; the inner one
                // moves only the text.
                mCanvas.translate(mSpanWidthX * (i + 1), 0);
                mCanvas.save();
                mCanvas.translate(mXLabelMarginLeft, mDrawStartPosY - fontMetrics.bottom - mXLabelMarginBottom);
                mCanvas.drawText(mXLabelList.get(i), 0, 0, mLabelLeftTextPaint);
                mCanvas.restore();
                mCanvas.drawLine(0, mDrawStartPosY, 0, mDrawStartPosY - mVerticalLineLength, mLabelLinePaint);
                mCanvas.restore();
            }
        }
    }
    /**
     * Centres each label in its column and draws a separator at the column's right edge, including
     * after the last column.
     */
    private void drawXSpanLabel() {
        if (mXSpanLabelList != null) {
            int size = mXSpanLabelList.size();
            if (size == 0) {
                return;
            }
            mLabelCenterTextPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fontMetrics = mLabelCenterTextPaint.getFontMetrics();
            for (int i = 0; i < size; ++i) {
                mCanvas.save();
                mCanvas.translate(mSpanWidthX * (i+0.5f), mDrawStartPosY - fontMetrics.bottom - mXLabelMarginBottom);
                mCanvas.drawText(mXSpanLabelList.get(i), 0, 0, mLabelCenterTextPaint);
                mCanvas.restore();
                mCanvas.save();
                mCanvas.translate(mSpanWidthX * (i+1), 0);
                mCanvas.drawLine(0, mDrawStartPosY,0, mDrawStartPosY - mVerticalLineLength, mLabelLinePaint);
                mCanvas.restore();
            }
        }
    }
    /**
     * Chooses the max and min points and the axis top and fills mYLabelList; returns 0 and leaves
     * the list null when there is no data or no steps are requested.
     */
    private int initYLabel() {
        int yMax = 0;
        if (mActivityInfoList != null && mActivityInfoList.size() > 0) {
            if (mYLabelSize <= 0) {
                // no Y labels requested
            }
            else {
                // The indices keep their previous values if no entry passes the filters below.
                mYLabelList = new ArrayList<>();
                int maxValue = Integer.MIN_VALUE;
                int minValue = Integer.MAX_VALUE;
                for (int i = 0, size = mActivityInfoList.size(); i < size; ++i) {
                    int value = mStrategy.getValue(i);
                    DurationInfo di = mActivityInfoList.get(i).getDuration();
                    // Only entries entirely inside the picked range count, and entries ending
                    // after mCurDayEndTime are skipped as well.
                    if (di.getStartTime() < mPickedTimeRangeStart || di.getEndTime() > mPickedTimeRangeEnd) {
                        continue;
                    }
                    if (di.getEndTime() > mCurDayEndTime) {
                        continue;
                    }
                    // Strict comparisons keep the first index on ties.
                    if (maxValue < value) {
                        maxValue = value;
                        mMaxPointIndex = i;
                    }
                    if (minValue > value) {
                        minValue = value;
                        mMinPointIndex = i;
                    }
                }
                // Goals raise the axis top so goal lines stay within the chart, but never change
                // the chosen indices.
                if (mGoalInfoList != null) {
                    for (int i = 0, size = mGoalInfoList.size(); i < size; ++i) {
                        int value = mStrategy.getGoalValue(i);
                        if (maxValue < value) {
                            maxValue = value;
                        }
                    }
                }
                // Rounds the largest value up to its leading digit, e.g. 8350 gives log10 3.92,
                // power 1000, head 8.35 and remainder 350, so the axis top becomes 8000 + 1000 =
                // 9000. An exact 8000 has no remainder and stays 8000.
                // A maximum below 1 is raised to 1 so the axis top stays positive.
                maxValue = Math.max(maxValue, 1);
                double digits = Math.log10(maxValue);
                double usedDigit = Math.floor(digits);
                double powedUsedDigit = Math.pow(10, usedDigit);
                double headDigit = maxValue / powedUsedDigit;
                double remainderDigit = maxValue % powedUsedDigit;
                double divisibleMax = Math.floor(headDigit) * powedUsedDigit;
                if (remainderDigit > 0) {
                    divisibleMax += powedUsedDigit;
                }
                yMax = (int)divisibleMax;
                // Labels below the top use the step truncated to int before multiplying: an axis
                // top of 10000 with 3 steps gives 3333, 6666 and then exactly 10000 for the top.
                double dh = divisibleMax / mYLabelSize;
                for (int i = 1; i < mYLabelSize; ++i) {
                    int value = (int)dh * i;
                    mYLabelList.add(mStrategy.getDisplayedValueString(value));
                }
                // The top label uses the exact axis top rather than a multiple of the truncated
                // step.
                mYLabelList.add(mStrategy.getDisplayedValueString((int)divisibleMax));
            }
        }
        return yMax;
    }
    /**
     * Draws a short tick and its label for each step from the bottom up, spaced evenly by count
     * alone: with 300 px and 2 labels, ticks sit 150 and 300 px above the baseline.
     */
    private void drawYLabel() {
        if (mYLabelList != null) {
            int size = mYLabelList.size();
            if (size == 0) {
                return;
            }
            Paint.FontMetrics fontMetrics = mLabelLeftTextPaint.getFontMetrics();
            float dh = mDrawHeight / size;
            for (int i = 0; i < size; ++i) {
                mCanvas.save();
                mCanvas.translate(0, mDrawStartPosY - ((i + 1) * dh));
                mCanvas.drawLine(0,0, mHorizontalLineLength, 0, mLabelLinePaint);
                mCanvas.save();
                // Shifts down by the font's top so the text hangs just below its tick.
                mCanvas.translate(0, -fontMetrics.top);
                mCanvas.drawText(mYLabelList.get(i), 0, 0, mLabelLeftTextPaint);
                mCanvas.restore();
                mCanvas.restore();
            }
        }
    }
    /**
     * Called twice per draw: with true it draws a dashed segment one column wide at each goal's
     * height, with false it places at most one target mark. Returns early when there are no goals
     * or no points.
     */
    private void drawTargetLines(boolean isDrawLine) {
        if (mGoalInfoList == null || mPointX == null || mPointY == null) {
            return;
        }
        float dh = mDrawHeight / (mYLabelMaxValue);
        int goalSize = mGoalInfoList.size();
        float targetX = -1, targetY = Float.MAX_VALUE;
        // Working copy of the mark bounds, moved to each candidate and moved back.
        RectF tmpBounds = new RectF(mTargetMarkBounds);
        // 86400000 is one day in milliseconds, so this counts whole days in the draw range; with
        // seven days, goal indices 1 to 6 can take the mark.
        int endDay = (int)((mDrawTimeRangeEnd - mDrawTimeRangeStart) / 86400000L);
        for (int i = 0; i < goalSize; ++i) {
            ActivityGoalInfo info = mGoalInfoList.get(i);
            // Goal i covers column i starting at its left edge.
            float x = i * mSpanWidthX;
            float y = mDrawStartPosY - mStrategy.getGoalValue(i) * dh;
            if (isDrawLine) {
                mCanvas.save();
                mCanvas.translate(x, y);
                mCanvas.drawLine(0, 0, mSpanWidthX, 0, mGoalLinePaint);
                mCanvas.restore();
            }
            else  {
                if (i > 0 && i < endDay) { // don't draw target mark on the first day&future days
                    // The mark's top-left sits one mark height above the goal line, so its bottom
                    // rests on the line.
                    y -= tmpBounds.height();
                    tmpBounds.offset(x, y);
                    // Tests the candidate against both bubbles' last drawn bounds.
                    boolean isIntersects = tmpBounds.intersects(mBubbleHighest.mBounds.left, mBubbleHighest.mBounds.top, mBubbleHighest.mBounds.right, mBubbleHighest.mBounds.bottom) ||
                            tmpBounds.intersects(mBubbleLowest.mBounds.left, mBubbleLowest.mBounds.top, mBubbleLowest.mBounds.right, mBubbleLowest.mBounds.bottom);
                    tmpBounds.offset(-x, -y);
                    if (isIntersects) {
                        // a position overlapping a bubble is only taken while no position has been chosen yet
                        if (targetX < 0) {
                            targetX = x;
                            targetY = y;
                        }
                    } else if (targetY >= y) {
                        targetX = x;
                        targetY = y;
                    }
                }
            }
        }
        if (!isDrawLine && targetX >= 0) {
            Paint.FontMetrics fontMetrics = mTargetTextPaint.getFontMetrics();
            mCanvas.save();
            mCanvas.translate(targetX, targetY);
            mTargetDrawable.draw(mCanvas);
            // Icon at the mark origin, then the label to its right with its baseline one ascent
            // down so the text top lines up with the icon top.
            mCanvas.drawText(mResources.getString(R.string.activity_month_tab_target_label), mTargetDrawable.getBounds().width(), Math.abs(fontMetrics.ascent), mTargetTextPaint);
            mCanvas.restore();
        }
    }
    /**
     * Baseline across the full width at the bottom of the view.
     */
    private void drawWireFrameLine() {
        mCanvas.drawLine(0, mDrawStartPosY, mDrawWidth, mDrawStartPosY, mWireFrameLinePaint);
    }
    /**
     * Lowest first, then highest, so the highest bubble is painted over the lowest where they
     * overlap. The circle is skipped when the point lies less than one radius above the baseline.
     */
    private void drawBubbles() {
        if (mPointX == null || mPointY == null) {
            return;
        }
        if (isInWeekValidRange(mMinPointIndex)) {
            drawBubble(mPointX[mMinPointIndex], mPointY[mMinPointIndex],
                    mStrategy.getDisplayedValueString(mStrategy.getValue(mMinPointIndex)), mBubbleLowest, mDrawStartPosY - mPointY[mMinPointIndex] >= mBubbleLowest.mCircleRadius);
        }
        if (isInWeekValidRange(mMaxPointIndex)) {
            drawBubble(mPointX[mMaxPointIndex], mPointY[mMaxPointIndex],
                    mStrategy.getDisplayedValueString(mStrategy.getValue(mMaxPointIndex)), mBubbleHighest, mDrawStartPosY - mPointY[mMaxPointIndex] >= mBubbleHighest.mCircleRadius);
        }
    }

    /**
     * Accepts only indices 1 to 7 that exist in both point arrays, so the first entry never gets a
     * bubble.
     */
    private boolean isInWeekValidRange(int index) {
        return index > 0 && index < 8 && index < mPointX.length && index < mPointY.length;
    }

    /**
     * Stacks upward from the point: the optional circle, the bubble drawable centred with its
     * bottom on the circle's top, the expression icon centred two thirds of the bubble height up,
     * and the text a quarter of the bubble height up.
     */
    private void drawBubble(float x, float y, String text, BubbleObj obj, boolean isDrawCircle) {
        mCanvas.save();
        mCanvas.translate(x, y);
        if (isDrawCircle) {
            mCanvas.drawCircle(0, 0, obj.mCircleRadius, obj.mCirclePaint);
        }
        mCanvas.save();
        // All bubble parts are positioned relative to the circle's top edge.
        mCanvas.translate(0, -obj.mCircleRadius);

        mCanvas.save();
        Rect rectBubble = obj.mBubble.getBounds();
        mCanvas.translate(-rectBubble.width() * 0.5f,-rectBubble.height());
        obj.mBubble.draw(mCanvas);
        mCanvas.restore();

        mCanvas.save();
        Rect rectExpression = obj.mExpression.getBounds();
        mCanvas.translate(-rectExpression.width() * 0.5f, -(rectExpression.height() * 0.5f + rectBubble.height() * 2.0f / 3.0f));
        obj.mExpression.draw(mCanvas);
        mCanvas.restore();

        mCanvas.save();
        mCanvas.translate(0, -rectBubble.height() / 4.0f);
        mCanvas.drawText(text, 0, 0, obj.mTextPaint);
        mCanvas.restore();
        mCanvas.restore();
        mCanvas.restore();

        // remember the drawn bubble area for the target mark overlap check
        obj.mBounds.set(rectBubble);
        // Mirrors the drawing translations: point position, up one radius, then left half a width
        // and up a full height.
        obj.mBounds.offset(x, y);
        obj.mBounds.offset(0, -obj.mCircleRadius);
        obj.mBounds.offset(-rectBubble.width() * 0.5f, -rectBubble.height());
        // Extends the bottom down by two radii, to one radius below the point, so the circle is
        // included.
        obj.mBounds.union(obj.mBounds.left, obj.mBounds.bottom + obj.mCircleRadius*2);
    }

    /**
     * Paints, drawables and radius for one bubble style, plus mBounds, the area of its last
     * drawing in view coordinates.
     */
    private static class BubbleObj {
        Paint mCirclePaint = null;
        TextPaint mTextPaint = null;
        Drawable mBubble = null;
        Drawable mExpression = null;
        float mCircleRadius = 0;
        RectF mBounds = null;
        public BubbleObj(Paint circlePaint, TextPaint textPaint, Drawable bubble, Drawable expression, float circleRadius) {
            mCirclePaint = circlePaint;
            mTextPaint = textPaint;
            mBubble = bubble;
            mExpression = expression;
            mCircleRadius = circleRadius;
            mBounds = new RectF();
        }
    }
}
