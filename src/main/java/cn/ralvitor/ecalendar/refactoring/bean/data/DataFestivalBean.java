/*
 * Serializes festival data through two hooks: getDataStr builds a JSONObject through write, and
 * json2DataBean parses the text and hands it to read. Subclasses add keys by overriding both hooks
 * and calling super first.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Data of a festival, memorial day or countdown: the reminder advances (seconds) and whether the
 * lunar date is in a leap month.
 */
public class DataFestivalBean extends DataBaseBean {
    public long[] advances = new long[]{0};
    public int isLeapMonth = 0;

    protected void write(JSONObject o) throws Exception {
        o.put("advances", DataRecordBean.writeAdvances(advances));
        o.put("isLeapMonth", isLeapMonth);
    }

    protected void read(JSONObject o) throws Exception {
        advances = DataRecordBean.readAdvances(o);
        isLeapMonth = o.optInt("isLeapMonth", 0);
    }

    @Override
    public String getDataStr() {
        JSONObject o = new JSONObject();
        try {
            write(o);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If write throws partway, the keys put before the failure are still returned.
        return o.toString();
    }

    @Override
    public void json2DataBean(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        try {
            // Text that is not a JSON object leaves every field unchanged, while a failure inside
            // read keeps whatever read had already assigned.
            read(new JSONObject(jsonStr));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
