/*
 * Fills a shared list of DisplayState rows one section at a time. Each add method queries its own
 * records, filters and sorts them, then appends a heading and item rows with startPos 0, 5 or 1.
 * addBirthdayNotices also computes next occurrences through fillLunarDates and fillItemDates. Each
 * method appends at the end of the list, so the caller's call order sets the section order.
 * saveNotebookRecord instead starts a notebook load on a NoteDataLoader that is kept across calls.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.database.Cursor;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.ExtraEvent;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.CalendarBeanFactory;
import cn.ralvitor.ecalendar.common.CalendarDataManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.TodoItemBean;
import cn.ralvitor.ecalendar.tools.notebook.NoteDataLoader;
import cn.ralvitor.ecalendar.tools.notice.EventOrderComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds list rows for the notice sections. Each section is a heading row with startPos 10, then
 * at most four item rows. The row at index 3, or the final row if there are fewer, is marked
 * expanded (last row).
 */
public class NoticeRecordLoader {
	private Activity activity;
	/**
	 * Created on the first saveNotebookRecord call and reused afterwards, so its data persists
	 * between calls unless a type 1 call clears it.
	 */
	private NoteDataLoader notebookHelper;
	public NoticeRecordLoader(Activity activity) {
		super();
		this.activity = activity;
	}
	
	/**
	 * Adds the sub-category 4001 records whose detail.isDone is 0, under endPos 0. Nothing is
	 * added when the cursor is null or no such record is left.
	 */
	public void addRecordNotices(ArrayList<DisplayState> items) {
		DBManager dbManager = DBManager.getInstance(activity);
		Cursor cursor = dbManager.queryScheduleBySubCategory(4001);
		if (cursor != null) {
			final ArrayList<TodoItemBean> todoItems = new ArrayList<TodoItemBean>();
			// Column indexes are looked up once before the loop, not once per row.
			int columnId = cursor.getColumnIndex("id");
			int columnSid = cursor.getColumnIndex("sid");
			int columnFlag = cursor.getColumnIndex("flag");
			int columnIsSync = cursor.getColumnIndex("isSyn");
			int columnIsRing = cursor.getColumnIndex("isRing");
			int columnTitle = cursor.getColumnIndex("title");
			int columnCatId = cursor.getColumnIndex("catId");
			int columnJson = cursor.getColumnIndex("data");
			int columnTime = cursor.getColumnIndex("time");
			int columnStartYear = cursor.getColumnIndex("syear");
			int columnStartMonth = cursor.getColumnIndex("smonth");
			int columnStartDate = cursor.getColumnIndex("sdate");
			int columnStartHour = cursor.getColumnIndex("shour");
			int columnStartMinute = cursor.getColumnIndex("sminute");
			int columnNextYear = cursor.getColumnIndex("nyear");
			int columnNextMonth = cursor.getColumnIndex("nmonth");
			int columnNextDate = cursor.getColumnIndex("ndate");
			int columnNextHour = cursor.getColumnIndex("nhour");
			int columnNextMinute = cursor.getColumnIndex("nminute");
			int columnIsNormal = cursor.getColumnIndex("isNormal");
			int columnSubCat = cursor.getColumnIndex("sub_catid");
			while (cursor.moveToNext()) {
				TodoItemBean model = new TodoItemBean();
				model.id = cursor.getInt(columnId);
				model.sid = cursor.getString(columnSid);
				model.catId = cursor.getInt(columnCatId);
				model.flag = cursor.getInt(columnFlag);
				model.isSyn = cursor.getInt(columnIsSync);
				model.isRing = cursor.getInt(columnIsRing);
				model.title = cursor.getString(columnTitle);
				model.data = cursor.getString(columnJson);
				model.time = cursor.getLong(columnTime);
				model.syear = cursor.getInt(columnStartYear);
				model.smonth = cursor.getInt(columnStartMonth);
				model.sdate = cursor.getInt(columnStartDate);
				model.shour = cursor.getInt(columnStartHour);
				model.sminute = cursor.getInt(columnStartMinute);
				model.nyear = cursor.getInt(columnNextYear);
				model.nmonth = cursor.getInt(columnNextMonth);
				model.ndate = cursor.getInt(columnNextDate);
				model.nhour = cursor.getInt(columnNextHour);
				model.nminute = cursor.getInt(columnNextMinute);
				model.isNormal = cursor.getInt(columnIsNormal);
				model.subCatId = cursor.getInt(columnSubCat);
				
				// parseJson fills model.detail from the data column, and the done check below
				// reads it.
				model.parseJson(model.data);
				
				if (model.detail.isDone == 0) {
					todoItems.add(model);
				}
			}
			// Every matching row is sorted, but only the first four sorted items become rows.
			Collections.sort(todoItems, comparator);
			cursor.close();
			if (todoItems.size() > 0) {
				DisplayState heading = new DisplayState();
				heading.startPos = 10;
				heading.endPos = 0;
				// Set only when rows are hidden. With 5 items, four rows are shown and selected ("more") is
				// true. With exactly 4 it is false.
				heading.selected = todoItems.size() > 4;
				items.add(heading);
				
				for (int i = 0;i < todoItems.size() && i < 4;i++) {
					DisplayState item = new DisplayState();
					item.startPos = 0;
					item.data = todoItems.get(i);
					if (i == todoItems.size()-1 || i == 3) {
						item.expanded = true;
					}
					items.add(item);
				}
			}
		}
	}
	
	// Higher star first, then newer time first
	Comparator<TodoItemBean> comparator = new Comparator() {  
	    @Override  
	    public int compare(Object lhs, Object rhs) {  
	    	return compareItems((TodoItemBean)lhs, (TodoItemBean)rhs);
	    }
		// Stars are compared only when both details exist. Otherwise, or when the stars are equal,
		// the larger time sorts first; e.g. stars 3 and 1 put the first item ahead, and equal
		// stars with times 200 and 100 put the 200 item ahead.
		public int compareItems(TodoItemBean item1, TodoItemBean item2) {
			if (item1.detail != null && item2.detail != null) {
				if (item1.detail.star < item2.detail.star) {
					return 1;
				}else if (item1.detail.star > item2.detail.star) {
					return -1;
				}
			}
			if (item1.time - item2.time < 0) {
				return 1;
			} else if (item1.time - item2.time == 0) {
				return 0;
			}else {
				return -1;
			}
		}
	};
	
	/**
	 * Builds a non-search load request for the given type and date and hands it to the shared
	 * loader, and results reach the given listener. Type 1 clears earlier data first, while other
	 * types keep it.
	 */
	public void saveNotebookRecord(int type, int date, NoteDataLoader.OnLoadListener listener) {
		NoteDataLoader.LoadRequest request = new NoteDataLoader.LoadRequest();
		request.date = date;
		request.type = type;
		request.isSearch = false;
		request.searchKey = "";
		if (notebookHelper == null) {
			notebookHelper = new NoteDataLoader(activity, null);
		}
		if (type == 1) {
			notebookHelper.clearData();
		}
		notebookHelper.setOnLoadListener(listener);
		notebookHelper.loadData(activity, request);
	}
	
	/**
	 * Always adds the endPos 5 heading. It is followed either by up to four rows of startPos
	 * 5 or by one empty row of startPos 7, which EmptyNoticeHolder handles.
	 */
	public void addBirthdayNotices(ArrayList<DisplayState> items) {
		// Today's solar month and day fill in a missing start month or day for sub-category 1003
		// records below.
		Calendar todayCal = Calendar.getInstance();
		int currentMonth = todayCal.get(Calendar.MONTH)+1;
		int currentDay = todayCal.get(Calendar.DATE);
		ArrayList<ExtraEvent> festivalSchedules = new ArrayList<ExtraEvent>();
		DBManager dbHelp = DBManager.getInstance(activity);
		// Rows are read by fixed column position, so the query's column order must match these
		// indexes, with 19 holding the JSON data.
		Cursor cursor = dbHelp.queryRemindSchedules(-8);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					ExtraEvent item = new ExtraEvent();
					item.lineType = 2;
					item.id = cursor.getInt(0);
					item.sid = cursor.getString(1);
					item.title = cursor.getString(2);
					item.note = cursor.getString(3);
					item.catId = cursor.getInt(4);
					item.isNormal = cursor.getInt(6);
					item.syear = cursor.getInt(7);
					item.smonth = cursor.getInt(8);
					item.sdate = cursor.getInt(9);
					item.shour = cursor.getInt(10);
					item.sminute = cursor.getInt(11);
					item.nyear = cursor.getInt(12);
					item.nmonth = cursor.getInt(13);
					item.ndate = cursor.getInt(14);
					item.nhour = cursor.getInt(15);
					item.nminute = cursor.getInt(16);
					item.cycle = cursor.getInt(17);
					item.cycleWeek = cursor.getInt(18);
					item.icon = cursor.getString(20);
					item.subCatId = cursor.getInt(21);
					item.status = cursor.getInt(22);
					item.updateTime = cursor.getLong(23);
					
					// Non-solar records (isNormal 0) have their start day capped at 30, e.g. sdate
					// 31 becomes 30.
					if (item.isNormal == 0 && item.sdate > 30) {
						item.sdate = 30;
					}
					item.data = cursor.getString(19);
					if (item.subCatId == 1003) {
						if (item.smonth == 0) {
							item.smonth = currentMonth;
						}
						if (item.sdate == 0) {
							item.sdate = currentDay;
						}
						// The icon comes from the data's peoples object; malformed JSON keeps the
						// icon read from column 20.
						try {
							JSONObject persons = new JSONObject(item.data);
							JSONObject people = persons.getJSONObject("peoples");
							item.icon = people.getString("icon");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					item.isRing = cursor.getInt(5);
					// Titles over 12 characters are cut to 12 plus an ellipsis, or to 8 for
					// sub-categories 1003 and 1004; e.g. a 15-character 1003 title keeps its first
					// 8.
					if (item.title.length() > 12) {
						if (item.subCatId != 1003 && item.subCatId != 1004) {
							item.title = item.title.substring(0,12) + "...";
						}else {
							item.title = item.title.substring(0,8) + "...";
						}
					}
					festivalSchedules.add(item);
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		festivalSchedules.trimToSize();
		
		DisplayState heading = new DisplayState();
		heading.startPos = 10;
		heading.endPos = 5;
		// selected is set even for an empty list, where it is false.
		heading.selected = festivalSchedules.size() > 4;
		items.add(heading);
		if (festivalSchedules.size() > 0) {
			// Dates are filled and the list is sorted before rows are taken, so the rows shown are
			// the first four after EventOrderComparator ordering.
			fillLunarDates(festivalSchedules);
			for (int i = 0;i < festivalSchedules.size() && i < 4;i++) {
				DisplayState item = new DisplayState();
				item.startPos = 5;
				item.data = festivalSchedules.get(i);
				if (i == festivalSchedules.size()-1 || i == 3) {
					item.expanded = true;
				}
				items.add(item);
			}
		}else {
			// The empty row carries endPos 5, so EmptyNoticeHolder shows the festival hint and add
			// action.
			DisplayState emptyItem = new DisplayState();
			emptyItem.startPos = 7;
			emptyItem.endPos = 5;
			items.add(emptyItem);
		}
	}
	
	/**
	 * Computes next-occurrence fields for every event from today's solar and lunar date and moves
	 * same-day events whose time has passed to tomorrow. It then sorts the list and derives solar
	 * dates and sameYearAsPrevious in sorted order.
	 */
	private void fillLunarDates(ArrayList<ExtraEvent> items) {
		CnNongLiManager nongLiManager = new CnNongLiManager();
		Date now = new Date();
		// Date counts years from 1900 and months from 0, hence the adjustments.
		int thisYear = now.getYear() + 1900;
		int todayMonth = now.getMonth() + 1;
		int todayDay = now.getDate();
		// Indexes 0 to 2 of the result give the lunar year, month and day, and index 6 equal to 1
		// sets isRun.
		long[] chineseDate = nongLiManager.calGongliToNongli(thisYear, todayMonth, todayDay);
		int currentYear = (int)chineseDate[0];
		int currentMonth = (int)chineseDate[1];
		int currentDay = (int)chineseDate[2];
		boolean isRun = chineseDate[6] == 1;
		
		int hour = now.getHours();
		int minute = now.getMinutes();
		
		// An exception from any event ends the method here, so the later passes run only when
		// every event was filled.
		try {
			for (int i = 0;i < items.size();i++) {
				fillItemDates(items.get(i), thisYear, todayMonth, todayDay, currentYear, currentMonth, currentDay, isRun, false);
			}
		} catch (Exception e) {
			return;
		}
		
		// Events whose time today has already passed move to their next occurrence
		for (ExtraEvent festival : items) {
			// Sub-categories 1003 and 1004 stay on today whatever the time. E.g. at 09:30, a
			// daysLeft 0 event set for 09:30 or 09:00 is recomputed from tomorrow, and one set for
			// 10:00 is not.
			if (!(festival.subCatId == 1003 || festival.subCatId == 1004) 
					&& festival.daysLeft == 0 && (festival.nextHour < hour || (festival.nextHour == hour && festival.nextMinute <= minute))) {
				int[] tomorrowUs = getTomorrowDate();
				chineseDate = nongLiManager.calGongliToNongli(tomorrowUs[0], tomorrowUs[1], tomorrowUs[2]);
				int currentYearTmp = (int)chineseDate[0];
				int currentMonthTmp = (int)chineseDate[1];
				int currentDayTmp = (int)chineseDate[2];
				boolean isRunTmp = chineseDate[6] == 1;
				
				// isNext true makes fillItemDates add one to daysLeft, because the count was taken
				// from tomorrow. It also marks cycle 0 events expired.
				fillItemDates(festival, tomorrowUs[0], tomorrowUs[1], tomorrowUs[2], currentYearTmp, currentMonthTmp, currentDayTmp, isRunTmp, true);
			}
		}
		
		int topFestivalId = AppSettings.getInstance(activity).getTopFestivalId();
		// The id from AppSettings is passed to EventOrderComparator, which sets the final order.
		Collections.sort(items, new EventOrderComparator(topFestivalId));
		int prevGongliYear = -1;
		for (ExtraEvent item : items) {
			// Solar events already hold solar next dates; lunar ones are converted using the
			// isLeap set by fillItemDates.
			if (item.isNormal == 1) {
				item.gongliYear = item.nextYear;
				item.gongliMonth = item.nextMonth;
				item.gongliDate = item.nextDate;
			}else {
				chineseDate = nongLiManager.nongliToGongli(item.nextYear, item.nextMonth, item.nextDate, item.isLeap);
				item.gongliYear = (int)chineseDate[0];
				item.gongliMonth = (int)chineseDate[1];
				item.gongliDate = (int)chineseDate[2];
			}
			// Each item is compared with the one before it in sorted order; the first item is
			// compared with -1, so it gets false.
			item.sameYearAsPrevious = item.gongliYear == prevGongliYear;
			prevGongliYear = item.gongliYear;
		}
	}
	
	/**
	 * Sets daysLeft, next date and time, category name and dateText on one event, relative to the
	 * given day. Solar events use the solar date, and the others use the lunar date and leap flag.
	 * calculateDate returns daysLeft, then the next year, month and day, and for lunar events a
	 * leap flag at index 4.
	 */
	private void fillItemDates(ExtraEvent item, int thisYear, int todayMonth, int todayDay, int currentYear, int currentMonth, int currentDay, boolean isRun, boolean isNext) {
		CalendarDataManager dayBuilder = new CalendarDataManager();
		if (item.isNormal == 1) {
			int[] dateDiff = CalendarBeanFactory.calculateDate(true, thisYear, todayMonth, todayDay, false, item.syear, item.smonth, item.sdate, item.cycle, item.cycleWeek);
			// Cycle 6 events due today take their time from the data's times list. They stay on
			// today if a later time is left, and otherwise move to tomorrow at the first listed
			// time.
			if (item.cycle == 6 && dateDiff[0] == 0) {
				int[] result = getNextReminderTime(item);
				if (result[0] == -1) {
					int[] tomorrowUs = getTomorrowDate();
					item.daysLeft = 1;
					item.nextYear = tomorrowUs[0];
					item.nextMonth = tomorrowUs[1];
					item.nextDate = tomorrowUs[2];
					// Times are minutes since midnight, e.g. 570 gives hour 9 and minute 30.
					item.nextHour = result[1]/60;
					item.nextMinute = result[1]%60;
				}else {
					item.daysLeft = 0;
					item.nextYear = thisYear;
					item.nextMonth = todayMonth;
					item.nextDate = todayDay;
					item.nextHour = result[1]/60;
					item.nextMinute = result[1]%60;
				}
			}else {
				item.daysLeft = dateDiff[0];
				item.nextYear = dateDiff[1];
				item.nextMonth = dateDiff[2];
				item.nextDate = dateDiff[3];
				item.nextHour = item.shour;
				item.nextMinute = item.sminute;
			}
		}else {
			int[] dateDiff = CalendarBeanFactory.calculateDate(false, currentYear, currentMonth, currentDay, isRun, item.syear, item.smonth, item.sdate, item.cycle, item.cycleWeek);
			item.daysLeft = dateDiff[0];
			item.nextYear = dateDiff[1];
			item.nextMonth = dateDiff[2];
			item.nextDate = dateDiff[3];
			item.nextHour = item.shour;
			item.nextMinute = item.sminute;
			item.isLeap = dateDiff[4] == 1;
			// A zero next year falls back to the current lunar year.
			if (item.nextYear == 0) {
				item.nextYear = currentYear;
			}
		}
		item.categoryName = CommonUtils.getCategoryName(activity, item.subCatId);
		String nextTime = "";
		// Sub-categories 5017 and 5018 show the formatted times list from data instead of a date.
		switch (item.subCatId) {
			case 5017:
			case 5018:
				nextTime = dayBuilder.formatTimeList(item.data);
				break;
			default:
				nextTime = formatLunarDate(item.isNormal == 1, item.nextYear, item.nextMonth, item.nextDate, item.isLeap);
				break;
		}
		item.dateText = nextTime;
		if (isNext) {
			if (item.cycle == 0) {
				item.isExpired = true;
			}else {
				item.isExpired = false;
			}
			item.daysLeft += 1;
		}
	}
	
	/**
	 * Solar dates render the year, a two-digit month and day, and unit strings. Lunar dates use
	 * the lunar month and day name tables, with the run string in front for a leap month. A lunar
	 * day of 31 is clamped to 30 before lunarDate is indexed with the day minus one.
	 */
	private String formatLunarDate(boolean isSolar, int iYear, int iMonth, int iDay, boolean isRun) {
		if (!isSolar && iDay == 31) {
			iDay = 30;
		}
		return iYear+activity.getResources().getString(R.string.str_year)+(isSolar?CommonUtils.formatTwoDigits(iMonth)+activity.getResources().getString(R.string.str_month):(isRun?activity.getResources().getString(R.string.run):"")+CnNongLiManager.lunarMonth[iMonth-1])
				+(isSolar?CommonUtils.formatTwoDigits(iDay)+activity.getResources().getString(R.string.str_day):CnNongLiManager.lunarDate[iDay-1]);
	}
	
	// Returns {0, next reminder minute today} or {-1, first reminder minute} when none is left today
	private int[] getNextReminderTime(ExtraEvent item) {
		Calendar calendar = Calendar.getInstance();
		Date now = calendar.getTime();
		// currentMinute counts minutes since midnight, the same unit as the stored times.
		int currentMinute = now.getHours() * 60 + now.getMinutes();
		int[] result = new int[2];
		result[0] = 0;
		String[] times = null;
		try {
		    JSONObject json = new JSONObject(item.data);
		    // Times are checked in listed order, and the first one strictly after now wins; e.g.
		    // at 570 with times 540,600 the result is {0, 600}.
		    times = json.getString("times").split(",");
		    int count = times.length;
		    for (int i = 0; i < count; i++) {
		    	int minute = Integer.parseInt(times[i]);
		    	if (minute > currentMinute){
		    		result[1] = minute;
		    		return result;
		    	}
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		}
		// When no listed time is later, the result is -1 with the first listed time. If the JSON
		// has no times, the result stays {0, 0}.
		if (times != null) {
			result[0] = -1;
			result[1] = Integer.parseInt(times[0]);
		}
		return result;
	}
	
	private int[] getTomorrowDate(){
		Calendar calendar = Calendar.getInstance();
		// Calendar.add rolls over the month and year, e.g. the last day of a month gives the first
		// of the next.
		calendar.add(Calendar.DATE, 1);
		return new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE)};
	}

	/**
	 * Adds the heading with endPos 1 and its rows only when at least one record is loaded.
	 */
	public void addPeriodNotices(ArrayList<DisplayState> items) {
		RecordListLoader recordLoader = new RecordListLoader(activity);
		recordLoader.setRecordType(5);
		recordLoader.setFlagRange(2, 2);
		Calendar calendar = Calendar.getInstance();
		// RecordListLoader is set to type 5 with flag range 2 to 2 and given the current year and
		// the 1-based month.
		ArrayList<CalendarEvent> importantRecords = recordLoader.loadRecords(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, -2, 1, false, false);
		if (importantRecords.size() > 0) {
			DisplayState heading = new DisplayState();
			heading.startPos = 10;
			heading.endPos = 1;
			heading.selected = importantRecords.size() > 4;
			items.add(heading);
			
			// Rows use startPos 1, with the same four-row cap and last-row marking as the other
			// sections.
			for (int i = 0;i < importantRecords.size() && i < 4;i++) {
				DisplayState item = new DisplayState();
				item.startPos = 1;
				item.data = importantRecords.get(i);
				if (i == importantRecords.size()-1 || i == 3) {
					item.expanded = true;
				}
				items.add(item);
			}
		}
	}
}
