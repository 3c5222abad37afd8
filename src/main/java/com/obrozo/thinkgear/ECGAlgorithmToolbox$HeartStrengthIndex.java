package com.obrozo.thinkgear;

import java.util.ArrayList;

public class ECGAlgorithmToolbox$HeartStrengthIndex
{
	private ECGAlgorithmToolbox$OffLineHeartDetect detector;
	private ArrayList samples;
	private CircularBuffer window;
	private int lastResult = 0;
	private int counter;
	private int minSamples = 10240; // minimum data length
	private int windowSize = 512; // windows for checking quality
	private int flag = 0;

	public ECGAlgorithmToolbox$HeartStrengthIndex(ECGAlgorithmToolbox toolbox)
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
			// Collection depends on the previous check, because this call's check, if due, runs
			// below.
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

			// counter reaches 512 after 512 increments, so the check runs on the following call
			// and resets it.
			if (counter > windowSize - 1)
			{
				counter = 0;
				double list_001[] = AlgorithmTools$DetrendTool.LinearTrendFilter(window.getunfold());
				ArrayList listValue = new ArrayList();
				for (k = 0; k < list_001.length; k++)
				{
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
			// One peak is enough here; the amplitude mean needs no rate span.
			if (flag_1 > 0)
			{
				detector.getRpeak();
				lastResult = strength_calc(detector.getRamp());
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
	 * Maps the mean amplitude linearly, 2500 to 6500, onto thirds and rounds up. For example, a
	 * mean of 4500 gives 0.5 and ceil(1.5) = 2. A mean at or below 2500 scores 1, and a mean at or
	 * above 6500 scores 3.
	 */
	public int strength_calc(double[] ramp)
	{
		double list_001_harf = (AlgorithmTools$StatTool.ArithmeticMean(ramp) - 2500.0) / 4000.0;
		if ((list_001_harf <= 0))
		{
			return 1;
		} else if (list_001_harf >= 1)
		{
			return 3;
		} else
		{
			return (int)Math.ceil(list_001_harf * 3.0);
		}
	}
}
