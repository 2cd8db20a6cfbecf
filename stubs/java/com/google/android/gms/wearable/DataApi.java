/*
 * Stand-in for Google Play services' DataApi, over the in-process node (see Wearable).
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

public class DataApi {
    public interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    public static class DataItemResult {
        private final Status status;

        DataItemResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    DataApi() {
    }

    public void addListener(GoogleApiClient client, DataListener listener) {
        InProcessNode node = InProcessNode.of(client.getContext());
        synchronized (node) {
            node.dataListeners.put(listener, client);
        }
    }

    public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) {
        InProcessNode node = InProcessNode.of(client.getContext());
        synchronized (node) {
            return new PendingResult<>(new DataItemBuffer(new ArrayList<>(node.items.values())));
        }
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        InProcessNode.of(client.getContext()).put(request);
        // The status here is always a success, whereas the status returned by Play services can
        // report a failure.
        return new PendingResult<>(new DataItemResult(new Status(true, "Success")));
    }
}
