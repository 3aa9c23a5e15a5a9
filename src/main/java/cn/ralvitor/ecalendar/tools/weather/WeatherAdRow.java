/*
 * Holds one list row built in code, a network image above a title. The row shows an ad when bindAd
 * gets one and collapses when it gets null. It keeps the last AdBean so getAd can report what is
 * shown, and getView always returns the same root for the list to host.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;

/**
 * An ad row of a weather page: the ad's picture and title. Without an ad (none is served) the row
 * has no height.
 */
class WeatherAdRow {
    private LinearLayout rootView;
    private ETNetworkImageView imageView;
    private TextView titleText;
    private AdBean adBean;
    private String cityId = "";

    WeatherAdRow(Context context, int imageHeightDp) {
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        imageView = new ETNetworkImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                CommonUtils.dip2px(context, imageHeightDp)));
        titleText = new TextView(context);
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(13);
        rootView.addView(imageView);
        rootView.addView(titleText);
        // A new row starts collapsed until bindAd receives an ad.
        showAd(false);
    }

    public void bindAd(String cityId, AdBean ad) {
        this.cityId = cityId == null ? "" : cityId;
        // The ad is stored before the null check, so getAd returns null after an empty bind.
        this.adBean = ad;
        if (ad == null) {
            showAd(false);
            return;
        }
        // The banner picture is preferred. The plain image URL is used only when the banner URL is
        // empty.
        String url = !TextUtils.isEmpty(ad.bannerImageUrl) ? ad.bannerImageUrl : ad.imageUrl;
        // R.drawable.blank is passed to the network image view together with the URL.
        imageView.loadImage(url, R.drawable.blank);
        titleText.setText(ad.title);
        showAd(true);
    }

    /** A list row can't be GONE, so an empty row hides its content and keeps no height. */
    private void showAd(boolean show) {
        imageView.setVisibility(show ? View.VISIBLE : View.GONE);
        titleText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public AdBean getAd() {
        return adBean;
    }

    public View getView() {
        return rootView;
    }

    public void updateLayout() {
        rootView.requestLayout();
    }
}
