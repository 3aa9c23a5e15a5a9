package cn.ralvitor.ecalendar.tools.find;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.event.busEvent.RefreshEvent;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The content of the "Mine" tab's cards, from its ad slot (48): the entries grouped into cards by
 * their group title, in the order the slot gives them; the "life_circle" entry is kept apart for
 * the life circle row. A new list replaces the cards and tells the tab to redraw.
 */
public class LifeFindDataManager {
    private static final String LIFE_CIRCLE_KEY = "life_circle";
    private static LifeFindDataManager instance;

    public final ArrayList<FindAdGroup> items = new ArrayList<>();
    private final ArrayList<AdBean> lifeCircleAds = new ArrayList<>();

    private LifeFindDataManager() {
    }

    public static synchronized LifeFindDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new LifeFindDataManager();
        }
        return instance;
    }

    public ArrayList<AdBean> getLifeCircleAds() {
        return lifeCircleAds;
    }

    public void setAdList(AdList adList) {
        items.clear();
        lifeCircleAds.clear();
        LinkedHashMap<String, FindAdGroup> groups = new LinkedHashMap<>();
        if (adList != null) {
            for (AdBean ad : adList.ads) {
                String key = !TextUtils.isEmpty(ad.positionKey) ? ad.positionKey : ad.groupTitle;
                if (LIFE_CIRCLE_KEY.equals(key)) {
                    lifeCircleAds.add(ad);
                    continue;
                }
                FindAdGroup group = groups.get(key);
                if (group == null) {
                    group = new FindAdGroup();
                    group.key = key == null ? "" : key;
                    group.title = ad.groupTitle;
                    group.style = key != null && key.contains("top") ? FindAdGroup.STYLE_TOP_ROLL : FindAdGroup.STYLE_SCROLL;
                    groups.put(key, group);
                }
                group.items.add(new FindAdItem(ad, R.drawable.blank));
            }
        }
        items.addAll(groups.values());
        EventBus.getDefault().post(new RefreshEvent());
    }
}
