/*
 * Paged list of ArticleBean sections with total, total_page, page_index and page_size counters.
 */
package cn.ralvitor.ecalendar.bean.gson.know;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

import java.util.ArrayList;

public class KnowTopicSectionsBean extends ApiResponse {
    public TopicSectionsData data = new TopicSectionsData();

    /**
     * Non-static inner class; content starts as an empty list.
     */
    public class TopicSectionsData {
        public int total;
        public int total_page;
        public int page_index;
        public int page_size;
        public ArrayList<ArticleBean> content = new ArrayList<>();
    }
}
