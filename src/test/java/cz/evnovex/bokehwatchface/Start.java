/*
 * Walks through the app end to end under Robolectric and writes a PNG of each screen it visits,
 * printing one "START" line per image and per posted notification. The face, the phone activities
 * and the services all run on one Host, so they share preferences and data-layer state. The order
 * of steps matters because later screens show what earlier steps stored, for example the face
 * image after the date choice and the widgets page after the extension is installed. Display
 * qualifiers are switched between a round 320dp watch and a 360x640 phone before each group of
 * screens is built, and the feed server runs for the whole walk.
 */
package cz.evnovex.bokehwatchface;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.example.timewidget.TimeWidgetService;
import com.google.android.gms.wearable.Node;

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
    /**
     * A relative path, so the images land under target/start of the working directory the test
     * runs in.
     */
    private static final File OUT = new File("target/start");

    @Test
    public void start() throws Exception {
        // mkdirs creates the folder if it is absent and does nothing when it already exists.
        OUT.mkdirs();
        LocalFeedServer feeds = new LocalFeedServer(new File("stubs/feeds"));
        Host host = new Host();

        // The watch: Wear creates the face, then Android reports the battery.
        CanvasWatchFaceService.Engine face = host.startFace(false);
        // A level of 37 on a scale of 50 is reported as 74%, which is what the saved image's
        // caption states.
        host.sendBattery(37, 50, BatteryManager.BATTERY_STATUS_CHARGING);
        saveFace(face, "face.png", "watch face, interactive, charging 74%");

        // The phone, on a phone's display.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-notround");

        // Built after the qualifier switch, so it inflates at the phone display's size.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        save(settings, "settings.png", "watch face settings (launcher): the watch's formats and parallax");
        settings.findViewById(R.id.buttonDateFormat).performClick();
        animate();
        save(settings, "settings-date-list.png", "date format list, previews in the watch's locale");
        ((ViewGroup) settings.findViewById(R.id.selectionList)).getChildAt(9).performClick();
        animate();
        save(settings, "settings-chosen.png", "d.M.yyyy chosen and sent to the watch");
        // The caption reads the stored preference back, so the printed line shows the value the
        // face was given.
        saveFace(face, "face-d.M.yyyy.png", "watch face after the phone's choice: date d.M.yyyy, stored as "
                + host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("dateFormat", null));

        // The example widget app is installed on the watch, signed as the face is.
        host.installExtension(TimeWidgetService.class, "com.example.timewidget", Host.APP_CERTIFICATE);

        WidgetsActivity widgets = Robolectric.buildActivity(WidgetsActivity.class).setup().get();
        ViewPager pager = widgets.findViewById(R.id.pager);
        // The feed download is asynchronous; waiting first for pages and then for the progress
        // view to hide makes the image show loaded content rather than the spinner.
        Host.idleUntil(() -> pager.getAdapter().getCount() > 0);
        Host.idleUntil(() -> widgets.findViewById(R.id.progressDownload).getVisibility() == View.INVISIBLE);
        save(widgets, "widgets.png", pager.getAdapter().getCount() + " published widgets from the feed, page of "
                + pager.getAdapter().getPageTitle(pager.getCurrentItem()).toString().trim() + " with Activate and Configure");
        // The first fragment is taken as the page on screen, and its Activate button switches on
        // the example widget installed just before.
        View firstPage = widgets.getSupportFragmentManager().getFragments().get(0).getView();
        firstPage.findViewById(R.id.buttonActivate).performClick();
        Host.idle();
        save(widgets, "widgets-activated.png", "after Activate: the widget is active, Deactivate shown");
        saveFace(face, "face-widget.png", "watch face with the example widget in its lower half");
        // Ambient mode is on for one frame only and switched back off, so later steps see an
        // interactive face.
        face.onAmbientModeChanged(true);
        saveFace(face, "face-ambient.png", "watch face in ambient mode, with the widget's ambient image");
        face.onAmbientModeChanged(false);

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WidgetActivity.startActivity(caller, "com.example.weatherwidget", "Weather", "Today's weather where you are.", false);
        // The Intent that WidgetActivity.startActivity handed to the caller is taken from its
        // shadow and used to build the activity, so its extras are read as in a real launch.
        Activity widget = Robolectric.buildActivity(WidgetActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        Host.idle();
        save(widget, "widget.png", "single widget screen for Weather, not installed: Install");

        // A watch connects: the data-layer listener starts the notification service, Android runs it.
        WatchService watchService = Robolectric.setupService(WatchService.class);
        // An empty anonymous Node is enough to report a connected peer; the service reacts by
        // starting NotificationsService, whose Intent is picked up next.
        watchService.onPeerConnected(new Node() {});
        Intent started = shadowOf(host.app).getNextStartedService();
        // onHandleIntent is called directly with the started Intent, so its work finishes before
        // the notifications are listed.
        Robolectric.buildService(NotificationsService.class, started).create().get().onHandleIntent(started);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notifications).getAllNotifications())
            System.out.println("START notification: " + shadowOf(notification).getContentTitle() + " - "
                    + shadowOf(notification).getContentText());

        // The watch's card grid, on the watch's display.
        RuntimeEnvironment.setQualifiers("w320dp-h320dp-round");
        Activity grid = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        Host.idle();
        save(grid, "cards.png", "the watch's card grid, first card");
        View pagerView = grid.findViewById(R.id.gridViewPager);
        long now = SystemClock.uptimeMillis();
        // A down at x=200 and an up 100 ms later at x=60 on the same row make a 140-pixel leftward
        // drag, saved as the grid after a swipe to the left.
        pagerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 150, 0));
        pagerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 60, 150, 0));
        Host.idle();
        save(grid, "cards-swiped.png", "the card grid after a swipe to the left");

        // Stops the feed server so it does not outlive the test.
        feeds.stop();
    }

    private static void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Draws the face at the watch's 320x320 size through Frame and writes the resulting bitmap.
     */
    private static void saveFace(CanvasWatchFaceService.Engine engine, String name, String what) throws Exception {
        write(Frame.draw(engine, 320, 320).bitmap, name, what);
    }

    /**
     * Idling first lets pending layout and drawing settle; the decor view is then drawn at its
     * laid-out size, so the image covers the whole window.
     */
    private static void save(Activity activity, String name, String what) throws Exception {
        Host.idle();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        write(bitmap, name, what);
    }

    /**
     * PNG is lossless, so the quality argument of 100 has no effect; try-with-resources closes the
     * file even when compression throws.
     */
    private static void write(Bitmap bitmap, String name, String what) throws Exception {
        File file = new File(OUT, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START " + file + ": " + what);
    }
}
