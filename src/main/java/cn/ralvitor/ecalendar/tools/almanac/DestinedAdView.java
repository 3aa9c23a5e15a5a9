package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.DestinedAdBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;

/**
 * The "destined" (命定) block of the fortune page: the recommendations of the relationship
 * answer, each opening its item, and a "换一换" link asking the listener for a new set.
 */
public class DestinedAdView {
    public interface OnRefreshListener {
        void onRefresh(int index);
    }

    private final Activity activity;
    private final OnRefreshListener listener;
    private final LinearLayout rootView, itemContainer;
    private int refreshCount;

    public DestinedAdView(Activity activity, OnRefreshListener listener) {
        this.activity = activity;
        this.listener = listener;
        int pad = CommonUtils.dip2px(activity, 12);
        rootView = new LinearLayout(activity);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setPadding(pad, pad, pad, pad);
        LinearLayout head = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setText("命中注定");
        title.setTextSize(16);
        head.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView refresh = new TextView(activity);
        refresh.setText("换一换");
        refresh.setTextColor(Color.rgb(0xE8, 0x77, 0x54));
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DestinedAdView.this.listener != null) {
                    DestinedAdView.this.listener.onRefresh(++refreshCount);
                }
            }
        });
        head.addView(refresh);
        rootView.addView(head);
        itemContainer = new LinearLayout(activity);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(itemContainer);
    }

    public View getView() {
        return rootView;
    }

    public void setData(DestinedAdBean data) {
        itemContainer.removeAllViews();
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.items.size(); i++) {
            final AdBean ad = data.items.get(i);
            final ETADLayout row = new ETADLayout(activity);
            row.setPosInfo("", "-1.3." + (i + 1), "");
            TextView text = new TextView(activity);
            text.setText(ad.title + (ad.desc.length() > 0 ? "\n" + ad.desc : ""));
            int pad = CommonUtils.dip2px(activity, 6);
            text.setPadding(0, pad, 0, pad);
            row.addView(text);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    row.openAd(ad);
                }
            });
            itemContainer.addView(row);
        }
    }

    /** Reports the rows on screen (below the title bar) as seen. */
    public void trackExposure() {
        int top = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 48);
        ExposureTracker.trackExposure(itemContainer, top, AppConfig.screenHeight);
    }
}
