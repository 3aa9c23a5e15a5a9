package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;

/** A special subject's short video row: the feed's video row under the subject page's names. */
public class LifeVpaiView extends TimelineVideoView {

    public LifeVpaiView(Activity activity) {
        super(activity, true);
    }

    public void setPageTag(String pageTag) {
        setEventSource(pageTag);
    }

    public void setAdParams(int contentId, String pos, String args) {
        setTrackParams(contentId, pos, args);
    }
}
