/*
 * Turns a stream of samples into a score from 1 to 3 by comparing the heart rate early and late in
 * one clean stretch. Each call with quality 200 pushes the value into a 512-slot window, and every
 * 513th such call detrends the window and tests its entropy, variance and energy. Samples are
 * collected only while the latest test passed. Any other quality, or a failed test, discards the
 * collection. Once 10240 samples are held, peaks are detected, the collection is cleared and a
 * score is returned; other calls return -1.
 */
package com.obrozo.thinkgear;

import java.util.ArrayList;

public class ECGAlgorithmToolbox$ElectricityIndex
{
	private ECGAlgorithmToolbox$OffLineHeartDetect detector;
	private ArrayList samples;
	private CircularBuffer window;
	private int lastResult = 0;
	private int counter;
	private int minSamples = 10240; // minimum data length
	private int windowSize = 512; // windows for checking quality
	private int flag = 0;

	public ECGAlgorithmToolbox$ElectricityIndex(ECGAlgorithmToolbox toolbox)
	{
		lastResult = 0;
		detector = new ECGAlgorithmToolbox$OffLineHeartDetect(toolbox);
		samples = new ArrayList();
		window = new CircularBuffer(windowSize);
		counter = 0;
		flag = 0;
	}

	public int addvalue(double value, byte quality)
	{
		int k;

		if (quality == 200)
		{
			/* quality checking */
			window.addvalue((int) value);
			// flag is 100 only after a passing check, so any break empties the collection and the
			// 10240 samples given to the detector come from one unbroken run of passing windows.
			if (flag == 100)
			{
				samples.add(Double.valueOf(window.getindexdata(0)));
			} else
			{
				if (samples.size() > 0)
				{
					samples.clear();
				}
			}

			// counter counts calls since the last check; the check fires once it has reached 512,
			// that is on every 513th accepted call.
			if (counter > windowSize - 1)
			{
				counter = 0;
				double list_001[] = AlgorithmTools$DetrendTool.LinearTrendFilter(window.getunfold());
				ArrayList listValue = new ArrayList();
				for (k = 0; k < list_001.length; k++)
				{
					// Zero values are skipped so that the log of the squared values in the entropy
					// sum stays finite.
					if (Math.abs(list_001[k]) > 0.0)
					{
						listValue.add(list_001[k] * list_001[k]);
					}
				}

				double list_002[] = new double[listValue.toArray().length];
				double list_002_y[] = new double[listValue.size()];

				for (k = 0; k < listValue.size(); k++)
				{
					list_002_y[k] = (Double) listValue.get(k);
				}

				AlgorithmTools$GeneralMathTool.multiply(list_002_y, AlgorithmTools$GeneralMathTool.log(list_002_y), list_002);
				double entro = -1.0 * AlgorithmTools$GeneralMathTool.sum(list_002);
				double var = AlgorithmTools$StatTool.Variance(list_001);

				double list_003[] = new double[list_001.length];
				AlgorithmTools$GeneralMathTool.multiply(list_001, list_001, list_003);
				double energy = AlgorithmTools$GeneralMathTool.sum(list_003);

				if ((entro > -1.0E11) && (var < 1.0E7) && (energy < 1.0E10))
				{
					flag = 100;
				} else
				{
					flag = 0;
				}
			} else
			{
				counter = counter + 1;
			}
		} else
		{
			samples.clear();
			counter = 0;
			flag = 0;
		}

		/* calculate */
		if (samples.size() >= minSamples)
		{
			double list_004_y[] = new double[samples.size()];
			for (k = 0; k < samples.size(); k++)
			{
				list_004_y[k] = (Double) samples.get(k);
			}

			int flag_1 = detector.heartpeakdetect(list_004_y);
			if (flag_1 > 1)
			{
				int[] rpeak_list = detector.getRpeak();
				// Integer arithmetic: for example, 10 peaks with the last 2048 samples after the
				// first give 30720*10/2048 = 150, which is above 110, so index_calc decides; at
				// 110 or below the score is 3.
				if (30720 * flag_1 / (rpeak_list[flag_1 - 1] - rpeak_list[0]) > 110)
				{
					lastResult = index_calc(detector.getRpeak());
				} else
				{
					lastResult = 3;
				}
			} else
			{
				lastResult = -1;
			}
			samples.clear();
			return lastResult;
		}

		return -1;


	}

	/**
	 * Compares 30720*n/span over the first half of the peak positions with the same rate over the
	 * second half, computed in int before widening. For example, peaks
	 * 0,200,400,600,780,940,1100,1260 give 122880/600 = 204 and 122880/480 = 256; 256 is at least
	 * 1.2*204, so the result is 3, while at least 1.1 times would give 2.
	 */
	public int index_calc(int[] list_001)
	{

		int list_001_size = list_001.length;
		int list_001_harfsize = list_001_size / 2;
		// With fewer than four peaks the first half has no span to measure a rate over.
		if (list_001_harfsize < 2)
		{
			return 1;
		}
		double hr_harf = 30720 * list_001_harfsize / (list_001[list_001_harfsize - 1] - list_001[0]);
		double hr_total = 30720 * (list_001_size - list_001_harfsize)
				/ (list_001[list_001_size - 1] - list_001[list_001_harfsize]);
		int out_put = 1;
		if (hr_total >= 1.2 * hr_harf)
		{
			out_put = 3;
		} else if (hr_total >= 1.1 * hr_harf)
		{
			out_put = 2;
		}

		return out_put;
	}
}
