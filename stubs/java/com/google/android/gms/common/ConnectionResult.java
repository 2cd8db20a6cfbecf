/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms:play-services),
 * which Maven Central does not serve. Written from this project's callers: a failed connection
 * and the intent that could resolve it.
 */
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {
    private final PendingIntent resolution;

    public ConnectionResult(PendingIntent resolution) {
        this.resolution = resolution;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public PendingIntent getResolution() {
        return resolution;
    }
}
