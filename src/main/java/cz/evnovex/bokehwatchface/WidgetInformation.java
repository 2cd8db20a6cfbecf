/*
 * Describes one widget package and moves such descriptions between a JSON web API, a SQLite table
 * and the app. download fetches the remote configuration on a background task and keeps only
 * published entries. saveToDatabase replaces the stored table with a given list, and
 * loadFromDatabase reads it back. The installed flag is never stored; it starts false and only
 * updateInstalledFlag sets it, from a signature check against this app.
 */
package cz.evnovex.bokehwatchface;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cz.evnovex.bokehwatchface.db.Database;
import cz.evnovex.bokehwatchface.util.IOUtil;
import cz.evnovex.bokehwatchface.util.JSONUtil;
import cz.evnovex.bokehwatchface.util.PendingAsyncTask;
import cz.evnovex.bokehwatchface.util.PendingTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetInformation {

    public final String  packageName;
    public final String  name;
    public final String  description;
    public final String  iconPath;
    public final String  imagePath;
    public final boolean configurable;
    private boolean installed = false;

    /**
     * Starts an ApiTask and returns what its execute call yields, typed as a pending list result.
     */
    public static PendingTask<List<WidgetInformation>> download() {
        return new ApiTask().execute();
    }

    /**
     * Column positions must match the projection order used in loadFromDatabase: package, name,
     * description, icon, image, configurable.
     */
    public WidgetInformation(Cursor c) {
        packageName  = c.getString(0);
        name         = c.getString(1);
        description  = c.getString(2);
        iconPath     = c.getString(3);
        imagePath    = c.getString(4);
        // The boolean written by toContentValues is read back as an integer, so any value above
        // zero means configurable.
        configurable = c.getInt(5) > 0;
    }

    /**
     * A missing or mistyped key throws JSONException. Name and description are nested objects
     * resolved for the given language code, for example "en".
     */
    public WidgetInformation(JSONObject apiData, String locale) throws JSONException {
        packageName  = apiData.getString("package");
        name         = JSONUtil.getLocaleString(apiData.getJSONObject("name"), locale);
        description  = JSONUtil.getLocaleString(apiData.getJSONObject("description"), locale);
        iconPath     = apiData.getString("icon");
        imagePath    = apiData.getString("image");
        configurable = apiData.getBoolean("configurable");
    }

    public static List<WidgetInformation> loadFromDatabase(Context context) {
        Database db = Database.getInstance(context);
        Cursor c = db.getReadableDatabase().query("widgets", new String[]{"package", "name", "description", "icon", "image", "configurable"}, null, null, null, null, null);
        try {
            List<WidgetInformation> extensions = new Vector<WidgetInformation>();
            // On an empty table moveToFirst finds no row and isAfterLast is already true, so an
            // empty list is returned. The cursor is closed in the finally block on every path.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                extensions.add(new WidgetInformation(c));
                c.moveToNext();
            }
            return extensions;
        } finally {
            c.close();
        }
    }

    public static void saveToDatabase(Context context, List<WidgetInformation> extensions) {
        Database db = Database.getInstance(context);
        SQLiteDatabase sql = db.getWritableDatabase();
        // Every existing row is deleted before the inserts, so the table ends up holding exactly
        // the given list, and an empty list leaves it empty.
        sql.delete("widgets", null, null);
        for (WidgetInformation information : extensions) {
            sql.insert("widgets", null, information.toContentValues());
        }
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("package", packageName);
        cv.put("name", name);
        cv.put("description", description);
        cv.put("icon", iconPath);
        cv.put("image", imagePath);
        cv.put("configurable", configurable);
        return cv;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void updateInstalledFlag(Context context) {
        try {
            // The check compares against this app's own package name. If anything throws, the flag
            // keeps its earlier value.
            installed = context.getPackageManager().checkSignatures(context.getPackageName(), packageName) >= PackageManager.SIGNATURE_MATCH;
        } catch (Throwable t) {
        }
    }

    private static class ApiTask extends PendingAsyncTask<List<WidgetInformation>> {
        @Override
        protected List<WidgetInformation> getResult() throws IOException, JSONException {
            InputStream in = new URL("https://api.widgets.example/bokehwatchface/configuration.json").openStream();
            try {
                JSONObject apiData = new JSONObject(IOUtil.streamToString(in, "utf8"));
                List<WidgetInformation> extensions = new Vector<WidgetInformation>();
                JSONArray array = apiData.getJSONArray("widgets");
                // Unpublished entries are skipped, but a malformed entry aborts the whole result
                // with a JSONException instead of being skipped.
                for (int idx = 0; idx < array.length(); ++idx) {
                    JSONObject widget = array.getJSONObject(idx);
                    if (widget.getBoolean("published")) {
                        // The device's ISO language code is passed so that name and description
                        // are resolved for it.
                        extensions.add(new WidgetInformation(widget, Locale.getDefault().getLanguage()));
                    }
                }
                return extensions;
            } finally {
                // Closing in finally releases the connection stream even when reading or parsing
                // fails.
                in.close();
            }
        }
    }
}
