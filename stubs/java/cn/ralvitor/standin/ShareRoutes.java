/*
 * Stand-in endpoint of shared reminders (web stand-in, see WebStandIn): the share server that a
 * "zhwnl://saveshare?params=<key>" link points into (common/ShareEventLoader). GET
 * http://api.example/api/query_share with "share_key" answers the item shared under that key:
 * {"status":1000,"data":{"share_key","type","catid","content"}} where type is NOTE, FESTIVAL,
 * EVENT, ALERT, TODO or REC, catid its sub-category and content the item's fields
 * (title, note, isRing, isNormal, syear..sminute, nyear..nminute, advance, cycle, cycleWeek,
 * data, otherData) as JSON text. An unknown or missing key answers status 1004. Seeded from
 * stubs/data/shares.json; share(...) keeps a new item as a sharer's upload would and gives its key.
 */
package cn.ralvitor.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import static cn.ralvitor.standin.WebStandIn.obj;
import static cn.ralvitor.standin.WebStandIn.ok;
import static cn.ralvitor.standin.WebStandIn.status;

public class ShareRoutes implements WebStandIn.Routes {
    /** The URL written out in ShareEventLoader. */
    public static final String QUERY_SHARE_URL = "http://api.example/api/query_share";

    private final Map<String, JsonObject> shares = new LinkedHashMap<String, JsonObject>();

    @Override
    public void register(WebStandIn server) {
        JsonObject seed = WebStandIn.data("shares.json").getAsJsonObject().getAsJsonObject("shares");
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            shares.put(e.getKey(), e.getValue().getAsJsonObject());
        }
        server.get(QUERY_SHARE_URL, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                String key = request.param("share_key", "");
                JsonObject share;
                synchronized (shares) {
                    share = shares.get(key);
                }
                if (share == null) {
                    return status(1004, "share not found");
                }
                return ok(obj("share_key", key, "type", WebStandIn.str(share, "type", ""),
                        "catid", WebStandIn.str(share, "catid", "0"),
                        "content", share.get("content").toString()));
            }
        });
    }

    /** Keeps an item shared by someone (type, sub-category, fields) and returns its key. */
    public String share(String type, int catid, JsonObject content) {
        synchronized (shares) {
            String key = "s" + (shares.size() + 1) + "k" + Integer.toHexString(content.hashCode());
            shares.put(key, obj("type", type, "catid", String.valueOf(catid), "content", content));
            return key;
        }
    }
}
