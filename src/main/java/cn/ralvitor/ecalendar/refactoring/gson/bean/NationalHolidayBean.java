package cn.ralvitor.ecalendar.refactoring.gson.bean;

import org.json.JSONObject;

/**
 * One public holiday of the yearly arrangement, e.g.
 * {"date":"20241001","name":"国庆节","fangjia":"10月1日至7日","tiaoxiu":"9月29日、10月12日上班","total_days":7}.
 * y, m, d, dateStr, weekStr and ifInSameYear are filled for display by HolidayManager.getNationalHolidays.
 */
public class NationalHolidayBean {
    /** yyyyMMdd */
    public String date = "";
    public String name = "";
    /** The days off, as text. */
    public String fangjiaStr = "";
    /** The make-up working days, as text. */
    public String tiaoxiuStr = "";
    public int totalDays = 0;

    public int y;
    public int m;
    public int d;
    public String dateStr = "";
    public String weekStr = "";
    public boolean ifInSameYear = false;

    /**
     * Never returns null; unreadable JSON gives a bean with an empty date, which is not stored.
     */
    public static NationalHolidayBean string2Bean(String jsonStr) {
        NationalHolidayBean bean = new NationalHolidayBean();
        try {
            JSONObject object = new JSONObject(jsonStr);
            bean.date = object.optString("date");
            bean.name = object.optString("name");
            bean.fangjiaStr = object.optString("fangjia");
            bean.tiaoxiuStr = object.optString("tiaoxiu");
            bean.totalDays = object.optInt("total_days");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }
}
