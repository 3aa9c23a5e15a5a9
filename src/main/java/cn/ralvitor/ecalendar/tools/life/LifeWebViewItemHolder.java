/*
 * Shows a card with a title and a URL line. bindData resets the title color, stores the item and
 * passes its id, card id, extra data and third-party stats to the ETADLayout. A tap opens the
 * bound item through the ETADLayout, and a long press posts an ItemLongClickEvent tagged
 * ApiConfig.WEBVIEW_CARD.
 */
package cn.ralvitor.ecalendar.tools.life;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.ApiConfig;
import cn.ralvitor.ecalendar.event.busEvent.ItemLongClickEvent;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

public class LifeWebViewItemHolder implements View.OnClickListener{

    private Activity activity;
    private View view;
    private ETADLayout adLayout;
    private TextView titleText;
    private TextView urlText;
    private LifeItemBean item;

    public LifeWebViewItemHolder(Activity activity){
        this.activity = activity;
        // The layout is inflated before initView, which looks up its children.
        view = LayoutInflater.from(activity).inflate(R.layout.life_webview_card, null);
        initView();
    }

    private void initView(){
        adLayout = (ETADLayout) view.findViewById(R.id.et_layout);
        titleText = (TextView) view.findViewById(R.id.tv_title);
        urlText = (TextView) view.findViewById(R.id.tv_url);
        adLayout.setOnClickListener(this);
        adLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (item != null) {
                    EventBus.getDefault().post(new ItemLongClickEvent(item, ApiConfig.WEBVIEW_CARD));
                }
                // Returning true consumes the long press so it does not also fire the click.
                return true;
            }
        });
    }

    public View getView() {
        return view;
    }

    public void setTongjiParams(String posId, String pos, String cardPos) {
        adLayout.setPosInfo(posId, pos, cardPos);
    }

    public void bindData(LifeItemBean bean, int pos, int cardId) {
        try {
            // The color is set on every bind so that a reused card starts from the headline color.
            titleText.setTextColor(activity.getResources().getColor(R.color.headline_title_color));
            this.item = bean;
            adLayout.setAdInfo(bean.id, cardId, bean.adExtra);
            adLayout.setThirdStats(bean.thirdViewStats, bean.thirdClickStats);
            // A null or empty title falls back to the no_title string.
            if (!TextUtils.isEmpty(bean.title))
                titleText.setText(bean.title);
            else
                titleText.setText(R.string.no_title);
            if (!TextUtils.isEmpty(bean.url)) {
                urlText.setVisibility(View.VISIBLE);
                urlText.setText(bean.url);
            } else {
                // INVISIBLE keeps the URL line's height, so cards with and without a URL stay the
                // same size.
                urlText.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            // A failure is only printed; fields set before the failure keep their new values.
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == adLayout){
            adLayout.openLifeItem(item);
        }
    }

    /** The read list's name for getView. */
    public View getRootView() {
        return getView();
    }
}
