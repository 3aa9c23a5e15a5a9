/*
 * Hosts a three-page ViewPager with a TabPageIndicator. initTabs runs from onCreate. It inflates
 * the root view once, loads tab titles from the fes_and_jieqi_type array and connects the
 * indicator to a FragmentPagerAdapter on the child FragmentManager. The adapter keeps each page in
 * a field: position 0 a FestivalListFragment, 1 a SolarTermListFragment and 2 a
 * HolidayListFragment. Page selections update currentPage, go to the optional GestureStateListener
 * and tell the first page whether it is visible. onResume and onPause report page start and end to
 * the tracker.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.BaseFragment2;
import cn.ralvitor.ecalendar.view.viewpagerindicator.TabPageIndicator;

public class FestivalTabFragment extends BaseFragment2 {
	private TabPageIndicator indicator;
	private ViewPager viewPager;
	private View rootView;
	/**
	 * Tab labels. Their count is also the page count returned by getCount.
	 */
	private String[] tabTitles = null;
	
	/**
	 * Index of the selected page. It is read when the first page fragment is created, to tell that
	 * fragment whether it starts out visible.
	 */
	private int currentPage = 0;
	
	private FestivalListFragment holidayFragment;
	private SolarTermListFragment jieqiFragment;
	private HolidayListFragment eventFragment;
	
	public static FestivalTabFragment newInstance() {
		return new FestivalTabFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTabs();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is built only once, in onCreate. If an earlier view pass left it attached
		// to a container, it is detached here first, because Android refuses to add a view that
		// already has a parent.
		if (rootView != null) {
			if (rootView.getParent() != null) {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			}
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		com.tracking.analytics.PageTracker.onPageStart("main.recordView.holiday");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		com.tracking.analytics.PageTracker.onPageEnd("main.recordView.holiday");
	}
	
	public void initTabs(){
		// Runs from onCreate, so it relies on the fragment already being attached: getActivity()
		// and getResources() are used throughout.
		rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_fes_jieqi_list, null);
		tabTitles = getActivity().getResources().getStringArray(R.array.fes_and_jieqi_type);
		indicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		indicator.setIndicatorWidthSelfAdaption(true);
		indicator.setTextColors(getResources().getColor(R.color.color_333333), getResources().getColor(R.color.trans));
		indicator.setBackgroundColor(getResources().getColor(R.color.white));
		// Pages are added to this fragment's child FragmentManager.
		FestivalPagerAdapter adapter = new FestivalPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);
        indicator.setOnPageChangeListener(pageChangeListener);
        // Opens on page 0 without animation, which matches the initial value of currentPage.
        indicator.setCurrentItem(0, false);
        
	}
	
	class FestivalPagerAdapter extends FragmentPagerAdapter{
		public FestivalPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position){
			Fragment fragment = null;
			switch (position) {
			case 0:
				if (holidayFragment == null) {
					holidayFragment = FestivalListFragment.newInstance(currentPage == position, -7);
				}
				fragment =  holidayFragment;
				break;
			case 1:
				if (jieqiFragment == null) {
					jieqiFragment = SolarTermListFragment.newInstance();
				}
				fragment =  jieqiFragment;
				break;
			case 2:
				if (eventFragment == null) {
					eventFragment = HolidayListFragment.newInstance();
				}
				fragment = eventFragment;
				break;
			default:
				break;
			}
			return fragment;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object object = super.instantiateItem(container, position);
			switch (position) {
			case 0:
				if (holidayFragment == null) {
					holidayFragment = (FestivalListFragment) object;
				}
				break;
			case 1:
				if (jieqiFragment == null) {
					jieqiFragment = (SolarTermListFragment) object;
				}
				break;
			case 2:
				if (eventFragment == null) {
					eventFragment = (HolidayListFragment) object;
				}
				break;
			default:
				object = null;
				break;
			}
			return object;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// The modulo keeps the index within the array. For example, with 3 titles, position 4
			// maps to title 1.
			int len = tabTitles.length;
            return tabTitles[position % len].toUpperCase();
		}
		
		@Override
		public int getCount() {
			// The page count follows the length of the title array, while getItem supplies
			// fragments for positions 0 to 2.
			return tabTitles.length;
		}

	}
	
	
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// The selection is recorded first and then forwarded. The first page receives true
			// only when it is the page being selected, and false whenever any other page is
			// selected.
			currentPage = position;
			if (pageListener != null) {
				pageListener.onPageChanged(position);
			}
			if (holidayFragment != null) {
				holidayFragment.onVisibilityChanged(position == 0);
			}
		}
	};
	
	/**
	 * Optional; it stays null unless setPageListener is called.
	 */
	private GestureStateListener pageListener;
	public void setPageListener(GestureStateListener listener) {
		pageListener = listener;
	}
	
}
