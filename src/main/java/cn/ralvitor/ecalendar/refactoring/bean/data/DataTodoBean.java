/*
 * Turns a to-do's done state, star and sub items into a JSON string and back, using the same keys
 * in both directions. Both methods log and swallow every exception instead of throwing.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Data of a to-do: whether it is done, starred, and its sub items.
 */
public class DataTodoBean extends DataBaseBean {
    /**
     * isDone and star are ints written and read as numbers, and read back as 0 when the key is
     * missing.
     */
    public int isDone = 0;
    public int star = 0;
    public ArrayList<DataSubToDoBean> list = new ArrayList<>();

    /** One sub item: its text and done state (1 done). */
    public static class DataSubToDoBean {
        public String text = "";
        public int done = 0;
    }

    @Override
    public String getDataStr() {
        JSONObject o = new JSONObject();
        // If a put fails, the keys already written are still returned by o.toString().
        try {
            o.put("isDone", isDone);
            o.put("star", star);
            JSONArray arr = new JSONArray();
            for (DataSubToDoBean item : list) {
                JSONObject s = new JSONObject();
                s.put("text", item.text);
                s.put("done", item.done);
                arr.put(s);
            }
            o.put("list", arr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    @Override
    public void json2DataBean(String jsonStr) {
        // Null or empty input returns at once and leaves the fields unchanged.
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        try {
            JSONObject o = new JSONObject(jsonStr);
            isDone = o.optInt("isDone", 0);
            star = o.optInt("star", 0);
            // The list is replaced before reading, so a missing "list" key leaves it empty; a sub
            // item without text or done gets "" or 0.
            list = new ArrayList<>();
            JSONArray arr = o.optJSONArray("list");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject s = arr.getJSONObject(i);
                    DataSubToDoBean item = new DataSubToDoBean();
                    item.text = s.optString("text", "");
                    item.done = s.optInt("done", 0);
                    list.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
