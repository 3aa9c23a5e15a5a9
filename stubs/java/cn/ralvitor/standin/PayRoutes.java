/*
 * Stand-in endpoints of the community server's trade part (VIP goods, orders, payments, wallet)
 * and its share report: part of the local web stand-in (WebStandIn, named in ROUTE_CLASSES).
 * Goods and the seeded wallets (balance, credits, payment records per uid) come from
 * stubs/data/pay.json; orders, VIP terms and balances live in memory per user (the "uid" param).
 *
 * There is no payment channel behind it: an order made for "wx"/"alipay" stays unpaid (status 1)
 * and its payment query answers pay_status 0, so nothing is granted. The only ways an order gets
 * paid are the wallet ("ssyw", the price is taken from a balance large enough, else status 1012)
 * and paid(orderId), the Java call standing for a payment channel's "paid" notice (the app
 * cannot reach it). A paid VIP item adds its days to the user's VIP term; a paid wallet item
 * adds its price to the balance; a paid "monthly" item starts a subscription that
 * tradeUnsubscribeUrl ends; a paid knowledge course (know_goods, a topic's trade_id) goes to the
 * user's "know_bought" list, which KnowRoutes reads.
 *
 *  - ApiUrls.tradeItemListUrl (GET key_words=vip): {status:1000, data:[{item_id, order_id,
 *    name, unit_locale, unit, price, original_price, promotion, support_method, subscribe,
 *    status}]}; other key words give an empty list.
 *  - ApiUrls.expertVipStatusUrl (GET): {status:1000, data:{uid, vip_status (0 never, 1 VIP,
 *    -1 lapsed), expert_status, vip_expire_date, vip_start_date}}; 1001 without a uid.
 *  - ApiUrls.tradeOrderUrl (POST item_id, pay_method): {status:1000, data:{payment_info,
 *    order:{order_id, pay_method, total_amount, uid, status, pay_amout, create_time,
 *    update_time}}}; 1001 without a uid, 1002 unknown item, 1012 wallet balance too low.
 *  - ApiUrls.tradePaymentUrl/{order} (GET): {status:1000, data:{pay_status (1 paid)}}; 1002
 *    for an order that is not the caller's.
 *  - ApiUrls.tradeUnsubscribeUrl/{order} (POST): ends the caller's monthly subscription of that
 *    order; 1002 when there is none.
 *  - ApiUrls.walletGoodListUrl, ApiUrls.walletHomeUrl (GET): {status:1000, data:{credits,
 *    balance, items:[{price, item_id, name, subject, unit_locale, unit, original_price,
 *    status}]}}.
 *  - ApiUrls.walletRecordsUrl (GET page_index, page_size): the caller's records, newest first:
 *    {status:1000, data:{offset, limit, total_page, hasMore, list:[{trade_no, create_time,
 *    title, status (1 income), amount}]}}.
 *  - ApiUrls.statsShareUrl (any; channel, post_id): stores the share per user; {status:1000}.
 *  - http://pay.example/payment: the web payment page; it says that no payment channel is
 *    available here.
 */
package cn.ralvitor.standin;

import cn.ralvitor.ecalendar.common.ApiUrls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static cn.ralvitor.standin.WebStandIn.obj;
import static cn.ralvitor.standin.WebStandIn.ok;
import static cn.ralvitor.standin.WebStandIn.status;

public class PayRoutes implements WebStandIn.Routes {

    public static final int ORDER_UNPAID = 1;
    public static final int ORDER_PAID = 4;
    private static final long DAY = 24L * 60 * 60 * 1000;

    private WebStandIn server;
    private final Map<Long, JsonObject> goods = new LinkedHashMap<Long, JsonObject>();
    private final List<JsonObject> vipGoods = new ArrayList<JsonObject>();
    private final List<JsonObject> walletGoods = new ArrayList<JsonObject>();
    private final Map<Long, JsonObject> orders = new LinkedHashMap<Long, JsonObject>();

    @Override
    public void register(WebStandIn server) {
        this.server = server;
        JsonObject data = WebStandIn.data("pay.json").getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("vip_goods")) {
            vipGoods.add(e.getAsJsonObject());
            goods.put(e.getAsJsonObject().get("item_id").getAsLong(), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("wallet_goods")) {
            walletGoods.add(e.getAsJsonObject());
            goods.put(e.getAsJsonObject().get("item_id").getAsLong(), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("know_goods")) {
            goods.put(e.getAsJsonObject().get("item_id").getAsLong(), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("wallets")) {
            JsonObject w = e.getAsJsonObject();
            WebStandIn.UserData user = server.users().user(w.get("uid").getAsString());
            JsonObject wallet = user.object("wallet");
            wallet.addProperty("balance", w.get("balance").getAsString());
            wallet.addProperty("credits", w.get("credits").getAsInt());
            for (JsonElement r : w.getAsJsonArray("records")) {
                user.list("payment_records").add(WebStandIn.copy(r.getAsJsonObject()));
            }
        }
        server.get(ApiUrls.tradeItemListUrl, this::itemList);
        server.get(ApiUrls.expertVipStatusUrl, this::vipStatus);
        server.post(ApiUrls.tradeOrderUrl, this::order);
        server.get(ApiUrls.tradePaymentUrl, this::payment);
        server.post(ApiUrls.tradeUnsubscribeUrl, this::unsubscribe);
        server.get(ApiUrls.walletGoodListUrl, this::walletHome);
        server.get(ApiUrls.walletHomeUrl, this::walletHome);
        server.get(ApiUrls.walletRecordsUrl, this::records);
        server.any(ApiUrls.statsShareUrl, this::shareReport);
        server.get("http://pay.example/payment", this::payPage);
    }

    /** The order with that id, or null. */
    public synchronized JsonObject order(long orderId) {
        return orders.get(orderId);
    }

    /** A user's VIP term: {vip_status, vip_start_date, vip_expire_date} (empty when never VIP). */
    public JsonObject vip(String uid) {
        return server.users().user(uid).object("vip");
    }

    /** A user's wallet balance, as a decimal string. */
    public String balance(String uid) {
        JsonObject wallet = server.users().user(uid).object("wallet");
        return wallet.has("balance") ? wallet.get("balance").getAsString() : "0.00";
    }

    /** The shares a user reported. */
    public List<JsonObject> shares(String userKey) {
        return server.users().user(userKey).list("shares");
    }

    /** What a payment channel's "paid" notice does: the order is paid and its item granted. */
    public synchronized void paid(long orderId) {
        JsonObject order = orders.get(orderId);
        if (order != null && order.get("status").getAsInt() != ORDER_PAID) {
            settle(order);
        }
    }

    private Object itemList(WebStandIn.Request r) {
        JsonArray list = new JsonArray();
        if ("vip".equals(r.param("key_words", ""))) {
            for (JsonObject g : vipGoods) {
                JsonObject item = WebStandIn.copy(g);
                item.remove("days");
                item.remove("monthly");
                JsonObject sub = subscription(r.uid(), g.get("item_id").getAsLong());
                item.addProperty("order_id", sub == null ? 0 : sub.get("order_id").getAsLong());
                item.addProperty("subscribe", sub == null ? 0 : 1);
                list.add(item);
            }
        }
        return ok(list);
    }

    /** The user's running monthly subscription of an item, or null. */
    private synchronized JsonObject subscription(String uid, long itemId) {
        for (JsonObject o : orders.values()) {
            if (o.get("owner").getAsString().equals(uid) && o.get("item_id").getAsLong() == itemId
                    && o.has("subscribed") && o.get("subscribed").getAsBoolean()) {
                return o;
            }
        }
        return null;
    }

    private Object vipStatus(WebStandIn.Request r) {
        String uid = r.uid();
        if (uid.length() == 0) {
            return status(1001, "not logged in");
        }
        JsonObject vip = vip(uid);
        long expire = vip.has("vip_expire_date") ? vip.get("vip_expire_date").getAsLong() : 0;
        int state = expire == 0 ? 0 : expire > System.currentTimeMillis() ? 1 : -1;
        return ok(obj("uid", uid, "vip_status", state, "expert_status", 0, "vip_expire_date", expire,
                "vip_start_date", vip.has("vip_start_date") ? vip.get("vip_start_date").getAsLong() : 0));
    }

    private synchronized Object order(WebStandIn.Request r) {
        String uid = r.uid();
        if (uid.length() == 0) {
            return status(1001, "not logged in");
        }
        JsonObject item = goods.get(r.longParam("item_id", 0));
        if (item == null || item.get("status").getAsInt() == 0) {
            return status(1002, "no such item");
        }
        String method = r.param("pay_method", "wx");
        double price = item.get("price").getAsDouble();
        if ("ssyw".equals(method) && Double.parseDouble(balance(uid)) < price) {
            return status(1012, "balance too low");
        }
        long now = System.currentTimeMillis();
        long id = server.nextId();
        JsonObject order = obj("order_id", id, "item_id", item.get("item_id").getAsLong(), "pay_method", method,
                "total_amount", price, "uid", Long.parseLong(uid.replaceAll("\\D", "0")), "status", ORDER_UNPAID,
                "pay_amout", 0, "create_time", now, "update_time", now);
        order.addProperty("owner", uid);
        orders.put(id, order);
        String paymentInfo = "";
        if ("ssyw".equals(method)) {
            JsonObject wallet = server.users().user(uid).object("wallet");
            wallet.addProperty("balance", money(Double.parseDouble(balance(uid)) - price));
            settle(order);
        } else {
            paymentInfo = obj("id", "ch_" + id, "order_no", String.valueOf(id), "channel", method,
                    "amount", Math.round(price * 100), "subject", item.get("name").getAsString()).toString();
        }
        JsonObject shown = WebStandIn.copy(order);
        shown.remove("owner");
        return ok(obj("payment_info", paymentInfo, "order", shown));
    }

    private synchronized Object payment(WebStandIn.Request r) {
        JsonObject order = orders.get(parseLong(r.pathParam("p1")));
        if (order == null || !order.get("owner").getAsString().equals(r.uid())) {
            return status(1002, "no such order");
        }
        return ok(obj("pay_status", order.get("status").getAsInt() == ORDER_PAID ? 1 : 0));
    }

    private synchronized Object unsubscribe(WebStandIn.Request r) {
        long id = parseLong(r.pathParam("p1"));
        JsonObject order = orders.get(id);
        if (order == null || !order.get("owner").getAsString().equals(r.uid())
                || !order.has("subscribed") || !order.get("subscribed").getAsBoolean()) {
            return status(1002, "no subscription");
        }
        order.addProperty("subscribed", false);
        return status(1000, "ok");
    }

    private Object walletHome(WebStandIn.Request r) {
        String uid = r.uid();
        JsonObject wallet = server.users().user(uid).object("wallet");
        JsonArray items = new JsonArray();
        for (JsonObject g : walletGoods) {
            items.add(WebStandIn.copy(g));
        }
        return ok(obj("credits", wallet.has("credits") ? wallet.get("credits").getAsInt() : 0,
                "balance", balance(uid), "items", items));
    }

    private Object records(WebStandIn.Request r) {
        String uid = r.uid();
        if (uid.length() == 0) {
            return status(1001, "not logged in");
        }
        List<JsonObject> all;
        synchronized (this) {
            all = new ArrayList<JsonObject>(server.users().user(uid).list("payment_records"));
        }
        Collections.sort(all, (a, b) -> Long.compare(b.get("create_time").getAsLong(), a.get("create_time").getAsLong()));
        int size = r.intParam("page_size", 10);
        WebStandIn.Page<JsonObject> page = WebStandIn.Page.of(all, r.intParam("page_index", 1), size);
        return ok(obj("offset", (page.page - 1) * page.size, "limit", page.size, "total_page", page.totalPages,
                "hasMore", page.hasMore ? 1 : 0, "list", WebStandIn.array(page.items)));
    }

    private Object shareReport(WebStandIn.Request r) {
        shares(r.userKey()).add(obj("channel", r.param("channel", ""), "post_id", r.param("post_id", ""),
                "time", System.currentTimeMillis()));
        return status(1000, "ok");
    }

    private Object payPage(WebStandIn.Request r) {
        return new WebStandIn.Reply(200, "text/html; charset=utf-8",
                "<html><body><p>No payment channel is available. Order " + r.param("order_no", "")
                        + " stays unpaid.</p></body></html>");
    }

    /** Marks the order paid, grants its item and writes the payment record. */
    private void settle(JsonObject order) {
        String uid = order.get("owner").getAsString();
        long now = System.currentTimeMillis();
        order.addProperty("status", ORDER_PAID);
        order.addProperty("pay_amout", order.get("total_amount").getAsDouble());
        order.addProperty("update_time", now);
        JsonObject item = goods.get(order.get("item_id").getAsLong());
        WebStandIn.UserData user = server.users().user(uid);
        boolean topUp = walletGoods.contains(item);
        if (topUp) {
            JsonObject wallet = user.object("wallet");
            wallet.addProperty("balance", money(Double.parseDouble(balance(uid)) + item.get("price").getAsDouble()));
        } else if (item.has("days")) {
            JsonObject vip = user.object("vip");
            long expire = vip.has("vip_expire_date") ? vip.get("vip_expire_date").getAsLong() : 0;
            if (expire < now) {
                expire = now;
                vip.addProperty("vip_start_date", now);
            }
            vip.addProperty("vip_expire_date", expire + item.get("days").getAsLong() * DAY);
            if (item.has("monthly") && item.get("monthly").getAsBoolean()) {
                order.addProperty("subscribed", true);
            }
        } else if (item.has("topic_id")) {
            synchronized (user) {
                user.list("know_bought").add(obj("id", item.get("topic_id").getAsLong()));
            }
        }
        synchronized (user) {
            user.list("payment_records").add(obj("trade_no", "T" + order.get("order_id").getAsLong(),
                    "create_time", now, "title", item.get("name").getAsString(), "status", topUp ? 1 : 0,
                    "amount", money(item.get("price").getAsDouble())));
        }
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
