/*
 * Stand-in for the Peacock ads/statistics SDK (cn.psea.sdk.PeacockManager). There is no ad
 * server here: every ad query answers "no ad" (an empty string, which the callers treat as no
 * data and fall through to their no-ad path), and events are accepted and not sent.
 */
package cn.psea.sdk;

import android.content.Context;
import android.os.Handler;

import org.json.JSONObject;

public class PeacockManager {

    private static PeacockManager instance;
    private static boolean localTestMode;

    private final String appKey;
    private boolean apiTestUrl;
    private boolean enableLog;
    private String uid;
    private String city;

    private PeacockManager(String appKey) {
        this.appKey = appKey;
    }

    public static synchronized PeacockManager getInstance(Context context, String appKey) {
        if (instance == null) {
            instance = new PeacockManager(appKey);
        }
        return instance;
    }

    public static void setLocalTestMode(boolean testMode) {
        localTestMode = testMode;
    }

    public void setApiTestURL(boolean testUrl) {
        apiTestUrl = testUrl;
    }

    public void setEnableLog(boolean enable) {
        enableLog = enable;
    }

    /** Keeps the user and city the SDK would target ads with. */
    public void setCommonData(String uid, String city, Handler handler) {
        this.uid = uid;
        this.city = city;
    }

    /** Would prefetch the ads of the given positions; with no ad server nothing is fetched. */
    public void initPeacockAD(String positionIds, Handler handler) {
    }

    /** Cached ads of a position: none. */
    public String getCommonADJSONData(Context context, int positionId, String key) {
        return "";
    }

    public String getCommonADJSONData(Context context, int positionId, String key, boolean fromCacheOnly) {
        return "";
    }

    /** Ads of a position fetched from the network: none. */
    public String getCommonADJSONDataNet(Context context, int positionId) {
        return "";
    }

    public String getCommonADJSONDataNet(Context context, int positionId, String key) {
        return "";
    }

    public String getCommonADJSONDataNet(Context context, int positionId, String key, String extra) {
        return "";
    }

    /** Ads for a user item (e.g. a festival of a sub category): none. */
    public String getUgcADFromNet(Context context, int positionId, String key, int subCatId) {
        return "";
    }

    /** Ad view/click report: accepted, not sent. */
    public void addAdEventUGC(Context context, ADEventBean event) {
    }

    /** Statistics event: accepted, not sent. */
    public void onEvent(Context context, String eventName, JSONObject params) {
    }

    /** Statistics event with a send mode: accepted, not sent. */
    public void onEvent(Context context, String eventName, JSONObject params, int sendMode) {
    }
}
