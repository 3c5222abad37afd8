// Stand-in for the Play services client class Wearable (entry point to the Wearable network
// between the phone and its watches), written for this project.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * There is no watch: no node is connected unless a test hands one in with setConnectedNodes.
 * What the phone puts, sends and registers is kept and can be read back with the test hooks
 * below. Calls through a client that is not connected, or lacks Wearable.API, answer status code
 * 17 and are not kept.
 */
public final class Wearable {
    public static final Api<Void> API = new Api<>("Wearable.API");

    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();

    /** Host part of the uri of data items the phone puts. */
    static final String LOCAL_NODE_ID = "phone";

    static final List<Node> sConnectedNodes = new CopyOnWriteArrayList<>();
    static final List<DataItem> sDataItems = new CopyOnWriteArrayList<>();
    static final List<MessageEvent> sSentMessages = new CopyOnWriteArrayList<>();
    static final List<MessageApi.MessageListener> sMessageListeners = new CopyOnWriteArrayList<>();

    private Wearable() {
    }

    static boolean usable(GoogleApiClient client) {
        return client != null && client.hasConnectedApi(API);
    }

    static Status notConnected() {
        return new Status(17, "client not connected to the Wearable API");
    }

    /**
     * Test hook: the watch nodes that count as connected from now on (none to disconnect all).
     */
    public static void setConnectedNodes(Node... nodes) {
        sConnectedNodes.clear();
        sConnectedNodes.addAll(Arrays.asList(nodes));
    }

    /**
     * Test hook: every data item the phone put, oldest first, each with a copy of its map as put.
     */
    public static List<DataItem> getDataItems() {
        return new ArrayList<>(sDataItems);
    }

    /**
     * Test hook: every message the phone sent through a connected client, oldest first, whether or
     * not its target node was connected. getNodeId() is the target.
     */
    public static List<MessageEvent> getSentMessages() {
        return new ArrayList<>(sSentMessages);
    }

    /**
     * Test hook: the message listeners added and not removed, in the order added.
     */
    public static List<MessageApi.MessageListener> getMessageListeners() {
        return new ArrayList<>(sMessageListeners);
    }

    /**
     * Test hook: forgets connected nodes, data items, sent messages and listeners.
     */
    public static void reset() {
        sConnectedNodes.clear();
        sDataItems.clear();
        sSentMessages.clear();
        sMessageListeners.clear();
    }
}
