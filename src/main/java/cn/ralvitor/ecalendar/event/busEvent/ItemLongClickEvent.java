package cn.ralvitor.ecalendar.event.busEvent;

import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

/** A feed item was long-pressed in the list named by source. */
public class ItemLongClickEvent {
    public LifeItemBean item;
    public String source;

    public ItemLongClickEvent(LifeItemBean item, String source) {
        this.item = item;
        this.source = source;
    }
}
