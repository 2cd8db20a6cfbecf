/*
 * Stand-in for Google Play services' DataItemBuffer: the node's stored items.
 */
package com.google.android.gms.wearable;

import java.util.Iterator;
import java.util.List;

public class DataItemBuffer implements Iterable<DataItem> {
    private final List<DataItem> items;

    DataItemBuffer(List<DataItem> items) {
        this.items = items;
    }

    @Override
    public Iterator<DataItem> iterator() {
        return items.iterator();
    }

    /** Frees the buffer: it holds no items afterwards. */
    public void release() {
        items.clear();
    }
}
