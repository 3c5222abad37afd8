// Stand-in for the Play services client class MessageApi (sends and receives messages on the
// Wearable network), written for this project.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class MessageApi {
    MessageApi() {
    }

    /**
     * Keeps the message (Wearable.getSentMessages). Succeeds when a node with that id is
     * connected; otherwise answers status code 4000.
     */
    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
                                                        String path, byte[] data) {
        if (!Wearable.usable(client)) {
            return new PendingResult<>(new SendMessageResult(Wearable.notConnected()));
        }
        Wearable.sSentMessages.add(new MessageEvent(nodeId, path, data != null ? data.clone() : null));
        for (Node node : Wearable.sConnectedNodes) {
            if (node.getId() != null && node.getId().equals(nodeId)) {
                return new PendingResult<>(new SendMessageResult(new Status(0)));
            }
        }
        return new PendingResult<>(new SendMessageResult(
                new Status(4000, "node " + nodeId + " is not connected")));
    }

    /**
     * Keeps the listener (Wearable.getMessageListeners); adding it again keeps it once.
     */
    public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
        if (!Wearable.usable(client)) {
            return new PendingResult<>(Wearable.notConnected());
        }
        if (listener != null && !Wearable.sMessageListeners.contains(listener)) {
            Wearable.sMessageListeners.add(listener);
        }
        return new PendingResult<>(new Status(0));
    }

    /**
     * Succeeds also for null or a listener that was never added; then nothing is removed.
     */
    public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
        if (!Wearable.usable(client)) {
            return new PendingResult<>(Wearable.notConnected());
        }
        if (listener != null) {
            Wearable.sMessageListeners.remove(listener);
        }
        return new PendingResult<>(new Status(0));
    }

    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    public static class SendMessageResult {
        private final Status mStatus;

        SendMessageResult(Status status) {
            mStatus = status;
        }

        public Status getStatus() {
            return mStatus;
        }
    }
}
