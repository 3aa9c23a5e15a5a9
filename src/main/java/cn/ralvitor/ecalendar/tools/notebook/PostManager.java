/*
 * Talks to the feedback service: it posts a feedback entry, fetches one page of posts, and fetches
 * the list of post categories. Each request builds a Hashtable of string parameters, adds the
 * shared parameters through CommonParams, and sends the table with doPost or doGet. submitFeedback
 * and loadPage also add a device id, an encoded auth token and a signature, which is computed last
 * over the whole table. submitFeedback blocks its caller and returns the raw response, while
 * loadPage and loadCategories each run on a new thread and post their results to callbacks through
 * the main-thread Handler. Pagination from each parsed page lands in the shared currentPage and
 * totalPages fields.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.TokenEncoder;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.tools.life.LifeApiManager;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostManager {

    private final static String APP_KEY = "YOUR_APP_KEY";

    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread,
     * whichever worker thread posts it.
     */
    private Handler handler;
    private static PostManager self = new PostManager();
    /**
     * Written by parsePosts from each page response's page and total fields; loadPage reads both
     * under the instance lock right after parsing.
     */
    private int currentPage = 0;
    private int totalPages = 0;

    /**
     * Returns the eagerly created shared instance; the constructor is public as well, so separate
     * instances with their own page fields can exist.
     */
    public static PostManager getInstance() {
        if (self == null) {
            self = new PostManager();
        }
        return self;
    }

    public PostManager() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 提交内容，返回服务端的响应
     */
    public String submitFeedback(Context context, String text, String coverUrl, String coverWidth,
                                 String coverHeight, String images,
                                 String logUrl, int feedbackType, String contact) {

        // Stays empty when building the auth token throws JSONException, so callers get "" rather
        // than null in that case.
        String result = "";
        AccountManager2 am = AccountManager2.getInstance(context.getApplicationContext());
        AppSettings appSettings = AppSettings.getInstance(context.getApplicationContext());
        // The device id is the MD5 of the IMEI, MAC address and IMSI concatenated in that order;
        // loadPage derives it the same way, so both requests send the same devid.
        String temp = appSettings.getImei() + appSettings.getMacAddress() + appSettings.getImsi();
        String devid = CommonUtils.md5(temp.getBytes());
        PackageInfo packageInfo = null;
        PackageManager pm = context.getPackageManager();
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("acctk", am.getAccessToken());
            jsonObject.put("up", "ANDROID");
            jsonObject.put("device", am.getDeviceInfo());
            // The auth token is a JSON object holding the access token, the platform and the
            // device info, serialised and then encoded by TokenEncoder.
            String uptoken = TokenEncoder.encode(jsonObject.toString().getBytes());

            // Hashtable refuses null values, so a null text, coverUrl, images or account value
            // throws NullPointerException, which this method does not catch. Width and height are
            // concatenated with "", so a null there is sent as the text "null".
            Hashtable<String, String> ht = new Hashtable<>();
            ht.put("app_key", APP_KEY);
            ht.put("app_ts", System.currentTimeMillis() + "");
            ht.put("devid", devid);
            ht.put("auth_token", uptoken);
            ht.put("uid", am.getUid());
            ht.put("content", text);
            ht.put("cover", coverUrl);
            ht.put("cover_width", coverWidth + "");
            ht.put("cover_height", coverHeight + "");
            ht.put("attachment_address", images);
            ht.put("locale", "zh_CN");
            ht.put("local_svc_version", "" + packageInfo.versionCode);
            // The optional log URL and contact are only sent when they are neither null nor "".
            if (!(TextUtils.isEmpty(logUrl))) {
                ht.put("log_url", logUrl);
            }
            ht.put("client_info", CommonUtils.getClientInfo(ApplicationManager.sContext));
            if (!(TextUtils.isEmpty(contact))) {
                ht.put("contact", contact);
            }

            ht.put("feedback_type", feedbackType + "");

            // Common parameters go in before signing so that the signature covers them too.
            CommonParams.addCommonParams(ApplicationManager.sContext, ht);
            // The signature is computed over every entry present at this point, so app_sign must
            // be the last parameter put; anything added after it would be outside the signature.
            ht.put("app_sign", CommonUtils.sign(ht));
            CommonUtils.log(CommonUtils.sign(ht));
            // Synchronous: the calling thread waits until doPost returns the response body.
            result = CommonParams.getInstance().doPost(ApiUrls.feedbackPublishUrl, ht);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches one page on a new thread and reports on the main thread. It calls onSuccess with the
     * parsed items when status is 1000, and onFailed with the server status otherwise. It calls
     * onFailed with -1 on any exception, such as an unparseable response. categoryId is not sent
     * in the request; it is only passed back to the callback.
     */
    public void loadPage(final int categoryId, final Context context, final int page, final PageCallback callback, boolean condition) {
        new Thread() {
            @Override
            public void run() {
                try {
                    AccountManager2 am = AccountManager2.getInstance(context.getApplicationContext());
                    AppSettings appSettings = AppSettings.getInstance(context.getApplicationContext());
                    String temp = appSettings.getImei() + appSettings.getMacAddress() + appSettings.getImsi();
                    String devid = CommonUtils.md5(temp.getBytes());
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("acctk", am.getAccessToken());
                    jsonObject.put("up", "ANDROID");
                    jsonObject.put("device", am.getDeviceInfo());
                    String uptoken = TokenEncoder.encode(jsonObject.toString().getBytes());

                    Hashtable<String, String> ht = new Hashtable<String, String>();
                    ht.put("app_key", APP_KEY);
                    ht.put("app_ts", System.currentTimeMillis() + "");
                    ht.put("devid", devid);
                    ht.put("auth_token", uptoken);
                    ht.put("uid", am.getUid());
                    ht.put("page", "" + page);
                    ht.put("locale", "zh_CN");
                    ht.put("local_svc_version", "" + packageInfo.versionCode);

                    CommonParams.addCommonParams(ApplicationManager.sContext, ht);
                    ht.put("app_sign", CommonUtils.sign(ht));

                    String strResult = CommonParams.getInstance().doGet(ApiUrls.feedbackListUrl, ht);
                    // optInt with default 0 means a response without a status field fails with
                    // status 0.
                    final int status = new JSONObject(strResult).optInt("status", 0);
                    if (status == 1000) {
                        final ArrayList<PostItem> list;
                        final int parsedPage;
                        final int parsedTotal;
                        // parsePosts writes the shared page fields. Holding the lock across the
                        // parse and the read keeps the captured pair matched to this response when
                        // two loadPage threads overlap.
                        synchronized (PostManager.this) {
                            list = parsePosts(strResult);
                            parsedPage = currentPage;
                            parsedTotal = totalPages;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // currentPage and totalPages are captured when the page is parsed,
                                // not read when this Runnable runs.
                                callback.onSuccess(categoryId, list, parsedPage, parsedTotal);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailed(categoryId, status);
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(categoryId, -1);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Turns a page response into PostItems and, as a side effect, stores its page and total (each
     * defaulting to 1), even when status is not 1000. An exception part-way through the array
     * stops parsing and returns the items built so far. For example, a malformed attachment string
     * on the third entry yields only the first two items.
     */
    private ArrayList<PostItem> parsePosts(String response) {
        final ArrayList<PostItem> list = new ArrayList<>();
        try {
            JSONObject result = new JSONObject(response);
            currentPage = result.optInt("page", 1);
            totalPages = result.optInt("total", 1);
            if (result.optInt("status") == 1000) {
                JSONArray array = result.optJSONArray("data");
                int count = array != null ? array.length() : 0;
                for (int i = 0; i < count; i++) {
                    JSONObject data = array.getJSONObject(i);
                    new PostItem();
                    String type = data.optString("type","");
                    PostItem item = new PostItem();
                    item.id = data.optInt("id", 0);
                    item.type = type;
                    // Only RTEXT and PHOTO posts are kept: RTEXT takes its text from summary,
                    // PHOTO from content. Any other type hits continue, which skips to the next
                    // array element without adding the item.
                    switch (item.type) {
                        case "RTEXT":
                            item.text = data.optString("summary", "");
                            break;
                        case "PHOTO":
                            item.text = data.optString("content", "");
                            break;
                        default:
                            continue;
                    }

                    JSONObject user = data.optJSONObject("user");
                    if (user != null) {
                        item.nick = user.optString("nick", "");
                        item.avatar = user.optString("avatar", "");
                        item.lastUserNick = user.optString("last_user_nick", "");
                        item.lastUserAvatar = user.optString("last_user_avatar", "");
                        item.lastUserTag = user.optString("last_user_tag", "");
                    }

                    JSONObject cover = data.optJSONObject("cover");
                    if (cover != null) {
                        item.coverUrl = cover.optString("url", "");
                    }

                    // attachment_address is itself a JSON-encoded string; the image URLs come from
                    // the "img" array inside it.
                    String attach = data.optString("attachment_address", "");
                    if (!TextUtils.isEmpty(attach)) {
                        JSONArray array1 = new JSONObject(attach).optJSONArray("img");
                        int count1 = array1 != null ? array1.length() : 0;
                        for (int j = 0; j < count1; j++) {
                            item.images.add(array1.getString(j));
                        }
                    }
                    item.shareLink = data.optString("share_link", "");
                    item.jumpUrl = data.optString("go_out", "");
                    item.createTime = data.optString("create_time", "");
                    // Built after both text and jumpUrl are set, because the rich text is derived
                    // from the two together.
                    item.richText = LifeApiManager.getInstance().buildRichText(ApplicationManager.sContext, item.text, item.jumpUrl);

                    JSONObject stats = data.optJSONObject("stats");
                    if (stats != null) {
                        item.commentCount = stats.optInt("comments", 0);
                    }
                    item.isMyPost = data.optInt("is_my_post", 0);
                    item.adDisplay = data.optInt("gdt_display", 0);
                    item.callbackData = data.optString("callbackData", "");

                    // A cover falls back to being the only image. For example, with no img entries
                    // and a cover URL "c", images becomes ["c"].
                    if (item.images.size() == 0 && !TextUtils.isEmpty(item.coverUrl)) {
                        item.images.add(item.coverUrl);
                    }

                    // Keeps the whole source object for any field not copied into the item.
                    item.rawJson = data;
                    list.add(item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Sends only the common params, unsigned. onLoaded fires only for a non-empty list, and
     * onEmpty fires for an empty list, a non-1000 status or a JSONException.
     */
    public void loadCategories(final ListCallback callback) {
        // Only JSONException is caught here, and each caught case ends in onEmpty; other
        // exceptions end this thread without posting either callback.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Hashtable<String, String> params = new Hashtable<String, String>();
                    CommonParams.addCommonParams(ApplicationManager.sContext, params);
                    String response = CommonParams.getInstance().doGet(ApiUrls.feedbackTypeListUrl, params);
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optInt("status", 0) == 1000) {
                        // optString returns the text of "data" whether it is a nested object or a
                        // JSON-encoded string, and that text is then reparsed. If "data" is
                        // missing, the "" result throws JSONException and the callback gets
                        // onEmpty.
                        JSONObject data = new JSONObject(jsonObject.optString("data"));
                        final JSONArray array = data.optJSONArray("list");

                        final ArrayList<Category> list = new ArrayList<>();
                        int count = array != null ? array.length() : 0;
                        for (int i = 0; i < count; i++) {
                            Category category = new Category();
                            // Each element is serialised again and handed to Category, which
                            // parses it a second time.
                            category.parseFromJson(array.get(i).toString());
                            list.add(category);
                        }
                        if (list.size() > 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onLoaded(list);
                                }
                            });
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onEmpty();
                                }
                            });
                        }
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onEmpty();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onEmpty();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Data holder filled by parsePosts. The string fields start as "" so unset values are not
     * null; richText and rawJson stay null until parsePosts sets them.
     */
    public static class PostItem {
        public int id = 0;

        public String avatar = "";
        public String nick = "";
        public String lastUserNick = "";
        public String lastUserAvatar = "";
        public String lastUserTag = "";

        public String coverUrl = "";
        public String text = "";
        public ArrayList<CharSequence> richText = null;

        public String shareLink = "";
        public String jumpUrl = "";
        public String createTime = "";
        public ArrayList<String> images = new ArrayList<>();
        public int commentCount = 0;
        public int isMyPost = 0;
        public int adDisplay = 0;

        /**
         * parsePosts overwrites this default and only ever keeps RTEXT or PHOTO.
         */
        public String type = "PHOTO";//RTEXT

        public String callbackData = "";

        protected JSONObject rawJson;
    }

    /**
     * loadPage invokes both methods on the main thread, passing its categoryId back unchanged.
     */
    public interface PageCallback {

        void onSuccess(int categoryId, ArrayList<PostItem> list, int currentPage,
                       int totalPage);

        void onFailed(int categoryId, int status);
    }

    /**
     * loadCategories invokes these on the main thread; onLoaded always receives a non-empty list.
     */
    public interface ListCallback {
        void onLoaded(ArrayList<Category> list);
        void onEmpty();
    }

    /**
     * Declared as an inner class, so each instance needs an enclosing PostManager; loadCategories
     * creates them from its own instance.
     */
    public class Category {

        public int id = -1;
        public String name = "";
        public boolean selected = false;

        public void parseFromJson(String jsonStr) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // optInt without a default gives 0 for a missing or non-numeric id, replacing the
                // initial -1, and optString gives "" for a missing name. On JSONException the
                // fields keep -1 and "".
                id = jsonObject.optInt("id");
                name = jsonObject.optString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
