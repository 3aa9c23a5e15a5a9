/*
 * Holds one life-circle post as the detail page reads it and fills it from the server's JSON.
 * parse takes either the post object itself or an envelope whose "data" object holds it. A key
 * that is absent keeps the field's current value, so one bean can be parsed again to refresh it.
 * The nested InnerShare and ZanUser classes carry the shared card and the likers; tid is rebuilt
 * from postId on each parse, and pics is kept pointing at the same array as picPaths.
 */
package cn.ralvitor.ecalendar.bean;

import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A life-circle post or reply as its detail page shows it.
 */
public class LifeReplyBean {
    public boolean autoPlayVideo;
    public String avatar = "";
    public String categoryId = "";
    public String city = "";
    public int collectState;
    public int commentCount;
    public int commentOnly;
    public String content = "";
    public String coverUrl = "";
    public int downCount;
    public int gender;
    public int hasDowned;
    public int hasPraised;
    /** What a post shares inside the app (an article, video or link card); empty when none. */
    public InnerShare innerShare = null;
    public boolean isDaren;
    public int isMine;
    public boolean isVip;
    public String nick = "";
    /** An int, as the likers list (ZanListActivity) reads it. */
    public int postId;
    public int praiseCount;
    public long recordTime;
    public String remindJson = "";
    public int shareCount;
    public String shareLink = "";
    public String shareTitle = "";
    public int showTime;
    public String timeText = "";
    public String time = "";
    public int titleType;
    public String title = "";
    public String type = "";
    public String url = "";
    public String userKey = "";
    public String videoUrl = "";
    /** topics of the text, JSON as the server sends it */
    public String topics = "";
    public String[] picPaths = new String[0];
    /**
     * Starts as the very array held by picPaths, and parse reassigns both together, so reading
     * either name gives the same pictures.
     */
    public String[] pics = picPaths;
    public String tid = "";
    public ArrayList<ZanUser> zanUsers = new ArrayList<>();

    /** A user who liked the post. */
    public static class ZanUser {
        public String userKey = "";
        public String nick = "";
        public String avatar = "";
    }

    /**
     * Reads a post detail (type 0) or a reply (type 1) from its JSON.
     */
    public void parseByType(int type, String json) {
        // type is not read: a post detail and a reply go through the same parse, which reads the
        // same keys for both.
        parse(json);
    }

    /**
     * Reads the post from its JSON: texts, author, counters, pictures and who liked it.
     */
    public void parse(String json) {
        // A null string leaves every field as it was; malformed JSON is caught below and also
        // changes nothing, since the constructor throws before any field is set.
        if (json == null) {
            return;
        }
        try {
            JSONObject o = new JSONObject(json);
            // The fields are read from "data" when the answer wraps the post in it, otherwise from
            // the top level object.
            if (o.optJSONObject("data") != null) {
                o = o.optJSONObject("data");
            }
            autoPlayVideo = o.optBoolean("autoPlayVideo", autoPlayVideo);
            avatar = o.optString("avatar", avatar);
            categoryId = o.optString("categoryId", categoryId);
            city = o.optString("city", city);
            collectState = o.optInt("collectState", collectState);
            commentCount = o.optInt("commentCount", commentCount);
            commentOnly = o.optInt("commentOnly", commentOnly);
            content = o.optString("content", content);
            coverUrl = o.optString("coverUrl", coverUrl);
            downCount = o.optInt("downCount", downCount);
            gender = o.optInt("gender", gender);
            hasDowned = o.optInt("hasDowned", hasDowned);
            hasPraised = o.optInt("hasPraised", hasPraised);
            JSONObject share = o.optJSONObject("innerShare");
            // innerShare is replaced only when an "innerShare" object is present, so a later parse
            // without one keeps the earlier card. Each field falls back to a second key: imageUrl
            // comes from "imageUrl", else "image", else empty, and isVideo from "isVideo", else
            // "has_video", else false.
            if (share != null) {
                innerShare = new InnerShare();
                innerShare.imageUrl = share.optString("imageUrl", share.optString("image"));
                innerShare.title = share.optString("title");
                innerShare.desc = share.optString("desc");
                innerShare.url = share.optString("url", share.optString("link"));
                innerShare.isVideo = share.optBoolean("isVideo", share.optBoolean("has_video"));
            }
            isDaren = o.optBoolean("isDaren", isDaren);
            isMine = o.optInt("isMine", isMine);
            isVip = o.optBoolean("isVip", isVip);
            nick = o.optString("nick", nick);
            postId = o.optInt("postId", postId);
            praiseCount = o.optInt("praiseCount", praiseCount);
            recordTime = o.optLong("recordTime", recordTime);
            remindJson = o.optString("remindJson", remindJson);
            shareCount = o.optInt("shareCount", shareCount);
            shareLink = o.optString("shareLink", shareLink);
            shareTitle = o.optString("shareTitle", shareTitle);
            showTime = o.optInt("showTime", showTime);
            timeText = o.optString("timeText", timeText);
            time = o.optString("time", time);
            titleType = o.optInt("titleType", titleType);
            title = o.optString("title", title);
            type = o.optString("type", type);
            url = o.optString("url", url);
            userKey = o.optString("userKey", userKey);
            videoUrl = o.optString("videoUrl", videoUrl);
            topics = o.optString("topics", topics);
            // tid is the decimal text of postId, e.g. postId 1234 gives "1234", or "0" when no
            // postId has been read.
            tid = postId + "";
            JSONArray pics = o.optJSONArray("pics");
            // Both picture arrays are replaced only when "pics" is present; an empty JSON array
            // gives empty arrays.
            if (pics != null) {
                picPaths = new String[pics.length()];
                for (int i = 0; i < pics.length(); i++) {
                    picPaths[i] = pics.optString(i);
                }
                this.pics = picPaths;
            }
            JSONArray zans = o.optJSONArray("zan_users");
            // The likers are cleared and refilled only when "zan_users" is present. getJSONObject
            // throws for an entry that is not an object, which ends the parse in the catch below
            // and keeps the likers read so far.
            if (zans != null) {
                zanUsers.clear();
                for (int i = 0; i < zans.length(); i++) {
                    JSONObject z = zans.getJSONObject(i);
                    ZanUser u = new ZanUser();
                    u.userKey = z.optString("userKey", "");
                    u.nick = z.optString("nick", "");
                    u.avatar = z.optString("avatar", "");
                    zanUsers.add(u);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The card a post shares inside the app. */
    public static class InnerShare {
        public String imageUrl = "";
        public String title = "";
        public String desc = "";
        public String url = "";
        public boolean isVideo;
    }
}
