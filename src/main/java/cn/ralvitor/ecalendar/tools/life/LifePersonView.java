package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;

/** A special subject's person/video row: the feed's video item row under the subject page's names. */
public class LifePersonView extends LifeVideoItemHolder {

    public LifePersonView(Activity activity) {
        super(activity, 3);
    }

    public void setPageTag(String pageTag) {
        setEventSource(pageTag);
    }

    public void setTongjiParams(int contentId, String pos, String args) {
        setTrackParams(contentId, pos, args);
    }
}
