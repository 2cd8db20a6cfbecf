/*
 * Gives an item its drawing rectangle, the service context and a repaint request.
 */
package cz.evnovex.watchfacepainter;

import android.content.Context;
import android.graphics.RectF;

public interface WatchFaceItemContext {
    RectF getPosition();
    Context getServiceContext();
    void invalidateWatchFace();
}
