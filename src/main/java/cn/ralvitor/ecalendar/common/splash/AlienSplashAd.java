/*
 * Shows a composite splash ad: a background image from the ad bean's contentUrl or appContentUrl
 * fills the container, and a creative image with a title comes from AdManager, placed by the
 * bean's layoutJson. The constructor caps the display time, sets up the skip view and parses the
 * layout and scale factors. It then reports an error or requests the ad. When the ad arrives,
 * loadImages starts loading both images, and the centerImageLoaded and contentLoaded flags make
 * showAd run when the second of the two finishes. Timeout and skip both end in onAdClosed, and the
 * decoded background bitmap is freed later through recycleLater.
 */
package cn.ralvitor.ecalendar.common.splash;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkCustomView;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.ImageLoaderManager;
import cn.ralvitor.ecalendar.tools.life.ad.AdManager;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;
import cn.ralvitor.eloader.image.ETNetCustomView;
import cn.ralvitor.eloader.image.ETNetImageView;
import cn.psea.sdk.ADEventBean;
import cn.psea.sdk.PeacockManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * alien广告管理与控制类
 *
 */
public class AlienSplashAd extends BaseAdView {
	/**
	 * AdData delivered by AdManager.onAdLoaded, kept apart from the inherited AdBean bean that
	 * holds the layout, the background URLs and the ids.
	 */
	private AdData adBean = null;
	private LayoutConfig layoutConfig;

	/**
	 * Display time in milliseconds; the constructor replaces it with showDuration when that is
	 * positive, capped at 10000.
	 */
	private long timeout = 5000;
	private AdManager lifeAdManager;
	private AdManager.AdListener lifeAdCallback;
	private Bitmap bitmap;
	private long startTime;
	/**
	 * Design units per screen unit, set in initViews; every layout offset is divided by these
	 * before dip2px converts it to pixels.
	 */
	private float scaleX, scaleY;
	protected ETNetworkCustomView contentView;
	protected ETNetworkImageView centerImage;
	protected TextView titleView;
	/**
	 * The centre image height is its width divided by this, so a 960 px wide image gets 540 px of
	 * height.
	 */
	private final float aspectRatio = 16f / 9f;
	/**
	 * Set by initViews or parseConfig when the layout JSON is empty, unparsable or has no picture
	 * offsets; the constructor then reports an error and loadAd is never called.
	 */
	private boolean layoutError = false;
	private String url = "";

	public AlienSplashAd(Activity activity, ViewGroup container, RelativeLayout rootLayout, AdBean adBean,
			PeacockManager peacockManager, String url, AdCallback callback) {
		super(activity, container, callback);

		this.bean = adBean;
		this.peacockManager = peacockManager;
		// Examples: a showDuration of 3000 gives 3000, 12000 is capped to 10000, and 0 or a
		// negative value keeps the default 5000.
		if (bean.showDuration > 0 && bean.showDuration < 10000) {
			timeout = bean.showDuration;
		} else if (bean.showDuration >= 10000) {
			timeout = 10000;
		}
		this.url = url;
		initSkipView(rootLayout, timeout, skipListener);
		initViews();
		// With a bad layout there is nothing to place the images by, so the ad request is skipped
		// entirely.
		if (layoutError) {
			if (this.callback != null) {
				this.callback.onError("处理异形投放是错误");
			}
		} else {
			loadAd();
		}
	}

	@Override
	void loadAd() {
		// The manager and listener are created once, and later loadAd calls reuse the same
		// listener.
		if (lifeAdManager == null) {
			lifeAdManager = AdManager.getInstance(activity);
			lifeAdCallback = new AdManager.AdListener() {

				@Override
				public void onAdLoaded(String adx_id, String third_ad_source, AdData adData) {
					AlienSplashAd.this.adBean = adData;
					loadImages();

				}
			};
		}
		// Passes the current AdData field, which stays null until a first load has completed.
		lifeAdManager.requestAd(adBean, lifeAdCallback, url, "", "", 1);
	}

	private void initViews() {
		contentView = container.findViewById(R.id.et_img_content);
		centerImage = container.findViewById(R.id.et_img_center);
		titleView = container.findViewById(R.id.tv_title);

		layoutConfig = new LayoutConfig();
		if (TextUtils.isEmpty(bean.layoutJson)) {
			layoutError = true;

		} else {

			layoutConfig.parseConfig(bean.layoutJson);
		}

		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.getLayoutParams();
		// Picks the design size by screen shape: 1080x2340 gives 2.17 and the first branch,
		// 1080x1920 gives 1.78 and the second, and 480x800 gives 1.67 and the third.
		float ratio = metrics.heightPixels * 1.0f / metrics.widthPixels;

		if (ratio >= 2) {
			scaleX = 1125f / metrics.widthPixels;
			// Relies on the container's layout params holding a fixed pixel height.
			scaleY = 1936f / params.height;
		} else if (ratio > 1.7f) {
			scaleX = 1080f / metrics.widthPixels;
			scaleY = 1520f / params.height;
		} else {
			scaleX = 640f / metrics.widthPixels;
			scaleY = 832f / params.height;
		}
		// 按屏幕密度修正设计稿比例
		if (metrics.density != 0) {
			// At density 3 the factors stay unchanged; at density 2 they shrink to two thirds.
			// Example: width 1080, ratio at least 2 and density 3 give scaleX = 1125/1080 ≈ 1.04,
			// so a picLeft of 60 becomes about 57.6 before dip2px.
			scaleX *= metrics.density / 3;
			scaleY *= metrics.density / 3;
		}
	}

	private void loadImages() {
		if (adBean != null) {
			// Stops when there is no creative image, or when the background URL for the matching
			// variant (app or non-app) is empty.
			if (TextUtils.isEmpty(adBean.getImgUrl()) || (adBean.isApp() && TextUtils.isEmpty(bean.appContentUrl))
					|| (!adBean.isApp() && TextUtils.isEmpty(bean.contentUrl))) {
				if (callback != null) {
					callback.onError("广告和异形开屏错误");
				}
				return;
			}


			applyCenterLayout();
			centerImage.setIsAnimationShow(true);
			centerImage.load(adBean.getImgUrl(), R.drawable.blank, centerImageListener);

			// The cache lookup gives either a local file path or an "http:" URL that still has to
			// be fetched.
			String path = ImageLoaderManager.getInstance(activity.getApplicationContext())
					.getCachedPath(adBean.isApp() ? bean.appContentUrl : bean.contentUrl, AppConfig.screenWidth);
			if (!path.startsWith("http:")) {
				// Two-pass decode: the first pass reads only the dimensions, and the second
				// decodes with a sample size. Example: a 2160x3840 file, a screen width of 1080
				// and a container height of 1700 give min(2, 2) = 2. Results below 1 are treated
				// as 1 by BitmapFactory.
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inJustDecodeBounds = true;
				bitmap = BitmapFactory.decodeFile(path, option);
				ViewGroup.LayoutParams params = container.getLayoutParams();
				int size1 = option.outWidth / AppConfig.screenWidth;
				int size2 = option.outHeight / params.height;
				option.inSampleSize = Math.min(size2, size1);
				option.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(path, option);
				// A decoded bitmap counts as the background being ready; showAd runs now only if
				// the centre image already finished, otherwise centerImageListener triggers it.
				if (bitmap != null) {
					contentLoaded = true;
					if (centerImageLoaded) {
						showAd();
					}
				} else {
					// An undecodable cached file is deleted, so the background is fetched again
					// over the network through contentListener.
					File temp = new File(path);
					if (temp.exists()) {
						temp.delete();
					}
					contentView.setIsAnimationShow(true);
					contentView.load(adBean.isApp() ? bean.appContentUrl : bean.contentUrl, R.drawable.blank,
							contentListener);
				}
			} else {
				contentView.setIsAnimationShow(true);
				contentView.load(adBean.isApp() ? bean.appContentUrl : bean.contentUrl, R.drawable.blank,
						contentListener);
			}
		}
	}

	@Override
	void showAd() {
		// The content view is stretched to the whole container before the bitmap is set. bitmap is
		// null when the background came through contentView.load, and the view then already shows
		// it.
		applyContentLayout();
		if (bitmap != null) {
			contentView.setImageBitmap(bitmap);
		}

		// For the "gdt" source, a 15x12 dp logo is pinned to the bottom-right corner of the centre
		// image.
		if (adBean.getSource().equals("gdt")) {
			ImageView gdtLogo = new ImageView(activity);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CommonUtils.dip2px(activity, 15),
					CommonUtils.dip2px(activity, 12));
			params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.et_img_center);
			params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.et_img_center);
			container.addView(gdtLogo, params);
			gdtLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			gdtLogo.setImageResource(R.drawable.gdt_logo);
		}

		adBean.reportExposure(centerImage);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(adBean.getDesc());
		contentView.setOnClickListener(clickListener);
		// Start of display; skip and click logs report the milliseconds elapsed since this moment.
		startTime = System.currentTimeMillis();
		startTimer();
		if (callback != null) {
			callback.onShown();
		}
	}

	@Override
	void onAdClosed() {
		if (callback != null) {
			callback.onClosed();
		}
	}

	@Override
	public void recycleLater() {
		// Recycling is deferred by 1000 ms through rootLayout's queue instead of happening while
		// contentView may still be drawing the bitmap.
		rootLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				recycleBitmap();
			}
		}, 1000);
	}

	protected void applyContentLayout() {
		RelativeLayout.LayoutParams contentParam = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
		RelativeLayout.LayoutParams titleParam = (RelativeLayout.LayoutParams) titleView.getLayoutParams();

		contentParam.height = RelativeLayout.LayoutParams.MATCH_PARENT;
		contentParam.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		contentView.setScaleType(ImageView.ScaleType.FIT_XY);

		// Each margin takes the design value truncated to an int, divides it by the scale factor
		// and converts the result with dip2px; the text size is the truncated value in sp.
		titleParam.topMargin = CommonUtils.dip2px(activity, (int) layoutConfig.textTop / scaleY);
		titleParam.leftMargin = CommonUtils.dip2px(activity, (int) layoutConfig.textLeft / scaleX);
		titleParam.rightMargin = CommonUtils.dip2px(activity, (int) layoutConfig.textRight / scaleX);
		titleView.setTextSize((int) layoutConfig.textSize);
		titleView.setTextColor(CommonUtils.parseColor(layoutConfig.textColor, "FF"));
	}

	protected void applyCenterLayout() {
		RelativeLayout.LayoutParams centerParam = (RelativeLayout.LayoutParams) centerImage.getLayoutParams();
		// Width is the screen width minus both side margins. Example: 1080 px minus 120 px of
		// margins gives 960 px, and the height becomes 540 px.
		centerParam.width = AppConfig.screenWidth
				- CommonUtils.dip2px(activity, (int) (layoutConfig.picLeft + layoutConfig.picRight) / scaleX);
		centerParam.height = (int) (centerParam.width / aspectRatio);
		centerParam.topMargin = CommonUtils.dip2px(activity, (int) layoutConfig.picTop / scaleY);
		centerParam.leftMargin = CommonUtils.dip2px(activity, (int) layoutConfig.picLeft / scaleX);
		centerParam.rightMargin = CommonUtils.dip2px(activity, (int) layoutConfig.picRight / scaleX);
	}

	/**
	 * Nulling the field after recycling makes repeated calls do nothing.
	 */
	private void recycleBitmap() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	private BaseAdView.SkipListener skipListener = new BaseAdView.SkipListener() {

		@Override
		public void onTimeout() {
			onAdClosed();
		}

		@Override
		public void onSkipClick() {

			stopTimer();
			onAdClosed();
			UmengStats.logSplashShowClick(activity, "skipClick", "ad",
					(int) (System.currentTimeMillis() - startTime));
		}
	};
	/**
	 * Each flag is set by its own image path; whichever path finishes second sees the other flag
	 * set and calls showAd.
	 */
	private boolean centerImageLoaded = false;
	private boolean contentLoaded = false;

	private ETNetImageView.ImageStateListener centerImageListener = new ETNetImageView.ImageStateListener() {

		@Override
		public void onLoaded(ETNetImageView view) {
			centerImageLoaded = true;
			if (contentLoaded) {
				showAd();
			}
		}

		@Override
		public void onError(ETNetImageView view, String error) {
			// A failed centre image reports an error, and showAd is never reached.
			if (callback != null) {
				callback.onError("alien 加载图片失败");
			}

		}
	};

	private ETNetCustomView.ImageStateListener contentListener = new ETNetCustomView.ImageStateListener() {

		@Override
		public void onLoaded(ETNetCustomView view) {
			contentLoaded = true;
			if (centerImageLoaded) {
				showAd();
			}
		}

		@Override
		public void onError(ETNetCustomView view, String error) {
			if (callback != null) {
				callback.onError("alien 获取peacock投放图片失败");
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only clicks on the background view count; they report to the AdData, send a click
			// event to peacockManager and log the elapsed time, without closing the ad.
			if (v == contentView) {
				if (adBean != null) {
					adBean.reportClick(v);
					ADEventBean event = new ADEventBean("click", System.currentTimeMillis(),
							bean.adId, 3, bean.posId);
					event.tongji_type = 1;
					event.tongji_url = "";
					peacockManager.addAdEventUGC(ApplicationManager.sContext, event);
					UmengStats.logSplashShowClick(activity, "postClick", "ad",
							(int) (System.currentTimeMillis() - startTime));
				}

			}

		}
	};

	// 异形开屏布局参数
	private class LayoutConfig {
		/**
		 * Offsets in design units from layoutJson; missing keys default to 0, textSize to 16 and
		 * textColor to an empty string.
		 */
		double picTop;
		double picLeft;
		double picRight;
		double textTop;
		double textLeft;
		double textRight;

		public double textSize;
		public String textColor = "";

		void parseConfig(String jsonString) {
			try {
				JSONObject json = new JSONObject(jsonString);
				picTop = json.optDouble("picTop", 0);
				picLeft = json.optDouble("picLeft", 0);
				picRight = json.optDouble("picRight", 0);
				textTop = json.optDouble("textTop", 0);
				textLeft = json.optDouble("textLeft", 0);
				textRight = json.optDouble("textRight", 0);
				textSize = json.optDouble("textSize", 16);
				textColor = json.optString("textColor");
				// If all three picture offsets are zero, the layout counts as missing.
				if (picTop == 0 && picLeft == 0 && picRight == 0) {
					layoutError = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				layoutError = true;
			}
		}
	}
}
