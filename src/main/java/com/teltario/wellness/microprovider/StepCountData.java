/*
 * Plain holder pairing a day's step total with its step target and a walk end time in
 * milliseconds, all set through the constructor.
 */
package com.teltario.wellness.microprovider;

public class StepCountData {

	public long DAILY_TARGET_STEPS = 0;
	public long DAILY_TOTAL_STEPS = 0;
	public long WALK_END_MILL;

	public StepCountData(long dailyTotalSteps, long dailyTargetSteps, long walkEndMill) {
		this.DAILY_TOTAL_STEPS = dailyTotalSteps;
		this.DAILY_TARGET_STEPS = dailyTargetSteps;
		this.WALK_END_MILL = walkEndMill;
	}
}
