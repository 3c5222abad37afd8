// Stand-in for the Play services client class WearableListenerService (the service Google Play
// services calls with Wearable data changes, messages and peer changes), written for this project.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Nothing calls these callbacks by itself: a test creates the subclass with Robolectric's
 * buildService and calls them directly, with events built as the watch would send them
 * (MessageEvent, DataEventBuffer, Node constructors).
 */
public abstract class WearableListenerService extends Service
        implements MessageApi.MessageListener, NodeApi.NodeListener {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
    }

    @Override
    public void onPeerConnected(Node peer) {
    }

    @Override
    public void onPeerDisconnected(Node peer) {
    }
}
