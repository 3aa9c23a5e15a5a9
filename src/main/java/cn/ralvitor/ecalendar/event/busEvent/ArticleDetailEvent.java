package cn.ralvitor.ecalendar.event.busEvent;

import cn.ralvitor.ecalendar.bean.gson.know.KnowArtsItemDetailsBean;

/** Carries a loaded lesson detail between the lesson screen and the media service. */
public class ArticleDetailEvent {
    public KnowArtsItemDetailsBean bean;
    public boolean autoPlay = false;
}
