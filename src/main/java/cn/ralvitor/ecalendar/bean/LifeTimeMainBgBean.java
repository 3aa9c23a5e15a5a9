package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import org.json.JSONObject;

import java.util.Calendar;

/**
 * A daily picture of the life circle ("pull down" picture of the home page, night-talk
 * backgrounds, the picture gallery): picture, text, the days it shows (startTime..endTime, or
 * the day in date), likes and comments. Its server JSON is kept (getRawData) so a copy can be
 * made for each day it covers.
 */
public class LifeTimeMainBgBean implements java.io.Serializable {
    public long id;
    public long postId;
    public String title = "";
    public String content = "";
    public String imageUrl = "";
    public String actionUrl = "";
    public String contentModel = "";
    public int position;
    public int isAnchor;
    public long time;
    public long startTime;
    public long endTime;
    /** not kept when the bean is passed in an Intent; rebuilt from time there */
    public transient DateBean date;
    public int praiseCount;
    /** 1 when the user liked it */
    public int praiseState;
    public int commentCount;
    public int showDate;
    public int hideActions;
    private String rawData = "";

    /**
     * Reads a picture from its JSON.
     */
    public void parseJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            parseFromJson(new JSONObject(json));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parseFromJson(JSONObject o) {
        if (o == null) {
            return;
        }
        rawData = o.toString();
        id = o.optLong("id", id);
        postId = o.optLong("post_id", postId);
        title = o.optString("title", title);
        content = o.optString("content", o.optString("desc", content));
        imageUrl = o.optString("image", o.optString("bg_url", imageUrl));
        actionUrl = o.optString("action_url", actionUrl);
        contentModel = o.optString("content_model", contentModel);
        position = o.optInt("position", position);
        isAnchor = o.optInt("is_anchor", isAnchor);
        time = o.optLong("time", time);
        startTime = o.optLong("start_time", startTime);
        endTime = o.optLong("end_time", endTime);
        praiseCount = o.optInt("praise_count", praiseCount);
        praiseState = o.optInt("praise_state", praiseState);
        commentCount = o.optInt("comment_count", commentCount);
        showDate = o.optInt("show_date", showDate);
        hideActions = o.optInt("hide_actions", hideActions);
        long day = time > 0 ? time : startTime;
        if (day > 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(day);
            date = new DateBean();
            date.time = day;
            date.year = c.get(Calendar.YEAR);
            date.month = c.get(Calendar.MONTH) + 1;
            date.date = c.get(Calendar.DATE);
        }
    }

    /**
     * Reads the picture ad attached to a life-circle post.
     */
    public void parseAdJson(JSONObject o) {
        parseFromJson(o);
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id);
            o.put("post_id", postId);
            o.put("title", title);
            o.put("content", content);
            o.put("image", imageUrl);
            o.put("action_url", actionUrl);
            o.put("content_model", contentModel);
            o.put("position", position);
            o.put("is_anchor", isAnchor);
            o.put("time", date != null && date.time > 0 ? date.time : time);
            o.put("start_time", startTime);
            o.put("end_time", endTime);
            o.put("praise_count", praiseCount);
            o.put("praise_state", praiseState);
            o.put("comment_count", commentCount);
            o.put("show_date", showDate);
            o.put("hide_actions", hideActions);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String raw) {
        parseJson(raw);
    }

    /**
     * @return the title, or the text when there is no title
     */
    public String getDisplayTitle() {
        return TextUtils.isEmpty(title) ? content : title;
    }
}
