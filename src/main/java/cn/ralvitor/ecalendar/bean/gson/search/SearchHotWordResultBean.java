/*
 * Response wrapping a SearchHotWordBean as data, null until filled.
 */
package cn.ralvitor.ecalendar.bean.gson.search;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

public class SearchHotWordResultBean extends ApiResponse {
    public SearchHotWordBean data;
}
