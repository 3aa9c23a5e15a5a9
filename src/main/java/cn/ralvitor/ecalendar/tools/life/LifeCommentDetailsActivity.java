package cn.ralvitor.ecalendar.tools.life;

import cn.ralvitor.ecalendar.common.ApiUrls;

import java.util.Hashtable;

/** A comment with all its replies (extra "comment_id"), oldest first. */
public class LifeCommentDetailsActivity extends LifeHotCommentsActivity {

    @Override
    protected String pageTitle() {
        return "评论详情";
    }

    @Override
    protected String requestUrl() {
        return ApiUrls.commentMoreUrl;
    }

    @Override
    protected void putParams(Hashtable<String, String> params) {
        params.put("comment_id", getIntent().getIntExtra("comment_id", 0) + "");
    }
}
