/*
 * Tests downloading the widget catalogue and storing it in the local database. A LocalFeedServer
 * serves files that Catalogue writes into a per-test temporary folder, and download() starts the
 * asynchronous request and idles the Host until its result callback fires. The default locale is
 * saved in setUp and restored in tearDown, because one test switches it to Czech to check language
 * selection.
 */
package cz.evnovex.bokehwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.evnovex.bokehwatchface.util.TaskResult;
import cz.evnovex.feeds.LocalFeedServer;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetInformationTest {
    @Rule
    public final TemporaryFolder temporaryFolder = new TemporaryFolder();
    private File feeds;
    private LocalFeedServer server;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        feeds = temporaryFolder.getRoot();
        server = new LocalFeedServer(feeds);
        // Saved so that a test changing the JVM default locale cannot affect later tests.
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        server.stop();
        Locale.setDefault(locale);
    }

    private static TaskResult<List<WidgetInformation>> download() throws Exception {
        // The AtomicReference lets the callback lambda hand the result back; idleUntil keeps
        // running queued work until it is set.
        AtomicReference<TaskResult<List<WidgetInformation>>> result = new AtomicReference<>();
        WidgetInformation.download().setResultCallback(result::set);
        Host.idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void downloadKeepsPublishedEntriesInTheDeviceLanguageWithEnglishFallback() throws Exception {
        // With Czech as the device language the Czech name "Alpha cs" is chosen while the
        // description falls back to English; the unpublished draft is dropped, leaving one entry.
        Locale.setDefault(new Locale("cs", "CZ"));
        Catalogue.serve(feeds, Catalogue.widget("com.example.a", true, "Alpha", true),
                Catalogue.widget("com.example.draft", false, "Draft", false));

        TaskResult<List<WidgetInformation>> result = download();

        assertTrue(result.isSuccess());
        assertEquals(1, result.getData().size());
        assertEquals("Alpha cs", result.getData().get(0).name);
        assertEquals("About Alpha", result.getData().get(0).description);
    }

    @Test
    public void anEntryWithoutItsPublishedFlagFailsTheWholeDownload() throws Exception {
        Catalogue.serve(feeds, Catalogue.widget("com.example.a", true, "Alpha", true),
                Catalogue.widget("com.example.b", true, "Beta", true).replace("\"published\": true, ", ""));

        assertFalse(download().isSuccess());
    }

    @Test
    public void theStoredListReadsBackWhole() throws Exception {
        Host host = new Host();
        WidgetInformation a = new WidgetInformation(new JSONObject(Catalogue.widget("com.example.a", true, "Alpha", true)), "en");
        WidgetInformation b = new WidgetInformation(new JSONObject(Catalogue.widget("com.example.b", true, "Beta", false)), "en");
        // Saving [a, b] after [b] leaves two stored entries, not three, in save order and with
        // every field intact.
        WidgetInformation.saveToDatabase(host.app, List.of(b));
        WidgetInformation.saveToDatabase(host.app, List.of(a, b));

        List<WidgetInformation> stored = WidgetInformation.loadFromDatabase(host.app);

        assertEquals(2, stored.size());
        WidgetInformation first = stored.get(0);
        assertEquals(List.of(a.packageName, a.name, a.description, a.iconPath, a.imagePath, true),
                List.of(first.packageName, first.name, first.description, first.iconPath, first.imagePath, first.configurable));
        // b was built with its last flag false, and it reads back as not configurable.
        assertFalse(stored.get(1).configurable);
    }
}
