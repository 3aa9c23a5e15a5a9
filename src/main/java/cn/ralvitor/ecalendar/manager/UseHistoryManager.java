/*
 * Keeps a single open handle on the ECSettingsV2.db SQLite file under AppConfig.dataDir.
 * recordVersion stores each app version seen, with the time it was recorded, in the use_history
 * table. getInstance returns null when external storage is not mounted. It drops the cached
 * instance when the file has vanished, so the next instance recreates the database. recordVersion
 * updates the row for a version code, or inserts one when none matched.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.ralvitor.ecalendar.common.AppConfig;

import java.io.File;

public class UseHistoryManager {
    private Context context;
    public static UseHistoryManager instance = null;
    private DatabaseHelper helper = null;
    private SQLiteDatabase database;

    public static UseHistoryManager getInstance(Context context) {
        UseHistoryManager manager = null;
        // Callers must handle a null result whenever storage is unavailable.
        if (ShareImageManager.isExternalStorageMounted()) {
            File f2 = new File(AppConfig.dataDir + "ECSettingsV2.db");
            if (!f2.exists()) {
                // Closes and clears the stale instance so the new one below opens a fresh file.
                release();
            }

            if (instance == null) {
                instance = new UseHistoryManager(context);
            }
            manager = instance;
        }
        return manager;
    }

    /**
     * If opening fails, database stays null and recordVersion silently does nothing.
     */
    private UseHistoryManager(Context context) {
        this.context = context;
        if (helper == null) {
            helper = new DatabaseHelper(context);
        }
        if (database == null) {
            try {
                database = helper.getWritableDatabase();
            } catch (Exception e) {
                database = null;
            }
        }
    }

    public void close() {
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

    public static void release() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    public void recordVersion(String version_name, String version_code) {
        if (database != null && database.isOpen()) {
            ContentValues v = new ContentValues();
            v.put("version_name", version_name);
            v.put("version_code", version_code);
            v.put("date", System.currentTimeMillis());

            // Matching is by version_code. An update of zero rows means the version is new, so a
            // row is inserted.
            int ret = database.update("use_history", v, "version_code=?", new String[]{"" + version_code});
            if (ret < 1) {
                database.insert("use_history", null, v);
            }
        }
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Schema version 7 is passed here. Any file with a lower version triggers onUpgrade.
            super(context, AppConfig.dataDir + "ECSettingsV2.db", null, 7);

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table if not exists use_history(" + "id integer primary key autoincrement, " +
                    "version_name text not null " + ", " + "version_code integer" + "," + "date long not null " + ");");
            db.execSQL("create table if not exists myday_cover(" + "id integer primary key autoincrement, " +
                    "partid long " + "," + "start long" + "," + "end long" + "," + "image text" + "," + "text text" +
                    "," + "url text" + "," + "time long" + "," + "data text" + "," + "isalwaysshow INTEGER DEFAULT 1" +
                    ");");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Rerunning onCreate only adds missing tables, because both statements use "if not
            // exists". Existing tables and their rows stay as they are.
            onCreate(db);
        }

        /**
         * Overriding with an empty body replaces SQLiteOpenHelper's default, which throws on a
         * downgrade. The schema is simply left as it is.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
