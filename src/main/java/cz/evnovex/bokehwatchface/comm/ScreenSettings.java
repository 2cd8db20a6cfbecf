package cz.evnovex.bokehwatchface.comm;

/**
 * Interface for managing settings in a remote device.
 */
public interface ScreenSettings {
    /**
     * Data item path for screen settings; the service routes received items by this exact path, so
     * both devices must use the same string.
     */
    public static final String DATA_PATH = "/settings/screen";
    /**
     * Key names inside the data map; the sender and the receiver must agree on them, and renaming
     * one makes the other side fall back to the defaults.
     */
    public static final String DATE_FORMAT = "dateFormat";
    public static final String TIME_FORMAT = "timeFormat";
    public static final String PARALLAX_EFFECT = "parallaxEffect";

    /**
     * Used both as the initial value and as the fallback when a received map lacks the key, so
     * changing it alters both behaviours.
     */
    public static final String DEFAULT_DATE_FORMAT = "MMM d, yyyy";
    public static final String DEFAULT_TIME_FORMAT = "h:mm";
    /**
     * Parallax is on when nothing has been received yet or the key is absent.
     */
    public static final boolean DEFAULT_PARALLAX_EFFECT = true;

    /**
     * Listener for changes in settings.
     */
    public interface OnScreenSettingsChangedListener {
        /**
         * Called when remote settings have been changed.
         */
        public void onScreenSettingsChanged();

        /**
         * Called when remote settings could not be changed.
         *
         * @param errorMessage the message
         */
        public void onScreenSettingsUpdateFailed(String errorMessage);
    }

    /**
     * Add listener for changes.
     *
     * @param listener listener to add
     */
    public void addOnScreenSettingsChangedListener(OnScreenSettingsChangedListener listener);

    /**
     * Remove listener for changes.
     *
     * @param listener listener to remove
     */
    public void removeOnScreenSettingsChangedListener(OnScreenSettingsChangedListener listener);

    /**
     * Get date format
     *
     * @return date format
     */
    public String getDateFormat();

    /**
     * Update remote settings with a new value.
     *
     * @param newDateFormat new date format
     */
    public void setDateFormat(String newDateFormat);

    /**
     * Get time format
     *
     * @return time format
     */
    public String getTimeFormat();

    /**
     * Update remote settings with a new value.
     *
     * @param newTimeFormat new time format
     */
    public void setTimeFormat(String newTimeFormat);

    /**
     * Get parallax effect
     *
     * @return parallax effect
     */
    public boolean getParallaxEffect();

    /**
     * Update remote settings with a new value.
     *
     * @param newParallaxEffect new parallax effect
     */
    public void setParallaxEffect(boolean newParallaxEffect);
}
