package cn.ralvitor.ecalendar.refactoring.gson.bean;

import org.json.JSONObject;

/**
 * One day of a public-holiday arrangement, e.g. {"date":"20240210","type":0}: type 0 is a day off
 * (假), 1 a make-up working day (班).
 */
public class HolidayBean {
    /** yyyyMMdd */
    public String date = "";
    public int type = 0;

    /**
     * Never returns null; unreadable JSON gives a bean with an empty date, which is not stored.
     */
    public static HolidayBean convert2DataBean(String jsonStr) {
        HolidayBean bean = new HolidayBean();
        try {
            JSONObject object = new JSONObject(jsonStr);
            bean.date = object.optString("date");
            bean.type = object.optInt("type");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }
}
