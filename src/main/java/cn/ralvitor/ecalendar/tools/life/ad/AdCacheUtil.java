/*
 * Decides from a cached row's stored time whether an ad source's data is due for a fresh fetch.
 * The three wrappers return exactly what shouldRefresh returns, and an expired row is deleted as a
 * side effect.
 */
package cn.ralvitor.ecalendar.tools.life.ad;

import android.content.Context;
import android.database.Cursor;

import cn.ralvitor.ecalendar.manager.CacheManager;

public class AdCacheUtil {
	/**
	 * @return 在间隔时间后是否重新联网获取数据
	 */
	public static boolean canShow(Context context, String cacheName, String cacheMethod, long interval) {
		return shouldRefresh(context, cacheName, cacheMethod, interval);
	}

	public static boolean isAdAllowed(Context context, String cacheName, String cacheMethod, long interval) { return shouldRefresh(context, cacheName, cacheMethod, interval); }

	public static boolean isIntervalPassed(Context context, String cacheName, String cacheMethod, long interval) { return shouldRefresh(context, cacheName, cacheMethod, interval); }

	/**
	 * A missing cursor or row gives true. Column 3 holds the last fetch time: with lastTime 1000
	 * and interval 500, now 1600 exceeds 1500, so the row is deleted and true is returned. At now
	 * 1400 the row stays and false is returned.
	 */
	public static boolean shouldRefresh(Context context, String cacheName, String cacheMethod, long interval) {
		boolean shouldRefresh = true;
		CacheManager cacheManager = CacheManager.getInstance(context);
		Cursor cursor = cacheManager.queryCache(cacheName, cacheMethod);
		if (cursor != null) {
			if (cursor.moveToNext() ) {
				long lastTime = cursor.getLong(3);
				if (System.currentTimeMillis() > lastTime + interval) {
					cacheManager.deleteCache(cacheName, cacheMethod);
				} else {
					shouldRefresh = false;
				}

			}
			cursor.close();
		}
		return shouldRefresh;
	}
}
