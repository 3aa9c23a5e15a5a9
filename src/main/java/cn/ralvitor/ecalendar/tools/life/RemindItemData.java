package cn.ralvitor.ecalendar.tools.life;

import org.json.JSONObject;

/**
 * A reminder offered under a post ("remind me"): one entry of the post's remindJson list. Times
 * are millis; advanceSeconds is how long before the start to ring; cycle/cycleWeek the repeat.
 */
public class RemindItemData {
    public String uuid = "";
    public String title = "";
    public String detailUrl = "";
    public String location = "";
    public String postId = "";
    public String picUrl = "";
    public long startTime;
    public long endTime;
    public long advanceSeconds;
    public int cycle;
    public int cycleWeek;

    public RemindItemData() {
    }

    public RemindItemData(JSONObject json) {
        if (json == null) {
            return;
        }
        uuid = json.optString("uuid", json.optString("id"));
        title = json.optString("title");
        detailUrl = json.optString("detail_url", json.optString("detailUrl"));
        location = json.optString("location");
        postId = json.optString("post_id", json.optString("postId"));
        picUrl = json.optString("pic_url", json.optString("picUrl"));
        startTime = json.optLong("start_time", json.optLong("startTime"));
        endTime = json.optLong("end_time", json.optLong("endTime"));
        advanceSeconds = json.optLong("advance", json.optLong("advanceSeconds"));
        cycle = json.optInt("cycle");
        cycleWeek = json.optInt("cycle_week", json.optInt("cycleWeek"));
    }
}
