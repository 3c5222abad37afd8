// Stand-in for the Play services client class NodeApi (lists the devices on the Wearable
// network), written for this project.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A class here, where Play services has an interface; it offers only getConnectedNodes, which
 * answers the nodes set through Wearable.setConnectedNodes, with no addListener or getLocalNode.
 */
public class NodeApi {
    NodeApi() {
    }

    /**
     * The nodes handed in with Wearable.setConnectedNodes; none by default.
     */
    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        if (!Wearable.usable(client)) {
            return new PendingResult<>(new GetConnectedNodesResult(Wearable.notConnected(),
                    Collections.<Node>emptyList()));
        }
        return new PendingResult<>(new GetConnectedNodesResult(new Status(0),
                new ArrayList<>(Wearable.sConnectedNodes)));
    }

    public interface NodeListener {
        void onPeerConnected(Node peer);

        void onPeerDisconnected(Node peer);
    }

    public static class GetConnectedNodesResult {
        private final Status mStatus;
        private final List<Node> mNodes;

        GetConnectedNodesResult(Status status, List<Node> nodes) {
            mStatus = status;
            mNodes = Collections.unmodifiableList(nodes);
        }

        public Status getStatus() {
            return mStatus;
        }

        public List<Node> getNodes() {
            return mNodes;
        }
    }
}
