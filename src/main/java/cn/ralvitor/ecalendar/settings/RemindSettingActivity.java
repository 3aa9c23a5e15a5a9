/*
 * Shows and edits the app's reminder settings: ringtone, mute or ringing, festival and solar-term
 * reminders, life and push notices, weather notices and the daily push time. Each row click in
 * onClick flips a boolean field, mirrors it into its CheckBox and writes it to remindPrefs,
 * settingsPrefs or a DateSaver, sometimes also broadcasting an action or rescheduling the weather
 * alarm. Times go through ChoiceDialog presets or a WheelPickerDialog; festival times are also
 * written through DBManager. The fields loaded in initViews must be set before the refresh methods
 * run, since those methods read the fields to decide visibility.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.charging.ChargeSettingActivity;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.DateSaver;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.common.WeatherNoticeScheduler;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.tools.wheel.WheelPickerDialog;

import java.io.File;

public class RemindSettingActivity extends EFragmentActivity implements OnClickListener {

	/**
	 * Display texts refreshed from stored preferences whenever the matching setting changes.
	 */
	private TextView ringNameText, remindWayText, everydayPushTimeText, festivalTimeText;

	private CheckBox weatherNoticeBox;
	private boolean weatherNotice;

	private LinearLayout remindWayLayout, ringLayout, festivalLayout, festivalTimeLayout, lifeLayout,
			everydayPushLayout, everydayPushTimeLayout, weatherNoticeLayout, pushNoticeLayout;
	private CheckBox festivalBox, jieqiBox, lifeBox, everydayPushBox, pushNoticeBox;

	private LinearLayout otherContainer;
	/**
	 * Taken from the launching Intent; when false the ringtone and other-settings containers are
	 * hidden.
	 */
	private boolean showOtherSettings;

	private ChoiceDialog remindTimeDialog;
	private String[] remindTimeItems, remindWayOptions;
	private WheelPickerDialog timePicker;

	/**
	 * Each boolean mirrors a stored setting and is flipped locally on click, then written back, so
	 * the field and the stored value stay in step only while this activity is the sole writer.
	 */
	private boolean systemFestival;

	private LinearLayout jieqiLayout;

	private boolean jieqiRemind = true;

	private DateSaver jieqiSetting;
	private LinearLayout ringtoneContainer;
	private DBManager alarmHelper;
	private View chargingProtectionView;

	private boolean lifeRemind = true;

	private boolean everydayPush;

	/**
	 * remindWayOptions must exist before initViews, because initViews ends with refreshRemindWay,
	 * which indexes that array; the extra defaults to true, so all sections show when the caller
	 * passes nothing.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remind_setting_activity);
		showOtherSettings = getIntent().getBooleanExtra("KEY_SHOW_OTHER_SETING", true);
		alarmHelper = DBManager.getInstance(this);
		remindWayOptions = new String[] { getString(R.string.mute), getString(R.string.ringing) };
		initViews();
	}

	private void initViews() {
		LinearLayout rootView = (LinearLayout) findViewById(R.id.ll_root);
		setTheme(rootView);
		ETIconButtonTextView backBtn = (ETIconButtonTextView) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(this);
		ringtoneContainer = (LinearLayout) findViewById(R.id.ringtone_container);
		remindWayLayout = (LinearLayout) findViewById(R.id.ll_remind_way);
		remindWayText = (TextView) findViewById(R.id.tv_remind_way);

		otherContainer = (LinearLayout) findViewById(R.id.other_container);
		ringLayout = (LinearLayout) findViewById(R.id.linearLayout_me_ring);
		ringNameText = (TextView) findViewById(R.id.tv_me_ring);
		chargingProtectionView = findViewById(R.id.ll_charging_protection_setting);
		chargingProtectionView.setOnClickListener(this);
		ringLayout.setOnClickListener(this);
		remindWayLayout.setOnClickListener(this);
		refreshRingtoneName();

		festivalLayout = (LinearLayout) findViewById(R.id.linearLayout_system_festival);
		festivalTimeLayout = (LinearLayout) findViewById(R.id.linearLayout_me_festival_time);
		festivalBox = (CheckBox) findViewById(R.id.cb_system_festival);
		festivalLayout.setOnClickListener(this);
		festivalTimeLayout.setOnClickListener(this);
		festivalTimeText = (TextView) findViewById(R.id.tv_me_festival_time);
		// systemFestival must be loaded before refreshFestivalTime, which reads the field to show
		// or hide the time row.
		systemFestival = remindPrefs.isSystemFestivalRemindOn();
		festivalBox.setChecked(systemFestival);
		refreshFestivalTime();

		jieqiLayout = (LinearLayout) findViewById(R.id.linearLayout_jieqi);
		jieqiLayout.setOnClickListener(this);
		jieqiBox = (CheckBox) findViewById(R.id.cb_jieqi);
		jieqiSetting = new DateSaver(this);
		jieqiRemind = jieqiSetting.getJieqiRemind();
		jieqiBox.setChecked(jieqiRemind);

		lifeLayout = (LinearLayout) findViewById(R.id.ll_life);
		lifeLayout.setOnClickListener(this);
		lifeBox = (CheckBox) findViewById(R.id.cb_life);
		// Notice type 1 holds the life reminder; the push notice below uses type 10000 in the same
		// store.
		lifeRemind = settingsPrefs.isNoticeEnabled(1);
		lifeBox.setChecked(lifeRemind);

		weatherNoticeLayout = (LinearLayout) findViewById(R.id.ll_weather_notice);
		weatherNoticeLayout.setOnClickListener(this);
		weatherNoticeBox = (CheckBox) findViewById(R.id.cb_weather_notice);
		weatherNotice = settingsPrefs.isWeatherNoticeOn();
		weatherNoticeBox.setChecked(weatherNotice);

		everydayPushLayout = (LinearLayout) findViewById(R.id.ll_everyday_push);
		everydayPushLayout.setOnClickListener(this);
		everydayPushBox = (CheckBox) findViewById(R.id.cb_everyday_push);
		everydayPushTimeLayout = (LinearLayout) findViewById(R.id.ll_everyday_push_time);
		everydayPushTimeLayout.setOnClickListener(this);
		everydayPushTimeText = (TextView) findViewById(R.id.tv_everyday_push_time);
		// Loaded before refreshEverydayPushTime for the same reason as systemFestival.
		everydayPush = settingsPrefs.isEverydayPushOn();
		everydayPushBox.setChecked(everydayPush);
		refreshEverydayPushTime();

		pushNoticeLayout = (LinearLayout) findViewById(R.id.ll_push_notice);
		pushNoticeLayout.setOnClickListener(this);
		pushNoticeBox = (CheckBox) findViewById(R.id.cb_push_notice);
		pushNotice = settingsPrefs.isNoticeEnabled(10000);
		pushNoticeBox.setChecked(pushNotice);

		CommonUtils.applyThemeColor(backBtn, this);
		CommonUtils.applyThemeColor((TextView) findViewById(R.id.tv_title), this);
		otherContainer.setVisibility(showOtherSettings ? View.VISIBLE : View.GONE);
		ringtoneContainer.setVisibility(showOtherSettings ? View.VISIBLE : View.GONE);
		refreshRemindWay();
	}

	/**
	 * Toggle cases persist the new value immediately; there is no save step when leaving the
	 * screen.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btn_back:
			close();
			break;
		case R.id.linearLayout_me_ring:
			intent = new Intent();
			intent.setClass(this, NewChooseRingActivity.class);
			// Passes the current ring path so the chooser can mark it; the chosen name is picked
			// up again in onResume.
			intent.putExtra("selectedPath", remindPrefs.getRingPath());
			intent.putExtra("activityComeFrom", "RemindSettingActivity");
			startActivity(intent);
			break;
		case R.id.ll_everyday_push:
			everydayPush = !everydayPush;
			everydayPushBox.setChecked(everydayPush);
			settingsPrefs.setEverydayPushOn(everydayPush);
			// Turning the daily push off cancels the weather alarm and turning it on schedules it,
			// so the alarm state follows the switch.
			if (!everydayPush) {
				WeatherNoticeScheduler.getInstance(ApplicationManager.sContext).cancelAlarm();
			} else {
				WeatherNoticeScheduler.getInstance(ApplicationManager.sContext).scheduleWeatherNotice();
			}
			refreshEverydayPushTime();
			// Records that the user has set this option, separately from its on or off value.
			settingsPrefs.markEverydayPushSet(1);
			break;
		case R.id.ll_remind_way:
			showRemindWayDialog();
			break;
		case R.id.ll_everyday_push_time:
			showTimePicker(2);
			break;
		case R.id.linearLayout_system_festival:
			systemFestival = !systemFestival;
			remindPrefs.setSystemFestivalRemindOn(systemFestival);
			festivalBox.setChecked(systemFestival);
			refreshFestivalTime();

			if (systemFestival) {
				UmengStats.logSettingsStart(this, "reminder", "systemOn");
			} else {
				UmengStats.logSettingsStart(this, "reminder", "systemOff");
			}

			// Lets other components react to the festival reminder change; jieqi changes use their
			// own action.
			sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_RingStateChanged"));
			break;
		case R.id.linearLayout_me_festival_time:
			showRemindTimeDialog();
			break;
		case R.id.ll_charging_protection_setting:
			ChargeSettingActivity.launch(this, false);
			break;
		case R.id.linearLayout_jieqi:
			jieqiRemind = !jieqiRemind;
			jieqiSetting.setJieqiRemind(jieqiRemind);
			jieqiBox.setChecked(jieqiRemind);
			sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_JIEQI_REMIND_STATE_CHANGED"));
			break;
		// Weather notice, life and push notice toggles only persist the flag; nothing is
		// rescheduled or broadcast here.
		case R.id.ll_weather_notice:
			weatherNotice = !weatherNotice;
			weatherNoticeBox.setChecked(weatherNotice);
			settingsPrefs.setWeatherNoticeOn(weatherNotice);
			break;
		case R.id.ll_life:
			lifeRemind = !lifeRemind;
			lifeBox.setChecked(lifeRemind);
			settingsPrefs.setNoticeEnabled(1, lifeRemind);
			break;
		case R.id.ll_push_notice:
			pushNotice = !pushNotice;
			pushNoticeBox.setChecked(pushNotice);
			settingsPrefs.setNoticeEnabled(10000, pushNotice);
			break;
		default:
			break;
		}
	}

	// Festival remind time is stored as hour * 100 + minute
	private void showFestivalTime(int remindTime) {
		festivalTimeText.setText(CommonUtils.formatHourMinute(remindTime / 100, remindTime % 100));
	}

	/**
	 * A stored value of -1 means no time was chosen and is shown as 1000, which is 10:00.
	 */
	private void refreshFestivalTime() {
		if (systemFestival) {
			festivalTimeLayout.setVisibility(View.VISIBLE);
			int remindTime = settingsPrefs.getFestivalRemindTime() == -1 ? 1000 : settingsPrefs.getFestivalRemindTime();
			showFestivalTime(remindTime);
		} else {
			festivalTimeLayout.setVisibility(View.GONE);
		}
	}

	// Everyday push time is stored as minutes of the day
	private void showEverydayPushTime(int remindTime) {
		everydayPushTimeText.setText(CommonUtils.formatHourMinute(remindTime / 60, remindTime % 60));
	}

	/**
	 * The stored minutes are shown as-is with no -1 fallback, e.g. 510 becomes 8:30.
	 */
	private void refreshEverydayPushTime() {
		if (everydayPush) {
			everydayPushTimeLayout.setVisibility(View.VISIBLE);
			int remindTime = settingsPrefs.getEverydayPushTime();
			showEverydayPushTime(remindTime);
		} else {
			everydayPushTimeLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Checked row for the festival time dialog, written by computeRemindTimeIndex just before the
	 * dialog is built.
	 */
	private int remindTimeIndex = -1;

	// type 1: festival remind time, type 2: everyday push time
	private void computeRemindTimeIndex(int remindTime, int type) {
		int hour, minute;
		// An unset time, -1, checks row 2 for type 2 and row 0 for type 1.
		if (remindTime == -1) {
			remindTimeIndex = type == 2 ? 2 : 0;
			return;
		} else {
			if (type == 2) {
				hour = remindTime / 60;
				minute = remindTime % 60;
			} else {
				hour = remindTime / 100;
				minute = remindTime % 100;
			}
		}
		// Only exact 10:00, 9:00 and 8:00 match a preset row; anything else checks row 3, e.g.
		// festival 930 gives hour 9, minute 30, so row 3.
		if (hour == 10 && minute == 0) {
			remindTimeIndex = 0;
		} else if (hour == 9 && minute == 0) {
			remindTimeIndex = 1;
		} else if (hour == 8 && minute == 0) {
			remindTimeIndex = 2;
		} else {
			remindTimeIndex = 3;
		}
	}

	/**
	 * Only festival times come through here, so the index is computed with type 1 and the
	 * hour*100+minute encoding.
	 */
	private void showRemindTimeDialog() {
		int remindTime = settingsPrefs.getFestivalRemindTime();
		computeRemindTimeIndex(remindTime, 1);
		// The four labels are built once and reused on later openings.
		if (remindTimeItems == null) {
			remindTimeItems = new String[] { getString(R.string.remind_time_1), getString(R.string.remind_time_2),
					getString(R.string.remind_time_3), getString(R.string.remind_time_4) };
		}
		remindTimeDialog = new ChoiceDialog(this);
		remindTimeDialog.setSingleChoiceItems(remindTimeItems, new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					// Preset rows update the database through alarmHelper and the preference, then
					// the text, so all three show the same time.
					alarmHelper.updateFestivalRemindTime(10, 0, 0);
					settingsPrefs.setFestivalRemindTime(1000);
					showFestivalTime(1000);
					break;
				case 1:
					alarmHelper.updateFestivalRemindTime(9, 0, 0);
					settingsPrefs.setFestivalRemindTime(900);
					showFestivalTime(900);
					break;
				case 2:
					alarmHelper.updateFestivalRemindTime(8, 0, 0);
					settingsPrefs.setFestivalRemindTime(800);
					showFestivalTime(800);
					break;
				case 3:
					// Row 3 opens the wheel picker for a custom festival time, and the list dialog
					// is closed below as for the other rows.
					showTimePicker(1);
					break;
				default:
					break;
				}

				remindTimeDialog.cancel();
			}
		}, remindTimeIndex);
		remindTimeDialog.show();
	}

	/**
	 * The stored remind way is both the checked row and the value written back, so positions 0 and
	 * 1 map straight onto the stored mute or ringing values.
	 */
	private void showRemindWayDialog() {
		int remindWay = settingsPrefs.getRemindWay();
		final ChoiceDialog dialog = new ChoiceDialog(this);
		dialog.setSingleChoiceItems(remindWayOptions, new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					settingsPrefs.setRemindWay(0);
					break;
				case 1:
					settingsPrefs.setRemindWay(1);
					break;
				}
				refreshRemindWay();
				dialog.cancel();
			}
		}, remindWay);
		dialog.show();
	}

	private void refreshRemindWay() {
		int remindWay = settingsPrefs.getRemindWay();
		// getRemindWay must return 0 or 1, since it indexes the two-entry remindWayOptions array.
		remindWayText.setText(remindWayOptions[remindWay]);
	}

	/**
	 * type 1 edits the festival time and type 2 the daily push time; any other type starts the
	 * wheels at 10:00.
	 */
	private void showTimePicker(final int type) {
		int initHour = 10, initMinuter = 0;
		if (type == 1) {
			initHour = settingsPrefs.getFestivalRemindHour();
			initMinuter = settingsPrefs.getFestivalRemindMinute();
		} else if (type == 2) {
			int everydayPushTime = settingsPrefs.getEverydayPushTime();
			// Minutes of the day are split back into the picker's start values, e.g. 465 gives 7
			// and 45.
			initHour = everydayPushTime / 60;
			initMinuter = everydayPushTime % 60;
		}

		timePicker = new WheelPickerDialog(this, initHour, initMinuter);
		timePicker.initTimeWheels();
		timePicker.setTitleText(getResources().getString(R.string.select_time_title));
		timePicker.setPositiveButton(getResources().getString(R.string.btn_ok), new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker is dismissed first; its hour and minute fields are still read after
				// cancel.
				timePicker.cancel();

				if (type == 1) {
					alarmHelper.updateFestivalRemindTime(timePicker.hour, timePicker.minute, 0);
					// The same 7:45 pick is stored as 745 for festivals but as 465 for the daily
					// push, matching each setting's encoding.
					settingsPrefs.setFestivalRemindTime(timePicker.hour * 100 + timePicker.minute);
					showFestivalTime(timePicker.hour * 100 + timePicker.minute);
				} else if (type == 2) {
					settingsPrefs.setEverydayPushTime(timePicker.hour * 60 + timePicker.minute);
					showEverydayPushTime(timePicker.hour * 60 + timePicker.minute);
					// Cancelling before scheduling replaces the existing weather alarm with one at
					// the new time.
					WeatherNoticeScheduler.getInstance(ApplicationManager.sContext).cancelAlarm();
					WeatherNoticeScheduler.getInstance(ApplicationManager.sContext).scheduleWeatherNotice();
				}
			}
		});
		timePicker.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
		timePicker.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here makes the ringtone label follow a choice made in NewChooseRingActivity
		// once this screen returns.
		refreshRingtoneName();
		StatisticsUtils.logEvent("page_view", -403, 15, 0, "", "");
	}

	private void refreshRingtoneName() {
		String path = remindPrefs.getRingPath();
		String name = remindPrefs.getRingName();
		// The label depends on whether the file at the stored path exists, not only on the stored
		// name.
		File file = new File(path);
		if (!file.exists()) {
			// A missing ring file shows the fixed default label instead of the stored name.
			ringNameText.setText("默认");
		} else {
			ringNameText.setText(name);
		}
	}

	/**
	 * Overwritten from settingsPrefs in initViews before any click can read it.
	 */
	private boolean pushNotice = true;

}
