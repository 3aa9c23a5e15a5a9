/*
 * Shows a two-tab header with a details tab at position 0 and a section tab at position 1, each
 * with a text label and an image used as a colored bar. A click sets the position, tells the
 * registered OnTabClickListener, and then restyles both tabs. setCurrentPositon changes the
 * position and restyles without notifying anyone.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;

/**
 * 分类头部显示View
 */
public class KnowTopicDetailTabHeadView extends LinearLayout implements View.OnClickListener {
	private Context context;
	private View rootView;

	public KnowTopicDetailTabHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		// Inflated without a parent, so the root's layout params come from the addView call below
		// instead.
		rootView = LayoutInflater.from(context).inflate(R.layout.view_know_topic_detail_tab_head, null);
		addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		detailsTab = (RelativeLayout) rootView.findViewById(R.id.rl_details);
		detailsTab.setOnClickListener(this);
		detailsText = (TextView) rootView.findViewById(R.id.text_details);
		detailsImage = (ImageView) rootView.findViewById(R.id.image_details);
		sectionTab = (RelativeLayout) rootView.findViewById(R.id.rl_section);
		sectionTab.setOnClickListener(this);
		sectionText = (TextView) rootView.findViewById(R.id.text_section);
		sectionImage = (ImageView) rootView.findViewById(R.id.image_section);

		// Styles the initial state with the details tab selected; no listener is set yet, so
		// nothing is notified.
		updateTabStyles();
	}

	public View getRoot() {
		return this;
	}

	private RelativeLayout detailsTab; // 详情tab
	private TextView detailsText;
	private ImageView detailsImage;

	private RelativeLayout sectionTab; // 目录tab
	private TextView sectionText;
	private ImageView sectionImage;

	/**
	 * Any value other than 0 styles the section tab as selected.
	 */
	private int currentPosition = 0; // 当前位置, 0: 详情tab、1: 目录tab

	/**
	 * The selected tab gets the theme color at 18sp with its bar in the theme color. The other tab
	 * gets gray1 at 16sp with a transparent bar.
	 */
	private void updateTabStyles() {
		if (currentPosition == 0) {
			detailsText.setTextColor(AppConfig.themeColor);
			detailsText.setTextSize(18);
			detailsImage.setBackgroundColor(AppConfig.themeColor);
			sectionText.setTextColor(getResources().getColor(R.color.gray1));
			sectionText.setTextSize(16);
			sectionImage.setBackgroundColor(getResources().getColor(R.color.trans));
		} else {
			detailsText.setTextColor(getResources().getColor(R.color.gray1));
			detailsText.setTextSize(16);
			detailsImage.setBackgroundColor(getResources().getColor(R.color.trans));
			sectionText.setTextColor(AppConfig.themeColor);
			sectionText.setTextSize(18);
			sectionImage.setBackgroundColor(AppConfig.themeColor);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == detailsTab) {
			currentPosition = 0;
			if (tabClickListener != null) {
				// The listener is told before restyling, and it is told even when the clicked tab
				// is already selected.
				tabClickListener.onTabClick(currentPosition);
			}
			updateTabStyles();
		} else if (v == sectionTab) {
			currentPosition = 1;
			if (tabClickListener != null) {
				tabClickListener.onTabClick(currentPosition);
			}
			updateTabStyles();
		}
	}

	private OnTabClickListener tabClickListener;

	public interface OnTabClickListener {
		void onTabClick(int position);
	}

	public void setOnTabClickListener(OnTabClickListener listener) {
		this.tabClickListener = listener;
	}

	/**
	 * Skips restyling when the position is unchanged, and never calls the listener.
	 */
	public void setCurrentPositon(int position){
		if (currentPosition!=position){
			this.currentPosition = position;
			updateTabStyles();
		}
	}
}
