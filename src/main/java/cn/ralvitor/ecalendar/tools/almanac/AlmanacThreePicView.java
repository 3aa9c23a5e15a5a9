/*
 * Shows up to three ad tiles in one almanac row. The constructor sizes the tiles once from the
 * screen width. bindData attaches ads to the tiles in list order, and onClick opens the ad whose
 * index matches the tapped tile. onClick reads the AdList that bindData stored, so taps before any
 * bind do nothing.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.view.AlmanacBaseView;

/**
 * 三图View
 */
public class AlmanacThreePicView extends AlmanacBaseView{
	private ETADLayout[] adLayouts;
	private ETNetworkImageView[] adImages;
	private AdList adList;
	
	public AlmanacThreePicView(Activity context) {
		super(context);
		adLayouts = new ETADLayout[3];
		adImages = new ETNetworkImageView[3];
		initViews();
	}
	@Override
	public int getLayoutId() {
		return R.layout.view_almanac3pic;
	}

	public void initViews() {
		adLayouts[0] = (ETADLayout) rootView.findViewById(R.id.etadLayout_0);
		adLayouts[1] = (ETADLayout) rootView.findViewById(R.id.etadLayout_1);
		adLayouts[2] = (ETADLayout) rootView.findViewById(R.id.etadLayout_2);
		adImages[0] = (ETNetworkImageView) rootView.findViewById(R.id.etniv_0);
		adImages[1] = (ETNetworkImageView) rootView.findViewById(R.id.etniv_1);
		adImages[2] = (ETNetworkImageView) rootView.findViewById(R.id.etniv_2);
		adLayouts[0].setOnClickListener(this);
		adLayouts[1].setOnClickListener(this);
		adLayouts[2].setOnClickListener(this);
		
		// The width left after a 35dp margin is split 280:680 between the tall left tile and the
		// right column. For example, w=680 gives w0=280, w1=400 and h0=350, and each right tile is
		// 400 by 175, so the two stack to the left tile's height.
		int w = AppConfig.screenWidth - CommonUtils.dip2px(ApplicationManager.sContext, 35);
		int w0 = w * 280 / 680;
		int w1 = w - w0;
		int h0 = w0 * 350 / 280;
		int h1 = h0/2;
		ViewGroup.LayoutParams params0 = adLayouts[0].getLayoutParams();
		params0.width = w0;
		params0.height = h0;
		adLayouts[0].setLayoutParams(params0);
		ViewGroup.LayoutParams params1 = adLayouts[1].getLayoutParams();
		params1.width = w1;
		params1.height = h1;
		adLayouts[1].setLayoutParams(params1);
		ViewGroup.LayoutParams params2 = adLayouts[2].getLayoutParams();
		params2.width = w1;
		params2.height = h1;
		adLayouts[2].setLayoutParams(params2);
	}

	public void bindData(AdList adList) {
		this.adList = adList;
		int count = 0;
		if(adList != null){
			count = adList.ads.size();
		}
		if(count >= 1){
			// The loop is bounded by both the list size and the three slots. Extra ads are
			// ignored, fewer ads leave later tiles unbound, and null entries skip their tile.
			for(int i=0; i<count && i<adLayouts.length; i++){
				AdBean adBean = adList.ads.get(i);
				if(adBean != null){
					adLayouts[i].setAdEventData(adBean.adId,4,adBean.statKey);
					adLayouts[i].setPosInfo("", "-1.2.4." + (i+1), "");
					adImages[i].loadImage(adBean.imageUrl, -1);
				}
			}
		}
	}
	@Override
	public void onClick(View v) {
		int count = 0;
		if(adList != null){
			count = adList.ads.size();
		}
		if(count >= 1){
			// Tile i opens ad i, the same pairing that bindData used.
			for(int i=0; i<adLayouts.length && i<count; i++){
				if(v == adLayouts[i]){
					adLayouts[i].openAd(adList.ads.get(i));
					return;
				}
			}
		}
	}
}
