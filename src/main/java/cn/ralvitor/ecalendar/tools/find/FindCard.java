/*
 * Base for the cards in the find feed: the constructor keeps the activity and gets a
 * PeacockManager from the application context and the app key, and each subclass supplies its view
 * and binds a FindAdGroup.
 */
package cn.ralvitor.ecalendar.tools.find;

import android.app.Activity;
import android.view.View;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.psea.sdk.PeacockManager;

public abstract class FindCard {

    protected Activity activity;
    protected PeacockManager peacockManager;

    public FindCard(Activity activity) {
        this.activity = activity;
        peacockManager = PeacockManager.getInstance(activity.getApplicationContext(), AppConfig.peacockKey);
    }

    public abstract View getCardView();

    public abstract void bindData(FindAdGroup data, int position);

}
