/*
 * Builds and fills one feed row that shows a title, up to three thumbnails and optional labels,
 * and handles taps on that row. The constructor inflates a layout chosen by pageFlag, and
 * initViews then finds the child views, applies per-type text colors and sizes the three images.
 * bindData copies a LifeItemBean into those views and keeps it in lifeItem. The click handlers,
 * the long-press handler and the download dialog all read lifeItem, so bindData must run before
 * the row can be tapped. The type field decides the colors, the title graying and whether a close
 * event is recorded.
 */
package cn.ralvitor.ecalendar.tools.life;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.event.busEvent.ItemLongClickEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

public class LifeMorePictureHolder extends BaseLifeItemView implements
		View.OnClickListener {
	private View view;
	private TextView tvTitle;
	private LinearLayout llPictures;
	private ETNetworkImageView firstImage;
	private ETNetworkImageView secondImage;
	private ETNetworkImageView thirdImage;
	private TextView tvDownload;
	private TextView tvCount;
	private TextView tvSubtitle;
	private TextView tvSubject;
	private TextView tvFrom;
	private RelativeLayout delLayout;
	private ETADLayout adLayout;
	private LifeItemBean lifeItem;
	private ConfirmDialog2 dialog;
	private int imageWidth;
	private int type;

	/**
	 * Uses pageFlag 0, which gets the card layout.
	 */
	public LifeMorePictureHolder(Activity activity) {
		this(activity, 0);
	}

	public LifeMorePictureHolder(Activity activity, int pageFlag) {
		super(activity);
		this.type = pageFlag;
		// type 1 uses the timeline layout, 0, 2, 3 and 4 the card layout
		if (pageFlag == 0 || pageFlag == 2 || pageFlag == 3 || pageFlag == 4) {
			view = inflater.inflate(R.layout.life_more_picture_card, null);
		} else if (pageFlag == 1) {
			view = inflater.inflate(R.layout.life_timeline_more_picture, null);
		}
		// Three equal widths after removing 36 dp of spacing. For example, on a 1080 px screen
		// where dip2px returns 108, each image is (1080 - 108) / 3 = 324 px wide.
		imageWidth = (AppConfig.screenWidth - CommonUtils.dip2px(activity,
				12 * 3)) / 3;
		initViews();
	}

	private void initViews() {
		// These three fields belong to the base class. findViewById returns null when the inflated
		// layout lacks the id, which is why later code null-checks lastReadLayout and
		// preferencesLayout.
		preferencesLayout = (LinearLayout) view
				.findViewById(R.id.ll_preferences);
		lastReadLayout = (LinearLayout) view
				.findViewById(R.id.ll_last_read);
		lastTimeText = (TextView) view
				.findViewById(R.id.tv_last_time);

		adLayout = (ETADLayout) view.findViewById(R.id.layout);
		tvTitle = (TextView) view.findViewById(R.id.tv_title);
		llPictures = (LinearLayout) view.findViewById(R.id.ll_pictures);
		firstImage = (ETNetworkImageView) view.findViewById(R.id.imageView0);
		secondImage = (ETNetworkImageView) view.findViewById(R.id.imageView1);
		thirdImage = (ETNetworkImageView) view.findViewById(R.id.imageView2);
		tvDownload = (TextView) view.findViewById(R.id.tv_download);
		tvSubject = (TextView) view.findViewById(R.id.tv_subject);
		tvSubtitle = (TextView) view
				.findViewById(R.id.tv_subtitle);
		tvCount = (TextView) view
				.findViewById(R.id.tv_count);
		tvFrom = (TextView) view.findViewById(R.id.tv_from);
		delLayout = (RelativeLayout) view.findViewById(R.id.rl_del);
		// Type 1 gets no color here; bindData sets its title color on every bind.
		if (type == 0 || type == 3) {
			tvTitle.setTextColor(activity.getResources().getColor(
					R.color.headline_title_color));
			tvCount.setTextColor(activity.getResources()
					.getColor(R.color.gray3));
			tvFrom.setTextColor(activity.getResources().getColor(R.color.gray3));
		} else if (type == 2) {
			tvTitle.setTextColor(activity.getResources().getColor(
					R.color.color_D2D2D3));
			tvCount.setTextColor(activity.getResources().getColor(
					R.color.color_BABABA));
			tvFrom.setTextColor(activity.getResources().getColor(
					R.color.color_BABABA));
		} else if (type == 4) {
			tvTitle.setTextColor(activity.getResources().getColor(
					R.color.white));
			tvCount.setTextColor(activity.getResources().getColor(
					R.color.white_70));
			tvFrom.setTextColor(activity.getResources().getColor(
					R.color.white_70));
		}
		// Keeps a 113:74 width-to-height ratio using integer division. For example, 324 * 74 / 113
		// = 23976 / 113, which gives 212 px.
		int imageheight = imageWidth * 74 / 113;
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				imageWidth, imageheight);
		// Only the first image sits flush left; the second and third each get a 3 dp gap before
		// them.
		param.leftMargin = 0;
		firstImage.setLayoutParams(param);

		LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
				imageWidth, imageheight);
		param2.leftMargin = CommonUtils.dip2px(activity, 3);
		secondImage.setLayoutParams(param2);

		LinearLayout.LayoutParams param3 = new LinearLayout.LayoutParams(
				imageWidth, imageheight);
		param3.leftMargin = CommonUtils.dip2px(activity, 3);
		thirdImage.setLayoutParams(param3);

		adLayout.setOnClickListener(this);
		// Returning true consumes the long press, so the click listener does not also fire. The
		// event is posted only once an item has been bound.
		adLayout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (lifeItem != null) {
					EventBus.getDefault().post(
							new ItemLongClickEvent(lifeItem, eventSource));
				}
				return true;
			}
		});
		delLayout.setOnClickListener(this);
		if (lastReadLayout != null) {
			lastReadLayout.setOnClickListener(this);
		}

		if (preferencesLayout != null) {
			preferencesLayout.setOnClickListener(this);
		}
	}
	
	/**
	 * Passes the tracking context straight to adLayout; the same applies to the two setters below.
	 */
	public void setTrackParams(String sourceName, String sourceId, String lx){
		adLayout.setPosInfo(sourceName, sourceId,lx);
	}
	
	public void setPvAddType(int itemPvAddType){
		adLayout.setItemPvAddType(itemPvAddType);
	}
	
	public void setNeedTongji(boolean adNeedTongji){
		adLayout.setIsNeedTongji(adNeedTongji);
	}

	/**
	 * The inherited position field receives page, while setTongjiInfo receives the position
	 * parameter, which shadows that field.
	 */
	public void bindData(LifeItemBean bean, int page, int position) {
		this.position = page;
		// Resets the title color on every bind for types 1 and 3, so a reused view does not keep
		// the gray from an earlier item.
		if (type == 3 || type == 1) {
			tvTitle.setTextColor(activity.getResources().getColor(
					R.color.headline_title_color));
		}
		if (type == 1 || type == 3) {
			// Uses the same string key that onClick passes to markItemViewed, so an item opened
			// earlier stays gray when it is bound again.
			if (isItemRecent("" + bean.c)) {
				tvTitle.setTextColor(activity.getResources().getColor(
						R.color.color_919191));
			}
		}
		if (lastReadLayout != null && lastTimeText != null) {
			// The text is the relative time of bean.lastReadMillis followed by a fixed suffix
			// string.
			lastTimeText
					.setText(formatRelativeTime(bean.lastReadMillis)
							+ activity
									.getString(R.string.str_last_read_time));
			lastReadLayout.setVisibility(bean.lastReadVisible ? View.VISIBLE : View.GONE);
		}

		if (preferencesLayout != null) {
			preferencesLayout
					.setVisibility(bean.preferencesVisible ? View.VISIBLE : View.GONE);
		}

		// Stored for onClick, the long-press handler and the download dialog, which all read it
		// later rather than receiving the bean.
		lifeItem = bean;
		adLayout.setTongjiInfo(bean.c, position, bean.statsArgs);
		adLayout.setTrackInfo(bean.viewTracking, bean.clickTracking);
		// INVISIBLE rather than GONE, so the delete area keeps its space when deleteVisible is 0.
		delLayout.setVisibility(lifeItem.deleteVisible == 0 ? View.INVISIBLE : View.VISIBLE);
		tvTitle.setText(bean.displayTitle);
		firstImage.setIsRecyclerView(isRecyclerView);
		secondImage.setIsRecyclerView(isRecyclerView);
		thirdImage.setIsRecyclerView(isRecyclerView);

		// With one or two URLs the unused image views become INVISIBLE rather than GONE, so the
		// filled ones keep their width and position. URLs beyond the third are ignored.
		if (bean.pictureUrls != null && bean.pictureUrls.size() > 0) {
			llPictures.setVisibility(View.VISIBLE);
			if (bean.pictureUrls.size() == 1) {
				firstImage.setVisibility(View.VISIBLE);
				String url=bean.pictureUrls.get(0);
				firstImage.setImageUrl(url, -1);
				secondImage.setVisibility(View.INVISIBLE);
				thirdImage.setVisibility(View.INVISIBLE);
			} else if (bean.pictureUrls.size() == 2) {
				firstImage.setVisibility(View.VISIBLE);
				secondImage.setVisibility(View.VISIBLE);
				String url=bean.pictureUrls.get(0);
				firstImage.setImageUrl(url, -1);
				url=bean.pictureUrls.get(1);
				secondImage.setImageUrl(url, -1);
				thirdImage.setVisibility(View.INVISIBLE);
			} else {
				firstImage.setVisibility(View.VISIBLE);
				secondImage.setVisibility(View.VISIBLE);
				thirdImage.setVisibility(View.VISIBLE);
				String url=bean.pictureUrls.get(0);
				firstImage.setImageUrl(url, -1);
				url=bean.pictureUrls.get(1);
				secondImage.setImageUrl(url, -1);
				url=bean.pictureUrls.get(2);
				thirdImage.setImageUrl(url, -1);
			}
		} else {
			// A null or empty list hides the whole picture strip but keeps its space in the row.
			llPictures.setVisibility(View.INVISIBLE);
		}

		// This is the same flag that makes onClick ask for confirmation away from WIFI.
		if (bean.appDownload == 1) {
			tvDownload.setVisibility(View.VISIBLE);
		} else {
			tvDownload.setVisibility(View.GONE);
		}
		// Text of at most two characters goes to the subtitle view, and longer text to the count
		// view. With no text, the view count browseCount is shown only when it is positive.
		if (!TextUtils.isEmpty(bean.countText)) {
			// For example, "12" has two characters and goes to tvSubtitle, while "Hot" has three
			// and goes to tvCount.
			if (bean.countText.length() <= 2) {
				tvSubtitle.setVisibility(View.VISIBLE);
				tvCount.setVisibility(View.GONE);
				tvSubtitle.setText(bean.countText);
			} else {
				tvSubtitle.setVisibility(View.GONE);
				tvCount.setVisibility(View.VISIBLE);
				tvCount.setText(bean.countText);
			}

		} else {
			if (bean.browseCount > 0) {
				tvSubtitle.setVisibility(View.GONE);
				tvCount.setVisibility(View.VISIBLE);
				// The formatted count is inserted into a string resource, so the wording comes
				// from the resource and the number from formatCount.
				tvCount.setText(activity
						.getString(R.string.str_tag_see_num,
								CommonUtils.formatCount(bean.browseCount)));
			} else {
				tvSubtitle.setVisibility(View.GONE);
				tvCount.setVisibility(View.GONE);
			}
		}

		if (!TextUtils.isEmpty(bean.fromLabel)) {
			tvFrom.setVisibility(View.VISIBLE);
			tvFrom.setText(bean.fromLabel);
		} else {
			tvFrom.setVisibility(View.GONE);
		}
		// A non-empty subjectMark takes precedence and shows the fixed red subject label. subjectTagText
		// and subjectTagColor are read only when subjectMark is empty.
		if (TextUtils.isEmpty(bean.subjectMark)) {
			if (TextUtils.isEmpty(bean.subjectTagText)) {
				tvSubject.setVisibility(View.GONE);
			} else {
				tvSubject.setVisibility(View.VISIBLE);
				tvSubject.setText(bean.subjectTagText);
				// subjectTagColor must hold hex digits without the leading '#', e.g. RRGGBB. Color.parseColor
				// throws IllegalArgumentException on anything else.
				int color;
				try {
					// If subjectTagColor is null, the string becomes "#null", which fails to parse
					// and falls back to the red resource.
					color = Color.parseColor("#" + bean.subjectTagColor);
				} catch (IllegalArgumentException e) {
					color = activity.getResources().getColor(R.color.color_E80000);
				}
				tvSubject.setTextColor(color);
				// Uses the same color for the label's text and its two color arguments, with
				// transparent for the other two and a 2 dp size.
				CommonUtils.setStrokeStyle(tvSubject, 1,
						color, color,
						activity.getResources().getColor(R.color.trans), activity
								.getResources().getColor(R.color.trans),
						CommonUtils.dip2px(activity, 2));
			}
		} else {
			tvSubject.setText(R.string.subject);
			tvSubject.setVisibility(View.VISIBLE);
			tvSubject.setTextColor(activity.getResources().getColor(
					R.color.color_E80000));
			CommonUtils.setStrokeStyle(tvSubject, 1, activity.getResources()
					.getColor(R.color.color_E80000), activity.getResources()
					.getColor(R.color.color_E80000), activity.getResources()
					.getColor(R.color.trans), activity.getResources()
					.getColor(R.color.trans), CommonUtils.dip2px(activity, 2));
		}

	}

	@Override
	public void onClick(View v) {
		// Compares by identity with the stored views. A null lastReadLayout or preferencesLayout
		// can never equal the non-null v.
		if (v == adLayout) {
			if (type == 3 || type == 1) {
				tvTitle.setTextColor(activity.getResources().getColor(
						R.color.color_919191));
			}
			// Marked before opening, so the next bind of this item shows the gray title through
			// isItemRecent.
			markItemViewed("" + lifeItem.c);
			// Items with appDownload == 1 open directly only on WIFI. Otherwise the user must confirm in a
			// dialog first. recordStat runs in both cases.
			if (lifeItem.appDownload == 1) {
				if (CommonUtils.getNetworkType(activity)
						.equals("WIFI")) {
					UmengStats.logFeedInfinite(activity, "read", "postClick");
					adLayout.openLifeItem(lifeItem, adIntentListener);
				} else {
					showDownloadDialog();
				}
			} else {
				UmengStats.logFeedInfinite(activity, "read", "postClick");
				adLayout.openLifeItem(lifeItem, adIntentListener);
			}
			recordStat();
		} else if (v == delLayout) {
			showDislikeDialog(delLayout, lifeItem.c, lifeItem.fromLabel, lifeItem.dislikeReasons);
		} else if (v == lastReadLayout) {
			postSourceEvent();
		} else if (v == preferencesLayout) {
			openSettings();
		}
	}

	private void showDownloadDialog() {
		// Built once and reused. The positive button reads the lifeItem field when pressed, so it
		// opens whichever item is bound at that moment.
		if (dialog == null) {
			dialog = new ConfirmDialog2(activity);
			dialog.setTitle(R.string.notice2);
			dialog.setMessage(R.string.str_downlod_dialog_msg);
			dialog.setPositiveButton(
					activity.getString(R.string.str_downlod),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							UmengStats.logFeedInfinite(activity, "read", "postClick");
							adLayout.openLifeItem(lifeItem, adIntentListener);
						}
					});
			dialog.setNegativeButton(
					activity.getString(R.string.btn_cancel),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
		}
		dialog.show();
	}

	public View getRootView() {
		return view;
	}

	@Override
	public void onDetach() {
		try {
			firstImage.recycle();
			secondImage.recycle();
			thirdImage.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDismiss2() {
		// Only the type 3 page records a close event, using the item id and the position held by
		// adLayout.
		if (type == 3) {
			StatisticsUtils.recordEvent("close", lifeItem.c, 25, 0, adLayout.getPos(), "");
		}
	}

	/** The list adapters' name for bindData. */
	public void bindItem(LifeItemBean bean, int position, int pvAddType) {
		// The third argument, pvAddType, arrives in bindData's position parameter.
		bindData(bean, position, pvAddType);
	}

	// The video list's names: its stats context and the row view.
	public void setTrackParams(int itemId, String pos, String params) { setTrackParams(String.valueOf(itemId), pos, params); }

	/**
	 * Returns the same inflated view as getRootView.
	 */
	public View getRoot() { return getRootView(); }
}
