/*
 * Holds a list of TransSectionsDataBean entries and a current_position, and converts the whole
 * object to and from a JSON string with Gson. It does not extend ApiResponse, so it carries no
 * response fields of its own.
 */
package cn.ralvitor.ecalendar.bean.gson.know;

import com.google.gson.Gson;

import java.util.ArrayList;

public class TransSectionsBean {
    public int current_position;
    /**
     * Starts as an empty list on a new instance.
     */
    public ArrayList<TransSectionsDataBean> dataList = new ArrayList<>();

    /**
     * Exceptions from Gson are printed and swallowed, so a malformed string yields null; a null
     * input string also gives null.
     */
    public static TransSectionsBean fromJson(String jsonString) {
        TransSectionsBean beans = null;
        try {
            Gson gson = new Gson();
            beans = gson.fromJson(jsonString, TransSectionsBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return beans;
    }

    /**
     * Builds a new Gson for each call and writes current_position together with every entry in
     * dataList.
     */
    public static String toJson(TransSectionsBean rootBean) {
        Gson gson = new Gson();
        return gson.toJson(rootBean);
    }
}
