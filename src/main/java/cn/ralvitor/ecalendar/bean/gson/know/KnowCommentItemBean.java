package cn.ralvitor.ecalendar.bean.gson.know;

/**
 * A comment on an article.
 */
public class KnowCommentItemBean {
    public long id;
    public String content = "";
    public int score;
    public long show_time;
    public int is_mine;
    public User user;

    /** Who wrote the comment. */
    public static class User {
        public String user_name = "";
        public String avatar = "";
    }
}
