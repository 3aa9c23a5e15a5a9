/*
 * Same serialization helpers as BaseBean, except that gsonToBean accepts any target class.
 */
package cn.ralvitor.ecalendar.bean.gson.search;

import com.google.gson.Gson;

public class BaseGsonBean {

    public String beanToGson(){
        Gson gson = new Gson();
        // Serializes the runtime class, so subclass fields are included.
        String gsonStr = gson.toJson(this);
        // null and the literal text null both come back as an empty string.
        if (gsonStr == null || "null".equals(gsonStr)) {
            return "";
        }
        return gsonStr;
    }

    /**
     * No type bound and no try block: any class can be the target, and Gson exceptions propagate
     * to the caller.
     */
    public static <T> T gsonToBean(String json, Class<T> cls){
        Gson gson = new Gson();
        return gson.fromJson(json, cls);
    }
}
