/*
 * Shows a popup where the user picks reasons for disliking an item, then hands the choice to a
 * listener. Each call to show() rebuilds the reason list: two fixed entries (ids -1000 and -1001),
 * an optional third built from dislikeContent (id -1002), then the caller's reasons, and only the
 * first six get views. Tapping an option goes through toggleOption, which flips its selected flag,
 * recolors it and keeps selectedCount and the title in step. The confirm button dismisses the
 * popup and splits the selected entries into a seen flag, a content flag, the content text and a
 * JSON array of the remaining ids. While the popup is open the activity window is dimmed to 0.6
 * alpha, and it fades back on dismiss.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean.DislikeItem;

import java.util.ArrayList;

import org.json.JSONArray;

public class ReasonPopup implements View.OnClickListener {
	private Activity activity;
	private OnReasonSubmitListener listener;
	private PopupWindow popupWindow;
	private TextView[] optionViews;
	private TextView titleView;
	private Button confirmButton;
	private LinearLayout line0, line1, line2;
	private ImageView arrowUp, arrowDown;

	/**
	 * Rebuilt on every show(); entry i is always displayed by optionViews[i], so both must keep
	 * the same order.
	 */
	private ArrayList<DislikeItem> reasons;
	private int itemId;
	/**
	 * Number of currently selected entries, reset in show() and moved by one per toggle; it
	 * decides whether the title shows the prompt or the "N chosen" text.
	 */
	private int selectedCount = 0;

	public ReasonPopup(Activity activity) {
		this.activity = activity;
		reasons = new ArrayList<DislikeItem>();

		View contentView = this.activity.getLayoutInflater().inflate(R.layout.layout_del_popup, null);
		arrowUp = (ImageView) contentView.findViewById(R.id.img_arrow_up);
		arrowDown = (ImageView) contentView.findViewById(R.id.img_arrow_down);
		titleView = (TextView) contentView.findViewById(R.id.tv_title);
		confirmButton = (Button) contentView.findViewById(R.id.button);

		line0 = (LinearLayout) contentView.findViewById(R.id.ll_line0);
		line1 = (LinearLayout) contentView.findViewById(R.id.ll_line1);
		line2 = (LinearLayout) contentView.findViewById(R.id.ll_line2);

		// Six fixed slots, which make three rows of two; reasons past the sixth are neither
		// displayed nor submitted.
		optionViews = new TextView[6];
		optionViews[0] = (TextView) contentView.findViewById(R.id.text0);
		optionViews[1] = (TextView) contentView.findViewById(R.id.text1);
		optionViews[2] = (TextView) contentView.findViewById(R.id.text2);
		optionViews[3] = (TextView) contentView.findViewById(R.id.text3);
		optionViews[4] = (TextView) contentView.findViewById(R.id.text4);
		optionViews[5] = (TextView) contentView.findViewById(R.id.text5);

		popupWindow = new PopupWindow(contentView);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// An empty background drawable, together with the focus and outside-touch flags above,
		// lets a touch outside the popup dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Every dismissal, whether by outside touch or by the confirm button, restores the window
		// alpha through this listener.
		popupWindow.setOnDismissListener(new PopupDismissListener());

		optionViews[0].setOnClickListener(this);
		optionViews[1].setOnClickListener(this);
		optionViews[2].setOnClickListener(this);
		optionViews[3].setOnClickListener(this);
		optionViews[4].setOnClickListener(this);
		optionViews[5].setOnClickListener(this);
		confirmButton.setOnClickListener(this);
	}

	public void show(View parent, int itemId, String dislikeContent, ArrayList<DislikeItem> reasons) {
		// The parameter shadows the field, so this.reasons is the internal list; clearing it drops
		// the entries from the previous show.
		this.reasons.clear();
		selectedCount = 0;
		// The popup instance is reused, so the title and button go back to their unselected state
		// here.
		titleView.setTextColor(activity.getResources().getColor(R.color.color_333333));
		titleView.setText(R.string.str_choose_delete_reason);
		confirmButton.setText(R.string.str_dislike);
		CommonUtils.setViewBackground(confirmButton, 1, activity.getResources().getColor(R.color.trans),
				activity.getResources().getColor(R.color.trans), AppConfig.themeColor, AppConfig.themeColor,
				CommonUtils.dip2px(activity, 14.0f));

		this.itemId = itemId;

		// Negative ids are sentinels: onClick recognizes -1000, -1001 and -1002 by value and
		// reports them separately from real reason ids.
		DislikeItem seen = new DislikeItem();
		seen.text = activity.getString(R.string.str_already_seen);
		seen.id = -1000;
		this.reasons.add(seen);

		DislikeItem dislikeContentItem = new DislikeItem();
		dislikeContentItem.text = activity.getString(R.string.str_dislike_content);
		dislikeContentItem.id = -1001;
		this.reasons.add(dislikeContentItem);

		// The content-specific entry is only offered when there is text to show in it.
		if (!TextUtils.isEmpty(dislikeContent)) {
			DislikeItem dislike = new DislikeItem();
			dislike.text = dislikeContent;
			dislike.id = -1002;
			this.reasons.add(dislike);
		}

		if (reasons != null && reasons.size() > 0) {
			this.reasons.addAll(reasons);
		}
		int count = this.reasons.size();
		if (count > 6)
			count = 6;
		// Rows round up: 5 entries give 5/2 + 1 = 3 rows and 2 entries give 1. Because the two
		// fixed entries are always present, rows is always 1 to 3 and one branch below always
		// runs.
		int rows = count / 2 + ((count % 2 == 0) ? 0 : 1);
		if (rows == 1) {
			line0.setVisibility(View.VISIBLE);
			line1.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
		} else if (rows == 2) {
			line0.setVisibility(View.VISIBLE);
			line1.setVisibility(View.VISIBLE);
			line2.setVisibility(View.GONE);
		} else if (rows == 3) {
			line0.setVisibility(View.VISIBLE);
			line1.setVisibility(View.VISIBLE);
			line2.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < optionViews.length; i++) {
			if (i < this.reasons.size()) {
				optionViews[i].setVisibility(View.VISIBLE);

				DislikeItem item = this.reasons.get(i);
				// The caller's DislikeItem objects are mutated, so a selection left over from an
				// earlier show is cleared here.
				item.selected = false;
				// The two fixed entries show their text as is; every other entry gets a prefix
				// meaning "don't want to see:".
				if (item.id == -1000 || item.id == -1001) {
					optionViews[i].setText(item.text);
				} else {
					optionViews[i].setText("不想看：" + item.text);
				}
				CommonUtils.setViewBackground(optionViews[i], 1, activity.getResources().getColor(R.color.color_EAEAEA),
						activity.getResources().getColor(R.color.color_EAEAEA), -1, -1,
						CommonUtils.dip2px(activity, 4.0f));
				optionViews[i].setTextColor(activity.getResources().getColor(R.color.color_333333));
			} else {
				// INVISIBLE rather than GONE, so a lone option in the last row keeps its half
				// width.
				optionViews[i].setVisibility(View.INVISIBLE);
			}
		}

		// Height grows by 45dp per row on a 30dp base; for 3 rows that is 30 + 45*3 = 165dp, and
		// with 7dp and 24dp added the window is 196dp tall.
		int optionHeight = CommonUtils.dip2px(activity, 30.0f) + (CommonUtils.dip2px(activity, 30.0f) + CommonUtils.dip2px(activity, 15.0f)) * rows;
		int padding = CommonUtils.dip2px(activity, 24.0f);
		int totalHeight = CommonUtils.dip2px(activity, 7.0f) + optionHeight + padding;
		popupWindow.setWidth(AppConfig.screenWidth);
		popupWindow.setHeight(totalHeight);

		int[] location = new int[2];
		parent.getLocationOnScreen(location);
		// If the anchor's top is in the lower half of the screen, the popup opens above it with
		// the down arrow; otherwise it opens below with the up arrow.
		if (location[1] > AppConfig.screenHeight / 2) {
			popupWindow.setAnimationStyle(R.style.popwin_anim_style_up);

			arrowUp.setVisibility(View.GONE);
			arrowDown.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) arrowDown.getLayoutParams();
			// Puts the arrow near the anchor's horizontal center: at density 1, an anchor at x=100
			// with width 60 gives 100 - 15 - 6 + 30 = 109px.
			layoutParams.leftMargin = (location[0] - CommonUtils.dip2px(activity, 15.0f) - CommonUtils.dip2px(activity, 6.0f))
					+ parent.getWidth() / 2;
			arrowDown.setLayoutParams(layoutParams);
			// Subtracting the full popup height puts the popup's bottom edge on the anchor's top
			// edge.
			popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0], location[1] - totalHeight);
		} else {
			popupWindow.setAnimationStyle(R.style.popwin_anim_style_down);

			arrowUp.setVisibility(View.VISIBLE);
			arrowDown.setVisibility(View.GONE);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) arrowUp.getLayoutParams();
			layoutParams.leftMargin = (location[0] - CommonUtils.dip2px(activity, 15.0f) - CommonUtils.dip2px(activity, 6.0f))
					+ parent.getWidth() / 2;
			arrowUp.setLayoutParams(layoutParams);
			// Opens 2dp below the anchor's bottom edge.
			popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0],
					location[1] + parent.getHeight() + CommonUtils.dip2px(activity, 2.0f));
		}
		// Dims the whole activity window from 1.0 to 0.6 over 200ms; the dismiss listener reverses
		// this.
		com.nineoldandroids.animation.ValueAnimator anim = com.nineoldandroids.animation.ValueAnimator.ofFloat(1.0f, 0.6f);
		anim.setDuration(200L);
		anim.addUpdateListener(new AlphaUpdateListener());
		anim.start();
	}

	@Override
	public void onClick(View view) {
		// Maps the clicked view back to its slot index; that index is also the entry's position in
		// reasons.
		if (view == optionViews[0]) {
			toggleOption(0);
		} else if (view == optionViews[1]) {
			toggleOption(1);
		} else if (view == optionViews[2]) {
			toggleOption(2);
		} else if (view == optionViews[3]) {
			toggleOption(3);
		} else if (view == optionViews[4]) {
			toggleOption(4);
		} else if (view == optionViews[5]) {
			toggleOption(5);
		} else if (view == confirmButton) {
			// The popup is dismissed even when no listener is set, and always before the listener
			// is called.
			popupWindow.dismiss();
			if (listener != null) {
				String dislikeContent = "";
				JSONArray reasonIds = new JSONArray();
				int seen = 0, dislikeContentType = 0;
				// Only the first six entries are walked, matching the entries that had a visible
				// slot.
				for (int i = 0; i < optionViews.length; i++) {
					if (i < reasons.size()) {
						DislikeItem item = reasons.get(i);
						if (item.selected) {
							if (item.id == -1000) {
								seen = 1;
							} else if (item.id == -1001) {
								dislikeContentType = 1;
							} else if (item.id == -1002) {
								// Stays an empty string unless the content-specific entry was
								// selected.
								dislikeContent = item.text;
							} else {
								reasonIds.put(item.id);
							}
						}
					}
				}
				listener.onReasonSubmit(itemId, seen, dislikeContentType, dislikeContent, reasonIds);
			}
		}
	}

	/**
	 * Flips one entry's selection and updates its colors, selectedCount and the title/button text.
	 */
	private void toggleOption(int position) {
		try {
			DislikeItem item = reasons.get(position);
			item.selected = !item.selected;
			if (item.selected) {
				selectedCount++;
			}else{
				selectedCount--;
			}
			int fillColor, textColor;
			if (item.selected) {
				fillColor = AppConfig.themeColor;
			} else {
				fillColor = activity.getResources().getColor(R.color.color_EAEAEA);
			}
			if (item.selected) {
				textColor = AppConfig.themeTextColor;
			} else {
				textColor = activity.getResources().getColor(R.color.color_333333);
			}
			CommonUtils.setViewBackground(optionViews[position], 1, fillColor, fillColor, -1, -1, CommonUtils.dip2px(activity, 4.0f));
			optionViews[position].setTextColor(textColor);

			// With nothing selected the title goes back to the prompt; otherwise it turns grey and
			// shows the count in the theme text color.
			if (selectedCount <= 0) {
				titleView.setTextColor(activity.getResources().getColor(R.color.color_333333));
				titleView.setText(R.string.str_choose_delete_reason);
				confirmButton.setText(R.string.str_dislike);
			} else {
				titleView.setTextColor(activity.getResources().getColor(R.color.color_999999));
				
				// Builds an HTML color from the theme text color in red, green, blue order; red
				// 255, green 128, blue 0 gives "#ff8000".
				int redValue = Color.red(AppConfig.themeTextColor);
				int blueValue = Color.blue(AppConfig.themeTextColor);
				int greenValue = Color.green(AppConfig.themeTextColor);
				
				String agreementColor = "#" + String.format("%02x%02x%02x", redValue, greenValue, blueValue);
				titleView.setText(Html.fromHtml("已选<font color=" + agreementColor + ">" + selectedCount
						+ "</font>个理由"));
				confirmButton.setText(R.string.btn_ok);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setListener(OnReasonSubmitListener listener) {
		this.listener = listener;
	}

	/**
	 * Fades the window back from 0.6 to full opacity over 400ms after any dismissal.
	 */
	private class PopupDismissListener implements PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {
			com.nineoldandroids.animation.ValueAnimator anim = com.nineoldandroids.animation.ValueAnimator.ofFloat(0.6f, 1f);
			anim.setDuration(400L);
			anim.addUpdateListener(new AlphaUpdateListener());
			anim.start();
		}
	}

	/**
	 * Writes each animated value into the activity window's alpha, so the whole screen behind the
	 * popup dims or brightens.
	 */
	private class AlphaUpdateListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {

		@Override
		public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
			float alpha = ((Float) animation.getAnimatedValue()).floatValue();
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			lp.alpha = alpha;
			activity.getWindow().setAttributes(lp);
		}
	}

	/**
	 * seen and dislikeContentType are 1 when the matching fixed entry was selected and 0
	 * otherwise; reasonIds holds only the caller-supplied reason ids.
	 */
	public interface OnReasonSubmitListener {
		public void onReasonSubmit(int itemId, int seen, int dislikeContentType, String dislikeContent,
				JSONArray reasonIds);
	}
}
