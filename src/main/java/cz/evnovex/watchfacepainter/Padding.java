package cz.evnovex.watchfacepainter;

/**
 * Insets of the drawable area on each side of the screen, in pixels.
 */
public class Padding {

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    /**
     * No checks are made: negative or oversized insets are stored as given.
     */
    public Padding(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
