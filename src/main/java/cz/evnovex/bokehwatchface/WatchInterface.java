/*
 * Connects the phone to the watch over the Wearable Data API and passes the watch's state to a
 * WatchInterfaceListener. triggerConnect builds and connects a GoogleApiClient. Once it is
 * connected, a listener is installed on WatchService for live data events, and a one-off snapshot
 * of the existing data items is read. Both report the watch's locale and battery and the chosen
 * extension package. The update methods write data items under "/settings/<name>" or "/extensions"
 * and report the outcome to a WatchInterfaceUpdateListener. They use apiClient, so triggerConnect
 * must run before any of them.
 */
package cz.evnovex.bokehwatchface;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import cz.evnovex.bokehwatchface.comm.WatchStatus;

import java.util.Iterator;
import java.util.Locale;

public class WatchInterface {
	private Context context;
	private GoogleApiClient apiClient;
	private GoogleApiClient.ConnectionCallbacks connectionCallbacks;
	private GoogleApiClient.OnConnectionFailedListener connectionFailedListener;
	private WatchInterface.WatchInterfaceListener listener;
	private DataApi.DataListener dataListener;
	private Handler uiHandler;
	/**
	 * Holds the last package reported by a live event, or null after a deletion. The snapshot and
	 * updateWatchExtension do not set it.
	 */
	private String halfExtensionPackage = null;

	public WatchInterface(WatchInterface.WatchInterfaceListener listener) {
		this.listener = listener;
		// A Handler built with no looper binds to the constructing thread's Looper, so construct
		// this on the UI thread; posted callbacks run there.
		this.uiHandler = new Handler();
	}

	public void triggerConnect(Context context) {
		this.context = context;
		this.connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle bundle) {
				// The data listener is registered only while a listener exists, so a connect that
				// arrives after disconnect does nothing.
				if(listener!=null)registerDataChangeListener();
			}

			@Override
			public void onConnectionSuspended(int i) {
				if(listener!=null)listener.onWatchDisconnected();
			}
		};
		this.connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult connectionResult) {
				if(listener!=null)listener.onWatchConnectionFailed(WatchInterface.this.context.getString(R.string.wearable_api_connection_failed));
			}
		};
		this.apiClient = new GoogleApiClient.Builder(context)
				.addApi(Wearable.API)
				.addConnectionCallbacks(connectionCallbacks)
				.addOnConnectionFailedListener(connectionFailedListener)
				.build();
		this.apiClient.connect();
	}

	public void disconnect() {
		// Clearing the static listener stops WatchService from forwarding events to this instance.
		WatchService.setListener(null);
		dataListener = null;
		apiClient.disconnect();
		apiClient.unregisterConnectionCallbacks(connectionCallbacks);
		connectionCallbacks = null;
		apiClient.unregisterConnectionFailedListener(connectionFailedListener);
		listener = null;
		context = null;
	}

	/**
	 * WatchService holds a single static listener, so registering here replaces whatever another
	 * instance registered.
	 */
	private void registerDataChangeListener() {
		WatchService.setListener(new WatchService.WatchServiceListener() {
			@Override
			public void onDataChanged(DataEventBuffer dataEvents) {
				Iterator<DataEvent> iterator = dataEvents.iterator();
				while(iterator.hasNext()) {
					DataEvent event = iterator.next();
					DataItem dataItem = event.getDataItem();
					Uri dataItemUri = dataItem.getUri();
					// Paths other than the two handled below are ignored.
					switch(dataItemUri.getPath()) {
					case WatchStatus.DATA_PATH:
						// A deleted status item is ignored; only changes are reported.
						if(event.getType()==DataEvent.TYPE_CHANGED) {
							DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
	                        Locale locale = new Locale(dataMapItem.getDataMap().getString("localeLanguage"),dataMapItem.getDataMap().getString("localeCountry"),dataMapItem.getDataMap().getString("localeVariant"));
							postWatchStateChanged(locale,dataMapItem.getDataMap().getInt("batteryLevel"),dataMapItem.getDataMap().getBoolean("batteryCharging"));
						}
						break;
					case "/extensions":
						// A deleted extensions item is reported as a null package, meaning no
						// extension.
						if(event.getType()==DataEvent.TYPE_DELETED) {
							postWatchExtensionChanged(null);
						}else {
							DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
							// Yields null when the key is absent.
							postWatchExtensionChanged(dataMapItem.getDataMap().getString("halfExtensionPackage",null));
						}
						break;
					}
				}
			}

			@Override
			public void onMessageReceived(MessageEvent messageEvent) {
			}
		});
		// Connected is reported before the snapshot arrives, so snapshot state callbacks always
		// follow it.
		listener.onWatchConnected();
		// Unlike the live path, this snapshot calls the listener directly rather than through
		// uiHandler, and it does not update halfExtensionPackage. It stops once disconnect has
		// cleared the listener, and the buffer is released either way.
		Wearable.DataApi.getDataItems(apiClient).setResultCallback(new ResultCallback<DataItemBuffer>() {
			@Override
			public void onResult(DataItemBuffer dataItems) {
				Iterator<DataItem> iterator = dataItems.iterator();
				while(listener!=null && iterator.hasNext()) {
					DataItem dataItem = iterator.next();
					Uri dataItemUri = dataItem.getUri();
					switch(dataItemUri.getPath()) {
					case WatchStatus.DATA_PATH:
						DataMapItem statusDataMapItem = DataMapItem.fromDataItem(dataItem);
						Locale locale = new Locale(statusDataMapItem.getDataMap().getString("localeLanguage"),statusDataMapItem.getDataMap().getString("localeCountry"),statusDataMapItem.getDataMap().getString("localeVariant"));
						listener.onWatchStateChanged(locale,statusDataMapItem.getDataMap().getInt("batteryLevel"),statusDataMapItem.getDataMap().getBoolean("batteryCharging"));
						break;
					case "/extensions":
						DataMapItem extensionsDataMapItem = DataMapItem.fromDataItem(dataItem);
						listener.onWatchExtensionChanged(extensionsDataMapItem.getDataMap().getString("halfExtensionPackage"));
						break;
					}
                }
                dataItems.release();
            }
        });
    }

    public void updateDateFormat(String dateFormat,final WatchInterfaceUpdateListener updateListener) {
        updateSettings(dateFormat,"dateFormat",updateListener);
    }

    public void updateTimeFormat(String timeFormat,final WatchInterfaceUpdateListener updateListener) {
        updateSettings(timeFormat,"timeFormat",updateListener);
    }

    public void updateParallaxEffect(boolean parallaxEffect,final WatchInterfaceUpdateListener updateListener) {
        updateSettings(parallaxEffect,"parallaxEffect",updateListener);
    }

    /**
     * Stores the string's bytes in the platform default charset at "/settings/<setting>". For
     * example, updateDateFormat writes to "/settings/dateFormat".
     */
    private void updateSettings(String value,String setting,final WatchInterfaceUpdateListener updateListener) {
        PutDataRequest putDataRequest = PutDataRequest.create("/settings/"+setting);
        putDataRequest.setData(value.getBytes());
        Wearable.DataApi.putDataItem(apiClient,putDataRequest).setResultCallback(
                new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        // The callback calls updateListener without a null check, so callers must
                        // pass one.
                        if (!dataItemResult.getStatus().isSuccess()) {
                            updateListener.onFaceUpdateFailed(dataItemResult.getStatus().getStatusMessage());
                        }else updateListener.onFaceUpdateSucceeded();
                    }
                });
    }

    private void updateSettings(boolean value,String setting,final WatchInterfaceUpdateListener updateListener) {
        PutDataRequest putDataRequest = PutDataRequest.create("/settings/"+setting);
        // Encodes the boolean as a single byte: 1 for true, 0 for false.
        putDataRequest.setData(new byte[] { value?(byte)1:(byte)0 });
        Wearable.DataApi.putDataItem(apiClient,putDataRequest).setResultCallback(
                new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        if (!dataItemResult.getStatus().isSuccess()) {
                            updateListener.onFaceUpdateFailed(dataItemResult.getStatus().getStatusMessage());
                        }else updateListener.onFaceUpdateSucceeded();
                    }
                });
    }

	private void postWatchStateChanged(final Locale watchLocale,final int batteryLevel,final boolean batteryCharging) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// A change posted before disconnect finds the listener gone.
				if(listener!=null)listener.onWatchStateChanged(watchLocale,batteryLevel,batteryCharging);
			}
		});
	}

	private void postWatchExtensionChanged(final String halfExtensionPackage) {
		// The field is set on the caller's thread but read when the runnable runs. If two changes
		// are posted in quick succession, both runnables report the later value.
		this.halfExtensionPackage = halfExtensionPackage;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if(listener!=null)listener.onWatchExtensionChanged(WatchInterface.this.halfExtensionPackage);
			}
		});
	}

	/**
	 * Returns the value from the most recent live event, or null if none has arrived.
	 */
	public String getWatchExtension() {
		return halfExtensionPackage;
	}

	public void updateWatchExtension(String halfExtensionPackage,final WatchInterfaceUpdateListener updateListener) {
		// Unlike the settings writes, this stores a data map, which the live path reads back with
		// getDataMap.
		PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/extensions");
		dataMapRequest.getDataMap().putString("halfExtensionPackage",halfExtensionPackage);
		PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
		Wearable.DataApi.putDataItem(apiClient,putDataRequest).setResultCallback(
				new ResultCallback<DataApi.DataItemResult>() {
					@Override
					public void onResult(DataApi.DataItemResult dataItemResult) {
						if(!dataItemResult.getStatus().isSuccess()) {
							updateListener.onFaceUpdateFailed(dataItemResult.getStatus().getStatusMessage());
						}else updateListener.onFaceUpdateSucceeded();
					}
				});
	}

	/**
	 * onWatchConnected and onWatchDisconnected run on the API client's callback thread; live state
	 * changes arrive through uiHandler.
	 */
	public interface WatchInterfaceListener {
		void onWatchConnected();
		void onWatchConnectionFailed(String errorMessage);
		void onWatchDisconnected();
        void onWatchStateChanged(Locale watchLocale,int batteryLevel,boolean batteryCharging);
        void onWatchExtensionChanged(String halfExtensionPackage);
    }

    /**
     * Called once per write, from the write's result callback.
     */
    public interface WatchInterfaceUpdateListener {
        void onFaceUpdateSucceeded();
        void onFaceUpdateFailed(String errorMessage);
    }
}
