/*
 * Finds R peaks in a block of samples and keeps, for each accepted peak, its position, an
 * amplitude and a slope. heartpeakdetect detrends the input and runs PeakDetect twice: first with
 * a threshold from the signal's spread, then with half the median max-to-min swing. It then
 * measures each peak and filters the peaks by slope, replacing all three result lists on every
 * call. getRpeak, getRamp and getRratio copy those lists into arrays, so they reflect the latest
 * heartpeakdetect call and return {-1} when no peak was kept.
 */
package com.obrozo.thinkgear;

import com.obrozo.thinkgear.AlgorithmTools.DetrendTool;
import com.obrozo.thinkgear.AlgorithmTools.StatTool;

import java.util.ArrayList;

public class HeartLinkIndex$offlineheartdetect{

	/**
	 * The three lists grow together in heartpeakdetect, so index i in each refers to the same
	 * accepted peak.
	 */
	private ArrayList RPs=new ArrayList();  //R poistion
	private ArrayList RAMPS=new ArrayList();//R-Amplify
	private ArrayList RRATIOS=new ArrayList(); //R-Slope

	public HeartLinkIndex$offlineheartdetect(HeartLinkIndex index){
	}

	/**
	 * Least-squares slope over the inclusive range leftbound..rightbound: both the samples and
	 * their positions 0..n-1 are centred, then the slope is sum(x*y)/sum(x*x). For samples 1,3,5
	 * the centred positions are -1,0,1 and the centred values -2,0,2, giving 4/2 = 2.
	 */
	private static double slope(double[] inputdata,int leftbound,int rightbound){
		double nominator=0;
		double denominator=0;
		int datalength=rightbound-leftbound+1;
		double[] data=new double[datalength];
		for(int i=0;i<datalength;i++)
			data[i]=inputdata[i+leftbound];
		double[] zerodata=DetrendTool.zeroMean(data);
		double[] p=new double[zerodata.length];
		for(int i=0;i<zerodata.length;i++)
			p[i]=i;
		double[] zeropis=DetrendTool.zeroMean(p);
		for(int i=0;i<zerodata.length;i++){
			nominator=nominator+zeropis[i]*zerodata[i];
			denominator=denominator+zeropis[i]*zeropis[i];
		}
		return nominator/denominator;
	}

	/**
	 * Copies the inclusive range leftbound..rightbound and returns StatTool.median of the copy.
	 */
	private static double windowmedian(double[] inputdata, int leftbound, int rightbound){
		int datalength=rightbound-leftbound+1;
		double[] data=new double[datalength];
		for(int i=0;i<datalength;i++)
			data[i]=inputdata[i+leftbound];
		return StatTool.median(data);
	}

	/** 
	 * 
	 * get R-amplify around R peaks at the first time
	 * 获取R点附近的R幅度
	 */
	public double[] getRamp(){
		double[] rpamp;
		// An empty result is signalled by the one-element array {-1} rather than an empty array.
		if(RPs.size()>0){
			rpamp=new double[RAMPS.size()];
			for(int i=0;i<RAMPS.size();i++){
				rpamp[i]=(Double) RAMPS.get(i);
			}
		}
		else 
			rpamp=new double[]{-1};
		return rpamp;
	}
	/**获取R点位置**/
	public int[] getRpeak(){
		int[] rppos;
		if(RPs.size()>0){
			rppos=new int[RPs.size()];
			for(int i=0;i<RPs.size();i++){
				rppos[i]=(Integer) RPs.get(i);
			}
		}
		else 
			rppos=new int[]{-1};
		return rppos;
	}
	/** 
	 * get R-ratio around R peaks at the first time
	 * 获取R点附近的R斜率
	 */
	public double[] getRratio(){
		double[] rpratio;
		if(RPs.size()>0){
			rpratio=new double[RRATIOS.size()];
			for(int i=0;i<RRATIOS.size();i++){
				rpratio[i]=(Double) RRATIOS.get(i);
			}
		}
		else 
			rpratio=new double[]{-1};
		return rpratio;
	}
	/** 
	 * array-based heart rate detect
	 * 基于数组的心率算法
	 */
	public int heartpeakdetect(double[] averrates)
	{
		RPs=new ArrayList();  //R poistion
		RAMPS=new ArrayList();//R-Amplify
		RRATIOS=new ArrayList(); //R-Slope

		ArrayList rps=new ArrayList();// initial R peak of each discrete
		ArrayList ration=new ArrayList();// initial discrete R-slope
		
		//去趋势数据
		double[] averrates2=DetrendTool.LinearTrendFilter(averrates);
		//adaptive sensitive threshold calculation for initial peak detect
		//根据数据自适应的计算初次峰值检测的敏感门限
		double Th=2.5*Math.sqrt(StatTool.Variance(averrates2));
		if(Th>4000){
			Th=4000;
		}    
		PeakDetect peakdet=new PeakDetect();

		peakdet.detect(averrates2,Th); //initial detect //初步峰值检测
		ArrayList maxpos=peakdet.getmaxvalues();
		ArrayList minpos=peakdet.getminvalues();
		// Alternating swings max[0]-min[0], max[1]-min[0], max[1]-min[1], and so on. Three maxima
		// and two minima give four differences. Extrema that cannot be paired are ignored.
		int pairs=Math.min(2*maxpos.size()-1,2*minpos.size());
		if(pairs<=0) return 0;
		double[] diffs=new double[pairs]; //peak complete  /峰值检测
		int posmax=0;
		int posmin=0;
		boolean flag=true;
		// flag alternates, so diffs takes max[k]-min[k] and then max[k+1]-min[k]; posmax advances
		// after even entries and posmin after odd ones.
		for(int i=0;i<pairs;i++){
			if(flag){
				diffs[i]=(Double)maxpos.get(posmax)-(Double)minpos.get(posmin);
				flag=false;
				posmax++;
			}else{
				diffs[i]=(Double)maxpos.get(posmax)-(Double)minpos.get(posmin);
				flag=true;
				posmin++;
			}
		}
		//secondary default peak detect
		//二级峰值默认检测（绝对门限）
		peakdet.detect(averrates2,StatTool.median(diffs)*0.5);
		peakdet.getmaxvalues();
		peakdet.getminvalues();
		// From here maxpos and minpos hold Integer sample positions, no longer Double values.
		maxpos=peakdet.getmaxpos(); 
		minpos=peakdet.getminpos(); 

		//calcualte R-amplify & R-interval & R-slope
		//计算R幅度，RR间距，R斜率
		for(int i=0;i<maxpos.size();i++){
			// Interior peak with at least 15 samples on each side: each slope window spans 15
			// samples but stops one sample short of a neighbouring peak, e.g. a peak at 100 with
			// the previous one at 90 uses 91..100.
			if((Integer)maxpos.get(i)>=15&&(Integer)maxpos.get(i)<=averrates2.length-15-1){ //interval of R point
				double leftslope = 0.0;
				if(i==0) 
					leftslope=slope(averrates2,(Integer)maxpos.get(i)-15,(Integer)maxpos.get(i));
				else {
					if((Integer)maxpos.get(i)-15>(Integer)maxpos.get(i-1)) leftslope=slope(averrates2,(Integer)maxpos.get(i)-15,(Integer)maxpos.get(i));
					else leftslope=slope(averrates2,(Integer)maxpos.get(i-1)+1,(Integer)maxpos.get(i));	
				}

				double rightslope = 0.0;
				if(i==maxpos.size()-1) 
					rightslope=slope(averrates2,(Integer)maxpos.get(i),(Integer)maxpos.get(i)+15);
				else{
					if((Integer)maxpos.get(i)+15<(Integer)maxpos.get(i+1)) rightslope=slope(averrates2,(Integer)maxpos.get(i),(Integer)maxpos.get(i)+15);
					else rightslope=slope(averrates2,(Integer)maxpos.get(i),(Integer)maxpos.get(i+1)-1);

				}
				// The gentler of the two slopes is kept, so a peak counts as steep only when both
				// flanks are steep.
				if(Math.abs(leftslope)>Math.abs(rightslope)) 
					ration.add(Math.abs(rightslope));
				else 
					ration.add(Math.abs(leftslope));
			}
			else if((Integer)maxpos.get(i)>=15){ // right boundary of R point
				double rightslope=slope(averrates2,(Integer)maxpos.get(i)-15,(Integer)maxpos.get(i));
				ration.add(Math.abs(rightslope));
			}else{ // left boundary of R point
				double leftslope=slope(averrates2,(Integer)maxpos.get(i),(Integer)maxpos.get(i)+15);
				ration.add(Math.abs(leftslope));
			}
		}

		//R interval
		//计算RR间距
		for(int i=0;i<maxpos.size();i++){
			// Amplitude is the peak sample minus the median from the previous peak to this one;
			// the first peak's window is the peak alone. ration and rps end up with one entry per
			// maxpos entry, which the loops below rely on.
			if(i==0){
				rps.add(averrates2[(Integer)maxpos.get(i)]
						-windowmedian(averrates2,(Integer)maxpos.get(i),(Integer)maxpos.get(i)));//left boundary 头部边界
			}else{
				if(i==maxpos.size()-1){
					if(minpos.size()==maxpos.size()) 
						rps.add(averrates2[(Integer)maxpos.get(i)]
								-windowmedian(averrates2,(Integer)maxpos.get(i-1),(Integer)maxpos.get(i)));//right boundary 尾部边界
					else rps.add(averrates2[(Integer)maxpos.get(i)]
							-windowmedian(averrates2,(Integer)maxpos.get(i-1),(Integer)maxpos.get(i))); 
				}else rps.add(averrates2[(Integer)maxpos.get(i)]
						-windowmedian(averrates2,(Integer)maxpos.get(i-1),(Integer)maxpos.get(i)));//middle area 中部边界
			}
		}

		// split the slopes into peak and root groups
		ArrayList peakthreh=new ArrayList();
		ArrayList rootthreh=new ArrayList();
		for(int i=0;i<maxpos.size();i++)
		{
			// ration*15 approximates the rise over a 15-sample flank and is compared with the
			// amplitude: above 80% goes to the peak group, below 50% to the root group, in between
			// to neither. Slope 10 with amplitude 100 gives 150 > 80, so peak group.
			if((Double)ration.get(i)*15>0.8*(Double)rps.get(i)) peakthreh.add(ration.get(i));
			if((Double)ration.get(i)*15<0.5*(Double)rps.get(i)) rootthreh.add(ration.get(i));
		}

		// With no shallow root peaks every detected peak is accepted.
		if (rootthreh.size()==0) //quite low  background noise
		{		for(int i=0;i<maxpos.size();i++){
			RPs.add(maxpos.get(i));
			RAMPS.add(rps.get(i));
			RRATIOS.add(ration.get(i));}
		}else{
			// If root peaks exist but no steep ones, nothing is accepted and 0 is returned.
			if (peakthreh.size()!=0) // normal
			{
				double[] peakarray=new double[peakthreh.size()];
				for (int i = 0; i < peakthreh.size(); i++) peakarray[i]=(Double) peakthreh.get(i);
				double meanpeak=StatTool.ArithmeticMean(peakarray);
				double stdpeak=Math.sqrt(StatTool.Variance(peakarray));
				double[] rootarray=new double[rootthreh.size()];
				for(int i=0;i<rootthreh.size();i++) rootarray[i]=(Double) rootthreh.get(i);
				double meanroot=StatTool.ArithmeticMean(rootarray);
				double stdroot=Math.sqrt(StatTool.Variance(rootarray));
				// Cut between the two group means, each weighted by the other group's spread, with
				// the root spread scaled by 1.1. Peak mean 10 and sd 2, root mean 2 and sd 1 give
				// (11+4)/3.1 ≈ 4.84, and only peaks with a slope above it are kept.
				double threshe=(meanpeak*1.1*stdroot+meanroot*stdpeak)/(stdroot*1.1+stdpeak);
				for(int i=0;i<maxpos.size();i++) 
					if ((Double)ration.get(i)>threshe)//strong noise
					{
						RPs.add(maxpos.get(i));
						RAMPS.add(rps.get(i));
						RRATIOS.add(ration.get(i));
					}
			}


		}
		return RPs.size();
	}

}
