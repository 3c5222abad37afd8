package com.obrozo.thinkgear;

public class GeneralMathTool {

	/**
	* Returns the convolution of two vectors
	* <p>
	 * @param signal signal vector
	 * @param kernel vector that is convolved with the first parameter
	 */
	public static double[] convolve (double[] signal, double[] kernel)
	{
 		// Full convolution has signal+kernel-1 points, e.g. lengths 3 and 2 give 4.
 		double[] result = new double[signal.length+kernel.length-1];
		int start;
		int end;
		for (int n = 0; n < signal.length+kernel.length-1; n++)
		{
			result[n] = 0;
			// start and end clamp m so that both signal[m] and kernel[n-m] stay in range.
			if (n >= kernel.length - 1){
				start = n - (kernel.length - 1);
			}
			else{
				start = 0;
			}
			if (n < signal.length - 1){
				end = n;
			}
			else{
				end = signal.length -1;
			}
			for (int m = start; m <= end; m++)
			{
				result[n] += (signal[m] * kernel[n - m]);
			}
		}
		return result;
	}
	
	/**
	 * Multiply two arrays and return sum of points product
	 * @param arr1 first array
	 * @param arr2 second array
	 * @return sum of points product
	 */
	public static double dotMultiply(double[] arr1, double[] arr2){
	
		// A length mismatch is only printed; the loop then runs over arr1, so a shorter arr2
		// throws an index exception and a longer one has its tail ignored.
		try {
		if(arr1.length != arr2.length)
			throw new Exception("the length of the two arries must be the same");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		double sum=0;
		for(int i=0;i<arr1.length;i++){
			sum+=arr1[i]*arr2[i]; 
		}
		return sum;
	}
	
	/**
	 * Create evenly spaced values between first and second elements
	 *@param firstValue first value of the array
	 *@param secondValue second value of the array
	 * @param n length of the array
	 * @return values between firstValue and secondValue
	 */
	public static double [] linspace (double firstValue, double secondValue, int n){
		double values[]=new double[n];
    	// Dividing by n-1 makes the last value equal secondValue, e.g. 0, 1, 5 gives 0, 0.25, 0.5,
    	// 0.75, 1; with n of 1 the single value is NaN.
    	double step = (secondValue - firstValue)/(n - 1);
    	for( int i = 0; i < n; i++ ){
    		values[i] = firstValue + i*step;
    	}
		    
		return values;
	}
	
	/**
	 * Create evenly spaced values between first and second elements
	 * @param firstValue first value of the array
	 *@param secondValue second value of the array
	 *@param n length of the array
	 * @return values between firstValue and secondValue as integers
	 */
	public static int [] linspace (int firstValue, int secondValue, int n){
		
		double valuesd[]= linspace((double) firstValue, (double) secondValue, n);
		int values[]= new int[valuesd.length];
    	for( int i = 0; i < n; i++){
    		// Halves round up, e.g. 0, 3, 3 gives 0, 1.5, 3 and so 0, 2, 3.
    		values[i] = (int) Math.round(valuesd[i]);
    	}
		    
		return values;
	}
	
	/**
	 * Creates new array with the natural logarithm of the old array elements
	 * @param arr old array
	 * @return new array with the natural logarithm of the old array elements
	 */
	public static double [] log(double arr[]){
		double logArr[] = new double[arr.length];
		for(int i=0;i<arr.length;i++){
			logArr[i]=Math.log(arr[i]);
		}		
		return logArr;
	}
	
	/**
	 * Multiply two arrays and sets result array 
	 * @param arr1 first array
	 * @param arr2 second array
	 * @param result new array that stores results
	 * @return 1 if the arrays were multiplied, 0 if their lengths differ
	 */
	public static int multiply(double [] arr1, double [] arr2, double [] result){
		boolean success=false;
	
		// On any length mismatch result is left unchanged and 0 is returned.
		if(arr1.length == arr2.length){
			if(result.length == arr1.length){	    	
				for(int i=0; i<arr1.length; i++){
					result[i] = arr1[i] * arr2[i];
				}    	      
				success=true;
			}
		}
		return success?1:0;
	}
	
	/**
	 * For each position of the sorted vector, finds the index of the matching value in the input array
	 * @param inArray input array
	 * @param sortVector sorted values of the input array
	 * @return indices into the input array in the order of the sorted vector
	 */
	public static int[] sortIndices (double [] inArray,double [] sortVector){
		
		int[] sortIndices= new int[inArray.length];
		boolean[] used = new boolean[inArray.length];
		// Each value takes the first equal slot in sortVector not yet taken, so duplicates fill
		// successive slots, e.g. {3,1,3} against {1,3,3} gives {1,0,2}.
		for(int k=0;k<inArray.length;k++){
			for(int m=0;m<inArray.length;m++){
				if(!used[m] && inArray[k]==sortVector[m]){
					used[m]=true;
					sortIndices[m]=k;
					break;
				}			
			}		
		}	
		return  sortIndices;
	}
	
	/**
	 * Creates new array with the square of the old array elements
	 * @param arr old array
	 * @return new array with the square of the old array elements
	 */
	public static double [] square(double [] arr){
	    
		double[] prodat=new double[arr.length];
		for(int i=0; i<arr.length; i++){
			prodat[i]= Math.pow(arr[i],2);
		}
		return  prodat;
	}
	
	/**
	 * Sums all the elements on an array and returns it
	 * @param arr input array
	 * @return sum of all the elements of array
	 */
	public static double sum(double [] arr){
	    
		double sum=0;
		for(int i=0; i<arr.length; i++){
			sum+= arr[i];
		}
		return sum;
	}
	
	/**
	 * Sums all the elements on an array and returns it
	 * @param arr input array
	 * @return sum of all the elements of array
	 */
	public static int sum(int [] arr){
		    
		int sum=0;
		for(int i=0; i<arr.length; i++){
			// The int sum wraps silently on overflow.
			sum+= arr[i];
		}
		return sum;
	}

}
