/*
 * Shows one reminder alarm loaded by row id from the schedule database, works out its next ring
 * time and renders its time, title, repeat or rotation schedule, snooze interval, ring name and a
 * live countdown. onCreate reads the id and today's date, binds the views, then loadAlarm builds
 * alarmBean and updateViews paints every section from it. Handler message 0 drives a one-second
 * tick into refreshCountdown, which reloads and repaints once the target time has passed. The
 * switch, edit and delete paths each change the stored row and then either repaint in place or
 * close the screen, and switch and delete also notify RefreshManager.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarBeanFactory;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.MyGestureView;
import cn.ralvitor.ecalendar.common.ShareUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.AlarmCalc;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmItemBean;
import cn.ralvitor.ecalendar.tools.alarm.PollAlarmBean;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.tools.share.ShareTypeResources;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * alarmBean is the one model that every render method reads, so each of them assumes initData
 * found a row; without one the screen closes before anything is rendered.
 */
public class NoticeDetailActivity extends EFragmentActivity implements View.OnClickListener {

	private Activity activity;
	
	private LinearLayout pollLayout,pollContentLayout;

	private ShareDialog shareDialog;

	/**
	 * Row id read once in initDate; edit, toggle and delete later use alarmBean.id, which
	 * loadAlarm copies from the first column of the same row.
	 */
	private int dataId;
	/**
	 * Replaced on each successful loadAlarm; holds the stored columns plus derived fields
	 * (nextRemindTimeMills, next date parts, nextString, jiangeDays, isTodayAlarmButPassed) that
	 * the countdown and share text depend on.
	 */
	private AlarmItemBean alarmBean;

	private ConfirmDialog2 commonDialog;

	private TextView textTitle,timeView, repeatView, napView, ringView, detailTimeView,pollAlarmView;
	private ETIconButtonTextView btnBack, btnEdit, btnMore;
	private TextView titleView;
	private Button switchButton;

	private RelativeLayout repeatLayout;

	/**
	 * Today's date taken once in initDate as a 1-based month, for example getMonth() 0 becomes 1.
	 * It is never refreshed, so every day-gap calculation in loadAlarm counts from the day the
	 * screen was created.
	 */
	private int year, month, day;

	/**
	 * Rotation labels indexed by PollAlarmBean.pollType; both lookups first force pollType into
	 * 0..3, so this array has to hold at least four entries.
	 */
	private String[] pollTypes;

	/**
	 * Unit labels that refreshCountdown appends after each countdown number.
	 */
	private String dayUnit, hourUnit, minUnit, secUnit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.activity_noticedetail);
		initDate();
		initStrings();
		initViews();
		initData();
	}

	private void initDate() {
		dataId = getIntent().getIntExtra("dataId", -1);
		Date date = new Date();
		year = date.getYear() + 1900;
		month = date.getMonth() + 1;
		day = date.getDate();
	}

	private void initStrings() {
		dayUnit = getResources().getString(R.string.day);
		hourUnit = getResources().getString(R.string.hour);
		minUnit = getResources().getString(R.string.min);
		secUnit = getResources().getString(R.string.sec);
		pollTypes = activity.getResources().getStringArray(R.array.alarm_poll_type);
	}

	private void initViews() {
		setTheme((LinearLayout) findViewById(R.id.ll_root));
		timeView = (TextView) findViewById(R.id.tv_time);
		btnBack = (ETIconButtonTextView) findViewById(R.id.btn_back);
		btnEdit = (ETIconButtonTextView) findViewById(R.id.btn_edit);
		btnMore = (ETIconButtonTextView) findViewById(R.id.btn_more);
		titleView = (TextView) findViewById(R.id.title);
		btnBack.setOnClickListener(this);
		btnEdit.setOnClickListener(this);
		btnMore.setOnClickListener(this);
		
		CommonUtils.setThemeColor(btnBack, activity);
		CommonUtils.setThemeColor(btnEdit, activity);
		CommonUtils.setThemeColor(btnMore, activity);
		CommonUtils.setThemeColor(titleView, activity);

		switchButton = (Button) findViewById(R.id.cb_noticeswitch);
		switchButton.setOnClickListener(this);
		detailTimeView = (TextView) findViewById(R.id.tv_detail_time);

		repeatLayout = (RelativeLayout) findViewById(R.id.rl_repeat);
		repeatView = (TextView) findViewById(R.id.tv_repeat);
		napView = (TextView) findViewById(R.id.tv_nap);
		ringView = (TextView) findViewById(R.id.tv_ring);
		
		pollLayout = (LinearLayout) findViewById(R.id.ll_poll);
		pollContentLayout = (LinearLayout) findViewById(R.id.ll_poll_content);
		textTitle = (TextView) findViewById(R.id.text_title);
		pollAlarmView = (TextView) findViewById(R.id.tv_poll_alarm);
		
		
		// While the page is being swiped the tick is stopped. If the swipe is cancelled it
		// restarts under the same condition onResume uses: the alarm is on and not already passed.
		setMyGestureViewChanged(new MyGestureView.GestureListener() {
			
			@Override
			public void onGestureStateChanged(MyGestureView.GestureState state) {
				if(state == MyGestureView.GestureState.VIEWSTARTSCROLL){
					handler.removeMessages(0);
				}else if(state == MyGestureView.GestureState.VIEWSCROLLCANCEL){
					if(alarmBean.isRing!=0 && !alarmBean.isTodayAlarmButPassed){
						handler.sendEmptyMessage(0);
					}
				}
			}
		});
	}

	private void initData() {
		// dataId defaults to -1 when the extra is missing. Any id that is not positive, or whose
		// row is gone, shows an error and closes the screen.
		if (dataId > 0) {
			loadAlarm();
		}
		if (alarmBean != null) {
			updateViews();
		} else {
			CommonUtils.showToast(activity, "数据错误");
			close();
		}
	}

	/**
	 * 更新内容
	 */
	private void updateViews() {
		// An empty title falls back to the rotation label for polling alarms, otherwise to the
		// general reminder category name.
		if(!TextUtils.isEmpty(alarmBean.title)){
			textTitle.setText(alarmBean.title);
		}else{
			if(alarmBean.alarmData!=null && alarmBean.alarmData.is_polling==1){
				textTitle.setText(R.string.alarm_poll);
			}else{
				textTitle.setText(R.string.catid_name7);
			}
		}
		

		// For polling alarms loadAlarm has already overwritten shour and sminute with the next
		// rotation time, so this shows that time instead of the stored one.
		timeView.setText(AdvanceFormatter.formatTime(alarmBean.shour, alarmBean.sminute));
		
		if(alarmBean.alarmData!=null && alarmBean.alarmData.is_polling==1){
			titleView.setText(R.string.alarm_poll);
			repeatLayout.setVisibility(View.GONE);
			pollAlarmView.setVisibility(View.VISIBLE);
			// Only a pollIndex inside the list picks a label; otherwise pollAlarmView stays
			// visible with whatever text it already had.
			if(alarmBean.alarmData.pollAlarmBeans.size()>0 && alarmBean.pollIndex>=0 && alarmBean.pollIndex<alarmBean.alarmData.pollAlarmBeans.size()){
				PollAlarmBean pab = alarmBean.alarmData.pollAlarmBeans.get(alarmBean.pollIndex);
				// An out-of-range type is reset to 0 on the bean itself, which keeps the pollTypes
				// index within 0..3.
				if(pab.pollType<0||pab.pollType>3){
					pab.pollType = 0;
				}
				pollAlarmView.setText(pollTypes[pab.pollType]);
			}
			// updatePollAlarms decides on its own whether pollLayout is shown, depending on
			// whether any occurrences come back.
			updatePollAlarms();
		}else{
			titleView.setText(R.string.catid_name7);
			repeatLayout.setVisibility(View.VISIBLE);
			pollLayout.setVisibility(View.GONE);
			pollAlarmView.setVisibility(View.GONE);
			repeatView.setText(alarmBean.getAlarmDescription());
		}
		
		// updateColors runs last because it recolors the rows just built by updatePollAlarms and
		// checks the pollLayout visibility that call set.
		updateCountdownState();
		updateSnoozeText();
		updateColors();
	}

	/**
	 * 根据闹钟关闭与否，更新颜色
	 */
	private void updateColors() {
		if (alarmBean.isRing == 0) {
			switchButton.setBackgroundResource(R.drawable.btn_ic_remind_off);
			timeView.setTextColor(getResources().getColor(R.color.color_888888));
			textTitle.setTextColor(getResources().getColor(R.color.color_888888));
			repeatView.setTextColor(getResources().getColor(R.color.color_888888));
			napView.setTextColor(getResources().getColor(R.color.color_888888));
			ringView.setTextColor(getResources().getColor(R.color.color_888888));
			CommonUtils.setStrokeBackground(pollAlarmView, 1, getResources().getColor(R.color.color_888888),getResources().getColor(R.color.color_888888),
					getResources().getColor(R.color.white),getResources().getColor(R.color.white),CommonUtils.dip2px(activity, 3.0F));
			pollAlarmView.setTextColor(getResources().getColor(R.color.color_888888));
		} else {
			switchButton.setBackgroundResource(R.drawable.btn_ic_remind_on);
			timeView.setTextColor(getResources().getColor(R.color.color_e14d31));
			textTitle.setTextColor(getResources().getColor(R.color.color_222222));
			repeatView.setTextColor(getResources().getColor(R.color.color_222222));
			napView.setTextColor(getResources().getColor(R.color.color_222222));
			ringView.setTextColor(getResources().getColor(R.color.color_222222));
			CommonUtils.setStrokeBackground(pollAlarmView, 1, getResources().getColor(R.color.color_e14d31),getResources().getColor(R.color.color_e14d31),
					getResources().getColor(R.color.white),getResources().getColor(R.color.white),CommonUtils.dip2px(activity, 3.0F));
			pollAlarmView.setTextColor(getResources().getColor(R.color.color_e14d31));
		}
		// Rotation rows are always inflated with the red "on" tag, so they must be greyed here
		// when the alarm is off.
		if(pollLayout.getVisibility()==View.VISIBLE){
			int childCount = pollContentLayout.getChildCount();
			for(int k=0;k<childCount;k++){
				View child = pollContentLayout.getChildAt(k);
				if(child!=null){
					TextView timeTV = (TextView) child.findViewById(R.id.text_time);
					if(timeTV!=null){
						if (alarmBean.isRing == 0) {
							timeTV.setTextColor(getResources().getColor(R.color.color_888888));
						} else {
							timeTV.setTextColor(getResources().getColor(R.color.gray5));
						}
					}
					TextView pollAlarmTV = (TextView) child.findViewById(R.id.tv_poll_alarm);
					if(pollAlarmTV!=null){
						if (alarmBean.isRing == 0) {
							CommonUtils.setStrokeBackground(pollAlarmTV, 1, getResources().getColor(R.color.color_888888),getResources().getColor(R.color.color_888888),
									getResources().getColor(R.color.white),getResources().getColor(R.color.white),CommonUtils.dip2px(activity, 3.0F));
							pollAlarmTV.setTextColor(getResources().getColor(R.color.color_888888));
						} else {
							CommonUtils.setStrokeBackground(pollAlarmTV, 1, getResources().getColor(R.color.color_e14d31),getResources().getColor(R.color.color_e14d31),
									getResources().getColor(R.color.white),getResources().getColor(R.color.white),CommonUtils.dip2px(activity, 3.0F));
							pollAlarmTV.setTextColor(getResources().getColor(R.color.color_e14d31));
						}
					}
				}
			}
		}
	}

	/**
	 * 更新提醒间隔文字
	 */
	private void updateSnoozeText() {
		// The global snooze setting is a JSON object with "time" and "ring". It fills in a zero
		// interval and an empty ring on the in-memory bean only; nothing here writes them back to
		// the database.
		int alertTime = 0;
		String ring = preferences.getAlarmSnoozeConfig();
		if (!TextUtils.isEmpty(ring)) {
			try {
				JSONObject jobj = new JSONObject(ring);
				alertTime = jobj.getInt("time");
				if (TextUtils.isEmpty(alarmBean.ring)) {
					alarmBean.ring = jobj.getString("ring");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (alertTime != 0 && alarmBean.alarmData.interval == 0) {
			alarmBean.alarmData.interval = alertTime;
		}
		// interval is in seconds and is shown in whole minutes. 3900 s gives 65 through the first
		// branch, 0 or less shows the no-snooze text, and 630 s truncates to 10. In the last
		// branch both arms print the same value, because interval/60/5*5 equals interval/60
		// whenever it is a multiple of 5.
		if (alarmBean.alarmData.interval / 60 > 60) {
			napView.setText(((alarmBean.alarmData.interval / 60)) + activity.getResources().getString(R.string.min));
		} else if (alarmBean.alarmData.interval <= 0) {
			napView.setText(R.string.alarmsetting_snooze_no);
		} else {
			if (alarmBean.alarmData.interval / 60 % 5 == 0) {
				napView.setText((alarmBean.alarmData.interval / 60 / 5 * 5) + activity.getResources().getString(R.string.min));
			} else {
				napView.setText(alarmBean.alarmData.interval / 60 + activity.getResources().getString(R.string.min));
			}
		}

		// Called after the snooze config because that config may just have filled in
		// alarmBean.ring.
		updateRingText();
	}

	/**
	 * 更新提醒铃声
	 */
	private void updateRingText() {
		// ring is a file path. An existing file shows its name without directory or last
		// extension, so "/a/b/SoftChime.ogg" shows "SoftChime", and names over 15 characters are
		// cut to 15 plus "..". A missing file shows the default ring label, and an existing
		// one-character path leaves the text unchanged.
		if (TextUtils.isEmpty(alarmBean.ring)) {
			ringView.setText(R.string.defaultRing);
		} else {
			File file = new File(alarmBean.ring);
			if (file.exists()) {
				if (alarmBean.ring.length() > 1) {
					String str = alarmBean.ring.substring(alarmBean.ring.lastIndexOf("/") + 1);
					int dotIndex = str.lastIndexOf(".");
					if (dotIndex >= 0) {
						str = str.substring(0, dotIndex);
					}
					if (str.length() > 15) {
						ringView.setText(str.substring(0, 15) + "..");
					} else {
						ringView.setText(str);
					}
				}
			} else {
				ringView.setText(R.string.defaultRing);
			}
		}
	}

	/**
	 * 定时刷新倒计时
	 */
	private void updateCountdownState() {
		// Off shows the closed text, a passed one-off alarm shows the expired text, and only an
		// active future alarm starts ticking at once.
		handler.removeMessages(0);
		if (alarmBean.isRing == 0) {
			// 已经关闭
			detailTimeView.setText(R.string.haveclosed);
		} else if (alarmBean.isTodayAlarmButPassed) {
			// 已经过期
			detailTimeView.setText(R.string.alreadypassed);
		} else {
			handler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * 循环提醒时间
	 */
	private void updatePollAlarms() {
		// Rows are rebuilt from scratch on each call after removeAllViews, so repeated reloads
		// never stack duplicates. A null or empty result hides the whole rotation section.
		ArrayList<AlarmItemBean> alarmBeans = AlarmCalc.getPollAlarms(alarmBean, 7);
		pollContentLayout.removeAllViews();
		if(alarmBeans!=null && alarmBeans.size()>0){
			pollLayout.setVisibility(View.VISIBLE);
			int size = alarmBeans.size();
			for(int i=0;i<size;i++){
				View view = LayoutInflater.from(activity).inflate(R.layout.view_poll_alarm_feature, null);
				TextView timeTV = (TextView) view.findViewById(R.id.text_time);
				TextView descTV = (TextView) view.findViewById(R.id.text_desc);
				TextView pollAlarmTV = (TextView) view.findViewById(R.id.tv_poll_alarm);
				ImageView line = (ImageView) view.findViewById(R.id.image_line);
				
				// Each row starts with the red "on" tag; updateColors greys it afterwards when the
				// alarm is off.
				CommonUtils.setStrokeBackground(pollAlarmTV, 1, getResources().getColor(R.color.color_e14d31),getResources().getColor(R.color.color_e14d31),
						getResources().getColor(R.color.white),getResources().getColor(R.color.white),CommonUtils.dip2px(activity, 3.0F));
				pollAlarmTV.setTextColor(getResources().getColor(R.color.color_e14d31));
				
				AlarmItemBean ab = alarmBeans.get(i);
				timeTV.setText(AdvanceFormatter.formatTime(ab.shour, ab.sminute));
				// Same index guard as the header, but here an invalid index hides the row's tag
				// instead of leaving it as it was.
				if(ab.alarmData.pollAlarmBeans.size()>0 && ab.pollIndex>=0 && ab.pollIndex<ab.alarmData.pollAlarmBeans.size()){
					PollAlarmBean pab = ab.alarmData.pollAlarmBeans.get(ab.pollIndex);
					if(pab.pollType<0||pab.pollType>3){
						pab.pollType = 0;
					}
					pollAlarmTV.setVisibility(View.VISIBLE);
					pollAlarmTV.setText(pollTypes[pab.pollType]);
				}else{
					pollAlarmTV.setVisibility(View.GONE);
				}
				descTV.setText(AdvanceFormatter.formatDate(ab.nextYear, ab.nextMonth, ab.nextDate, true,false) + " "+AdvanceFormatter.formatWeek(ab.nextYear, ab.nextMonth, ab.nextDate, true));
				// The divider under the last row is hidden so the list ends cleanly.
				if(i==size-1){
					line.setVisibility(View.GONE);
				}else{
					line.setVisibility(View.VISIBLE);
				}
				pollContentLayout.addView(view);
			}
		}else{
			pollLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 加载闹钟数据
	 */
	@SuppressWarnings("deprecation")
	private void loadAlarm() {
		// Columns are read by position, so indices 0 to 28 must match the column order that
		// queryScheduleById returns.
		Cursor cursor = DBManager.getInstance(getApplicationContext()).queryScheduleById(dataId);
		if (cursor != null && cursor.moveToFirst()) {
			alarmBean = new AlarmItemBean();
			alarmBean.id = cursor.getInt(0);
			alarmBean.sid = cursor.getString(1);
			alarmBean.flag = cursor.getInt(2);
			alarmBean.isSyn = cursor.getInt(3);
			alarmBean.tx = cursor.getLong(4);
			alarmBean.lineType = cursor.getInt(5);
			alarmBean.title = cursor.getString(6);
			alarmBean.note = cursor.getString(7);
			alarmBean.catId = cursor.getInt(8);
			alarmBean.isRing = cursor.getInt(9);
			alarmBean.ring = cursor.getString(10);
			alarmBean.isNormal = cursor.getInt(11);
			alarmBean.syear = cursor.getInt(12);
			alarmBean.smonth = cursor.getInt(13);
			alarmBean.sdate = cursor.getInt(14);
			alarmBean.shour = cursor.getInt(15);
			alarmBean.sminute = cursor.getInt(16);
			alarmBean.nyear = cursor.getInt(17);
			alarmBean.nmonth = cursor.getInt(18);
			alarmBean.ndate = cursor.getInt(19);
			alarmBean.nhour = cursor.getInt(20);
			alarmBean.nminute = cursor.getInt(21);
			alarmBean.advance = cursor.getLong(22);
			alarmBean.cycle = cursor.getInt(23);
			alarmBean.cycleWeek = cursor.getInt(24);
			alarmBean.data = cursor.getString(25);
			alarmBean.otherData = cursor.getString(26);
			alarmBean.updateTime = cursor.getLong(27);
			alarmBean.subCatId = cursor.getInt(28);
			
			// parseJson fills alarmData from the data column; alarmData can be null, which is why
			// the polling checks below test it first.
			alarmBean.parseSnoozeAtTime();
			alarmBean.parseJson(alarmBean.data);

			Date now = new Date();

			// Polling alarms take their next time from AlarmCalc. jiangeDays counts days from
			// today to that date with cycle 0, and shour and sminute are overwritten so the header
			// shows the next rotation time.
			if (alarmBean.alarmData != null && alarmBean.alarmData.is_polling == 1 && alarmBean.alarmData.pollAlarmBeans.size()>0) {
				alarmBean.nextRemindTimeMills = AlarmCalc.getNextPollTime(alarmBean);
				Date tempDate = new Date(alarmBean.nextRemindTimeMills);
				int[] temp = CalendarBeanFactory.calculateDays(true, year, month, day, false, tempDate.getYear() + 1900,tempDate.getMonth() + 1, tempDate.getDate(), 0, 0);
				alarmBean.jiangeDays = temp[0];
				alarmBean.shour = tempDate.getHours();
				alarmBean.sminute = tempDate.getMinutes();
			}else{
				// 获取单次闹钟提醒时间
				Date dateSingle = new Date(alarmBean.syear - 1900, alarmBean.smonth - 1, alarmBean.sdate);
				
				int[] temp;
				// For example, with today the 10th and sdate the 12th, the ring time becomes sdate
				// at shour:sminute and the day gap is counted up to the 12th.
				if (dateSingle.after(now)) {
					temp = CalendarBeanFactory.calculateDays(true, year, month, day, false, dateSingle.getYear() + 1900, dateSingle.getMonth() + 1, dateSingle.getDate(), alarmBean.cycle, alarmBean.cycleWeek);
					alarmBean.nextRemindTimeMills = AlarmCalc.getAlarmTime(1, alarmBean.syear + "-" + alarmBean.smonth + "-" + alarmBean.sdate, alarmBean.shour + ":" + alarmBean.sminute, false);
				}
				// 获取不重复闹钟提醒时间
				else if (alarmBean.cycle == 0) {
					Date currDate = new Date(alarmBean.nyear - 1900, alarmBean.nmonth - 1, alarmBean.ndate, alarmBean.nhour, alarmBean.nminute);
					if (currDate.getTime() <= System.currentTimeMillis()) {
						alarmBean.isTodayAlarmButPassed = true;
					} else {
						alarmBean.nextRemindTimeMills = AlarmCalc.getAlarmTime(1, alarmBean.nyear + "-" + alarmBean.nmonth + "-" + alarmBean.ndate, alarmBean.shour + ":" + alarmBean.sminute, false);
					}
					temp = CalendarBeanFactory.calculateDays(true, year, month, day, false, alarmBean.nyear, alarmBean.nmonth, alarmBean.ndate, alarmBean.cycle, alarmBean.cycleWeek);
			
					
				} 
				// 获取重复提醒时间
				else {
					// Repeating alarms that skip holidays ask AlarmCalc for the next workday from
					// today; the others pass the week-day text built from the cycleWeek bit mask.
					boolean isSkipHoliday = (alarmBean.alarmData != null && alarmBean.alarmData.skip_holiday == 1);
					if(isSkipHoliday){
						String dateStr = AlarmCalc.getInstance(activity).getNextWorkday(year, month, day, alarmBean.shour, alarmBean.sminute);
						alarmBean.nextRemindTimeMills = AlarmCalc.getAlarmTime(1, dateStr, alarmBean.shour + ":" + alarmBean.sminute, false);
					}else{
						alarmBean.nextRemindTimeMills = AlarmCalc.getAlarmTime(2, getRepeatText(alarmBean.cycleWeek), alarmBean.shour + ":" + alarmBean.sminute, false);
					}
					// The day gap runs from today to the date the repeat calculation produced.
					Date date_temp = new Date(alarmBean.nextRemindTimeMills);
					temp = CalendarBeanFactory.calculateDays(true, year, month, day, false, date_temp.getYear() + 1900, date_temp.getMonth() + 1, date_temp.getDate(), alarmBean.cycle, alarmBean.cycleWeek);
				}

				alarmBean.jiangeDays = temp[0];
				
			}
			
			// Every branch ends here, splitting nextRemindTimeMills into the next* fields that
			// refreshCountdown and getShareTexts read.
			Date tempd = new Date(alarmBean.nextRemindTimeMills);
			alarmBean.nextYear = tempd.getYear() + 1900;
			alarmBean.nextMonth = tempd.getMonth() + 1;
			alarmBean.nextDate = tempd.getDate();
			alarmBean.nextHour = tempd.getHours();
			alarmBean.nextMinute = tempd.getMinutes();
			alarmBean.nextString = AdvanceFormatter.formatDate(alarmBean.nextYear, alarmBean.nextMonth, alarmBean.nextDate, true, true);

		}
		// The cursor is closed whether or not a row was found. With no row, alarmBean keeps its
		// earlier value, or stays null on the first load.
		if (cursor != null)
			cursor.close();
	}

	private String getRepeatText(int repeat_type) {
		// The bit mask goes through binary text first, for example 5 becomes "101" before padding,
		// and CommonUtils turns it into the week-day text that getAlarmTime type 2 accepts.
		return CommonUtils.binaryToWeek(CommonUtils.padBinary(Integer.toBinaryString(repeat_type)));
	}

	/**
	 * 获取分享文本
	 */
	private String[] getShareTexts() {
		// texts[0] is the title or, if that is empty, the category name. Names longer than 20
		// characters keep their first 19, and exactly 20 are kept whole. texts[1] joins the next
		// date, the time and the title; showShareDialog uses only texts[1].
		String[] texts = new String[2];
		StringBuilder tempString = new StringBuilder();

		String contents = alarmBean.title;
		if (TextUtils.isEmpty(contents)) {
			contents = CommonUtils.getCategoryName(NoticeDetailActivity.this, alarmBean.subCatId);
		}
		if (contents.length() > 20) {
			texts[0] = contents.substring(0, 19);
		} else {
			texts[0] = contents;
		}

		texts[1] = tempString.append(alarmBean.nextString).append(" ").append(AdvanceFormatter.formatTime(alarmBean.shour, alarmBean.sminute))
				.append(alarmBean.title).toString();
		return texts;
	}

	@Override
	public void onClick(View v) {
		// If the activity manager counts no other activities, the main ECalendar screen is started
		// before this one closes.
		if (v == btnBack) {
			if (activityManager.getActivityCount() == 0) {
				Intent intent = new Intent(this, ECalendar.class);
				startActivity(intent);
			}
			close();
		} else if (v == btnMore) {
			showShareDialog();
		} else if (v == btnEdit) {
			// Request code 1 is the one onActivityResult reloads for; tabId 1 is added only for
			// polling alarms.
			Intent intent = new Intent(this, UGCDataAddActivity.class);
			intent.putExtra("selectType", 4);
			intent.putExtra("data_id", alarmBean.id);
			if(alarmBean.alarmData!=null && alarmBean.alarmData.is_polling==1){
				intent.putExtra("tabId", 1);
			}
			startActivityForResult(intent, 1);
		} else if (v == switchButton) {
			String title = activity.getString(R.string.catid_name7)
					+ getResources().getString(R.string.festival_tixing);
			// Turning on always stores 2 and any nonzero value turns off to 0, so these two values
			// are the only ones this screen writes.
			if (alarmBean.isRing == 0) {
				alarmBean.isRing = 2;
				CommonUtils.showToast(activity,
						ApplicationManager.sContext.getResources().getString(R.string.weather_notification_on) + title);
			} else {
				alarmBean.isRing = 0;
				CommonUtils.showToast(activity,
						ApplicationManager.sContext.getResources().getString(R.string.weather_notification_off) + title);
			}

			// Turning back on reuses isTodayAlarmButPassed from the last load, so a passed one-off
			// alarm still shows the expired text instead of ticking.
			updateCountdownState();
			updateColors();
			DBManager dbManager = DBManager.getInstance(activity);
			// Flag 6 with sync state 0 is written together with isRing, and the same 6 is what
			// updateRemindStatus sends for a non-delete change.
			alarmBean.flag = 6;
			alarmBean.isSyn = 0;
			dbManager.updateScheduleFlagIsRing(alarmBean.id, alarmBean.flag, alarmBean.isSyn, alarmBean.isRing);

			updateRemindStatus(false, false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful edit with request 1 reloads the row; updateViews then restarts the
		// countdown through updateCountdownState.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				loadAlarm();
				updateViews();
				break;
			}
		}
	}

	/**
	 * 通知更新
	 * 
	 * @param isDelete
	 *            是否是删除
	 * @param closeReminder
	 *            为true时不通知
	 */
	private void updateRemindStatus(boolean isDelete, boolean closeReminder) {
		if (!closeReminder) {
			// The change type sent is 7 for a delete and 6 otherwise, the same values the delete
			// and toggle paths write as the row flag.
			RefreshManager.getInstance(this).notifyChange(alarmBean.id, isDelete ? 7 : 6, alarmBean.lineType, alarmBean.subCatId);
		}
	}

	private void showShareDialog() {
		// A new dialog is built each time, and onPause releases only the most recent one. The sid
		// is passed as the image path and texts[1] as both the share text and the image URL.
		shareDialog = new ShareDialog(this);
		String[] shareTexts = getShareTexts();
		shareDialog.setShareContentWithType(shareTexts[1], getString(R.string.share_ugc_desc), R.drawable.share_alarm,
				"");
		shareDialog.setShareImageUrl(shareTexts[1]);
		shareDialog.setImagePath(alarmBean.sid);
		setShareListener();
		shareDialog.show();

		// The preload is posted on the same handler 100 ms after the dialog shows, so the dialog
		// appears first.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ShareUtils.preload(activity);
			}
		}, 100);
	}

	/**
	 * 设置更多监听
	 */
	private void setShareListener() {
		// The single extra item, id 2, is the delete entry; any other id is ignored.
		int[] moreItems = new int[] { 2 };
		shareDialog.setMoreItems(moreItems, new ShareTypeResources.OnShareItemClickListener() {
			@Override
			public void onItemClick(View v, int id) {
				switch (id) {
				case 2:
					showDeleteDialog();
					break;
				default:
					break;
				}
			}
		});
	}

	private void showDeleteDialog() {
		// The dialog is built once and then reused. Its listener reads the alarmBean field when
		// clicked, so it always acts on the bean currently loaded.
		if (commonDialog == null) {
			commonDialog = new ConfirmDialog2(this);
			commonDialog.setTitle(R.string.notice);
			commonDialog.setPositiveButton(R.string.btn_ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DBManager dbManager = DBManager.getInstance(NoticeDetailActivity.this);
				
					// A row with no sid is deleted outright. A row with a sid is kept, marked with
					// flag 7 and sync state 0.
					if (TextUtils.isEmpty(alarmBean.sid)) {
						dbManager.deleteScheduleById(alarmBean.id);
					} else {
						dbManager.updateScheduleFlagAndSync(alarmBean.id, 7, 0);
					}

					updateRemindStatus(true, false);

					close();
				}
			});
			commonDialog.setNegativeButton(R.string.btn_cancel, null);
		}

		commonDialog.setMessage(R.string.alarm_delete);

		// isActive stops the dialog from being shown when the screen is not active, and the
		// isShowing check prevents showing it twice.
		if (!commonDialog.isShowing() && isActive) {
			commonDialog.show();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key mirrors btnBack and is consumed by returning true; every other key goes to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (activityManager.getActivityCount() == 0) {
				Intent intent = new Intent(this, ECalendar.class);
				startActivity(intent);
			}
			close();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	/**
	 * Message 0 is a one-second countdown tick that re-posts itself before each refresh. Every
	 * place that starts the tick removes pending 0 messages first or runs after onPause removed
	 * them, so only one chain of ticks is kept. A refresh that reloads the alarm thereby drops the
	 * re-posted tick and leaves restarting it to updateCountdownState.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				sendEmptyMessageDelayed(0, 1000);
				refreshCountdown();
				break;
			}
		}
	};

	public void refreshCountdown() {
		// The remaining time is in milliseconds. Once it is negative the alarm is reloaded and
		// repainted, which either moves the target forward or stops the tick.
		long daoHangTime = alarmBean.nextRemindTimeMills - Calendar.getInstance().getTimeInMillis();

		if (daoHangTime < 0) {
			loadAlarm();
			updateViews();
		} else {
			// For example, 90,061,000 ms gives day 1, h 1, min 1 and sec 1. Only the two largest
			// non-zero units are shown, and seconds appear only when less than an hour remains.
			int day = (int) (daoHangTime / 24 / 60 / 60 / 1000);

			int h = (int) ((daoHangTime % 86400000) / 3600000);

			int min = (int) (daoHangTime % 86400000 % 3600000 / 60000);

			int sec = (int) (daoHangTime % 86400000 % 3600000 % 60000 / 1000);

			StringBuilder result = new StringBuilder();

			result.append(AdvanceFormatter.formatDate(alarmBean.nextYear, alarmBean.nextMonth,
					alarmBean.nextDate, true, true)).append("  ");
			if (day > 0) {
				result.append(day).append(dayUnit).append(CommonUtils.formatTwoDigits(h)).append(hourUnit)
						.append(CommonUtils.formatTwoDigits(min)).append(minUnit);
			} else if (h > 0) {
				result.append(CommonUtils.formatTwoDigits(h)).append(hourUnit).append(CommonUtils.formatTwoDigits(min)).append(minUnit);
			} else if (min > 0) {
				result.append(CommonUtils.formatTwoDigits(min)).append(minUnit).append(CommonUtils.formatTwoDigits(sec)).append(secUnit);
			} else {
				result.append(CommonUtils.formatTwoDigits(sec)).append(secUnit);
			}
			result.append("后响起");

			detailTimeView.setText(result.toString());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The tick restarts only for an enabled alarm that has not passed, matching the condition
		// updateCountdownState uses to start it.
		if (alarmBean.isRing != 0 && !alarmBean.isTodayAlarmButPassed) {
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (shareDialog != null) {
			shareDialog.release();
		}
		// Removing message 0 stops the countdown while the screen is hidden; onResume starts it
		// again.
		handler.removeMessages(0);
	}
}
