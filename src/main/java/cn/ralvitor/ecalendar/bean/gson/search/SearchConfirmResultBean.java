/*
 * Response whose data holds a single valid flag; data stays null until filled.
 */
package cn.ralvitor.ecalendar.bean.gson.search;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

public class SearchConfirmResultBean extends ApiResponse {

    public ValidBean data;

    public static class ValidBean {
        public boolean valid;
    }

}
