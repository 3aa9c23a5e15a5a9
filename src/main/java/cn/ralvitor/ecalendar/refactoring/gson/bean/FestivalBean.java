/*
 * Builds a FestivalBean from a JSON object by copying fourteen keys of the same names into its
 * public fields, and returns null for a null object.
 */
package cn.ralvitor.ecalendar.refactoring.gson.bean;

import org.json.JSONObject;

public class FestivalBean {
    public String u = "";
    public String t = "";
    public String n = "";
    public int delta = 0;
    public String desc = "";
    public String fire = "";
    public int gl = 1;
    public int y = 0;
    public int m = 0;
    public int d = 0;
    public int pop = 1;
    public int cal = 1;
    public int cyc = 0;
    public String details = "";

    public static FestivalBean convert2DataBean(JSONObject object) {
        if (object == null) {
            return null;
        }
        FestivalBean bean = new FestivalBean();
        bean.u = object.optString("u");
        bean.t = object.optString("t");
        bean.n = object.optString("n");
        bean.delta = object.optInt("delta");
        bean.desc = object.optString("desc");
        bean.fire = object.optString("fire");
        // A missing key reads as 0 through optInt, so gl, pop and cal end up 0 rather than their
        // field default of 1 when the object lacks them.
        bean.gl = object.optInt("gl");
        bean.y = object.optInt("y");
        bean.m = object.optInt("m");
        bean.d = object.optInt("d");
        bean.pop = object.optInt("pop");
        bean.cal = object.optInt("cal");
        bean.cyc = object.optInt("cyc");
        bean.details = object.optString("details");
        return bean;
    }
}
