/*
 * Holds one week's sleep figures (quality percentage, sleep latency, sleep duration, awakening
 * times and deep sleep percentage) plus tip string resource ids, all fixed by the constructor and
 * read through getters. Awakening times is a float, unlike the other figures, so it can carry a
 * fractional value.
 */
package com.teltario.wellness.sleep;

import java.util.ArrayList;

public class SleepWeekData {
	private int mQualityPercentage = 0;
	private int mSleepLatency = 0;
	private int mSleepDuration = 0;
	private float mAwakeningTimes = 0.0f;
	private int mDeepSleepPercentage = 0;
	private ArrayList<Integer> mTipsResourceIds = null;

	public SleepWeekData(
			int qualityPercentage,
			int sleepLatency,
			int sleepDuration,
			float awakeningTimes,
			int deepSleepPercentage,
			ArrayList<Integer> tipsResourceIds) {
		mQualityPercentage = qualityPercentage;
		mSleepLatency = sleepLatency;
		mSleepDuration = sleepDuration;
		mAwakeningTimes = awakeningTimes;
		mDeepSleepPercentage = deepSleepPercentage;
		mTipsResourceIds = tipsResourceIds;
	}

	public int getQualityPercentage() {
		return mQualityPercentage;
	}

	public int getSleepLatency() {
		return mSleepLatency;
	}

	public int getSleepDuration() {
		return mSleepDuration;
	}

	public float getAwakeningTimes() {
		return mAwakeningTimes;
	}

	public int getDeepSleepPercentage() {
		return mDeepSleepPercentage;
	}

	public ArrayList<Integer> getTipsResourceIds() {
		return mTipsResourceIds;
	}
}
