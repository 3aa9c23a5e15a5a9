/*
 * Supplies a ViewPager with a replaceable list of fragments and their tab titles. setFragments
 * adds a fresh time stamp to every item id, and every page reports POSITION_NONE. After a swap the
 * pager therefore drops its old pages, and FragmentPagerAdapter, which finds fragments by item id,
 * attaches the new ones. Each instantiated page receives the scroll callback, so set the callback
 * before pages are created.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import cn.ralvitor.ecalendar.CalendarDataPager.ScrollListener;
import cn.ralvitor.ecalendar.tools.life.bean.TabInfo;

import java.util.ArrayList;
import java.util.List;

public class LifePagerAdapter extends FragmentPagerAdapter {

	private ArrayList<Fragment> fragments;
	private List<TabInfo> pageTitles;
	private long stamp;
	private ScrollListener callback;

	public LifePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		if (fragments != null && position > -1 && position < fragments.size()) {
			return fragments.get(position);
		}
		return null;
	}

	@Override
	public CharSequence getPageTitle(int position) {

		if (pageTitles != null && position > -1 && position < pageTitles.size()) {

			return pageTitles.get(position).title;
		}
		return "";
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Every fragment passed in must be a LifeTabFragment2, or this cast throws.
		LifeTabFragment2 fragment = (LifeTabFragment2) super.instantiateItem(container, position);
		
		if (fragment != null) {
			fragment.setScrollListener(callback);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return fragments != null ? fragments.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(position) + stamp;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public void setFragments(ArrayList<Fragment> fragments) {
		stamp = System.currentTimeMillis();
		this.fragments = fragments;
		notifyDataSetChanged();
	}

	/**
	 * Titles are not checked against the fragment count; a position without a title shows an empty
	 * string.
	 */
	public void setPageTitles(List<TabInfo> titles) {

		this.pageTitles = titles;
	}

	public void setCallback(ScrollListener callback) {
		this.callback = callback;

	}

}
