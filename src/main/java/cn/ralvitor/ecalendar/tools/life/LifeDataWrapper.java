/*
 * Converts between JSON text and a holder of dislike tags plus extra text, using Gson; a failed
 * parse is printed and yields null instead of throwing.
 */
package cn.ralvitor.ecalendar.tools.life;

import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import com.google.gson.Gson;

import java.util.ArrayList;

public class LifeDataWrapper {
    
    // Field names are the JSON keys used by Gson
    public ArrayList<LifeItemBean.DislikeItem> dislikeTags;
    public String dislikeExtra;

    /**
     * Returns null on malformed input, so callers have to check the result.
     */
    public static LifeDataWrapper fromJson2(String json) {
        LifeDataWrapper data = null;
        Gson gson = new Gson();
        try {
            data = gson.fromJson(json, LifeDataWrapper.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
    
    public static String toJson2(LifeDataWrapper data) { 
    	
    	Gson gson = new Gson();
    	
    	return gson.toJson(data);
    	
    }

}
