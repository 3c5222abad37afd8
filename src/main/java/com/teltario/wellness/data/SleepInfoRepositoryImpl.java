/*
 * Reads and writes sleep records through SleepInfoTable, either on the caller's thread or through
 * AsyncTask subclasses that do the database work in the background and report back on the main
 * thread. Asynchronous reads look up the current device in DeviceManager, run
 * RetrieveSleepInfoTask and pass the resulting list to the caller's callback along with its
 * request code. Writes first drop entries whose processSleepLog returns false.
 * UpdateSleepInfoTableTask then inserts the rest into the table and into FitnessDataManager.
 * Registered observers are told, newest first, only when the table insert count is positive. The
 * observer list is the one shared state, and every access to it locks on the list itself.
 */
package com.teltario.wellness.data;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.teltario.wellness.database.SleepInfoTable;
import com.teltario.wellness.devicemgr.DeviceManager;
import com.teltario.wellness.gfit.FitnessDataManager;
import com.teltario.wellness.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class SleepInfoRepositoryImpl implements SleepInfoRepository{
    private static final String TAG = SleepInfoRepositoryImpl.class.getSimpleName();
    /**
     * Observers called after a successful write. Duplicates are rejected when registering, and
     * registering, unregistering and notifying all synchronize on this list.
     */
    private final ArrayList<SleepInfoObserver> mSleepInfoObservers = new ArrayList<SleepInfoObserver>();

    /**
     * Returns without ever calling the callback when context is null or there is no current
     * device, so callers must not wait on it in those cases. Task id 3 is not 4, so the background
     * query covers the whole start to end duration instead of only the last record.
     */
    @Override
    public void getSleepInfo(@NonNull Context context, long start, long end, int requestCode,
                                     @NonNull GetSleepInfoCallback callback) {
        if (context == null) return;

        // Loads the sleep info data of the current device from local DB.
        DeviceInfo device = DeviceManager.getCurrentDeviceInfo();
        if (device != null){
            new RetrieveSleepInfoTask(context.getContentResolver(),
                    device.getDeviceId(),
                    new DurationInfo(start,end),
                    3,
                    requestCode,
                    callback).execute();
        }
    }

    /**
     * Synchronous range query run on the caller's thread for an explicit device id. It returns the
     * list exactly as the query filled it, which may be empty, and returns null only for a null
     * context.
     */
    @Override
    public List<SleepInfo> getSleepInfo(Context context, long deviceID, long start, long end) {
        if (context == null) return null;

        // Gets the sleep info data from local DB.
        ArrayList<SleepInfo> sleepInfoList = new ArrayList<>();
        boolean bRet = false;
        SleepInfoTable.querySleepInfoRecord(context.getContentResolver(), sleepInfoList,
                new DurationInfo(start,end), deviceID, false /*only query last one*/);
        Log.d(TAG, "query sleep info records done, "+bRet);

        return sleepInfoList;
    }

    /**
     * Synchronous query limited to the last record. Unlike the range variant, it returns null when
     * SleepInfoTable reports that the query failed.
     */
    @Override
    public List<SleepInfo> getLastSleepInfo(@NonNull Context context, long deviceID) {
        if (context == null) return null;

        // Gets the last sleep info data from local DB.
        ArrayList<SleepInfo> sleepInfoList = new ArrayList<>();
        boolean bRet = SleepInfoTable.querySleepInfoRecord(context.getContentResolver(),
                sleepInfoList, null, deviceID, true /*only query last one*/);

        return bRet ? sleepInfoList:null;
    }

    /**
     * Asynchronous last-record read for the current device. Task id 4 makes RetrieveSleepInfoTask
     * pass true for "only query last one", and no duration is given. As with the range variant,
     * the callback is skipped when context or the device is null.
     */
    @Override
    public void getLastSleepInfo(@NonNull Context context, int requestCode, @NonNull GetSleepInfoCallback callback) {
        if (context == null) return;

        // Loads the last sleep info data of the current device from local DB.
        DeviceInfo device = DeviceManager.getCurrentDeviceInfo();
        if (device != null) {
            new RetrieveSleepInfoTask(context.getContentResolver(),
                    device.getDeviceId(),
                    null,
                    4,
                    requestCode,
                    callback).execute();
        }
    }

    /**
     * processSleepData runs on the calling thread and removes entries from the caller's own list.
     * That same list object is then handed to the background insert. Task id 0 is the only id that
     * UpdateSleepInfoTableTask acts on.
     */
    @Override
    public void setSleepInfo(Context context, int nDeviceId, ArrayList<SleepInfo>sleepInfoList) {
        if (context != null) {
            processSleepData(sleepInfoList);
            // Only notifies if the data was updated
            new UpdateSleepInfoTableTask(context, nDeviceId, 0).execute(sleepInfoList);
        }
    }

    /**
     * Runs on UpdateSleepInfoTableTask's background thread. Only the table insert count is
     * returned. The Google Fit result is just logged, so it has no effect on whether observers are
     * notified.
     */
    int updateSleepInfoRecords(Context context, int nDeviceId, ArrayList<SleepInfo>sList) {
        // Save the sleep info in db.
        int count = SleepInfoTable.insertSleepInfoRecord(context.getContentResolver(), nDeviceId, sList);

        Log.d(TAG, "add sleep info: " + count);

        // Keep all sleep info to Google Fit
        int nFitInfoResult = FitnessDataManager.insertSleepInfo(context, sList, nDeviceId);

        Log.d(TAG, "add sleep info to gfit: " + nFitInfoResult);

        return count;
    }

    /**
     * Adding an observer that is already present is ignored, so each observer is called at most
     * once per change.
     */
    @Override
    public void registerSleepInfoObserver(@NonNull SleepInfoObserver observer) {
        if (observer != null) {
            synchronized (mSleepInfoObservers) {
                if (!mSleepInfoObservers.contains(observer)) {
                    mSleepInfoObservers.add(observer);
                }
            }
        }
    }

    /**
     * Removes the entry found by indexOf. An observer that was never registered is ignored.
     */
    @Override
    public void unregisterSleepInfoObserver(@NonNull SleepInfoObserver observer) {
        if (observer != null) {
            synchronized (mSleepInfoObservers) {
                int index = mSleepInfoObservers.indexOf(observer);
                if (index != -1) {
                    mSleepInfoObservers.remove(index);
                }
            }
        }
    }

    /**
     * Called from UpdateSleepInfoTableTask.onPostExecute, so it runs on the main thread. The lock
     * is held for the whole loop, so a registration from another thread waits until every observer
     * has been called.
     */
    private void notifySleepInfoChanged() {
        synchronized (mSleepInfoObservers) {
            // Notify to others in the latest-added-first order.
            for (int i = mSleepInfoObservers.size() - 1; i >= 0; i--) {
                mSleepInfoObservers.get(i).onChanged();
            }
        }
    }

    /**
     * Static, so it holds no reference to the repository and carries everything it needs in its
     * fields. The request code is passed back with the result so that the caller can match each
     * reply to its request.
     */
    private static class RetrieveSleepInfoTask extends AsyncTask<Void, Void, ArrayList<SleepInfo>> {
            private final ContentResolver mContentResolver;
            private final SleepInfoRepository.GetSleepInfoCallback mGetSleepInfoCallback;
            private ArrayList<SleepInfo> mSleepInfoList;
            private final long mDeviceId;
            private final DurationInfo mRequestDuration;
            private final int mnRequestCode;
            /**
             * Only the value 4 changes behaviour: it asks SleepInfoTable for just the last record.
             */
            int mnTaskId = -1;

            public RetrieveSleepInfoTask(ContentResolver contentResolver,
                                         long deviceId,
                                         DurationInfo duration,
                                         int task_id,
                                         int reqCode,
                                         SleepInfoRepository.GetSleepInfoCallback callback) {
                mContentResolver = contentResolver;
                mGetSleepInfoCallback = callback;
                mnRequestCode = reqCode;
                mRequestDuration = duration;
                mnTaskId = task_id;
                mDeviceId = deviceId;

                Log.d(TAG, "duration: "+(mRequestDuration!=null ? mRequestDuration.toString() : "null"));
            }

            /**
             * Returns the freshly created list even when the query reports failure, so this method
             * never returns null and onPostExecute can call list.size() on its result.
             */
            @Override
            protected ArrayList<SleepInfo> doInBackground(Void... params) {
                mSleepInfoList = new ArrayList<>();

                // Device id 999 queries all devices (-1).
                boolean bRet = SleepInfoTable.querySleepInfoRecord(mContentResolver, mSleepInfoList,
                        mRequestDuration, mDeviceId==999L?-1:mDeviceId,mnTaskId==4/*only query last one*/);
                Log.d(TAG, "query sleep info records done, "+bRet);

                return mSleepInfoList;
            }

            /**
             * With a null callback the result is dropped and only an error is logged. Otherwise
             * the callback receives the request code given at construction.
             */
            @Override
            protected void onPostExecute(ArrayList<SleepInfo> list) {
                if (mGetSleepInfoCallback == null) {
                    Log.e(TAG, "onPostExecute, callback function is null!");
                    return;
                }

                mGetSleepInfoCallback.onSleepInfoLoaded(mnRequestCode, list);
                Log.d(TAG, "onPostExecute, sleep info count = " + list.size() +", Request code = "+mnRequestCode);
            }
    }

    // Only notifies when data is updated
    private class UpdateSleepInfoTableTask extends AsyncTask<ArrayList<SleepInfo>, Void, Boolean> {
        /**
         * Inner, non-static class, so that doInBackground can call the enclosing repository's
         * updateSleepInfoRecords and onPostExecute can call its notifySleepInfoChanged.
         */
        final ContentResolver mContentResolver;
        final Context mContext;
        final int mnTaskId;
        final int mnDeviceId;

        public UpdateSleepInfoTableTask(Context context, int device_id, int task_id) {
            mContext = context;
            mContentResolver = context.getContentResolver();
            mnTaskId = task_id;
            mnDeviceId = device_id;
        }

        @Override
        protected Boolean doInBackground(ArrayList<SleepInfo>... params) {
            ArrayList<SleepInfo> sleepInfoList = null;
            int count = 0;

            Log.d(TAG, "mnTaskId = " + mnTaskId);
            // Only task id 0 does any work. Any other id, a missing parameter or a null list
            // leaves count at 0 and yields false. Example: inserting 3 records returns a count of
            // 3 and therefore true, while a count of 0 yields false and suppresses notification.
            switch (mnTaskId) {
                case 0:
                    if (params != null && params.length > 0)
                        sleepInfoList = params[0];
                    if (sleepInfoList != null) {
                        // Save the sleep info in db.
                        count = SleepInfoRepositoryImpl.this.updateSleepInfoRecords(mContext, mnDeviceId, sleepInfoList);
                    }
                    break;
                default:
                    Log.i(TAG, "Not a valid task. Do nothing");
                    break;
            }
            return count > 0;
        }

        /**
         * Runs on the main thread, so observers are notified there.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                notifySleepInfoChanged();
            }
        }
    }

    /**
     * Mutates the given list in place. Entries whose processSleepLog returns false are removed,
     * while null entries are kept. The removals are collected and applied after the loop, because
     * removing inside the for-each would throw ConcurrentModificationException.
     */
    private void processSleepData(List<SleepInfo> sleepInfoList){
        if (sleepInfoList == null || sleepInfoList.size() == 0) return;

        List <SleepInfo> sleepInfoListToBeRemove = new ArrayList<>();

        for (SleepInfo info:sleepInfoList) {
            if (info != null) {
                boolean logAvailable = info.processSleepLog();
                if (!logAvailable) {
                    sleepInfoListToBeRemove.add(info);
                }
            }
        }

        if (sleepInfoListToBeRemove.size()>0) {
            sleepInfoList.removeAll(sleepInfoListToBeRemove);
        }
    }
}
