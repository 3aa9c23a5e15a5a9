package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.view.View;

import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

/** A special subject's group ad card: the feed's ad card under the subject page's names. */
public class LifeGroupAdView extends LifeAdCardView {

    public LifeGroupAdView(Activity activity) {
        super(activity, 3);
    }

    public void setPageTag(String pageTag) {
        setEventSource(pageTag);
    }

    public void bindData(LifeItemBean item, int position, int pvType) {
        bindItem(item, position, pvType);
    }

    public void setStatisticsInfo(int contentId, String pos, String args) {
        setAdText(String.valueOf(contentId), pos, args);
    }

    public View getView() {
        return getRootView();
    }
}
