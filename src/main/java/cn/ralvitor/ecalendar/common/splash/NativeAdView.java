/*
 * Shows the app's own splash ad: the constructor clamps the display time, adds the skip label and
 * starts loading the ad image into the container's image view. Once the image arrives, showAd
 * stretches it over the area, starts the countdown and reports the ad ready. Timeout, skip and tap
 * each end the splash through the callback, and skip and tap also log how many milliseconds the ad
 * was up.
 */
package cn.ralvitor.ecalendar.common.splash;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.manager.ETNetworkCustomView;
import cn.ralvitor.eloader.image.ETNetCustomView;
import cn.psea.sdk.ADEventBean;
import cn.psea.sdk.PeacockManager;

/**
 * The app's own (content) splash ad: the ad's image fills the splash area, with a skip button.
 */
public class NativeAdView extends BaseAdView {
	private ETNetworkCustomView adView;
	private long duration = 5000;
	private long startTime;

	public NativeAdView(Activity activity, ViewGroup container, RelativeLayout rootLayout, AdBean adBean,
			PeacockManager peacockManager, AdCallback callback) {
		super(activity, container, callback);
		this.bean = adBean;
		this.peacockManager = peacockManager;
		// Same rule as the other splash ads: 1 to 9999 ms as given, 10000 or more gives 10000.
		if (bean.showDuration > 0 && bean.showDuration < 10000) {
			// A showDuration of 0 or below keeps the 5000 ms default.
			duration = bean.showDuration;
		} else if (bean.showDuration >= 10000) {
			duration = 10000;
		}
		// skipListener is a field initializer, so it is already set here; the skip label is made
		// before loadAd so that an image arriving at once can start the countdown.
		initSkipView(rootLayout, duration, skipListener);
		loadAd();
	}

	@Override
	void loadAd() {
		adView = container.findViewById(R.id.et_img_content);
		// Without an image view or URL the ad fails at once and the countdown never starts.
		if (adView == null || TextUtils.isEmpty(bean.imageUrl)) {
			if (callback != null) {
				callback.onError("native splash without image");
			}
			return;
		}
		adView.setIsAnimationShow(true);
		adView.load(bean.imageUrl, R.drawable.loading_default, imageListener);
	}

	@Override
	void showAd() {
		// The image may arrive after destroy; then nothing is shown and no timer starts.
		if (released) {
			return;
		}
		RelativeLayout.LayoutParams adParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
		adParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		adParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		adView.setLayoutParams(adParams);
		// FIT_XY fills both dimensions, so the image is stretched to the area's proportions.
		adView.setScaleType(ImageView.ScaleType.FIT_XY);
		adView.setOnClickListener(clickListener);
		// Start of display, from which skip and click log elapsed milliseconds.
		startTime = System.currentTimeMillis();
		startTimer();
		if (callback != null) {
			callback.onAdReady();
		}
	}

	@Override
	void onAdClosed() {
		if (callback != null) {
			callback.onAdClosed("timeout");
		}
	}

	private SkipListener skipListener = new SkipListener() {
		@Override
		public void onTimeout() {
			onAdClosed();
		}

		@Override
		public void onSkipClick() {
			// Stopping first keeps a later tick from also reporting a timeout after the skip.
			stopTimer();
			if (callback != null) {
				callback.onAdClosed("skip");
			}
			UmengStats.logSplashShowClick(activity, "skipClick", "content", (int) (System.currentTimeMillis() - startTime));
		}
	};

	/**
	 * A click reports the ad, lets the splash go on, and then opens the ad's page over the main
	 * screen.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The countdown stops so it cannot close the splash a second time after onAdComplete.
			stopTimer();
			ADEventBean event = new ADEventBean("click", System.currentTimeMillis(), bean.adId, 3, bean.posId);
			event.tongji_type = 1;
			event.tongji_url = "";
			peacockManager.addAdEventUGC(ApplicationManager.sContext, event);
			UmengStats.logSplashShowClick(activity, "postClick", "content", (int) (System.currentTimeMillis() - startTime));
			if (callback != null) {
				callback.onAdComplete();
			}
			// Only addresses starting with http (so https too) open, in WebViewActivity; any other
			// or empty actionUrl just ends the splash.
			if (!TextUtils.isEmpty(bean.actionUrl) && bean.actionUrl.startsWith("http")) {
				Intent intent = new Intent(activity, WebViewActivity.class);
				intent.putExtra("webUrl", bean.actionUrl);
				activity.startActivity(intent);
			}
		}
	};

	private ETNetCustomView.ImageStateListener imageListener = new ETNetCustomView.ImageStateListener() {
		@Override
		public void onLoaded(ETNetCustomView view) {
			showAd();
		}

		@Override
		public void onError(ETNetCustomView view, String error) {
			if (callback != null) {
				callback.onError(error);
			}
		}
	};
}
