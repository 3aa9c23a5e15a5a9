/*
 * Builds a feed post model from a server JSON object. parse accepts only the types RTEXT, PHOTO
 * and EXT_URL, and returns null for null input or any other type. It fills user, cover, image,
 * stats, circle, share and ad data from optional nested values, leaving each field at its default
 * when its key is absent. getPreview picks the text that parse turns into tags, and
 * getDisplayTitle picks the first non-empty of title, summary and content.
 */
package cn.ralvitor.ecalendar.tools.life.bean;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.LifeTimeMainBgBean;
import cn.ralvitor.ecalendar.bean.gson.FishActivityBeanExtend;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.LifeApiManager;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeTimePost {
    /**
     * Set from circle.is_city_circle; it stays 0 when no circle object is present.
     */
    public int isCityCircle;
    /**
     * Null unless the JSON carries a share_json object.
     */
    public ShareInfo shareInfo;
    /**
     * Null unless the JSON carries an ads object; when present it also receives the post id and
     * counters.
     */
    public LifeTimeMainBgBean adBean;

    public int id = 0;
    public String avatar = "";
    public String nick = "";
    public String lastUserNick = "";
    public String lastUserAvatar = "";
    public String lastUserTag = "";
    public String userKey = "";
    /**
     * -1 stands for unset, and parse keeps -1 when user.sex is absent.
     */
    public int sex = -1;
    public String coverUrl = "";
    public int coverWidth = 0;
    public int coverHeight = 0;
    public String content = "";
    public String title = "";
    public String summary = "";
    public int highlight = 0;
    public FishActivityBeanExtend activity = null;
    /**
     * Built in parse by LifeApiManager.parseContent from getPreview() and goOut.
     */
    public CharSequence tags = null;
    public String shareLink = "";
    public String goOut = "";
    public String timeText = "";
    /**
     * Image URLs from attachment_address; when none are found, a non-empty cover URL becomes the
     * only entry.
     */
    public ArrayList<String> images = new ArrayList<>();
    /**
     * Holds the value of is_like, which parse also copies into adBean.praiseState; like totals
     * live in statLikes.
     */
    public int likeCount = 0;
    public int unlikeCount = 0;
    public int statLikes = 0;
    public int statUnlikes = 0;
    public int statShares;
    public int statComments = 0;
    public int isMyPost = 0;
    public int gdtDisplay = 0;
    public int collectCount = 0;
    public int isCollected = 0;
    /**
     * PHOTO only for a post built directly; parse overwrites it with the JSON type, or with an
     * empty string when that key is missing.
     */
    public String type = "PHOTO";
    /**
     * Taken from create_time (0 when absent) and turned into timeText by CommonUtils.formatTime.
     */
    public long createTime;
    public String callbackData = "";
    public int isAnchor = 0;
    public boolean isForbidden = false;

    public String contentModel = "";

    public String circleId = "";
    public String circleName = "";

    /**
     * The source object, kept by reference once parse has accepted the type.
     */
    public JSONObject rawJson;

    public static LifeTimePost parse(JSONObject json) {
        if (json == null) return null;
        LifeTimePost post = new LifeTimePost();
        post.id = json.optInt("id", 0);
        // A missing type gives an empty string, which fails the type check below, so parse returns
        // null.
        post.type = json.optString("type", "");
        post.title = json.optString("title", "");
        post.content = json.optString("content", "");
        post.summary = json.optString("summary", "");

        // Example: type "VIDEO" or "" skips the whole block and reaches the final return null.
        if (post.type.equals("RTEXT") || post.type.equals("PHOTO") || post.type.equals("EXT_URL")) {
            JSONArray jPraiseList = json.optJSONArray("praise_list");
            if (jPraiseList != null && jPraiseList.length() > 0) {
                // A malformed entry ends the loop; entries parsed before it stay in praiseList and
                // later ones are dropped.
                for (int i = 0, len = jPraiseList.length(); i < len; i++)
                    try {
                        JSONObject jO = jPraiseList.getJSONObject(i);
                        PraiseData praiseData = new PraiseData();
                        praiseData.parseJson(jO);
                        post.praiseList.add(praiseData);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        break;
                    }

            }
            JSONObject jUser = json.optJSONObject("user");
            if (jUser != null) {
                post.avatar = jUser.optString("avatar", "");
                post.nick = jUser.optString("nick", "");
                post.userKey = jUser.optString("userKey", "");
                post.sex = jUser.optInt("sex", -1);
                post.lastUserNick = jUser.optString("last_user_nick", "");
                post.lastUserAvatar = jUser.optString("last_user_avatar", "");
                post.lastUserTag = jUser.optString("last_user_tag", "");
                // optInt without a default yields 0 when status is missing, replacing -1; with no
                // user object, status keeps -1.
                post.status = jUser.optInt("status");
                // Only the value 1 counts for vip_status and expert_status; any other number or a
                // missing key gives false.
                post.isVip = jUser.optInt("vip_status", 0) == 1;
                post.isExpert = jUser.optInt("expert_status", 0) == 1;
            }

            JSONObject jCover = json.optJSONObject("cover");
            if (jCover != null) {
                post.coverUrl = jCover.optString("url", "");
                post.coverWidth = jCover.optInt("width");
                post.coverHeight = jCover.optInt("height");
            }

            // attachment_address carries JSON encoded as a string, so it is parsed again; an error
            // keeps the images added so far, and parse continues with the rest of the post.
            String attachment = json.optString("attachment_address", "");
            if (!TextUtils.isEmpty(attachment)) {
                try {
                    JSONObject attachObj = new JSONObject(attachment);
                    JSONArray array = attachObj.optJSONArray("img");
                    int imgNum = array != null ? array.length() : 0;
                    for (int j = 0; j < imgNum; j++) {
                        post.images.add(array.getString(j));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            // active_json is also a JSON string, mapped with Gson onto FishActivityBeanExtend;
            // activity stays null when the string is empty.
            String fishActivityStr = json.optString("active_json", "");
            if (!TextUtils.isEmpty(fishActivityStr)) {
                post.activity = new Gson().fromJson(fishActivityStr, FishActivityBeanExtend.class);
            }

            post.highlight = json.optInt("highlight", 0);
            post.shareLink = json.optString("share_link", "");
            // Read from the key isForbiden as written; optBoolean gives false when it is absent.
            post.isForbidden = json.optBoolean("isForbiden");
            post.goOut = json.optString("go_out", "");

            post.likeCount = json.optInt("is_like", 0);
            post.unlikeCount = json.optInt("is_unlike", 0);

            post.createTime = json.optLong("create_time", 0);
            post.timeText = CommonUtils.formatTime(post.createTime);
            // This must run after type, content, summary and goOut are set, because getPreview and
            // goOut supply the tag text.
            post.tags = LifeApiManager.parseContent(post.getPreview(), post.goOut, true);

            JSONObject jStats = json.optJSONObject("stats");
            if (jStats != null) {
                post.statLikes = jStats.optInt("like", 0);
                post.statUnlikes = jStats.optInt("unlike", 0);
                post.statShares = jStats.optInt("share", 0);
                post.statComments = jStats.optInt("comments", 0);
                post.collectCount = jStats.optInt("collectNum", 0);
                post.isCollected = jStats.optInt("isCollect", 0);
            }

            int sourceType = json.optInt("source_type", -1);
            // For source_type 0 with no last_user_tag, the tag becomes the formatted creation
            // time, the same text as timeText.
            if (sourceType == 0 && TextUtils.isEmpty(post.lastUserTag)) {
                post.lastUserTag = CommonUtils.formatTime(post.createTime);
            }

            post.isMyPost = json.optInt("is_my_post", 0);
            // Example: no attachment images and cover url "a.jpg" gives images = ["a.jpg"]; if
            // attachment images exist, the cover is not added.
            if (post.images.size() == 0 && !TextUtils.isEmpty(post.coverUrl)) {
                post.images.add(post.coverUrl);
            }

            post.gdtDisplay = json.optInt("gdt_display", 0);
            post.callbackData = json.optString("callbackData", "");

            post.isAnchor = json.optInt("is_anchor");
            post.contentModel = json.optString("content_model");

            JSONObject jCircle = json.optJSONObject("circle");
            if (jCircle != null) {
                post.circleId = jCircle.optString("id", "");
                post.circleName = jCircle.optString("name", "");
                post.isCityCircle = jCircle.optInt("is_city_circle");
            }

            post.rawJson = json;

            JSONObject shareJson = json.optJSONObject("share_json");
            if (shareJson != null) {
                post.shareInfo = new ShareInfo();
                post.shareInfo.parseJson(shareJson);
            }

            // The ad bean is filled from ads and then given this post's id, comment count, like
            // count and like flag, so statComments, statLikes and likeCount must be parsed before
            // this step.
            JSONObject jAds = json.optJSONObject("ads");
            if (jAds != null) {
                post.adBean = new LifeTimeMainBgBean();
                post.adBean.parseAdJson(jAds);
                post.adBean.postId = post.id;
                post.adBean.commentCount = post.statComments;
                post.adBean.praiseCount = post.statLikes;
                post.adBean.praiseState = post.likeCount;
            }
            return post;
        }
        return null;
    }

    /**
     * RTEXT previews its summary, PHOTO and EXT_URL their content, and every other type an empty
     * string; type must not be null.
     */
    public String getPreview() {
        if (type.equals("RTEXT")) {
            return summary;
        } else if (type.equals("PHOTO")) {
            return content;
        } else if (type.equals("EXT_URL")) {
            return content;
        }
        return "";
    }

    /**
     * Example: title "", summary "Hi" and content "Long text" give "Hi"; when all three are empty,
     * the empty content is returned.
     */
    public String getDisplayTitle() {
        if (!TextUtils.isEmpty(title)) {
            return title;
        } else if (!TextUtils.isEmpty(summary)) {
            return summary;
        } else {
            return content;
        }
    }

    /**
     * Filled only by parse, from praise_list, in list order.
     */
    public ArrayList<PraiseData> praiseList = new ArrayList<>();
    /**
     * status, isVip and isExpert come from the user object in parse; without one they keep -1,
     * false and false.
     */
    public int status = -1;
    public boolean isVip = false;
    public boolean isExpert = false;
}
