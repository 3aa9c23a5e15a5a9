/*
 * Feeds a list view that shows items from one flat list two per row: row n shows items 2n and
 * 2n+1, and the row count is half the item count rounded up. Tapping a photo cell reports the
 * click and opens the gallery detail screen with the whole list in reverse order. Tapping a praise
 * area flips the item's praise state and count at once, calls the praise API on a worker thread,
 * and undoes the change if the call fails. formatDate and the cached date of today share one
 * Calendar, so it should be used only on the UI thread.
 */
package cn.ralvitor.ecalendar.tools.life.cycle;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.LifeTimeMainBgBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconTextView;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.LifeApiManager;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifeTimeGalleryAdapter extends BaseAdapter {
	/**
	 * Public and replaced by reference in setItems; getCount, getView and every click listener
	 * read whatever list is current when they run.
	 */
	public ArrayList<LifeTimeMainBgBean> items = new ArrayList<LifeTimeMainBgBean>();
	private Activity activity;
	private int itemWidth, itemHeight;
	private String zanLabel = "";
	/**
	 * Used only for cell width; the pairing in getCount and getView uses a literal 2.
	 */
	private final int columnCount = 2;
	private Calendar calendar;
	/**
	 * Today's date is captured once at construction; formatDate compares every timestamp against
	 * it.
	 */
	private int todayYear, todayMonth, todayDay;
	private JSONObject circleParams = new JSONObject();

	public LifeTimeGalleryAdapter(Activity activity) {
		this.activity = activity;
		// Width is half of the screen width minus 34 dp, and height keeps the screen's aspect
		// ratio. Example: 1080x1920 at density 3 gives 34 dp = 102 px, width (1080-102)/2 = 489
		// and height 489*1920/1080 = 869.
		itemWidth = (AppConfig.screenWidth - CommonUtils.dip2px(activity, 34.0f)) / columnCount;
		itemHeight = itemWidth * AppConfig.screenHeight / AppConfig.screenWidth;
		zanLabel = activity.getString(R.string.zan);
		calendar = Calendar.getInstance();
		todayYear = calendar.get(Calendar.YEAR);
		todayMonth = calendar.get(Calendar.MONTH) + 1;
		todayDay = calendar.get(Calendar.DATE);
        try {
			// The circle id is fixed for this adapter rather than taken from the page.
			circleParams.put("circle_id", 27);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setItems(ArrayList<LifeTimeMainBgBean> items) {
		this.items = items;
	}

	public ArrayList<LifeTimeMainBgBean> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		int size = 0;
		if (items != null) {
			size = items.size();
			// Rounds up: 5 items give 3 rows and 4 items give 2, so an odd last item sits alone on
			// the left.
			size = size % 2 > 0 ? (size / 2 + 1) : (size / 2);
		}
		return size;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position >= getCount()) {
			return null;
		}
		View view = null;
		ViewHolder holder = null;
		// A recycled view is reused only when its tag holds a holder; otherwise a fresh row is
		// inflated and its image sizes are set once.
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
			view = convertView;
		} else {
			view = LayoutInflater.from(activity).inflate(R.layout.adapter_time_gallery, null);
			holder = new ViewHolder();
			holder.leftAd = (ETADLayout) view.findViewById(R.id.et_layout_0);
			holder.leftImage = (ETNetworkImageView) view.findViewById(R.id.image_photo_0);
			RelativeLayout.LayoutParams leftImageLP = (RelativeLayout.LayoutParams) holder.leftImage.getLayoutParams();
			leftImageLP.width = itemWidth;
			leftImageLP.height = itemHeight;
			holder.leftDesc = (TextView) view.findViewById(R.id.text_desc_0);
			holder.leftTime = (TextView) view.findViewById(R.id.text_time_0);
			holder.leftAction = (LinearLayout) view.findViewById(R.id.ll_action_0);
			holder.leftZanIcon = (ETIconTextView) view.findViewById(R.id.ettv_zan_0);
			holder.leftZanText = (TextView)view.findViewById(R.id.text_zan_0);

			holder.rightAd = (ETADLayout) view.findViewById(R.id.et_layout_1);
			holder.rightImage = (ETNetworkImageView) view.findViewById(R.id.image_photo_1);
			RelativeLayout.LayoutParams rightImageLP = (RelativeLayout.LayoutParams) holder.rightImage.getLayoutParams();
			rightImageLP.width = itemWidth;
			rightImageLP.height = itemHeight;
			holder.rightDesc = (TextView) view.findViewById(R.id.text_desc_1);
			holder.rightTime = (TextView) view.findViewById(R.id.text_time_1);
			holder.rightAction = (LinearLayout) view.findViewById(R.id.ll_action_1);
			holder.rightZanIcon = (ETIconTextView) view.findViewById(R.id.ettv_zan_1);
			holder.rightZanText = (TextView)view.findViewById(R.id.text_zan_1);
			view.setTag(holder);
		}
		// Row 2 shows items 4 and 5; the bounds checks skip a cell whose index falls past the
		// list.
		int leftIndex = position * 2;
		if (leftIndex >= 0 && leftIndex < items.size()) {
			final LifeTimeMainBgBean bean = items.get(leftIndex);
			holder.leftAd.setOnClickListener(new ItemClickListener(bean, leftIndex, holder));
			holder.leftAd.setAdInfo(bean.id, 7, 0);
			// The position suffix is the 1-based item index, so item 4 becomes "-31.3.5".
			holder.leftAd.setPosInfo("", "-31.3." + (leftIndex + 1),circleParams.toString());
			String photoUrl = bean.imageUrl;
			holder.leftImage.loadImage(photoUrl, -1);
			holder.leftDesc.setText(bean.content);
			holder.leftTime.setText(formatDate(bean.time));
			// A count below 1 shows the praise label instead of a number. praiseState 0 selects
			// the grey text (alpha 68) and the first glyph; any other value selects the theme
			// color and the second glyph.
			holder.leftZanText.setText(bean.praiseCount < 1? zanLabel : CommonUtils.formatCount(bean.praiseCount));
			holder.leftZanText.setTextColor(bean.praiseState == 0 ? Color.argb(68, 0, 0, 0) : AppConfig.themeColor);
			holder.leftZanIcon.setText(bean.praiseState == 0 ? "\ue609" : "\ue611");
			holder.leftZanIcon.setTextColor(bean.praiseState == 0 ? Color.argb(68, 0, 0, 0) : AppConfig.themeColor);
			holder.leftAction.setOnClickListener(new ItemClickListener(bean, leftIndex, holder));
			// The bean is tagged onto the count view so that a late failure revert can tell
			// whether this row still shows the same item.
			holder.leftZanText.setTag(bean);
		}
		int rightIndex = position * 2 + 1;
		if (rightIndex >= 0 && rightIndex < items.size()) {
			final LifeTimeMainBgBean bean = items.get(rightIndex);
			// It is set visible again because a recycled row may have hidden it. With no right
			// item, INVISIBLE keeps the cell's space, so the left cell keeps its width.
			holder.rightAd.setVisibility(View.VISIBLE);
			holder.rightAd.setOnClickListener(new ItemClickListener(bean, rightIndex, holder));
			holder.rightAd.setAdInfo(bean.id, 7, 0);
			holder.rightAd.setPosInfo("", "-31.3." + (rightIndex + 1),circleParams.toString());
			String photoUrl = bean.imageUrl;
			holder.rightImage.loadImage(photoUrl, -1);
			holder.rightDesc.setText(bean.content);
			holder.rightTime.setText(formatDate(bean.time));
			holder.rightZanText.setText(bean.praiseCount < 1? zanLabel : CommonUtils.formatCount(bean.praiseCount));
			holder.rightZanText.setTextColor(bean.praiseState == 0 ? Color.argb(68, 0, 0, 0) : AppConfig.themeColor);
			holder.rightZanIcon.setText(bean.praiseState == 0 ? "\ue609" : "\ue611");
			holder.rightZanIcon.setTextColor(bean.praiseState == 0 ? Color.argb(68, 0, 0, 0) : AppConfig.themeColor);
			holder.rightAction.setOnClickListener(new ItemClickListener(bean, rightIndex, holder));
			holder.rightZanText.setTag(bean);
		} else {
			holder.rightAd.setVisibility(View.INVISIBLE);
		}
		return view;
	}

	private String formatDate(long date) {
		// Moves the shared Calendar to the timestamp. If it falls on the cached day, it returns
		// the today string. Otherwise one day is added, and if that lands on today, it returns the
		// yesterday string. Every other date becomes zero-padded month-day with no year, so the
		// same day in another year reads the same.
		calendar.setTimeInMillis(date);
		int dy = calendar.get(Calendar.YEAR);
		int dm = calendar.get(Calendar.MONTH) + 1;
		int dd = calendar.get(Calendar.DATE);
		if (todayYear == dy && todayMonth == dm && todayDay == dd) {
			return activity.getString(R.string.today);
		} else {
			calendar.add(Calendar.DATE, 1);
			int nextYear = calendar.get(Calendar.YEAR);
			int nextMonth = calendar.get(Calendar.MONTH) + 1;
			int nextDay = calendar.get(Calendar.DATE);
			if (nextYear == todayYear && nextMonth == todayMonth && nextDay == todayDay) {
				return activity.getString(R.string.yesterday);
			} else {
				return CommonUtils.formatTwoDigits(dm) + "-" + CommonUtils.formatTwoDigits(dd);
			}
		}
	}

	class ViewHolder {
		private ETADLayout leftAd;
		private ETNetworkImageView leftImage;
		private TextView leftDesc, leftTime;
		private LinearLayout leftAction;
		private ETIconTextView leftZanIcon;
		private TextView leftZanText;

		private ETADLayout rightAd;
		private ETNetworkImageView rightImage;
		private TextView rightDesc, rightTime;
		private LinearLayout rightAction;
		private ETIconTextView rightZanIcon;
		private TextView rightZanText;
	}

	/**
	 * One instance is created per clickable view. The holder fields tell which view was tapped,
	 * and index is the item's position in the flat list.
	 */
	class ItemClickListener implements View.OnClickListener {
		LifeTimeMainBgBean bean;
		int index;
		ViewHolder holder;

		public ItemClickListener(LifeTimeMainBgBean bean, int index, ViewHolder holder) {
			this.bean = bean;
			this.index = index;
			this.holder = holder;
		}

		@Override
		public void onClick(View v) {
			if (holder == null)
				return;
			if (v == holder.leftAd || v == holder.rightAd) {
				if (bean == null)
					return;
				if (v == holder.leftAd) {
					holder.leftAd.reportClick();
				} else {
					holder.rightAd.reportClick();
				}
				Intent intent = new Intent(activity, LifeTimeGalleryDetailActivity.class);
				JSONArray jArray = new JSONArray();
				// The detail screen gets the list reversed, so the position is mirrored: index 0
				// of 5 items is sent as 4.
				for (int i = items.size() - 1; i >= 0; i--) {
					LifeTimeMainBgBean tempBean = items.get(i);
					jArray.put(tempBean.toJson());
				}
				intent.putExtra("array", jArray.toString());
				intent.putExtra("position", items.size() - 1 - index);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.life_time_gallery_enter, 0);
			} else if (v == holder.leftAction) {
				toggleZan(holder.leftZanIcon,holder.leftZanText);
			} else if (v == holder.rightAction) {
				toggleZan(holder.rightZanIcon,holder.rightZanText);
			}

		}

		/**
		 * Reports the tap with the item id, then changes the bean before the network call, so the
		 * UI reacts at once.
		 */
		private void toggleZan(final ETIconTextView zanIcon,final TextView zanText) {
			JSONObject jo = new JSONObject();
			try {
				jo.put("c_id", bean.id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			StatisticsUtils.reportEvent("click", -314, 7, 0, "",jo.toString());
			// The flag is true when the item was not yet praised, meaning this tap is a praise.
			// The same flag is sent to the API and decides which way a failure is undone.
			final boolean isLiked = bean.praiseState == 0 ? true : false;
			if (isLiked) {
				bean.praiseState = 1;
				bean.praiseCount++;
			} else {
				bean.praiseState = 0;
				bean.praiseCount--;
			}
			new Thread() {
				@Override
				public void run() {
					// The first UI update is posted from the worker thread, because views may be
					// touched only on the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (bean != null) {
								zanText.setText(bean.praiseCount < 1 ? zanLabel : CommonUtils.formatCount(bean.praiseCount));
								zanText.setTextColor(bean.praiseState == 0 ? Color.argb(68, 0, 0, 0) : AppConfig.themeColor);
								zanIcon.setText(bean.praiseState == 0 ? "\ue609" : "\ue611");
								zanIcon.setTextColor(bean.praiseState == 0 ? Color.argb(68, 0, 0, 0) : AppConfig.themeColor);
							}
						}
					});
					// Success requires a non-empty response whose status is 1000. An empty result,
					// a parse error or any other exception counts as a failure.
					boolean isSuccess = false;
					try {
						String result = LifeApiManager.getInstance().praise(activity, bean.id + "", isLiked, 0, true);
						if (!TextUtils.isEmpty(result)) {
							JSONObject jo = new JSONObject(result);
							isSuccess = jo.optInt("status", 0) == 1000;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (!isSuccess) {
						if (isLiked) {
							showToast(activity.getString(R.string.praise_failed));
						} else {
							showToast(activity.getString(R.string.unpraise_failed));
						}
						// Undoes the state and count change on the UI thread. The views are
						// repainted only if their tag is still this bean, because the row may have
						// been recycled for another item by then.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (isLiked) {
									bean.praiseState = 0;
									bean.praiseCount--;
								} else {
									bean.praiseState = 1;
									bean.praiseCount++;
								}
								if (bean != null && zanText.getTag() == bean) {
									zanText.setText(bean.praiseCount < 1 ? zanLabel : CommonUtils.formatCount(bean.praiseCount));
									zanText.setTextColor(bean.praiseState == 0 ? Color.argb(68, 0, 0, 0) : AppConfig.themeColor);
									zanIcon.setText(bean.praiseState == 0 ? "\ue609" : "\ue611");
									zanIcon.setTextColor(bean.praiseState == 0 ? Color.argb(68, 0, 0, 0) : AppConfig.themeColor);
								}
							}
						});
					}

				}
			}.start();
		}
		
		/**
		 * Posts to the UI thread because toggleZan calls this from its worker thread.
		 */
		private void showToast(final String content){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CommonUtils.showToast(activity, content);
				}
			});
		}
	}
}
