/*
 * Wraps one SharedPreferences file behind typed getters and setters for the calendar app's
 * settings, caches, timestamps and flags. getInstance builds a fresh wrapper over the application
 * context on each call. The constructor opens the file and keeps a single Editor, and setters
 * flush their edit with commit or apply in the same call. Getters read straight from the file with
 * a per-key default, so an absent key yields that default. Many later methods are alternate names
 * that forward to earlier ones and share their keys, a few forward to AppSettings or AccountUtils,
 * and some derive values (festival and daily remind times, hint word lists) instead of only
 * storing them.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.gson.know.KnowSearchHintKeywordsBean;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * Not a singleton: each getInstance call returns a new object with its own Editor. Within a
 * process the platform hands back the same SharedPreferences object for a given file name, so
 * values written through one wrapper are visible to reads through another.
 */
public class AppPreferences2 {
	/**
	 * Application context captured at construction; besides opening the file it is used only by
	 * the methods that forward to AppSettings and AccountUtils.
	 */
	Context context;
	SharedPreferences sharedPreferences;
	/**
	 * One Editor reused by every setter. Each setter flushes it with commit or apply right after
	 * its put, so no edit is left pending for some other call to flush.
	 */
	SharedPreferences.Editor editor;
	/**
	 * Name of the preferences file; every key in this class lives in this one file.
	 */
	private String spName = "ECalendarPreferences";

	private AppPreferences2(Context context) {
		super();
		this.context = context;
		// On API 11 and later, MODE_MULTI_PROCESS asks the platform to reload the file when
		// another process has changed it, so processes of the app can see each other's writes;
		// older releases use MODE_PRIVATE.
		sharedPreferences = context.getSharedPreferences(spName, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
	}

	/**
	 * Builds a new wrapper on every call. A non-null context is swapped for its application
	 * context, so a wrapper kept for a long time does not keep an Activity alive.
	 */
	public static AppPreferences2 getInstance(Context context) {
		//context为null时使用全局context
		if(context == null){
			return new AppPreferences2(ApplicationManager.sContext);
		}
		return new AppPreferences2(context.getApplicationContext());
	}

	public String getString(String key, String defValue) {
		return sharedPreferences.getString(key, defValue);
	}

	/**
	 * apply updates the in-memory values at once and writes to disk in the background without a
	 * result. Most setters further down use commit, which blocks until the write finishes and
	 * returns a success flag that this class ignores.
	 */
	public void putString(String key, String value) {
		editor.putString(key, value);
		editor.apply();
	}

	public void putInt(String key, int value) {
		editor.putInt(key, value);
		editor.apply();
	}

	/**
	 * Generic typed accessors: any key can be read with a caller-chosen default. The named methods
	 * below fix both the key and the default.
	 */
	public int getInt(String key, int defValue) {
		return sharedPreferences.getInt(key, defValue);
	}

	public void putLong(String key, long value) {
		editor.putLong(key, value);
		editor.apply();
	}

	public long getLong(String key, long defValue) {
		return sharedPreferences.getLong(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.apply();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return sharedPreferences.getBoolean(key, defValue);
	}


	public void remove(String key) {
		editor.remove(key);
		editor.apply();
	}

	/**
	 * 对比dateKey下本地存储的日期和当天日期，相同返回true，不相同返回false
	 */
	public boolean isSavedToday(String dateKey) {
		// Builds today's stamp the same way saveToday does: year, zero-based month and day of
		// month concatenated with no padding. For example, month index 0 and day 5 append "05" to
		// the year digits. An absent key reads as "", which never equals a stamp, so the first
		// check on a new key is false.
		String oldDay = sharedPreferences.getString(dateKey,"");
		Calendar calendar = Calendar.getInstance();
		String nowDay = String.valueOf(calendar.get(Calendar.YEAR)) + calendar.get(Calendar.MONTH) + calendar.get(Calendar.DAY_OF_MONTH);

		return TextUtils.equals(nowDay,oldDay);
	}


	/**
	 * 存储当前日期，一般和isSavedToday()结合使用
	 * */
	public void saveToday(String dateKey) {
		// Writes the stamp that isSavedToday compares against. Call it after the once-a-day work
		// is done, so later isSavedToday calls with the same key return true until the date
		// changes.
		Calendar calendar = Calendar.getInstance();
		String nowDay = String.valueOf(calendar.get(Calendar.YEAR)) + calendar.get(Calendar.MONTH) + calendar.get(Calendar.DAY_OF_MONTH);
		editor.putString(dateKey,nowDay);
		editor.apply();
	}

	/**
	 * 设置日历页是否显示系统日历数据
	 */
	public void setShowSystemCalendar(boolean is) {
		editor.putBoolean("IsNeedShowSystemCalendar", is);
		// commit writes synchronously on the calling thread; calling it from the main thread
		// blocks that thread until the file is written.
		editor.commit();
	}

	/**
	 * 获取日历页是否显示系统日历数据
	 */
	public boolean isShowSystemCalendar() {
		// Defaults to true, so the system calendar data is shown until false is stored.
		return sharedPreferences.getBoolean("IsNeedShowSystemCalendar",true);
	}

	/**
	 * 设置日历页是否显示传统节日数据
	 */
	public void setShowTraditionalCalendar(boolean is) {
		editor.putBoolean("IsNeedShowTraditionalCalendar", is);
		editor.commit();
	}

	/**
	 * 获取日历页是否显示传统节日数据
	 */
	public boolean isShowTraditionalCalendar() {
		return sharedPreferences.getBoolean("IsNeedShowTraditionalCalendar", true);
	}


	/**
	 * 提醒数量为0时是否显示添加数据dialog
	 *
	 * @return
	 */
	public boolean isShowAddDataDialog() {
		return sharedPreferences.getBoolean("IsShowAddDataDialog", true);
	}

	/**
	 * 提醒数量为0时是否显示添加数据dialog
	 */
	public void setShowAddDataDialog(boolean isShow) {
		editor.putBoolean("IsShowAddDataDialog", isShow);
		editor.commit();
	}

	public void setWidgetDialogShow(boolean show) {
		editor.putBoolean("IsWidgetDialogShow", show);
		editor.commit();
	}

	/**
	 * 返回闹钟设定的时间
	 *
	 * @return
	 */
	public String getAlarmSnoozeConfig() { return getAlarmSetDate(); }

	public String getAlarmSetDate() {
		// getAlarmSnoozeConfig reads this same alarmSetDate key, so both names return whatever
		// setAlarmSetDate stored, or "" if nothing was stored.
		return sharedPreferences.getString("alarmSetDate", "");
	}

	/**
	 * 设置闹钟的时间
	 */
	public void setAlarmSetDate(String date) {
		editor.putString("alarmSetDate", date);
		editor.commit();
	}

	/**
	 * 获取临时设置的闹钟铃声路径
	 */
	public String getTempAlarmRingPath() {
		return sharedPreferences.getString("tempAlarmRingPath", "");
	}

	/**
	 * 设置临时闹钟铃声路径
	 */
	public void setTempAlarmRingPath(String path) {
		editor.putString("tempAlarmRingPath", path);
		editor.commit();
	}

	/**
	 * 设置临时闹钟铃声名
	 */
	public void setTempAlarmRingTitle(String title) {
		editor.putString("tempAlarmRingTitle", title);
		editor.commit();
	}

	/**
	 * Same as getString(key, defValue) with "" as the default. putStringValue and removeKey below
	 * are the commit-based twins of putString and remove.
	 */
	public String getStringValue(String key) {
		return sharedPreferences.getString(key, "");
	}

	public void putStringValue(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public void removeKey(String key) {
		editor.remove(key);
		editor.commit();
	}

	public void putBooleanValue(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * Reads any boolean key with true as the default, so a key that was never written counts as
	 * enabled.
	 */
	public boolean isKeyEnabled(String key) {
		return sharedPreferences.getBoolean(key, true);
	}

	/**
	 * Keys are "daoshuri" followed by the id, so id 5 uses "daoshuri5". getDaoShuri returns -11
	 * for an id with nothing stored, so callers test for -11, and removeDaoShuri returns an id to
	 * that state.
	 */
	public void setDaoShuri(int JieQiID, int value) {
		editor.putInt("daoshuri" + JieQiID, value);
		editor.commit();
	}

	public int getDaoShuri(int JieQiID) {
		return sharedPreferences.getInt("daoshuri" + JieQiID, -11);
	}

	public void removeDaoShuri(int JieQiID) {
		editor.remove("daoshuri" + JieQiID);
		editor.commit();
	}

	/**
	 * 是否显示从通知栏启动天气
	 *
	 * @param isShow
	 */
	public void setFirstStartWeatherFromNotification(boolean isShow) {
		// The key carries the suffix 451. Renaming it would make every install read the default
		// true again, because the old key would no longer be found.
		editor.putBoolean("isFirstStartWeatherFromNotification451", isShow);
		editor.commit();
	}

	/**
	 * 是否从通知栏启动天气
	 *
	 * @return
	 */
	public boolean isFirstStartWeatherFromNotification() {
		return sharedPreferences.getBoolean("isFirstStartWeatherFromNotification451", true);
	}

	/**
	 * 获取当前版本号
	 *
	 * @return
	 */
	public int getCurVersionCode() {
		return sharedPreferences.getInt("curVersionCode", 0);
	}

	public void setCurVersionCode(int num) {
		editor.putInt("curVersionCode", num);
		editor.commit();
	}

	/**
	 * 使用服务端下发的背景信息
	 */
	public String getServerDefaultBg() {
		return sharedPreferences.getString("ServerDefaultBg", "");
	}

	public void setServerDefaultBg(String strInfo) {
		editor.putString("ServerDefaultBg", strInfo);
		editor.commit();
	}

	/**
	 * 是否显示游戏入口
	 *
	 * @return
	 */
	public boolean isGamesEnabled() {
		// Reads an int flag, not a boolean: only the value 1 enables. An absent key reads as 0,
		// which disables, as does any other number.
		return sharedPreferences.getInt("games", 0) == 1;
	}

	private String adKey(int type) {
		// Builds per-slot keys, for example "ad3" for type 3. isAdShown defaults to true, so a
		// slot counts as shown until false is stored under its key.
		return "ad" + type;
	}

	/**
	 * 是否显示广告，广告位是否显示
	 *
	 * @param type
	 * @return
	 */
	public boolean isAdShown(int type) {
		return sharedPreferences.getBoolean(adKey(type), true);
	}

	public int getVersionCode() {
		// Reads nowVersionCode, which setVersionCode writes. This key is separate from
		// curVersionCode, used by getCurVersionCode and setCurVersionCode, so the two pairs never
		// see each other's values.
		return sharedPreferences.getInt("nowVersionCode", 0);
	}

	/**
	 * 本地存储的渠道号
	 */
	public void setChannel(String channel) {
		editor.putString("last_channel", channel);
		editor.commit();
	}

	public String getChannel() {
		return sharedPreferences.getString("last_channel", "");
	}

	/**
	 * 本地存储的上一次版本名
	 *
	 * @return
	 */
	public String getVersionName() {
		return sharedPreferences.getString("last_version_name", "");
	}

	public void setVersionName(String name) {
		editor.putString("last_version_name", name);
		editor.commit();
	}

	public void setVersionCode(int num) {
		editor.putInt("nowVersionCode", num);
		editor.commit();
	}


	/**
	 * 是否显示MyDay上方的节假日和天气
	 *
	 * @return
	 */
	public boolean isShowAlmanacAndWeatherInMyday() {
		return sharedPreferences.getBoolean("isShowAlmanacAndWeatherInMyday", true);
	}

	/**
	 * 保存从网络请求到的默认背景信息
	 */
	public void setDefaultBgInfoFromNet(String str) {
		editor.putString("defaultBgInfoFromNet", str);
		editor.commit();
	}

	/**
	 * 获取从网络请求到的默认背景信息
	 */
	public String getDefaultBgInfoFromNet() {
		return sharedPreferences.getString("defaultBgInfoFromNet", "");
	}

	/**
	 * 获取每日提醒方式，默认0
	 */
	public int getDailyRemindWay() {
		return sharedPreferences.getInt("DailyRemindWay", 0);
	}

	/**
	 * 设置每日提醒方式
	 */
	public void setDailyRemindWay(int way) {
		// Chains putInt into commit in one expression; the effect is the same as the two-statement
		// form used elsewhere.
		editor.putInt("DailyRemindWay", way).commit();
	}

	public void setSystemFestival(int todayfestival) {
		// Stores the festival reminder time packed into one int as first part times 100 plus
		// second part, e.g. 830. The default -1 means not set.
		editor.putInt("systemFestival", todayfestival);
		editor.commit();
	}

	public int getSystemFestival() {
		return sharedPreferences.getInt("systemFestival", -1);
	}

	public int getFestivalMonth() {
		// Splits the packed value: 830 gives 830 / 100 = 8. With nothing stored (-1) it returns
		// 10, which getFestivalTimePart, together with a day of 0, treats as the not-set marker.
		return getSystemFestival() == -1 ? 10 : (getSystemFestival() / 100);
	}

	public int getFestivalDay() {
		// 830 gives 830 % 100 = 30. With nothing stored it returns 0, which pairs with month 10 as
		// the not-set marker.
		return getSystemFestival() == -1 ? 0 : (getSystemFestival() % 100);
	}

	public void setSystemFestivalTime(int totaltime) {
		// Holds a total in minutes that getFestivalTimePart splits with / 60 and % 60 when no
		// packed systemFestival value applies.
		editor.putInt("SystemFestivalTime_703", totaltime);
		editor.commit();
	}

	/**
	 * 获取节日提醒时间，未设置时随机生成并保存
	 *
	 * @param type 1.小时
	 *             2.分钟
	 * @return
	 */
	public int getFestivalTimePart(int type) {
		// Two sources are tried in order. If systemFestival holds a value whose parts are not
		// exactly 10 and 0, those parts are returned directly: type 1 gives the hundreds part and
		// any other type gives the remainder, so 830 gives 8 and 30. Otherwise, which covers
		// nothing stored and also a stored 1000, the minutes total under SystemFestivalTime_703 is
		// used.
		int part = 0;
		int month = getFestivalMonth();
		int date = getFestivalDay();
		if (month != 10 || date != 0) {
			if (type == 1) {
				part = month;
			} else {
				part = date;
			}
			return part;
		}
		// -1 means no fallback time has been chosen yet.
		int timevalue = sharedPreferences.getInt("SystemFestivalTime_703", -1);
		if (timevalue == -1) {
			// nextInt(20) yields 0..19, so the total lies in 591..610 minutes. The value is saved
			// at once, so a getFestivalHour call followed by getFestivalMinute reads one time, not
			// two random ones. For example, 600 gives 600 / 60 = 10 and 600 % 60 = 0.
			timevalue = 610 - new Random().nextInt(20);
			setSystemFestivalTime(timevalue);
			if (type == 1) {
				part = timevalue / 60;
			} else {
				part = timevalue % 60;
			}
		} else {
			if (type == 1) {
				part = timevalue / 60;
			} else {
				part = timevalue % 60;
			}
		}
		return part;
	}

	/**
	 * 是否将本地”更多工具“的数据存放到数据库
	 *
	 * @return
	 */
	public boolean isLocalMoreToolsToDB() {
		return sharedPreferences.getBoolean("LocalMoreToolsToDB", false);
	}

	/**
	 * 是否将本地”更多工具“的数据存放到数据库
	 *
	 * @param is
	 */
	public void setLocalMoreToolsToDB(boolean is) {
		editor.putBoolean("LocalMoreToolsToDB", is);
		editor.commit();
	}

	/**
	 * 本地存储的当天的资讯信息
	 */
	public void setTodayInfo(String strValue) {
		editor.putString("todayInfo_658", strValue);
		editor.commit();
	}

	/**
	 * 本地存储的当天的资讯信息
	 */
	public String getTodayInfo() {
		return sharedPreferences.getString("todayInfo_658", "");
	}

	/**
	 * 存储广告js数据
	 *
	 * @param time    存储时间
	 * @param strInfo 所有数据
	 */
	public void setAdJsData(long time, String strInfo) {
		// The time and the data are written in the same commit, so they are stored together.
		editor.putLong("ADJsTime_v2", time);
		editor.putString("ADJsStr", strInfo);
		editor.commit();
	}

	/**
	 * 获取广告js数据
	 *
	 * @return
	 */
	public String getAdJsStr() {
		return sharedPreferences.getString("ADJsStr", "");
	}

	/**
	 * 获取广告js数据时间
	 */
	public long getAdJsTime() {
		return sharedPreferences.getLong("ADJsTime_v2", 0);
	}

	/**
	 * 获取是否有禁止发布的类型数据
	 *
	 * @return
	 */
	public String getForbidden() {
		return sharedPreferences.getString("Forbidden", "");
	}

	/**
	 * 设置是否有禁止发布的类型数据
	 */
	public void setForbidden(String types) {
		editor.putString("Forbidden", types);
		editor.commit();
	}

	/**
	 * 设置请求热门城市接口的时间
	 *
	 * @param time
	 */
	public void setHotcityRequestTime(long time) {
		editor.putLong("hotcity_request_time", time);
		editor.commit();
	}

	/**
	 * 获取请求热门城市接口的时间
	 *
	 * @return
	 */
	public long getHotcityRequestTime() {
		return sharedPreferences.getLong("hotcity_request_time", 0);
	}


	/**
	 * 获取登录状态显示
	 *
	 * @param tag
	 */
	public boolean isLoginDlgShown(String tag) {
		// One key per tag, "logindlg_" followed by the tag; false until true is stored for that
		// tag.
		return sharedPreferences.getBoolean("logindlg_" + tag, false);
	}

	/**
	 * 获取缓存的节假日信息
	 */
	public String getFestivalsData() {
		return sharedPreferences.getString("FestivalsData", "");
	}

	/**
	 * 设置缓存的节假日信息
	 */
	public void setFestivalsData(String strInfo) {
		editor.putString("FestivalsData", strInfo);
		editor.commit();
	}

	/**
	 * 获取当前使用的是哪个地区的节假日
	 */
	public String getWhereFes() {
		// Defaults to "cn" when no region has been stored. getProvince below returns this same
		// value.
		return sharedPreferences.getString("whereFes", "cn");
	}

	public void setWhereFes(String whereFes) {
		editor.putString("whereFes", whereFes);
		editor.commit();
	}

	public boolean isDailyRemind() {
		return sharedPreferences.getBoolean("IsDailyRemind", true);
	}

	/**
	 * 是否需要提醒每日朷
	 *
	 * @param isRemind
	 */
	public void setDailyRemind(boolean isRemind) {
		editor.putBoolean("IsDailyRemind", isRemind);
		editor.commit();
	}

	public int getOperationDailyRemind() {
		// Returns -1 until setOperationDailyRemind or markEverydayPushSet stores a value, so
		// callers can tell "never set" apart from an explicit 0 or 1.
		return sharedPreferences.getInt("IsOperationDailyRemind", -1);
	}

	/**
	 * 是否需要提醒每日朷
	 *
	 * @param isRemind
	 */
	public void setOperationDailyRemind(int isRemind) {
		editor.putInt("IsOperationDailyRemind", isRemind);
		editor.commit();
	}


	public int getDailyRemindTime() {
		// On the first read, with nothing stored, a time is picked and saved, so later reads
		// return the same value.
		int time = sharedPreferences.getInt("DailyRemindTime", -1);
		if (time == -1) {
			// 5 * 60 + 50 = 350, and nextInt(21) adds 0..20, so the value lies in 350..370. Read
			// as minutes since midnight, that is 5:50 to 6:10.
			time = (new Random().nextInt(21)) + (5 * 60) + 50;
			setDailyRemindTime(time);
		}
		return time;
	}

	public void setDailyRemindTime(int time) {
		editor.putInt("DailyRemindTime", time);
		editor.commit();
		// Changing the time also clears DailyRemindDate to "", so a date recorded under the old
		// time no longer applies. Because of this, the first getDailyRemindTime call also clears
		// that date.
		setDailyRemindDate("");
	}


	public String getDailyRemindDate() {
		return sharedPreferences.getString("DailyRemindDate", "");
	}

	public void setDailyRemindDate(String date) {
		editor.putString("DailyRemindDate", date);
		editor.commit();
	}


	public int getMonthWidgetMonth() {
		// Month and year both default to 0 until the widget stores them.
		return sharedPreferences.getInt("monthWidget4X3Month", 0);
	}

	public void setMonthWidgetMonth(int month) {
		editor.putInt("monthWidget4X3Month", month);
		editor.commit();
	}

	public int getMonthWidgetYear() {
		return sharedPreferences.getInt("monthWidget4X3Year", 0);
	}

	public void setMonthWidgetYear(int year) {
		editor.putInt("monthWidget4X3Year", year);
		editor.commit();
	}

	/**
	 * 是否现在强制刷新节假日信息
	 *
	 * @param isNeed
	 */
	public void setNeedQiangzhiRefreshHolidays(boolean isNeed) {
		editor.putBoolean("isNeedQiangzhiRefreshHolidaysInfo", isNeed);
		editor.commit();
	}

	/**
	 * 是否现在强制刷新节假日信息
	 *
	 * @return
	 */
	public boolean isNeedQiangzhiRefreshHolidays() {
		return sharedPreferences.getBoolean("isNeedQiangzhiRefreshHolidaysInfo", true);
	}

	public void setFeedbackHotShown(boolean isShow) {
		editor.putBoolean("FeedBackIconShow", isShow);
		editor.commit();
	}

	public boolean isFeedbackHotShown() {
		return sharedPreferences.getBoolean("FeedBackIconShow", true);
	}

	public String getString(String key) {
		return sharedPreferences.getString(key, "");
	}

	public void saveString(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public int getSuffixedInt(String key) {
		// key + 1 is string concatenation, so getSuffixedInt("Count") reads "Count1".
		// setSuffixedInt writes the same suffixed key, so the pair must be used together; -1 means
		// nothing has been stored.
		return sharedPreferences.getInt(key + 1, -1);
	}

	public void setSuffixedInt(String key, int value) {
		editor.putInt(key + 1, value);
		editor.commit();

	}

	public void setNoticeEnabled(int index, boolean isReceive) {
		// Writes "MessageType" followed by the index, e.g. MessageType1. isMessageTypeEnabled
		// reads only MessageType1 and MessageType10000, so writes under other indexes never change
		// what it returns.
		editor.putBoolean("MessageType" + index, isReceive);
		editor.commit();
	}

	/**
	 * 返回是否接收该推送：6、7不接收，4取天气预警设置，8接收，
	 * 其他类型按保存的设置，默认接收
	 * 返回值为true则接受消息
	 */
	public boolean isMessageTypeEnabled(int type) {
		if (type == 6 || type == 7) {
			return false;
		} else if (type == 4) {
			return isWeatherAlarmNotice();
		}else if (type == 8){
			return true;
		} else {
			// Type 1 reads its own key, MessageType1. Every type not handled above, e.g. 3, shares
			// MessageType10000, so setNoticeEnabled(10000, false) turns all of them off at once.
			// Both keys default to true.
			if(type == 1){
				return sharedPreferences.getBoolean("MessageType" + type, true);
			}
			return sharedPreferences.getBoolean("MessageType" + 10000, true);
		}
	}

	public boolean hasNewMsg() {
		return sharedPreferences.getBoolean("ifHaveNewMsg", false);
	}

	public void setHasNewMsg(boolean data) {
		editor.putBoolean("ifHaveNewMsg", data);
		editor.commit();
	}

	public String getLastMessageUpdateTime() {
		return sharedPreferences.getString("LastGetMsgStopTime", "");
	}

	public void setMessageSyncTime(String data) {
		editor.putString("LastGetMsgStopTime", data);
		editor.commit();
	}

	public int getDefaultCatId() {
		return sharedPreferences.getInt("lastSelectCatId", -1);
	}

	public void setDefaultCatId(int data) {
		editor.putInt("lastSelectCatId", data);
		editor.commit();
	}

	public int getLastSelectAddUGCDataType() {
		return sharedPreferences.getInt("LastSelectAddUGCDataType", 0);
	}

	public void setLastSelectAddUGCDataType(int data) {
		editor.putInt("LastSelectAddUGCDataType", data);
		editor.commit();
	}

	public int getUgcSelectType() { return getLastSelectAddUGCDataType(); }

	public void setUgcSelectType(int data) { setLastSelectAddUGCDataType(data); }


	public void setNeedShowGuide(int type) {
		editor.putInt("isNeedShowGuide_703", type);
		editor.commit();
	}

	public int getNeedShowGuide() {
		return sharedPreferences.getInt("isNeedShowGuide_703", 0);
	}

	public void setWidget(String key) {
		// Stores the key as its own value under "Widget" followed by the key, so getWidget(k)
		// returns k once it has been set and "" before that. The pair works as a set of seen
		// strings, and saveWidgetIdAndTime below writes through it.
		editor.putString("Widget" + key, key);
		editor.commit();
	}

	public String getWidget(String key) {
		return sharedPreferences.getString("Widget" + key, "");
	}


	/**
	 * 设置首页红点的图标id和已读时间
	 */
	public void setMainPageRedPointIdAndTime(String map) {
		editor.putString("MainPageRedPointIDAndTime", map);
		editor.commit();
	}

	public String getMainPageRedPointIdAndTime() {
		return sharedPreferences.getString("MainPageRedPointIDAndTime", "");
	}

	/**
	 * 设置天气页红点的图标id和已读时间
	 */
	public void setWeatherRedPointIdAndTime(String map) {
		editor.putString("WeatherRedPointIdAndTime", map);
		editor.commit();
	}

	public String getWeatherRedPointIdAndTime() {
		return sharedPreferences.getString("WeatherRedPointIdAndTime", "");
	}

	public int getLastSplashAdId() {
		return sharedPreferences.getInt("LastShowSplashSuccessID", -1);
	}

	public void setLastSplashAdId(int id) {
		editor.putInt("LastShowSplashSuccessID", id);
		editor.commit();
	}

	public String getLastLaunchDate() {
		// Stored under RecentFesRecordDate even though the method name differs; returns "" before
		// the first save.
		return sharedPreferences.getString("RecentFesRecordDate", "");
	}

	public void setLastLaunchDate(String recentFesRecordDate) {
		editor.putString("RecentFesRecordDate", recentFesRecordDate);
		editor.commit();
	}

	public int getStartNum() {
		// Defaults to 1, not 0. setLoadingCount and getLoadingCount use the same app_start_num
		// key.
		return sharedPreferences.getInt("app_start_num", 1);
	}

	public void setLoadingCount(int num) {
		// apply exists from API 9 (GINGERBREAD) on; earlier releases only have commit, hence the
		// branch.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.putInt("app_start_num", num).apply();
		} else {
			editor.putInt("app_start_num", num).commit();
		}
	}

	public void setHuangLiFeedInfo(String strJson) {
		editor.putString("HuangLiFeedInfo", strJson);
		editor.commit();
	}

	public String getHuangLiFeedInfo() {
		return sharedPreferences.getString("HuangLiFeedInfo", "");
	}

	public void setHuangLiFeedInfoNew(String strJson) {
		editor.putString("HuangLiFeedInfo_New", strJson);
		editor.commit();
	}

	public String getHuangLiFeedInfoNew() {
		return sharedPreferences.getString("HuangLiFeedInfo_New", "");
	}

	public void setBgAnimPlay(boolean isPlay) {
		editor.putBoolean("bgAnimPlay", isPlay);
		editor.commit();
	}

	public boolean isBgAnimPlay() {
		return sharedPreferences.getBoolean("bgAnimPlay", true);
	}

	public String getUserAgent() {
		return sharedPreferences.getString("UserAgent", "");
	}

	public void setUserAgent(String userAgent) {
		editor.putString("UserAgent", userAgent);
		editor.commit();
	}

	/**
	 * 设置开屏请求网络的时间
	 */
	public void setLastSplashAdFetchTime(long time) {
		editor.putLong("SplashGetNetDataTime", time);
		editor.commit();
	}

	/**
	 * 最后一次开屏请求网络的时间
	 */
	public long getLastSplashAdFetchTime() {
		return sharedPreferences.getLong("SplashGetNetDataTime", 0);
	}

	/**
	 * 是否需要加载用户信息
	 */
	public void setNeedLoadUserInfo(boolean isLoad) {
		editor.putBoolean("isNeedLoadUserInfo_650", isLoad);
		editor.commit();
	}

	public boolean isNeedLoadUserInfo() {
		return sharedPreferences.getBoolean("isNeedLoadUserInfo_650", true);
	}

	/**
	 * 是否显示首页添加引导
	 */
	public void setNeedHomeGuide(boolean needHomeGuide) {
		editor.putBoolean("isNeedHomeGuide650", needHomeGuide);
		editor.commit();
	}

	public boolean isNeedHomeGuide() {
		return sharedPreferences.getBoolean("isNeedHomeGuide650", true);
	}

	public boolean isUserChangeDefaultBg() {
		return sharedPreferences.getBoolean("UserChangeDefaultBg", true);
	}

	public void setUserChangeDefaultBg(boolean userChangeDefaultBg) {
		editor.putBoolean("UserChangeDefaultBg", userChangeDefaultBg);
		editor.commit();
	}

	/**
	 * 根据ID,保存首页图标是否显示
	 */
	public void setHomeImageIsShow(long id,boolean isShow) {
		// One key per id, e.g. "HomeImageIsShow_12". Unlike most flags here the default is false,
		// so an id that was never stored counts as not shown. hasShownBanner reads the same key.
		editor.putBoolean("HomeImageIsShow_"+id, isShow);
		editor.commit();
	}

	/**
	 * 是否显示首页图标
	 */
	public boolean isHomeImageShown(long id) {
		return sharedPreferences.getBoolean("HomeImageIsShow_"+id, false);
	}

	/**
	 * 设置工具红点的标示
	 */
	public void setToolsRed(int toolID, long toolTime) {
		editor.putLong("tools_red_" + toolID, toolTime);
		editor.commit();
	}

	/**
	 * 获取工具红点的标示的时间
	 */
	public long getToolsRed(int toolID) {
		return sharedPreferences.getLong("tools_red_" + toolID, 0);
	}
	/**
	 * 上次 更新生活圈的时间
	 */
	public void setLifeCircleLastUpdateTime(long time) {
		editor.putLong("LifeCircleLastUpdateTime", time);
		editor.commit();
	}

	/**
	 * 最后一次安装或更新的时间
	 */
	public void setUpdateTime(long time) {
		editor.putLong("LastUptadeOrInstallTime", time);
		editor.commit();
	}

	public long getUpdateTime() {
		return sharedPreferences.getLong("LastUptadeOrInstallTime", 0);
	}

	/**
	 * 启动APP次数
	 */
	public void setAppLaunchCount(int value) {
		// Writes AppLunchTime, which both getAppLunchTime and getAppLaunchCount read; the count
		// starts at 0.
		editor.putInt("AppLunchTime", value);
		editor.commit();
	}

	public int getAppLunchTime() {
		return sharedPreferences.getInt("AppLunchTime", 0);
	}

	/**
	 * 记录上次的月视图屏幕
	 */
	public void setLastMonthScreen(int index) {
		editor.putInt("LastMonthScreen", index);
		editor.commit();
	}

	public int getLastMonthScreen() {
		return sharedPreferences.getInt("LastMonthScreen", 0);
	}

	/**
	 * APP启动时的屏幕索引
	 */
	public void setStartHomeScreenStatus(int index) {
		editor.putInt("StartHomeScreenStatus", index);
		editor.commit();
	}

	public int getStartHomeScreenStatus() {
		// -1 means no start screen index has been recorded yet.
		return sharedPreferences.getInt("StartHomeScreenStatus", -1);
	}

	/**
	 * 用户在服务器上的总积分
	 */
	public void setUserTotalCredits(int integraValue) {
		editor.putInt("UserTotalCredits", integraValue);
		editor.commit();
	}

	public int getUserTotalCredits() {
		return sharedPreferences.getInt("UserTotalCredits", 0);
	}
	/**
	 * 保存GDT广告拉取的数量
	 */
	public void setGdtAdLoadNum(int gdtAdLoadNum) {
		editor.putInt("GDTADLoadNum", gdtAdLoadNum);
		editor.commit();
	}

	/**
	 * 获取GDT广告拉取的数量
	 */
	public int getGdtAdLoadNum() {
		// Defaults to 5 when no load count has been saved.
		return sharedPreferences.getInt("GDTADLoadNum", 5);
	}


	/**
	 * 设置每个广告的显示次数
	 */
	public void setOneAdShowTimes(int times) {
		editor.putInt("OneAdShowTimes", times);
		editor.commit();
	}

	public int getOneAdShowTimes() {
		// Defaults to 2 when no per-ad show count has been saved.
		return sharedPreferences.getInt("OneAdShowTimes", 2);
	}
	/**
	 * 是否删除了GPS获取到的城市
	 */
	public boolean isDelGpsCity() {
		return sharedPreferences.getBoolean("IsDelGPSCity", false);
	}

	public void setLocationCityRemoved(boolean isDel) {
		// Writes IsDelGPSCity, the key isDelGpsCity reads; false until it is set.
		editor.putBoolean("IsDelGPSCity", isDel);
		editor.commit();
	}

	/**
	 * 选择当前城市的ID
	 */
	public int getChooseCityId() {
		return sharedPreferences.getInt("ChooseCityId", -1);
	}

	public void setChooseCityId(int chooseCityId) {
		editor.putInt("ChooseCityId", chooseCityId);
		editor.commit();
	}

	/**
	 * 是否需要显示重命名的弹窗
	 */
	public boolean canRenameNickname() {
		// Defaults to true, so renaming stays allowed until false is stored.
		return sharedPreferences.getBoolean("IsNeedShowRenameDialog", true);
	}

	public void setCanRenameNickname(boolean isNeed) {
		editor.putBoolean("IsNeedShowRenameDialog", isNeed);
		editor.commit();
	}


	/**
	 * 保存用户填写的配对复合信息字符串
	 */
	public void setAstroPairString(String str) {
		editor.putString("AstroPairString", str);
		editor.commit();
	}

	/**
	 * 获取用户填写的配对复合信息字符串
	 */
	public String getAstroPairString() {
		return sharedPreferences.getString("AstroPairString", "");
	}
	/**
	 * 保存许愿发布的日期
	 */
	public void setWishPublishDate(int date) {
		editor.putInt("WishPublishDate", date);
		editor.commit();
	}

	/**
	 * 获取许愿发布的日期
	 */
	public int getWishPublishDate() {
		return sharedPreferences.getInt("WishPublishDate", 0);
	}
	/**
	 * 3个许愿提示是否显示过
	 */
	public boolean isWishGuideShown(int type) {
		// Types 1, 2 and 3 each map to their own key. Any other type reads as false, and
		// setWishGuideShown writes nothing for it.
		if (type == 1) {
			return sharedPreferences.getBoolean("WishGuideIsShowAdd",false);
		} else if (type == 2) {
			return sharedPreferences.getBoolean("WishGuideIsShowPraise",false);
		} else if (type == 3) {
			return sharedPreferences.getBoolean("WishGuideIsShowOtherPraise",false);
		}
		return false;
	}

	public void setWishGuideShown(int type,boolean isShown) {
		if (type == 1) {
			editor.putBoolean("WishGuideIsShowAdd",isShown);
			editor.commit();
		} else if (type == 2) {
			editor.putBoolean("WishGuideIsShowPraise",isShown);
			editor.commit();
		} else if (type == 3) {
			editor.putBoolean("WishGuideIsShowOtherPraise",isShown);
			editor.commit();
		}
	}

	/**
	 * 是否接受天气预警推送，默认接收
	 */
	public void setWeatherNoticeOn(boolean isOpen) {
		editor.putBoolean("WeatherAlarmNotice", isOpen);
		editor.commit();
	}

	public boolean isWeatherAlarmNotice() {
		return sharedPreferences.getBoolean("WeatherAlarmNotice", true);
	}
	/**
	 * 从广告关闭删除过的ECalendar的缓存
	 */
	public long getDeleteMoreCacheFromCloseAd() {
		return sharedPreferences.getLong("DeleteMoreCacheFromCloseAd", 0);
	}

	public void setDeleteMoreCacheFromCloseAd(long time) {
		editor.putLong("DeleteMoreCacheFromCloseAd", time);
		editor.commit();
	}
	/**
	 * 用户评分数
	 */
	public void setGradeNum(int i) {
		editor.putInt("gradeNum", i);
		editor.commit();
	}

	public int getGradeNum() {
		return sharedPreferences.getInt("gradeNum", 0);
	}

	/**
	 * 是否需要跳转评分界面
	 */
	public void setNeedGrade(boolean b) {
		editor.putBoolean("isNeedGrade", b);
		editor.commit();
	}

	public boolean isNeedGrade() {
		return sharedPreferences.getBoolean("isNeedGrade", true);
	}

	/**
	 * 锁屏跳转标记
	 */
	public int getLockJump() {
		return sharedPreferences.getInt("lockjump", 0);
	}
	/**
	 * 主题是否下载过？
	 */
	public boolean isDownloadTheme(long id) {
		// One key per theme id, "download_theme_" followed by the id; false until a result is
		// stored.
		return sharedPreferences.getBoolean("download_theme_"+ id, false);
	}
	public void setDownloadTheme(long id, boolean success) {
		editor.putBoolean("download_theme_"+ id, success);
		editor.commit();
	}

	/**
	 * 黄大仙签的时间
	 */
	public void setHuangDaXianQianTime(long time) {
		// Writes HuangDaXianQianTime. getUserHuangDaXianQianTime reads the separate key
		// UserHuangDaXianQianTime, so this value is not what that getter returns. The same split
		// holds for the Id pair below.
		editor.putLong("HuangDaXianQianTime", time);
		editor.commit();
	}

	/**
	 * 记录用户黄大仙签的时间
	 */
	public long getUserHuangDaXianQianTime() {
		return sharedPreferences.getLong("UserHuangDaXianQianTime", 0);
	}

	public void setUserHuangDaXianQianTime(long time) {
		editor.putLong("UserHuangDaXianQianTime", time);
		editor.commit();
	}
	/**
	 * 黄大仙签Id
	 */
	public void setHuangDaXianQianId(int huangDaXianId) {
		editor.putInt("HuangDaXianQianId", huangDaXianId);
		editor.commit();
	}

	/**
	 * 记录用户黄大仙签的ID
	 */
	public int getUserHuangDaXianQianId() {
		return sharedPreferences.getInt("UserHuangDaXianQianId", -1);
	}

	public void setUserHuangDaXianQianId(int huangDaXianId) {
		editor.putInt("UserHuangDaXianQianId", huangDaXianId);
		editor.commit();
	}
	/**
	 * 是否需要请求最新的主题
	 */
	public void setSkinNeedsUpdate(boolean isNeedCheck) {
		editor.putBoolean("isNeedCheckUpdateTheme", isNeedCheck);
		editor.commit();
	}
	public boolean isNeedCheckUpdateTheme() {
		// Defaults to false, so no theme check happens until true is stored.
		return sharedPreferences.getBoolean("isNeedCheckUpdateTheme", false);
	}

	/**
	 * 是否是显示月的情况
	 */
	public boolean isMcShowMonth() {
		return sharedPreferences.getBoolean("IsMcShowMonth", false);
	}

	public void setMcShowMonth(boolean isMcShowMonth) {
		editor.putBoolean("IsMcShowMonth", isMcShowMonth);
		editor.commit();
	}

	/**
	 * 是否是提前提醒
	 */
	public boolean isMcAlarmAdvance() {
		return sharedPreferences.getBoolean("IsMcAlarmAdvance", false);
	}

	public void setMcAlarmAdvance(boolean ismcAlarmAdvance) {
		editor.putBoolean("IsMcAlarmAdvance", ismcAlarmAdvance);
		editor.commit();
	}

	/**
	 * 提前提醒的数据
	 */
	public void setMcAlarmAdvanceData(String data) {
		editor.putString("McAlarmAdvanceData", data);
		editor.commit();
	}

	public String getMcAlarmAdvanceData() {
		return sharedPreferences.getString("McAlarmAdvanceData", "");
	}

	/**
	 * 梦境数据库的版本号
	 */
	public int getDreamDataVersion() {
		return sharedPreferences.getInt("DreamDatabaseVercode", 0);
	}

	public void setDreamDataVersion(int vercode) {
		editor.putInt("DreamDatabaseVercode", vercode);
		editor.commit();
	}
	/**
	 * 摇签时是否播放声音
	 */
	public boolean isHuangDaXianPlaySoundWhileShake() {
		return sharedPreferences.getBoolean("HuangDaXianPlaySoundWhileShake", true);
	}

	public void setHuangDaXianPlaySoundWhileShake(boolean isHuangDaXianPlaySoundWhileShake) {
		editor.putBoolean("HuangDaXianPlaySoundWhileShake", isHuangDaXianPlaySoundWhileShake);
		editor.commit();
	}

	/**
	 * 用户是否在保存的时候选择显示日期
	 */
	public boolean isSaveImageDate() {
		return sharedPreferences.getBoolean("IsSaveImageDate", true);
	}

	public void setSaveImageDate(boolean isSaveImageDate) {
		editor.putBoolean("IsSaveImageDate", isSaveImageDate);
		editor.commit();
	}

	/**
	 * 用户是否在保存的时候选择显示文字
	 */
	public boolean isSaveImageText() {
		return sharedPreferences.getBoolean("IsSaveImageText", true);
	}

	public void setSaveImageText(boolean isSaveImageText) {
		editor.putBoolean("IsSaveImageText", isSaveImageText);
		editor.commit();
	}

	/**
	 * 关系指示是否显示
	 */
	public boolean isRelationIndicator() {
		return sharedPreferences.getBoolean("RelationIndicator", true);
	}

	public void setRelationIndicator(boolean isRelationIndicator) {
		editor.putBoolean("RelationIndicator", isRelationIndicator);
		editor.commit();
	}
	/**
	 * Bless是否是新版本
	 */
	public boolean isBlessNew() {
		return sharedPreferences.getBoolean("BlessNew", true);
	}

	public void setBlessNew(boolean isBlessNew) {
		editor.putBoolean("BlessNew", isBlessNew);
		editor.commit();
	}
	/**
	 * 是否安装或者升级到731，默认true
	 */
	public boolean isThemeResetPending() {
		// The stored key is IsInstallOrUpdateTo731, not the method name; it defaults to true until
		// false is stored.
		return sharedPreferences.getBoolean("IsInstallOrUpdateTo731", true);
	}

	public void setThemeResetPending(boolean isInstallOrUpdateTo731) {
		editor.putBoolean("IsInstallOrUpdateTo731", isInstallOrUpdateTo731);
		editor.commit();
	}

	/**
	 * 是否安装或者升级到706，默认true
	 */
	public boolean isSettingsSyncPending() {
		// The stored key is IsInstallOrUpdateTo706; it defaults to true until false is stored.
		return sharedPreferences.getBoolean("IsInstallOrUpdateTo706", true);
	}

	public void setSettingsSyncPending(boolean isInstallOrUpdateTo706) {
		editor.putBoolean("IsInstallOrUpdateTo706", isInstallOrUpdateTo706);
		editor.commit();
	}

	/**
	 * 节气节日数据
	 */
	public void setSolarTermsData(String strData) {
		editor.putString("SolarTermsData", strData);
		editor.commit();
	}

	public String getSolarTermsData() {
		return sharedPreferences.getString("SolarTermsData", "");
	}

	/**
	 * 获得APP总打开次数
	 */
	public int getOpenCount() {
		//次数最大1000
		return sharedPreferences.getInt("AppOpenCount", 0);
	}

	public void setOpenCount(int appOpenCount) {
		// Passing 1500 stores 1000, while values at or below the cap are stored unchanged.
		editor.putInt("AppOpenCount", Math.min(appOpenCount, 1000));
		editor.commit();
	}

	/**
	 * 是否第一次显示首页顶部生日引导，
	 * true：显示
	 * false：不显示
	 */
	public boolean isShowGuideBirthday() {
		return sharedPreferences.getBoolean("IsShowGuideBirthday", true);
	}

	public void setShowGuideBirthday(boolean isShowGuideBirthday) {
		editor.putBoolean("IsShowGuideBirthday", isShowGuideBirthday);
		editor.commit();
	}

	/**
	 * 进入消息页是否需要拉取消息数据
	 * true：需要
	 * false：不需要
	 */
	public void setNeedUpdateMessageData(boolean isNeedUpdateMessageData) {
		editor.putBoolean("IsNeedUpdateMessageData", isNeedUpdateMessageData);
		editor.commit();
	}

	public boolean isNeedUpdateMessageData() {
		return sharedPreferences.getBoolean("IsNeedUpdateMessageData", true);
	}

	/**
	 * 获取最新的评论和被回复时间
	 */
	public long getLatestMsgTime4CommentAndReply() {
		return sharedPreferences.getLong("LatestMsgTime4CommentAndReply", 0L);
	}

	public void setLastReplyMsgTime(long latestMsgTime) {
		// Writes LatestMsgTime4CommentAndReply, which getLatestMsgTime4CommentAndReply and
		// getLastCommentTime read; 0 means nothing has been stored.
		editor.putLong("LatestMsgTime4CommentAndReply", latestMsgTime);
		editor.commit();
	}


	/**
	 * 获取最新的被赞和被关注时间
	 */
	public long getLatestMsgTime4FocusAndPraise() {
		return sharedPreferences.getLong("LatestMsgTime4FocusAndPraise", 0L);
	}

	public void setLastFollowMsgTime(long latestMsgTime) {
		// Writes LatestMsgTime4FocusAndPraise, which getLatestMsgTime4FocusAndPraise and
		// getLastFocusTime read.
		editor.putLong("LatestMsgTime4FocusAndPraise", latestMsgTime);
		editor.commit();
	}


	/**
	 * 用户是否切换广告皮肤背景
	 */
	public boolean isUserChangeAdSkinBg(int id) {
		// One key per skin id, "UserChangeAdSkinBg_" followed by the id; false until set.
		return sharedPreferences.getBoolean("UserChangeAdSkinBg_" + id, false);
	}


	public void setUserChangeAdSkinBg(int id, boolean isUserChangeAdSkinBg) {
		editor.putBoolean("UserChangeAdSkinBg_" + id, isUserChangeAdSkinBg);
		editor.commit();
	}

	/**
	 * 记录之前默认的背景位置
	 */
	public void setOldBgPicPath(String oldBgPicPath) {
		editor.putString("OldBgPicPath", oldBgPicPath);
		editor.commit();
	}

	public String getOldBgPicPath() {
		return sharedPreferences.getString("OldBgPicPath", "");
	}

	/**
	 * 当前广告皮肤ID
	 */
	public int getNowAdBgSkinId() {
		// -1 means no ad skin id is stored.
		return sharedPreferences.getInt("NowAdBgSkinId", -1);
	}

	public void setNowAdBgSkinId(int nowAdBgSkinId) {
		editor.putInt("NowAdBgSkinId", nowAdBgSkinId);
		editor.commit();
	}


	/**
	 * 是否显示广告皮肤切换背景
	 * true：显示
	 * false：不显示，默认不显示
	 */
	public boolean isShowChangeAdBgSkin() {
		return sharedPreferences.getBoolean("IsShowChangeAdBgSkin", false);
	}

	public void setShowChangeAdBgSkin(boolean isShowChangeAdBgSkin) {
		editor.putBoolean("IsShowChangeAdBgSkin", isShowChangeAdBgSkin);
		editor.commit();
	}

	/**
	 * 安装启动上报
	 */
	public String getInstallSuccessTrack(String apkName) {
		// One key per package name, "install_success_track_" followed by apkName; "" means nothing
		// has been recorded for that name.
		return sharedPreferences.getString("install_success_track_" + apkName, "");
	}

	public void setInstallSuccessTrack(String apkName, String date) {
		editor.putString("install_success_track_" + apkName, date);
		editor.commit();
	}

	/**
	 * 开屏的最后一次进入的广告索引
	 */
	public void setLastSplashAdIndex(int index) {
		editor.putInt("SplashLastIndex", index);
		editor.commit();
	}

	public int getLastSplashAdIndex() {
		// -1 means no splash index has been stored yet.
		return sharedPreferences.getInt("SplashLastIndex", -1);
	}

	/**
	 * 标签推送操作最后一次成功发送的标签
	 */
	public String getLastPushTagString() {
		return sharedPreferences.getString("LastPushTagString", "");
	}

	public void setLastPushTagString(String tagString) {
		editor.putString("LastPushTagString", tagString);
		editor.commit();
	}


	/**
	 * 快马APK下载的路径
	 */
	public String getLifeDetailKuaiMaApkPath() {
		return sharedPreferences.getString("LifeDetailKuaiMaApkPath", "");
	}

	public void setLifeDetailKuaiMaApkPath(String apkPath) {
		editor.putString("LifeDetailKuaiMaApkPath", apkPath);
		editor.commit();
	}

	/**
	 * 记录运势复制的索引
	 */
	public int getAlmanacFortuneCopyIndex() {
		return sharedPreferences.getInt("AlmanacFortuneCopyIndex", 0);
	}

	public void setAlmanacFortuneCopyIndex(int index) {
		editor.putInt("AlmanacFortuneCopyIndex", index);
		editor.commit();
	}

	/**
	 * 记录本地最新一次给服务端上报的推送clientid的时间
	 * @return
	 */
	public long getLastGeTuiClientIdReportTime() {
		return sharedPreferences.getLong("LastGeTuiClientIDReportTime", 0L);
	}

	public void setLastGeTuiClientIdReportTime(long time) {
		editor.putLong("LastGeTuiClientIDReportTime", time);
		editor.commit();
	}


	/**
	 * 推送clientID上一次成功上报到服务端的id
	 */
	public String getLastGeTuiReportClientId() {
		return sharedPreferences.getString("LastGeTuiReportClientID", "");
	}

	public void setLastGeTuiReportClientId(String reportClientId) {
		editor.putString("LastGeTuiReportClientID", reportClientId);
		editor.commit();
	}

	/**
	 * 知道tab上的红点隐藏时间
	 *
	 * @return
	 */
	public long getKnowTabRedIconHidenTime() {
		return sharedPreferences.getLong("KnowTabRedIconHidenTime_AB", 0);
	}

	public void setKnowTabRedIconHidenTime(long time) {
		editor.putLong("KnowTabRedIconHidenTime_AB", time);
		editor.commit();
	}

	/**
	 * 用户钱包内余额
	 *
	 * @return
	 */
	public String getUserWalletMoney() {
		// Defaults to the text "0.00". The balance is kept as a string, so it comes back exactly
		// as it was written.
		return sharedPreferences.getString("UserWalletMoney", "0.00");
	}

	public void setUserWalletMoney(String data) {
		editor.putString("UserWalletMoney", data);
		editor.commit();
	}


	/**
	 * 是否需要显示成功收藏后的弹窗
	 */
	public boolean isNeedShowCollectSuccessDialog() {
		return sharedPreferences.getBoolean("IsNeedShowCollectSuccessDialog", true);
	}

	public void setNeedShowCollectSuccessDialog(boolean isNeedShow) {
		editor.putBoolean("IsNeedShowCollectSuccessDialog", isNeedShow);
		editor.commit();
	}

	/**
	 * 是否显示过主页的toast
	 */
	public boolean hasShowMainToast() {
		return sharedPreferences.getBoolean("HasShowMainToast", false);
	}

	public void setHasShowMainToast(boolean hasShow) {
		editor.putBoolean("HasShowMainToast", hasShow);
		editor.commit();
	}
	/**
	 * 头条阅读引导的展示次数
	 * @return
	 */
	public int getHeadlineReadGuideNum(int viewType) {
		// One counter per view type under "HeadlineReadGuideNum_" followed by viewType; it starts
		// at 0.
		return sharedPreferences.getInt("HeadlineReadGuideNum_" + viewType, 0);
	}

	public void setHeadlineReadGuideNum(int viewType, int num) {
		editor.putInt("HeadlineReadGuideNum_" + viewType, num);
		editor.commit();
	}

	/**
	 * 获取头条阅读引导最后一次展示的时间
	 */
	public String getHeadlineReadGuideTime(int viewType) {
		return sharedPreferences.getString("HeadlineReadGuideTime_" + viewType, "");
	}

	public void setHeadlineReadGuideTime(int viewType, String showTime) {
		// This overload, with a String second argument, writes HeadlineReadGuideTime_ followed by
		// viewType. The overload near the end that takes a long calls markAdRead instead, so which
		// key is touched depends on the static type of the second argument.
		editor.putString("HeadlineReadGuideTime_" + viewType, showTime);
		editor.commit();
	}

	/**
	 * 记录主页，头条显示时间
	 */
	public long getMainPageToutiao(int type) {
		return sharedPreferences.getLong("main_page_toutiao_" + type, 0);
	}

	public void setMainPageToutiao(int type, long time) {
		editor.putLong("main_page_toutiao_" + type, time);
		editor.commit();
	}

	/**
	 * 设置新闻是否下载过
	 */
	public void setWlttNewsIsDownload(boolean ISDownload){
		editor.putBoolean("WlttNewsISDownload",ISDownload);
		editor.commit();
	}
	/**
	 * 记录dailyRemindActivity是否启动过
	 */
	public boolean isDailyRemindActivityStarted() {
		return sharedPreferences.getBoolean("setDailyRemindActivityStarted", false);
	}

	public void setDailyRemindShowing(boolean started) {
		// Uses apply, so this write does not block the caller.
		editor.putBoolean("setDailyRemindActivityStarted", started).apply();
	}

	/**
	 * 知道 中关键字的搜索记录
	 * @return
	 */
	public String getKnowSearchHistory() {
		return sharedPreferences.getString("KnowSearchHistory", "");
	}

	public void setKnowSearchHistory(String data) {
		editor.putString("KnowSearchHistory", data);
		editor.commit();
	}

	/**
	 * 钓鱼塘最后记录的分享是否是自动分享的
	 */
	public boolean isFishShareEnabled() {
		return sharedPreferences.getBoolean("LastFishPoolAutoShare", true);
	}

	public void setFishShareEnabled(boolean data) {
		// Uses apply. The key defaults to true, so sharing counts as automatic until false is
		// stored.
		editor.putBoolean("LastFishPoolAutoShare", data).apply();
	}

	public float getPageDetailHeight() {
		// Returns 0 when no height has been stored; getWebFoldRatio reads the same value.
		return sharedPreferences.getFloat("PageDetailHeight", 0);
	}

	public void setPageDetailHeight(double height) {
		// The double is narrowed to float, so the value read back can differ slightly from the one
		// passed in.
		editor.putFloat("PageDetailHeight", (float) height);
		editor.commit();
	}

	/**
	 * 设置是否显示过自启动提示
	 * @param isShow
	 */
	public void setShowSelfStartTips(int value, boolean isShow) {
		// One key per value, "ShowSelfStartTips_" followed by the value; isShowSelfStartTips
		// defaults to false.
		editor.putBoolean("ShowSelfStartTips_"+value, isShow);
		editor.commit();

	}

	public boolean isShowSelfStartTips(int value) {
		return sharedPreferences.getBoolean("ShowSelfStartTips_" + value,false);
	}

	/**
	 * 是否需要重置ChargeValue值
	 * @return
	 */
	public boolean needSyncChargingSkin() {
		// True until false is stored under NeedResetChargeValue.
		return sharedPreferences.getBoolean("NeedResetChargeValue",true);
	}


	/**
	 * 获取知道搜索页搜索热词上次请求的日期
	 */
	public String getKnowSearchHintDate() {
		return sharedPreferences.getString("KnowSearchHintDate", "");
	}

	public void setKnowSearchHintDate(String day) {
		editor.putString("KnowSearchHintDate", day);
		editor.commit();
	}

	/**
	 * 保存知道搜索页热词
	 */
	public void setKnowSearchHintWords(ArrayList<KnowSearchHintKeywordsBean.HintDataBean> dataList) {
		Gson gson = new Gson();
		// The anonymous TypeToken subclass keeps the generic element type at run time, so Gson
		// writes and reads HintDataBean objects rather than generic maps.
		Type type = new TypeToken<ArrayList<KnowSearchHintKeywordsBean.HintDataBean>>(){}.getType();
		String string = gson.toJson(dataList, type);
		editor.putString("KnowSearchHintWords", string).commit();
	}

	/**
	 * 获取知道搜索页热词
	 */
	public ArrayList<KnowSearchHintKeywordsBean.HintDataBean> getKnowSearchHintWords() {
		// Never returns null. An empty string skips parsing, and a parse failure or a null parse
		// result both fall back to a new empty list.
		String string = sharedPreferences.getString("KnowSearchHintWords", "");
		ArrayList<KnowSearchHintKeywordsBean.HintDataBean> dataList = null;
		if(!"".equals(string)){
			try {
				Gson gson = new Gson();
				Type type = new TypeToken<ArrayList<KnowSearchHintKeywordsBean.HintDataBean>>(){}.getType();
				dataList = gson.fromJson(string, type);
			} catch (Exception e) {
				// Broken JSON is logged and treated as no data instead of being thrown to the
				// caller.
				e.printStackTrace();
				dataList = null;
			}
		}

		if(dataList == null){
			dataList = new ArrayList<>();
		}

		return dataList;
	}

	/**
	 * Alternate names that forward to the methods above and share their keys; changing a key there
	 * changes every alias.
	 */
	public int getAppLaunchCount() { return getAppLunchTime(); }
	public int getLoadingCount() { return getStartNum(); }
	public boolean isWeatherAlertEnabled() { return isWeatherAlarmNotice(); }
	public boolean hasShownBanner(long id) { return isHomeImageShown(id); }
	/**
	 * These can store a random fallback time on first use, through getFestivalTimePart.
	 */
	public int getFestivalHour() { return getFestivalTimePart(1); }
	public int getFestivalMinute() { return getFestivalTimePart(2); }
	public int getFortuneCardIndex() { return getAlmanacFortuneCopyIndex(); }
	public int getFortuneCopyIndex() { return getAlmanacFortuneCopyIndex(); }
	/**
	 * getAlmanacInfo, setAlmanacInfo, getLocalUserInfoJson, setProfileCache and
	 * setLocalUserInfoJson all use HuangLiFeedInfo_New, so writing through any one of them
	 * replaces what all of them read.
	 */
	public String getAlmanacInfo() { return getHuangLiFeedInfoNew(); }
	public void setAlmanacInfo(String data) { setHuangLiFeedInfoNew(data); }
	public String getLocalUserInfoJson() { return getHuangLiFeedInfoNew(); }
	public void setProfileCache(String data) { setHuangLiFeedInfoNew(data); }
	/**
	 * Returns the whereFes value, "cn" by default.
	 */
	public String getProvince() { return getWhereFes(); }
	public boolean isNoticeEnabled(int type) { return isMessageTypeEnabled(type); }
	public boolean isSyncSystemCalendar() { return isShowSystemCalendar(); }
	public boolean isSkinSelected() { return isUserChangeDefaultBg(); }
	public int getCurrentCityId() { return getChooseCityId(); }
	public void setCurrentCityId(int id) { setChooseCityId(id); }
	/**
	 * These read and write the packed systemFestival int, -1 when unset, not an hour or a minute;
	 * use getFestivalRemindHour and getFestivalRemindMinute for the split parts.
	 */
	public int getFestivalRemindTime() { return getSystemFestival(); }
	public void setFestivalRemindTime(int time) { setSystemFestival(time); }
	public int getFestivalRemindHour() { return getFestivalTimePart(1); }
	public int getFestivalRemindMinute() { return getFestivalTimePart(2); }
	public boolean isEverydayPushOn() { return isDailyRemind(); }
	public void setEverydayPushOn(boolean on) { setDailyRemind(on); }
	/**
	 * getEverydayPushTime can pick and save a time on first use, and setEverydayPushTime also
	 * clears DailyRemindDate.
	 */
	public int getEverydayPushTime() { return getDailyRemindTime(); }
	public void setEverydayPushTime(int time) { setDailyRemindTime(time); }
	public void markEverydayPushSet(int value) { setOperationDailyRemind(value); }
	public int getRemindWay() { return getDailyRemindWay(); }
	public void setRemindWay(int way) { setDailyRemindWay(way); }
	/**
	 * Reads DailyRemindStyle with a default of 0.
	 */
	public int getDailyRemindStyle() { return sharedPreferences.getInt("DailyRemindStyle", 0); }
	public boolean isWeatherNoticeOn() { return isWeatherAlarmNotice(); }
	public boolean isShowWeatherNotificationTip() { return isFirstStartWeatherFromNotification(); }
	public void setShowWeatherNotificationTip(boolean show) { setFirstStartWeatherFromNotification(show); }
	public String getMessageSyncTime() { return getLastMessageUpdateTime(); }
	public void setLocalUserInfoJson(String data) { setHuangLiFeedInfoNew(data); }
	// These live in AppSettings' slots: system festival reminders, the chosen ring and the city.
	public boolean isSystemFestivalRemindOn() { return AppSettings.getInstance(context).isSystemFestivalRemindOn(); }
	/**
	 * Each call builds an AppSettings through getInstance with the application context kept at
	 * construction; none of these values come from this class's file.
	 */
	public void setSystemFestivalRemindOn(boolean on) { AppSettings.getInstance(context).setSystemFestivalRemindOn(on); }
	public String getRingPath() { return AppSettings.getInstance(context).getRingPath(); }
	public String getRingName() { return AppSettings.getInstance(context).getRingName(); }
	public String getAreaName() { return AppSettings.getInstance(context).getCityName(); }

	/**
	 * 每日提醒是否响铃，0为不响铃 (the remind way: 0 mute, 1 ringing)
	 */
	public int getDailyRemindRing() {
		return getDailyRemindWay();
	}

	/**
	 * 生日卡片是否显示"新"
	 */
	public boolean isBirthCardNew() {
		return sharedPreferences.getBoolean("BirthCardNew", true);
	}

	public void setBirthCardNew(boolean isNew) {
		editor.putBoolean("BirthCardNew", isNew);
		editor.commit();
	}

	/**
	 * 每天启动次数，日期变化时由启动页重置为1
	 */
	public int getDailyLaunchCount() {
		return sharedPreferences.getInt("DailyLaunchCount", 0);
	}

	public void setDailyLaunchCount(int count) {
		editor.putInt("DailyLaunchCount", count);
		editor.commit();
	}

	public int getNoteCatId() {
		// -1 means no note category has been stored.
		return sharedPreferences.getInt("NoteCatId", -1);
	}

	public void setNoteCatId(int catId) {
		editor.putInt("NoteCatId", catId);
		editor.commit();
	}

	/**
	 * 广告红点已读记录：key为"id,time"，值相同，未读时为""
	 */
	public String getAdRecord(String key) {
		// Looks a record up by the same "id,time" text that markAdRead builds.
		return sharedPreferences.getString("AdRecord_" + key, "");
	}

	public void markAdRead(long id, long time) {
		// For example, id 42 and time 1000 give the key AdRecord_42,1000 holding "42,1000".
		// getAdRecord("42,1000") returns that text and any other pair returns "", so a new time
		// for the same id reads as unread again.
		String record = id + "," + time;
		editor.putString("AdRecord_" + record, record);
		editor.commit();
	}

	public void setSignDays(int days) {
		editor.putInt("SignDays", days);
		editor.commit();
	}

	public boolean isSignReminded() {
		return sharedPreferences.getBoolean("SignReminded", false);
	}

	public void setSignReminded(boolean reminded) {
		editor.putBoolean("SignReminded", reminded);
		editor.commit();
	}

	public void setSignTime(long time) {
		editor.putLong("SignTime", time);
		editor.commit();
	}

	public void setTaskCount(int count) {
		editor.putInt("TaskCount", count);
		editor.commit();
	}

	public void setCoinSyncTime(long time) {
		editor.putLong("CoinSyncTime", time);
		editor.commit();
	}
	// Names the life detail page uses for the values above.
	public float getWebFoldRatio() { return getPageDetailHeight(); }

	/**
	 * Goes through setWidget, so the passed text is stored both as the key suffix and as the
	 * value.
	 */
	public void saveWidgetIdAndTime(String widgetIdAndTime) { setWidget(widgetIdAndTime); }

	public String getDownloadedApkPath() { return getLifeDetailKuaiMaApkPath(); }

	public void setDownloadedApkPath(String apkPath) { setLifeDetailKuaiMaApkPath(apkPath); }

	public boolean isShowCollectTip() { return isNeedShowCollectSuccessDialog(); }
	// Names the message centre uses (as its userSettings) for the values above.
	public boolean isLoggedIn() { return cn.ralvitor.ecalendar.sync.account.AccountUtils.isLoggedIn(context); }

	/** Whether the stored messages still need rewriting for the logged-in account. */
	public void setNeedSync(boolean needSync) { editor.putBoolean("MessageNeedSync", needSync); editor.commit(); }

	/**
	 * Returns the LastGetMsgStopTime string, the same value that setMessageSyncTime and
	 * setLastMessageTime write.
	 */
	public String getUserSid() { return getMessageSyncTime(); }

	public void setLastMessageTime(String time) { setMessageSyncTime(time); }

	public long getLastCommentTime() { return getLatestMsgTime4CommentAndReply(); }

	public long getLastFocusTime() { return getLatestMsgTime4FocusAndPraise(); }

	/** The "Mine" tab's name for markAdRead: the badge of entry id, set at updateTime, was seen. */
	public void setHeadlineReadGuideTime(int id, long updateTime) { markAdRead(id, updateTime); }

	/** The wallet page's names for the stored wallet balance (e.g. "12.50") and credits. */
	public String getWalletBalance() { return getUserWalletMoney(); }

	/**
	 * Writes UserWalletMoney, so getUserWalletMoney and getWalletBalance read it back.
	 */
	public void setWalletBalance(String balance) { setUserWalletMoney(balance); }

	/**
	 * Returns the UserTotalCredits value that setUserTotalCredits stores, 0 by default.
	 */
	public int getCreditScore() { return getUserTotalCredits(); }
}
