/*
 * Stand-in for Google Play services' WearableListenerService: while it lives it hears the data
 * events of the in-process node (see Wearable). Peers are the host's part: whoever plays the host
 * calls onPeerConnected.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        InProcessNode node = InProcessNode.of(this);
        synchronized (node) {
            node.services.add(this);
        }
    }

    @Override
    public void onDestroy() {
        InProcessNode node = InProcessNode.of(this);
        synchronized (node) {
            node.services.remove(this);
        }
        super.onDestroy();
    }

    /**
     * Always null here; the real one binds for the Wearable listener action.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }
}
