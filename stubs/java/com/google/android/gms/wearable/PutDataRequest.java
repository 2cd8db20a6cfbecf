/*
 * Stand-in for Google Play services' PutDataRequest: a path and the bytes to store there.
 */
package com.google.android.gms.wearable;

public class PutDataRequest {
    private final String path;
    private byte[] data;

    private PutDataRequest(String path) {
        this.path = path;
    }

    public static PutDataRequest create(String path) {
        return new PutDataRequest(path);
    }

    public PutDataRequest setData(byte[] data) {
        this.data = data;
        return this;
    }

    /**
     * Package-private here, though the real PutDataRequest has a public getPath.
     */
    String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }
}
