/*
 * Stand-in for Google Play services' Wearable data layer (com.google.android.gms:play-services-
 * wearable), which Maven Central does not serve. It is one in-process node: the phone app and the
 * watch face of this tree share it, as if paired. Data items are stored by path; putDataItem
 * answers success and hands a TYPE_CHANGED event to every DataApi listener of a connected client
 * and to every live WearableListenerService; getDataItems returns the stored items. Each
 * application (each process) has its own node.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

/**
 * Only DataApi and MessageApi here; the real Wearable also has NodeApi.
 */
public final class Wearable {
    public static final Api API = new Api("Wearable.API");
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();

    private Wearable() {
    }
}
