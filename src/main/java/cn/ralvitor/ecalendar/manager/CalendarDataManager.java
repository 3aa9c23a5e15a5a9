package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.ralvitor.ecalendar.common.AppConfig;

import java.io.File;

/**
 * The dream dictionary (周公解梦) database: AppConfig.dataDir/dream.db, table
 * dream(id, name, category, content), built from the bundled asset by AlmanacDbInstaller and
 * replaced by a newer downloaded package (installed here when found). One shared instance;
 * close() drops it and the next getInstance opens the file again.
 */
public class CalendarDataManager {
    public static final String DB_NAME = "dream.db";

    private static CalendarDataManager instance;
    private SQLiteDatabase db;

    private CalendarDataManager(Context context) {
        AppConfig.init(context);
        File f = dbFile();
        if (f.exists()) {
            try {
                db = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            } catch (Exception e) {
                db = null;
            }
        }
    }

    public static synchronized CalendarDataManager getInstance(Context context) {
        AppConfig.init(context);
        if (AlmanacDbInstaller.installDownloadedDream() && instance != null) {
            // a newer downloaded package replaced the file: reopen it
            instance.close();
        }
        if (instance == null || instance.db == null || !instance.db.isOpen()) {
            instance = new CalendarDataManager(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    private static File dbFile() {
        return new File(AppConfig.dataDir + DB_NAME);
    }

    /** Whether the dream database file is there and holds the dream table. */
    public static boolean isDreamDbReady() {
        if (AlmanacDbInstaller.installDownloadedDream()) {
            synchronized (CalendarDataManager.class) {
                if (instance != null) {
                    // a newer downloaded package replaced the file: reopen it on next getInstance
                    instance.close();
                }
            }
        }
        File f = dbFile();
        if (!f.exists()) {
            return false;
        }
        SQLiteDatabase check = null;
        Cursor c = null;
        try {
            check = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            c = check.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[]{"dream"});
            return c.moveToFirst() && c.getInt(0) > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
            if (check != null) {
                check.close();
            }
        }
    }

    /** Entries whose name matches the LIKE pattern: columns 0 id, 1 name. Null without data. */
    public Cursor searchDreams(String pattern) {
        if (db == null) {
            return null;
        }
        try {
            return db.query("dream", new String[]{"id", "name"}, "name LIKE ?", new String[]{pattern},
                    null, null, "id");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** One entry: columns 0 id, 1 name, 2 category, 3 content. Null without data. */
    public Cursor queryDreamById(int id) {
        if (db == null) {
            return null;
        }
        try {
            return db.query("dream", new String[]{"id", "name", "category", "content"}, "id = ?",
                    new String[]{String.valueOf(id)}, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
        if (instance == this) {
            instance = null;
        }
    }
}
