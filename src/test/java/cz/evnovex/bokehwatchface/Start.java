package cz.evnovex.bokehwatchface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;
import android.view.ViewGroup;

import cz.evnovex.feeds.LocalFeedServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The README's start: plays Android and the Wear host for the watch face and the phone app in one
 * process, as a paired phone and watch share the data layer, and saves what each screen shows
 * under target/start. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h320dp-round")
public class Start {
    private static final File OUT = new File("target/start");

    @Test
    public void start() throws Exception {
        OUT.mkdirs();
        LocalFeedServer feeds = new LocalFeedServer(new File("stubs/feeds"));
        Host host = new Host();

        // The watch: Wear creates the face, then Android reports the battery.
        CanvasWatchFaceService.Engine face = host.startFace(false);
        host.sendBattery(37, 50, BatteryManager.BATTERY_STATUS_CHARGING);
        saveFace(face, "face.png", "watch face, interactive, charging 74%");

        // The phone, on a phone's display.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-notround");

        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        save(settings, "settings.png", "watch face settings (launcher): the watch's formats and parallax");
        settings.findViewById(R.id.buttonDateFormat).performClick();
        animate();
        save(settings, "settings-date-list.png", "date format list, previews in the watch's locale");
        ((ViewGroup) settings.findViewById(R.id.selectionList)).getChildAt(9).performClick();
        animate();
        save(settings, "settings-chosen.png", "d.M.yyyy chosen and sent to the watch");
        saveFace(face, "face-d.M.yyyy.png", "watch face after the phone's choice: date d.M.yyyy, stored as "
                + host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("dateFormat", null));

        Activity widgets = Robolectric.buildActivity(WidgetsActivity.class).setup().get();
        Host.idleUntil(() -> widgets.findViewById(R.id.progressDownload).getVisibility() == View.INVISIBLE
                && ((android.support.v4.view.ViewPager) widgets.findViewById(R.id.pager)).getAdapter().getCount() > 0);
        Host.idleUntil(() -> widgets.findViewById(R.id.progressDownload).getVisibility() == View.INVISIBLE);
        save(widgets, "widgets.png", "widgets browser: catalogue from the feed, first widget's page");

        feeds.stop();
    }

    private static void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static void saveFace(CanvasWatchFaceService.Engine engine, String name, String what) throws Exception {
        write(Frame.draw(engine, 320, 320).bitmap, name, what);
    }

    private static void save(Activity activity, String name, String what) throws Exception {
        Host.idle();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        write(bitmap, name, what);
    }

    private static void write(Bitmap bitmap, String name, String what) throws Exception {
        File file = new File(OUT, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START " + file + ": " + what);
    }
}
