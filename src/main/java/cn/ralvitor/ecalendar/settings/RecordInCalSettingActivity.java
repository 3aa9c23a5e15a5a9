/*
 * Settings screen for whether records appear in the calendar. A master row turns the display on or
 * off. While it is on, three rows for tasks, notes and festivals each toggle their own flag in
 * AppSettings. While it is off, their check icons are hidden, their titles turn gray and taps on
 * them are ignored. Every change is written to AppSettings at once, sets
 * CalendarFragment.isSyncPending and broadcasts a month-widget update intent.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.CalendarFragment;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * Settings for showing records in the calendar. There is one master switch (isRecordsShownInCalendar)
 * and three per-row flags, 94, 95 and 96.
 */
public class RecordInCalSettingActivity extends EFragmentActivity implements View.OnClickListener {
	private LinearLayout rootLayout;
	private ETIconButtonTextView backButton;
	private ImageView showInCalIcon;
	private RelativeLayout syncCalendarItem;
	private View item1;
	private View item2;
	private View item3;
	private LinearLayout itemContainer;
	/**
	 * Parallel to itemTitles: indexes 0, 1 and 2 belong to item1, item2 and item3, whose flags are
	 * 94, 95 and 96.
	 */
	private ImageView[] checkIcons;
	private TextView[] itemTitles;
	private AppSettings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_record_in_cal_setting);
		rootLayout = (LinearLayout) findViewById(R.id.LinearLayout_root);
		setTheme(rootLayout);
		initViews();
	}

	private void initViews() {
		settings = AppSettings.getInstance(ApplicationManager.sContext);

		itemContainer = (LinearLayout) findViewById(R.id.linearLayout1);
		item1 = findViewById(R.id.layout_item_1);
		item2 = findViewById(R.id.layout_item_2);
		item3 = findViewById(R.id.layout_item_3);
		syncCalendarItem = (RelativeLayout) findViewById(R.id.linearLayout_settings_syscalendarbutton);
		showInCalIcon = (ImageView) findViewById(R.id.iv_record_show_in_cal);
		backButton = (ETIconButtonTextView) findViewById(R.id.button_back);
		item1.setOnClickListener(this);
		item2.setOnClickListener(this);
		item3.setOnClickListener(this);
		syncCalendarItem.setOnClickListener(this);
		backButton.setOnClickListener(this);

		// Every row layout reuses the same child ids, so icons and titles are looked up inside
		// each row view rather than in the activity.
		checkIcons = new ImageView[]{(ImageView) item1.findViewById(R.id.iv_check),(ImageView) item2.findViewById(R.id.iv_check),(ImageView) item3.findViewById(R.id.iv_check)};
		itemTitles = new TextView[]{(TextView) item1.findViewById(R.id.tv_title),(TextView) item2.findViewById(R.id.tv_title),(TextView) item3.findViewById(R.id.tv_title)};

		itemTitles[0].setText(R.string.task_str);
		itemTitles[1].setText(R.string.note_str);
		itemTitles[2].setText(R.string.fes_str);
		
		
		TextView tipView = (TextView) item3.findViewById(R.id.tv_des);
		tipView.setVisibility(View.VISIBLE);
		// Only the third row shows a description line.
		tipView.setText(R.string.record_show_in_cal_tip0);
		
		boolean enabled = settings.isRecordsShownInCalendar();

		showInCalIcon.setImageResource(enabled ? R.drawable.check_true : R.drawable.check_false);

		// Row icons are set from their flags even while the master switch is off; only their
		// visibility depends on it.
		checkIcons[0].setImageResource((settings.isSettingFlag(94) ? R.drawable.check_box_sel : R.drawable.check_box_bg));
		checkIcons[1].setImageResource((settings.isSettingFlag(95) ? R.drawable.check_box_sel : R.drawable.check_box_bg));
		checkIcons[2].setImageResource((settings.isSettingFlag(96) ? R.drawable.check_box_sel : R.drawable.check_box_bg));

		// The same greying loop runs in onClick with the new value whenever the master row is
		// toggled.
		int color = enabled ? R.color.black : R.color.gray3;
		for (int i = 0; i < 3; i++) {
			checkIcons[i].setVisibility(enabled ? View.VISIBLE : View.GONE);
			itemTitles[i].setTextColor(ApplicationManager.sContext.getResources().getColor(color));
		}

		CommonUtils.applyIconFont(backButton, this);
		CommonUtils.applyTextFont((TextView) findViewById(R.id.textView1),this);
	}

	@Override
	public void onClick(View v) {
		// The settings object is fetched again on every click instead of relying on the field set
		// in initViews.
		settings = AppSettings.getInstance(ApplicationManager.sContext);
		if (v == backButton) {
			close();
		} else if (v == syncCalendarItem) {// 切换记录是否在日历中显示
			// Flipping the master switch leaves the three row flags untouched, so switching it
			// back on restores their earlier values.
			boolean isSettingChecked = !settings.isRecordsShownInCalendar();
			settings.setRecordsShownInCalendar(isSettingChecked);
			showInCalIcon.setImageResource(isSettingChecked ? R.drawable.check_true : R.drawable.check_false);
			
			int color = isSettingChecked ? R.color.black : R.color.gray3;
			for (int i = 0; i < 3; i++) {
				checkIcons[i].setVisibility(isSettingChecked ? View.VISIBLE : View.GONE);
				itemTitles[i].setTextColor(ApplicationManager.sContext.getResources().getColor(color));
			}
			
			sendBroadcast(new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_WIDGET_MONTH_UPDATE"));
			CalendarFragment.isSyncPending = true;
		} else if (!settings.isRecordsShownInCalendar()) {// Rows are greyed out while the master switch is off.
		} else if (v == item1) {// 事务
			// Each row flips its own flag, updates its icon, stores the new value, marks the
			// calendar for sync and broadcasts the widget update. Rows 95 and 96 repeat the same
			// steps.
			boolean isSettingChecked = !settings.isSettingFlag(94);
			checkIcons[0].setImageResource(isSettingChecked? R.drawable.check_box_sel:R.drawable.check_box_bg);
			settings.setSettingFlag(94, isSettingChecked);
			CalendarFragment.isSyncPending = true;
			sendBroadcast(new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_WIDGET_MONTH_UPDATE"));
		}else if (v == item2) {// 日记
			boolean isSettingChecked = !settings.isSettingFlag(95);
			checkIcons[1].setImageResource(isSettingChecked? R.drawable.check_box_sel:R.drawable.check_box_bg);
			settings.setSettingFlag(95, isSettingChecked);
			CalendarFragment.isSyncPending = true;
			sendBroadcast(new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_WIDGET_MONTH_UPDATE"));
		}else if (v == item3) {// 节日
			boolean isSettingChecked = !settings.isSettingFlag(96);
			checkIcons[2].setImageResource(isSettingChecked? R.drawable.check_box_sel:R.drawable.check_box_bg);
			settings.setSettingFlag(96, isSettingChecked);
			CalendarFragment.isSyncPending = true;
			sendBroadcast(new Intent("cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_WIDGET_MONTH_UPDATE"));
		}
		
	}
	@Override
	protected void refreshTheme() {
		super.refreshTheme();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// The back key goes through close() and then still passes the event on to the
			// superclass.
			close();
		}
		return super.onKeyDown(keyCode, event);
	}

}
