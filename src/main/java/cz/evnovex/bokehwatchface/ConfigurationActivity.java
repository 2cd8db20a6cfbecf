/*
 * Shows a grid of cards in a GridViewPager, each card titled from its row and labelled from its
 * column, all over the same bokeh background. The shape of PAGES sets how many rows and columns
 * the adapter reports.
 */
package cz.evnovex.bokehwatchface;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.wearable.view.CardFragment;
import android.support.wearable.view.FragmentGridPagerAdapter;
import android.support.wearable.view.GridViewPager;
import android.view.Gravity;

public class ConfigurationActivity extends Activity {

    private GridViewPager gridViewPager;
    private FragmentGridPagerAdapter pagerAdapter;

    static final int[] BG_IMAGES = new int[] { R.drawable.bokeh, R.drawable.bokeh };
    /**
     * Two rows of two columns; getRowCount and getColumnCount read these lengths, so changing the
     * array changes the grid.
     */
    static final Page[][] PAGES = { { new Page(0, 0, 0), new Page(0, 0, 0) }, { new Page(0, 0, 0), new Page(0, 0, 0) }};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);
        gridViewPager = findViewById(R.id.gridViewPager);

        pagerAdapter = new PagerAdapter();
        gridViewPager.setAdapter(pagerAdapter);
    }

    static class Page
    {
        public Page(int titleRes, int textRes, int iconRes) {
            this.titleRes = titleRes;
            this.textRes = textRes;
            this.iconRes = iconRes;
        }

        int titleRes;
        int textRes;
        int iconRes;
    }

    /**
     * Builds each card on demand from the grid position and uses the activity's fragment manager.
     */
    class PagerAdapter extends FragmentGridPagerAdapter
    {
        public PagerAdapter()
        {
            super(getFragmentManager());
        }

        @Override
        public Fragment getFragment(int row, int col)
        {
            // Row 1, column 0 gives the title "Row 1" and the text "Column 0".
            Page page = PAGES[row][col];
            String title = "Row " + row;
            String text = "Column " + col;
            CardFragment fragment = CardFragment.create(title, text);

            fragment.setCardGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // With expansion off, a card keeps its size instead of growing to show longer text.
            fragment.setExpansionEnabled(false);
            return fragment;
        }

        @Override
        public Drawable getBackgroundForPage(int row, int column) {
            // Every page gets the same drawable, whatever its position.
            return getResources().getDrawable(R.drawable.bokeh);
        }

        @Override
        public int getRowCount() {
            return PAGES.length;
        }

        @Override
        public int getColumnCount(int row) {
            return PAGES[row].length;
        }
    }
}
