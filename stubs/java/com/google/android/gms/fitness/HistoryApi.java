// Stand-in for the Play services client class HistoryApi (reads and writes Google Fit history
// data), written for this project.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.Collections;

/**
 * History data of the in-process Fit store. How points are matched to a time range is described
 * on FitStore.overlaps.
 */
public class HistoryApi {
    HistoryApi() {
    }

    /**
     * Stores a copy of every point of the set under the set's source.
     */
    public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        if (!FitStore.usable(client, Fitness.HISTORY_API)) {
            return new PendingResult<>(FitStore.notConnected());
        }
        FitStore.insertData(dataSet);
        return new PendingResult<>(FitStore.success());
    }

    /**
     * One data set per requested source holding copies of that source's points in the range,
     * ordered by start then end time.
     */
    public PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        if (!FitStore.usable(client, Fitness.HISTORY_API)) {
            return new PendingResult<>(new DataReadResult(FitStore.notConnected(),
                    Collections.<DataSet>emptyList()));
        }
        return new PendingResult<>(new DataReadResult(FitStore.success(), FitStore.readData(request)));
    }

    /**
     * Deletes, in the range, all points when deleteAllData was asked and all sessions when
     * deleteAllSessions was asked.
     */
    public PendingResult<Status> deleteData(GoogleApiClient client, DataDeleteRequest request) {
        if (!FitStore.usable(client, Fitness.HISTORY_API)) {
            return new PendingResult<>(FitStore.notConnected());
        }
        FitStore.deleteData(request);
        return new PendingResult<>(FitStore.success());
    }
}
