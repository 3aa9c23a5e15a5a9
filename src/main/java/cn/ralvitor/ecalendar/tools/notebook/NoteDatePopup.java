/*
 * Shows a CalendarRecord in a 200 dp square popup dropped below a given view: its day, year-month,
 * weekday, lunar text, time, title and content. Tapping the date area or the time area opens a
 * wheel picker whose OK button writes the choice into the same record object and redraws it
 * through setNote. A date pick also sets the title to the city name and starts a worker thread
 * that looks up that day's weather and returns it to the UI handler as message 1. setNote must run
 * before either area is tapped.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarRecord;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.net.WeatherLoader;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.wheel.WheelPickerDialog;

import java.util.Calendar;

public class NoteDatePopup implements OnClickListener {

	private Activity activity;
	private CalendarRecord tempNote = null;
	private AppSettings appSettings;
	private String cityName = "";
	private PopupWindow popup = null;

	private TextView day;
	private TextView date;
	private TextView lunar;
	private TextView title;
	private TextView content;
	private TextView time;
	private TextView run;
	private TextView week;
	private RelativeLayout layout_time;
	private LinearLayout layout_hoursmin;

	private OnDateChangeListener OnDateChangeListener;

	private WheelPickerDialog wheelDialog;

	// Counted up on the UI thread for each weather load; only the latest reply is applied.
	private int loadGeneration = 0;

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that creates the popup, and case 1 runs there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Carries the worker's text in obj and its load number in arg1. Replies from an older
			// load are dropped. An empty value hides the content view.
			case 1:
				if (msg.arg1 != loadGeneration) {
					break;
				}
				tempNote.content = (String) msg.obj;
				if (!TextUtils.isEmpty(tempNote.content)) {
					content.setVisibility(View.VISIBLE);
					content.setText(tempNote.content);
				} else {
					content.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	};

	public interface OnDateChangeListener {
		public void onDateChanged(int year, int month, int day);
	}

	/**
	 * Leaves every view and the popup null; show, dismiss and isShowing tolerate that, setNote
	 * does not.
	 */
	public NoteDatePopup() {
	}

	public NoteDatePopup(Activity a) {
		activity = a;
		appSettings = AppSettings.getInstance(activity);
		initView();
	}

	public CalendarRecord getData() { return getNote(); }

	public void setData(CalendarRecord t) { setNote(t); }

	public CalendarRecord getNote() {
		return tempNote;
	}

	public void dismiss() {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}

	public boolean isShowing() {
		return popup != null && popup.isShowing() ? true : false;
	}

	public void show(View view) {
		if (popup != null) {
			popup.setFocusable(true);
			popup.showAsDropDown(view);
		}
	}

	/**
	 * 初始化弹窗和弹窗布局
	 */
	private void initView() {
		View popview = LayoutInflater.from(activity).inflate(R.layout.addnote_dialog, null);
		popview.setBackgroundResource(R.drawable.action_bg);

		int widthAndHeight = CommonUtils.dip2px(activity, 200.0F);
		popup = new PopupWindow(popview, widthAndHeight, widthAndHeight);
		// The background drawable is set so that, with setOutsideTouchable, a touch outside the
		// popup dismisses it.
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setOutsideTouchable(true);

		day = (TextView) popview.findViewById(R.id.textView6);
		lunar = (TextView) popview.findViewById(R.id.textView_date);
		title = (TextView) popview.findViewById(R.id.textView3);
		content = (TextView) popview.findViewById(R.id.textView4);
		time = (TextView) popview.findViewById(R.id.group_time);
		run = (TextView) popview.findViewById(R.id.textView_run);
		date = (TextView) popview.findViewById(R.id.textView1);
		week = (TextView) popview.findViewById(R.id.textView7);

		layout_time = (RelativeLayout) popview.findViewById(R.id.layout_time);
		layout_hoursmin = (LinearLayout) popview.findViewById(R.id.linearLayout_hourMin);
		layout_time.setOnClickListener(this);
		layout_hoursmin.setOnClickListener(this);
		popup.setFocusable(true);
	}

	@Override
	public void onClick(View v) {
		if (v == layout_time) {
			// A second date dialog is not opened while the current one is showing.
			if (wheelDialog != null && wheelDialog.isShowing()) {
				return;
			}
			wheelDialog = new WheelPickerDialog(activity, true, tempNote.year, tempNote.month, tempNote.date, 0);
			wheelDialog.setupViews();
			wheelDialog.setTitleText(activity.getResources().getString(R.string.select_date_title));
			wheelDialog.setPositiveButton(activity.getResources().getString(R.string.btn_ok), new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Order matters: loadNoteDetail sets the title to the city name before setNote
					// redraws, and the listener hears the new date last; the weather text arrives
					// later through message 1.
					tempNote.year = wheelDialog.selectedYear;
					tempNote.month = wheelDialog.selectedMonth;
					tempNote.date = wheelDialog.selectedDate;

					wheelDialog.cancel();

					loadNoteDetail(tempNote.year, tempNote.month, tempNote.date);
					setNote(tempNote);
					if (OnDateChangeListener != null)
						OnDateChangeListener.onDateChanged(tempNote.year, tempNote.month, tempNote.date);

				}
			});
			wheelDialog.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), null);
			wheelDialog.show();
		} else if (v == layout_hoursmin) {
			wheelDialog = new WheelPickerDialog(activity, tempNote.hour, tempNote.minute);
			wheelDialog.setupViews();
			wheelDialog.setTitleText(activity.getResources().getString(R.string.select_time_title));
			wheelDialog.setPositiveButton(activity.getResources().getString(R.string.btn_ok), new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only hour and minute change here, so no weather load starts and the date
					// listener is not called.
					tempNote.hour = wheelDialog.selectedHour;
					tempNote.minute = wheelDialog.selectedMinute;

					wheelDialog.cancel();
					setNote(tempNote);
				}
			});
			wheelDialog.setNegativeButton(activity.getResources().getString(R.string.btn_cancel), null);

			wheelDialog.show();
		}
	}

	/**
	 * 设置当前弹窗中记事本的对象
	 * 
	 * @param t
	 */
	public void setNote(CalendarRecord t) {
		// The record is kept by reference, so picker edits change the caller's object; its content
		// must not be null, since it is compared with equals, and an empty string hides the
		// content view.
		tempNote = t;
		layout_time.setEnabled(true);
		title.setText(tempNote.title);
		day.setText(tempNote.date + "");
		// The day number sits in its own view, so this text is only the year and month, each
		// followed by a dash.
		date.setText(tempNote.year + "-" + tempNote.month + "-");
		week.setText(NoteDateUtils.getWeekText(tempNote.year, tempNote.month, tempNote.date,
				tempNote.dateType == 1 ? true : false));
		time.setText(CommonUtils.formatHourMinute(tempNote.hour, tempNote.minute));
		// Elements 1 and 2 of the converted array are used as 1-based indexes into the lunarMonth
		// and lunarDate name arrays; element 6 equal to 1 shows the run string, any other value
		// leaves it blank.
		long[] nongliArr = new CnNongLiManager().calGongliToNongli(tempNote.year, tempNote.month, tempNote.date);
		lunar.setText(CnNongLiManager.lunarMonth[(int) nongliArr[1] - 1] + CnNongLiManager.lunarDate[(int) nongliArr[2] - 1]);

		run.setText(nongliArr[6] == 1 ? activity.getResources().getString(R.string.run) : "");

		if (!tempNote.content.equals("")) {
			content.setVisibility(View.VISIBLE);
			content.setText(tempNote.content);
		} else
			content.setVisibility(View.GONE);

	}

	/**
	 * Title becomes the city name on the calling thread. A new thread works out the content text
	 * from the weather for the given day. Every path, including any exception, ends with message
	 * 1, which stores that text in content and refreshes the view unless a newer load started.
	 */
	private void loadNoteDetail(final int t_year, final int t_month, final int t_day) {
		// cityName is a field written here on the UI thread and read by the worker when it calls
		// WeatherLoader.
		cityName = appSettings.getCityName();
		tempNote.title = cityName;
		final int gen = ++loadGeneration;

		Thread loadThread = new Thread() {
			@Override
			public void run() {
				String result = "";
				final Calendar c = Calendar.getInstance();
				// Calendar.MONTH counts from 0, so the 1-based t_month is compared with mMonth +
				// 1; e.g. picking month 7 while the clock is in July (MONTH 6) passes.
				int mMonth = c.get(Calendar.MONTH);
				try {
					WeatherData weatherdata = WeatherLoader.getWeather(
							activity.getApplicationContext(), cityName,
							appSettings.getCityKey());

					// 只有当前月份才显示对应日期的内容
					if (weatherdata.forecasts.size() > 0){
						if(t_month == (mMonth + 1)){
							int position = weatherdata.indexOf(t_year,t_month,t_day);
							if(position != -1 && position < weatherdata.forecasts.size()){
								DailyWeather2 dw = weatherdata.forecasts.get(position);
								// dayNotice replaces dayWeather when not empty, but a non-empty
								// dayWeather then wins by day, and at night nightWeather is used
								// instead. E.g. dayWeather "A", dayNotice "N": day gives A, night
								// gives nightWeather; with dayWeather empty the result is N either
								// way.
								if (!dw.dayWeather.equals(""))
									result = dw.dayWeather;
								if (!dw.dayNotice.equals(""))
									result = dw.dayNotice;
								if(CommonUtils.isDaytime(dw)){
									if (!dw.dayWeather.equals("")) {
										String str = dw.dayWeather;
										result = str;
									}
								}else if (!dw.dayWeather.equals("")){
									String str = dw.nightWeather;
									result = str;
								}

								handler.obtainMessage(1, gen, 0, result).sendToTarget();
							}else{
								result = "";
								handler.obtainMessage(1, gen, 0, result).sendToTarget();
							}
						}else{
							result = "";
							handler.obtainMessage(1, gen, 0, result).sendToTarget();
						}

					}else {
						result = "";
						handler.obtainMessage(1, gen, 0, result).sendToTarget();
					}
				} catch (Exception e) {

					result = "";
					handler.obtainMessage(1, gen, 0, result).sendToTarget();
				}

			}
		};
		// Each date pick starts its own thread; earlier threads keep running and their replies are
		// dropped by the generation check.
		loadThread.start();
	}
}
