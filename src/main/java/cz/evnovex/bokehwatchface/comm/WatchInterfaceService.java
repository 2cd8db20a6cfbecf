/*
 * Runs an Android service that connects to the Wearable Data Layer and keeps local copies of three
 * groups of shared values: screen settings, widget settings and watch status. onCreate builds the
 * API client and starts connecting. Once connected, onConnected adds the data and message
 * listeners, tells the registered connection listeners, and reads every stored data item. Those
 * items, like live onDataChanged events, go through handleDataItem to the manager whose path
 * matches. Each manager copies received values onto the main thread before storing them and
 * notifying its own listeners, and its setters write a full data item, changing the local field
 * only when the put reports success.
 */
package cz.evnovex.bokehwatchface.comm;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Remote device interface service.
 */
public class WatchInterfaceService extends Service
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        DataApi.DataListener,
        MessageApi.MessageListener
{
    /**
     * Api client.
     */
    protected GoogleApiClient apiClient;

    /**
     * Handler which can be used to run stuff on UI thread.
     */
    protected Handler uiHandler;

    /**
     * Interface for the listeners for connection events.
     */
    public interface WatchInterfaceServiceListener {
        /**
         * Called when connecting to {@link GoogleApiClient} was successful.
         */
        public void onWatchInterfaceConnected();

        /**
         * Called when connecting to {@link GoogleApiClient} failed.
         *
         * @param connectionResult result of the failed connection, or null if unknown
         */
        public void onWatchInterfaceConnectionFailed(ConnectionResult connectionResult);

        /**
         * Called when disconnected from {@link GoogleApiClient}.
         */
        public void onWatchInterfaceDisconnected();
    }

    /**
     * List of listeners.
     */
    protected final List<WatchInterfaceServiceListener> listeners = new Vector<>();

    /**
     * Class for binding to the {@link WatchInterfaceService}.
     */
    public class WatchInterfaceServiceBinder extends Binder {
        /**
         * Return reference to the {@link WatchInterfaceService}.
         *
         * @return The {@link WatchInterfaceService} object.
         */
        public WatchInterfaceService getService() {
            // Returns the enclosing service instance itself, so a client that casts the binder it
            // received can call the service's public methods directly.
            return WatchInterfaceService.this;
        }
    }

    /**
     * Extension settings object.
     */
    private final TheExtensionSettings extensionSettings = new TheExtensionSettings();

    /**
     * Watch status object.
     */
    private final TheWatchStatus watchStatus = new TheWatchStatus();

    /**
     * Native watch settings object.
     */
    private final TheScreenSettings screenSettings = new TheScreenSettings();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder object, but every binder hands back this same service, so
        // all bound clients share one API client and the same three managers.
        return new WatchInterfaceServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Handler on the main looper, which the managers use to write received values and notify
        // their listeners on the main thread whatever thread the data arrived on. It is created
        // before connect() so it exists before any data callback can reach a manager.
        uiHandler = new Handler(Looper.getMainLooper());

        // Create Wearable API client
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Connect to Google API client
        apiClient.connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disconnect from Google API client, also while it is still connecting
        if (apiClient.isConnected() || apiClient.isConnecting()) {
            apiClient.disconnect();
        }
        // The callbacks are also unregistered, so the client no longer refers back to this service
        // and cannot deliver connection events to it after destruction.
        apiClient.unregisterConnectionCallbacks(this);
        apiClient.unregisterConnectionFailedListener(this);
    }

    /**
     * Register a listener for connection status events.
     *
     * @param listener listener to register
     */
    public void registerListener(WatchInterfaceServiceListener listener) {
        // Vector synchronizes on itself, so this block holds the same monitor as the broadcast
        // loops below, and a listener cannot be added while one of them is iterating.
        synchronized (listeners) {
            listeners.add(listener);
            // A new listener learns the current state at once. Connected gives
            // onWatchInterfaceConnected, and a client that is neither connected nor connecting
            // gives a failure with a null result, since no ConnectionResult is at hand. While a
            // connect is in progress nothing is sent, because onConnected or onConnectionFailed
            // will reach the listener later through the list.
            if (apiClient.isConnected()) {
                listener.onWatchInterfaceConnected();
            } else if (!apiClient.isConnecting()) {
                listener.onWatchInterfaceConnectionFailed(null);
            }
        }
    }

    /**
     * Unregister a listener for connection status events.
     *
     * @param listener listener to unregister
     */
    public void unregisterListener(WatchInterfaceServiceListener listener) {
        synchronized (listeners) {
            // Removing a listener that is not in the list leaves the list unchanged.
            listeners.remove(listener);
        }
    }

    /**
     * Get remote screen settings manager.
     *
     * @return remote screen settings
     */
    public ScreenSettings getScreenSettings() {
        return screenSettings;
    }

    /**
     * Get remote extension settings manager.
     *
     * @return remote extension settings
     */
    public WidgetSettings getExtensionSettings() {return extensionSettings;}

    /**
     * Get remote watch status manager.
     *
     * @return remote watch status
     */
    public WatchStatus getWatchStatus() {return watchStatus;}

    /**
     * Translate received data item and inform the correct manager.
     *
     * @param dataItem item received
     */
    protected void handleDataItem(DataItem dataItem) {
        // Dispatch uses only the path part of the item's URI, so an item at one of the three known
        // paths reaches its manager whichever node wrote it. Items at any other path match no case
        // and are ignored.
        switch (dataItem.getUri().getPath()) {
            case ScreenSettings.DATA_PATH:
                // The DataMap is unpacked here, synchronously, and each manager's onDataReceived
                // copies the values out before posting. Nothing posted therefore keeps a reference
                // into a buffer the caller may release right afterwards.
                screenSettings.onDataReceived(DataMapItem.fromDataItem(dataItem).getDataMap());
                break;

            case WidgetSettings.DATA_PATH:
                extensionSettings.onDataReceived(DataMapItem.fromDataItem(dataItem).getDataMap());
                break;

            case WatchStatus.DATA_PATH:
                watchStatus.onDataReceived(DataMapItem.fromDataItem(dataItem).getDataMap());
                break;
        }
    }

    // ** The ConnectionCallbacks interface methods
    @Override
    public void onConnected(Bundle bundle) {
        // Register listeners to data and messages
        Wearable.DataApi.addListener(apiClient, this);
        // The service itself is both the data and the message listener, so live data changes
        // arrive in onDataChanged and from there go through handleDataItem.
        Wearable.MessageApi.addListener(apiClient, this);

        // Inform registered listeners that we are connected
        synchronized (listeners) {
            for (WatchInterfaceServiceListener listener: listeners) {
                try {
                    // Each call is wrapped so that a listener that throws does not stop the
                    // remaining listeners from being told. The exception is discarded.
                    listener.onWatchInterfaceConnected();
                } catch (Throwable dummy) {}
            }
        }

        // Try to get actual data from the other end
        Wearable.DataApi.getDataItems(apiClient).setResultCallback(new ResultCallback<DataItemBuffer>() {
            @Override
            public void onResult(DataItemBuffer dataItems) {
                // This walks every data item currently stored, not only recent changes, so the
                // managers pick up values written before this connection. They go through
                // handleDataItem exactly like live events.
                for (DataItem dataItem: dataItems) {
                    handleDataItem(dataItem);
                }
                // The buffer is released only after the loop. By then every manager has copied the
                // values it needs out of each item.
                dataItems.release();
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Inform registered listeners that we disconnected
        synchronized (listeners) {
            // A suspension is reported to listeners as a disconnect. The int cause is not passed
            // on.
            for (WatchInterfaceServiceListener listener: listeners) {
                try {
                    listener.onWatchInterfaceDisconnected();
                } catch (Throwable dummy) {}
            }
        }
    }

    // ** The OnConnectionFailedListener interface methods
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Inform registered listeners that the connection failed
        synchronized (listeners) {
            // These listeners get the real ConnectionResult, unlike the null that registerListener
            // passes when it finds the client neither connected nor connecting.
            for (WatchInterfaceServiceListener listener: listeners) {
                try {
                    listener.onWatchInterfaceConnectionFailed(connectionResult);
                } catch (Throwable dummy) {}
            }
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent dataEvent: dataEvents) {
            // Every event, whatever its type, is treated as fresh data: its item is dispatched and
            // the manager reloads all its values from the item's map. Any key missing from that
            // map falls back to the manager's default.
            handleDataItem(dataEvent.getDataItem());
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

    }

    /**
     * Remote settings manager implementation for settings about the widget.
     */
    private class TheExtensionSettings implements WidgetSettings {
        /**
         * List of listeners for settings changes.
         */
        private final List<OnWidgetSettingsChangedListener> listeners = new Vector<>();

        /**
         * Remote settings variable: widget package.
         */
        private String halfExtensionPackage = null;

        @Override
        public void addOnWidgetSettingsChangedListener(
                OnWidgetSettingsChangedListener listener) {
            // The listener Vector is changed under its own monitor, the same one that
            // notifyChanged and notifyFailed hold while iterating.
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        @Override
        public void removeOnWidgetSettingsChangedListener(
                OnWidgetSettingsChangedListener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }

        @Override
        public String getWidgetPackage() {
            // Null until data at the widget path is received or a put made by setWidgetPackage
            // succeeds.
            return halfExtensionPackage;
        }

        @Override
        public void setWidgetPackage(final String newHalfExtensionPackage) {
            // The field is not changed here. It is set only in the callback once the put reports
            // success, so getWidgetPackage keeps returning the old value until then. On failure
            // the field never changes, and listeners get the status message instead.
            updateData(newHalfExtensionPackage, new ResultCallback<DataApi.DataItemResult>() {
                @Override
                public void onResult(DataApi.DataItemResult dataItemResult) {
                    if (!dataItemResult.getStatus().isSuccess()) {
                        notifyFailed(dataItemResult.getStatus().getStatusMessage());
                    } else {
                        halfExtensionPackage = newHalfExtensionPackage;
                        notifyChanged();
                    }
                }
            });
        }

        /**
         * Send remote item with the supplied data items.
         *
         * @param newHalfExtensionPackage new widget package
         * @param resultCallback callback for success or failure
         */
        private void updateData(String newHalfExtensionPackage,
                                ResultCallback<DataApi.DataItemResult> resultCallback) {
            // The item at this path holds only the package string, so each put replaces everything
            // stored there before.
            PutDataMapRequest putDataMapRequest = PutDataMapRequest
                    .create(WidgetSettings.DATA_PATH);
            putDataMapRequest.getDataMap()
                    .putString(HALF_EXTENSION_PACKAGE, newHalfExtensionPackage);
            // This method returns at once. Success or failure comes back later through
            // resultCallback.
            Wearable.DataApi.putDataItem(apiClient, putDataMapRequest.asPutDataRequest())
                    .setResultCallback(resultCallback);
        }

        /**
         * Notify all listeners that settings have changed.
         */
        private void notifyChanged() {
            synchronized (listeners) {
                for (OnWidgetSettingsChangedListener listener: listeners) {
                    try {
                        listener.onWidgetSettingsChanged();
                    } catch (Throwable ex) {
                        // Unlike the other notifiers, this one prints a listener's exception
                        // before the loop carries on to the next listener.
                        ex.printStackTrace();
                    }
                }
            }
        }

        /**
         * Notify all listeners that the settings change failed.
         *
         * @param errorMessage the message
         */
        private void notifyFailed(String errorMessage) {
            synchronized (listeners) {
                for (OnWidgetSettingsChangedListener listener: listeners) {
                    try {
                        listener.onWidgetSettingsUpdateFailed(errorMessage);
                    } catch (Throwable dummy) {}
                }
            }
        }

        /**
         * Called when new data have been received for this part of remote settings.
         *
         * @param dataMap data received
         */
        private void onDataReceived(DataMap dataMap) {
            // A missing key gives null, the field's initial value, so a received map without a
            // package clears the stored one.
            final String _halfExtensionPackage = dataMap.getString(HALF_EXTENSION_PACKAGE, null);
            // The value is read now, while the field write and the notification run later on the
            // main thread, in the order the posts were made.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    halfExtensionPackage = _halfExtensionPackage;
                    notifyChanged();
                }
            });
        }

    }

    /**
     * Remote settings manager implementation for watch status data.
     */
    private class TheWatchStatus implements WatchStatus {
        /**
         * List of listeners for watch status changes.
         */
        private final List<OnWatchStatusChangedListener> listeners = new Vector<>();

        /**
         * Remote status variable: battery level.
         */
        private int batteryLevel = 0;

        /**
         * Remote status variable: is the watch charging?
         */
        private boolean batteryCharging = false;

        /**
         * Remote status variable: watch locale.
         */
        private Locale locale = Locale.getDefault();

        @Override
        public void addOnWatchStatusChangedListener(
                OnWatchStatusChangedListener listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        @Override
        public void removeOnWatchStatusChangedListener(
                OnWatchStatusChangedListener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }

        @Override
        public int getBatteryLevel() {
            return batteryLevel;
        }

        @Override
        public void setBatteryLevel(final int newBatteryLevel) {
            // The new level is sent together with the current charging flag and locale, because
            // each put writes the whole status item. For example, setBatteryLevel(80) while
            // charging with locale en_US sends 80, true, en, US and an empty variant.
            updateData(newBatteryLevel, batteryCharging, locale, new ResultCallback<DataApi.DataItemResult>() {
                @Override
                public void onResult(DataApi.DataItemResult dataItemResult) {
                    if (!dataItemResult.getStatus().isSuccess()) {
                        notifyFailed(dataItemResult.getStatus().getStatusMessage());
                    } else {
                        batteryLevel = newBatteryLevel;
                        notifyChanged();
                    }
                }
            });
        }

        @Override
        public boolean getBatteryCharging() {
            return batteryCharging;
        }

        @Override
        public void setBatteryCharging(final boolean newBatteryCharging) {
            // As with the battery level, the other two values are sent unchanged so the stored
            // item stays complete.
            updateData(batteryLevel, newBatteryCharging, locale, new ResultCallback<DataApi.DataItemResult>() {
                @Override
                public void onResult(DataApi.DataItemResult dataItemResult) {
                    if (!dataItemResult.getStatus().isSuccess()) {
                        notifyFailed(dataItemResult.getStatus().getStatusMessage());
                    } else {
                        batteryCharging = newBatteryCharging;
                        notifyChanged();
                    }
                }
            });
        }

        @Override
        public Locale getLocale() {
            return locale;
        }

        @Override
        public void setLocale(final Locale newLocale) {
            // updateData calls getLanguage on the new locale, so newLocale must not be null.
            updateData(batteryLevel, batteryCharging, newLocale, new ResultCallback<DataApi.DataItemResult>() {
                @Override
                public void onResult(DataApi.DataItemResult dataItemResult) {
                    if (!dataItemResult.getStatus().isSuccess()) {
                        notifyFailed(dataItemResult.getStatus().getStatusMessage());
                    } else {
                        locale = newLocale;
                        notifyChanged();
                    }
                }
            });
        }

        @Override
        public void setAll(
                final int newBatteryLevel,
                final boolean newBatteryCharging,
                final Locale newLocale
        ) {
            // All three values go out in one put. On success all three are stored before a single
            // notifyChanged, so listeners see one consistent change instead of three separate
            // ones.
            updateData(newBatteryLevel, newBatteryCharging, newLocale, new ResultCallback<DataApi.DataItemResult>() {
                @Override
                public void onResult(DataApi.DataItemResult dataItemResult) {
                    if (!dataItemResult.getStatus().isSuccess()) {
                        notifyFailed(dataItemResult.getStatus().getStatusMessage());
                    } else {
                        batteryLevel = newBatteryLevel;
                        batteryCharging = newBatteryCharging;
                        locale = newLocale;
                        notifyChanged();
                    }
                }
            });
        }

        /**
         * Send remote item with the supplied data items.
         *
         * @param newBatteryLevel new battery level
         * @param newBatteryCharging new battery charging status
         * @param newLocale new locale
         * @param resultCallback callback for success or failure
         */
        private void updateData(int newBatteryLevel, boolean newBatteryCharging, Locale newLocale,
                                ResultCallback<DataApi.DataItemResult> resultCallback) {
            PutDataMapRequest putDataMapRequest = PutDataMapRequest
                    .create(WatchStatus.DATA_PATH);
            putDataMapRequest.getDataMap()
                    .putInt(BATTERY_LEVEL, newBatteryLevel);
            putDataMapRequest.getDataMap()
                    .putBoolean(BATTERY_CHARGING, newBatteryCharging);
            // The locale is sent as three separate strings (language, country, variant), which
            // onDataReceived puts back together with new Locale.
            putDataMapRequest.getDataMap()
                    .putString(LOCALE_LANGUAGE, newLocale.getLanguage());
            putDataMapRequest.getDataMap()
                    .putString(LOCALE_COUNTRY, newLocale.getCountry());
            putDataMapRequest.getDataMap()
                    .putString(LOCALE_VARIANT, newLocale.getVariant());
            Wearable.DataApi.putDataItem(apiClient, putDataMapRequest.asPutDataRequest())
                    .setResultCallback(resultCallback);
        }

        /**
         * Notify all listeners that watch status data have changed.
         */
        private void notifyChanged() {
            // Iterates the live list while holding its monitor. Exceptions from a listener are
            // discarded, so the rest are still told.
            synchronized (listeners) {
                for (OnWatchStatusChangedListener listener: listeners) {
                    try {
                        listener.onWatchStatusChanged();
                    } catch (Throwable dummy) {}
                }
            }
        }

        /**
         * Notify all listeners that the settings change failed.
         *
         * @param errorMessage the message
         */
        private void notifyFailed(String errorMessage) {
            synchronized (listeners) {
                for (OnWatchStatusChangedListener listener: listeners) {
                    try {
                        listener.onWatchStatusUpdateFailed(errorMessage);
                    } catch (Throwable dummy) {}
                }
            }
        }

        /**
         * Reads the battery level, charging flag and locale parts from the received map, using 0
         * and false for missing battery keys. It then posts the assignment of all three fields and
         * one notification to the main thread.
         */
        private void onDataReceived(DataMap dataMap) {
            final int _batteryLevel;
            final boolean _batteryCharging;
            final Locale _locale;
            _batteryLevel = dataMap.getInt(BATTERY_LEVEL, 0);
            _batteryCharging = dataMap.getBoolean(BATTERY_CHARGING, false);
            // Missing locale keys give en, US and an empty variant, so an empty map yields en_US
            // rather than the device default the field starts with.
            _locale = new Locale(
                    dataMap.getString(LOCALE_LANGUAGE, "en"),
                    dataMap.getString(LOCALE_COUNTRY, "US"),
                    dataMap.getString(LOCALE_VARIANT, "")
            );
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    batteryLevel = _batteryLevel;
                    batteryCharging = _batteryCharging;
                    locale = _locale;
                    notifyChanged();
                }
            });
        }
    }

    /**
     * Remote settings manager implementation for native watch settings.
     */
    private class TheScreenSettings implements ScreenSettings {
        /**
         * List of listeners for settings changes.
         */
        private final List<OnScreenSettingsChangedListener> listeners = new Vector<>();

        /**
         * Remote settings variable: date format
         */
        private String dateFormat = DEFAULT_DATE_FORMAT;

        /**
         * Remote settings variable: time format
         */
        private String timeFormat = DEFAULT_TIME_FORMAT;

        /**
         * Remote settings variable: parallax effect
         */
        private boolean parallaxEffect = DEFAULT_PARALLAX_EFFECT;

        @Override
        public void addOnScreenSettingsChangedListener(
                OnScreenSettingsChangedListener listener) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }

        @Override
        public void removeOnScreenSettingsChangedListener(
                OnScreenSettingsChangedListener listener) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }

        @Override
        public String getDateFormat() {
            return dateFormat;
        }

        @Override
        public void setDateFormat(final String newDateFormat) {
            // The current time format and parallax flag are resent with the new date format, since
            // a put replaces the whole item at the path. For example, setDateFormat("d.M.yyyy")
            // with defaults in place sends d.M.yyyy, h:mm and true.
            updateData(
                    newDateFormat,
                    timeFormat,
                    parallaxEffect,
                    new ResultCallback<DataApi.DataItemResult>() {
                        @Override
                        public void onResult(DataApi.DataItemResult dataItemResult) {
                            if (!dataItemResult.getStatus().isSuccess()) {
                                notifyFailed(dataItemResult.getStatus().getStatusMessage());
                            } else {
                                dateFormat = newDateFormat;
                                notifyChanged();
                            }
                        }
                    });
        }

        @Override
        public String getTimeFormat() {
            return timeFormat;
        }

        @Override
        public void setTimeFormat(final String newTimeFormat) {
            // Same full-item write as setDateFormat, with only the time format replaced.
            updateData(
                    dateFormat,
                    newTimeFormat,
                    parallaxEffect,
                    new ResultCallback<DataApi.DataItemResult>() {
                        @Override
                        public void onResult(DataApi.DataItemResult dataItemResult) {
                            if (!dataItemResult.getStatus().isSuccess()) {
                                notifyFailed(dataItemResult.getStatus().getStatusMessage());
                            } else {
                                timeFormat = newTimeFormat;
                                notifyChanged();
                            }
                        }
                    });
        }

        @Override
        public boolean getParallaxEffect() {
            return parallaxEffect;
        }

        @Override
        public void setParallaxEffect(final boolean newParallaxEffect) {
            // Same full-item write, with only the parallax flag replaced.
            updateData(
                    dateFormat,
                    timeFormat,
                    newParallaxEffect,
                    new ResultCallback<DataApi.DataItemResult>() {
                        @Override
                        public void onResult(DataApi.DataItemResult dataItemResult) {
                            if (!dataItemResult.getStatus().isSuccess()) {
                                notifyFailed(dataItemResult.getStatus().getStatusMessage());
                            } else {
                                parallaxEffect = newParallaxEffect;
                                notifyChanged();
                            }
                        }
                    });
        }

        /**
         * Send remote item with the supplied data items.
         *
         * @param newDateFormat    new date format
         * @param newTimeFormat    new time format
         * @param newParallaxEffect new parallax effect
         * @param resultCallback   callback for success or failure
         */
        private void updateData(
                String newDateFormat,
                String newTimeFormat,
                boolean newParallaxEffect,
                ResultCallback<DataApi.DataItemResult> resultCallback
        ) {
            // The three keys written here are the ones onDataReceived reads back, each with its
            // matching default.
            PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(ScreenSettings.DATA_PATH);
            putDataMapRequest.getDataMap().putString(DATE_FORMAT, newDateFormat);
            putDataMapRequest.getDataMap().putString(TIME_FORMAT, newTimeFormat);
            putDataMapRequest.getDataMap().putBoolean(PARALLAX_EFFECT, newParallaxEffect);
            Wearable.DataApi.putDataItem(apiClient, putDataMapRequest.asPutDataRequest()).setResultCallback(resultCallback);
        }

        /**
         * Notify all listeners that settings have changed.
         */
        private void notifyChanged() {
            synchronized (listeners) {
                // The listeners are copied first and the copy is iterated. A listener that removes
                // itself or adds another during its callback then changes only the live list and
                // does not disturb this loop. The monitor is reentrant, so such calls from the
                // same thread do not block.
                List<OnScreenSettingsChangedListener> _listeners = new Vector<>();
                _listeners.addAll(listeners);
                for (OnScreenSettingsChangedListener listener: _listeners) {
                    try {
                        listener.onScreenSettingsChanged();
                    } catch (Throwable ignore) {
                    }
                }
            }
        }

        /**
         * Notify all listeners that the settings change failed.
         *
         * @param errorMessage the message
         */
        private void notifyFailed(String errorMessage) {
            synchronized (listeners) {
                // Copied for the same reason as in notifyChanged, so listeners may change the list
                // from inside onScreenSettingsUpdateFailed.
                List<OnScreenSettingsChangedListener> _listeners = new Vector<>();
                _listeners.addAll(listeners);
                for (OnScreenSettingsChangedListener listener: _listeners) {
                    try {
                        listener.onScreenSettingsUpdateFailed(errorMessage);
                    } catch (Throwable dummy) {}
                }
            }
        }

        /**
         * Called when new data have been received for this part of remote settings.
         *
         * @param dataMap data received
         */
        private void onDataReceived(DataMap dataMap) {
            // Missing keys fall back to the same defaults the fields start with, so an item
            // without a date format resets the field to MMM d, yyyy.
            final String _dateFormat = dataMap.getString(DATE_FORMAT, DEFAULT_DATE_FORMAT);
            final String _timeFormat = dataMap.getString(TIME_FORMAT, DEFAULT_TIME_FORMAT);
            final boolean _parallaxEffect = dataMap.getBoolean(
                    PARALLAX_EFFECT,
                    DEFAULT_PARALLAX_EFFECT
            );
            // All three fields are written together on the main thread before one notification, so
            // a listener reading the getters sees one consistent set.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    dateFormat = _dateFormat;
                    timeFormat = _timeFormat;
                    parallaxEffect = _parallaxEffect;
                    notifyChanged();
                }
            });
        }
    }
}
