// Stand-in for the Play services client class DataTypeResult (a Google Fit data type answered by
// the config API), written for this project.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;

public final class DataTypeResult {
    private final Status mStatus;
    private final DataType mDataType;

    public DataTypeResult(Status status, DataType dataType) {
        mStatus = status;
        mDataType = dataType;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Null unless the status is a success.
     */
    public DataType getDataType() {
        return mDataType;
    }
}
