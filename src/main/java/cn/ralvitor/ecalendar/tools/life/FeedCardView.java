/*
 * Shows a single feed card inside a vertical container with margins. The constructor builds the
 * container and one LifeItemView. setData binds only the first item of a CardData to that view and
 * passes the card id along as a small JSON string of ad parameters. The container is hidden when
 * the list is empty or binding throws.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.event.busEvent.ApiConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.bean.CardData;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import java.util.ArrayList;

import org.json.JSONObject;

public class FeedCardView extends LinearLayout {
    private Activity activity;
    private LinearLayout container;
    private LifeItemView feedCard;

    public FeedCardView(Activity activity) {
        super(activity);
        this.activity = activity;
        container = new LinearLayout(this.activity);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = CommonUtils.dip2px(this.activity, 6.0F);
        lp.leftMargin = CommonUtils.dip2px(this.activity, 6.0F);
        lp.bottomMargin = CommonUtils.dip2px(this.activity, 8.0F);
        // Replaces the plain params given to addView with LinearLayout params, so the 6dp side
        // margins and 8dp bottom margin take effect.
        container.setLayoutParams(lp);
        feedCard = new LifeItemView(this.activity, 1);
        container.addView(feedCard.getRootView());
    }

    public View getRoot() {
        return this;
    }

    public void setData(CardData data) {
        try {
            ArrayList<LifeItemBean> list = data.items;
            // A null or empty item list hides the whole container instead of leaving an empty
            // card.
            if (list != null && list.size() > 0) {
                container.setVisibility(View.VISIBLE);
                LifeItemBean item = list.get(0);
                JSONObject obj = new JSONObject();
                // obj + "" below turns this into a string such as {"card_id":12} that becomes the
                // third argument of showAd.
                obj.put("card_id", data.cardId);
                feedCard.bindItemView(item, 0, 1, container);
                feedCard.setTrackingUrl(ApiConfig.TIMELINE_FEED);
                feedCard.showAd(item.cardEventName, "", obj + "");
                feedCard.bindAdPosition(data.cardId, "");
            } else {
                container.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure while binding, a null data included, hides the card rather than leaving
            // it half filled.
            container.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }
}
