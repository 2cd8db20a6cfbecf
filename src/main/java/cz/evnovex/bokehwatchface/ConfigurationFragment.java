package cz.evnovex.bokehwatchface;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class ConfigurationFragment extends Fragment implements BackButtonFragment {

    /**
     * SimpleDateFormat patterns. selectedDateOption is an index into this array, and
     * hideSelectionPanel reports the pattern at that index, so the order must match dateOptions,
     * which rebuildDateOptions fills index for index.
     */
    private static final String[] DATE_FORMAT_OPTIONS = {"M/d", "yy/M/d", "yyyy/M/d", "EEE M/d", "MMM d", "MMM d, yy", "MMM d, yyyy", "d.M.", "d.M.yy", "d.M.yyyy", "EEE d.M.", "d. MMM", "d. MMM yy", "d. MMM yyyy"};
    /**
     * Index 0 is the 12-hour pattern and index 1 the 24-hour one. They pair by index with the
     * labels in TIME_FORMAT_OPTIONS_DESCR.
     */
    private static final String[] TIME_FORMAT_OPTIONS = {"h:mm", "H:mm"};
    /**
     * Placeholder entries that onCreateView overwrites with localized labels. The array is static,
     * so every instance shares it.
     */
    private static final String[] TIME_FORMAT_OPTIONS_DESCR = {"", ""};

    // scales all animation durations
    private static final int ANIM_MULTIPLIER = 1;

    private String dateFormat = "MMM d, yy";
    private String timeFormat = "h:mm";
    private boolean parallaxEffect = true;

    /**
     * The locale in which the sample dates are rendered. setWatchLocale replaces it and re-renders
     * them.
     */
    private Locale watchLocale = Locale.getDefault();
    /**
     * One fixed instant, taken when the fragment is created, used to preview every date pattern.
     */
    private Date mockupDate = new Date();
    /**
     * Display labels, parallel by index to the option arrays. The panel's rows and the settings
     * rows show these labels.
     */
    private String[] dateOptions;
    private String[] timeOptions;
    private String[] parallaxOptions;

    /**
     * The chosen indices, which all start at 0. For parallax, 0 means on and 1 means off.
     */
    private int selectedDateOption = 0;
    private int selectedTimeOption = 0;
    private int selectedParallaxOption = 0;

    private ViewGroup buttonDateFormat;
    private ViewGroup buttonTimeFormat;
    private ViewGroup buttonParallaxEffect;

    private View selectionPanel;
    private TextView selectionTitle;
    private TextView selectionValue;
    private LinearLayout selectionList;

    /**
     * Index that was active when the panel opened. A back press reports it again, so the setting
     * stays unchanged.
     */
    private int originalSelection;
    /**
     * The tapped row. Child 0 is taken as its title and child 1 as its value, and these are the
     * views the panel's labels animate from and back to.
     */
    private ViewGroup originalEpicenter;
    private TextView originalTitle;
    private TextView originalValue;
    /**
     * Holds the bold face briefly in onCreateView and then the regular one, which
     * showSelectionPanel applies to the option rows.
     */
    private Typeface typeface;
    private View settingsPanel;

    private ConfigurationFragmentListener listener;

    public ConfigurationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configuration, container, false);

        // Must be allocated before rebuildDateOptions fills it. At this point buttonDateFormat is
        // still null, so that call only formats the samples.
        dateOptions = new String[DATE_FORMAT_OPTIONS.length];
        rebuildDateOptions();

        TIME_FORMAT_OPTIONS_DESCR[0] = getString(R.string.cycle12hour);
        TIME_FORMAT_OPTIONS_DESCR[1] = getString(R.string.cycle24hour);
        timeOptions = new String[TIME_FORMAT_OPTIONS.length];
        for (int idx=0; idx<TIME_FORMAT_OPTIONS.length; idx++) timeOptions[idx] = TIME_FORMAT_OPTIONS_DESCR[idx];

        // Index 0 is "on", matching parallaxEffect?0:1 in initialize and selectedParallaxOption==0
        // in hideSelectionPanel.
        parallaxOptions = new String[]{ getString(R.string.on), getString(R.string.off) };

        selectionPanel = view.findViewById(R.id.panelSelection);
        selectionTitle = selectionPanel.findViewById(R.id.selectionTitle);
        selectionValue = selectionPanel.findViewById(R.id.selectionValue);
        selectionList = selectionPanel.findViewById(R.id.selectionList);

        // The bold face goes to the titles. The field is then reassigned to the regular face for
        // the values and the option rows.
        typeface = Typeface.createFromAsset(getResources().getAssets(), "Syncopate-Bold.ttf");
        ((TextView)view.findViewById(R.id.labelDateFormat)).setTypeface(typeface);
        ((TextView)view.findViewById(R.id.labelTimeFormat)).setTypeface(typeface);
        ((TextView)view.findViewById(R.id.labelParallaxEffect)).setTypeface(typeface);
        selectionTitle.setTypeface(typeface);
        typeface = Typeface.createFromAsset(getResources().getAssets(), "Syncopate-Regular.ttf");
        ((TextView)view.findViewById(R.id.valueDateFormat)).setTypeface(typeface);
        ((TextView)view.findViewById(R.id.valueTimeFormat)).setTypeface(typeface);
        ((TextView)view.findViewById(R.id.valueParallaxEffect)).setTypeface(typeface);
        selectionValue.setTypeface(typeface);

        buttonDateFormat = view.findViewById(R.id.buttonDateFormat);
        buttonDateFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectionPanel(buttonDateFormat, dateOptions, selectedDateOption);
            }
        });

        buttonTimeFormat = view.findViewById(R.id.buttonTimeFormat);
        buttonTimeFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectionPanel(buttonTimeFormat, timeOptions, selectedTimeOption);
            }
        });

        buttonParallaxEffect = view.findViewById(R.id.buttonParallaxEffect);
        buttonParallaxEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectionPanel(buttonParallaxEffect, parallaxOptions, selectedParallaxOption);
            }
        });

        settingsPanel = view.findViewById(R.id.settingsPanel);
        // Shows the current labels. It needs all three label arrays built above.
        updateSettingsPanel(view);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ConfigurationFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ConfigurationFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the back subscription before the listener reference is cleared.
        listener.onSubscribeForBackButton(null);
        listener = null;
    }

    @Override
    public void onBackPressed() {
        // Closing on back keeps the value that was active when the panel opened.
        hideSelectionPanel(originalSelection);
    }

    public void setWatchLocale(Locale watchLocale) {
        // Because updateSettingsPanel gets getView(), this needs the fragment's view to exist.
        this.watchLocale = watchLocale;
        rebuildDateOptions();
        updateSettingsPanel(getView());
    }

    public void initialize(String dateFormat, String timeFormat, boolean parallaxEffect) {
        // indexOf returns -1 for an unknown pattern, and Math.max clamps it to 0. For example,
        // "d/M" is not in the list, gives -1 and falls back to index 0, "M/d".
        selectedDateOption = Math.max(0, Arrays.asList(DATE_FORMAT_OPTIONS).indexOf(dateFormat));
        selectedTimeOption = Math.max(0, Arrays.asList(TIME_FORMAT_OPTIONS).indexOf(timeFormat));
        selectedParallaxOption = parallaxEffect?0:1;
        updateSettingsPanel(getView());
    }

    /**
     * Builds one 48 dp row per value, and tapping a row calls hideSelectionPanel with its index.
     * The row at activeSelection gets a one-shot pre-draw listener because its position is known
     * only after layout. The panel is made visible at the end so that layout and that listener can
     * run, and the fragment subscribes for back presses.
     */
    private void showSelectionPanel(final ViewGroup selectionButton, String[] values, final int activeSelection) {
        originalSelection = activeSelection;
        // Converts 48 dp to pixels: at density 2.0 this gives 96 px.
        int optionHeight = Math.round(48f * getResources().getDisplayMetrics().density);
        // Rows from a previous opening are discarded.
        selectionList.removeAllViews();
        for (int idx = 0; idx < values.length; idx++) {
            final TextView optionText = new TextView(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, optionHeight);
            optionText.setTypeface(typeface);
            selectionList.addView(optionText);
            optionText.setLayoutParams(lp);
            optionText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            optionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            optionText.setText(values[idx]);
            optionText.setBackgroundResource(R.drawable.button_bg);

            // Final copy of the loop index for the click listener to capture.
            final int optionSelection = idx;
            optionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSelectionPanel(optionSelection);
                }
            });

            if(idx == activeSelection) {
                // The panel's value label starts out showing the active option's text.
                selectionValue.setText(optionText.getText());

                optionText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removed first so that it runs only once per opening.
                        optionText.getViewTreeObserver().removeOnPreDrawListener(this);

                        boolean moreRound = false;
                        // Assumes selectionList's direct parent is a ScrollView. If the active row
                        // is above the visible window, its top is aligned with the window; if it
                        // is below, its bottom is. Example: top 480, bottom 576, scrollY 0, height
                        // 400 gives scrollY = 576 - 400 = 176.
                        ScrollView scrollView = (ScrollView) selectionList.getParent();
                        if (optionText.getTop() < scrollView.getScrollY()) {
                            scrollView.setScrollY(optionText.getTop());
                            moreRound = true;
                        } else if (optionText.getBottom() > scrollView.getScrollY() + scrollView.getHeight()) {
                            scrollView.setScrollY(optionText.getBottom() - scrollView.getHeight());
                            moreRound = true;
                        }

                        // After scrolling, the code waits for another pre-draw so that the row's
                        // on-screen location includes the new scroll before explodeSettingsButtons
                        // measures it.
                        if (moreRound) {
                            optionText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    optionText.getViewTreeObserver().removeOnPreDrawListener(this);
                                    // Panel and list are hidden while the animation is set up.
                                    // explodeSettingsButtons shows the panel again but keeps the
                                    // list hidden.
                                    selectionPanel.setVisibility(View.INVISIBLE);
                                    selectionList.setVisibility(View.INVISIBLE);
                                    explodeSettingsButtons(selectionButton, optionText);
                                    // Returning false skips this frame, so the list is not drawn
                                    // in its unscrolled or unanimated state.
                                    return false;
                                }
                            });

                        } else {
                            selectionPanel.setVisibility(View.INVISIBLE);
                            selectionList.setVisibility(View.INVISIBLE);
                            explodeSettingsButtons(selectionButton, optionText);
                        }

                        return false;
                    }
                });
            }
        }
        // Made visible so that layout and the pre-draw listener above can run.
        selectionPanel.setVisibility(View.VISIBLE);
        selectionList.setVisibility(View.VISIBLE);
        listener.onSubscribeForBackButton(this);
    }

    /**
     * Measures screen positions to derive translations. The panel title starts over the row's
     * title and moves to rest. The panel value starts over the row's value and ends over the
     * selected option, aligned to its right edge. Rows above and below the tapped row are pushed
     * outward while fading out.
     */
    private void explodeSettingsButtons(ViewGroup epicenter, View selectedValueView) {

        originalEpicenter = epicenter;
        originalTitle = (TextView) epicenter.getChildAt(0);
        originalValue = (TextView) epicenter.getChildAt(1);

        int[] startLocation = new int[2];
        originalTitle.getLocationOnScreen(startLocation);
        int[] finalLocation = new int[2];
        // Translations are reset before measuring so that finalLocation is the label's resting
        // position.
        selectionTitle.setTranslationX(0);
        selectionTitle.setTranslationY(0);
        selectionTitle.getLocationOnScreen(finalLocation);

        // Example: row title at (40, 300) and panel title at rest at (40, 60) give an offset of
        // (0, 240). The title is drawn over the row and then animated to 0.
        int xOffsetTitle = startLocation[0] - finalLocation[0];
        int yOffsetTitle = startLocation[1] - finalLocation[1];

        originalValue.getLocationOnScreen(startLocation);
        selectionValue.setTranslationX(0);
        selectionValue.setTranslationY(0);
        selectionValue.getLocationOnScreen(finalLocation);
        int xOffsetValueStart = startLocation[0] - finalLocation[0];
        int yOffsetValueStart = startLocation[1] - finalLocation[1];

        selectedValueView.getLocationOnScreen(startLocation);

        int xOffsetValueFinish = startLocation[0] - finalLocation[0];
        int yOffsetValueFinish = startLocation[1] - finalLocation[1];
        // Right alignment: a 320 px wide option and a 150 px wide label add 170, so their right
        // edges meet, matching the options' right gravity.
        xOffsetValueFinish += selectedValueView.getWidth()-selectionValue.getWidth();

        ViewGroup parent = (ViewGroup) epicenter.getParent();
        int epicenterIndex = parent.indexOfChild(epicenter);

        DecelerateInterpolator explosionInterpolator = new DecelerateInterpolator(1.5f);
        AccelerateDecelerateInterpolator moveInterpolator = new AccelerateDecelerateInterpolator();

        List<ViewPropertyAnimator> animators = new Vector<>();

        // Each row above the tapped one moves up by its own height times its distance: the nearest
        // by 1×, the next by 2×, and so on.
        int factor = 1;
        for (int idx = epicenterIndex - 1; idx >= 0; idx--, factor++) {
            View debris = parent.getChildAt(idx);
            animators.add(debris.animate()
                    .translationY(-factor * debris.getHeight())
                    .alpha(0)
                    .setDuration(200 * ANIM_MULTIPLIER)
                    .setInterpolator(explosionInterpolator)
            );
        }

        // Rows below the tapped one move down by the same rule.
        factor = 1;
        for (int idx = epicenterIndex + 1; idx < parent.getChildCount(); idx++, factor++) {
            View debris = parent.getChildAt(idx);
            animators.add(debris.animate()
                    .translationY(factor * debris.getHeight())
                    .alpha(0)
                    .setDuration(200 * ANIM_MULTIPLIER)
                    .setInterpolator(explosionInterpolator)
            );
        }

        selectionPanel.setVisibility(View.VISIBLE);
        // The list stays hidden until the value label has landed on the selected option.
        selectionList.setVisibility(View.INVISIBLE);

        selectionTitle.setText(originalTitle.getText());
        selectionTitle.setTranslationX(xOffsetTitle);
        selectionTitle.setTranslationY(yOffsetTitle);
        // The real row is hidden so that only the panel's copies appear to move.
        epicenter.setVisibility(View.INVISIBLE);

        animators.add(selectionTitle.animate()
                .translationX(0)
                .translationY(0)
                .setDuration(200 * ANIM_MULTIPLIER)
                .setInterpolator(moveInterpolator)
        );

        selectionValue.setVisibility(View.VISIBLE);
        selectionValue.setTranslationX(xOffsetValueStart);
        selectionValue.setTranslationY(yOffsetValueStart);
        animators.add(selectionValue.animate()
                .translationX(xOffsetValueFinish)
                .translationY(yOffsetValueFinish)
                .setDuration(200 * ANIM_MULTIPLIER)
                .setInterpolator(moveInterpolator)
        );

        // Once the chain ends, the moving label is swapped for the real list and the other options
        // fade in.
        playViewPropertyAnimators(animators, new Runnable() {
            @Override
            public void run() {
                selectionValue.setVisibility(View.INVISIBLE);
                selectionList.setVisibility(View.VISIBLE);

                List<ViewPropertyAnimator> animators = new Vector<>();
                int visibleIdx = 0;

                ScrollView scrollView = (ScrollView) selectionList.getParent();

                for (int idx=0; idx<selectionList.getChildCount(); idx++) {
                    View valueView = selectionList.getChildAt(idx);
                    // Only rows at least partly inside the scrolled window are animated. The
                    // selected row is skipped because the label just landed on it.
                    if (valueView != selectedValueView && valueView.getBottom() >= scrollView.getScrollY() && valueView.getTop() <= scrollView.getScrollY()+scrollView.getHeight()) {
                        valueView.setAlpha(0);
                        // Starts a quarter of the row height to the left, so a 96 px row starts at
                        // -24 px.
                        valueView.setTranslationX(-valueView.getHeight() / 4f);

                        ViewPropertyAnimator animator = valueView.animate()
                                .translationX(0)
                                .alpha(1.0f)
                                .setDuration(200 * ANIM_MULTIPLIER);

                        // Staggered by 50 ms per visible row, so the third animated row starts
                        // after 100 ms.
                        animators.add(animator
                                .setStartDelay(visibleIdx++ * 50 * ANIM_MULTIPLIER)
                                .setInterpolator(explosionInterpolator)
                        );
                    }
                }

                playViewPropertyAnimators(animators, null);

            }
        });

    }

    /**
     * Each animator is started from the previous one's start action, so they run almost together,
     * each with its own duration and delay. runAtTheEnd is attached only to the last animator in
     * iteration order. With an empty collection nothing starts and runAtTheEnd is never run.
     */
    private void playViewPropertyAnimators(Collection<ViewPropertyAnimator> animators, Runnable runAtTheEnd) {
        playNextAnimator(animators.iterator(), runAtTheEnd);
    }

    private void playNextAnimator(final Iterator<ViewPropertyAnimator> iterator, final Runnable runAtTheEnd) {
        if (isDetached()) return; // stop the chain once the fragment is detached
        if (iterator.hasNext()) {
            ViewPropertyAnimator animator = iterator.next();
            // Starts the next animator as soon as this one starts.
            if (iterator.hasNext()) {
                animator = animator.withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        playNextAnimator(iterator, runAtTheEnd);
                    }
                });
            }
            // Only the last animator carries the end action.
            if (!iterator.hasNext() && runAtTheEnd != null) {
                animator = animator.withEndAction(runAtTheEnd);
            }
            animator.start();
        }
    }

    /**
     * Works out which row was opened by comparing originalEpicenter with each button by reference.
     * It stores the index and reports the matching pattern or flag. The new text is put in the
     * label first, and implodeSettingsButtons waits for the next pre-draw so that the label's
     * width includes that text.
     */
    private void hideSelectionPanel(final int selectedOption) {
        listener.onSubscribeForBackButton(null);
        if (originalEpicenter == buttonDateFormat) {
            selectedDateOption = selectedOption;
            listener.onDateFormatChanged(DATE_FORMAT_OPTIONS[selectedDateOption]);
        } else if (originalEpicenter == buttonTimeFormat) {
            selectedTimeOption = selectedOption;
            listener.onTimeFormatChanged(TIME_FORMAT_OPTIONS[selectedTimeOption]);
        } else if (originalEpicenter == buttonParallaxEffect) {
            selectedParallaxOption = selectedOption;
            // Index 0 means the effect is on.
            listener.onParallaxEffectChanged(selectedParallaxOption==0);
        }
        updateSettingsPanel(getView());

        // Child index equals option index because showSelectionPanel adds the rows in order.
        TextView selectedTextView = (TextView) selectionList.getChildAt(selectedOption);
        selectionValue.setText(selectedTextView.getText());

        selectionValue.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                selectionValue.getViewTreeObserver().removeOnPreDrawListener(this);
                implodeSettingsButtons(selectedOption);
                // Returning true lets this frame draw.
                return true;
            }
        });
    }

    /**
     * First fades every unselected option out over 100 ms, sliding it left by a quarter of its
     * height. Then the value label moves from the selected option back to the row's value, the
     * title moves back over the row's title, and the rows in settingsButtons other than
     * originalEpicenter return to translation 0 and full opacity. Last, the real row is shown
     * again and the panel is hidden.
     */
    private void implodeSettingsButtons(final int selectedOption) {

        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(1.5f);

        AccelerateDecelerateInterpolator accDecInterpolator = new AccelerateDecelerateInterpolator();
        List<ViewPropertyAnimator> animators = new Vector<>();
        for (int idx=0; idx<selectionList.getChildCount(); idx++) {
            if (idx == selectedOption) continue;
            View child = selectionList.getChildAt(idx);
            animators.add(child.animate()
                    .translationX(-child.getHeight() / 4f)
                    .alpha(0)
                    .setDuration(100 * ANIM_MULTIPLIER)
                    .setStartDelay(0)
                    .setInterpolator(decelerateInterpolator)
            );
        }

        playViewPropertyAnimators(animators, new Runnable() {
            @Override
            public void run() {
                if (isDetached() || getView() == null) return; // nothing to animate once the fragment is detached or removed

                // The label starts right-aligned over the selected option, mirroring the end point
                // used in explodeSettingsButtons.
                View selectionView = selectionList.getChildAt(selectedOption);
                int[] startLocation = new int[2];
                selectionView.getLocationOnScreen(startLocation);

                int[] fakeValueLocation = new int[2];
                selectionValue.setTranslationX(0);
                selectionValue.setTranslationY(0);
                selectionValue.getLocationOnScreen(fakeValueLocation);
                int xOffsetValueStart = startLocation[0] - fakeValueLocation[0];
                xOffsetValueStart += selectionView.getWidth() - selectionValue.getWidth(); // align to right side - smooth sliding in center
                int yOffsetValueStart = startLocation[1] - fakeValueLocation[1];

                int[] finalLocation = new int[2];
                // The end point is the opened row's value view, child 1.
                originalEpicenter.getChildAt(1).getLocationOnScreen(finalLocation);
                int xOffsetValueFinish = finalLocation[0] - fakeValueLocation[0];
                int yOffsetValueFinish = finalLocation[1] - fakeValueLocation[1];

                selectionList.setVisibility(View.INVISIBLE);

                selectionValue.setVisibility(View.VISIBLE);
                selectionValue.setTranslationX(xOffsetValueStart);
                selectionValue.setTranslationY(yOffsetValueStart);

                // The title rests at translation 0 after opening, so the measured location is its
                // rest position and the offset leads to the row's title.
                selectionTitle.getLocationOnScreen(startLocation);
                originalTitle.getLocationOnScreen(finalLocation);
                int xOffsetTitle = finalLocation[0] - startLocation[0];
                int yOffsetTitle = finalLocation[1] - startLocation[1];

                List<ViewPropertyAnimator> animators = new Vector<>();

                animators.add(selectionTitle.animate()
                        .translationX(xOffsetTitle)
                        .translationY(yOffsetTitle)
                        .setDuration(300 * ANIM_MULTIPLIER)
                        .setInterpolator(accDecInterpolator)
                );

                animators.add(selectionValue.animate()
                        .translationX(xOffsetValueFinish)
                        .translationY(yOffsetValueFinish)
                        .setDuration(300 * ANIM_MULTIPLIER)
                        .setInterpolator(accDecInterpolator)
                );

                // Rows moved or faded in explodeSettingsButtons are brought back over 500 ms.
                ViewGroup settingsButtons = getView().findViewById(R.id.settingsButtons);

                for (int idx=0; idx<settingsButtons.getChildCount(); idx++) {
                    View debris = settingsButtons.getChildAt(idx);
                    if (debris != originalEpicenter) {
                        animators.add(debris.animate()
                                .translationY(0f)
                                .alpha(1)
                                .setDuration(500 * ANIM_MULTIPLIER)
                                .setInterpolator(decelerateInterpolator)
                        );
                    }
                }

                playViewPropertyAnimators(animators, new Runnable() {
                    @Override
                    public void run() {
                        // Runs when the last animator in the chain ends. The real row reappears
                        // and the panel is hidden.
                        originalEpicenter.setVisibility(View.VISIBLE);
                        selectionPanel.setVisibility(View.INVISIBLE);
                    }
                });

            }
        });



    }

    /**
     * Needs a non-null view. Writes the label at each selected index into the three value views.
     */
    private void updateSettingsPanel(View fragmentView) {
        ((TextView)fragmentView.findViewById(R.id.valueDateFormat)).setText(dateOptions[selectedDateOption]);
        ((TextView)fragmentView.findViewById(R.id.valueTimeFormat)).setText(timeOptions[selectedTimeOption]);
        ((TextView)fragmentView.findViewById(R.id.valueParallaxEffect)).setText(parallaxOptions[selectedParallaxOption]);
    }

    /**
     * Formats mockupDate with each pattern in watchLocale, so the options show sample dates rather
     * than pattern strings.
     */
    private void rebuildDateOptions() {
        int idx;
        for (idx=0; idx<DATE_FORMAT_OPTIONS.length; idx++) dateOptions[idx] = new SimpleDateFormat(DATE_FORMAT_OPTIONS[idx], watchLocale).format(mockupDate);

        // update views if already initialized
        if (buttonDateFormat != null) {
            ((TextView) buttonDateFormat.getChildAt(1)).setText(dateOptions[selectedDateOption]);
        }
        // If the date row was the last one opened, its option rows still hold the old texts and
        // are rewritten in place. This relies on selectionList having one child per date option.
        if (originalEpicenter != null && originalEpicenter == buttonDateFormat) {
            originalValue.setText(dateOptions[selectedDateOption]);
            selectionValue.setText(dateOptions[selectedDateOption]);
            for (idx=0; idx<dateOptions.length; idx++) {
                ((TextView) selectionList.getChildAt(idx)).setText(dateOptions[idx]);
            }
        }
    }

    /**
     * Implemented by the host activity. onSubscribeForBackButton receives this fragment when the
     * panel opens and null when it closes or the fragment detaches.
     */
    public interface ConfigurationFragmentListener {
        void onDateFormatChanged(String dateFormat);
        void onTimeFormatChanged(String timeFormat);
        void onParallaxEffectChanged(boolean parallaxEffect);
        void onSubscribeForBackButton(ConfigurationFragment fragment);
    }

}
