/*
 * Fetches fitness history for a batch of sessions in one request and hands each returned data
 * point to every session whose time range holds it. Subclasses choose the data sources from the
 * device through getQueryDataSources. They turn the filled sessions into results through parseTo.
 * read blocks the calling thread for up to a minute per attempt.
 */
package com.teltario.wellness.gfit.session;

import android.annotation.SuppressLint;

import com.teltario.wellness.data.DeviceInfo;
import com.teltario.wellness.utils.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressLint("DefaultLocale")
public abstract class DataReader<T> {
    private final String TAG = getClass().getSimpleName();

    /**
     * Returns null when the client is not connected, the device is missing or invalid, or sbList
     * is null or empty; otherwise it returns whatever parseTo gives, which may also be null. The
     * start and end bounds apply to the whole request, so only points inside them can reach any
     * session.
     */
    public List<T> read(GoogleApiClient client, DeviceInfo querySource,
                        List<SessionBase> sbList, long start, long end) {
        List<T> resultList = null;
        if (client != null && client.isConnected()) {
            if (querySource != null && querySource.isValidDeviceInfo()) {
                if (sbList != null && sbList.size() != 0) {
                    DataSource[] dataSources = getQueryDataSources(querySource);
                    DataReadRequest.Builder reqBuilder =
                            new DataReadRequest.Builder()
                                    .setTimeRange(start, end, TimeUnit.MILLISECONDS)
                                    .enableServerQueries();

                    // Adds one read entry per source, so a single request covers every data source
                    // of the device.
                    for (DataSource source : dataSources) {
                        reqBuilder = reqBuilder.read(source);
                    }

                    DataReadRequest readRequest = reqBuilder.build();
                    // reTry counts attempts from 0, and the loop test ++reTry <= 3 lets the
                    // request go out at most four times, with reTry 0, 1, 2 and 3.
                    int reTry = 0;
                    DataReadResult readResult;
                    Status status;
                    do {
                        // Each retry issues the request again
                        readResult =
                                Fitness.HistoryApi.readData(client, readRequest).await(1, TimeUnit.MINUTES);
                        status = readResult.getStatus();
                        final String strStatus =
                                String.format("[read], from %d to %d, retry = %d, status = %s"
                                        , start, end, reTry, status.toString());
                        if (status.isSuccess()) {
                            Log.d(TAG, strStatus);
                            List<DataSet> dsList = readResult.getDataSets();
                            if (dsList != null && dsList.size() > 0) {
                                for (DataSet ds : dsList) {
                                    if (ds != null) {
                                        if (!ds.isEmpty()) {
                                            List<DataPoint> dpList = ds.getDataPoints();

                                            for (DataPoint dp : dpList) {
                                                if(dp != null) {
                                                    for (SessionBase sBase : sbList) {
                                                        // A point is added to every session whose range
                                                        // fully holds it, so sessions with overlapping
                                                        // ranges can each receive the same point.
                                                        if (sBase.inRange(dp)) {
                                                            sBase.addDataPoint(dp);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Success ends the loop at once, without the status-code check below.
                            break;
                        }
                        else {
                            Log.w(TAG, strStatus);
                        }

                        int statusCode = status.getStatusCode();
                        // Only status codes 14, 15 and 16 lead to another attempt; any other
                        // failure stops retrying.
                        if(statusCode != 16 && statusCode != 15 && statusCode != 14) {
                            break;
                        }
                    } while(++reTry <= 3);

                    // parseTo runs even when every attempt failed; the sessions then hold no
                    // points, and for activity sessions this makes each parseTo return null.
                    resultList = parseTo(sbList);
                    Log.v(TAG, String.format("[read], (input, output) = (%d, %d)"
                            , sbList.size(), (resultList != null ? resultList.size() : 0)));
                }
                else {
                    Log.w(TAG, "[read], input sbList is not available.");
                }
            }
            else {
                Log.w(TAG, "[read], querySource is not available.");
            }
        }
        else {
            Log.w(TAG, "[read], client is not available.");
        }
        return resultList;
    }

    protected abstract DataSource[] getQueryDataSources(DeviceInfo deviceInfo);
    protected abstract List<T> parseTo(List<SessionBase> sbList);
}
