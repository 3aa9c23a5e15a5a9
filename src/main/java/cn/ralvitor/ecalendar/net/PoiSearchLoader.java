/*
 * Runs a place search by GET and turns the JSON reply into a PoiResult. The city name and district
 * name, when present and non-empty, come first as name-only items. They are followed by one item
 * per entry of the pois array, carrying name, address and coordinates.
 */
package cn.ralvitor.ecalendar.net;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.PoiItem;
import cn.ralvitor.ecalendar.bean.PoiResult;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiSearchLoader extends BaseLoader {
	Context context;

	public PoiSearchLoader(Context context) {
		super(context);
		this.context = context;
	}

	public PoiResult requestPois(Handler handler, String url,
			Hashtable<String, String> params) throws Exception {
		String string = CommonParams.getInstance().doGet(url, params);
		return parsePois(string);
	}

	public PoiResult parsePois(String string) {
		PoiResult result = new PoiResult();
		// A JSONException leaves the result holding whatever items were added before it.
		try {
			JSONObject json = new JSONObject(string);
			JSONObject data = json.optJSONObject("data");
			if (data != null) {
				result.total = data.optInt("total");
				if (data.has("cityname")
						&& !TextUtils.isEmpty(data.optString("cityname"))) {
					PoiItem cityItem = new PoiItem();
					cityItem.name = data.optString("cityname");
					result.items.add(cityItem);
				}
				if (data.has("adname")
						&& !TextUtils.isEmpty(data.optString("adname"))) {
					PoiItem cityItem = new PoiItem();
					cityItem.name = data.optString("adname");
					result.items.add(cityItem);
				}
				JSONArray pois = data.optJSONArray("pois");
				if (pois != null) {
					int num = pois.length();
					for (int i = 0; i < num; i++) {
						PoiItem poi = new PoiItem();
						JSONObject o = (JSONObject) pois.get(i);
						// getString throws if name or address is missing, which ends the loop at
						// that entry.
						poi.name = o.getString("name");
						poi.address = o.getString("address");
						// location 格式为 "经度,纬度"
						String[] locations = TextUtils.split(
								o.optString("location"), ",");
						// Coordinates come longitude first: "116.4,39.9" gives longitude 116.4 and
						// latitude 39.9. A number that fails to parse throws
						// NumberFormatException, which this catch does not handle, so it reaches
						// the caller.
						if (locations.length > 1) {
							poi.latitude = Double.valueOf(locations[1]);
							poi.longitude = Double.valueOf(locations[0]);
						}
						CommonUtils.debugLog(poi.toString());
						result.items.add(poi);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
