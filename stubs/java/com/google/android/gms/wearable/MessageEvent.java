// Stand-in for the Play services client class MessageEvent (a message between the phone and a
// watch on the Wearable network), written for this project.
package com.google.android.gms.wearable;

/**
 * Test hook: the public constructor builds a message as a watch would send it, to pass to
 * onMessageReceived. Messages the phone sends are kept as MessageEvents too
 * (Wearable.getSentMessages); for those getNodeId is the node they were sent to.
 */
public class MessageEvent {
    private final String mNodeId;
    private final String mPath;
    private final byte[] mData;

    public MessageEvent(String nodeId, String path, byte[] data) {
        mNodeId = nodeId;
        mPath = path;
        mData = data;
    }

    /**
     * Test hook: the watch node at the other end (the sender of a handed-in message, the target of
     * a sent one).
     */
    public String getNodeId() {
        return mNodeId;
    }

    public String getPath() {
        return mPath;
    }

    public byte[] getData() {
        return mData;
    }

    @Override
    public String toString() {
        return "MessageEvent{" + mNodeId + ", " + mPath + ", "
                + (mData != null ? mData.length + " bytes" : "no data") + "}";
    }
}
