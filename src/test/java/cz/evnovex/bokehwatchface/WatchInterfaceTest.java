/*
 * Tests WatchInterface by recording every listener callback as a string in heard and comparing
 * whole sequences, so both content and order are checked. setUp starts the two data-layer listener
 * services, as Android does for the installed app, then connects a WatchInterface on the Host and
 * idles, which makes "connected" the first entry. Update calls travel through the data layer to
 * SettingsListenerService, which writes the "settings" preferences the face reads; status and
 * extension changes come back through WatchService to the listener. Several tests drive those
 * services directly with hand-built DataItems and DataEventBuffers.
 */
package cz.evnovex.bokehwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataMapRequest;

import cz.evnovex.bokehwatchface.comm.WatchStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-round")
public class WatchInterfaceTest {
    /**
     * Entries are added in callback order, so each list assertion also checks sequencing.
     */
    private final List<String> heard = new ArrayList<>();
    private Host host;
    private WatchInterface watchInterface;

    private final WatchInterface.WatchInterfaceListener listener = new WatchInterface.WatchInterfaceListener() {
        public void onWatchConnected() { heard.add("connected"); }
        public void onWatchConnectionFailed(String errorMessage) { heard.add("failed " + errorMessage); }
        public void onWatchDisconnected() { heard.add("disconnected"); }
        public void onWatchStateChanged(Locale watchLocale, int batteryLevel, boolean batteryCharging) {
            heard.add("state " + watchLocale + " " + batteryLevel + " " + batteryCharging);
        }
        public void onWatchExtensionChanged(String halfExtensionPackage) { heard.add("extension " + halfExtensionPackage); }
    };

    /**
     * Failure messages are dropped; only the fact that an update failed is recorded.
     */
    private final WatchInterface.WatchInterfaceUpdateListener update = new WatchInterface.WatchInterfaceUpdateListener() {
        public void onFaceUpdateSucceeded() { heard.add("updated"); }
        public void onFaceUpdateFailed(String errorMessage) { heard.add("update failed"); }
    };

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Android creates the data-layer listener services of the installed app
        Robolectric.setupService(WatchService.class);
        Robolectric.setupService(SettingsListenerService.class);
        watchInterface = new WatchInterface(listener);
        watchInterface.triggerConnect(host.app);
        Host.idle();
    }

    private String settings(String key) {
        // Concatenating "" turns a missing key into "null" and a Boolean into "true" or "false",
        // so every value compares as a string.
        return host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getAll().get(key) + "";
    }

    @Test
    public void updatesReachTheFaceThroughTheSettingsListener() {
        CanvasWatchFaceService.Engine face = host.startFace(false);

        watchInterface.updateDateFormat("yyyy/M/d", update);
        watchInterface.updateTimeFormat("H:mm", update);
        watchInterface.updateParallaxEffect(false, update);
        watchInterface.updateWatchExtension("com.example.timewidget", update);
        Host.idle();

        // Each of the four updates reports success before the extension change comes back from the
        // watch side.
        assertEquals(List.of("connected", "updated", "updated", "updated", "updated", "extension com.example.timewidget"), heard);
        assertEquals("yyyy/M/d", settings("dateFormat"));
        assertEquals("H:mm", settings("timeFormat"));
        assertEquals("false", settings("parallaxEffect"));
        // Index 1 of the drawn texts is the date line, now in yyyy/M/d.
        assertEquals(new SimpleDateFormat("yyyy/M/d").format(new Date()), Frame.draw(face, 320, 320).texts.get(1));
        assertEquals("com.example.timewidget", watchInterface.getWatchExtension());
        assertEquals("com.example.timewidget",
                host.app.getSharedPreferences("extensions", Context.MODE_PRIVATE).getString("halfPackageName", null));
    }

    @Test
    public void theFacesBatteryStatusReachesTheListener() {
        host.startFace(false);
        // 37 of 50 gives 74, charging gives true, and the locale is the default one the face
        // reports.
        host.sendBattery(37, 50, BatteryManager.BATTERY_STATUS_CHARGING);

        assertEquals("state " + Locale.getDefault() + " 74 true", heard.get(heard.size() - 1));

        // a later connection reads the stored status back
        heard.clear();
        // A new WatchInterface hears the last status on connect, so the status must have been
        // stored and not only sent once.
        new WatchInterface(listener).triggerConnect(host.app);
        Host.idle();
        assertEquals(List.of("connected", "state " + Locale.getDefault() + " 74 true"), heard);
    }

    /**
     * Builds an item on the local node's wear URI; the path picks the handler and data is the raw
     * payload, which may be null.
     */
    private static DataItem item(String path, byte[] data) {
        return new DataItem(Uri.parse("wear://local" + path), data);
    }

    @Test
    public void onlyAParallaxByteOfOneTurnsItOnAndUnknownPathsAreIgnored() {
        // A payload of {1} turns parallax on and {2} turns it off, so only the value 1 counts as
        // on.
        SettingsListenerService.handleDataItem(host.app, item("/settings/parallaxEffect", new byte[]{1}));
        assertEquals("true", settings("parallaxEffect"));
        SettingsListenerService.handleDataItem(host.app, item("/settings/parallaxEffect", new byte[]{2}));
        assertEquals("false", settings("parallaxEffect"));

        SettingsListenerService.handleDataItem(host.app, item("/settings/unknown", "H:mm".getBytes()));
        // The unknown path writes nothing, leaving only the parallax key in the preferences.
        assertEquals(1, host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getAll().size());
    }

    @Test
    public void aDeletedExtensionsItemIsReportedAsNoExtension() {
        heard.clear();
        // A deletion of /extensions carries no data; the listener hears a null package and
        // getWatchExtension also returns null.
        new WatchService().onDataChanged(new DataEventBuffer(List.of(
                new DataEvent(DataEvent.TYPE_DELETED, item("/extensions", null)))));
        Host.idle();

        assertEquals(List.of("extension null"), heard);
        assertNull(watchInterface.getWatchExtension());
    }

    @Test
    public void nothingReachesTheListenerAfterDisconnect() {
        watchInterface.updateWatchExtension("com.example.timewidget", update);
        Host.idle();
        heard.clear();

        // live changes already on their way when the screen disconnects
        PutDataMapRequest status = PutDataMapRequest.create(WatchStatus.DATA_PATH);
        for (String key : new String[]{"localeLanguage", "localeCountry", "localeVariant"})
            status.getDataMap().putString(key, "");
        new WatchService().onDataChanged(new DataEventBuffer(List.of(
                new DataEvent(DataEvent.TYPE_CHANGED, new DataItem(Uri.parse("wear://local" + WatchStatus.DATA_PATH), status.asPutDataRequest().getData())),
                new DataEvent(DataEvent.TYPE_DELETED, item("/extensions", null)))));
        watchInterface.disconnect();
        Host.idle();

        // the first snapshot arrives after the screen has disconnected
        WatchInterface later = new WatchInterface(listener);
        later.triggerConnect(host.app);
        // Runs a single main-looper task, which delivers the new interface's "connected", then
        // disconnects before its status snapshot can arrive.
        shadowOf(Looper.getMainLooper()).runOneTask();
        later.disconnect();
        Host.idle();

        // The one "connected" comes from the second interface; no state or extension callback
        // appears from either.
        assertEquals(List.of("connected"), heard);
    }

    @Test
    public void theApplicationStartsCrashReportingOnce() {
        // One log entry under the "Crashlytics" tag, with a non-empty message, shows that crash
        // reporting was started exactly once.
        assertEquals(1, ShadowLog.getLogsForTag("Crashlytics").size());
        assertFalse(ShadowLog.getLogsForTag("Crashlytics").get(0).msg.isEmpty());
        // Robolectric creates the application class declared in the manifest, so the Host's app is
        // a WatchApplication.
        assertTrue(host.app instanceof WatchApplication);
    }
}
