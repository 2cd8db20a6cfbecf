/*
 * Holds the screen size, the shape flag and the insets in final fields for painters.
 */
package cz.evnovex.watchfacepainter;

import android.graphics.Rect;

/**
 * Container for information about watch face layout.
 */
public class WatchFaceLayout {

    public final int width;
    public final int height;
    public final boolean isRound;
    public final Padding insets;

    public WatchFaceLayout(int width, int height, boolean isRound, Padding insets) {
        this.width = width;
        this.height = height;
        this.isRound = isRound;
        this.insets = insets;
    }

    /**
     * Subtracts each inset from its edge; a 400x400 screen with only a 30 px bottom inset gives
     * (0, 0, 400, 370).
     */
    public Rect getDrawableRect() {
        return new Rect(insets.left, insets.top, width - insets.right, height - insets.bottom);
    }
}
