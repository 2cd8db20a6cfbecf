/*
 * Shows one watch-face extension named by the intent extras, and lets the user install it from the
 * store, make it the active widget, or open its configuration screen. The activity binds
 * WatchInterfaceService from onStart to onStop. When the service reports the watch interface
 * connected, or the extension settings change, refreshInstallationLegacy shows only the panels
 * that apply. A failed connection or a failed settings update closes the activity.
 */
package cz.evnovex.bokehwatchface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;

import cz.evnovex.bokehwatchface.comm.WatchInterfaceService;
import cz.evnovex.bokehwatchface.comm.WidgetSettings;
import cz.evnovex.bokehwatchface.util.TypefaceUtils;

public class WidgetActivity extends Activity implements WidgetSettings.OnWidgetSettingsChangedListener {
	private static final String EXTRA_PACKAGE = "package";
	private static final String EXTRA_NAME = "name";
	private static final String EXTRA_DESCRIPTION = "description";
	private static final String EXTRA_CONFIGURABLE = "configurable";
	/**
	 * Taken from the intent. refreshInstallationLegacy calls equals on it, so it must not be null.
	 */
	private String extensionPackage;
	private boolean configurable = false;
	private WatchInterfaceService watchInterfaceService = null;
	private WatchInterfaceService.WatchInterfaceServiceListener watchInterfaceServiceListener = null;
	private ServiceConnection watchInterfaceServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,IBinder iBinder) {
			// The cast works only because the service returns its own local binder, which requires
			// in-process binding.
			watchInterfaceService = ((WatchInterfaceService.WatchInterfaceServiceBinder)iBinder).getService();
			watchInterfaceServiceListener = new WatchInterfaceService.WatchInterfaceServiceListener() {
				@Override
				public void onWatchInterfaceConnected() {
					refreshInstallationLegacy();
				}

				@Override
				public void onWatchInterfaceDisconnected() {
				}

				@Override
				public void onWatchInterfaceConnectionFailed(ConnectionResult connectionResult) {
					// When the failure has a resolution, its pending intent is sent so the user
					// can resolve it; the activity finishes either way.
					if(connectionResult.hasResolution()) {
						try {
							connectionResult.getResolution().send();
						}catch(Throwable ee) {}
					}
					finish();
				}
			};
			watchInterfaceService.registerListener(watchInterfaceServiceListener);
			watchInterfaceService.getExtensionSettings().addOnWidgetSettingsChangedListener(WidgetActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Runs only if the service dies. The field is cleared here, so onStop then skips its
			// own listener removal.
			watchInterfaceService.getExtensionSettings().removeOnWidgetSettingsChangedListener(WidgetActivity.this);
			watchInterfaceService = null;
		}
	};

	/**
	 * Packs the widget's details into extras that onCreate reads back.
	 */
	public static void startActivity(Context context,String widgetPackage,String widgetName,String widgetDescription,boolean widgetConfigurable) {
		Intent intent = new Intent(context,WidgetActivity.class).putExtra(EXTRA_PACKAGE,widgetPackage).putExtra(EXTRA_NAME,widgetName).putExtra(EXTRA_DESCRIPTION,widgetDescription).putExtra(EXTRA_CONFIGURABLE,widgetConfigurable);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_extension);
		TypefaceUtils.applyTypefaces(this);
		((TextView)findViewById(R.id.title)).setText(getIntent().getStringExtra(EXTRA_NAME));
		((TextView)findViewById(R.id.descriptionInfo)).setText(getIntent().getStringExtra(EXTRA_DESCRIPTION));
		extensionPackage = getIntent().getStringExtra(EXTRA_PACKAGE);
		configurable = getIntent().getBooleanExtra(EXTRA_CONFIGURABLE,false);
		findViewById(R.id.buttonInstall).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGooglePlay();
			}
		});
		findViewById(R.id.buttonActivate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Makes this package the active widget. The panels change later, when the settings
				// report the change through onWidgetSettingsChanged.
				watchInterfaceService.getExtensionSettings().setWidgetPackage(extensionPackage);
			}
		});
		findViewById(R.id.buttonConfig).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Limiting the intent to the extension's package reaches only its config
					// screen. If no activity matches, the thrown exception is shown in a dialog.
					startActivity(new Intent("cz.evnovex.bwfe.CONFIG").setPackage(extensionPackage));
				}catch(Throwable ex) {
					reportError(ex);
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if it is not already running.
		bindService(new Intent(this,WatchInterfaceService.class),watchInterfaceServiceConnection,BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unbinds whether or not the bind has been answered, and removes the listeners that
		// onStart's bind adds again.
		if(watchInterfaceService!=null) {
			watchInterfaceService.unregisterListener(watchInterfaceServiceListener);
			watchInterfaceService.getExtensionSettings().removeOnWidgetSettingsChangedListener(this);
		}
		unbindService(watchInterfaceServiceConnection);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_extension,menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item is consumed but does nothing.
		if(item.getItemId()==R.id.action_settings)return true;
		return super.onOptionsItemSelected(item);
	}

	private void refreshInstallationLegacy() {
		// the extension counts as installed only when it is signed with this app's key
		boolean installed = getPackageManager().checkSignatures(getPackageName(),extensionPackage)>=PackageManager.SIGNATURE_MATCH;
		// For example, if the extension is installed but another package is active, the install
		// panel is hidden and both activate and config are shown.
		boolean active = extensionPackage.equals(watchInterfaceService.getExtensionSettings().getWidgetPackage());
		findViewById(R.id.panelInstall).setVisibility(installed?View.GONE:View.VISIBLE);
		findViewById(R.id.panelActivate).setVisibility((installed&&!active)?View.VISIBLE:View.GONE);
		findViewById(R.id.panelConfig).setVisibility(installed?View.VISIBLE:View.GONE);
	}

	private void openGooglePlay() {
		try {
			// Tries the store app's market scheme first; if no activity handles it, falls back to
			// the web page.
			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+extensionPackage)));
		}catch(Throwable e) {
			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse( "http://play.google.com/store/apps/details?id="+extensionPackage)));
		}
	}

	@Override
	public void onWidgetSettingsChanged() {
		refreshInstallationLegacy();
	}

	@Override
	public void onWidgetSettingsUpdateFailed(String errorMessage) {
        // Shows the failure message, then closes the screen.
        Toast.makeText(this,errorMessage,Toast.LENGTH_LONG).show();
        finish();
	}

	private void reportError(Throwable ex) {
		// The dialog shows the exception's localized message with a single button that only
		// dismisses it.
		new AlertDialog.Builder(this)
			.setTitle(R.string.error_title)
			.setMessage(ex.getLocalizedMessage())
			.setNeutralButton(R.string.ok,null)
			.create()
			.show();
	}
}
