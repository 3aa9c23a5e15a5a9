/*
 * Shows the twelve two-hour periods of one day, each with its stem-branch, luck value, clash text
 * and yi/ji texts, and lets the user share the screen. onCreate builds all twelve ShiChenInfo rows
 * from CnNongLiManager, AlmanacDataProvider and AlmanacDatabase. It highlights the current period
 * only when the shown day is today. share opens a dialog and schedules a screen capture, and
 * buildShareText reads the date fields, amount and the row selected in onCreate.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.ShiChenInfo;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.ShareUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;

import java.util.ArrayList;
import java.util.Calendar;

public class TimeJiXiongActivity extends EFragmentActivity implements View.OnClickListener {

	private String[] shiChenNames;
	private String[] oldShiChenNames;

	private CnNongLiManager lunarManager;

	/**
	 * Lunar data for the shown date from calGongliToNongli. Indexes 1 and 2 are used as the
	 * 1-based lunar month and day, and indexes 4 and 5 as cyclical values.
	 */
	private long[] amount;
	private ArrayList<ShiChenInfo> list = new ArrayList<ShiChenInfo>();
	private Handler handler;
	private ETIconButtonTextView btn_back, btn_share;
	private int year, month, date;
	private int currentYear, currentMonth, currentDate;
	private ListView listView;
	private ShareDialog shareDialog;
	/**
	 * Row of the current period when the shown date is today, otherwise -1.
	 */
	private int selected_value;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_jixiong_activity);
		setTheme((LinearLayout) findViewById(R.id.linearLayout));
		lunarManager = new CnNongLiManager();
		year = getIntent().getIntExtra("year", 0);
		month = getIntent().getIntExtra("month", month);
		date = getIntent().getIntExtra("date", date);
		Calendar calendar = Calendar.getInstance();
		currentYear = calendar.get(Calendar.YEAR);
		currentMonth = calendar.get(Calendar.MONTH) + 1;
		currentDate = calendar.get(Calendar.DATE);
		// If any part of the date is zero, the whole date is replaced with today.
		if (year == 0 || month == 0 || date == 0) {
			year = currentYear;
			month = currentMonth;
			date = currentDate;
		}

		handler = new Handler();
		oldShiChenNames = getResources().getStringArray(R.array.str_old_shiji_array);
		shiChenNames = getResources().getStringArray(R.array.str_shichen_array);
		btn_back = (ETIconButtonTextView) findViewById(R.id.btn_back);
		btn_share = (ETIconButtonTextView) findViewById(R.id.btn_share);
		btn_back.setOnClickListener(this);
		btn_share.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listview);
		ArrayList<int[]> thetime = lunarManager.calDayTimeCyclical(year, month, date);
		amount = lunarManager.calGongliToNongli(year, month, date);
		AlmanacDatabase database = AlmanacDatabase.getInstance(getApplicationContext());
		// Expects calDayTimeCyclical to return at least twelve entries and both name arrays to
		// hold twelve names, one per period in order.
		for (int i = 0; i < 12; i++) {
			int[] data = thetime.get(i);
			ShiChenInfo info = new ShiChenInfo();
			info.shiChen = shiChenNames[i];
			// data[0] is a cyclical number: mod 10 picks the stem and mod 12 picks the branch, so
			// 25 gives stem 5 and branch 1.
			info.ganZhi = GanZhiTable.tianGan[data[0] % 10] + GanZhiTable.diZhi[data[0] % 12] + "\ue6c6";
			info.luck = data[1];
			info.chongSha = lunarManager.calChongSha(data[0]);
			String yuexiongyunshi = AlmanacDataProvider.getInstance().getJiXiongText(data[0]);
			// The text must contain at least four '&'-separated parts; the first four are joined
			// with spaces.
			String[] yuexiongyunshis = yuexiongyunshi.split("&");
			info.detail = yuexiongyunshis[0] + " " + yuexiongyunshis[1] + " " + yuexiongyunshis[2] + " " + yuexiongyunshis[3] + " ";
			// Looked up by the day's cyclical value amount[5] and the period index. Empty entries
			// fall back to the zanwu string.
			String[] texts = database.getShiChenTexts((int) amount[5], i);
			if (TextUtils.isEmpty(texts[0])) {
				info.yiText = getString(R.string.zanwu);
			} else {
				info.yiText = texts[0];
			}
			if (TextUtils.isEmpty(texts[1])) {
				info.jiText = getString(R.string.zanwu);
			} else {
				info.jiText = texts[1];
			}
			list.add(info);
		}
		if (currentYear == year && currentMonth == month && currentDate == date) {
			selected_value = currentShiChenIndex();
		} else {
			selected_value = -1;
		}
		TimeJiXiongAdapter adapter = new TimeJiXiongAdapter(this, selected_value);
		adapter.setData(list);
		listView.setAdapter(adapter);
		// With no highlighted row the list starts at the top; otherwise it scrolls to the current
		// period.
		listView.setSelection(selected_value == -1 ? 0 : selected_value);

		CommonUtils.setIconButtonTheme(btn_back, this);
		CommonUtils.setIconButtonTheme(btn_share, this);
		CommonUtils.setTitleTextTheme((TextView) findViewById(R.id.tv_title), this);
	}

	private int currentShiChenIndex() {
		Calendar calendar = Calendar.getInstance();
		// Each period spans two hours starting at an odd hour, so hour 14 gives index 7. Hours 23
		// and 0 match no branch and keep the initial 0, which maps them to the first period.
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int index = 0;
		if (hour >= 23 && hour < 1) {
			index = 0;
		} else if (hour >= 1 && hour < 3) {
			index = 1;
		} else if (hour >= 3 && hour < 5) {
			index = 2;
		} else if (hour >= 5 && hour < 7) {
			index = 3;
		} else if (hour >= 7 && hour < 9) {
			index = 4;
		} else if (hour >= 9 && hour < 11) {
			index = 5;
		} else if (hour >= 11 && hour < 13) {
			index = 6;
		} else if (hour >= 13 && hour < 15) {
			index = 7;
		} else if (hour >= 15 && hour < 17) {
			index = 8;
		} else if (hour >= 17 && hour < 19) {
			index = 9;
		} else if (hour >= 19 && hour < 21) {
			index = 10;
		} else if (hour >= 21 && hour < 23) {
			index = 11;
		}
		return index;
	}

	@Override
	public void onClick(View v) {
		if (v == btn_back) {
			close();
		} else if (v == btn_share) {
			share();
		}

	}

	public void share() {
		shareDialog = new ShareDialog(this);
		shareDialog.setShareContent("中华万年历——黄历", buildShareText(), AppConfig.imageDir + "shot.jpg", "http://share.example/wnl/index.html?d=" + year + CommonUtils.formatTwoDigits(month)
				+ CommonUtils.formatTwoDigits(date));
		shareDialog.show();
		// The capture runs 100 ms after the dialog is shown, and the same handler is passed on to
		// captureScreen.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ShareUtils.captureScreen(TimeJiXiongActivity.this, handler, 12);
			}
		}, 100);
	}

	
	private String buildShareText() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(year + "年").append(month + "月").append(date + "日");
		// amount[1] and amount[2] are 1-based, so 1 is subtracted before indexing the lunar month
		// and day name arrays.
		buffer.append(CnNongLiManager.lunarMonth[(int) amount[1] - 1] + CnNongLiManager.lunarDate[(int) amount[2] - 1]);
		// For today the share text names the highlighted period; here selected_value comes from
		// currentShiChenIndex and lies in 0-11.
		if(currentYear == year && currentMonth == month && currentDate == date){
			if(selected_value < list.size()){
				ShiChenInfo shiChenInfo = list.get(selected_value);
				buffer.append(shiChenInfo.ganZhi + "时").append(shiChenInfo.shiChen).append(shiChenInfo.chongSha);
			}
		}else{
			// For any other day the text names the cyclical month and day instead of a period.
			buffer.append(lunarManager.cyclicalm((int) amount[4]) + "月");
			buffer.append(lunarManager.cyclicalm((int) amount[5]) + "日");
			buffer.append("的时辰宜忌");
		}
		return buffer.toString();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatisticsUtils.logEvent("page_view", -11204, 4, 0, "", "");
	}
}
