/*
 * Stand-in endpoints of the knowledge server (ApiUrls' wlhx host). Part of the local web
 * stand-in (WebStandIn); categories, topics with their lessons, free articles, hot words and
 * seed comments come from stubs/data/know.json; comments users write and what they bought are
 * kept in memory per user (uid, else device). Nothing here sells anything: a topic counts as
 * bought only when the user's "know_bought" list holds {"id": topicId}, which PayRoutes fills
 * when an order of the topic's trade_id is paid; until then its paid lessons stay unpaid
 * (buy_status 0) and only trial lessons (can_try 1) and free items play.
 *
 *  - knowRcmdUrl: data:{categories:[{id,name}] (id -1 = recommend), today_hot:[{name,article}],
 *    modules:[{name,cat_id,tongji_index,arts:{total,total_page,content:[ArticleBean]}}],
 *    articles:[ArticleBean]}.
 *  - knowBaseUrl{cat}/arts (page_index, page_size): the topics and articles of a category;
 *    knowBaseUrl{topic}/sections: the lessons of a topic; usersUrl{uid}/records: the topics
 *    the user bought. All paged: data:{total,total_page,page_index,page_size,content:[...]}.
 *  - knowUrl{id}: a topic with its first page of lessons in data.arts; knowArtsUrl{id}: a lesson
 *    or article (topic_id optional). ArticleBean = {id, cat_id, topic_id, level_type (0 topic,
 *    1 lesson/article), section_type (0 text, 1 audio, 2 video), can_try, can_comment,
 *    reader_num, sharelink, trade:{trade_id,price,origin_price,buy_status,trade_status},
 *    content:{title,subtitle,cover,detail_url,media_url,media_time,media_try_time, and for a
 *    topic total, its lesson count},
 *    author:{nick,avatar}}. can_comment is 1 for bought or free items.
 *  - knowArtsRcmdUrl (%s = cat): the free lessons and articles of a category.
 *  - userPurUrl (%s = uid): data:{list:[{id,total}]}, the bought topics and their lesson counts.
 *  - artCommentsUrl (%d = item): GET pages of 20 comments {id,content,score,show_time,is_mine,
 *    user:{user_name,avatar}}, newest first; POST (content, score) adds one (1002 without
 *    content). artCommentReportUrl: 1000, 1005 when the caller reported it before, 4010 for an
 *    unknown comment. artCommentUrl (DELETE): removes the caller's own comment, else 4010.
 *  - knowKeywordsUrl: data:[{id,hot_word}]; knowDarkTextsUrl: data:[{id,name}].
 *  - articlesSearchUrl (keyword, page_index, page_size): nowPage, data:{search_article_list:
 *    topics and articles whose title or subtitle contains the keyword, recommend_article_list:
 *    the free articles on page 1 when nothing matched}.
 *  - wlhxBaseUrl/media/know/{id}.wav: the lesson's audio, a short generated tone (Wav); a paid lesson that
 *    is not a trial answers 403 unless its topic is bought. wlhxBaseUrl/know/page/{id}.html: the text body.
 */
package cn.ralvitor.standin;

import cn.ralvitor.ecalendar.common.ApiUrls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static cn.ralvitor.standin.WebStandIn.obj;
import static cn.ralvitor.standin.WebStandIn.ok;
import static cn.ralvitor.standin.WebStandIn.status;
import static cn.ralvitor.standin.WebStandIn.str;

public class KnowRoutes implements WebStandIn.Routes {

    private JsonArray categories;
    private JsonArray keywords;
    private JsonArray darkTexts;
    /** Every topic, lesson and article by id (lessons carry topic_id). */
    private final List<JsonObject> items = new ArrayList<JsonObject>();
    private final List<JsonObject> comments = new ArrayList<JsonObject>();
    private long nextCommentId = 90000;

    @Override
    public void register(WebStandIn s) {
        JsonObject seed = WebStandIn.data("know.json").getAsJsonObject();
        categories = seed.getAsJsonArray("categories");
        keywords = seed.getAsJsonArray("keywords");
        darkTexts = seed.getAsJsonArray("darktexts");
        for (JsonElement e : seed.getAsJsonArray("topics")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            t.addProperty("level_type", 0);
            items.add(t);
            for (JsonElement l : t.getAsJsonArray("lessons")) {
                JsonObject lesson = l.getAsJsonObject();
                lesson.addProperty("level_type", 1);
                lesson.addProperty("topic_id", t.get("id").getAsLong());
                lesson.addProperty("cat_id", t.get("cat_id").getAsLong());
                items.add(lesson);
            }
        }
        for (JsonElement e : seed.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            a.addProperty("level_type", 1);
            a.addProperty("topic_id", 0);
            items.add(a);
        }
        for (JsonElement e : seed.getAsJsonArray("comments")) {
            comments.add(e.getAsJsonObject().deepCopy());
        }

        s.get(ApiUrls.knowRcmdUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                return ok(recommend(r));
            }
        });
        s.get(ApiUrls.knowBaseUrl + "{cat}/arts", new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                long cat = Long.parseLong(r.pathParam("cat"));
                List<JsonObject> list = new ArrayList<JsonObject>();
                for (JsonObject it : items) {
                    if (it.get("cat_id").getAsLong() == cat && !isLesson(it)) {
                        list.add(article(r, it));
                    }
                }
                return ok(page(r, list));
            }
        });
        s.get(ApiUrls.knowBaseUrl + "{topic}/sections", new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                JsonObject topic = find(Long.parseLong(r.pathParam("topic")));
                if (topic == null) {
                    return status(4010, "no such topic");
                }
                return ok(page(r, lessonsOf(r, topic)));
            }
        });
        s.get(ApiUrls.knowUrl + "{id}", new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                JsonObject it = find(Long.parseLong(r.pathParam("id")));
                if (it == null) {
                    return status(4010, "no such item");
                }
                return ok(article(r, it));
            }
        });
        s.get(ApiUrls.knowArtsUrl + "{id}", new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                JsonObject it = find(Long.parseLong(r.pathParam("id")));
                if (it == null) {
                    return status(4010, "no such item");
                }
                return ok(article(r, it));
            }
        });
        s.get(ApiUrls.knowArtsRcmdUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                long cat = Long.parseLong(r.pathParam("p1"));
                List<JsonObject> list = new ArrayList<JsonObject>();
                for (JsonObject it : items) {
                    if (it.get("cat_id").getAsLong() == cat && it.get("level_type").getAsInt() == 1
                            && price(it) <= 0) {
                        list.add(article(r, it));
                    }
                }
                return ok(page(r, list));
            }
        });
        s.get(ApiUrls.userPurUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                JsonArray list = new JsonArray();
                for (JsonObject topic : items) {
                    if (topic.get("level_type").getAsInt() == 0 && bought(r, topic.get("id").getAsLong())) {
                        list.add(obj("id", topic.get("id").getAsLong(), "total", topic.getAsJsonArray("lessons").size()));
                    }
                }
                return ok(obj("list", list));
            }
        });
        s.get(ApiUrls.usersUrl + "{uid}/records", new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                List<JsonObject> list = new ArrayList<JsonObject>();
                for (JsonObject topic : items) {
                    if (topic.get("level_type").getAsInt() == 0 && bought(r, topic.get("id").getAsLong())) {
                        list.add(article(r, topic));
                    }
                }
                return ok(page(r, list));
            }
        });
        s.get(ApiUrls.artCommentsUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                long item = Long.parseLong(r.pathParam("p1"));
                List<JsonObject> list = new ArrayList<JsonObject>();
                synchronized (comments) {
                    for (int i = comments.size() - 1; i >= 0; i--) {
                        JsonObject c = comments.get(i);
                        if (c.get("item").getAsLong() == item) {
                            list.add(comment(r, c));
                        }
                    }
                }
                return ok(page(r, list));
            }
        });
        s.post(ApiUrls.artCommentsUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String content = r.param("content", "").trim();
                if (content.length() == 0) {
                    return status(1002, "empty comment");
                }
                JsonObject c = obj("item", Long.parseLong(r.pathParam("p1")), "id", ++nextCommentId,
                        "content", content, "score", r.intParam("score", 5), "user_name", "我",
                        "owner", r.userKey(), "show_time", System.currentTimeMillis());
                synchronized (comments) {
                    comments.add(c);
                }
                return ok(obj("id", c.get("id").getAsLong()));
            }
        });
        s.any(ApiUrls.artCommentReportUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                long id = Long.parseLong(r.pathParam("p1"));
                if (findComment(id) == null) {
                    return status(4010, "no such comment");
                }
                List<JsonObject> reported = r.user().list("know_reported");
                synchronized (r.user()) {
                    for (JsonObject o : reported) {
                        if (o.get("id").getAsLong() == id) {
                            return status(1005, "already reported");
                        }
                    }
                    reported.add(obj("id", id));
                }
                return ok(null);
            }
        });
        s.route("DELETE", ApiUrls.artCommentUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                JsonObject c = findComment(Long.parseLong(r.pathParam("p1")));
                if (c == null || !r.userKey().equals(str(c, "owner", ""))) {
                    return status(4010, "no such comment of yours");
                }
                synchronized (comments) {
                    comments.remove(c);
                }
                return ok(null);
            }
        });
        s.get(ApiUrls.knowKeywordsUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                return ok(WebStandIn.copy(keywords));
            }
        });
        s.get(ApiUrls.knowDarkTextsUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                return ok(WebStandIn.copy(darkTexts));
            }
        });
        s.get(ApiUrls.articlesSearchUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String word = r.param("keyword", "").trim().toLowerCase(Locale.ROOT);
                List<JsonObject> found = new ArrayList<JsonObject>();
                for (JsonObject it : items) {
                    String text = (str(it, "title", "") + " " + str(it, "subtitle", "")).toLowerCase(Locale.ROOT);
                    if (word.length() > 0 && !isLesson(it) && text.contains(word)) {
                        found.add(article(r, it));
                    }
                }
                int pageNo = r.intParam("page_index", 1);
                WebStandIn.Page<JsonObject> page = WebStandIn.Page.of(found, pageNo, r.intParam("page_size", 20));
                JsonArray recommend = new JsonArray();
                if (found.isEmpty() && page.page == 1) {
                    for (JsonObject it : items) {
                        if (it.get("level_type").getAsInt() == 1 && !isLesson(it)) {
                            recommend.add(article(r, it));
                        }
                    }
                }
                JsonObject reply = ok(obj("search_article_list", WebStandIn.array(page.items),
                        "recommend_article_list", recommend));
                reply.addProperty("nowPage", page.page);
                return reply;
            }
        });
        s.get(ApiUrls.wlhxBaseUrl + "/media/know/{name}", new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                String name = r.pathParam("name");
                JsonObject it = find(Long.parseLong(name.replace(".wav", "")));
                if (it == null) {
                    return new WebStandIn.Reply(404, "text/plain", "no such lesson");
                }
                if (!mayPlay(r, it)) {
                    return new WebStandIn.Reply(403, "text/plain", "not bought");
                }
                int seconds = it.has("media_time") ? it.get("media_time").getAsInt() : 5;
                return new WebStandIn.Reply(200, "audio/wav", Wav.tone(seconds, 440));
            }
        });
        s.get(ApiUrls.wlhxBaseUrl + "/know/page/{name}", new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                JsonObject it = find(Long.parseLong(r.pathParam("name").replace(".html", "")));
                if (it == null) {
                    return new WebStandIn.Reply(404, "text/plain", "no such page");
                }
                String body = mayPlay(r, it) ? "<p>" + str(it, "title", "") + "</p>" : "<p>购买后可阅读全文</p>";
                return new WebStandIn.Reply(200, "text/html; charset=utf-8",
                        "<html><body><h3>" + str(it, "title", "") + "</h3>" + body + "</body></html>");
            }
        });
    }

    // ------------------------------------------------------------------ model

    private JsonObject find(long id) {
        for (JsonObject it : items) {
            if (it.get("id").getAsLong() == id) {
                return it;
            }
        }
        return null;
    }

    private JsonObject findComment(long id) {
        synchronized (comments) {
            for (JsonObject c : comments) {
                if (c.get("id").getAsLong() == id) {
                    return c;
                }
            }
        }
        return null;
    }

    private static boolean isLesson(JsonObject it) {
        return it.has("topic_id") && it.get("topic_id").getAsLong() > 0;
    }

    /** The topic an item is sold with: itself for a topic, its topic for a lesson. */
    private JsonObject saleItem(JsonObject it) {
        return isLesson(it) ? find(it.get("topic_id").getAsLong()) : it;
    }

    private int price(JsonObject it) {
        JsonObject sale = saleItem(it);
        return sale != null && sale.has("price") ? sale.get("price").getAsInt() : 0;
    }

    private static boolean bought(WebStandIn.Request r, long topicId) {
        List<JsonObject> list = r.user().list("know_bought");
        synchronized (r.user()) {
            for (JsonObject o : list) {
                if (o.get("id").getAsLong() == topicId) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isBought(WebStandIn.Request r, JsonObject it) {
        JsonObject sale = saleItem(it);
        return sale != null && bought(r, sale.get("id").getAsLong());
    }

    /** Free items, trial lessons and lessons of bought topics play; nothing else does. */
    private boolean mayPlay(WebStandIn.Request r, JsonObject it) {
        return price(it) <= 0 || isBought(r, it) || (it.has("can_try") && it.get("can_try").getAsInt() == 1);
    }

    private List<JsonObject> lessonsOf(WebStandIn.Request r, JsonObject topic) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        if (topic.has("lessons")) {
            for (JsonElement l : topic.getAsJsonArray("lessons")) {
                list.add(article(r, find(l.getAsJsonObject().get("id").getAsLong())));
            }
        }
        return list;
    }

    /** The ArticleBean of an item as this caller sees it. */
    private JsonObject article(WebStandIn.Request r, JsonObject it) {
        long id = it.get("id").getAsLong();
        JsonObject sale = saleItem(it);
        int price = price(it);
        boolean bought = isBought(r, it);
        int sectionType = it.has("section_type") ? it.get("section_type").getAsInt() : 0;
        int canTry = it.has("can_try") ? it.get("can_try").getAsInt() : 0;
        if (it.has("lessons")) {
            // A topic: trial listening when one of its lessons is a trial, of that lesson's type.
            for (JsonElement l : it.getAsJsonArray("lessons")) {
                JsonObject lesson = l.getAsJsonObject();
                if (lesson.has("can_try") && lesson.get("can_try").getAsInt() == 1 && canTry == 0) {
                    canTry = 1;
                    sectionType = lesson.get("section_type").getAsInt();
                }
            }
        }
        String base = ApiUrls.wlhxBaseUrl;
        JsonObject content = obj("title", str(it, "title", ""), "subtitle", str(it, "subtitle", ""),
                "cover", base + "/img/know/" + id + ".png",
                "detail_url", base + "/know/page/" + id + ".html",
                "detail_banner_url", "",
                "media_url", sectionType != 0 && !it.has("lessons") ? base + "/media/know/" + id + ".wav" : "",
                "media_time", it.has("media_time") ? it.get("media_time").getAsInt() : 0,
                "media_try_time", it.has("media_try_time") ? it.get("media_try_time").getAsInt() : 0);
        if (it.has("lessons")) {
            // A topic's card reads its lesson count from content.total.
            content.addProperty("total", String.valueOf(it.getAsJsonArray("lessons").size()));
        }
        JsonObject trade = obj("trade_id", sale != null && sale.has("trade_id") ? sale.get("trade_id").getAsLong() : 0,
                "price", price,
                "origin_price", sale != null && sale.has("origin_price") ? sale.get("origin_price").getAsInt() : 0,
                "buy_status", bought || price <= 0 ? 1 : 0,
                "trade_status", price > 0 ? 2 : 0);
        JsonObject a = obj("id", id, "cat_id", it.get("cat_id").getAsLong(),
                "topic_id", isLesson(it) ? it.get("topic_id").getAsLong() : 0,
                "level_type", it.get("level_type").getAsInt(), "section_type", sectionType,
                "can_try", canTry,
                "can_comment", price <= 0 || bought ? 1 : 0,
                "is_recommend", 0,
                "reader_num", it.has("reader_num") ? it.get("reader_num").getAsInt() : 0,
                "sharelink", base + "/share/know/" + id,
                "content_model", obj("item_id", id),
                "trade", trade, "content", content,
                "author", obj("nick", str(sale != null ? sale : it, "author", ""), "avatar", ""));
        if (it.get("level_type").getAsInt() == 0) {
            List<JsonObject> lessons = lessonsOf(r, it);
            WebStandIn.Page<JsonObject> first = WebStandIn.Page.of(lessons, 1, 20);
            a.add("arts", obj("page_index", 1, "total", first.total, "total_page", first.totalPages,
                    "content", WebStandIn.array(first.items)));
        }
        return a;
    }

    private static JsonObject comment(WebStandIn.Request r, JsonObject c) {
        return obj("id", c.get("id").getAsLong(), "content", str(c, "content", ""),
                "score", c.get("score").getAsInt(),
                "show_time", c.has("show_time") ? c.get("show_time").getAsLong() : 0L,
                "is_mine", r.userKey().equals(str(c, "owner", "")) ? 1 : 0,
                "user", obj("user_name", str(c, "user_name", ""), "avatar", ""));
    }

    private JsonObject recommend(WebStandIn.Request r) {
        JsonArray hot = new JsonArray();
        JsonArray modules = new JsonArray();
        JsonArray articles = new JsonArray();
        int index = 0;
        for (JsonObject it : items) {
            int level = it.get("level_type").getAsInt();
            if (level == 0) {
                List<JsonObject> lessons = lessonsOf(r, it);
                WebStandIn.Page<JsonObject> first = WebStandIn.Page.of(lessons, 1, 20);
                modules.add(obj("name", str(it, "title", ""), "cat_id", it.get("cat_id").getAsLong(),
                        "tongji_index", ++index,
                        "arts", obj("total", first.total, "total_page", first.totalPages,
                                "content", WebStandIn.array(first.items))));
                articles.add(article(r, it));
            } else if (!isLesson(it)) {
                articles.add(article(r, it));
                if (hot.size() == 0) {
                    hot.add(obj("name", "今日热门", "article", article(r, it)));
                }
            }
        }
        return obj("categories", WebStandIn.copy(categories), "today_hot", hot, "modules", modules,
                "articles", articles);
    }

    private static JsonObject page(WebStandIn.Request r, List<JsonObject> all) {
        WebStandIn.Page<JsonObject> p = WebStandIn.Page.of(all, r.intParam("page_index", 1), r.intParam("page_size", 20));
        return obj("total", p.total, "total_page", p.totalPages, "page_index", p.page, "page_size", p.size,
                "content", WebStandIn.array(p.items));
    }
}
