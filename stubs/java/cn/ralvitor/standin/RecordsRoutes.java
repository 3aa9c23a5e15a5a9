/*
 * Stand-in endpoint of the records part (web stand-in, see WebStandIn): the share page of a synced
 * birthday / memorial day (ApiUrls.authShareRequestUrl). A request with the user ("uid") and the
 * item's server id ("sid") gets the item's share link, made once per user and item and kept, so
 * asking again gives the same link. Without uid or sid it answers status 1004 (no account / no
 * synced item).
 */
package cn.ralvitor.standin;

import cn.ralvitor.ecalendar.common.ApiUrls;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import static cn.ralvitor.standin.WebStandIn.ok;
import static cn.ralvitor.standin.WebStandIn.status;

public class RecordsRoutes implements WebStandIn.Routes {
    private final Map<String, String> links = new HashMap<String, String>();

    @Override
    public void register(WebStandIn server) {
        server.any(ApiUrls.authShareRequestUrl, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                String uid = request.param("uid", "");
                String sid = request.param("sid", "");
                if (uid.length() == 0 || sid.length() == 0) {
                    return status(1004, "no account or item");
                }
                String key = uid + "/" + sid;
                String link;
                synchronized (links) {
                    link = links.get(key);
                    if (link == null) {
                        link = "http://share.example/bless/" + (links.size() + 1) + "?sid=" + sid;
                        links.put(key, link);
                    }
                }
                JsonObject data = new JsonObject();
                data.addProperty("url", link);
                data.addProperty("sid", sid);
                return ok(data);
            }
        });
    }
}
