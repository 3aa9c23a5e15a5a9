/*
 * Fetches gdt native ads through a NativeAD object created for the given id. Ads whose titles
 * contain forbidden words are dropped, and the rest are cached for BaseAdLoader to hand out. Only
 * the load callback acts: on no ads or an error nothing happens here, so queued requests are left
 * to any timeout already armed.
 */
package cn.ralvitor.ecalendar.tools.life.ad;

import android.app.Activity;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;
import cn.ralvitor.ecalendar.tools.life.bean.GdtAdData;

import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;

import java.util.ArrayList;
import java.util.List;

public class GdtAdLoader extends BaseAdLoader {

	private NativeAD nativeAd;
	private String cpaTag = "cn.ralvitor.ecalendar.cpa";
	/**
	 * True asks for one ad per fetch; otherwise the count comes from preferences.
	 */
	private boolean loadSingle;

	public GdtAdLoader(Activity activity, String adId, AdManager adManager, boolean loadOne) {
		super(adManager);
		loadSingle = loadOne;
		nativeAd = new NativeAD(activity, "YOUR_GDT_APP_ID", adId, new GdtListener());
	}

	@Override
	protected void doLoad() {
		if(nativeAd != null) {
			if(loadSingle) {
				nativeAd.loadAD(1);
			} else {
				nativeAd.loadAD(prefs.getGdtAdLoadNum());
			}

		}
	}

	@Override
	protected int getLoadTimeout() {
		// 6000 ms pass before queued requests move to their next source.
		return 6000;
	}

	private class GdtListener implements NativeAD.NativeAdListener {

		@Override
		public void onADLoaded(List<NativeADDataRef> ads) {
			try {
				boolean timing = onAdsLoaded();
				// A null list counts as zero ads.
				int len = ads != null ? ads.size() : 0;
				for(int i = 0; i < len; i++) {
					NativeADDataRef ad = ads.get(i);
					if(!HolidayManager.containsForbiddenWord(ad.getTitle(), ApplicationManager.sContext)) {
						AdData adData = new GdtAdData(ad);
						if(cachedAds == null) {
							cachedAds = new ArrayList<AdData>();
						}
						CommonUtils.printLog("devtest gdt ad " + adData.getDesc());
						cachedAds.add(adData);
					}
				}
				// Waiting requests are served only if at least one ad passed the filter; otherwise
				// they are handed on now, in place of the timeout cancelled above.
				if(cachedAds != null && cachedAds.size() > 0) {
					dispatchPending();
				} else if(timing) {
					postTimeoutNow();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onNoAD(int code) {
		}

		@Override
		public void onADStatusChanged(NativeADDataRef ad) {
		}

		@Override
		public void onADError(NativeADDataRef ad, int error) {
		}
	}

	@Override
	protected void release() {
		nativeAd = null;
	}

	@Override
	protected boolean isCacheable() {
		return true;
	}
}
