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
     * @param bounds layout bounds
     * @param inAmbientMode true if in ambient mode
     * @param lowBitAmbient true if ambient low bit
     * @param burnInProtection current burn-in protection setting (depending on ambient mode)
     */
    void erase(Canvas canvas, int width, int height, Rect bounds, boolean inAmbientMode, boolean lowBitAmbient, Rect burnInProtection);

    /**
     * Paints the watch face to the canvas.
     *
     * @param canvas canvas to draw to
     * @param width canvas/screen width
     * @param height canvas/screen height
     * @param bounds layout bounds
     * @param inAmbientMode true if in ambient mode
     * @param lowBitAmbient true if ambient low bit
     * @param burnInProtection current burn-in protection setting (depending on ambient mode)
     */
    void draw(Canvas canvas, int width, int height, Rect bounds, boolean inAmbientMode, boolean lowBitAmbient, Rect burnInProtection);

    /**
     * This method is called when painter is no longer needed, it allows to clean up any
     * helper resources.
     */
    void destroy();
}
