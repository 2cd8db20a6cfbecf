/*
 * Exercises the face's binding of a widget extension into the lower half of the screen.
 * RecordingWidget subclasses the example TimeWidgetService and logs each lifecycle call before
 * delegating, so tests compare the exact call sequence. The face reads the saved package from the
 * "extensions" preferences, binds it only when it is signed with the app's certificate, and draws
 * its image in the lower half, detected by counting pixels of one exact colour in rows 160 to 319.
 * Other tests cover loading once the package is installed later, subscription changes on ambient
 * mode and visibility, the configuration round trip and bitmap scaling.
 */
package cz.evnovex.bokehwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.example.timewidget.TimeWidgetService;
import com.google.android.gms.wearable.DataMap;

import cz.evnovex.bokehwatchfacewidgets.BitmapUtils;
import cz.evnovex.bokehwatchfacewidgets.WatchfaceWidgetConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-round")
public class WidgetExtensionTest {
    private static final String WIDGET = "com.example.timewidget";

    /** The example extension, with the calls it received. */
    public static class RecordingWidget extends TimeWidgetService {
        final List<String> calls = new ArrayList<>();

        @Override
        public void create(int half, boolean roundDisplay, int burnProtection, boolean lowBitAmbient, int imageWidth, int imageHeight,
                           float textSizeSmall, float textSizeBig, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
                           WatchfaceWidgetConfiguration configuration) {
            // Records the half, image size and time format, e.g. "create 3 320x160 h:mm" for the
            // lower half of a 320x320 face.
            calls.add("create " + half + " " + imageWidth + "x" + imageHeight + " " + configuration.timeFormat);
            super.create(half, roundDisplay, burnProtection, lowBitAmbient, imageWidth, imageHeight, textSizeSmall, textSizeBig,
                    paddingLeft, paddingTop, paddingRight, paddingBottom, configuration);
        }

        @Override
        public void onConfigurationChanged(WatchfaceWidgetConfiguration configuration) {
            calls.add("configuration " + configuration.timeFormat);
            super.onConfigurationChanged(configuration);
        }

        @Override
        public void subscribe(boolean higherUpdateRate) {
            calls.add("subscribe " + higherUpdateRate);
            super.subscribe(higherUpdateRate);
        }

        @Override
        public void unsubscribe() {
            calls.add("unsubscribe");
            super.unsubscribe();
        }

        @Override
        public void destroy() {
            calls.add("destroy");
            super.destroy();
        }
    }

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private void saveWidget() {
        // commit writes synchronously, so the face finds the package when it starts.
        host.app.getSharedPreferences("extensions", Context.MODE_PRIVATE).edit().putString("halfPackageName", WIDGET).commit();
    }

    /**
     * Scans rows 160 to 319 across all 320 columns and counts pixels exactly equal to 0xffc80000;
     * blended edge pixels are not counted.
     */
    private static int accentPixelsInLowerHalf(Frame frame) {
        int count = 0;
        for (int y = 160; y < 320; y++)
            for (int x = 0; x < 320; x++)
                if (frame.bitmap.getPixel(x, y) == 0xffc80000)
                    count++;
        return count;
    }

    @Test
    public void faceBindsTheSavedWidgetAndDrawsItsImageInTheLowerHalf() {
        RecordingWidget widget = host.installExtension(RecordingWidget.class, WIDGET, Host.APP_CERTIFICATE);
        saveWidget();

        CanvasWatchFaceService.Engine face = host.startFace(false);
        Host.idle();

        // Binding happens once: create with half 3, a 320x160 image and the default h:mm, then a
        // subscribe asking for the higher update rate while interactive.
        assertEquals(List.of("create 3 320x160 h:mm", "subscribe true"), widget.calls);
        Frame frame = Frame.draw(face, 320, 320);
        // The widget bitmap is drawn at (0, 160), the top-left corner of the lower half.
        assertTrue(frame.bitmapPositions.contains(new PointF(0, 160)));
        assertTrue(accentPixelsInLowerHalf(frame) > 0);
    }

    @Test
    public void subscriptionFollowsVisibilityAndAmbientMode() {
        RecordingWidget widget = host.installExtension(RecordingWidget.class, WIDGET, Host.APP_CERTIFICATE);
        saveWidget();
        CanvasWatchFaceService.Engine face = host.startFace(false);
        Host.idle();
        widget.calls.clear();

        // Entering ambient re-subscribes without the higher rate, hiding the face unsubscribes,
        // and the time format change reaches the widget as a configuration call.
        face.onAmbientModeChanged(true);
        face.onVisibilityChanged(false);
        BokehWatchFaceService.setTimeFormat(host.app, "H:mm");
        Host.idle();
        assertEquals(List.of("subscribe false", "unsubscribe", "configuration H:mm"), widget.calls);
        // in ambient mode the ambient image is drawn, without the accent colour
        face.onVisibilityChanged(true);
        Host.idle();
        // Visible again but still in ambient mode, the frame has none of the accent-coloured
        // pixels.
        assertEquals(0, accentPixelsInLowerHalf(Frame.draw(face, 320, 320)));

        // Clearing the saved package destroys the widget and unbinds its one service connection.
        BokehWatchFaceService.setHalfPackageName(host.app, null);
        Host.idle();
        assertTrue(widget.calls.contains("destroy"));
        assertEquals(1, org.robolectric.Shadows.shadowOf(host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void aWidgetSignedByAnotherKeyIsNotBound() {
        // Signed with a certificate other than Host.APP_CERTIFICATE, so the face must not bind it.
        RecordingWidget widget = host.installExtension(RecordingWidget.class, WIDGET, "ffee");
        saveWidget();

        host.startFace(false);
        Host.idle();

        assertTrue(widget.calls.isEmpty());
    }

    @Test
    public void theSavedWidgetLoadsWhenItsPackageIsAdded() {
        saveWidget();
        // The face starts before the package exists; the package-added broadcast then makes it
        // bind the saved widget.
        CanvasWatchFaceService.Engine face = host.startFace(false);
        RecordingWidget widget = host.installExtension(RecordingWidget.class, WIDGET, Host.APP_CERTIFICATE);

        new InstallationListener().onReceive(host.app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + WIDGET)));
        Host.idle();

        assertEquals("create 3 320x160 h:mm", widget.calls.get(0));
        assertTrue(accentPixelsInLowerHalf(Frame.draw(face, 320, 320)) > 0);
    }

    @Test
    public void configurationSurvivesADataMapRoundTrip() {
        // Five values, date and time formats and light, dark and accent colours, must all read
        // back equal.
        WatchfaceWidgetConfiguration configuration = new WatchfaceWidgetConfiguration("d.M.", "H:mm", Color.WHITE, Color.GRAY, Color.RED);
        DataMap dataMap = new DataMap();
        configuration.saveTo(dataMap);

        WatchfaceWidgetConfiguration read = new WatchfaceWidgetConfiguration(dataMap);

        assertEquals(List.of("d.M.", "H:mm", Color.WHITE, Color.GRAY, Color.RED),
                List.of(read.dateFormat, read.timeFormat, read.colorLight, read.colorDark, read.colorAccent));
    }

    @Test
    public void bitmapsAreScaledToFitOrToAHeight() {
        // ic_launcher is 48x48
        BitmapUtils fitted = BitmapUtils.fromResource(host.app.getResources(), R.drawable.ic_launcher).fitInside(100, 24);
        assertEquals(List.of(24, 24), List.of(fitted.get().getWidth(), fitted.get().getHeight()));
        // limitHeight(96) scales the 48x48 icon up to 96x96, keeping its aspect ratio.
        BitmapUtils limited = BitmapUtils.fromResource(host.app.getResources(), R.drawable.ic_launcher).limitHeight(96);
        assertEquals(List.of(96, 96), List.of(limited.get().getWidth(), limited.get().getHeight()));
    }
}
