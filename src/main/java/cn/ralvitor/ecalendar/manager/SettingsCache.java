package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Store behind AppSettings' numbered slots. Every value is a string kept under its slot number in
 * the preferences file "ECalendarSettings", with an in-memory copy so repeated reads do not touch
 * the file. The boolean argument asks for the disk: on a read it skips the memory copy and reads
 * the file again (a write made by another process is then seen), on a write it commits before
 * returning instead of writing in the background.
 */
public class SettingsCache {
    private static final String FILE_NAME = "ECalendarSettings";
    private static SettingsCache instance = null;
    private SharedPreferences preferences;
    private final Context context;
    private final HashMap<Integer, String> values = new HashMap<Integer, String>();

    private SettingsCache(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_MULTI_PROCESS);
    }

    public static synchronized SettingsCache getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsCache(context.getApplicationContext());
        }
        return instance;
    }

    private static String key(int id) {
        return "setting" + id;
    }

    /**
     * Returns the value of slot id, or null when the slot was never written.
     */
    public synchronized String getString(int id, boolean fromDisk) {
        if (!fromDisk && values.containsKey(id)) {
            return values.get(id);
        }
        if (fromDisk) {
            preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_MULTI_PROCESS);
        }
        String value = preferences.getString(key(id), null);
        values.put(id, value);
        return value;
    }

    /**
     * Writes slot id. A null value removes the slot, so it reads as never written.
     */
    public synchronized void putString(int id, String value, boolean commitNow) {
        values.put(id, value);
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key(id));
        } else {
            editor.putString(key(id), value);
        }
        if (commitNow) {
            editor.commit();
        } else {
            editor.apply();
        }
    }
}
