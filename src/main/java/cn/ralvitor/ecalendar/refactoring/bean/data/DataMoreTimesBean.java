package cn.ralvitor.ecalendar.refactoring.bean.data;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Data of a reminder with several times a day: times is a comma list of minutes after
 * midnight, e.g. "480,1230".
 */
public class DataMoreTimesBean extends DataBaseBean {
    public String times = "";

    @Override
    public String getDataStr() {
        JSONObject o = new JSONObject();
        try {
            o.put("times", times);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    @Override
    public void json2DataBean(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        try {
            times = new JSONObject(jsonStr).optString("times", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
