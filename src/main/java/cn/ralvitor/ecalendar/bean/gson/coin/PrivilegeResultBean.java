/*
 * Response body whose data payload carries one url string.
 */
package cn.ralvitor.ecalendar.bean.gson.coin;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

public class PrivilegeResultBean extends ApiResponse {
    /**
     * data starts null, while url defaults to an empty string on each new PrivilegeData.
     */
    public PrivilegeData data;

    public static class PrivilegeData {
        public String url = "";
    }
}
