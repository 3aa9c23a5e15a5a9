package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;

import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

/**
 * The read list's row for a task/event item (type 117): the feed's task row under the read
 * list's names for binding and stats.
 */
public class LifeStandardItemHolder extends LifeTaskItemView {

    public LifeStandardItemHolder(Activity activity) {
        super(activity);
    }

    public void bindData(LifeItemBean item, int position, int pvAddType) {
        bindItem(item, position, pvAddType);
    }

    public void setTrackParams(String cMark, String pos, String args) {
        setAdParams(cMark, pos, args);
    }
}
