/*
 * Stand-in endpoints of the account server (ApiUrls.accountBaseUrl, whose host the
 * EcalendarLib stand-in takes from the system property ecalendar.account.host): part of the
 * local web stand-in (WebStandIn). Accounts are seeded from stubs/data/accounts.json and kept in
 * memory; SMS codes are kept per phone and can be read back by a test (codeFor), which plays
 * the phone that receives the SMS.
 *
 * Phone numbers: the app sends them encrypted (EcalendarLib.doTheEncrypt, whose stand-in is a
 * Base64 of the text); a "usr" is read as a phone when it or its Base64 decoding is 11 digits
 * starting with 1.
 *
 * Every answer is {status, desc[, data]}: 1000 ok; 1002 not a phone number; 1004 unknown uid
 * or expired access token; 1005 wrong code or password, or (code for registering) phone
 * already registered; 1010 phone bound to WeChat at registration; 1015 WeChat bound to
 * another account.
 *  - ApiUrls.verifyCodeGetUrl (usr, type): a new 6-digit code for the phone (login screen).
 *  - ApiUrls.verifyCodeUrl (usr, type): the same for registering; 1005 when the phone already
 *    has a password.
 *  - ApiUrls.verifyCodeLoginUrl (usr, code): logs in (an unknown phone becomes a new account).
 *  - ApiUrls.verifyCodeRegisterUrl (usr, pwd, code): registers (or sets the password of a
 *    phone account that had none) and logs in.
 *  - ApiUrls.loginUrl (usr, pwd): usr is a phone, an email or a uid.
 *  - ApiUrls.oauthLoginUrl (type, access_token, open_id): the account linked to that platform
 *    id, made on first use; bindStatus "0" while no phone is bound.
 *    A login answers data {uid, acctk, type, bindStatus, nickName, mobile}; each login gives a
 *    new access token, and a logout (ApiUrls.logoutUrl) ends it.
 *  - ApiUrls.authUserInfoUrl GET (uid, acctk): data = the profile (uid, acctk, avatar, mobile,
 *    userName, nickName, birthday, sex, email, province, city, lunarBirthday,
 *    nickNameChangeable, signature, address, vipStatus, vipExpireTime, level, score, coins,
 *    experience, registerTime, hasPassword, linkedAccounts[], inviteCode, syncKey);
 *    POST (info_json): stores the sent profile fields; 1005 when the email belongs to another
 *    account.
 *  - ApiUrls.bindPhoneUrl (usr, code), ApiUrls.passwordSetUrl (pwd),
 *    ApiUrls.passwordModifyUrl (old_pwd, pwd), ApiUrls.resetPwdRequestUrl (usr),
 *    ApiUrls.oauthBindUrl / oauthReplaceUrl (type, open_id, access_token).
 */
package cn.ralvitor.standin;

import cn.ralvitor.ecalendar.common.ApiUrls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static cn.ralvitor.standin.WebStandIn.ok;
import static cn.ralvitor.standin.WebStandIn.status;
import static cn.ralvitor.standin.WebStandIn.str;

public class AccountRoutes implements WebStandIn.Routes {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String[] PROFILE_FIELDS = {"avatar", "nickName", "birthday", "sex", "email", "province",
            "city", "lunarBirthday", "signature", "address", "realName", "birthPlace", "birthTime", "job",
            "maritalStatus", "birthCalendarType", "calendarType"};

    private WebStandIn server;
    /** uid -> account (profile fields plus "password", "mobile", "links":{platform:openId}). */
    private final Map<String, JsonObject> accounts = new ConcurrentHashMap<String, JsonObject>();
    /** phone -> the last SMS code sent to it. */
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final Random random = new Random();

    @Override
    public void register(WebStandIn server) {
        this.server = server;
        JsonObject seed = WebStandIn.data("accounts.json").getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject user = WebStandIn.copy(e.getAsJsonObject());
            user.addProperty("registerTime", System.currentTimeMillis());
            accounts.put(user.get("uid").getAsString(), user);
        }
        server.any(ApiUrls.verifyCodeGetUrl, r -> sendCode(r, false));
        server.any(ApiUrls.verifyCodeUrl, r -> sendCode(r, true));
        server.any(ApiUrls.verifyCodeLoginUrl, this::codeLogin);
        server.any(ApiUrls.verifyCodeRegisterUrl, this::codeRegister);
        server.any(ApiUrls.loginUrl, this::passwordLogin);
        server.any(ApiUrls.oauthLoginUrl, this::oauthLogin);
        server.any(ApiUrls.logoutUrl, this::logout);
        server.get(ApiUrls.authUserInfoUrl, this::userInfo);
        server.post(ApiUrls.authUserInfoUrl, this::updateUserInfo);
        server.any(ApiUrls.bindPhoneUrl, this::bindPhone);
        server.any(ApiUrls.passwordSetUrl, this::setPassword);
        server.any(ApiUrls.passwordModifyUrl, this::modifyPassword);
        server.any(ApiUrls.resetPwdRequestUrl, this::resetRequest);
        server.any(ApiUrls.oauthBindUrl, r -> bindOauth(r, false));
        server.any(ApiUrls.oauthReplaceUrl, r -> bindOauth(r, true));
    }

    // ------------------------------------------------------------------ for tests and SyncRoutes

    /** The last SMS code sent to a phone (what the phone received), or null. */
    public String codeFor(String phone) {
        return codes.get(phone);
    }

    /** The uid of the account an access token belongs to, when it matches the given uid. */
    public boolean tokenValid(String uid, String acctk) {
        return uid != null && uid.length() > 0 && acctk != null && acctk.length() > 0
                && uid.equals(server.users().uidForToken(acctk)) && accounts.containsKey(uid);
    }

    /** The uid of a request whose uid and access token match, else null. */
    public String authorized(WebStandIn.Request r) {
        String acctk = r.param("acctk", "");
        String uid = r.param("uid", "");
        if (uid.length() == 0) {
            uid = server.users().uidForToken(acctk);
        }
        return tokenValid(uid, acctk) ? uid : null;
    }

    // ------------------------------------------------------------------ helpers

    /** The phone number a "usr" stands for (plain or Base64 of the number), or null. */
    static String phoneOf(String usr) {
        if (usr == null) {
            return null;
        }
        String u = usr.trim();
        if (isPhone(u)) {
            return u;
        }
        try {
            String decoded = new String(Base64.getDecoder().decode(u), UTF_8).trim();
            return isPhone(decoded) ? decoded : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isPhone(String s) {
        return s.matches("1\\d{10}");
    }

    private JsonObject byField(String field, String value) {
        if (value == null || value.length() == 0) {
            return null;
        }
        for (JsonObject a : accounts.values()) {
            if (value.equals(str(a, field, null))) {
                return a;
            }
        }
        return null;
    }

    private synchronized JsonObject newAccount() {
        JsonObject a = new JsonObject();
        String uid = String.valueOf(server.nextId());
        a.addProperty("uid", uid);
        a.addProperty("registerTime", System.currentTimeMillis());
        accounts.put(uid, a);
        return a;
    }

    /** A new access token for the account, and the login answer. */
    private JsonObject loginAnswer(JsonObject account, String type) {
        String acctk = UUID.randomUUID().toString().replace("-", "");
        String uid = account.get("uid").getAsString();
        server.users().bindToken(acctk, uid);
        JsonObject data = new JsonObject();
        data.addProperty("uid", uid);
        data.addProperty("acctk", acctk);
        data.addProperty("type", type);
        data.addProperty("bindStatus", str(account, "mobile", "").length() > 0 ? "1" : "0");
        data.addProperty("nickName", str(account, "nickName", ""));
        data.addProperty("mobile", str(account, "mobile", ""));
        return ok(data);
    }

    /** Takes the phone's code if it matches (a code works once). */
    private boolean takeCode(String phone, String code) {
        String sent = codes.get(phone);
        if (sent == null || code == null || !sent.equals(code.trim())) {
            return false;
        }
        codes.remove(phone);
        return true;
    }

    // ------------------------------------------------------------------ endpoints

    private Object sendCode(WebStandIn.Request r, boolean forRegister) {
        String phone = phoneOf(r.param("usr"));
        if (phone == null) {
            return status(1002, "not a phone number");
        }
        JsonObject account = byField("mobile", phone);
        if (forRegister && account != null && str(account, "password", "").length() > 0) {
            return status(1005, "phone already registered");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        return status(1000, "code sent");
    }

    private Object codeLogin(WebStandIn.Request r) {
        String phone = phoneOf(r.param("usr"));
        if (phone == null) {
            return status(1002, "not a phone number");
        }
        if (!takeCode(phone, r.param("code"))) {
            return status(1005, "wrong code");
        }
        JsonObject account = byField("mobile", phone);
        if (account == null) {
            account = newAccount();
            account.addProperty("mobile", phone);
            account.addProperty("nickName", phone.substring(0, 3) + "****" + phone.substring(7));
        }
        return loginAnswer(account, "0");
    }

    private Object codeRegister(WebStandIn.Request r) {
        String phone = phoneOf(r.param("usr"));
        if (phone == null) {
            return status(1002, "not a phone number");
        }
        String pwd = r.param("pwd", "");
        if (pwd.length() == 0) {
            return status(1005, "no password");
        }
        if (!takeCode(phone, r.param("code"))) {
            return status(1005, "wrong code");
        }
        JsonObject account = byField("mobile", phone);
        if (account != null && account.has("links") && account.getAsJsonObject("links").has("WEIXIN")) {
            return status(1010, "phone bound to WeChat");
        }
        if (account == null) {
            account = newAccount();
            account.addProperty("mobile", phone);
            account.addProperty("nickName", phone.substring(0, 3) + "****" + phone.substring(7));
        }
        account.addProperty("password", pwd);
        return loginAnswer(account, "0");
    }

    private Object passwordLogin(WebStandIn.Request r) {
        String usr = r.param("usr", "").trim();
        String pwd = r.param("pwd", "");
        JsonObject account = byField("mobile", usr);
        if (account == null) {
            account = byField("email", usr);
        }
        if (account == null) {
            account = accounts.get(usr);
        }
        if (account == null || pwd.length() == 0 || !pwd.equals(str(account, "password", ""))) {
            return status(1005, "wrong account or password");
        }
        return loginAnswer(account, "0");
    }

    private Object oauthLogin(WebStandIn.Request r) {
        String type = r.param("type", "");
        String openId = r.param("open_id", "");
        if (r.param("access_token", "").length() == 0 || openId.length() == 0 || type.length() == 0) {
            return status(1005, "no token");
        }
        String platform = "OAUTH" + type;
        JsonObject account = null;
        for (JsonObject a : accounts.values()) {
            if (a.has("links") && openId.equals(str(a.getAsJsonObject("links"), platform, null))) {
                account = a;
            }
        }
        if (account == null) {
            account = newAccount();
            JsonObject links = new JsonObject();
            links.addProperty(platform, openId);
            account.add("links", links);
        }
        return loginAnswer(account, type);
    }

    private Object logout(WebStandIn.Request r) {
        String acctk = r.param("acctk", "");
        if (acctk.length() > 0) {
            server.users().unbindToken(acctk);
        }
        return status(1000, "ok");
    }

    private Object userInfo(WebStandIn.Request r) {
        String uid = authorized(r);
        if (uid == null) {
            return status(1004, "login expired");
        }
        JsonObject a = accounts.get(uid);
        JsonObject d = new JsonObject();
        d.addProperty("uid", uid);
        d.addProperty("acctk", r.param("acctk", ""));
        for (String f : PROFILE_FIELDS) {
            if (a.has(f) && !a.get(f).isJsonNull()) {
                d.add(f, a.get(f));
            } else if ("sex".equals(f) || "birthCalendarType".equals(f) || "calendarType".equals(f)) {
                d.addProperty(f, 0);
            } else {
                d.addProperty(f, "");
            }
        }
        d.addProperty("mobile", str(a, "mobile", ""));
        d.addProperty("userName", str(a, "mobile", str(a, "email", uid)));
        d.addProperty("nickNameChangeable", "1");
        d.addProperty("vipStatus", 0);
        d.addProperty("vipExpireTime", 0);
        d.addProperty("level", 1);
        d.addProperty("score", "0");
        d.add("coins", new JsonArray());
        d.addProperty("experience", "0");
        d.addProperty("registerTime", a.has("registerTime") ? a.get("registerTime").getAsLong() : 0L);
        d.addProperty("hasPassword", str(a, "password", "").length() > 0);
        JsonArray linked = new JsonArray();
        if (a.has("links")) {
            for (Map.Entry<String, JsonElement> e : a.getAsJsonObject("links").entrySet()) {
                JsonObject l = new JsonObject();
                l.addProperty("platform", e.getKey());
                l.addProperty("openId", e.getValue().getAsString());
                l.addProperty("unionId", e.getValue().getAsString());
                l.addProperty("nickName", str(a, "nickName", ""));
                l.addProperty("avatar", "");
                linked.add(l);
            }
        }
        d.add("linkedAccounts", linked);
        d.addProperty("inviteCode", Integer.parseInt(uid) % 1000000);
        d.addProperty("syncKey", "sync-" + uid);
        return ok(d);
    }

    private Object updateUserInfo(WebStandIn.Request r) {
        String uid = authorized(r);
        if (uid == null) {
            return status(1004, "login expired");
        }
        JsonObject info;
        try {
            info = JsonParser.parseString(r.param("info_json", "{}")).getAsJsonObject();
        } catch (RuntimeException e) {
            return status(1002, "bad info_json");
        }
        JsonObject a = accounts.get(uid);
        String email = str(info, "email", "");
        if (email.length() > 0) {
            JsonObject owner = byField("email", email);
            if (owner != null && owner != a) {
                return status(1005, "email used by another account");
            }
        }
        synchronized (a) {
            for (String f : PROFILE_FIELDS) {
                if (info.has(f) && !info.get(f).isJsonNull()) {
                    a.add(f, info.get(f));
                }
            }
        }
        return status(1000, "ok");
    }

    private Object bindPhone(WebStandIn.Request r) {
        String uid = authorized(r);
        if (uid == null) {
            return status(1004, "login expired");
        }
        String phone = phoneOf(r.param("usr"));
        if (phone == null) {
            return status(1002, "not a phone number");
        }
        if (!takeCode(phone, r.param("code"))) {
            return status(1005, "wrong code");
        }
        JsonObject owner = byField("mobile", phone);
        if (owner != null && !uid.equals(str(owner, "uid", ""))) {
            return status(1005, "phone bound to another account");
        }
        accounts.get(uid).addProperty("mobile", phone);
        return status(1000, "ok");
    }

    private Object setPassword(WebStandIn.Request r) {
        String uid = authorized(r);
        if (uid == null) {
            return status(1004, "login expired");
        }
        String pwd = r.param("pwd", "");
        if (pwd.length() == 0) {
            return status(1005, "no password");
        }
        accounts.get(uid).addProperty("password", pwd);
        return status(1000, "ok");
    }

    private Object modifyPassword(WebStandIn.Request r) {
        String uid = authorized(r);
        if (uid == null) {
            return status(1004, "login expired");
        }
        JsonObject a = accounts.get(uid);
        if (!r.param("old_pwd", "").equals(str(a, "password", ""))) {
            return status(1005, "wrong password");
        }
        return setPassword(r);
    }

    private Object resetRequest(WebStandIn.Request r) {
        String usr = r.param("usr", "").trim();
        JsonObject a = byField("email", usr);
        if (a == null) {
            a = byField("mobile", usr);
        }
        if (a == null || str(a, "email", "").length() == 0) {
            return status(1005, "no such account or no email");
        }
        List<JsonObject> mails = server.users().user(str(a, "uid", "")).list("resetMails");
        synchronized (mails) {
            mails.add(WebStandIn.obj("to", str(a, "email", ""), "time", System.currentTimeMillis()));
        }
        return status(1000, "reset mail sent");
    }

    private Object bindOauth(WebStandIn.Request r, boolean replace) {
        String uid = authorized(r);
        if (uid == null) {
            return status(1004, "login expired");
        }
        String type = r.param("type", "");
        String openId = r.param("open_id", "");
        if (openId.length() == 0 || r.param("access_token", "").length() == 0) {
            return status(1005, "no token");
        }
        for (JsonObject a : new ArrayList<JsonObject>(accounts.values())) {
            if (a.has("links") && openId.equals(str(a.getAsJsonObject("links"), type, null))
                    && !uid.equals(str(a, "uid", ""))) {
                return status(1015, "bound to another account");
            }
        }
        JsonObject a = accounts.get(uid);
        synchronized (a) {
            if (!a.has("links")) {
                a.add("links", new JsonObject());
            }
            if (!replace && a.getAsJsonObject("links").has(type)) {
                return status(1015, "already bound");
            }
            a.getAsJsonObject("links").addProperty(type, openId);
        }
        JsonObject d = new JsonObject();
        d.addProperty("nickname", str(a, "nickName", ""));
        d.addProperty("nickName", str(a, "nickName", ""));
        return ok(d);
    }
}
