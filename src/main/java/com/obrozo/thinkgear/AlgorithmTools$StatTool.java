package com.obrozo.thinkgear;

import java.util.Arrays;

public class AlgorithmTools$StatTool {

	// the following is the statistics library

	// general statistics lib
	public static double ArithmeticMean(double[] array) {
		// Empty input gives NaN (0/0).
		return AlgorithmTools$GeneralMathTool.sum(array) / array.length;
	}

	// trimMean function. Averages only the elements lying strictly within
	// mean +/- th * variance.

	// para1 the input array
	// para 2, the threshold.
	// time complexity O(N) ~ O(3N)
	public static double TrimMean(double[] xdata, double th) {
		double mu = ArithmeticMean(xdata);
		double var = Variance(xdata);
		int inliner_length = 0;
		double xx = 0;

		for (int i = 0; i < xdata.length; i++) {
			// The threshold scales the variance. Example: {0,0,0,4} has mean 1 and variance 3.
			// With th 1 the window is (-2, 4), so 4 is dropped and the result is 0.
			if (xdata[i] > mu - th * var && xdata[i] < (th * var + mu)) {
				xx = xdata[i] + xx;
				inliner_length++;
			}
		}

		// No inliers, which includes any constant input, gives NaN.
		xx /= inliner_length;
		return xx;
	}

	// variance
	// time complexity O(N) ~ O(2N)
	public static double Variance(double[] control) {
		double[] temp = new double[control.length];
		double mu = ArithmeticMean(control);

		for (int i = 0; i < control.length; i++) {
			temp[i] = Math.pow((control[i] - mu), 2);
		}

		// Population variance: this divides by N.
		return ArithmeticMean(temp);
	}

	public static double entropy(double[] control, int edgeNo, double edgemin,
			double edgemax) {
		int[] temp = histgram(control, edgeNo, edgemin, edgemax);

		double entropy = 0;
		int sum = AlgorithmTools$GeneralMathTool.sum(temp);

		for (int i = 0; i < temp.length; i++) {
			if (temp[i] > 0) {
				entropy += (double) temp[i] / sum
						* log2((double) temp[i] / sum);
			}
		}
		entropy = -entropy;
		return entropy;

	}

	public static int[] histgram(double[] db, int edgeNo, double mindb,
			double maxdb) {

		// linear bins
		int bins[] = new int[edgeNo];
		int temp = 0;

		for (int i = 0; i < db.length; i++) {
			// Bin = floor((x - min) * edgeNo / (max - min)). Example: with min 0, max 10 and 5
			// bins, 3.9 lands in bin 1 and 10 lands in bin 5, clamped to 4. Values below min go to
			// bin 0, and values above max must not occur.
			temp = (int) Math.floor((double) (db[i] - mindb)
					* edgeNo / (maxdb - mindb));

			if (temp < 0)
				temp = 0;

			if (temp == edgeNo)
				temp = edgeNo - 1;

			bins[temp]++;
		}

		return bins;
	}

	public static int[] histgram(double[] db, int edgeNo, double mindb,
			double maxdb, int[] index) {

		// linear bins; index receives the bin of each element
		int bins[] = new int[edgeNo];
		int temp = 0;
		int n = 0;

		for (int i = 0; i < db.length; i++) {
			temp = (int) Math.floor((double) (db[i] - mindb)
					* edgeNo / (maxdb - mindb));

			if (temp < 0)
				temp = 0;

			if (temp == edgeNo)
				temp = edgeNo - 1;

			bins[temp]++;
			// index needs at least db.length entries; it receives each element's bin in input
			// order.
			index[n] = temp;
			n++;
		}

		return bins;
	}

	// other math
	public static double log2(double f) {
		return Math.log(f) / Math.log(2);
	}

	// median function; sorts the input array in place
	public static double median(double[] db) {
		double median = 0;

		// sort the array
		Arrays.sort(db);

		double middleIdx = db.length / 2.0;
		// Even length averages the two middle values, so {4,1,3,2} gives 2.5. Empty input throws.
		if (db.length % 2 == 0) {
			double medianA = db[(int) middleIdx - 1];
			double medianB = db[(int) middleIdx];
			median = (medianA + medianB) / 2;
		} else {
			median = db[(int) Math.floor(middleIdx)];
		}
		return median;
	}

	// correlation
	public static double pearsoncorr(double[] X, double[] Y) {
		// This is (sum XY - n*meanX*meanY) / (n*sqrt(varX*varY)) with population variances. X and
		// Y must be the same length.
		return (AlgorithmTools$GeneralMathTool.Dotmultiply(X, Y) - X.length
				* ArithmeticMean(X) * ArithmeticMean(Y))
				/ Math.pow(Variance(X) * Variance(Y), 0.5) / X.length;
	}
}
