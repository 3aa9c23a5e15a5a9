package cn.ralvitor.ecalendar.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.refactoring.gson.bean.HolidayBean;
import cn.ralvitor.ecalendar.refactoring.gson.bean.NationalHolidayBean;

import java.util.HashMap;

/**
 * Public-holiday arrangements per region ("cn", "hk", "tw", "ma"): the days off / make-up working
 * days, the yearly holiday list, and a config table whose "update" entry is the data version.
 */
public class HolidayDatabase {

    private static final String DB_NAME = "holidays.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_HOLIDAY = "holiday";
    private static final String TABLE_NATIONAL = "national_holiday";
    private static final String TABLE_CONFIG = "config";

    private static HolidayDatabase instance;

    private final SQLiteOpenHelper helper;
    /** region -> (yyyyMMdd -> type), filled on first use and dropped on every write. */
    private final HashMap<String, HashMap<Integer, Integer>> dayTypeCache = new HashMap<String, HashMap<Integer, Integer>>();
    /** Bumped on every write, so a map read before a write is not cached after it. */
    private int cacheGeneration;

    private HolidayDatabase(Context context) {
        helper = new SQLiteOpenHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                DB_NAME, null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_HOLIDAY
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, type INTEGER, region TEXT)");
                db.execSQL("CREATE INDEX IF NOT EXISTS holiday_region_date ON " + TABLE_HOLIDAY + " (region, date)");
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NATIONAL
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, name TEXT, fangjia TEXT, tiaoxiu TEXT,"
                        + " region TEXT, total_days INTEGER)");
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONFIG + " (key TEXT PRIMARY KEY, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onCreate(db);
            }
        };
    }

    public static synchronized HolidayDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new HolidayDatabase(context);
        }
        return instance;
    }

    /**
     * @return 0 for a day off, 1 for a make-up working day, -1 for an ordinary day (or an unknown
     * region).
     */
    public int getDayType(int year, int month, int day, String region) {
        HashMap<Integer, Integer> days = loadRegion(region == null ? "" : region);
        Integer type = days.get(year * 10000 + month * 100 + day);
        return type == null ? -1 : type;
    }

    /**
     * The cache lock is never held while the database is used: a writer inside a transaction must
     * not wait for a reader that waits for the transaction.
     */
    private HashMap<Integer, Integer> loadRegion(String region) {
        int generation;
        synchronized (dayTypeCache) {
            HashMap<Integer, Integer> days = dayTypeCache.get(region);
            if (days != null) {
                return days;
            }
            generation = cacheGeneration;
        }
        HashMap<Integer, Integer> days = new HashMap<Integer, Integer>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE_HOLIDAY, new String[]{"date", "type"},
                "region = ?", new String[]{region}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                days.put(cursor.getInt(0), cursor.getInt(1));
            }
        } finally {
            cursor.close();
        }
        synchronized (dayTypeCache) {
            if (generation == cacheGeneration) {
                dayTypeCache.put(region, days);
            }
        }
        return days;
    }

    private void dropCache() {
        synchronized (dayTypeCache) {
            dayTypeCache.clear();
            cacheGeneration++;
        }
    }

    /** The stored "update" value, 0 before any holiday data was saved. */
    public long getVersion() {
        String value = getConfig("update");
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String getConfig(String key) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE_CONFIG, new String[]{"value"},
                "key = ?", new String[]{key}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void putConfig(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        helper.getWritableDatabase().insertWithOnConflict(TABLE_CONFIG, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void clearHolidays() {
        helper.getWritableDatabase().delete(TABLE_HOLIDAY, null, null);
        dropCache();
    }

    public void clearNationalHolidays() {
        helper.getWritableDatabase().delete(TABLE_NATIONAL, null, null);
    }

    /** Stores one day; a bean without a valid yyyyMMdd date is skipped. */
    public void insertHoliday(HolidayBean bean, String region) {
        int date = parseDate(bean.date);
        if (date <= 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("type", bean.type);
        values.put("region", region);
        helper.getWritableDatabase().insert(TABLE_HOLIDAY, null, values);
        dropCache();
    }

    /** Stores one holiday; a bean without a valid yyyyMMdd date is skipped. */
    public void insertNationalHoliday(NationalHolidayBean bean, String region) {
        if (parseDate(bean.date) <= 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("date", bean.date.trim());
        values.put("name", bean.name);
        values.put("fangjia", bean.fangjiaStr);
        values.put("tiaoxiu", bean.tiaoxiuStr);
        values.put("region", region);
        values.put("total_days", bean.totalDays);
        helper.getWritableDatabase().insert(TABLE_NATIONAL, null, values);
    }

    /**
     * Columns: 0 _id, 1 date (yyyyMMdd), 2 name, 3 fangjia, 4 tiaoxiu, 5 region, 6 total_days; ordered
     * by date. The caller closes the cursor.
     */
    public Cursor queryNationalHolidays(String region) {
        return helper.getReadableDatabase().query(TABLE_NATIONAL,
                new String[]{"_id", "date", "name", "fangjia", "tiaoxiu", "region", "total_days"},
                "region = ?", new String[]{region == null ? "" : region}, null, null, "date ASC");
    }

    public void beginTransaction() {
        helper.getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        helper.getWritableDatabase().setTransactionSuccessful();
    }

    /** Ends the transaction; the day cache is dropped so rolled-back rows are not served. */
    public void endTransaction() {
        helper.getWritableDatabase().endTransaction();
        dropCache();
    }

    /** yyyyMMdd as a number, or -1. */
    private static int parseDate(String date) {
        if (date == null || !date.trim().matches("\\d{8}")) {
            return -1;
        }
        return Integer.parseInt(date.trim());
    }
}
