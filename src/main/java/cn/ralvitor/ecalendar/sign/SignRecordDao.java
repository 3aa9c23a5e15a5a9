/*
 * Keeps share bookkeeping in one SQLite file behind a single process-wide instance.
 * insertShareRecord appends one row per reported share, while updateShareTime keeps one row per
 * uid, which getShareTime reads back. The three methods synchronize on that instance, and each
 * maps a null uid to "", so null and empty uids land on the same row.
 */
package cn.ralvitor.ecalendar.sign;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The device's record of the shares that counted for coins: each reported share (user, shared
 * link, the request that reported it, time) and each user's last share time.
 */
public class SignRecordDao extends SQLiteOpenHelper {
    private static final String DB_NAME = "sign_record.db";
    private static final String SHARES = "share_record";
    private static final String USERS = "share_time";
    private static SignRecordDao instance;

    private SignRecordDao(Context context) {
        // Schema version 1; SQLiteOpenHelper runs onCreate only when the database file does not
        // exist yet.
        super(context, DB_NAME, null, 1);
    }

    public static synchronized SignRecordDao getInstance(Context context) {
        if (instance == null) {
            // The first caller's context decides, and later contexts are ignored. The application
            // context is preferred so the instance holds no activity, with a fallback to the given
            // context when that is null.
            instance = new SignRecordDao(context.getApplicationContext() == null ? context : context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Rows here are only appended: the autoincrement id keeps every share, even two with the
        // same uid, url and time.
        db.execSQL("create table if not exists " + SHARES + " (id integer primary key autoincrement, uid text not null, "
                + "url text, request text, time integer not null)");
        // With uid as primary key there is one row per user, which the replace in updateShareTime
        // relies on.
        db.execSQL("create table if not exists " + USERS + " (uid text primary key, time integer not null)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void insertShareRecord(String uid, String url, String request, long time) {
        ContentValues values = new ContentValues();
        values.put("uid", uid == null ? "" : uid);
        values.put("url", url);
        values.put("request", request);
        values.put("time", time);
        getWritableDatabase().insert(SHARES, null, values);
    }

    public synchronized void updateShareTime(String uid, long time) {
        ContentValues values = new ContentValues();
        values.put("uid", uid == null ? "" : uid);
        values.put("time", time);
        // CONFLICT_REPLACE overwrites the user's row, so the last call wins even when its time is
        // older than the stored one.
        getWritableDatabase().insertWithOnConflict(USERS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The user's last counted share, 0 when none. */
    public synchronized long getShareTime(String uid) {
        Cursor c = getReadableDatabase().query(USERS, new String[]{"time"}, "uid=?", new String[]{uid == null ? "" : uid},
                null, null, null);
        try {
            // A uid with no row yields 0; the finally block closes the cursor even if reading
            // throws.
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }
}
