/*
 * Drives a swipeable month calendar: three MonthGridView pages sit in a horizontal flow view, and
 * the page on screen holds the selected month while the other two are filled with the months
 * before and after it. The selection lives in selectedYear, selectedMonth and selectedDay.
 * showDate and loadDate change it and ask ApplicationManager for month data, whose callback fills
 * the on-screen grid and reports the chosen day through CalendarListener.onDaySelected. Swipes and
 * day taps update the same fields and refill only the neighbour page they affect. Neighbour
 * loading goes through message 2 on the handler and is governed by refreshOnLoad and loaded.
 */
package cn.ralvitor.ecalendar;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.MonthGridView;
import cn.ralvitor.ecalendar.common.MyFlowViewHorizontal;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.common.WeekTitleView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.settings.skin.SkinAssets;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.mc.CycleLimits;
import cn.psea.sdk.PeacockManager;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarMonthController implements View.OnClickListener {
	private Activity activity;
	private AppSettings settings;
	private CalendarListener callback;
	private View rootView;
	private WeekTitleView weekTitleView;
	private MyFlowViewHorizontal flowView;
	private ETNetworkImageView bgImageView;
	private ApplicationManager appManager = null;
	/**
	 * Set only after the three pages exist; showDate returns early until then, so it never reads
	 * an empty flow view.
	 */
	private boolean initialized = false;

	/**
	 * True once message 2 has loaded the neighbour months; loadDate clears it when auto refresh is
	 * off, so a later setAutoRefresh(true) schedules that load.
	 */
	private boolean loaded = false;
	private boolean refreshOnLoad;

	/**
	 * The selection uses a 1-based month, built as Calendar.MONTH + 1; a selectedDay of 0 means no
	 * day is chosen, and readers then fall back to today in today's month, else to day 1.
	 */
	public int selectedYear;
	public int selectedMonth;
	public int selectedDay;
	public int todayYear, todayMonth, todayDay;

	/**
	 * A zero in any of the three date arguments makes the view open at today instead.
	 */
	public CalendarMonthController(Activity context, boolean load, CalendarListener callback, int mselectedYear, int mselectedMonth, int mselectedDay) {
		this.activity = context;
		this.callback = callback;
		settings = AppSettings.getInstance(activity);
		rootView = activity.getLayoutInflater().inflate(R.layout.main_monthview2, null);
		weekTitleView = (WeekTitleView) rootView.findViewById(R.id.weektitleview);
		bgImageView = (ETNetworkImageView) rootView.findViewById(R.id.iv_calendar_bg);
		updateWeekStart();
		flowView = (MyFlowViewHorizontal) rootView.findViewById(R.id.myflowview);
		flowView.setMyFlowViewHorizontalListener(flingListener);
		Calendar calendar = Calendar.getInstance();
		todayYear = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is 0-based; adding 1 keeps every month in this class 1-based.
		todayMonth = calendar.get(Calendar.MONTH) + 1;
		todayDay = calendar.get(Calendar.DAY_OF_MONTH);
		refreshOnLoad = load;
		initMonths(mselectedYear, mselectedMonth, mselectedDay);
	}

	public View getView() {
		return rootView;
	}

	private void applyBackground() {
		// Only skins whose name starts with bg_skin_ get the user image as background;
		// R.drawable.blank is the placeholder given to loadImage.
		if (AppSettings.getInstance(activity).getSkinName().startsWith("bg_skin_")) {
			bgImageView.setVisibility(View.VISIBLE);
			bgImageView.loadImage(SkinAssets.getUserSkinPath(activity, "skin_img_calendar_bg.jpg"), R.drawable.blank);
		} else {
			bgImageView.setVisibility(View.GONE);
		}
	}

	private void initMonths(int mselectedYear, int mselectedMonth, int mselectedDay) {
		applyBackground();
		// All three pages share the same click handlers, and each handler reads
		// flowView.getNowSelectView(), so taps act on the data of the page on screen.
		MonthGridView month = new MonthGridView(activity.getApplicationContext());
		month.setOnItemClickListener(dayClickListener);
		month.setOnItemLongClickListener(dayLongClickListener);
		MonthGridView month2 = new MonthGridView(activity.getApplicationContext());
		month2.setOnItemClickListener(dayClickListener);
		month2.setOnItemLongClickListener(dayLongClickListener);
		MonthGridView month3 = new MonthGridView(activity.getApplicationContext());
		month3.setOnItemClickListener(dayClickListener);
		month3.setOnItemLongClickListener(dayLongClickListener);
		flowView.setViews(month, month2, month3);
		initialized = true;
		// All three parts must be nonzero; for example (year, 5, 0) opens today rather than month
		// 5.
		if (mselectedYear != 0 && mselectedMonth != 0 && mselectedDay != 0) {
			showDate(mselectedYear, mselectedMonth, mselectedDay, true);
		} else {
			showDate(todayYear, todayMonth, todayDay, true);
		}
	}

	/**
	 * Goes straight to loadDate, so the selected month is reloaded even when showDate would find
	 * nothing changed.
	 */
	public void reloadCurrent() {
		loadDate(selectedYear, selectedMonth, selectedDay);
	}

	/**
	 * Cancels any queued neighbour load and, when enabled and not yet done, queues one 100 ms
	 * later; calling it again within that time restarts the wait.
	 */
	public void setAutoRefresh(boolean load) {
		refreshOnLoad = load;
		if (handler.hasMessages(2)) {
			handler.removeMessages(2);
		}
		if (refreshOnLoad && !loaded) {
			handler.sendEmptyMessageDelayed(2, 100);
		}
	}

	public void updateWeekStart() {
		// Any setting other than 0 maps to 1, so the title starts on one of only two days.
		if (settings.getWeekStartDay() == 0) {
			weekTitleView.setWeekFirstDay(0);
		} else {
			weekTitleView.setWeekFirstDay(1);
		}
	}

	public void showDate(int mselectedYear, int mselectedMonth, int mselectedDay, boolean refresh) {
		if (!initialized) {
			return;
		}
		// A different year or month, or refresh set to true, needs fresh data; only a day change
		// inside the shown month is handled locally below.
		if (refresh || (mselectedYear != selectedYear || mselectedMonth != selectedMonth)) {
			loadDate(mselectedYear, mselectedMonth, mselectedDay);
		} else if (selectedDay == mselectedDay) {
			CommonUtils.log("当前显示的月无需更新" + mselectedYear + "," + mselectedMonth + "," + mselectedDay);
			return;
		} else {
			selectedDay = mselectedDay;
			MonthGridView monthGridView = ((MonthGridView) flowView.getNowSelectView());
			ArrayList<CalendarDay> day_data = monthGridView.getData();
			int curDay = selectedDay;
			// Day 0 becomes today when the shown month is today's, else day 1.
			if (curDay == 0) {
				curDay = (selectedYear == todayYear && selectedMonth == todayMonth) ? todayDay : 1;
			}
			if (callback != null) {
				CalendarDay selectedCalendarDay = null;
				for (CalendarDay d : day_data) {
					// Matching the month as well skips cells of adjacent months that carry the
					// same day number, for example a day 30 from the previous month in the first
					// row.
					if (d.day == curDay && d.month == selectedMonth) {
						selectedCalendarDay = d;
						break;
					}
				}
				if (selectedCalendarDay != null) {
					// Reports with 1, 0 as the first two arguments; the tap handler passes 1, 1
					// instead.
					callback.onDaySelected(1, 0, selectedCalendarDay.year, selectedCalendarDay.month, selectedCalendarDay.day, selectedCalendarDay.lunarYear, selectedCalendarDay.lunarMonth, selectedCalendarDay.lunarDay);
				}
			}
			monthGridView.setDate(curDay);
		}
	}

	/**
	 * Stores the selection, then requests the month from ApplicationManager with the handler and
	 * true; the returned list feeds both the callback and the on-screen grid.
	 */
	private void loadDate(final int mselectedYear, final int mselectedMonth, final int mselectedDay) {
		selectedYear = mselectedYear;
		selectedMonth = mselectedMonth;
		selectedDay = mselectedDay;
		// targetDay is the day to report: loading today's month with day 0 reports today, and any
		// other month reports day 1, while the stored selectedDay stays 0.
		int defaultDay = mselectedDay;
		if (defaultDay == 0 && mselectedYear == todayYear && mselectedMonth == todayMonth) {
			defaultDay = todayDay;
		}
		if (defaultDay == 0) {
			defaultDay = 1;
		}
		final int targetDay = defaultDay;

		// Drops a queued neighbour load so at most one is pending; it is sent again just below
		// when refreshOnLoad is set.
		handler.removeMessages(2);
		if (appManager == null) {
			appManager = ApplicationManager.getInstance();
		}
		appManager.loadMonthData(selectedYear, selectedMonth, new ApplicationManager.MonthDataListener() {
			@Override
			public void onMonthDataLoaded(ArrayList<CalendarDay> day_data, boolean status) {
				if (callback != null) {
					CalendarDay selectedCalendarDay = null;
					for (CalendarDay d : day_data) {
						if (d.day == targetDay && d.month == selectedMonth) {
							selectedCalendarDay = d;
							break;
						}
					}
					if (selectedCalendarDay != null) {
						callback.onDaySelected(1, 0, selectedCalendarDay.year, selectedCalendarDay.month, selectedCalendarDay.day, selectedCalendarDay.lunarYear, selectedCalendarDay.lunarMonth, selectedCalendarDay.lunarDay);
					}
				}
				// The list passes through CycleLimits.fillMonthDays before the grid draws it; the
				// grid gets selectedDay as read when the data arrives, which may still be 0.
				CycleLimits.fillMonthDays(activity, selectedYear, selectedMonth, day_data);
				((MonthGridView) flowView.getNowSelectView()).setEvents(day_data, selectedDay);
			}
		}, handler, true);
		// With auto refresh on, the neighbour months are requested at once through message 2;
		// otherwise loaded is cleared so that setAutoRefresh(true) can request them later.
		if (refreshOnLoad) {
			handler.sendEmptyMessage(2);
		} else {
			loaded = false;
		}
	}

	private void loadPreviousMonth(final int year, final int month) {
		Calendar cal = Calendar.getInstance();
		// Day 1 is set explicitly because keeping the current day of the month, for example 31,
		// would roll a 30-day month into the next one before add runs; month 1 then gives month 12
		// of the year before.
		cal.set(year, month - 1, 1);
		cal.add(Calendar.MONTH, -1);
		final int prevYear = cal.get(Calendar.YEAR);
		final int prevMonth = cal.get(Calendar.MONTH) + 1;

		if (appManager == null) {
			appManager = ApplicationManager.getInstance();
		}
		appManager.loadMonthData(prevYear, prevMonth, new ApplicationManager.MonthDataListener() {
			@Override
			public void onMonthDataLoaded(ArrayList<CalendarDay> day_data, boolean status) {
				// Neighbour pages are drawn with day 1 selected; the real day is applied by
				// setDate in onPageChanged once a page is on screen.
				CycleLimits.fillMonthDays(activity, prevYear, prevMonth, day_data);
				((MonthGridView) flowView.getPreView()).setEvents(day_data, 1);
			}
		}, handler, true);
	}

	private void loadNextMonth(final int year, final int month) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month - 1, 1);
		cal.add(Calendar.MONTH, 1);
		final int nextYear = cal.get(Calendar.YEAR);
		final int nextMonth = cal.get(Calendar.MONTH) + 1;
		if (appManager == null) {
			appManager = ApplicationManager.getInstance();
		}
		appManager.loadMonthData(nextYear, nextMonth, new ApplicationManager.MonthDataListener() {
			@Override
			public void onMonthDataLoaded(ArrayList<CalendarDay> day_data, boolean status) {
				CycleLimits.fillMonthDays(activity, nextYear, nextMonth, day_data);
				((MonthGridView) flowView.getNextView()).setEvents(day_data, 1);
			}
		}, handler, true);
	}

	/**
	 * The year and month go to each of the three pages; nothing runs until the flow view reports
	 * it is ready.
	 */
	public void onMonthChanged(int month, int year) {
		if (flowView.isReady()) {
			((MonthGridView) flowView.getNowSelectView()).refreshIfChanged(year, month);
			((MonthGridView) flowView.getPreView()).refreshIfChanged(year, month);
			((MonthGridView) flowView.getNextView()).refreshIfChanged(year, month);
		}
	}

	/**
	 * Removing every handler message first stops a pending neighbour load from reaching pages
	 * whose bitmaps are recycled next.
	 */
	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		if (flowView.isReady()) {
			((MonthGridView) flowView.getNowSelectView()).recycleBitmaps();
			((MonthGridView) flowView.getNextView()).recycleBitmaps();
			((MonthGridView) flowView.getPreView()).recycleBitmaps();
		}
	}

	public void clearViews() {
		((MonthGridView) flowView.getNowSelectView()).refresh();
		((MonthGridView) flowView.getPreView()).refresh();
		((MonthGridView) flowView.getNextView()).refresh();
	}

	public void reloadViews() {
		applyBackground();
		((MonthGridView) flowView.getNowSelectView()).applyTheme(true);
		((MonthGridView) flowView.getPreView()).applyTheme(true);
		((MonthGridView) flowView.getNextView()).applyTheme(true);
	}

	public void pauseViews() {
		((MonthGridView) flowView.getNowSelectView()).updateSettings();
		((MonthGridView) flowView.getPreView()).updateSettings();
		((MonthGridView) flowView.getNextView()).updateSettings();
	}

	public void resumeViews() {
		((MonthGridView) flowView.getNowSelectView()).reloadView();
		((MonthGridView) flowView.getPreView()).reloadView();
		((MonthGridView) flowView.getNextView()).reloadView();
	}

	/**
	 * Each page is null-checked here, unlike in the other methods that act on all three pages.
	 */
	public void refreshNongli() {
		MonthGridView nowView = ((MonthGridView) flowView.getNowSelectView());
		if (nowView != null) {
			nowView.redrawView();
		}
		MonthGridView preView = ((MonthGridView) flowView.getPreView());
		if (preView != null) {
			preView.redrawView();
		}
		MonthGridView nextView = ((MonthGridView) flowView.getNextView());
		if (nextView != null) {
			nextView.redrawView();
		}
	}

	/**
	 * Runs when a swipe settles on a new page and rebuilds the selection from the data that page
	 * already holds.
	 */
	private MyFlowViewHorizontal.FlowListener flingListener = new MyFlowViewHorizontal.FlowListener() {

		@Override
		public void onPageChanged(boolean isNext) {
			MonthGridView gridView = ((MonthGridView) flowView.getNowSelectView());
			ArrayList<CalendarDay> day_data = gridView.getData();
			// A page without data leaves the selection and the callback untouched.
			if (day_data == null || day_data.size() <= 0) {
				return;
			}
			// a cell in the second row always belongs to the shown month
			CalendarDay MD = day_data.get(10);
			// Moving to another month clears the day, then restores today if the new month is
			// today's; staying in the same month keeps the chosen day.
			boolean isMonthChange = (selectedMonth != MD.month || selectedYear != MD.year);
			if (isMonthChange) {
				selectedDay = 0;
			}
			selectedYear = MD.year;
			selectedMonth = MD.month;
			if (isMonthChange && selectedYear == todayYear && selectedMonth == todayMonth) {
				selectedDay = todayDay;
			}
			JSONObject args = new JSONObject();
			// Only the page in the swipe direction is refilled, relative to the new month; orient
			// 1 marks a left slide and 2 a right slide in the swipe event.
			if (isNext) {
				loadNextMonth(selectedYear, selectedMonth);
				UmengStats.logHomeStart(activity, "calendar", "slideLeft");
				try {
					args.put("path", "cn.ralvitor.ecalendar.ECalendarFragment");
					args.put("orient", "1");
					args.put("components", "calender");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				loadPreviousMonth(selectedYear, selectedMonth);
				UmengStats.logHomeStart(activity, "calendar", "slideRight");
				try {
					args.put("path", "cn.ralvitor.ecalendar.ECalendarFragment");
					args.put("orient", "2");
					args.put("components", "calender");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			CommonUtils.log("peacock---->args:" + args);
			PeacockManager.getInstance(activity, AppConfig.peacockAppKey).onEvent(activity, "scr-swipe", args);
			// Day 0 is shown as day 1; for example, swiping to a month other than today's
			// highlights its first day.
			int selectedDateTmp = selectedDay;
			if (selectedDay == 0) {
				selectedDateTmp = 1;
			}
			if (callback != null) {
				CalendarDay selectedCalendarDay = null;
				for (CalendarDay d : day_data) {
					if (d.day == selectedDateTmp && d.month == selectedMonth) {
						selectedCalendarDay = d;
						break;
					}
				}
				if (selectedCalendarDay != null) {
					callback.onDaySelected(1, 0, selectedCalendarDay.year, selectedCalendarDay.month, selectedCalendarDay.day, selectedCalendarDay.lunarYear, selectedCalendarDay.lunarMonth, selectedCalendarDay.lunarDay);
				}
			}
			gridView.setDate(selectedDateTmp);
		}
	};

	/**
	 * Positions are 1-based: cell n reads index n - 1 of the page data.
	 */
	private MonthGridView.OnItemClickListener dayClickListener = new MonthGridView.OnItemClickListener() {
		@Override
		public void onItemClick(int position) {
			MonthGridView gridView = ((MonthGridView) flowView.getNowSelectView());
			if (position <= gridView.getData().size()) {
				UmengStats.logHomeStart(activity, "calendar", "dayClick");
				CalendarDay d = gridView.getData().get(position - 1);
				boolean isChanged = false;
				// A different month means the tapped cell is a leading or trailing cell from an
				// adjacent month.
				if (d.month != selectedMonth) {
					isChanged = true;
				}
				boolean isDateChanged = (selectedYear != d.year) || (selectedMonth != d.month) || (selectedDay != d.day);
				if (isDateChanged) {
					selectedYear = d.year;
					selectedMonth = d.month;
					selectedDay = d.day;
					// Only same-month taps report at once, with 1, 1; a tap in an adjacent month
					// moves the selection and turns the page instead.
					if (!isChanged && callback != null) {
						callback.onDaySelected(1, 1, d.year, d.month, d.day, d.lunarYear, d.lunarMonth, d.lunarDay);
					}
					// The selection is stored before the page flip, so if the flip then runs
					// onPageChanged, that method sees an unchanged month and keeps the tapped day
					// instead of resetting it.
					if (isChanged) {
						// cells after the middle of the grid belong to the next month
						if (position > 15) {
							((MonthGridView) flowView.getNextView()).setDate(selectedDay);
							flowView.showNext();
						} else {
							((MonthGridView) flowView.getPreView()).setDate(selectedDay);
							flowView.showPrevious();
						}
					}
				} else if (todayYear == selectedYear && todayMonth == selectedMonth && todayDay == selectedDay) {
					// A repeated tap on today's cell while it is already selected opens the held
					// holiday ad, if any, and reports the click.
					if (HolidayAdManager.getInstance(activity).getHolidayAd() != null) {
						new ETADLayout(activity).openAd(HolidayAdManager.getInstance(activity).getHolidayAd());
						HolidayAdManager.getInstance(activity).reportClick();
					}
				}

			}
		}

		@Override
		public void onEmptyCellClick(int position) {
		}
	};

	/**
	 * A long press hands the whole CalendarDay to the listener and leaves the selection unchanged.
	 */
	private MonthGridView.OnItemLongClickListener dayLongClickListener = new MonthGridView.OnItemLongClickListener() {
		@Override
		public void onItemLongClick(int position) {
			MonthGridView gridView = ((MonthGridView) flowView.getNowSelectView());
			if (position <= gridView.getData().size()) {
				CalendarDay d = gridView.getData().get(position - 1);
				if (callback != null) {
					callback.onDayLongClick(d);
				}
			}
		}
	};

	/**
	 * Bound to the Looper of the thread that builds the controller; message 2 loads both neighbour
	 * pages around the selection current when it is handled and marks them as loaded.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				loaded = true;
				loadNextMonth(selectedYear, selectedMonth);
				loadPreviousMonth(selectedYear, selectedMonth);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
	}

}
