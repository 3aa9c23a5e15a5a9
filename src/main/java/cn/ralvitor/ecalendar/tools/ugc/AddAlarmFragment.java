/*
 * Hosts a two-tab alarm editor: tab 0 shows an AlarmNormalView and tab 1 a PollAlarmSettingPanel,
 * each built on first use with the host intent's "data_id" and swapped into one content container.
 * The root view is inflated once and reused across view recreations. The starting tab comes from
 * the intent's "tabId", and an existing record id hides the tab indicator. The host activity
 * drives it through confirmAndClose, closeHost, onBackPressed and pauseContent, which require the
 * host to be an EFragmentActivity.
 */
package cn.ralvitor.ecalendar.tools.ugc;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.alarm.AlarmNormalView;
import cn.ralvitor.ecalendar.tools.alarm.PollAlarmSettingPanel;

public class AddAlarmFragment extends Fragment implements View.OnClickListener {
	private TextView normalTab;
	private TextView pollTab;
	private ViewGroup indicatorLayout;
	private LinearLayout contentLayout;

	private View rootView = null;
	private Activity hostActivity = null;
	private int tabIndex = 0;
	private int dataId = -1;

	private AlarmNormalView normalView;
	private PollAlarmSettingPanel pollView;

	public static AddAlarmFragment newInstance() {
		return new AddAlarmFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built once; on later calls it is detached from its old parent first, because
		// Android throws if a view that already has a parent is added to another.
		if (rootView == null) {
			hostActivity = getActivity();
			rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_add_alarm, null);
			// readArguments must run before setupContent, which reads tabIndex and dataId.
			readArguments();
			bindViews();
			setupContent();
		} else {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void readArguments() {
		tabIndex = hostActivity.getIntent().getIntExtra("tabId", 0);
		// -1 is the default and means no existing record is being edited.
		dataId = hostActivity.getIntent().getIntExtra("data_id", -1);
	}

	private void bindViews() {
		normalTab = (TextView) rootView.findViewById(R.id.tv_normal);
		normalTab.setOnClickListener(this);
		pollTab = (TextView) rootView.findViewById(R.id.tv_poll);
		pollTab.setOnClickListener(this);
		indicatorLayout = (ViewGroup) rootView.findViewById(R.id.ll_indicator);
		contentLayout = (LinearLayout) rootView.findViewById(R.id.ll_contains);
	}

	private void setupContent() {
		selectTab(tabIndex);

		// Any id other than -1 means an existing record, and the indicator is hidden.
		if (dataId != -1) {
			hideIndicator();
		}

		showContent(tabIndex);
	}

	private void showContent(int index) {
		// Both views are kept in fields, so switching back re-adds the same instance instead of
		// building a new one.
		contentLayout.removeAllViews();
		if (index == 0) {
			if (normalView == null) {
				normalView = new AlarmNormalView(hostActivity, dataId);
			}
			contentLayout.addView(normalView.getRootView());
		} else {
			if (pollView == null) {
				pollView = new PollAlarmSettingPanel(hostActivity, dataId);
			}
			contentLayout.addView(pollView.getRootView());
		}
	}

	public void closeHost() {
		((EFragmentActivity) hostActivity).close();
	}

	public void confirmAndClose() {
		// Stays false when the current tab's view was never built, so nothing closes.
		boolean canClose = false;
		if (tabIndex == 0) {
			if (normalView != null) {
				canClose = normalView.save();
			}
		} else {
			if (pollView != null) {
				canClose = pollView.save();
			}
		}
		// RESULT_OK is set only after a save that returned true; a failed save leaves the screen
		// open.
		if (canClose) {
			hostActivity.setResult(Activity.RESULT_OK);
			((EFragmentActivity) hostActivity).close();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == normalTab) {
			// Tapping the tab that is already selected does nothing.
			if (tabIndex != 0) {
				selectTab(0);
			}
		} else if (v == pollTab) {
			if (tabIndex != 1) {
				selectTab(1);
			}
		}
	}

	private void hideIndicator() {
		indicatorLayout.setVisibility(View.GONE);
	}

	public void selectTab(int index) {
		tabIndex = index;
		updateTabStyles();
		showContent(tabIndex);
	}

	private void updateTabStyles() {
		// The selected tab gets a theme-colored rounded background (13 dp radius) and white text;
		// the other gets a transparent square background and dark text. The keyboard of the view
		// being hidden is dismissed first.
		if (tabIndex == 0) {
			if (pollView != null) pollView.hideKeyboard();

			CommonUtils.setRoundBackground(normalTab, 0, 0, 0,
					AppConfig.themeColor,
					AppConfig.themeColor,
					CommonUtils.dip2px(hostActivity, 13f));
			normalTab.setTextColor(getResources().getColor(R.color.white));

			CommonUtils.setRoundBackground(pollTab, 0, 0, 0,
					getResources().getColor(R.color.trans),
					getResources().getColor(R.color.trans),
					0);
			pollTab.setTextColor(getResources().getColor(R.color.color_222222));
		} else {
			if (normalView != null) normalView.hideKeyboard();

			CommonUtils.setRoundBackground(pollTab, 0, 0, 0,
					AppConfig.themeColor,
					AppConfig.themeColor,
					CommonUtils.dip2px(hostActivity, 13f));
			pollTab.setTextColor(getResources().getColor(R.color.white));

			CommonUtils.setRoundBackground(normalTab, 0, 0, 0,
					getResources().getColor(R.color.trans),
					getResources().getColor(R.color.trans),
					0);
			normalTab.setTextColor(getResources().getColor(R.color.color_222222));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the view of the visible tab is refreshed, and only if it has been built.
		if (tabIndex == 0) {
			if (normalView != null) normalView.refresh();
		} else if (pollView != null) {
			pollView.refreshRing();
		}
	}

	/**
	 * Closes without saving and always reports the back press as handled.
	 */
	public boolean onBackPressed() {
		((EFragmentActivity) hostActivity).close();
		return true;
	}

	public void pauseContent() {
		// Both views are checked because either may hold the keyboard.
		if (normalView != null) normalView.hideKeyboard();
		if (pollView != null) pollView.hideKeyboard();
	}
}
