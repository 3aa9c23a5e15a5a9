package cn.ralvitor.ecalendar.eventbus.event;

import cn.ralvitor.ecalendar.bean.GroupBean;

/** The note category filter changed. */
public class NoteCategoryEvent {
    public GroupBean category;
}
