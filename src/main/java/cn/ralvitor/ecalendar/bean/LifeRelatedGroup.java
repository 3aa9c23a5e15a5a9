package cn.ralvitor.ecalendar.bean;

import java.util.ArrayList;

import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

/**
 * A group of related posts under a post.
 */
public class LifeRelatedGroup {
    public int moldId;
    public String moldName = "";
    public boolean hasMore;
    public ArrayList<LifeItemBean> items = new ArrayList<>();
}
