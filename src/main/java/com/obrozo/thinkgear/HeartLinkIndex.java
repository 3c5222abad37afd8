/*
 * Turns a stream of tagged samples into a heart-rhythm status. addvalue keeps the last 512 samples
 * in a ring buffer and, once per 512-sample window, marks the signal stable when the detrended
 * window passes entropy, variance and energy limits. Samples are collected only while stable; a
 * failing check or any sample with a code other than 0xC8 discards them. At 10240 collected
 * samples the detector finds R peaks, the rate decides between a stable result and hubu_calc on
 * the peak amplitudes, and collection restarts.
 */
package com.obrozo.thinkgear;

import com.obrozo.thinkgear.AlgorithmTools.DetrendTool;
import com.obrozo.thinkgear.AlgorithmTools.GeneralMathTool;
import com.obrozo.thinkgear.AlgorithmTools.StatTool;

import java.util.ArrayList;

public class HeartLinkIndex{
	private int status=0; // last result: -1 invalid, 3 stable heart rate, otherwise HUBU level
	private int minBeatCount=1024*10; // samples needed before an analysis
	private int windowSize=512;// each time analysis window size
	private int sampleCount;//sample counter
	private int stableFlag=0;
	private ArrayList values;	
	private HeartLinkIndex$offlineheartdetect detector;
	private CircularBuffer buffer;

	public HeartLinkIndex()
	{
		status=0;
		detector=new HeartLinkIndex$offlineheartdetect(this);  
		values=new ArrayList();  
		buffer=new CircularBuffer(windowSize);
		sampleCount=0;
		stableFlag=0;
	}
	
	/** 
	 * 添加数值
	 */
	public int addvalue(double value,byte code)
	{
		if(code == (byte)0xC8)
		{
			buffer.addvalue((int)value);
			// sampleCount runs 0..510 between checks, so every 512th sample triggers the check
			// instead of being collected.
			if(sampleCount<windowSize - 1)
			{
				if(stableFlag==100) 
					values.add(buffer.getindexdata(0));
				else
				{
					if(values.size()>0)
						values.clear();
				}
				sampleCount++;
			}
			else
			{
				sampleCount=0;
				double[] d1=buffer.getunfold();
				double[] denoise=DetrendTool.LinearTrendFilter(d1);
				ArrayList maxs=new ArrayList();
				for(int i=0;i<denoise.length;i++)
				{
					// Zero samples are left out, so the logarithm below is taken only of positive
					// squares.
					if(Math.abs(denoise[i])>0)
						maxs.add(denoise[i]*denoise[i]);
				}
				double[] cal=new double[maxs.toArray().length];
				double[] powervalue=new double[maxs.size()];
				for(int i=0;i<maxs.size();i++)
					powervalue[i]=(Double) maxs.get(i);
				GeneralMathTool.multiply(powervalue, GeneralMathTool.log(powervalue),cal);
				double entropy=-1.0*GeneralMathTool.sum(cal);	
				double variance =StatTool.Variance(denoise);
				
				double[] sum_denoise=new double[denoise.length];
				GeneralMathTool.multiply(denoise, denoise, sum_denoise);
				double sum_data= GeneralMathTool.sum(sum_denoise);
				if(entropy>-100000000000.0&&variance<10000000.0&&sum_data<10000000000.0)
					stableFlag=100;
				else
					stableFlag=0;
			}
		}
		else
		{
			values.clear();
			sampleCount=0;
		}
		if(values.size()>=minBeatCount) // analyze
		{
			double[] Values=new double[values.size()]; 
			for(int i=0;i<values.size();i++)
				Values[i]=(Double) values.get(i);
			int peaks=detector.heartpeakdetect(Values); // peak detect
			if(peaks>1)
			{
				int[] rpeaksindex=detector.getRpeak();
				//HR calculate
				int HR=(60*512*peaks)/(rpeaksindex[peaks-1]-rpeaksindex[0]);
				if (HR>110) // fast heart rate
				{
					double[] Hamps=detector.getRamp();
					//HUBU
					status=hubu_calc(Hamps);
				}
				else //  stable heart rate
					status=3;
			}
			else // invalid 
				status=-1;

			values.clear();
			return status;
		}
		else {
			// -1 here means not enough data yet, the same value used for an invalid result.
			return -1;
		}
	}
	/** 
	 * HUBU level from the R amplitudes
	 **/
	public int hubu_calc(double[] Hamps)
	{
		//HUBU
		double hubu=Math.ceil((1-1.0/(1.0+1000.0*Math.pow(Math.sqrt(StatTool.Variance(Hamps))/StatTool.ArithmeticMean(Hamps), 5))) *3);
		return (int)hubu;
	}
}
