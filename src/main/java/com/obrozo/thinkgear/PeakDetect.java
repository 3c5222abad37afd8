/*
 * Finds alternating maxima and minima in an array. A running maximum is recorded once the signal
 * drops more than delta below it, then a running minimum once the signal rises more than delta
 * above it. Each detect call replaces the four lists, and the getters return those lists
 * themselves, so results from an earlier call are gone after the next one.
 */
package com.obrozo.thinkgear;

import java.util.ArrayList;

public class PeakDetect {
	private ArrayList maxPos = new ArrayList();
	private ArrayList minPos = new ArrayList();
	private ArrayList maxValues = new ArrayList();
	private ArrayList minValues = new ArrayList();
	
	/**
	 * Array-based Peak Dectect Method, parameter is threshold
	 */
	public void detect(double[] series, double delta) {
		this.maxPos = new ArrayList();
		this.minPos = new ArrayList();
		this.maxValues = new ArrayList();
		this.minValues = new ArrayList();
		// An empty series throws here, since series[0] is read first.
		double maxVal = series[0];
		double minVal = series[0];
		int maxVTmp=0;
		int minVTmp=0;

		int numElements = series.length;
		boolean isSeeksPeak = true;

		for (int i=1 ; i< numElements; i++) {
			if (series[i]>maxVal) {
				maxVal = series[i];
				maxVTmp=i;
			}
			if (series[i]<minVal) {
				minVal = series[i];
				minVTmp=i;
			}
			
			if (isSeeksPeak) {
				// For the series 0,5,1 with delta 3, at index 2 the value 1 < 5-3, so the maximum
				// 5 at index 1 is stored and the search turns to minima starting from 1. Because
				// the search starts with a maximum, there are as many maxima as minima or one
				// more.
				if (series[i]<maxVal-delta) {
					this.maxPos.add(maxVTmp);
					this.maxValues.add(maxVal);					
					isSeeksPeak = false;
					minVal = series[i];
					minVTmp=i;
				}
			} else {
				if (series[i]>minVal+delta) {
					this.minPos.add(minVTmp);
					this.minValues.add(minVal);					
					isSeeksPeak = true;
					maxVal = series[i];
					maxVTmp=i;							
				}
			}
		}
	}
	
	public ArrayList getmaxpos()
	{
		return this.maxPos;
	}
	
	public ArrayList getmaxvalues()
	{
		return this.maxValues;
	}
	
	public ArrayList getminpos()
	{
		return this.minPos;
	}
	
	public ArrayList getminvalues()
	{
		return this.minValues;
	}
}
