package cn.ralvitor.ecalendar.refactoring.bean;

import java.util.Calendar;

/**
 * A record (lineType 8) handled as a reminder: its data is a DataRecordBean, optionally with a
 * "times" list of minutes after midnight when it reminds several times a day.
 */
public class RecordNoticeBean extends CalendarEventBean {

    /** the record lasts the whole day (data is_allday == 1) */
    public boolean isAllDay = false;

    /**
     * Parses the record data and, when it lists times, sets the reminder time (nhour/nminute) to
     * the first time not earlier than now, or to the last one.
     */
    public void setTimeFromTimes(String data) {
        parseJson(data);
        isAllDay = recordData != null && recordData.is_allday == 1;
        timesJson = data;
        Calendar now = Calendar.getInstance();
        int h = shour;
        int m = sminute;
        setTimeFromTimes(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
        nhour = shour;
        nminute = sminute;
        shour = h;
        sminute = m;
    }
}
