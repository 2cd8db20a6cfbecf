/*
 * Part of the Wearable data layer stand-in (see Wearable): the node's stored items, its DataApi
 * listeners and its live WearableListenerServices, one node per application.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class InProcessNode {
    private static final Map<Context, InProcessNode> nodes = new WeakHashMap<>();

    /**
     * Each application context has one node, so only code in this process sees its items, unlike
     * the real data layer, which syncs items between paired devices.
     */
    static synchronized InProcessNode of(Context context) {
        Context application = context.getApplicationContext();
        InProcessNode node = nodes.get(application);
        if (node == null) {
            node = new InProcessNode();
            nodes.put(application, node);
        }
        return node;
    }

    final Map<String, DataItem> items = new LinkedHashMap<>();
    final Map<DataApi.DataListener, GoogleApiClient> dataListeners = new LinkedHashMap<>();
    final List<WearableListenerService> services = new ArrayList<>();

    synchronized DataItem put(PutDataRequest request) {
        // The item's URI has host local here, whereas real data items carry the source node's ID
        // as host.
        DataItem item = new DataItem(
                new Uri.Builder().scheme("wear").authority("local").path(request.getPath()).build(),
                request.getData());
        items.put(request.getPath(), item);
        final DataEventBuffer events = new DataEventBuffer(
                Collections.singletonList(new DataEvent(DataEvent.TYPE_CHANGED, item)));
        final List<DataApi.DataListener> listeners = new ArrayList<>();
        for (Map.Entry<DataApi.DataListener, GoogleApiClient> entry : dataListeners.entrySet())
            if (entry.getValue().isConnected())
                listeners.add(entry.getKey());
        final List<WearableListenerService> liveServices = new ArrayList<>(services);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (DataApi.DataListener listener : listeners)
                    listener.onDataChanged(events);
                for (WearableListenerService service : liveServices)
                    service.onDataChanged(events);
            }
        });
        return item;
    }
}
