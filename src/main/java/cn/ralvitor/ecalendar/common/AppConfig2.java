package cn.ralvitor.ecalendar.common;

/**
 * Switches read by the database helpers. useDatabase says whether the prebuilt almanac database
 * (etouch_ecalendar.db in AppConfig.dataDir) may be opened. Code that replaces the file turns it off
 * while it writes, so no half-written file is opened.
 */
public class AppConfig2 {
    public static boolean useDatabase = true;
}
