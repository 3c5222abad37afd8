/*
 * Java entry points for a native ECG and identification library. The static block loads TGECG when
 * the class is initialized, and every method is a static native call whose behaviour, and any
 * state it keeps, live in that library.
 */
package com.obrozo.thinkgear;

import android.app.Activity;

public class NativeECG extends Activity{

	// loading up the native library
	static {
		// The name is mapped to the platform library file, libTGECG.so on Android. If the file
		// cannot be found, initialization fails with UnsatisfiedLinkError and later uses of the
		// class fail too.
		System.loadLibrary("TGECG");
	}

	public static native void tgECGInit(int fs);

	public static native void tgECGAddSample(int sample);

	public static native int tgECGIsRPeak();
	public static native int tgECGGetRRint();
	// Get the most recent smoothed raw value
	public static native int tgECGGetSmoothedRaw();

	// Real-time computations based on ECG r-peaks
	public static native void tgECGResetStress();
	public static native int tgECGGetTotalRriCount();
	public static native int tgECGComputeStressNow();
	public static native int tgECGComputeMoodNow();
	public static native int  tgECGComputeHRV(int n);
	public static native int tgECGComputeHRVNow();

	// Retrieval functions for after ECGAddSample.
	public static native int tgECGGetHeartRate();
	public static native int tgECGGetHRV();
	public static native int tgECGGetRespiration();
	public static native int tgECGGetRelaxation();
	
	/**
	 * psd_num is handed to native code as a Java double array.
	 */
	public static native void tgECGSetStressParam(int totoalSecs, int preCuelength, int evokePeriodLength, int MSRstep, double[] psd_num);
	public static native double[] tgECGStressExportData();

	//identification header
			//For Training Use
	public static native int tgEBTrainingInit(int tgeb_nummode, String userName);
	public static native void tgEBSetThreshold(int ib_premasec);

			//For Identifying Use
	public static native int tgEBIdentificationInit(int tgeb_nummode, int filespec);
	public static native int tgEBGetUniqueNameCount();
	/**
	 * The user name is passed as raw bytes here, while tgEBTrainingInit takes a String.
	 */
	public static native int tgEBSetUserName(byte[] userName);
	public static native String tgEBGetIdentifiedUniqueName(int iblist);
	public static native int tgEBGetConfidenceScore();

	public static native int tgEBGetProcessedSampleCount();
	public static native void tgEBFree();

			//Common functions
	public static native int tgEBAddSample(int ib_NewData);
	public static native int tgEBIdentify();

	/**
	 * Bytes cross one at a time in each direction, in through tgEBImportOneByte and out through
	 * tgEBExportOneByte.
	 */
	public static native int tgEBImportOneByte(byte ib_ByteOfChar);
	public static native byte tgEBExportOneByte();
}
