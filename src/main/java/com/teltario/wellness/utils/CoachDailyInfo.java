package com.teltario.wellness.utils;

/**
 * CoachDailyInfo is the wrapper class holding a daily info type and its percent.
 */
public class CoachDailyInfo{
	
	//Field declaration.
	public long type;
	public long percent;
    
	/**
	 * Create a wrapper class instance of coach daily info.
	 * @param type
	 * 		daily info type. 
	 * @param percent
	 * 		the percent as daily info. 
	 */
	public CoachDailyInfo(long type, long percent) {
		// Both fields are public and mutable; values are stored without any range check.
		this.type = type;
		this.percent = percent;
	}
}
