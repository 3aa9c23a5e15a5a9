package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;

/** A special subject's weather/video card: the feed's timeline card under the subject page's names. */
public class LifeWeatherView extends TimelineVideoView {

    public LifeWeatherView(Activity activity) {
        super(activity);
    }

    public void setPageTag(String pageTag) {
        setEventSource(pageTag);
    }

    public void showAd(int contentId, String pos, String args) {
        setTrackParams(contentId, pos, args);
    }
}
