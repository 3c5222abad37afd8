/*
 * Measures heart rate from camera preview frames of a fingertip held over the lens while the flash
 * is in torch mode. startMeasure opens the camera on a background thread, picks the smallest
 * preview size and starts a preview. The preview's frame callback first waits for a finger, judged
 * by the average red level, and then feeds each frame to the native FingerBPM. Native status codes
 * start ParseHeartBeatResultTask runs, which report progress or the final rate through
 * MeasureCallback. The flags mIsMeasuring, mIsDetectingFinger and mIsParsingHeartRate are shared
 * by the preview callback, the tasks and resetMeasure, which releases the camera on success,
 * failure, a reset code or a destroyed surface.
 */
package com.teltario.heartrate;

import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Provides functions to measure heart rate through camera, including:
 * - initializing camera and preview
 * - finger detection
 * - parsing heart beat result with the native AsusBPM library
 */
public class AsusBPMManager {
    private static final String TAG = AsusBPMManager.class.getSimpleName();
    static {
        // Loads the native library behind the wrapper's native methods; because this runs in the
        // static initializer, it happens when this class is first used, before any frame reaches
        // FingerBPM.
        System.loadLibrary("AsusBPM");
        AsusBPM AsusBPM_new = new AsusBPM();
    }
    /**
     * Finger detection ends after this many milliseconds even if the red level never rose.
     */
    private static final long FINGER_DETECT_TIMEOUT = 2000; // 2 sec

    // Callback function to send measuring state and result
    public interface MeasureCallback {
        void onFingerDetected();
        void onProgress(int progress);
        /**
         * state is one of the MEASURE_STATUS values; heartRate is 0 for every non-success state
         * reported by this class.
         */
        void onMeasured(int state, int heartRate);
    }

    // Values for measuring state
    public static final int MEASURE_STATUS_SUCCESS = 0;
    public static final int MEASURE_STATUS_NOSURFACE = -1;
    public static final int MEASURE_STATUS_NOCAMERA = -2;
    public static final int MEASURE_STATUS_RESET = -3;

    /**
     * Each msg is a status code returned by the native calls; the manager compares codes against
     * DATA_NOISE and FACE_DETECTION_FAILED.
     */
    enum ErrorMsg {
        BUFFER_FULL(1),
        FPS_UNSTABLE(500),
        DATA_NOISE(1000),
        INVALID_HEART_RATE(1000),
        FACE_DETECTION_FAILED(2000),
        PEAK_TOO_CLOSE(2500);

        public int msg;
        ErrorMsg(int msg) { this.msg = msg; }
    }

    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;
    private MeasureCallback mMeasureCallback = null;

    private Camera mCamera = null;

    private boolean mIsMeasuring = false;
    private boolean mIsDetectingFinger = false;
    /**
     * Set only when FingerBPM reports -1, so preview frames are dropped while the final total is
     * read; cleared again if that total is noise, or by resetMeasure.
     */
    private boolean mIsParsingHeartRate = false;
    /**
     * Counts frames in a row that pass the finger test; any frame at or below the threshold before
     * the timeout sets it back to 0.
     */
    private int mImgAvgCount = 0;
    private long mDetectFingerTime = 0;

    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) { }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The callback hears NOSURFACE only if a measurement was running; resetMeasure runs
            // either way, so the camera is released together with the surface.
            if (mIsMeasuring && mMeasureCallback != null) {
                mMeasureCallback.onMeasured(MEASURE_STATUS_NOSURFACE, 0);
            }

            // reset the measurement if the surface is destroyed
            resetMeasure();
        }
    };


    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames are dropped when no measurement is running and while the final total is being
            // parsed.
            if (!mIsMeasuring || mIsParsingHeartRate) {
                return;
            }

            if (mIsDetectingFinger) {
                Camera.Size previewSize = camera.getParameters().getPreviewSize();
                // Average red value per pixel, 0 to 255, which is compared with 230 below.
                int imgAvg = ImageProcessing.decodeYUV420SPtoRedAvg(data.clone(), previewSize.height, previewSize.width);
                long detectDuration = System.currentTimeMillis() - mDetectFingerTime;
                Log.d(TAG, "image avg = " + imgAvg
                        + " detectDuration = " + detectDuration);

                // A frame counts toward detection when its red average exceeds 230 or the timeout
                // has passed; otherwise the streak restarts.
                if (imgAvg <= 230 && detectDuration < FINGER_DETECT_TIMEOUT) {
                    mImgAvgCount = 0;
                } else {
                    mImgAvgCount++;
                }

                // Detection ends after six counted frames in a row (count 6 > 5) or at the
                // timeout; for example, averages of 240, 241, 238, 245, 239 and 250 end it on the
                // sixth frame.
                if (mImgAvgCount > 5 || detectDuration >= FINGER_DETECT_TIMEOUT) {
                    mIsDetectingFinger = false;

                    // set preview image size and start measuring
                    AsusBPM.SetFingerFrameSize(previewSize.width, previewSize.height);
                    // Configures the native side for the chosen preview size at 30 fps; because
                    // mIsDetectingFinger is already false, the next frame goes to FingerBPM.
                    AsusBPM.SetParameters(previewSize.width, previewSize.height, null, false, false, 30, 0, 5000, false, false);

                    // notify finger is detected
                    if (mMeasureCallback != null) {
                        mMeasureCallback.onFingerDetected();
                    }
                }
            } else {
                // Each frame is pushed to the native buffer, and the returned code decides what
                // happens next; codes not matched below are ignored.
                int bufferResult = AsusBPM.FingerBPM(data);
                Log.i(TAG, "FingerBPM: " + bufferResult);

                // Code 1 asks for an intermediate reading; the task reports progress without
                // blocking further frames.
                if (bufferResult == 1) {
                    new ParseHeartBeatResultTask().execute("1");
                } else if (bufferResult == -1) {
                    // Code -1 starts the final read; the flag stops frame processing until the
                    // task has read the total.
                    mIsParsingHeartRate = true;
                    new ParseHeartBeatResultTask().execute("-1");
                } else if (bufferResult == ErrorMsg.DATA_NOISE.msg) {
                    // skip the data noise
                } else if (bufferResult == ErrorMsg.FACE_DETECTION_FAILED.msg) {
                    // FACE_DETECTION_FAILED aborts the run: the caller gets MEASURE_STATUS_RESET
                    // and the camera is released, so a new startMeasure call is needed.
                    if (mMeasureCallback != null) {
                        mMeasureCallback.onMeasured(MEASURE_STATUS_RESET, 0);
                    }
                    resetMeasure();
                }
            }
        }
    };


    public AsusBPMManager(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(mSurfaceHolderCallback);
    }

    /**
     * A non-null callback replaces the stored one even when a measurement is already running; a
     * null argument keeps the previous callback.
     */
    public synchronized void startMeasure(MeasureCallback cb) {
        if (cb != null) {
            mMeasureCallback = cb;
        }

        if (mIsMeasuring) {
            return;
        }

        mIsMeasuring = true;

        // Opening and configuring the camera runs off the calling thread, and the returned status
        // reaches onPostExecute.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    mCamera = Camera.open();
                    Camera.Parameters parameters = mCamera.getParameters();

                    // Choose minimum size
                    List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
                    Camera.Size minSize = null;
                    for (Camera.Size size : supportedPreviewSizes) {
                        if (minSize == null) {
                            minSize = size;
                        } else if (size.width * size.height < minSize.height * minSize.width) {
                            minSize = size;
                        }
                    }
                    parameters.setPreviewSize(minSize.width, minSize.height);

                    // Set focus mode and flash mode
                    if (parameters.getSupportedFocusModes().contains("infinity")) {
                        parameters.setFocusMode("infinity");
                    }
                    parameters.setFlashMode("torch");

                    // If resetMeasure ran while the camera was opening, for example because the
                    // surface was destroyed, the new camera is released here instead of starting a
                    // preview; success is returned so onPostExecute does nothing more.
                    if (!mIsMeasuring) {
                        resetMeasure();
                        return MEASURE_STATUS_SUCCESS;
                    }
                    // Detection state is set before startPreview, so the first frame already sees
                    // it.
                    mIsDetectingFinger = true;
                    mImgAvgCount = 0;
                    mDetectFingerTime = System.currentTimeMillis();
                    mCamera.setParameters(parameters);
                    mCamera.setPreviewDisplay(mSurfaceHolder);
                    mCamera.setPreviewCallback(mPreviewCallback);
                    mCamera.startPreview();
                } catch (RuntimeException e) { // Camera is not available (in use or does not exist)
                    return MEASURE_STATUS_NOCAMERA;
                } catch (IOException e) {
                    // setPreviewDisplay is the only call here that declares IOException.
                    return MEASURE_STATUS_NOSURFACE;
                }
                return MEASURE_STATUS_SUCCESS;
            }

            @Override
            protected void onPostExecute(Integer state) {
                // Any failure status is reported with heart rate 0, and resetMeasure releases a
                // camera that may already have been opened.
                if (state != MEASURE_STATUS_SUCCESS) {
                    if (mMeasureCallback != null)
                        mMeasureCallback.onMeasured(state, 0);

                    resetMeasure();
                }
            }
        }.execute();
    }


    /**
     * Stopping preview and clearing the callback before release prevents further onPreviewFrame
     * calls. A repeated call only clears mIsMeasuring and mIsParsingHeartRate.
     */
    private synchronized void resetMeasure() {
        if (mCamera != null) {
            Log.i(TAG, "resetMeasure");
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
        // Clearing mIsMeasuring makes onPreviewFrame ignore frames and lets the next startMeasure
        // begin again.
        mIsMeasuring = false;
        mIsParsingHeartRate = false;
    }


    /**
     * Runs one native result query off the UI thread; the string argument selects the query, and
     * the Long result picks the callback in onPostExecute: 1 for progress, -1 for the final rate
     * and 0 for nothing.
     */
    private class ParseHeartBeatResultTask extends AsyncTask<String, Integer, Long> {
        private double[] mHeartRateResult = new double[3];
        private int mBPM;
        private int mBPMTotal;
        private int mProgress;

        @Override
        protected Long doInBackground(String... msgs) {
            if (msgs[0].equals("1")) {
                mHeartRateResult = AsusBPM.BPMCalculate();
                Log.i(TAG, "BPMCalculate: " + Arrays.toString(mHeartRateResult));

                // A reading counts only if index 0 is positive and is not the noise or
                // face-detection code; in that case index 2 holds the progress.
                if (mHeartRateResult[0] > 0 && (int) mHeartRateResult[0] != ErrorMsg.DATA_NOISE.msg
                        && (int) mHeartRateResult[0] != ErrorMsg.FACE_DETECTION_FAILED.msg) {
                    mBPM = (int) mHeartRateResult[0];
                    mProgress = (int) mHeartRateResult[2];
                    return 1L;
                } else if ((int) mHeartRateResult[0] != ErrorMsg.DATA_NOISE.msg
                        && (int) mHeartRateResult[0] == ErrorMsg.FACE_DETECTION_FAILED.msg) {
                }

            }
            else if (msgs[0].equals("-1"))
            {
                // Reads the final rate, truncated to int.
                mBPMTotal = (int)AsusBPM.BPMTotal();
                Log.i(TAG, "BPMTotal: " + mBPMTotal);

                if (mBPMTotal == ErrorMsg.DATA_NOISE.msg) {
                    // A noisy total clears the flag, so preview frames flow to FingerBPM again and
                    // the measurement continues.
                    mIsParsingHeartRate = false;
                    return 0L;
                } else {
                    return -1L;
                }
            }

            return 0L;
        }

        /**
         * onPostExecute runs on the UI thread, so the MeasureCallback methods are invoked there.
         */
        @Override
        protected void onPostExecute(Long state) {
            if (state == 1L) { // Calculating heart beat result
                if (mMeasureCallback != null) {
                    mMeasureCallback.onProgress(mProgress);
                }
            } else if (state == -1L) { // Done parsing, return heart beat result
                if (mMeasureCallback != null) {
                    mMeasureCallback.onMeasured(MEASURE_STATUS_SUCCESS, mBPMTotal);
                }
                // The final result ends the measurement and releases the camera.
                resetMeasure();
            } else if (state == 0L) { // Skip the data noise
            }
        }
    }
}
