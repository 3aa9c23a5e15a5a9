package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

/**
 * One row of the ecalendarTableData table (a note, festival/birthday, schedule, to-do, alarm or
 * record), plus the display state the loaders and lists attach to it. The persisted fields carry
 * the table's column names (DBManager.TableDataColumns); subclasses in refactoring.bean hold the
 * parsed form of {@link #data} for their type.
 */
public class CalendarEvent {

    // ---- columns of ecalendarTableData ----
    /** 本地id, -1 while not stored */
    public int id = -1;
    /** 服务器id */
    public String sid = "";
    /** 状态: 5 added, 6 edited, 7 deleted */
    public int flag = 5;
    /** 是否已同步: 0 no, 1 yes */
    public int isSyn = 0;
    /** 同步专用时间戳 */
    public long tx = 0;
    /** 数据类型: 1 note, 2 festival, 3 schedule, 4 to-do, 5 alert, 8 record */
    public int lineType = 0;
    public String title = "";
    /** 内容 */
    public String note = "";
    /** 分类 (note group) id */
    public int catId = -1;
    /** 是否提醒 */
    public int isRing = 0;
    /** 铃声路径 */
    public String ring = "";
    /** 1 公历, 0 农历 */
    public int isNormal = 1;
    /** start date and time */
    public int syear, smonth, sdate, shour, sminute;
    /** next reminder date and time */
    public int nyear, nmonth, ndate, nhour, nminute;
    /** 提前量 */
    public long advance = 0;
    /** 循环类型 */
    public int cycle = 0;
    /** 循环周 (week bits or interval) */
    public int cycleWeek = 0;
    /** type specific JSON */
    public String data = "";
    /** other JSON (reminder state, cover, ...) */
    public String otherData = "";
    /** 发生时间, for sorting */
    public long time = 0;
    /** 子分类 */
    public int subCatId = 0;
    public int formatVersionCode = 0;
    public long updateTime = 0;
    public int star = 0;

    // ---- state the loaders, editors and lists attach ----
    /** title as stored, before a list decorates it */
    public String rawTitle = "";
    /** note before abbreviation */
    public String backupContent = "";
    /** list row kind */
    public int itemType = 0;
    public boolean allDay = false;
    public boolean special = false;
    public int[] dateParts;
    public boolean needsRefresh = true;
    /** {"times":"480,1020"}: minutes of a day, for several reminders a day */
    public String timesJson = "";
    /** date shown for this occurrence (lists, headers, intents) */
    public int showYear, showMonth, showDate, showHour, showMinute;
    public String timeText = "";
    public boolean showLine = false;
    public boolean isHeader = false;
    public boolean isLastInGroup = false;
    public boolean isRecent = false;
    public boolean isSearchResult = false;
    public boolean isSysCalendar = false;
    public boolean isSystem = false;
    public boolean isDuplicate = false;
    public boolean isFuture = false;
    public boolean deleted = false;
    public boolean forward = false;
    public boolean readOnly = false;
    public int[] dayDiffs;
    public int[] dayInfo;
    public int[] nextOccurrence = new int[]{-1, 0, 0, 0};
    public int position = 0;
    public int sectionIndex = 0;
    public int displayIndex = 0;
    public int displayMode = 0;
    public int sortType = 0;
    public int iconFlag = 0;
    public int rawFlag = 0;
    public int visibilityFlag = 0;
    public int headerState = 0;
    public int timeMode = 0;
    public int alertType = 0;
    public int subCategory = 0;
    public int dataType = 0;
    public int festivalType = 0;
    public int isLeapMonth = 0;
    public int leapFlag = 0;
    public int hasTime = 1;
    public boolean isLunar = false;
    public int vibrate = 0;
    /** index of the shift-rotation day an alarm fires for */
    public int pollIndex = -1;
    public int yearType = 0;
    public long calendarId = 0;
    public String name = "";
    public String dataKey = "";
    public String dateSource = "";
    public String dateText = "";
    public String detail = "";
    public String summary = "";
    public String remark = "";
    public String extraData = "";
    public String sourceTag = "";
    public String noteLabelName = "";
    // holiday import fields
    public String tag = "";
    public String itemInfo = "";
    public int floated = 0;
    public int level = 0;
    public int warnMinute = 0;
    public long lastModified = 0;

    /**
     * Resets the item for a new entry: no local id, the given sort time and state flag.
     */
    public void init(long time, int flag) {
        this.id = -1;
        this.time = time;
        this.flag = flag;
    }

    /**
     * Parses {@link #data}; the item types override this with their data holder.
     */
    public void parseJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(json);
            allDay = obj.optBoolean("isAllDayTask", false) || obj.optInt("is_allday", 0) == 1;
            if (obj.has("times")) {
                timesJson = json;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the persisted fields as a JSON string (used to copy an event and to detect edits)
     */
    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("sid", sid);
            o.put("flag", flag);
            o.put("isSyn", isSyn);
            o.put("tx", tx);
            o.put("lineType", lineType);
            o.put("title", title);
            o.put("note", note);
            o.put("catId", catId);
            o.put("isRing", isRing);
            o.put("ring", ring);
            o.put("isNormal", isNormal);
            o.put("syear", syear);
            o.put("smonth", smonth);
            o.put("sdate", sdate);
            o.put("shour", shour);
            o.put("sminute", sminute);
            o.put("nyear", nyear);
            o.put("nmonth", nmonth);
            o.put("ndate", ndate);
            o.put("nhour", nhour);
            o.put("nminute", nminute);
            o.put("advance", advance);
            o.put("cycle", cycle);
            o.put("cycleweek", cycleWeek);
            o.put("data", data);
            o.put("otherData", otherData);
            o.put("time", time);
            o.put("sub_catid", subCatId);
            o.put("format_versioncode", formatVersionCode);
            o.put("update_time", updateTime);
            o.put("star", star);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /**
     * Reads what {@link #toJson()} wrote; missing keys keep their values.
     */
    public void fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject o = new JSONObject(json);
            id = o.optInt("id", id);
            sid = o.optString("sid", sid);
            flag = o.optInt("flag", flag);
            isSyn = o.optInt("isSyn", isSyn);
            tx = o.optLong("tx", tx);
            lineType = o.optInt("lineType", lineType);
            title = o.optString("title", title);
            note = o.optString("note", note);
            catId = o.optInt("catId", catId);
            isRing = o.optInt("isRing", isRing);
            ring = o.optString("ring", ring);
            isNormal = o.optInt("isNormal", isNormal);
            syear = o.optInt("syear", syear);
            smonth = o.optInt("smonth", smonth);
            sdate = o.optInt("sdate", sdate);
            shour = o.optInt("shour", shour);
            sminute = o.optInt("sminute", sminute);
            nyear = o.optInt("nyear", nyear);
            nmonth = o.optInt("nmonth", nmonth);
            ndate = o.optInt("ndate", ndate);
            nhour = o.optInt("nhour", nhour);
            nminute = o.optInt("nminute", nminute);
            advance = o.optLong("advance", advance);
            cycle = o.optInt("cycle", cycle);
            cycleWeek = o.optInt("cycleweek", cycleWeek);
            data = o.optString("data", data);
            otherData = o.optString("otherData", otherData);
            time = o.optLong("time", time);
            subCatId = o.optInt("sub_catid", subCatId);
            formatVersionCode = o.optInt("format_versioncode", formatVersionCode);
            updateTime = o.optLong("update_time", updateTime);
            star = o.optInt("star", star);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the start date as yyyy-MM-dd (solar; a lunar event is converted)
     */
    public String getSolarDateText() {
        int y = syear, m = smonth, d = sdate;
        if (isNormal == 0) {
            long[] g = new CnNongLiManager().nongliToGongli(syear, smonth, sdate, isLeapMonth == 1);
            y = (int) g[0];
            m = (int) g[1];
            d = (int) g[2];
        }
        return y + "-" + (m < 10 ? "0" : "") + m + "-" + (d < 10 ? "0" : "") + d;
    }

    /**
     * @return the start date in lunar words, e.g. 正月初一
     */
    public String getLunarDateText() {
        int lm = smonth, ld = sdate;
        boolean leap = isLeapMonth == 1;
        if (isNormal != 0) {
            long[] n = new CnNongLiManager().calGongliToNongli(syear, smonth, sdate);
            lm = (int) n[1];
            ld = (int) n[2];
            leap = n[6] == 1;
        }
        if (lm < 1 || lm > 12 || ld < 1 || ld > 30) {
            return "";
        }
        return (leap ? "闰" : "") + CnNongLiManager.lunarMonth[lm - 1] + CnNongLiManager.lunarDate[ld - 1];
    }

    /**
     * Builds the otherData JSON with the reminder state: notice is the state ("0" = no pending
     * reminder), count the number of reminders sent. Other keys of otherData (cover, ...) stay.
     */
    public static String buildOtherData(String notice, String otherData, int count) {
        JSONObject obj;
        try {
            obj = TextUtils.isEmpty(otherData) ? new JSONObject() : new JSONObject(otherData);
        } catch (JSONException e) {
            obj = new JSONObject();
        }
        try {
            obj.put("notice", notice);
            obj.put("notice_count", count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Two events are the same when type, title, date and time and repetition agree; data from the
     * server (isNetData) must also carry the same server id when both have one.
     */
    public static boolean isSameEvent(CalendarEvent a, CalendarEvent b, boolean isNetData) {
        if (a == null || b == null) {
            return false;
        }
        if (isNetData && !TextUtils.isEmpty(a.sid) && !TextUtils.isEmpty(b.sid)) {
            return a.sid.equals(b.sid);
        }
        return a.lineType == b.lineType && a.subCatId == b.subCatId
                && TextUtils.equals(a.title, b.title) && TextUtils.equals(a.note, b.note)
                && a.isNormal == b.isNormal && a.syear == b.syear && a.smonth == b.smonth
                && a.sdate == b.sdate && a.shour == b.shour && a.sminute == b.sminute
                && a.cycle == b.cycle && a.cycleWeek == b.cycleWeek;
    }
}
