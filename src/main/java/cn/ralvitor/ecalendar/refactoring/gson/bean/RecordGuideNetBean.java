/*
 * Parses a nested guide JSON into a tree of inner-class beans. DataBean holds a layout string, a
 * Top with a title, and a PicContent whose "preload_data" array becomes a list of PreloadData.
 * Each level reads its own keys with optString or optInt and hands nested objects down as text,
 * which the child parses again in its own json2DataBean. Every level skips null or empty input and
 * logs parse errors, leaving its fields at their defaults or earlier values.
 */
package cn.ralvitor.ecalendar.refactoring.gson.bean;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordGuideNetBean {
    /**
     * Stays null until convert2DataBean receives a non-empty string.
     */
    public DataBean guideDataBean;

    public void convert2DataBean(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            // Each non-empty call builds a fresh DataBean that replaces the earlier one, so
            // previous content is not merged in.
            guideDataBean = new DataBean();
            guideDataBean.json2DataBean(jsonStr);
        }
    }

    /**
     * Declared as a non-static inner class, so every instance needs an enclosing
     * RecordGuideNetBean; the same holds for Top, PicContent and PreloadData.
     */
    public class DataBean {
        public String layout = "";
        public Top top = new Top();
        public PicContent pic_content = new PicContent();

        public void json2DataBean(String jsonStr) {
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONObject dataObj = new JSONObject(jsonStr);
                    layout = dataObj.optString("layout");
                    // optString on a nested object returns its JSON text. A missing key gives an
                    // empty string, which the child's empty check ignores, so the child keeps its
                    // current values.
                    String topJsonStr = dataObj.optString("top");
                    top.json2DataBean(topJsonStr);
                    String picContetnStr = dataObj.optString("pic_content");
                    pic_content.json2DataBean(picContetnStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class Top {
        public String title = "";

        public void json2DataBean(String jsonStr) {
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONObject dataObj = new JSONObject(jsonStr);
                    title = dataObj.optString("title");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class PicContent {
        public String title = "";
        public String sub_title = "";
        public int item_id = 0;
        public String pic_url = "";
        public String target = "";
        public String desc = "";
        public String type = "";
        public ArrayList<PreloadData> preload_data = new ArrayList<>();

        public void json2DataBean(String jsonStr) {
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONObject dataObj = new JSONObject(jsonStr);
                    title = dataObj.optString("title");
                    sub_title = dataObj.optString("sub_title");
                    item_id = dataObj.optInt("item_id");
                    pic_url = dataObj.optString("pic_url");
                    target = dataObj.optString("target");
                    desc = dataObj.optString("desc");
                    type = dataObj.optString("type");
                    JSONArray preDataArray = dataObj.optJSONArray("preload_data");
                    // The list is cleared only when the array is present, so a response without
                    // "preload_data" keeps entries from an earlier call on the same object.
                    if (preDataArray != null) {
                        int len = preDataArray.length();
                        preload_data.clear();
                        for (int i = 0; i < len; i++) {
                            PreloadData preloadData = new PreloadData();
                            // Each element is passed as text. An element that is not an object
                            // makes PreloadData's parse fail and log, and an entry with all fields
                            // empty is still added.
                            preloadData.json2DataBean(preDataArray.optString(i));
                            preload_data.add(preloadData);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Every field is a string, including times, flags and counts, so numbers in the JSON arrive in
     * their text form through optString.
     */
    public class PreloadData {
        public String content = "";
        public String title = "";
        public String end_time = "";
        public String cycle_week = "";
        public String start_time = "";
        public String cycle_type = "";
        public String place = "";
        public String pic_url = "";
        public String is_normal = "";
        public String advance = "";
        public String button_title = "";

        public void json2DataBean(String jsonStr) {
            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    JSONObject dataObj = new JSONObject(jsonStr);
                    content = dataObj.optString("content");
                    title = dataObj.optString("title");
                    end_time = dataObj.optString("end_time");
                    cycle_week = dataObj.optString("cycle_week");
                    start_time = dataObj.optString("start_time");
                    cycle_type = dataObj.optString("cycle_type");
                    place = dataObj.optString("place");
                    pic_url = dataObj.optString("pic_url");
                    is_normal = dataObj.optString("is_normal");
                    advance = dataObj.optString("advance");
                    button_title = dataObj.optString("button_title");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
