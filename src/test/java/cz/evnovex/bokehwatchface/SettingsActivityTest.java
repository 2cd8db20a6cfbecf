/*
 * Drives the settings screen against a watch face started on the same Host. Each test checks that
 * a choice made in a selection list is stored in the "settings" preferences, reaches the face's
 * screen settings and drawing, and updates the screen's value labels. setUp registers a gravity
 * sensor before the face starts, then builds the activity and idles the host so the initial state
 * has arrived. A list is opened by clicking its button and then letting two seconds of main-looper
 * time run, which covers the panel animation.
 */
package cz.evnovex.bokehwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Host host;
    private CanvasWatchFaceService.Engine face;
    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The gravity sensor has to exist before startFace, so the face can register its parallax
        // listener; the parallax test counts on exactly one such listener being present.
        shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        face = host.startFace(false);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.idle();
    }

    /**
     * Advances the paused main looper by two seconds so posted animation steps and delayed
     * callbacks run; a click alone would leave the panel mid-animation.
     */
    private static void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the selectionList container, which is the same view for every button, filled with
     * the entries of whichever list was just opened.
     */
    private LinearLayout openList(int buttonId) {
        activity.findViewById(buttonId).performClick();
        animate();
        return activity.findViewById(R.id.selectionList);
    }

    @Test
    public void choosingADateFormatSendsItToTheFace() {
        // The defaults are today's date formatted with "MMM d, yyyy" in the default locale,
        // 12-hour time and parallax on.
        assertEquals(new SimpleDateFormat("MMM d, yyyy").format(new Date()), text(R.id.valueDateFormat));
        assertEquals("12 hour", text(R.id.valueTimeFormat));
        assertEquals("On", text(R.id.valueParallaxEffect));

        LinearLayout list = openList(R.id.buttonDateFormat);
        // The date list holds 14 entries; the tenth, at index 9, is the one the following asserts
        // show to be d.M.yyyy.
        assertEquals(14, list.getChildCount());
        list.getChildAt(9).performClick();
        animate();

        assertEquals("d.M.yyyy", host.watchInterfaceService.getScreenSettings().getDateFormat());
        assertEquals("d.M.yyyy", host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("dateFormat", null));
        // The face's second drawn text is its date line, so this checks that the pattern reached
        // the face's drawing and not only its storage.
        assertEquals(new SimpleDateFormat("d.M.yyyy").format(new Date()), Frame.draw(face, 320, 320).texts.get(1));
        assertEquals(new SimpleDateFormat("d.M.yyyy").format(new Date()), text(R.id.valueDateFormat));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.panelSelection).getVisibility());
    }

    @Test
    public void timeFormatAndParallaxChoicesReachTheFace() {
        SensorManager sensorManager = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        // Exactly one sensor listener exists while parallax is on; switching parallax off must
        // remove it, as the later isEmpty assertion checks.
        assertEquals(1, shadowOf(sensorManager).getListeners().size());
        // In both lists index 1 is the non-default entry: "24 hour" with pattern H:mm for time,
        // and "Off" for parallax.
        openList(R.id.buttonTimeFormat).getChildAt(1).performClick();
        animate();
        openList(R.id.buttonParallaxEffect).getChildAt(1).performClick();
        animate();

        assertEquals("H:mm", host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("timeFormat", null));
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
        assertEquals("24 hour", text(R.id.valueTimeFormat));
        assertEquals("Off", text(R.id.valueParallaxEffect));
    }

    @Test
    public void backClosesTheListAndKeepsTheOldChoice() {
        openList(R.id.buttonTimeFormat);
        // The first back press only closes the open list; the second, with no list open, finishes
        // the activity.
        activity.onBackPressed();
        animate();

        assertFalse(activity.isFinishing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.panelSelection).getVisibility());
        // The face still holds the default h:mm because the list was closed without a choice.
        assertEquals("h:mm", host.watchInterfaceService.getScreenSettings().getTimeFormat());
        assertEquals("12 hour", text(R.id.valueTimeFormat));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void datePreviewsFollowTheWatchLocale() {
        // Changing the locale in the host's watch status and idling lets the activity redraw its
        // previews in Czech.
        host.watchInterfaceService.getWatchStatus().setLocale(new Locale("cs", "CZ"));
        Host.idle();

        assertEquals(new SimpleDateFormat("MMM d, yyyy", new Locale("cs", "CZ")).format(new Date()), text(R.id.valueDateFormat));
    }
}
