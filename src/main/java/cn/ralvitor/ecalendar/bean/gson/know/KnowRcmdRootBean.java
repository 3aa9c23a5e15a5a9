/*
 * Response wrapping a KnowArticleRecommendBean, with static helpers that turn the whole bean into
 * a JSON string and back using a new Gson on each call.
 */
package cn.ralvitor.ecalendar.bean.gson.know;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

import com.google.gson.Gson;

public class KnowRcmdRootBean extends ApiResponse {
    public KnowArticleRecommendBean data;

    /**
     * Any exception from Gson is printed and swallowed, so the result is null on bad input as well
     * as on null input, and callers must null-check it.
     */
    public static KnowRcmdRootBean fromJson(String jsonString) {
        KnowRcmdRootBean beans = null;
        try {
            Gson gson = new Gson();
            beans = gson.fromJson(jsonString, KnowRcmdRootBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return beans;
    }

    /**
     * Inverse of fromJson; because a fresh Gson is built on each call, no Gson instance is shared
     * between callers.
     */
    public static String toJson(KnowRcmdRootBean rootBean) {
        Gson gson = new Gson();
        return gson.toJson(rootBean);
    }
}
