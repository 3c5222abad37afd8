// Stand-in for the Play services client class PutDataRequest (a Wearable data item to publish),
// written for this project.
package com.google.android.gms.wearable;

public class PutDataRequest {
    private final String mPath;
    private final DataMap mDataMap;

    PutDataRequest(String path, DataMap dataMap) {
        mPath = path;
        mDataMap = dataMap;
    }

    String getPath() {
        return mPath;
    }

    DataMap getDataMap() {
        return mDataMap;
    }

    @Override
    public String toString() {
        return "PutDataRequest{" + mPath + ", " + mDataMap + "}";
    }
}
