/*
 * Single-method callback handed to a painter to signal a repaint.
 */
package cz.evnovex.watchfacepainter;

public interface InvalidateListener {
    void onInvalidate();
}
