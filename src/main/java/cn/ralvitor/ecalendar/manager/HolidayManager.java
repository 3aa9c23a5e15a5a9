/*
 * Keeps the calendar's holiday and festival data current and derives dates for movable
 * observances. Holiday and national-holiday rows for the regions cn, hk, tw and ma are written
 * into HolidayDatabase, either once from the bundled holidays.json or from a server reply when its
 * update number differs from the stored one. The same sync stores forbidden words, festival JSON,
 * solar terms and several settings in AppPreferences2, then rebuildFestivals turns the stored
 * festival JSON into schedule rows. The remaining methods compute dates such as Easter or the
 * second Sunday of May as ExtraEvent items, and getLastUpdateTime picks the earliest upcoming
 * candidate to produce a fire time.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.ExtraEvent;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarBeanFactory;
import cn.ralvitor.ecalendar.common.CalendarRepository;
import cn.ralvitor.ecalendar.common.HolidayDatabase;
import cn.ralvitor.ecalendar.event.busEvent.LoginStateEvent2;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.gson.bean.FestivalBean;
import cn.ralvitor.ecalendar.refactoring.gson.bean.HolidayBean;
import cn.ralvitor.ecalendar.refactoring.gson.bean.HolidayInfoBean;
import cn.ralvitor.ecalendar.refactoring.gson.bean.NationalHolidayBean;
import cn.ralvitor.ecalendar.wake.EvokePreferences;
import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static; the only shared mutable state is the forbidden-word cache below.
 */
public class HolidayManager {

    /**
     * Filled by containsForbiddenWord on its first non-empty read; nothing here resets it, so a
     * new list written by syncHolidaysFromServer is not picked up while the field is set.
     */
    private static String[] forbiddenWords;

    /**
     * Pass-through to HolidayDatabase.getDayType; the region string where is handed on unchanged.
     */
    public static int queryDayType(Context ctx, int y, int m, int d, String where) {
        return HolidayDatabase.getInstance(ctx).getDayType(y, m, d, where);
    }

    /**
     * Seeds the holiday table only while getVersion() reports 0. The asset is read on the calling
     * thread; parsing and database writes run on a new background thread, and any failure there is
     * only printed.
     */
    public static void importHolidaysFromAssets(final Context ctx) {
        final HolidayDatabase holidayDb = HolidayDatabase.getInstance(ctx);
        if (holidayDb.getVersion() != 0) {
            return;
        }
        String json = "";
        try {
            InputStream holidayStream = ctx.getAssets().open("holidays.json");
            json = IoUtils.readString(holidayStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A missing or unreadable asset leaves json empty and returns before a thread starts, so
        // nothing is written and a later call tries again.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        // json is reassigned above, so it is not effectively final and cannot be captured by the
        // anonymous Runnable; this final copy can.
        final String holidayJson = json;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    HolidayInfoBean holidayInfo = HolidayInfoBean.convert2DataBean(holidayJson);
                    // Rows are cleared before the transaction opens; the four region inserts and
                    // the version write sit inside it, and endTransaction is in finally so it runs
                    // even when an insert throws and setTransactionSuccessful is skipped.
                    holidayDb.clearHolidays();
                    holidayDb.beginTransaction();
                    try {
                        saveHolidays(holidayInfo.holidays.cn, holidayDb, "cn");
                        saveHolidays(holidayInfo.holidays.hk, holidayDb, "hk");
                        saveHolidays(holidayInfo.holidays.tw, holidayDb, "tw");
                        saveHolidays(holidayInfo.holidays.ma, holidayDb, "ma");
                        // This is the same "update" key that syncHolidaysFromServer writes with
                        // the server's number, so a later sync whose number differs replaces these
                        // seeded rows.
                        holidayDb.putConfig("update", "1");
                        holidayDb.setTransactionSuccessful();
                    } finally {
                        holidayDb.endTransaction();
                    }
                    // Posted only after endTransaction, so a subscriber reading the holiday table
                    // sees the finished write; a server sync posts the same event.
                    EventBus.getDefault().post(new LoginStateEvent2());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Syncs when no festival JSON has been stored yet or when forced; otherwise only when the
     * stored day string differs from today's, which limits fetches to one per calendar day.
     */
    public static void updateHolidaysIfNeeded(final Context context, boolean force) {
        if (TextUtils.isEmpty(AppPreferences2.getInstance(context).getFestivalsData()) || force) {
            syncHolidaysFromServer(context, force);
        } else {
            int[] todayTime = CommonUtils.getToday();
            // Built exactly as syncHolidaysFromServer builds the value it saves with setTodayInfo:
            // the year followed by formatTwoDigits of month and day. Both sides must keep the same
            // format or the comparison never matches and every call fetches.
            String todayHoliday = todayTime[0] + CommonUtils.formatTwoDigits(todayTime[1]) + CommonUtils.formatTwoDigits(todayTime[2]);
            String todayInfo = AppPreferences2.getInstance(context).getTodayInfo();
            if (!todayHoliday.equals(todayInfo)) {
                syncHolidaysFromServer(context, force);
            }
        }
    }

    /**
     * The request runs on the calling thread and its String result is used directly. Losing the
     * network, an empty or unparsable reply, or any exception ends the call quietly; exceptions
     * are caught at the bottom.
     */
    public static void syncHolidaysFromServer(final Context context, final boolean force) {
        if (!CommonParams.isNetworkAvailable(context)) {
            return;
        }
        try {
            CommonParams params = CommonParams.getInstance();
            // Formatted in the device's default time zone, e.g. 7 March 2024 gives 20240307 as the
            // date parameter.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            Date date = new Date(System.currentTimeMillis());
            String dateString = format.format(date);
            Hashtable<String, String> paramsTable = new Hashtable<String, String>(1);
            paramsTable.put("date", dateString);
            String res = params.request("https://v2-static.example/apis/holiday-in-law.json", paramsTable).trim();
            HolidayInfoBean holidayInfo = null;
            if (!TextUtils.isEmpty(res)) {
                holidayInfo = HolidayInfoBean.convert2DataBean(res);
            }
            if (holidayInfo == null) {
                return;
            }
            final AppPreferences2 prefs = AppPreferences2.getInstance(context);
            HolidayDatabase holidayDb = HolidayDatabase.getInstance(context);
            long version = holidayDb.getVersion();
            // Any difference from the stored version, higher or lower, triggers a full rewrite;
            // equal versions skip straight to storing today's string.
            if (holidayInfo.update != version || force) {
                JSONObject dsp = null;
                // dsp_setting is optional JSON; absent keys fall back to 5 and 2.
                if (!TextUtils.isEmpty(holidayInfo.dsp_setting)) {
                    dsp = new JSONObject(holidayInfo.dsp_setting);
                    prefs.setGdtAdLoadNum(dsp.optInt("loadNum", 5));
                    prefs.setOneAdShowTimes(dsp.optInt("showTimes", 2));
                }
                // Both tables are cleared, then all inserts and the new version go in one
                // transaction. A throw inside goes through finally to the outer catch, skipping
                // every preference write below and the day string, so the next call retries.
                holidayDb.clearHolidays();
                holidayDb.clearNationalHolidays();
                holidayDb.beginTransaction();
                try {
                    saveHolidays(holidayInfo.holidays.cn, holidayDb, "cn");
                    saveHolidays(holidayInfo.holidays.hk, holidayDb, "hk");
                    saveHolidays(holidayInfo.holidays.tw, holidayDb, "tw");
                    saveHolidays(holidayInfo.holidays.ma, holidayDb, "ma");
                    saveNationalHolidays(holidayInfo.nationalHolidaysBean.cn, holidayDb, "cn");
                    saveNationalHolidays(holidayInfo.nationalHolidaysBean.hk, holidayDb, "hk");
                    saveNationalHolidays(holidayInfo.nationalHolidaysBean.tw, holidayDb, "tw");
                    saveNationalHolidays(holidayInfo.nationalHolidaysBean.ma, holidayDb, "ma");
                    holidayDb.putConfig("update", holidayInfo.update + "");
                    holidayDb.setTransactionSuccessful();
                } finally {
                    holidayDb.endTransaction();
                }
                // Joins with '#' and drops the trailing separator: ["a","b","c"] becomes "a#b#c",
                // an empty list becomes "". containsForbiddenWord splits on the same character.
                StringBuilder forbidden = new StringBuilder();
                for (String word : holidayInfo.forbidden) {
                    forbidden.append(word);
                    forbidden.append("#");
                }
                if (forbidden.length() > 0) {
                    forbidden.deleteCharAt(forbidden.length()-1);
                }
                prefs.setForbidden(forbidden.toString());
                // The festival JSON must be saved before rebuildFestivals, which reads it back
                // through getFestivalsData; in the other order the rebuild would use the previous
                // data. Empty festival data is stored but triggers no rebuild, so existing
                // festival rows stay.
                prefs.setFestivalsData(holidayInfo.festivals);
                if (!TextUtils.isEmpty(holidayInfo.festivals)) {
                    rebuildFestivals(context);
                }
                prefs.setSolarTermsData(holidayInfo.solar_terms);
                EvokePreferences.getInstance(context).setWakeServiceInterval(holidayInfo.waken_int);
                EventBus.getDefault().post(new LoginStateEvent2());
                prefs.setNeedQiangzhiRefreshHolidays(false);
                AppSettings.getInstance(context).setWeeklyNotificationColor((int) holidayInfo.chargeint);
            }
            // Reached on every path that throws nothing, rewrite or not; this stored string is
            // what makes updateHolidaysIfNeeded skip further fetches for the rest of the day.
            int todayArray[] = CommonUtils.getToday();
            String todayStr = todayArray[0] + CommonUtils.formatTwoDigits(todayArray[1]) + CommonUtils.formatTwoDigits(todayArray[2]);
            prefs.setTodayInfo(todayStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty list writes nothing; each bean is inserted with its region tag inside the
     * caller's transaction.
     */
    private static void saveHolidays(ArrayList<HolidayBean> holidays, HolidayDatabase holidayDb, String location) {
        if (holidays == null || holidays.size() <= 0) {
            return;
        }
        for (HolidayBean holidayBean : holidays) {
            holidayDb.insertHoliday(holidayBean, location);
        }
    }

    /**
     * Same shape as saveHolidays but for the national-holiday table; a null or empty list writes
     * nothing.
     */
    private static void saveNationalHolidays(ArrayList<NationalHolidayBean> holidays, HolidayDatabase holidayDb, String location) {
        if (holidays != null && holidays.size() > 0) {
            for (NationalHolidayBean holiday : holidays) {
                holidayDb.insertNationalHoliday(holiday, location);
            }
        }
    }

    /**
     * True when target contains any stored word as a substring. An empty preference returns false
     * without caching, so a list stored later is still read; once cached, the array is kept.
     */
    public static boolean containsForbiddenWord(String target, Context context) {
        if (forbiddenWords == null) {
            String forbidden = AppPreferences2.getInstance(context).getForbidden();
            if (TextUtils.isEmpty(forbidden)) {
                return false;
            } else {
                forbiddenWords = forbidden.split("#");
            }
        }
        // Reached e.g. when the stored value is "#", which String.split turns into zero elements
        // because trailing empty strings are dropped.
        if (forbiddenWords.length == 0) {
            return false;
        }
        // Case-sensitive substring test; an empty element, as produced from "a##b", matches every
        // target because contains("") is true.
        for (String word : forbiddenWords) {
            if (target.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the festival schedule rows with ones built from the stored festival JSON for the
     * region from getWhereFes. All database work runs on the caller's thread; only the refresh
     * message is posted.
     */
    public static void rebuildFestivals(final Context context) {
        AppPreferences2 prefs = AppPreferences2.getInstance(context);
        ArrayList<FestivalBean> festivals = loadFestivals(prefs.getWhereFes(), context);
        CommonUtils.resetFestivalCache(context);
        DBManager dbManager = DBManager.getInstance(context);
        // Marking runs before the inserts and the sweep after them, so the pass replaces the old
        // set. With an empty or unreadable festival list the mark and sweep still run with nothing
        // inserted between them, leaving no festival rows.
        dbManager.markSpecialSchedulesDeleted();
        if (festivals != null && festivals.size() > 0) {
            // getFestivalMonth and getFestivalDay are passed on as a pair; saveFestivalEvent
            // writes them as hour and minute unless the pair is exactly 10 and 0.
            int fireMonthStart = prefs.getFestivalMonth();
            int fireDayStart = prefs.getFestivalDay();
            for (FestivalBean f : festivals) {
                saveFestivalEvent(context, f, fireMonthStart, fireDayStart);
            }
        }
        dbManager.deleteDeletedSpecial();
        // Sent through ApplicationManager.sMainHandler, so the refresh runs on that handler's
        // thread after the rows are written; the arguments 5 and -1 are passed as they stand.
        ApplicationManager.sMainHandler.post(new Runnable() {

            @Override
            public void run() {
                RefreshManager.getInstance(context).sendRefreshMessage(5, -1);
            }

        });
    }

    /**
     * Result is the entries of "pub" followed by those of the region's array, in order; null beans
     * are skipped. "pub" is optional, but the region array is read with getJSONArray, which throws
     * when it is missing; the catch then returns the pub entries already collected. Malformed JSON
     * yields an empty list.
     */
    private static ArrayList<FestivalBean> loadFestivals(String where, Context context) {
        String json = AppPreferences2.getInstance(context).getFestivalsData();
        ArrayList<FestivalBean> festivals = new ArrayList<FestivalBean>();
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray array = obj.optJSONArray("pub");
            if (array != null) {
                FestivalBean bean;
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    bean = FestivalBean.convert2DataBean(array.optJSONObject(i));
                    if (bean != null) {
                        festivals.add(bean);
                    }
                }
            }
            JSONArray cnFestivals = obj.getJSONArray(where);
            if (cnFestivals != null) {
                FestivalBean bean = null;
                int len = cnFestivals.length();
                for (int i = 0; i < len; i++) {
                    bean = FestivalBean.convert2DataBean(cnFestivals.optJSONObject(i));
                    if (bean != null) {
                        festivals.add(bean);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return festivals;
    }

    /**
     * Builds one CalendarEvent from a FestivalBean and inserts it, returning the new row id cast
     * to int, which rebuildFestivals ignores.
     */
    private static int saveFestivalEvent(Context context, FestivalBean bean, int fireMonthStart, int fireDayStart) {
        DBManager dbManager = DBManager.getInstance(context);
        CalendarEvent event = new CalendarEvent();
        event.tag = "";// tag
        event.flag = 5;// category
        event.isRing = 1;// remind
        event.lastModified = 0;// lastmode
        event.lineType = 2;// level
        event.title = bean.n;// title
        event.note = bean.desc;// content
        event.subCatId = bean.cal == 1 ? 999 : 998;// sub_catid
        event.floated = bean.pop == 1 ? 2 : 0;// floated
        event.remark = "";
        event.isNormal = bean.gl;// isNormal
        event.syear = bean.y;//year
        event.smonth = bean.m;// month
        event.sdate = bean.d;// date
        // Lunar fields copy the solar ones; isNormal from bean.gl decides which reading applies,
        // as getLastUpdateTime shows by treating 1 as solar.
        event.nyear = event.syear;// nyear
        event.nmonth = event.smonth;// nmonth
        event.ndate = event.sdate;// ndate
        // The pair 10 and 0 switches to a per-festival time: bean.fire is parsed as "H:M" and a
        // random offset of up to bean.delta/60 minutes is added, e.g. fire "09:30" with delta 1800
        // gives a time between 09:30 and 10:00. Any other pair is used directly as hour and minute
        // for every festival. A fire string without ':' or with non-numeric parts throws out of
        // rebuildFestivals uncaught.
        if (fireMonthStart == 10 && fireDayStart == 0) {
            String[] time = bean.fire.split(":");
            int hour = Integer.parseInt(time[0]);
            int minute = Integer.parseInt(time[1]);
            int minuteRangeFrom0 = bean.delta / 60;
            setRandomFireTime(event, hour, minute, minuteRangeFrom0);
        } else {
            event.shour = fireMonthStart;// hour
            event.sminute = fireDayStart;// minute
            event.nhour = event.shour;// nhour
            event.nminute = event.sminute;// nminute
        }
        event.warnMinute = 0;// warnMinute
        // cyc 2 maps to cycle 0, which createHolidayEvent labels as no repeat; any other value
        // maps to 1.
        if (bean.cyc == 2) {
            event.cycle = 0;// cycle
        } else {
            event.cycle = 1;// cycle
        }
        event.cycleWeek = 0;// cycleweek
        try {
            // data is written only when details exist or both u and t are non-empty; u and t are
            // stored only as a pair. Otherwise data keeps its default, and a JSONException just
            // prints and the event is inserted without it.
            if (!TextUtils.isEmpty(bean.details) || (!TextUtils.isEmpty(bean.u) && !TextUtils.isEmpty(bean.t))) {
                JSONObject json = new JSONObject();
                if (!TextUtils.isEmpty(bean.u) && !TextUtils.isEmpty(bean.t)) {
                    json.put("u", bean.u);
                    json.put("t", bean.t);
                }
                if (!TextUtils.isEmpty(bean.details)) {
                    json.put("festival_details", bean.details);
                }
                event.data = json.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        event.itemInfo = "";// item_info
        event.updateTime = 0;
        // a new row beside the user's records; the system festivals and the last pass's rows were
        // marked in rebuildFestivals and go in its sweep
        return (int) dbManager.insertSchedule(event);
    }

    /**
     * ceil(Math.random() * range) yields 0 to range minutes, with 0 only when range is 0 or random
     * returns exactly 0. Calendar carries minute overflow into the hour: 23:50 plus 20 becomes
     * 00:10, and the date change is dropped because only hour and minute are copied.
     */
    private static void setRandomFireTime(CalendarEvent event, int hour, int minute, int minuteRangeFrom0) {
        int addedDelta = (int) Math.ceil(Math.random() * minuteRangeFrom0);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.add(Calendar.MINUTE, addedDelta);
        event.shour = c.get(Calendar.HOUR_OF_DAY);// hour
        event.sminute = c.get(Calendar.MINUTE);// minute
        event.nhour = event.shour;// nhour
        event.nminute = event.sminute;// nminute
    }

    /**
     * Orders by nextOccurrence[0]: non-negative keys first in ascending order, then negative keys
     * from closest to zero downward, e.g. 3, -1, 0, -5 sorts as 0, 3, -1, -5. Every element must
     * be a CalendarEvent with nextOccurrence set.
     */
    private static class EventComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            CalendarEvent left = (CalendarEvent) lhs;
            CalendarEvent right = (CalendarEvent) rhs;
            return compareEvents(left, right);
        }

        public int compareEvents(CalendarEvent src, CalendarEvent dst) {
            // Exactly one key is negative here; the negative side goes after the other.
            if ((src.nextOccurrence[0] < 0 && dst.nextOccurrence[0] >= 0) || (src.nextOccurrence[0] >= 0 && dst.nextOccurrence[0] < 0)) {
                return src.nextOccurrence[0] < 0 ? 1 : -1;
            }
            if (src.nextOccurrence[0] == dst.nextOccurrence[0]) {
                return 0;
            } else if (src.nextOccurrence[0] < 0 || dst.nextOccurrence[0] < 0) {
                // Both keys are negative, so the larger one, nearer zero, comes first.
                return src.nextOccurrence[0] < dst.nextOccurrence[0] ? 1 : -1;
            } else {
                return src.nextOccurrence[0] < dst.nextOccurrence[0] ? -1 : 1;
            }
        }
    }

    /**
     * Returns a time in milliseconds: 08:00 on the date of the earliest upcoming candidate, or the
     * current time when there is no candidate. Candidates are festival rows matching today's solar
     * or lunar month and day, the holiday ExtraEvents of this month and next, and one
     * CalendarRepository event.
     */
    public static long getLastUpdateTime(Context context) {
        Cursor c = null;
        CnNongLiManager lm = new CnNongLiManager();
        ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();

        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DATE);

        {
            // Converts today to the lunar calendar; elements 1 and 2 are used as the lunar month
            // and day for the query.
            long lDate[] = lm.calGongliToNongli(y, m, d);
            int month_n = (int) lDate[1];
            int day_n = (int) lDate[2];
            c = DBManager.getInstance(context).queryFestivalsByMonth(m, d, month_n, day_n);

            // Column indices are looked up once; the do/while starts only after moveToFirst
            // succeeds, so an empty cursor adds nothing and the cursor is closed either way.
            if (c != null) {
                if (c.moveToFirst()) {
                    int syear = c.getColumnIndex("syear");
                    int smonth = c.getColumnIndex("smonth");
                    int sday = c.getColumnIndex("sdate");
                    int sshour = c.getColumnIndex("shour");
                    int sminute = c.getColumnIndex("sminute");

                    int nyear = c.getColumnIndex("nyear");
                    int nmonth = c.getColumnIndex("nmonth");
                    int nday = c.getColumnIndex("ndate");
                    int nshour = c.getColumnIndex("nhour");
                    int nsminute = c.getColumnIndex("nminute");

                    int isNormal = c.getColumnIndex("isNormal");
                    int sub_catid = c.getColumnIndex("sub_catid");

                    int cycle = c.getColumnIndex("cycle");
                    int cycleweek = c.getColumnIndex("cycleweek");
                    do {
                        CalendarEvent event = new CalendarEvent();
                        event.syear = c.getInt(syear);
                        event.smonth = c.getInt(smonth);
                        event.sdate = c.getInt(sday);
                        event.shour = c.getInt(sshour);
                        event.sminute = c.getInt(sminute);
                        event.nyear = c.getInt(nyear);
                        event.nmonth = c.getInt(nmonth);
                        event.ndate = c.getInt(nday);
                        event.nhour = c.getInt(nshour);
                        event.nminute = c.getInt(nsminute);
                        event.isNormal = c.getInt(isNormal);
                        event.subCatId = c.getInt(sub_catid);
                        event.cycle = c.getInt(cycle);
                        event.cycleWeek = c.getInt(cycleweek);
                        events.add(event);
                    } while (c.moveToNext());
                }
            }
            if (c != null) {
                c.close();
            }
        }

        int[] curDate = CommonUtils.getToday();
        int[] nextMonthDate = CommonUtils.getNextMonth(curDate[0], curDate[1]);
        // Holiday events for this month and for whatever year and month CommonUtils.getNextMonth
        // returns; a null list from getHolidayEvents adds nothing.
        addHolidayEvents(context, curDate[0], curDate[1], 1, events);
        addHolidayEvents(context, nextMonthDate[0], nextMonthDate[1], 1, events);

        // Takes today's repository event, otherwise the one for the first of next month. cal.add
        // mutates cal, but y, m and d were read before, and December rolls to January of the next
        // year.
        CalendarEvent event = CalendarRepository.queryEvent(y, m, d);
        if (event != null) {
            events.add(event);
        } else {
            cal.add(Calendar.MONTH, 1);
            event = CalendarRepository.queryEvent(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, 1);
            if (event != null) {
                events.add(event);
            }
        }

        // Solar events are measured from today's solar date; the others from today's lunar date,
        // with lunar[6] == 1 passed as the flag. nextOccurrence[1..3] are read below as year,
        // month and day.
        for (CalendarEvent item : events) {
            if (item.isNormal == 1) {
                item.nextOccurrence = CalendarBeanFactory.create(true, curDate[0], curDate[1], curDate[2], false, item.syear, item.smonth, item.sdate, item.cycle, item.cycleWeek);
            } else {
                long lunar[] = lm.calGongliToNongli(curDate[0], curDate[1], curDate[2]);
                item.nextOccurrence = CalendarBeanFactory.create(false, (int) lunar[0], (int) lunar[1], (int) lunar[2], lunar[6] == 1, item.syear, item.smonth, item.sdate, item.cycle, item.cycleWeek);
            }
        }

        Collections.sort(events, new EventComparator());

        long fireTime;
        if (events.size() > 0) {
            event = events.get(0);
            // set(y, m, d, 8, 0) leaves the seconds and milliseconds taken from the current time;
            // month is reduced by one because Calendar months count from 0.
            Calendar fireCal = Calendar.getInstance();
            if (event.isNormal == 1) {
                fireCal.set(event.nextOccurrence[1], event.nextOccurrence[2] - 1, event.nextOccurrence[3], 8, 0);
            } else {
                // A lunar winner is converted back to solar with a false flag before the 08:00
                // time is set.
                long gl[] = new CnNongLiManager().nongliToGongli(event.nextOccurrence[1], event.nextOccurrence[2], event.nextOccurrence[3], false);
                fireCal.set((int) gl[0], (int) gl[1] - 1, (int) gl[2], 8, 0);
            }
            fireTime = fireCal.getTimeInMillis();
        } else {
            fireTime = System.currentTimeMillis();
        }

        return fireTime;
    }

    private static void addHolidayEvents(Context context, int y, int m, int d, ArrayList<CalendarEvent> eventList) {
        ArrayList<ExtraEvent> holidayEvents = getHolidayEvents(context, y, m);
        if (holidayEvents != null) {
            eventList.addAll(holidayEvents);
        }
    }

    // Holiday ids are the ones handled by createHolidayEvent
    public static ArrayList<ExtraEvent> getHolidayEvents(Context context, int y, int m) {
        // Returns null when the region has no movable holiday in month m, and for any region other
        // than cn, tw, hk and ma. Months per region: cn 4, 5, 6, 9, 11; tw 4, 5, 8, 9, 11; hk and
        // ma 3, 4, 5, 6, 9, 11.
        String where = AppPreferences2.getInstance(context).getWhereFes();
        ArrayList<ExtraEvent> extraEvents = null;

        // The outer test is the union of the region month lists, so other months return null
        // without any string comparison.
        if (m == 3 || m == 4 || m == 5 || m == 6 || m == 8 || m == 9 || m == 11) {
            if (where.equals("cn")) {
                if (m == 4 || m == 5 || m == 6 || m == 9 || m == 11) {
                    extraEvents = new ArrayList<ExtraEvent>();
                    switch (m) {
                        case 4:
                            extraEvents.add(createHolidayEvent(context, -100, y));
                            break;
                        case 5:
                            extraEvents.add(createHolidayEvent(context, -102, y));
                            break;
                        case 6:
                            extraEvents.add(createHolidayEvent(context, -101, y));
                            break;
                        case 9:
                            extraEvents.add(createHolidayEvent(context, -107, y));
                            break;
                        case 11:
                            extraEvents.add(createHolidayEvent(context, -103, y));
                            break;
                    }
                }
            } else if (where.equals("tw")) {
                if (m == 4 || m == 5 || m == 8 || m == 9 || m == 11) {
                    extraEvents = new ArrayList<ExtraEvent>();
                    switch (m) {
                        case 4:
                            extraEvents.add(createHolidayEvent(context, -100, y));
                            break;
                        case 5:
                            extraEvents.add(createHolidayEvent(context, -102, y));
                            break;
                        case 8:
                            extraEvents.add(createHolidayEvent(context, -104, y));
                            break;
                        case 9:
                            extraEvents.add(createHolidayEvent(context, -107, y));
                            break;
                        case 11:
                            extraEvents.add(createHolidayEvent(context, -103, y));
                            break;
                    }
                }
            } else if (where.equals("ma") || where.equals("hk")) {
                if (m == 3 || m == 4 || m == 5 || m == 6 || m == 11 || m == 9) {
                    extraEvents = new ArrayList<ExtraEvent>();
                    switch (m) {
                        case 3:
                        case 4:
                            // Easter (-106) and the -105 entry two days earlier are computed for
                            // both March and April and added only to the month they fall in; April
                            // also adds -100. In 2024 Easter is March 31, so both land in March. A
                            // March with both in April leaves an empty list, turned into null to
                            // keep null meaning none.
                            ExtraEvent easterDay = createHolidayEvent(context, -106, y);
                            ExtraEvent easterSunday = createHolidayEvent(context, -105, y);
                            if (easterDay.smonth == m) {
                                extraEvents.add(easterDay);
                            }
                            if (easterSunday.smonth == m) {
                                extraEvents.add(easterSunday);
                            }
                            if (m == 4) {
                                extraEvents.add(createHolidayEvent(context, -100, y));
                            }
                            if (extraEvents.size() == 0) {
                                extraEvents = null;
                            }
                            break;
                        case 5:
                            extraEvents.add(createHolidayEvent(context, -102, y));
                            break;
                        case 6:
                            extraEvents.add(createHolidayEvent(context, -101, y));
                            break;
                        case 9:
                            extraEvents.add(createHolidayEvent(context, -107, y));
                            break;
                        case 11:
                            extraEvents.add(createHolidayEvent(context, -103, y));
                            break;
                    }
                }
            }
        }
        return extraEvents;
    }

    /**
     * Builds an ExtraEvent for one of the ids -100 to -107 in year y. Time comes from
     * getFestivalTimePart(1) and (2). An unhandled id reaches default with title and dates left
     * unset.
     */
    public static ExtraEvent createHolidayEvent(Context context, int holidayId, int y) {
        ExtraEvent event = new ExtraEvent();
        event.id = holidayId;
        // floated is 2 only when the global system festival reminder is on and the per-id key, the
        // id as a string such as "-102", is enabled.
        if (AppSettings.getInstance(context).isSystemFestivalRemindOn()) {
            event.floated = AppPreferences2.getInstance(context).isKeyEnabled(event.id + "") ? 2 : 0;// 悬浮显示
        } else {
            event.floated = 0;// 悬浮显示
        }
        event.cycle = 0;// 重复方式: 不重复
        event.level = 2;// 重要性：重要
        event.subCatId = 999; // 二级分类

        event.isNormal = 1;// 公历
        AppPreferences2 prefs = AppPreferences2.getInstance(context);
        event.shour = prefs.getFestivalTimePart(1);// 时
        event.nhour = event.shour;// 农历时
        event.sminute = prefs.getFestivalTimePart(2);// 分
        event.nminute = event.sminute;

        switch (holidayId) {
            case -106:
                event.title = context.getString(R.string.easter_day);
                int[] temp = getEasterDate(y);
                event.syear = y;
                event.smonth = temp[0];
                event.sdate = temp[1];
                event.nyear = event.syear;
                event.nmonth = event.smonth;
                event.ndate = event.sdate;
                break;
            case -105:
                // Going two days back through Calendar crosses month ends, e.g. Easter on April 1
                // gives March 30; for 2024 Easter on March 31 gives March 29.
                temp = getEasterDate(y);
                Calendar c = Calendar.getInstance();
                c.set(y, temp[0] - 1, temp[1]);
                c.add(Calendar.DATE, -2);
                event.title = context.getString(R.string.passion_sunday);
                event.syear = y;
                event.smonth = c.get(Calendar.MONTH) + 1;
                event.sdate = c.get(Calendar.DAY_OF_MONTH);
                event.nyear = event.syear;
                event.nmonth = event.smonth;
                event.ndate = event.sdate;
                break;
            case -104:
                event.title = context.getString(R.string.grandparents_day);
                c = Calendar.getInstance();
                // Month index 7 is August. With a Sunday-first week that counts a partial first
                // week, both branches land on the fourth Sunday: Aug 1 2024 is a Thursday, so week
                // 5's Sunday is the 25th (4, 11, 18, 25).
                c.set(y, 7, 1);
                if (c.get(Calendar.DAY_OF_WEEK) > 1) {
                    c.set(Calendar.WEEK_OF_MONTH, 5);
                } else {
                    c.set(Calendar.WEEK_OF_MONTH, 4);
                }
                c.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                event.syear = y;
                event.smonth = 8;
                event.sdate = c.get(Calendar.DAY_OF_MONTH);
                event.nyear = event.syear;
                event.nmonth = event.smonth;
                event.ndate = event.sdate;
                break;
            case -100:
                event.title = context.getString(R.string.qingmingday);
                event.syear = y;
                event.smonth = 4;
                event.sdate = getQingmingDay(event.syear, event.smonth);
                event.nyear = event.syear;
                event.nmonth = event.smonth;
                event.ndate = event.sdate;
                break;
            case -102:
                event.title = context.getString(R.string.motherday);
                event.syear = y;
                event.smonth = 5;
                event.sdate = getMothersDay(event.syear, event.smonth);
                event.nyear = event.syear;
                event.nmonth = event.smonth;
                event.ndate = event.sdate;
                break;
            case -101:
                event.title = context.getString(R.string.fatherday);
                event.syear = y;
                // For tw the date is fixed at August 8; elsewhere it is the third Sunday of June.
                if (AppPreferences2.getInstance(context).getWhereFes().equals("tw")) {
                    event.smonth = 8;
                    event.sdate = 8;
                } else {
                    event.smonth = 6;
                    event.sdate = getFathersDay(event.syear, event.smonth);
                }
                event.nyear = event.syear;
                event.nmonth = event.smonth;
                event.ndate = event.sdate;
                break;
            case -107:
                event.title = context.getString(R.string.farmer_day);
                event.syear = y;
                event.smonth = 9;
                event.sdate = getJieqiDay(event.syear, event.smonth);
                event.nyear = event.syear;
                event.nmonth = event.smonth;
                event.ndate = event.sdate;
                break;
            case -103:
                event.title = context.getString(R.string.thanksgivingday);
                event.syear = y;
                event.smonth = 11;
                event.sdate = getThanksgivingDay(event.syear, event.smonth);
                event.nyear = event.syear;
                event.nmonth = event.smonth;
                event.ndate = event.sdate;
                break;
            default:
                break;
        }
        return event;
    }

    /**
     * Second Sunday of May as 16 minus the weekday of May 1 (Sunday is 1); May 1 2024 is a
     * Wednesday (4), giving 12. Returns -1 for any month but 5.
     */
    public static int getMothersDay(int y, int m) {
        int d = -1;
        if (m == 5) {
            Calendar c = Calendar.getInstance();
            c.set(y, m - 1, 1);
            int day_of_week = c.get(Calendar.DAY_OF_WEEK);//星期
            if (day_of_week <= 1) {
                d = 8;
            } else {
                d = 15 - day_of_week + 1;
            }
        }
        return d;
    }

    /**
     * Third Sunday of June as 23 minus the weekday of June 1; June 1 2024 is a Saturday (7),
     * giving 16. Returns -1 for any month but 6.
     */
    public static int getFathersDay(int y, int m) {
        int d = -1;
        if (m == 6) {
            Calendar c = Calendar.getInstance();
            c.set(y, m - 1, 1);
            int day_of_week = c.get(Calendar.DAY_OF_WEEK);
            if (day_of_week <= 1) {
                d = 15;
            } else {
                d = 22 - day_of_week + 1;
            }
        }
        return d;
    }

    /**
     * Moves to the first Thursday (weekday 5) of November, then adds three weeks for the fourth.
     * Nov 1 2024 is a Friday (6): +6 gives the 7th, +21 gives 28. Returns -1 for any month but 11.
     */
    public static int getThanksgivingDay(int y, int m) {
        int d = -1;
        if (m == 11) {
            Calendar c = Calendar.getInstance();
            c.set(y, m - 1, 1);
            int day_of_week = c.get(Calendar.DAY_OF_WEEK);
            if (day_of_week <= 5) {
                c.add(Calendar.DATE, 5 - day_of_week);
            } else {
                c.add(Calendar.DATE, 5 + 7 - day_of_week);
            }
            c.add(Calendar.DATE, 21);
            d = c.get(Calendar.DATE);
        }
        return d;
    }

    /**
     * For September the index is (9-1)*2+1 = 17, and getJieqi's result is used as the day. Returns
     * -1 for other months or years before 2018.
     */
    public static int getJieqiDay(int y, int m) {
        int d = -1;
        if (m == 9 && y >= 2018) {
            CnNongLiManager lm = new CnNongLiManager();
            int jieqiIndex = (m - 1) * 2 + 1;
            d = lm.getJieqi(y, jieqiIndex);
        }
        return d;
    }

    /**
     * For April the index is (4-1)*2 = 6; returns -1 for any other month.
     */
    public static int getQingmingDay(int y, int m) {
        int d = -1;
        if (m == 4) {
            CnNongLiManager lm = new CnNongLiManager();
            int jieqiIndex = (m - 1) * 2;
            d = lm.getJieqi(y, jieqiIndex);
        }
        return d;
    }

    /**
     * Gauss's Easter formula with the constants 24 and 5 that hold for 1900–2099 in the Gregorian
     * calendar; returns null outside 1901–2099. d counts from March, so values above 31 move into
     * April. For 2024: a=10, b=0, c=1, _24=4, _25=5, d=31, giving March 31.
     */
    public static int[] getEasterDate(int year) {
        int[] temp = null;
        if (year <= 1900 || year >= 2100) {
            return null;
        }
        int a = year % 19;
        int b = year % 4;
        int c = year % 7;
        int _24 = (19 * a + 24) % 30;
        int _25 = (2 * b + 4 * c + 6 * _24 + 5) % 7;
        int d = _24 + _25 + 22;
        if (d > 31) {
            temp = new int[]{4, d - 31};
        } else {
            temp = new int[]{3, d};
        }
        return temp;
    }

    /**
     * Lists national holidays for the current region. Cursor columns are read by position (1, 2,
     * 3, 4, 6), so the column order of queryNationalHolidays matters; an empty or null cursor
     * gives an empty list.
     */
    public static ArrayList<NationalHolidayBean> getNationalHolidays(Context context) {
        ArrayList<NationalHolidayBean> holidays = new ArrayList<NationalHolidayBean>();
        String where = AppPreferences2.getInstance(context).getWhereFes();
        Cursor cursor = HolidayDatabase.getInstance(context).queryNationalHolidays(where);
        int lastYear = -1;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                NationalHolidayBean holiday = new NationalHolidayBean();
                holiday.date = cursor.getString(1);
                holiday.name = cursor.getString(2);
                holiday.fangjiaStr = cursor.getString(3);
                holiday.tiaoxiuStr = cursor.getString(4);
                holiday.totalDays = cursor.getInt(6);
                try {
                    String year = holiday.date.substring(0, 4);
                    String month = holiday.date.substring(4, 6);
                    String day = holiday.date.substring(6, 8);
                    holiday.y = Integer.parseInt(year);
                    holiday.m = Integer.parseInt(month);
                    holiday.d = Integer.parseInt(day);
                    // Month and day keep the leading zeros of the substrings, e.g. "20241001"
                    // gives "10" + str_month + "01" + str_day.
                    holiday.dateStr = month + context.getString(R.string.str_month) + day + context.getString(R.string.str_day);
                    holiday.weekStr = CommonUtils.getWeekString(holiday.y, holiday.m, holiday.d, 0);
                    // True when the previous parsed row had the same year; the first row compares
                    // with -1 and gets false, and a row whose parse fails leaves lastYear at the
                    // year before it.
                    holiday.ifInSameYear = holiday.y == lastYear;
                    lastYear = holiday.y;
                } catch (Exception e) {
                    // a malformed date keeps the row with its raw fields only
                }
                holidays.add(holiday);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return holidays;
    }

}
