/*
 * Shows a swipeable row of content tabs. The tab list is loaded first from a local cache and then
 * from the headline API, and each entry becomes a LifeTabFragment page, with a TabPageIndicator
 * kept in step with the ViewPager. Network work and JSON parsing run off the main thread, and
 * every UI change goes through handler messages on the main thread (1 = tabs ready, 2 = failure, 3
 * = start a network request, 4 and 5 = show and hide the read guide). Lifecycle and visibility
 * callbacks time how long each tab is viewed and report page_view and channel_exit statistics.
 * EventBus events switch tabs, refresh pages and trigger an ad popup, and static maps share
 * per-tab flags and counters until resetTabCaches clears them.
 */
package cn.ralvitor.ecalendar.tools.life;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.CalendarDataPager.ScrollListener;
import cn.ralvitor.ecalendar.CanScrollable;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.HomeImageDialog;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.SetScrollableViewPage;
import cn.ralvitor.ecalendar.common.net.HttpRequests;
import cn.ralvitor.ecalendar.event.busEvent.ApiConfig;
import cn.ralvitor.ecalendar.event.busEvent.ContentUpdateEvent;
import cn.ralvitor.ecalendar.event.busEvent.GuideDismissEvent;
import cn.ralvitor.ecalendar.sync.event.LoginStateEvent;
import cn.ralvitor.ecalendar.event.busEvent.RcmdPopupEvent;
import cn.ralvitor.ecalendar.manager.AdSessionManager;
import cn.ralvitor.ecalendar.manager.CacheManager;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.tools.life.bean.TabBean;
import cn.ralvitor.ecalendar.tools.tag.ChannelManageActivity;
import cn.ralvitor.ecalendar.view.viewpagerindicator.TabPageIndicator;
import cn.psea.sdk.PeacockManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifeMoreTagsFragment extends Fragment implements
		View.OnClickListener, HandlerHelper.MessageCallback {

	private static final String TAG = LifeMoreTagsFragment.class.getName();
	/**
	 * Keyed by tab id as a string; setupPages resets every current tab to false whenever the pages
	 * are rebuilt.
	 */
	public static HashMap<String, Boolean> tabLoadedMap = new HashMap<>();
	/**
	 * Cleared both by setupPages and by resetTabCaches.
	 */
	public static boolean reloadPending =false;
	/** 记录用户点击标签的模块的次数 */
	public static Hashtable<String, Integer> tabClickCounts = new Hashtable<>();
	/** 记录浏览模块的次数 */
	public static Hashtable<String, Integer> tabExposureCounts = new Hashtable<>();

	private ArrayList<Fragment> pageFragments = new ArrayList<>();//标签Fragment

	private View rootView;

	private LoadingView loadingView;
	private LinearLayout noDataLayout;
	private TextView noDataText;
	private TextView noDataButton;
	private TextView moreTagsButton;

	private RelativeLayout navLayout;
	private TabPageIndicator tabIndicator;
	private SetScrollableViewPage viewPager;

	private AppSettings settings;
	private TabPagerAdapter pagerAdapter;//页面适配器

	private List<TabBean> tabs = new ArrayList<>();
	/**
	 * Decides how the tab with id 32 is handled: with a non-empty list it is moved to the front,
	 * and with a null or empty list it is dropped and hideTools is set.
	 */
	private ArrayList<CardAdapterItem> subChannels;

	private Activity activity;
	private String keyword = "";
	/**
	 * The flag from the last parseTabData call, handed to the default page together with
	 * pendingTabData.
	 */
	private boolean fromCache;
	/**
	 * Id string of the tab to select; sent as tab_id in requests and compared against bean.tabId +
	 * "".
	 */
	private String currentTabId = "1";

	/**
	 * Prevents overlapping network requests; the background task clears it on both success and
	 * failure.
	 */
	private boolean requesting = false;
	/**
	 * Full response JSON given to the default page in setupPages so that page can show content at
	 * once; empty when cached data was saved for a different tab.
	 */
	private String pendingTabData = "";
	/**
	 * Last network response, kept so setSubChannels can reparse it once the subscribed channels
	 * are known.
	 */
	private String pendingJson;
	private HandlerHelper.HandlerHandler handler = new HandlerHelper.HandlerHandler(this);
	private AccountManager2 syncManager;
	/**
	 * True once cached tabs were parsed; the follow-up network request then skips the loading
	 * spinner.
	 */
	private boolean usingCache = false;
	/**
	 * Forwarded to ChannelManageActivity; true when the tab with id 32 was dropped for lack of
	 * subscribed channels.
	 */
	private boolean hideTools = false;
	/**
	 * Lets setupPages report page_view only for the first build; later reports come from onResumed
	 * and user swipes.
	 */
	private boolean pageViewReported = false;

	private TextView readGuideView;//阅读指南
	private AppPreferences2 prefs;
	private ScrollListener tabListener;
	/**
	 * Mirrors onHiddenChanged so onResume and onPause act only while the fragment is shown, and
	 * timing is not closed twice.
	 */
	private boolean hidden = false;

	/**
	 * Set by the root touch listener and consumed in onPageSelected, so only user swipes are
	 * reported; programmatic setCurrentItem calls are not.
	 */
	private boolean userTouched = false;

	/**
	 * While true, loadCurrentPageIfNeeded and showTabAlert do nothing.
	 */
	private boolean paused = false;
	/**
	 * Enter time of the timed tab in milliseconds; -1 together with currentTabIndex -1 means no
	 * tab is being timed.
	 */
	private long tabEnterTime = -1;
	private int currentTabIndex = -1;

	/**
	 * Ensures tabListener.onScrollStart fires only on the first onShow.
	 */
	private boolean firstVisibleHandled = false;
	private boolean stopHandled = false;
	private boolean visible = false;

	/**
	 * The root view and all pages are built here rather than in onCreateView, so the same view and
	 * page fragments survive view recreation; registration is guarded so the fragment is never
	 * registered twice.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
		if(!EventBus.getDefault().isRegistered(this)){//监听事件
			EventBus.getDefault().register(this);
		}
		rootView = activity.getLayoutInflater()
				.inflate(R.layout.layout_life_more_tags_content, null);
		prefs = AppPreferences2.getInstance(activity);//设置首选项
		initViews();//初始化布局
		initData();//初始化数据
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The cached rootView may still be attached to an earlier container, and a view can have
		// only one parent, so it is detached before being returned again.
		if (rootView != null) {
			ViewParent viewParent = rootView.getParent();
			if (viewParent != null) {
				ViewGroup vg = (ViewGroup) viewParent;
				vg.removeView(rootView);
			}
		}
		return rootView;
	}

	public void setTabListener(ScrollListener tabListener) {
		this.tabListener = tabListener;
	}

	private void initData() {
		loadCachedTabs();
	}

	/**
	 * Selects the tab whose id matches, falling back to index 0 when none does; for tab ids [32,
	 * 1, 5] and id "5" the pager moves to index 2. A non-empty text makes that page refresh with
	 * it as a search text.
	 */
	public void selectTab(String id,String text){
		try {
			keyword = text;
			currentTabId = id;
			int selIndex = 0;
			if (tabs != null && tabs.size() > 0) {
				for (int i = 0; i < tabs.size(); i++) {
					TabBean bean = tabs.get(i);
					if (currentTabId.equals(bean.tabId + "")) {
						selIndex = i;
						break;
					}
				}
			}
			viewPager.setCurrentItem(selIndex, true);
			// The cast relies on setupPages filling pageFragments only with LifeTabFragment
			// instances.
			if(!TextUtils.isEmpty(keyword) && pageFragments.size() > selIndex) {//当前标签有文本
				LifeTabFragment selFragment = ((LifeTabFragment) pageFragments.get(selIndex));
				if(selFragment != null){
					selFragment.refreshWithText(keyword,false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When a network response arrived before the channels, it is parsed again so the tab with id
	 * 32 can be included; pendingJson is emptied even if parsing throws, so each response is
	 * reparsed at most once.
	 */
	public void setSubChannels(ArrayList<CardAdapterItem> channels){//设置订阅的频道
		this.subChannels = channels;
		if(!TextUtils.isEmpty(pendingJson)) {
			try {
				parseTabData(pendingJson,true);
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				pendingJson = "";
			}
		}
	}

	public CanScrollable getViewPager(){
		return viewPager;
	}

	/**
	 * Requires rootView to be inflated. The adapter receives the tabListener value held at this
	 * point, so a listener set later through setTabListener reaches the indicator callbacks but
	 * not the adapter.
	 */
	private void initViews() {
		syncManager = AccountManager2.getInstance(activity);
		settings = AppSettings.getInstance(activity);
		noDataLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_data);
		noDataLayout.setOnClickListener(this);

		noDataText = (TextView) rootView.findViewById(R.id.tv_nodata);

		noDataButton = (TextView) rootView.findViewById(R.id.tv_nodata_btn);
		noDataButton.setOnClickListener(this);
		CommonUtils.applyStyle(noDataButton, 4);

		loadingView = (LoadingView) rootView.findViewById(R.id.loadingView);
		navLayout = (RelativeLayout) rootView.findViewById(R.id.rl_nav);
		navLayout.setVisibility(View.GONE);
		tabIndicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
		tabIndicator.setIsAverageView(false);
		tabIndicator.setIndicatorWidthSelfAdaption(true);
		tabIndicator.setTextSize(16);
		tabIndicator.setSelectTextSize(18);
		// Tapping the already selected tab tells the listener to scroll up and reloads the current
		// page.
		tabIndicator.setOnTabReselectedListener(new TabPageIndicator.OnTabReselectedListener() {

			@Override
			public void onTabReselected(int position) {
				if(tabListener != null){
					tabListener.onScrollUp(position);
				}
				refreshCurrentPage(true);
			}

			@Override
			public void onTabSelected(int position) {
				if(tabs != null && tabs.size() > position && position >= 0){
					TabBean bean = tabs.get(position);
					StatisticsUtils.trackEventCustomKey("tab_change",bean.tabId,28,0,"-3." + (position + 1),"");
					recordTabSwitch(position);
				}
			}

		});
		moreTagsButton = (TextView) rootView.findViewById(R.id.tv_more);
		moreTagsButton.setOnClickListener(this);
		viewPager = (SetScrollableViewPage) rootView.findViewById(R.id.viewPager);
		pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
		pagerAdapter.setListener(tabListener);
		viewPager.setAdapter(pagerAdapter);//设置Fragment页面适配器
		tabIndicator.setViewPager(viewPager);//设置viewpage
		tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Only page changes that follow a touch on the root layout are reported, and the
				// flag is reset so the next programmatic change stays silent.
				if(userTouched) {
					userTouched = false;
					if(tabs != null && tabs.size() > position && position >= 0){
						TabBean bean = tabs.get(position);
						StatisticsUtils.trackEventCustomKey("page_view", bean.tabId, 28, 0, "", "");
						recordTabSwitch(position);
					}
					if(tabListener != null){
						tabListener.onScrolled(viewPager.getCurrentItem());
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		((RelativeLayout) rootView.findViewById(R.id.rl_root))
				.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						userTouched = true;
						return false;
					}
				});
		readGuideView = (TextView) rootView.findViewById(R.id.text_read_guide);
		int c = getResources().getColor(R.color.black_80);

		CommonUtils.applyStyle(readGuideView, 4,c,c);

	}

	/**
	 * Closes timing for the previous tab and starts timing the new one; choosing the tab that is
	 * already timed changes nothing. nanoTime / 1000000 gives monotonic milliseconds that do not
	 * jump with the wall clock.
	 */
	private void recordTabSwitch(int to){
		try{
			if(currentTabIndex != to){
				reportTabExit();
				currentTabIndex = to;
				tabEnterTime = System.nanoTime() / 1000000;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reports the time spent on the timed tab. For example, entered at 5000 ms and left at 12500
	 * ms, use_time_ms is 7500; a zero or negative period is not sent, and an index beyond tabs is
	 * swallowed by the catch.
	 */
	private void reportTabExit() {
		try {
			if (currentTabIndex != -1 && tabEnterTime != -1) {
				JSONObject ext = new JSONObject();
				long period = (System.nanoTime() / 1000000) - tabEnterTime;
				if (period > 0) {
					ext.put("use_time_ms", period);
					StatisticsUtils.trackEventCustomKey("channel_exit",tabs.get(currentTabIndex).tabId,28,0,"-3." + (currentTabIndex + 1),ext.toString());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showNav() {
		if (navLayout.getVisibility() != View.VISIBLE) {
			navLayout.setVisibility(View.VISIBLE);
		}
	}

	public void hideNav() {
		if (navLayout.getVisibility() != View.GONE) {
			navLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Skin names beginning with bg_skin_ colour the retry button with AppConfig.skinColor; other
	 * skins use the default style.
	 */
	public void refreshSkin() {
		String skinName = AppSettings.getInstance(activity).getSkinName().toLowerCase();
		if (skinName.startsWith("bg_skin_")) {
			int color = AppConfig.skinColor;
			CommonUtils.applyStyle(noDataButton,4,color,color);
		} else {
			CommonUtils.applyStyle(noDataButton,4);
		}
		tabIndicator.notifyDataSetChanged();
	}

	/**
	 * Rebuilds every page from tabs on the main thread (message 1, which only calls this with a
	 * non-empty list). The default page is the tab matching currentTabId, else index 0, and view
	 * timing restarts there.
	 */
	private void setupPages() {
		try {
			reloadPending = false;
			tabLoadedMap.clear();//清空数据
			pageFragments.clear();//页面Fragment
			int defaultIndex = 0;
			LifeTabFragment fragment;
			TabBean bean;
			int size = tabs.size();
			for (int i = 0; i < size; i++) {
				bean = tabs.get(i);
				tabLoadedMap.put(bean.tabId + "", false);
				boolean isLocationTab = bean.tabId == 27;
				boolean isFollowTab = bean.tabId == 32;
				fragment = LifeTabFragment.newInstance(bean.tabId,i,isLocationTab,isFollowTab);
				// A subscribed-channel list fills the follow page immediately, so it has content
				// before its own request.
				if(isFollowTab && subChannels != null && subChannels.size() > 0){
					fragment.updateCachedList(subChannels);
				}
				pageFragments.add(fragment);
				if (currentTabId.equals(bean.tabId + ""))
					defaultIndex = i;
			}
			// Only the default page receives the preloaded response; the other pages load on their
			// own.
			if(!TextUtils.isEmpty(pendingTabData)){
				((LifeTabFragment)(pageFragments.get(defaultIndex))).setDataSource(pendingTabData, fromCache);
			}

			pagerAdapter.setTabs(tabs);
			pagerAdapter.setFragments(pageFragments);
			tabIndicator.notifyDataSetChanged();

			currentTabIndex = defaultIndex;
			tabEnterTime = System.nanoTime() / 1000000;
			viewPager.setCurrentItem(defaultIndex, true);
			if(!pageViewReported){
				pageViewReported = true;
				TabBean tab = tabs.get(defaultIndex);
				StatisticsUtils.trackEventCustomKey("page_view", tab.tabId, 28, 0, "", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the headline request on a background thread; a second call while one is running is
	 * ignored. The response is parsed on that same thread, and failures post message 2.
	 */
	private void requestTabData(final int page) {
		if (requesting)
			return;
		if (!usingCache)
			loadingView.setVisibility(View.VISIBLE);
		requesting = true;
		ApplicationManager.getInstance().executeInBackground(new Runnable() {

			@Override
			public void run() {
				try {
					Hashtable<String, String> hashtable = new Hashtable<>();
					hashtable.put("app_key", "YOUR_APP_KEY");
					hashtable.put("app_ts",
							System.currentTimeMillis() + "");
					hashtable.put("acctk", syncManager.getAccessToken());
					hashtable.put("up", "android");
					hashtable.put("auth_token", CommonUtils.getAuthToken());
					hashtable.put("uid", syncManager.getUid());
					hashtable.put("device", syncManager.getDevice());
					hashtable.put("platform", "android");
					hashtable.put("page", page + "");
					hashtable.put("tab_id", currentTabId);
					hashtable.put("is_all_tab", "1");
					hashtable.put("timeline_version", "v3");

					if(!TextUtils.isEmpty(keyword)){
						hashtable.put("text",keyword);
					}
					PackageInfo info = activity.getPackageManager()
							.getPackageInfo(activity.getPackageName(),
									0);
					hashtable.put("local_svc_version", info.versionCode + "");
					hashtable.put("cal",settings.getCalendarMode() == 1 ? "full" : "half");

					StringBuilder combineIds = new StringBuilder();
					combineIds.append("1").append(",");
					combineIds.append("4").append(",");
					if (combineIds.length() <= 0) {
						combineIds.append("0");
					} else {
						combineIds.deleteCharAt(combineIds.lastIndexOf(","));
					}
					hashtable.put("nc", combineIds.toString());
					// c_pv is the number of entries in ExposureTracker.getNamedTimes(), and
					// c_click is the recorded click count for the current tab or "0" when none is
					// recorded.
					hashtable.put("c_pv", ExposureTracker.getNamedTimes().size() + "");
					if(tabClickCounts.containsKey(currentTabId)){
						hashtable.put("c_click",String.valueOf(tabClickCounts.get(currentTabId)));
					}else{
						hashtable.put("c_click", "0");
					}
					CommonParams.addCommonParams(ApplicationManager.sContext,hashtable);
					// The signature is computed after every other parameter is in the table, so
					// any parameter added later would not be part of what signParams sees.
					hashtable.put("app_sign", CommonUtils.signParams(hashtable));
					String tabJson = CommonParams.getInstance().post(ApiUrls.headlineUrl, hashtable);
					parseTabData(tabJson, true);
					requesting = false;
				} catch (Exception e) {
					e.printStackTrace();
					handler.obtainMessage(2).sendToTarget();
					requesting = false;
				}
			}
		});
	}

	/**
	 * Column 2 of the first cached row holds the saved response JSON. A parsed cache schedules a
	 * network refresh 600 ms later through message 3; an empty cache or a parse failure requests
	 * immediately and clears usingCache.
	 */
	private void loadCachedTabs() {
		boolean loadedCache = false;
		try {
			String cache = "";
			Cursor cursor = CacheManager.getInstance(activity).queryCache("LifeMoreTagsContentFragment_V5");
			if(cursor != null){
				if(cursor.moveToFirst()){
					cache = cursor.getString(2);
				}
				cursor.close();
			}

			if (!TextUtils.isEmpty(cache)) {
				usingCache = true;
				parseTabData(cache, false);
				loadedCache = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			usingCache = false;
		}
		if (loadedCache) {
			handler.sendEmptyMessageDelayed(3, 600);
		} else {
			requestTabData(1);
		}
	}

	/**
	 * Refreshes only the page shown now, and does nothing when the pages are not built yet.
	 */
	public void refreshCurrentPage(boolean smoothScroll) {
		try {
			if(pageFragments.size() > viewPager.getCurrentItem()){
				LifeTabFragment fragment = (LifeTabFragment)(pageFragments.get(viewPager.getCurrentItem()));
				if(fragment != null)
					fragment.refresh(smoothScroll);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Scrolls the current page back to the top without reloading it.
	 */
	public void resumeCurrentPage(){
		try {
			if(pageFragments.size() > viewPager.getCurrentItem()){
				LifeTabFragment fragment = (LifeTabFragment)(pageFragments.get(viewPager.getCurrentItem()));
				if(fragment != null)
					fragment.scrollToTop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renames the tab with id 27 to the saved location name and reloads that page, but only once
	 * its view has been created.
	 */
	public void updateLocationTab(){
		try {
			int locIdx = -1;
			TabBean bean;
			for(int i = 0 ; i < tabs.size() ; i++) {
				bean = tabs.get(i);
				if(bean.tabId == 27) {
					locIdx = i;
					bean.tabName = settings.getLocationName();//刷新当前位置的标签名称
					tabIndicator.notifyDataSetChanged();
					break;
				}
			}
			if(locIdx < 0 || locIdx >= pageFragments.size())
				return;
			LifeTabFragment fragment = (LifeTabFragment)(pageFragments.get(locIdx));
			if(fragment == null || !fragment.isViewCreated()){
				return;
			}
			fragment.refresh(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts a refresh event only when not paused and the current tab has id 1; other tabs are left
	 * alone.
	 */
	public void loadCurrentPageIfNeeded(){
		try {
			if(paused)
				return;
			int currentIdx = viewPager.getCurrentItem();
			if(tabs == null || currentIdx < 0 || currentIdx >= tabs.size() || currentIdx >= pageFragments.size())
				return;
			TabBean bean = tabs.get(currentIdx);
			if(bean.tabId != 1)
				return;
			LifeTabFragment fragment = (LifeTabFragment)(pageFragments.get(currentIdx));
			if(fragment != null){
				fragment.postRefreshEvent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized because it is called both from the background request and from setSubChannels
	 * on the caller's thread. Requires status 1000 and a data object, otherwise message 2 reports
	 * failure. requestTabData passes true for a fresh network response, which is kept for
	 * reparsing, tagged with currentTabId and saved to the cache; loadCachedTabs passes false, and
	 * the cached body is reused for the page only when its stored tab_id matches currentTabId.
	 */
	private synchronized void parseTabData(String tabJson, boolean cache)
			throws Exception {
		if (TextUtils.isEmpty(tabJson)) {
			handler.obtainMessage(2).sendToTarget();
			return;
		}
		hideTools = false;
		JSONObject tabJsonObject = new JSONObject(tabJson);
		if (tabJsonObject.optInt("status") == 1000) {
			JSONObject dataObject = tabJsonObject
					.optJSONObject("data");
			if (dataObject != null) {
				final List<TabBean> newTabs = new ArrayList<>();
				this.fromCache = cache;
				if(cache){
					pendingJson = tabJson;
					tabJsonObject.put("tab_id",currentTabId);
					pendingTabData = tabJsonObject.toString();
					CacheManager.getInstance(activity).saveCache("LifeMoreTagsContentFragment_V5", tabJsonObject.toString(), System.currentTimeMillis());
				}else{
					String tid = tabJsonObject.optString("tab_id","");
					if(currentTabId.equals(tid)) {
						pendingTabData = tabJson;
					}else{
						pendingTabData ="";
					}
				}
				JSONArray array = dataObject
						.optJSONArray("tab");
				if (array != null) {
					JSONObject object;
					TabBean bean;
					for (int i = 0; i < array.length(); i++) {
						object = array.optJSONObject(i);
						bean = new TabBean();
						bean.parseJson(object);
						// Entries that carry a URL are left out of the tab row.
						if(!TextUtils.isEmpty(bean.tabUrl))//过滤掉内容为URL的栏目
							continue;

						if (bean.tabId == 27 && !TextUtils.isEmpty(settings.getLocationName())) {//设置初始的位置
							bean.tabName = settings.getLocationName();
						}

						// The tab with id 32 is placed first only when subscribed channels exist;
						// otherwise it is dropped and hideTools is set.
						if (bean.tabId == 32) {
							if (subChannels == null) {
								hideTools = true;
							} else if (subChannels.size() == 0) {
								hideTools = true;
							} else {
								newTabs.add(0, bean);
							}
						} else {
							newTabs.add(bean);
						}
					}
				}
				// A network result is posted even when empty, so the no-data view can appear,
				// while a cached result with no tabs posts nothing and waits for the scheduled
				// request.
				if (cache) {
					handler.obtainMessage(1, newTabs).sendToTarget();
				} else if (newTabs.size() > 0) {
					handler.obtainMessage(1, newTabs).sendToTarget();
				}
			} else {
				handler.obtainMessage(2).sendToTarget();
			}
		} else {
			handler.obtainMessage(2).sendToTarget();
		}
	}

	/**
	 * Messages arriving after the fragment is detached are dropped, because the views may no
	 * longer be usable.
	 */
	@Override
	public void handlerMessage(Message msg) {
		if(isDetached() || getActivity() == null ){
			return;
		}
		switch (msg.what) {
		// A null payload keeps the current tabs; any search keyword is cleared because the pages
		// are rebuilt.
		case 1:
			if (msg.obj != null) {
				tabs = (List<TabBean>) msg.obj;
			}
			loadingView.setVisibility(View.GONE);
			if (tabs.size() > 0) {
				keyword = "";
				noDataLayout.setVisibility(View.GONE);
				setupPages();
			} else {
				noDataText.setText(R.string.noData);
				noDataLayout.setVisibility(View.VISIBLE);
			}
			break;
		// On failure, tabs already on screen stay visible; the failure text appears only when
		// there are none.
		case 2:
			loadingView.setVisibility(View.GONE);
			if (tabs.size() > 0) {
				noDataLayout.setVisibility(View.GONE);
			} else {
				noDataText.setText(R.string.getDataFailed2);
				noDataLayout.setVisibility(View.VISIBLE);
			}
			break;
			case 3:
				requestTabData(1);
				break;
			// The read guide appears at most once per calendar day (yyyyMMdd) and only while the
			// stored count is at most 10, so with a start count of 0 it can show 11 times; message
			// 5 hides it after 10 seconds.
			case 4:
				String savedTime = prefs.getHeadlineReadGuideTime(0);
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
				String today = simpleDateFormat.format(new Date());
				if(tabs.size() > 0 && !TextUtils.equals(savedTime,today)) {
					int showTimes = prefs.getHeadlineReadGuideNum(0);
					if (showTimes <= 10) {
						if(!AdSessionManager.getInstance().isDialogShowing()){
							if(readGuideView != null) {
								readGuideView.setVisibility(View.VISIBLE);
								prefs.setHeadlineReadGuideNum(0,showTimes + 1);
								prefs.setHeadlineReadGuideTime(0,today);
								handler.sendEmptyMessageDelayed(5,10 * 1000);
							}
						}
					}
				}
				break;
			case 5:
				readGuideView.setVisibility(View.GONE);
				break;
		}
		
	}

	/**
	 * A tabId other than -1 becomes the tab to select. Action 1 only switches to that tab when it
	 * exists; any other action reloads the tab list from the network.
	 */
	public void onEventMainThread(LoginStateEvent event) {
		if(event == null)
			return;
		if(event.tabId != -1){
			currentTabId = event.tabId+"";
		}
		if(event.action == 1){
			
			for (int i = 0; i < tabs.size(); i++) {
				TabBean bean = tabs.get(i);
				if (bean.tabId == event.tabId) {
					viewPager.setCurrentItem(i, true);
					break;
				}
			}
			return;
		}
		requestTabData(1);
	}

	/**
	 * Refreshes the current page unless the event url starts with ApiConfig.pathPrefix.
	 */
	public void onEventMainThread(ContentUpdateEvent contentEvent) {
		if (contentEvent != null && !contentEvent.url.startsWith(ApiConfig.pathPrefix)) {
			refreshCurrentPage(true);
		}
	}

	/**
	 * Cancels the pending auto-hide so it cannot fire later, then hides the guide at once.
	 */
	public void onEventMainThread(GuideDismissEvent contentEvent) {
		if (contentEvent != null) {
			if(handler.hasMessages(5)){
				handler.removeMessages(5);
			}
			readGuideView.setVisibility(View.GONE);
		}
	}

	public void onEventMainThread(RcmdPopupEvent contentEvent) {
		if (contentEvent != null) {
			showTabAlert();
		}
	}

	/**
	 * Stops event delivery and cancels requests tagged with this class name for the activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		HttpRequests.cancelRequest(TAG, activity);
	}

	/**
	 * A hidden fragment is not resumed here; onHiddenChanged resumes it when it is shown.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!hidden) {
			onResumed();
		}
	}

	/**
	 * Hide and show act like pause and resume, so view timing and page_view reports follow what is
	 * visible.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;
		if (hidden) {
			onPaused();
		} else {
			onResumed();
		}
	}
	
	/**
	 * Skips pausing when the fragment is already hidden, since onHiddenChanged has already closed
	 * the timing.
	 */
	@Override
	public void onPause() {
		if (!hidden) {
			onPaused();
		}
		super.onPause();
	}

	/**
	 * Reports the time spent on the current tab and resets both timing fields to -1 so onResumed
	 * starts a new period.
	 */
	private void onPaused() {
		this.paused = true;
		reportTabExit();
		currentTabIndex = -1;
		tabEnterTime = -1;
	}

	/**
	 * Restarts timing only when a pause reset it, reports page_view once the first report has been
	 * made, then loads the current page if needed and checks for the tab ad.
	 */
	private void onResumed() {
		this.paused = false;
		try{
			if(currentTabIndex == -1 && tabEnterTime == -1){
				currentTabIndex = viewPager.getCurrentItem();
				tabEnterTime = System.nanoTime() / 1000000;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		if(pageViewReported){
			int currentItem = viewPager.getCurrentItem();
			if(tabs != null && currentItem >= 0 && tabs.size() > currentItem){
				TabBean bean = tabs.get(currentItem);
				StatisticsUtils.trackEventCustomKey("page_view", bean.tabId, 28, 0, "", "");
			}
		}
		loadCurrentPageIfNeeded();
		showTabAlert();//加载广告
	}

	/**
	 * The retry button reloads the tabs. The more button opens channel management with the current
	 * tab id and hideTools, guarded against a pager index beyond the tab list.
	 */
	@Override
	public void onClick(View v) {
		if (v == noDataButton) {
			requestTabData(1);
		} else if (v == moreTagsButton) {
			if(viewPager.getCurrentItem() < tabs.size()){
				Intent it = new Intent(activity, ChannelManageActivity.class);
				it.putExtra("tag_id", tabs.get(viewPager.getCurrentItem()).tabId);
				it.putExtra("hidenTools", hideTools);
				activity.startActivity(it);
				activity.overridePendingTransition(R.anim.dialog_enter_anim, R.anim.dialog_exit_anim);
			}

		}
	}

	/**
	 * Acts only on the change from hidden to visible; the listener's onScrollStart fires on the
	 * first show alone.
	 */
	public void onShow(){
		if(!visible) {
			visible = true;
			showTabAlert();
			if (!firstVisibleHandled) {
				firstVisibleHandled = true;
				if (tabListener != null) {
					tabListener.onScrollStart();
				}
			}
			reportViewEvent();
		}
	}

	/**
	 * Marks the fragment as not visible, which keeps showTabAlert from showing the ad.
	 */
	public void onHide(){
		if(visible){
			visible = false;
			if(!stopHandled){
				stopHandled = true;
			}
		}
	}

	/**
	 * Takes the first ad from the ad data for slot 39 and shows it only if the preferences do not
	 * mark its id as already shown; returns whether a dialog was opened.
	 */
	private boolean showTabAlert() {
		if(paused || !visible)
			return false;
		String resp = PeacockManager.getInstance(activity, AppConfig.peacockKey).getCommonADJSONData(activity, 39, "toutiao_tab_alert");
		if (!TextUtils.isEmpty(resp)) {
			AdList list = AdList.parse(resp, prefs);
			if (list != null && list.ads != null && list.ads.size() > 0) {
				AdBean ad = list.ads.get(0);
				if(ad == null)
					return false;
				if (!prefs.isHomeImageShown(ad.id)) {
					return showAd(ad);
				}
			}
		}
		return false;
	}

	/**
	 * Does not open a dialog while another dialog from AdSessionManager is showing, or once the
	 * fragment is detached.
	 */
	private boolean showAd(AdBean adBean) {
		try {
			if (activity != null && !isDetached() && !AdSessionManager.getInstance().isDialogShowing()) {
				HomeImageDialog dialog = new HomeImageDialog(activity);
				dialog.showAd(adBean, 2);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void reportViewEvent(){
		StatisticsUtils.trackEventCustomKey("view",-105,28,0,"","");
	}

	/**
	 * Clears the state shared by all instances: load flags, the reload flag and both counters.
	 */
	public static void resetTabCaches(){
		tabLoadedMap.clear();
		reloadPending =false;
		tabClickCounts.clear();
		tabExposureCounts.clear();
	}
}
