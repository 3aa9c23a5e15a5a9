/*
 * Stand-in endpoints of the community server (ApiUrls' lizhi host): posts and their comments,
 * likes, reports, deletes and publishing, who liked a post, private messages (dialogs) with
 * blocking and user reports, and the picture upload of the account host. Part of the local web
 * stand-in (WebStandIn). Users and posts are seeded from stubs/data/life.json; everything posted
 * is kept in memory per server start. The caller is the request's "uid" (or acctk's user).
 *
 * Envelope {status, desc, data}; status 1000 ok, 4010 post gone, 1005 already reported,
 * 1001 bad request (missing or empty fields), 1004 not logged in.
 *  - postDetailUrl / cdnPostDetailUrl / postDetailDynamicUrl (GET post_id or id; a logged-in
 *    caller's read history gains the post): the post as
 *    LifeReplyBean reads it: {postId, type, title, content, nick, avatar, userKey, isVip,
 *    isDaren, isMine, timeText, praiseCount, hasPraised, downCount, hasDowned, shareCount,
 *    commentCount, pics[], zan_users[{userKey,nick,avatar}], shareLink, shareTitle}.
 *  - commentListUrl (GET post_id, order_type 1 = newest first, 4 = most liked, page): top-level
 *    page and total (pages), data:[comment] with 20 a page; a comment is {id, user:{avatar,
 *    nick, userKey}, reply_to:{reply2comments_nick, reply2comments_id}, content, create_time,
 *    own, has_praised, praise_num, imgs[], post_id, subListCount, subList[]}.
 *  - commentReplyUrl (POST post_id, content, to_comment_id, base_comment_id, imgs): adds a
 *    comment; empty content is refused (1001). data:{id, credits:0}. commentMoreUrl
 *    (comment_id, page): that comment and its replies, in the list shape.
 *  - commentPraiseUrl / commentPraiseCancelUrl (comment_id), commentDeleteUrl (comment_id; own
 *    comments only), reportCommentsUrl (comment_id; 1005 the second time).
 *  - postPraiseUrl / postPraiseCancelUrl, postTreadUrl / postTreadCancelUrl (post_id): a user
 *    likes a post at most once. reportPostUrl (post_id; 1005 the second time), postDeleteUrl
 *    (post_id; own posts only), postingUrl (POST content, cover, attachment_address {"img":[...]},
 *    share_json...; empty content and no pictures refused with 4001).
 *  - praiseListUrl (post_id, timestamp): {has_next, array:[{userKey,nick,avatar,timestamp,
 *    isSelf,attention_status,expert_status,vip_status,sex}]}, newest first, 20 a page.
 *  - postCollectStatsUrl: status only.
 *  - msgListUrl (uid, lastUpdateTime): the caller's messages after that time, oldest first, at
 *    most 30: comments on their posts (tag "comment", tagId 1), answers to their comments
 *    ("reply", tagId 6), likes of their posts ("praise", tagId 2): the tagId is the kind the
 *    message centre files them under (1/6 replies, 2 follows and likes); content is the JSON
 *    text the message centre reads.
 *  - lifeCircleUrl (circle_id, page): the circle's head and its posts, newest first, 20 a page,
 *    each with its picture as the gallery entry ("ads"). dayPicsUrl: data:{post:{data:[a picture
 *    a day for the last seven days: id, post_id, title, desc, bg_url, start_time, end_time,
 *    praise_count, praise_state, comment_count]}}.
 *  - dialogDetailsUrl (uid, uuid, count, cursor): {nextCursor, hasMore, shield, otherInfo:{name,
 *    userKey, uid, vip, expert}, list:[{type, messageId, sendTime, status, message:{content,
 *    width, height}, userInfo:{sender, name, avatar}}]} newest first, paged by messageId cursor.
 *  - dialogSendUrl (uid, uuid, type 1 text / 2 picture, content, width, height): data:{result,
 *    messageId, message}; result 1 sent, 2 the other user blocked you, 3 you blocked them,
 *    4 empty content.
 *  - dialogShieldUpdateUrl (uid, uuid, toStatus 2 block / 1 unblock), dialogShieldListUrl
 *    (uid, page): {hasMore, desc, list:[{uid, avatar, name, userKey, postCount, fansCount,
 *    isShield}]}.
 *  - reportUserUrl (illegal_uid, report_reason): 1005 when the caller reported that user before.
 *  - fileUploadUrl (multipart POST): keeps the request body and answers data:{url}; that url
 *    hands the kept body back (enough for the app, which only shows and sends the url).
 */
package cn.ralvitor.standin;

import cn.ralvitor.ecalendar.common.ApiUrls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static cn.ralvitor.standin.WebStandIn.obj;
import static cn.ralvitor.standin.WebStandIn.ok;
import static cn.ralvitor.standin.WebStandIn.status;
import static cn.ralvitor.standin.WebStandIn.str;

public class CommunityRoutes implements WebStandIn.Routes {

    public static final String UPLOAD_HOST = "http://static.example/upload/";

    private WebStandIn server;
    private final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
    private final Map<String, Post> posts = new LinkedHashMap<String, Post>();
    private final Map<String, List<JsonObject>> dialogs = new LinkedHashMap<String, List<JsonObject>>();
    private final Set<String> shields = new LinkedHashSet<String>();
    private final Set<String> reports = new LinkedHashSet<String>();
    private final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();

    /** A post with its comments and who liked it (uid -> time). */
    public static final class Post {
        public final JsonObject data;
        public final List<JsonObject> comments = new ArrayList<JsonObject>();
        public final Map<String, Long> praises = new LinkedHashMap<String, Long>();
        public final Set<String> treads = new LinkedHashSet<String>();
        public boolean deleted;

        Post(JsonObject data) {
            this.data = data;
        }
    }

    @Override
    public void register(WebStandIn s) {
        this.server = s;
        JsonObject seed = WebStandIn.data("life.json").getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(str(u, "uid", ""), u);
        }
        for (JsonElement e : seed.getAsJsonArray("posts")) {
            JsonObject p = WebStandIn.copy(e.getAsJsonObject());
            Post post = new Post(p);
            JsonArray comments = p.has("comments") ? p.getAsJsonArray("comments") : new JsonArray();
            p.remove("comments");
            for (JsonElement c : comments) {
                JsonObject comment = c.getAsJsonObject();
                comment.addProperty("id", server.nextId());
                comment.addProperty("post_id", str(p, "postId", ""));
                post.comments.add(comment);
            }
            posts.put(str(p, "postId", ""), post);
        }

        WebStandIn.Handler detail = new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                Post post = posts.get(r.param("post_id", r.param("id", "")));
                if (post == null || post.deleted) {
                    return status(4010, "post deleted");
                }
                if (r.uid().length() > 0) {
                    remember(r, str(post.data, "postId", ""));
                }
                return ok(detailJson(post, r.uid()));
            }
        };
        s.get(ApiUrls.postDetailUrl, detail);
        s.get(ApiUrls.cdnPostDetailUrl, detail);
        s.get(ApiUrls.postDetailDynamicUrl, detail);

        s.any(ApiUrls.commentListUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                Post post = posts.get(r.param("post_id", ""));
                if (post == null || post.deleted) {
                    return status(4010, "post deleted");
                }
                List<JsonObject> all;
                synchronized (post) {
                    all = new ArrayList<JsonObject>(post.comments);
                }
                if (r.intParam("order_type", 1) == 4) {
                    Collections.sort(all, new Comparator<JsonObject>() {
                        public int compare(JsonObject a, JsonObject b) {
                            return praiseCount(b) - praiseCount(a);
                        }
                    });
                } else {
                    Collections.reverse(all);
                }
                WebStandIn.Page<JsonObject> page = WebStandIn.Page.of(all, r.intParam("page", 1), 20);
                JsonArray data = new JsonArray();
                for (JsonObject c : page.items) {
                    data.add(commentJson(c, r.uid()));
                }
                JsonObject o = ok(data);
                o.addProperty("page", page.page);
                o.addProperty("total", Math.max(1, page.totalPages));
                return o;
            }
        });

        s.any(ApiUrls.commentReplyUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String uid = r.uid();
                if (uid.length() == 0) {
                    return status(1004, "login first");
                }
                Post post = posts.get(r.param("post_id", ""));
                if (post == null || post.deleted) {
                    return status(4010, "post deleted");
                }
                String content = r.param("content", "").trim();
                if (content.length() == 0 && r.param("imgs", "").length() == 0) {
                    return status(1001, "empty comment");
                }
                JsonObject c = new JsonObject();
                long id = server.nextId();
                c.addProperty("id", id);
                c.addProperty("uid", uid);
                c.addProperty("content", content);
                c.addProperty("post_id", str(post.data, "postId", ""));
                c.addProperty("create_time", System.currentTimeMillis());
                c.addProperty("to_comment_id", r.param("to_comment_id", ""));
                c.addProperty("base_comment_id", r.param("base_comment_id", ""));
                c.add("imgs", WebStandIn.jsonOrString(r.param("imgs", "[]")));
                synchronized (post) {
                    post.comments.add(c);
                }
                return ok(obj("id", id, "credits", 0, "task_name", ""));
            }
        });

        s.any(ApiUrls.commentMoreUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String id = r.param("comment_id", "");
                List<JsonObject> replies = new ArrayList<JsonObject>();
                for (Post post : posts.values()) {
                    synchronized (post) {
                        for (JsonObject c : post.comments) {
                            if (str(c, "id", "").equals(id) || str(c, "to_comment_id", "").equals(id)
                                    || str(c, "base_comment_id", "").equals(id)) {
                                replies.add(c);
                            }
                        }
                    }
                }
                WebStandIn.Page<JsonObject> page = WebStandIn.Page.of(replies, r.intParam("page", 1), 20);
                JsonArray data = new JsonArray();
                for (JsonObject c : page.items) {
                    data.add(commentJson(c, r.uid()));
                }
                JsonObject o = ok(data);
                o.addProperty("page", page.page);
                o.addProperty("total", Math.max(1, page.totalPages));
                return o;
            }
        });
        s.any(ApiUrls.commentPraiseUrl, commentPraise(true));
        s.any(ApiUrls.commentPraiseCancelUrl, commentPraise(false));
        s.any(ApiUrls.commentDeleteUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String id = r.param("comment_id", r.param("id", ""));
                for (Post post : posts.values()) {
                    synchronized (post) {
                        for (JsonObject c : post.comments) {
                            if (str(c, "id", "").equals(id)) {
                                if (!str(c, "uid", "").equals(r.uid())) {
                                    return status(1003, "not your comment");
                                }
                                post.comments.remove(c);
                                return ok(null);
                            }
                        }
                    }
                }
                return status(4010, "comment gone");
            }
        });
        s.any(ApiUrls.reportCommentsUrl, report("comment", "comment_id"));
        s.any(ApiUrls.reportPostUrl, report("post", "post_id"));
        s.any(ApiUrls.reportUserUrl, report("user", "illegal_uid"));

        s.any(ApiUrls.postPraiseUrl, postPraise(true));
        s.any(ApiUrls.postPraiseCancelUrl, postPraise(false));
        s.any(ApiUrls.postTreadUrl, postTread(true));
        s.any(ApiUrls.postTreadCancelUrl, postTread(false));
        s.any(ApiUrls.postCollectStatsUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                return ok(null);
            }
        });
        s.any(ApiUrls.postDeleteUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                Post post = posts.get(r.param("post_id", r.param("id", "")));
                if (post == null || post.deleted) {
                    return status(4010, "post deleted");
                }
                if (!str(post.data, "uid", "").equals(r.uid())) {
                    return status(1003, "not your post");
                }
                post.deleted = true;
                return ok(null);
            }
        });
        s.any(ApiUrls.postingUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String uid = r.uid();
                if (uid.length() == 0) {
                    return status(1004, "login first");
                }
                String content = r.param("content", "").trim();
                JsonArray picList = new JsonArray();
                JsonElement attachment = WebStandIn.jsonOrString(r.param("attachment_address", ""));
                if (attachment.isJsonObject() && attachment.getAsJsonObject().has("img")
                        && attachment.getAsJsonObject().get("img").isJsonArray()) {
                    for (JsonElement img : attachment.getAsJsonObject().getAsJsonArray("img")) {
                        picList.add(img.isJsonObject() ? new com.google.gson.JsonPrimitive(str(img.getAsJsonObject(), "url", str(img.getAsJsonObject(), "path", ""))) : img);
                    }
                }
                if (picList.size() == 0 && r.param("cover", "").length() > 0) {
                    picList.add(r.param("cover", ""));
                }
                String pics = picList.toString();
                if (content.length() == 0 && picList.size() == 0) {
                    return status(4001, "empty post");
                }
                JsonObject p = new JsonObject();
                String id = String.valueOf(server.nextId());
                p.addProperty("postId", id);
                p.addProperty("type", pics.length() > 2 ? "PHOTO" : "RTEXT");
                p.addProperty("title", r.param("title", ""));
                p.addProperty("content", content);
                p.addProperty("uid", uid);
                p.add("pics", picList);
                p.addProperty("createTime", System.currentTimeMillis());
                posts.put(id, new Post(p));
                return ok(obj("post_id", id, "credits", 0, "task_name", ""));
            }
        });
        s.any(ApiUrls.praiseListUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                Post post = posts.get(r.param("post_id", r.param("id", "")));
                JsonArray array = new JsonArray();
                boolean hasNext = false;
                if (post != null) {
                    List<Map.Entry<String, Long>> all;
                    synchronized (post) {
                        all = new ArrayList<Map.Entry<String, Long>>(post.praises.entrySet());
                    }
                    Collections.reverse(all);
                    long before = r.longParam("timestamp", 0);
                    int n = 0;
                    for (Map.Entry<String, Long> e : all) {
                        if (before > 0 && e.getValue() >= before) {
                            continue;
                        }
                        if (n == 20) {
                            hasNext = true;
                            break;
                        }
                        JsonObject u = user(e.getKey());
                        array.add(obj("userKey", str(u, "userKey", ""), "nick", str(u, "nick", ""),
                                "avatar", str(u, "avatar", ""), "timestamp", e.getValue(),
                                "isSelf", e.getKey().equals(r.uid()) ? 1 : 0, "attention_status", 0,
                                "expert_status", intOf(u, "expert"), "vip_status", intOf(u, "vip"),
                                "sex", intOf(u, "sex")));
                        n++;
                    }
                }
                return ok(obj("has_next", hasNext ? 1 : 0, "array", array));
            }
        });

        // ---- the life circle (the "time" gallery) and the daily pictures of the main screen
        s.any(ApiUrls.lifeCircleUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                List<JsonObject> photos = new ArrayList<JsonObject>();
                for (Post post : posts.values()) {
                    if (!post.deleted) {
                        photos.add(circlePost(post, r.userKey()));
                    }
                }
                Collections.reverse(photos);
                WebStandIn.Page<JsonObject> page = WebStandIn.Page.of(photos, r.intParam("page", 1), 20);
                JsonObject postPage = obj("page", page.page, "total", page.total, "timestamp", System.currentTimeMillis(),
                        "hasNext", page.hasMore ? 1 : 0, "data", WebStandIn.array(page.items));
                String circle = r.param("circle_id", "27");
                return ok(obj("id", circle, "name", "时光", "share_link", "http://community.example/circle/" + circle,
                        "is_attention", 0, "image", obj("url", CoreRoutes.STATIC_IMAGE_URL + "circle" + circle + ".png"),
                        "desc", "每天一张好照片", "is_city_circle", 0,
                        "stat", obj("post_count", photos.size(), "read_count", 0, "attention_count", 0),
                        "banner", new JsonArray(), "top", new JsonArray(), "topic", new JsonArray(), "post", postPage));
            }
        });
        s.any(ApiUrls.dayPicsUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                // one picture a day for the last seven days, newest first
                JsonArray pics = new JsonArray();
                java.util.Calendar day = java.util.Calendar.getInstance();
                day.set(java.util.Calendar.HOUR_OF_DAY, 0);
                day.set(java.util.Calendar.MINUTE, 0);
                day.set(java.util.Calendar.SECOND, 0);
                day.set(java.util.Calendar.MILLISECOND, 0);
                List<Post> all = new ArrayList<Post>(posts.values());
                for (int i = 0; i < 7 && !all.isEmpty(); i++) {
                    Post post = all.get(i % all.size());
                    long start = day.getTimeInMillis();
                    pics.add(obj("id", 900 + i, "post_id", str(post.data, "postId", ""), "title", str(post.data, "title", ""),
                            "desc", str(post.data, "content", ""), "bg_url", CoreRoutes.STATIC_IMAGE_URL + "day" + i + ".png",
                            "action_url", "", "start_time", start, "end_time", start + 86400000L - 1, "time", start,
                            "praise_count", post.praises.size(), "praise_state", post.praises.containsKey(r.userKey()) ? 1 : 0,
                            "comment_count", post.comments.size(), "show_date", 1, "hide_actions", 0));
                    day.add(java.util.Calendar.DAY_OF_MONTH, -1);
                }
                return ok(obj("post", obj("data", pics)));
            }
        });

        // ---- the message centre: what others did to the caller's posts and comments
        s.any(ApiUrls.msgListUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String me = r.uid();
                if (me.length() == 0) {
                    return status(1004, "login first");
                }
                long since = r.longParam("lastUpdateTime", 0);
                List<JsonObject> messages = new ArrayList<JsonObject>();
                for (Post post : posts.values()) {
                    if (post.deleted) {
                        continue;
                    }
                    String postId = str(post.data, "postId", "");
                    boolean mine = str(post.data, "uid", "").equals(me);
                    synchronized (post) {
                        java.util.Set<String> myComments = new java.util.HashSet<String>();
                        for (JsonObject c : post.comments) {
                            if (str(c, "uid", "").equals(me)) {
                                myComments.add(str(c, "id", ""));
                            }
                        }
                        for (JsonObject c : post.comments) {
                            String from = str(c, "uid", "");
                            boolean toMe = myComments.contains(str(c, "to_comment_id", ""));
                            if (from.equals(me) || !(mine || toMe)) {
                                continue;
                            }
                            long time = c.get("create_time").getAsLong();
                            JsonObject u = user(from);
                            JsonObject content = obj("uid", parseLong(from), "from", "comment", "avatar", str(u, "avatar", ""),
                                    "nick", str(u, "nick", ""), "time_stamp", time, "postSummary", str(post.data, "content", ""),
                                    "postId", parseLong(postId), "commentId", c.get("id"), "comment", str(c, "content", ""),
                                    "toCommentId", parseLong(str(c, "to_comment_id", "0")), "userKey", str(u, "userKey", ""),
                                    "expert_status", intOf(u, "expert"), "vip_status", intOf(u, "vip"));
                            messages.add(obj("id", c.get("id"), "messageTime", time, "tagId", toMe ? 6 : 1, "type", 1,
                                    "tag", toMe ? "reply" : "comment", "content", content.toString()));
                        }
                        if (mine) {
                            for (Map.Entry<String, Long> e : post.praises.entrySet()) {
                                if (e.getKey().equals(me)) {
                                    continue;
                                }
                                JsonObject u = user(e.getKey());
                                JsonObject content = obj("uid", parseLong(e.getKey()), "from", "praise", "avatar", str(u, "avatar", ""),
                                        "nick", str(u, "nick", ""), "time_stamp", e.getValue(), "postSummary", str(post.data, "content", ""),
                                        "postId", parseLong(postId), "userKey", str(u, "userKey", ""));
                                messages.add(obj("id", (postId + ":" + e.getKey()).hashCode() & 0x7fffffff, "messageTime", e.getValue(),
                                        "tagId", 2, "type", 1, "tag", "praise", "content", content.toString()));
                            }
                        }
                    }
                }
                List<JsonObject> fresh = new ArrayList<JsonObject>();
                for (JsonObject m : messages) {
                    if (m.get("messageTime").getAsLong() > since) {
                        fresh.add(m);
                    }
                }
                Collections.sort(fresh, new Comparator<JsonObject>() {
                    public int compare(JsonObject a, JsonObject b) {
                        return Long.compare(a.get("messageTime").getAsLong(), b.get("messageTime").getAsLong());
                    }
                });
                if (fresh.size() > 30) {
                    fresh = fresh.subList(0, 30);
                }
                return ok(obj("messages", WebStandIn.array(fresh)));
            }
        });

        // ---- private messages
        s.any(ApiUrls.dialogDetailsUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String me = r.uid();
                String other = r.param("uuid", "");
                if (me.length() == 0) {
                    return status(1004, "login first");
                }
                List<JsonObject> all;
                synchronized (dialogs) {
                    all = new ArrayList<JsonObject>(dialog(me, other));
                }
                Collections.reverse(all);
                long cursor = r.longParam("cursor", -1);
                int count = r.intParam("count", 20);
                JsonArray list = new JsonArray();
                long next = 0;
                boolean more = false;
                for (JsonObject m : all) {
                    if (cursor > 0 && m.get("messageId").getAsLong() >= cursor) {
                        continue;
                    }
                    if (list.size() == count) {
                        more = true;
                        break;
                    }
                    list.add(m);
                    next = m.get("messageId").getAsLong();
                }
                JsonObject u = user(other);
                JsonObject otherInfo = obj("name", str(u, "nick", ""), "userKey", str(u, "userKey", ""),
                        "uid", parseLong(other), "vip", intOf(u, "vip"), "expert", intOf(u, "expert"));
                return ok(obj("nextCursor", next, "hasMore", more ? 1 : 0,
                        "shield", shielded(me, other) ? 2 : 1, "otherInfo", otherInfo, "list", list));
            }
        });
        s.any(ApiUrls.dialogSendUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String me = r.uid();
                String other = r.param("uuid", "");
                if (me.length() == 0) {
                    return status(1004, "login first");
                }
                String content = r.param("content", "");
                if (shielded(other, me)) {
                    return ok(obj("result", 2, "messageId", 0, "message", "对方已屏蔽你的私信"));
                }
                if (shielded(me, other)) {
                    return ok(obj("result", 3, "messageId", 0, "message", "你已屏蔽对方私信,取消屏蔽后才能发送"));
                }
                if (content.trim().length() == 0) {
                    return ok(obj("result", 4, "messageId", 0, "message", "消息内容不能为空"));
                }
                long id = server.nextId();
                JsonObject u = user(me);
                JsonObject m = obj("type", r.intParam("type", 1), "messageId", id,
                        "sendTime", System.currentTimeMillis(), "status", 1,
                        "message", obj("content", content, "width", r.param("width", "0"),
                                "height", r.param("height", "0")),
                        "userInfo", obj("sender", parseLong(me), "name", str(u, "nick", ""),
                                "avatar", str(u, "avatar", "")));
                synchronized (dialogs) {
                    dialog(me, other).add(m);
                }
                return ok(obj("result", 1, "messageId", id, "message", ""));
            }
        });
        s.any(ApiUrls.dialogShieldUpdateUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String me = r.uid();
                if (me.length() == 0) {
                    return status(1004, "login first");
                }
                String key = me + ">" + r.param("uuid", "");
                synchronized (shields) {
                    if ("2".equals(r.param("toStatus", ""))) {
                        shields.add(key);
                    } else {
                        shields.remove(key);
                    }
                }
                return ok(null);
            }
        });
        s.any(ApiUrls.dialogShieldListUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String prefix = r.uid() + ">";
                List<JsonObject> all = new ArrayList<JsonObject>();
                synchronized (shields) {
                    for (String key : shields) {
                        if (key.startsWith(prefix)) {
                            String other = key.substring(prefix.length());
                            JsonObject u = user(other);
                            all.add(obj("uid", parseLong(other), "avatar", str(u, "avatar", ""),
                                    "name", str(u, "nick", ""), "userKey", str(u, "userKey", ""),
                                    "postCount", postCount(other), "fansCount", 0, "isShield", 2));
                        }
                    }
                }
                WebStandIn.Page<JsonObject> page = WebStandIn.Page.of(all, r.intParam("page", 1), 20);
                return ok(obj("hasMore", page.hasMore ? 1 : 0, "desc", "", "list",
                        WebStandIn.array(page.items)));
            }
        });

        // ---- picture upload (account host) and the uploaded pictures
        s.post(ApiUrls.fileUploadUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                byte[] body = r.body().getBytes(WebStandIn.UTF_8);
                if (body.length == 0) {
                    return status(1001, "no file");
                }
                String name = server.nextId() + ".jpg";
                synchronized (uploads) {
                    uploads.put(name, body);
                }
                return ok(obj("url", UPLOAD_HOST + name));
            }
        });
        s.get(UPLOAD_HOST + "*", new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                byte[] b;
                synchronized (uploads) {
                    b = uploads.get(r.pathParam("rest"));
                }
                return b == null ? new WebStandIn.Reply(404, "text/plain", "no such file")
                        : new WebStandIn.Reply(200, "image/jpeg", b);
            }
        });
    }

    // ================================================================== helpers

    /** The post of an id, or null (for other route classes and tests). */
    public Post post(String id) {
        return posts.get(id);
    }

    /** The private messages between two users, oldest first (for tests). */
    public List<JsonObject> messages(String a, String b) {
        synchronized (dialogs) {
            return new ArrayList<JsonObject>(dialog(a, b));
        }
    }

    JsonObject user(String uid) {
        JsonObject u = users.get(uid);
        if (u == null) {
            u = obj("uid", uid, "nick", "用户" + uid, "avatar", "", "userKey", "uk" + uid, "vip", 0, "expert", 0, "sex", 0);
        }
        return u;
    }

    private List<JsonObject> dialog(String a, String b) {
        String key = a.compareTo(b) < 0 ? a + ":" + b : b + ":" + a;
        List<JsonObject> l = dialogs.get(key);
        if (l == null) {
            l = new ArrayList<JsonObject>();
            dialogs.put(key, l);
        }
        return l;
    }

    private boolean shielded(String who, String whom) {
        synchronized (shields) {
            return shields.contains(who + ">" + whom);
        }
    }

    private int postCount(String uid) {
        int n = 0;
        for (Post p : posts.values()) {
            if (!p.deleted && str(p.data, "uid", "").equals(uid)) {
                n++;
            }
        }
        return n;
    }

    private JsonObject detailJson(Post post, String me) {
        JsonObject p = post.data;
        String author = str(p, "uid", "");
        JsonObject u = user(author);
        JsonArray zans = new JsonArray();
        int praiseCount;
        int commentCount;
        boolean praised;
        boolean treaded;
        int treads;
        synchronized (post) {
            List<String> likers = new ArrayList<String>(post.praises.keySet());
            Collections.reverse(likers);
            for (String liker : likers) {
                JsonObject lu = user(liker);
                zans.add(obj("userKey", str(lu, "userKey", ""), "nick", str(lu, "nick", ""), "avatar", str(lu, "avatar", "")));
            }
            praiseCount = post.praises.size();
            praised = post.praises.containsKey(me);
            commentCount = post.comments.size();
            treaded = post.treads.contains(me);
            treads = post.treads.size();
        }
        String id = str(p, "postId", "");
        return obj("postId", parseLong(id), "type", str(p, "type", "RTEXT"), "title", str(p, "title", ""),
                "content", str(p, "content", ""), "nick", str(u, "nick", ""), "avatar", str(u, "avatar", ""),
                "userKey", str(u, "userKey", ""), "isVip", intOf(u, "vip") == 1, "isDaren", intOf(u, "expert") == 1,
                "isMine", author.equals(me) && me.length() > 0 ? 1 : 0, "timeText", "",
                "recordTime", p.has("createTime") ? p.get("createTime").getAsLong() : 0,
                "praiseCount", praiseCount, "hasPraised", praised ? 1 : 0, "downCount", treads,
                "hasDowned", treaded ? 1 : 0, "shareCount", 0, "commentCount", commentCount,
                "pics", p.has("pics") ? p.get("pics") : new JsonArray(), "zan_users", zans,
                "shareLink", "http://community.example/post/" + id, "shareTitle", str(p, "title", ""));
    }

    private JsonObject commentJson(JsonObject c, String me) {
        JsonObject u = user(str(c, "uid", ""));
        JsonArray praisedBy = c.has("praised_by") ? c.getAsJsonArray("praised_by") : new JsonArray();
        boolean mine = false;
        for (JsonElement e : praisedBy) {
            if (e.getAsString().equals(me)) {
                mine = true;
            }
        }
        JsonObject replyTo = new JsonObject();
        String to = str(c, "to_comment_id", "");
        if (to.length() > 0) {
            Post post = posts.get(str(c, "post_id", ""));
            if (post != null) {
                for (JsonObject other : post.comments) {
                    if (str(other, "id", "").equals(to)) {
                        replyTo = obj("reply2comments_nick", str(user(str(other, "uid", "")), "nick", ""),
                                "reply2comments_id", other.get("id"));
                    }
                }
            }
        }
        return obj("id", c.get("id"), "user", obj("avatar", str(u, "avatar", ""), "nick", str(u, "nick", ""),
                        "userKey", str(u, "userKey", "")),
                "reply_to", replyTo, "content", str(c, "content", ""), "create_time", c.get("create_time"),
                "own", str(c, "uid", "").equals(me) && me.length() > 0 ? 1 : 0,
                "has_praised", mine ? 1 : 0, "praise_num", praisedBy.size(),
                "imgs", c.has("imgs") && c.get("imgs").isJsonArray() ? c.get("imgs") : new JsonArray(),
                "address", "", "display_address", "", "post_id", str(c, "post_id", ""),
                "subListCount", 0, "subList", new JsonArray());
    }

    private static int praiseCount(JsonObject c) {
        return c.has("praised_by") ? c.getAsJsonArray("praised_by").size() : 0;
    }

    private WebStandIn.Handler commentPraise(final boolean praise) {
        return new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String me = r.uid();
                String id = r.param("comment_id", r.param("id", ""));
                for (Post post : posts.values()) {
                    synchronized (post) {
                        for (JsonObject c : post.comments) {
                            if (str(c, "id", "").equals(id)) {
                                JsonArray by = c.has("praised_by") ? c.getAsJsonArray("praised_by") : new JsonArray();
                                JsonArray next = new JsonArray();
                                for (JsonElement e : by) {
                                    if (!e.getAsString().equals(me)) {
                                        next.add(e);
                                    }
                                }
                                if (praise) {
                                    next.add(me);
                                }
                                c.add("praised_by", next);
                                return ok(null);
                            }
                        }
                    }
                }
                return status(4010, "comment gone");
            }
        };
    }

    private WebStandIn.Handler postPraise(final boolean praise) {
        return new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String me = r.userKey();
                Post post = posts.get(r.param("post_id", r.param("id", "")));
                if (post == null || post.deleted) {
                    return status(4010, "post deleted");
                }
                synchronized (post) {
                    if (praise) {
                        if (!post.praises.containsKey(me)) {
                            post.praises.put(me, System.currentTimeMillis());
                        }
                        post.treads.remove(me);
                    } else {
                        post.praises.remove(me);
                    }
                }
                return ok(obj("credits", 0, "task_name", ""));
            }
        };
    }

    private WebStandIn.Handler postTread(final boolean tread) {
        return new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String me = r.userKey();
                Post post = posts.get(r.param("post_id", r.param("id", "")));
                if (post == null || post.deleted) {
                    return status(4010, "post deleted");
                }
                synchronized (post) {
                    if (tread) {
                        post.treads.add(me);
                        post.praises.remove(me);
                    } else {
                        post.treads.remove(me);
                    }
                }
                return ok(null);
            }
        };
    }

    private WebStandIn.Handler report(final String kind, final String param) {
        return new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String target = r.param(param, r.param("id", ""));
                if (target.length() == 0) {
                    return status(1001, "nothing to report");
                }
                String key = kind + ":" + r.userKey() + ":" + target;
                synchronized (reports) {
                    if (!reports.add(key)) {
                        return status(1005, "already reported");
                    }
                }
                return ok(null);
            }
        };
    }

    static int intOf(JsonObject o, String key) {
        try {
            return o.has(key) ? o.get(key).getAsInt() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A post the user opened goes to the front of their read history (once). */
    private static void remember(WebStandIn.Request r, String postId) {
        synchronized (r.user()) {
            List<JsonObject> history = r.user().list("history");
            for (int i = history.size() - 1; i >= 0; i--) {
                if (str(history.get(i), "value", "").equals(postId)) {
                    history.remove(i);
                }
            }
            history.add(0, obj("type", "post", "value", postId, "time", System.currentTimeMillis()));
        }
    }

    /** A post as the life circle lists it, with its picture as the gallery's "ads" entry. */
    private JsonObject circlePost(Post post, String me) {
        JsonObject p = post.data;
        JsonObject u = user(str(p, "uid", ""));
        String id = str(p, "postId", "");
        JsonArray pics = p.has("pics") && p.get("pics").isJsonArray() ? p.getAsJsonArray("pics") : new JsonArray();
        String cover = pics.size() > 0 ? pics.get(0).getAsString() : "";
        long time = p.has("createTime") ? p.get("createTime").getAsLong() : 0;
        int likes;
        int comments;
        boolean liked;
        synchronized (post) {
            likes = post.praises.size();
            comments = post.comments.size();
            liked = post.praises.containsKey(me);
        }
        return obj("type", str(p, "type", "RTEXT"), "id", parseLong(id), "title", str(p, "title", ""),
                "content", str(p, "content", ""), "summary", str(p, "content", ""),
                "user", obj("avatar", str(u, "avatar", ""), "nick", str(u, "nick", ""), "userKey", str(u, "userKey", ""),
                        "sex", intOf(u, "sex"), "vip_status", intOf(u, "vip"), "expert_status", intOf(u, "expert")),
                "cover", obj("url", cover, "width", 720, "height", 480), "create_time", time,
                "share_link", "http://community.example/post/" + id, "is_like", liked ? 1 : 0,
                "stats", obj("like", likes, "unlike", 0, "share", 0, "comments", comments, "collectNum", 0, "isCollect", 0),
                "ads", obj("id", parseLong(id), "post_id", id, "title", str(p, "title", ""), "desc", str(p, "content", ""),
                        "bg_url", cover, "time", time, "start_time", time, "end_time", time));
    }
}
