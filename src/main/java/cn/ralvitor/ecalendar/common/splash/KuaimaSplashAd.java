/*
 * Shows one image ad fetched by AdLoader from adUrl, stretched over et_img_content. The
 * constructor caps the duration, sets up the skip view and starts loadAd. The first loaded item
 * goes to loadImage, which plays GIFs through the view's network loader and otherwise decodes the
 * cached file, falling back to the network; each route ends in showAd. showAd starts the timer,
 * reports exposure and enables clicks. Touch coordinates recorded by touchListener are sent with
 * the click report. Timeout and skip call onAdClosed, which notifies the callback and frees the
 * bitmap a second later.
 */
package cn.ralvitor.ecalendar.common.splash;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.ad.kuaima.AdLoadListener;
import cn.ralvitor.ecalendar.ad.kuaima.AdLoader;
import cn.ralvitor.ecalendar.ad.kuaima.KuaimaAdData;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.manager.ETNetworkCustomView;
import cn.ralvitor.ecalendar.manager.ImageLoaderManager;
import cn.ralvitor.eloader.image.ETNetCustomView;
import cn.psea.sdk.ADEventBean;
import cn.psea.sdk.PeacockManager;

import java.io.File;
import java.util.List;

/**
 * 开屏广告
 */
public class KuaimaSplashAd extends BaseAdView {
	private ETNetworkCustomView adView;
	private AdLoader adLoader;
	private KuaimaAdData adData;
	private Bitmap adBitmap;

	/**
	 * Display time in milliseconds; a positive showDuration replaces it, capped at 10000, as in
	 * the constructor below.
	 */
	private long duration = 5000;

	private long clickStartTime; // 开屏展示开始时间
	/**
	 * Filled by touchListener on press and release, and read when a click is reported.
	 */
	private float upX, upY, downX, downY;
	private String adUrl;

	public KuaimaSplashAd(Activity activity, String adUrl, AdBean adBean, PeacockManager peacockManager,
		ViewGroup container, RelativeLayout rootLayout, AdCallback callback) {
		super(activity, container, callback);
		this.adUrl = adUrl;
		this.bean = adBean;
		this.peacockManager = peacockManager;
		if (this.bean.showDuration > 0 && this.bean.showDuration < 10000) {
			duration = adBean.showDuration;
		} else if (this.bean.showDuration >= 10000) {
			duration = 10000;
		}
		initSkipView(rootLayout, duration, skipListener);
		loadAd();
	}

	@Override
	void loadAd() {
		adLoader = new AdLoader(activity, adUrl, 1, new AdLoadListener() {
			@Override
			public void onLoaded(List<KuaimaAdData> dataList) {
				// A null or empty list is reported through the error callback.
				if (dataList != null && dataList.size() > 0) {
					adData = dataList.get(0);
					loadImage();
				} else if (callback != null) {
					callback.onError("kuaima 开屏数据为空");
				}
			}

			@Override
			public void onFailed() {
				if (callback != null) {
					callback.onError("kuaima 获取开屏数据失败");
				}
			}
		});
		adLoader.load();
	}

	@Override
	void showAd() {
		// Stops once the base class has released this ad, so a late image callback doesn't touch
		// views or start the timer.
		if (released) {
			return;
		}
		RelativeLayout.LayoutParams adParams = (RelativeLayout.LayoutParams) adView.getLayoutParams();
		adParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		adParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		adView.setLayoutParams(adParams);
		adView.setScaleType(ImageView.ScaleType.FIT_XY);

		TextView warnText = container.findViewById(R.id.tv_ad_text);
		warnText.setVisibility(View.VISIBLE);

		// The timer starts before exposure is reported, so the skip countdown covers the whole
		// visible period.
		startTimer();

		adView.setOnTouchListener(touchListener);
		adView.setOnClickListener(clickListener);
		clickStartTime = System.currentTimeMillis();
		adData.reportExposure();
		if (callback != null) {
			callback.onShown();
		}
	}

	@Override
	void onAdClosed() {
		if (callback != null) {
			callback.onClosed();
		}

		// The bitmap is recycled 1000 ms after the close notice, not immediately.
		rootLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				recycleBitmap();
			}
		}, 1000);
	}

	private void loadImage() {
		if (released) {
			return;
		}
		adView = container.findViewById(R.id.et_img_content);

		// The check ignores case, so ".GIF" also takes this branch; animated images always load
		// through the view so they can play.
		if (adData.imageUrl.toLowerCase().endsWith(".gif")) {
			adView.setIsAnimationShow(true);
			adView.load(adData.imageUrl, R.drawable.loading_default, imageListener);
		} else {
			String path = ImageLoaderManager.getInstance(activity.getApplicationContext())
				.getCachedPath(adData.imageUrl, AppConfig.screenWidth);
			if (!path.startsWith("http:")) {
				adBitmap = BitmapFactory.decodeFile(path);
				RelativeLayout.LayoutParams adParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
				int height = adParams.height;
				if (adBitmap != null) {
					// Scales to the screen width and container height without keeping the aspect
					// ratio, which matches the FIT_XY full-size layout in showAd.
					adBitmap = Bitmap.createScaledBitmap(adBitmap, AppConfig.screenWidth, height, true);
					adView.setImageBitmap(adBitmap);
					showAd();
				} else {
					// An undecodable cached file is deleted and the image is fetched again over
					// the network.
					File temp = new File(path);
					if (temp.exists()) {
						temp.delete();
					}
					adView.setIsAnimationShow(true);
					adView.load(adData.imageUrl, R.drawable.loading_default, imageListener);
				}
			} else {
				adView.setIsAnimationShow(true);
				adView.load(adData.imageUrl, R.drawable.loading_default, imageListener);
			}
		}
	}

	private SkipListener skipListener = new SkipListener() {

		@Override
		public void onTimeout() {
			onAdClosed();
		}

		@Override
		public void onSkipClick() {
			stopTimer();
			onAdClosed();
			UmengStats.logSplashShowClick(activity, "skipClick", "ad", (int) (System.currentTimeMillis() - clickStartTime));
		}
	};

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false lets the click listener still fire; the press and release positions
			// are stored before onClick runs.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				upX = event.getX();
				upY = event.getY();
				break;
			default:
				break;
			}
			return false;
		}
	};
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.et_img_content:
				if (adData != null) {
					// The click reports the touch positions, marks the data as clicked and stops
					// the timer.
					adData.reportClick(System.currentTimeMillis(), downX, downY, upX, upY);
					adData.setClicked(true);
					stopTimer();

					ADEventBean event = new ADEventBean("click", System.currentTimeMillis(),
						bean.adId, 3, bean.posId);
					event.tongji_type = 1;
					event.tongji_url = "";
					peacockManager.addAdEventUGC(ApplicationManager.sContext, event);
					UmengStats.logSplashShowClick(activity, "postClick", "ad",
						(int) (System.currentTimeMillis() - clickStartTime));

					// A click ends the activity with a fade transition and does not go through
					// onAdClosed.
					activity.finish();
					activity.overridePendingTransition(R.anim.alpha_show, R.anim.alpha_gone);
				}
				break;
			default:
				break;
			}
		}
	};

	private ETNetCustomView.ImageStateListener imageListener = new ETNetCustomView.ImageStateListener() {
		@Override
		public void onLoaded(ETNetCustomView view) {
			// Both a network-loaded GIF and the non-GIF fallback reach showAd here.
			showAd();
		}

		@Override
		public void onError(ETNetCustomView view, String error) {
			if (callback != null) {
				callback.onError(error);
			}
		}
	};

	private void recycleBitmap() {
		if (adBitmap != null && !adBitmap.isRecycled()) {
			adBitmap.recycle();
		}
	}
}
