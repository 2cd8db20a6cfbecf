/*
 * Stand-in for Google Play services' MessageEvent: a message from another node.
 */
package com.google.android.gms.wearable;

/**
 * No methods here; the real one gives path, data and source node ID.
 */
public interface MessageEvent {
}
