/*
 * Lists six categories of almanac activities as grids of tappable labels and sends the chosen
 * label to ChooseDayActivity. onCreate resolves the reference date, then initViews finds the
 * views, loads the categories from string arrays, styles the tabs and inflates the grids. The tabs
 * only flip mIsYi and restyle themselves, while each label's listener reads mIsYi and the date
 * fields at tap time. onResume and onPause are forwarded to the embedded YiJiContentView.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;

/*
 * 宜忌查询
 */
public class QueryYiJiActivity extends EFragmentActivity implements View.OnClickListener {
	private Activity mContext;
	private TextView mTvYi, mTvJi;
	private ImageView mIvYiLine, mIvJiLine;
	/**
	 * True for the rl_yi tab and false for rl_ji; it is read when a label is tapped.
	 */
	private boolean mIsYi = true;
	private int mYear, mMonth, mDate;
	/**
	 * Filled once by loadCategories; ItemTag.groupIndex indexes into it.
	 */
	private ArrayList<YiJiCategory> mCategorys = new ArrayList<>();
	private LinearLayout mLlContent;
	private YiJiContentView mContentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_query_yiji);
		initDate();
		initViews();
	}

	/**
	 * If any extra is missing or zero, all three fields fall back to today, with Calendar's
	 * zero-based month shifted to 1-12.
	 */
	private void initDate() {
		mYear = getIntent().getIntExtra("year", 0);
		mMonth = getIntent().getIntExtra("month", 0);
		mDate = getIntent().getIntExtra("date", 0);
		if (mYear == 0 || mMonth == 0 || mDate == 0) {
			Calendar c = Calendar.getInstance();
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH) + 1;
			mDate = c.get(Calendar.DATE);
		}
	}

	private void initViews() {
		setTheme((LinearLayout) findViewById(R.id.ll_root));
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.rl_yi).setOnClickListener(this);
		findViewById(R.id.rl_ji).setOnClickListener(this);
		mTvYi = (TextView) findViewById(R.id.text_yi);
		mTvJi = (TextView) findViewById(R.id.text_ji);
		mIvYiLine = (ImageView) findViewById(R.id.iv_yi_line);
		mIvJiLine = (ImageView) findViewById(R.id.iv_ji_line);

		ScrollView mListView = (ScrollView) findViewById(R.id.scroll_view);
		mLlContent = (LinearLayout) findViewById(R.id.ll_content);
		mContentView = new YiJiContentView(mContext);
		// mContentView is added before the category grids, so it appears above them in mLlContent.
		mContentView.setScrollView(mListView, null);
		mLlContent.addView(mContentView.getContentView());

		// loadCategories must run before populateContent, which walks mCategorys, and updateTabs
		// needs the tab views found above.
		loadCategories();
		updateTabs();
		populateContent();

		CommonUtils.setIconButtonTheme((ETIconButtonTextView) findViewById(R.id.btn_back), this);
	}

	private void loadCategories() {
		// The name array needs at least six entries. Each category pairs one name with an icon and
		// its own item array, and this fixed order sets both the display order and groupIndex.
		String[] itemNames = getResources().getStringArray(R.array.yiji_item_name);
		YiJiCategory category = new YiJiCategory(R.drawable.icon_remen, itemNames[0], getResources().getStringArray(R.array.yiji_hot));
		mCategorys.add(category);
		category = new YiJiCategory(R.drawable.icon_hunyin, itemNames[1], getResources().getStringArray(R.array.yiji_marriage));
		mCategorys.add(category);
		category = new YiJiCategory(R.drawable.icon_shenghuo, itemNames[2], getResources().getStringArray(R.array.yiji_life));
		mCategorys.add(category);
		category = new YiJiCategory(R.drawable.icon_gongshang, itemNames[3], getResources().getStringArray(R.array.yiji_commercial));
		mCategorys.add(category);
		category = new YiJiCategory(R.drawable.icon_jianzhu, itemNames[4], getResources().getStringArray(R.array.yiji_build));
		mCategorys.add(category);
		category = new YiJiCategory(R.drawable.icon_jisi, itemNames[5], getResources().getStringArray(R.array.yiji_sacrifice));
		mCategorys.add(category);
	}

	private void populateContent() {
		// Label backgrounds use the theme color at 10% and 12% alpha, computed once and shared by
		// all labels.
		int left = CommonUtils.getAlphaColor(0.1f, AppConfig.themeColor);
		int top = CommonUtils.getAlphaColor(0.12f, AppConfig.themeColor);
		for (int i = 0; i < mCategorys.size(); i++) {
			YiJiCategory category = mCategorys.get(i);
			View contentView = LayoutInflater.from(mContext).inflate(R.layout.view_yiji_content_item, null);
			((TextView) contentView.findViewById(R.id.tv_line_title)).setText(category.title);
			((ImageView) contentView.findViewById(R.id.image_type)).setImageResource(category.iconRes);
			LinearLayout lineLayout = (LinearLayout) contentView.findViewById(R.id.ll_line);
			TextView textView[] = new TextView[3];
			// Items are laid out three per row, rounded up. For example, 7 items give 7/3 = 2
			// remainder 1, so 3 rows; in the last row only index 6 is filled and the other two
			// slots are made invisible, which keeps the columns aligned.
			int length = 0;
			if (category.items.length % 3 == 0) {
				length = category.items.length / 3;
			} else {
				length = category.items.length / 3 + 1;
			}
			for (int j = 0; j < length; j++) {
				View lineView = LayoutInflater.from(mContext).inflate(R.layout.view_yiji_contem_line, null);
				textView[0] = (TextView) lineView.findViewById(R.id.tv0);
				textView[0].setTextColor(AppConfig.themeColor);
				CommonUtils.setRoundBackground(textView[0], 4, left, top);
				textView[1] = (TextView) lineView.findViewById(R.id.tv1);
				textView[1].setTextColor(AppConfig.themeColor);
				CommonUtils.setRoundBackground(textView[1], 4, left, top);
				textView[2] = (TextView) lineView.findViewById(R.id.tv2);
				textView[2].setTextColor(AppConfig.themeColor);
				CommonUtils.setRoundBackground(textView[2], 4, left, top);
				for (int k = 0; k < 3; k++) {
					// This is the flat item index for column k of row j. The tag stores it with
					// the category index so the listener can look the text up again.
					int index = j * 3 + k;
					if (index < category.items.length) {
						textView[k].setText(category.items[index]);
						textView[k].setTag(new ItemTag(i, index));
						textView[k].setOnClickListener(yiOrJiClickListener);
					} else {
						textView[k].setVisibility(View.INVISIBLE);
					}
				}
				// Only the category's last row shows its bottom divider.
				if (j == length - 1) {
					lineView.findViewById(R.id.iv_bottom_line).setVisibility(View.VISIBLE);
				} else {
					lineView.findViewById(R.id.iv_bottom_line).setVisibility(View.GONE);
				}
				lineLayout.addView(lineView);
			}
			mLlContent.addView(contentView);

		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
		case R.id.btn_back:
			// When the manager reports a top-activity index of 0, MainActivity is started before
			// this screen closes, so leaving still lands on the main screen.
			if (ApplicationManager.getInstance().getTopActivityIndex() == 0) {
				Intent home = new Intent(this, MainActivity.class);
				startActivity(home);
			}
			close();
			break;
		case R.id.rl_yi:
			mIsYi = true;
			updateTabs();
			break;
		case R.id.rl_ji:
			mIsYi = false;
			updateTabs();
			break;
		}
	}
	
	/**
	 * The selected tab gets 18dp text at full opacity and its underline; the other gets 16dp text
	 * at 0.8 alpha with its underline gone. The grids are not rebuilt.
	 */
	private void updateTabs() {
		if (mIsYi) {
			mTvYi.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			com.nineoldandroids.view.ViewHelper.setAlpha(mTvYi, 1f);
			mTvJi.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			com.nineoldandroids.view.ViewHelper.setAlpha(mTvJi, 0.8f);
			mIvYiLine.setVisibility(View.VISIBLE);
			mIvJiLine.setVisibility(View.GONE);
		} else {
			mTvYi.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			com.nineoldandroids.view.ViewHelper.setAlpha(mTvYi, 0.8f);
			mTvJi.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			com.nineoldandroids.view.ViewHelper.setAlpha(mTvJi, 1f);
			mIvYiLine.setVisibility(View.GONE);
			mIvJiLine.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mContentView != null) {
			mContentView.onResume();
		}
		StatisticsUtils.logEvent("page_view", -11202, 4, 0, "", "");
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mContentView != null) {
			mContentView.onPause();
		}
	}

	/**
	 * Sends the tapped label's text, the current tab as isYi, and the reference date from initDate
	 * to ChooseDayActivity.
	 */
	private View.OnClickListener yiOrJiClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			ItemTag tag = (ItemTag) v.getTag();
			Intent intent = new Intent(mContext, ChooseDayActivity.class);
			intent.putExtra("selectedYiji", mCategorys.get(tag.groupIndex).items[tag.itemIndex]);
			intent.putExtra("isYi", mIsYi);
			intent.putExtra("year", mYear);
			intent.putExtra("month", mMonth);
			intent.putExtra("date", mDate);

			startActivity(intent);
		}
	};

	/**
	 * Holds an icon resource, a category title and the item labels shown in its grid.
	 */
	class YiJiCategory {
		int iconRes = -1;
		String title;
		String[] items;

		public YiJiCategory(int iconRes, String title, String[] items) {
			super();
			this.iconRes = iconRes;
			this.title = title;
			this.items = items;
		}
	}
	/**
	 * Attached as each label's tag; records which category, and which item in it, the label shows.
	 */
	private class ItemTag {
		 ItemTag(int groupIdx, int itemIdx) {
			this.groupIndex = groupIdx;
			this.itemIndex = itemIdx;
		}

		int groupIndex;
		int itemIndex;
	}

}
