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

    public final int cardPeekMode;
    public final int backgroundVisibility;
    public final int ambientPeekMode;
    public final boolean showSystemUiTime;
    public final int statusBarGravity;
    public final int hotwordIndicatorGravity;

    private WatchFaceStyle(Builder builder) {
        cardPeekMode = builder.cardPeekMode;
        backgroundVisibility = builder.backgroundVisibility;
        ambientPeekMode = builder.ambientPeekMode;
        showSystemUiTime = builder.showSystemUiTime;
        statusBarGravity = builder.statusBarGravity;
        hotwordIndicatorGravity = builder.hotwordIndicatorGravity;
    }

    public static class Builder {
        private int cardPeekMode;
        private int backgroundVisibility;
        private int ambientPeekMode;
        private boolean showSystemUiTime = true;
        private int statusBarGravity;
        private int hotwordIndicatorGravity;

        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int cardPeekMode) {
            this.cardPeekMode = cardPeekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            this.backgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setAmbientPeekMode(int ambientPeekMode) {
            this.ambientPeekMode = ambientPeekMode;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            this.showSystemUiTime = showSystemUiTime;
            return this;
        }

        public Builder setStatusBarGravity(int statusBarGravity) {
            this.statusBarGravity = statusBarGravity;
            return this;
        }

        public Builder setHotwordIndicatorGravity(int hotwordIndicatorGravity) {
            this.hotwordIndicatorGravity = hotwordIndicatorGravity;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(this);
        }
    }
}
