/*
 * Builds a day-ordered list of calendar records, starting in one month and walking forward or
 * backward through further months until enough records are collected. loadMonth asks
 * CalendarDataManager for the month's days and fills them with database reminders and, in two
 * query modes, with system calendar events. buildMonthList then collects the records on or after
 * today (or on or before it), sorts them, optionally inserts month headers and recurses into the
 * next or previous month. resultList, recordCount, monthCount, addedKeys and the last-header
 * fields are shared across that chain. A public load method must run first, because it sets today,
 * sortOrder and queryMode, which every later step reads.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.CalendarBeanFactory;
import cn.ralvitor.ecalendar.common.MonthDataLoader;
import cn.ralvitor.ecalendar.common.CalendarDataManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.refactoring.bean.TodoItemBean;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

import org.json.JSONObject;

public class RecordLoader2 {
    /**
     * Ids of records already emitted, as strings. The list is shared across every month of a
     * chain, so a repeating record is listed once, and it is emptied only by reset or
     * releaseCache.
     */
    private ArrayList<String> addedKeys = new ArrayList<>();
    private ArrayList<String> extraKeys = new ArrayList<>();
    /**
     * maxRecords, maxMonthSpan and maxEmptyMonths bound the month chain in buildMonthList; see the
     * worked example there.
     */
    private int maxRecords = 10;
    private int maxMonthSpan = 12;
    private int maxEmptyMonths = 18;
    private Context context;
    private CalendarDataManager dayBuilder = new CalendarDataManager();
    private ArrayList<CalendarEvent> resultList = new ArrayList<>();
    private ArrayList<CalendarEvent> reverseBuffer = new ArrayList<>();
    private int currentMonth = 0;
    private int currentYear = 0;
    /**
     * Filled by the public load methods and read as year, month, day, hour and minute at indexes 0
     * to 4.
     */
    private int[] today;
    private int queryMode = -2;
    private boolean continuing = false;
    /**
     * 1 walks forward from today and 0 walks backward; the value also picks the database query and
     * reverses the in-day order in the comparator.
     */
    private int sortOrder = 1;
    private int excludedId = -1;
    /**
     * recordCount and monthCount count accepted records and visited months in the current chain,
     * and are reset only when loadMonth starts a new chain.
     */
    private int recordCount = 0;
    private int monthCount = 1;
    /**
     * Year and month of the last header built. They survive across chains until reset, so a second
     * load in the same month adds no header.
     */
    private int lastHeaderYear = 0;
    private int lastHeaderMonth = 0;
    private MonthDataLoader dataCache;
    private OnLoadListener listener;

    public interface OnLoadListener {
        void onLoaded();
    }

    private class RecordComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareRecords((CalendarEvent) o1, (CalendarEvent) o2);
        }

        public RecordComparator() {
        }

        public int compareRecords(CalendarEvent event1, CalendarEvent event2) {
            if (event1.syear > event2.syear) {
                return 1;
            }
            if (event1.syear < event2.syear) {
                return -1;
            }
            if (event1.smonth > event2.smonth) {
                return 1;
            }
            if (event1.smonth < event2.smonth) {
                return -1;
            }
            // compare row kind: header rows vs event rows
            if ((event1.itemType == 3) && (event2.itemType != 3)) {
                return -1;
            }
            if ((event2.itemType == 3) && (event1.itemType != 3)) {
                return 1;
            }
            // With sortOrder 0, day, hour and minute order is reversed, so day 12 comes before day
            // 5 in the same month.
            if (event1.sdate > event2.sdate) {
                return (sortOrder == 0) ? -1 : 1;
            }
            if (event1.sdate < event2.sdate) {
                return (sortOrder == 0) ? 1 : -1;
            }
            // same day, type 4 (todo) entries first
            if ((event1.lineType == 4) && (event2.lineType != 4)) {
                return -1;
            }
            if ((event2.lineType == 4) && (event1.lineType != 4)) {
                return 1;
            }
            if (event1.shour > event2.shour) {
                return (sortOrder == 0) ? -1 : 1;
            }
            if (event1.shour < event2.shour) {
                return (sortOrder == 0) ? 1 : -1;
            }
            if (event1.sminute > event2.sminute) {
                return (sortOrder == 0) ? -1 : 1;
            }
            if (event1.sminute < event2.sminute) {
                return (sortOrder == 0) ? 1 : -1;
            }
            return 0;
        }
    }

    public RecordLoader2(Context context) {
        this.context = context;
    }

    public void setLimits(int maxMonthSpan, int maxEmptyMonths) {
        this.maxMonthSpan = maxMonthSpan;
        this.maxEmptyMonths = maxEmptyMonths;
    }

    public void setMaxRecords(int max) {
        maxRecords = max;
    }

    public int getYear() {
        return currentYear;
    }

    public int getMonth() {
        return currentMonth;
    }

    public boolean isLoading() { return isContinuing(); }

    public void setLoading(boolean loading) { setContinuing(loading); }

    public void cancel() { setContinuing(false); }

    public boolean isContinuing() {
        return continuing;
    }

    public void setContinuing(boolean continuing) {
        this.continuing = continuing;
    }

    public ArrayList<CalendarEvent> loadMonthRecords(int year, int month, int queryMode, int sortOrder, boolean isLunar, boolean includeMemorial, boolean includeTodo) {
        continuing = true;
        this.sortOrder = sortOrder;
        this.queryMode = queryMode;
        today = CommonUtils.getCurrentDateTime();
        return loadMonth(year, month, false, isLunar, includeMemorial, includeTodo);
    }

    public ArrayList<CalendarEvent> loadMonthRecordsQuick(int year, int month, int queryMode, int sortOrder, boolean isLunar, boolean includeMemorial) {
        continuing = true;
        this.sortOrder = sortOrder;
        this.queryMode = queryMode;
        today = CommonUtils.getCurrentDateTime();
        return loadMonth(year, month, false, isLunar, includeMemorial, true);
    }

    /**
     * isContinue false starts a new chain by clearing resultList and the counters; the recursive
     * calls from buildMonthList pass true so earlier months are kept.
     */
    private ArrayList<CalendarEvent> loadMonth(int year, int month, boolean isContinue, boolean isLunar, boolean includeMemorial, boolean includeTodo) {
        CommonUtils.logInfo("读取数据getOneMonthRecordDataMethod：" + year + "年" + month + "月---isContinueReadRecord:" + isContinue);
        if (!isContinue) {
            resultList.clear();
            recordCount = 0;
            monthCount = 1;
        }

        ArrayList<CalendarDay> days = dayBuilder.getMonthDays(context, year, month);
        addReminderRecords(context, days, queryMode, includeMemorial, includeTodo);

        // System calendar events are added only for query modes -2 and -32.
        if (queryMode == -2 || queryMode == -32) {
            loadSystemCalendarEvents(year, month, days);
        }

        // Set before building because buildMonthList may recurse into later months and overwrite
        // them, so after a chain they hold the last month visited.
        currentYear = year;
        currentMonth = month;
        return buildMonthList(days, isLunar, includeMemorial, includeTodo);
    }

    private void loadSystemCalendarEvents(int year, int month, ArrayList<CalendarDay> days) {
        if (dataCache == null) {
            if (context == null) {
                return;
            }
            dataCache = MonthDataLoader.getInstance(context);
        }
        // Even with a cache, nothing is attached unless the show-system-calendar preference is on.
        if (AppPreferences2.getInstance(ApplicationManager.sContext).isShowSystemCalendar()) {
            ArrayList<SystemCalendarEvent> sysEvents = dataCache.getMonthEvents(year, month);
            attachSystemEvents(sysEvents, days);
        }
    }

    /**
     * Reads the reminder rows covering the solar and lunar span of the given days and hands each
     * accepted row to dayBuilder together with the month bounds; buildMonthList later reads each
     * day's events list.
     */
    private void addReminderRecords(Context context, ArrayList<CalendarDay> days, int calType, boolean includeMemorial, boolean includeTodo) {
        if (days == null || days.size() <= 0) {
            return;
        }

        int year = days.get(0).year;
        int month = days.get(0).month;
        int startSolarDay = days.get(0).day;
        int startLunarDay = days.get(0).lunarDay;
        int startChineseZodiacIndex = days.get(0).chineseZodiacIndex;
        boolean startIsLeap = days.get(0).isLeapMonth;

        int endIndex = days.size() - 1;
        // The last day is dropped from the lunar range when its lunar day differs from the
        // second-last day and the start lunar day also differs from the second-last. This needs at
        // least two days in the list.
        if (days.get(days.size() - 1).lunarDay != days.get(days.size() - 2).lunarDay && startLunarDay != days.get(days.size() - 2).lunarDay) {
            endIndex = days.size() - 2;
        }
        int endSolarDay = days.get(endIndex).day;
        int endLunarDay = days.get(endIndex).lunarDay;
        boolean endIsLeap = days.get(endIndex).isLeapMonth;

        int totalDays = days.size();
        // Start and end keys combine the solar day, the lunar day and the leap flag through
        // buildDayKey, for the placement call below.
        int startDateKey = CommonUtils.buildDayKey(false, startSolarDay, startLunarDay, startIsLeap ? 1 : 0);
        int endDateKey = CommonUtils.buildDayKey(false, endSolarDay, endLunarDay, endIsLeap ? 1 : 0);

        DBManager dbManager = DBManager.getInstance(context);
        Cursor calendarCursor;
        if (sortOrder == 1) {
            calendarCursor = dbManager.queryScheduleByDateFlags(year, month, startSolarDay, startLunarDay, endSolarDay, endLunarDay, calType, includeMemorial, includeTodo);
        } else {
            calendarCursor = dbManager.queryLunarSchedulesByDate(year, month, startSolarDay, startLunarDay, endSolarDay, endLunarDay, calType);
        }

        String[] astroNames = context.getResources().getStringArray(R.array.astro_name);
        boolean isAlways = AppSettings.getInstance(context).isAlwaysEnabled();

        if (calendarCursor != null && calendarCursor.moveToFirst()) {
            CommonUtils.formatText(year + "-" + month + "月提醒数据行数=" + calendarCursor.getCount());
            do {
                int recordId = calendarCursor.getInt(0);
                // Inside this do-while, continue jumps to the moveToNext condition, so skipped
                // rows still advance the cursor.
                if (excludedId == -1 || recordId != excludedId) {
                    int eventType = calendarCursor.getInt(5);
                    int visibilityFlag = calendarCursor.getInt(8);
                    int subType = calendarCursor.getInt(28);

                    // Rows of event type 4, sub type 5001, or type 2 when memorials are excluded
                    // are skipped before any object is built.
                    if (eventType == 4 || subType == 5001 || (eventType == 2 && !includeMemorial)) {
                        continue;
                    }

                    CalendarEvent event = CalendarBeanFactory.createEvent(eventType, subType);
                    event.id = calendarCursor.getInt(0);
                    event.sid = calendarCursor.getString(1);
                    event.flag = calendarCursor.getInt(2);
                    event.isSyn = calendarCursor.getInt(3);
                    event.lineType = eventType;
                    event.title = calendarCursor.getString(6);
                    event.rawTitle = calendarCursor.getString(6);
                    event.note = calendarCursor.getString(7);
                    event.rawFlag = visibilityFlag;
                    event.subCatId = subType;
                    event.title = TextUtils.isEmpty(event.title.trim()) ? CommonUtils.getCategoryName(context, event.subCatId) : event.title;
                    event.isRing = calendarCursor.getInt(9);
                    event.isNormal = calendarCursor.getInt(11);
                    event.syear = calendarCursor.getInt(12);
                    event.smonth = calendarCursor.getInt(13);
                    event.sdate = calendarCursor.getInt(14);
                    event.shour = calendarCursor.getInt(15);
                    event.sminute = calendarCursor.getInt(16);
                    event.advance = calendarCursor.getLong(22);
                    event.cycle = calendarCursor.getInt(23);
                    event.cycleWeek = calendarCursor.getInt(24);
                    event.data = calendarCursor.getString(25);
                    event.otherData = calendarCursor.getString(26);
                    event.updateTime = calendarCursor.getLong(27);
                    event.parseJson(event.data);
                    event.forward = sortOrder == 1;

                    if (event.lineType == 8 || event.lineType == 1) {
                        ((CalendarEventBean) event).prepareTitle();
                    }

                    // When walking backward, a type 8 record whose stop_date (milliseconds) is
                    // still in the future is skipped; a parse failure is printed and the record is
                    // kept.
                    if (sortOrder == 0 && event.lineType == 8) {
                        CalendarEventBean tb = (CalendarEventBean) event;
                        try {
                            JSONObject json = new JSONObject(tb.recordData.getDataStr());
                            long stopDate = json.optLong("stop_date", 0L);
                            if (stopDate > System.currentTimeMillis()) {
                                continue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (!isAlways && event.subCatId != 5001) {
                        event.isRing = 0;
                    }

                    // Called after every field and title is prepared, because it receives the
                    // finished event.
                    dayBuilder.placeEventOnDays(event, days, year, month, totalDays, startSolarDay, startLunarDay, startDateKey, endSolarDay, endLunarDay, endDateKey, startChineseZodiacIndex, astroNames);

                    // For line type 1 the display fields copy the stored start time after
                    // placement.
                    if (event.lineType == 1) {
                        event.showYear = event.syear;
                        event.showMonth = event.smonth;
                        event.showDate = event.sdate;
                        event.showHour = event.shour;
                        event.showMinute = event.sminute;
                    }
                }
            } while (calendarCursor.moveToNext());
        }

        if (calendarCursor != null) {
            calendarCursor.close();
        }
    }

    /**
     * Collects the filled days into records, sorts them, adds headers and line flags to
     * resultList, then decides whether to load another month.
     */
    private ArrayList<CalendarEvent> buildMonthList(ArrayList<CalendarDay> days, boolean isLunar, boolean includeMemorial, boolean includeTodo) {
        ArrayList<CalendarEvent> monthList = new ArrayList<>();
        int todayYear = today[0];
        int todayMonth = today[1];
        int todayDay = today[2];
        int firstEventYear = days.get(0).year;
        int firstEventMonth = days.get(0).month;

        // The key is year*10000 + month*100 + day, so month 3, day 7 of year Y gives Y*10000+307;
        // it compares with the day keys in collectDayRecords.
        long todayDateKey = (long) ((todayMonth * 100) + todayDay + (todayYear * 10000));
        int dayCount = days.size();

        // Forward order scans days from the first, backward order from the last; any other
        // sortOrder collects nothing.
        if (sortOrder == 1) {
            for (int i = 0; i < dayCount; i++) {
                collectDayRecords(days, i, todayDateKey, monthList);
            }
        } else if (sortOrder == 0) {
            for (int i = dayCount - 1; i > -1; i--) {
                collectDayRecords(days, i, todayDateKey, monthList);
            }
        }

        // Sorting after collection restores the comparator order within the month, whatever order
        // the days were scanned in.
        Collections.sort(monthList, new RecordComparator());
        int listSize = monthList.size();

        for (int i = 0; i < listSize; i++) {
            CalendarEvent event = monthList.get(i);
            // Headers are produced only when isLunar is true, and only at the first record of a
            // new year and month.
            CalendarEvent headerEvent = isLunar ? makeDateHeader(event) : null;

            // Forward mode hides the separator line of the row just before a new header; backward
            // mode buffers the rows and appends them together.
            if (sortOrder == 1) {
                if (headerEvent != null) {
                    if (i > 0) {
                        resultList.get(resultList.size() - 1).showLine = false;
                    }
                    resultList.add(headerEvent);
                } else {
                    event.showLine = true;
                }
                resultList.add(event);
            } else {
                if (headerEvent != null) {
                    reverseBuffer.add(headerEvent);
                }
                reverseBuffer.add(event);
            }
        }

        if (!reverseBuffer.isEmpty()) {
            resultList.addAll(reverseBuffer);
            reverseBuffer.clear();
        }

        // Line flags are recomputed over the whole result: the last row and every row just before
        // a header get no line, and every other row gets one.
        if (isLunar) {
            int resultSize = resultList.size();
            if (resultSize != 0) {
                resultList.get(resultSize - 1).showLine = false;
            }
            for (int i = resultSize - 1; i > 0; i--) {
                if (resultList.get(i).itemType == 3) {
                    resultList.get(i - 1).showLine = false;
                } else {
                    resultList.get(i - 1).showLine = true;
                }
            }
        }

        // keep loading further months until enough records or the month limits are reached
        if (sortOrder == 1) {
            // Forward example with limits 10, 12 and 18: three records after 12 months stop the
            // chain; zero records keep it going up to month 18, where onLoaded is called and the
            // list returned.
            if (recordCount >= maxRecords || monthCount >= maxMonthSpan) {
                if (recordCount == 0 && monthCount <= maxEmptyMonths) {
                    if (monthCount == maxEmptyMonths) {
                        if (listener != null) {
                            listener.onLoaded();
                        }
                    } else {
                        monthCount++;
                        int[] nextMonth = CommonUtils.getNextMonth(firstEventYear, firstEventMonth);
                        return loadMonth(nextMonth[0], nextMonth[1], true, isLunar, includeMemorial, includeTodo);
                    }
                }
            } else {
                monthCount++;
                int[] nextMonth = CommonUtils.getNextMonth(firstEventYear, firstEventMonth);
                return loadMonth(nextMonth[0], nextMonth[1], true, isLunar, includeMemorial, includeTodo);
            }
        } else {
            // Backward mode stops at the same limits but never extends for empty months and never
            // calls the listener.
            if (recordCount >= maxRecords || monthCount >= maxMonthSpan) {
                return resultList;
            } else {
                monthCount++;
                int[] prevMonth = CommonUtils.getPreviousMonth(firstEventYear, firstEventMonth);
                return loadMonth(prevMonth[0], prevMonth[1], true, isLunar, includeMemorial, includeTodo);
            }
        }

        return resultList;
    }

    /**
     * Adds the accepted events of one day to dest, skipping deleted ones and records already
     * listed in this chain.
     */
    private void collectDayRecords(ArrayList<CalendarDay> days, int index, long targetKey, ArrayList<CalendarEvent> dest) {
        CalendarDay calendarDay = days.get(index);
        if (calendarDay.events.size() == 0) {
            return;
        }

        long dayKey = (long) (calendarDay.day + (calendarDay.month * 100) + (calendarDay.year * 10000));
        // Forward mode takes today and later days, backward mode takes today and earlier days.
        if (sortOrder == 1 ? dayKey >= targetKey : dayKey <= targetKey) {
            boolean isToday = (today[0] == calendarDay.year && today[1] == calendarDay.month && today[2] == calendarDay.day);
            // Time as hour*100 + minute, so 14:05 is 1405 and an event at 9:30 (930) counts as
            // passed.
            int currentTime = (today[3] * 100) + today[4];
            boolean passed = false;

            for (CalendarEvent event : calendarDay.events) {
                if (event.deleted) {
                    continue;
                }

                if (isToday) {
                    passed = currentTime >= (event.shour * 100) + event.sminute;
                    if (!passed && sortOrder == 0) {
                        continue;
                    }
                }

                // On today, forward mode drops events already passed and backward mode drops
                // events not yet passed, so the passed branches below are reached only when
                // walking backward.
                if (passed && sortOrder == 1) {
                    continue;
                }

                // System events are keyed by their system calendar id and others by their own id.
                // A passed event is kept and marked as duplicate only for cycle values 0, 1, 2 or
                // 4.
                boolean filtered = false;
                if (event.isSystem) {
                    CalendarEventBean tb = (CalendarEventBean) event;
                    String key = "" + tb.sysCalendarEvent.id;
                    if (!addedKeys.contains(key)) {
                        if (passed) {
                            if (event.cycle == 1 || event.cycle == 2 || event.cycle == 4 || event.cycle == 0) {
                                event.isDuplicate = true;
                                addedKeys.add(key);
                            } else {
                                filtered = true;
                            }
                        } else {
                            addedKeys.add(key);
                        }
                    } else {
                        filtered = true;
                    }
                } else {
                    String key = "" + event.id;
                    if (!addedKeys.contains(key)) {
                        if (passed) {
                            if (event.cycle == 1 || event.cycle == 2 || event.cycle == 4 || event.cycle == 0) {
                                event.isDuplicate = true;
                                addedKeys.add(key);
                            } else {
                                filtered = true;
                            }
                        } else {
                            addedKeys.add(key);
                        }
                    } else {
                        filtered = true;
                    }
                }

                if (!filtered) {
                    event.isRecent = isToday;
                    recordCount++;
                    event.dayInfo = CalendarBeanFactory.createDayInfo(true, today[0], today[1], today[2], false, calendarDay.year, calendarDay.month, calendarDay.day, 1, 0);
                    event.itemType = 5;
                    if (event.lineType == 4) {
                        ((TodoItemBean) event).countDone();
                        event.itemType = 0;
                    }
                    event.parseJson(event.data);
                    dest.add(event);
                }
            }
        }
    }

    /**
     * Returns a type 3 header copying the record's date, or null when the record's year and month
     * match the last header built.
     */
    private CalendarEvent makeDateHeader(CalendarEvent source) {
        if (source.syear == lastHeaderYear && source.smonth == lastHeaderMonth) {
            return null;
        }
        lastHeaderYear = source.syear;
        lastHeaderMonth = source.smonth;

        CalendarEvent header = new CalendarEvent();
        header.syear = source.syear;
        header.smonth = source.smonth;
        header.sdate = source.sdate;
        header.showYear = source.syear;
        header.showMonth = source.smonth;
        header.showDate = source.sdate;
        header.sourceTag = source.sourceTag;
        header.itemType = 3;
        header.headerState = 0;
        return header;
    }

    /**
     * Adds system calendar events to the matching days, assuming index i of days holds day i+1 of
     * the month.
     */
    private void attachSystemEvents(ArrayList<SystemCalendarEvent> events, ArrayList<CalendarDay> days) {
        if (events == null || events.size() == 0) {
            return;
        }

        int year = days.get(0).year;
        int month = days.get(0).month;
        Time time = new Time();
        // Raw offset in whole hours, so 28,800,000 ms gives 8; it is added to local midnight of
        // the month's first day before taking the Julian day used as the base.
        int offset = TimeZone.getDefault().getRawOffset() / 60 / 1000 / 60;
        time.set(0, 0, 0, 1, month - 1, year);
        time.hour += offset;
        int baseDayOfYear = Time.getJulianDay(time.toMillis(true), time.gmtoff);

        Calendar calendar = Calendar.getInstance();
        for (SystemCalendarEvent sysEvent : events) {
            calendar.clear();
            calendar.setTimeInMillis(sysEvent.beginMillis);
            // MONTH is 0-based.
            int beginYear = calendar.get(Calendar.YEAR);
            int beginMonth = calendar.get(Calendar.MONTH) + 1;
            int beginDay = calendar.get(Calendar.DAY_OF_MONTH);

            calendar.clear();
            calendar.setTimeInMillis(sysEvent.endMillis);
            int endYear = calendar.get(Calendar.YEAR);
            int endMonth = calendar.get(Calendar.MONTH) + 1;

            // An event beginning and ending on the same date goes straight onto that day, or is
            // skipped if that day is past the list.
            if (beginDay == calendar.get(Calendar.DAY_OF_MONTH) && beginMonth == endMonth && beginYear == endYear) {
                CalendarEventBean tb = CommonUtils.buildSystemEvent(sysEvent, beginYear, beginMonth, beginDay, ApplicationManager.sContext);
                if (beginDay - 1 < days.size()) {
                    CalendarDay cd = days.get(beginDay - 1);
                    cd.eventCount++;
                    cd.addEvent(tb);
                } else {
                    continue;
                }
            } else {
                // Julian offsets from the month's first day. For an event with startOffset -2 and
                // endOffset 1, the loop visits offsets 0 and 1 and computes begin date plus 2 and
                // plus 3 days, which land on days 1 and 2.
                int startOffset = sysEvent.startJulianDay - baseDayOfYear;
                int endOffset = sysEvent.endJulianDay - baseDayOfYear;
                for (int dayOffset = startOffset < 0 ? 0 : startOffset; dayOffset <= endOffset; dayOffset++) {
                    calendar.set(beginYear, beginMonth - 1, beginDay);
                    calendar.set(Calendar.DAY_OF_MONTH, beginDay + dayOffset - startOffset);
                    int y = calendar.get(Calendar.YEAR);
                    int m = calendar.get(Calendar.MONTH) + 1;
                    int d = calendar.get(Calendar.DAY_OF_MONTH);
                    if (d - 1 < days.size()) {
                        CalendarEventBean tb = CommonUtils.buildSystemEvent(sysEvent, y, m, d, ApplicationManager.sContext);
                        CalendarDay cd = days.get(d - 1);
                        // The computed date must fall in this list's year and month, which drops
                        // days spilling into the next month.
                        if (cd.year == y && cd.month == m) {
                            cd.eventCount++;
                            cd.addEvent(tb);
                        }
                    }
                }
            }
        }
    }

    /**
     * Empties both key lists, and drops them entirely when no load is continuing.
     */
    public void releaseCache() {
        addedKeys.clear();
        extraKeys.clear();
        if (!continuing) {
            addedKeys = null;
            extraKeys = null;
        }
    }

    /**
     * Clears the excluded id, the emitted keys, the current month and the header memory, so the
     * next chain starts afresh.
     */
    public void reset() {
        excludedId = -1;
        addedKeys.clear();
        extraKeys.clear();
        currentYear = 0;
        currentMonth = 0;
        lastHeaderYear = 0;
        lastHeaderMonth = 0;
    }

    /**
     * The listener is called only in forward mode, when a chain reaches maxEmptyMonths without any
     * record.
     */
    public void setCallback(OnLoadListener listener) {
        this.listener = listener;
    }
}
