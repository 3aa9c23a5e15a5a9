/*
 * Routes ad requests from feed views to per-source loaders and relays their results through
 * AdListener callbacks. A request's type and order strings are filtered down to a comma-separated
 * chain of gdt or kuaima entries. The first entry picks a loader, which is kept in a map by key,
 * and the rest of the chain travels with the request. When a loader times out, its queued requests
 * come back through loadPendingAds, which moves each one to the next entry of its chain. One
 * shared instance holds the activity and all loaders until release or destroy drops them.
 */
package cn.ralvitor.ecalendar.tools.life.ad;

import android.app.Activity;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;
import cn.ralvitor.ecalendar.tools.life.bean.TouchAdData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AdManager {
	public static interface AdListener {
		void onAdLoaded(String adType, String sdkOrder, AdData ad);
	}

	/**
	 * One queued request: the listener to call back, the type it was issued for, and the rest of
	 * its fallback chain, held in sdkOrder.
	 */
	public static class PendingLoad {
		public AdListener listener;
		public String adType;
		public String sdkOrder;

		public PendingLoad(AdListener listener, String adType, String sdkOrder) {
			this.listener = listener;
			this.adType = adType;
			this.sdkOrder = sdkOrder;
		}

		/**
		 * Equality looks only at listener identity, so a listener is queued at most once per list,
		 * and removeListener can match it with a blank type and order.
		 */
		@Override
		public boolean equals(Object o) {
			boolean equals = false;
			try {
				if(this == o) {
					return true;
				}

				if(o instanceof PendingLoad) {
					PendingLoad pl = (PendingLoad) o;
					if(this.listener == pl.listener) {
						equals = true;
					}
				}

			} catch(Exception e) {
				e.printStackTrace();
			}
			return equals;
		}
	}

	private HashMap<String, BaseAdLoader> loaders;

	private Activity activity;

	private static AdManager instance = null;

	/**
	 * The activity is kept only by the call that creates the instance; later callers get the same
	 * object whatever activity they pass.
	 */
	public static AdManager getInstance(Activity activity) {
		if(instance == null) {
			instance = new AdManager(activity);
		}
		return instance;
	}

	public static void release() {
		if(instance != null) {
			instance.destroy();
		}
		instance = null;
	}

	private AdManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Kuaima types get their own loader, keyed by type plus resolved order. Every other type,
	 * including an empty one, shares a GdtAdLoader keyed by "gdt" plus order. That loader's
	 * single-ad flag is fixed by whether style was 1 on the call that created it.
	 */
	private BaseAdLoader getLoader(String adType, String sdkOrder, int type) {
		adType = adType == null ? "" : adType;

		if(loaders == null) {
			loaders = new HashMap<String, BaseAdLoader>();
		}
		sdkOrder = resolveSdkOrder(adType, sdkOrder, type);
		String key = adType + sdkOrder;
		BaseAdLoader loader;
		if(loaders.containsKey(key)) {
			loader = loaders.get(key);
		} else {
			if(adType.contains("kuaima")) {
				loader = new KuaimaAdLoader(activity, adType, sdkOrder, this);
				loaders.put(key, loader);
			} else {
				String gdtKey = "gdt" + sdkOrder;
				if(loaders.containsKey(gdtKey)) {
					loader = loaders.get(gdtKey);
				} else {
					loader = new GdtAdLoader(activity, sdkOrder, this, type == 1);
					loaders.put(gdtKey, loader);
				}
			}
		}
		return loader;
	}

	/**
	 * For kuaima, styles 3 to 5 replace the given order with fixed ids, and an empty order gets a
	 * default. For any other type the given order is ignored: style 1, style 2 and every other
	 * style each map to one fixed id.
	 */
	private String resolveSdkOrder(String type, String sdkOrder, int adStyle) {
		String order = sdkOrder;
		if(type.contains("kuaima")) {
			if(adStyle == 3) {
				order = "2000000107";
			} else if(adStyle == 4) {
				order = "2000000215";
			} else if(adStyle == 5) {
				order = "2000000219";
			} else if(TextUtils.isEmpty(order)) {
				order = "2000000005";
			}
		} else {
			if(adStyle == 1) {
				order = "5060900522124877";
			} else if (adStyle == 2){
				order = "2030102572598591";
			} else {
				order = "9080809174438848";
			}
		}
		return order;
	}

	/**
	 * Joins both strings with commas and keeps, in order, only the pieces naming gdt or kuaima.
	 * Type "gdt" with order "x,kuaima_a" gives "gdt,kuaima_a"; when nothing matches, the result is
	 * empty.
	 */
	private String filterAdTypes(String adType, String sdkOrder) {
		adType = adType == null ? "" : adType;
		sdkOrder = sdkOrder == null ? "" : sdkOrder;
		StringBuffer filtered = new StringBuffer();
		if(!TextUtils.isEmpty(adType) || !TextUtils.isEmpty(sdkOrder)) {
			String[] items = (adType + "," + sdkOrder).split(",");
			for(String item : items) {
				if(item.contains("gdt") || item.contains("kuaima")) {
					filtered.append(item).append(",");
				}
			}
			if(filtered.length() > 0) {
				filtered.deleteCharAt(filtered.lastIndexOf(","));
			}
		}
		return filtered.toString();
	}

	/**
	 * The listener is called at once with the loader's result. That result is null when the
	 * request was queued, and a queued request gets a second callback later from the loader.
	 */
	public void loadAd(AdData lastAd, AdListener listener, String adType, String sdkOrder, String adIds, int style) {
		try {
			String filteredAdType = filterAdTypes(adType, sdkOrder);
			String adType1 = null;
			String adType2 = null;
			if(TextUtils.isEmpty(filteredAdType)) {
				adType1 = "";
				adType2 = "";
			} else {
				// Splits at the first comma only: "gdt,kuaima_a,kuaima_b" yields type "gdt" and
				// chain "kuaima_a,kuaima_b".
				if(filteredAdType.contains(",")) {
					adType1 = filteredAdType.substring(0, filteredAdType.indexOf(","));
					adType2 = filteredAdType.substring(filteredAdType.indexOf(",") + 1, filteredAdType.length());
				} else {
					adType1 = filteredAdType;
					adType2 = "";
				}
			}
			// adIds goes where getLoader expects the order, and style where it expects the ad
			// style.
			AdData result = getLoader(adType1, adIds, style).requestAd(lastAd, listener, adType1, adType2);
			if(listener != null) {
				listener.onAdLoaded(adType1, adType2, result);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/** Loads a gdt ad ahead of its card (the gdt loader's id comes from the style). */
	public void preload(int sdkAppId, int sdkPosId, String sdkExtra) {
		loadNow("gdt", sdkExtra, String.valueOf(sdkPosId));
	}

	/**
	 * Starts a fetch for the first kept type without queuing a request or arming the loader's
	 * timeout.
	 */
	public void loadNow(String adType, String sdkOrder, String adIds) {
		try {
			String filteredAdType = filterAdTypes(adType, sdkOrder);
			String adType1 = null;
			if(TextUtils.isEmpty(filteredAdType)) {
				adType1 = "";
			} else {
				if(filteredAdType.contains(",")) {
					adType1 = filteredAdType.substring(0, filteredAdType.indexOf(","));
				} else {
					adType1 = filteredAdType;
				}
			}
			getLoader(adType1, adIds, 0).tryLoadNow();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void registerAdView(AdData ad, ETADLayout adLayout, int adSrc, int styles) { bindAd(ad, adLayout, adSrc, styles); }

	/**
	 * The ad is stored on the layout before the view check is scheduled; a null layout ends in the
	 * caught exception.
	 */
	public void bindAd(AdData ad, ETADLayout adLayout, int adSrc, int styles) {
		try {
			adLayout.adItem = ad;
			adLayout.scheduleViewCheck(adSrc, styles, true);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from a loader's timeout with that loader's own queue, which it empties front to back.
	 * Each request's chain is split again, so chain "kuaima_a,kuaima_b" becomes type "kuaima_a"
	 * with chain "kuaima_b". The request then goes to the loader for the new type, which may queue
	 * it and time out in turn.
	 */
	public void loadPendingAds(List<PendingLoad> pendingLoads) {
		try {
			AdData pendingResult = null;
			PendingLoad pendingLoad = null;
			AdListener listener = null;
			StringBuffer adTypes = new StringBuffer();
			String adType1 = null;
			String adType2 = null;
			while(pendingLoads.size() > 0) {
				adTypes.delete(0, adTypes.length());
				pendingResult = null;
				pendingLoad = pendingLoads.remove(0);
				listener = pendingLoad.listener;
				fill(adTypes, pendingLoad.sdkOrder);
				if(TextUtils.isEmpty(adTypes.toString())) {
					adType1 = "";
					adType2 = "";
				} else {
					if(adTypes.indexOf(",") != -1) {
						int index = adTypes.indexOf(",");
						adType1 = adTypes.substring(0, index);
						adTypes.delete(0, index + 1);
						adType2 = adTypes.toString();
					} else {
						adType1 = adTypes.toString();
						adType2 = "";
					}
				}
				BaseAdLoader loader = getLoader(adType1, "", 0);
				// An exhausted chain still lands on the gdt loader. Clearing its flag makes that
				// loader's next scheduleTimeout skip arming once, so the end of a chain does not
				// start another timeout round.
				if(TextUtils.isEmpty(adType1)) {
					loader.scheduleEnabled = false;
				}
				CommonUtils.printLog("devtest jump adType = " + adType1 +"  sdkOrder = "+ adType2);
				// If the target is the loader whose queue is being drained, its delivering flag is
				// set, so the request goes to that loader's deferred list instead of this one.
				pendingResult = loader.requestAd(null, listener, adType1, adType2);
				if(listener != null) {
					listener.onAdLoaded(adType1, adType2, pendingResult);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties the buffer and copies str in; a null str leaves the buffer empty.
	 */
	private void fill(StringBuffer buffer, String str) {
		if(buffer != null) {
			buffer.delete(0, buffer.length());
			if(str != null) {
				buffer.append(str);
			}
		}
	}

	/**
	 * Touch ads report the layout's getMd() value and other ads report with the layout itself; in
	 * both cases the layout then records the click.
	 */
	public void clickAd(AdData ad, ETADLayout layout) {
		try {
			if(ad instanceof TouchAdData) {
				((TouchAdData) ad).reportClickAt(layout.getMd());
			} else {
				ad.reportClick(layout);
			}
			layout.reportClick();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Strips the listener from every loader's queued and deferred requests, so it gets no later
	 * callback.
	 */
	public void removeListener(AdListener listener) {
		try {
			if(loaders != null) {
				Iterator<BaseAdLoader> itr = loaders.values().iterator();
				while(itr.hasNext()) {
					BaseAdLoader loader = itr.next();
					loader.removeListener(listener);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loaders are destroyed before the map and the activity are dropped; a later getLoader would
	 * start a new map.
	 */
	public void destroy() {
		try {
			if(loaders != null) {
				Iterator<BaseAdLoader> itr = loaders.values().iterator();
				while(itr.hasNext()) {
					BaseAdLoader loader = itr.next();
					loader.destroy();
				}
				if(loaders != null) {
					loaders.clear();
					loaders = null;
				}
			}
			activity = null;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// Names the feed views use for the calls above.
	public void loadAd(AdData lastAd, AdListener listener, String adType, String sdkOrder, int adIds, int style) { loadAd(lastAd, listener, adType, sdkOrder, String.valueOf(adIds), style); }

	/**
	 * These overloads turn numeric ids into strings and forward the call unchanged.
	 */
	public void requestAd(AdData lastAd, AdListener listener, String adType, String sdkOrder, int adIds, int style) { loadAd(lastAd, listener, adType, sdkOrder, String.valueOf(adIds), style); }

	public void bindAdView(AdData ad, ETADLayout adLayout, int adSrc, int styles) { bindAd(ad, adLayout, adSrc, styles); }

	public void loadAdLayout(AdData ad, ETADLayout adLayout, int adSrc, int styles) { bindAd(ad, adLayout, adSrc, styles); }

	public void setExposureArea(AdData ad, ETADLayout adLayout, int adSrc, int styles) { bindAd(ad, adLayout, adSrc, styles); }

	public void onAdClick(AdData ad, ETADLayout layout) { clickAd(ad, layout); }

	public void handleClick(AdData ad, ETADLayout layout) { clickAd(ad, layout); }

	public void handleAdClick(AdData ad, ETADLayout layout) { clickAd(ad, layout); }

	public void reportAdClick(AdData ad, ETADLayout layout) { clickAd(ad, layout); }

	public void removeAdListener(AdListener listener) { removeListener(listener); }

	/** A view leaving the screen stops its pending ad callbacks. */
	public void refresh(AdListener listener) { removeListener(listener); }

	public void registerExposure(AdData ad, ETADLayout adLayout, int adSrc, int styles) { bindAd(ad, adLayout, adSrc, styles); }

	public void requestAd(AdData lastAd, AdListener listener, String adType, String sdkOrder, String adIds, int style) { loadAd(lastAd, listener, adType, sdkOrder, adIds, style); }
}
