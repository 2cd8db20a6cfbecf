/*
 * Stand-in for the Wear OS watch-face host's CanvasWatchFaceService (wearable support library,
 * not served by Maven Central). The host's part is played by whoever runs the face (the README's
 * start, the tests): it creates the engine and calls onCreate, onPropertiesChanged,
 * onApplyWindowInsets, onVisibilityChanged, onAmbientModeChanged, onTimeTick and
 * onPeekCardPositionUpdate, and onDestroy. The engine keeps what the face reads back, and
 * invalidate() draws a frame through onDraw on a canvas the size of the display, as the host's
 * renderer would, until the engine is destroyed.
 */
package android.support.wearable.watchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;

public abstract class CanvasWatchFaceService extends WallpaperService {
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";

    @Override
    public abstract Engine onCreateEngine();

    public class Engine extends WallpaperService.Engine {
        private final Handler drawHandler = new Handler(Looper.getMainLooper());
        private boolean visible = false;
        private boolean ambient = false;
        private boolean drawPending = false;
        private boolean destroyed = false;
        private Rect peekCardPosition = new Rect();
        private WatchFaceStyle watchFaceStyle;

        private final Runnable drawFrame = new Runnable() {
            @Override
            public void run() {
                drawPending = false;
                DisplayMetrics dm = getResources().getDisplayMetrics();
                Bitmap frame = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
                onDraw(new Canvas(frame), new Rect(0, 0, dm.widthPixels, dm.heightPixels));
                frame.recycle();
            }
        };

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            this.watchFaceStyle = watchFaceStyle;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            // Only this body records the mode, so an override that skips super leaves
            // isInAmbientMode stale; the library tracks it itself.
            ambient = inAmbientMode;
        }

        public boolean isInAmbientMode() {
            return ambient;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // The same holds for isVisible, which the platform tracks without this body.
            this.visible = visible;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        public void onPeekCardPositionUpdate(Rect rect) {
            peekCardPosition = new Rect(rect);
        }

        public Rect getPeekCardPosition() {
            return peekCardPosition;
        }

        @Override
        public void onDestroy() {
            destroyed = true;
            drawHandler.removeCallbacks(drawFrame);
        }

        public void invalidate() {
            if (drawPending || destroyed)
                return;
            drawPending = true;
            drawHandler.post(drawFrame);
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
