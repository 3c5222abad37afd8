// Stand-in for the Play services client class DataMapItem (reads a Wearable data item as a
// DataMap), written for this project.
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap mDataMap;

    private DataMapItem(DataMap dataMap) {
        mDataMap = dataMap;
    }

    /**
     * Each call gives a fresh copy of the item's map.
     */
    public static DataMapItem fromDataItem(DataItem dataItem) {
        return new DataMapItem(dataItem.getDataMap().copy());
    }

    public DataMap getDataMap() {
        return mDataMap;
    }
}
