package cz.evnovex.bokehwatchface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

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
    public final Application app = RuntimeEnvironment.getApplication();
    public final WatchInterfaceService watchInterfaceService;

    public Host() throws Exception {
        setStatic(Database.class, "instance", null);
        setStatic(BokehWatchFaceService.class, "currentEngine", null);
        setStatic(WatchService.class, "listener", null);
        watchInterfaceService = Robolectric.setupService(WatchInterfaceService.class);
        Intent intent = new Intent(app, WatchInterfaceService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, WatchInterfaceService.class), watchInterfaceService.onBind(intent));
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds; background work (downloads) may take a while. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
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
