/*
 * Draws a square battery icon chosen from seven scaled drawables. While the device is charging and
 * the item is visible, it animates the icon by stepping upward from the current level once per
 * second on a Handler. initialize must run before any other call: it stores the item context used
 * for drawing and invalidation, and it sizes the icons from that context's width.
 */
package cz.evnovex.watchfacepainter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;

public class BatteryIndicator {
    private static final String TAG = "BatteryIndicator";
    private static final int MSG_TIMER = 0;
    private static final long ANIMATION_DURATION = 1000;
    private Bitmap[] batteryBitmap = new Bitmap[7];
    /**
     * Upper percent bounds for bitmap indexes 0 to 5; anything above 95 maps to index 6.
     */
    private int[] batteryBitmapLevels = {
        5, 15, 35, 65, 85, 95
    };
    private WatchFaceItemContext itemContext;
    private int levelIdx = 0;
    private boolean charging = false;
    private boolean visible = false;
    private boolean timerRunning = false;
    private int animationIdx = 0;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMER:
                    performAnimationStep();
                    scheduleTimer();
                    break;
            }
        }
    };

    public void initialize(WatchFaceItemContext itemContext) {
        this.itemContext = itemContext;
        RectF position = itemContext.getPosition();
        final int width = Math.round(position.width());
        batteryBitmap[0] = loadAndResizeBitmap(R.drawable.battery_empty, width);
        batteryBitmap[1] = loadAndResizeBitmap(R.drawable.battery_10, width);
        batteryBitmap[2] = loadAndResizeBitmap(R.drawable.battery_25, width);
        batteryBitmap[3] = loadAndResizeBitmap(R.drawable.battery_50, width);
        batteryBitmap[4] = loadAndResizeBitmap(R.drawable.battery_75, width);
        batteryBitmap[5] = loadAndResizeBitmap(R.drawable.battery_90, width);
        batteryBitmap[6] = loadAndResizeBitmap(R.drawable.battery_full, width);
    }

    /**
     * Picks the first index whose bound is at least percent, or 6 past the last bound. For
     * example, 50 gives 3 (35 < 50 <= 65), 5 gives 0 and 100 gives 6.
     */
    public void setLevel(int percent) {
        for (int idx = 0; idx <= batteryBitmapLevels.length; idx++) {
            if (idx == batteryBitmapLevels.length || percent <= batteryBitmapLevels[idx]) {
                levelIdx = idx;
                break;
            }
        }
        itemContext.invalidateWatchFace();
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
        itemContext.invalidateWatchFace();
        setupTimer();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        setupTimer();
    }

    public void destroy() {
        stopTimer();
        itemContext = null;
        for (Bitmap bmp : batteryBitmap) {
            bmp.recycle();
        }
    }

    public void draw(Canvas canvas) {
        RectF position = itemContext.getPosition();
        // While charging, the animated index is drawn in place of the level index.
        canvas.drawBitmap(batteryBitmap[charging ? animationIdx : levelIdx], position.left, position.top, null);
    }

    /**
     * Scales to size x size whatever the drawable's aspect ratio, then recycles the decoded
     * original.
     */
    private Bitmap loadAndResizeBitmap(int bitmapId, int size) {
        Bitmap full = BitmapFactory.decodeResource(itemContext.getServiceContext().getResources(), bitmapId);
        Bitmap scaled = Bitmap.createScaledBitmap(full, size, size, true);
        full.recycle();
        return scaled;
    }

    private void setupTimer() {
        if (isTimerNecessary() && !timerRunning) {
            startTimer();
        } else if (!isTimerNecessary() && timerRunning) {
            stopTimer();
        }
    }

    private boolean isTimerNecessary() {
        return visible && charging;
    }

    private void startTimer() {
        if (!timerRunning) {
            timerRunning = true;
            animationIdx = levelIdx;
            scheduleTimer();
        }
    }

    private void scheduleTimer() {
        // Aligns each tick to the next whole wall-clock second: at a time ending in 250 ms, the
        // delay is 750 ms.
        final long delay = ANIMATION_DURATION - (System.currentTimeMillis() % ANIMATION_DURATION);
        handler.sendEmptyMessageDelayed(MSG_TIMER, delay);
    }

    private void stopTimer() {
        if (timerRunning) {
            timerRunning = false;
            handler.removeMessages(MSG_TIMER);
        }
    }


    private void performAnimationStep() {
        animationIdx++;
        // Wraps back to the level icon after the full icon, so at level 6 each tick just redraws
        // the full icon.
        if (animationIdx >= batteryBitmap.length) {
            animationIdx = levelIdx;
        }
        itemContext.invalidateWatchFace();
    }

}
