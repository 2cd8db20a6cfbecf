/*
 * Lets the user browse a pager of available widgets, pick one as the watch-face widget, and see a
 * round watch-face preview with the widget's image in its lower half. The widget list comes from a
 * download when it succeeds, and that list is then saved to the database. If the download fails,
 * the list comes from the saved copy, or the no-data overlay is shown when nothing was saved; each
 * fallback also shows a dialog. The selected package and the date and time formats live in
 * WatchInterfaceService: onStart binds it, the connection adds this activity's listeners,
 * onWatchInterfaceConnected starts the list load, and onStop removes the listeners and unbinds.
 * Each page change clears the widget image, redraws the preview and starts a background load whose
 * result is kept only if that page is still current.
 */
package cz.evnovex.bokehwatchface;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageSwitcher;

import com.google.android.gms.common.ConnectionResult;

import cz.evnovex.bokehwatchface.comm.ScreenSettings;
import cz.evnovex.bokehwatchface.comm.WatchInterfaceService;
import cz.evnovex.bokehwatchface.comm.WidgetSettings;
import cz.evnovex.bokehwatchface.util.IOUtil;
import cz.evnovex.bokehwatchface.util.PendingTaskResultCallback;
import cz.evnovex.bokehwatchface.util.TaskResult;
import cz.evnovex.bokehwatchface.util.TypefaceUtils;
import cz.evnovex.watchfacepainter.BokehDigitalWatchFacePainter;
import cz.evnovex.watchfacepainter.InvalidateListener;
import cz.evnovex.watchfacepainter.Padding;
import cz.evnovex.watchfacepainter.WatchFaceLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class WidgetsActivity extends BWFFragmentActivity implements WidgetFragment.WidgetFragmentListener,
		WidgetSettings.OnWidgetSettingsChangedListener,
		WatchInterfaceService.WatchInterfaceServiceListener,
		ScreenSettings.OnScreenSettingsChangedListener
{
	/**
	 * Non-null from onServiceConnected until onServiceDisconnected; onGetWidgetSelected and onStop
	 * check for null before using it.
	 */
	private WatchInterfaceService watchInterfaceService = null;

	/**
	 * Shown when no list is available at all, or a download succeeds with an empty list; nothing
	 * here hides it again.
	 */
	private View noDataOverlay;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widgets);

		TypefaceUtils.applyTypefaces(this);

		noDataOverlay = findViewById(R.id.noDataOverlay);

		ViewPager pager = findViewById(R.id.pager);
		// The adapter starts with zero pages because allWidgets is empty until initializeContents
		// fills it.
		pager.setAdapter(widgetsAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				WidgetsActivity.this.onWidgetSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		TypefaceUtils.applyTypefaces(this, findViewById(R.id.pagerTitle), "Syncopate-Bold.ttf");
		previewSwitcher = findViewById(R.id.previewSwitcher);
		// The painter needs the switcher's real size, which is only known after layout, so this
		// waits for the first pre-draw with non-zero width and height.
		previewSwitcher.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				int w = previewSwitcher.getWidth();
				int h = previewSwitcher.getHeight();
				if(w!=0 && h!=0) {
					// Removing the listener here makes the painter setup run only once.
					previewSwitcher.getViewTreeObserver().removeOnPreDrawListener(this);
					watchFacePainter.initialize(WidgetsActivity.this, new WatchFaceLayout(w, h, true, new Padding(0, 0, 0, 0)), new InvalidateListener() {
						@Override
						public void onInvalidate() {
							// Invalidations that arrive before the setup below has finished are
							// ignored.
							if(painterInitialized) {
								postUpdatePreview();
							}
						}
					});
					watchFacePainter.setBattery(77, false);
					watchFacePainter.setParallax(0, 0);
					watchFacePainter.initializeBokeh(BitmapFactory.decodeResource(getResources(), R.drawable.bokeh), w, h, 0.25f);
					painterInitialized = true;
					// The first preview is drawn here; dateFormat and timeFormat are still the
					// field defaults if the service has not connected yet.
					updatePreview();

				}
				// Returning true lets every frame draw, including those before the size is known.
				return true;
			}
		});

		progressDownload = findViewById(R.id.progressDownload);
	}

	@Override
	protected void onStart() {
		// isRunning gates the download callback in initializeContents, so results arriving after
		// onStop are ignored.
		isRunning = true;
		super.onStart();
		// BIND_AUTO_CREATE starts the service if needed; onServiceConnected then registers this
		// activity.
		bindService(new Intent(this, WatchInterfaceService.class), watchInterfaceServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The listeners go with the binding; onStart binds and adds them again.
		if(watchInterfaceService != null) {
			watchInterfaceService.getExtensionSettings().removeOnWidgetSettingsChangedListener(this);
			watchInterfaceService.getScreenSettings().removeOnScreenSettingsChangedListener(this);
			watchInterfaceService.unregisterListener(this);
		}
		unbindService(watchInterfaceServiceConnection);
		isRunning = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_widgets, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onGetWidgetSelected(String widgetPackage) {
		// Returns false while unbound, so no widget counts as selected until the service connects.
		if(watchInterfaceService == null) {
			return false;
		}
		// A null stored package, meaning nothing is selected, compares unequal to every widget.
		return widgetPackage.equals(watchInterfaceService.getExtensionSettings().getWidgetPackage());
	}

	@Override
	public void onSelectWidget(String widgetPackage) {
		watchInterfaceService.getExtensionSettings().setWidgetPackage(widgetPackage);
	}

	@Override
	public void onUnselectWidget(String widgetPackage) {
		// Clears the selection whatever package is passed, since only one package is stored.
		watchInterfaceService.getExtensionSettings().setWidgetPackage(null);
	}

	@Override
	public void onWidgetSettingsChanged() {
		// Keeps the pager on the page of the widget that is now stored.
		selectWidgetFragment(watchInterfaceService.getExtensionSettings().getWidgetPackage());
		// Each WidgetFragment the fragment manager currently holds refreshes its active state.
		for(Fragment fragment : getSupportFragmentManager().getFragments()) {
			if(fragment instanceof WidgetFragment) {
				((WidgetFragment) fragment).onActivationChanged();
			}
		}
	}

	@Override
	public void onWidgetSettingsUpdateFailed(String error) {

	}

	@Override
	public void onWatchInterfaceConnected() {
		// Each connection report starts a new list load.
		initializeContents();
	}

	@Override
	public void onWatchInterfaceDisconnected() {

	}

	@Override
	public void onWatchInterfaceConnectionFailed(ConnectionResult connectionResult) {

	}

	// Internal implementation
	private ServiceConnection watchInterfaceServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast to the service's local binder gives direct access to the running service
			// instance.
			watchInterfaceService = ((WatchInterfaceService.WatchInterfaceServiceBinder)service).getService();
			watchInterfaceService.getExtensionSettings().addOnWidgetSettingsChangedListener(WidgetsActivity.this);
			watchInterfaceService.getScreenSettings().addOnScreenSettingsChangedListener(WidgetsActivity.this);
			// The formats are copied here so updatePreview can use them; onScreenSettingsChanged
			// refreshes the copies.
			dateFormat = watchInterfaceService.getScreenSettings().getDateFormat();
			timeFormat = watchInterfaceService.getScreenSettings().getTimeFormat();
			watchInterfaceService.registerListener(WidgetsActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Removes the listeners onServiceConnected added; clearing the reference stops onStop
			// from removing them again.
			watchInterfaceService.getExtensionSettings().removeOnWidgetSettingsChangedListener(WidgetsActivity.this);
			watchInterfaceService.getScreenSettings().removeOnScreenSettingsChangedListener(WidgetsActivity.this);
			watchInterfaceService = null;
		}
	};

	private void initializeContents() {
		// The saved copy is read before the download starts, so it holds the previous successful
		// list and serves as the fallback if this download fails.
		final List<WidgetInformation> widgetsBackup = WidgetInformation.loadFromDatabase(WidgetsActivity.this);
		WidgetInformation.download().setResultCallback(new PendingTaskResultCallback<List<WidgetInformation>>() {
			@Override
			public void onResult(TaskResult<List<WidgetInformation>> result) {
				if(!isRunning) {
					return;
				}
				if(!result.isSuccess()) {
					// A failure with a saved list shows that old list and says so; a failure with
					// nothing saved shows both the dialog and the overlay.
					if (widgetsBackup.size() > 0) {
						allWidgets = widgetsBackup;
						widgetsAdapter.notifyDataSetChanged();
						showOldDataNotification();
					}
					else {
						showNoDataNotification();
						showNoDataOverlay();
					}
				}
				else {
					// A successful result replaces the saved copy, even when it is empty.
					WidgetInformation.saveToDatabase(WidgetsActivity.this, result.getData());
					allWidgets = result.getData();
					widgetsAdapter.notifyDataSetChanged();
					if(allWidgets.size()==0) {
						showNoDataOverlay();
					}
				}
				selectWidgetFragment(watchInterfaceService.getExtensionSettings().getWidgetPackage());
				// The page shown first gets its image too, unless selecting it has loaded it already.
				int current = ((ViewPager) findViewById(R.id.pager)).getCurrentItem();
				// Example: the stored widget is at index 0 and the pager is already at 0, so no
				// page change fires and currentWidgetIdx is still -1; since 0 != -1,
				// onWidgetSelected(0) runs. The size check avoids loading from an empty list.
				if(allWidgets.size() > 0 && current != currentWidgetIdx) {
					onWidgetSelected(current);
				}
			}
		});
	}

	private void showOldDataNotification() {
		showNotificationDialog(R.string.oldWidgetsDataTitle, R.string.oldWidgetsDataMessage);
	}

	private void showNoDataNotification() {
		showNotificationDialog(R.string.noWidgetsDataTitle, R.string.noWidgetsDataMessage);
	}

	/**
	 * The resource ids travel in the arguments bundle rather than in fields, so they are still
	 * there when the dialog is recreated.
	 */
	private void showNotificationDialog(final int titleResId, final int messageResId) {
		Bundle arguments = new Bundle();
		arguments.putInt("titleResId", titleResId);
		arguments.putInt("messageResId", messageResId);
		NotificationDialogFragment dialogFragment = new NotificationDialogFragment();
		dialogFragment.setArguments(arguments);
		dialogFragment.show(getSupportFragmentManager(), "notification");
	}

	/**
	 * Public and static, so the fragment manager can recreate it with the activity.
	 */
	public static class NotificationDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// A neutral button with a null listener simply dismisses the dialog.
			return new AlertDialog.Builder(getActivity())
					.setTitle(getArguments().getInt("titleResId"))
					.setMessage(getArguments().getInt("messageResId"))
					.setNeutralButton(R.string.ok, null)
					.create();
		}
	}

	private void showNoDataOverlay() {
		noDataOverlay.setVisibility(View.VISIBLE);
	}

	/**
	 * runOnUiThread runs at once on the UI thread and posts otherwise, so a painter invalidation
	 * from any thread redraws on the UI thread.
	 */
	private void postUpdatePreview() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updatePreview();
			}
		});
	}

	private void updatePreview() {
		// Skipped while the switcher has no size; the pre-draw listener in onCreate draws the
		// first preview.
		if(previewSwitcher.getWidth() > 0 && previewSwitcher.getHeight()>0) {
			watchFacePainter.setDateTime(
					new SimpleDateFormat(dateFormat).format(new Date()),
					new SimpleDateFormat(timeFormat).format(new Date()));
			Bitmap drawing = Bitmap.createBitmap(previewSwitcher.getWidth(),
					previewSwitcher.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(drawing);

			Paint paint = new Paint();
			paint.setAntiAlias(true);

			// A transparent fill, then an opaque white disc of radius height/2 centred in the
			// bitmap; e.g. a 400x300 switcher gives a disc of radius 150 at (200, 150).
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xffffffff);
			canvas.drawCircle(previewSwitcher.getWidth() / 2f, previewSwitcher.getHeight() / 2f,
					previewSwitcher.getHeight() / 2f, paint);

			// SRC_IN keeps the source only where the destination is opaque, so drawing the face
			// with this paint crops it to the disc and leaves the corners transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			Bitmap watchfaceBitmap = Bitmap.createBitmap(previewSwitcher.getWidth(),
					previewSwitcher.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas watchfaceCanvas = new Canvas(watchfaceBitmap);
			// Layers go in order: erase first, then the widget image, then draw on top, so the
			// widget sits between those two painter passes.
			watchFacePainter.erase(watchfaceCanvas, watchfaceBitmap.getWidth(),
					watchfaceBitmap.getHeight(), new Rect(0, 0, 0, 0), false, true, new Rect(0, 0, 0, 0));
			if (widgetImage != null) {
				// The image is scaled to full width and half height, and the copy replaces it, so
				// later redraws skip scaling. E.g. a 200x100 image in a 400x300 switcher becomes
				// 400x150 and fills the lower half from y = 150.
				if (widgetImage.getWidth() != previewSwitcher.getWidth()) {
					Bitmap newImage = Bitmap.createScaledBitmap(widgetImage, previewSwitcher.getWidth(),
							previewSwitcher.getHeight() / 2, true);
					// The unscaled original is recycled because widgetImage is the only reference
					// kept.
					widgetImage.recycle();
					widgetImage = newImage;
				}
				watchfaceCanvas.drawBitmap(widgetImage, 0, previewSwitcher.getHeight() / 2, null);
			}
			watchFacePainter.draw(watchfaceCanvas, watchfaceBitmap.getWidth(),
					watchfaceBitmap.getHeight(), new Rect(0, 0, 0, 0), false, false, new Rect(0, 0, 0, 0));
			canvas.drawBitmap(watchfaceBitmap, 0, 0, paint);
			// watchfaceBitmap is only an intermediate layer; drawing stays alive as the switcher's
			// drawable.
			watchfaceBitmap.recycle();

			previewSwitcher.setImageDrawable(new BitmapDrawable(getResources(), drawing));
		}
	}

	@Override
	public void onScreenSettingsChanged() {
		// Re-reading the formats makes later redraws, including those from painter invalidations,
		// use the new ones.
		dateFormat = watchInterfaceService.getScreenSettings().getDateFormat();
		timeFormat = watchInterfaceService.getScreenSettings().getTimeFormat();
		updatePreview();
	}

	@Override
	public void onScreenSettingsUpdateFailed(String error) {

	}

	private void showDownloadProgress() {
		progressDownload.setVisibility(View.VISIBLE);
		// Fades in over 500 ms after a 300 ms delay, starting from whatever alpha the view has.
		progressDownload.animate().alpha(1.0f).setDuration(500).setStartDelay(300).start();
	}

	private void hideDownloadProgress() {
		progressDownload.animate().alpha(0.0f).setDuration(500)
				.withEndAction(new Runnable() {
					@Override
					public void run() {
						// The view becomes invisible only after its alpha reaches 0.
						progressDownload.setVisibility(View.INVISIBLE);
					}
				}).start();
	}

	private void onWidgetSelected(int position) {
		// The old image is recycled and cleared before the redraw, so the preview shows no widget
		// image while the new one loads.
		if(widgetImage != null) {
			widgetImage.recycle();
		}
		widgetImage = null;
		updatePreview();
		// currentWidgetIdx decides which load may set the image; earlier loads still running see a
		// different index and discard their bitmaps.
		currentWidgetIdx = position;
		scheduleImageLoad(position);
	}

	private void scheduleImageLoad(final int position) {
		// THREAD_POOL_EXECUTOR lets loads for several pages run side by side instead of queueing.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected void onPreExecute() {
				showDownloadProgress();
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap result = null;
				try {
					// Runs on a pool thread; any Throwable yields null, and the preview then shows
					// no widget image.
					result = IOUtil.getBitmapFromURL(allWidgets.get(position).imagePath);
				}
				catch (Throwable ignored) {
				}
				return result;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// The bitmap is kept only if the activity is alive and this page is still
				// selected; otherwise it is recycled and the progress view is left for the newer
				// load.
				if(!isDestroyed() && position == currentWidgetIdx) {
					hideDownloadProgress();
					widgetImage = bitmap;
					updatePreview();
				} else {
					if(bitmap != null) {
						bitmap.recycle();
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void selectWidgetFragment(String widgetPackage) {
		// The first entry with a matching package wins; a null or unknown package matches nothing
		// and leaves the page unchanged.
		for(int idx=0; idx<allWidgets.size(); idx++) {
			if(allWidgets.get(idx).packageName.equals(widgetPackage)) {
				((ViewPager)findViewById(R.id.pager)).setCurrentItem(idx);
				break;
			}
		}
	}

	/**
	 * initializeContents replaces this reference and then notifies the adapter.
	 */
	private List<WidgetInformation> allWidgets = new Vector<>();

	private FragmentPagerAdapter widgetsAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
		@Override
		public Fragment getItem(int position) {
			return WidgetFragment.newInstance(
					allWidgets.get(position).packageName,
					allWidgets.get(position).description);
		}

		@Override
		public int getCount() {
			return allWidgets.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Five spaces on each side widen each tab title.
			return "     "+allWidgets.get(position).name+"     ";
		}
	};

	private ImageSwitcher previewSwitcher;
	private View progressDownload;

	private BokehDigitalWatchFacePainter watchFacePainter = new BokehDigitalWatchFacePainter();
	private boolean painterInitialized = false;
	/**
	 * Defaults are used until the service connects and supplies its formats.
	 */
	private String dateFormat = "MMM d, yyyy";
	private String timeFormat = "h:mm";
	/**
	 * Owned here: recycled when scaling replaces it or a new page is selected, and null while no
	 * widget image is shown.
	 */
	private Bitmap widgetImage = null;
	/**
	 * -1 means no page's image has been requested yet.
	 */
	private int currentWidgetIdx = -1;

	private boolean isRunning = false;


}
