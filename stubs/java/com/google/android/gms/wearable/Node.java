// Stand-in for the Play services client class Node (a device, such as a watch, on the Wearable
// network), written for this project.
package com.google.android.gms.wearable;

/**
 * Test hook: the public constructor builds a watch node to hand in through
 * Wearable.setConnectedNodes or to pass to onPeerConnected / onPeerDisconnected.
 */
public class Node {
    private final String mId;
    private final String mDisplayName;

    public Node(String id, String displayName) {
        mId = id;
        mDisplayName = displayName;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public String toString() {
        return "Node{" + mId + ", " + mDisplayName + "}";
    }
}
