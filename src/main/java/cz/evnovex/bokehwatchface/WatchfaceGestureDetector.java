/*
 * Watches a stream of touch events for two gestures: a one-finger tap below a height threshold,
 * reported as widget settings, and a two-finger tap, reported as watch settings. A finger counts
 * as tapping only if it lifts at exactly the raw screen point where it went down. Every event must
 * be passed to onTouchEvent in order. Each ACTION_DOWN starts a fresh gesture, and a third finger
 * or a second pointer-down cancels the gesture.
 */
package cz.evnovex.bokehwatchface;

import android.graphics.PointF;
import android.view.MotionEvent;

public class WatchfaceGestureDetector
{
    public interface WatchfaceGestureListener {
        void onWidgetSettingsGesture();
        void onWatchSettingsGesture();
    }

    private WatchfaceGestureListener listener = null;
    private PointF firstFingerPos = null;
    private int firstFingerId = -1;

    private PointF secondFingerPos = null;
    private int secondFingerId = -1;

    /**
     * Set once the first of two fingers lifts without moving; ACTION_UP then reports watch
     * settings instead of widget settings.
     */
    private boolean secondFingerTap = false;

    /**
     * Raw screen y in pixels; a one-finger tap fires only strictly below it. With 200, a tap at y
     * 250 fires and one at y 150 does nothing.
     */
    private int widgetThreshold = 0;

    public void setWatchfaceGestureListener(WatchfaceGestureListener listener) {
        this.listener = listener;
    }

    public void setWidgetThreshold(int widgetThreshold)
    {
        this.widgetThreshold = widgetThreshold;
    }

    public void onTouchEvent(MotionEvent event)
    {
        // Pointer ids stay fixed for the life of a finger, unlike indexes, which shift as other
        // fingers lift.
        int finger = event.getPointerId(event.getActionIndex());
        // Raw screen coordinates of the finger that went down or up, so taps are compared
        // independent of view offsets.
        PointF pos = new PointF(event.getX(event.getActionIndex()) + event.getRawX() - event.getX(),
                event.getY(event.getActionIndex()) + event.getRawY() - event.getY());
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts with no second finger and no two-finger tap.
                clearGesture();
                // For ACTION_DOWN the action index is 0, so this raw point equals pos and can be
                // compared exactly on ACTION_UP.
                firstFingerPos = new PointF(event.getRawX(), event.getRawY());
                firstFingerId = finger;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // An action index above 1 means a third finger. Clearing leaves firstFingerPos
                // null, so the final ACTION_UP reports nothing.
                if (event.getActionIndex() > 1) {
                    // more than two fingers
                    clearGesture();
                } else {
                    if (secondFingerPos != null)
                    {
                        // already detected two fingers
                        clearGesture();
                    } else {
                        secondFingerPos = pos;
                        secondFingerId = finger;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (firstFingerPos != null)
                {
                    // Exact float equality, so moving even one pixel means no tap.
                    if (pos.x == firstFingerPos.x && pos.y == firstFingerPos.y)
                    {
                        // tap
                        if (!secondFingerTap)
                        {
                            if (pos.y > widgetThreshold) {
                                if (listener != null) {
                                    listener.onWidgetSettingsGesture();
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.onWatchSettingsGesture();
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (firstFingerPos != null)
                {
                    // If the first finger lifts first, the two are swapped. firstFingerPos then
                    // tracks the finger still down for ACTION_UP, and secondFingerPos holds the
                    // lifted finger's start point for the check below.
                    if (finger == firstFingerId) {
                        // swap
                        int swapFinger = firstFingerId;
                        firstFingerId = secondFingerId;
                        secondFingerId = swapFinger;
                        PointF swapPos = firstFingerPos;
                        firstFingerPos = secondFingerPos;
                        secondFingerPos = swapPos;
                    }
                    if (pos.x == secondFingerPos.x && pos.y == secondFingerPos.y)
                    {
                        // tap
                        secondFingerTap = true;
                    }
                }
        }
    }

    private void clearGesture()
    {
        firstFingerId = -1;
        firstFingerPos = null;
        secondFingerId = -1;
        secondFingerPos = null;
        secondFingerTap = false;
    }
}
