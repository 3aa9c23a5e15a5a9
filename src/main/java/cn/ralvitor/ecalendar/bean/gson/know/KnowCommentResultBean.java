/*
 * Paged list of KnowCommentItemBean comments with total, total_page, page_index and page_size
 * counters.
 */
package cn.ralvitor.ecalendar.bean.gson.know;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

import java.util.ArrayList;

public class KnowCommentResultBean  extends ApiResponse{

    public KnowCommentsData data=new KnowCommentsData();

    /**
     * Non-static inner class; content starts empty so it can be iterated on a fresh instance
     * without a null check.
     */
    public class KnowCommentsData {
        public int total;
        public int total_page;
        public int page_index;
        public int page_size;
        public ArrayList<KnowCommentItemBean> content=new ArrayList<>();
    }
}
