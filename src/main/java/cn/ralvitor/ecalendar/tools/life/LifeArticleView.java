package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.view.View;

import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

/** A special subject's article row (text, or with a picture): the feed's article row under the subject page's names. */
public class LifeArticleView extends LifeItemView {

    public LifeArticleView(Activity activity, int viewType) {
        super(activity, viewType);
    }

    public void setPageTag(String pageTag) {
        setEventSource(pageTag);
    }

    public void bindData(LifeItemBean item, int position, int pvType) {
        bindItem(item, position, pvType);
    }

    public void setAdInfo(int contentId, String pos, String args) {
        setTrackParams(contentId, pos, args);
    }

    public View getView() {
        return getRootView();
    }
}
