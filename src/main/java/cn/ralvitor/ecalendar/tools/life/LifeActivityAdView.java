package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;

/** A special subject's activity card (three pictures): the feed's picture row under the subject page's names. */
public class LifeActivityAdView extends LifeMorePictureHolder {

    public LifeActivityAdView(Activity activity) {
        super(activity);
    }

    public void setPageTag(String pageTag) {
        setEventSource(pageTag);
    }
}
