package com.obrozo.thinkgear;

import java.util.ArrayList;

public class ECGAlgorithmToolbox$HeartLinkIndex
{
	private ECGAlgorithmToolbox$OffLineHeartDetect detector;
	private ArrayList samples;
	private CircularBuffer window;
	private int lastResult = 0;
	private int counter;
	private int minSamples = 10240; // minimum data length
	private int windowSize = 512; // windows for checking quality
	private int flag = 0;

	public ECGAlgorithmToolbox$HeartLinkIndex(ECGAlgorithmToolbox toolbox)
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
			// A check call adds no sample, so a passing run gains 511 samples for every 512
			// accepted calls.
			if (counter < windowSize - 1)
			{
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
				counter = counter + 1;
			} else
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
			}
		} else
		{
			// flag is kept here, unlike the reset of counter. When quality 200 returns after a
			// passing check, collection resumes on the next call without waiting for a new check.
			samples.clear();
			counter = 0;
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
			if (flag_1 > 0)
			{
				int[] rpeak_list = detector.getRpeak();
				// flag_1 > 1 is tested first, so the divisor always spans at least two peaks. A
				// single peak, or an average rate of 110 or less, scores 3.
				if (flag_1 > 1 && 30720 * flag_1 / (rpeak_list[flag_1 - 1] - rpeak_list[0]) > 110)
				{
					lastResult = hubu_calc(detector.getRamp());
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
	 * Takes the coefficient of variation cv = sd/mean of the amplitudes and maps it through 3*(1 -
	 * 1/(1 + 1000*cv^5)), rounded up. For example, cv 0 gives 0, cv 0.1 gives ceil(0.0297) = 1 and
	 * cv 0.3 gives ceil(2.125) = 3.
	 */
	public int hubu_calc(double[] ramp)
	{
		double hubu_harf = Math.sqrt(AlgorithmTools$StatTool.Variance(ramp)) / AlgorithmTools$StatTool.ArithmeticMean(ramp);
		return (int)Math.ceil(3.0 * (1.0 - 1.0 / (1.0 + 1000.0 * Math.pow(hubu_harf, 5))));
	}
}
