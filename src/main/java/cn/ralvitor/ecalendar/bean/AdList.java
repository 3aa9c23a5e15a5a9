package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import cn.ralvitor.ecalendar.common.AppPreferences2;

/**
 * The entries of one ad position, parsed from the ad JSON ({"data": [...]} or a bare array),
 * in priority order (highest first). ads, items and list are the same list.
 */
public class AdList {
    public ArrayList<AdBean> ads = new ArrayList<>();
    public ArrayList<AdBean> items = ads;
    public ArrayList<AdBean> list = ads;

    /**
     * @param prefs holds which badges (red dots) the user has already seen; a seen badge is
     *              dropped
     * @return the list, empty for empty or unreadable JSON
     */
    public static AdList parse(String json, AppPreferences2 prefs) {
        AdList result = new AdList();
        if (TextUtils.isEmpty(json)) {
            return result;
        }
        try {
            JSONArray arr;
            String trimmed = json.trim();
            if (trimmed.startsWith("[")) {
                arr = new JSONArray(trimmed);
            } else {
                JSONObject o = new JSONObject(trimmed);
                arr = o.optJSONArray("data");
                if (arr == null) {
                    JSONObject data = o.optJSONObject("data");
                    arr = data != null ? data.optJSONArray("list") : o.optJSONArray("list");
                }
            }
            if (arr == null) {
                return result;
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                AdBean bean = AdBean.parse(item);
                if (prefs != null && !TextUtils.isEmpty(bean.badgeText)
                        && !TextUtils.isEmpty(prefs.getAdRecord(bean.id + "," + bean.updateTime))) {
                    bean.badgeText = "";
                }
                result.ads.add(bean);
            }
            Collections.sort(result.ads, new Comparator<AdBean>() {
                @Override
                public int compare(AdBean a, AdBean b) {
                    return b.priority - a.priority;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
