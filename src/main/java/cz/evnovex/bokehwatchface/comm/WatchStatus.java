package cz.evnovex.bokehwatchface.comm;

import java.util.Locale;

/**
 * Manager for watch status data.
 */
public interface WatchStatus {
    /**
     * The routing path for status items; it must differ from the settings paths for the dispatch
     * in the service to work.
     */
    public static final String DATA_PATH = "/status/watch";

    /**
     * Keys in the status data map; the locale is split into language, country and variant strings.
     */
    public static final String BATTERY_LEVEL = "batteryLevel";
    public static final String BATTERY_CHARGING = "batteryCharging";
    public static final String LOCALE_LANGUAGE = "localeLanguage";
    public static final String LOCALE_COUNTRY = "localeCountry";
    public static final String LOCALE_VARIANT = "localeVariant";

    /**
     * Listener interface for changes in watch status data.
     */
    public interface OnWatchStatusChangedListener {
        /**
         * Called when watch status data changes.
         */
        public void onWatchStatusChanged();

        /**
         * Called when update of remote data fails.
         *
         * @param errorMessage error message
         */
        public void onWatchStatusUpdateFailed(String errorMessage);
    }

    /**
     * Add listener for changes in watch status data.
     *
     * @param listener listener to add
     */
    public void addOnWatchStatusChangedListener(OnWatchStatusChangedListener listener);

    /**
     * Remove listener for changes in watch status data.
     *
     * @param listener listener to remove
     */
    public void removeOnWatchStatusChangedListener(OnWatchStatusChangedListener listener);

    /**
     * Get remote battery level.
     *
     * @return remote battery level
     */
    public int getBatteryLevel();

    /**
     * Update remote battery level.
     *
     * @param newBatteryLevel new battery level
     */
    public void setBatteryLevel(int newBatteryLevel);

    /**
     * Get remote battery charging status.
     *
     * @return remote battery charging status
     */
    public boolean getBatteryCharging();

    /**
     * Update remote battery charging status.
     *
     * @param newBatteryCharging new battery charging status
     */
    public void setBatteryCharging(boolean newBatteryCharging);

    /**
     * Get remote locale.
     *
     * @return remote locale
     */
    public Locale getLocale();

    /**
     * Update remote locale.
     *
     * @param newLocale new locale
     */
    public void setLocale(Locale newLocale);

    /**
     * Update remote battery level, battery charging status and locale.
     *
     * @param newBatteryLevel new battery level
     * @param newBatteryCharging new battery charging status
     * @param newLocale new locale
     */
    public void setAll(int newBatteryLevel, boolean newBatteryCharging, Locale newLocale);
}
