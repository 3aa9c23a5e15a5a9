/*
 * Builds the timeline's weather-and-tools card: a WeatherCardView on top and a horizontally
 * scrolling row of tool shortcuts below it. setData refreshes the weather part and rebuilds the
 * whole shortcut row from the given LifeData, or from three built-in entries when the data has
 * none. When the row stops scrolling, updateScrollSize reports the visible area to
 * ExposureTracker.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.bean.LifeData;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;
import cn.ralvitor.eloader.image.ETImageView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TimelineWeatherToolsView extends LinearLayout implements View.OnClickListener {
    private Activity activity;
    private View rootView;
    private WeatherCardView weatherCard;
    private LinearLayout weatherContainer;
    private LinearLayout contentLayout;
    private HoriScrollViewContainer4GestureActivity scrollContainer;
    private ETADLayout cardLayout;

    public TimelineWeatherToolsView(Activity activity) {
        super(activity);
        this.activity = activity;
        rootView = LayoutInflater.from(activity).inflate(R.layout.view_life_timeline_weather_tools, null);
        // The inflated root is added first. Its params are then replaced with LinearLayout params
        // carrying 6 dp side margins and an 8 dp bottom margin, which this LinearLayout honours.
        addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = CommonUtils.dip2px(this.activity, 6.0f);
        params.leftMargin = CommonUtils.dip2px(this.activity, 6.0f);
        params.bottomMargin = CommonUtils.dip2px(this.activity, 8.0f);
        rootView.setLayoutParams(params);
        initViews();
    }

    public View getRoot() {
        return this;
    }

    private void initViews() {
        cardLayout = rootView.findViewById(R.id.layout_card);
        scrollContainer = rootView.findViewById(R.id.hori_sc);
        // Only the scroll-stop callback is used, so exposure is measured once scrolling settles
        // rather than on every scroll step.
        scrollContainer.setOnScrollChangedListener(new HoriScrollViewContainer4GestureActivity.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {

            }

            @Override
            public void onScrollStop() {
                updateScrollSize();
            }

            @Override
            public void onScrollStateChanged(boolean forceRefresh) {

            }
        });
        contentLayout = rootView.findViewById(R.id.ll_content);
        weatherContainer = rootView.findViewById(R.id.ll_weather);
        addWeatherCard();
    }

    public void setData(final LifeData data) {
        if (weatherCard != null) {
            weatherCard.refresh();
        }
        // Without data the card id falls back to 0, so the tracking JSON and the card position are
        // still set.
        int cardId = 0;
        if (data != null) {
            cardId = data.cardId;
        }
        // A shared tracking payload, {"card_id": cardId}, passed as a string to every shortcut's
        // position info.
        final JSONObject adTrance = new JSONObject();
        try {
            adTrance.put("card_id", cardId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Uses the same fixed ad info as WeatherCardView.refresh, but with the card id taken from
        // the data.
        cardLayout.setAdInfo(-10000, 1, 0);
        cardLayout.setCardPos(cardId, "");

        ArrayList<LifeItemBean> items = new ArrayList<>();
        // Missing or empty items fall back to three built-in shortcuts with local icons, so the
        // row is never empty.
        if (data != null && data.items != null && data.items.size() > 0) {
            items.addAll(data.items);
        } else {
            items.add(new LifeItemBean("ETConstellation", R.drawable.icon_xingzuo, "星座运势"));
            items.add(new LifeItemBean("ETZeRi", R.drawable.icon_zeji, "择吉日"));
            items.add(new LifeItemBean("ETHuangDaXian", R.drawable.icon_chouqian, "每日灵签"));
        }
        // Clearing first lets setData be called repeatedly without stacking duplicate rows.
        contentLayout.removeAllViews();
        int length = items.size();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < length; i++) {
            final LifeItemBean item = items.get(i);
            View itemView = inflater.inflate(R.layout.view_timeline_tools_item, null);
            LinearLayout llRoot = itemView.findViewById(R.id.ll_root);
            // The last shortcut gets 9 dp right padding instead of 5 dp, adding space before the
            // row's end; with three items, only index 2 gets it.
            if (i == length - 1) {
                llRoot.setPadding(CommonUtils.dip2px(activity, 5f), CommonUtils.dip2px(activity, 12f), CommonUtils.dip2px(activity, 9f), CommonUtils.dip2px(activity, 12f));
            } else {
                llRoot.setPadding(CommonUtils.dip2px(activity, 5f), CommonUtils.dip2px(activity, 12f), CommonUtils.dip2px(activity, 5f), CommonUtils.dip2px(activity, 12f));
            }
            ETNetworkImageView imageIcon = itemView.findViewById(R.id.image_icon);
            imageIcon.setDisplayMode(ETImageView.DisplayMode.ROUNDED);
            imageIcon.setImageRoundedPixel(CommonUtils.dip2px(activity, 8));
            String url = "";
            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                url = item.imageUrls.get(0);
            }
            // A local icon is used only when there is no image URL and a resource id other than -1
            // was given; otherwise the URL, possibly empty, is loaded.
            if (TextUtils.isEmpty(url) && item.iconResId != -1) {
                imageIcon.setImageResource(item.iconResId);
            } else {
                imageIcon.loadImage(url, -1);
            }
            TextView textTitle = itemView.findViewById(R.id.text_title);
            textTitle.setText(item.title);
            final ETADLayout adLayout = itemView.findViewById(R.id.et_ad);
            adLayout.setAdInfo(item.id, 1, item.adFlag);
            adLayout.setPosInfo(item.posInfo, "", adTrance.toString());
            adLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adLayout.openLifeItem(item);
                }
            });
            contentLayout.addView(itemView);
        }
    }

    private void addWeatherCard() {
        weatherCard = new WeatherCardView(activity);
        weatherContainer.addView(weatherCard.getRootView());
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Reports exposure for the scroll row inside the visible band. The band's top is the status
     * bar plus 46 dp, and its height is the screen height less 50 dp. Errors are logged and
     * ignored.
     */
    public void updateScrollSize() {
        try {
            int top = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 46f);
            int height = AppConfig.screenHeight - CommonUtils.dip2px(activity, 50f);
            ExposureTracker.trackExposure(scrollContainer, top, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
