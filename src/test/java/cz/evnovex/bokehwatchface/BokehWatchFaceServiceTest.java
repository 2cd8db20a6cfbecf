/*
 * Robolectric tests for the watch face. Each test starts the face through Host, drives it with
 * broadcasts, settings calls, touches, sensor events and looper time, and inspects what it draws
 * through Frame. A fresh Host per test resets process-wide state. Drawn texts are read by index:
 * time first, then date, then battery. Time checks compare against the current clock formatted the
 * same way.
 */
package cz.evnovex.bokehwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.MotionEvent;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The qualifiers give a round, square 320 dp screen, the shape the face is started for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-round")
public class BokehWatchFaceServiceTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // A new host per test clears the static engine, listener and database state left by the
        // previous test.
        host = new Host();
    }

    /**
     * Formats the current time in the default zone and locale, the same way the face is expected
     * to.
     */
    private static String now(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }

    @Test
    public void faceDrawsTimeDateAndBatteryFromItsStart() {
        CanvasWatchFaceService.Engine engine = host.startFace(false);
        // Level 37 of scale 50 is 74 percent, the value checked below.
        host.sendBattery(37, 50, BatteryManager.BATTERY_STATUS_DISCHARGING);

        String timeBefore = now("h:mm");
        Frame frame = Frame.draw(engine, 320, 320);
        // Accepts the time read either before or after drawing, so a minute rolling over during
        // the test does not fail it.
        assertTrue(frame.texts.get(0).equals(timeBefore) || frame.texts.get(0).equals(now("h:mm")));
        assertEquals(now("MMM d, yyyy"), frame.texts.get(1));
        assertEquals("74%", frame.texts.get(2));
        // the same status reaches the phone through the data layer
        assertEquals(74, host.watchInterfaceService.getWatchStatus().getBatteryLevel());
    }

    @Test
    public void timeIsRefreshedByTheInteractiveTickAndByTimeTick() throws Exception {
        CanvasWatchFaceService.Engine engine = host.startFace(false);
        // A pattern with seconds and milliseconds makes every refresh visible in the text.
        BokehWatchFaceService.setTimeFormat(host.app, "H:mm:ss.S");
        String set = Frame.draw(engine, 320, 320).texts.get(0);
        // Without a tick, the drawn time stays the one set when the format changed, even after
        // real time has passed.
        Thread.sleep(20);
        assertEquals(set, Frame.draw(engine, 320, 320).texts.get(0));

        // Advancing the main looper by five seconds runs the interactive timer, which updates the
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        String ticked = Frame.draw(engine, 320, 320).texts.get(0);
        assertNotEquals(set, ticked);

        // In ambient mode onTimeTick refreshes the time; the sleep before it makes the new value
        // differ at least in its millisecond field.
        engine.onAmbientModeChanged(true);
        Thread.sleep(20);
        engine.onTimeTick();
        assertNotEquals(ticked, Frame.draw(engine, 320, 320).texts.get(0));
    }

    @Test
    public void aTimeZoneChangeMovesTheShownTime() {
        CanvasWatchFaceService.Engine engine = host.startFace(false);
        // The pattern Z prints only the zone offset, so the text depends on the zone alone.
        BokehWatchFaceService.setTimeFormat(host.app, "Z");
        TimeZone before = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            // The face learns of the new default zone through this broadcast, once the looper has
            // run.
            host.app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            Host.idle();
            assertEquals("+0530", Frame.draw(engine, 320, 320).texts.get(0));
        } finally {
            // Restores the JVM-wide default so later tests keep their zone.
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void onlyTheChargingStatusCountsAsCharging() {
        host.startFace(false);
        host.sendBattery(100, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(host.watchInterfaceService.getWatchStatus().getBatteryCharging());
        // A full battery at the same level is not counted as charging, though its level is still
        // reported.
        host.sendBattery(100, 100, BatteryManager.BATTERY_STATUS_FULL);
        assertFalse(host.watchInterfaceService.getWatchStatus().getBatteryCharging());
        assertEquals(100, host.watchInterfaceService.getWatchStatus().getBatteryLevel());
    }

    @Test
    public void formatSettersAndScreenSettingsReachTheLiveFace() {
        CanvasWatchFaceService.Engine engine = host.startFace(false);

        BokehWatchFaceService.setTimeFormat(host.app, "'T'H");
        BokehWatchFaceService.setDateFormat(host.app, "yyyy/M/d");
        Frame frame = Frame.draw(engine, 320, 320);
        assertEquals(now("'T'H"), frame.texts.get(0));
        assertEquals(now("yyyy/M/d"), frame.texts.get(1));
        // The setters also persist the format in the settings preferences.
        assertEquals("yyyy/M/d", host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("dateFormat", null));

        // A change made through the service's ScreenSettings reaches the face after the looper
        // runs, and it is persisted as well.
        host.watchInterfaceService.getScreenSettings().setDateFormat("d.M.yyyy");
        Host.idle();
        assertEquals(now("d.M.yyyy"), Frame.draw(engine, 320, 320).texts.get(1));
        assertEquals("d.M.yyyy", host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("dateFormat", null));
    }

    private static void touch(CanvasWatchFaceService.Engine engine, int action, float... xy) {
        // The coordinates come in pairs, one pair per pointer; each pointer id equals its index.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int idx = 0; idx < count; idx++) {
            properties[idx] = new MotionEvent.PointerProperties();
            properties[idx].id = idx;
            coords[idx] = new MotionEvent.PointerCoords();
            coords[idx].x = xy[2 * idx];
            coords[idx].y = xy[2 * idx + 1];
        }
        // Down time, event time and meta state are zero, both precisions are 1, and there is no
        // device, edge or flag value.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void twoFingerTap(CanvasWatchFaceService.Engine engine) {
        touch(engine, MotionEvent.ACTION_DOWN, 100, 100);
        // The pointer index shifted into the action marks the second pointer as the one going down
        // here and up on the next line.
        touch(engine, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        touch(engine, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
        touch(engine, MotionEvent.ACTION_UP, 100, 100);
    }

    private static void tap(CanvasWatchFaceService.Engine engine, float x, float y) {
        touch(engine, MotionEvent.ACTION_DOWN, x, y);
        touch(engine, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void gesturesAreToldApartAcrossGestures() {
        CanvasWatchFaceService.Engine engine = host.startFace(false);

        // A single tap in the upper half shows no toast.
        tap(engine, 160, 100);
        assertEquals(0, ShadowToast.shownToastCount());
        twoFingerTap(engine);
        assertEquals("Watch settings", ShadowToast.getTextOfLatestToast());
        // A tap in the lower half opens widget settings; the two-finger tap after it is still
        // recognised, so gesture state does not carry over.
        tap(engine, 160, 250);
        assertEquals("Widget settings", ShadowToast.getTextOfLatestToast());
        twoFingerTap(engine);
        assertEquals("Watch settings", ShadowToast.getTextOfLatestToast());
        // Three toasts in all, none of them from the first tap.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void lowBitAmbientDrawsBlackWithoutAntiAliasAndRestoresIt() {
        // Started with low-bit ambient, so ambient mode should turn off anti-aliasing.
        CanvasWatchFaceService.Engine engine = host.startFace(true);

        engine.onAmbientModeChanged(true);
        Frame ambient = Frame.draw(engine, 320, 320);
        // A point near the top of the screen is black in ambient mode.
        assertEquals(Color.BLACK, ambient.bitmap.getPixel(160, 40));
        assertEquals(Arrays.asList(false, false, false), ambient.textAntiAlias);

        engine.onAmbientModeChanged(false);
        assertEquals(Arrays.asList(true, true, true), Frame.draw(engine, 320, 320).textAntiAlias);
    }

    @Test
    public void parallaxTurnedOnAfterAStartWithItOffFollowsGravity() {
        // Parallax is switched off in the preferences before the start, so the face registers no
        // sensor listener.
        host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("parallaxEffect", false).commit();
        SensorManager sensorManager = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        // A gravity sensor is added to the shadow manager so the face has one to register for.
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensorManager).addSensor(gravity);
        CanvasWatchFaceService.Engine engine = host.startFace(false);
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        PointF centered = Frame.draw(engine, 320, 320).bitmapPositions.get(0);

        // Turning parallax on while the face runs registers exactly one listener.
        BokehWatchFaceService.setParallaxEffect(host.app, true);
        assertEquals(1, shadowOf(sensorManager).getListeners().size());
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gravity).setValues(new float[]{4.9f, 0f, 8.5f}).build());

        PointF tilted = Frame.draw(engine, 320, 320).bitmapPositions.get(0);
        assertNotEquals(centered.x, tilted.x, 1f);
        assertEquals(centered.y, tilted.y, 0.5f);

        // a destroyed face lets go of the sensor
        engine.onDestroy();
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }
}
