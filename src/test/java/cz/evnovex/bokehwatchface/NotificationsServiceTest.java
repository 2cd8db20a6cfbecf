/*
 * Robolectric tests for the path from a watch connection to a posted notification. WatchService
 * starts NotificationsService, which reads notifications.json from a local feed server over the
 * temporary folder and posts an entry. A fresh Host per test resets shared state, and the server
 * is stopped after each test. The last test checks which notification timestamp is stored when
 * activities are opened with one.
 */
package cz.evnovex.bokehwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.wearable.Node;

import cz.evnovex.feeds.LocalFeedServer;

import java.io.File;
import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationsServiceTest {
    @Rule
    public final TemporaryFolder temporaryFolder = new TemporaryFolder();
    private File feeds;
    private LocalFeedServer server;
    private Host host;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        // Files written under this folder are the ones the local server serves.
        feeds = temporaryFolder.getRoot();
        server = new LocalFeedServer(feeds);
        host = new Host();
        notificationManager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds one entry whose tap intent has action MAIN and one extra, source=promo; all texts are
     * English only.
     */
    private static String entry(String timestamp, String title) {
        return "{\"timestamp\": \"" + timestamp + "\", \"action\": \"android.intent.action.MAIN\""
                + ", \"parameters\": [{\"name\": \"source\", \"value\": \"promo\"}]"
                + ", \"title\": {\"en\": \"" + title + "\"}, \"text\": {\"en\": \"Text\"}, \"details\": {\"en\": \"Details\"}}";
    }

    /** Android's part: the service started by the intent handles it. */
    private static void deliver(Intent started) {
        // Builds and creates the service, then calls onHandleIntent directly with the intent that
        // started it, so the handling runs on the test thread.
        Robolectric.buildService(NotificationsService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void aConnectedWatchPostsTheNewestEntryOnce() throws Exception {
        // Two entries, with the newer one listed second.
        Catalogue.write(feeds, "bokehwatchface/notifications.json",
                "{\"notifications\": [" + entry("2015-03-01 10:00", "Old") + ", " + entry("2016-05-02 11:30", "New") + "]}");
        WatchService watchService = Robolectric.setupService(WatchService.class);

        // An anonymous Node stands in for any connected peer; the test checks only that
        // NotificationsService is started.
        watchService.onPeerConnected(new Node() {});
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(new ComponentName(host.app, NotificationsService.class), started.getComponent());
        deliver(started);

        assertEquals(1, shadowOf(notificationManager).size());
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("New", shadowOf(notification).getContentTitle().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The timestamp string is parsed in the default zone into epoch milliseconds, the value
        // the tap intent must carry.
        long timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2016-05-02 11:30").getTime();
        assertEquals("android.intent.action.MAIN", tap.getAction());
        assertEquals("promo", tap.getStringExtra("source"));
        assertEquals(timestamp, tap.getLongExtra("notificationTimestamp", -1));

        // After cancelling, delivering the same feed again posts nothing, so an entry already
        // shown is not posted twice.
        notificationManager.cancelAll();
        deliver(new Intent(host.app, NotificationsService.class));
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void aFailedFetchPostsNothing() {
        // No feed file was written, so the fetch fails and nothing is posted.
        deliver(new Intent(host.app, NotificationsService.class));
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void openingFromANotificationRecordsItsTimestampOnlyForward() {
        // Opened with timestamp 2000, then WidgetsActivity with the older 1000; the stored value
        // stays 2000 because it only moves forward.
        Robolectric.buildActivity(SettingsActivity.class,
                new Intent(host.app, SettingsActivity.class).putExtra("notificationTimestamp", 2000L)).setup();
        Robolectric.buildActivity(WidgetsActivity.class,
                new Intent(host.app, WidgetsActivity.class).putExtra("notificationTimestamp", 1000L)).setup();

        assertEquals(2000L, host.app.getSharedPreferences("notifications", Context.MODE_PRIVATE).getLong("lastTimestamp", 0));
        // Opening from a notification stores its timestamp without posting any notification.
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }
}
