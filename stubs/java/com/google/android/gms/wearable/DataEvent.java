// Stand-in for the Play services client class DataEvent (a change of a Wearable data item),
// written for this project.
package com.google.android.gms.wearable;

/**
 * Test hook: the public constructor builds the event a watch's put (TYPE_CHANGED) or delete
 * (TYPE_DELETED) causes, to put in a DataEventBuffer.
 */
public class DataEvent {
    public static final int TYPE_CHANGED = 1;
    public static final int TYPE_DELETED = 2;

    private final int mType;
    private final DataItem mDataItem;

    public DataEvent(int type, DataItem dataItem) {
        mType = type;
        mDataItem = dataItem;
    }

    public int getType() {
        return mType;
    }

    public DataItem getDataItem() {
        return mDataItem;
    }

    @Override
    public String toString() {
        return "DataEvent{" + (mType == TYPE_CHANGED ? "changed" : "deleted") + ", " + mDataItem + "}";
    }
}
