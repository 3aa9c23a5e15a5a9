package cn.ralvitor.ecalendar.bus.event;

import java.util.ArrayList;

import cn.ralvitor.ecalendar.bean.LifeReplyBean;

/** Counters of a post, reported when its detail page closes (action 1: changed, 2: deleted). */
public class PostStatEvent {
    public int action = 0;
    public long postId;
    public int hasPraised;
    public int hasDowned;
    public int praiseCount;
    public int downCount;
    public int commentCount;
    public int collectState;
    public ArrayList<LifeReplyBean.ZanUser> zanUsers = new ArrayList<>();
}
