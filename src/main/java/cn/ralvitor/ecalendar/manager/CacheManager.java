package cn.ralvitor.ecalendar.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * A key -> JSON cache in SQLite. Each row is (_id, key, json, time, method): a query cursor has the
 * JSON in column 2 and the write time (ms) in column 3. "method" separates uses that share keys:
 * plain caches use "", while ad and item marks use their own ("HuangliAd", "ZiXunItem"...), with
 * an empty json and only the time.
 */
public class CacheManager {
    private static final String DB_NAME = "ECalendarCache.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "cache";
    private static final String[] COLUMNS = {"_id", "key", "json", "time", "method"};

    private static CacheManager instance;
    private final CacheDbHelper helper;
    private final ArrayList<String> pendingRemovals = new ArrayList<>();

    private CacheManager(Context context) {
        helper = new CacheDbHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager(context);
        }
        return instance;
    }

    /** The cached row of key (plain cache), or an empty cursor. The caller closes it. */
    public Cursor queryCache(String key) {
        return queryCache(key, "");
    }

    public Cursor getCache(String key) {
        return queryCache(key, "");
    }

    public Cursor query(String key) {
        return queryCache(key, "");
    }

    public Cursor queryCache(String key, String method) {
        try {
            return helper.getReadableDatabase().query(TABLE, COLUMNS, "key=? AND method=?",
                    new String[]{key, method == null ? "" : method}, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Cursor queryItem(String itemId, String method) {
        return queryCache(itemId, method);
    }

    /** Stores json under key, replacing what was there. */
    public void saveCache(String key, String json, long time) {
        put(key, "", json, time);
    }

    public void save(String key, String json, long time) {
        put(key, "", json, time);
    }

    /** Marks key in the method's group with a time only (ad closed, item read...). */
    public void saveTime(String key, String method, long time) {
        put(key, method, "", time);
    }

    public void saveCloseTime(String key, String method, long time) {
        put(key, method, "", time);
    }

    public void markAdClosed(String key, String method, long time) {
        put(key, method, "", time);
    }

    public void saveItem(String key, String method, long time) {
        put(key, method, "", time);
    }

    public void deleteCache(String key, String method) {
        try {
            helper.getWritableDatabase().delete(TABLE, "key=? AND method=?", new String[]{key, method == null ? "" : method});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Drops the marks of the method's group written before time. */
    public void deleteItemsBefore(long time, String method) {
        try {
            helper.getWritableDatabase().delete(TABLE, "method=? AND time<?", new String[]{method == null ? "" : method, String.valueOf(time)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Queues key (every group) for removal; commit() removes the queued keys in one transaction. */
    public synchronized void remove(String key) {
        if (key != null) {
            pendingRemovals.add(key);
        }
    }

    public synchronized void commit() {
        if (pendingRemovals.isEmpty()) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (String key : pendingRemovals) {
                db.delete(TABLE, "key=?", new String[]{key});
            }
            db.setTransactionSuccessful();
            pendingRemovals.clear();
        } finally {
            db.endTransaction();
        }
    }

    private void put(String key, String method, String json, long time) {
        if (key == null) {
            return;
        }
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            String m = method == null ? "" : method;
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("json", json == null ? "" : json);
            values.put("time", time);
            values.put("method", m);
            db.beginTransaction();
            try {
                db.delete(TABLE, "key=? AND method=?", new String[]{key, m});
                db.insert(TABLE, null, values);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class CacheDbHelper extends SQLiteOpenHelper {
        CacheDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, json TEXT, time INTEGER, method TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE INDEX cache_key_method ON " + TABLE + " (key, method)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
