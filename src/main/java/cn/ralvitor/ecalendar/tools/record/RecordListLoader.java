package cn.ralvitor.ecalendar.tools.record;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.CalendarBeanFactory;

/**
 * The records tab's "coming up" loader: a RecordLoader2 taking at most a given number of records
 * over a given span of months.
 */
public class RecordListLoader extends RecordLoader2 {

    public RecordListLoader(Context context) {
        super(context);
    }

    public void setRecordType(int maxRecords) {
        setMaxRecords(maxRecords);
    }

    public void setFlagRange(int maxMonthSpan, int maxEmptyMonths) {
        setLimits(maxMonthSpan, maxEmptyMonths);
    }

    /**
     * The records, each with its next notice in nyear..nminute (the solar day it falls on, at its
     * time, less its advance) and dayDiffs[0] the days from today to that notice.
     */
    public ArrayList<CalendarEvent> loadRecords(int year, int month, int queryMode, int sortOrder, boolean isLunar, boolean includeMemorial) {
        ArrayList<CalendarEvent> records = loadMonthRecordsQuick(year, month, queryMode, sortOrder, isLunar, includeMemorial);
        Calendar today = Calendar.getInstance();
        for (CalendarEvent record : records) {
            Calendar notice = Calendar.getInstance();
            notice.set(record.dayInfo[1], record.dayInfo[2] - 1, record.dayInfo[3], record.shour, record.sminute);
            notice.add(Calendar.SECOND, (int) -record.advance);
            record.nyear = notice.get(Calendar.YEAR);
            record.nmonth = notice.get(Calendar.MONTH) + 1;
            record.ndate = notice.get(Calendar.DAY_OF_MONTH);
            record.nhour = notice.get(Calendar.HOUR_OF_DAY);
            record.nminute = notice.get(Calendar.MINUTE);
            record.dayDiffs = CalendarBeanFactory.create(true, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                    today.get(Calendar.DAY_OF_MONTH), false, record.nyear, record.nmonth, record.ndate, 0, 0);
        }
        return records;
    }
}
