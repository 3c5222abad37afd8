/*
 * Reads the data of one session through a template. read checks its inputs and stores the
 * session's device, times and activity in protected fields. It then builds a history request over
 * exactly the session's time window from the subclass's data sources and passes each point of each
 * queried type to processDataPoint. Subclasses build their result in getResult from those fields,
 * so read must come first on the same instance. A session log text is built up along the way and
 * printed however read ends.
 */
package com.teltario.wellness.gfit.session;

import android.text.TextUtils;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.utils.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class SessionReader<T> {
    protected final String TAG = getClass().getSimpleName();
    /**
     * Stays null until appendLogStr receives a non-empty string.
     */
    private String mSessionLogStr = null;

    protected DeviceInfo mDeviceInfo = null;
    protected long mSessionStartTime = 0;
    protected long mSessionEndTime = 0;
    protected String mSessionActivityStr = null;
    /**
     * Set only after a successful read, and never set back to false in this class.
     */
    protected boolean mReadSuccess = false;

    /**
     * Returns true only when the request succeeded; a null result, a failed status or a failed
     * input check returns false. The finally block prints the log in every case, also when an
     * exception leaves the method.
     */
    public boolean read(GoogleApiClient client, Session session, DeviceInfo deviceInfo) {
        try {
            if (client != null && client.isConnected()) {
                if (session != null) {
                    if(deviceInfo != null) {
                        // These fields are set before the time check, so a refused session still
                        // leaves its device and times on the reader.
                        mDeviceInfo = deviceInfo;
                        mSessionActivityStr = session.getActivity();
                        appendLogStr(mSessionActivityStr);

                        mSessionStartTime = session.getStartTime(TimeUnit.MILLISECONDS);
                        mSessionEndTime = session.getEndTime(TimeUnit.MILLISECONDS);
                        appendLogStr("\nstart = "+ mSessionStartTime + ", end = " + mSessionEndTime);

                        // Both times must be positive and end must be strictly after start; a
                        // session starting and ending at 5000 ms is refused.
                        if (mSessionStartTime > 0 && mSessionEndTime > 0
                                && mSessionEndTime > mSessionStartTime) {
                            appendLogStr("\ndeviceStr = " + session.getDescription());

                            // Get query dataType
                            final DataType[] types = getQueryDataTypes();


                            DataReadRequest.Builder reqBuilder =
                                    new DataReadRequest.Builder()
                                            .setTimeRange(mSessionStartTime, mSessionEndTime
                                                    , TimeUnit.MILLISECONDS)
                                            .enableServerQueries();

                            // Add query data sources and types
                            final DataSource[] dataSources =
                                    getQueryDataSources(deviceInfo);
                            for (DataSource source : dataSources) {
                                reqBuilder = reqBuilder.read(source);
                            }

                            // read
                            DataReadRequest readRequest = reqBuilder.build();
                            // Blocks the calling thread for up to one minute while the request
                            // runs.
                            DataReadResult readResult =
                                    Fitness.HistoryApi.readData(client, readRequest).await(1, TimeUnit.MINUTES);
                            if(readResult != null) {
                                final Status status = readResult.getStatus();
                                Log.d(TAG, "read result = " + status);

                                // append result to the session log string
                                if (status.isSuccess()) {
                                    // Data sets are looked up by type, so only the types from
                                    // getQueryDataTypes reach processDataPoint, in that array's
                                    // order.
                                    for (DataType t : types) {
                                        appendLogStr("\n\ttype =" + t);

                                        DataSet ds = readResult.getDataSet(t);
                                        if (ds != null && !ds.isEmpty()) {
                                            List<DataPoint> dpList = ds.getDataPoints();
                                            if (dpList != null) {
                                                for (DataPoint dp : dpList) {
                                                    appendLogStr("\n\t\tvalue: " + Arrays.toString(dp.zztD()));
                                                    processDataPoint(dp);
                                                }
                                            }
                                        }
                                    }

                                    mReadSuccess = true;
                                    return true;
                                }
                            }
                            else {
                                Log.w(TAG, "readResult is null");
                            }
                        }
                        else {
                            Log.w(TAG, "parse session time interval failed");
                        }
                    }
                    else {
                        Log.w(TAG, "input deviceInfo is not available");
                    }
                }
                else {
                    Log.w(TAG, "input session is not available");
                }
            }
            else {
                Log.w(TAG, "input GoogleApiClient is not available");
            }
            return false;
        } finally {
            printSessionInfoLog();
        }
    }

    protected void appendLogStr(String s) {
        // Null and empty strings are dropped, so the log holds only text that was actually given.
        if(!TextUtils.isEmpty(s)) {
            if(mSessionLogStr == null) {
                mSessionLogStr = s;
            }
            else {
                mSessionLogStr += s;
            }
        }
    }

    public void printSessionInfoLog() {
        // Prefixing with an empty string prints "null" when nothing was appended.
        Log.v(TAG, "" + mSessionLogStr);
    }

    // Derived class needs to implement the following three functions
    protected abstract DataType[] getQueryDataTypes();
    protected abstract DataSource[] getQueryDataSources(DeviceInfo deviceInfo);
    protected abstract void processDataPoint(DataPoint dataPoint);

    public abstract T getResult();
}
