package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.AccountManager2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The life circle's write calls on the community server: comment and reply, like/unlike posts and
 * comments, report, delete, publish a comment with pictures and place. Each call blocks (callers
 * run it on a worker thread) and returns the server's answer text ("" when nothing came back);
 * callers read its "status" (1000 ok, 1005 already reported, 4010 gone) and optional
 * data.credits. Also turns post text into display text with its #topics# and links marked.
 */
public class LifeApiManager {
    private static final int TOPIC_COLOR = Color.parseColor("#3e7ccb");
    private static final Pattern TOPIC = Pattern.compile("#[^#\\n]{1,40}#");
    private static final Pattern LINK = Pattern.compile("(https?|zhwnl)://[\\w\\-./?%&=:#+~]+");
    private static LifeApiManager instance;

    public static synchronized LifeApiManager getInstance() {
        if (instance == null) {
            instance = new LifeApiManager();
        }
        return instance;
    }

    private Hashtable<String, String> params(Context context) {
        Hashtable<String, String> params = new Hashtable<>();
        CommonParams.addCommonParams(context, params);
        AccountManager2 account = AccountManager2.getInstance(context);
        params.put("uid", account.getUid());
        params.put("acctk", account.getAccessToken());
        params.put("locale", "zh_CN");
        return params;
    }

    private String send(String url, Hashtable<String, String> params) {
        // The signature covers every parameter, so it is added last.
        params.put("app_sign", CommonUtils.getAppSign(params));
        try {
            String result = CommonParams.getInstance().post(url, params);
            return result == null ? "" : result;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static void put(Hashtable<String, String> params, String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    /** Comments on a post, or answers the comment replyTo ("" for none). */
    public String reply(Context context, String content, String postId, String replyTo, String imgs) {
        Hashtable<String, String> params = params(context);
        put(params, "post_id", postId);
        put(params, "content", content);
        put(params, "to_comment_id", replyTo);
        put(params, "imgs", imgs);
        return send(ApiUrls.commentReplyUrl, params);
    }

    /** Answers a comment from the message centre: post tid, comment oid, base comment pid. */
    public String sendReply(Context context, String content, String tid, String oid, String pid) {
        Hashtable<String, String> params = params(context);
        put(params, "post_id", tid);
        put(params, "content", content);
        put(params, "to_comment_id", oid);
        put(params, "base_comment_id", pid);
        return send(ApiUrls.commentReplyUrl, params);
    }

    /** Answers a message: topicID = post, noteID = the comment answered, commentId = its base. */
    public String postReply(Context context, String content, String topicID, String noteID, String commentId) {
        return sendReply(context, content, topicID, noteID, commentId);
    }

    /** Publishes a comment with pictures (JSON list), place and optional share to the circle. */
    public String publishComment(Context context, String content, String postId, String replyTo,
                                 String imgsJson, String lat, String lon, String address,
                                 String address2, String cityKey, String baseCommentId, int adItemId,
                                 String shareLink, int headlineCategoryId, String userKey) {
        Hashtable<String, String> params = params(context);
        put(params, "post_id", postId);
        put(params, "content", content);
        put(params, "to_comment_id", replyTo);
        put(params, "imgs", imgsJson);
        put(params, "lat", lat);
        put(params, "lon", lon);
        put(params, "address", address);
        put(params, "display_address", address2);
        put(params, "city_key", cityKey);
        put(params, "base_comment_id", baseCommentId);
        params.put("item_id", adItemId + "");
        put(params, "share_link", shareLink);
        params.put("headline_category_id", headlineCategoryId + "");
        put(params, "author_key", userKey);
        return send(ApiUrls.commentReplyUrl, params);
    }

    /** Likes (praise) or unlikes a post; userKey is the author's, itemId the feed item's. */
    public String praise(Context context, String postId, String userKey, boolean praise, int itemId, boolean fromDetail) {
        Hashtable<String, String> params = params(context);
        put(params, "post_id", postId);
        put(params, "author_key", userKey);
        params.put("item_id", itemId + "");
        params.put("source", fromDetail ? "detail" : "list");
        return send(praise ? ApiUrls.postPraiseUrl : ApiUrls.postPraiseCancelUrl, params);
    }

    public String praise(Context context, String postId, boolean praise, int itemId, boolean fromDetail) {
        return praise(context, postId, "", praise, itemId, fromDetail);
    }

    /** Reports a post for a reason (6 = other). */
    public String report(Context context, String postId, int reason) {
        Hashtable<String, String> params = params(context);
        put(params, "post_id", postId);
        params.put("report_reason", reason + "");
        return send(ApiUrls.reportPostUrl, params);
    }

    /** Deletes one's own post (commentOnly: a post that is only a comment thread). */
    public String deletePost(Context context, String postId, boolean commentOnly) {
        Hashtable<String, String> params = params(context);
        put(params, "post_id", postId);
        params.put("comment_only", commentOnly ? "1" : "0");
        return send(ApiUrls.postDeleteUrl, params);
    }

    public String deleteComment(Context context, String commentId) {
        Hashtable<String, String> params = params(context);
        put(params, "comment_id", commentId);
        return send(ApiUrls.commentDeleteUrl, params);
    }

    public String reportComment(Context context, String commentId, int reason) {
        Hashtable<String, String> params = params(context);
        put(params, "comment_id", commentId);
        params.put("report_reason", reason + "");
        return send(ApiUrls.reportCommentsUrl, params);
    }

    public String praiseComment(Context context, String commentId, boolean praise) {
        Hashtable<String, String> params = params(context);
        put(params, "comment_id", commentId);
        return send(praise ? ApiUrls.commentPraiseUrl : ApiUrls.commentPraiseCancelUrl, params);
    }

    /**
     * A post's text for display: #topic# runs coloured, links (and the topics' links named in
     * topics, a JSON list of {name, url} or {title, link}) clickable when clickable is set.
     */
    public static CharSequence parseContent(String content, String topics, boolean clickable) {
        Context context = cn.ralvitor.ecalendar.common.ApplicationManager.sContext;
        SpannableStringBuilder text = new SpannableStringBuilder(content == null ? "" : content);
        if (text.length() == 0) {
            return text;
        }
        ArrayList<String[]> named = new ArrayList<>();
        if (!TextUtils.isEmpty(topics)) {
            try {
                JSONArray array = new JSONArray(topics);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    if (o != null) {
                        named.add(new String[]{o.optString("name", o.optString("title")),
                                o.optString("url", o.optString("link"))});
                    }
                }
            } catch (Exception e) {
                // not a list: plain text only
            }
        }
        String plain = text.toString();
        Matcher m = TOPIC.matcher(plain);
        while (m.find()) {
            text.setSpan(new ForegroundColorSpan(TOPIC_COLOR), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (clickable) {
                String name = plain.substring(m.start() + 1, m.end() - 1);
                String url = "";
                for (String[] t : named) {
                    if (name.equals(t[0]) && !TextUtils.isEmpty(t[1])) {
                        url = t[1];
                    }
                }
                if (context != null) {
                    text.setSpan(new TopicSpan(context, url), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        Matcher l = LINK.matcher(plain);
        while (l.find()) {
            text.setSpan(new ForegroundColorSpan(TOPIC_COLOR), l.start(), l.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (clickable) {
                text.setSpan(new URLSpan(l.group()), l.start(), l.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }

    /**
     * A notice's text in display pieces: the text with its topics and links marked, then, when
     * there is a jump link, a clickable "detail" piece.
     */
    public ArrayList<CharSequence> buildRichText(Context context, String text, String jumpUrl) {
        ArrayList<CharSequence> pieces = new ArrayList<>();
        pieces.add(parseContent(text, "", true));
        if (!TextUtils.isEmpty(jumpUrl)) {
            SpannableStringBuilder link = new SpannableStringBuilder("查看详情");
            link.setSpan(new URLSpan(jumpUrl), 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            link.setSpan(new ForegroundColorSpan(TOPIC_COLOR), 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            pieces.add(link);
        }
        return pieces;
    }
}
