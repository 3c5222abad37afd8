/*
 * Fetches weather once per startThread call by running a fixed chain of messages on its own
 * HandlerThread, then delivers the result to a WeatherListener. AutoHandler handles each message
 * and, unless a step returns early, posts the next code in order: cached info, check for the
 * weather app, permission check, permission result, last location, current location, weather query
 * and end. When the weather app is installed, the data comes from AsusWeatherHelper. Otherwise
 * YahooWeatherHelper supplies it from a location, which needs the fine location permission that
 * the listener checks and requests. The chain stops its own thread at MSG_END.
 */
package com.teltario.wellness.hub.weather;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.teltario.wellness.utils.Log;
import com.teltario.wellness.utils.NetworkHelper;

public class WeatherHelper {
    private final static String TAG = WeatherHelper.class.getSimpleName();

    private final static String PACKAGE_NAME_ASUS_WEATHER = "com.teltario.weathertime";

    /**
     * Request code passed to onNeedPermission together with the location permission.
     */
    public final static int REQUEST_PERMISSION_CODE_LOCATION = 28825252;

    private Context mContext = null;

    private HandlerThread mThread = null;
    private AutoHandler mAutoHandler = null;

    private WeatherListener mListener = null;

    public WeatherHelper(Context context) {
        mContext = context;
    }

    public void setListener(WeatherListener listener) {
        mListener = listener;
    }

    /**
     * Reports the permission answer to the running chain as MSG_PERMISSION_DONE, which resumes the
     * chain after MSG_PERMISSION paused it to ask. Only the fine location entry counts: if it is
     * listed more than once the last entry wins, and a missing result index counts as denied. When
     * no handler exists, because the thread was stopped or never started, the answer is dropped.
     */
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        boolean hasPermission = false;
        if (permissions != null) {
            for (int i = 0; i < permissions.length; ++i) {
                Log.i(TAG, "[onRequestPermissionsResult] permission = " + permissions[i] + ", result = "
                        + (grantResults != null && i < grantResults.length ? String.valueOf(grantResults[i]) : "n/a"));
                final String permission = permissions[i];
                if (permission != null && permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantResults != null && i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        hasPermission = true;
                    } else {
                        hasPermission = false;
                    }
                }
            }
        }

        if (mAutoHandler != null) {
            Message msg = new Message();
            msg.what = AutoHandler.MSG_PERMISSION_DONE;
            msg.obj = hasPermission;
            mAutoHandler.sendMessage(msg);
        }
    }

    public synchronized void startThread() {
        Log.i(TAG, "[startThread]");

        mThread = new HandlerThread(TAG);
        mThread.start();

        // The handler's constructor posts MSG_START, so the chain starts right away.
        mAutoHandler = new AutoHandler(mThread.getLooper());
    }

    public synchronized void stopThread() {
        Log.i(TAG, "[stopThread]");

        // Clearing the queue first keeps pending steps from running; quit then ends the looper.
        if (mAutoHandler != null) {
            mAutoHandler.removeCallbacksAndMessages(null);
            mAutoHandler = null;
        }

        if (mThread != null) {
            final HandlerThread thread = mThread;
            mThread = null;
            thread.quit();
            thread.interrupt();
        }
    }

    private void doCallback(WeatherInfo info) {
        // Results that fail WeatherInfo.isValid are not delivered.
        if (mListener != null && WeatherInfo.isValid(info)) {
            Log.i(TAG, "[doCallback]");
            mListener.onRetrieveResult(info);
        }
    }

    public static boolean isAsusWeatherExist(Context context) {
        PackageManager pm = null;
        if (context != null) {
            pm = context.getPackageManager();
        }

        boolean app_installed = false;
        if (pm != null) {
            try {
                // getPackageInfo throws NameNotFoundException when the package is absent, which
                // leaves the flag false.
                pm.getPackageInfo(PACKAGE_NAME_ASUS_WEATHER, PackageManager.GET_ACTIVITIES);
                app_installed = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        Log.i(TAG, "[isAsusWeatherExist], app_installed = " + app_installed);

        return app_installed;
    }

    private class AutoHandler extends Handler {
        private final String TAG = WeatherHelper.class.getSimpleName() + "::" + AutoHandler.class.getSimpleName();

        static final int MSG_START = 900;
        static final int MSG_GET_LAST = 901;
        static final int MSG_CHECK_ASUS = 902;
        static final int MSG_PERMISSION = 903;
        static final int MSG_PERMISSION_DONE = 904;
        static final int MSG_LAST_LOCATION = 905;
        static final int MSG_CURRENT_LOCATION = 906;
        static final int MSG_GET_WEATHER = 907;
        static final int MSG_END = 908;

        /**
         * Set at MSG_CHECK_ASUS. When it is true, the permission and location steps do nothing.
         */
        private boolean mIsAsus = false;
        boolean mHasPermission = false;

        private WeatherInfo mInfo = null;
        /**
         * Cached info read at MSG_GET_LAST; its age decides after MSG_CHECK_ASUS whether a new
         * query is needed.
         */
        private WeatherInfo mLastInfo = null;

        /**
         * Created only at MSG_PERMISSION_DONE once permission is granted, and each location and
         * query step checks it for null.
         */
        private YahooWeatherHelper mYWHelper = null;

        public AutoHandler(Looper looper) {
            super(looper);

            final int msgFirst = MSG_START;
            sendEmptyMessage(msgFirst);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "[handleMessage], msg.what = " + msg.what);
            // Codes outside 900 to 908 are ignored and do not continue the chain.
            if (isMsgValid(msg.what)) {
                switch (msg.what) {
                    case MSG_START:
                        break;
                    case MSG_GET_LAST:
                        mLastInfo = WeatherPreference.readWeatherInfo(mContext);
                        // The cached result is delivered first, so the listener gets data before
                        // any new query.
                        doCallback(mLastInfo);
                        break;
                    case MSG_CHECK_ASUS:
                        mIsAsus = isAsusWeatherExist(mContext);
                        break;
                    case MSG_LAST_LOCATION:
                        // Queries with the last known location, then delivers and caches that
                        // result before the current location step runs.
                        if (!mIsAsus && mHasPermission && mYWHelper != null) {
                            final Location loc = mYWHelper.getLastLocation();
                            final WeatherInfo info = mYWHelper.queryFromYahoo(loc);
                            doCallback(info);

                            WeatherPreference.writeWeatherInfo(mContext, info);
                        }
                        break;
                    case MSG_CURRENT_LOCATION:
                        if (!mIsAsus && mHasPermission && mYWHelper != null) {
                            // Returning here pauses the chain. mYWListener resumes it with
                            // MSG_GET_WEATHER when a location arrives or the wait times out.
                            mYWHelper.getCurrentLocation(mYWListener);
                            return;
                        }
                        break;
                    case MSG_PERMISSION:
                        if (!mIsAsus) {
                            mHasPermission = checkPermission();
                            if (!mHasPermission) {
                                // Pending steps are dropped and the chain pauses;
                                // onRequestPermissionsResult resumes it at MSG_PERMISSION_DONE.
                                removeCallbacksAndMessages(null);

                                requestPermission();
                                return;
                            }
                        }
                        break;
                    case MSG_PERMISSION_DONE:
                        if (!mIsAsus) {
                            // When this step follows MSG_PERMISSION directly, obj is null, so the
                            // value found by checkPermission is kept.
                            mHasPermission = msg.obj != null && msg.obj instanceof Boolean ? (Boolean) msg.obj : mHasPermission;
                            if (mHasPermission) {
                                mYWHelper = new YahooWeatherHelper(mContext);
                            }
                        }
                        break;
                    case MSG_GET_WEATHER:
                        if (mIsAsus) {
                            mInfo = AsusWeatherHelper.getWeatherInfo(mContext);
                        } else {
                            // With no network or no helper, mInfo is left unchanged.
                            if (NetworkHelper.isNetworkAvailable(mContext) && mYWHelper != null) {
                                // The location is null when the wait timed out.
                                final Location loc = msg.obj != null && msg.obj instanceof Location ? (Location) msg.obj : null;
                                mInfo = mYWHelper.queryFromYahoo(loc);
                            }
                        }

                        WeatherPreference.writeWeatherInfo(mContext, mInfo);
                        break;
                    case MSG_END:
                        // Delivers the new result and ends the thread; returning stops the chain.
                        doCallback(mInfo);

                        stopThread();
                        return;
                }

                final int msgDelay = getNextMessage(msg.what);
                sendEmptyMessage(msgDelay);
            }
        }

        /**
         * True when the cached info is older than QUERY_GAP, which is 30 minutes or 1,800,000 ms.
         * With no cache the age counts from 0, so a query is always needed. Info saved 10 minutes
         * ago is 600,000 ms old and is kept.
         */
        private boolean needReQuery(WeatherInfo oldInfo) {
            long time = System.currentTimeMillis();

            long oldTime = 0;
            if (oldInfo != null) {
                oldTime = oldInfo.mTime;
            }

            return (time - oldTime) > QUERY_GAP;
        }

        /**
         * Normally the next code in order. After MSG_CHECK_ASUS, an installed weather app jumps
         * straight to MSG_GET_WEATHER and skips the permission and location steps, and fresh
         * cached info jumps to MSG_END.
         */
        private int getNextMessage(int msg) {
            int msgDelay = msg + 1;
            if (msg == MSG_CHECK_ASUS) {
                if (mIsAsus) {
                    msgDelay = MSG_GET_WEATHER;
                } else {
                    boolean reQuery = needReQuery(mLastInfo);
                    if (!reQuery) {
                        Log.d(TAG, "last info is new enough. skip..");
                        msgDelay = MSG_END;
                    }
                }
            }

            return msgDelay;
        }

        private boolean isMsgValid(int msg) {
            return msg >= MSG_START && msg <= MSG_END;
        }

        private boolean checkPermission() {
            boolean hasPermission = false;
            if (mListener != null) {
                hasPermission = mListener.onCheckPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            Log.i(TAG, "[checkPermission], hasPermission = " + hasPermission);

            return hasPermission;
        }

        private void requestPermission() {
            if (mListener != null) {
                mListener.onNeedPermission(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_CODE_LOCATION);
            } else {
                // With no listener to ask, the thread is stopped instead.
                stopThread();
            }
        }

        /**
         * Both callbacks post to this handler, so the weather query runs back on the handler
         * thread.
         */
        private YahooWeatherHelper.YWListener mYWListener = new YahooWeatherHelper.YWListener() {
            @Override
            public void onLocationUpdate(Location loc) {
                final Message msg = new Message();
                msg.what = MSG_GET_WEATHER;
                msg.obj = loc;
                sendMessage(msg);
            }

            @Override
            public void onTimeOut() {
                sendEmptyMessage(MSG_GET_WEATHER);
            }
        };
    }

    /**
     * The handler thread calls all three methods.
     */
    public interface WeatherListener {
        boolean onCheckPermission(String permisson);

        void onNeedPermission(String[] permission, int requestCode);

        void onRetrieveResult(WeatherInfo info);
    }

    private final static long QUERY_GAP = 30 * 60 * 1000;
}
