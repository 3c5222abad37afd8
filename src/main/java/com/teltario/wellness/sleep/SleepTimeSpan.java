/*
 * Hour-and-minute duration that converts to total minutes and supports subtraction clamped at
 * zero.
 */
package com.teltario.wellness.sleep;

public class SleepTimeSpan {
	public long mHour;
	public long mMin;

	public SleepTimeSpan(long hour, long min) {
		mHour = hour;
		mMin = min;
	}

	public int getTotalMinutes() {
		return  (int)(mHour * 60 + mMin);
	}

	/**
	 * Subtracts in minutes and splits the rest back into hours and minutes: 7 h 10 min minus 5 h
	 * 50 min is 80, giving 1 h 20 min; a zero or negative difference gives 0 h 0 min.
	 */
	public SleepTimeSpan subTimeSpan(SleepTimeSpan sts) {
		int result = getTotalMinutes() - sts.getTotalMinutes();
		SleepTimeSpan r;

		if (result > 0) {
			long hour = result/60;
			long min = result%60;
			r = new SleepTimeSpan(hour, min);
		} else {
			r = new SleepTimeSpan(0, 0);
		}

		return r;
	}
}
