package cz.evnovex.bokehwatchface.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database; one helper for the whole process.
 */
public class Database extends SQLiteOpenHelper {
    private static final String NAME = "bokehwatchface.db";
    /**
     * Raising this number makes existing installs run onUpgrade.
     */
    private static final int VERSION = 1;

    private static Database instance = null;

    /**
     * Synchronized so that concurrent first calls create a single helper. It keeps the application
     * context, so the process-wide instance holds no activity.
     */
    public static synchronized Database getInstance(Context context) {
        if (instance == null)
            instance = new Database(context.getApplicationContext());
        return instance;
    }

    private Database(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The widget catalogue as last downloaded, read back when the download fails.
        db.execSQL("CREATE TABLE widgets (package TEXT PRIMARY KEY, name TEXT, description TEXT, icon TEXT, image TEXT, configurable INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the cached catalogue and creates the table again, empty.
        db.execSQL("DROP TABLE IF EXISTS widgets");
        onCreate(db);
    }
}
