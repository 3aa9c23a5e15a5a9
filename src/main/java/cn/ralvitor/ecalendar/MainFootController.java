/*
 * Manages the data footer: a refresh icon with a dot-and-number badge, and a container that holds
 * one LifeMoreTagsFragment as tab 0. The fragment is created lazily: showLifeTabIfNeeded builds or
 * shows it through showTabFragment, and most public methods do nothing until it exists. The object
 * registers with EventBus when built, and its onEventMainThread methods stop the icon animation,
 * toggle the badge and force page refreshes. selectedTab starts at -1 and becomes 0 once the tab
 * is shown, which stops later show requests from rebuilding it.
 */
package cn.ralvitor.ecalendar;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.CustomCircleView;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.event.busEvent.FootAnimationEvent;
import cn.ralvitor.ecalendar.event.busEvent.FootVisibilityEvent;
import cn.ralvitor.ecalendar.event.busEvent.LifeRefreshEvent;
import cn.ralvitor.ecalendar.tools.life.CardAdapterItem;
import cn.ralvitor.ecalendar.tools.life.LifeMoreTagsFragment;

import java.util.ArrayList;

public class MainFootController implements View.OnClickListener {
    private Activity activity;
    private View footView;
    private RelativeLayout refreshIconLayout;
    private CustomCircleView pointView;
    private TextView numTextView;
    private FragmentManager fragmentManager;
    private CalendarDataPager.ScrollListener listener;
    private LifeMoreTagsFragment lifeFragment;
    /**
     * Holds -1 until the life tab is shown and 0 afterwards, because setSelectedTab ignores
     * negative values.
     */
    private int selectedTab = -1;
    /**
     * Guards activate and deactivate so that onShow and onHide fire once per change of state.
     */
    private boolean active = false;

    public MainFootController(Activity activity, FragmentManager fragmentManager, CalendarDataPager.ScrollListener listener) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.listener = listener;

        // The bus keeps delivering events to this object until unregisterBus runs.
        EventBus.getDefault().register(this);

        footView = LayoutInflater.from(activity).inflate(R.layout.view_main_data_foot, null);

        initViews();
    }

    public View getView() {
        return footView;
    }

    private void initViews() {
        refreshIconLayout = (RelativeLayout) footView.findViewById(R.id.fl_refresh_icon);
        pointView = (CustomCircleView) footView.findViewById(R.id.ccv_point);
        numTextView = (TextView) footView.findViewById(R.id.tv_num);

        updateRoundColor();

        refreshIconLayout.setOnClickListener(this);
    }

    private void updateRoundColor() {
        if (pointView != null) {
            int color;
            String motherTheme = AppSettings.getInstance(activity).getSkinName();
            // Only the skin named bg_yanzhi_default gets its own colour; every other skin gets
            // AppConfig.defaultRoundColor.
            if ("bg_yanzhi_default".equals(motherTheme)) {
                color = activity.getResources().getColor(R.color.color_7FAEF8);
            } else {
                color = AppConfig.defaultRoundColor;
            }
            pointView.setRoundColor(color);
        }
    }

    /**
     * Any exception is caught and printed, which skips the rest of the method, including the
     * listener call.
     */
    private void showTabFragment(int newTab, String tagName) {
        try {
            FragmentTransaction trans = fragmentManager.beginTransaction();
            hideCurrentFragment(trans);
            // Only tab 0 has a case; any other number just hides the current fragment.
            switch (newTab) {
                case 0:
                    // The first call adds a new fragment under tagName; later calls show again the
                    // one kept in lifeFragment, setting the listener again each time.
                    if (lifeFragment == null) {
                        lifeFragment = new LifeMoreTagsFragment();
                        lifeFragment.setTabListener(listener);
                        trans.add(R.id.rl_content_foot, lifeFragment, tagName);
                    } else {
                        lifeFragment.setTabListener(listener);
                        trans.show(lifeFragment);
                    }
                    setSelectedTab(0);
                    break;
            }
            // The transaction is kept off the back stack, so Back does not reverse it.
            trans.disallowAddToBackStack();
            // commitAllowingStateLoss avoids the exception a plain commit throws after the
            // activity has saved its state; such a change may be lost if the activity is restored.
            trans.commitAllowingStateLoss();

            // The listener hears the new tab index after the commit has been scheduled.
            if (listener != null) {
                listener.onPageScrolled(newTab);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no fragment held, one found under the fixed tag, such as one the manager restored, is
     * removed and the field reset, so showTabFragment adds a fresh one in the same transaction.
     */
    private void hideCurrentFragment(FragmentTransaction trans) {
        try {
            if (lifeFragment != null) {
                trans.hide(lifeFragment);
            } else {
                lifeFragment = (LifeMoreTagsFragment) fragmentManager.findFragmentByTag("lifeMoreTagsContentFragment");
                if (lifeFragment != null) {
                    trans.remove(lifeFragment);
                    lifeFragment = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPause() {
        if (lifeFragment != null) {
            lifeFragment.showNav();
        }
    }

    public void onResume() {
        if (lifeFragment != null) {
            lifeFragment.hideNav();
        }
    }

    private void setSelectedTab(int selected) {
        if (selected >= 0) {
            this.selectedTab = selected;
        }
    }

    public void showLifeTab() {
        showLifeTabIfNeeded(0);
    }

    public void refreshData() {
        if (lifeFragment != null) {
            lifeFragment.updateLocationTab();
        }
    }

    public void refreshView(boolean needSet) {
        refreshView();
    }

    public void refreshView() {
        updateRoundColor();
        setSelectedTab(selectedTab);
        if (lifeFragment != null) {
            lifeFragment.refreshSkin();
        }
    }

    /**
     * Returns null until the life tab has been built.
     */
    public CanScrollable getFragmentData() {
        return (lifeFragment != null) ? lifeFragment.getViewPager() : null;
    }

    public void onVisible() {
        if (lifeFragment != null) {
            lifeFragment.loadCurrentPageIfNeeded();
        }
    }

    /** The footer left the screen: the refresh icon stops turning. */
    public void onInvisible() {
        refreshIconLayout.clearAnimation();
    }

    public void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        if (v == refreshIconLayout) {
            StatisticsUtils.logEvent("click", -3081, 28, 0, "", "");
            // A tap hides the badge and spins the icon until a FootAnimationEvent or onInvisible
            // clears the animation; the current page reloads with false.
            pointView.setVisibility(View.GONE);
            numTextView.setVisibility(View.GONE);
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.rotate_cycle_tab);
            refreshIconLayout.startAnimation(animation);
            if (lifeFragment != null) {
                lifeFragment.refreshCurrentPage(false);
            }
        }
    }

    /**
     * Stops the spin started in onClick; errors are only printed.
     */
    public void onEventMainThread(FootAnimationEvent event) {
        try {
            refreshIconLayout.clearAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument is ignored; only the field decides, so the fragment is built or shown only
     * while tab 0 is not yet selected.
     */
    public void showLifeTabIfNeeded(int selectedTab) {
        if (this.selectedTab != 0) {
            showTabFragment(0, "lifeMoreTagsContentFragment");
        }
    }

    public void onEventMainThread(FootVisibilityEvent event) {

        try {
            // HIDE and SHOW set the badge directly; AUTO hides it and refreshes the page when the
            // life tab is selected, and shows it otherwise. Exceptions are swallowed.
            if (event.state == FootVisibilityEvent.HIDE) {
                pointView.setVisibility(View.GONE);
                numTextView.setVisibility(View.GONE);
            } else if (event.state == FootVisibilityEvent.SHOW) {
                pointView.setVisibility(View.VISIBLE);
                numTextView.setVisibility(View.VISIBLE);
            } else if (event.state == FootVisibilityEvent.AUTO) {
                if (selectedTab == 0) {
                    pointView.setVisibility(View.GONE);
                    numTextView.setVisibility(View.GONE);
                    if (lifeFragment != null) {
                        lifeFragment.refreshCurrentPage(false);
                    }
                } else {
                    pointView.setVisibility(View.VISIBLE);
                    numTextView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Makes sure the tab exists, then refreshes with true, unlike the false used for taps and for
     * AUTO.
     */
    public void onEventMainThread(LifeRefreshEvent event) {
        if (event != null) {
            showLifeTabIfNeeded(0);
            if (lifeFragment != null) {
                lifeFragment.refreshCurrentPage(true);
            }
        }
    }

    public void activate() {
        if (!active) {
            active = true;
            if (lifeFragment != null) {
                lifeFragment.onShow();
            }
        }
    }

    public void deactivate() {
        if (active) {
            active = false;
            if (lifeFragment != null) {
                lifeFragment.onHide();
            }
        }
    }

    /**
     * Does nothing until the fragment exists, so tags set before the tab is shown are not kept.
     */
    public void setTagList(ArrayList<CardAdapterItem> tagList) {
        if (lifeFragment != null) {
            lifeFragment.setSubChannels(tagList);
        }
    }

    /**
     * Builds the tab if needed so that the channel selection has a fragment to go to.
     */
    public void showWithData(String channelId, String item_title) {
        showLifeTabIfNeeded(0);
        if (lifeFragment != null) {
            lifeFragment.selectTab(channelId, item_title);
        }
    }

    /** tab: the feed tab the caller opens the day page at (-1: none). */
    public void setExpanded(int tab) {
        setExpanded(tab >= 0);
    }

    /**
     * A value of false only skips building the tab; an existing fragment still resumes its current
     * page.
     */
    public void setExpanded(boolean expanded) {
        if (expanded) {
            showLifeTabIfNeeded(0);
        }
        if (lifeFragment != null) {
            lifeFragment.resumeCurrentPage();
        }
    }
}
