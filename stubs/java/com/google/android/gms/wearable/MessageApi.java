/*
 * Stand-in for Google Play services' MessageApi. Nothing in this tree sends a message, so a
 * listener added here never hears one.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

public class MessageApi {
    public interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    MessageApi() {
    }

    /**
     * Drops the listener; the real one registers it and returns a PendingResult.
     */
    public void addListener(GoogleApiClient client, MessageListener listener) {
    }
}
