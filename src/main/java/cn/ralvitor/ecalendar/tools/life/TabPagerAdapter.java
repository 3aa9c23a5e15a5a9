package cn.ralvitor.ecalendar.tools.life;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import cn.ralvitor.ecalendar.CalendarDataPager.ScrollListener;
import cn.ralvitor.ecalendar.tools.life.bean.TabBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the headline feed: one LifeTabFragment per tab, titled by the tab's name. Each new
 * fragment set gets fresh item ids, so the pager rebuilds its pages when the tabs change; the
 * scroll listener is handed to every page as it is attached.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> fragments;
    private List<TabBean> tabs;
    private ScrollListener listener;
    private long stamp;

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    /** Titles only; setFragments refreshes the pager. */
    public void setTabs(List<TabBean> tabs) {
        this.tabs = tabs;
    }

    public void setFragments(ArrayList<Fragment> fragments) {
        stamp = System.currentTimeMillis();
        this.fragments = fragments;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        if (fragments != null && position > -1 && position < fragments.size()) {
            return fragments.get(position);
        }
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        if (fragment instanceof LifeTabFragment) {
            ((LifeTabFragment) fragment).setScrollListener(listener);
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (tabs != null && position > -1 && position < tabs.size()) {
            return tabs.get(position).tabName;
        }
        return "";
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position) + stamp;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
