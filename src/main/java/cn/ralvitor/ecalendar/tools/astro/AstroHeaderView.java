/*
 * Builds and runs a horoscope header panel. The constructor picks a sign from its argument, the
 * saved setting or today's month and day, then inflates the layout, selects the first tab and
 * starts loading an icon grid. Choosing a tab or a sign goes through selectTab, which restyles the
 * tabs, moves the underline and starts loadAstroData on a worker thread. That thread checks a
 * per-tab cache, fetches again when the entry does not match, and posts the result to the handler.
 * The handler binds the result only if its sequence number is still the newest; share builds a
 * share dialog from the last bound data.
 */
package cn.ralvitor.ecalendar.tools.astro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.AstroInfo;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.manager.CacheManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.net.HoroscopeLoader;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.psea.sdk.PeacockManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AstroHeaderView implements View.OnClickListener {
	private final String TAG = "AstroHeaderView";
	/**
	 * Both dates are yyyyMMdd strings fixed when the object is built. They are compared as text
	 * against the day field of cached data.
	 */
	private String todayDate = "";
	private String tomorrowDate = "";
	private View rootView;
	private ImageView astroImage;
	private ImageView starBackground;
	private ImageView starImage1;
	private ImageView starImage2;
	private RatingBar overallRating;
	private RatingBar loveRating;
	private RatingBar ratingWork;

	private TextView healthText;
	private TextView compatibleText;
	private TextView overallScoreText;
	private TextView luckyColorText;
	private TextView luckyNumberText;
	private TextView fortuneLevelText;
	private TextView loveText;
	private TextView careerText;
	private TextView wealthText;
	private TextView websiteText;

	private LinearLayout fortuneLayout;
	private LinearLayout loveLayout;
	private LinearLayout careerLayout;
	private LinearLayout wealthLayout;
	private LinearLayout websiteLayout;

	private RatingBar ratingWealth;
	private int month;
	private int day;
	/**
	 * Holds -1 only until the constructor assigns a sign. It indexes the four icon arrays below
	 * and signKeys, signNames and signTitles, so it must stay within their bounds.
	 */
	private int signIndex = -1;
	/**
	 * The four drawable arrays each hold twelve entries in the same order, so one signIndex picks
	 * matching images from each.
	 */
	private int[] signIcons = { R.drawable.ic_astro_baiyang, R.drawable.ic_astro_jinniu, R.drawable.ic_astro_shuangzi, R.drawable.ic_astro_juxie, R.drawable.ic_astro_shizi,
			R.drawable.ic_astro_chunv, R.drawable.ic_astro_tianping, R.drawable.ic_astro_tianxie, R.drawable.ic_astro_sheshou, R.drawable.ic_astro_mojie, R.drawable.ic_astro_shuiping,
			R.drawable.ic_astro_shuangyu };

	private int[] signLightIcons = { R.drawable.ic_astro_star_light_baiyang, R.drawable.ic_astro_star_light_jinniu, R.drawable.ic_astro_star_light_shuangzi,
			R.drawable.ic_astro_star_light_juxie, R.drawable.ic_astro_star_light_shizi, R.drawable.ic_astro_star_light_chunv, R.drawable.ic_astro_star_light_tianping,
			R.drawable.ic_astro_star_light_tianxie, R.drawable.ic_astro_star_light_sheshou, R.drawable.ic_astro_star_light_mojie, R.drawable.ic_astro_star_light_shuiping,
			R.drawable.ic_astro_star_light_shuangyu };

	private int[] starIcons1 = { R.drawable.ic_astro_star_baiyang_1, R.drawable.ic_astro_star_jinniu_1, R.drawable.ic_astro_star_shuangzi_1, R.drawable.ic_astro_star_juxie_1,
			R.drawable.ic_astro_star_shizi_1, R.drawable.ic_astro_star_chunv_1, R.drawable.ic_astro_star_tianping_1, R.drawable.ic_astro_star_tianxie_1,
			R.drawable.ic_astro_star_sheshou_1, R.drawable.ic_astro_star_mojie_1, R.drawable.ic_astro_star_shuiping_1, R.drawable.ic_astro_star_shuangyu_1 };

	private int[] starIcons2 = { R.drawable.ic_astro_star_baiyang_2, R.drawable.ic_astro_star_jinniu_2, R.drawable.ic_astro_star_shuangzi_2, R.drawable.ic_astro_star_juxie_2,
			R.drawable.ic_astro_star_shizi_2, R.drawable.ic_astro_star_chunv_2, R.drawable.ic_astro_star_tianping_2, R.drawable.ic_astro_star_tianxie_2,
			R.drawable.ic_astro_star_sheshou_2, R.drawable.ic_astro_star_mojie_2, R.drawable.ic_astro_star_shuiping_2, R.drawable.ic_astro_star_shuangyu_2 };

	/**
	 * Holds -1 until the first selectTab call. It is reused by signSelectListener to reload the
	 * current tab and by fillIconLayout to build position strings.
	 */
	private int tabIndex = -1;
	private RelativeLayout.LayoutParams selectLineParams;
	private ImageView selectLine;
	private TextView todayTab;
	private TextView tomorrowTab;
	private TextView weekTab;
	private TextView monthTab;
	private TextView yearTab;
	private ViewFlipper allStarFlipper;
	private ViewFlipper astroStarFlipper;
	private LinearLayout indexLayout;
	private LinearLayout monthData;
	private LinearLayout yearData;
	private TextView luckyMonth;
	private TextView yearLuckyColor;
	private TextView luckyOrientation;
	private TextView monthAdv;
	private TextView monthDis;
	private PeacockManager peacockManager;
	private boolean isLoggedIn = false;
	/**
	 * Stays 0 until the global layout listener in initViews measures todayTab. Until then the
	 * underline offset for any tab is only selectLineOffset/2.
	 */
	private int tabWidth;
	private int selectLineOffset;
	private LinearLayout adContainer;
	private AstroSwitchDialog astroPicker;
	private ShareDialog shareDialog;

	private AstroInfo astroInfo;
	/**
	 * Incremented once per load; each worker tags its result with the value it got, so older
	 * replies can be told apart from the newest.
	 */
	private int loadSeq;
	private Activity activity;
	private Dialog loadingDialog;
	/**
	 * Set by selectTab to "day", "week", "month" or "year". It is passed to the loader and decides
	 * which data block bindAstroData shows.
	 */
	private String period = "";
    private AdList iconData;
	private String[] signNames;
	private String[] signKeys;
	private String[] signTitles;

	/**
	 * The handler is bound to the looper of the thread that creates this object, so its three
	 * messages run there: 1 opens a loading dialog, 4 closes it and binds data, and 1000 builds
	 * the icon grid.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// Any open dialog is cancelled before a new one is made, so overlapping loads
				// leave only the latest dialog on screen.
				if (loadingDialog != null) {
					loadingDialog.cancel();
				}
				loadingDialog = CommonUtils.createLoadingDialog(activity, activity.getResources().getString(R.string.loading), true);
				loadingDialog.setCanceledOnTouchOutside(false);
				loadingDialog.show();
				break;
			case 4:
				// The dialog is closed for every reply, including stale ones, because each worker
				// sends message 4 even after an error.
				if (loadingDialog != null) {
					loadingDialog.cancel();
				}
				// Only the newest load is bound. For example, tapping the tomorrow tab and then
				// the week tab gives sequences 2 and 3; a reply tagged 2 that arrives late is
				// dropped.
				if (msg.arg1 == loadSeq) {
					astroInfo = (AstroInfo) msg.obj;
					bindAstroData(astroInfo);
				}
				break;
            case 1000:
                fillIconLayout();
                break;
			}
		}
	};

	private AstroSwitchDialog.SelectListener signSelectListener = new AstroSwitchDialog.SelectListener() {
		@Override
		public void onSelected(int index) {
			// Picking the sign already shown does nothing. Otherwise the index is saved as a
			// string, which the constructor reads back later, and the current tab is reloaded for
			// the new sign.
			if (signIndex != index) {
				AppSettings.getInstance(activity).setSelectedAstro(index + "");
				signIndex = index;
				selectTab(tabIndex);
			}
		}
	};

	public View getRootView() {
		return rootView;
	}

	/**
	 * A sign of 0 or more is used directly and is not saved; a negative sign falls back to the
	 * saved setting and then to today's date.
	 */
	public AstroHeaderView(Activity activity, int sign) {
		this.activity = activity;
		rootView = LayoutInflater.from(activity).inflate(R.layout.astro_view_list_header, null);
		Calendar calendar = Calendar.getInstance();
		// The result of isRefreshPaused is kept here and later decides in onClick whether button1
		// only finishes the activity or first opens ECalendar.
		isLoggedIn = ApplicationManager.getInstance().isRefreshPaused();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		todayDate = formatter.format(calendar.getTime());
		// todayDate is formatted before the one-day add. The same calendar then holds tomorrow
		// until it is moved back to today.
		calendar.add(Calendar.DATE, 1);
		tomorrowDate = formatter.format(calendar.getTime());
		// The calendar is moved back so that the month and day read below are today's.
		calendar.add(Calendar.DATE, -1);
		signNames = activity.getResources().getStringArray(R.array.astro_name);
		signKeys = activity.getResources().getStringArray(R.array.astro_key);
		AppSettings settings = AppSettings.getInstance(activity);
		String signIndexInfo = "";
		if (sign >= 0) {
			month = calendar.get(Calendar.MONTH) + 1;
			day = calendar.get(Calendar.DAY_OF_MONTH);
			signIndex = sign;
		} else if (!TextUtils.isEmpty(signIndexInfo = settings.getSelectedAstro())) {
			try {
				signIndex = Integer.parseInt(signIndexInfo);
			} catch (Exception e) {
				month = calendar.get(Calendar.MONTH) + 1;
				day = calendar.get(Calendar.DAY_OF_MONTH);
				signIndex = CommonUtils.getAstroIndex(month, day);
			}
		} else {
			month = calendar.get(Calendar.MONTH) + 1;
			day = calendar.get(Calendar.DAY_OF_MONTH);
			signIndex = CommonUtils.getAstroIndex(month, day);
		}
		signTitles = activity.getResources().getStringArray(R.array.astro);
		// initViews must run before selectTab, because selectTab writes to the tab views and the
		// underline params that initViews looks up.
		initViews();
		selectTab(0);
		loadIconData();
	}

	public void initViews() {
		// The offset is the total horizontal gap around the underline. Half of it goes on each
		// side of the underline within a tab.
		selectLineOffset = CommonUtils.dip2px(activity, 20F);
		peacockManager = PeacockManager.getInstance(activity, AppConfig.APP_ID);
		View line1 = rootView.findViewById(R.id.line_1);
		View line2 = rootView.findViewById(R.id.line_2);
		// From API 11 these two divider views are forced to software rendering.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			line1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			line2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		allStarFlipper = (ViewFlipper) rootView.findViewById(R.id.fipper_all_star);
		astroStarFlipper = (ViewFlipper) rootView.findViewById(R.id.fipper_astro_star);
		starBackground = (ImageView) rootView.findViewById(R.id.img_astro_star_bg);
		starImage1 = (ImageView) rootView.findViewById(R.id.img_astro_star_1);
		starImage2 = (ImageView) rootView.findViewById(R.id.img_astro_star_2);
		astroImage = (ImageView) rootView.findViewById(R.id.img_astro);
		overallRating = (RatingBar) rootView.findViewById(R.id.RatingBar_astro_zongheyunshi);
		loveRating = (RatingBar) rootView.findViewById(R.id.RatingBar_astro_aiqingyunshi);
		ratingWork = (RatingBar) rootView.findViewById(R.id.RatingBar_astro_gongzuozhuangkuang);
		ratingWealth = (RatingBar) rootView.findViewById(R.id.RatingBar_astro_licaitouzi);
		selectLine = (ImageView) rootView.findViewById(R.id.img_select_line);
		selectLineParams = (RelativeLayout.LayoutParams) selectLine.getLayoutParams();
		todayTab = (TextView) rootView.findViewById(R.id.tv_today);
        adContainer = (LinearLayout) rootView.findViewById(R.id.ll_ad_content);
		tomorrowTab = (TextView) rootView.findViewById(R.id.tv_tomorrow);
		weekTab = (TextView) rootView.findViewById(R.id.tv_week);
		monthTab = (TextView) rootView.findViewById(R.id.tv_month);
		yearTab = (TextView) rootView.findViewById(R.id.tv_year);
		todayTab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Layout can run before the tab is measured, so a zero width is ignored. The
				// listener removes itself after the first real width, so the underline width is
				// set only once.
				if (todayTab.getWidth() != 0) {
					tabWidth = todayTab.getWidth();
					// The underline is narrower than a tab by the full offset. For example, a
					// 200px tab with a 60px offset gives a 140px line.
					selectLineParams.width = tabWidth - selectLineOffset;
					selectLine.setLayoutParams(selectLineParams);
					todayTab.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});

		overallScoreText = (TextView) rootView.findViewById(R.id.tv_zongheyunshi_num);
		healthText = (TextView) rootView.findViewById(R.id.textView_astro_jiankangzhishu);
		luckyColorText = (TextView) rootView.findViewById(R.id.TextView_astro_xinyunyanse);
		luckyNumberText = (TextView) rootView.findViewById(R.id.TextView_astro_xingyunshuzi);
		compatibleText = (TextView) rootView.findViewById(R.id.TextView_astro_supeixingzuo);
		fortuneLevelText = (TextView) rootView.findViewById(R.id.textView_astro_yunshijiedu);
		loveText = (TextView) rootView.findViewById(R.id.TextView_astro_aiqingyun);
		careerText = (TextView) rootView.findViewById(R.id.TextView_astro_shiyeyun);
		wealthText = (TextView) rootView.findViewById(R.id.TextView_astro_caiyun);
		websiteText = (TextView) rootView.findViewById(R.id.TextView_astro_website);

		fortuneLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout_astro_yunshijiedu);
		loveLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout_astro_aiqingyun);
		careerLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout_astro_shiyeyun);
		wealthLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout_astro_caiyun);
		websiteLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout_astro_website);
		// The four text sections and the source link stay hidden until bindAstroData finds
		// non-empty text for them.
		fortuneLayout.setVisibility(View.GONE);
		loveLayout.setVisibility(View.GONE);
		careerLayout.setVisibility(View.GONE);
		wealthLayout.setVisibility(View.GONE);
		websiteLayout.setVisibility(View.GONE);
		websiteLayout.setOnClickListener(this);
		todayTab.setOnClickListener(this);
		tomorrowTab.setOnClickListener(this);
		weekTab.setOnClickListener(this);
		monthTab.setOnClickListener(this);
		yearTab.setOnClickListener(this);
		astroImage.setOnClickListener(this);
		indexLayout = (LinearLayout) rootView.findViewById(R.id.layout_zhishu);
		monthData = (LinearLayout) rootView.findViewById(R.id.ll_4month_data);
		yearData = (LinearLayout) rootView.findViewById(R.id.ll_4year_data);
		luckyOrientation = (TextView) rootView.findViewById(R.id.tv_lucky_oritation);
		monthAdv = (TextView) rootView.findViewById(R.id.tv_month_adv);
		monthDis = (TextView) rootView.findViewById(R.id.tv_month_dis);
		luckyMonth = (TextView) rootView.findViewById(R.id.tv_lucky_month);
		yearLuckyColor = (TextView) rootView.findViewById(R.id.tv_year_luckycolor);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// When isLoggedIn is true the activity just closes; otherwise ECalendar is started first
		// so there is a screen to return to.
		case R.id.button1:
			if (isLoggedIn)
				activity.finish();
			else {
				Intent calenatdarIntent = new Intent(activity, ECalendar.class);
				activity.startActivity(calenatdarIntent);
				activity.finish();
			}
			break;
		// Each tab click reloads data through selectTab and then logs two statistics events with
		// values that differ per tab.
		case R.id.tv_today:
			selectTab(0);
			StatisticsUtils.onEvent("tab_change", -1001, 5, 0, "-1.2.1", "");
			StatisticsUtils.onEvent("page_view", -1001, 5, 0, "-1.2.1", "");
			break;
		case R.id.tv_tomorrow:
			selectTab(1);
			StatisticsUtils.onEvent("tab_change", -1002, 5, 0, "-1.2.2", "");
			StatisticsUtils.onEvent("page_view", -1002, 5, 0, "-1.2.2", "");
			break;
		case R.id.tv_week:
			selectTab(2);
			StatisticsUtils.onEvent("tab_change", -1003, 5, 0, "-1.2.3", "");
			StatisticsUtils.onEvent("page_view", -1003, 5, 0, "-1.2.3", "");
			break;
		case R.id.tv_month:
			selectTab(3);
			StatisticsUtils.onEvent("tab_change", -1004, 5, 0, "-1.2.4", "");
			StatisticsUtils.onEvent("page_view", -1004, 5, 0, "-1.2.4", "");
			break;
		case R.id.tv_year:
			selectTab(4);
			StatisticsUtils.onEvent("tab_change", -1005, 5, 0, "-1.2.5", "");
			StatisticsUtils.onEvent("page_view", -1005, 5, 0, "-1.2.5", "");
			break;
		case R.id.img_astro:
			// A second tap while the picker is open is ignored, so two pickers cannot stack.
			if (astroPicker != null && astroPicker.isShowing()) {
				break;
			}
			astroPicker = new AstroSwitchDialog(activity, signSelectListener);
			astroPicker.setSelected(signIndex);
			astroPicker.show();
			StatisticsUtils.onEvent("change", -1, 5, 0, "", "");
			break;
		case R.id.LinearLayout_astro_website:
			// The link is opened in WebViewActivity only when handleSpecialUrl returns false; a
			// true result means the link has already been handled.
			if (astroInfo != null && !CommonUtils.handleSpecialUrl(activity, astroInfo.sourceLink)) {
				Intent intent = new Intent(activity, WebViewActivity.class);
				intent.putExtra("webTitle", astroInfo.sourceTitle);
				intent.putExtra("webUrl", astroInfo.sourceLink);
				activity.startActivity(intent);
			}
			break;
		default:
			break;
		}

	};

	/**
	 * Does nothing for null. The try block wraps every step, so an exception such as a null text
	 * field or an out-of-range signIndex stops binding partway, and views set before it keep their
	 * new values.
	 */
	public void bindAstroData(AstroInfo info) {
		if (info != null) {
			try {
				astroImage.setImageResource(signIcons[signIndex]);
				starBackground.setImageResource(signLightIcons[signIndex]);
				starImage1.setImageResource(starIcons1[signIndex]);
				starImage2.setImageResource(starIcons2[signIndex]);
				astroStarFlipper.startFlipping();
				allStarFlipper.startFlipping();
				// Each score is doubled before setProgress; a score of 3 gives progress 6, while
				// the number text shows the raw score.
				overallRating.setProgress(info.overallScore * 2);
				loveRating.setProgress(info.loveScore * 2);
				ratingWork.setProgress(info.workScore * 2);
				ratingWealth.setProgress(info.wealthScore * 2);
				overallScoreText.setText(info.overallScore + "");
				healthText.setText(info.health.trim());
				compatibleText.setText(info.matchSign.trim());
				luckyColorText.setText(info.luckyColor.trim());
				luckyNumberText.setText(info.luckyNumber.trim());
				fortuneLevelText.setText(info.reading.trim());
				loveText.setText(info.loveFortune.trim());
				careerText.setText(info.careerFortune.trim());
				wealthText.setText(info.wealthFortune.trim());
				websiteText.setText(activity.getString(R.string.come_from) + info.sourceTitle.trim());
				// The visibility checks use the untrimmed strings. A value made only of spaces
				// still shows its section, even though the trimmed text set above is empty.
				fortuneLayout.setVisibility(info.reading.equals("") ? View.GONE : View.VISIBLE);
				loveLayout.setVisibility(info.loveFortune.equals("") ? View.GONE : View.VISIBLE);
				careerLayout.setVisibility(info.careerFortune.equals("") ? View.GONE : View.VISIBLE);
				wealthLayout.setVisibility(info.wealthFortune.equals("") ? View.GONE : View.VISIBLE);
				websiteLayout.setVisibility(info.sourceLink.equals("") ? View.GONE : View.VISIBLE);
				// The day and week tabs share the index block, while month and year each show
				// their own block. Any other period leaves the visibilities unchanged.
				if (TextUtils.equals(period, "day") || TextUtils.equals(period, "week")) {
					indexLayout.setVisibility(View.VISIBLE);
					monthData.setVisibility(View.GONE);
					yearData.setVisibility(View.GONE);
				} else if (TextUtils.equals(period, "month")) {
					indexLayout.setVisibility(View.GONE);
					monthData.setVisibility(View.VISIBLE);
					yearData.setVisibility(View.GONE);
				} else if (TextUtils.equals(period, "year")) {
					indexLayout.setVisibility(View.GONE);
					monthData.setVisibility(View.GONE);
					yearData.setVisibility(View.VISIBLE);
				}
				luckyOrientation.setText(info.luckyDirection.trim());
				monthAdv.setText(info.monthStrengths.trim());
				monthDis.setText(info.monthWeaknesses.trim());
				luckyMonth.setText(info.luckyMonth.trim());
				// The year block reuses the same luckyColor value as the daily color field.
				yearLuckyColor.setText(info.luckyColor.trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sharing needs bound data with a non-empty type and reading; without them only a toast is
	 * shown. The dialog is created once and reused for later shares.
	 */
	public void share() {
		if (astroInfo == null || TextUtils.isEmpty(astroInfo.type) || TextUtils.isEmpty(astroInfo.reading)) {
    		CommonUtils.showToast(activity, R.string.getDataFailed2);
			return;
		}
		if(shareDialog == null){
			shareDialog = new ShareDialog(activity);
		}
		String title = "";
		if (signIndex != -1) {
			title = String.format(activity.getString(R.string.xingzuo_by_zhwnl), signTitles[signIndex]);
		}
		if (astroInfo != null) {
			shareDialog.setShareContentWithType(title, getShareTitle(astroInfo), R.drawable.ic_astro_yunshi_img, getShareUrl(astroInfo));
		} else {
			shareDialog.setShareContentWithType(title, "", R.drawable.ic_astro_yunshi_img, "");
		}
		shareDialog.setShareImageUrl(title);
		shareDialog.disableWxShare();
		// If signIndex is outside signKeys, the tag path falls back to the "aries" key so it is
		// never built from an invalid index.
		String signKey = "aries";
		if (signIndex >= 0 && signIndex < signKeys.length) {
			signKey = signKeys[signIndex];
		}
		shareDialog.setTagText("pages/horoscope/horoscope?astro=" + signKey);
		shareDialog.setShareCount(R.drawable.astro_share_wx_mini);
		shareDialog.show();
	}
	
	/**
	 * The URL is built from the bound data's type, so it follows the sign that data was loaded
	 * for.
	 */
	private String getShareUrl(AstroInfo astroInfo) {
		return "http://share.example/xingzuo/" + astroInfo.type + ".html";
	}
	
	/**
	 * Joins the sign name and the reading with a colon; a name N and a reading R give "N:R". This
	 * needs signIndex to be a valid index into signNames.
	 */
	private String getShareTitle(AstroInfo astroInfo) {
		return signNames[signIndex] + ":" + astroInfo.reading;
	}

	private void selectTab(int index) {
		// A -1 index means no tab has been chosen yet; this happens when the sign picker fires
		// before the first selectTab.
		if (index == -1) {
			return;
		}
		tabIndex = index;
		String date = "";
		switch (index) {
		// The tomorrow tab is the only one that uses tomorrowDate. Week, month and year all send
		// today's date with their own period.
		case 0:
			todayTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD));
			tomorrowTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			weekTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			monthTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			yearTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			date = todayDate;
			period = "day";
			break;
		case 1:
			todayTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			tomorrowTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD));
			weekTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			monthTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			yearTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			date = tomorrowDate;
			period = "day";
			break;
		case 2:
			todayTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			tomorrowTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			weekTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD));
			monthTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			yearTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			date = todayDate;
			period = "week";
			break;
		case 3:
			todayTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			tomorrowTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			weekTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			monthTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD));
			yearTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			date = todayDate;
			period = "month";
			break;
		case 4:
			todayTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			tomorrowTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			weekTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			monthTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD_90));
			yearTab.setTextColor(activity.getResources().getColor(R.color.color_FDD6AD));
			date = todayDate;
			period = "year";
			break;
		}
		// The underline starts at the tab's left edge plus half the gap. With a 200px tab and a
		// 60px offset, index 2 gives 400 + 30 = 430px.
		selectLineParams.leftMargin = tabWidth * index + selectLineOffset/2;
		selectLine.setLayoutParams(selectLineParams);
		// Uses the application context for loading, so the worker does not need the activity for
		// cache or network access.
		loadAstroData(activity.getApplicationContext(), date, signKeys[signIndex], index, period);
	}

	private void loadAstroData(final Context context, final String today, final String astroKey, final int index, final String period) {
		// The sequence number is taken here on the calling thread, before the worker starts, so it
		// follows the order of the selectTab calls.
		final int seq = ++loadSeq;
		new Thread() {
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
				HoroscopeLoader adapter = new HoroscopeLoader();
				AstroInfo info = null;
				try {
					final CacheManager cManager = CacheManager.getInstance(context);
					// Each tab index has one cache slot. A slot only holds whatever was last
					// stored for that tab, whatever sign or date it was for.
					final Cursor cache = cManager.getCache("AstroHeaderView_" + index);
					if (cache != null && cache.moveToFirst()) {
						info = new AstroInfo();
						// Column 2 of the cache row holds the JSON text that parseJson reads.
						info.parseJson(cache.getString(2));
					} else {
						info = null;
					}
					if (cache != null)
						cache.close();
					// Reload when the cached entry is missing, invalid, or for another date or sign
					if (info == null || info.status != 1 || !info.day.equals(today) || !info.type.toLowerCase().equals(astroKey.toLowerCase())) {
						info = adapter.fetchHoroscope(context, today, astroKey, period);
						// The fresh result replaces the tab's slot. Today's result is also saved
						// under its own key from getCacheKey.
						cManager.saveCache("AstroHeaderView_" + index, info.toJson(), new Date().getTime());
						if (index == 0)
							cManager.saveCache(info.getCacheKey(), info.toJson(), new Date().getTime());
					}
				} catch (Exception e) {
					// If the fetch throws, info keeps what it had: null after a cache miss, or the
					// stale cached entry. That value is still posted.
					e.printStackTrace();
				}
				// Message 4 is always sent, so the loading dialog closes even when loading fails;
				// a null info leaves the views unchanged.
				handler.obtainMessage(4, seq, 0, info).sendToTarget();
			}
		}.start();
	}

	/**
	 * Ad data is fetched and parsed off the main thread. The result is handed over through the
	 * iconData field, and message 1000 tells the handler to lay it out.
	 */
	private void loadIconData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String jsonData = peacockManager.getCommonADJSONData(activity, 52, "horoscope_icon");
					iconData = AdList.parse(jsonData, AppPreferences2.getInstance(activity));
					handler.sendEmptyMessage(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

    /**
     * Clears and rebuilds the grid on each call. An empty or missing list hides the container, and
     * any exception while building also hides it.
     */
    private void fillIconLayout() {
        try {
            if (iconData != null && iconData.ads.size() > 0) {
                adContainer.setVisibility(View.VISIBLE);
                adContainer.removeAllViews();
                int column = 2;
                // The row count is the ceiling of ads divided by two. For example, five ads give a
                // remainder of 1, so 5 / 2 + 1 = 3 rows, and the last row has one ad.
                int flag = iconData.ads.size() % column;
                int totalRow = 0;
                if (flag > 0) {
                    totalRow = iconData.ads.size() / column + 1;
                } else {
                    totalRow = iconData.ads.size() / column;
                }
                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowLp.setMargins(0, 0, 0, CommonUtils.dip2px(activity, 8F));
                // One params object is shared by every cell; zero width with weight 1 makes each
                // of the two cells take half the row.
                LinearLayout.LayoutParams colLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                colLp.setMargins(CommonUtils.dip2px(activity, 4F), 0, CommonUtils.dip2px(activity, 4F), 0);
                for (int i = 0; i < totalRow; i++) {
                    LinearLayout row = new LinearLayout(activity);
                    row.setLayoutParams(rowLp);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    for (int j = 0; j < column; j++) {
                        int index = i * column + j;
                        colLp.weight = 1;
                        if (index < iconData.ads.size()) {
                            final AdBean adBean = iconData.ads.get(index);
                            final ETADLayout adLayout = new ETADLayout(activity);
                            adLayout.setLayoutParams(colLp);
                            adLayout.setTongjiInfo(adBean.id, 5, 0);
                            // The position string uses the tab selected when the grid is built.
                            // With the first tab and the third ad it becomes "-1.2.1.2.3".
                            adLayout.setPosInfo("", "-1.2." + (tabIndex + 1) + ".2." + (index + 1), "");
                            ETNetworkImageView icon = new ETNetworkImageView(activity);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, CommonUtils.dip2px(activity, 65F));
                            icon.setLayoutParams(params);
                            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // Each image is fixed at 65dp high and center-cropped, so images of
                            // different sizes fill equal cells.
                            icon.loadImage(adBean.imageUrl, -1);
                            adLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opening the ad is left to the ETADLayout that wraps the
                                    // icon, and it gets the ad that this cell was built for.
                                    adLayout.openAd(adBean);
                                }
                            });
                            adLayout.addView(icon);
                            row.addView(adLayout);
                        } else {
                            // Invisible placeholder keeps the last row's columns aligned
                            View emptyView = new View(activity);
                            emptyView.setLayoutParams(colLp);
                            emptyView.setVisibility(View.INVISIBLE);
                            row.addView(emptyView);
                        }
                    }
                    // Rows are added in order, so ad i goes to row i / 2, column i % 2.
                    adContainer.addView(row);
                }
            } else {
                adContainer.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            adContainer.setVisibility(View.GONE);
        }

    }
}
