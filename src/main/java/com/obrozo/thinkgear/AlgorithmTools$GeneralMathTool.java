/*
 * Static element-wise and reduction helpers on arrays: sums, squares, logs, dot products, evenly
 * spaced grids and index matching, with no state held.
 */
package com.obrozo.thinkgear;

public class AlgorithmTools$GeneralMathTool {

	// General Math Function
	public static double Dotmultiply(double[] sig1, double[] sig2) {
		// A length mismatch is only printed as a stack trace, and the loop still runs over sig1's
		// length.
		try {
			if (sig1.length != sig2.length) {
				throw new Exception(
						"the length of the two arries must be the same");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		double rs = 0;
		for (int i = 0; i < sig1.length; i++) {
			rs = rs + sig1[i] * sig2[i];
		}

		return rs;
	}

	public static double[] linspace(double start_index, double end_index, int n) {
		// Both endpoints are included: linspace(0,1,5) gives 0, 0.25, 0.5, 0.75, 1. With n=1 the
		// step divides by zero and the single element is NaN.
		double step_index = (end_index - start_index) / (n - 1);
		double[] array_index = new double[n];

		for (int i = 0; i < n; i++) {
			array_index[i] = step_index * i + start_index;
		}

		return array_index;
	}

	public static int[] linspace(int start_index, int end_index, int n) {
		double[] array_index = linspace((double) start_index,
				(double) end_index, n);

		int[] newarray = new int[array_index.length];

		for (int i = 0; i < n; i++) {
			// Each point is rounded: linspace(0,10,4) gives 0, 3.33, 6.67, 10 and so 0, 3, 7, 10.
			newarray[i] = (int) Math.round(array_index[i]);
		}

		return newarray;
	}

	public static double[] log(double[] db) {
		double[] ds = new double[db.length];
		for (int i = 0; i < db.length; i++) {
			ds[i] = Math.log(db[i]);
		}
		return ds;
	}

	// element by element multiply
	public static int multiply(double[] f1, double[] f2, double[] f3) {
		// Returns 1 after filling f3, or 0 with f3 unchanged when any length differs.
		int flag = 0;
		if (f1.length == f2.length && f3.length == f1.length) {
			for (int i = 0; i < f1.length; i++) {
				f3[i] = f1[i] * f2[i];
			}
			flag = 1;
		}

		return flag;
	}

	/**
	 * Runs in O(n²). A slot of index that no value of ff matches keeps 0.
	 */
	public static int[] sortIndices(double[] ff, double[] index) {
		int[] indices = new int[ff.length];
		boolean[] used = new boolean[ff.length];

		for (int i = 0; i < ff.length; i++) {
			for (int j = 0; j < ff.length; j++) {
				// index holds ff's values reordered, and indices[j] becomes the position in ff of
				// index[j]. Example: ff {3,1,2} with index {1,2,3} gives {1,2,0}. Repeated values
				// fill successive free slots.
				if (!used[j] && ff[i] == index[j]) {
					used[j] = true;
					indices[j] = i;
					break;
				}
			}
		}

		return indices;
	}

	public static double[] square(double[] db) {
		double[] ds = new double[db.length];
		for (int i = 0; i < db.length; i++) {
			ds[i] = Math.pow(db[i], 2);
		}
		return ds;
	}

	public static double sum(double[] db) {
		double sum = 0;
		for (int i = 0; i < db.length; i++) {
			sum = sum + db[i];
		}

		return sum;
	}

	public static int sum(int[] db) {
		// The int total wraps on overflow.
		int sum = 0;
		for (int i = 0; i < db.length; i++) {
			sum = sum + db[i];
		}

		return sum;
	}
}
