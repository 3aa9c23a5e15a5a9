/*
 * Drives a ViewPager of category tabs. setData turns the categories of a KnowArticleRecommendBean
 * into two parallel lists: CategoryBean titles, and fragments. The category with id -1 gets a
 * KnowRecommendFragment and every other id gets a KnowCategoryFragment, and each fragment is
 * handed the pager. getItemPosition returns POSITION_NONE and getItemId adds the update timestamp,
 * so each setData makes the pager drop its pages and request fragments under new ids instead of
 * reusing cached ones. refreshRecommend and pauseRecommend forward to the first recommend fragment
 * in the list.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import cn.ralvitor.ecalendar.bean.gson.know.CategoryBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowArticleRecommendBean;
import cn.ralvitor.ecalendar.know.home.KnowCategoryFragment;
import cn.ralvitor.ecalendar.know.home.KnowRecommendFragment;
import cn.ralvitor.ecalendar.know.home.KnowTopicBaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 知识库（发现）分类ViewPager Adapter
 */
public class KnowCategoryPagerAdapter extends FragmentPagerAdapter {

	private List<CategoryBean> categories = new ArrayList<>();
	private List<KnowTopicBaseFragment> fragments = new ArrayList<>();
	private ViewPager viewPager;
	/**
	 * Holds the time in milliseconds of the last setData. It is added to item ids so that fragment
	 * ids from an earlier data set no longer match.
	 */
	private long updateStamp;

	public KnowCategoryPagerAdapter(FragmentManager fm, ViewPager pager) {
		super(fm);
		this.viewPager = pager;
	}

	@Override
	public Fragment getItem(int i) {
		return getFragment(i);
	}

	/**
	 * Returns null past the end. Null categories are skipped in setData for both fragments and
	 * categories, so the two lists stay the same length.
	 */
	public KnowTopicBaseFragment getFragment(int position) {
		if (position < fragments.size()) {
			return fragments.get(position);
		}else {
			return null;
		}
	}

	@Override
	public int getCount() {
		return categories != null ? categories.size() : 0;
	}

	@Override
	public int getItemPosition(Object item) {
		// Returning POSITION_NONE for every item tells the pager, after notifyDataSetChanged, that
		// each current page is gone and must be rebuilt.
		return POSITION_NONE;
	}

	@Override
	public long getItemId(int position) {
		// The base id is the position. For example, position 2 with a stamp of 1000 yields id
		// 1002.
		return super.getItemId(position) + updateStamp;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		if (position < categories.size()) {
			CategoryBean bean = categories.get(position);
			// A position past the end, or a null entry, yields an empty title.
			return bean != null ? bean.name : "";
		}else {
			return "";
		}
	}

	public void setData(KnowArticleRecommendBean bean) {
		// Without categories, the previous categories and fragments are kept unchanged.
		if (bean == null || bean.categories == null) {
			return;
		}
		updateStamp = System.currentTimeMillis();
		// A new list replaces the old one, so a list returned earlier by getCategories is not
		// modified.
		this.categories = new ArrayList<>();
		fragments.clear();
		if (categories != null) {
			for (int i = 0; i < bean.categories.size(); i++) {
				CategoryBean cat = bean.categories.get(i);
				// Null entries are skipped for both lists, so categories and fragments stay
				// aligned index by index.
				if (cat != null) {
					categories.add(cat);
					if (cat.id == -1L) {
						KnowRecommendFragment recFrag = KnowRecommendFragment.newInstance();
						recFrag.setRecommendData(bean);
						recFrag.setViewPager(viewPager);
						fragments.add(recFrag);
					}else {
						KnowCategoryFragment catFrag = KnowCategoryFragment.newInstance(cat.id);
						catFrag.setViewPager(viewPager);
						fragments.add(catFrag);
					}
				}
			}
			// Notifying only after both lists are rebuilt lets the pager read getCount, getItemId
			// and getItem from consistent data.
			notifyDataSetChanged();
		}
	}

	public List<CategoryBean> getCategories(){
		return categories;
	}

	public void refreshRecommend() {
		if (fragments.size() > 0) {
			for (int i = 0; i < fragments.size(); i++) {
				KnowTopicBaseFragment fragment = fragments.get(i);
				// Only the first KnowRecommendFragment found is refreshed. The loop stops there.
				if (fragment instanceof KnowRecommendFragment) {
					((KnowRecommendFragment) fragment).refresh();
					break;
				}
			}
		}
	}

	public void pauseRecommend() {
		if (fragments.size() > 0) {
			for (int i = 0; i < fragments.size(); i++) {
				KnowTopicBaseFragment fragment = fragments.get(i);
				if (fragment instanceof KnowRecommendFragment) {
					// As in refreshRecommend, only the first recommend fragment is paused.
					fragment.pause();
					break;
				}
			}
		}
	}

	// 忽略更新过程中可能抛出的空指针异常
	@Override
	public void finishUpdate(ViewGroup container) {
		try {
			super.finishUpdate(container);
		}catch (NullPointerException e){}
	}
}
