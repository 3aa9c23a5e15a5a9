/*
 * Stand-in endpoints of the account server's item sync: part of the local web stand-in
 * (WebStandIn). Each user's items (the calendar's notes, schedules, birthdays, to-dos, alarms)
 * are kept in memory per uid; the access token must belong to the uid (AccountRoutes), else
 * 1004.
 *
 *  - ApiUrls.authSyncUrl + <uid> (POST uid, acctk, device, tx, data): "data" is a JSON array of
 *    the device's changed items {id: server id or "", uuid, act: A/U/D, type, catid, content,
 *    tx}. Each is stored: A (or an unknown id) makes a new item with a new server id, U replaces
 *    the content, D marks it deleted; every change gets the next transaction number (tx) of the
 *    server. A type other than NOTE/FESTIVAL/EVENT/TODO/ALERT/REC, or U/D of an id the user does
 *    not have, is refused in sync.error [{id, act, type, errorcode}].
 *    The answer {status:1000, data:{cats:{full:[]}, sync:{left, synced:[...], error:[...]}}}
 *    holds first the items just sent (with their uuid, so the device can match its rows), then
 *    up to PAGE_SIZE of the other changes with tx above the request's "tx", oldest first, each
 *    {id, tx, act, type, catid, content, actTime, uuid:""}; "left" counts the changes after the
 *    page.
 *  - ApiUrls.authUgcStatsUrl (uid, acctk): {status:1000, data:{note, festival, event, notice,
 *    todo, rec}}, the user's items on the server by type, deleted ones not counted.
 */
package cn.ralvitor.standin;

import cn.ralvitor.ecalendar.common.ApiUrls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import static cn.ralvitor.standin.WebStandIn.ok;
import static cn.ralvitor.standin.WebStandIn.status;
import static cn.ralvitor.standin.WebStandIn.str;

public class SyncRoutes implements WebStandIn.Routes {

    public static final int PAGE_SIZE = 50;
    private static final List<String> TYPES = Arrays.asList("NOTE", "FESTIVAL", "EVENT", "TODO", "ALERT", "REC");

    private WebStandIn server;
    private final AtomicLong tx = new AtomicLong(1000);

    @Override
    public void register(WebStandIn server) {
        this.server = server;
        server.post(ApiUrls.authSyncUrl + "*", this::sync);
        server.any(ApiUrls.authUgcStatsUrl, this::stats);
    }

    /** The items the server holds for a user (deleted ones included, act "D"). */
    public List<JsonObject> items(String uid) {
        return server.users().user(uid).list("syncItems");
    }

    private String authorized(WebStandIn.Request r) {
        AccountRoutes accounts = server.routes(AccountRoutes.class);
        return accounts == null ? null : accounts.authorized(r);
    }

    private Object sync(WebStandIn.Request r) {
        String uid = authorized(r);
        if (uid == null) {
            return status(1004, "login expired");
        }
        long since = r.longParam("tx", 0L);
        JsonArray sent;
        try {
            JsonElement parsed = JsonParser.parseString(r.param("data", "[]"));
            sent = parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            return status(1002, "bad data");
        }
        List<JsonObject> items = items(uid);
        JsonArray synced = new JsonArray();
        JsonArray errors = new JsonArray();
        List<JsonObject> acked = new ArrayList<JsonObject>();
        long now = System.currentTimeMillis();
        synchronized (items) {
            for (JsonElement e : sent) {
                JsonObject in = e.getAsJsonObject();
                String id = str(in, "id", "");
                String act = str(in, "act", "A");
                String type = str(in, "type", "");
                if (!TYPES.contains(type)) {
                    errors.add(error(id, act, type, "1002"));
                    continue;
                }
                JsonObject item = find(items, id);
                if (item == null && !"A".equals(act)) {
                    if ("D".equals(act) && id.length() == 0) {
                        // deleted before it ever reached the server: nothing to keep
                        JsonObject gone = new JsonObject();
                        gone.addProperty("id", "");
                        gone.addProperty("tx", 0);
                        gone.addProperty("act", "D");
                        gone.addProperty("type", type);
                        gone.addProperty("catid", "");
                        gone.addProperty("actTime", String.valueOf(now));
                        gone.addProperty("uuid", str(in, "uuid", ""));
                        synced.add(gone);
                        continue;
                    }
                    if (id.length() > 0) {
                        errors.add(error(id, act, type, "1004"));
                        continue;
                    }
                }
                if (item == null) {
                    item = new JsonObject();
                    item.addProperty("id", String.valueOf(server.nextId()));
                    items.add(item);
                }
                item.addProperty("tx", tx.incrementAndGet());
                item.addProperty("act", "D".equals(act) ? "D" : item.has("content") ? "U" : "A");
                item.addProperty("type", type);
                item.addProperty("catid", str(in, "catid", ""));
                if (!"D".equals(act)) {
                    item.addProperty("content", str(in, "content", ""));
                }
                item.addProperty("actTime", String.valueOf(now));
                JsonObject ack = WebStandIn.copy(item);
                ack.addProperty("uuid", str(in, "uuid", ""));
                synced.add(ack);
                acked.add(item);
            }
            List<JsonObject> changes = new ArrayList<JsonObject>();
            for (JsonObject item : items) {
                if (item.get("tx").getAsLong() > since && !acked.contains(item)) {
                    changes.add(item);
                }
            }
            changes.sort((a, b) -> Long.compare(a.get("tx").getAsLong(), b.get("tx").getAsLong()));
            WebStandIn.Page<JsonObject> page = WebStandIn.Page.of(changes, 1, PAGE_SIZE);
            for (JsonObject item : page.items) {
                JsonObject out = WebStandIn.copy(item);
                out.addProperty("uuid", "");
                if (!out.has("content")) {
                    out.addProperty("content", "");
                }
                synced.add(out);
            }
            JsonObject sync = new JsonObject();
            sync.addProperty("left", page.total - page.items.size());
            sync.add("synced", synced);
            sync.add("error", errors);
            JsonObject cats = new JsonObject();
            cats.add("full", new JsonArray());
            JsonObject data = new JsonObject();
            data.add("cats", cats);
            data.add("sync", sync);
            return ok(data);
        }
    }

    private static JsonObject find(List<JsonObject> items, String id) {
        if (id == null || id.length() == 0) {
            return null;
        }
        for (JsonObject item : items) {
            if (id.equals(str(item, "id", ""))) {
                return item;
            }
        }
        return null;
    }

    private static JsonObject error(String id, String act, String type, String code) {
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        e.addProperty("act", act);
        e.addProperty("type", type);
        e.addProperty("errorcode", code);
        return e;
    }

    private Object stats(WebStandIn.Request r) {
        String uid = authorized(r);
        if (uid == null) {
            return status(1004, "login expired");
        }
        int[] counts = new int[TYPES.size()];
        List<JsonObject> items = items(uid);
        synchronized (items) {
            for (JsonObject item : items) {
                if (!"D".equals(str(item, "act", ""))) {
                    counts[TYPES.indexOf(str(item, "type", ""))]++;
                }
            }
        }
        JsonObject d = new JsonObject();
        d.addProperty("note", counts[0]);
        d.addProperty("festival", counts[1]);
        d.addProperty("event", counts[2]);
        d.addProperty("todo", counts[3]);
        d.addProperty("notice", counts[4]);
        d.addProperty("rec", counts[5]);
        return ok(d);
    }
}
