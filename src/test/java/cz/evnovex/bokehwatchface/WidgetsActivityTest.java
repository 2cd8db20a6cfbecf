/*
 * Robolectric tests of WidgetsActivity, which pages through the widgets of a catalogue served from
 * a temporary folder and falls back to a stored list or a dialog when it gets none. Each test
 * first writes catalogue entries, images or stored rows, or installs packages. It then starts the
 * activity through start(), which waits until the pager has pages or a dialog is showing.
 * Afterwards it checks pages, dialogs, started intents and the host's service settings. page()
 * finds a page by its packageName argument, and panels() turns that page's visible panels into one
 * string so panel states compare in a single assertion.
 */
package cz.evnovex.bokehwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import cz.evnovex.feeds.LocalFeedServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetsActivityTest {
    /**
     * Each test gets a new empty folder, and feeds points at its root, so files written by one
     * test never reach another.
     */
    @Rule
    public final TemporaryFolder temporaryFolder = new TemporaryFolder();
    private File feeds;
    private LocalFeedServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        feeds = temporaryFolder.getRoot();
        // A new server is built over the folder for every test, and tearDown must stop it.
        server = new LocalFeedServer(feeds);
        host = new Host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WidgetsActivity start() throws Exception {
        // setup() runs create, start, resume and visible, so the activity is fully shown before
        // the wait begins.
        return start(Robolectric.buildActivity(WidgetsActivity.class).setup());
    }

    private WidgetsActivity start(ActivityController<WidgetsActivity> controller) throws Exception {
        WidgetsActivity activity = controller.get();
        // The wait ends on either outcome the tests check: pages in the adapter (from the
        // catalogue or the stored list) or a dialog. Without it, the assertions would run before
        // either has appeared.
        Host.idleUntil(() -> pager(activity).getAdapter().getCount() > 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
        return activity;
    }

    private static ViewPager pager(WidgetsActivity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    private static View page(WidgetsActivity activity, String packageName) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof WidgetFragment && packageName.equals(fragment.getArguments().getString("packageName")))
                return fragment.getView();
        // A missing page fails the test with the package name rather than returning null.
        throw new AssertionError("no page for " + packageName);
    }

    /**
     * Names come out in the fixed order install, activate, deactivate, config, separated by
     * spaces. For example, with only the activate and config panels visible, the result is
     * "panelActivate panelConfig"; with none visible, it is "".
     */
    private static String panels(View page) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.panelInstall, R.id.panelActivate, R.id.panelDeactivate, R.id.panelConfig})
            if (page.findViewById(id).getVisibility() == View.VISIBLE)
                shown.append(page.getResources().getResourceEntryName(id)).append(' ');
        return shown.toString().trim();
    }

    @Test
    public void catalogueFillsThePagerIsStoredAndThePreviewShowsTheWidget() throws Exception {
        // The entry whose second flag is false is left out: only Alpha and Beta are paged, even
        // though Beta's last flag is false.
        Catalogue.serve(feeds, Catalogue.widget("com.example.a", true, "Alpha", true),
                Catalogue.widget("com.example.draft", false, "Draft", true),
                Catalogue.widget("com.example.b", true, "Beta", false));
        // A 40 by 20 green PNG is saved as com.example.a's image under bokehwatchface/ in the
        // served folder.
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(new File(feeds, "bokehwatchface/com.example.a.png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        WidgetsActivity activity = start();

        assertEquals(2, pager(activity).getAdapter().getCount());
        assertEquals("Alpha", pager(activity).getAdapter().getPageTitle(0).toString().trim());
        assertEquals("Beta", pager(activity).getAdapter().getPageTitle(1).toString().trim());
        // Two of the three entries are stored, the same two that are paged.
        assertEquals(2, WidgetInformation.loadFromDatabase(activity).size());
        // the first page's image is drawn in the lower half of the round preview
        ImageSwitcher preview = activity.findViewById(R.id.previewSwitcher);
        Host.idleUntil(() -> {
            ImageView shown = (ImageView) preview.getCurrentView();
            if (!(shown.getDrawable() instanceof BitmapDrawable))
                return false;
            Bitmap drawn = ((BitmapDrawable) shown.getDrawable()).getBitmap();
            // The loop polls until the switcher shows a bitmap that is green at this point. For a
            // 320 by 320 preview, the point sampled is (160, 240).
            return drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() * 3 / 4) == Color.GREEN;
        });
    }

    @Test
    public void failedDownloadShowsTheStoredListWithTheOldDataDialog() throws Exception {
        // No catalogue is served here, so the activity can only show this one stored entry.
        WidgetInformation stored = new WidgetInformation(new JSONObject(Catalogue.widget("com.example.a", true, "Alpha", true)), "en");
        WidgetInformation.saveToDatabase(host.app, Arrays.asList(stored));

        WidgetsActivity activity = start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.oldWidgetsDataTitle), shadowOf(dialog).getTitle().toString());
        assertEquals(1, pager(activity).getAdapter().getCount());
        // The overlay stays hidden because stored data exist.
        assertEquals(View.GONE, activity.findViewById(R.id.noDataOverlay).getVisibility());
    }

    @Test
    public void noCatalogueAndNothingStoredShowsNoDataDialogAndOverlay() throws Exception {
        // The controller is kept so the same activity can be recreated later.
        ActivityController<WidgetsActivity> controller = Robolectric.buildActivity(WidgetsActivity.class).setup();
        WidgetsActivity activity = start(controller);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.noWidgetsDataTitle), shadowOf(dialog).getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noDataOverlay).getVisibility());

        // the dialog comes back with the recreated screen
        controller.recreate();
        assertEquals(activity.getString(R.string.noWidgetsDataTitle),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void aStoppedBrowserLetsGoOfTheService() throws Exception {
        Catalogue.serve(feeds, Catalogue.widget("com.example.a", true, "Alpha", true),
                Catalogue.widget("com.example.b", true, "Beta", true));
        ActivityController<WidgetsActivity> controller = Robolectric.buildActivity(WidgetsActivity.class).setup();
        WidgetsActivity activity = start(controller);
        // The activity is paused and stopped before the setting names com.example.b. The current
        // item stays 0 and no connection remains bound, which shows the stopped activity no longer
        // follows the service.
        controller.pause().stop();
        host.watchInterfaceService.getExtensionSettings().setWidgetPackage("com.example.b");
        Host.idle();
        assertEquals(0, pager(activity).getCurrentItem());
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());

        // stopped before the service has connected
        Robolectric.buildActivity(WidgetsActivity.class).create().start().stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void panelsFollowInstallationAndActivation() throws Exception {
        // Only com.example.a is installed with APP_CERTIFICATE. com.example.other has a different
        // certificate and com.example.b is not installed, and both of those expect only the
        // install panel.
        host.installPackage("com.example.a", Host.APP_CERTIFICATE);
        host.installPackage("com.example.other", "ffee");
        Catalogue.serve(feeds, Catalogue.widget("com.example.a", true, "Alpha", true),
                Catalogue.widget("com.example.b", true, "Beta", true),
                Catalogue.widget("com.example.other", true, "Other", true));
        WidgetsActivity activity = start();
        // With ViewPager's default offscreen limit of one, item 1 keeps pages 0, 1 and 2 alive, so
        // page() finds all three fragments.
        pager(activity).setCurrentItem(1);
        Host.idle();

        assertEquals("panelActivate panelConfig", panels(page(activity, "com.example.a")));
        assertEquals("panelInstall", panels(page(activity, "com.example.b")));
        assertEquals("panelInstall", panels(page(activity, "com.example.other")));

        page(activity, "com.example.a").findViewById(R.id.buttonActivate).performClick();
        Host.idle();
        assertEquals("com.example.a", host.watchInterfaceService.getExtensionSettings().getWidgetPackage());
        assertEquals("panelDeactivate panelConfig", panels(page(activity, "com.example.a")));

        page(activity, "com.example.a").findViewById(R.id.buttonDeactivate).performClick();
        Host.idle();
        // Deactivating clears the widget package to null.
        assertEquals(null, host.watchInterfaceService.getExtensionSettings().getWidgetPackage());

        page(activity, "com.example.b").findViewById(R.id.buttonInstall).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.b", store.getDataString());
    }

    @Test
    public void configureStartsTheWidgetsConfigurationOrShowsTheError() throws Exception {
        host.installPackage("com.example.a", Host.APP_CERTIFICATE);
        Catalogue.serve(feeds, Catalogue.widget("com.example.a", true, "Alpha", true));
        WidgetsActivity activity = start();

        page(activity, "com.example.a").findViewById(R.id.buttonConfig).performClick();
        Intent config = shadowOf(activity).getNextStartedActivity();
        assertEquals("cz.evnovex.bwfe.CONFIG", config.getAction());
        assertEquals("com.example.a", config.getPackage());

        // With this set, Robolectric's startActivity throws when no activity resolves the intent,
        // so the second click must end in the widgetConfigFailed dialog instead.
        shadowOf(host.app).checkActivities(true);
        page(activity, "com.example.a").findViewById(R.id.buttonConfig).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.widgetConfigFailed), shadowOf(dialog).getMessage().toString());
    }
}
