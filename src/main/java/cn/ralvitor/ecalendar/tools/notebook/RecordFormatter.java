/*
 * Mostly thin wrappers over AdvanceFormatter, plus two pieces of logic of its own. One chooses
 * which reminder form to describe. The other turns a calendar repeat rule into the record's cycle
 * and cycleWeek fields. The flight text flattens a JSON object into lines and falls back to the
 * raw string when it can't be parsed.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Iterator;

import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFlightBean;

/** Texts of the record detail screen (dates, weekday, reminder, repeat) and the phone-calendar repeat rule. */
public class RecordFormatter {

    public static String formatDate(int year, int month, int date, boolean isSolar, boolean showYear) {
        return AdvanceFormatter.formatDate(year, month, date, isSolar, showYear);
    }

    public static String formatWeekday(int year, int month, int date, boolean isSolar) {
        return AdvanceFormatter.formatWeek(year, month, date, isSolar);
    }

    public static String getCycleText(int cycle, int cycleWeek, long stopDate, int isNormal) {
        return AdvanceFormatter.formatCycle(cycle, cycleWeek, stopDate, isNormal);
    }

    /** "不提醒", or the record's reminders (all-day records: one advance in days). */
    public static String getNoticeText(CalendarEventBean record) {
        // isRing 0 takes precedence over any stored advances.
        if (record.isRing == 0) {
            return "不提醒";
        }
        // All-day records describe only the single advance value and ignore the advances array.
        if (record.recordData != null && record.recordData.is_allday == 1) {
            return AdvanceFormatter.formatAllDayAdvance(record.advance);
        }
        // The array is used unless it is just [0] while advance is positive. For example, advances
        // {0} with advance 30 falls through to formatAdvance(30), while {0, 15} is described as a
        // list.
        if (record.recordData != null && record.recordData.advances != null && record.recordData.advances.length > 0
                && !(record.recordData.advances.length == 1 && record.recordData.advances[0] == 0 && record.advance > 0)) {
            return AdvanceFormatter.formatAdvances(record.recordData.advances);
        }
        return AdvanceFormatter.formatAdvance(record.advance);
    }

    /** The flight's details, one "key: value" a line. */
    public static String getCustomText(DataFlightBean flight) {
        if (flight == null || TextUtils.isEmpty(flight.json)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            JSONObject o = new JSONObject(flight.json);
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object v = o.opt(key);
                // Nested objects and absent values are skipped. Arrays and scalars are appended in
                // their string form, in the order keys() yields them.
                if (v instanceof JSONObject || v == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(key).append(": ").append(v);
            }
        } catch (Exception e) {
            // Unparseable json is shown unchanged rather than as an empty string.
            return flight.json;
        }
        return sb.toString();
    }

    /**
     * Sets the record's repeat from an RFC 5545 rule (FREQ, INTERVAL, BYDAY, UNTIL) of the phone's
     * calendar: yearly 1, monthly 2 / every n months 4, weekly on days 3 / every n weeks 7, daily 5.
     */
    public static void applyRepeatRule(String rrule, CalendarEventBean record) {
        // Both fields are reset first, so an empty rule or an unrecognised FREQ leaves the record
        // non-repeating.
        record.cycle = 0;
        record.cycleWeek = 0;
        if (TextUtils.isEmpty(rrule)) {
            return;
        }
        String freq = "";
        int interval = 1;
        int bits = 0;
        // The whole rule is upper-cased, so lower-case keys and values still match. Parts without
        // exactly one = are skipped.
        for (String part : rrule.toUpperCase().split(";")) {
            String[] kv = part.split("=");
            if (kv.length != 2) {
                continue;
            }
            if ("FREQ".equals(kv[0])) {
                freq = kv[1];
            } else if ("INTERVAL".equals(kv[0])) {
                try {
                    // Clamped to at least 1, so INTERVAL=0 acts as 1. A non-number keeps the
                    // previous value.
                    interval = Math.max(1, Integer.parseInt(kv[1]));
                } catch (NumberFormatException ignored) {
                }
            } else if ("BYDAY".equals(kv[0])) {
                String[] days = {"MO", "TU", "WE", "TH", "FR", "SA", "SU"};
                for (String d : kv[1].split(",")) {
                    for (int i = 0; i < 7; i++) {
                        // endsWith lets ordinal prefixes through, so 2TU or -1SU count as TU or
                        // SU. Monday is the top bit: MO gives 64 and SU gives 1, so BYDAY=MO,WE,FR
                        // gives 64|16|4 = 84.
                        if (d.endsWith(days[i])) {
                            bits |= 64 >> i;
                        }
                    }
                }
            } else if ("UNTIL".equals(kv[0]) && record.recordData != null) {
                try {
                    java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd");
                    // Only the first eight characters are parsed as yyyyMMdd in the default time
                    // zone, so a time part such as T235959Z is dropped. A short or malformed value
                    // leaves stop_date as it was.
                    record.recordData.stop_date = f.parse(kv[1].substring(0, 8)).getTime();
                } catch (Exception ignored) {
                }
            }
        }
        if ("YEARLY".equals(freq)) {
            record.cycle = 1;
        } else if ("MONTHLY".equals(freq)) {
            record.cycle = interval == 1 ? 2 : 4;
            record.cycleWeek = interval == 1 ? 0 : interval;
        } else if ("WEEKLY".equals(freq)) {
            // Weekday bits are kept only for a plain weekly rule. With an interval above 1, BYDAY
            // is dropped and cycleWeek holds the interval; for example, INTERVAL=2 gives cycle 7
            // and cycleWeek 2.
            if (interval == 1 && bits != 0) {
                record.cycle = 3;
                record.cycleWeek = bits;
            } else {
                record.cycle = 7;
                record.cycleWeek = interval;
            }
        } else if ("DAILY".equals(freq)) {
            // A plain daily rule is stored as weekly on all seven days (127 = 64+32+16+8+4+2+1).
            // Every n days gives cycle 5 with cycleWeek n.
            record.cycle = interval == 1 ? 3 : 5;
            record.cycleWeek = interval == 1 ? 127 : interval;
        }
    }
}
