/*
 * Stand-in endpoint of the reminders/push part (web stand-in, see WebStandIn): the push
 * registration (ApiUrls.plistenUrl). A POST with the device id "devid" (and "uid", "cid") gets the
 * device's push alias, given once per device and kept, and its tags: the common tags of
 * stubs/data/push.json plus "uid_<uid>" for a signed-in user. Replies {"status":1000,"data":
 * {"device_alias":...,"tags":[...]}}; without a devid it answers status 4001.
 */
package cn.ralvitor.standin;

import cn.ralvitor.ecalendar.common.ApiUrls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import static cn.ralvitor.standin.WebStandIn.ok;
import static cn.ralvitor.standin.WebStandIn.status;

public class ReminderRoutes implements WebStandIn.Routes {
    private final Map<String, String> aliasByDevice = new HashMap<String, String>();
    private JsonObject data;

    @Override
    public void register(WebStandIn server) {
        data = WebStandIn.data("push.json").getAsJsonObject();
        server.post(ApiUrls.plistenUrl, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                String devid = request.param("devid", "");
                if (devid.length() == 0) {
                    return status(4001, "devid missing");
                }
                String alias;
                synchronized (aliasByDevice) {
                    alias = aliasByDevice.get(devid);
                    if (alias == null) {
                        alias = data.get("aliasPrefix").getAsString() + (aliasByDevice.size() + 1);
                        aliasByDevice.put(devid, alias);
                    }
                }
                JsonArray tags = WebStandIn.copy(data.getAsJsonArray("tags"));
                String uid = request.param("uid", "");
                if (uid.length() > 0) {
                    tags.add("uid_" + uid);
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("device_alias", alias);
                reply.add("tags", tags);
                return ok(reply);
            }
        });
    }
}
