/*
 * Stand-in for the weather server: the weather of a city (GET .../Ecalender/api/v2/weather,
 * read by net/WeatherLoader), the city search of the city chooser (GET .../api/v2/city/search)
 * and the place search around a point (ApiUrls.poiAroundUrl, read by net/PoiSearchLoader).
 * The cities come from stubs/data/weather_cities.json. A forecast is worked out from the city's
 * climate (yearly mean and swing) and the requested date, with the weather of each day drawn
 * from a random generator seeded by city key + day, so the same city and day always give the
 * same weather and different days and cities differ.
 */
package cn.ralvitor.standin;

import cn.ralvitor.ecalendar.common.ApiUrls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class WeatherRoutes implements WebStandIn.Routes {

    public static final String WEATHER_URL = "http://api.calendar.example/Ecalender/api/v2/weather";
    public static final String CITY_SEARCH_URL = "http://api.calendar.example/Ecalender/api/v2/city/search";

    /** Weather codes the app's icon table knows, with their names, from fair to foul. */
    private static final Object[][] KINDS = {
            {1, "晴"}, {2, "多云"}, {34, "阴"}, {3, "阵雨"}, {8, "小雨"}, {10, "中雨"}, {4, "雷阵雨"},
            {27, "雾"}, {29, "霾"}};
    private static final String[] WIND_DIRS = {"北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风"};

    /** key -> city, in file order. */
    private final Map<String, JsonObject> cities = new LinkedHashMap<String, JsonObject>();
    /** Served weather requests, per city key (lets tests see that a city was fetched). */
    private final Map<String, Integer> served = new LinkedHashMap<String, Integer>();

    public WeatherRoutes() {
        for (JsonElement e : WebStandIn.data("weather_cities.json").getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            cities.put(c.get("key").getAsString(), c);
        }
    }

    @Override
    public void register(WebStandIn server) {
        server.get(WEATHER_URL, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                return weather(request.param("citykey", ""), request.param("date", ""));
            }
        });
        server.get(CITY_SEARCH_URL, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                return searchCities(request.param("keyword", ""));
            }
        });
        server.get(ApiUrls.poiAroundUrl, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                return poisAround(request.param("location", ""), request.param("keywords", ""));
            }
        });
    }

    public synchronized int servedCount(String cityKey) {
        Integer n = served.get(cityKey);
        return n == null ? 0 : n;
    }

    // ------------------------------------------------------------------ weather

    JsonObject weather(String cityKey, String date) {
        JsonObject city = cities.get(cityKey);
        JsonObject reply = new JsonObject();
        JsonObject meta = new JsonObject();
        reply.add("meta", meta);
        if (city == null) {
            meta.addProperty("status", 4004);
            meta.addProperty("desc", "unknown city " + cityKey);
            return reply;
        }
        synchronized (this) {
            served.put(cityKey, servedCount(cityKey) + 1);
        }
        Calendar day = parseDate(date);
        String name = city.get("name").getAsString();
        meta.addProperty("status", 1000);
        meta.addProperty("city", name);
        meta.addProperty("wcity", name);
        meta.addProperty("upper", city.get("upper").getAsString());
        meta.addProperty("html_url", "http://www.calendar.example/weather/" + cityKey + ".html");
        meta.addProperty("post_id", "");
        meta.addProperty("post_count", 0);
        meta.addProperty("circle_count", 0);

        // the forecast runs from yesterday over 15 days
        JsonArray forecast = new JsonArray();
        Calendar c = (Calendar) day.clone();
        c.add(Calendar.DATE, -1);
        JsonObject today = null;
        for (int i = 0; i < 15; i++) {
            JsonObject d = dayForecast(city, c);
            forecast.add(d);
            if (i == 1) {
                today = d;
            }
            c.add(Calendar.DATE, 1);
        }
        reply.add("forecast15", forecast);

        int high = today.get("high").getAsInt();
        int low = today.get("low").getAsInt();
        Random r = random(cityKey, ymd(day), 7);
        JsonObject observe = new JsonObject();
        observe.addProperty("temp", String.valueOf(low + Math.round((high - low) * 0.7f)));
        observe.addProperty("shidu", (35 + r.nextInt(55)) + "%");
        observe.addProperty("tigan", String.valueOf(low + Math.round((high - low) * 0.7f) - r.nextInt(3)));
        JsonObject todayDay = today.getAsJsonObject("day");
        observe.addProperty("wd", todayDay.get("wd").getAsString());
        observe.addProperty("wp", todayDay.get("wp").getAsString());
        observe.addProperty("wthr", todayDay.get("wthr").getAsString());
        observe.addProperty("type", todayDay.get("type").getAsInt());
        observe.add("day", WebStandIn.obj("bgPic", "", "smPic", ""));
        observe.add("night", WebStandIn.obj("bgPic", "", "smPic", ""));
        reply.add("observe", observe);

        reply.add("source", WebStandIn.obj("title", "示例气象台", "icon", "", "link", ""));
        reply.add("evn", air(cityKey, ymd(day), today.get("aqi").getAsInt()));
        reply.add("indexes", indexes(high, low, todayDay.get("type").getAsInt()));
        reply.add("hourfc", hours(cityKey, day, todayDay));
        if (high >= 35 || low <= -15) {
            reply.add("alarm", WebStandIn.obj("type", high >= 35 ? "高温" : "寒潮", "degree", "黄色",
                    "desc", name + "气象台发布" + (high >= 35 ? "高温" : "寒潮") + "黄色预警",
                    "details", (high >= 35 ? "最高气温将达" + high : "最低气温将降至" + low) + "℃，请注意防护。",
                    "location", name, "icon", "", "pub_time", ymd(day) + "0700", "icon_big", ""));
        }
        reply.add("xianhao", new JsonArray());
        reply.add("weatherUrls", WebStandIn.obj("w_life_index_more", "", "w_forecast_90", "",
                "w_gradual_hour", ""));
        return reply;
    }

    private JsonObject dayForecast(JsonObject city, Calendar day) {
        String key = city.get("key").getAsString();
        String date = ymd(day);
        Random r = random(key, date, 1);
        double mean = city.get("mean").getAsDouble();
        double swing = city.get("swing").getAsDouble();
        // coldest around 15 January, warmest half a year later
        int doy = day.get(Calendar.DAY_OF_YEAR);
        double season = -Math.cos(2 * Math.PI * (doy - 15) / 365.0);
        double centre = mean + swing * season + (r.nextDouble() - 0.5) * 6;
        int spread = 6 + r.nextInt(6);
        int high = (int) Math.round(centre + spread / 2.0);
        int low = high - spread;

        double wet = city.get("wet").getAsDouble();
        Object[] dayKind = kind(r, wet, low);
        Object[] nightKind = kind(r, wet, low);
        int aqi = 20 + r.nextInt(r.nextInt(4) == 0 ? 230 : 110);

        JsonObject d = new JsonObject();
        d.addProperty("date", date);
        d.addProperty("high", String.valueOf(high));
        d.addProperty("low", String.valueOf(low));
        double lat = city.get("lat").getAsDouble();
        double lng = city.get("lng").getAsDouble();
        d.addProperty("sunrise", sunTime(lat, lng, doy, true));
        d.addProperty("sunset", sunTime(lat, lng, doy, false));
        d.addProperty("aqi", String.valueOf(aqi));
        d.addProperty("forecastUrl", "");
        d.addProperty("forecastAirUrl", "");
        d.add("day", half(r, dayKind));
        d.add("night", half(r, nightKind));
        return d;
    }

    private JsonObject half(Random r, Object[] kind) {
        JsonObject h = new JsonObject();
        h.addProperty("wthr", (String) kind[1]);
        h.addProperty("type", (Integer) kind[0]);
        h.addProperty("wd", WIND_DIRS[r.nextInt(WIND_DIRS.length)]);
        h.addProperty("wp", (1 + r.nextInt(5)) + "级");
        h.addProperty("bgPic", "");
        h.addProperty("smPic", "");
        h.addProperty("notice", "");
        return h;
    }

    /** Wetter cities draw rain more often; below zero rain falls as snow. */
    private static Object[] kind(Random r, double wet, int low) {
        double x = r.nextDouble();
        Object[] k;
        if (x < wet) {
            k = KINDS[3 + r.nextInt(4)];
            if (low < 0) {
                k = r.nextBoolean() ? new Object[]{19, "阵雪"} : new Object[]{20, "小雪"};
            }
        } else if (x < wet + 0.08) {
            k = KINDS[7 + r.nextInt(2)];
        } else {
            k = KINDS[r.nextInt(3)];
        }
        return k;
    }

    private JsonObject air(String key, String date, int aqi) {
        Random r = random(key, date, 3);
        JsonObject a = new JsonObject();
        a.addProperty("aqi", String.valueOf(aqi));
        a.addProperty("pm25", String.valueOf(Math.max(5, aqi * 7 / 10 + r.nextInt(10))));
        a.addProperty("pm10", String.valueOf(aqi + r.nextInt(30)));
        a.addProperty("o3", String.valueOf(20 + r.nextInt(120)));
        a.addProperty("so2", String.valueOf(2 + r.nextInt(20)));
        a.addProperty("no2", String.valueOf(10 + r.nextInt(50)));
        a.addProperty("co", String.format(Locale.US, "%.1f", 0.3 + r.nextInt(12) / 10.0));
        a.addProperty("mp", "PM2.5");
        a.addProperty("quality", quality(aqi));
        a.addProperty("suggest", aqi <= 100 ? "空气质量可以接受，可以正常活动" : "敏感人群应减少户外活动");
        a.addProperty("time", date + "0800");
        return a;
    }

    static String quality(int aqi) {
        return aqi <= 50 ? "优" : aqi <= 100 ? "良" : aqi <= 150 ? "轻度污染" : aqi <= 200 ? "中度污染"
                : aqi <= 300 ? "重度污染" : "严重污染";
    }

    private JsonArray indexes(int high, int low, int type) {
        boolean rain = type == 3 || type == 4 || type == 8 || type == 10 || type == 19 || type == 20;
        JsonArray a = new JsonArray();
        a.add(index("穿衣", high >= 28 ? "炎热" : high >= 20 ? "舒适" : low >= 5 ? "较冷" : "寒冷",
                high >= 28 ? "建议穿短衫、短裤等清凉夏季服装。" : high >= 20 ? "建议穿薄外套或牛仔裤等服装。"
                        : low >= 5 ? "建议穿大衣、毛衣等较厚的服装。" : "建议穿羽绒服等厚重保暖服装。"));
        a.add(index("雨伞", rain ? "带伞" : "不带伞", rain ? "有降水，出门请带好雨具。" : "天气较好，不用带雨伞。"));
        a.add(index("洗车", rain ? "不宜" : "适宜", rain ? "有降水，不宜洗车。" : "天气较好，适合洗车。"));
        a.add(index("感冒", high - low >= 10 ? "易发" : "少发", high - low >= 10 ? "昼夜温差大，注意增减衣物。" : "感冒机率较低。"));
        a.add(index("运动", rain ? "较不宜" : "适宜", rain ? "有降水，建议室内运动。" : "天气不错，适宜户外运动。"));
        a.add(index("紫外线", type == 1 ? "强" : "弱", type == 1 ? "外出请涂抹防晒霜。" : "紫外线较弱。"));
        return a;
    }

    private static JsonObject index(String name, String value, String desc) {
        JsonObject o = WebStandIn.obj("name", name, "value", value, "desc", desc, "link", "",
                "valueV2", value);
        o.addProperty("ext", "{\"icon\":\"\",\"statsKey\":\"\"}");
        return o;
    }

    private JsonArray hours(String key, Calendar day, JsonObject todayDay) {
        JsonArray a = new JsonArray();
        Random r = random(key, ymd(day), 5);
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, 0);
        for (int h = 0; h < 24; h++) {
            c.set(Calendar.HOUR_OF_DAY, h);
            JsonObject o = new JsonObject();
            o.addProperty("time", String.format(Locale.US, "%s%02d00", ymd(c), h));
            o.addProperty("wthr", todayDay.get("wthr").getAsString());
            o.addProperty("type", todayDay.get("type").getAsInt());
            o.addProperty("type_desc", todayDay.get("wthr").getAsString());
            o.addProperty("shidu", (40 + r.nextInt(50)) + "%");
            o.addProperty("wd", todayDay.get("wd").getAsString());
            o.addProperty("wp", todayDay.get("wp").getAsString());
            o.addProperty("hourfcUrl", "");
            a.add(o);
        }
        return a;
    }

    /** Local sunrise or sunset (China time, UTC+8) from latitude, longitude and day of year. */
    static String sunTime(double lat, double lng, int doy, boolean rise) {
        double decl = -23.44 * Math.cos(2 * Math.PI * (doy + 10) / 365.0);
        double cosH = -Math.tan(Math.toRadians(lat)) * Math.tan(Math.toRadians(decl));
        cosH = Math.max(-1, Math.min(1, cosH));
        double halfDay = Math.toDegrees(Math.acos(cosH)) / 15.0;
        double noon = 12 + (120 - lng) / 15.0;
        double t = rise ? noon - halfDay : noon + halfDay;
        int minutes = (int) Math.round(t * 60);
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    // ------------------------------------------------------------------ cities and places

    JsonObject searchCities(String keyword) {
        JsonArray list = new JsonArray();
        String k = keyword == null ? "" : keyword.trim();
        for (JsonObject c : cities.values()) {
            if (k.length() == 0 || c.get("name").getAsString().contains(k)
                    || c.get("province").getAsString().contains(k) || c.get("key").getAsString().equals(k)) {
                list.add(WebStandIn.obj("citykey", c.get("key").getAsString(), "name", c.get("name").getAsString(),
                        "province", c.get("province").getAsString(), "upper", c.get("upper").getAsString()));
            }
        }
        return WebStandIn.ok(list);
    }

    /** The cities nearest to location "lng,lat" (or matching keywords), as places. */
    JsonObject poisAround(String location, String keywords) {
        double lng = 0;
        double lat = 0;
        boolean hasPoint = false;
        String[] p = location == null ? new String[0] : location.split(",");
        if (p.length == 2) {
            try {
                lng = Double.parseDouble(p[0].trim());
                lat = Double.parseDouble(p[1].trim());
                hasPoint = true;
            } catch (NumberFormatException ignored) {
            }
        }
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject c : cities.values()) {
            if (keywords == null || keywords.length() == 0 || c.get("name").getAsString().contains(keywords)) {
                found.add(c);
            }
        }
        final double x = lng;
        final double y = lat;
        if (hasPoint) {
            java.util.Collections.sort(found, new java.util.Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Double.compare(dist(a, x, y), dist(b, x, y));
                }
            });
        }
        JsonArray pois = new JsonArray();
        for (int i = 0; i < found.size() && i < 10; i++) {
            JsonObject c = found.get(i);
            pois.add(WebStandIn.obj("name", c.get("name").getAsString() + "市中心",
                    "address", c.get("province").getAsString() + c.get("name").getAsString(),
                    "location", c.get("lng").getAsString() + "," + c.get("lat").getAsString()));
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", found.size());
        JsonObject nearest = found.isEmpty() ? null : found.get(0);
        data.addProperty("cityname", hasPoint && nearest != null ? nearest.get("name").getAsString() : "");
        data.addProperty("adname", "");
        data.add("pois", pois);
        return WebStandIn.ok(data);
    }

    private static double dist(JsonObject c, double lng, double lat) {
        double dx = c.get("lng").getAsDouble() - lng;
        double dy = c.get("lat").getAsDouble() - lat;
        return dx * dx + dy * dy;
    }

    // ------------------------------------------------------------------ helpers

    private static Random random(String key, String date, int salt) {
        return new Random(((long) key.hashCode() * 31 + date.hashCode()) * 31 + salt);
    }

    private static Calendar parseDate(String date) {
        Calendar c = Calendar.getInstance();
        if (date != null && date.matches("\\d{8}")) {
            int v = Integer.parseInt(date);
            c.clear();
            c.set(v / 10000, v / 100 % 100 - 1, v % 100, 12, 0, 0);
        }
        return c;
    }

    private static String ymd(Calendar c) {
        return String.format(Locale.US, "%04d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }
}
