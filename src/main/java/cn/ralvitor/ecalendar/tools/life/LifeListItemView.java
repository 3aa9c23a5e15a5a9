package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;

/**
 * The related-reads row of a dated item (type 105): the date row of the feed, with the related
 * list's names for its stats setters.
 */
public class LifeListItemView extends LifeDateItemView {

    public LifeListItemView(Activity activity) {
        super(activity, 0);
    }

    public void setTrackParams(String cMark, String pos, String args) {
        setAdParams(cMark, pos, args);
    }

    public void setNeedTongji(boolean needTongji) {
        ((ETADLayout) getRootView()).setIsNeedTongji(needTongji);
    }
}
