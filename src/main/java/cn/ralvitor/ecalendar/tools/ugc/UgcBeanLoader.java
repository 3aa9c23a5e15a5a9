/*
 * load runs the id query through DBManager, reads the first row with read, and always closes the
 * cursor. The typed loaders narrow that result with instanceof and give null for any other type.
 * read creates the bean from the factory first, fills the shared columns, and only after data is
 * set calls parseJson, so the parse sees the stored JSON.
 */
package cn.ralvitor.ecalendar.tools.ugc;

import android.content.Context;
import android.database.Cursor;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.CalendarBeanFactory;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.FestivalItemBean;

/**
 * Reads one row of ecalendarTableData into the item bean of its type (CalendarBeanFactory), with
 * its data JSON parsed. Festival beans also get their date in year / month / date.
 */
public class UgcBeanLoader {

    /** The item with this id, or null when there is none. */
    public static CalendarEvent load(Context context, int id) {
        Cursor cursor = null;
        try {
            cursor = DBManager.getInstance(context).queryScheduleById(id);
            // Only the first row is read; the return inside try still closes the cursor in
            // finally.
            if (cursor != null && cursor.moveToFirst()) {
                return read(cursor);
            }
        } catch (Exception e) {
            // A failed query or read gives null, the same as when no row exists.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** The bean of the cursor's current row (columns by name; missing ones keep their defaults). */
    public static CalendarEvent read(Cursor c) {
        // The concrete type comes from lineType and sub_catid, both 0 when the columns are
        // missing.
        CalendarEvent e = CalendarBeanFactory.create(getInt(c, "lineType", 0), getInt(c, "sub_catid", 0));
        e.id = getInt(c, "id", -1);
        e.sid = getString(c, "sid", "");
        // Defaults apply per column when it is missing or NULL: flag 5, isNormal 1, and -1 for id
        // and catId.
        e.flag = getInt(c, "flag", 5);
        e.isSyn = getInt(c, "isSyn", 0);
        e.tx = getLong(c, "tx", 0);
        e.title = getString(c, "title", "");
        e.note = getString(c, "note", "");
        e.catId = getInt(c, "catId", -1);
        e.isRing = getInt(c, "isRing", 0);
        e.ring = getString(c, "ring", "");
        e.isNormal = getInt(c, "isNormal", 1);
        e.syear = getInt(c, "syear", 0);
        e.smonth = getInt(c, "smonth", 0);
        e.sdate = getInt(c, "sdate", 0);
        e.shour = getInt(c, "shour", 0);
        e.sminute = getInt(c, "sminute", 0);
        e.nyear = getInt(c, "nyear", 0);
        e.nmonth = getInt(c, "nmonth", 0);
        e.ndate = getInt(c, "ndate", 0);
        e.nhour = getInt(c, "nhour", 0);
        e.nminute = getInt(c, "nminute", 0);
        e.advance = getLong(c, "advance", 0);
        e.cycle = getInt(c, "cycle", 0);
        e.cycleWeek = getInt(c, "cycleweek", 0);
        e.data = getString(c, "data", "");
        e.otherData = getString(c, "otherData", "");
        e.time = getLong(c, "time", 0);
        e.formatVersionCode = getInt(c, "format_versioncode", 0);
        e.updateTime = getLong(c, "update_time", 0);
        e.star = getInt(c, "star", 0);
        // Runs after every column is set; data is an empty string when its column is NULL.
        e.parseJson(e.data);
        if (e instanceof FestivalItemBean) {
            FestivalItemBean f = (FestivalItemBean) e;
            f.year = e.syear;
            f.month = e.smonth;
            f.date = e.sdate;
            // isNormal 1 gives lunarFlag 0 and any other value gives 1, so a row with isNormal 0
            // gets lunarFlag 1.
            f.lunarFlag = e.isNormal == 1 ? 0 : 1;
        }
        return e;
    }

    public static FestivalItemBean loadBean(Context context, int id) {
        CalendarEvent e = load(context, id);
        return e instanceof FestivalItemBean ? (FestivalItemBean) e : null;
    }

    /**
     * Same result as loadBean.
     */
    public static FestivalItemBean getBeanById(Context context, int id) {
        return loadBean(context, id);
    }

    public static AlarmItemBean loadAlarmById(Context context, int id) {
        CalendarEvent e = load(context, id);
        return e instanceof AlarmItemBean ? (AlarmItemBean) e : null;
    }

    /**
     * getColumnIndex gives -1 for a column the cursor lacks, so a missing column and SQL NULL both
     * fall back to def.
     */
    private static int getInt(Cursor c, String column, int def) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? def : c.getInt(i);
    }

    private static long getLong(Cursor c, String column, long def) {
        int i = c.getColumnIndex(column);
        return i < 0 || c.isNull(i) ? def : c.getLong(i);
    }

    private static String getString(Cursor c, String column, String def) {
        int i = c.getColumnIndex(column);
        if (i < 0 || c.isNull(i)) {
            return def;
        }
        String s = c.getString(i);
        return s == null ? def : s;
    }
}
