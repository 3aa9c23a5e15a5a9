/*
 * Response wrapping a KnowSearchResultDataBean, plus a top-level nowPage counter.
 */
package cn.ralvitor.ecalendar.bean.gson.know;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

public class KnowSearchResultBean extends ApiResponse {

    /**
     * Null until filled.
     */
    public KnowSearchResultDataBean data;
    public int nowPage;
}
