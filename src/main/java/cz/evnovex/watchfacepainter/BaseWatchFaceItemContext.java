/*
 * Mutable bounds plus a service Context handed to a watch face item. The owner moves or resizes
 * the item through the setters, while the item reads its bounds and asks for redraws through the
 * interface methods, which forward to the InvalidateListener.
 */
package cz.evnovex.watchfacepainter;

import android.content.Context;
import android.graphics.RectF;

public class BaseWatchFaceItemContext implements WatchFaceItemContext {
    private final Context serviceContext;
    private final InvalidateListener invalidateListener;
    private float left = 0;
    private float top = 0;
    private float width = 0;
    private float height = 0;

    public BaseWatchFaceItemContext(Context serviceContext, InvalidateListener invalidateListener) {
        this.serviceContext = serviceContext;
        this.invalidateListener = invalidateListener;
    }

    @Override
    public Context getServiceContext() {
        return serviceContext;
    }

    @Override
    public RectF getPosition() {
        // Builds a fresh RectF from the current fields on each call, so setter changes show up in
        // the next call. All values start at 0.
        return new RectF(left, top, left + width, top + height);
    }

    @Override
    public void invalidateWatchFace() {
        invalidateListener.onInvalidate();
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }
}
