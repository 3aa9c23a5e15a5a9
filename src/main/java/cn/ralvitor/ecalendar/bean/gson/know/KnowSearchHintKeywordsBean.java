/*
 * Response whose data is a list of hint entries, each an id and a name.
 */
package cn.ralvitor.ecalendar.bean.gson.know;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

import java.util.ArrayList;

public class KnowSearchHintKeywordsBean extends ApiResponse {
    /**
     * The list is null until filled, unlike the paged beans that pre-create theirs.
     */
    public ArrayList<HintDataBean> data;

    public class HintDataBean {
        public long id;
        public String name;
    }

}
