package cz.evnovex.bokehwatchface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Insets;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.WindowInsets;

import cz.evnovex.bokehwatchface.comm.WatchInterfaceService;
import cz.evnovex.bokehwatchface.db.Database;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Android's part for the tests and the start: creates the services that the app binds and runs
 * the main looper. Robolectric keeps static fields between tests, so a new host clears the
 * process-wide ones that a new process would not have.
 */
public class Host {
    public static final String APP_CERTIFICATE = "0a0b0c0d";

    public final Application app = RuntimeEnvironment.getApplication();
    public final WatchInterfaceService watchInterfaceService;

    public Host() throws Exception {
        // The singleton is closed before it is cleared, so the next getInstance opens a fresh
        // helper.
        Field database = Database.class.getDeclaredField("instance");
        database.setAccessible(true);
        if (database.get(null) != null)
            ((Database) database.get(null)).close();
        database.set(null, null);
        // The same engine and listener statics that a new process would start without.
        setStatic(BokehWatchFaceService.class, "currentEngine", null);
        setStatic(WatchService.class, "listener", null);
        // The app is signed with APP_CERTIFICATE, so certificate comparisons have a known value to
        // match against.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(APP_CERTIFICATE)};
        // One service instance is registered for binding, so the app's bindService gets this
        // object and tests can read its state.
        watchInterfaceService = Robolectric.setupService(WatchInterfaceService.class);
        Intent intent = new Intent(app, WatchInterfaceService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, WatchInterfaceService.class), watchInterfaceService.onBind(intent));
        // as on Android, only a lost service process calls onServiceDisconnected, not an unbind
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Starts the watch face as Wear OS does: the service creates its engine, then onCreate, the
     * display's properties, round insets, and the face becomes visible.
     */
    public CanvasWatchFaceService.Engine startFace(boolean lowBitAmbient) {
        // The order follows Wear OS: engine, onCreate, properties, insets, then visibility.
        BokehWatchFaceService service = Robolectric.setupService(BokehWatchFaceService.class);
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(null);
        Bundle properties = new Bundle();
        properties.putBoolean(CanvasWatchFaceService.PROPERTY_LOW_BIT_AMBIENT, lowBitAmbient);
        engine.onPropertiesChanged(properties);
        engine.onApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 0, 0, 0)).setRound(true).build());
        engine.onVisibilityChanged(true);
        idle();
        return engine;
    }

    /** The battery state as Android broadcasts it (sticky). */
    public void sendBattery(int level, int scale, int status) {
        // Sticky, so receivers registered later still get the last state. The idle call delivers
        // it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        idle();
    }

    /** Installs a package signed with the given certificate; the app itself is signed with APP_CERTIFICATE. */
    public void installPackage(String packageName, String certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.signatures = new Signature[]{new Signature(certificate)};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Installs a widget extension app: its package, signed as given, and its service, whose binder
     * Android hands to a binding with the extension action in that package.
     */
    public <T extends Service> T installExtension(Class<T> serviceClass, String packageName, String certificate) {
        installPackage(packageName, certificate);
        T service = Robolectric.setupService(serviceClass);
        Intent intent = new Intent("cz.evnovex.bokehwatchface.ext.HalfExtension").setPackage(packageName);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(packageName, serviceClass.getName()), service.onBind(intent));
        return service;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds; background work (downloads) may take a while. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 s, checking the condition after each idle. The looper runs at least
        // once even if the condition already holds.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not met in 10 s");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
