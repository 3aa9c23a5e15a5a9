/*
 * Stores push registration state in its own SharedPreferences file: the last registration time,
 * whether registration included app info, and a device token that this class only reads. Setters
 * commit at once.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Preferences for Umeng push registration.
 */
public class UmengPrefs {
	private Context context;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	private String prefsName = "Umeng";

	public UmengPrefs(Context con) {
		this.context = con;
		// Multi-process mode on API 11 and up lets other processes see committed values.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			prefs = con.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
		} else {
			prefs = con.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		}
		editor = prefs.edit();
	}

	public void setLastRegisterPushTime(long lastTime) {
		editor.putLong("LastRegisterPushTimeMills", lastTime);
		editor.commit();
	}

	/**
	 * Returns the last push registration time in milliseconds.
	 */
	public long getLastRegisterPushTime() {
		// 0 means no registration time has been recorded yet.
		return prefs.getLong("LastRegisterPushTimeMills", 0);
	}

	public void setUmengPushRegisterWithAppInfo(boolean isAppUser) {
		editor.putBoolean("IsUmengPushRegisterWithAppInfo", isAppUser);
		editor.commit();
	}

	public boolean isUmengPushRegisterWithAppInfo() {
		return prefs.getBoolean("IsUmengPushRegisterWithAppInfo", false);
	}

	public String getUmengPushDeviceToken() {
		// Returns "" until something writes this key.
		return prefs.getString("UmengPushDevicetoken", "");
	}
}
