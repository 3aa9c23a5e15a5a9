package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The answer of a sync: status ("1000" ok), the synced items, the groups, the refused items,
 * how many are left and the counts per type.
 */
public class SyncResult {
    public String status = "";
    public int left;
    public ArrayList<SyncItemBean> synced = new ArrayList<>();
    public ArrayList<CategoryBean2> categories = new ArrayList<>();
    public ArrayList<SyncError> errors = new ArrayList<>();
    public String noteCount = "0";
    public String festivalCount = "0";
    public String eventCount = "0";
    public String noticeCount = "0";
    public String todoCount = "0";
    public String recCount = "0";

    /**
     * Reads the status and the per type counts of a sync summary answer.
     */
    public void parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject o = new JSONObject(json);
            status = o.optString("status", status);
            JSONObject d = o.optJSONObject("data");
            if (d == null) {
                d = o;
            }
            noteCount = d.optString("note", noteCount);
            festivalCount = d.optString("festival", festivalCount);
            eventCount = d.optString("event", eventCount);
            noticeCount = d.optString("notice", noticeCount);
            todoCount = d.optString("todo", todoCount);
            recCount = d.optString("rec", recCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
