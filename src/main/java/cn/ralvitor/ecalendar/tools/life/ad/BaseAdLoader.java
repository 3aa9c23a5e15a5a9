/*
 * Holds the shared request, cache and timeout logic for one ad source, while subclasses supply the
 * fetch, its timeout and whether leftover ads are kept. requestAd either serves a reused or cached
 * ad directly, or queues the caller and starts a fetch. The subclass's load callback fills
 * cachedAds, and dispatchPending pairs those ads with queued requests in order. If no ads arrive
 * before the timeout, the handler gives the whole queue to AdManager, which moves each request on
 * to its next source. Requests that arrive while either hand-off runs wait in deferredAds.
 */
package cn.ralvitor.ecalendar.tools.life.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.ad.AdManager.AdListener;
import cn.ralvitor.ecalendar.tools.life.ad.AdManager.PendingLoad;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdLoader {
	protected Handler handler;

	/**
	 * Fetched ads not yet handed out, valid until expireTime.
	 */
	protected List<AdData> cachedAds;
	/**
	 * Start time of the fetch in flight; 0 means none, which lets tryLoad start a fetch at once.
	 */
	protected long lastLoadTime = 0;
	protected List<PendingLoad> pendingAds;
	protected Activity activity;
	protected static int MSG_LOAD = 1000;
	/**
	 * Twenty minutes, or 1,200,000 ms, for which a fetched batch may be served.
	 */
	protected static long CACHE_DURATION = 20 * 60 * 1000;

	protected long expireTime;
	/**
	 * When false, the next scheduleTimeout arms nothing and sets this back to true.
	 */
	public boolean scheduleEnabled = true;

	/**
	 * delivering is set while the timeout handler hands pendingAds to AdManager, and dispatching
	 * while dispatchPending walks the list. Either flag sends new requests to deferredAds, so the
	 * list is not changed mid-walk.
	 */
	protected boolean delivering = false;
	protected boolean dispatching = false;

	protected List<PendingLoad> deferredAds;

	protected AdManager adManager;
	protected AppPreferences2 prefs;

	public BaseAdLoader(AdManager adManager) {
		this(null, adManager);
	}

	public BaseAdLoader(Activity activity, AdManager adManager) {
		this.adManager = adManager;
		this.activity = activity;
		cachedAds = new ArrayList<AdData>();
		// The handler is built without a Looper argument, so it binds to the looper of the
		// constructing thread, and timeouts run there.
		handler = new LoadHandler();
		prefs = AppPreferences2.getInstance(activity);
	}

	/**
	 * displayStyle serves as a show count. With a limit of 3 from preferences, an ad passed back
	 * at count 2 is returned again at 3, and at 3 a new ad is sought. A null return means the
	 * caller was queued and will hear through its listener.
	 */
	public AdData requestAd(AdData ad, AdListener listener, String adType, String sdkOrder) {
		CommonUtils.printLog("devtest adType = " + adType + "  sdkOrder = " + sdkOrder);
		AdData result = null;
		try {
			if(ad != null) {
				int numShown = ad.displayStyle;
				int maxShow = prefs.getOneAdShowTimes();
				if(numShown < maxShow) {
					ad.displayStyle++;
					return ad;
				}
			}
			if(delivering || dispatching) {
				PendingLoad pl = new PendingLoad(listener, adType, sdkOrder);
				if(deferredAds == null) {
					deferredAds = new ArrayList<PendingLoad>();
				}
				if(!deferredAds.contains(pl)) {
					deferredAds.add(pl);
				}
				return null;
			}

			// Expired ads count as none. A cacheable loader refetches as soon as its last cached
			// ad is taken.
			if(cachedAds != null && cachedAds.size() > 0 && System.currentTimeMillis() < expireTime) {
				result = cachedAds.remove(0);
				result.displayStyle = 1;
				if(isCacheable() && cachedAds.size() == 0) {
					tryLoad();
				}
			} else {
				PendingLoad pl = new PendingLoad(listener, adType, sdkOrder);
				if(pendingAds == null) {
					pendingAds = new ArrayList<PendingLoad>();
				}
				if(!pendingAds.contains(pl)) {
					pendingAds.add(pl);
				}
				tryLoad();
			}
		} catch(Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	protected void tryLoad() {
		if(CommonUtils.isNetworkAvailable(ApplicationManager.sContext)) {
			// A new fetch starts only when none is in flight or the last one began more than the
			// timeout plus 10 ms ago. With gdt's 6000 ms, a call 3 s after a start does nothing
			// and the queued request waits.
			if(lastLoadTime == 0) {
				lastLoadTime = System.currentTimeMillis();
				scheduleTimeout();
				doLoad();
			} else {
				if(System.currentTimeMillis() - lastLoadTime > getLoadTimeout() + 10) {
					lastLoadTime = System.currentTimeMillis();
					scheduleTimeout();
					doLoad();
				}
			}
		}
	}

	/**
	 * Same gate as tryLoad, but no timeout is armed.
	 */
	protected void tryLoadNow() {
		if(CommonUtils.isNetworkAvailable(ApplicationManager.sContext)) {
			if(lastLoadTime == 0) {
				lastLoadTime = System.currentTimeMillis();
				doLoad();
			} else {
				if(System.currentTimeMillis() - lastLoadTime > getLoadTimeout() + 10) {
					lastLoadTime = System.currentTimeMillis();
					doLoad();
				}
			}
		}
	}

	/**
	 * Returns whether this load's timeout was still armed, that is, whether the waiting requests
	 * are still to be handed on by it; the timeout is cancelled here.
	 */
	protected boolean onAdsLoaded() {
		// Read before cancelTimeout, because that call removes the message.
		boolean timing = handler != null && handler.hasMessages(MSG_LOAD);
		cancelTimeout();
		expireTime = System.currentTimeMillis() + CACHE_DURATION;
		lastLoadTime = 0;
		// Cacheable loaders drop the old batch so the callback's ads replace it; other loaders
		// keep it and append.
		if(isCacheable() && cachedAds != null) {
			cachedAds.clear();
		}
		return timing;
	}

	/**
	 * 超时处理
	 */
	protected void cancelTimeout() {
		if(handler == null) {
			handler = new LoadHandler();
		}
		if(handler.hasMessages(MSG_LOAD)) {
			delivering = false;
			handler.removeMessages(MSG_LOAD);
		}
	}

	protected void scheduleTimeout() {
		if(scheduleEnabled) {
			cancelTimeout();
			handler.sendEmptyMessageDelayed(MSG_LOAD, getLoadTimeout());
		}
		scheduleEnabled = true;
	}

	protected void postTimeoutNow() {
		if(handler == null) {
			handler = new LoadHandler();
		}
		cancelTimeout();
		// The timeout message is queued to run next on the handler's thread instead of after the
		// delay.
		handler.sendEmptyMessage(MSG_LOAD);
	}

	protected abstract int getLoadTimeout();

	protected abstract boolean isCacheable();

	protected abstract void doLoad();

	/**
	 * Skipped while the timeout hand-off runs. Queued requests are served first in, first out, and
	 * if ads run out first, another fetch is tried for the rest.
	 */
	protected void dispatchPending() {
		if(delivering) {
			return;
		}
		dispatching = true;
		try {
			while(pendingAds != null && pendingAds.size() > 0) {
				if(cachedAds != null && cachedAds.size() > 0) {
					AdData ad = cachedAds.remove(0);
					ad.displayStyle = 1;
					PendingLoad pl = pendingAds.remove(0);
					if(pl.listener != null) {
						pl.listener.onAdLoaded(pl.adType, pl.sdkOrder, ad);
					}
				} else {
					tryLoad();
					break;
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// Requests deferred during the walk rejoin the queue and are dispatched in a further
			// pass.
			dispatching = false;
			if(deferredAds != null && deferredAds.size() > 0) {
				pendingAds.addAll(deferredAds);
				deferredAds.clear();
				dispatchPending();
			}
		}
	}

	protected class LoadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == MSG_LOAD) {
				try {
					delivering = true;
					// AdManager empties pendingAds by passing each request to the next source in
					// its chain; lastLoadTime is then reset so a new fetch may start.
					adManager.loadPendingAds(pendingAds);
					delivering = false;
					lastLoadTime = 0;
					if(deferredAds != null && deferredAds.size() > 0) {
						pendingAds.addAll(deferredAds);
						deferredAds.clear();
						tryLoad();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void removeListener(AdListener listener) {
		try {
			PendingLoad pl = new PendingLoad(listener, "", "");
			if(pendingAds != null && pendingAds.size() > 0) {
				// Loops because each remove call takes out only one entry matching by listener.
				while(pendingAds.contains(pl)) {
					pendingAds.remove(pl);
				}
			}
			if(deferredAds != null && deferredAds.size() > 0) {
				while(deferredAds.contains(pl)) {
					deferredAds.remove(pl);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void destroy() {
		try {
			adManager = null;
			activity = null;
			if(cachedAds != null) {
				cachedAds.clear();
				cachedAds = null;
			}
			if(pendingAds != null) {
				pendingAds.clear();
				pendingAds = null;
			}
			if(deferredAds != null) {
				deferredAds.clear();
				deferredAds = null;
			}
			if(handler != null) {
				// Removes any armed timeout before the handler is dropped, so no hand-off runs
				// after destroy.
				cancelTimeout();
				handler = null;
			}

			release();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	protected abstract void release();
}
