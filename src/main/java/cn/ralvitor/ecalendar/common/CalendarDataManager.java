/*
 * Builds the per-day records of one solar month (lunar dates, localized day labels, ganzhi, solar
 * terms, day types and the shuJiu and shuFu fields) and attaches reminders read from the database,
 * plus holiday and repository events. getMonthDaysDetailed and fillDayDetails pass the day list to
 * loadDayEvents and loadSpecialEvents. Those two filter cursor rows and hand each event to
 * placeEventOnDays, which maps its recurrence onto list positions. getDayEvents and
 * getDayEventsFiltered instead test each row against one date, append that day's holidays, drop
 * timed events already past today and sort with EventComparator. Every day list must hold solar
 * day i+1 at index i, and placement rewrites the event's date fields.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.ExtraEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.nongliManager.CnJieQiManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the two cached settings objects below the class keeps no state, so one instance can
 * serve several months; the month builders return a new list on each call.
 */
public class CalendarDataManager {
    /**
     * Assigned from AppSettings.getInstance by loadSpecialEvents and appendExtraEvents;
     * loadSpecialEvents reads it only right after assigning it, so a value left by an earlier call
     * is never relied on.
     */
    private AppSettings preferences;
    /**
     * Created on first use by loadDayEvents and overwritten by appendExtraEvents; loadDayEvents
     * reads isShowTraditionalCalendar from it, so it works whichever of the two set it first.
     */
    private AppPreferences2 settingManager;

    /**
     * 获取月份阴历日期
     */
    public ArrayList<CalendarDay> getMonthDays(Context context, int year, int month) {
        // Builds a light day list without events: one CalendarDay per entry of calNongliByMonth.
        // Each entry holds lunar year, month and day at positions 0 to 2 and a leap flag at 6. The
        // entries are taken to run from the first to the last solar day, because the Calendar
        // below advances one day per entry to supply the day and weekday.
        ArrayList<CalendarDay> monthCaches = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        // Month arguments are 1-based, so month - 1 converts to Calendar's 0-based field; e.g.
        // year 2024, month 3 sets March 1 2024. The time of day stays at the current time, which
        // the DATE and DAY_OF_WEEK reads ignore.
        calendar.set(year, month - 1, 1);

        // Language types 0 and 1 get Chinese lunar text and type 2 gets one of six fixed labels
        // per day; any other type leaves the lunar text fields unset.
        int languageType = ApplicationManager.getLanguageType();

        CnNongLiManager cnNongLiManager = new CnNongLiManager();
        ArrayList<long[]> cnDs = cnNongLiManager.calNongliByMonth(year, month);

        String[] manday = null;
        int[] oulay = null;
        if (languageType == 2) {
            manday = new String[]{"先勝", "友引", "先負", "仏滅", "大安", "赤口"};
            // calculateIndexes yields one label index per day. Each value must lie in 0 to 5 to
            // index manday, and the array must be at least as long as cnDs, or the loop throws.
            LunarIndexCalculator calculator = new LunarIndexCalculator();
            oulay = calculator.calculateIndexes(year, month);


        }

        // Counts loop iterations so that the day at position n reads oulay[n]. It is incremented
        // for every language, which keeps it aligned with cnDs.
        int oulaysize = 0;
        for (long[] cnD : cnDs) {
            CalendarDay calendarDay = new CalendarDay();
            calendarDay.year = year;
            calendarDay.month = month;
            calendarDay.day = calendar.get(Calendar.DATE);
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so weekIndex is 0 for Sunday
            // through 6 for Saturday; weekday name arrays and matchesWeekday are indexed with it.
            calendarDay.weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;

            calendarDay.lunarYear = (int) cnD[0];
            calendarDay.lunarMonth = (int) cnD[1];
            calendarDay.lunarDay = (int) cnD[2];
            calendarDay.isLeapMonth = (cnD[6] == 1);

            if (languageType <= 1) {
                calendarDay.lunarYearText = String.valueOf(calendarDay.lunarYear);
                // lunarMonth and lunarDate are 0-based tables, hence the - 1. With the leap flag
                // set the month text gets the 闰 prefix, e.g. lunar month 4 with flag 1 gives that
                // prefix followed by lunarMonth[3].
                calendarDay.lunarMonthText = (cnD[6] == 1 ? "闰" : "") + CnNongLiManager.lunarMonth[calendarDay.lunarMonth - 1];
                calendarDay.lunarDayText = CnNongLiManager.lunarDate[calendarDay.lunarDay - 1];
            } else if (languageType == 2) {
                calendarDay.lunarDayText = manday[oulay[oulaysize]];
            }
            monthCaches.add(calendarDay);
            // Advancing after each entry keeps the solar day in step with cnDs, so the list holds
            // day n at index n - 1; the index arithmetic in the event loaders depends on this.
            calendar.add(Calendar.DATE, 1);
            oulaysize++;
        }

        // Clearing the source list only drops its arrays; the CalendarDay objects keep the
        // primitive values copied from them.
        cnDs.clear();
        return monthCaches;
    }

    /**
     * 获取月详细阴历数据
     *
     * @param month            月份
     * @param isNeedGetLunar   是否加载事件
     */
    public ArrayList<CalendarDay> getMonthDaysDetailed(Context context, int year, int month,
                                                       boolean isNeedGetLunar, boolean isOnlyLoadAppObj) {
        // Same walk as getMonthDays, plus weekday names, zodiac animal, ganzhi text and indexes,
        // solar terms and day type. Afterwards it can load events, and it fills shuJiu and shuFu.
        ArrayList<CalendarDay> monthCaches = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, 1);

        // zhouX is indexed by weekIndex, so it needs seven entries ordered with Sunday first.
        String[] wherelDays = context.getResources().getStringArray(R.array.zhouX);
        int languageType = ApplicationManager.getLanguageType();

        CnNongLiManager cnNongLiManager = new CnNongLiManager();
        // getJieqi is asked for term (month - 1) * 2 and the one after it, and the result is
        // compared with the day of month. E.g. month 3 asks for terms 4 and 5 and marks the two
        // matching days; days matching neither keep solarTerm unset.
        int firstJieqi = cnNongLiManager.getJieqi(year, (month - 1) * 2);
        int secondJieqi = cnNongLiManager.getJieqi(year, (month - 1) * 2 + 1);

        ArrayList<long[]> cnDs = cnNongLiManager.calNongliByMonth(year, month);

        String[] manday = null;
        int[] oulay = null;
        if (languageType == 2) {
            manday = new String[]{"先勝", "友引", "先負", "仏滅", "大安", "赤口"};
            LunarIndexCalculator calculator = new LunarIndexCalculator();

            oulay = calculator.calculateIndexes(year, month);
        }

        // Read once for the whole month and passed to every queryDayType call below.
        String fesType = AppPreferences2.getInstance(context).getWhereFes();

        int oulaysize = 0;
        for (long[] cnD : cnDs) {
            CalendarDay calendarDay = new CalendarDay();
            calendarDay.year = year;
            calendarDay.month = month;
            calendarDay.day = calendar.get(Calendar.DATE);
            calendarDay.weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            calendarDay.weekName = wherelDays[calendarDay.weekIndex];

            calendarDay.lunarYear = (int) cnD[0];
            calendarDay.lunarMonth = (int) cnD[1];
            calendarDay.lunarDay = (int) cnD[2];
            calendarDay.isLeapMonth = (cnD[6] == 1);

            if (languageType <= 1) {
                calendarDay.lunarYearText = String.valueOf(calendarDay.lunarYear);
                calendarDay.lunarMonthText = (cnD[6] == 1 ? "闰" : "") + CnNongLiManager.lunarMonth[calendarDay.lunarMonth - 1];
                calendarDay.lunarDayText = CnNongLiManager.lunarDate[calendarDay.lunarDay - 1];
                // Only language types 0 and 1 get the animal, while the ganzhi fields below are
                // filled for every language.
                calendarDay.animal = cnNongLiManager.AnimalsYear((int) cnD[0]);
            } else if (languageType == 2) {
                calendarDay.lunarDayText = manday[oulay[oulaysize]];
            }

            // Positions 3, 4 and 5 hold the year, month and day ganzhi indexes; both the text from
            // cyclicalm and the raw index are stored.
            calendarDay.yearGanzhi = cnNongLiManager.cyclicalm((int) cnD[3]);
            calendarDay.monthGanzhi = cnNongLiManager.cyclicalm((int) cnD[4]);
            calendarDay.dayGanzhi = cnNongLiManager.cyclicalm((int) cnD[5]);

            calendarDay.yearGanzhiIndex = (int) cnD[3];
            calendarDay.monthGanzhiIndex = (int) cnD[4];
            calendarDay.dayGanzhiIndex = (int) cnD[5];

            // Because of the else-if, a day equal to both term days gets only the first term's
            // name.
            if (calendarDay.day == firstJieqi) {
                calendarDay.solarTerm = cnNongLiManager.jieqi[(month - 1) * 2];
            } else if (calendarDay.day == secondJieqi) {
                calendarDay.solarTerm = cnNongLiManager.jieqi[(month - 1) * 2 + 1];
            }

            calendarDay.dayType = HolidayManager.queryDayType(context, calendarDay.year, calendarDay.month, calendarDay.day, fesType);
            monthCaches.add(calendarDay);
            calendar.add(Calendar.DATE, 1);
            oulaysize++;
        }

        cnDs.clear();
        // Events load only when asked, and the last flag is forwarded unchanged. loadDayEvents
        // reads the last two entries, so the month list must have at least two days.
        if (isNeedGetLunar) {
            loadDayEvents(context, monthCaches, isOnlyLoadAppObj);
        }
        // Runs after event loading, only for language types 0 and 1, and only when CnJieQiManager
        // reports such days for the month. Each day's lookup has its own try, so a failing day
        // leaves just its own shuJiu and shuFu unset.
        if (languageType <= 1 && CnJieQiManager.isHaveShuJiuOrShufu(year, month)) {
            CnJieQiManager cnJieQiManager = new CnJieQiManager(year, month);
            for (int i = 0; i < monthCaches.size(); i++) {
                try {
                    // Days come from the Calendar and start at 1, so this test holds for every
                    // entry built above.
                    if (monthCaches.get(i).day > 0) {
                        String[] jieqiItem = cnJieQiManager.getShuJiuOrShufu(monthCaches.get(i).day);
                        monthCaches.get(i).shuJiu = jieqiItem[0];
                        monthCaches.get(i).shuFu = jieqiItem[1];
                    }
                } catch (Exception e) {
                }
            }
        }

        return monthCaches;
    }

    /**
     * Turns a JSON object whose times value is a comma-separated list of minute counts into
     * formatted times joined by commas; e.g. {"times":"90,600"} becomes formatTime(90) + "," +
     * formatTime(600). A JSONException is printed and the text built so far is returned. A piece
     * that is not an integer throws NumberFormatException to the caller.
     */
    public String formatTimeList(String timesJson) {
        StringBuffer result = new StringBuffer();

        try {
            JSONObject timesObj = new JSONObject(timesJson);
            String timeStr = timesObj.getString("times");

            String[] times = timeStr.split(",");
            for (String time : times) {
                result.append((formatTime(Integer.parseInt(time))) + ",");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each piece appends a trailing comma, so cutting at the last comma removes it; with
        // nothing appended, the empty buffer is returned as is.
        int lastComma = result.lastIndexOf(",");
        return lastComma < 0 ? result.toString() : result.substring(0, lastComma);
    }

    /**
     * Splits minutes since midnight into hour and minute, e.g. 605 gives 10 and 5, and leaves the
     * text format to CommonUtils. Inputs of 1440 or more give hours past 23, e.g. 1500 gives 25
     * and 0.
     */
    public String formatTime(int time) {
        int hour = time / 60;
        int min = time % 60;
        return CommonUtils.formatHourMinute(hour, min);
    }

    /**
     * 填充天详细数据
     * @param context 上下文
     * @param days 日数据
     * @param isFillNotes 是否填充特殊事件
     */
    public void fillDayDetails(Context context, ArrayList<CalendarDay> days, boolean isFillNotes) {
        // Reloads events into an existing day list. A null list is ignored; a non-null one needs
        // at least two days because loadDayEvents reads the last two entries.
        if (days != null) {
            int dayCount = days.size();

            for (int i = 0; i < dayCount; i++) {
                CalendarDay calendarDay = days.get(i);

                // Counters and lists are reset first because every loader appends; without this a
                // second call would show each event twice. events and specialEvents must be
                // non-null, while extraEvents may be null.
                calendarDay.eventCount = 0;
                if (calendarDay.extraEvents != null) {
                    calendarDay.extraEvents.clear();
                }
                calendarDay.events.clear();
                calendarDay.specialEvents.clear();
            }

            // Always passes true for the last flag. Special events are added after the regular
            // ones, and only when isFillNotes is set.
            loadDayEvents(context, days, true);
            if (isFillNotes) {
                loadSpecialEvents(context, days);
            }
        }
    }

    /**
     * 加载当前月所有事件
     * @param context 上下文
     * @param days 日数据
     */
    private void loadDayEvents(Context context, ArrayList<CalendarDay> days, boolean isOnlyLoadAppObj) {
        // Fills one month in four passes: database reminders through placeEventOnDays, then
        // ExtraDayEventLoader, holiday events and CalendarRepository events. Each pass adds to the
        // CalendarDay entries and their eventCount.
        ApplicationManager app = ApplicationManager.getInstance();
        boolean needAutoSync = ApplicationManager.getInstance().getLockManager().isLockEnabled();
        // The ternary reduces to a logical and: isSyncFestival is true only when the lock is
        // enabled and mAutoSyncEnabled is set.
        boolean isSyncFestival = needAutoSync ? app.mAutoSyncEnabled : needAutoSync;

        // The first day supplies the solar year and month and the lunar date of solar day 1; that
        // lunar date anchors all lunar index arithmetic in placeEventOnDays.
        int sYear = days.get(0).year;
        int sMonth = days.get(0).month;
        int sLunarYear = days.get(0).lunarYear;
        int sLunarMonth = days.get(0).lunarMonth;
        int sLunarDay = days.get(0).lunarDay;
        boolean isSleapMonth = days.get(0).isLeapMonth;

        // A solar month can touch three lunar months. When the last day starts a lunar month that
        // differs from both the day before it and the first day's month, the second-to-last day
        // gives the end month instead. E.g. a 31-day month running from the last day of one lunar
        // month to the first day of a third uses the middle lunar month.
        int lastLunarIndex = days.size() - 1;
        if (days.get(days.size() - 1).lunarMonth != days.get(days.size() - 2).lunarMonth && sLunarMonth != days.get(days.size() - 2).lunarMonth) {
            lastLunarIndex = days.size() - 2;
        }

        int eLunarYear = days.get(lastLunarIndex).lunarYear;
        int eLunarMonth = days.get(lastLunarIndex).lunarMonth;
        boolean isEleapMonth = days.get(lastLunarIndex).isLeapMonth;

        int dayCount = days.size();

        // Lengths of the start and end lunar months, used to clamp event days and to convert
        // end-month lunar days into list indexes.
        int sLMaxDays = CommonUtils.getMaxDayOfMonth(false, sLunarYear, sLunarMonth, isSleapMonth ? 1 : 0);
        int eLMaxDays = CommonUtils.getMaxDayOfMonth(false, eLunarYear, eLunarMonth, isEleapMonth ? 1 : 0);

        //加载数据库中的事件
        Cursor cursor = DBManager.getInstance(context).queryRemindersByMonth(sYear, sMonth, sLunarYear, sLunarMonth, eLunarYear, eLunarMonth);
        // Created lazily and kept in the field for later calls.
        if (settingManager == null) {
            settingManager = AppPreferences2.getInstance(context);
        }

        // Passed down to placeEventOnDays for the astro text added to sub-category 1003 titles.
        String[] astroNames = context.getResources().getStringArray(R.array.astro_name);

        AppSettings appSettings = AppSettings.getInstance(context);
        boolean systemFestivalRemindOn = appSettings.isSystemFestivalRemindOn();
        boolean isAlways = appSettings.isAlwaysEnabled();

        // When this setting is off, rows with sub-category 998 or 999 are dropped below.
        boolean is19 = settingManager.isShowTraditionalCalendar();

        // Columns are read by position, so the query's column order is part of this method's
        // contract: 0 id, 5 type, 6 title, 7 note, 8 catId, 11 isNormal, 12 to 16 start date and
        // time, 23 cycle, 24 cycleWeek, 25 data, 28 sub-category.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Type and sub-category are read first so filtered rows are skipped before an
                // event is built. A continue inside a do-while still evaluates moveToNext, so a
                // skipped row advances the cursor normally.
                int type = cursor.getInt(5);
                int subCatId = cursor.getInt(28);

                //跳过分类5001、5017及类型4的事件
                if (subCatId == 5001 || subCatId == 5017 || type == 4) {
                    continue;
                }

                //同步时跳过分类8002及类型1的事件
                if (isSyncFestival && (8002 == subCatId || 1 == type)) {
                    continue;
                }

                if (!is19) {//未开启时跳过分类998、999
                    if (subCatId == 999 || subCatId == 998) {
                        continue;
                    }
                }

                // createEvent picks the CalendarEvent subclass from the type and sub-category.
                CalendarEvent event = CalendarBeanFactory.createEvent(type, subCatId);

                event.id = cursor.getInt(0);
                event.sid = cursor.getString(1);
                event.flag = cursor.getInt(2);
                event.isSyn = cursor.getInt(3);
                event.lineType = type;
                event.title = cursor.getString(6);
                event.rawTitle = cursor.getString(6);

                event.note = cursor.getString(7);

                int priority = cursor.getInt(8);

                event.catId = priority;

                event.subCatId = subCatId;

                // A blank title falls back to the category name; title must be non-null because
                // trim is called on it.
                event.title = TextUtils.isEmpty(event.title.trim()) ? CommonUtils.getCategoryName(context, event.subCatId) : event.title;

                event.isRing = cursor.getInt(9);
                event.isNormal = cursor.getInt(11);

                event.syear = cursor.getInt(12);
                event.smonth = cursor.getInt(13);
                event.sdate = cursor.getInt(14);
                event.shour = cursor.getInt(15);
                event.sminute = cursor.getInt(16);

                event.advance = cursor.getLong(22);
                event.cycle = cursor.getInt(23);

                event.cycleWeek = cursor.getInt(24);
                event.data = cursor.getString(25);
                event.otherData = cursor.getString(26);
                event.updateTime = cursor.getLong(27);

                // allDay comes from isAllDayTask, or from is_allday equal to 1 when that is false.
                // Unparsable data is ignored and leaves allDay at its default.
                if (!TextUtils.isEmpty(event.data)) {
                    try {
                        JSONObject json = new JSONObject(event.data);
                        event.allDay = json.optBoolean("isAllDayTask", false);
                        if (!event.allDay) {
                            event.allDay = json.optInt("is_allday", 0) == 1;
                        }
                    } catch (Exception e) {
                    }

                }

                // For type 1 rows the note becomes the shown title, and the abbreviated original
                // title moves into note.
                if (event.lineType == 1) {
                    String originalTitle = CommonUtils.abbreviateTitle(event.title.trim());
                    event.title = event.note;
                    event.note = originalTitle;
                }

                // Sub-categories 998/999 are hidden unless systemFestivalRemindOn is on. All other events are
                // hidden unless isAlways is on, except sub-category 5001.
                if (subCatId == 999 || subCatId == 998) {
                    // Here hiding means clearing isRing; the event is still placed on its day
                    // below.
                    if (!systemFestivalRemindOn) {
                        event.isRing = 0;
                    }
                } else {
                    if (!isAlways) {
                        if (event.subCatId != 5001) {
                            event.isRing = 0;
                        }
                    }
                }

                // dateParts keeps the stored start date, because placeEventOnDays overwrites
                // syear, smonth and sdate with the dates it displays.
                if (event.lineType == 2) {
                    event.dateParts = new int[]{event.syear, event.smonth, event.sdate};
                }

                placeEventOnDays(event, days, sYear, sMonth, dayCount, sLunarYear, sLunarMonth,
                        sLMaxDays, eLunarYear, eLunarMonth, eLMaxDays, sLunarDay, astroNames);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        //加载额外事件
        new ExtraDayEventLoader().loadExtraEvents(context, days, sYear, sMonth,
                sLunarYear, sLunarMonth, eLunarYear, eLunarMonth, dayCount, sLMaxDays, eLMaxDays,
                sLunarDay);

        // Holiday events are indexed by their 1-based solar day, so sdate must lie between 1 and
        // the list size. Unlike database rows, they are not filtered by the settings above.
        ArrayList<ExtraEvent> eventList = HolidayManager.getHolidayEvents(context, sYear, sMonth);
        if (eventList != null) {
            for (CalendarEvent extra : eventList) {
                days.get(extra.sdate - 1).eventCount++;
                days.get(extra.sdate - 1).addEvent(extra);
                days.get(extra.sdate - 1).addEventInfo(extra.title, extra.subCatId, extra.id);
            }
        }

        // Repository events are counted and added but, unlike holidays, get no addEventInfo entry.
        ArrayList<CalendarEvent> events = CalendarRepository.getMonthEvents(sYear, sMonth);

        if (events != null && events.size() > 0) {
            for (CalendarEvent event : events) {
                days.get(event.sdate - 1).eventCount++;
                days.get(event.sdate - 1).addEvent(event);
            }
        }
    }

    /**
     * 加载特殊事件
     * @param context 上下文
     * @param days 天数据
     */
    private void loadSpecialEvents(Context context, ArrayList<CalendarDay> days) {
        // Derives the start and end lunar months the same way loadDayEvents does, so it also needs
        // at least two days. It then places each row returned by queryCycleRemindersByDate.
        int sYear = days.get(0).year;
        int sMonth = days.get(0).month;
        int sLunarYear = days.get(0).lunarYear;
        int sLunarMonth = days.get(0).lunarMonth;
        int sLunarDay = days.get(0).lunarDay;
        boolean isSleapMonth = days.get(0).isLeapMonth;

        int lastLunarIndex = days.size() - 1;
        if (days.get(days.size() - 1).lunarMonth != days.get(days.size() - 2).lunarMonth && sLunarMonth != days.get(days.size() - 2).lunarMonth) {
            lastLunarIndex = days.size() - 2;
        }
        int eLunarYear = days.get(lastLunarIndex).lunarYear;
        int eLunarMonth = days.get(lastLunarIndex).lunarMonth;
        boolean isEleapMonth = days.get(lastLunarIndex).isLeapMonth;

        int dayCount = days.size();

        int sLMaxDays = CommonUtils.getMaxDayOfMonth(false, sLunarYear, sLunarMonth, isSleapMonth ? 1 : 0);
        int eLMaxDays = CommonUtils.getMaxDayOfMonth(false, eLunarYear, eLunarMonth, isEleapMonth ? 1 : 0);

        //加载数据库中的特殊事件
        Cursor cursor = DBManager.getInstance(context).queryCycleRemindersByDate(sYear, sMonth, sLunarYear, sLunarMonth, eLunarYear, eLunarMonth);
        String[] astroNames = context.getResources().getStringArray(R.array.astro_name);

        preferences = AppSettings.getInstance(context);
        boolean systemFestivalRemindOn = preferences.isSystemFestivalRemindOn();
        boolean isAlways = preferences.isAlwaysEnabled();

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Rows become plain CalendarEvent objects marked special instead of going through
                // createEvent, and no row is skipped by type or sub-category.
                CalendarEvent event = new CalendarEvent();
                event.special = true;
                event.id = cursor.getInt(0);
                event.sid = cursor.getString(1);
                event.flag = cursor.getInt(2);
                event.isSyn = cursor.getInt(3);
                event.lineType = cursor.getInt(5);
                event.title = cursor.getString(6);
                event.rawTitle = cursor.getString(6);
                event.note = cursor.getString(7);

                int priority = cursor.getInt(8);
                event.catId = priority;

                // The sub-category is looked up by column name here rather than by position.
                event.subCatId = cursor.getInt(cursor.getColumnIndex("sub_catid"));

                event.title = TextUtils.isEmpty(event.title.trim()) ? CommonUtils.getCategoryName(context, event.subCatId) : event.title;

                event.isRing = cursor.getInt(9);
                event.isNormal = cursor.getInt(11);
                event.syear = cursor.getInt(12);
                event.smonth = cursor.getInt(13);
                event.sdate = cursor.getInt(14);
                event.shour = cursor.getInt(15);
                event.sminute = cursor.getInt(16);

                event.advance = cursor.getLong(22);
                event.cycle = cursor.getInt(23);
                event.cycleWeek = cursor.getInt(24);
                event.data = cursor.getString(25);
                event.otherData = cursor.getString(26);
                // otherData is read twice; the later read from column 28 is the value kept and
                // passed to addDateNote.
                event.otherData = cursor.getString(28);

                if (event.subCatId == 999 || event.subCatId == 998) {
                    if (!systemFestivalRemindOn) {
                        event.isRing = 0;
                    }
                } else {
                    if (!isAlways) {
                        if (event.subCatId != 5001) {
                            event.isRing = 0;
                        }
                    }
                }

                // Recorded before placement because placeEventOnDays may rewrite syear, smonth and
                // sdate, so addDateNote receives the stored start date.
                ApplicationManager.addDateNote(event.syear, event.smonth, event.sdate, event.otherData);
                placeEventOnDays(event, days, sYear, sMonth, dayCount, sLunarYear, sLunarMonth, sLMaxDays,
                        eLunarYear, eLunarMonth, eLMaxDays, sLunarDay, astroNames);
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Adds one event to every day of the month list it falls on, according to isNormal (1 solar, 0
     * lunar) and cycle. Solar days map to index day - 1. Lunar days map relative to sLunarDay, the
     * lunar day of the first entry. The event object is mutated: sdate may be clamped, and
     * repeating solar cycles set syear, smonth and sdate to the last day placed. Any exception
     * silently ends placement of this event.
     */
    public void placeEventOnDays(CalendarEvent event, ArrayList<CalendarDay> days, int sYear,
                                 int sMonth, int dayCount, int sLunarYear, int sLunarMonth,
                                 int sLunarMaxDays, int eLunarYear, int eLunarMonth, int eLunarMaxDays,
                                 int sLunarDay, String[] astroNames) {
        try {
            int i;
            //阳历
            if (event.isNormal == 1) {

                // Solar cycles by behavior: 0 places on sdate, 1 on sdate in any year from syear
                // on, 2 on sdate in every month from the start, 3 by weekday, 4 every cycleWeek
                // months, 5 and 6 every cycleWeek days, 7 every cycleWeek weeks. Any other value
                // places nothing.
                switch (event.cycle) {
                    case 0:
                        // Only the day is compared in this case, not the year or month, so the
                        // rows passed in must already belong to this month. Sub-category 5001 is
                        // added without raising eventCount.
                        if (event.sdate <= dayCount) {
                            if (event.lineType == 2) {
                                days.get(event.sdate - 1).addEventInfo(event.title, event.subCatId, event.id);
                            }
                            if (event.subCatId != 5001) {
                                days.get(event.sdate - 1).eventCount++;
                            }
                            days.get(event.sdate - 1).addEvent(event);
                        }
                        break;
                    case 1:
                        // Clamps the day to the month length, e.g. a 31st placed into a 30-day
                        // month lands on the 30th, and February 29 lands on the 28th in a common
                        // year; the clamp changes the event itself.
                        if (event.sdate > dayCount)
                            event.sdate = dayCount;
                        // Only years are compared; the month is not checked in this case.
                        if (sYear >= event.syear) {
                            try {
                                if (event.lineType == 2) {
                                    days.get(event.sdate - 1).addEventInfo(event.title, event.subCatId, event.id);
                                    // Sub-category 1003 titles get the year offset from
                                    // getOffsetText, the stored date description and astro text;
                                    // 1004 titles get only the offset. rawTitle keeps the
                                    // undecorated title, and no decoration is added when syear is
                                    // 0 or less.
                                    if (event.subCatId == 1003) {
                                        event.rawTitle = event.title;
                                        if (event.syear > 0)
                                            event.title += " " + CommonUtils.getOffsetText(sYear - event.syear, 1003)
                                                    + "(" + CommonUtils.getDateDescription(event.syear, event.smonth, event.sdate, event.isNormal)
                                                    + ")" + CommonUtils.getAstroDescription(astroNames, event.syear, event.smonth, event.sdate, event.isNormal, event.data);
                                    } else if (event.subCatId == 1004) {
                                        event.rawTitle = event.title;
                                        event.title += event.syear > 0 ? CommonUtils.getOffsetText(sYear - event.syear, 1004) : "";
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The stored date becomes the displayed year and month, so anything
                            // reading the event later sees this occurrence rather than the
                            // original year.
                            event.syear = sYear;
                            event.smonth = sMonth;
                            days.get(event.sdate - 1).eventCount++;
                            days.get(event.sdate - 1).addEvent(event);
                        }
                        break;
                    case 2:
                        // Places on the same day of every month from the start month on; e.g. a
                        // start of 2023-11-15 shows on the 15th in 2024-02 but not in 2023-10.
                        if (sYear > event.syear || (sYear == event.syear && sMonth >= event.smonth)) {
                            if (event.sdate > dayCount)
                                event.sdate = dayCount;
                            if (event.lineType == 2) {
                                days.get(event.sdate - 1).addEventInfo(event.title, event.subCatId, event.id);
                            }

                            event.syear = sYear;
                            event.smonth = sMonth;
                            days.get(event.sdate - 1).eventCount++;
                            days.get(event.sdate - 1).addEvent(event);
                        }
                        break;
                    case 3:
                        if (sYear > event.syear || (sYear == event.syear && sMonth >= event.smonth)) {

                            // Each day of the list is tested. In the start month the start day is
                            // placed whatever its weekday; other days need a weekIndex accepted by
                            // matchesWeekday for cycleWeek, and in the start month they must also
                            // come after the start day.
                            Iterator<CalendarDay> dayIterator = days.iterator();
                            while (dayIterator.hasNext()) {
                                CalendarDay day = dayIterator.next();
                                if (sYear == event.syear && sMonth == event.smonth && day.day == event.sdate) {
                                    if (event.lineType == 2) {
                                        days.get(event.sdate - 1).addEventInfo(event.title, event.subCatId, event.id);
                                    }
                                    if (event.subCatId != 5001) {
                                        days.get(event.sdate - 1).eventCount++;
                                    }
                                    days.get(event.sdate - 1).addEvent(event);
                                    continue;
                                }
                                if (!CalendarBeanFactory.matchesWeekday(day.weekIndex, event.cycleWeek)) {
                                    continue;
                                }
                                if (sYear == event.syear && sMonth == event.smonth) {
                                    if (day.day > event.sdate) {
                                        // The same event object is added to every matching day,
                                        // and its date fields are overwritten each time, ending at
                                        // the last match.
                                        event.syear = day.year;
                                        event.smonth = day.month;
                                        event.sdate = day.day;
                                        if (event.lineType == 2) {
                                            days.get(event.sdate - 1).addEventInfo(event.title, event.subCatId, event.id);
                                        }
                                        if (event.subCatId != 5001) {
                                            days.get(event.sdate - 1).eventCount++;
                                        }
                                        days.get(event.sdate - 1).addEvent(event);
                                    }
                                } else {
                                    event.syear = day.year;
                                    event.smonth = day.month;
                                    event.sdate = day.day;
                                    if (event.lineType == 2) {
                                        days.get(event.sdate - 1).addEventInfo(event.title, event.subCatId, event.id);
                                    }
                                    if (event.subCatId != 5001) {
                                        days.get(event.sdate - 1).eventCount++;
                                    }
                                    days.get(event.sdate - 1).addEvent(event);
                                }
                            }
                        }
                        break;
                    case 4:
                        if (sYear > event.syear || (sYear == event.syear && sMonth >= event.smonth)) {
                            // Months elapsed since the start, e.g. a start in 2023-11 viewed in
                            // 2024-05 gives 12 + 5 - 11 = 6; with cycleWeek 3 the event shows,
                            // with 4 it does not.
                            int months = (sYear - event.syear) * 12 + sMonth - event.smonth;
                            // A zero interval is treated as 1 and written back to the event, which
                            // keeps the modulo from dividing by zero.
                            if (event.cycleWeek == 0) {
                                event.cycleWeek = 1;
                            }
                            if ((months % event.cycleWeek) == 0) {
                                if (event.sdate > dayCount)
                                    event.sdate = dayCount;
                                event.syear = sYear;
                                event.smonth = sMonth;
                                // This case neither adds event info nor exempts 5001 from the
                                // count.
                                days.get(event.sdate - 1).eventCount++;
                                days.get(event.sdate - 1).addEvent(event);
                            }
                        }

                        break;
                    case 5:
                        if ((sYear == event.syear && sMonth >= event.smonth) || sYear > event.syear) {
                            Iterator<CalendarDay> dayIterator = days.iterator();
                            while (dayIterator.hasNext()) {
                                CalendarDay day = dayIterator.next();

                                // result[0] is the day distance from the currently stored start to
                                // this day. Each match moves the stored start to a day a multiple
                                // of cycleWeek away, so later distances keep the same spacing;
                                // e.g. cycleWeek 3 with a start on the 2nd gives the 2nd, 5th, 8th
                                // and so on.
                                int[] result = CalendarBeanFactory.calcDayDiffs(true, event.syear, event.smonth, event.sdate, false, day.year, day.month, day.day, 0, 0);
                                int distance = result[0];
                                if (event.cycleWeek == 0) {
                                    event.cycleWeek = 1;
                                }
                                if ((distance % event.cycleWeek) == 0) {
                                    // In the start month, days before the start day are skipped
                                    // even when the distance divides.
                                    if (sYear == event.syear && sMonth == event.smonth) {
                                        if (day.day >= event.sdate) {
                                            event.syear = day.year;
                                            event.smonth = day.month;
                                            event.sdate = day.day;

                                            days.get(event.sdate - 1).eventCount++;
                                            days.get(event.sdate - 1).addEvent(event);
                                        }
                                    } else {
                                        event.syear = day.year;
                                        event.smonth = day.month;
                                        event.sdate = day.day;

                                        days.get(event.sdate - 1).eventCount++;
                                        days.get(event.sdate - 1).addEvent(event);
                                    }
                                }

                            }
                        }

                        break;
                    case 6:

                        if ((sYear == event.syear && sMonth >= event.smonth) ||
                                sYear > event.syear) {

                            Iterator<CalendarDay> dayIterator = days.iterator();
                            while (dayIterator.hasNext()) {
                                CalendarDay day = dayIterator.next();

                                // Case 6 applies the same day-interval test as case 5.
                                int[] result = CalendarBeanFactory.calcDayDiffs(true, event.syear, event.smonth, event.sdate, false, day.year, day.month, day.day, 0, 0);
                                int distance = result[0];
                                if (event.cycleWeek == 0) {
                                    event.cycleWeek = 1;
                                }
                                if ((distance % event.cycleWeek) == 0) {

                                    if (sYear == event.syear && sMonth == event.smonth) {
                                        if (day.day >= event.sdate) {
                                            event.syear = day.year;
                                            event.smonth = day.month;
                                            event.sdate = day.day;

                                            days.get(event.sdate - 1).eventCount++;
                                            days.get(event.sdate - 1).addEvent(event);
                                        }
                                    } else {
                                        event.syear = day.year;
                                        event.smonth = day.month;
                                        event.sdate = day.day;

                                        days.get(event.sdate - 1).eventCount++;
                                        days.get(event.sdate - 1).addEvent(event);
                                    }
                                }

                            }

                        }

                        break;
                    case 7:

                        if ((sYear == event.syear && sMonth >= event.smonth) ||
                                sYear > event.syear) {
                            Iterator<CalendarDay> dayIterator = days.iterator();
                            while (dayIterator.hasNext()) {
                                CalendarDay day = dayIterator.next();

                                int[] result = CalendarBeanFactory.calcDayDiffs(true, event.syear, event.smonth, event.sdate, false, day.year, day.month, day.day, 0, 0);
                                int distance = result[0];
                                if (event.cycleWeek == 0) {
                                    event.cycleWeek = 1;
                                }
                                // The interval counts weeks, so cycleWeek 2 gives one occurrence
                                // every 14 days.
                                if ((distance % (event.cycleWeek * 7)) == 0) {
                                    if (sYear == event.syear && sMonth == event.smonth) {
                                        if (day.day >= event.sdate) {
                                            event.syear = day.year;
                                            event.smonth = day.month;
                                            event.sdate = day.day;

                                            days.get(event.sdate - 1).eventCount++;
                                            days.get(event.sdate - 1).addEvent(event);
                                        }
                                    } else {
                                        event.syear = day.year;
                                        event.smonth = day.month;
                                        event.sdate = day.day;

                                        days.get(event.sdate - 1).eventCount++;
                                        days.get(event.sdate - 1).addEvent(event);
                                    }

                                }
                            }

                        }

                        break;
                    default:
                        break;
                }
            } else if (event.isNormal == 0) {
                //阴历
                switch (event.cycle) {
                    case 0:
                        // The event is tested against both lunar months the list touches. A
                        // start-month day maps to index sdate - sLunarDay; e.g. if solar day 1 is
                        // lunar day 20, lunar day 25 lands at index 5, which is solar day 6.
                        if (event.syear == sLunarYear
                                && event.smonth == sLunarMonth) {
                            if (event.sdate > sLunarMaxDays)
                                event.sdate = sLunarMaxDays;
                            i = event.sdate - sLunarDay;
                            if (i >= 0 && i < dayCount) {
                                if (event.lineType == 2)
                                    days.get(i).addEventInfo(event.title, event.subCatId, event.id);
                                days.get(i).eventCount++;
                                days.get(i).addEvent(event);
                            }
                        }

                        // End-month days are offset by the rest of the start month: index sdate +
                        // sLunarMaxDays - sLunarDay. E.g. with a 30-day start month entered at
                        // lunar day 20, lunar day 3 of the next month lands at 3 + 30 - 20 = 13,
                        // solar day 14. Indexes outside the list are dropped.
                        if (event.syear == eLunarYear
                                && event.smonth == eLunarMonth) {
                            if (event.sdate > eLunarMaxDays)
                                event.sdate = eLunarMaxDays;
                            i = event.sdate + sLunarMaxDays - sLunarDay;
                            if (i >= 0 && i < dayCount) {
                                if (event.lineType == 2)
                                    days.get(i).addEventInfo(event.title, event.subCatId, event.id);
                                days.get(i).eventCount++;
                                days.get(i).addEvent(event);
                            }
                        }
                        break;
                    case 1:
                        // Matches the lunar month in any lunar year from syear on.
                        if (event.smonth == sLunarMonth
                                && sLunarYear >= event.syear) {
                            if (event.sdate > sLunarMaxDays)
                                event.sdate = sLunarMaxDays;
                            i = event.sdate - sLunarDay;
                            if (i >= 0 && i < dayCount) {
                                if (event.lineType == 2) {
                                    try {
                                        // This break leaves the whole switch, so on a leap ninth
                                        // month the event is neither counted nor added, and the
                                        // end-month block is not tried either.
                                        if (days.get(i).isLeapMonth
                                                && days.get(i).lunarMonth == 9)
                                            break;
                                        days.get(i).addEventInfo(event.title, event.subCatId, event.id);
                                        // 1003 and 1004 decoration uses the lunar year offset
                                        // sLunarYear - syear, e.g. syear 1990 in lunar year 2024
                                        // passes 34. Errors while decorating are ignored, and the
                                        // event is still counted and added.
                                        if (event.subCatId == 1003) {
                                            if (event.syear > 0)
                                                event.title += " " + CommonUtils.getOffsetText(sLunarYear - event.syear, 1003)
                                                        + "(" + CommonUtils.getDateDescription(event.syear, event.smonth, event.sdate, event.isNormal)
                                                        + ")" + CommonUtils.getAstroDescription(astroNames, event.syear, event.smonth, event.sdate, event.isNormal, event.data);
                                        } else if (event.subCatId == 1004) {
                                            event.title += event.syear > 0 ? CommonUtils.getOffsetText(sLunarYear - event.syear, 1004) : "";
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                days.get(i).eventCount++;
                                days.get(i).addEvent(event);
                            }
                        }
                        // Mirrors the start-month block using eLunarYear and eLunarMaxDays and the
                        // end-month index formula, without the leap ninth month check.
                        if (event.smonth == eLunarMonth
                                && eLunarYear >= event.syear) {
                            if (event.sdate > eLunarMaxDays)
                                event.sdate = eLunarMaxDays;
                            i = event.sdate + sLunarMaxDays - sLunarDay;
                            if (i >= 0 && i < dayCount) {
                                if (event.lineType == 2) {
                                    try {
                                        days.get(i).addEventInfo(event.title, event.subCatId, event.id);
                                        if (event.subCatId == 1003) {
                                            if (event.syear > 0)
                                                event.title += " " + CommonUtils.getOffsetText(eLunarYear - event.syear, 1003)
                                                        + "(" + CommonUtils.getDateDescription(event.syear, event.smonth, event.sdate, event.isNormal)
                                                        + ")" + CommonUtils.getAstroDescription(astroNames, event.syear, event.smonth, event.sdate, event.isNormal, event.data);
                                        } else if (event.subCatId == 1004) {
                                            event.title += event.syear > 0 ? CommonUtils.getOffsetText(eLunarYear - event.syear, 1004) : "";
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                days.get(i).eventCount++;
                                days.get(i).addEvent(event);
                            }
                        }

                        break;
                    case 2:

                        // Places on the same lunar day of every lunar month from the start month
                        // on, checked separately for the start and end months the list touches.
                        if (sLunarYear > event.syear
                                || (sLunarYear == event.syear && sLunarMonth >= event.smonth)) {
                            if (event.sdate > sLunarMaxDays)
                                event.sdate = sLunarMaxDays;
                            i = event.sdate - sLunarDay;
                            if (i >= 0 && i < dayCount) {
                                if (event.lineType == 2) {
                                    days.get(i).addEventInfo(event.title, event.subCatId, event.id);
                                }
                                days.get(i).eventCount++;
                                days.get(i).addEvent(event);
                            }
                        }
                        if (eLunarYear > event.syear
                                || (eLunarYear == event.syear && eLunarMonth >= event.smonth)) {
                            if (event.sdate > eLunarMaxDays)
                                event.sdate = eLunarMaxDays;
                            i = event.sdate + sLunarMaxDays - sLunarDay;
                            if (i >= 0 && i < dayCount) {
                                if (event.lineType == 2) {
                                    days.get(i).addEventInfo(event.title, event.subCatId, event.id);
                                }
                                days.get(i).eventCount++;
                                days.get(i).addEvent(event);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 获取某天事件
     * @param context 上下文
     * @param sYear 阳历年
     * @param sMonth 阳历月
     * @param sDay 阳历日
     * @return 当前日的事件
     */
    public ArrayList<CalendarEvent> getDayEvents(Context context, int sYear, int sMonth, int sDay) {
        // Collects the events of one solar date. It converts the date to a lunar date, queries
        // candidate rows and tests each row's recurrence against that date. It then appends
        // holidays and keeps untimed events plus timed events not yet past, sorted by
        // EventComparator.
        ArrayList<CalendarEvent> events = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        calendar.set(sYear, sMonth - 1, sDay);

        // weekIndex is 0 for Sunday to 6 for Saturday, matching CalendarDay.weekIndex; maxSDays is
        // the solar month length used to clamp stored days.
        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int maxSDays = CommonUtils.getMaxDayOfMonth(true, sYear, sMonth, 0);

        CnNongLiManager cnNongLiManager = new CnNongLiManager();
        // Same array layout as calNongliByMonth: lunar year, month and day at 0 to 2 and the leap
        // flag at 6.
        long[] cnData = cnNongLiManager.calGongliToNongli(sYear, sMonth, sDay);

        int lunarYear = (int) cnData[0];
        int lunarMonth = (int) cnData[1];
        int lunarDay = (int) cnData[2];
        int maxLDays = CommonUtils.getMaxDayOfMonth(false, lunarYear, lunarMonth, (int) cnData[6]);

        //获取当前日期零点
        Calendar rs = Calendar.getInstance();
        // Seconds are set to 59 and milliseconds keep the current value, so todayZeroTime falls
        // just under a minute after midnight; a positive stop_date earlier than it hides the row.
        rs.set(sYear, sMonth - 1, sDay, 0, 0, 59);
        long todayZeroTime = rs.getTimeInMillis();
        Cursor cursor = null;
        try {
            //加载数据库中的事件
            cursor = DBManager.getInstance(context).queryRemindersByDate(sYear, sMonth, sDay, lunarYear, lunarMonth, lunarDay);

            // Besides the columns read in loadDayEvents, this reads tx at 4, ring at 10 and the
            // n-prefixed fields at 17 to 21.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    CalendarEvent event = CalendarBeanFactory.createEvent(cursor.getInt(5), cursor.getInt(28));
                    event.id = cursor.getInt(0);
                    event.sid = cursor.getString(1);
                    event.flag = cursor.getInt(2);
                    event.isSyn = cursor.getInt(3);
                    event.tx = cursor.getLong(4);
                    event.lineType = cursor.getInt(5);
                    event.title = cursor.getString(6);
                    event.catId = cursor.getInt(8);
                    event.subCatId = cursor.getInt(28);
                    // This tests length rather than trimming, so a title made of spaces is kept as
                    // it is.
                    if (event.title.length() < 1) {
                        event.title = CommonUtils.getCategoryName(context, event.subCatId);
                    }
                    event.note = cursor.getString(7);

                    event.isRing = cursor.getInt(9);
                    event.ring = cursor.getString(10);
                    event.isNormal = cursor.getInt(11);
                    event.syear = cursor.getInt(12);
                    event.smonth = cursor.getInt(13);
                    event.sdate = cursor.getInt(14);
                    event.shour = cursor.getInt(15);
                    event.sminute = cursor.getInt(16);

                    event.nyear = cursor.getInt(17);
                    event.nmonth = cursor.getInt(18);
                    event.ndate = cursor.getInt(19);
                    event.nhour = cursor.getInt(20);
                    event.nminute = cursor.getInt(21);

                    event.advance = cursor.getLong(22);
                    event.cycle = cursor.getInt(23);
                    event.cycleWeek = cursor.getInt(24);
                    event.data = cursor.getString(25);
                    event.otherData = cursor.getString(26);
                    event.updateTime = cursor.getLong(27);

                    // A continue inside the do-while still reaches moveToNext, so an expired row
                    // is skipped and the loop goes on.
                    if (!TextUtils.isEmpty(event.data)) {
                        try {
                            JSONObject json = new JSONObject(event.data);
                            long stopTime = 0;
                            if (json.has("stop_date")) {
                                stopTime = json.getLong("stop_date");
                            }
                            //已过期则不显示事件
                            if (stopTime > 0 && stopTime < todayZeroTime) {
                                continue;
                            }
                            event.allDay = json.optBoolean("isAllDayTask", false);
                            if (!event.allDay) {
                                event.allDay = json.optInt("is_allday", 0) == 1;
                            }
                        } catch (Exception e) {
                        }

                    }

                    if (event.isNormal == 1) {

                        switch (event.cycle) {
                            case 0:
                                // One-time solar events must match day, month and year exactly.
                                if (event.sdate == sDay && event.smonth == sMonth && event.syear == sYear) {
                                    events.add(event);
                                }
                                break;
                            case 1:
                                // Clamping happens before the comparison, so a stored 31st counts
                                // as the 30th in a 30-day month and shows on the 30th.
                                if (event.sdate > maxSDays)
                                    event.sdate = maxSDays;

                                // Any year from syear on counts, provided the month and day match.
                                if (event.syear <= sYear) {
                                    if (event.smonth == sMonth
                                            && event.sdate == sDay) {
                                        events.add(event);
                                    }
                                }
                                break;
                            case 2:
                                if (event.sdate > maxSDays)
                                    event.sdate = maxSDays;
                                // Repeats on the same day of every month from the start month on;
                                // smonth is rewritten to the queried month, but syear is not.
                                if (event.syear < sYear || (event.syear == sYear && event.smonth <= sMonth)) {
                                    if (event.sdate == sDay) {
                                        event.smonth = sMonth;
                                        events.add(event);
                                    }
                                }
                                break;

                            case 3:
                                // Weekday repeat: the weekday must be accepted by matchesWeekday
                                // for cycleWeek, and the start date must be on or before the
                                // queried date.
                                if (CalendarBeanFactory.matchesWeekday(weekIndex, event.cycleWeek)) {
                                    if (event.syear < sYear || event.syear == sYear && event.smonth < sMonth
                                            || event.syear == sYear && event.smonth == sMonth && event.sdate <= sDay) {
                                        event.smonth = sMonth;
                                        event.sdate = sDay;
                                        events.add(event);
                                    }
                                }

                                break;

                            case 4:
                                if (event.sdate > maxSDays)
                                    event.sdate = maxSDays;
                                if (event.syear < sYear || (event.syear == sYear && event.smonth <= sMonth)) {
                                    // Same month-interval rule as placeEventOnDays case 4, and the
                                    // day must also equal sDay.
                                    int months = (sYear - event.syear) * 12 + sMonth - event.smonth;
                                    if (event.cycleWeek == 0) {
                                        event.cycleWeek = 1;
                                    }
                                    if ((months % event.cycleWeek) == 0 && event.sdate == sDay) {//n个月
                                        event.syear = sYear;
                                        event.smonth = sMonth;
                                        events.add(event);
                                    }
                                }


                                break;

                            case 5:

                                if (event.syear < sYear || (event.syear == sYear && event.smonth < sMonth)
                                        || (event.syear == sYear && event.smonth == sMonth && event.sdate <= sDay)) {

                                    // Day distance from the stored start to the queried date; the
                                    // event shows when it is a multiple of cycleWeek, with 0
                                    // treated as 1.
                                    int[] result = CalendarBeanFactory.calcDayDiffs(true, event.syear, event.smonth, event.sdate, false, sYear, sMonth, sDay, 0, 0);
                                    int distance = result[0];
                                    if (event.cycleWeek == 0) {
                                        event.cycleWeek = 1;
                                    }
                                    if ((distance % event.cycleWeek) == 0) {
                                        event.syear = sYear;
                                        event.smonth = sMonth;
                                        event.sdate = sDay;
                                        events.add(event);
                                    }
                                }
                                break;
                            case 6:

                                // Case 6 here has no interval test, so every date from the start
                                // on qualifies.
                                if (event.syear < sYear || (event.syear == sYear && event.smonth < sMonth)
                                        || (event.syear == sYear && event.smonth == sMonth && event.sdate <= sDay)) {
                                    event.syear = sYear;
                                    event.smonth = sMonth;
                                    event.sdate = sDay;
                                    events.add(event);
                                }

                                break;
                            case 7:

                                if (event.syear < sYear || (event.syear == sYear && event.smonth < sMonth)
                                        || (event.syear == sYear && event.smonth == sMonth && event.sdate <= sDay)) {
                                    int[] result = CalendarBeanFactory.calcDayDiffs(true, event.syear, event.smonth, event.sdate, false, sYear, sMonth, sDay, 0, 0);
                                    int distance = result[0];
                                    if (event.cycleWeek == 0) {
                                        event.cycleWeek = 1;
                                    }
                                    // Week interval: cycleWeek 2 requires the distance to be a
                                    // multiple of 14.
                                    if ((distance % (event.cycleWeek * 7)) == 0) {
                                        event.syear = sYear;
                                        event.smonth = sMonth;
                                        event.sdate = sDay;
                                        events.add(event);
                                    }
                                }

                                break;
                            default:
                                break;
                        }

                    } else if (event.isNormal == 0) {
                        switch (event.cycle) {
                            case 0:
                                // Lunar one-time events must match the lunar day, month and year.
                                if (event.sdate == lunarDay && event.smonth == lunarMonth && event.syear == lunarYear) {
                                    events.add(event);
                                }

                                break;
                            case 1:

                                // Lunar repeats match the lunar month and day from syear on; the
                                // clamp turns a stored 30th into the 29th in a 29-day lunar month.
                                if (event.sdate > maxLDays)
                                    event.sdate = maxLDays;

                                if (event.syear <= lunarYear) {
                                    if (event.smonth == lunarMonth
                                            && event.sdate == lunarDay) {
                                        //闰九月初九不添加
                                        if (!(cnData[6] == 1 && lunarMonth == 9
                                                && lunarDay == 9)) {
                                            events.add(event);
                                        }
                                    }
                                }
                                break;
                            case 2:

                                if (event.sdate > maxLDays)
                                    event.sdate = maxLDays;
                                // Repeats on the same lunar day of every lunar month from the
                                // start month on.
                                if (event.syear < lunarYear || (event.syear == lunarYear && event.smonth <= lunarMonth)) {
                                    if (event.sdate == lunarDay) {
                                        event.smonth = lunarMonth;
                                        events.add(event);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }

            // Holidays for this date are appended after the database rows. An exception in the
            // loop skips this step, but the events gathered so far still go through the filter
            // below.
            appendExtraEvents(context, sYear, sMonth, sDay, events);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Second pass over the candidates: a recurrence match alone does not keep a timed event
        // that is already over today.
        ArrayList<CalendarEvent> dayEvents = new ArrayList<>();
        //隐藏过期事件
        int[] curtimes = CommonUtils.getCurrentDateTime();
        // curtimes holds year, month, day, hour and minute at 0 to 4. Hour and minute are packed
        // as HHMM, e.g. 14:05 gives 1405, to compare with shour * 100 + sminute; at that time an
        // event at 14:30 (1430) stays and one at 9:00 (900) is dropped.
        int curTimes = curtimes[3] * 100 + curtimes[4];

        for (CalendarEvent event : events) {
            boolean isIn = false;
            //全天等事件直接加入
            if (event.subCatId == 998 || event.subCatId == 999 || event.allDay || event.lineType == 4) {
                dayEvents.add(event);
                continue;
            }

            // A timed event is kept only when its stored day equals the queried solar day, or the
            // lunar day for lunar events; the cases above that rewrite sdate make this true.
            if (event.isNormal == 1) {
                if (event.sdate == sDay) {
                    isIn = true;
                }
            } else {
                if (event.sdate == lunarDay) {
                    isIn = true;
                }
            }

            //当日且未过时的事件加入结果
            if (isIn && (curtimes[0] != sYear || curtimes[1] != sMonth || curtimes[2] != sDay || curTimes < event.shour * 100 + event.sminute)) {
                // The time test applies only on the current date; on any other date a matching
                // timed event is kept.
                dayEvents.add(event);
            }
        }
        events.clear();
        // EventComparator places timed events before type 4, all-day and 998 or 999 events, with
        // later start times first.
        Collections.sort(dayEvents, new EventComparator());
        return dayEvents;
    }

    /**
     * Forwards to getDayEventsWithFlags.
     */
    public ArrayList<CalendarEvent> getDayEvents(Context context, int sYear, int sMonth, int sDay, boolean queryFlag, boolean includeSpecial) { return getDayEventsWithFlags(context, sYear, sMonth, sDay, queryFlag, includeSpecial); }

    /**
     * 获取某天事件
     * @param context 上下文
     * @param sYear 阳历年
     * @param sMonth 阳历月
     * @param sDay 阳历日
     * @param queryFlag 传给数据库查询的条件
     * @param includeSpecial 是否展开事件
     * @return 事件信息
     */
    public ArrayList<CalendarEvent> getDayEventsWithFlags(Context context, int sYear, int sMonth,
                                                          int sDay, boolean queryFlag, boolean includeSpecial) {
        // Uses the notes query, appends holidays and keeps type 4 rows.
        return getDayEventsFiltered(context, sYear, sMonth, sDay, queryFlag, includeSpecial, false, false);
    }

    /**
     * 获取过滤后的事件信息
     * @param context 上下文
     * @param sYear 阳历年
     * @param sMonth 阳历月
     * @param sDay 阳历日
     * @param queryFlag 传给数据库查询的条件
     * @param includeSpecial 是否展开事件
     * @param cycleOnly 是否使用周期查询，为true时不追加附加事件
     * @param excludeType4 是否排除类型为4的事件
     * @return 事件信息
     */
    public ArrayList<CalendarEvent> getDayEventsFiltered(Context context, int sYear, int sMonth,
                                                         int sDay, boolean queryFlag, boolean includeSpecial,
                                                         boolean cycleOnly, boolean excludeType4) {
        // Same pipeline as the four-argument getDayEvents, with options. cycleOnly picks the
        // cycle-schedule query and skips holidays. excludeType4 drops type 4 rows before building
        // events. includeSpecial replaces the per-cycle tests with
        // CalendarBeanFactory.expandEvent.
        ArrayList<CalendarEvent> events = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        calendar.set(sYear, sMonth - 1, sDay);

        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        int maxSolarDay = CommonUtils.getMaxDayOfMonth(true, sYear, sMonth, 0);

        CnNongLiManager cnNongLiManager = new CnNongLiManager();
        long[] lunarInfo = cnNongLiManager.calGongliToNongli(sYear, sMonth, sDay);

        int lunarYear = (int) lunarInfo[0];
        int lunarMonth = (int) lunarInfo[1];
        int lunarDay = (int) lunarInfo[2];
        int maxLunarDay = CommonUtils.getMaxDayOfMonth(false, lunarYear, lunarMonth, (int) lunarInfo[6]);

        Cursor cursor = null;
        try {
            // 从数据库查询符合条件的事件
            DBManager dbManager = DBManager.getInstance(context);
            // queryFlag is passed unchanged to whichever query is chosen.
            if (cycleOnly) {
                cursor = dbManager.queryCycleSchedulesByDate(sYear, sMonth, sDay, lunarYear,
                        lunarMonth, lunarDay, queryFlag);
            } else {
                cursor = dbManager.queryNotesByDate(sYear, sMonth, sDay, lunarYear,
                        lunarMonth, lunarDay, queryFlag);
            }

            // 获取当前日期时间戳，用于过滤已过期事件
            Calendar rs = Calendar.getInstance();
            // Same near-midnight cut-off as getDayEvents; a positive stop_date before it hides the
            // row.
            rs.set(sYear, sMonth - 1, sDay, 0, 0, 59);
            long todayZeroTime = rs.getTimeInMillis();

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int eventType = cursor.getInt(5);
                    int subCategoryId = cursor.getInt(28);

                    // Checked before createEvent, so excluded rows never become objects.
                    if (excludeType4 && eventType == 4) {
                        continue;
                    }

                    CalendarEvent event = CalendarBeanFactory.createEvent(eventType, subCategoryId);
                    event.id = cursor.getInt(0);
                    event.sid = cursor.getString(1);
                    event.flag = cursor.getInt(2);
                    event.isSyn = cursor.getInt(3);
                    event.tx = cursor.getLong(4);
                    event.lineType = eventType;
                    event.title = cursor.getString(6);
                    event.note = cursor.getString(7);
                    event.catId = cursor.getInt(8);
                    event.isRing = cursor.getInt(9);
                    event.ring = cursor.getString(10);
                    event.isNormal = cursor.getInt(11);
                    event.syear = cursor.getInt(12);
                    event.smonth = cursor.getInt(13);
                    event.sdate = cursor.getInt(14);
                    event.shour = cursor.getInt(15);
                    event.sminute = cursor.getInt(16);
                    event.nyear = cursor.getInt(17);
                    event.nmonth = cursor.getInt(18);
                    event.ndate = cursor.getInt(19);
                    event.nhour = cursor.getInt(20);
                    event.nminute = cursor.getInt(21);
                    event.advance = cursor.getLong(22);
                    event.cycle = cursor.getInt(23);
                    event.cycleWeek = cursor.getInt(24);
                    event.data = cursor.getString(25);
                    event.otherData = cursor.getString(26);
                    event.updateTime = cursor.getLong(27);
                    event.subCatId = cursor.getInt(28);
                    event.title = TextUtils.isEmpty(event.title.trim()) ? CommonUtils.getCategoryName(context, event.subCatId) : event.title;
                    
                    // parseJson runs on the raw data before the stop_date check, so expired rows
                    // are still parsed.
                    event.parseJson(event.data);

                    // Types 8 and 1 are cast to CalendarEventBean, so createEvent must return that
                    // class for them; a ClassCastException would be caught by the outer handler
                    // and end the row loop.
                    if (event.lineType == 8 || event.lineType == 1) {
                        ((CalendarEventBean) event).prepareTitle();
                    }

                    if (!TextUtils.isEmpty(event.data)) {
                        try {
                            JSONObject json = new JSONObject(event.data);
                            
                            long stopTime = 0;
                            if (json.has("stop_date")) {
                                stopTime = json.getLong("stop_date");
                            }
                            // 事件结束时间在今天之前则跳过
                            if (stopTime > 0 && stopTime < todayZeroTime) {
                                continue;
                            }
                            event.allDay = json.optBoolean("isAllDayTask", false);
                            if (!event.allDay) {
                                event.allDay = json.optInt("is_allday", 0) == 1;
                            }
                        } catch (Exception e) {
                            // Parse errors are logged, and the row is kept with allDay unchanged.
                            CommonUtils.logError("e异常：" + e.getMessage());
                        }
                    }
                    
                    if (includeSpecial) {
                        // expandEvent receives the solar date, the lunar date and the leap flag
                        // and returns the occurrences to show. They bypass the cycle tests and,
                        // through includeSpecial, the day match below.
                        events.addAll(CalendarBeanFactory.expandEvent(event, sYear, sMonth, sDay, lunarYear, lunarMonth, lunarDay, lunarInfo[6] == 1));
                    } else {
                        // 根据历法类型和重复方式判断
                        if (event.isNormal == 1) {
                            switch (event.cycle) {
                                case 0:
                                    if (event.sdate == sDay && event.smonth == sMonth && event.syear == sYear) {
                                        events.add(event);
                                    }
                                    break;
                                case 1:
                                    if (event.sdate > maxSolarDay)
                                        event.sdate = maxSolarDay;

                                    if (event.syear <= sYear) {
                                        if (event.smonth == sMonth && event.sdate == sDay) {
                                            events.add(event);
                                        }
                                    }
                                    break;
                                case 2:
                                    if (event.sdate > maxSolarDay)
                                        event.sdate = maxSolarDay;
                                    if (event.syear < sYear || (event.syear == sYear && event.smonth <= sMonth)) {
                                        if (event.sdate == sDay) {
                                            // Unlike the four-argument getDayEvents, this case
                                            // also moves syear to the queried year.
                                            event.syear = sYear;
                                            event.smonth = sMonth;
                                            events.add(event);
                                        }
                                    }
                                    break;
                                case 3:
                                    if (CalendarBeanFactory.matchesWeekday(weekIndex, event.cycleWeek)) {
                                        if (event.syear < sYear || event.syear == sYear && event.smonth < sMonth
                                                || event.syear == sYear && event.smonth == sMonth && event.sdate <= sDay) {
                                            event.syear = sYear;
                                            event.smonth = sMonth;
                                            event.sdate = sDay;
                                            events.add(event);
                                        }
                                    }
                                    break;
                                case 4:
                                    if (event.sdate > maxSolarDay)
                                        event.sdate = maxSolarDay;
                                    if (event.syear < sYear || (event.syear == sYear && event.smonth <= sMonth)) {
                                        int months = (sYear - event.syear) * 12 + sMonth - event.smonth;
                                        if (event.cycleWeek == 0) {
                                            event.cycleWeek = 1;
                                        }
                                        if ((months % event.cycleWeek) == 0 && event.sdate == sDay) {
                                            event.syear = sYear;
                                            event.smonth = sMonth;
                                            events.add(event);
                                        }
                                    }
                                    break;
                                case 5:
                                    if (event.syear < sYear || (event.syear == sYear && event.smonth < sMonth)
                                            || (event.syear == sYear && event.smonth == sMonth && event.sdate <= sDay)) {
                                        int[] result = CalendarBeanFactory.calcDayDiffs(true, event.syear, event.smonth,
                                                event.sdate, false, sYear, sMonth, sDay, 0, 0);
                                        int distance = result[0];
                                        if (event.cycleWeek == 0) {
                                            event.cycleWeek = 1;
                                        }
                                        if ((distance % event.cycleWeek) == 0) {
                                            event.syear = sYear;
                                            event.smonth = sMonth;
                                            event.sdate = sDay;
                                            events.add(event);
                                        }
                                    }
                                    break;
                                case 6:
                                    if (event.syear < sYear || (event.syear == sYear && event.smonth < sMonth)
                                            || (event.syear == sYear && event.smonth == sMonth && event.sdate <= sDay)) {
                                        event.syear = sYear;
                                        event.smonth = sMonth;
                                        event.sdate = sDay;
                                        events.add(event);
                                    }
                                    break;
                                case 7:
                                    if (event.syear < sYear || (event.syear == sYear && event.smonth < sMonth)
                                            || (event.syear == sYear && event.smonth == sMonth && event.sdate <= sDay)) {
                                        int[] result = CalendarBeanFactory.calcDayDiffs(true, event.syear, event.smonth,
                                                event.sdate, false, sYear, sMonth, sDay, 0, 0);
                                        int distance = result[0];
                                        if (event.cycleWeek == 0) {
                                            event.cycleWeek = 1;
                                        }
                                        if ((distance % (event.cycleWeek * 7)) == 0) {
                                            event.syear = sYear;
                                            event.smonth = sMonth;
                                            event.sdate = sDay;
                                            events.add(event);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (event.isNormal == 0) {
                            // 阴历事件处理
                            switch (event.cycle) {
                                case 0:
                                    if (event.sdate == lunarDay && event.smonth == lunarMonth && event.syear == lunarYear) {
                                        events.add(event);
                                    }
                                    break;
                                case 1:
                                    // Clamps to the lunar month length before the day match.
                                    if (event.sdate > maxLunarDay)
                                        event.sdate = maxLunarDay;

                                    if (event.syear <= lunarYear) {
                                        if (event.smonth == lunarMonth && event.sdate == lunarDay) {
                                            // 闰九月初九不添加
                                            if (!(lunarInfo[6] == 1 && lunarMonth == 9 && lunarDay == 9)) {
                                                events.add(event);
                                            }
                                        }
                                    }
                                    break;
                                case 2:
                                    if (event.sdate > maxLunarDay)
                                        event.sdate = maxLunarDay;
                                    if (event.syear < lunarYear || (event.syear == lunarYear && event.smonth <= lunarMonth)) {
                                        if (event.sdate == lunarDay) {
                                            // A lunar monthly match moves the stored year and
                                            // month to the queried lunar ones.
                                            event.syear = lunarYear;
                                            event.smonth = lunarMonth;
                                            events.add(event);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }

            // Holiday events are appended only with the notes query.
            if (!cycleOnly) {
                appendExtraEvents(context, sYear, sMonth, sDay, events);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ArrayList<CalendarEvent> dayEvents = new ArrayList<>();

        //获取当前时间
        int[] curtimes = CommonUtils.getCurrentDateTime();
        int curTimes = curtimes[3] * 100 + curtimes[4];

        for (CalendarEvent event : events) {
            boolean isIn = false;
            if (event.subCatId == 998 || event.subCatId == 999 || event.allDay || event.lineType == 4) {
                dayEvents.add(event);
                continue;
            }

            if (event.isNormal == 1) {
                // A timed event also counts when its ndate equals the queried day.
                if (event.sdate == sDay || event.ndate == sDay) {
                    isIn = true;
                }
            } else {
                if (event.sdate == lunarDay || event.ndate == lunarDay) {
                    isIn = true;
                }
            }

            // With includeSpecial every expanded event passes the day test. On the current date a
            // timed event still needs a start later than now, e.g. at 14:05 an event at 14:30
            // stays and one at 9:00 is dropped.
            if ((isIn || includeSpecial)
                    && (curtimes[0] != sYear || curtimes[1] != sMonth || curtimes[2] != sDay
                    || curTimes < event.shour * 100 + event.sminute)) {
                dayEvents.add(event);
            }
        }

        events.clear();
        Collections.sort(dayEvents, new EventComparator());
        return dayEvents;
    }

    /**
     * 追加附加事件信息
     *
     * @param context 上下文
     * @param sYear 阳历 年
     * @param sMonth 阳历 月
     * @param sDay 阳历 日
     * @param events 事件
     */
    private void appendExtraEvents(Context context, int sYear, int sMonth, int sDay, ArrayList<CalendarEvent> events) {
        settingManager = AppPreferences2.getInstance(context);
        preferences = AppSettings.getInstance(context);

        // Fetches the whole month's holidays and keeps those whose sdate equals the queried day; a
        // null list adds nothing.
        ArrayList<ExtraEvent> eventList = HolidayManager.getHolidayEvents(context, sYear, sMonth);
        if (eventList != null) {
            for (ExtraEvent extra : eventList) {
                if (extra.sdate == sDay) {
                    events.add(extra);
                }
            }
        }
    }

    /**
     * Raw Comparator that casts both arguments, so any list sorted with it must hold only
     * CalendarEvent objects.
     */
    private class EventComparator implements Comparator {
        @Override
        public int compare(Object obj1, Object obj2) {
            return compareEvents((CalendarEvent) obj1, (CalendarEvent) obj2);
        }

        /**
         * Keys in order: sub-category 998 or 999 sorts after all others, then all-day after timed,
         * then type 4 after other types, then later start hour and minute first. E.g. timed events
         * at 18:00 and 09:30 sort as 18:00 then 09:30. Ties return 0, and Collections.sort is
         * stable, so tied events keep their order.
         */
        public int compareEvents(CalendarEvent event1, CalendarEvent event2) {
            // 分类998、999排在其他事件之后
            if (event1.subCatId == 998 || event1.subCatId == 999) {
                if (event2.subCatId != 998 && event2.subCatId != 999) {
                    return 1;
                }
            } else {
                if (event2.subCatId == 998 || event2.subCatId == 999) {
                    return -1;
                }
            }

            if (event1.allDay) {
                if (!event2.allDay)
                    return 1;
            } else {
                if (event2.allDay)
                    return -1;
            }

            if (event1.lineType == 4) {
                if (event2.lineType != 4)
                    return 1;
            } else {
                if (event2.lineType == 4)
                    return -1;
            }

            // Hours are compared in descending order: a larger shour returns -1 and so comes
            // first.
            if (event1.shour > event2.shour)
                return -1;
            else if (event1.shour < event2.shour)
                return 1;

            if (event1.sminute > event2.sminute)
                return -1;
            else if (event1.sminute < event2.sminute)
                return 1;

            return 0;
        }

    }
}
