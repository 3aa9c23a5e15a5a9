/*
 * Response for one activity: data pairs the activity's description (ActiveBean) with a paged
 * PostListBean of its posts. PostListBean either replaces its contents with an incoming page
 * (copy2Self) or adds a following page (append2Self), and both take the paging fields from the
 * incoming page. RTEXT and URL are the content_type strings declared here.
 */
package cn.ralvitor.ecalendar.bean.net;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class FishActiveDetailsResBean extends ApiResponse {
    public static final String RTEXT = "RTEXT";
    public static final String URL = "URL";
    public Data data = new Data();

    public static class Data {
        public ActiveBean active = new ActiveBean();
        public PostListBean post = new PostListBean();
    }

    public static class ActiveBean {
        public long id;
        public String title;
        public String image;
        public long create_time;
        public int post_count;
        public String status;
        public String desc;
        public String content;
        public String link;
        /**
         * A new ActiveBean defaults to RTEXT until a value is assigned.
         */
        public String content_type = RTEXT;
        public int join_count;
        public int user_count;
    }

    public static class PostListBean {
        public int hasNext = 0;
        public long total;
        public int page = 1;
        public long timestamp;
        public String desc = "";
        /**
         * Typed as Object, so readers must check each item's class before use.
         */
        public ArrayList<Object> data = new ArrayList<>();

        /**
         * Replaces this page: paging fields are copied, then the list is cleared and refilled. For
         * example, 30 items at page 3 followed by copy2Self of a page 1 with 10 items leaves 10
         * items at page 1. A null argument leaves everything unchanged.
         */
        public void copy2Self(PostListBean post) {
            if (post != null) {
                copyInfo(post);
                data.clear();
                data.addAll(post.data);
            }
        }

        /**
         * Copies total, hasNext, page, desc and timestamp only; each caller handles the list
         * itself.
         */
        private void copyInfo(PostListBean post) {
            if (post != null) {
                total = post.total;
                hasNext = post.hasNext;
                page = post.page;
                desc = post.desc;
                timestamp = post.timestamp;
            }
        }

        /**
         * Keeps the existing items and adds the new ones after them, while the paging fields move
         * to the incoming values. For example, 10 items at page 1 plus a page 2 with 10 items
         * gives 20 items at page 2.
         */
        public void append2Self(PostListBean post) {
            if (post != null) {
                copyInfo(post);
                data.addAll(post.data);
            }
        }
    }

    /**
     * Kept only in source and discarded at compile time; it declares no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface ContentType {
    }
}
