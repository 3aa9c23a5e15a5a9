/*
 * Parses one JSON configuration string into a HolidayInfoBean. The bean holds per-region holiday
 * lists, national holiday lists, a forbidden list, an update value, several settings kept as raw
 * JSON strings, and two interval values. The nested "holidays" and "national_holiday" objects each
 * carry arrays under "cn", "hk", "tw" and "ma". Every element is taken as a string and converted
 * by HolidayBean.convert2DataBean or NationalHolidayBean.string2Bean into the matching list of
 * HolidaysBean or NationalHolidaysBean. Other keys map to the fields of the same name.
 */
package cn.ralvitor.ecalendar.refactoring.gson.bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HolidayInfoBean {
    public HolidaysBean holidays = new HolidaysBean();
    public long update;
    public ArrayList<String> forbidden = new ArrayList<>();
    public String festivals = "";
    public String client_local_alert = "";
    public String nodisturb = "";
    public String dsp_setting = "";
    public boolean life_mall_guide = true;
    public NationalHolidaysBean nationalHolidaysBean = new NationalHolidaysBean();
    public String solar_terms = "";
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms, two hours; convert2DataBean uses the same value as its
     * fallback, so a missing "waken_int" leaves this default. The key is read through optInt, so
     * the value passes through the int range before it is widened to long.
     */
    public long waken_int = 7200000;
    /**
     * Has no initializer, so a missing "chargeint" leaves 0.
     */
    public long chargeint;


    /**
     * A string that fails to parse as a JSON object is logged, and a bean with every field at its
     * default is returned.
     */
    public static HolidayInfoBean convert2DataBean(String jsonStr) {
        HolidayInfoBean holidayIn = new HolidayInfoBean();
        try {
            JSONObject comObj = new JSONObject(jsonStr);
            // holidays 假期
            JSONObject holObj = comObj.optJSONObject("holidays");
            if (null != holObj) {
                // A missing key, or one whose value is not an array, counts as length 0 and leaves
                // that region's list empty. The same pattern repeats for each of the four regions.
                int cnlength = 0, hklength = 0, twlength = 0, malength = 0;
                JSONArray cnarray = holObj.optJSONArray("cn");
                cnlength = null == cnarray ? 0 : cnarray.length();
                for (int i = 0; i < cnlength; i++) {
                    // Elements are read with optString, so an element that is itself an object is
                    // handed over as its JSON text.
                    holidayIn.holidays.cn.add(HolidayBean.convert2DataBean(cnarray.optString(i)));
                }
                JSONArray hkarray = holObj.optJSONArray("hk");
                hklength = null == hkarray ? 0 : hkarray.length();
                for (int i = 0; i < hklength; i++) {
                    holidayIn.holidays.hk.add(HolidayBean.convert2DataBean(hkarray.optString(i)));
                }
                JSONArray twarray = holObj.optJSONArray("tw");
                twlength = null == twarray ? 0 : twarray.length();
                for (int i = 0; i < twlength; i++) {
                    holidayIn.holidays.tw.add(HolidayBean.convert2DataBean(twarray.optString(i)));
                }
                JSONArray maarray = holObj.optJSONArray("ma");
                malength = null == maarray ? 0 : maarray.length();
                for (int i = 0; i < malength; i++) {
                    holidayIn.holidays.ma.add(HolidayBean.convert2DataBean(maarray.optString(i)));
                }
            }
            // update 当前最新时间
            holidayIn.update = comObj.optLong("update");
            // forbidden 列表
            JSONArray fblistobj = comObj.optJSONArray("forbidden");
            if (null != fblistobj) {
                int fblen = fblistobj.length();
                for (int i = 0; i < fblen; i++) {
                    // Entries are appended as strings; a missing "forbidden" array leaves the list
                    // empty.
                    holidayIn.forbidden.add(fblistobj.optString(i));
                }
            }
            holidayIn.festivals = comObj.optString("festivals");
            holidayIn.client_local_alert = comObj.optString("client_local_alert");
            // nodisturb 免打扰
            holidayIn.nodisturb = comObj.optString("nodisturb");
            // dsp_setting 广告配置
            holidayIn.dsp_setting = comObj.optString("dsp_setting");
            // Unlike a plain optBoolean, which gives false for a missing key, this call keeps true
            // when "life_mall_guide" is absent.
            holidayIn.life_mall_guide = comObj.optBoolean("life_mall_guide", true);
            // national_holiday 国内假期
            JSONObject nationHolObj = comObj.optJSONObject("national_holiday");
            if (null != nationHolObj) {
                // Uses the same four region keys as "holidays", but each element is converted with
                // NationalHolidayBean.string2Bean instead.
                int cnlength = 0, hklength = 0, twlength = 0, malength = 0;
                JSONArray cnarray = nationHolObj.optJSONArray("cn");
                cnlength = null == cnarray ? 0 : cnarray.length();
                for (int i = 0; i < cnlength; i++) {
                    holidayIn.nationalHolidaysBean.cn
                            .add(NationalHolidayBean.string2Bean(cnarray.optString(i)));
                }
                JSONArray hkarray = nationHolObj.optJSONArray("hk");
                hklength = null == hkarray ? 0 : hkarray.length();
                for (int i = 0; i < hklength; i++) {
                    holidayIn.nationalHolidaysBean.hk
                            .add(NationalHolidayBean.string2Bean(hkarray.optString(i)));
                }
                JSONArray twarray = nationHolObj.optJSONArray("tw");
                twlength = null == twarray ? 0 : twarray.length();
                for (int i = 0; i < twlength; i++) {
                    holidayIn.nationalHolidaysBean.tw
                            .add(NationalHolidayBean.string2Bean(twarray.optString(i)));
                }
                JSONArray maarray = nationHolObj.optJSONArray("ma");
                malength = null == maarray ? 0 : maarray.length();
                for (int i = 0; i < malength; i++) {
                    holidayIn.nationalHolidaysBean.ma
                            .add(NationalHolidayBean.string2Bean(maarray.optString(i)));
                }
            }
            // 节气
            holidayIn.solar_terms = comObj.optString("solar_terms", "");
            // 默认两小时（毫秒）
            holidayIn.waken_int = comObj.optInt("waken_int", 2 * 60 * 60 * 1000);
            holidayIn.chargeint = comObj.optLong("chargeint");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return holidayIn;
    }

    /**
     * Holiday lists keyed by region; they are created empty with the outer bean and are only
     * appended to by convert2DataBean.
     */
    public static class HolidaysBean {
        public ArrayList<HolidayBean> cn = new ArrayList<>();
        public ArrayList<HolidayBean> hk = new ArrayList<>();
        public ArrayList<HolidayBean> tw = new ArrayList<>();
        public ArrayList<HolidayBean> ma = new ArrayList<>();
    }

    /**
     * National holiday lists for the same four regions, filled the same way from
     * "national_holiday".
     */
    public static class NationalHolidaysBean {
        public ArrayList<NationalHolidayBean> cn = new ArrayList<>();
        public ArrayList<NationalHolidayBean> hk = new ArrayList<>();
        public ArrayList<NationalHolidayBean> tw = new ArrayList<>();
        public ArrayList<NationalHolidayBean> ma = new ArrayList<>();
    }
}
