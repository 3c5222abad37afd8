/*
 * Reads and writes heart rate samples in BodyConditionsTable and also copies new samples through
 * FitnessDataManager. Asynchronous reads look up the current device in DeviceManager and run
 * RetrieveHeartRateInfoTask, which queries in the background and delivers the list to a callback
 * with the request code. The overloads that return a list query on the caller's thread instead.
 * Writes go through UpdateHeartRateTableTask, and a successful local insert notifies the single
 * observer kept in a static field shared by every instance.
 */
package com.teltario.wellness.data;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.teltario.wellness.database.BodyConditionsTable;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.gfit.FitnessDataManager;
import com.teltario.wellness.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class HeartRateRepositoryImpl implements HeartRateRepository{
    final private static String TAG = HeartRateRepositoryImpl.class.getSimpleName();
    /**
     * Only one observer is kept, so registering another replaces the previous one without notice.
     */
    private static HeartRateObserver mObserver;

    @Override
    public void getRecentHeartRate(android.content.Context context, int nCount, int requestCode
            , @NonNull GetHeartRateCallback callback) {
        // If the context is null or DeviceManager has no current device, no task is started and
        // the callback is never invoked.
        if (context != null) {
            DeviceInfo device = DeviceManager.getCurrentDeviceInfo();
            if (device != null) {
                // A null duration with a count asks for the latest nCount samples, and for this
                // task id the task passes true as the last query argument.
                new RetrieveHeartRateInfoTask(context.getContentResolver()
                        , device.getDeviceId()
                        , null // do not query within a specific duration
                        , nCount
                        , RetrieveHeartRateInfoTask.TASK_GET_RECENT_HR_RECORDS
                        , requestCode, callback).execute();
            }
        }
    }

    @Override
    public void getHeartRate(android.content.Context context,long startTime,long endTime
            , int requestCode, @NonNull GetHeartRateCallback callback) {
        if (context != null) {
            DeviceInfo device = DeviceManager.getCurrentDeviceInfo();
            if (device != null) {
                // A count of -1 paired with a duration asks for every sample in that range.
                new RetrieveHeartRateInfoTask(context.getContentResolver()
                        , device.getDeviceId()
                        , new DurationInfo(startTime, endTime)
                        , -1
                        , RetrieveHeartRateInfoTask.TASK_GET_HR_RECORDS
                        , requestCode, callback).execute();
            }
        }
    }

    @Override
    public List<HeartRateInfo> getHeartRate(Context context, long deviceId, long startTime, long endTime) {
        if (context == null)
            return null;

        // The current device is only checked for presence; the query itself filters on the
        // deviceId argument, and the 999 mapping used by the async task is not applied here.
        DeviceInfo device = DeviceManager.getCurrentDeviceInfo();
        if (device == null)
            return null;

        ArrayList<HeartRateInfo> heartRateList = new ArrayList<>();
        boolean bRet = BodyConditionsTable.queryHeartRateInfoRecord(context.getContentResolver(),
                heartRateList, new DurationInfo(startTime, endTime), deviceId, -1, false);

        // debug
        Log.d(TAG, "query activities done, " + bRet);

        return heartRateList;
    }

    @Override
    public List<HeartRateInfo> getRecentHeartRate(android.content.Context context, long deviceId, int nRecentCount) {
        if (context != null) {
            ArrayList<HeartRateInfo> heartRateList = new ArrayList<>();
            // Passes no duration and false as the last argument, unlike the async recent query,
            // which passes true.
            boolean bRet = BodyConditionsTable.queryHeartRateInfoRecord(context.getContentResolver(), heartRateList,
                    null, deviceId, nRecentCount, false);
            // debug
            Log.d(TAG, "query activities done, " + bRet);
            return heartRateList;
        }
        return null;
    }

    @Override
    public void setHeartRate(android.content.Context context, int deviceId, @NonNull HeartRateInfo heartRateInfo) {

        if (context != null) {
            ArrayList<HeartRateInfo> list = new ArrayList<>();
            list.add(heartRateInfo);
            // Wraps one sample in a list so that single and batch writes share the same background
            // path.
            setHeartRateList(context, deviceId, list);
        }
    }

    @Override
    public void setHeartRateList(android.content.Context context, int deviceId, @NonNull ArrayList<HeartRateInfo> hrRecordList) {

        if (context != null) {
            // Task id 0 is the only value UpdateHeartRateTableTask acts on.
            new UpdateHeartRateTableTask(context, 0, deviceId).execute(hrRecordList);
        }
    }

    @Override
    public void getLastHeartRate(android.content.Context context, int requestCode, @NonNull GetHeartRateCallback callback) {
        // The latest sample is simply a recent query with a count of 1.
        getRecentHeartRate(context, 1, requestCode, callback);
    }

    @Override
    public void registerHeartRateObserver(@NonNull HeartRateObserver observer) {
        mObserver = observer;
    }

    @Override
    public void unregisterHeartRateObserver(@NonNull HeartRateObserver observer) {
        // Clears the slot only when the given observer is the one stored, so unregistering an
        // older observer cannot remove a newer registration.
        if (mObserver != null && mObserver.equals(observer)) {
            mObserver = null;
        }
    }

    /**
     * Because this class is static it holds no reference to the repository, and everything it
     * needs comes through the constructor.
     */
    private static class RetrieveHeartRateInfoTask extends AsyncTask<Void, Void, ArrayList<HeartRateInfo>> {
        private final ContentResolver mContentResolver;
        private final GetHeartRateCallback mGetHeartRateCallback;
        private final DurationInfo mRequestDuration;
        private final int mnRequestCode;

        final static int TASK_GET_HR_RECORDS = 0;
        final static int TASK_GET_RECENT_HR_RECORDS = 4;

        int mnTaskId = -1;
        int mnRequestCount = -1;
        private final long mDeviceId;

        public RetrieveHeartRateInfoTask(ContentResolver contentResolver, long deviceId
                , DurationInfo duration, int nRequestCount, int task_id, int reqCode
                , GetHeartRateCallback callback) {
            mContentResolver = contentResolver;
            mGetHeartRateCallback = callback;
            mnRequestCode = reqCode;
            mRequestDuration = duration;
            mnRequestCount = nRequestCount;
            mnTaskId = task_id;
            mDeviceId = deviceId;

            Log.d(TAG, "duration: " +  ((mRequestDuration !=null) ? mRequestDuration.toString() : "null"));
        }

        @Override
        protected ArrayList<HeartRateInfo> doInBackground(Void... params) {
            boolean bRet = false;
            ArrayList<HeartRateInfo> heartRateInfoList = new ArrayList<>();

            if (heartRateInfoList != null) {
                // device id 999 queries without a device filter (-1)
                bRet = BodyConditionsTable.queryHeartRateInfoRecord(mContentResolver, heartRateInfoList
                        , mRequestDuration
                        , (mDeviceId == 999L) ?  -1 : mDeviceId
                        , mnRequestCount, mnTaskId == TASK_GET_RECENT_HR_RECORDS);
            }

            // debug
            Log.d(TAG, "query activities done, " + bRet);
            // The list may be empty or only partly filled when the query fails, since bRet is only
            // logged.
            return heartRateInfoList;
        }

        @Override
        protected void onPostExecute(ArrayList<HeartRateInfo> list) {
            // The callback runs on the main thread; if it is null, the loaded list is dropped
            // after logging.
            if (mGetHeartRateCallback == null) {
                Log.e(TAG, "onPostExecute, callback function is null!");
            } else {
                mGetHeartRateCallback.onHeartRateLoaded(mnRequestCode, list);

                // debug for the performance
                Log.d(TAG, "onPostExecute, heart rate info record count = " + list.size() + ", Request code = " + mnRequestCode);
            }
        }
    }

    /**
     * Writes a batch of samples to the local table and then through FitnessDataManager on a
     * background thread.
     */
    private static class UpdateHeartRateTableTask extends AsyncTask<ArrayList<HeartRateInfo>, Void, Boolean> {
        final Context mContext;
        final ContentResolver mContentResolver;
        final int mnTaskId;
        final int mDeviceId;

        public UpdateHeartRateTableTask(android.content.Context context, int task_id, int deviceId) {
            mContext = context;
            mContentResolver = context.getContentResolver();
            mnTaskId = task_id;
            // The id is translated through DeviceManager.getRealDeviceId on the calling thread,
            // before the task runs, and that translated id is used for both stores.
            mDeviceId = DeviceManager.getRealDeviceId(context, deviceId);
        }

        @Override
        protected Boolean doInBackground(ArrayList<HeartRateInfo>... params) {
            boolean bRet = false;
            Log.d(TAG, "mnTaskId = " + mnTaskId);
            switch (mnTaskId) {
                case 0:
                    ArrayList<HeartRateInfo> list = (params != null && params.length > 0) ? params[0] : null;

                    if (list != null) {
                        // Only the local insert decides the result; the FitnessDataManager count
                        // is logged and has no effect on notification.
                        bRet = BodyConditionsTable.insertHeartRateRecord(mContentResolver, mDeviceId, params[0]);
                        Log.d(TAG, "add heart rate info: " + bRet);
                        // insert into gfit
                        int gfitCount = FitnessDataManager.insertHeartRateInfo(mContext, list, mDeviceId);
                        Log.d(TAG, "add heart rate info to gfit: " + gfitCount);
                    }

                    break;

                default:
                    Log.i(TAG, "Not a valid task. Do nothing!");
                    break;
            }
            return bRet;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Reads the static observer when the task finishes, so the observer registered at that
            // moment is told, not the one present when the write began.
            if (result && mObserver != null) {
                mObserver.onChanged();
            }
        }
    }
}
