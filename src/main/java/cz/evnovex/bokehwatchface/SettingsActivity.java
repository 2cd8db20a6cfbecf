/*
 * Settings screen that binds to WatchInterfaceService while started and relays values between the
 * service and ConfigurationFragment in both directions. A choice made in the fragment is written
 * straight into the service's ScreenSettings. A change the service reports re-initializes the
 * fragment or sets its watch locale. The binding and listeners are set up in onStart and released
 * in onStop. Back presses go to a fragment that subscribed for them, otherwise to the default
 * handling.
 */
package cz.evnovex.bokehwatchface;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import cz.evnovex.bokehwatchface.comm.ScreenSettings;
import cz.evnovex.bokehwatchface.comm.WatchInterfaceService;
import cz.evnovex.bokehwatchface.comm.WatchStatus;

/**
 * Hosts ConfigurationFragment: shows the watch's screen settings and sends the user's choices.
 */
public class SettingsActivity extends BWFFragmentActivity implements ConfigurationFragment.ConfigurationFragmentListener,
		ScreenSettings.OnScreenSettingsChangedListener,
		WatchStatus.OnWatchStatusChangedListener
{
	/**
	 * Set in onServiceConnected and cleared in onStop or onServiceDisconnected; the fragment
	 * callbacks below dereference it without a check, so they assume they run while bound.
	 */
	private WatchInterfaceService watchInterfaceService = null;

	private ConfigurationFragment configurationFragment;

	/**
	 * Null until a fragment subscribes; while set, it takes every back press instead of the
	 * activity.
	 */
	private BackButtonFragment backButtonFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		configurationFragment = (ConfigurationFragment) getSupportFragmentManager().findFragmentById(R.id.configurationFragment);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if it is not running; the service reference arrives
		// later in onServiceConnected, not here.
		bindService(new Intent(this, WatchInterfaceService.class), watchInterfaceServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Covers a stop that comes before the connection arrived; listeners are removed before
		// unbinding so the service keeps no reference to this stopped activity.
		if(watchInterfaceService != null) {
			watchInterfaceService.getScreenSettings().removeOnScreenSettingsChangedListener(this);
			watchInterfaceService.getWatchStatus().removeOnWatchStatusChangedListener(this);
			unbindService(watchInterfaceServiceConnection);
			watchInterfaceService = null;
		}
	}

	@Override
	public void onBackPressed() {
		if(backButtonFragment != null) {
			backButtonFragment.onBackPressed();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDateFormatChanged(String dateFormat) {
		watchInterfaceService.getScreenSettings().setDateFormat(dateFormat);
	}

	@Override
	public void onTimeFormatChanged(String timeFormat) {
		watchInterfaceService.getScreenSettings().setTimeFormat(timeFormat);
	}

	@Override
	public void onParallaxEffectChanged(boolean parallaxEffect) {
		watchInterfaceService.getScreenSettings().setParallaxEffect(parallaxEffect);
	}

	@Override
	public void onSubscribeForBackButton(ConfigurationFragment fragment) {
		// Replaces any earlier subscriber; this is the only place the field is assigned.
		backButtonFragment = fragment;
	}

	@Override
	public void onScreenSettingsChanged() {
		ScreenSettings screenSettings = watchInterfaceService.getScreenSettings();
		// Passes all three current values together, so the fragment is re-initialized in full on
		// every change rather than field by field.
		configurationFragment.initialize(screenSettings.getDateFormat(), screenSettings.getTimeFormat(), screenSettings.getParallaxEffect());
	}

	@Override
	public void onScreenSettingsUpdateFailed(String error) {

	}

	@Override
	public void onWatchStatusChanged() {
		configurationFragment.setWatchLocale(watchInterfaceService.getWatchStatus().getLocale());
	}

	@Override
	public void onWatchStatusUpdateFailed(String error) {

	}

	// Internal implementation
	private ServiceConnection watchInterfaceServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is the service's own class, so the service instance is reached directly
			// through it.
			watchInterfaceService = ((WatchInterfaceService.WatchInterfaceServiceBinder)service).getService();
			watchInterfaceService.getScreenSettings().addOnScreenSettingsChangedListener(SettingsActivity.this);
			watchInterfaceService.getWatchStatus().addOnWatchStatusChangedListener(SettingsActivity.this);
			// Called once by hand so the fragment shows the current settings and locale at once,
			// without waiting for the next change notification.
			onScreenSettingsChanged();
			onWatchStatusChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Android calls this only when the service process is lost, not on unbind, so onStop
			// does the usual cleanup.
			watchInterfaceService.getScreenSettings().removeOnScreenSettingsChangedListener(SettingsActivity.this);
			watchInterfaceService.getWatchStatus().removeOnWatchStatusChangedListener(SettingsActivity.this);
			watchInterfaceService = null;
		}
	};
}
