package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.view.AlmanacBaseView;

/**
 * 四图View: four equal picture tiles in a row, each opening its ad.
 */
public class AlmanacFourPicView extends AlmanacBaseView {
    private final ETADLayout[] adLayouts = new ETADLayout[4];
    private final ETNetworkImageView[] adImages = new ETNetworkImageView[4];
    private AdList adList;

    public AlmanacFourPicView(Activity context) {
        super(context);
        LinearLayout row = (LinearLayout) rootView;
        int w = (AppConfig.screenWidth - CommonUtils.dip2px(context, 35)) / 4;
        for (int i = 0; i < 4; i++) {
            adLayouts[i] = new ETADLayout(context);
            adImages[i] = new ETNetworkImageView(context);
            adLayouts[i].addView(adImages[i], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            adLayouts[i].setOnClickListener(this);
            row.addView(adLayouts[i], new LinearLayout.LayoutParams(w, w));
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_almanac4pic;
    }

    @Override
    public void bindData(AdList adList) {
        this.adList = adList;
        if (adList == null) {
            return;
        }
        for (int i = 0; i < adList.ads.size() && i < adLayouts.length; i++) {
            AdBean adBean = adList.ads.get(i);
            if (adBean != null) {
                adLayouts[i].setPosInfo("", "-1.2.3." + (i + 1), "");
                adImages[i].loadImage(adBean.imageUrl, -1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (adList == null) {
            return;
        }
        for (int i = 0; i < adLayouts.length && i < adList.ads.size(); i++) {
            if (v == adLayouts[i]) {
                adLayouts[i].openAd(adList.ads.get(i));
                return;
            }
        }
    }
}
