package cn.ralvitor.ecalendar.common.splash;

import android.app.Activity;
import android.view.ViewGroup;

import cn.ralvitor.ecalendar.bean.AdBean;
import cn.psea.sdk.PeacockManager;

/**
 * Base of the splash ads: the ad loads into container and reports to callback. Once the splash
 * marks the controller finished (or destroys it), later ad events are dropped.
 */
public abstract class AdController {
	protected Activity activity;
	protected ViewGroup container;
	protected AdCallback callback;
	protected AdBean bean;
	protected PeacockManager peacockManager;
	public boolean finished = false;

	AdController(Activity activity, ViewGroup container, final AdCallback callback) {
		this.activity = activity;
		this.container = container;
		if (callback != null) {
			this.callback = new AdCallback() {
				@Override
				public void onAdReady() {
					if (!finished) {
						callback.onAdReady();
					}
				}

				@Override
				public void onAdComplete() {
					if (!finished) {
						callback.onAdComplete();
					}
				}

				@Override
				public void onAdClosed(String closeType) {
					if (!finished) {
						callback.onAdClosed(closeType);
					}
				}
			};
		}
	}

	abstract void loadAd();

	abstract void showAd();

	abstract void onAdClosed();

	public void destroy() {
		finished = true;
	}
}
