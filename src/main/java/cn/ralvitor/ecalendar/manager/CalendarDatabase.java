package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.ralvitor.ecalendar.common.ApplicationManager;

/**
 * Reads the tables that older versions of the app left in eCalendar.db, so their data can be
 * shown and restored: version 3.3.0 (ecalendarFestival, ecalendarTask, ecalendarNoteBook), 3.0.0
 * (MyFestivals, festivals and tasks in one table) and 2.1.2 (festival, task), the last two sharing
 * the note tables noteContent and noteGroup. Each query returns every row with the table's own
 * columns in their stored order (the readers take them by position), or null when the table is
 * not there (a fresh install, or the data was already converted and the tables dropped).
 */
public class CalendarDatabase {
    private static CalendarDatabase instance;
    private final Context context;

    private CalendarDatabase(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CalendarDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new CalendarDatabase(context);
        }
        return instance;
    }

    /**
     * The legacy tables were dropped (DBManager.dropOldTables): forget this reader and refresh
     * everything that shows the converted data.
     */
    public static void refreshAll() {
        synchronized (CalendarDatabase.class) {
            instance = null;
        }
        if (ApplicationManager.sContext != null) {
            RefreshManager.getInstance(ApplicationManager.sContext).refreshAll();
        }
    }

    private Cursor queryTable(String table) {
        try {
            SQLiteDatabase db = DBManager.getInstance(context).getDatabase();
            if (db == null) {
                return null;
            }
            Cursor exists = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                    new String[]{table});
            boolean found = exists.moveToFirst();
            exists.close();
            if (!found) {
                return null;
            }
            return db.query(table, null, null, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 3.3.0
    public Cursor queryFestivals330() {
        return queryTable("ecalendarFestival");
    }

    public Cursor queryTasks330() {
        return queryTable("ecalendarTask");
    }

    public Cursor queryNoteBooks330() {
        return queryTable("ecalendarNoteBook");
    }

    public Cursor queryEvents330() {
        return queryFestivals330();
    }

    public Cursor queryEvents330Tasks() {
        return queryTasks330();
    }

    public Cursor queryEvents330Notes() {
        return queryNoteBooks330();
    }

    // 3.0.0
    public Cursor queryLegacyFestivalsAndTasks() {
        return queryTable("MyFestivals");
    }

    public Cursor queryFestivals() {
        return queryLegacyFestivalsAndTasks();
    }

    // 2.1.2
    public Cursor queryLegacyFestivals() {
        return queryTable("festival");
    }

    public Cursor queryLegacyTasks() {
        return queryTable("task");
    }

    // notes of 3.0.0 and 2.1.2
    public Cursor queryLegacyNotes() {
        return queryTable("noteContent");
    }

    public Cursor queryNotes() {
        return queryLegacyNotes();
    }

    public Cursor queryLegacyNoteLabels() {
        return queryTable("noteGroup");
    }

    public Cursor queryNoteGroups() {
        return queryLegacyNoteLabels();
    }
}
