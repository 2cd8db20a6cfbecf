package cz.evnovex.bokehwatchface;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;

import cz.evnovex.feeds.LocalFeedServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetsActivityTest {
    private File feeds;
    private LocalFeedServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        feeds = Files.createTempDirectory("feeds").toFile();
        server = new LocalFeedServer(feeds);
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void noCatalogueAndNothingStoredShowsNoDataDialogAndOverlay() throws Exception {
        ActivityController<WidgetsActivity> controller = Robolectric.buildActivity(WidgetsActivity.class).setup();
        WidgetsActivity activity = controller.get();

        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.noWidgetsDataTitle), org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDataOverlay).getVisibility());
    }
}
