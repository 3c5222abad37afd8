/*
 * Holds a month's sleep summary: average quality percentage, number of data days, per-grade day
 * counts, tip string resource ids, and the nights graded fair and poor as SleepData lists. Values
 * are set once in the constructor and only read back through getters.
 */
package com.teltario.wellness.sleep;

import java.util.ArrayList;

public class SleepMonthData {
	private int mAverageQualityPercentage = 0;
	private int mDataCount = 0;
	/**
	 * The array and lists are stored and returned as the same references, so a caller that changes
	 * them changes this object.
	 */
	private int[] gradeDayCountArray = null;
	private ArrayList<Integer> mTipsResourceIds = null;
	private ArrayList<SleepData> mFairSleepData = null;
	private ArrayList<SleepData> mPoorSleepData = null;

	public SleepMonthData(
			int averageQualityPercentage,
			int dataCount,
			int[] gradeDayCountArray,
			ArrayList<Integer> tipsResourceIds,
			ArrayList<SleepData> fairSleepData,
			ArrayList<SleepData> poorSleepData) {
		mAverageQualityPercentage = averageQualityPercentage;
		mDataCount = dataCount;
		this.gradeDayCountArray = gradeDayCountArray;
		mTipsResourceIds = tipsResourceIds;
		mFairSleepData = fairSleepData;
		mPoorSleepData = poorSleepData;
	}

	public int getAverageQualityPercentage() {
		return mAverageQualityPercentage;
	}

	public int getDataCount() {
		return mDataCount;
	}

	public int[] getGradeDayCountArray() {
		return this.gradeDayCountArray;
	}

	public ArrayList<Integer> getTipsResourceIds() {
		return mTipsResourceIds;
	}

	public ArrayList<SleepData> getFairSleepDataList() {
		return mFairSleepData;
	}

	public ArrayList<SleepData> getPoorSleepDataList() {
		return mPoorSleepData;
	}
}
