/*
 * Stand-in endpoints of the almanac and divination tools: part of the local web stand-in
 * (WebStandIn). Seeded from stubs/data/tools.json (sign traits, phrase pools, the almanac feed
 * articles); every answer is worked out from the request, with a random generator seeded by the
 * request's own values, so the same request always gets the same answer and other dates, signs
 * or birth data get other answers.
 *
 * Endpoints:
 *  - http://api.calendar.example/Ecalender/Horoscope (GET day=yyyyMMdd, type=<sign key>,
 *    timetype=day|week|month|year; net/HoroscopeLoader): flat JSON {day, type, 综合运势, 爱情运势,
 *    工作状况, 理财投资 (digit strings 1-5), 健康指数, 幸运颜色, 幸运数字, 速配星座, 星运解读, 爱情运,
 *    事业运, 财运, 开运方位, 本月优势, 本月劣势, 幸运月份, source:{title, link}}. An unknown sign
 *    answers {"status":4004}.
 *  - .../Ecalender/api/query/fortune on api. and test. hosts (GET name, gender, birthDate
 *    yyyyMMdd, birthTime HHmm; net/FortuneLoader): {status:1000, data:{scores:{total, love,
 *    career, wealth}, detail:{comment, today_desc, lucky_color, lucky_food, wealth_direction,
 *    lucky_numbers[], describes:{summary, love, career, wealth}}, taohua:{status, score, level,
 *    desc, score_desc}, trends:[{type, values[7] Monday..Sunday}] in the order total (type 0),
 *    love (1), wealth (3), career (2)}}.
 *    The day is today (or "date" when sent); a day whose branch clashes the birth year's branch
 *    (六冲) scores lower.
 *  - ApiUrls.huangLiFeedMoreUrl (GET page): the almanac feed, 5 items a page:
 *    {status:1000, data:{hasMore, list:[{id, type, contentType (= type), title, source, url, imageUrl}]}}.
 *  - ApiUrls.relationshipUrl (score): {status:1000, data:{score, list:[{id, title, desc}]}}, two
 *    "destined" lines picked by the score (and the request time, so 换一换 changes them).
 *  - ApiUrls.dreamDownUrl: {status:1000, data:{url, version_id}}: the dream package on offer
 *    (the bundled version unless setDreamVersion raised it); http://static.example/dream/<name>
 *    serves it as a zip holding dream_data.sql (the app's own src/main/assets/dream_data.sql with that version); ApiUrls.dreamStatisUrl (id): counts reads per dream entry, {status:1000,
 *    data:{id, count}}.
 */
package cn.ralvitor.standin;

import cn.ralvitor.ecalendar.common.ApiUrls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static cn.ralvitor.standin.WebStandIn.obj;
import static cn.ralvitor.standin.WebStandIn.ok;
import static cn.ralvitor.standin.WebStandIn.status;

public class ToolsRoutes implements WebStandIn.Routes {

    public static final String HOROSCOPE_URL = "http://api.calendar.example/Ecalender/Horoscope";
    public static final String FORTUNE_URL = "http://api.calendar.example/Ecalender/api/query/fortune";
    public static final String FORTUNE_TEST_URL = "http://test.calendar.example/Ecalender/api/query/fortune";
    public static final int DREAM_DATA_VERSION = 1;
    public static final String DREAM_PACKAGE_URL = "http://static.example/dream/";

    private JsonObject data;
    private final List<JsonObject> feed = new ArrayList<JsonObject>();
    /** Version of the dream package the server offers (the bundled one unless a test raises it). */
    private volatile int dreamVersion = DREAM_DATA_VERSION;
    private final Map<Integer, AtomicInteger> dreamReads = new ConcurrentHashMap<Integer, AtomicInteger>();

    @Override
    public void register(WebStandIn server) {
        data = WebStandIn.data("tools.json").getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("almanac_feed")) {
            feed.add(e.getAsJsonObject());
        }
        server.get(HOROSCOPE_URL, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                return horoscope(request.param("day", today()), request.param("type", ""),
                        request.param("timetype", "day"));
            }
        });
        WebStandIn.Handler fortune = new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                return fortune(request.param("name", ""), request.intParam("gender", 1),
                        request.param("birthDate", ""), request.param("birthTime", "0000"),
                        request.param("date", today()));
            }
        };
        server.get(FORTUNE_URL, fortune);
        server.get(FORTUNE_TEST_URL, fortune);
        server.any(ApiUrls.huangLiFeedMoreUrl, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                return feedPage(request.intParam("page", 1));
            }
        });
        server.any(ApiUrls.relationshipUrl, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                return destined(request.intParam("score", 0), request.param("app_ts", ""));
            }
        });
        server.any(ApiUrls.dreamDownUrl, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                return ok(obj("url", DREAM_PACKAGE_URL + "dream_data_v" + dreamVersion + ".zip",
                        "version_id", dreamVersion));
            }
        });
        server.get(DREAM_PACKAGE_URL + "*", new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                return dreamPackage();
            }
        });
        server.any(ApiUrls.dreamStatisUrl, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                int id = request.intParam("id", 0);
                if (id <= 0) {
                    return status(4001, "id missing");
                }
                AtomicInteger n = dreamReads.get(id);
                if (n == null) {
                    dreamReads.put(id, n = new AtomicInteger());
                }
                return ok(obj("id", id, "count", n.incrementAndGet()));
            }
        });
    }

    /** Offers a newer dream package (the app then asks the user to update). */
    public void setDreamVersion(int version) {
        dreamVersion = version;
    }

    /**
     * The dream package: a zip holding dream_data.sql, its first line "-- version N". Its entries are the
     * app's bundled dream data (src/main/assets/dream_data.sql beside stubs/), under the offered version.
     */
    byte[] dreamPackage() {
        String sql;
        try {
            File root = WebStandIn.dataDir().getAbsoluteFile().getParentFile().getParentFile();
            sql = new String(WebStandIn.readAll(new java.io.FileInputStream(new File(root, "src/main/assets/dream_data.sql"))),
                    WebStandIn.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        int nl = sql.indexOf('\n');
        sql = "-- version " + dreamVersion + sql.substring(nl < 0 ? sql.length() : nl);
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes);
            zip.putNextEntry(new java.util.zip.ZipEntry("dream_data.sql"));
            zip.write(sql.getBytes(WebStandIn.UTF_8));
            zip.closeEntry();
            zip.close();
            return bytes.toByteArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** How often a dream entry was reported as read. */
    public int dreamReadCount(int id) {
        AtomicInteger n = dreamReads.get(id);
        return n == null ? 0 : n.get();
    }

    // ------------------------------------------------------------------ horoscope

    public JsonObject horoscope(String day, String sign, String timeType) {
        JsonObject s = data.getAsJsonObject("signs").getAsJsonObject(sign.toLowerCase(Locale.ROOT));
        if (s == null) {
            return status(4004, "unknown sign " + sign);
        }
        JsonObject h = data.getAsJsonObject("horoscope");
        String period = data.getAsJsonObject("periods").has(timeType)
                ? data.getAsJsonObject("periods").get(timeType).getAsString() : "今日";
        Random r = new Random(seed(sign, periodKey(day, timeType), timeType));
        JsonObject reply = new JsonObject();
        reply.addProperty("day", day);
        reply.addProperty("type", sign.toLowerCase(Locale.ROOT));
        reply.addProperty("综合运势", String.valueOf(1 + r.nextInt(5)));
        reply.addProperty("爱情运势", String.valueOf(1 + r.nextInt(5)));
        reply.addProperty("工作状况", String.valueOf(1 + r.nextInt(5)));
        reply.addProperty("理财投资", String.valueOf(1 + r.nextInt(5)));
        reply.addProperty("健康指数", pick(h.getAsJsonArray("health"), r) + "%");
        reply.addProperty("幸运颜色", pick(s.getAsJsonArray("colors"), r));
        reply.addProperty("幸运数字", String.valueOf(1 + r.nextInt(9)));
        reply.addProperty("速配星座", pick(s.getAsJsonArray("match"), r));
        reply.addProperty("星运解读", pick(h.getAsJsonArray("summary"), r)
                .replace("{p}", period).replace("{n}", s.get("name").getAsString())
                .replace("{t}", s.get("trait").getAsString()));
        reply.addProperty("爱情运", pick(h.getAsJsonArray("love"), r));
        reply.addProperty("事业运", pick(h.getAsJsonArray("career"), r));
        reply.addProperty("财运", pick(h.getAsJsonArray("wealth"), r));
        reply.addProperty("开运方位", pick(data.getAsJsonArray("directions"), r));
        reply.addProperty("本月优势", pick(h.getAsJsonArray("strengths"), r));
        reply.addProperty("本月劣势", pick(h.getAsJsonArray("weaknesses"), r));
        int m1 = 1 + r.nextInt(12);
        int m2 = 1 + (m1 + 3 + r.nextInt(6)) % 12;
        reply.addProperty("幸运月份", Math.min(m1, m2) + "月、" + Math.max(m1, m2) + "月");
        reply.add("source", obj("title", "星座运势", "link", "http://www.calendar.example/astro/" + sign + "?d=" + day));
        return reply;
    }

    /** The day itself, or the week's Monday / the month / the year the day falls in. */
    private static String periodKey(String day, String timeType) {
        Calendar c = parse(day);
        if ("week".equals(timeType)) {
            int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            c.add(Calendar.DATE, -back);
            return ymd(c);
        } else if ("month".equals(timeType)) {
            return ymd(c).substring(0, 6);
        } else if ("year".equals(timeType)) {
            return ymd(c).substring(0, 4);
        }
        return ymd(c);
    }

    // ------------------------------------------------------------------ fortune

    public JsonObject fortune(String name, int gender, String birthDate, String birthTime, String date) {
        JsonObject f = data.getAsJsonObject("fortune");
        Calendar day = parse(date);
        String person = name + "|" + gender + "|" + birthDate + "|" + birthTime;
        int[] todayScores = dayScores(person, birthDate, day);
        Random r = new Random(seed(person, ymd(day), "detail"));

        JsonObject scores = obj("total", todayScores[0], "love", todayScores[1], "career", todayScores[2],
                "wealth", todayScores[3]);
        JsonArray numbers = new JsonArray();
        int n1 = 1 + r.nextInt(9);
        numbers.add(String.valueOf(n1));
        numbers.add(String.valueOf(1 + (n1 + r.nextInt(8)) % 9));
        JsonObject describes = obj("summary", pick(f.getAsJsonArray("summary"), r),
                "love", pick(f.getAsJsonArray("love"), r),
                "career", pick(f.getAsJsonArray("career"), r),
                "wealth", pick(f.getAsJsonArray("wealth"), r));
        JsonObject detail = obj("comment", pick(f.getAsJsonArray("comments"), r),
                "today_desc", ymd(day).substring(4, 6) + "月" + ymd(day).substring(6) + "日 综合运势" + todayScores[0] + "分",
                "lucky_color", pick(f.getAsJsonArray("colors"), r),
                "lucky_color_image", "",
                "lucky_food", pick(f.getAsJsonArray("foods"), r),
                "wealth_direction", pick(data.getAsJsonArray("directions"), r),
                "lucky_numbers", numbers,
                "describes", describes);
        int level = 1 + r.nextInt(3);
        JsonObject taohua = obj("status", 0, "score", 50 + level * 15, "level", level,
                "desc", f.getAsJsonArray("taohua").get(level - 1).getAsString(),
                "score_desc", "桃花指数" + (50 + level * 15));

        // the week Monday..Sunday holding the day, each day scored as that day
        JsonArray trends = new JsonArray();
        Calendar monday = (Calendar) day.clone();
        monday.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        int[][] week = new int[7][];
        for (int i = 0; i < 7; i++) {
            Calendar d = (Calendar) monday.clone();
            d.add(Calendar.DATE, i);
            week[i] = dayScores(person, birthDate, d);
        }
        // list order: total, love, wealth, career (the fortune page reads the tabs by position);
        // type 0 total, 1 love, 2 career, 3 wealth (the share card reads them by type)
        int[][] order = {{0, 0}, {1, 1}, {3, 3}, {2, 2}};
        for (int[] o : order) {
            JsonArray values = new JsonArray();
            for (int i = 0; i < 7; i++) {
                values.add(week[i][o[1]]);
            }
            trends.add(obj("type", o[0], "values", values));
        }
        return ok(obj("scores", scores, "detail", detail, "taohua", taohua, "trends", trends));
    }

    /** {total, love, career, wealth} of one day; a day clashing the birth year's branch loses 15. */
    private static int[] dayScores(String person, String birthDate, Calendar day) {
        Random r = new Random(seed(person, ymd(day), "scores"));
        int love = 55 + r.nextInt(45), career = 55 + r.nextInt(45), wealth = 55 + r.nextInt(45);
        if (clashes(birthDate, day)) {
            love -= 15;
            career -= 15;
            wealth -= 15;
        }
        int total = Math.round((love + career + wealth) / 3f);
        return new int[]{total, love, career, wealth};
    }

    /** Whether the day's branch is opposite (六冲) the branch of the birth year. */
    private static boolean clashes(String birthDate, Calendar day) {
        if (birthDate == null || birthDate.length() < 4) {
            return false;
        }
        try {
            int yearBranch = ((Integer.parseInt(birthDate.substring(0, 4)) - 4) % 12 + 12) % 12;
            Calendar base = Calendar.getInstance(Locale.ROOT);
            base.clear();
            base.set(1900, Calendar.JANUARY, 1);
            long days = Math.round((utcMidnight(day) - utcMidnight(base)) / 86400000.0);
            // 1900-01-01 was a 甲戌 day (branch 戌 = 10)
            int dayBranch = (int) (((days + 10) % 12 + 12) % 12);
            return (yearBranch + 6) % 12 == dayBranch;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static long utcMidnight(Calendar c) {
        Calendar u = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"), Locale.ROOT);
        u.clear();
        u.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        return u.getTimeInMillis();
    }

    /**
     * Two "destined" lines for a fortune score: the pool entry the score points at and the next
     * one; app_ts (each refresh sends a new one) shifts the pair.
     */
    public JsonObject destined(int score, String ts) {
        JsonArray pool = data.getAsJsonArray("destined");
        int start = Math.abs(score + (ts.isEmpty() ? 0 : ts.hashCode())) % pool.size();
        JsonArray list = new JsonArray();
        for (int i = 0; i < 2; i++) {
            JsonObject item = WebStandIn.copy(pool.get((start + i) % pool.size()).getAsJsonObject());
            item.addProperty("id", 700 + (start + i) % pool.size());
            list.add(item);
        }
        return ok(obj("score", score, "list", list));
    }

    // ------------------------------------------------------------------ almanac feed

    public JsonObject feedPage(int page) {
        WebStandIn.Page<JsonObject> p = WebStandIn.Page.of(feed, page, 5);
        JsonArray list = new JsonArray();
        for (JsonObject item : p.items) {
            JsonObject copy = WebStandIn.copy(item);
            // the almanac page reads "type", the stand-alone feed page "contentType"
            copy.add("contentType", copy.get("type"));
            list.add(copy);
        }
        return ok(obj("hasMore", p.hasMore ? 1 : 0, "page", p.page, "list", list));
    }

    // ------------------------------------------------------------------ helpers

    private static String pick(JsonArray pool, Random r) {
        return pool.get(r.nextInt(pool.size())).getAsString();
    }

    private static long seed(String a, String b, String c) {
        return ((long) a.hashCode() * 31L + b.hashCode()) * 31L + c.hashCode();
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
    }

    private static Calendar parse(String yyyyMMdd) {
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(new SimpleDateFormat("yyyyMMdd", Locale.ROOT).parse(yyyyMMdd));
        } catch (Exception ignored) {
            // today
        }
        return c;
    }

    private static String ymd(Calendar c) {
        return new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(c.getTime());
    }
}
