/*
 * Persists one-time guide flags and a counter in a SharedPreferences file named
 * "GuidePreferences". Each setter commits at once, so a getter called next sees the new value.
 * getInstance builds a new object on every call and falls back to the app-wide context when given
 * null. The four methods at the end are aliases that forward to the fortune-display flag
 * accessors.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class GuidePrefs {
	Context context;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	private String prefsName = "GuidePreferences";
	
	public GuidePrefs(Context con){
		this.context = con;
		// On API 11 and up, multi-process mode is used so other processes reading this file see
		// committed changes.
		prefs = con.getSharedPreferences(prefsName, 
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
		// A single editor is created here and reused by every setter.
		editor = prefs.edit();
	}
	public static GuidePrefs getInstance(Context con){
		if(con == null){
			// A null context falls back to the app-wide static context, so callers without one can
			// still use this class.
			return new GuidePrefs(ApplicationManager.sContext);
		}
		return new GuidePrefs(con.getApplicationContext());
	}
	
	/**
	 * Is first enter calendar_2week mode
	 */
	public void setCalendar2WeekGuide(boolean isFirst){
		editor.putBoolean("IsCalendar2WeekGuide", isFirst);
		editor.commit();
	}
	/**
	 * Is first enter calendar_2week mode
	 */
	public boolean isCalendar2WeekGuide(){
		// Defaults to true until a caller stores false.
		return prefs.getBoolean("IsCalendar2WeekGuide", true);
	}
	/**
	 * Is first check MainBg
	 */
	public void setCheckMainBgGuide(boolean isFirst){
		editor.putBoolean("IsCheckMainBgGuide", isFirst);
		editor.commit();
	}
	/**
	 * Is first check MainBg
	 */
	public boolean isCheckMainBgGuide(){
		return prefs.getBoolean("IsCheckMainBgGuide", true);
	}
	public void setTimeFromWeek2Month(int timeFrom){
		editor.putInt("TimeFromWeek2Month", timeFrom);
		editor.commit();
	}
	public int getTimeFromWeek2Month(){
		return prefs.getInt("TimeFromWeek2Month", 0);
	}
	public void setFirstShowAlmanacFortune(boolean isFirst){
		editor.putBoolean("IsFirstShowAlmanacFortune", isFirst);
		editor.commit();
	}
	/**
	 * if first show it
	 */
	public boolean isFirstShowAlmanacFortune(){
		return prefs.getBoolean("IsFirstShowAlmanacFortune", true);
	}
	public void setCanShowAlmanacFortune(boolean isCan){
		editor.putBoolean("IsCanShowAlmanacFortune", isCan);
		editor.commit();
	}
	/**
	 * if can show it
	 */
	public boolean isCanShowAlmanacFortune(){
		// Unlike the other flags, this one defaults to false.
		return prefs.getBoolean("IsCanShowAlmanacFortune", false);
	}
	/**
	 * needShowGuide forwards to the can-show flag, and needShowFortuneGuide forwards to the
	 * first-show flag.
	 */
	public boolean needShowGuide() { return isCanShowAlmanacFortune(); }
	public void setNeedShowGuide(boolean need) { setCanShowAlmanacFortune(need); }
	public boolean needShowFortuneGuide() { return isFirstShowAlmanacFortune(); }
	public void setNeedShowFortuneGuide(boolean need) { setFirstShowAlmanacFortune(need); }
}
