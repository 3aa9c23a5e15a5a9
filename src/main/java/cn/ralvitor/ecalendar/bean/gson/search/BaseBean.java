/*
 * Base class that gives subclasses Gson round-tripping: beanToGson serializes the runtime object,
 * and gsonToBean parses a string into a chosen BaseBean subclass.
 */
package cn.ralvitor.ecalendar.bean.gson.search;

import com.google.gson.Gson;

public class BaseBean {

    public String beanToGson(){
        Gson gson = new Gson();
        // toJson(this) uses the runtime class, so fields declared in subclasses are written too.
        String gsonStr = gson.toJson(this);
        // Both null and the literal text null are mapped to an empty string, so callers never get
        // the word null back.
        if (gsonStr == null || "null".equals(gsonStr)) {
            return "";
        }
        return gsonStr;
    }

    /**
     * The bound T extends BaseBean limits targets to this hierarchy; Gson parse errors are not
     * caught and reach the caller.
     */
    public static <T extends BaseBean> T gsonToBean(String json, Class<T> cls){
        Gson gson = new Gson();
        return gson.fromJson(json, cls);
    }
}
