package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;

/**
 * The video list's row for an article (view type 9): the feed's article card (title, picture,
 * source) as the headline list shows it.
 */
public class LifeArticleHolder extends LifeCardView {

    public LifeArticleHolder(Activity activity, int pageFlag) {
        super(activity, pageFlag);
    }
}
