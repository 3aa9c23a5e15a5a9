/*
 * Stand-in endpoints of the app's core (calendar start-up): part of the local web stand-in
 * (WebStandIn), answering the feed, settings, holiday, ad and client-config servers that the
 * launch screen (LoadingView2), the calendar tab (CalendarFragment / CalendarDataPager),
 * HolidayManager and CalendarConfigSync call. Seeded from stubs/data/daily.json,
 * ab-settings.json and holidays.json; the rest is kept in memory.
 *
 * Endpoints:
 *  - ApiUrls.dailyUrl (GET): the day page's cards for a date: "date" (yyyyMMdd) if sent, else
 *    the day of "app_ts" (ms), else today. {status:1000, data:{date, cards:[card]}} where a card
 *    is {cardId, cardType, moduleId, title, items:[item]} and an item is {itemId, id, type,
 *    subType, materialType, title, subtitle, summary, imageUrls:[], source, openType,
 *    actionType, actionUrl, viewCount, tagText, date (the day's start, ms)}. Card type 9 = the
 *    daily cards (the saying of that day, and the month-day's extra cards), type 13 = the tools
 *    module. No ad cards (types 1 and 6): the ad stand-ins serve no ad. viewCount counts how
 *    often the server handed out that item.
 *  - ApiUrls.abSettingsUrl (GET): {status:1000, data:{tabs:[{tabId,key,name}], version,
 *    client_local_alert:{open}, page_detail:{height}, wlkk:{is_open}}}; a tab with minVersion
 *    is left out when the request's local_svc_version is known (> 0) and lower.
 *  - https://v2-static.example/apis/holiday-in-law.json (HolidayManager.syncHolidaysFromServer,
 *    any method): the content of the app's holidays asset, versioned: {update:<version>,
 *    holidays:{cn,hk,tw,ma}, national_holiday:{...}, forbidden, festivals, solar_terms,
 *    dsp_setting, waken_int, chargeint}. replaceHolidays(...) swaps the data and raises the
 *    version, so the app rewrites its tables on the next sync.
 *  - ApiUrls.adsUrl (any method): an empty ad list {status:1000, desc:"no ad", data:[]}.
 *  - ApiUrls.clientConfigSetUrl (POST key, configValue): stores the value for the caller
 *    (uid, else acctk's user, else device); ApiUrls.clientConfigGetUrl: {status:1000,
 *    data:{config:{key:value...}}} with what that caller stored (values that are JSON text are
 *    kept as JSON).
 *  - http://static.example/img/<name>.png (GET): a small solid picture whose colour comes from
 *    the name, for the image URLs of the seed data.
 */
package cn.ralvitor.standin;

import cn.ralvitor.ecalendar.common.ApiUrls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static cn.ralvitor.standin.WebStandIn.obj;
import static cn.ralvitor.standin.WebStandIn.ok;
import static cn.ralvitor.standin.WebStandIn.status;
import static cn.ralvitor.standin.WebStandIn.str;

public class CoreRoutes implements WebStandIn.Routes {

    /** The holiday update URL written out in HolidayManager. */
    public static final String HOLIDAY_URL = "https://v2-static.example/apis/holiday-in-law.json";
    public static final String STATIC_IMAGE_URL = "http://static.example/img/";

    private static final int CARD_DAILY = 9;
    private static final int CARD_TOOLS = 13;

    private JsonObject daily;
    private JsonObject abSettings;
    private JsonObject holidays;
    private long holidayVersion;
    private final Map<Long, AtomicInteger> views = new ConcurrentHashMap<Long, AtomicInteger>();

    @Override
    public void register(WebStandIn server) {
        daily = WebStandIn.data("daily.json").getAsJsonObject();
        abSettings = WebStandIn.data("ab-settings.json").getAsJsonObject();
        holidays = WebStandIn.data("holidays.json").getAsJsonObject();
        holidayVersion = holidays.has("update") ? holidays.get("update").getAsLong() : 1;

        server.get(ApiUrls.dailyUrl, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                return dailyCards(request);
            }
        });
        server.get(ApiUrls.abSettingsUrl, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                return abSettings(request);
            }
        });
        server.any(HOLIDAY_URL, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                return holidayUpdate();
            }
        });
        server.any(ApiUrls.adsUrl, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                JsonObject reply = status(1000, "no ad");
                reply.add("data", new JsonArray());
                return reply;
            }
        });
        server.post(ApiUrls.clientConfigSetUrl, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                return setClientConfig(request);
            }
        });
        server.any(ApiUrls.clientConfigGetUrl, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                return getClientConfig(request);
            }
        });
        server.get(STATIC_IMAGE_URL + "{name}", new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) throws IOException {
                return new WebStandIn.Reply(200, "image/png", solidPng(request.pathParam("name")));
            }
        });
    }

    // ------------------------------------------------------------------ day page cards

    private JsonObject dailyCards(WebStandIn.Request request) {
        Calendar day = requestedDay(request);
        String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime());
        String monthDay = date.substring(4);
        long dateNumber = Long.parseLong(date);

        JsonArray cards = new JsonArray();
        JsonArray sayings = daily.getAsJsonArray("sayings");
        if (sayings != null && sayings.size() > 0) {
            int index = (day.get(Calendar.DAY_OF_YEAR) - 1) % sayings.size();
            JsonObject saying = sayings.get(index).getAsJsonObject();
            JsonObject item = item(dateNumber * 10 + 1, 101, saying, date);
            item.addProperty("summary", str(saying, "author", ""));
            cards.add(card(dateNumber * 10 + 1, CARD_DAILY, item));
        }
        JsonObject days = daily.getAsJsonObject("days");
        JsonArray extra = days == null ? null : days.getAsJsonArray(monthDay);
        if (extra != null) {
            for (int i = 0; i < extra.size(); i++) {
                long id = dateNumber * 10 + 2 + i;
                cards.add(card(id, CARD_DAILY, item(id, 101, extra.get(i).getAsJsonObject(), date)));
            }
        }
        JsonArray tools = daily.getAsJsonArray("tools");
        if (tools != null && tools.size() > 0) {
            JsonObject card = obj("cardId", CARD_TOOLS, "cardType", CARD_TOOLS, "moduleId", CARD_TOOLS, "title", "工具");
            JsonArray items = new JsonArray();
            for (JsonElement e : tools) {
                JsonObject tool = e.getAsJsonObject();
                long id = tool.get("itemId").getAsLong();
                JsonObject item = item(id, 116, tool, date);
                item.addProperty("openType", "inner");
                item.addProperty("actionType", "inner");
                items.add(item);
            }
            card.add("items", items);
            cards.add(card);
        }
        return ok(obj("date", date, "cards", cards));
    }

    /** The "date" parameter (yyyyMMdd), else the day of "app_ts", else today. */
    private static Calendar requestedDay(WebStandIn.Request request) {
        Calendar c = Calendar.getInstance();
        String date = request.param("date", "");
        if (date.matches("\\d{8}")) {
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
                f.setLenient(false);
                c.setTime(f.parse(date));
                return c;
            } catch (ParseException e) {
                // not a real date: fall through
            }
        }
        long ts = request.longParam("app_ts", 0);
        if (ts > 0) {
            c.setTimeInMillis(ts);
        }
        return c;
    }

    /** The item's date as LifeItemBean reads it: the start of that day, in milliseconds. */
    private static long dayMillis(String yyyyMMdd) {
        try {
            return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(yyyyMMdd).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static JsonObject card(long cardId, int cardType, JsonObject item) {
        JsonArray items = new JsonArray();
        items.add(item);
        JsonObject card = obj("cardId", cardId, "cardType", cardType, "moduleId", cardType,
                "title", str(item, "title", ""));
        card.add("items", items);
        return card;
    }

    private JsonObject item(long id, int type, JsonObject seed, String date) {
        AtomicInteger count = views.get(id);
        if (count == null) {
            views.putIfAbsent(id, new AtomicInteger());
            count = views.get(id);
        }
        JsonArray images = new JsonArray();
        String image = str(seed, "image", "");
        if (image.length() > 0) {
            images.add(STATIC_IMAGE_URL + image + ".png");
        }
        return obj("itemId", id, "id", id, "type", type, "subType", type, "materialType", type,
                "title", str(seed, "title", ""), "subtitle", str(seed, "subtitle", ""), "summary", "",
                "imageUrls", images, "source", "daily", "openType", "webview", "actionType", "webview",
                "actionUrl", str(seed, "actionUrl", ""), "viewCount", count.incrementAndGet(),
                "tagText", str(seed, "title", ""), "date", dayMillis(date));
    }

    // ------------------------------------------------------------------ tab list and switches

    private JsonObject abSettings(WebStandIn.Request request) {
        int version = request.intParam("local_svc_version", 0);
        JsonObject data = WebStandIn.copy(abSettings);
        data.remove("_about");
        JsonArray tabs = new JsonArray();
        for (JsonElement e : abSettings.getAsJsonArray("tabs")) {
            JsonObject tab = e.getAsJsonObject();
            int min = tab.has("minVersion") ? tab.get("minVersion").getAsInt() : 0;
            if (version > 0 && version < min) {
                continue;
            }
            JsonObject copy = WebStandIn.copy(tab);
            copy.remove("minVersion");
            tabs.add(copy);
        }
        data.add("tabs", tabs);
        data.addProperty("version", version);
        return ok(data);
    }

    // ------------------------------------------------------------------ holidays

    private synchronized JsonObject holidayUpdate() {
        JsonObject reply = WebStandIn.copy(holidays);
        reply.addProperty("update", holidayVersion);
        return reply;
    }

    /** The holiday version the server hands out now. */
    public synchronized long holidayVersion() {
        return holidayVersion;
    }

    /**
     * Replaces the holiday data (same shape as stubs/data/holidays.json) and raises the version,
     * as a new holiday arrangement published on the server would.
     */
    public synchronized void replaceHolidays(JsonObject data) {
        holidays = WebStandIn.copy(data);
        holidayVersion = Math.max(holidayVersion + 1, holidays.has("update") ? holidays.get("update").getAsLong() : 0);
    }

    // ------------------------------------------------------------------ client config (per user)

    private JsonObject setClientConfig(WebStandIn.Request request) {
        String key = request.param("key", "");
        if (key.length() == 0) {
            return status(1001, "key missing");
        }
        WebStandIn.UserData user = request.user();
        JsonObject config;
        synchronized (user) {
            config = user.object("client_config");
            config.add(key, WebStandIn.jsonOrString(request.param("configValue", "")));
            config = WebStandIn.copy(config);
        }
        return ok(obj("config", config));
    }

    private JsonObject getClientConfig(WebStandIn.Request request) {
        WebStandIn.UserData user = request.user();
        JsonObject config;
        synchronized (user) {
            config = WebStandIn.copy(user.object("client_config"));
        }
        return ok(obj("config", config));
    }

    // ------------------------------------------------------------------ pictures

    /** A 16x16 PNG of one colour taken from the name. */
    static byte[] solidPng(String name) throws IOException {
        int hash = name == null ? 0 : name.hashCode();
        int r = 96 + ((hash >> 16) & 0x7f);
        int g = 96 + ((hash >> 8) & 0x7f);
        int b = 96 + (hash & 0x7f);
        int size = 16;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(r);
                raw.write(g);
                raw.write(b);
            }
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(deflated);
        z.write(raw.toByteArray());
        z.close();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(size);
        d.writeInt(size);
        d.writeByte(8);
        d.writeByte(2);
        d.writeByte(0);
        d.writeByte(0);
        d.writeByte(0);
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", deflated.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
