package cn.ralvitor.ecalendar.bean;

import java.util.ArrayList;

import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

/**
 * Related reading of an article, in groups (mold).
 */
public class RelatedReadBean {
    public String moldId = "";
    public String moldName = "";
    public boolean hasMore;
    public ArrayList<LifeItemBean> items = new ArrayList<>();
}
