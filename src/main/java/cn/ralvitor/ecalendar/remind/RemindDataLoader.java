/*
 * Loads what a reminder screen needs: a schedule item as a CalendarEvent, a public notice as an
 * EventInfo, each with a ready date text, plus the countdown text. loadEvent answers solar-term
 * ids from CalendarRepository's in-memory list without touching the database; other ids go through
 * a DBManager cursor that is closed in a finally block. Both loaders return null when nothing is
 * found, and callers treat that as a deleted item.
 */
package cn.ralvitor.ecalendar.remind;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.EventInfo;
import cn.ralvitor.ecalendar.common.CalendarBeanFactory;
import cn.ralvitor.ecalendar.common.CalendarRepository;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;

import java.util.Calendar;

/**
 * Reads what a reminder shows: an item of the schedule table by id (negative ids in the solar-term
 * range are the built-in solar-term notices), or a public notice by its row id; and the countdown
 * text under the title.
 */
public class RemindDataLoader {

    /** The item with this id, or null when it is gone (deleted, flag 7). */
    public static CalendarEvent loadEvent(Context context, int id) {
        // Ids from NOTICE_ID_BASE down to NOTICE_ID_BASE - 23 are solar terms; an id in that range
        // that matches no term gives null without querying the database.
        if (id <= CalendarRepository.NOTICE_ID_BASE && id > CalendarRepository.NOTICE_ID_BASE - 24) {
            for (CalendarEvent term : CalendarRepository.getSolarTermList()) {
                if (term.id == id) {
                    // A solar term is shown on its own start date, unlike database items, which
                    // are shown on today's date.
                    term.showYear = term.syear;
                    term.showMonth = term.smonth;
                    term.showDate = term.sdate;
                    return term;
                }
            }
            return null;
        }
        Cursor c = DBManager.getInstance(context).queryScheduleById(id);
        CalendarEvent event = null;
        try {
            if (c != null && c.moveToFirst()) {
                // The event's concrete class is chosen from lineType (column 5) and subCatId
                // (column 28) before any field is filled; all columns here are read by fixed
                // position in the query's order.
                event = CalendarBeanFactory.createEvent(c.getInt(5), c.getInt(28));
                event.id = c.getInt(0);
                event.sid = c.getString(1);
                event.flag = c.getInt(2);
                event.isSyn = c.getInt(3);
                event.tx = c.getLong(4);
                event.lineType = c.getInt(5);
                // The non-greedy pattern removes each tag on its own, so "<b>Meet</b> Bob" becomes
                // "Meet Bob".
                event.title = c.getString(6) == null ? "" : c.getString(6).replaceAll("<.*?>", "");
                event.note = c.getString(7) == null ? "" : c.getString(7);
                event.catId = c.getInt(8);
                event.isRing = c.getInt(9);
                event.ring = c.getString(10);
                event.isNormal = c.getInt(11);
                event.syear = c.getInt(12);
                event.smonth = c.getInt(13);
                event.sdate = c.getInt(14);
                event.shour = c.getInt(15);
                event.sminute = c.getInt(16);
                event.nyear = c.getInt(17);
                event.nmonth = c.getInt(18);
                event.ndate = c.getInt(19);
                event.nhour = c.getInt(20);
                event.nminute = c.getInt(21);
                event.advance = c.getLong(22);
                event.cycle = c.getInt(23);
                event.cycleWeek = c.getInt(24);
                event.data = c.getString(25) == null ? "" : c.getString(25);
                event.otherData = c.getString(26) == null ? "" : c.getString(26);
                event.time = c.getLong(27);
                event.subCatId = c.getInt(28);
                event.parseJson(event.data);
                // The date shown is today's, with the month made 1-based from Calendar's 0-based
                // value.
                Calendar now = Calendar.getInstance();
                event.showYear = now.get(Calendar.YEAR);
                event.showMonth = now.get(Calendar.MONTH) + 1;
                event.showDate = now.get(Calendar.DAY_OF_MONTH);
                event.timeText = CommonUtils.formatDate(context, event.showYear, event.showMonth, event.showDate, true);
                // A deleted row (flag 7) is read in full but returned as null, the same as a
                // missing row.
                if (event.flag == 7) {
                    event = null;
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return event;
    }

    /** The public notice with this row id, or null. */
    public static EventInfo loadPublicNotice(Context context, int id) {
        Cursor c = DBManager.getInstance(context).queryNoticeByNoticeId(id);
        EventInfo info = null;
        try {
            if (c != null && c.moveToFirst()) {
                info = new EventInfo();
                // Columns are looked up by name here, not by position as in loadEvent.
                info.id = c.getInt(c.getColumnIndex(DBManager.PublicNoticeTable.idColumn));
                info.serverId = c.getString(c.getColumnIndex(DBManager.PublicNoticeTable.noticeIdColumn));
                info.title = nonNull(c.getString(c.getColumnIndex(DBManager.PublicNoticeTable.titleColumn)));
                info.subTitle = nonNull(c.getString(c.getColumnIndex(DBManager.PublicNoticeTable.descColumn)));
                info.calendarType = c.getInt(c.getColumnIndex(DBManager.PublicNoticeTable.calColumn));
                info.year = c.getInt(c.getColumnIndex(DBManager.PublicNoticeTable.yearColumn));
                info.month = c.getInt(c.getColumnIndex(DBManager.PublicNoticeTable.monthColumn));
                info.date = c.getInt(c.getColumnIndex(DBManager.PublicNoticeTable.dayColumn));
                info.hour = c.getInt(c.getColumnIndex(DBManager.PublicNoticeTable.hourColumn));
                info.minute = c.getInt(c.getColumnIndex(DBManager.PublicNoticeTable.minuteColumn));
                // formatDate's last argument is true only for calendarType 1, while loadEvent
                // always passes true.
                info.timeDesc = CommonUtils.formatDate(context, info.year, info.month, info.date, info.calendarType == 1);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return info;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * How far the reminded moment is from now: "还有3天", "还有2小时5分钟", "已过1天"; empty
     * when it is now (the same minute). month is 1-based.
     */
    public static String formatCountdown(int year, int month, int day, int hour, int minute) {
        Calendar target = Calendar.getInstance();
        // Calendar months are 0-based, hence month - 1; seconds and milliseconds are zeroed on
        // both sides so the difference is a whole number of minutes.
        target.set(year, month - 1, day, hour, minute, 0);
        target.set(Calendar.MILLISECOND, 0);
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        // A target 125 minutes ahead gives diffMinutes 125, days 0, hours 2, mins 5 and
        // "还有2小时5分钟"; one 61 minutes ago gives "已过1小时1分钟".
        long diffMinutes = (target.getTimeInMillis() - now.getTimeInMillis()) / 60000;
        if (diffMinutes == 0) {
            return "";
        }
        String prefix = diffMinutes > 0 ? "还有" : "已过";
        long abs = Math.abs(diffMinutes);
        // Once the gap is a day or more only whole days are shown, rounded down: 1500 minutes
        // gives "还有1天".
        long days = abs / (24 * 60);
        if (days > 0) {
            return prefix + days + "天";
        }
        long hours = abs / 60;
        long mins = abs % 60;
        StringBuilder sb = new StringBuilder(prefix);
        // Zero parts are left out, so exactly 60 minutes gives "还有1小时".
        if (hours > 0) {
            sb.append(hours).append("小时");
        }
        if (mins > 0) {
            sb.append(mins).append("分钟");
        }
        return sb.toString();
    }
}
