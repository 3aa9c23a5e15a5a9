/*
 * Stand-in endpoints of the life feed server (ApiUrls' zhwnl host): the headline and video
 * feeds with their tabs, dislike, collects and read history, related reads, and the coin tasks
 * and check-in of the community host. Part of the local web stand-in (WebStandIn); articles and
 * tabs are seeded from stubs/data/life.json, what users do is kept in memory per user (uid, else
 * device).
 *
 *  - headlineUrl (POST tab_id, page, is_all_tab): data:{tab:[{tabId,tabName,tabUrl}], list:[item],
 *    hasMore, incrby, contact_scheme, cus_tag_layout}; 10 items a page, those of the tab that the
 *    caller did not dislike, with the tab's ad slots (adSlots) in their places. An item: {id,
 *    itemId, postId, type (100 text, 101 one picture, 102 three pictures, 115 video), cardType,
 *    title, subtitle, source, openType, url, images[], viewCount, tagText, delFlag/deleteFlag/
 *    deletable 1 (it may be disliked), dislikeTags:[{id,text}], and specialSubject for a special
 *    subject's item (its id is the subject's)}.
 *  - videosUrl (tab_id, page): the same list shape, of the seeded videos (cardType 115); vTabsUrl
 *    (tab_id, page): the video channels, data:{tab:[{tabId,tabName}], list, hasMore, incrby},
 *    with the first page of tab_id (else of the first channel).
 *  - subjectsUrl + "{id}/items" (page): a special subject, here the articles of tab {id}:
 *    data:{hasMore, detail:{id,title,description,images:[its head picture]}, list:[item], relations:[item]}; detail and
 *    list (all the subject's items) come with page 1, relations (the other articles) are paged.
 *  - dislikeUrl (JSON body {item_id,...}): hides the item from that caller's feed.
 *  - collsUrl (POST JSON {"type","value"}) adds a collect, cancelCollUrl removes one; GET
 *    collsUrl (page) lists them: data:{list:[item], hasMore}. userHistoriesUrl lists what the
 *    caller read (the post details they opened, kept by CommunityRoutes), userHistoryDetailUrl
 *    (any method) drops one. An article id and its post id name the same item.
 *  - relatedReadUrl (item_id): data:[{hasMore, mold_id, mold_name, list:[item]}], three items;
 *    relatedReadMoreUrl: the same with every item.
 *  - upTaskUrl (task_code): pays 10 credits once a day a task ({credits, task_name}), later the
 *    same day credits 0; checkinUrl: 5 credits once a day, then status 1006. creditSumUrl:
 *    data:{credits} earned so far; creditHistoryUrl: data:{list:[{task_name, credits, time}]},
 *    newest first.
 */
package cn.ralvitor.standin;

import cn.ralvitor.ecalendar.common.ApiUrls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static cn.ralvitor.standin.WebStandIn.obj;
import static cn.ralvitor.standin.WebStandIn.ok;
import static cn.ralvitor.standin.WebStandIn.status;
import static cn.ralvitor.standin.WebStandIn.str;

public class LifeRoutes implements WebStandIn.Routes {

    public static final int PAGE_SIZE = 10;

    /** The reasons the server offers for disliking an item. */
    private static final JsonArray DISLIKE_TAGS = new JsonArray();

    static {
        DISLIKE_TAGS.add(obj("id", 1, "text", "内容重复"));
        DISLIKE_TAGS.add(obj("id", 2, "text", "标题夸张"));
    }

    private JsonArray tabs;
    private final List<JsonObject> articles = new ArrayList<JsonObject>();
    private JsonArray videoTabs;
    private final List<JsonObject> videos = new ArrayList<JsonObject>();
    private final List<JsonObject> adSlots = new ArrayList<JsonObject>();

    @Override
    public void register(WebStandIn s) {
        JsonObject seed = WebStandIn.data("life.json").getAsJsonObject();
        tabs = seed.getAsJsonArray("tabs");
        for (JsonElement e : seed.getAsJsonArray("articles")) {
            articles.add(e.getAsJsonObject());
        }

        videoTabs = seed.getAsJsonArray("videoTabs");
        for (JsonElement e : seed.getAsJsonArray("videos")) {
            videos.add(e.getAsJsonObject());
        }

        for (JsonElement e : seed.getAsJsonArray("adSlots")) {
            adSlots.add(e.getAsJsonObject());
        }

        s.any(ApiUrls.headlineUrl, feed(articles, tabs, adSlots));
        // The video channels' request answers with the channels and the first page of its tab.
        List<JsonObject> noSlots = new ArrayList<JsonObject>();
        s.any(ApiUrls.videosUrl, feed(videos, videoTabs, noSlots));
        s.any(ApiUrls.vTabsUrl, feed(videos, videoTabs, noSlots));
        s.any(ApiUrls.dislikeUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String id = str(r.jsonObject(), "item_id", r.param("item_id", ""));
                if (id.length() == 0) {
                    return status(1001, "no item");
                }
                synchronized (r.user()) {
                    r.user().list("disliked").add(obj("id", id));
                }
                return ok(null);
            }
        });

        s.any(ApiUrls.collsUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                List<JsonObject> colls = r.user().list("colls");
                JsonObject body = r.jsonObject();
                String value = str(body, "value", r.param("value", ""));
                if (value.length() > 0) {
                    synchronized (r.user()) {
                        for (JsonObject c : colls) {
                            if (str(c, "value", "").equals(value)) {
                                return ok(null);
                            }
                        }
                        colls.add(0, obj("type", str(body, "type", r.param("type", "post")), "value", value,
                                "time", System.currentTimeMillis()));
                    }
                    return ok(null);
                }
                return listOf(r, colls);
            }
        });
        s.any(ApiUrls.cancelCollUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String value = str(r.jsonObject(), "value", r.param("value", ""));
                java.util.Set<String> keys = sameItem(value);
                synchronized (r.user()) {
                    List<JsonObject> colls = r.user().list("colls");
                    for (int i = colls.size() - 1; i >= 0; i--) {
                        if (keys.contains(str(colls.get(i), "value", ""))) {
                            colls.remove(i);
                        }
                    }
                }
                return ok(null);
            }
        });
        s.any(ApiUrls.userHistoriesUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                return listOf(r, r.user().list("history"));
            }
        });
        s.any(ApiUrls.userHistoryDetailUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                java.util.Set<String> keys = sameItem(r.pathParam("p2"));
                synchronized (r.user()) {
                    List<JsonObject> history = r.user().list("history");
                    for (int i = history.size() - 1; i >= 0; i--) {
                        if (keys.contains(str(history.get(i), "value", ""))) {
                            history.remove(i);
                        }
                    }
                }
                return ok(null);
            }
        });
        s.get(ApiUrls.subjectsUrl + "{id}/items", new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                // A subject gathers the articles of the tab its id names (any other id: tab 1);
                // its related reads, paged, are the other articles.
                int tab = 1;
                try {
                    tab = Integer.parseInt(r.pathParam("id"));
                } catch (NumberFormatException e) {
                    tab = 1;
                }
                List<JsonObject> own = new ArrayList<JsonObject>();
                List<JsonObject> others = new ArrayList<JsonObject>();
                for (JsonObject a : articles) {
                    boolean in = false;
                    for (JsonElement t : a.getAsJsonArray("tabs")) {
                        in |= t.getAsInt() == tab;
                    }
                    (in ? own : others).add(a);
                }
                int pageNo = r.intParam("page", 1);
                WebStandIn.Page<JsonObject> page = WebStandIn.Page.of(others, pageNo, PAGE_SIZE);
                JsonArray relations = new JsonArray();
                for (JsonObject a : page.items) {
                    relations.add(item(a));
                }
                JsonObject data = obj("hasMore", page.hasMore ? 1 : 0, "relations", relations);
                if (pageNo == 1) {
                    String name = "专题";
                    for (JsonElement t : tabs) {
                        if (t.getAsJsonObject().get("tabId").getAsInt() == tab) {
                            name = str(t.getAsJsonObject(), "tabName", name);
                        }
                    }
                    JsonArray list = new JsonArray();
                    for (JsonObject a : own) {
                        list.add(item(a));
                    }
                    JsonArray head = new JsonArray();
                    head.add(CoreRoutes.STATIC_IMAGE_URL + "s" + tab + ".png");
                    data.add("detail", obj("id", tab, "title", name, "description", name + "专题",
                            "images", head));
                    data.add("list", list);
                }
                return ok(data);
            }
        });
        s.any(ApiUrls.relatedReadUrl, related(3));
        s.any(ApiUrls.relatedReadMoreUrl, related(Integer.MAX_VALUE));

        s.any(ApiUrls.upTaskUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                if (r.uid().length() == 0) {
                    return status(1004, "login first");
                }
                String task = r.param("task_code", "");
                boolean first = markToday(r, "task:" + task);
                if (first) {
                    earn(r, task, 10);
                }
                return ok(obj("credits", first ? 10 : 0, "task_name", task));
            }
        });
        s.any(ApiUrls.checkinUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                if (r.uid().length() == 0) {
                    return status(1004, "login first");
                }
                if (!markToday(r, "checkin")) {
                    return status(1006, "already checked in today");
                }
                earn(r, "签到", 5);
                return ok(obj("credits", 5, "continuous_days", 1));
            }
        });
        s.any(ApiUrls.creditSumUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                int sum = 0;
                synchronized (r.user()) {
                    for (JsonObject e : r.user().list("credits")) {
                        sum += e.get("credits").getAsInt();
                    }
                }
                return ok(obj("credits", sum));
            }
        });
        s.any(ApiUrls.creditHistoryUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                List<JsonObject> all;
                synchronized (r.user()) {
                    all = new ArrayList<JsonObject>(r.user().list("credits"));
                }
                java.util.Collections.reverse(all);
                WebStandIn.Page<JsonObject> page = WebStandIn.Page.of(all, r.intParam("page", 1), 20);
                return ok(obj("list", WebStandIn.array(page.items), "hasMore", page.hasMore ? 1 : 0));
            }
        });
    }

    /**
     * A paged feed of the given items, tab by tab, without those the caller disliked; an ad slot
     * of the tab ({id, type, source "gdt", action, adPlaceId}: the app asks its ad SDK for the ad)
     * takes its place ("position") among them.
     */
    private static WebStandIn.Handler feed(final List<JsonObject> items, final JsonArray tabList,
                                           final List<JsonObject> slots) {
        return new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                int tab = r.intParam("tab_id", 1);
                List<JsonObject> hidden = r.user().list("disliked");
                List<JsonObject> all = new ArrayList<JsonObject>();
                for (JsonObject a : items) {
                    boolean inTab = false;
                    for (JsonElement t : a.getAsJsonArray("tabs")) {
                        inTab |= t.getAsInt() == tab;
                    }
                    boolean isHidden = false;
                    synchronized (r.user()) {
                        for (JsonObject h : hidden) {
                            isHidden |= str(h, "id", "").equals(str(a, "id", ""));
                        }
                    }
                    if (inTab && !isHidden) {
                        all.add(a);
                    }
                }
                for (JsonObject slot : slots) {
                    for (JsonElement t : slot.getAsJsonArray("tabs")) {
                        if (t.getAsInt() == tab) {
                            all.add(Math.min(slot.get("position").getAsInt(), all.size()), slot);
                        }
                    }
                }
                WebStandIn.Page<JsonObject> page = WebStandIn.Page.of(all, r.intParam("page", 1), PAGE_SIZE);
                JsonArray list = new JsonArray();
                for (JsonObject a : page.items) {
                    if (slots.contains(a)) {
                        JsonObject slot = WebStandIn.copy(a);
                        slot.remove("tabs");
                        slot.remove("position");
                        slot.addProperty("itemId", slot.get("id").getAsInt());
                        list.add(slot);
                    } else {
                        list.add(item(a));
                    }
                }
                JsonObject data = obj("list", list, "hasMore", page.hasMore ? 1 : 0, "incrby", page.items.size(),
                        "contact_scheme", "", "cus_tag_layout", 0);
                if ("1".equals(r.param("is_all_tab")) || r.url.contains("v_tabs")) {
                    data.add("tab", WebStandIn.copy(tabList));
                }
                return ok(data);
            }
        };
    }

    private static void earn(WebStandIn.Request r, String what, int credits) {
        synchronized (r.user()) {
            r.user().list("credits").add(obj("task_name", what, "credits", credits, "time", System.currentTimeMillis()));
        }
    }

    private static boolean markToday(WebStandIn.Request r, String what) {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        JsonObject done = r.user().object("done");
        synchronized (r.user()) {
            if (today.equals(str(done, what, ""))) {
                return false;
            }
            done.addProperty(what, today);
            return true;
        }
    }

    private JsonObject listOf(WebStandIn.Request r, List<JsonObject> marks) {
        List<JsonObject> items = new ArrayList<JsonObject>();
        synchronized (r.user()) {
            for (JsonObject m : marks) {
                JsonObject it = null;
                for (JsonObject a : articles) {
                    if (str(a, "id", "").equals(str(m, "value", "")) || str(a, "postId", "").equals(str(m, "value", ""))) {
                        it = item(a);
                        break;
                    }
                }
                if (it == null) {
                    it = obj("id", m.get("value"), "postId", m.get("value"), "type", 100, "title", "", "openType", "post");
                }
                items.add(it);
            }
        }
        WebStandIn.Page<JsonObject> page = WebStandIn.Page.of(items, r.intParam("page", 1), PAGE_SIZE);
        return ok(obj("list", WebStandIn.array(page.items), "hasMore", page.hasMore ? 1 : 0));
    }

    static JsonObject item(JsonObject a) {
        JsonObject it = obj("id", a.get("id"), "itemId", a.get("id"), "postId", str(a, "postId", ""),
                "type", a.get("type"), "subType", a.get("type"), "itemType", a.get("type"), "title", str(a, "title", ""),
                "subtitle", str(a, "subtitle", ""), "source", str(a, "source", ""),
                "openType", str(a, "openType", "post"), "openTarget", str(a, "postId", ""),
                "images", a.get("imageUrls"), "viewCount", a.get("viewCount"), "tagText", str(a, "tagText", ""),
                "cardType", a.has("cardType") ? a.get("cardType") : a.get("type"), "url", str(a, "url", ""),
                // every item may be disliked (its close mark shows), with the server's reasons
                "delFlag", 1, "deleteFlag", 1, "deletable", 1, "dislikeTags", WebStandIn.copy(DISLIKE_TAGS));
        if (a.has("specialSubject")) {
            it.add("specialSubject", a.get("specialSubject"));
        }
        return it;
    }

    /** Related reads of an item: the other articles, at most max (hasMore when cut). */
    private WebStandIn.Handler related(final int max) {
        return new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String id = r.param("item_id", r.param("post_id", ""));
                JsonArray list = new JsonArray();
                int others = 0;
                for (JsonObject a : articles) {
                    if (!str(a, "id", "").equals(id) && !str(a, "postId", "").equals(id)) {
                        others++;
                        if (list.size() < max) {
                            list.add(item(a));
                        }
                    }
                }
                JsonArray groups = new JsonArray();
                groups.add(obj("hasMore", others > list.size() ? 1 : 0, "mold_id", 1, "mold_name", "相关阅读", "list", list));
                return ok(groups);
            }
        };
    }

    /** An item's id and the article/post ids that name the same item. */
    private java.util.Set<String> sameItem(String value) {
        java.util.Set<String> keys = new java.util.HashSet<String>();
        keys.add(value);
        for (JsonObject a : articles) {
            if (str(a, "id", "").equals(value) || str(a, "postId", "").equals(value)) {
                keys.add(str(a, "id", ""));
                keys.add(str(a, "postId", ""));
            }
        }
        return keys;
    }
}
