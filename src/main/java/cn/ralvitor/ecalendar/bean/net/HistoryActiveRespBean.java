/*
 * Response listing past activities as ActiveBean entries with a hasNext flag; DONW and UP are the
 * two status strings declared here.
 */
package cn.ralvitor.ecalendar.bean.net;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

public class HistoryActiveRespBean extends ApiResponse {
    public static final String DONW = "DONW";
    public static final String UP = "UP";
    /**
     * Starts empty and hasNext starts false, so a fresh bean reads as a final, empty page.
     */
    public ArrayList<ActiveBean> data = new ArrayList<>();
    public boolean hasNext = false;

    public static class ActiveBean {
        public long id;
        public String title;
        public long create_time;
        public long post_count;
        public int user_count;
        public String status;
        public String image;
        public String desc;
        public String content;
        public int join_count;
    }

    /**
     * Retained only in source and declares no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface ActiveStatus {
    }
}
