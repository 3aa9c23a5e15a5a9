package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A reminder that fires several times a day: times holds the minutes after midnight read from
 * the "times" list ("480,1230") of its data.
 */
public class TimeSlotBean extends CalendarEvent {
    public ArrayList<Integer> times = new ArrayList<>();

    public void parseTimes(String json) {
        times.clear();
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            String list = new JSONObject(json).optString("times", "");
            for (String t : list.split(",")) {
                if (!TextUtils.isEmpty(t.trim())) {
                    times.add(Integer.parseInt(t.trim()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
