/*
 * Hosts an AlmanacPageView and a YunshiDetailView as pages of a ViewPager under two tab headers.
 * It shows a single page when the "only_type" extra is 0 or 1. Tab taps and swipes both end in
 * onPageSelected, which stores currentTab, restyles the headers and tells each page whether it is
 * visible. The almanac page gets onResume/onPause and the yunshi page gets onPageStart/onPageEnd.
 * onPause and onResume pass the same calls to whichever page is current. While the activity lives,
 * it is registered on EventBus and forwards AlmanacNotifyEvent, and request code 0 results, to the
 * yunshi page.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.event.busEvent.AlmanacNotifyEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.remind.DailyRemindActivity;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;

public class AlmanacActivity extends EFragmentActivity implements View.OnClickListener {
	private RelativeLayout almanacLayout, yunshiLayout;
	private ETIconButtonTextView backButton;
	private TextView dateText;
	private ImageView almanacIcon, yunshiIcon;
	private TextView almanacText, yunshiText;
	private ViewPager viewPager;
	private Handler handler = new Handler();
	private int currentTab = 0;
	private AlmanacPageView almanacFragment;
	private YunshiDetailView yunshiFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String className = getIntent().getStringExtra(ECalendar.FROM_CLASS_NAME);
		// The window is shown over the lock screen only when DailyRemindActivity launched this
		// screen.
		if (DailyRemindActivity.class.getName().equals(className)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
		setContentView(R.layout.activity_almanac_2);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// only_type -1 (the default) shows both pages, 0 shows only the almanac page and 1 shows
		// only the yunshi page. tabId picks the starting page when both are shown.
		onlyType = getIntent().getIntExtra("only_type", -1);
		currentTab = getIntent().getIntExtra("tabId", 0);
		
		initViews();
		setupPages();
		// Registration happens after setupPages, so onEvent can already reach yunshiFragment;
		// onDestroy unregisters.
		EventBus.getDefault().register(this);
	}
	
	private void initViews() {
		RelativeLayout layout_root = (RelativeLayout) findViewById(R.id.layout_root);
		setTheme(layout_root);
		
		dateText = (TextView) findViewById(R.id.tv_date);
		backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		ETIconButtonTextView shareButton = (ETIconButtonTextView) findViewById(R.id.btn_share);
		shareButton.setOnClickListener(this);
		almanacLayout = (RelativeLayout) findViewById(R.id.rl_almanac);
		almanacLayout.setOnClickListener(this);
		almanacText = (TextView) findViewById(R.id.tv_almanac);
		almanacIcon = (ImageView) findViewById(R.id.iv_almanac);
		yunshiLayout = (RelativeLayout) findViewById(R.id.rl_yunshi);
		yunshiLayout.setOnClickListener(this);
		yunshiText = (TextView) findViewById(R.id.tv_yunshi);
		yunshiIcon = (ImageView) findViewById(R.id.iv_yunshi);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.addOnPageChangeListener(pageChangeListener);
		
		CommonUtils.applyIconButtonTheme(backButton, this);
		CommonUtils.applyIconButtonTheme(shareButton, this);
		updateTabStyles();
		
		// After 1500 ms, if activityManager reports no activities, the date view shows today's day
		// of month as two digits and the back button uses type 13. Otherwise the date is hidden
		// and type 2 is used. onClick makes the same count check for the back button.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (activityManager.getActivityCount() == 0) {
					Calendar calendar = Calendar.getInstance();
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					dateText.setVisibility(View.VISIBLE);
					dateText.setText(CommonUtils.formatTwoDigits(day));
					backButton.setButtonType(13);
				} else {
					dateText.setVisibility(View.GONE);
					backButton.setButtonType(2);
				}
			}
		}, 1500);
	}
	
	private ArrayList<View> pages = new ArrayList<View>();
	private int onlyType = -1;
	private void setupPages() {
		// 0=almanac; 1=yunshi; -1=default
		if (onlyType == -1) {
			// Each page's boolean is true exactly when that page is not the starting tab:
			// currentTab != 0 for the almanac page and currentTab != 1 for the yunshi page.
			almanacFragment = new AlmanacPageView(this, viewPager, currentTab != 0);
			pages.add(almanacFragment.getView());
			yunshiFragment = new YunshiDetailView(this, currentTab == 1 ? false : true);
			pages.add(yunshiFragment.getView());
			AlmanacPagerAdapter adapter = new AlmanacPagerAdapter();
			viewPager.setAdapter(adapter);
			// Moving from item 0 to 1 here runs pageChangeListener, which was added in initViews.
			// For tab 1 this already calls yunshiFragment.onPageStart; see firstResume.
			viewPager.setCurrentItem(currentTab);
		} else if (onlyType == 0) {
			// Single-page modes force currentTab to the only page, so the lifecycle calls, share
			// and tab styling target the page that exists.
			currentTab = 0;
			almanacFragment = new AlmanacPageView(this, viewPager, false);
			pages.add(almanacFragment.getView());
			AlmanacPagerAdapter adapter = new AlmanacPagerAdapter();
			viewPager.setAdapter(adapter);
		} else if (onlyType == 1) {
			currentTab = 1;
			yunshiFragment = new YunshiDetailView(this, false);
			pages.add(yunshiFragment.getView());
			AlmanacPagerAdapter adapter = new AlmanacPagerAdapter();
			viewPager.setAdapter(adapter);
		}
		
	}
	
	/**
	 * The selected header gets white 18dp text and a white indicator; the other gets white_80 16dp
	 * text and a transparent indicator. In single-page modes the other header is hidden and the
	 * indicator stays transparent.
	 */
	private void updateTabStyles() {
		if (onlyType == -1) {
			if (currentTab == 0) {
				almanacText.setTextColor(getResources().getColor(R.color.white));
				almanacText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				almanacIcon.setBackgroundColor(getResources().getColor(R.color.white));
				yunshiText.setTextColor(getResources().getColor(R.color.white_80));
				yunshiText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				yunshiIcon.setBackgroundColor(getResources().getColor(R.color.trans));
			} else {
				almanacText.setTextColor(getResources().getColor(R.color.white_80));
				almanacText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				almanacIcon.setBackgroundColor(getResources().getColor(R.color.trans));
				yunshiText.setTextColor(getResources().getColor(R.color.white));
				yunshiText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				yunshiIcon.setBackgroundColor(getResources().getColor(R.color.white));
			}
		} else if (onlyType == 0) {
			almanacText.setTextColor(getResources().getColor(R.color.white));
			almanacText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			almanacIcon.setBackgroundColor(getResources().getColor(R.color.trans));
			yunshiLayout.setVisibility(View.GONE);
		} else if (onlyType == 1) {
			yunshiText.setTextColor(getResources().getColor(R.color.white));
			yunshiText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			yunshiIcon.setBackgroundColor(getResources().getColor(R.color.trans));
			almanacLayout.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * The adapter serves the views built in setupPages; pages are never recreated, only attached
	 * to the pager.
	 */
	private class AlmanacPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pages.size();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}
		
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return arg0 == arg1;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = pages.get(position);
			// destroyItem leaves views in the container, so a page can still have a parent when it
			// is instantiated again. addView then throws, and the catch detaches the view and adds
			// it again.
			try {
				container.addView(view);
			} catch (Exception e) {
				container.removeView(view);
				container.addView(view);
			}
			return view;
		}
		
	}
	
	/**
	 * When starting on tab 1, setupPages has already called yunshiFragment.onPageStart through
	 * onPageSelected. This flag skips the first onResume so the page is not started twice.
	 */
	private boolean firstResume = true;
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		
		public void onPageSelected(int position) {
			currentTab = position;
			// Gesture view is enabled only while the first page is shown.
			setIsGestureViewEnable(currentTab == 0);
			updateTabStyles();
			notifyPageVisibility();
		}
		
		public void onPageScrollStateChanged(int state) {
			
		}
	};
	
	private void notifyPageVisibility() {
		if (currentTab == 0) {
			// Null checks are needed because single-page modes create only one of the two pages.
			if (almanacFragment != null) {
				almanacFragment.onResume();
			}
			if (yunshiFragment != null) {
				yunshiFragment.onPageEnd();
			}
		} else {
			if (almanacFragment != null) {
				almanacFragment.onPause();
			}
			if (yunshiFragment != null) {
				yunshiFragment.onPageStart();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				// When no other activities are tracked, MainActivity is started before closing, so
				// back does not leave the app with nothing underneath.
				if (activityManager.getActivityCount() == 0) {
					startActivity(new Intent(this, MainActivity.class));
				}
				close();
				break;
			case R.id.rl_almanac:
				if (currentTab != 0) {
					currentTab = 0;
					viewPager.setCurrentItem(currentTab);
				}
				break;
			case R.id.rl_yunshi:
				if (currentTab != 1) {
					currentTab = 1;
					viewPager.setCurrentItem(currentTab);
				}
				break;
			case R.id.btn_share:
				// Share goes to whichever page is visible.
				if (currentTab == 0) {
					if (almanacFragment != null) {
						almanacFragment.share();
					}
				} else {
					if (yunshiFragment != null) {
						yunshiFragment.showShare();
					}
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Only the current page is paused, mirroring what onResume started.
		if (currentTab == 0) {
			if (almanacFragment != null) {
				almanacFragment.onPause();
			}
		} else {
			if (yunshiFragment != null) {
				yunshiFragment.onPageEnd();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		if (null != almanacFragment) {
			almanacFragment.onStop();
		}
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (firstResume && currentTab == 1) {
			firstResume = false;
		} else {
			firstResume = false;
			if (currentTab == 0) {
				if (almanacFragment != null) {
					almanacFragment.onResume();
				}
			} else {
				if (yunshiFragment != null) {
					yunshiFragment.onPageStart();
				}
			}
		}
	}
	
	@Override
	public boolean openActivityDurationTrack() {
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 is passed on to the yunshi page.
		if (requestCode == 0) {
			if (yunshiFragment != null) {
				yunshiFragment.handleActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * EventBus delivers events to a public method named onEvent; this one forwards them to the
	 * yunshi page when it exists.
	 */
	public void onEvent(AlmanacNotifyEvent event){
		if (yunshiFragment != null) {
            yunshiFragment.onEvent(event);
        }
	}
	
	
	
}
