package cz.evnovex.bokehwatchface.comm;

/**
 * Interface for managing settings related to a widget.
 */
public interface WidgetSettings {
    /**
     * The path under which the widget setting is stored and matched when received.
     */
    public static final String DATA_PATH = "/settings/widget";
    /**
     * The stored key string differs from the constant's name, and the other device must use this
     * string.
     */
    public static final String HALF_EXTENSION_PACKAGE = "widgetPackage";

    /**
     * Listener for changes in settings.
     */
    public interface OnWidgetSettingsChangedListener {
        /**
         * Called when remote settings have been changed.
         */
        public void onWidgetSettingsChanged();

        /**
         * Called when remote settings could not be changed.
         *
         * @param errorMessage the message
         */
        public void onWidgetSettingsUpdateFailed(String errorMessage);
    }

    /**
     * Add listener for changes.
     *
     * @param listener listener to add
     */
    public void addOnWidgetSettingsChangedListener(OnWidgetSettingsChangedListener listener);

    /**
     * Remove listener for changes.
     *
     * @param listener listener to remove
     */
    public void removeOnWidgetSettingsChangedListener(OnWidgetSettingsChangedListener listener);

    /**
     * Get widget package
     *
     * @return widget package
     */
    public String getWidgetPackage();

    /**
     * Update remote settings with a new value.
     *
     * @param newHalfExtensionPackage new widget package
     */
    public void setWidgetPackage(String newHalfExtensionPackage);
}
