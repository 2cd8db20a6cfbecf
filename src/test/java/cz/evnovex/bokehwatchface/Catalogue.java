/*
 * Test helpers that build catalogue entries as JSON text and write them under a feeds directory
 * for a test server to serve. Values are pasted in unescaped, so names must contain no quotes or
 * backslashes.
 */
package cz.evnovex.bokehwatchface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Writes the feed files that a test serves. */
public class Catalogue {
    /**
     * The Czech name is the English name plus " cs", and the icon and the image point to the same
     * file named after the package.
     */
    public static String widget(String packageName, boolean published, String name, boolean configurable) {
        return "{\"package\": \"" + packageName + "\", \"published\": " + published
                + ", \"name\": {\"en\": \"" + name + "\", \"cs\": \"" + name + " cs\"}"
                + ", \"description\": {\"en\": \"About " + name + "\"}"
                + ", \"icon\": \"https://api.widgets.example/bokehwatchface/" + packageName + ".png\""
                + ", \"image\": \"https://api.widgets.example/bokehwatchface/" + packageName + ".png\""
                + ", \"configurable\": " + configurable + "}";
    }

    public static void write(File feeds, String path, String text) throws Exception {
        File file = new File(feeds, path);
        // Creates the folders on the path, e.g. bokehwatchface, before writing; an existing file
        // is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static void serve(File feeds, String... widgets) throws Exception {
        // With no widgets, this writes an empty widgets array.
        write(feeds, "bokehwatchface/configuration.json", "{\"widgets\": [" + String.join(", ", widgets) + "]}");
    }
}
