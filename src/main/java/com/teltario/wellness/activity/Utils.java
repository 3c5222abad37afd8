/*
 * Static helpers for the activity screens that turn a count into a percentage, format that
 * percentage to at most three digits, resample ActivityInfo records into fixed-length time
 * buckets, and advance a wrapping serial number. samplingActivityInfo clips each record to the
 * picked range and scales its steps, calories and distance by the share it keeps. It then spreads
 * those amounts over the buckets the record crosses, in proportion to time. None of the methods
 * keeps state between calls.
 */
package com.teltario.wellness.activity;

import com.teltario.wellness.data.ActivityInfo;
import com.teltario.wellness.data.DurationInfo;
import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.WellnessUtils;

import java.util.ArrayList;

public class Utils {

	private static final String TAG = Utils.class.getSimpleName();

	/**
	 * Calculate the percentage
	 * 
	 * @param acc
	 *            The number of accomplished
	 * @param goal
	 *            The goal of these numbers
	 * @return percentage
	 */
	public static float getPercentage(int acc, int goal) {
		// Float arithmetic, so a zero goal gives Infinity or NaN rather than an exception; e.g.
		// 2500 of 5000 gives 50.0.
		return acc * 100f / goal;
	}

	/**
	 * Do round to display the progress and limit the MAX string length to 3.
	 * 
	 * @param progress
	 *            The percentage progress.
	 * @return display string value
	 */
	public static String getProgressWithLimited(float progress) {
		String displayStringValue;
		// Refine value in limited numbers range to display
		if (progress >= 1f || progress < 0.1f) {
			// Has no decimal place.
			displayStringValue = String.format("%d", Math.min((int) progress, 999));
		} else {
			// Has 1 decimal-place.
			displayStringValue = String.format("%1.1f", WellnessUtils.floorToPrecision(progress, 1));
		}

		return displayStringValue;
	}

	public static ArrayList<ActivityInfo> samplingActivityInfo(ArrayList<ActivityInfo> activityInfoList,
	                                                            long pickedStartTime, long pickedEndTime, long samplingPeriod, int sptSize) {
		// A null or empty list skips all work and is returned as it came in, so null stays null.
		int nInfo = (activityInfoList != null) ? activityInfoList.size() : 0;
		if (nInfo != 0) {

			// init sampling arrays
			long[] samplingStArray = new long[sptSize];
			long[] samplingEtArray = new long[sptSize];
			int[] samplingStepsArray = new int[sptSize];
			float[] samplingCaloriesArray = new float[sptSize];
			int[] samplingDistanceArray = new int[sptSize];
			// Bucket i covers pickedStartTime + i*samplingPeriod up to samplingPeriod - 1 later,
			// with both ends inclusive; e.g. start 0, period 100 and size 3 give [0,99],
			// [100,199], [200,299].
			for (int i = 0; i < sptSize; i++) {
				samplingStArray[i] = pickedStartTime+i * samplingPeriod;
				samplingEtArray[i] = samplingStArray[i] + samplingPeriod - 1;
				samplingDistanceArray[i] = 0;
				samplingStepsArray[i] = 0;
				samplingCaloriesArray[i] = 0;
			}
			// traversal activityInfoList
			for (int i = 0; i < nInfo; i++) {
				ActivityInfo ai = activityInfoList.get(i);
				DurationInfo di = ai.getDuration();

				long st = di.getStartTime();
				long et = di.getEndTime();
				long tr = et - st;
				float minusRatio;
				// Only these four overlap shapes are kept, and the continue skips every other
				// record; minusRatio is the share of the record's length lying outside the range.
				if (st >= pickedStartTime && st < pickedEndTime && et >= pickedStartTime && et < pickedEndTime) {//ai within picked range
					minusRatio = 0;
				} else if (st < pickedStartTime && et >= pickedStartTime && et <= pickedEndTime) {
					//st is outside picked range, truncate before the range
					minusRatio = (float) (pickedStartTime - st) / tr;
					st = pickedStartTime;
				} else if (st >= pickedStartTime && st <= pickedEndTime && et > pickedEndTime) {
					//et is outside picked range, truncate after the range
					minusRatio = (float) (et - pickedEndTime) / tr;
					et = pickedEndTime;
				} else if (st < pickedStartTime && et > pickedEndTime){
					//both st and et are outside picked range, truncate before and after both
					long ptr = pickedEndTime - pickedStartTime;
					// E.g. a record from -100 to 100 with the range starting at 0 has tr 200 and
					// loses 100/200 = 0.5, so 200 steps become 100.
					minusRatio = (float) (tr - ptr) / tr;
					st = pickedStartTime;
					et = pickedEndTime;
				} else {
					continue;
				}
				// Recomputed after clipping so the split across buckets below is proportional to
				// the kept span only.
				tr = et - st;
				int steps = ai.getStepCount();
				float calories = ai.getCalories();
				int distance = ai.getDistance();
				steps = (int) (steps * (1.0 - minusRatio));
				calories = (float) (calories * (1.0 - minusRatio));
				distance = (int) (distance * (1.0 - minusRatio));

				// Bucket indices come from integer division of the offset from pickedStartTime. An
				// index at or past sptSize, or a start index above the end index, logs a warning
				// and drops the record.
				int si = (int) ((st - pickedStartTime) / samplingPeriod);
				int ei = (int) ((et - pickedStartTime) / samplingPeriod);
				if (si < sptSize && ei < sptSize && si <= ei) {
					if (si == ei) {
						samplingStepsArray[si] += steps;
						samplingCaloriesArray[si] += calories;
						samplingDistanceArray[si] += distance;
					} else {
						long stTmp = st;
						int stepsAcc = 0;
						int caloriesAcc = 0;
						int distanceAcc = 0;
						// Each bucket before the last gets the share of time from the running
						// start to that bucket's end, truncated to an integer, and the last bucket
						// takes what remains. E.g. st 50, et 250, 200 steps, period 100: tr is
						// 200, bucket 0 gets 49, bucket 1 gets 100 and bucket 2 gets 200 - 149 =
						// 51.
						for (int j = si; j < ei; j++) {
							long dt = samplingEtArray[j] - stTmp;
							float ratio = 1f * dt / tr;
							int stepsTmp = (int) (steps * ratio);
							// Calories for the earlier buckets are truncated to whole numbers in
							// an int accumulator, so the fractional part of the total lands in the
							// last bucket.
							int caloriesTmp = (int) (calories * ratio);
							int distanceTmp = (int) (distance * ratio);
							samplingStepsArray[j] += stepsTmp;
							samplingCaloriesArray[j] += caloriesTmp;
							samplingDistanceArray[j] += distanceTmp;
							stepsAcc += stepsTmp;
							caloriesAcc += caloriesTmp;
							distanceAcc += distanceTmp;
							stTmp = samplingEtArray[j];
						}
						samplingStepsArray[ei] += steps - stepsAcc;
						samplingCaloriesArray[ei] += calories - caloriesAcc;
						samplingDistanceArray[ei] += distance - distanceAcc;
					}
				} else
					Log.w(TAG, "samplingActivityInfo() " +
							"si:" + si + ", ei:" + ei + " illegal arguments, continue it");
			}

			// Every bucket becomes a TYPE_DAY record with no active durations, including buckets
			// that received nothing.
			ArrayList<ActivityInfo> newActivityInfoList = new ArrayList<ActivityInfo>(sptSize);
			for (int i = 0; i < sptSize; i++)
				newActivityInfoList.add(new ActivityInfo(
						new DurationInfo(samplingStArray[i], samplingEtArray[i]),
						ActivityInfo.TYPE_DAY,
						samplingStepsArray[i],
						samplingDistanceArray[i],
						samplingCaloriesArray[i],
						null));

			activityInfoList = newActivityInfoList;
		}

		return activityInfoList;
	}

	public static int incSerialNumber(int sn) {
		// Wraps to 0 at Integer.MAX_VALUE instead of overflowing to a negative value.
		return (sn >= Integer.MAX_VALUE) ? 0 : sn + 1;
	}

}
