package cz.evnovex.watchfacepainter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Interface for watch face painter.
 */
public interface WatchFacePainter {
    /**
     * This method is called when the watch face is created.
     *
     * @param serviceContext service context
     * @param layout layout information about watch
     * @param invalidator listener to signal repaint
     */
    void initialize(Context serviceContext, WatchFaceLayout layout, InvalidateListener invalidator);

    /**
     * This method is called when visibility of watch face changes.
     *
     * @param visible new visibility state
     */
    void onVisibilityChanged(boolean visible);

    /**
     * Callback for anti-aliasing setup.
     *
     * @param antiAlias anti-aliasing status
     */
    void setAntiAlias(boolean antiAlias);

    /**
     * Erases previously rendered watch face to blank canvas.
     *
     * @param canvas canvas to draw to
     * @param width canvas/screen width
     * @param height canvas/screen height
     * @param padding space kept free at each edge (the chin at the bottom)
     * @param dimmed true for a plain black background, as in ambient mode
     * @param darkenBottomArea true if the lower area starts darker, under a widget
     * @param cardBounds bounds of the peeking card, empty if none
     */
    void erase(Canvas canvas, int width, int height, Rect padding, boolean dimmed, boolean darkenBottomArea, Rect cardBounds);

    /**
     * Paints the watch face to the canvas.
     *
     * @param canvas canvas to draw to
     * @param width canvas/screen width
     * @param height canvas/screen height
     * @param padding space kept free at each edge (the chin at the bottom)
     * @param dimmed true for a plain black background, as in ambient mode
     * @param drawLowerArea true if the lower area shows the battery status, false under a widget
     * @param cardBounds bounds of the peeking card, empty if none
     */
    void draw(Canvas canvas, int width, int height, Rect padding, boolean dimmed, boolean drawLowerArea, Rect cardBounds);

    /**
     * This method is called when painter is no longer needed, it allows to clean up any
     * helper resources.
     */
    void destroy();
}
