package com.obrozo.thinkgear;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a way to compute the acceleration of Heart Rate, including 
 * the average Heart Rate and the rate of change in the last time slot.
 */
public class HeartRateAcceleration {
	private int average;
	// heart rate values of the current time slot
	private List<Integer> samples = new ArrayList<Integer>(); 
	// last time slot's value
	private int lastAverage=0;
	//window time slots counter
	private int windowCount = 0;
	/**
	 * Returned while a slot is still open and on other codes. It is shared across calls, as is
	 * resultAcceleration, which the next slot overwrites.
	 */
	private int[] defaultAcceleration = {-1, -1};
	//int[AVG_HR,DEL_HR]: Average of HR ,Rate of HR change
	// 存储平均心率和心率变化率
	private int[] resultAcceleration = new int[2];
	private long startTime;
	private int intervalMillis; 
	
	/**
	 * Constructor
	 * <br>
	 * Use the default time slot length as 10 seconds.
	 */
	public HeartRateAcceleration(){
		this.startTime = System.currentTimeMillis();
		this.intervalMillis = 10*1000;
	}
	/**
	 * Constructor 
	 * <br>
	 * @param intervalSeconds
	 * <br>
	 * 		  The time slot length.
	 */
	public HeartRateAcceleration(int intervalSeconds){
		this.startTime = System.currentTimeMillis();
		this.intervalMillis = intervalSeconds*1000;
	}
	
	/**
	 * Store the value in a time slot and Calculate the Heart Rate Acceleration based on
	 * the Value of Heart Rate and its variation.
	 * @param value
     *        The Value of Heart Rate.
     * @param code
     *        The code of Heart Rate.
     * @return [int,int]
     * 		  [AVG_HR,DEL_HR]
	 * 		  The average value of Heart Rate and its variation.
	 */
	public int[] getAcceleration(int value, int code){
		
		if (code==0xC8)
		{
			samples.add(value);
			// when the time slot has elapsed, compute the average and its change
			if(System.currentTimeMillis()-this.startTime>=this.intervalMillis){
			    windowCount++;
				average=0;
				for (int i=0; i<samples.size();i++) average+=(int) samples.get(i);
				// Truncates: samples 70 and 71 average to 70.
				average=(int) ((double)average/samples.size());
				resultAcceleration[0]=average;
				// The first slot after start or a reset has nothing to compare with, so its change
				// is 0.
				if (windowCount==1)
					resultAcceleration[1]=0;
				else
					resultAcceleration[1]=average-lastAverage;
				lastAverage=average;
				samples.clear();
				this.startTime = System.currentTimeMillis();
				return resultAcceleration;
			}
			else 
				return defaultAcceleration;
		}
		else
		{
			// Other codes restart slot counting and timing.
			windowCount = 0;
			samples.clear();
			this.startTime = System.currentTimeMillis();
			return defaultAcceleration;
		}	
	}
}
