// Stand-in for the Play services client class DataReadResult (Google Fit history data answered to
// a DataReadRequest), written for this project.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One data set per requested source, in request order, empty when nothing matched.
 */
public final class DataReadResult {
    private final Status mStatus;
    private final List<DataSet> mDataSets;

    public DataReadResult(Status status, List<DataSet> dataSets) {
        mStatus = status;
        mDataSets = Collections.unmodifiableList(new ArrayList<>(dataSets));
    }

    public Status getStatus() {
        return mStatus;
    }

    public List<DataSet> getDataSets() {
        return mDataSets;
    }

    /**
     * The first data set whose source has this type, or null when no such source was read.
     */
    public DataSet getDataSet(DataType dataType) {
        for (DataSet dataSet : mDataSets) {
            if (dataSet.getDataSource().getDataType().equals(dataType)) {
                return dataSet;
            }
        }
        return null;
    }
}
