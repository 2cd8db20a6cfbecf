/*
 * Stand-in for the wearable UI library's CardFragment (not served by Maven Central): a card with
 * a title and a text, placed by its gravity.
 */
package android.support.wearable.view;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CardFragment extends Fragment {
    private static final String KEY_TITLE = "title";
    private static final String KEY_TEXT = "text";

    private int cardGravity = Gravity.BOTTOM;
    private boolean expansionEnabled = true;

    public static CardFragment create(CharSequence title, CharSequence text) {
        CardFragment fragment = new CardFragment();
        Bundle args = new Bundle();
        args.putCharSequence(KEY_TITLE, title);
        args.putCharSequence(KEY_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCardGravity(int gravity) {
        cardGravity = gravity;
    }

    public void setExpansionEnabled(boolean enabled) {
        expansionEnabled = enabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This stub builds the card as a plain white LinearLayout with no scrolling, whereas the
        // wearable library places the content inside a scrollable card frame.
        FrameLayout root = new FrameLayout(getActivity());
        LinearLayout card = new LinearLayout(getActivity());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        card.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(getActivity());
        title.setText(getArguments().getCharSequence(KEY_TITLE));
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        TextView text = new TextView(getActivity());
        text.setText(getArguments().getCharSequence(KEY_TEXT));
        text.setTextColor(Color.DKGRAY);
        // A card that may not expand shows as many lines as fit, a card that may shows them all.
        if (!expansionEnabled)
            text.setMaxLines(3);
        card.addView(title);
        card.addView(text);
        root.addView(card, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, cardGravity));
        return root;
    }
}
