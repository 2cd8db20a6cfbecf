/*
 * Robolectric test for the card grid of ConfigurationActivity. It reads the visible texts from the
 * grid view and swipes with synthetic down and up events. Each swipe is a 120-pixel drag over 100
 * ms. The main looper runs after every swipe so the page change is settled before the next read.
 */
package cz.evnovex.bokehwatchface;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {
    /**
     * Joins the text of every TextView under the grid in depth-first order with a space after
     * each, then trims the last space.
     */
    private static String card(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.findViewById(R.id.gridViewPager), texts);
        return texts.toString().trim();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView)
            texts.append(((TextView) view).getText()).append(' ');
        else if (view instanceof ViewGroup)
            for (int idx = 0; idx < ((ViewGroup) view).getChildCount(); idx++)
                collect(((ViewGroup) view).getChildAt(idx), texts);
    }

    private static void swipe(View view, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        // Both events start at 150,150; the up event lands dx, dy away, e.g. 30,150 for a left
        // swipe of 120.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 150 + dx, 150 + dy, 0));
        Host.idle();
    }

    @Test
    public void cardGridShowsOnePageAndMovesOnASwipe() {
        Activity activity = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        Host.idle();
        View grid = activity.findViewById(R.id.gridViewPager);
        assertEquals("Row 0 Column 0", card(activity));

        swipe(grid, -120, 0);
        assertEquals("Row 0 Column 1", card(activity));
        // A second left swipe leaves column 1 shown, so in row 0 the grid stops there.
        swipe(grid, -120, 0);
        assertEquals("Row 0 Column 1", card(activity));
        swipe(grid, 0, -120);
        // An upward swipe moves to row 1 and keeps the column.
        assertEquals("Row 1 Column 1", card(activity));
        swipe(grid, 120, 0);
        assertEquals("Row 1 Column 0", card(activity));
    }
}
