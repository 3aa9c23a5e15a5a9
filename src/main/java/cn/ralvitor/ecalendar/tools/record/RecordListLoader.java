package cn.ralvitor.ecalendar.tools.record;

import android.content.Context;

import java.util.ArrayList;

import cn.ralvitor.ecalendar.bean.CalendarEvent;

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

    public ArrayList<CalendarEvent> loadRecords(int year, int month, int queryMode, int sortOrder, boolean isLunar, boolean includeMemorial) {
        return loadMonthRecordsQuick(year, month, queryMode, sortOrder, isLunar, includeMemorial);
    }
}
