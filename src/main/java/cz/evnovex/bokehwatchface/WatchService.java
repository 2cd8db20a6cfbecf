/*
 * Receives Wearable data and message events and forwards them to the single listener set through
 * the static setListener; events are dropped while none is set. When a peer node connects, it also
 * starts NotificationsService to check for a new notification.
 */
package cz.evnovex.bokehwatchface;

import android.content.Intent;

import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

public class WatchService extends WearableListenerService {
	/**
	 * Volatile, so a listener set or cleared on the UI thread is seen by the thread that delivers
	 * events.
	 */
	private static volatile WatchServiceListener listener = null;

	public static void setListener(WatchServiceListener listener) {
		WatchService.listener = listener;
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		// Read once, since the UI thread may clear it while this runs on the service's thread.
		WatchServiceListener listener = WatchService.listener;
		if(listener!=null)listener.onDataChanged(dataEvents);
	}

	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		WatchServiceListener listener = WatchService.listener;
		if(listener!=null)listener.onMessageReceived(messageEvent);
	}

	@Override
	public void onPeerConnected(Node peer) {
		super.onPeerConnected(peer);
		// Each peer connection starts one fetch of the notifications feed.
		startService(new Intent(this,NotificationsService.class));
	}

	@Override
	public void onPeerDisconnected(Node peer) {
		super.onPeerDisconnected(peer);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public interface WatchServiceListener {
		void onDataChanged(DataEventBuffer dataEvents);
		void onMessageReceived(MessageEvent messageEvent);
	}
}
