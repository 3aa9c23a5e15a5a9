/*
 * Builds the detail block for one almanac entry. The root view is inflated once in the constructor
 * and reused. Each bindItems call clears its container and refills it from one AlmanacItemData: an
 * optional flag icon, then a colored name line and a gray content line for each name.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class AlmanacDetailView {

	private LinearLayout contentContainer;
	private View rootView;
	private Activity activity;
	private ImageView flagIcon;

	private LinearLayout.LayoutParams iconParams;

	public AlmanacDetailView(Activity context) {
		this.activity = context;
		initViews();
	}

	private void initViews() {
		rootView = LayoutInflater.from(activity).inflate(R.layout.view_almanac_item_content, null);
		contentContainer = (LinearLayout) rootView.findViewById(R.id.ll_content);
	}

	/**
	 * Pairs names.get(i) with contents.get(i), so contents must hold at least as many entries as
	 * names. An empty names list leaves the container empty. The old views are removed first, so
	 * binding twice never stacks rows.
	 */
	public void bindItems(AlmanacItemData itemData) {
		contentContainer.removeAllViews();

		if (itemData.names.size() > 0) {
			/** 宜忌图标 */
			if (itemData.type == 1 || itemData.type == 2) {
				// The icon is created once and its image set on every bind. removeAllViews above
				// lets it be added again.
				if (flagIcon == null) {
					flagIcon = new ImageView(activity);
					flagIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
					iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams
							.WRAP_CONTENT);
				}
				// Type 1 shows ic_yi and type 2 shows ic_ji; type 0 gets no icon at all.
				flagIcon.setImageResource(itemData.type == 1 ?
						R.drawable.ic_yi :
						R.drawable.ic_ji);
				contentContainer.addView(flagIcon, iconParams);
			}
			// Sizes are converted from dp once per bind: each name gets 12 dp above it and 2 dp
			// below, and content lines get 5 dp of extra spacing with a multiplier of 1.
			int nameTopMargin = CommonUtils.dip2px(activity, 12);
			int nameBottomMargin = CommonUtils.dip2px(activity, 2);
			int lineSpace = CommonUtils.dip2px(activity, 5);
			for (int i = 0; i < itemData.names.size(); ++i) {
				TextView nameText = new TextView(activity);
				nameText.setTextSize(15);
				// Types 0, 1 and 2 each have their own name color; any other type keeps the
				// TextView default color.
				if (itemData.type == 0) {
					nameText.setTextColor(activity.getResources().getColor(R.color.color_dc915b));

				} else if (itemData.type == 1) {
					nameText.setTextColor(activity.getResources().getColor(R.color.color_4A923E));

				} else if (itemData.type == 2) {
					nameText.setTextColor(activity.getResources().getColor(R.color.color_d44429));
				}
				nameText.setText(itemData.names.get(i));
				LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				nameParams.topMargin = nameTopMargin;
				nameParams.bottomMargin = nameBottomMargin;
				contentContainer.addView(nameText, nameParams);

				TextView contentText = new TextView(activity);
				contentText.setTextSize(15);
				contentText.setTextColor(activity.getResources().getColor(R.color.gray2));
				contentText.setLineSpacing(lineSpace, 1);
				// TextUtils.isEmpty treats null and empty alike, so both show the placeholder 无
				// instead of a blank line under the name.
				contentText.setText(TextUtils.isEmpty(itemData.contents.get(i)) ?
						"无" :
						itemData.contents.get(i));
				contentContainer.addView(contentText);
			}
		}
	}

	public View getView() {
		return rootView;
	}
}
