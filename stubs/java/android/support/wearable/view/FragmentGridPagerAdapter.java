/*
 * Stand-in for the wearable UI library's FragmentGridPagerAdapter (not served by Maven Central):
 * supplies the fragment and the background of each page of a GridViewPager.
 */
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;

public abstract class FragmentGridPagerAdapter {
    private final FragmentManager fragmentManager;

    public FragmentGridPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public abstract Fragment getFragment(int row, int column);

    public abstract Drawable getBackgroundForPage(int row, int column);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);
}
