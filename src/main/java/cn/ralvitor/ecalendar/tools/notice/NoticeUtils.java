/*
 * Fills a FestivalItemBean from the schedule row that DBManager returns for an id, and checks
 * whether an item has note content, reading the note from the database when it is empty.
 * loadFestival and isSynced are aliases for loadNotice and hasNoticeContent. Columns are read by
 * fixed position, so both methods depend on the column order of queryScheduleById.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.refactoring.bean.FestivalItemBean;

public class NoticeUtils {

    /**
     * 装载日程信息
     */
    public static void loadFestival(Context context, FestivalItemBean item, int id) { loadNotice(context, item, id); }

    public static boolean isSynced(Context context, FestivalItemBean item) { return hasNoticeContent(context, item); }

    /**
     * When the cursor is null or has no row, item is left unchanged.
     */
    public static void loadNotice(Context context, FestivalItemBean item, int id) {
        Cursor c = DBManager.getInstance(context).queryScheduleById(id);
        if (null != c && c.moveToFirst()) {
            item.id = c.getInt(0);
            item.sid = c.getString(1);
            item.flag = c.getInt(2);
            item.isSyn = c.getInt(3);
            item.tx = c.getLong(4);
            item.lineType = c.getInt(5);
            String nt = c.getString(6);
            // Removes everything between angle brackets, so "<b>Hi</b>" becomes "Hi".
            nt = nt.replaceAll("<.*?>", "");
            item.title = nt;
            item.note = c.getString(7);
            item.catId = c.getInt(8);
            item.isRing = c.getInt(9);
            item.ring = c.getString(10);
            item.isNormal = c.getInt(11);
            item.syear = c.getInt(12);
            item.smonth = c.getInt(13);
            item.sdate = c.getInt(14);
            item.shour = c.getInt(15);
            item.sminute = c.getInt(16);
            item.nyear = c.getInt(17);
            item.nmonth = c.getInt(18);
            item.ndate = c.getInt(19);
            item.nhour = c.getInt(20);
            item.nminute = c.getInt(21);
            item.advance = c.getLong(22);
            item.cycle = c.getInt(23);
            item.cycleWeek = c.getInt(24);

            item.data = c.getString(25);
            item.otherData = c.getString(26);
            item.time = c.getLong(27);

            item.subCatId = c.getInt(28);
            item.formatVersionCode = c.getInt(29);
            item.updateTime = c.getLong(30);

            // When isNormal is 0, days above 30 are clamped, so 31 becomes 30.
            if (0 == item.isNormal) {
                if (30 < item.sdate) {
                    item.sdate = 30;
                }
            }

            // Runs after all columns are copied, so parseJson can read them and may overwrite
            // them.
            item.parseJson(item.data);

            // Items with subCatId 1004, no cycle and no year are given cycle 1.
            if (item.subCatId == 1004 && item.cycle == 0 && item.syear == 0) {
                item.cycle = 1;
            }


        }
        // Closes the cursor whether or not a row was found.
        if (null != c) {
            c.close();
        }
    }

    /**
     * 判断是否有内容，为空时从数据库重新读取
     *
     * @return 有返回true，否则false
     */
    public static boolean hasNoticeContent(Context context, FestivalItemBean item) {
        // Returns true at once when note is non-empty. Otherwise it reloads note and isSyn for
        // item.id, writing them into item, and returns whether the note is non-empty after that.
        boolean hasNot = true;
        if (TextUtils.isEmpty(item.note)) {
            if (TextUtils.isEmpty(item.note)) {
                Cursor c = DBManager.getInstance(context).queryScheduleById(Integer.valueOf(item.id + ""));
                if (null != c && c.moveToFirst() && c.getCount() >= 1) {
                    item.note = c.getString(7);
                    item.isSyn = c.getInt(3);
                }
                if (null != c) {
                    c.close();
                }
            }
            if (TextUtils.isEmpty(item.note)) {
                return false;
            }
        }
        return hasNot;
    }
}
