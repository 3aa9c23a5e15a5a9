/*
 * loadLunarDate fills the shared date fields with today's solar and lunar date, and loadRecord
 * calls it first because every later step reads them. A positive top festival id is read as a
 * schedule row, a negative one is built as a holiday for the current year, and zero yields null.
 * applyTime asks CalendarBeanFactory.calculateNextDate for the next occurrence, and an occurrence
 * due today at or before the current minute is recomputed from tomorrow. The date is then
 * expressed in solar terms, and the event is dropped unless it still lies ahead.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.content.Context;
import android.database.Cursor;

import cn.ralvitor.ecalendar.bean.ExtraEvent;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.CalendarBeanFactory;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the single ExtraEvent selected by getTopFestivalId, with its next occurrence filled in.
 * Returns null when there is none or it has passed.
 */
public class RecordLoader3 {
	private boolean isLeapMonth = false;
	int year = 0;
	int month = 0;
	int day = 0;
	int lunarYear = 0;
	int lunarMonth = 0;
	int lunarDay = 0;

	/**
	 * Date.getYear counts from 1900 and getMonth from 0, hence the adjustments; the lunar array
	 * gives year, month and day at indices 0 to 2 and a leap-month flag of 1 at index 6.
	 */
	private void loadLunarDate() {
		Date curDate = new Date();
		year = curDate.getYear() + 1900;
		month = curDate.getMonth() + 1;
		day = curDate.getDate();

		CnNongLiManager lnManager = new CnNongLiManager();
		long nl[] = lnManager.calGongliToNongli(year, month, day);

		lunarYear = (int) nl[0];
		lunarMonth = (int) nl[1];
		lunarDay = (int) nl[2];

		isLeapMonth = (nl[6] == 1 ? true : false);
	}

	public ExtraEvent loadRecord(Context context) {
		loadLunarDate();
		int index = AppSettings.getInstance(context).getTopFestivalId();

		ExtraEvent rt = null;
		if (index > 0) {
			DBManager dbManager = DBManager.getInstance(context);
			Cursor cursor = dbManager.queryActiveScheduleById(index);
			// Columns are read by position, so this order must match the projection of
			// queryActiveScheduleById.
			if (cursor != null && cursor.moveToFirst()) {
				rt = new ExtraEvent();
				rt.id = cursor.getInt(0);
				rt.sid = cursor.getString(1);
				rt.flag = cursor.getInt(2);
				rt.isSyn = cursor.getInt(3);
				rt.tx = cursor.getLong(4);
				rt.lineType = cursor.getInt(5);
				rt.title = cursor.getString(6);
				rt.note = cursor.getString(7);
				rt.catId = cursor.getInt(8);
				rt.isRing = cursor.getInt(9);
				rt.ring = cursor.getString(10);
				rt.isNormal = cursor.getInt(11);
				rt.syear = cursor.getInt(12);
				rt.smonth = cursor.getInt(13);
				rt.sdate = cursor.getInt(14);
				rt.shour = cursor.getInt(15);
				rt.sminute = cursor.getInt(16);
				rt.nyear = cursor.getInt(17);
				rt.nmonth = cursor.getInt(18);
				rt.ndate = cursor.getInt(19);
				rt.nhour = cursor.getInt(20);
				rt.nminute = cursor.getInt(21);
				rt.advance = cursor.getLong(22);
				rt.cycle = cursor.getInt(23);
				rt.cycleWeek = cursor.getInt(24);
				rt.data = cursor.getString(25);
				rt.extraData = cursor.getString(26);
				rt.updateTime = cursor.getLong(27);
				rt.subCatId = cursor.getInt(28);

				// Lunar records (isNormal 0) have their day capped at 30, so a stored 31 becomes
				// 30.
				if (rt.isNormal == 0 && rt.sdate > 30) {
					rt.sdate = 30;
				}

				// For subCatId 1003, a zero month or day is taken from today's date.
				if (rt.subCatId == 1003) {
					if (rt.smonth == 0) {
						rt.smonth = month;
					}
					if (rt.sdate == 0) {
						rt.sdate = day;
					}
				}

				// 标题超过12个字时截断
				if (rt.title.length() > 12) {
					// Sub-categories 1003 and 1004 keep 8 characters and all others keep 12, each
					// followed by "...", so a 15-character title becomes 11 or 15 characters.
					if (rt.subCatId == 1003 || rt.subCatId == 1004) {
						rt.title = rt.title.substring(0, 8) + "...";
					} else {
						rt.title = rt.title.substring(0, 12) + "...";
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} else if (index < 0) {
			rt = HolidayManager.createHolidayEvent(context, index, year);
		}

		Date curDate = new Date();
		int hour = curDate.getHours();
		int min = curDate.getMinutes();
		if (rt != null) {
			CnNongLiManager lnManager = new CnNongLiManager();
			applyTime(rt, year, month, day, lunarYear, lunarMonth, lunarDay, isLeapMonth, false);

			// 判断已经被过去时间
			if (rt.daysLeft == 0 && (rt.eventHour < hour || (rt.eventHour == hour && rt.eventMinute <= min))) {
				// Equal hour and minute count as passed: at 14:30, an event due at 14:30 today is
				// recomputed from tomorrow's solar and lunar date.
				int[] intArray = CommonUtils.getTomorrowDate();
				long nl[] = lnManager.calGongliToNongli(intArray[0], intArray[1], intArray[2]);
				applyTime(rt, intArray[0], intArray[1], intArray[2], (int) nl[0], (int) nl[1], (int) nl[2], nl[6] == 1 ? true : false, true);
			}

			// 转换为公历日期
			if (rt.isNormal == 1) {
				rt.solarYear = rt.eventYear;
				rt.solarMonth = rt.eventMonth;
				rt.solarDay = rt.eventDay;
			} else {
				// Lunar events are converted back to a solar date using the event's own leap-month
				// flag.
				long nl[] = lnManager.nongliToGongli(rt.eventYear, rt.eventMonth, rt.eventDay, rt.leapMonth);
				rt.solarYear = (int) nl[0];
				rt.solarMonth = (int) nl[1];
				rt.solarDay = (int) nl[2];
			}

			// Only a later day, or today with a strictly later time, survives; any other outcome,
			// including a negative daysLeft, returns null.
			if (rt.daysLeft > 0 || (rt.daysLeft == 0 && (rt.eventHour > hour || (rt.eventHour == hour && rt.eventMinute > min)))) {
			} else {
				return null;
			}
		}

		return rt;
	}

	/**
	 * Solar events compute the next date from today's solar date and lunar events from the lunar
	 * one; result[0] is the day count and result[1..3] the date. A cycle 6 event occurring today
	 * instead takes its time of day from findNextTime, stored as minutes since midnight, so 570
	 * gives 9:30. When no time is left today, the event moves to tomorrow with daysLeft 1.
	 */
	private void applyTime(ExtraEvent rt, int year, int month, int day, int lnYear, int lnMonth, int lnDay, boolean isRunyue, boolean isNextYear) {
		int[] result;
		if (rt.isNormal == 1) {
			result = CalendarBeanFactory.calculateNextDate(true, year, month, day, false, rt.syear, rt.smonth, rt.sdate,
											rt.cycle, rt.cycleWeek);
			if (rt.cycle == 6 && result[0] == 0) {
				int[] alarmTime = findNextTime(rt);
				if (alarmTime[0] == -1) {
					int[] today = CommonUtils.getTomorrowDate();
					rt.daysLeft = 1;
					rt.eventYear = today[0];
					rt.eventMonth = today[1];
					rt.eventDay = today[2];
					rt.eventHour = alarmTime[1] / 60;
					rt.eventMinute = (alarmTime[1] % 60);
				} else {
					rt.daysLeft = 0;
					rt.eventYear = year;
					rt.eventMonth = month;
					rt.eventDay = day;
					rt.eventHour = alarmTime[1] / 60;
					rt.eventMinute = (alarmTime[1] % 60);
				}
			} else {
				rt.daysLeft = result[0];
				rt.eventYear = result[1];
				rt.eventMonth = result[2];
				rt.eventDay = result[3];
				rt.eventHour = rt.shour;
				rt.eventMinute = rt.sminute;
			}
		} else {// 阴历
			result = CalendarBeanFactory.calculateNextDate(false, lnYear, lnMonth, lnDay, isRunyue, rt.syear, rt.smonth, rt.sdate,
											rt.cycle, rt.cycleWeek);

			rt.daysLeft = result[0];
			rt.eventYear = result[1];
			rt.eventMonth = result[2];
			rt.eventDay = result[3];
			rt.eventHour = rt.shour;
			rt.eventMinute = rt.sminute;

			// A zero year from the calculation is replaced by the lunar year passed in.
			if (rt.eventYear == 0) {
				rt.eventYear = lnYear;
			}
		}
		// On the tomorrow pass the days were counted from tomorrow, so one is added to count from
		// today; a cycle 0 event is also marked expired.
		if (isNextYear) {
			if (rt.cycle == 0) {
				rt.isExpired = true;
			} else {
				rt.isExpired = false;
			}
			rt.daysLeft++;
		}
	}

	/**
	 * Reads the comma-separated "times" list from the JSON in rt.data and returns {0, t} for the
	 * first entry, in list order, that is later than now in minutes since midnight. If no entry is
	 * later, it returns {-1, first entry}: with "480,1260" at 22:00 (1320), that is {-1, 480}. A
	 * JSON error before the list is read leaves {0, 0}.
	 */
	private int[] findNextTime(ExtraEvent rt) {
		Calendar calendar = Calendar.getInstance();
		Date curDate = calendar.getTime();
		int hour = curDate.getHours();
		int min = curDate.getMinutes();
		int[] result = { 0, 0 };

		String[] times = null;
		try {
			JSONObject json = new JSONObject(rt.data);
			times = json.getString("times").split(",");

			for (String time : times) {
				int t = Integer.parseInt(time);
				if (t > hour * 60 + min) {
					result[1] = t;
					return result;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (times != null) {
			result[0] = -1;
			result[1] = Integer.parseInt(times[0]);
		}

		return result;
	}
}
