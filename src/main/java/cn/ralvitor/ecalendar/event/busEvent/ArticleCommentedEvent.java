package cn.ralvitor.ecalendar.event.busEvent;

/** Posted after the user commented on a knowledge article. */
public class ArticleCommentedEvent {
    public long articleId;
}
