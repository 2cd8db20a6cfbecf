/*
 * Stand-in for the Wear OS watch-face host's WatchFaceStyle (wearable support library, not served
 * by Maven Central): how the host shows cards, the background, system time and indicators over a
 * face.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public static final int PEEK_MODE_VARIABLE = 0;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;
    public static final int AMBIENT_PEEK_MODE_HIDDEN = 1;

    private int cardPeekMode;
    private int backgroundVisibility;
    private int ambientPeekMode;
    private boolean showSystemUiTime = true;
    private int statusBarGravity;
    private int hotwordIndicatorGravity;

    public static class Builder {
        private final WatchFaceStyle style = new WatchFaceStyle();

        /**
         * The service is ignored in this stub, whereas the library's builder records the service's
         * component name in the style.
         */
        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int cardPeekMode) {
            style.cardPeekMode = cardPeekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            style.backgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setAmbientPeekMode(int ambientPeekMode) {
            style.ambientPeekMode = ambientPeekMode;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            style.showSystemUiTime = showSystemUiTime;
            return this;
        }

        public Builder setStatusBarGravity(int statusBarGravity) {
            style.statusBarGravity = statusBarGravity;
            return this;
        }

        public Builder setHotwordIndicatorGravity(int hotwordIndicatorGravity) {
            style.hotwordIndicatorGravity = hotwordIndicatorGravity;
            return this;
        }

        public WatchFaceStyle build() {
            // Every build() here returns the same instance, so later setter calls change styles
            // already built.
            return style;
        }
    }
}
