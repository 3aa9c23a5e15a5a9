/*
 * Posts sync parameters to the authenticated sync endpoint and parses the reply into a SyncResult.
 * The constructor loads a per-install random key, and parseSyncData strips that key from every
 * uuid returned for categories and synced items. The reply can carry a full category list, the
 * items the server accepted with their transaction values, a remaining count and per-item errors.
 * Each part is read only if present, and only when the status is "1000".
 */
package cn.ralvitor.ecalendar.net;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.CategoryBean2;
import cn.ralvitor.ecalendar.bean.SyncError;
import cn.ralvitor.ecalendar.bean.SyncItemBean;
import cn.ralvitor.ecalendar.bean.SyncResult;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.AccountManager2;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 同步数据
 */
public class SyncDataLoader {

    private Context context;
    /**
     * Set once in the constructor; it is the text removed from returned uuids.
     */
    private String uuidPrefix = "";

    public SyncDataLoader(Context context) {
        this.context = context;
        uuidPrefix = AppSettings.getInstance(context).getOrCreateRandomKey();
    }

    public SyncResult fetchSyncData(Hashtable<String, String> ht) throws Exception {
        SyncResult result = null;
        String url = ApiUrls.authSyncUrl;
        CommonParams commonParams = CommonParams.getInstance();
        // The caller's table is changed in place: the app key and the common parameters are added
        // before posting.
        ht.put("app_key", "YOUR_APP_KEY");

        CommonParams.addCommonParams(ApplicationManager.sContext, ht);
        AccountManager2 accountOperator = AccountManager2.getInstance(context);
        // The account-specific suffix is appended to the base sync URL.
        url += accountOperator.getUrlSuffix();
        String s = null;
        // 联网同步
        CommonUtils.log("同步数据参数：" + ht);
        s = commonParams.doPost(url, ht);

        result = parseSyncData(s);
        return result;
    }

    private SyncResult parseSyncData(String fortuneStr) throws Exception {
        CommonUtils.log("同步数据:" + fortuneStr);
        SyncResult result = new SyncResult();
        // An empty body is raised as an exception rather than returned as an empty result.
        if (TextUtils.isEmpty(fortuneStr))
            throw new Exception();
        JSONObject fortuneJson = new JSONObject(fortuneStr);
        if (fortuneJson.has("status"))
            result.status = fortuneJson.getString("status");
        // Any other status returns a result with only its status filled.
        if (result.status.equals("1000")) {
            JSONObject fortuneAll = fortuneJson.getJSONObject("data");
            if (fortuneAll.has("cats")) {
                JSONObject cats = fortuneAll.getJSONObject("cats");
                if (cats.has("full")) {
                    JSONArray full = cats.getJSONArray("full");
                    int l = full.length();
                    // A new list is created only when the full category array exists; otherwise
                    // categories keeps the value SyncResult starts with.
                    result.categories = new ArrayList<CategoryBean2>();
                    for (int i = 0; i < l; i++) {
                        JSONObject d = full.getJSONObject(i);
                        CategoryBean2 cb = new CategoryBean2();
                        cb.catImage = d.getString("catimage");
                        cb.catId = d.getString("catid");
                        cb.catName = d.getString("catname");
                        if (d.has("uuid"))
                            cb.uuid = d.getString("uuid").replace(uuidPrefix, "");
                        result.categories.add(cb);
                    }
                }
            }
            if (fortuneAll.has("sync")) {
                JSONObject sync = fortuneAll.getJSONObject("sync");
                // A missing count reads as 0 and a negative one is raised to 0, so left is never
                // below zero once a sync block is read.
                result.left = sync.has("left") ? sync.getInt("left") : 0;
                if (result.left < 0)
                    result.left = 0;
                if (sync.has("synced")) {
                    JSONArray synced = sync.getJSONArray("synced");
                    int l = synced.length();
                    for (int i = 0; i < l; i++) {
                        JSONObject d = synced.getJSONObject(i);
                        SyncItemBean si = new SyncItemBean();
                        si.id = d.getString("id");
                        // tx arrives as a string and is converted to long; non-numeric text throws
                        // NumberFormatException out of the parse.
                        si.tx = Long.valueOf(d.getString("tx"));
                        si.act = d.getString("act");
                        si.type = d.getString("type");
                        si.catId = d.getString("catid");
                        if (d.has("content")) {
                            si.content = d.getString("content");

                        }
                        si.actTime = d.getString("actTime");
                        if (d.has("uuid"))
                            si.uuid = d.getString("uuid").replace(uuidPrefix, "");
                        result.synced.add(si);
                    }
                }
                if (sync.has("error")) {
                    if (sync.has("error")) {
                        JSONArray errorItem = sync.getJSONArray("error");
                        int l = errorItem.length();
                        if (l > 0) {
                            // The errors list is assigned only when the array has at least one
                            // entry.
                            result.errors = new ArrayList<SyncError>();
                            for (int i = 0; i < l; i++) {
                                JSONObject d = errorItem.getJSONObject(i);
                                SyncError se = new SyncError();
                                se.id = d.getString("id");
                                se.act = d.getString("act");
                                se.type = d.getString("type");
                                se.errorCode = d.getString("errorcode");
                                result.errors.add(se);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

}
