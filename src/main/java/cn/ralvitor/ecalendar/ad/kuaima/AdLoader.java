package cn.ralvitor.ecalendar.ad.kuaima;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Loads ads from the app's own ad server: either for feed ad places (adType, the places' ids in
 * sdkOrder) from ApiUrls.adsUrl, or from a given ad URL (the splash) with a count. The listener
 * hears on the main thread: the ads, or onFailed when the request fails or no ad comes back.
 */
public class AdLoader {
    private final Activity activity;
    private final String url;
    private final String adType;
    private final String adIds;
    private final int count;
    private final AdLoadListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AdLoader(Activity activity, String adType, String sdkOrder, AdLoadListener listener) {
        this.activity = activity;
        this.url = ApiUrls.adsUrl;
        this.adType = adType;
        this.adIds = sdkOrder;
        this.count = 3;
        this.listener = listener;
    }

    public AdLoader(Activity activity, String adUrl, int count, AdLoadListener listener) {
        this.activity = activity;
        this.url = TextUtils.isEmpty(adUrl) ? ApiUrls.adsUrl : adUrl;
        this.adType = "splash";
        this.adIds = "";
        this.count = count;
        this.listener = listener;
    }

    public void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<KuaimaAdData> ads = new ArrayList<>();
                try {
                    Hashtable<String, String> params = new Hashtable<>();
                    if (activity != null) {
                        CommonParams.addCommonParams(activity.getApplicationContext(), params);
                    }
                    params.put("ad_type", adType == null ? "" : adType);
                    params.put("ad_ids", adIds == null ? "" : adIds);
                    params.put("count", count + "");
                    params.put("app_sign", CommonUtils.getAppSign(params));
                    String result = CommonParams.getInstance().doGet(url, params);
                    JSONObject json = new JSONObject(result);
                    if (json.optInt("status") == 1000) {
                        JSONArray data = json.optJSONArray("data");
                        for (int i = 0; data != null && i < data.length() && ads.size() < count; i++) {
                            JSONObject o = data.optJSONObject(i);
                            if (o != null) {
                                ads.add(KuaimaAdData.parse(o));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (ads.isEmpty()) {
                            listener.onFailed();
                        } else {
                            listener.onLoaded(ads);
                        }
                    }
                });
            }
        }).start();
    }
}
