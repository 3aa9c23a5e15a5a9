/*
 * Fetches a shared reminder by key from a remote API, turns it into a CalendarEvent and saves it
 * locally. fetchShareEvent runs the work on a background executor and tells an optional Handler
 * what happened. It sends 10000 when the request starts and 10001 when it ends, carrying the saved
 * event or null in obj. queryShareEvent parses the response and maps the shared "type" onto a line
 * type and sub-category. For some types it rebuilds the event's data string with
 * buildRecordDataJson or buildEventDataJson. Both of these merge today's cached weather from
 * buildWeatherJson with the people, place and other fields taken from the shared data.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.CalendarRecord;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.net.WeatherLoader;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.MediaItem;
import cn.ralvitor.ecalendar.refactoring.bean.data.PeopleItem;
import cn.ralvitor.ecalendar.refactoring.bean.data.ReferItem;

import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareEventLoader {
	/**
	 * 获取分享提醒
	 */
	public void fetchShareEvent(final Context context, final String share_key, final Handler handler){
		// The network request in queryShareEvent blocks, so the whole fetch runs off the calling
		// thread.
		ApplicationManager.getInstance().executeInBackground(new Runnable() {
			@Override
			public void run() {
				// An empty key skips the request and sends only 10001, with arg1 -1 and no obj, so
				// a receiver can tell this case apart from a failed lookup.
				if(TextUtils.isEmpty(share_key)){
					if(handler != null){
						Message msg = handler.obtainMessage();
		    			msg.what = 10001;
		    			msg.arg1 = -1;
		    			handler.sendMessage(msg);
					}
					return;
				}
				if(handler != null){
					// 10000 is sent before the request so a receiver can show progress; every
					// 10001 that follows leaves arg1 at 0.
					handler.sendEmptyMessage(10000);
				}
				// A failed request, a bad status, an unsupported type or a failed insert all come
				// back as null, so obj may be null.
				CalendarEvent event = queryShareEvent(context, share_key,handler);
				if(handler != null){
					Message msg = handler.obtainMessage();
	    			msg.what = 10001;
	    			msg.obj = event;
	    			handler.sendMessage(msg);
				}
			}
		});
	}
	
	/**
	 * 获取并保存事件
	 */
	private CalendarEvent queryShareEvent(final Context context, String share_key,Handler handler){
		CalendarEvent calendarEvent = null;
		Hashtable<String,String> hashtable = new Hashtable<String,String>();
		hashtable.put("app_key", "YOUR_APP_KEY");
		hashtable.put("share_key", share_key);
		CommonParams.addCommonParams(context, hashtable);
		// An empty response leaves _id at -1, so the method returns null.
		String reString = CommonParams.getInstance().request("http://api.example/api/query_share", hashtable);
		
		int _id = -1;
		try{
			if(!TextUtils.isEmpty(reString)){
				JSONObject jsonObject = new JSONObject(reString);
				// A missing status counts as 0, which is not 1000, so no event is built.
				int status = jsonObject.has("status")?jsonObject.getInt("status"):0;

				if (status == 1000){
					//获取当前时间
					final Calendar c = Calendar.getInstance();
				    int year = c.get(Calendar.YEAR); 
				    // Calendar months start at 0, so one is added here, and one is subtracted
				    // again wherever a Calendar is set from smonth.
				    int month = c.get(Calendar.MONTH) + 1;
				    int day = c.get(Calendar.DAY_OF_MONTH);
				    int hour = c.get(Calendar.HOUR_OF_DAY);
				    int minute = c.get(Calendar.MINUTE);
				    
					calendarEvent = new CalendarEvent();
					calendarEvent.flag = 5;
					JSONObject data = jsonObject.optJSONObject("data");
					
					if(data != null){
						// content is a JSON string nested inside data and is parsed a second time.
						// If it is missing or is not valid JSON, a JSONException is thrown, the
						// catch below handles it, and the method returns null.
						JSONObject content = new JSONObject(data.getString("content"));
						calendarEvent.title = content.optString("title","");
						calendarEvent.note = content.optString("note","");
						calendarEvent.isRing = content.optInt("isRing",0);
						calendarEvent.isNormal = content.optInt("isNormal",1);
						// Any date or time field missing from content falls back to the current
						// date and time, read just above.
						calendarEvent.syear = content.optInt("syear",year);
						calendarEvent.smonth = content.optInt("smonth",month);
						calendarEvent.sdate = content.optInt("sdate",day);
						calendarEvent.shour = content.optInt("shour",hour);
						calendarEvent.sminute = content.optInt("sminute",minute);
						calendarEvent.nyear = content.optInt("nyear",year);
						calendarEvent.nmonth = content.optInt("nmonth",month);
						calendarEvent.ndate = content.optInt("ndate",day);
						calendarEvent.nhour = content.optInt("nhour",hour);
						calendarEvent.nminute = content.optInt("nminute",minute);
						calendarEvent.advance = content.optInt("advance",0);
						calendarEvent.cycle = content.optInt("cycle",0);
						calendarEvent.cycleWeek = content.optInt("cycleWeek",0);
						calendarEvent.data = content.optString("data","");
						calendarEvent.otherData = content.optString("otherData","");
						// The five-argument set leaves seconds and milliseconds at the current
						// clock values, so time is not a whole minute.
						c.set(calendarEvent.syear, calendarEvent.smonth-1, calendarEvent.sdate, calendarEvent.shour, calendarEvent.sminute);
						calendarEvent.time = c.getTimeInMillis();
						calendarEvent.updateTime = System.currentTimeMillis();
						
						int catId = 0;
						try{
							String catIdStr = data.optString("catid","0");
							// A non-numeric catid is logged and leaves catId at 0.
							catId = Integer.valueOf(catIdStr);
						} catch(Exception e){
							e.printStackTrace();
						}
						// A missing type becomes the empty string, which falls through to the
						// final else and returns null without inserting.
						String type = data.has("type")?data.getString("type"):"";
						// A shared note keeps its title and text, but its own dates are replaced.
						// It takes the current date and time, ringing off and no advance. Today's
						// weather, if cached, is written into its data string.
						if(type.equals("NOTE")){  //备忘录
							calendarEvent.lineType = 1;
							JSONObject weatherJson = buildWeatherJson(context);
							if(weatherJson != null){
								CalendarRecord mCalendarRecord = new CalendarRecord();
								mCalendarRecord.parseData(calendarEvent.data);
								mCalendarRecord.weather = (weatherJson.getString("w"));
								mCalendarRecord.tempHigh = (weatherJson.getString("dt"));
								mCalendarRecord.tempLow = (weatherJson.getString("nt"));
								mCalendarRecord.city = (weatherJson.getString("city"));
								calendarEvent.data = mCalendarRecord.toDataString();
							}
							
							calendarEvent.isRing = 0;
							calendarEvent.syear = year;
							calendarEvent.smonth = month;
							calendarEvent.sdate = day;
							calendarEvent.shour = hour;
							calendarEvent.sminute = minute;
								
							calendarEvent.nyear = year;
							calendarEvent.nmonth = month;
							calendarEvent.ndate = day;
							calendarEvent.nhour = hour;
							calendarEvent.nminute = minute;
							calendarEvent.advance = 0;
							c.set(calendarEvent.syear, calendarEvent.smonth-1, calendarEvent.sdate, calendarEvent.shour, calendarEvent.sminute);
							calendarEvent.time = c.getTimeInMillis();
						}else if(type.equals("FESTIVAL")){   //纪念日
							calendarEvent.lineType = 2;
							calendarEvent.subCatId = catId;
						}else if(type.equals("EVENT")){  //事件
							calendarEvent.lineType = 8;
							calendarEvent.subCatId = 8001;
							calendarEvent.data = buildEventDataJson(context, calendarEvent.data);
						}else if(type.equals("ALERT")){
							if(catId == 5001){
								calendarEvent.lineType = 5;
								calendarEvent.subCatId = 5001;
							}else if(catId == 5002 || catId == 5019 || catId == 5017){
								//不支持的闹钟类型
								return null;
							}else{
								calendarEvent.lineType = 8;
								calendarEvent.subCatId = 8001;
								calendarEvent.data = buildRecordDataJson(context, calendarEvent.data);
							}
						}else if(type.equals("TODO")){   //代办
							calendarEvent.lineType = 4;
							calendarEvent.subCatId = catId;
						}else if(type.equals("REC")){  //录音
							calendarEvent.lineType = 8;
							calendarEvent.subCatId = catId;
						}else{
							return null;
						}
						// The inserted row id is narrowed to int. A result of -1 is handled like a
						// failure in the check below.
						_id = (int)DBManager.getInstance(context).insertSchedule(calendarEvent);
					}
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		// Only a saved event gets its id and is returned. The change notice is posted to the
		// Handler's thread, so no notice is sent when handler is null.
		if(_id != -1){
			calendarEvent.id = _id;
			final CalendarEvent tempEvent = calendarEvent;
			if(handler != null){
				handler.post(new Runnable() {
					@Override
					public void run() {
						RefreshManager.getInstance(context).notifyChange(tempEvent.id, 5, tempEvent.lineType, tempEvent.subCatId);
					}
				});
			}
		}else{
			calendarEvent = null;
		}
		return calendarEvent;
	}
	
	/**
	 * 组装提醒数据（天气、人物、地点）
	 */
	private String buildRecordDataJson(Context context, String data){
		CalendarEventBean calendarEventBean = new CalendarEventBean();
		calendarEventBean.recordData = new DataRecordBean();
		try {
			//天气数据
			JSONObject weatherJson = buildWeatherJson(context);
			if(weatherJson != null){
				calendarEventBean.recordData.weather = weatherJson.getString("w");
				calendarEventBean.recordData.temph = weatherJson.getString("dt");
				calendarEventBean.recordData.templ = weatherJson.getString("nt");
				calendarEventBean.recordData.city = weatherJson.getString("city");
			}
			
			//人物数据
			JSONObject strJson = new JSONObject(data);
			JSONArray mPeoples = strJson.optJSONArray("peoples");
			int np = 0;
			if (mPeoples != null){
				np = mPeoples.length();
			}
			// np stays 0 when "peoples" is missing, so the loop is skipped and getJSONObject is
			// never called on null.
			for (int i = 0;i < np; i++){
				JSONObject personjson = mPeoples.getJSONObject(i);
				PeopleItem item = new PeopleItem();
				item.name = personjson.optString("name", "");
				item.icon = personjson.optString("icon", "");
				item.email = personjson.optString("email", "");
				item.phone = personjson.optString("phone", "");
				try {
					item.uid = personjson.optLong("uid", 0);
				} catch (Exception e) {
				}
				calendarEventBean.recordData.peoples.add(item);
			}
			//地点数据
			JSONObject mPlace = strJson.optJSONObject("place");
			if(mPlace != null){
				calendarEventBean.recordData.place.x = mPlace.optString("x", "");
				calendarEventBean.recordData.place.y = mPlace.optString("y", "");
				calendarEventBean.recordData.place.name = mPlace.optString("name", "");
				calendarEventBean.recordData.place.address = mPlace.optString("address", "");
				calendarEventBean.recordData.place.mapPicPath = mPlace.optString("mapPicPath", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return calendarEventBean.getRecordDataStr();
	}
	
	//组装日程数据（天气、媒体、人物、地点、结束时间、关联任务、提前提醒）
	private String buildEventDataJson(Context context, String data){
		CalendarEventBean calendarEventBean = new CalendarEventBean();
		calendarEventBean.recordData = new DataRecordBean();
		try {
			//天气数据
			JSONObject weatherJson = buildWeatherJson(context);
			if(weatherJson != null){
				calendarEventBean.recordData.weather = weatherJson.getString("w");
				calendarEventBean.recordData.temph = weatherJson.getString("dt");
				calendarEventBean.recordData.templ = weatherJson.getString("nt");
				calendarEventBean.recordData.city = weatherJson.getString("city");
			}
			
			JSONObject strJson = new JSONObject(data);
			
			//媒体数据
			JSONArray mMedias = strJson.optJSONArray("medias");
			int nm = 0;
			if (mMedias != null){
				nm = mMedias.length();
			}
			for (int i = 0;i < nm; i++){
				JSONObject mediajson = mMedias.getJSONObject(i);
				MediaItem item = new MediaItem();
				item.action = mediajson.optString("action", "");
				// Media entries whose action is "D" are left out of the rebuilt list.
				if(TextUtils.equals(item.action, "D")){
					continue;
				}
				item.path = mediajson.optString("path", "");
				item.text = mediajson.optString("text", "");
				item.size = mediajson.optString("size", "");
				item.media_id = mediajson.optString("media_id", "");
				// A media entry without a type gets type 1.
				item.type = mediajson.optInt("type", 1);
				item.name = mediajson.optString("name", "");
				item.length = mediajson.optInt("length", 0);
				calendarEventBean.recordData.medias.add(item);
			}
			//人物数据
			JSONArray mPeoples = strJson.optJSONArray("peoples");
			int np = 0;
			if (mPeoples != null){
				np = mPeoples.length();
			}
			for (int i = 0;i < np; i++){
				JSONObject personjson = mPeoples.getJSONObject(i);
				PeopleItem item = new PeopleItem();
				item.name = personjson.optString("name", "");
				item.icon = personjson.optString("icon", "");
				item.email = personjson.optString("email", "");
				item.phone = personjson.optString("phone", "");
				try {
					item.uid = personjson.optLong("uid", 0);
				} catch (Exception e) {
				}
				calendarEventBean.recordData.peoples.add(item);
			}
			//地点数据
			JSONObject mPlace = strJson.optJSONObject("place");
			if(mPlace != null){
				calendarEventBean.recordData.place.x = mPlace.optString("x", "");
				calendarEventBean.recordData.place.y = mPlace.optString("y", "");
				calendarEventBean.recordData.place.name = mPlace.optString("name", "");
				calendarEventBean.recordData.place.address = mPlace.optString("address", "");
				calendarEventBean.recordData.place.mapPicPath = mPlace.optString("mapPicPath", "");
			}
			
			//结束时间
			JSONObject nDate = strJson.optJSONObject("nDate");
			if(nDate != null){
				int year = nDate.optInt("year", 0);
				int month = nDate.optInt("month", 0);
				int date = nDate.optInt("date", 0);
				int hour = nDate.optInt("hour", 0);
				int minute = nDate.optInt("minute", 0);
				// end_date is set only when year, month and date are all non-zero; a missing hour
				// or minute counts as 0. Month is one-based here and is shifted by -1 for
				// Calendar.
				if(date != 0 && month != 0 && year != 0){
					Calendar c = Calendar.getInstance();
					c.set(year, month-1, date, hour, minute);
					calendarEventBean.recordData.end_date = c.getTimeInMillis();
				}
			}
			// Missing isAllDayTask counts as 0.
			calendarEventBean.recordData.is_allday = strJson.optInt("isAllDayTask", 0);
			
			//关联任务
		    JSONObject mRefer = strJson.optJSONObject("refer");
		    if(mRefer != null){
		    	calendarEventBean.recordData.refer = new ReferItem();
		    	calendarEventBean.recordData.refer.ref_type = mRefer.optString("ref_type", "");
		    	calendarEventBean.recordData.refer.ref_user_id = mRefer.optString("ref_user_id", "");
		    	calendarEventBean.recordData.refer.ref_data_id = mRefer.optString("ref_data_id", "");
		    }
		    
		    //提前提醒
		    JSONArray mAdvance = strJson.optJSONArray("advances");
			int na = 0;
			if (mAdvance != null){
				na = mAdvance.length();
			}
			// The advances array is replaced only when "advances" has entries; otherwise the bean
			// keeps its own value. A non-numeric entry makes getLong throw, which ends parsing
			// here.
			if(na > 0){
				calendarEventBean.recordData.advances = new long[na];
				for(int i = 0; i < na; i++){
					calendarEventBean.recordData.advances[i] = mAdvance.getLong(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return calendarEventBean.getRecordDataStr();
	}
	
	/**
	 * 获取当前城市今日的天气信息
	 */
	private JSONObject buildWeatherJson(Context c){
		JSONObject dataObj = null;
		try {
			AppSettings mAppSettings = AppSettings.getInstance(c);
			String today_cityID = mAppSettings.getCityKey();
			String today_cityName = mAppSettings.getCityName();
			WeatherData mWeatherData = WeatherLoader.getCachedWeather(c, today_cityID);
			if(mWeatherData!=null){
				final Calendar c_temp = Calendar.getInstance();
				int nDate = c_temp.get(Calendar.DATE);
				int hour = c_temp.get(Calendar.HOUR_OF_DAY);
				// Forecasts carry yyyyMMdd dates; today's is matched. The first match wins.
				String date = String.format(java.util.Locale.US, "%04d%02d%02d", c_temp.get(Calendar.YEAR), c_temp.get(Calendar.MONTH) + 1, nDate);
				int index_dayForcast = 0;
				for (index_dayForcast = 0; index_dayForcast < mWeatherData.forecasts
						.size(); index_dayForcast++) {
					if (mWeatherData.forecasts.get(index_dayForcast).date
							.startsWith(date)) {
						break;
					}
				}
				// With no match the loop ends at size(), so this check fails and dataObj stays
				// null.
				if(index_dayForcast < mWeatherData.forecasts
						.size()){
					DailyWeather2 curData = mWeatherData.forecasts
							.get(index_dayForcast);
					// Day or night decides which weather text and wind fields are used; the night
					// branch leaves out "nowt".
					if(CommonUtils.isDaytime(curData)){
						JSONObject mailJson = new JSONObject();
						mailJson.put("w", curData.dayWeather);
						// Both degree suffixes are stripped, so a high of "28°C" or "28℃" is
						// stored as "28".
						mailJson.put("dt", curData.high.replace("°C", "").replace("℃", ""));
						mailJson.put("nt", curData.low.replace("°C", "").replace("℃", ""));
						mailJson.put("fx", curData.dayWindDirection);
						mailJson.put("fl", curData.dayWindPower);
						mailJson.put("nowt", mWeatherData.temp);
						mailJson.put("city", today_cityName);
						dataObj = mailJson;
					}else{
						JSONObject mailJson = new JSONObject();
						mailJson.put("w", curData.nightWeather);
						mailJson.put("dt", curData.high.replace("°C", "").replace("℃", ""));
						mailJson.put("nt", curData.low.replace("°C", "").replace("℃", ""));
						mailJson.put("fx", curData.nightWindDirection);
						mailJson.put("fl", curData.nightWindPower);
						mailJson.put("city", today_cityName);
						dataObj = mailJson;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObj;
	}
}
