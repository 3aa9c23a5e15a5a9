package cn.ralvitor.ecalendar.ad.kuaima;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.ad.bean.NativeAdItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * One ad of the app's own ad server: its texts, picture, landing link and the tracking links to
 * call when it is shown and clicked.
 */
public class KuaimaAdData extends NativeAdItem {
    public String id = "";
    public String imageUrl = "";
    public String actionUrl = "";
    public boolean clicked;
    public final ArrayList<String> viewTrackers = new ArrayList<>();
    public final ArrayList<String> clickTrackers = new ArrayList<>();

    /** Reads an ad of the server's list: {id, title, desc, icon, image(s), action_type, action_url, view_urls, click_urls}. */
    public static KuaimaAdData parse(JSONObject o) {
        KuaimaAdData ad = new KuaimaAdData();
        ad.id = o.optString("id");
        ad.title = o.optString("title");
        ad.desc = o.optString("desc");
        ad.iconUrl = o.optString("icon");
        ad.imageUrl = o.optString("image");
        JSONArray images = o.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            ad.imageUrls.add(images.optString(i));
        }
        if (TextUtils.isEmpty(ad.imageUrl) && !ad.imageUrls.isEmpty()) {
            ad.imageUrl = ad.imageUrls.get(0);
        }
        ad.imgUrl = ad.imageUrl;
        ad.actionType = o.optInt("action_type", 1);
        ad.actionUrl = o.optString("action_url");
        ad.adSource = "kuaima";
        JSONArray views = o.optJSONArray("view_urls");
        for (int i = 0; views != null && i < views.length(); i++) {
            ad.viewTrackers.add(views.optString(i));
        }
        JSONArray clicks = o.optJSONArray("click_urls");
        for (int i = 0; clicks != null && i < clicks.length(); i++) {
            ad.clickTrackers.add(clicks.optString(i));
        }
        return ad;
    }

    @Override
    public void reportExposure() {
        if (!exposed) {
            fire(viewTrackers);
        }
        super.reportExposure();
    }

    @Override
    public void reportClick(boolean fromButton) {
        super.reportClick(fromButton);
        fire(clickTrackers);
    }

    @Override
    public void reportClickAt(boolean fromButton, int position) {
        super.reportClickAt(fromButton, position);
        fire(clickTrackers);
    }

    /** A click with where the press went down and up. */
    public void reportClick(long time, float downX, float downY, float upX, float upY) {
        setClickInfo(time, downX, downY, upX, upY);
        reportClick(false);
    }

    public void setClicked(boolean clicked) {
        this.clicked = clicked;
    }

    /** Calls the tracking links off the main thread; their answers do not matter. */
    private static void fire(final ArrayList<String> urls) {
        if (urls.isEmpty()) {
            return;
        }
        final ArrayList<String> copy = new ArrayList<>(urls);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : copy) {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);
                        conn.getResponseCode();
                        conn.disconnect();
                    } catch (Exception e) {
                        // a tracker that cannot be reached is skipped
                    }
                }
            }
        }).start();
    }
}
