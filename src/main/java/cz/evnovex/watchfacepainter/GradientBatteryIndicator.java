/*
 * Draws a battery level as horizontal gradient bands inside the item's rectangle, and animates it
 * while the face is both visible and charging. The setters store state and ask the item context to
 * repaint. setCharging and setVisible also start or stop a Handler loop that invalidates every 40
 * ms, and draw reads timerRunning to lift the shown level toward 100. initialize must run first,
 * because the setters and draw call the stored context.
 */
package cz.evnovex.watchfacepainter;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;

public class GradientBatteryIndicator {

    private final static int MSG_TIMER = 0;
    private final static long ANIMATION_DURATION = 5000;

    private WatchFaceItemContext itemContext;
    private boolean charging = false;
    private boolean visible = false;
    private boolean timerRunning = false;
    private int level = 0;
    private long animationStart = 0l;

    /**
     * Each timer message repaints and queues the next one, so the loop runs until stopTimer
     * removes the pending message.
     */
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
    }

    public void setLevel(int level) {
        this.level = level;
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

    /**
     * Stopping the timer before clearing the context keeps a queued step from calling a null
     * context.
     */
    public void destroy() {
        stopTimer();
        itemContext = null;
    }

    public void draw(Canvas canvas) {
        int level = this.level;

        if (timerRunning) {
            // While charging, the level pulses between the real level and 100 over one animation period
            double progress = (System.currentTimeMillis() - animationStart) % ANIMATION_DURATION / (double)ANIMATION_DURATION;
            // Example: level 40 at half a period gives cos(π) = -1, so 40 + 60 = 100 is drawn; at
            // progress 0 it stays 40.
            level += Math.round((100 - level) * (0.5 - 0.5 * Math.cos(2 * Math.PI * progress)));
        }

        RectF itemRect = itemContext.getPosition();
        Rect rect = new Rect(Math.round(itemRect.left), Math.round(itemRect.top), Math.round(itemRect.right), Math.round(itemRect.bottom));

        // Above 50, transparent-to-opaque ramps sit at both edges around a solid center, and the
        // ramps narrow as the level rises.
        if (level > 50) {
            GradientDrawable left = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xc80000, 0xffc80000 });
            ColorDrawable center = new ColorDrawable(0xffc80000);
            GradientDrawable right = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xffc80000, 0xc80000 });

            Rect rcLeft, rcCenter, rcRight;
            float quarterWidth = rect.width() / 4f;
            // Level 100 gives factor 0, so the center fills the whole width; level 91 leaves ramps
            // of 0.9 quarter each.
            if (level > 90) {
                float factor = 1 - (level - 90) / 10f;
                rcLeft = new Rect(rect.left, rect.top, Math.round(rect.left + factor * quarterWidth), rect.bottom);
                rcCenter = new Rect(rcLeft.right, rect.top, Math.round(rect.right - factor * quarterWidth), rect.bottom);
                rcRight = new Rect(rcCenter.right, rect.top, rect.right, rect.bottom);
            } else {
                // Example: level 70 gives factor 0.5, so each ramp spans 1.5 quarters and the
                // center one quarter; level 90 gives one-quarter ramps, which matches the other
                // branch at 91.
                float factor = 1 - (level - 50) / 40f;
                rcLeft = new Rect(rect.left, rect.top, Math.round(rect.left + quarterWidth + factor * quarterWidth), rect.bottom);
                rcCenter = new Rect(rcLeft.right, rect.top, Math.round(rect.right - quarterWidth - factor * quarterWidth), rect.bottom);
                rcRight = new Rect(rcCenter.right, rect.top, rect.right, rect.bottom);
            }

            left.setBounds(rcLeft);
            left.draw(canvas);
            center.setBounds(rcCenter);
            center.draw(canvas);
            right.setBounds(rcRight);
            right.draw(canvas);
        } else {
            // At 50 or below, one gradient fades in to a center color whose alpha scales with the
            // level; level 25 gives alpha 128.
            int alpha = Math.round(255 * level / 50f) << 24;
            int c1 = 0xc80000 | alpha;
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xc80000, c1, 0xc80000 });
            drawable.setBounds(rect);
            drawable.draw(canvas);
        }
    }

    /**
     * Acts only on a change of state, so repeated calls never start a second message loop.
     */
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
            this.timerRunning = true;
            animationStart = System.currentTimeMillis();
            scheduleTimer();
        }
    }

    private void scheduleTimer() {
        handler.sendEmptyMessageDelayed(MSG_TIMER, 40);
    }

    private void stopTimer() {
        if (timerRunning) {
            timerRunning = false;
            handler.removeMessages(MSG_TIMER);
        }
    }

    private void performAnimationStep() {
        itemContext.invalidateWatchFace();
    }
}
