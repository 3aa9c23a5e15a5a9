/*
 * Timeline version of a single feed card: a vertical container with a background drawable and
 * margins holds one LifeAdItemView built with the caller's style. setData binds only the first
 * item of a CardData, sets the timeline tracking URL and passes a JSON string holding the card id
 * as ad info. An empty list or any exception hides the container.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.ApiConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.bean.CardData;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import java.util.ArrayList;

import org.json.JSONObject;

public class TimelineFeedView extends LinearLayout {
    private Activity activity;
    private LinearLayout container;
    private LifeAdItemView feedCard;

    public TimelineFeedView(Activity activity, int style) {
        super(activity);
        this.activity = activity;
        container = new LinearLayout(this.activity);
        container.setBackgroundResource(R.drawable.life_timeline_fl_bg);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = CommonUtils.dip2px(this.activity, 6.0F);
        lp.leftMargin = CommonUtils.dip2px(this.activity, 6.0F);
        lp.bottomMargin = CommonUtils.dip2px(this.activity, 8.0F);
        // Replaces the params given to addView with LinearLayout params, so the 6dp side margins
        // and 8dp bottom margin apply.
        container.setLayoutParams(lp);
        feedCard = new LifeAdItemView(this.activity, style, 1);
        container.addView(feedCard.getView());
    }

    public View getRoot() {
        return this;
    }

    public void setData(CardData data) {
        try {
            ArrayList<LifeItemBean> list = data.items;
            // A null or empty item list hides the container instead of leaving an empty card.
            if (list != null && list.size() > 0) {
                container.setVisibility(View.VISIBLE);
                LifeItemBean item = list.get(0);
                JSONObject obj = new JSONObject();
                // obj + "" below becomes a string such as {"card_id":12}, the third argument of
                // setAdInfo.
                obj.put("card_id", data.cardId);
                feedCard.bindItemToView(item, 0, 1, container);
                feedCard.setTrackingUrl(ApiConfig.TIMELINE_FEED);
                feedCard.setAdInfo(item.cardEventName, "", obj + "");
                feedCard.setItemText(data.cardId, "");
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
