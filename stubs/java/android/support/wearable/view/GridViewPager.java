/*
 * Stand-in for the wearable UI library's GridViewPager (not served by Maven Central): shows one
 * page of the adapter's rows and columns (its background and its fragment) and moves one page on
 * a swipe: across for columns, up and down for rows.
 */
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {
    private FragmentGridPagerAdapter adapter;
    private int row = 0;
    private int column = 0;
    private float downX;
    private float downY;

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentGridPagerAdapter adapter) {
        this.adapter = adapter;
        showPage(0, 0);
    }

    private void showPage(int newRow, int newColumn) {
        row = newRow;
        column = newColumn;
        setBackground(adapter.getBackgroundForPage(row, column));
        adapter.getFragmentManager().beginTransaction()
                .replace(getId(), adapter.getFragment(row, column))
                .commit();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Takes every touch, so the views of a page never get taps; the library intercepts only
        // drags.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (adapter == null || Math.max(Math.abs(dx), Math.abs(dy)) < ViewConfiguration.get(getContext()).getScaledTouchSlop())
                    return true;
                // A swipe to the left shows the next column, a swipe up the next row.
                if (Math.abs(dx) > Math.abs(dy)) {
                    int next = column + (dx < 0 ? 1 : -1);
                    if (next >= 0 && next < adapter.getColumnCount(row))
                        showPage(row, next);
                } else {
                    int next = row + (dy < 0 ? 1 : -1);
                    if (next >= 0 && next < adapter.getRowCount())
                        showPage(next, Math.min(column, adapter.getColumnCount(next) - 1));
                }
                return true;
        }
        return true;
    }
}
