// Stand-in for the Play services client class ConfigApi (defines and looks up custom Google Fit
// data types), written for this project.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataTypeCreateRequest;
import com.google.android.gms.fitness.result.DataTypeResult;

/**
 * Custom data types of the in-process Fit store.
 */
public class ConfigApi {
    ConfigApi() {
    }

    /**
     * The custom type of that name, or status code 5003 when none was created.
     */
    public PendingResult<DataTypeResult> readDataType(GoogleApiClient client, String dataTypeName) {
        if (!FitStore.usable(client, Fitness.CONFIG_API)) {
            return new PendingResult<>(new DataTypeResult(FitStore.notConnected(), null));
        }
        DataType dataType = FitStore.getDataType(dataTypeName);
        if (dataType == null) {
            return new PendingResult<>(new DataTypeResult(
                    new Status(5003, "unknown data type " + dataTypeName), null));
        }
        return new PendingResult<>(new DataTypeResult(FitStore.success(), dataType));
    }

    /**
     * Creates the type. Creating a name again with the same fields answers the stored type; with
     * other fields it answers status code 5010.
     */
    public PendingResult<DataTypeResult> createCustomDataType(GoogleApiClient client,
                                                              DataTypeCreateRequest request) {
        if (!FitStore.usable(client, Fitness.CONFIG_API)) {
            return new PendingResult<>(new DataTypeResult(FitStore.notConnected(), null));
        }
        DataType dataType = FitStore.createDataType(request.getName(), request.getFields());
        if (dataType == null) {
            return new PendingResult<>(new DataTypeResult(
                    new Status(5010, "data type " + request.getName() + " exists with other fields"), null));
        }
        return new PendingResult<>(new DataTypeResult(FitStore.success(), dataType));
    }
}
