/*
 * Static bridge to a native heart-rate library: each public method forwards its arguments to a
 * matching private native method, adding the static handle mNativeObj as the first argument. The
 * native methods resolve only after the library is loaded, which the manager's static initializer
 * does. As the manager uses them, SetFingerFrameSize and SetParameters come first, FingerBPM is
 * then called with each camera frame, and BPMCalculate and BPMTotal read the intermediate and
 * final results. The class holds no Java state besides the handle.
 */
package com.teltario.heartrate;

public class AsusBPM {
    public static long mNativeObj = 0;  // Handle passed to the native calls.

    public static double[] FaceDetection(byte[] _bi) {
        return nativeFaceDetection(mNativeObj, _bi);
    }

    public static int BPM(byte[] _bi) {
        return nativeBPM(mNativeObj, _bi);
    }

    public static int HRVAnalysis(byte[] _bi) {
        return nativeHRVAnalysis(mNativeObj, _bi);
    }

    /**
     * Returns a status code for each frame; the manager treats 1 and -1 as signals that a result
     * can be read and compares other codes with its ErrorMsg values.
     */
    public static int FingerBPM(byte[] _bi) {
        return nativeFingerBPM(mNativeObj, _bi);
    }

    public static void DataRelease() {
        nativeDataRelease(mNativeObj);
    }

    public static void CascadePath(String path_fp, String path_cer, String path_cel) {
        nativeCascadePath(mNativeObj, path_fp, path_cer, path_cel);
    }

    /**
     * The manager passes the preview size, a null calibration path, 30 fps, angle 0 and colorBand
     * 5000, with HRV, rotation and the faster path all off.
     */
    public static void SetParameters(int inputWidth, int inputHeight, String calibrationDataPath, boolean isCalibrationDataPathEmpty, boolean HRVEnable, double inputFPS, double sensorAngle, int colorBand, boolean Rotate, boolean fasterFncEnable) {
        nativeSetParameters(mNativeObj, inputWidth, inputHeight, calibrationDataPath, isCalibrationDataPathEmpty, HRVEnable, inputFPS, sensorAngle, colorBand, Rotate, fasterFncEnable);
    }

    public static void SetFingerFrameSize(int inputWidth, int inputHeight) {
        nativeSetFingerFrameSize(mNativeObj, inputWidth, inputHeight);
    }

    public static void SetFaceFrameSize(int inputWidth, int inputHeight) {
        nativeSetFaceFrameSize(mNativeObj, inputWidth, inputHeight);
    }

    /**
     * The manager reads index 0 of the returned array as the rate and index 2 as progress, so it
     * expects at least three elements.
     */
    public static double[] BPMCalculate() {
        return nativeBPMCalculate(mNativeObj);
    }

    /**
     * The manager truncates this value to int and treats 1000 as noise.
     */
    public static double BPMTotal() {
        return nativeBPMTotal(mNativeObj);
    }

    public static double HRVMeasurement() {
        return nativeHRVMeasurement(mNativeObj);
    }


    private static native double[] nativeFaceDetection(long mNativeObj, byte[] _bi);

    private static native int nativeBPM(long mNativeObj, byte[] _bi);

    private static native int nativeHRVAnalysis(long mNativeObj, byte[] _bi);

    private static native int nativeFingerBPM(long mNativeObj, byte[] _bi);

    private static native void nativeDataRelease(long mNativeObj);

    private static native void nativeCascadePath(long mNativeObj, String path_fp, String path_cer, String path_cel);

    private static native void nativeSetParameters(long mNativeObj, int inputWidth, int inputHeight, String calibrationDataPath, boolean isCalibrationDataPathEmpty, boolean HRVEnable, double inputFPS, double sensorAngle, int colorBand, boolean rotate, boolean fasterFncEnable);

    private static native void nativeSetFingerFrameSize(long mNativeObj, int inputWidth, int inputHeight);

    private static native void nativeSetFaceFrameSize(long mNativeObj, int inputWidth, int inputHeight);

    private static native double[] nativeBPMCalculate(long mNativeObj);

    private static native double nativeBPMTotal(long mNativeObj);

    private static native double nativeHRVMeasurement(long mNativeObj);

}
