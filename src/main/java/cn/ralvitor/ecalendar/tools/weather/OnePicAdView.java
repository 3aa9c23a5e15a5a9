/*
 * Shows a single-image ad card on the weather page and handles its close and click actions. bindAd
 * checks the time stored when the user last closed this position-plus-id pair before it shows
 * anything. showAd then fills the card directly from the AdBean. For a dsp source it instead asks
 * AdManager for a third-party ad, and the card is filled in onAdLoaded through showLifeAd.
 * adjustLayout and onClick pass exposure and clicks to the tracking layer.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CacheManager;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.life.ad.AdCacheUtil;
import cn.ralvitor.ecalendar.tools.life.ad.AdManager;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;
import cn.psea.sdk.ADEventBean;
import cn.psea.sdk.PeacockManager;

import org.json.JSONObject;

public class OnePicAdView implements View.OnClickListener, AdManager.AdListener{
    private Context context;
    private View rootView;

    private ETADLayout adLayout;
    private ImageView closeView;
    private TextView titleView, downloadView, tagView;
    private ETNetworkImageView imageView;
    private ImageView gdtLogo;
    
    private AdManager sdkManager;
    
    private String adPosition;
    private AdBean adBean;
    /**
     * Third-party ad delivered by onAdLoaded; it stays null for ads filled directly from the
     * AdBean, and showLifeAd hides the card while it is null.
     */
    private AdData lifeAd = null;
    
    public OnePicAdView(Context context) {
        this.context = context;
        initViews();
    }

    public View getView() {
        return rootView;
    }
    
    private void initViews() {
        // Inflated with no parent, so the caller attaches getView() to its own container.
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_weather_one_pic, null);
        adLayout = (ETADLayout) rootView.findViewById(R.id.layout);
        adLayout.setOnClickListener(this);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        imageView = (ETNetworkImageView) rootView.findViewById(R.id.imageView);
        gdtLogo = (ImageView) rootView.findViewById(R.id.img_gdt);
        tagView = (TextView) rootView.findViewById(R.id.tv_tag);
        downloadView = (TextView) rootView.findViewById(R.id.tv_download);
        closeView = (ImageView) rootView.findViewById(R.id.iv_close_ad);
        closeView.setOnClickListener(this);
    }
    
    /**
     * Position and ad are stored even when the card is then hidden, so adjustLayout and onClick
     * act on the latest bind. The card is hidden for a null ad, an empty position, a card closed
     * too recently, or any exception.
     */
    public void bindAd(String adPosition, AdBean ad) {
        try {
            this.adPosition = adPosition;
            this.adBean = ad;
            if (ad != null && !TextUtils.isEmpty(this.adPosition)) {
                // shown again only 12 hours after it was closed
                boolean bool = AdCacheUtil.isIntervalPassed(context, this.adPosition + ad.id, "WeatherAd",
                        43200000L);
                if (bool) {
                    showAd(ad);
                }else{
                    adLayout.setVisibility(View.GONE);
                }
            } else {
                adLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            adLayout.setVisibility(View.GONE);
        }
    }
    
    private void showAd(AdBean item) {
        gdtLogo.setVisibility(View.GONE);
        adLayout.setAdInfo(item.id, 13, item.statsFlag);
        // Stays empty on the first bind because lifeAd is set only later by onAdLoaded. On a
        // rebind it carries the previous SDK ad's source.
        String strJson = "";
        try {
            if (lifeAd != null) {
                JSONObject json = new JSONObject();
                json.put("sdk_type", lifeAd.getSource());
                strJson = json.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        adLayout.setPosInfo("", "M.1", strJson);
        // Both branches make the tag visible; an empty tagText falls back to the generic ad
        // string.
        if (TextUtils.isEmpty(item.tagText)) {
            tagView.setVisibility(View.VISIBLE);
            tagView.setText(R.string.ad);
        } else {
            tagView.setVisibility(View.VISIBLE);
            tagView.setText(item.tagText);
        }
        // Reads the field adBean, which bindAd has set to the same object as item. On the dsp path
        // the card's visibility stays as it was until onAdLoaded runs.
        if (TextUtils.equals(adBean.source, "dsp")) {
            requestSdkAd();
        } else {
            adLayout.setVisibility(View.VISIBLE);
            titleView.setText(item.title);
            downloadView.setVisibility(View.GONE);
            imageView.loadImage(item.imageUrl, -1);
        }
    }
    
    private void requestSdkAd() {
        if (sdkManager == null) {
            // The cast means any dsp ad must be bound on a view built with an Activity context.
            // The manager is created once and then reused.
            sdkManager = AdManager.getInstance((Activity) context);
        }
        sdkManager.loadAd(lifeAd, this, adBean.sdkSource, "", "", 4);
    }
    
    private void showLifeAd() {
        if (lifeAd != null) {
            adLayout.setVisibility(View.VISIBLE);
            // equals is called on getSource, so an SDK ad must carry a source. Only gdt ads show
            // that logo.
            if (lifeAd.getSource().equals("gdt")) {
                gdtLogo.setVisibility(View.VISIBLE);
            } else {
                gdtLogo.setVisibility(View.GONE);
            }
            
            // Top offset is the status bar height plus 44dp, the same sum adjustLayout uses. It is
            // passed with AppConfig.screenHeight.
            int height = CommonUtils.getStatusBarHeight(context) + CommonUtils.dip2px(context, 44.0f);
            sdkManager.registerAdView(lifeAd, adLayout, height, AppConfig.screenHeight);
            // The download label appears only for app ads. The title uses the description when one
            // is present and the ad's title otherwise.
            downloadView.setVisibility(lifeAd.isApp() ? View.VISIBLE : View.GONE);
            if (TextUtils.isEmpty(lifeAd.getDesc())) {
                titleView.setText(lifeAd.getTitle());
            } else {
                titleView.setText(lifeAd.getDesc());
            }
            imageView.loadImage(lifeAd.getImgUrl(), -1);
        }else{
            adLayout.setVisibility(View.GONE);
        }
    }
    
    public void adjustLayout() {
        // Does nothing until a bindAd call has stored a non-null ad.
        int height = CommonUtils.getStatusBarHeight(context) + CommonUtils.dip2px(context, 44.0f);
        if (adBean != null) {
            ExposureTracker.trackExposure(adLayout, height, AppConfig.screenHeight);
        }
    }

    @Override
    public void onAdLoaded(String source, String event, AdData info) {
        // A null info makes showLifeAd hide the card. The returned source is written into adBean,
        // so a later requestSdkAd passes it as sdkSource.
        this.lifeAd = info;
        adBean.sdkSource = source;
        showLifeAd();
        
    }

    @Override
    public void onClick(View v) {
        // Closing hides the card and records the current time under the same key that bindAd
        // checks. Later binds of this ad at this position stay hidden until the 12-hour interval
        // has passed.
        if (v == closeView) {
            adLayout.setVisibility(View.GONE);
            if (adBean != null) {
                CacheManager.getInstance(context).saveTime(adPosition + adBean.id,
                        "WeatherAd", System.currentTimeMillis());
            }
        } else if (v == adLayout) {
            // Clicks are reported here only when an SDK ad has loaded. A card filled directly from
            // the AdBean reports nothing on click.
            if (adBean != null && lifeAd != null) {
                lifeAd.reportClick(adLayout);
                ADEventBean event = new ADEventBean(
                        "click",
                        System.currentTimeMillis(), adBean.id, 13, adBean.statsFlag);
                event.pos = "M.1";
                PeacockManager.getInstance(context.getApplicationContext(), AppConfig.peacockAppKey)
                        .addAdEventUGC(ApplicationManager.sContext, event);
            }
        }
    }
}
