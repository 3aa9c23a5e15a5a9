/*
 * Fetches fortune data over the network, parses it into a FortuneBean and keeps the raw response
 * in CacheManager under one fixed key. requestFortune sends the GET and hands the body to
 * parseFortune, which writes the cache. loadCachedFortune reads that same key back, also through
 * parseFortune, and judges freshness from the stored time.
 */
package cn.ralvitor.ecalendar.net;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.FortuneBean;
import cn.ralvitor.ecalendar.manager.CacheManager;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * 抓取运势信息
 * 
 *
 */
public class FortuneLoader {

	public static boolean isLoading = false;
	private Context context;
	private CacheManager cache;
	private final String fortuneUrl = CommonUtils.isTestMode?"http://test.calendar.example/Ecalender/api/query/fortune":"http://api.calendar.example/Ecalender/api/query/fortune";
	public FortuneLoader(Context context) {
		this.context = context;
		cache = CacheManager.getInstance(context);
	}
	
	public FortuneBean requestFortune(Hashtable<String, String> params){
		FortuneBean fortune = null;
		//联网请求
		if (!CommonParams.isNetworkAvailable(context)) {
		} else {
			String fortuneStr = CommonParams.getInstance().doGet(fortuneUrl, params);
			fortune = parseFortune(fortuneStr);
			isLoading = false;
		}
		return fortune;
	}
	
	public FortuneBean parseFortune(String fortuneStr){
		FortuneBean fortune = null;
		try {
			if (!TextUtils.isEmpty(fortuneStr)) {
				JSONObject fortuneJson = new JSONObject(fortuneStr);
				int status = fortuneJson.optInt("status");
				// Only a response whose status is 1000 is cached, but a bean is still built from
				// any non-empty JSON.
				if(status == 1000){
					cache.saveCache("AlmanacView_YUNSHI", fortuneStr,System.currentTimeMillis());
				}
				fortune = new FortuneBean();
				fortune.parseJson(fortuneJson);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return fortune;
	}

	public FortuneBean loadCachedFortune(boolean checkTime) {
		boolean needFortune = true;
		Cursor c = cache.queryCache("AlmanacView_YUNSHI");
		FortuneBean fortune = null;
		// Only the first row is read; column 2 holds the cached body and column 3 the time it was
		// saved.
		if (c != null&&c.moveToNext()) {
			String mString = c.getString(2);
			long mTime = c.getLong(3);
			// With checkTime, an outdated entry yields null so the caller fetches again. Without
			// it, stale data is still returned, flagged by isFresh set to false.
			if (checkTime) {
				if(CommonUtils.isOutdated(mTime))
					needFortune = true;
				else
					needFortune = false;
				if (!needFortune){
					// parseFortune re-saves the cache whenever the status is 1000, so reading the
					// entry here also stores it again with the current time.
					fortune = parseFortune(mString);
					if(fortune != null)
						fortune.isFresh = true;
				}
			}else{
				fortune = parseFortune(mString);
				if (fortune != null){
					if(CommonUtils.isOutdated(mTime))
						fortune.isFresh = false;
					else
						fortune.isFresh = true;
				}
			}
		}

		if (c != null)
			c.close();
		return fortune;
	}

}
