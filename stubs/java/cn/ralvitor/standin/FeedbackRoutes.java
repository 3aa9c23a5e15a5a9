/*
 * Stand-in endpoints of the community server's feedback (PostManager): part of the local web
 * stand-in (WebStandIn), listed in stubs/data/routes.txt. The feedback types are seeded from
 * stubs/data/feedback.json; what the user sends is kept in memory per user (uid, else device).
 *
 *  - ApiUrls.feedbackTypeListUrl (GET): {status:1000, data:"{\"list\":[{id,name}]}"} (data is a
 *    JSON string, as PostManager.loadCategories reads it).
 *  - ApiUrls.feedbackPublishUrl (POST content, cover, cover_width, cover_height,
 *    attachment_address, feedback_type, contact, log_url): stores the feedback; {status:1000,
 *    data:{id}}; 1002 without content and pictures, or with an unknown feedback_type.
 *  - ApiUrls.feedbackListUrl (GET page): the caller's own feedback, newest first, PAGE_SIZE a
 *    page: {status:1000, page, total:<pages>, data:[{id, type:"PHOTO", content,
 *    user:{nick, avatar}, cover:{url}, attachment_address, share_link, go_out, create_time,
 *    stats:{comments}, is_my_post:1, feedback_type, contact}]}.
 */
package cn.ralvitor.standin;

import cn.ralvitor.ecalendar.common.ApiUrls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static cn.ralvitor.standin.WebStandIn.obj;
import static cn.ralvitor.standin.WebStandIn.status;

public class FeedbackRoutes implements WebStandIn.Routes {

    public static final int PAGE_SIZE = 10;

    private WebStandIn server;
    private JsonArray types;

    @Override
    public void register(WebStandIn server) {
        this.server = server;
        types = WebStandIn.data("feedback.json").getAsJsonObject().getAsJsonArray("types");
        server.get(ApiUrls.feedbackTypeListUrl, this::typeList);
        server.post(ApiUrls.feedbackPublishUrl, this::publish);
        server.get(ApiUrls.feedbackListUrl, this::list);
    }

    /** The feedback a user (uid, or "device:<devid>") sent, oldest first. */
    public List<JsonObject> feedback(String userKey) {
        return server.users().user(userKey).list("feedback");
    }

    private Object typeList(WebStandIn.Request r) {
        JsonObject o = status(1000, "ok");
        o.addProperty("data", obj("list", WebStandIn.copy(types)).toString());
        return o;
    }

    private boolean knownType(int id) {
        for (JsonElement t : types) {
            if (t.getAsJsonObject().get("id").getAsInt() == id) {
                return true;
            }
        }
        return false;
    }

    private Object publish(WebStandIn.Request r) {
        String content = r.param("content", "").trim();
        String attachments = r.param("attachment_address", "");
        if (content.length() == 0 && attachments.length() == 0) {
            return status(1002, "empty feedback");
        }
        int type = r.intParam("feedback_type", 0);
        if (!knownType(type)) {
            return status(1002, "unknown feedback type");
        }
        JsonObject f = new JsonObject();
        long id = server.nextId();
        f.addProperty("id", id);
        f.addProperty("type", "PHOTO");
        f.addProperty("content", content);
        f.add("user", obj("nick", r.uid().length() > 0 ? "用户" + r.uid() : "游客", "avatar", ""));
        f.add("cover", obj("url", r.param("cover", "")));
        f.addProperty("attachment_address", attachments);
        f.addProperty("share_link", "");
        f.addProperty("go_out", "");
        f.addProperty("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
        f.add("stats", obj("comments", 0));
        f.addProperty("is_my_post", 1);
        f.addProperty("feedback_type", type);
        f.addProperty("contact", r.param("contact", ""));
        f.addProperty("log_url", r.param("log_url", ""));
        List<JsonObject> mine = feedback(r.userKey());
        synchronized (mine) {
            mine.add(f);
        }
        return WebStandIn.ok(obj("id", id));
    }

    private Object list(WebStandIn.Request r) {
        List<JsonObject> mine = feedback(r.userKey());
        List<JsonObject> newestFirst;
        synchronized (mine) {
            newestFirst = new ArrayList<JsonObject>(mine);
        }
        Collections.reverse(newestFirst);
        WebStandIn.Page<JsonObject> page = WebStandIn.Page.of(newestFirst, r.intParam("page", 1), PAGE_SIZE);
        JsonObject o = status(1000, "ok");
        o.addProperty("page", page.page);
        o.addProperty("total", Math.max(1, page.totalPages));
        JsonArray data = new JsonArray();
        for (JsonObject f : page.items) {
            data.add(WebStandIn.copy(f));
        }
        o.add("data", data);
        return o;
    }
}
