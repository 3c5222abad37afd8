/*
 * Removes linear trends and offsets from sample arrays, treating sample i as position i+1.
 * LinearTrendFilter fits a least-squares line over all samples using the sum helpers in
 * AlgorithmTools$GeneralMathTool. The trim variants keep only samples strictly inside mean ± th
 * times the variance (from AlgorithmTools$StatTool) and solve the 2×2 normal equations for the
 * slope on those alone. They then take the offset from StatTool.TrimMean. All methods are static
 * and stateless, and all but zerotrimMean return new arrays.
 */
package com.obrozo.thinkgear;

public class AlgorithmTools$DetrendTool {

	// the following are some signal processing library

	// detrend
	// linear filter: least-squares fit of a line over the sample index,
	// subtracted from the signal
	public static double[] LinearTrendFilter(double[] sig) {
		int length = sig.length;
		double[] ds = new double[length];

		double[] ff2 = new double[length];
		double[] xram = new double[length];

		for (int i = 0; i < length; i++) {
			xram[i] = i + 1;
		}

		AlgorithmTools$GeneralMathTool.multiply(xram, sig, ff2);

		// Intercept of the least-squares line. Example: sig {1,3,5} gives Σx=6, Σx²=14, Σy=9,
		// Σxy=22 and denominator 3·14−36=6, so ff=(126−132)/6=−1 and dd=(66−54)/6=2, and every
		// residual is 0. One sample makes both fractions 0/0, giving NaN.
		double ff = (AlgorithmTools$GeneralMathTool.sum(sig)
				* AlgorithmTools$GeneralMathTool.sum(AlgorithmTools$GeneralMathTool.square(xram)) - AlgorithmTools$GeneralMathTool
				.sum(xram) * AlgorithmTools$GeneralMathTool.sum(ff2))
				/ (length * AlgorithmTools$GeneralMathTool.sum(AlgorithmTools$GeneralMathTool.square(xram)) - Math
						.pow(AlgorithmTools$GeneralMathTool.sum(xram), 2));
		double dd = (length * AlgorithmTools$GeneralMathTool.sum(ff2) - AlgorithmTools$GeneralMathTool
				.sum(xram) * AlgorithmTools$GeneralMathTool.sum(sig))
				/ (length * AlgorithmTools$GeneralMathTool.sum(AlgorithmTools$GeneralMathTool.square(xram)) - Math
						.pow(AlgorithmTools$GeneralMathTool.sum(xram), 2));

		for (int i = 0; i < length; i++) {
			ds[i] = sig[i] - ((i + 1) * dd + ff);
		}

		return ds;
	}

	// subtracts a given line (intercept ff, slope dd) from the signal
	public static double[] LinearTrendFilter(double[] sig, double ff, double dd) {
		int length = sig.length;
		double[] ds = new double[length];

		double[] xram = new double[length];

		for (int i = 0; i < length; i++) {
			xram[i] = i + 1;
		}

		// Positions start at 1 as in the fitting overload, so ff and dd from that fit apply
		// unchanged.
		for (int i = 0; i < length; i++) {
			ds[i] = sig[i] - ((i + 1) * dd + ff);
		}

		return ds;
	}

	// Outlier Trim Filter which removes the outlier
	// returns the trimmed mean of the detrended data and the slope
	public static double[] TrimTrendFilter(double[] xdata, double th) {
		// Result is {offset, slope}: para[1] is the slope over inliers, para[0] the trimmed mean
		// of the slope-removed data.
		double[] detdata = new double[xdata.length];
		double[] para = new double[2];

		double mu = AlgorithmTools$StatTool.ArithmeticMean(xdata);
		double var = AlgorithmTools$StatTool.Variance(xdata);

		// find the inliers
		double[][] A = new double[2][xdata.length];

		// An outlier's column stays all zeros, so it adds nothing to any sum below.
		for (int i = 0; i < xdata.length; i++) {
			if (xdata[i] > mu - th * var && xdata[i] < (th * var + mu)) {
				// create matrix
				A[0][i] = i + 1;
				A[1][i] = 1;
			} else {
				A[0][i] = 0;
				A[1][i] = 0;
			}
		}

		double[][] ATA = new double[2][2];
		double[][] ATA_temp = new double[2][2];

		ATA[0][0] = 0;
		ATA[1][0] = 0;
		ATA[0][1] = 0;
		ATA[1][1] = 0;

		// ATA becomes [[Σx², Σx],[Σx, k]] over the k inliers.
		for (int i = 0; i < xdata.length; i++) {
			ATA[0][0] = ATA[0][0] + A[0][i] * A[0][i];
			ATA[1][0] = ATA[1][0] + A[1][i] * A[0][i];
			ATA[1][1] = ATA[1][1] + A[1][i] * A[1][i];
		}

		ATA[0][1] = ATA[1][0];

		// With a=Σx², b=Σx, c=k the inverse is [[c,−b],[−b,a]]/(ac−b²). Fewer than two inliers
		// make ac−b² zero, so these values become infinite or NaN.
		ATA_temp[0][0] = -ATA[1][1] / (-ATA[1][1] * ATA[0][0] + ATA[0][1]
				* ATA[1][0]);
		ATA_temp[0][1] = ATA[0][1] / (-ATA[1][1] * ATA[0][0] + ATA[0][1]
				* ATA[1][0]);
		ATA_temp[1][0] = -ATA[1][0] / (-ATA[1][0] * ATA[0][1] + ATA[0][0]
				* ATA[1][1]);
		ATA_temp[1][1] = ATA[0][0] / (-ATA[1][0] * ATA[0][1] + ATA[0][0]
				* ATA[1][1]);

		double sumAB1 = 0;
		double sumAB2 = 0;
		for (int i = 0; i < xdata.length; i++) {
			sumAB1 = sumAB1 + A[0][i] * xdata[i];
			sumAB2 = sumAB2 + A[1][i] * xdata[i];
		}

		double temp = ATA_temp[0][0] * sumAB1;
		// Slope (c·Σxy − b·Σy)/(ac−b²) over inliers. Example: {2,4,6,8} with th 1 has mu 5 and var
		// 5, so all are inliers; a=30, b=10, c=4, Σxy=60, Σy=20, so slope=(240−200)/20=2.
		para[1] = ATA_temp[0][1] * sumAB2 + temp;

		for (int i = 0; i < xdata.length; i++) {
			detdata[i] = xdata[i] - (i + 1) * para[1];
		}

		// The trimmed mean of the slope-removed data stands in for the intercept, so outliers are
		// kept out of the offset too.
		para[0] = AlgorithmTools$StatTool.TrimMean(detdata, th);

		return para;
	}

	// detrends the data and subtracts its trimmed mean
	public static double[] TrimTrendFilterFour(double[] xdata, double th) {
		double[] detdata = new double[xdata.length];

		double mu = AlgorithmTools$StatTool.ArithmeticMean(xdata);
		double var = AlgorithmTools$StatTool.Variance(xdata);

		double[][] A = new double[2][xdata.length];

		for (int i = 0; i < xdata.length; i++) {
			if (xdata[i] > mu - th * var && xdata[i] < (th * var + mu)) {
				// create matrix
				A[0][i] = i + 1;
				A[1][i] = 1;
			} else {
				A[0][i] = 0;
				A[1][i] = 0;
			}
		}

		double[][] ATA = new double[2][2];
		double[][] ATA_temp = new double[2][2];

		ATA[0][0] = 0;
		ATA[1][0] = 0;
		ATA[0][1] = 0;
		ATA[1][1] = 0;

		for (int i = 0; i < xdata.length; i++) {
			ATA[0][0] = ATA[0][0] + A[0][i] * A[0][i];
			ATA[1][0] = ATA[1][0] + A[1][i] * A[0][i];
			ATA[1][1] = ATA[1][1] + A[1][i] * A[1][i];
		}

		ATA[0][1] = ATA[1][0];

		ATA_temp[0][0] = -ATA[1][1] / (-ATA[1][1] * ATA[0][0] + ATA[0][1]
				* ATA[1][0]);
		ATA_temp[0][1] = ATA[0][1] / (-ATA[1][1] * ATA[0][0] + ATA[0][1]
				* ATA[1][0]);
		ATA_temp[1][0] = -ATA[1][0] / (-ATA[1][0] * ATA[0][1] + ATA[0][0]
				* ATA[1][1]);
		ATA_temp[1][1] = ATA[0][0] / (-ATA[1][0] * ATA[0][1] + ATA[0][0]
				* ATA[1][1]);

		double sumAB1 = 0;
		double sumAB2 = 0;
		for (int i = 0; i < xdata.length; i++) {
			sumAB1 = sumAB1 + A[0][i] * xdata[i];
			sumAB2 = sumAB2 + A[1][i] * xdata[i];
		}

		double temp = ATA_temp[0][0] * sumAB1;
		double para2 = ATA_temp[0][1] * sumAB2 + temp;

		for (int i = 0; i < xdata.length; i++) {
			detdata[i] = xdata[i] - (i + 1) * para2;
		}

		// Unlike TrimTrendFilter, the offset is subtracted and the centred residuals are returned
		// instead of the parameters.
		double mu2 = AlgorithmTools$StatTool.TrimMean(detdata, th);
		for (int i = 0; i < xdata.length; i++) {
			detdata[i] = detdata[i] - mu2;
		}

		return detdata;
	}

	// subtract the mean
	// time complexity is O(N)
	public static double[] zeroMean(double[] xdata) {
		double[] ts = new double[xdata.length];
		double mu = AlgorithmTools$GeneralMathTool.sum(xdata) / xdata.length;
		for (int t = 0; t < xdata.length; t++) {
			ts[t] = xdata[t] - mu;
		}

		return ts;
	}

	/**
	 * Works in place: xdata itself is shifted and returned.
	 */
	public static double[] zerotrimMean(double[] xdata, double th) {
		// remove the outliers to get the bias
		double bias = AlgorithmTools$StatTool.TrimMean(xdata, th);

		for (int i = 0; i < xdata.length; i++) {
			xdata[i] = xdata[i] - bias;
		}

		return xdata;
	}
}
