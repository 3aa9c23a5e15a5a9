package cn.ralvitor.ecalendar.refactoring.bean.data;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Data of a flight schedule (subCatId 5019). The JSON comes from the flight service and is kept
 * whole.
 */
public class DataFlightBean extends DataBaseBean {
    public String json = "";

    @Override
    public String getDataStr() {
        return json;
    }

    @Override
    public void json2DataBean(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        try {
            new JSONObject(jsonStr);
            json = jsonStr;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
