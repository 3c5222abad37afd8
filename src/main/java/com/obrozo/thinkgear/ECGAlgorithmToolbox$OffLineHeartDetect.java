package com.obrozo.thinkgear;

import java.util.ArrayList;

public class ECGAlgorithmToolbox$OffLineHeartDetect
{

	private ArrayList ramps;
	private ArrayList rPeaks;
	private ArrayList rRatios;

	public ECGAlgorithmToolbox$OffLineHeartDetect(ECGAlgorithmToolbox toolbox)
	{
		this.rPeaks = new ArrayList();
		this.ramps = new ArrayList();
		this.rRatios = new ArrayList();
	}

	/**
	 * Least-squares slope of signal[start..end], both ends included, against sample index,
	 * computed from centred values. For example, 0, 2, 4 centre to -2, 0, 2 against -1, 0, 1,
	 * giving 4 / 2 = 2 per sample.
	 */
	private static double slope(double[] signal, int start, int end)
	{
		int k;
		double numerator = 0.0;
		double denominator = 0.0;
		double input[] = new double[end - start + 1];
		for (k = 0; k < end - start + 1; k++)
		{
			input[k] = (double) signal[k + start];
		}

		double output[] = AlgorithmTools$DetrendTool.zeroMean(input);

		double input_len[] = new double[output.length];
		for (k = 0; k < output.length; k++)
		{
			input_len[k] = (double) k;
		}
		double len_center[] = AlgorithmTools$DetrendTool.zeroMean(input_len);
		for (k = 0; k < output.length; k++)
		{
			numerator += len_center[k] * output[k];
			denominator += len_center[k] * len_center[k];
		}
		double value = numerator / denominator;
		return value;
	}

	/**
	 * Median of signal[start..end], both ends included; when start equals end it is that one
	 * sample.
	 */
	private static double windowMedian(double[] signal, int start, int end)
	{
		int k;
		double input[] = new double[-start + end + 1];
		for (k = 0; k < end - start + 1; k++)
		{
			input[k] = (double) signal[k + start];
		}
		double value = AlgorithmTools$StatTool.median(input);
		return value;
	}

	/**
	 * The sentinel depends on rPeaks, not on ramps; after heartpeakdetect both lists have the same
	 * length.
	 */
	public double[] getRamp()
	{

		int k;
		double[] rampsBuffer;

		if (rPeaks.size() > 0)
		{
			rampsBuffer = new double[this.ramps.size()];
			for (k = 0; k < this.ramps.size(); k++)
			{
				rampsBuffer[k] = ((Double) this.ramps.get(k)).doubleValue();
			}
		} else
		{
			rampsBuffer = new double[1];
			rampsBuffer[0] = -1.0;
		}

		return rampsBuffer;
	}

	public int[] getRpeak()
	{
		int k;
		int[] rPeaksBuffer;
		if (rPeaks.size() > 0)
		{
			rPeaksBuffer = new int[rPeaks.size()];
			for (k = 0; k < rPeaks.size(); k++)
			{
				rPeaksBuffer[k] = (Integer) rPeaks.get(k);
			}
		} else
		{
			rPeaksBuffer = new int[1];
			rPeaksBuffer[0] = -1;
		}

		return rPeaksBuffer;
	}

	public double[] getRratio()
	{
		int k;
		double[] rRatioBuffer;
		if (rPeaks.size() > 0)
		{
			rRatioBuffer = new double[rRatios.size()];
			for (k = 0; k < rRatios.size(); k++)
			{
				rRatioBuffer[k] = ((Double) this.rRatios.get(k)).doubleValue();
			}
		} else
		{
			rRatioBuffer = new double[1];
			rRatioBuffer[0] = -1.0;
		}

		return rRatioBuffer;
	}

	public int heartpeakdetect(double[] signal)
	{
		this.rPeaks = new ArrayList<Integer>();
		this.ramps = new ArrayList<Double>();
		this.rRatios = new ArrayList<Double>();
		ArrayList ramps_buffer = new ArrayList();
		ArrayList ramps_ratio = new ArrayList();

		int k = 0;
		int j = 0;
		int t = 0;
		int flag = 1;

		int rangeValue = 15; // r-peak scanning windows

		double[] detrended_input = AlgorithmTools$DetrendTool.LinearTrendFilter(signal);

		double min_slope = 0.0;

		// First-pass threshold is 2.5 standard deviations, capped; for example, a deviation of
		// 2000 gives 5000, which is clipped to 4000.
		double sigbufs = 2.5 * Math.sqrt(AlgorithmTools$StatTool.Variance(detrended_input));
		if (sigbufs > 4000)
		{
			sigbufs = 4000.0;
		}
		PeakDetect align = new PeakDetect();
		align.detect(detrended_input, sigbufs);
		ArrayList max_buffer = align.getmaxvalues();
		ArrayList min_buffer = align.getminvalues();
		ArrayList max_pos;
		ArrayList min_pos;
		// Example: 3 maxima and 2 minima give min(5, 4) = 4 differences.
		int pairCount = Math.min(2 * max_buffer.size() - 1, 2 * min_buffer.size());
		if (pairCount <= 0)
		{
			return 0;
		}
		double[] diff_buffer = new double[pairCount];
		// Extrema are paired as alternating: max0-min0, max1-min0, max1-min1, and so on. With
		// either list empty no peaks are found; extra extrema that cannot be paired are ignored.
		for (k = 0, j = 0, t = 0, flag = 1; t < pairCount; t++)
		{
			diff_buffer[t] = (Double) max_buffer.get(j) - (Double) min_buffer.get(k);
			if (flag == 1)
			{
				j++;
				flag = 0;
			} else
			{
				k++;
				flag = 1;
			}
		}
		// The second pass uses half the median max-to-min swing, so its threshold follows the beat
		// size found in the first pass.
		sigbufs = 0.5 * AlgorithmTools$StatTool.median(diff_buffer);
		align.detect(detrended_input, sigbufs);
		max_buffer = align.getmaxvalues();
		min_buffer = align.getminvalues();
		max_pos = align.getmaxpos();
		min_pos = align.getminpos();

		ArrayList cptmpList = new ArrayList();
		ArrayList cptmpList_th = new ArrayList();
		// For each maximum, slopes are fitted over up to 15 samples before and after it. A window
		// stops short of a neighbouring maximum, and the smaller of the two magnitudes is kept. A
		// maximum too near either end gets only the side that fits. Every maximum adds exactly one
		// entry, so index k lines up with max_pos.
		for (k = 0; k < max_pos.size(); k++)
		{
			if ((((Integer) max_pos.get(k) >= rangeValue)) && (((Integer) max_pos.get(k)).intValue() <= detrended_input.length
					- rangeValue - 1))
			{
				if (k == 0)
				{
					min_slope = slope(detrended_input, (Integer) max_pos.get(k) - rangeValue, (Integer) max_pos.get(k));
				} else if ((Integer) max_pos.get(k) - rangeValue > (Integer) max_pos.get(k - 1))
				{
					min_slope = slope(detrended_input, (Integer) max_pos.get(k) - rangeValue, (Integer) max_pos.get(k));
				} else
				{
					min_slope = slope(detrended_input, (Integer) max_pos.get(k - 1) + 1, (Integer) max_pos.get(k));
				}
				double max_slope = 0;
				if (k == max_pos.size() - 1)
				{
					max_slope = slope(detrended_input, (Integer) max_pos.get(k), (Integer) max_pos.get(k) + rangeValue);
				} else if ((Integer) max_pos.get(k) + rangeValue < (Integer) max_pos.get(k + 1))
				{
					max_slope = slope(detrended_input, (Integer) max_pos.get(k), (Integer) max_pos.get(k) + rangeValue);
				} else
				{
					max_slope = slope(detrended_input, (Integer) max_pos.get(k), (Integer) max_pos.get(k + 1) - 1);
				}
				if (Math.abs(min_slope) > Math.abs(max_slope))
				{
					cptmpList.add(Math.abs(max_slope));
				} else
				{
					cptmpList.add(Math.abs(min_slope));
				}
			} else if (((Integer) max_pos.get(k) >= rangeValue))
			{
				cptmpList.add(Math.abs(slope(detrended_input, (Integer) max_pos.get(k) - rangeValue, (Integer) max_pos.get(k))));
			} else
			{
				cptmpList.add(Math.abs(slope(detrended_input, (Integer) max_pos.get(k), (Integer) max_pos.get(k) + rangeValue)));
			}
		}
		// Each amplitude is the peak value minus the median from the previous maximum to this one,
		// both included. The first maximum's window is only itself, so its amplitude is 0.
		for (k = 0; k < max_pos.size(); k++)
		{

			if (k == 0)
			{
				ramps_buffer.add(detrended_input[(Integer) max_pos.get(k)] - windowMedian(detrended_input, (Integer) max_pos.get(k), (Integer) max_pos
						.get(k)));
			} else if (k == max_pos.size() - 1)
			{
				if (min_pos.size() == max_pos.size())
				{
					ramps_buffer.add(detrended_input[(Integer) max_pos.get(k)] - windowMedian(detrended_input, (Integer) max_pos.get(k - 1),
							(Integer) max_pos.get(k)));
				} else
				{
					ramps_buffer.add(detrended_input[(Integer) max_pos.get(k)] - windowMedian(detrended_input, (Integer) max_pos.get(k - 1),
							(Integer) max_pos.get(k)));
				}
			} else
			{
				ramps_buffer.add(detrended_input[(Integer) max_pos.get(k)] - windowMedian(detrended_input, (Integer) max_pos.get(k - 1),
						(Integer) max_pos.get(k)));
			}
		}

		// slope times 15 is the rise over a full 15-sample window at that slope. Above 0.8 of the
		// amplitude marks a steep maximum and below 0.5 a shallow one; a maximum in between joins
		// neither list.
		for (k = 0; k < max_pos.size(); k++)
		{
			if ((Double) cptmpList.get(k) * rangeValue > 0.8 * (Double) ramps_buffer.get(k))
			{
				cptmpList_th.add(cptmpList.get(k));
			}
			if ((Double) cptmpList.get(k) * rangeValue < 0.5 * (Double) ramps_buffer.get(k))
			{
				ramps_ratio.add(cptmpList.get(k));
			}
		}

		// With no shallow maxima, every maximum is accepted. With shallow maxima but no steep
		// ones, none is accepted and the count is 0.
		if (ramps_ratio.size() == 0)
		{
			for (k = 0; k < max_pos.size(); k++)
			{
				this.rPeaks.add(max_pos.get(k));
				this.ramps.add(ramps_buffer.get(k));
				this.rRatios.add(cptmpList.get(k));
			}
		} else if (!(cptmpList_th.size() == 0))
		{

			double[] cptmplist_th_input = new double[cptmpList_th.size()];
			for (k = 0; k < cptmpList_th.size(); k++)
			{
				cptmplist_th_input[k] = (Double) cptmpList_th.get(k);
			}
			double tmp_th_mean = AlgorithmTools$StatTool.ArithmeticMean(cptmplist_th_input);
			double tmp_th_var = Math.sqrt(AlgorithmTools$StatTool.Variance(cptmplist_th_input));

			double[] tmplistratio = new double[ramps_ratio.size()];
			for (k = 0; k < ramps_ratio.size(); k++)
			{
				tmplistratio[k] = (Double) ramps_ratio.get(k);
			}
			double tmplistratio_mean = AlgorithmTools$StatTool.ArithmeticMean(tmplistratio);
			double tmplistrat_var = Math.sqrt(AlgorithmTools$StatTool.Variance(tmplistratio));
			// The cut-off lies between the steep and shallow mean slopes, each mean weighted by
			// the other group's spread, so it sits nearer the tighter group. For example, steep
			// mean 10 and sd 2 with shallow mean 2 and sd 1 give (11 + 4) / 3.1 = 4.84.
			double slope_rth = (1.1 * tmp_th_mean * tmplistrat_var + tmplistratio_mean * tmp_th_var) / (tmp_th_var + 1.1
					* tmplistrat_var);
			for (k = 0; k < max_pos.size(); k++)
			{
				if ((Double) cptmpList.get(k) > slope_rth)
				{
					this.rPeaks.add(max_pos.get(k));
					this.ramps.add(ramps_buffer.get(k));
					this.rRatios.add(cptmpList.get(k));
				}
			}
		}

		return this.rPeaks.size();
	}

}
