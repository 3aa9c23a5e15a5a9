/*
 * Tracks per-position ad display start times and click counts in a SharedPreferences file. Each
 * slot's key is a fixed prefix plus the position number. Getters return 0 for positions never
 * written, and each setter commits at once.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * @ClassName: WeatherAdPrefs
 * @Description: 统计广告
 * 
 */
public class WeatherAdPrefs {
	Context context;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	private String prefsName = "WeatherAdPreferences";
	
	public WeatherAdPrefs(Context con){
		this.context = con;
		prefs = con.getSharedPreferences(prefsName, 
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	public static WeatherAdPrefs getInstance(Context con){
		if(con == null){
			return new WeatherAdPrefs(ApplicationManager.sContext);
		}
		return new WeatherAdPrefs(con.getApplicationContext());
	}
	
	/**
	 * 设置广告显示开始时间
	 * */
	public void setWeatherAdStartTime(int position, long startTime){
		// The position is appended to the key, so position 2 is stored under
		// "WeatherAdStartTime_2".
		editor.putLong("WeatherAdStartTime_"+position, startTime);
		editor.commit();
	}
	public long getWeatherAdStartTime(int position){
		return prefs.getLong("WeatherAdStartTime_"+position, 0);
	}
	/**
	 * 设置广告点击次数
	 * */
	public void setWeatherAdClickNum(int position, int num){
		// This overwrites the count rather than adding to it. To count a click, read the value,
		// add one and write it back.
		editor.putInt("WeatherAdClickNum_"+position, num);
		editor.commit();
	}
	public int getWeatherAdClickNum(int position){
		return prefs.getInt("WeatherAdClickNum_"+position, 0);
	}
}
