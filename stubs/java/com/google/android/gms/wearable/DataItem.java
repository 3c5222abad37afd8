// Stand-in for the Play services client class DataItem (a piece of data shared between the phone
// and a watch on the Wearable network), written for this project.
package com.google.android.gms.wearable;

import android.net.Uri;

/**
 * Test hook: the public constructor builds an item as a watch would publish it, e.g.
 * new DataItem(Uri.parse("wear://watch-1/ecg"), map). Items the phone puts get the uri
 * wear://phone/path (Wearable.getDataItems). Its map is read through DataMapItem.fromDataItem.
 */
public class DataItem {
    private final Uri mUri;
    private final DataMap mDataMap;

    public DataItem(Uri uri, DataMap dataMap) {
        mUri = uri;
        mDataMap = dataMap != null ? dataMap.copy() : new DataMap();
    }

    public Uri getUri() {
        return mUri;
    }

    DataMap getDataMap() {
        return mDataMap;
    }

    @Override
    public String toString() {
        return "DataItem{" + mUri + ", " + mDataMap + "}";
    }
}
