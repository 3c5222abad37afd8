// Stand-in for the Play services client class DataApi (publishes and reads Wearable data items),
// written for this project.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DataApi {
    DataApi() {
    }

    /**
     * Keeps the item (uri wear://phone/path) for Wearable.getDataItems and answers success.
     */
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        if (!Wearable.usable(client)) {
            return new PendingResult<>(new DataItemResult(Wearable.notConnected()));
        }
        Uri uri = new Uri.Builder().scheme("wear").authority(Wearable.LOCAL_NODE_ID)
                .path(request.getPath()).build();
        Wearable.sDataItems.add(new DataItem(uri, request.getDataMap()));
        return new PendingResult<>(new DataItemResult(new Status(0)));
    }

    /**
     * A stream over the asset's bytes. Throws IllegalArgumentException for a null asset.
     */
    public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
        if (asset == null) {
            throw new IllegalArgumentException("asset must not be null");
        }
        if (!Wearable.usable(client)) {
            return new PendingResult<>(new GetFdForAssetResult(Wearable.notConnected(), null));
        }
        return new PendingResult<>(new GetFdForAssetResult(new Status(0),
                new ByteArrayInputStream(asset.getData())));
    }

    public static class DataItemResult {
        private final Status mStatus;

        DataItemResult(Status status) {
            mStatus = status;
        }

        public Status getStatus() {
            return mStatus;
        }
    }

    public static class GetFdForAssetResult {
        private final Status mStatus;
        private final InputStream mInputStream;

        GetFdForAssetResult(Status status, InputStream inputStream) {
            mStatus = status;
            mInputStream = inputStream;
        }

        public Status getStatus() {
            return mStatus;
        }

        /**
         * Null unless the status is a success.
         */
        public InputStream getInputStream() {
            return mInputStream;
        }
    }
}
