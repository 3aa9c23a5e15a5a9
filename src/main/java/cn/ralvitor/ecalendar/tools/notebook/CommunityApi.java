/*
 * Sends signed requests to the community server to publish a post, fetch the message list and ask
 * whether unread news exists. Each request method repeats the same preparation: it builds a device
 * id as an MD5 of three device identifiers, reads the app's version code, and encodes a small JSON
 * of access token, platform and device into an auth token. It then fills a Hashtable of
 * parameters, adds the common parameters and puts app_sign last. getMessages and publishPost only
 * forward to fetchMessages and submitFeedback, and one shared instance is handed out by
 * getInstance.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.MessageBean;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.TokenEncoder;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.AccountManager2;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityApi {
    private static CommunityApi api = null;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CommunityApi getInstance() {
        if (api == null) {
            api = new CommunityApi();
        }
        return api;
    }

    public String submitFeedback(Context context, String attachment, String cover, String coverWidth, String coverHeight, String content,
                                 String latitude, String longitude, String address, String locationName, String cityKey, String topicId,
                                 String circleGroupId, String groupCityKey, String resId) {
        AccountManager2 acctMgr = AccountManager2.getInstance(context.getApplicationContext());

        AppSettings appSettings = AppSettings.getInstance(context.getApplicationContext());
        // The device id is the MD5 of device id, MAC address and Android id joined in that order;
        // all three request methods build it the same way, so the server sees one devid per
        // device.
        String devId = CommonUtils.md5((appSettings.getDeviceId() + appSettings.getMacAddress() + appSettings.getAndroidId()).getBytes());

        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            // The version code read here is sent as local_svc_version further down.
            info = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        String jsonResult = "";
        try {
            JSONObject json = new JSONObject();
            // The auth token is the serialized JSON {acctk, up, device} passed through
            // TokenEncoder.encode; the server receives only the encoded form, in auth_token.
            json.put("acctk", acctMgr.getAccessToken());
            json.put("up", "ANDROID");
            json.put("device", acctMgr.getDevice());
            String token = TokenEncoder.encode(json.toString().getBytes());
            Hashtable<String, String> requestHash = new Hashtable<>();
            requestHash.put("app_key", "YOUR_APP_KEY");
            // app_ts is the current time in milliseconds, so each call signs a different parameter
            // set.
            requestHash.put("app_ts", "" + System.currentTimeMillis());
            requestHash.put("devid", devId);
            requestHash.put("auth_token", token);
            requestHash.put("uid", acctMgr.getUid());
            requestHash.put("thread_type", "PHOTO");
            requestHash.put("type", "1");
            // Hashtable rejects null values, so content, cover, attachment, the location strings,
            // cityKey and topicId must be non-null, or put throws a NullPointerException that is
            // not caught here.
            requestHash.put("content", content);
            requestHash.put("cover", cover);
            // Appending "" turns a null width or height into the text "null" instead of throwing.
            requestHash.put("cover_width", coverWidth + "");
            requestHash.put("cover_height", coverHeight + "");
            requestHash.put("attachment_address", attachment);
            requestHash.put("tags", "");
            requestHash.put("lat", latitude);
            requestHash.put("lon", longitude);
            requestHash.put("citykey", cityKey);
            requestHash.put("address", address);
            requestHash.put("display_address", locationName);
            requestHash.put("locale", "zh_CN");
            requestHash.put("local_svc_version", info.versionCode + "");
            requestHash.put("topic_id", topicId);
            // The circle and share fields are sent only when non-empty, so a null or "" value
            // leaves the key out of the request entirely.
            if (!TextUtils.isEmpty(circleGroupId)) {
                requestHash.put("circle_id", circleGroupId);
            }
            if (!TextUtils.isEmpty(groupCityKey)) {
                requestHash.put("circle_city_key", groupCityKey);
            }
            if (!TextUtils.isEmpty(resId)) {
                // publishPost passes its shareJson argument through here as resId.
                requestHash.put("share_json", resId);
            }
            // Common parameters go in before signing because getAppSign is computed from the table
            // as filled so far; any parameter put after app_sign would not be part of its input.
            CommonParams.addCommonParams(ApplicationManager.sContext, requestHash);
            requestHash.put("app_sign", CommonUtils.getAppSign(requestHash));
            // The raw response text is returned unparsed; if building the request throws
            // JSONException, the method returns the initial "".
            jsonResult = CommonParams.getInstance().doPost(ApiUrls.postingUrl, requestHash);
            MLog.d(jsonResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonResult;
    }

    /** The second message page's name for fetchMessages. */
    public ArrayList<MessageBean> getMessages(Context context, String fromId) {
        return fetchMessages(context, fromId);
    }

    /** The publisher's name for submitFeedback: a life-circle post (shareJson: an inner share). */
    public String publishPost(Context context, String attachment, String cover, String coverWidth, String coverHeight, String content,
                              String latitude, String longitude, String address, String locationName, String cityKey, String topicId,
                              String circleGroupId, String groupCityKey, String shareJson) {
        return submitFeedback(context, attachment, cover, coverWidth, coverHeight, content, latitude, longitude, address,
                locationName, cityKey, topicId, circleGroupId, groupCityKey, shareJson);
    }

    /**
     * Fetches the message list; returns null if the request or parsing fails.
     */
    public ArrayList<MessageBean> fetchMessages(Context context, String fromId) {
        // Returns null when the response is empty, the status is not 1000, data or data.messages
        // is missing, or any JSON step throws. If the messages array is present but empty, it
        // returns an empty list instead.
        AccountManager2 acctMgr = AccountManager2.getInstance(context.getApplicationContext());

        AppSettings appSettings = AppSettings.getInstance(context.getApplicationContext());
        String devId = CommonUtils.md5((appSettings.getDeviceId() + appSettings.getMacAddress() + appSettings.getAndroidId()).getBytes());

        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        ArrayList<MessageBean> messageBeans = null;
        try {
            JSONObject json = new JSONObject();
            json.put("acctk", acctMgr.getAccessToken());
            json.put("up", "ANDROID");
            json.put("device", acctMgr.getDevice());
            String token = TokenEncoder.encode(json.toString().getBytes());
            Hashtable<String, String> requestHash = new Hashtable<>();
            requestHash.put("app_key", "YOUR_APP_KEY");
            requestHash.put("app_ts", "" + System.currentTimeMillis());
            requestHash.put("devid", devId);
            requestHash.put("auth_token", token);
            requestHash.put("uid", acctMgr.getUid());
            requestHash.put("locale", "zh_CN");
            requestHash.put("local_svc_version", info.versionCode + "");
            // The caller's fromId is sent as lastUpdateTime, which selects where the server's list
            // starts.
            requestHash.put("lastUpdateTime", fromId);
            requestHash.put("clientInfo", CommonUtils.getClientInfo(ApplicationManager.sContext));
            CommonParams.addCommonParams(ApplicationManager.sContext, requestHash);
            requestHash.put("app_sign", CommonUtils.getAppSign(requestHash));
            String jsonResult = CommonParams.getInstance().doGet(ApiUrls.msgListUrl, requestHash);
            if (!TextUtils.isEmpty(jsonResult)) {
                JSONObject jsonObject = new JSONObject(jsonResult);
                if (jsonObject.optInt("status") == 1000 && jsonObject.has("data")) {
                    JSONObject dataObject = jsonObject.optJSONObject("data");
                    if (dataObject != null) {
                        JSONArray messageArray = dataObject.optJSONArray("messages");
                        if (messageArray != null) {
                            // The list is created only once a messages array exists, which is what
                            // separates an empty result from a null one.
                            messageBeans = new ArrayList<>();
                            for (int i = 0; i < messageArray.length(); i++) {
                                JSONObject messageObj = messageArray.getJSONObject(i);
                                MessageBean messageBean = new MessageBean();
                                // Chained assignments copy one server value into several bean
                                // fields; for example an id of 42 sets both itemId and serverId to
                                // 42.
                                messageBean.itemId = messageBean.serverId = messageObj.optLong("id");
                                messageBean.time = messageBean.timeStamp = messageBean.messageTime = messageObj.optLong("messageTime");
                                messageBean.subType = messageBean.contentType = messageBean.tagId = messageObj.optInt("tagId");

                                messageBean.msgType = messageBean.type = messageObj.optInt("type");
                                // tag fills pushType, actionType and tag; a type 8 message later
                                // replaces actionType with the value from its content.
                                messageBean.pushType = messageBean.actionType = messageBean.tag = messageObj.optString("tag");
                                String content = messageObj.optString("content");
                                // The content string is itself JSON; its shape depends on type,
                                // with type 8 using a separate set of keys. A message with empty
                                // content is skipped and not added to the list.
                                if (!TextUtils.isEmpty(content) && messageBean.type != 8) {
                                    // A content string that is not a JSON object throws
                                    // JSONException, which discards the whole list, not just this
                                    // message.
                                    JSONObject jo = new JSONObject(content);
                                    messageBean.uid = jo.optLong("uid");
                                    messageBean.from = jo.optString("from");
                                    messageBean.avatar = jo.optString("avatar");
                                    messageBean.nick = jo.optString("nick");
                                    // timeStamp was first set from messageTime and is overwritten
                                    // here by the content's time_stamp. Type 8 messages keep
                                    // messageTime.
                                    messageBean.timeStamp = jo.optLong("time_stamp");
                                    messageBean.postSummary = jo.optString("postSummary");
                                    messageBean.coverWidth = jo.optInt("coverWidth");
                                    messageBean.coverHeight = jo.optInt("coverHeight");
                                    messageBean.coverUrl = jo.optString("coverUrl");
                                    messageBean.postId = jo.optLong("postId");
                                    messageBean.commentId = jo.optLong("commentId");
                                    messageBean.toCommentId = jo.optLong("toCommentId");
                                    messageBean.toCommentUid = jo.optLong("toCommentUid");
                                    messageBean.toCommentNick = jo.optString("toCommentNick");
                                    messageBean.toComment = jo.optString("toComment");
                                    messageBean.comment = jo.optString("comment");
                                    messageBean.toast = jo.optString("toast");
                                    messageBean.reminderId = jo.optLong("reminderId");
                                    messageBean.baseCommentId = jo.optInt("baseCommentId",0);
                                    messageBean.userKey = jo.optString("userKey");
                                    messageBean.expertStatus = jo.optInt("expert_status");
                                    messageBean.vipStatus = jo.optInt("vip_status");
                                    messageBean.radioId = jo.optLong("radioId");
                                    messageBeans.add(messageBean);
                                } else if (!TextUtils.isEmpty(content) && messageBean.type == 8) {
                                    JSONObject jo = new JSONObject(content);
                                    messageBean.uid = jo.optLong("uid");
                                    // Type 8 content names the nickname userNick rather than nick.
                                    messageBean.nick = jo.optString("userNick");
                                    messageBean.title = jo.optString("title");
                                    messageBean.desc = jo.optString("desc");
                                    messageBean.avatar = jo.optString("avatar");
                                    messageBean.actionType = jo.optString("actionType");
                                    messageBean.moduleUrl = jo.optString("moduleUrl");
                                    messageBean.module = jo.optInt("module");
                                    messageBean.postId = jo.optLong("postId");
                                    messageBean.userKey = jo.optString("userKey");
                                    messageBean.expertStatus = jo.optInt("expert_status");
                                    messageBean.vipStatus = jo.optInt("vip_status");
                                    messageBeans.add(messageBean);
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any parse error drops the messages already collected, so callers get null rather
            // than a partial list.
            messageBeans = null;
        }
        return messageBeans;
    }

    public boolean hasUnreadNews(Context context) {
        // Stays false unless the server answers with status 1000 and a data object whose hasNews
        // is true; request and parse failures also yield false.
        boolean unread = false;
        AccountManager2 acctMgr = AccountManager2.getInstance(context.getApplicationContext());

        AppSettings appSettings = AppSettings.getInstance(context.getApplicationContext());
        String devId = CommonUtils.md5((appSettings.getDeviceId() + appSettings.getMacAddress() + appSettings.getAndroidId()).getBytes());

        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        try {
            JSONObject json = new JSONObject();
            json.put("acctk", acctMgr.getAccessToken());
            json.put("up", "ANDROID");
            json.put("device", acctMgr.getDevice());
            String token = TokenEncoder.encode(json.toString().getBytes());
            Hashtable<String, String> requestHash = new Hashtable<>();
            requestHash.put("app_key", "YOUR_APP_KEY");
            requestHash.put("app_ts", "" + System.currentTimeMillis());
            requestHash.put("devid", devId);
            requestHash.put("auth_token", token);
            requestHash.put("uid", acctMgr.getUid());
            requestHash.put("locale", "zh_CN");
            requestHash.put("local_svc_version", info.versionCode + "");
            // The last message update time stored in AppPreferences2 is sent as lastUpdateTime, so
            // the server reports news newer than what was last fetched.
            requestHash.put("lastUpdateTime", AppPreferences2.getInstance(context).getLastMessageUpdateTime());
            requestHash.put("clientInfo", CommonUtils.getClientInfo(ApplicationManager.sContext));
            CommonParams.addCommonParams(ApplicationManager.sContext, requestHash);
            requestHash.put("app_sign", CommonUtils.getAppSign(requestHash));
            String jsonResult = CommonParams.getInstance().doGet(ApiUrls.hasNewsUrl, requestHash);
            if (!TextUtils.isEmpty(jsonResult)) {
                JSONObject obj = new JSONObject(jsonResult);
                if (obj.has("status")) {
                    // status is checked with has first, but getInt still throws if the value is
                    // not numeric; that JSONException is caught and the result stays false.
                    int status = obj.getInt("status");
                    if (status == 1000) {
                        JSONObject dataJson = obj.optJSONObject("data");
                        if (dataJson != null) {
                            unread = dataJson.optBoolean("hasNews");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return unread;
    }
}
