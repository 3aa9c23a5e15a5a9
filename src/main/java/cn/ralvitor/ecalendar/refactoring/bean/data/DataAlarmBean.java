/*
 * Serializes alarm settings and a list of poll-alarm entries to a JSON string, and reads them
 * back. getDataStr writes the six scalar fields plus a "poll_details" array built from each
 * PollAlarmBean's toJson. json2DataBean reads the same keys and rebuilds each entry by passing its
 * array element, as a string, to PollAlarmBean.json2DataBean. Both methods rely on the same key
 * names, so a key changed in one must also be changed in the other.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.tools.alarm.PollAlarmBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAlarmBean extends DataBaseBean {
    public int interval = 0;
    public int sleeptimes = 0;
    public int sleeptype = 0;
    public int skip_holiday = 0;
    public String cover = "";
    public int is_polling = 0;
    public ArrayList<PollAlarmBean> pollAlarmBeans = new ArrayList<>();

    @Override
    public String getDataStr() {
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("interval", interval);
            dataObj.put("sleeptimes", sleeptimes);
            dataObj.put("sleeptype", sleeptype);
            dataObj.put("skip_holiday", skip_holiday);
            dataObj.put("cover", cover);
            dataObj.put("is_polling", is_polling);
            // The "poll_details" key is written only for a non-empty list; a null or empty list
            // leaves it out of the output entirely.
            if (pollAlarmBeans != null && pollAlarmBeans.size() > 0) {
                JSONArray alarmDetailArray = new JSONArray();
                for (int i = 0; i < pollAlarmBeans.size(); i++) {
                    alarmDetailArray.put(pollAlarmBeans.get(i).toJson());
                }
                dataObj.put("poll_details", alarmDetailArray);
            }
        } catch (JSONException e) {
            // A JSONException is only logged, and whatever keys were put before it are still
            // returned as the string.
            e.printStackTrace();
        }
        return dataObj.toString();
    }

    @Override
    public void json2DataBean(String jsonStr) {
        // A null or empty string is ignored, and every field keeps its current value.
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject dataObj = new JSONObject(jsonStr);
                // optInt yields 0 and optString an empty string for a missing key, so absent keys
                // overwrite earlier values with those defaults.
                interval = dataObj.optInt("interval");
                sleeptimes = dataObj.optInt("sleeptimes");
                sleeptype = dataObj.optInt("sleeptype");
                skip_holiday = dataObj.optInt("skip_holiday");
                cover = dataObj.optString("cover");
                is_polling = dataObj.optInt("is_polling");
                JSONArray alarmDetailArray = dataObj.optJSONArray("poll_details");
                // The list is always cleared, so an absent or empty array (getDataStr leaves the
                // key out for an empty list) leaves no beans.
                pollAlarmBeans.clear();
                if (alarmDetailArray != null && alarmDetailArray.length() > 0) {
                    for (int i = 0; i < alarmDetailArray.length(); i++) {
                        PollAlarmBean pollAlarmBean = new PollAlarmBean();
                        pollAlarmBean.json2DataBean(alarmDetailArray.optString(i));
                        pollAlarmBeans.add(pollAlarmBean);
                    }
                }
            } catch (Exception e) {
                // If parsing fails part way, fields read before the failure keep their new values
                // and the rest keep their old ones.
                e.printStackTrace();
            }
        }
    }
}
