package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppConfig2;
import cn.ralvitor.ecalendar.common.AppPreferences2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Builds the bundled SQLite files from the SQL text assets (one statement a line, first line
 * "-- version N"): etouch_ecalendar.sql -> AppConfig.dataDir/etouch_ecalendar.db (AlmanacDatabase)
 * and dream_data.sql -> AppConfig.dataDir/dream.db (CalendarDataManager). A file is rebuilt only
 * when it is missing or older than its asset (SQLite user_version). While the almanac file is
 * replaced AppConfig2.useDatabase is off, so AlmanacDatabase opens no half-written file. A dream
 * package downloaded later (installDownloadedDream) replaces dream.db when it is newer.
 */
public class AlmanacDbInstaller {
    public static final String ALMANAC_ASSET = "etouch_ecalendar.sql";
    public static final String ALMANAC_DB = "etouch_ecalendar.db";
    public static final String DREAM_ASSET = "dream_data.sql";
    public static final String DREAM_DB = "dream.db";

    public static void install(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AppConfig.init(app);
        int version = 0;
        boolean dreamBuilt = false;
        synchronized (AlmanacDbInstaller.class) {
            try {
                if (installAsset(app, ALMANAC_ASSET, ALMANAC_DB, true)) {
                    AlmanacDatabase.getInstance(app).close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                version = assetVersion(app, DREAM_ASSET);
                dreamBuilt = installAsset(app, DREAM_ASSET, DREAM_DB, false);
            } catch (Exception e) {
                version = 0;
                e.printStackTrace();
            }
        }
        // The preference is written after the files are in place and outside the lock: a write
        // that waits on the disk never holds up another install.
        if (version > 0 && (dreamBuilt || AppPreferences2.getInstance(app).getDreamDataVersion() < version)) {
            // The bundled package counts as the downloaded one of that version.
            AppPreferences2.getInstance(app).setDreamDataVersion(version);
        }
    }

    /**
     * Builds dream.db from a downloaded dream package (AppConfig.downloadDir/dream_data.sql, as
     * DownloadMarketService unpacks it) when it is newer than the installed data; the package file
     * is removed afterwards.
     *
     * @return true when dream.db was rebuilt
     */
    public static boolean installDownloadedDream() {
        File pkg = new File(AppConfig.downloadDir + DREAM_ASSET);
        // Checked before the lock: the calendar's data calls this each time, and must not wait
        // while the bundled files are being built.
        if (TextUtils.isEmpty(AppConfig.downloadDir) || !pkg.exists()) {
            return false;
        }
        synchronized (AlmanacDbInstaller.class) {
            if (!pkg.exists()) {
                return false;
            }
            try {
                int version = readVersion(new FileInputStream(pkg));
                File target = new File(AppConfig.dataDir + DREAM_DB);
                if (target.exists() && dbVersion(target) >= version) {
                    return false;
                }
                build(new FileInputStream(pkg), target, version, false);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                pkg.delete();
            }
        }
    }

    /** @return true when the database file was (re)built. */
    private static boolean installAsset(Context context, String asset, String dbName, boolean almanac) throws Exception {
        int version = assetVersion(context, asset);
        File target = new File(AppConfig.dataDir + dbName);
        if (target.exists() && dbVersion(target) >= version) {
            return false;
        }
        build(context.getAssets().open(asset), target, version, almanac);
        return true;
    }

    /** Runs the SQL lines into a new file next to target, then moves it over target. */
    private static void build(InputStream sql, File target, int version, boolean almanac) throws Exception {
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        File tmp = new File(target.getAbsolutePath() + ".tmp");
        if (tmp.exists()) {
            tmp.delete();
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tmp, null);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(sql, "UTF-8"));
            db.beginTransaction();
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("--")) {
                    continue;
                }
                db.execSQL(line);
            }
            db.setVersion(version);
            db.setTransactionSuccessful();
        } finally {
            try {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
                if (reader != null) {
                    reader.close();
                }
            } finally {
                db.close();
            }
        }
        if (almanac) {
            AppConfig2.useDatabase = false;
        }
        try {
            if (target.exists()) {
                target.delete();
            }
            if (!tmp.renameTo(target)) {
                throw new IllegalStateException("cannot move " + tmp + " to " + target);
            }
        } finally {
            if (almanac) {
                AppConfig2.useDatabase = true;
            }
        }
    }

    private static int assetVersion(Context context, String asset) throws Exception {
        return readVersion(context.getAssets().open(asset));
    }

    /** The N of a first line "-- version N" (1 without it); closes the stream. */
    private static int readVersion(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String first = reader.readLine();
            if (first != null && first.startsWith("-- version ")) {
                return Integer.parseInt(first.substring("-- version ".length()).trim());
            }
            return 1;
        } finally {
            reader.close();
        }
    }

    private static int dbVersion(File file) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            return db.getVersion();
        } catch (Exception e) {
            return 0;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
