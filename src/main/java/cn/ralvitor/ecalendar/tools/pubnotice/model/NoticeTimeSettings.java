package cn.ralvitor.ecalendar.tools.pubnotice.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * When a public notice reminds: calendar (1 solar, 0 lunar), repeat type, lead time, active window and, per
 * remind time, the date parts that DBManager stores one row each.
 */
public class NoticeTimeSettings {
    public int cal = 1;
    public int type = 0;
    public long aheadTime = 0;
    public long startTime = 0;
    public long stopTime = 0;
    public int remindWeek = 0;
    public int interval = 0;
    public ArrayList<String> remindTimes = new ArrayList<String>();
    public int[] years = new int[0];
    public int[] months = new int[0];
    public int[] days = new int[0];
    public int[] hours = new int[0];
    public int[] minutes = new int[0];
    public int[] seconds = new int[0];
    public JSONArray remindTimeArray;

    /**
     * Reads the server's time_setting object. Each entry of remind_times is a date-time such as
     * "2024-05-01 08:30:00" (or a time of day "08:30[:00]"); its numbers fill the per-time arrays.
     */
    public void parse(JSONObject json) {
        cal = json.optInt("cal", cal);
        type = json.optInt("type", type);
        aheadTime = json.optLong("ahead_time", aheadTime);
        startTime = json.optLong("start_time", startTime);
        stopTime = json.optLong("stop_time", stopTime);
        remindWeek = json.optInt("remind_week", remindWeek);
        interval = json.optInt("interval", interval);
        remindTimeArray = json.optJSONArray("remind_times");
        remindTimes.clear();
        int n = remindTimeArray == null ? 0 : remindTimeArray.length();
        years = new int[n];
        months = new int[n];
        days = new int[n];
        hours = new int[n];
        minutes = new int[n];
        seconds = new int[n];
        for (int i = 0; i < n; i++) {
            String time = remindTimeArray.optString(i);
            remindTimes.add(time);
            String[] parts = time.trim().split("\\D+");
            int date = parts.length >= 5 ? 3 : 0;
            if (date == 3) {
                years[i] = toInt(parts[0]);
                months[i] = toInt(parts[1]);
                days[i] = toInt(parts[2]);
            }
            hours[i] = parts.length > date ? toInt(parts[date]) : 0;
            minutes[i] = parts.length > date + 1 ? toInt(parts[date + 1]) : 0;
            seconds[i] = parts.length > date + 2 ? toInt(parts[date + 2]) : 0;
        }
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
