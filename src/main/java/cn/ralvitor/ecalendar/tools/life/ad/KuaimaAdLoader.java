/*
 * Fetches kuaima ads through an AdLoader built for one type and order, wraps each ad as
 * TouchAdData and appends it to the shared cache. A failed fetch hands queued requests to their
 * next source at once instead of waiting for the 10000 ms timeout.
 */
package cn.ralvitor.ecalendar.tools.life.ad;

import android.app.Activity;

import cn.ralvitor.ecalendar.ad.kuaima.AdLoadListener;
import cn.ralvitor.ecalendar.ad.kuaima.AdLoader;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;
import cn.ralvitor.ecalendar.tools.life.bean.TouchAdData;

import java.util.ArrayList;
import java.util.List;

public class KuaimaAdLoader extends BaseAdLoader {

	private AdLoader adLoader;

	public KuaimaAdLoader(Activity activity, String adType, String sdkOrder, AdManager adManager) {
		super(adManager);
		adLoader = new AdLoader(activity, adType, sdkOrder, new KuaimaListener());
	}

	@Override
	protected void doLoad() {
		if(adLoader != null) {
			adLoader.load();
		}
	}

	private class KuaimaListener implements AdLoadListener {

		@Override
		public void onLoaded(List<cn.ralvitor.ecalendar.ad.kuaima.KuaimaAdData> adDatas) {
			try {
				// This loader is not cacheable, so onAdsLoaded leaves earlier ads in place and the
				// new ones are appended after them.
				boolean timing = onAdsLoaded();
				int len = adDatas != null ? adDatas.size() : 0;
				for(int i = 0; i < len; i++) {
					cn.ralvitor.ecalendar.ad.kuaima.KuaimaAdData oldData = adDatas.get(i);
					TouchAdData adData = new TouchAdData(oldData);
					if(cachedAds == null) {
						cachedAds = new ArrayList<AdData>();
					}
					cachedAds.add(adData);
				}
				// With no ad the waiting requests are handed on now, in place of the timeout
				// cancelled above.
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
		public void onFailed() {
			// Posted even when no timeout is armed; the handler then resets lastLoadTime so a
			// fetch can start again.
			postTimeoutNow();
		}
	}

	@Override
	protected int getLoadTimeout() {
		return 10000;
	}

	@Override
	protected void release() {
		adLoader = null;
	}

	@Override
	protected boolean isCacheable() {
		return false;
	}
}
