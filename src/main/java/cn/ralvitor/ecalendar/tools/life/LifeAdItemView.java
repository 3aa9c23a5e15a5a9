/*
 * Renders one advertisement card in a life feed list and handles its clicks. The constructor picks
 * a layout from the style, sizes the picture from the screen width and wires listeners through
 * initViews. bindItem fills the views straight from a LifeItemBean, except for items whose source
 * is "gdt": these are passed to AdManager.requestAd, whose onAdLoaded callback stores the returned
 * AdData on the item and runs bindNativeAd to register the card and show the creative. The item
 * field is shared state read by clicks, the download dialog and onDismiss2, so a bind must happen
 * before any of them.
 */
package cn.ralvitor.ecalendar.tools.life;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.CalendarDataPager;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.bus.event.ScrollEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.ad.AdManager;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;
import cn.ralvitor.eloader.image.ETNetImageView;

public class LifeAdItemView extends BaseLifeItemView implements View.OnClickListener, AdManager.AdListener, LifeActionListener {

	private LinearLayout rootLayout;
	protected TextView titleView;
	protected ETNetworkImageView picture;
	protected ImageView deleteImage;
	protected ImageView gdtImage;
	protected TextView subjectView;
	protected TextView subtitleView;
	protected RelativeLayout deleteLayout;
	protected LinearLayout bottomLayout;
	protected TextView fromView;
	protected TextView countView;
	protected ETADLayout adLayout;
	/**
	 * Inflated root returned by getView; the constructor inflates it only for styles 0 to 6.
	 */
	protected View view;
	/**
	 * Last bound bean; bindItemToView compares it by reference to detect a rebind of the same
	 * "gdt" item.
	 */
	protected LifeItemBean item;
	/**
	 * Fetched lazily on the first "gdt" bind, so it stays null for cards that only showed content
	 * items; onRefresh and onClick check for that.
	 */
	protected AdManager adManager;
	/**
	 * Built on the first download prompt and reused afterwards.
	 */
	protected ConfirmDialog2 dialog;
	/**
	 * Screen width minus 30dp, computed in the constructor before initViews uses it.
	 */
	private int imageWidth;

	/**
	 * View whose visibility is switched when an ad loads or is empty; set on each bind to
	 * rootLayout, or adLayout when the layout has no root.
	 */
	protected View itemView;

	private LinearLayout downloadLayout;
	private int displayMode; // 0 宽图(9:16) 1 窄图(7:16)并模糊背景
	/**
	 * Selects the inflated layout, the text colours and some click and stats behaviour; style 3
	 * also greys the titles of items already read.
	 */
	private int style;
	/**
	 * Needs view, style and imageWidth already set, which the constructor does before calling it.
	 */
	protected void initViews() {
		rootLayout = (LinearLayout) view.findViewById(R.id.ll_root);
		preferencesLayout = (LinearLayout) view.findViewById(R.id.ll_preferences);
		lastReadLayout = (LinearLayout) view.findViewById(R.id.ll_last_read);
		lastTimeText = (TextView) view.findViewById(R.id.tv_last_time);
		adLayout = view.findViewById(R.id.layout);
		titleView = (TextView) view.findViewById(R.id.tv_title);
		picture = view.findViewById(R.id.imageView);
		subtitleView = view.findViewById(R.id.tv_subtitle);
		subjectView = view.findViewById(R.id.tv_subject);
		fromView = view.findViewById(R.id.tv_from);
		countView = view.findViewById(R.id.tv_count);
		downloadLayout = view.findViewById(R.id.ll_download);
		deleteLayout = view.findViewById(R.id.rl_del);
		bottomLayout = view.findViewById(R.id.ll_bottom);
		deleteImage = view.findViewById(R.id.img_del);
		gdtImage = view.findViewById(R.id.img_gdt);
		// Style 1 sets no colours here, so its layout's own colours stay.
		if (style == 0 || style == 3 || style == 5 || style == 6) {
			titleView.setTextColor(activity.getResources().getColor(R.color.headline_title_color));
			countView.setTextColor(activity.getResources().getColor(R.color.gray3));
			fromView.setTextColor(activity.getResources().getColor(R.color.gray3));
		} else if (style == 2) {
			titleView.setTextColor(activity.getResources().getColor(R.color.color_D2D2D3));
			countView.setTextColor(activity.getResources().getColor(R.color.color_BABABA));
			fromView.setTextColor(activity.getResources().getColor(R.color.color_BABABA));
		} else if (style == 4) {
			titleView.setTextColor(activity.getResources().getColor(R.color.white));
			countView.setTextColor(activity.getResources().getColor(R.color.white_70));
			fromView.setTextColor(activity.getResources().getColor(R.color.white_70));
		}
		// Integer division, e.g. imageWidth 990 gives 990*9/16 = 556 for the wide picture and
		// 990*7/16 = 433 for the narrow one.
		int height = imageWidth * 9 / 16;
		picParams = new RelativeLayout.LayoutParams(imageWidth, height);
		int smallHeight = imageWidth * 7 / 16;
		smallPicParams = new RelativeLayout.LayoutParams(imageWidth, smallHeight);
		// Any other displayMode leaves the picture with the layout's own params.
		if(displayMode == 0) {
			picture.setLayoutParams(picParams);
		} else if(displayMode == 1) {
			picture.setLayoutParams(smallPicParams);
		}
		adLayout.setOnClickListener(this);
		adLayout.setOnDestroyListener(this);
		deleteLayout.setOnClickListener(this);
		// The last-read and preference rows may be absent from the inflated layout, hence the null
		// checks.
		if (lastReadLayout != null) {
			lastReadLayout.setOnClickListener(this);
		}
		if (preferencesLayout != null) {
			preferencesLayout.setOnClickListener(this);
		}
	}

	public LifeAdItemView(Activity activity, int displayMode) {
		this(activity, displayMode, 0);
	}

	public LifeAdItemView(Activity activity, int displayMode, int style) {
		super(activity);
		this.displayMode = displayMode;
		this.style = style;
		if (style == 0 || style == 2 || style == 3 || style == 4 || style == 5 || style == 6) {
			view = inflater.inflate(R.layout.life_big_picture_style_t, null);
		} else if(style == 1) {
			view = inflater.inflate(R.layout.life_timeline_big_ad_style_1, null);
		}
		// Must precede initViews, which derives both picture sizes from it.
		imageWidth = AppConfig.screenWidth - CommonUtils.dip2px(this.activity, 30.0F);
		initViews();
	}

	/**
	 * Reads item, so it is meant for use after a bind; for an item with adData the ad's source is
	 * appended to pos through CommonUtils.appendSource.
	 */
	public void setAdInfo(String pageType, String pageId, String pos) {
		if (item.adData != null) {
			pos = CommonUtils.appendSource(pos, item.adData.getSource());
			adLayout.setPosInfo(pageType, pageId, pos);
		} else {
			adLayout.setPosInfo(pageType, pageId, pos);
		}
	}

	public void setPvAddType(int itemPvAddType) {
		adLayout.setItemPvAddType(itemPvAddType);
	}

	public void setItemText(int text, String pos) {
		adLayout.setCardPos(text, pos);
	}

	public void bindItem(LifeItemBean localItemBean, int position, int styleB) {
		if(rootLayout == null){
			bindItemToView(localItemBean, position, styleB, adLayout);
		}else{
			bindItemToView(localItemBean, position, styleB, rootLayout);
		}
	}

	public void bindItemToView(LifeItemBean localItemBean, int position, int styleB, View rootView) {
		itemView = rootView;
		this.position = position;
		// The "gdt" mark stays hidden until bindNativeAd shows it for a loaded ad.
		gdtImage.setVisibility(View.GONE);
		// Views are reused, so style 3 first restores the normal title colour before greying it
		// for an item seen recently; "gdt" items are never greyed.
		if (style == 3) {
			titleView.setTextColor(activity.getResources().getColor(R.color.headline_title_color));
		}
		if(!localItemBean.source.equals("gdt")) {
			if (style == 3 && isItemRecent("" + localItemBean.id)) {
				titleView.setTextColor(activity.getResources().getColor(R.color.color_919191));
			}
		}

		if (lastReadLayout != null && lastTimeText != null) {
			lastTimeText.setText(formatRelativeTime(localItemBean.lastReadTime) + activity.getString(R.string.str_last_read_time));
			lastReadLayout.setVisibility(localItemBean.showLastRead ? View.VISIBLE : View.GONE);
		}

		if (preferencesLayout != null) {
			preferencesLayout.setVisibility(localItemBean.showPreferences ? View.VISIBLE : View.GONE);
		}

		picture.setIsRecyclerView(isRecyclerView);
		// 同一条三方广告只交给广告管理类处理,不重新绑定其它信息
		if (item == localItemBean && localItemBean.source.equals("gdt")) {
				if (adManager == null) {
					adManager = AdManager.getInstance(activity);
				}
				// Passes 2 as the last argument for style 3 and 0 otherwise; the result arrives
				// later in onAdLoaded.
				adManager.requestAd(item.adData, this, localItemBean.action, localItemBean.tk, localItemBean.adPlaceId, (style == 3 ? 2 : 0) );
		} else {
			item = localItemBean;
			adLayout.setAdInfo(localItemBean.id, styleB, localItemBean.adTag);
			adLayout.setThirdStats(localItemBean.thirdViewStats, localItemBean.thirdClickStats);

			// INVISIBLE rather than GONE keeps the delete area's space in the row.
			if (item.deletable == 0) {
				deleteLayout.setVisibility(View.INVISIBLE);
			} else {
				deleteLayout.setVisibility(View.VISIBLE);
			}
			if (item.source.equals("gdt")) {
				if (adManager == null) {
					adManager = AdManager.getInstance(activity);
				}
				adManager.requestAd(item.adData, this, localItemBean.action, localItemBean.tk, localItemBean.adPlaceId, (style == 3 ? 2 : 0) );
			} else {
				// 普通资讯广告
				itemView.setVisibility(View.VISIBLE);
				// downloadType 1 marks a download item; onClick then asks for confirmation off
				// Wi-Fi.
				if (item.downloadType == 1) {
					downloadLayout.setVisibility(View.VISIBLE);
				} else {
					downloadLayout.setVisibility(View.GONE);
				}
				// INVISIBLE keeps the title's height so the card layout does not shift.
				if (TextUtils.isEmpty(localItemBean.title)) {
					titleView.setVisibility(View.INVISIBLE);
				} else {
					titleView.setVisibility(View.VISIBLE);
					titleView.setText(localItemBean.title);
				}

				if (item.imageUrls != null && item.imageUrls.size() > 0) {
					picture.setVisibility(View.VISIBLE);
					picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
					String url = item.imageUrls.get(0);
					picture.loadImage(url, -1);
				} else {
					picture.setVisibility(View.INVISIBLE);
				}
				if (!TextUtils.isEmpty(item.from)) {
					// Clears the 8-character LengthFilter that bindNativeAd puts on fromView,
					// since this view may have shown a native ad before.
					fromView.setFilters(new InputFilter[]{});
					fromView.setVisibility(View.VISIBLE);
					fromView.setText(item.from);
				} else {
					fromView.setVisibility(View.GONE);
				}
			}
				// Runs for "gdt" items too; a tag of up to two characters goes to subtitleView, a
				// longer one such as "Sponsored" goes to countView.
				if (!TextUtils.isEmpty(localItemBean.tagText)) {
					if (localItemBean.tagText.length() <= 2) {
						subtitleView.setVisibility(View.VISIBLE);
						countView.setVisibility(View.GONE);
						subtitleView.setText(localItemBean.tagText);
					} else {
						subtitleView.setVisibility(View.GONE);
						countView.setVisibility(View.VISIBLE);
						countView.setText(localItemBean.tagText);
					}

				} else {
					// Without a tag, a positive viewCount is shown as a formatted view count;
					// otherwise both views are hidden.
					if (localItemBean.viewCount > 0) {
						subtitleView.setVisibility(View.GONE);
						countView.setVisibility(View.VISIBLE);
						countView.setText(activity.getString(R.string.str_tag_see_num, CommonUtils.formatCount((long) localItemBean.viewCount)));
					} else {
						subtitleView.setVisibility(View.GONE);
						countView.setVisibility(View.GONE);
					}
				}

			if (TextUtils.isEmpty(localItemBean.subjectId)) {
				if (TextUtils.isEmpty(localItemBean.labelText)) {
					subjectView.setVisibility(View.GONE);
				} else {
					subjectView.setVisibility(View.VISIBLE);
					subjectView.setText(localItemBean.labelText);
					int color;
					try {
						// labelColor is hex without the "#", e.g. "FF6600" becomes "#FF6600"; a
						// null or malformed value makes parseColor throw and falls back to red.
						color = Color.parseColor("#" + localItemBean.labelColor);
					} catch (IllegalArgumentException e) {
						color = activity.getResources().getColor(R.color.color_E80000);
					}
					subjectView.setTextColor(color);
					CommonUtils.setShapeBackground(subjectView, 1, color, color, activity.getResources().getColor(R.color.trans), activity.getResources().getColor(R.color.trans),
							CommonUtils.dip2px(activity, 2.0F));
				}
			} else {
				// Any subjectId overrides the label text with the fixed subject string in red.
				subjectView.setText(R.string.subject);
				subjectView.setVisibility(View.VISIBLE);
				subjectView.setTextColor(activity.getResources().getColor(R.color.color_E80000));
				CommonUtils.setShapeBackground(subjectView, 1, activity.getResources().getColor(R.color.color_E80000), activity.getResources().getColor(R.color.color_E80000), activity.getResources().getColor(R.color.trans),
						activity.getResources().getColor(R.color.trans), CommonUtils.dip2px(activity, 2.0F));
			}
		}
	}

	private RelativeLayout.LayoutParams picParams;
	private RelativeLayout.LayoutParams smallPicParams;
	/**
	 * Called from onAdLoaded; adManager is already set because requestAd was made through it.
	 */
	protected void bindNativeAd() {
		try {
			if (item.adData != null) {
				// Styles 1 and 3 use the pager's header and bottom offsets; the rest use 46dp plus
				// the status bar on top and the full screen height as the bottom.
				if (style == 1 || style == 3) {
					adManager.registerAdView(item.adData, adLayout, CalendarDataPager.headerOffset, CalendarDataPager.bottomOffset);
				} else {
					int headerOffset = CommonUtils.dip2px(activity, 46.0F) + CommonUtils.getStatusBarHeight(activity);
					adManager.registerAdView(item.adData, adLayout, headerOffset, AppConfig.screenHeight);
				}
				itemView.setVisibility(View.VISIBLE);
				titleView.setVisibility(View.VISIBLE);
				// The description is preferred as the headline; the ad title then appears in
				// fromView, cut to 8 characters.
				if (TextUtils.isEmpty(item.adData.getDesc())) {
					titleView.setText(item.adData.getTitle());
				} else {
					titleView.setText(item.adData.getDesc());
				}
				if (item.adData.getSource().equals("gdt")) {
					gdtImage.setVisibility(View.VISIBLE);
				} else {
					gdtImage.setVisibility(View.GONE);
				}
				picture.setVisibility(View.VISIBLE);
				if (displayMode == 0) {
					//宽图 center_crop
					picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
				} else if (displayMode == 1){
					//长图 fit_center
					picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				String url = item.adData.getImgUrl();
				picture.loadImage(url, -1, new ETNetImageView.OnImageLoadListener(){

					@Override
					public void onLoadSuccess(ETNetImageView iv) {
						try{
							//长图展示模糊背景
							if(displayMode == 1) {
								// For the narrow mode the loaded bitmap is shrunk and blurred and
								// set as the picture's background, filling the space left by
								// FIT_CENTER.
								Bitmap bgBmp = picture.getImageBitmap();
								bgBmp = BitmapBlurUtils.scaleDown(bgBmp, 10);
								bgBmp = BitmapBlurUtils.blur(bgBmp, 8, true);
							// setBackground exists from API 16; older versions use the deprecated
							// setBackgroundDrawable.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
								picture.setBackground(new BitmapDrawable(bgBmp));
							} else {
								picture.setBackgroundDrawable(new BitmapDrawable(bgBmp));
							}
						}
						}catch (Exception e){
							e.printStackTrace();
						}
					}

					@Override public void onLoadFailed(ETNetImageView iv, String imageUrl) {
						picture.setVisibility(View.INVISIBLE);
					}
				});
				if(item.adData.isApp()){
					downloadLayout.setVisibility(View.VISIBLE);
				}else{
					downloadLayout.setVisibility(View.GONE);
				}
				fromView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
				fromView.setVisibility(View.VISIBLE);
				fromView.setText(item.adData.getTitle());
			} else {
				// A null ad hides the whole card.
				itemView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == adLayout) {
			// "gdt" clicks go to the ad manager, which receives the layout as well; content items
			// mark themselves read and open directly.
			if(item.source.equals("gdt")){
				//gdt广告 交给操作管理类
				if (adManager != null && item.adData != null) {
					adManager.onAdClick(item.adData, adLayout);
				}
			}else {
				//资讯，客户端自己添加标题颜色改变
				if (style == 3) {
					titleView.setTextColor(activity.getResources().getColor(R.color.color_919191));
				}
				markItemViewed("" + item.id);
				if (item.downloadType == 1) {
					// A download item off Wi-Fi waits for the confirmation dialog instead of
					// opening.
					if (CommonUtils.getNetworkType(activity).equals("WIFI")) {
						UmengStats.logFeedInfinite(activity, "read", "postClick");
						adLayout.openLifeItem(item, adIntentListener);
					} else {
						showDownloadDialog();
					}
				} else {
					UmengStats.logFeedInfinite(activity, "read", "postClick");
					adLayout.openLifeItem(item, adIntentListener);
				}
			}
			// Runs for both kinds of item after the click is handled.
			recordStat();
		} else if (v == deleteLayout) {
			// Style 1 closes at once with a log and a report; other styles first show the dislike
			// dialog.
			if (style == 1) {
				StatisticsUtils.logAdEvent("close", item.id, 1, 0, "-3.2", "");
				reportClick(item.id);
			} else {
				showDislikeDialog(deleteLayout, item.id, item.from, item.extra);
			}
		} else if (v == lastReadLayout) {
			postSourceEvent();
		} else if (v == preferencesLayout) {
			openSettings();
		}
	}

	protected void showDownloadDialog() {
		// The positive button reads item when pressed, so the reused dialog opens whichever item
		// is bound at that time.
		if (dialog == null) {
			dialog = new ConfirmDialog2(activity);
			dialog.setTitle(R.string.notice2);
			dialog.setMessage(R.string.str_downlod_dialog_msg);
			dialog.setPositiveButton(activity.getString(R.string.str_downlod), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UmengStats.logFeedInfinite(activity, "read", "postClick");
					adLayout.openLifeItem(item, adIntentListener);
				}
			});
			dialog.setNegativeButton(activity.getString(R.string.btn_cancel), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		dialog.show();
	}

	public View getView() {
		return view;
	}

	@Override
	public void onRefresh() {
		// Unregisters this view so a pending ad result is no longer delivered to it.
		if (adManager != null)
			adManager.removeAdListener(this);
	}

	@Override
	public void onAdLoaded(String action, String tk, AdData ad) {
		// Results arriving before any bind are dropped; a null ad is still stored so bindNativeAd
		// hides the card.
		if (item != null) {
			// Only style 1 posts a ScrollEvent, and only when an ad came back.
			if (ad != null && style == 1) {
				ScrollEvent scrollEvent = new ScrollEvent();
				EventBus.getDefault().post(scrollEvent);
			}
			item.adData = ad;
			item.action = action;
			item.tk = tk;
			bindNativeAd();
		}
	}

	@Override
	public void onDetach() {
		try {
			// Frees the picture's image; failures are only logged.
			picture.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDismiss2() {
		// Only style 3 logs a close event, with code 25 and the layout's position.
		if(style == 3){
			StatisticsUtils.logAdEvent("close", item.id, 25, 0, adLayout.getPos(), "");
		}
	}

	// The video list's names: its stats context and the row view.
	public void setTrackParams(int itemId, String pos, String params) { setAdInfo(String.valueOf(itemId), pos, params); }
}
