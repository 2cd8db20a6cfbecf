/*
 * Runs a Wear OS canvas watch face that paints the date, time, battery level and a bokeh
 * background through a painter. It can shift the scene with gravity-sensor parallax, and it can
 * show a widget from another signed package in the bottom half of the screen. Static setters write
 * each setting to shared preferences and then push it into the live engine through the static
 * engine reference. The engine binds to WatchInterfaceService, which delivers screen and widget
 * settings from outside and receives battery status back. Applied window insets build the layout,
 * initialize the painter and load the widget. A five-second handler keeps the time fresh while the
 * face is visible and interactive.
 */
package cz.evnovex.bokehwatchface;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.wearable.PutDataMapRequest;

import cz.evnovex.bokehwatchface.comm.ScreenSettings;
import cz.evnovex.bokehwatchface.comm.WatchInterfaceService;
import cz.evnovex.bokehwatchface.comm.WidgetSettings;
import cz.evnovex.bokehwatchfacewidgets.Constants;
import cz.evnovex.bokehwatchfacewidgets.WatchfaceWidgetConfiguration;
import cz.evnovex.watchfacepainter.BokehDigitalWatchFacePainter;
import cz.evnovex.watchfacepainter.InvalidateListener;
import cz.evnovex.watchfacepainter.Padding;
import cz.evnovex.watchfacepainter.WatchFaceLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BokehWatchFaceService extends CanvasWatchFaceService {
    /**
     * Log tag
     */
    private static final String TAG = "BokehWatchFaceService";

    /**
     * Current engine
     */
    private static Engine currentEngine = null;

    /**
     * Keeps the newest engine in a static field so the static setters below can reach it; each
     * call replaces the reference held before.
     */
    @Override
    public Engine onCreateEngine() {
        currentEngine = new Engine();
        return currentEngine;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the reference makes later static setter calls only persist their value, which
        // the next engine reads in its onCreate.
        currentEngine = null;
    }

    /**
     * commit() writes synchronously before the engine is told, which matters because
     * Engine.setTimeFormat reads the stored date format back from the same file when it rebuilds
     * the widget configuration.
     */
    public static void setDateFormat(Context context, String dateFormat) {
        context.getSharedPreferences("settings", MODE_PRIVATE)
            .edit()
            .putString("dateFormat", dateFormat)
            .commit();

        // With no live engine the new format only takes effect when a later engine reads
        // "settings" in onCreate.
        if (currentEngine != null)
            currentEngine.setDateFormat(dateFormat);
    }

    public static void setTimeFormat(Context context, String timeFormat) {
        context.getSharedPreferences("settings", MODE_PRIVATE)
            .edit()
            .putString("timeFormat", timeFormat)
            .commit();

        if (currentEngine != null)
            currentEngine.setTimeFormat(timeFormat);
    }

    /**
     * Persists the flag that onCreate reads with a default of true, then applies it to a running
     * engine, which may register or drop the gravity sensor.
     */
    public static void setParallaxEffect(Context context, boolean parallaxEffect) {
        context.getSharedPreferences("settings", MODE_PRIVATE)
            .edit()
            .putBoolean("parallaxEffect", parallaxEffect)
            .commit();

        if (currentEngine != null)
            currentEngine.setParallaxEffect(parallaxEffect);
    }

    /**
     * Writes to the "extensions" file with MODE_MULTI_PROCESS; the engine reads the same key back
     * in onApplyWindowInsets and notifyPackageAdded.
     */
    public static void setHalfPackageName(Context context, String halfPackageName) {
        context.getSharedPreferences("extensions", MODE_PRIVATE | MODE_MULTI_PROCESS)
            .edit()
            .putString("halfPackageName", halfPackageName)
            .commit();

        if (currentEngine != null)
            currentEngine.setHalfPackageName(halfPackageName);
    }

    /**
     * Called when a package is installed; if it is the stored widget package, the widget is
     * started now instead of waiting for the next insets pass.
     */
    public static void notifyPackageAdded(Context context, String packageName) {
        Log.v(TAG, "notifyPackageAdded received");

        if (currentEngine != null) {
            Log.v(TAG, "Current engine is active");

            // The stored name is read fresh from preferences, so it reflects the latest
            // setHalfPackageName or widget-settings change.
            String localPackageName =
                context
                    .getSharedPreferences("extensions", MODE_PRIVATE)
                    .getString("halfPackageName", null);
            Log.d(TAG, "Comparing to local widget package name: " + localPackageName);

            // equals() on a null stored name returns false, so nothing happens when no widget is
            // chosen; packageName itself must be non-null.
            if (packageName.equals(localPackageName)) {
                Log.v(TAG, "Packages match, initializing extension");
                try {
                    // initializeExtension tears down any bound widget first, so a reinstall of the
                    // current widget package rebinds it cleanly.
                    currentEngine.initializeExtension(packageName);
                } catch (ExtensionNotFoundException e) {
                    currentEngine.reportMissingExtension();
                }
            }
        }
    }

    /**
     * Engine
     */
    private class Engine
        extends CanvasWatchFaceService.Engine
        implements
        WatchInterfaceService.WatchInterfaceServiceListener,
        ScreenSettings.OnScreenSettingsChangedListener,
        WidgetSettings.OnWidgetSettingsChangedListener,
        WatchfaceGestureDetector.WatchfaceGestureListener {
        /** Watch interface service */
        WatchInterfaceService   watchInterfaceService = null;

        /** Watch interface service connection */
        ServiceConnection watchInterfaceServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to WatchInterfaceService's own binder type, so this
                // connection works only with that in-process service. The engine then subscribes
                // as connection, screen-settings and widget-settings listener.
                watchInterfaceService = ((WatchInterfaceService.WatchInterfaceServiceBinder)service).getService();
                watchInterfaceService.registerListener(Engine.this);
                watchInterfaceService.getScreenSettings().addOnScreenSettingsChangedListener(Engine.this);
                watchInterfaceService.getExtensionSettings().addOnWidgetSettingsChangedListener(Engine.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Mirrors the three registrations from onServiceConnected before dropping the
                // reference, so later battery updates and settings callbacks stop using the
                // service.
                watchInterfaceService.unregisterListener(Engine.this);
                watchInterfaceService.getScreenSettings().removeOnScreenSettingsChangedListener(Engine.this);
                watchInterfaceService.getExtensionSettings().removeOnWidgetSettingsChangedListener(Engine.this);
                watchInterfaceService = null;
            }
        };

        /** Watch face layout */
        WatchFaceLayout watchFaceLayout = null;

        /** Current watch status (if any) */
        private PutDataMapRequest pendingWatchStatus = null;

        /**
         * Created with the engine but only usable after onApplyWindowInsets calls initialize and
         * initializeBokeh with the screen layout.
         */
        BokehDigitalWatchFacePainter watchPainter = new BokehDigitalWatchFacePainter();

        /* message id of the time update handler */
        static final int MSG_UPDATE_TIME = 0;

        /* time zone receiver registration state */
        boolean registeredTimeZoneReceiver = false;

        /* Whether the display supports fewer bits for each color in ambient mode. When true, we disable anti-aliasing in ambient mode. */
        boolean lowBitAmbient = false;

        /* Whether the display supports burn in protection in ambient mode. */
        boolean burnInProtection = false;

        /*
         * Date format
         */
        DateFormat dfDate;

        /*
         * Time format
         */
        DateFormat dfTime;

        /*
         * Whether we are drawing for the first time
         */
        boolean firstDraw = true;

        /*
         * Whether we are drawing for the first time in ambient mode
         */
        boolean firstDrawAmbient = true;

        /**
         * SimpleDateFormat captures the default locale and time zone when it is built. A pattern
         * it rejects throws IllegalArgumentException from this line. The new pattern is used at
         * once for the painter and then passed to the widget together with the stored time format.
         */
        public void setDateFormat(String dateFormat) {
            dfDate = new SimpleDateFormat(dateFormat);
            updateWatchPainterTime();
            invalidate();
            if (extensionWrapper != null) {
                SharedPreferences settings =
                        getSharedPreferences("settings", Context.MODE_PRIVATE);

                try {
                    // The widget receives the whole configuration each time, so the time format
                    // must already be current in preferences; the three ARGB colours match those
                    // in setTimeFormat and onWrapperConnected.
                    extensionWrapper.onConfigurationChanged(
                            new WatchfaceWidgetConfiguration(
                                    dateFormat,
                                    settings.getString("timeFormat", "h:mm"),
                                    0xffc8c8c8,
                                    0xff7f7f7f,
                                    0xffc80000
                            )
                    );
                } catch (Throwable ex) {
                    // Widget calls cross a service binding, so any Throwable is only printed and
                    // the face keeps running.
                    reportException(ex);
                }
            }
        }

        public void setTimeFormat(String timeFormat) {
            // Same flow as setDateFormat with the roles swapped: the date format for the widget
            // comes from preferences, with the same default that onCreate uses.
            dfTime = new SimpleDateFormat(timeFormat);
            updateWatchPainterTime();
            invalidate();
            if (extensionWrapper != null) {
                SharedPreferences settings =
                        getSharedPreferences("settings", Context.MODE_PRIVATE);

                try {
                    extensionWrapper.onConfigurationChanged(
                            new WatchfaceWidgetConfiguration(
                                    settings.getString("dateFormat", "MMM d, yyyy"),
                                    timeFormat,
                                    0xffc8c8c8,
                                    0xff7f7f7f,
                                    0xffc80000
                            )
                    );
                } catch (Throwable ex) {
                    reportException(ex);
                }
            }
        }

        /**
         * In ambient mode the sensor is already off, so only the flag changes here.
         * onAmbientModeChanged later registers the sensor on return to interactive mode if the
         * flag is still set.
         */
        public void setParallaxEffect(boolean parallaxEffect) {
            this.parallaxEffect = parallaxEffect;
            if (parallaxEffect) {
                if (!isInAmbientMode())
                    registerGSensor();
            } else {
                if (!isInAmbientMode()) {
                    // Clearing initialParallax and zeroing the painter's parallax stops the
                    // painter from treating the scene as waiting for a first sensor reading, and
                    // leaves the layers centred.
                    initialParallax = false;
                    unregisterGSensor();
                    watchPainter.setParallax(0, 0);
                }
            }
            invalidate();
        }

        /**
         * A null name removes the widget and binds nothing. initializeExtension repeats
         * destroyExtension, which then finds no wrapper and only redraws.
         */
        public void setHalfPackageName(String packageName) {
            if (extensionWrapper != null)
                destroyExtension();
            if (packageName != null) {
                try {
                    initializeExtension(packageName);
                } catch (ExtensionNotFoundException e) {
                    reportMissingExtension();
                }
            }
        }

        /**
         * Both strings come from one Date, so the date and the time always describe the same
         * instant. This requires dfDate and dfTime, which onCreate sets before any insets or ticks
         * arrive.
         */
        private void updateWatchPainterTime() {
            Date now = new Date();
            watchPainter.setDateTime(
                    dfDate.format(now),
                    dfTime.format(now)
            );
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // Hides the system clock because the painter draws its own, and keeps peek cards
            // hidden in ambient mode.
            setWatchFaceStyle(new WatchFaceStyle.Builder(BokehWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_VARIABLE)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN)
                    .setShowSystemUiTime(false)
                    .setStatusBarGravity(Gravity.CENTER | Gravity.TOP)
                    .setHotwordIndicatorGravity(Gravity.CENTER | Gravity.BOTTOM)
                    .build());
            setTouchEventsEnabled(true);

            // Touches are split at half the screen height, which matches the widget occupying the
            // bottom half; for example a 320-pixel-high display gives a threshold of 160.
            gestureDetector.setWidgetThreshold(getResources().getDisplayMetrics().heightPixels / 2);
            gestureDetector.setWatchfaceGestureListener(this);

            // Binding is asynchronous; the settings listeners attach only in onServiceConnected,
            // so until then watchInterfaceService stays null and updateWatchStatus does nothing.
            bindService(
                new Intent(BokehWatchFaceService.this, WatchInterfaceService.class),
                    watchInterfaceServiceConnection,
                    Context.BIND_AUTO_CREATE
            );

            SharedPreferences prefs =
                BokehWatchFaceService.this.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // The defaults here are the same as the ones the setters and the widget configuration
            // fall back to.
            dfDate = new SimpleDateFormat(prefs.getString("dateFormat", "MMM d, yyyy"));
            dfTime = new SimpleDateFormat(prefs.getString("timeFormat", "h:mm"));
            parallaxEffect = prefs.getBoolean("parallaxEffect", true);

            IntentFilter batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // The battery receiver is registered for the engine's whole life and is released in
            // onDestroy, unlike the time-zone receiver, which follows visibility.
            BokehWatchFaceService.this.registerReceiver(batteryStatusReceiver, batteryChangedFilter);

            // The gravity sensor runs only in interactive mode; onAmbientModeChanged switches it
            // on and off afterwards.
            if (!isInAmbientMode())
                registerGSensor();
        }

        /** Gesture detector */
        final WatchfaceGestureDetector gestureDetector = new WatchfaceGestureDetector();

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Every touch goes to the detector, which calls onWatchSettingsGesture or
            // onWidgetSettingsGesture; this requires setTouchEventsEnabled(true) from onCreate.
            gestureDetector.onTouchEvent(event);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // The widget is destroyed and unbound first, while the service binding and the painter
            // still exist.
            destroyExtension();
            // The service is unbound whether or not it has connected, and a connected one loses
            // this engine's listeners.
            if (watchInterfaceService != null) {
                watchInterfaceService.unregisterListener(Engine.this);
                watchInterfaceService.getScreenSettings().removeOnScreenSettingsChangedListener(Engine.this);
                watchInterfaceService.getExtensionSettings().removeOnWidgetSettingsChangedListener(Engine.this);
            }
            unbindService(watchInterfaceServiceConnection);
            unregisterGSensor();
            // Matches the unconditional registration in onCreate.
            BokehWatchFaceService.this.unregisterReceiver(batteryStatusReceiver);
            watchPainter.destroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Both flags shape later drawing: lowBitAmbient switches anti-aliasing in
            // onAmbientModeChanged, and both are passed to the widget when it is created.
            lowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT);
            burnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION);
        }

        /** Height of the chin at the bottom */
        int chinHeight = 0;

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            // The bottom inset is kept separately because erase and draw receive it as the bottom
            // of a Rect on every frame.
            chinHeight = insets.getSystemWindowInsetBottom();

            DisplayMetrics dm = getResources().getDisplayMetrics();

            // A fresh layout and a full painter re-initialization happen on every insets pass, so
            // values held by the painter must be restored below.
            watchFaceLayout =
                new WatchFaceLayout(
                    dm.widthPixels,
                    dm.heightPixels,
                    insets.isRound(),
                    new Padding(
                        insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom()
                    )
                );
            // parallaxSize scales the widget bitmap's sensor offset in performDraw; at 0 the
            // widget stays at a fixed position while the painter applies its own parallax.
            parallaxSize = 0.0f;

            watchPainter.initialize(
                BokehWatchFaceService.this,
                watchFaceLayout,
                new InvalidateListener() {
                    @Override
                    public void onInvalidate() {
                        invalidate();
                    }
                }
            );

            // The bokeh image is decoded from resources on each pass and handed to the painter
            // together with the screen size and the largest parallax fraction.
            watchPainter.initializeBokeh(
                BitmapFactory.decodeResource(getResources(), R.drawable.bokeh),
                dm.widthPixels,
                dm.heightPixels,
                MAX_PARALLAX_RATIO
            );

            // The last reported battery state, or a placeholder 0 until the sticky battery
            // broadcast reports the real level.
            watchPainter.setBattery(lastBatteryPct, lastBatteryCharging);

            // The painter was just re-initialized, so it receives the current date and time
            // strings before the first draw.
            updateWatchPainterTime();

            /*
             * Load extension
             */
            SharedPreferences sharedPreferences =
                getSharedPreferences("extensions", MODE_PRIVATE);
            try {
                // The widget is loaded last because onWrapperConnected reads watchFaceLayout,
                // which only exists from this point on. A stored null name simply leaves no
                // widget.
                initializeExtension(sharedPreferences.getString("halfPackageName", null));
            } catch (ExtensionNotFoundException e) {
                reportMissingExtension();
            }
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();

            // Mainly keeps ambient mode current, where the five-second handler is stopped.
            updateWatchPainterTime();

            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            // Reads the mode before the super call applies inAmbientMode, so a real change turns
            // anti-aliasing off on entering ambient mode and back on on leaving it.
            boolean wasInAmbientMode = isInAmbientMode();
            super.onAmbientModeChanged(inAmbientMode);
            // Only low-bit displays change anti-aliasing, and only on a real transition, so
            // repeated calls with the same mode do nothing.
            if ((inAmbientMode != wasInAmbientMode) && lowBitAmbient)
                watchPainter.setAntiAlias(!inAmbientMode);

            invalidate();

            // The timer stops in ambient mode and restarts on leaving it, since
            // shouldTimerBeRunning depends on the ambient state.
            updateTimer();

            if (isInAmbientMode())
                unregisterGSensor();
            else
                registerGSensor();
            // Switches the widget subscription between its ambient and interactive forms.
            updateExtension();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            // The time-zone receiver exists only while visible; registerReceiver and
            // unregisterReceiver guard against double calls.
            if (visible)
                registerReceiver();
            else
                unregisterReceiver();

            updateTimer();
            watchPainter.onVisibilityChanged(visible);
            updateExtension();
        }

        @Override
        public void onPeekCardPositionUpdate(Rect rect) {
            super.onPeekCardPositionUpdate(rect);
            // The painter receives getPeekCardPosition() on each frame, so a moved card needs a
            // redraw.
            invalidate();
        }

        /** Parallax effect enabled? */
        boolean parallaxEffect;

        /* Maximum parallax (relative to screen size) */
        final static float MAX_PARALLAX_RATIO = 0.25f;

        /* Whether the first G-sensor reading is still pending */
        boolean initialParallax = false;

        /** G-sensor registration state */
        boolean registeredGSensor = false;

        /** Current parallax x */
        float currentParallaxX = 0.0f;

        /** Current parallax y */
        float currentParallaxY = 0.0f;

        /** Parallax size */
        private float parallaxSize = 0.0f;

        /** Widget bitmap (if any) */
        private Bitmap widgetBitmap = null;

        /** Widget bitmap in the ambient mode (if any) */
        private Bitmap widgetBitmapAmbient = null;

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // When hidden the canvas is left untouched.
            if (isVisible()) {
                performDraw(
                        canvas,
                        bounds,
                        false
                );
            }
        }

        /**
         * Draw the watchface
         *
         * @param   canvas
         *          Canvas
         * @param   bounds
         *          Bounds
         * @param   dataItemsOnScreen
         *          Unused
         */
        private void performDraw(Canvas canvas, Rect bounds, boolean dataItemsOnScreen) {
            // The sixth argument is true both in ambient mode and while the first sensor reading
            // is pending, and the painter receives the same value in draw. The widget flag tells
            // it whether a widget bitmap is present.
            watchPainter.erase(
                canvas,
                bounds.width(),
                bounds.height(),
                new Rect(0, 0, 0, chinHeight),
                isInAmbientMode() || initialParallax,
                widgetBitmap != null,
                getPeekCardPosition()
            );
            // The widget sits in the bottom half, starting at the vertical midpoint (y = 160 on a
            // 320-pixel-high screen). If no ambient bitmap arrived, ambient mode falls back to the
            // interactive one.
            if (isInAmbientMode() && (widgetBitmapAmbient != null))
                canvas.drawBitmap(
                    widgetBitmapAmbient,
                    0,
                    bounds.height() / 2.0f,
                    null
                );
            else if (widgetBitmap != null)
                canvas.drawBitmap(
                    widgetBitmap,
                    currentParallaxX * parallaxSize,
                    bounds.height() / 2.0f + (currentParallaxY * parallaxSize),
                    null
                );

            // The foreground is painted over the widget. The sixth argument is true when there is
            // no widget, the reverse of the widget flag passed to erase.
            watchPainter.draw(
                canvas,
                bounds.width(),
                bounds.height(),
                new Rect(0, 0, 0, chinHeight),
                isInAmbientMode() || initialParallax,
                widgetBitmap == null,
                getPeekCardPosition()
            );
        }

        /**
         * Created on the engine's thread, so messages run there and may call invalidate()
         * directly.
         */
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME: {
                        Log.i("updateTimeHandler", "message received");

                        updateWatchPainterTime();
                        invalidate();

                        if (shouldTimerBeRunning()) {
                            long nowMs = System.currentTimeMillis();
                            // Aligns each tick to the next multiple of five seconds of wall time;
                            // at 12,300 ms the remainder is 2,300, so the next message comes after
                            // 2,700 ms, at 15,000.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS - (nowMs % INTERACTIVE_UPDATE_RATE_MS);
                            Log.i("updateTimeHandler", "scheduling new message after " + delayMs + " ms");
                            // Each message schedules the next one only while visible and
                            // interactive, so the chain ends by itself when either condition
                            // fails.
                            handler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                    }
                }
            }
        };

        /**
         * Start timer if it should be running
         */
        private void updateTimer() {
            Log.i("updateTimer", "cancelling timer");
            // Removing pending messages first keeps repeated calls from running several chains at
            // once.
            handler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                Log.i("updateTimer", "starting new timer");
                // The immediate message refreshes the time at once and then starts the aligned
                // chain.
                handler.sendEmptyMessage(MSG_UPDATE_TIME);
            } else {
                Log.i("updateTimer", "timer stopped");
            }
        }

        /**
         * Check whether timer should be running.
         */
        private boolean shouldTimerBeRunning() {
            return (isVisible() && !isInAmbientMode());
        }


        /* Update rate in milliseconds for interactive mode, aligned to five-second boundaries. */
        static final int INTERACTIVE_UPDATE_RATE_MS = 5000;

        /* Receiver to reflect timezone changes */
        final BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The formatters keep the zone they were made in, so both take the new one.
                dfDate.setTimeZone(TimeZone.getDefault());
                dfTime.setTimeZone(TimeZone.getDefault());
                // The painter receives strings in the new zone right away instead of waiting for
                // the next tick.
                updateWatchPainterTime();
                invalidate();
            }
        };

        /* Last battery level and charging state, for a painter initialized again by new insets */
        int lastBatteryPct = 0;
        boolean lastBatteryCharging = false;

        /* Battery status receiver */
        final BroadcastReceiver batteryStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Percent = level / scale * 100, rounded; for example 37 of 50 gives 74. If both
                // extras are missing, -1 / -1 gives 100.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                int batteryPct = Math.round((level / (float)scale) * 100);

                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Only the charging status counts, so a full battery that is still plugged in is
                // reported as not charging.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

                // The painter is updated at once, and the stored copy lets onApplyWindowInsets
                // restore it after re-initialization.
                watchPainter.setBattery(batteryPct, isCharging);
                lastBatteryPct = batteryPct;
                lastBatteryCharging = isCharging;
                invalidate();

                // The same values go to the watch interface service, when it is connected.
                updateWatchStatus(batteryPct, isCharging);
            }
        };

        /**
         * Register timezone receiver as necessary when visible
         */
        private void registerReceiver() {
            // The flag keeps registration paired, since Android throws when a receiver that is not
            // registered gets unregistered.
            if (registeredTimeZoneReceiver)
                return;
            registeredTimeZoneReceiver = true;
            IntentFilter timeZoneFilter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            BokehWatchFaceService.this.registerReceiver(timeZoneReceiver, timeZoneFilter);
        }

        /**
         * Unregister timezone receiver as necessary when invisible
         */
        private void unregisterReceiver() {
            if (!registeredTimeZoneReceiver)
                return;
            registeredTimeZoneReceiver = false;
            BokehWatchFaceService.this.unregisterReceiver(timeZoneReceiver);
        }

        /**
         * Register G sensor as necessary when visible
         */
        private void registerGSensor() {
            if (registeredGSensor)
                return;

            // With parallax disabled, nothing is registered and the flag stays false, so a later
            // setParallaxEffect(true) registers the sensor. The flag is set even when there is no
            // sensor.
            if (parallaxEffect) {
                // initialParallax is set only when a sensor is found, so without one the painter
                // never receives the pending-reading flag.
                registeredGSensor = true;
                SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
                Sensor gSensor = sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
                if (gSensor != null) {
                    initialParallax = true;
                    // SENSOR_DELAY_GAME gives frequent readings, and each one redraws the face.
                    sm.registerListener(gSensorListener, gSensor, SensorManager.SENSOR_DELAY_GAME);
                }
            }
        }

        /**
         * Unregister G sensor as necessary when invisible
         */
        private void unregisterGSensor() {
            if (!registeredGSensor)
                return;
            // Clearing the flag first keeps a second call from doing anything.
            registeredGSensor = false;

            SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor gSensor = sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
            if (gSensor != null) {
                // unregisterListener with only the listener removes it from every sensor it was
                // registered for.
                sm.unregisterListener(gSensorListener);
            }
        }

        /** Gravity G-sensor listener */
        final SensorEventListener gSensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Each gravity component in m/s² is divided by standard gravity and clamped to
                // [-1, 1]; for example 4.9 gives about 0.5, and 12 clamps to 1.0.
                currentParallaxX = event.values[0] / SensorManager.GRAVITY_EARTH;
                currentParallaxX = Math.max(-1.0f, currentParallaxX);
                currentParallaxX = Math.min(1.0f, currentParallaxX);

                // The Y axis is negated, so a sensor value of -12 becomes about 1.22 and clamps to
                // 1.0.
                currentParallaxY = -event.values[1] / SensorManager.GRAVITY_EARTH;
                currentParallaxY = Math.max(-1.0f, currentParallaxY);
                currentParallaxY = Math.min(1.0f, currentParallaxY);

                // The first reading clears the pending state, so later frames pass false for the
                // flag that was driven by the pending reading.
                if (initialParallax)
                    initialParallax = false;

                watchPainter.setParallax(currentParallaxX, currentParallaxY);
                invalidate();
            }

            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };

        /**
         * Update watch status in the watch interface service (if connected)
         */
        private void updateWatchStatus(int batteryLevelPct, boolean isCharging) {
            // The battery receiver can fire before the service connects; those readings are not
            // sent, and only later broadcasts reach the service.
            if (watchInterfaceService != null)
                watchInterfaceService.getWatchStatus().setAll(
                        batteryLevelPct,
                        isCharging,
                        Locale.getDefault()
                );
        }

        /** Extension wrapper */
        private BokehWatchFaceWidgetWrapper extensionWrapper = null;

        /** Extension wrapper listener */
        private BokehWatchFaceWidgetWrapper.WatchFaceWidgetListener extensionListener =
                new BokehWatchFaceWidgetWrapper.WatchFaceWidgetListener() {
                    @Override
                    public void onWrapperConnected() {
                        try {
                            SharedPreferences settings =
                                    getSharedPreferences("settings", Context.MODE_PRIVATE);

                            // The widget is created for the bottom half: full width, half the
                            // height, with two sizes derived from the width (320 gives 26.67 and
                            // 80), and the insets. Burn-in protection is passed as 10, otherwise
                            // 0.
                            extensionWrapper.create(
                                    Constants.BOTTOM_HALF,
                                    watchFaceLayout.isRound,
                                    burnInProtection ? 10 : 0,
                                    lowBitAmbient,
                                    watchFaceLayout.width,
                                    watchFaceLayout.height / 2,
                                    watchFaceLayout.width / 12.0f,
                                    watchFaceLayout.width / 4.0f,
                                    watchFaceLayout.insets.left,
                                    watchFaceLayout.insets.top,
                                    watchFaceLayout.insets.right,
                                    watchFaceLayout.insets.bottom,
                                    new WatchfaceWidgetConfiguration(
                                            settings.getString("dateFormat", "MMM d, yyyy"),
                                            settings.getString("timeFormat", "h:mm"),
                                            0xffc8c8c8,
                                            0xff7f7f7f,
                                            0xffc80000
                                    )
                            );
                        } catch (Throwable ex) {
                            reportException(ex);
                        }
                        // Subscribes at once according to the current visibility and ambient
                        // state, even if create failed.
                        updateExtension();
                    }

                    @Override
                    public void onWrapperDisconnected() {
                        // Dropping the bitmaps makes the next draw use the layout without a
                        // widget.
                        if (widgetBitmap != null) {
                            widgetBitmap.recycle();
                            widgetBitmap = null;
                        }
                        if (widgetBitmapAmbient != null) {
                            widgetBitmapAmbient.recycle();
                            widgetBitmapAmbient = null;
                        }

                        invalidate();
                    }

                    @Override
                    public void onDataReceived(
                            final Bitmap bitmapData,
                            final Bitmap bitmapDataAmbient
                    ) {
                        // The engine owns the bitmaps it receives and recycles the previous pair
                        // before storing the new ones; either new bitmap may be null.
                        if (widgetBitmap != null)
                            widgetBitmap.recycle();
                        widgetBitmap = bitmapData;

                        if (widgetBitmapAmbient != null)
                            widgetBitmapAmbient.recycle();
                        widgetBitmapAmbient = bitmapDataAmbient;

                        invalidate();
                    }
                };

        /**
         * Initialize widget extension
         *
         * @param   halfPackageName
         *          Half package name
         */
        private void initializeExtension(String halfPackageName)
                throws
                    ExtensionNotFoundException {
            // Any current widget is torn down first, so a null name or a failed check leaves the
            // face without a widget.
            destroyExtension();

            if (halfPackageName != null) {
                // SIGNATURE_MATCH is 0 and the mismatch results are negative, so only packages
                // signed like this app are bound. A mismatch does nothing and throws nothing.
                if (getPackageManager().checkSignatures(
                        "cz.evnovex.bokehwatchface",
                        halfPackageName
                ) >= PackageManager.SIGNATURE_MATCH) {
                    extensionWrapper = new BokehWatchFaceWidgetWrapper();
                    if (!extensionWrapper.bind(
                            BokehWatchFaceService.this,
                            extensionListener,
                            halfPackageName
                    )) {
                        // A failed bind clears the wrapper and throws, and every caller answers
                        // with reportMissingExtension.
                        extensionWrapper = null;
                        throw new ExtensionNotFoundException();
                    }
                }
            }
        }

        /** Destroy extension (if any) */
        private void destroyExtension() {
            if (extensionWrapper != null) {
                try {
                    // An error from the widget is only printed, so unbinding and freeing the
                    // bitmaps still happen.
                    extensionWrapper.destroy();
                } catch (Throwable ex) {
                    reportException(ex);
                }
                extensionWrapper.unbind(BokehWatchFaceService.this);
                extensionWrapper = null;
            }

            if (widgetBitmap != null) {
                widgetBitmap.recycle();
                widgetBitmap = null;
            }
            if (widgetBitmapAmbient != null) {
                widgetBitmapAmbient.recycle();
                widgetBitmapAmbient = null;
            }
            // Redraws so the face is painted without the widget.
            invalidate();
        }

        /** Update extension */
        private void updateExtension() {
            if (extensionWrapper != null) {
                try {
                    // A hidden face stops widget updates; a visible one subscribes with true in
                    // interactive mode and false in ambient mode.
                    if (!isVisible()) {
                        extensionWrapper.unsubscribe();
                    } else {
                        extensionWrapper.subscribe(!isInAmbientMode());
                    }
                } catch (Throwable ex) {
                    reportException(ex);
                }
            }
        }

        /**
         * Report that there was an exception
         *
         * @param   ex
         *          Exception
         */
        private void reportException(Throwable ex) {
            // Failures are only printed, so every guarded call continues after an error.
            ex.printStackTrace();
        }

        @Override
        public void onWatchInterfaceConnected() {

        }

        @Override
        public void onWatchInterfaceDisconnected() {

        }

        @Override
        public void onWatchInterfaceConnectionFailed(ConnectionResult connectionResult) {
            if (connectionResult.hasResolution()) {
                try {
                    // If the connection failure carries a resolution, its PendingIntent is sent;
                    // any error from sending it is ignored.
                    connectionResult.getResolution().send();
                } catch (Throwable ignore) {
                }
            }
        }

        @Override
        public void onScreenSettingsChanged() {
            // Both formats are committed before the setters run, because each setter reads the
            // other format from preferences when it rebuilds the widget configuration.
            getSharedPreferences("settings", Context.MODE_PRIVATE)
                    .edit()
                    .putString("dateFormat", watchInterfaceService.getScreenSettings().getDateFormat())
                    .putString("timeFormat", watchInterfaceService.getScreenSettings().getTimeFormat())
                    .commit();
            setDateFormat(watchInterfaceService.getScreenSettings().getDateFormat());
            setTimeFormat(watchInterfaceService.getScreenSettings().getTimeFormat());
            // Only called as a registered listener, so watchInterfaceService is non-null here.
            setParallaxEffect(watchInterfaceService.getScreenSettings().getParallaxEffect());
        }

        @Override
        public void onScreenSettingsUpdateFailed(String errorMessage) {

        }

        @Override
        public void onWidgetSettingsChanged() {
            // Teardown happens before the new name is stored and bound, so a null package from the
            // service just removes the widget.
            destroyExtension();
            String halfPackageName = watchInterfaceService.getExtensionSettings().getWidgetPackage();
            getSharedPreferences("extensions", Context.MODE_PRIVATE)
                    .edit()
                    .putString("halfPackageName", halfPackageName)
                    .commit();
            try {
                initializeExtension(halfPackageName);
            } catch (ExtensionNotFoundException e) {
                reportMissingExtension();
            }
        }

        @Override
        public void onWidgetSettingsUpdateFailed(String errorMessage) {

        }


        public void reportMissingExtension() {
        }

        @Override
        public void onWatchSettingsGesture() {
            // Both gestures only show a short toast.
            Toast.makeText(BokehWatchFaceService.this, "Watch settings", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onWidgetSettingsGesture() {
            Toast.makeText(BokehWatchFaceService.this, "Widget settings", Toast.LENGTH_SHORT).show();
        }
    }

    /** Exception, thrown if there is no such extension */
    public class ExtensionNotFoundException extends Exception {
    }
}
