/*
 * Response body whose payload is a nested object carrying a single url string, on top of the
 * fields ApiResponse already holds.
 */
package cn.ralvitor.ecalendar.bean.gson;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

public class SearchUrlResultBean extends ApiResponse {
    /**
     * Starts null and stays null until filled, so readers must check it before reading url.
     */
    public SearchUrlBean data;

    public static class SearchUrlBean {
        public String url;
    }
}
