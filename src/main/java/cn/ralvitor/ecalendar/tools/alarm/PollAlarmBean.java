/*
 * Holds one day of a shift-rotation alarm as a type index and a start time, and converts them to
 * and from a JSON object with the keys poll_type and poll_time; getDataStr and toJson build the
 * same object, as a string and as a JSONObject.
 */
package cn.ralvitor.ecalendar.tools.alarm;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.refactoring.bean.data.DataBaseBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 轮班闹钟数据对象
 */
public class PollAlarmBean extends DataBaseBean {
	/**类型*/
	public int pollType = 0;
	/**开始时间*/
	public int pollTime = 450;
	@Override
	public String getDataStr() {
		JSONObject js = new JSONObject();
		try {
			js.put("poll_type", pollType);
			js.put("poll_time", pollTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return js.toString();
	}
	public JSONObject toJson(){
		JSONObject js = new JSONObject();
		try {
			js.put("poll_type", pollType);
			js.put("poll_time", pollTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return js;
	}
	@Override
	public void json2DataBean(String data) {
		// An empty string leaves both fields unchanged, and so does text that cannot be parsed;
		// optInt gives 0 for a missing key, so absent keys reset the field to 0 and not to its
		// default.
		if(!TextUtils.isEmpty(data)){
			try {
				JSONObject js = new JSONObject(data);
				pollType = js.optInt("poll_type");
				pollTime = js.optInt("poll_time");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
