/*
 * Keeps device records in DeviceInfoTable through a ContentResolver and tells registered observers
 * when a write succeeds. Reads either run on the caller's thread or go through
 * RetrieveDeviceInfoTask, which queries in the background and passes the list to a callback along
 * with the caller's request code. Add and update run in UpdateDeviceInfoTask and notify observers
 * from onPostExecute, while applyDeviceInfo writes and notifies on the calling thread. The
 * observer list is the one piece of shared state, and every access to it locks on the list itself.
 */
package com.teltario.wellness.data;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.teltario.wellness.database.DeviceInfoTable;
import com.teltario.wellness.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoRepositoryImpl implements DeviceInfoRepository {
    final private static String TAG = DeviceInfoRepositoryImpl.class.getSimpleName();

    /**
     * Guarded by its own monitor, it holds each observer at most once, in registration order.
     */
    private final ArrayList<DeviceInfoObserver> mDeviceInfoObservers = new ArrayList<DeviceInfoObserver>();

    @Override
    public List<DeviceInfo> getDeviceInfo(Context context) {
        // Runs the query on the caller's thread, so it blocks until DeviceInfoTable finishes.
        return retrieveDeviceInfo(context.getContentResolver());

    }

    @Override
    public void getDeviceInfo(Context context, int requestCode, @NonNull GetDeviceInfoCallback callback) {
        // With a null context nothing is scheduled and the callback is never called.
        if (context != null) {
            new RetrieveDeviceInfoTask(context.getContentResolver(), requestCode,
                RetrieveDeviceInfoTask.TASK_GET_DEVICE_RECORDS, callback).execute();
        }

    }

    @Override
    public void addDeviceInfo(Context context, DeviceInfo deviceInfo) {
        if (context != null) {
            // TASK_ADD is passed on to DeviceInfoTable.setDeviceInfo as its mode argument.
            new UpdateDeviceInfoTask(context.getContentResolver(), UpdateDeviceInfoTask.TASK_ADD).execute(deviceInfo);
        }
    }

    @Override
    public void applyDeviceInfo(Context context, DeviceInfo deviceInfo) {
        if (context != null) {
            // Mode 0 is the same value as UpdateDeviceInfoTask.TASK_ADD, but here the write and
            // any observer notification happen synchronously on the caller's thread.
            boolean bRet = DeviceInfoTable.setDeviceInfo(context.getContentResolver(), deviceInfo, 0);
            if (bRet) {
                notifyDeviceInfoChanged();
            }
        }
    }

    @Override
    public void updateDeviceInfo(Context context, DeviceInfo deviceInfo) {
        if (context != null) {
            // TASK_UPDATE (2) reaches setDeviceInfo as the mode, so add and update differ only in
            // that value.
            new UpdateDeviceInfoTask(context.getContentResolver(), UpdateDeviceInfoTask.TASK_UPDATE).execute(deviceInfo);
        }
    }

    @Override
    public void registerDeviceInfoObserver(@NonNull DeviceInfoObserver observer) {
        if (observer != null) {
            synchronized (mDeviceInfoObservers) {
                // Registering the same observer twice leaves a single entry, so it is notified
                // once per change.
                if (!mDeviceInfoObservers.contains(observer)) {
                    mDeviceInfoObservers.add(observer);
                }
            }
        }
    }

    @Override
    public void unregisterDeviceInfoObserver(@NonNull DeviceInfoObserver observer) {
        if (observer != null) {
            synchronized (mDeviceInfoObservers) {
                int index = mDeviceInfoObservers.indexOf(observer);
                if (index != -1) {
                    mDeviceInfoObservers.remove(index);
                }
            }
        }
    }

    private void notifyDeviceInfoChanged() {
        synchronized (mDeviceInfoObservers) {
            // Walking from the last index down keeps the loop in range if an observer unregisters
            // itself inside onChanged, which the reentrant monitor allows.
            for (int i = mDeviceInfoObservers.size() - 1 ; i >= 0 ; i--) {
                mDeviceInfoObservers.get(i).onChanged();
            }
        }
    }

    private List<DeviceInfo> retrieveDeviceInfo(ContentResolver contentResolver) {
        ArrayList<DeviceInfo> deviceInfoList = new ArrayList<>();

        // A false result is only logged, so the caller gets whatever rows were added, possibly an
        // empty list, with no failure signal.
        boolean bRet = DeviceInfoTable.queryAllDeviceInfo(contentResolver, deviceInfoList);

        // debug
        Log.d(TAG, "query device info records done, " + bRet);
        return deviceInfoList;
    }

    /**
     * This class is inner rather than static so that onPostExecute can reach the enclosing
     * repository's observers. The task id both selects the switch branch and is forwarded as the
     * write mode.
     */
    private class UpdateDeviceInfoTask extends AsyncTask<DeviceInfo, Void, Boolean> {
        ContentResolver mContentResolver = null;
        int mTaskID = -1;
        final static int TASK_ADD = 0;
        final static int TASK_UPDATE = 2;

        public UpdateDeviceInfoTask(ContentResolver contentResolver, int task_id) {
            mContentResolver = contentResolver;
            mTaskID = task_id;
        }

        @Override
        protected Boolean doInBackground(DeviceInfo... params) {
            boolean bRet = false;

            switch (mTaskID) {
                case TASK_ADD:   //Add new device info
                case TASK_UPDATE:
                    // A null record skips the write and leaves the result false, so no observers
                    // are notified.
                    if (params[0] != null)
                        bRet = DeviceInfoTable.setDeviceInfo(mContentResolver, params[0], mTaskID);
                    Log.d(TAG, (mTaskID == TASK_ADD ? "Add" : "Update") + " device info: " + bRet);
                    break;
                default:
                    Log.i(TAG, "Not a valid task. Do nothing!");
                    break;
            }
            return bRet;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread, so observers of adds and updates are called
            // there.
            if (result) {
                notifyDeviceInfoChanged();
            }
        }
    }

    private class RetrieveDeviceInfoTask extends AsyncTask<Void, Void, ArrayList<DeviceInfo>> {
        private final ContentResolver mContentResolver;
        private final GetDeviceInfoCallback mGetDeviceInfoCallback;
        final static int TASK_GET_DEVICE_RECORDS = 3;
        int mnTaskId = -1;
        private final int mnRequestCode;

        public RetrieveDeviceInfoTask(ContentResolver contentResolver, int nRequestCode, int nTaskID,
                                      GetDeviceInfoCallback callback) {
            mContentResolver = contentResolver;
            mGetDeviceInfoCallback = callback;
            mnTaskId = nTaskID;
            mnRequestCode = nRequestCode;
        }

        @Override
        protected ArrayList<DeviceInfo> doInBackground(Void... params) {
            // The cast holds because retrieveDeviceInfo always builds an ArrayList.
            ArrayList<DeviceInfo> deviceInfoList = (ArrayList)retrieveDeviceInfo(mContentResolver);
            return deviceInfoList;
        }

        @Override
        protected void onPostExecute(ArrayList<DeviceInfo> list) {
            // A null callback drops the loaded list after logging, although the query has still
            // run.
            if (mGetDeviceInfoCallback == null) {
                Log.e(TAG, "onPostExecute, callback function is null!");
            } else {
                mGetDeviceInfoCallback.onDeviceInfoLoaded(this.mnRequestCode, list);

                // debug for the performance
                Log.d(TAG, "onPostExecute, device info count = " + list.size() + ", Request code = " + this.mnRequestCode);
            }
        }
    }
}
