package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;

import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

/** A special subject's brand card (picture and title): the feed's card under the subject page's names. */
public class LifeBrandAdView extends LifeCardView {

    public LifeBrandAdView(Activity activity) {
        super(activity);
    }

    public void setPageTag(String pageTag) {
        setEventSource(pageTag);
    }

    public void bindData(LifeItemBean item, int position, int pvType) {
        bindItem(item, position, pvType);
    }

    public void bindAd(int contentId, String pos, String args) {
        setTrackParams(contentId, pos, args);
    }
}
