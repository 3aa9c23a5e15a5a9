/*
 * Paged list of ArticleBean entries: data holds the paging counters and the current page's
 * content.
 */
package cn.ralvitor.ecalendar.bean.gson.know;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

import java.util.ArrayList;

public class KnowArtsListBean extends ApiResponse {
    public MyBuyRecordBeanData data = new MyBuyRecordBeanData();

    /**
     * A non-static inner class, so each instance is tied to an enclosing KnowArtsListBean; content
     * starts as an empty list.
     */
    public class MyBuyRecordBeanData {
        public int page_index;
        public int page_size;
        public int total;
        public int total_page;
        public ArrayList<ArticleBean> content = new ArrayList<>();
    }
}
