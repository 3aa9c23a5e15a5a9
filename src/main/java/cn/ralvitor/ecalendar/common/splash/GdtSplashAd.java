/*
 * Wraps the SDK SplashAD: the constructor caps the duration and at once requests the ad into the
 * container. SDK callbacks drive the flow: presentation calls showAd, which reports onShown and
 * starts a countdown on a main-looper Handler. Dismissal and the countdown both lead to
 * onAdClosed, and the skipped flag lets onClosed fire only once. A missing ad goes to onError, and
 * clicks are logged.
 */
package cn.ralvitor.ecalendar.common.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.psea.sdk.ADEventBean;
import cn.psea.sdk.PeacockManager;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;

/**
 * 开屏广告
 */
public class GdtSplashAd extends AdController {
	private long duration = 5000;
	private long startTime;
	/**
	 * Guards onAdClosed, because both SDK dismissal and the countdown can reach it.
	 */
	private boolean skipped = false; // 是否已关闭开屏

	public GdtSplashAd(Activity activity, ViewGroup container, long duration, AdBean adBean,
		PeacockManager peacockManager, AdCallback callback) {
		super(activity, container, callback);
		if (duration > 0 && duration < 10000) {
			this.duration = duration;
		} else if (duration >= 10000) {
			this.duration = 10000;
		}
		this.bean = adBean;
		this.peacockManager = peacockManager;
		loadAd();
	}

	@Override
	void loadAd() {
		String appId;
		String posId;
		// The package name selects which pair of app and position ids is passed to SplashAD.
		if (activity.getPackageName().equals("cn.ralvitor.ecalendar.cpa")) {
			posId = "GDT_SPLASH_POS_ID_CPA";
			appId = "GDT_APP_ID_CPA";
		} else {
			posId = "GDT_SPLASH_POS_ID";
			appId = "GDT_APP_ID";
		}
		new SplashAD(activity, container, appId, posId, new SplashADListener() {
			@Override
			public void onADDismissed() {
				onAdClosed();
			}

			@Override
			public void onNoAD(int i) {
				if (callback != null) {
					callback.onError("gdt splash noAD-->" + i);
				}
			}

			@Override
			public void onADPresent() {
				showAd();
			}

			@Override
			public void onADClicked() {
				ADEventBean event = new ADEventBean("click", System.currentTimeMillis(),
					bean.adId, 3, bean.posId);
				event.tongji_type = 1;
				event.tongji_url = "";
				peacockManager.addAdEventUGC(ApplicationManager.sContext, event);
				UmengStats.logSplashShowClick(activity, "postClick", "ad",
					(int) (System.currentTimeMillis() - startTime));
			}

			// The SDK tick is ignored; closing depends on timerHandler instead.
			@Override
			public void onADTick(long l) {

			}
		});
	}

	@Override
	void showAd() {
		startTime = System.currentTimeMillis();
		if (callback != null) {
			callback.onShown();
		}
		// Message 1 is sent at once, then every 1000 ms, and each time duration drops by 1000
		// until it is 0 or less. Example: 3500 goes to 2500, 1500, 500 and -500, so the ad closes
		// on the tick about 4000 ms after showAd.
		if (duration > 0) {
			timerHandler.sendEmptyMessage(1);
		}
	}

	@Override
	void onAdClosed() {
		if (!skipped) {
			skipped = true;
			if (callback != null) {
				callback.onClosed();
			}
		}
	}

	private Handler timerHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (duration <= 0) {
					onAdClosed();
				} else {
					duration -= 1000;
					timerHandler.sendEmptyMessageDelayed(1, 1000);
				}
				break;
			default:
				break;
			}
		}
	};
}
