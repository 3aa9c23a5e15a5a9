/*
 * Runs the almanac page: a ListView whose header holds the calendar view and whose rows come from
 * a paged server feed. The constructor inflates the layout and reads the intent, then adds the
 * calendar header after a short delay; that step requests page 1. requestPage fetches on a worker
 * thread, and parseResponse turns the reply into LifeItemBean rows. Those rows reach the list only
 * through MessageHandler: the first page replaces feedItems and later pages append. Reaching the
 * end while idle loads the next page, the refresh button reloads page 1, and the lifecycle methods
 * track stay time and send statistics.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bus.event.RefreshEvent2;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.TokenEncoder;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.manager.ActivityHelper;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlmanacPageView implements View.OnClickListener {

	private Activity activity;
	private ViewPager viewPager;
	private ListView listView;
	private View rootView;
	private LinearLayout headerContainer;
	private FrameLayout btnContainer;
	private ImageView refreshButton;
	private AlmanacView calendarHeader;
	private LoadingViewBottom loadingFooter;
	private AlmanacAdapter adapter;
	private AccountManager2 syncAccount;

	/**
	 * Changed only in the handler; the first page replaces its contents and later pages append to
	 * it.
	 */
	private ArrayList<LifeItemBean> feedItems = new ArrayList<>();
	/**
	 * Set by parseResponse on the worker thread. A value of 1 means the server has another page,
	 * which allows paging and shows the loading footer.
	 */
	private int hasMore = 0;
	/**
	 * Volatile because the worker thread clears it while the UI thread reads it. It keeps a new
	 * request from starting while one is running.
	 */
	private volatile boolean loading = false;
	/**
	 * Adapter position just past the last visible row, counting the header. It is compared with
	 * feedItems.size() to tell that the end of the feed is on screen.
	 */
	private int scrollPosition = 0;
	private int pageIndex = 1;// 请求数据页码
	private int almanacYear, almanacMonth, almanacDay;
	private boolean fromHome = false;// 是否是从主页进入(用于计算停留时长)
	private long resumeTime;// 恢复时间
	/**
	 * Milliseconds of elapsedRealtime summed over each resume-to-pause span; kept only when
	 * fromHome is set.
	 */
	private int stayDuration = 0;//停留时长
	private boolean zeriEnabled = false;// 为真时隐藏择日视图

	// handler消息
	private final int MSG_FIRST_PAGE = 1;// 第一页
	private final int MSG_APPEND_PAGE = 2;// 追加
	private final int MSG_ERROR = 3;// 失败
	private final int MSG_SCROLL_CHECK = 4;//滚动时检测

	private MessageHandler messageHandler = new MessageHandler();

	public AlmanacPageView(EFragmentActivity activity, ViewPager pager, boolean hasCalendarHeader) {
		this.activity = activity;
		this.viewPager = pager;
		rootView = LayoutInflater.from(activity).inflate(R.layout.layout_almanac_fragment, null);
		readIntentExtras();
		initViews();
		// Delays the calendar header, and with it the first feed request, by 200 ms when
		// hasCalendarHeader is set. Even with no delay it runs on a later pass of the message
		// loop, not inside the constructor.
		messageHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				addCalendarHeader();

			}
		}, hasCalendarHeader ? 200 : 0);
	}

	public View getView() {
		return rootView;
	}

	private void readIntentExtras() {
		fromHome = activity.getIntent().getBooleanExtra("isFromHome", false);
		if (activity.getIntent().hasExtra("year")) {
			almanacYear = activity.getIntent().getExtras().getInt("year");
			almanacMonth = activity.getIntent().getExtras().getInt("month");
			almanacDay = activity.getIntent().getExtras().getInt("date");
		} else {
			// Without a year extra the page opens on today. Calendar months start at 0, so 1 is
			// added to give a month from 1 to 12.
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int date = calendar.get(Calendar.DATE);
			almanacYear = year;
			almanacMonth = month;
			almanacDay = date;

		}
		zeriEnabled = activity.getIntent().getBooleanExtra("iszeri", false);

		syncAccount = AccountManager2.getInstance(activity);
	}

	private void initViews() {
		btnContainer = (FrameLayout) rootView.findViewById(R.id.fl_btn);
		refreshButton = (ImageView) rootView.findViewById(R.id.bt_refresh);
		listView = (ListView) rootView.findViewById(R.id.lv_related);
		// 日历视图稍后加入此头布局
		headerContainer = new LinearLayout(activity);
		listView.addHeaderView(headerContainer);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					updateListPadding();
					// Example: with 10 feed rows, a first visible item of 7 and 4 visible rows
					// give scrollPosition 11. Since 11 is at least 10, the next page is requested
					// if more exist, nothing is loading and the network is available.
					if (scrollPosition >= feedItems.size() && hasMore == 1 && !loading
							&& CommonParams.isNetworkAvailable(activity)) {
						// pageIndex advances before the request; MSG_ERROR steps it back on
						// failure so the same page is tried again.
						requestPage(++pageIndex);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				scrollPosition = firstVisibleItem + visibleItemCount;
				if (btnContainer.getVisibility() == View.VISIBLE) {
					// The refresh button appears once the header is no longer the first visible
					// item. Its view event is logged only on the change from hidden to shown.
					if (firstVisibleItem >= 1) {
						if (refreshButton.getVisibility() == View.GONE) {
							StatisticsUtils.onEvent("view", -4, 4, 0, "", "");
						}
						refreshButton.setVisibility(View.VISIBLE);
					} else {
						refreshButton.setVisibility(View.GONE);
					}
				}
			}
		});
		loadingFooter = new LoadingViewBottom(activity);
		loadingFooter.setLoadingVisibility(View.GONE);
		listView.addFooterView(loadingFooter);
		adapter = new AlmanacAdapter(activity, 4, "-1.5.");
		listView.setAdapter(adapter);

		refreshButton.setOnClickListener(this);
	}

	private void addCalendarHeader() {
		calendarHeader = new AlmanacView(activity, viewPager, listView);
		calendarHeader.setDate(almanacYear, almanacMonth, almanacDay);
		if (zeriEnabled) {
			calendarHeader.setJiriViewVisible(false);
		}
		headerContainer.addView(calendarHeader);
		// Resetting to page 1 makes the reply go to MSG_FIRST_PAGE, since parseResponse picks the
		// message by pageIndex.
		pageIndex = 1;
		requestPage(pageIndex);
		// Any pending exposure check is removed first, so only one is queued, running 500 ms
		// later.
		if (messageHandler.hasMessages(MSG_SCROLL_CHECK))
			messageHandler.removeMessages(MSG_SCROLL_CHECK);
		messageHandler.sendEmptyMessageDelayed(MSG_SCROLL_CHECK, 500);

	}

	public void share() {
		if (calendarHeader != null)
			calendarHeader.share();
	}

	public void onDestroy() {
		// Removing every callback and message keeps a pending header creation or list update from
		// running after destroy.
		messageHandler.removeCallbacksAndMessages(null);
		if (calendarHeader != null)
			calendarHeader.onDestroy();
	}

	public void onPause() {
		if (fromHome) {
			// Adds the milliseconds since onResume; resumeTime is set only when fromHome, which
			// matches this guard.
			stayDuration += (int) (SystemClock.elapsedRealtime() - resumeTime);
		}
		if (calendarHeader != null)
			calendarHeader.onPause();
		if (!CommonUtils.isAppInForeground(activity)) {
			RefreshEvent2 refreshEvent2 = new RefreshEvent2();
			refreshEvent2.key = "4";
			EventBus.getDefault().post(refreshEvent2);
		}

		com.d.a.b_2.b("almanac.huangli");
	}

	public void onStop() {
		ActivityHelper.onActivityStop((EFragmentActivity) activity);
		try {
			if (fromHome) {
				UmengStats.onEventWithValue(activity, "huangli", "click2Stay", stayDuration);
				int md = activity.getIntent().getIntExtra("md", 1);
				int c_id = activity.getIntent().getIntExtra("c_id", -1);
				String pos = activity.getIntent().getStringExtra("pos");
				StatisticsUtils.onEvent("return", c_id, md, 0, TextUtils.isEmpty(pos) ? "" : pos, "");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onResume() {
		if (fromHome) {
			resumeTime = SystemClock.elapsedRealtime();
		}
		com.d.a.b_2.a("almanac.huangli");
		StatisticsUtils.onEvent("page_view", -1, 4, 0, "", "");
	}

	private void requestPage(final int page) {
		// loading is set here on the calling thread before the worker starts, so another call in
		// between is skipped. The worker clears it after parsing or on an exception.
		if (!loading && CommonParams.isNetworkAvailable(activity)) {
			loading = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						{
							JSONObject acctObject = new JSONObject();
							acctObject.put("acctk", syncAccount.getAccessToken());
							acctObject.put("up", "ANDROID");
							acctObject.put("device", syncAccount.getDevice());
							// The auth token encodes a JSON object holding the access token, the
							// platform and the device.
							String authToken = TokenEncoder.encode(acctObject.toString().getBytes());
							String ver = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode +
									"";
							Hashtable<String, String> hash = new Hashtable<>();
							hash.put("app_key", "YOUR_APP_KEY");
							hash.put("app_ts", "" + System.currentTimeMillis());
							hash.put("local_svc_version", ver);
							hash.put("auth_token", authToken);
							hash.put("uid", syncAccount.getUid());
							hash.put("page", page + "");
							hash.put("platform", "ANDROID");
							hash.put("locale", "zh_CN");
							CommonParams.addCommonParams(ApplicationManager.context, hash);
							// The sign is computed over the whole table after the common
							// parameters are added, so any parameter put in later would not be
							// covered by it.
							hash.put("app_sign", CommonUtils.createSign(hash));

							String result = CommonParams.getInstance().request(ApiUrls.huangLiFeedMoreUrl, hash);
							// Parsing runs on this worker thread; results reach the UI only
							// through messages to messageHandler.
							parseResponse(result, true);
							loading = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						messageHandler.obtainMessage(MSG_ERROR).sendToTarget();
						loading = false;
					}
				}
			}).start();
		}
	}

	/**
	 * Status 1000 with a data object sends a page message, even when the page is empty. Any other
	 * status, or a parse exception, sends MSG_ERROR. An empty reply, or status 1000 without data,
	 * sends nothing.
	 */
	private synchronized void parseResponse(String result, boolean isFromNet) {
		try {
			if (!TextUtils.isEmpty(result)) {
				JSONObject root = new JSONObject(result);
				int status = root.optInt("status");
				if (status == 1000) {
					JSONObject data = root.optJSONObject("data");
					if (data != null) {
						hasMore = data.optInt("hasMore");
						JSONArray list = data.optJSONArray("list");
						ArrayList<LifeItemBean> items = new ArrayList<>();
						if (list != null && list.length() > 0) {
							JSONObject obj;
							LifeItemBean bean;
							for (int i = 0; i < list.length(); i++) {
								obj = list.optJSONObject(i);
								bean = new LifeItemBean();
								bean.parse(obj);
								bean.adFlag = 0;

								// 按服务端类型映射列表视图类型，未知类型跳过
								switch (bean.type) {
									case 100:
									case 111:
									case 112:
										bean.viewType = 11;
										break;
									case 101:
										bean.viewType = 7;
										break;
									case 102:
										bean.viewType = 8;
										break;
									case 114:
										bean.viewType = 17;
										break;
									default:
										continue;
								}
								if (bean.adType.equals("gdt")) {
									items.add(bean);
								} else
									items.add(bean);

							}
						}
						// The message kind depends on the pageIndex field, not the requested page,
						// so a reply is treated as the first page whenever pageIndex is 1 at parse
						// time.
						if (pageIndex == 1) {
							messageHandler.obtainMessage(MSG_FIRST_PAGE, items).sendToTarget();
						} else {
							messageHandler.obtainMessage(MSG_APPEND_PAGE, items).sendToTarget();
						}
					}
				} else {
					messageHandler.obtainMessage(MSG_ERROR).sendToTarget();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			messageHandler.sendEmptyMessage(MSG_ERROR);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == refreshButton) {
			// A new spin starts only when none is running, so repeated taps do not restart it.
			if (refreshButton.getAnimation() == null || refreshButton.getAnimation().hasEnded()) {
				Animation anim = AnimationUtils.loadAnimation(activity, R.anim.rotate_anim_icon);
				refreshButton.startAnimation(anim);
			}
			StatisticsUtils.onEvent("click", -4, 4, 0, "", "");
			listView.setSelection(1);
			if (!loading) {
				pageIndex = 1;
				requestPage(pageIndex);
			}
		}
	}

	/**
	 * Created as a field, it is bound to the looper of the thread that builds the page, and every
	 * list and view update runs there.
	 */
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_FIRST_PAGE:

					if (refreshButton.getAnimation() != null)
						refreshButton.clearAnimation();
					ArrayList<LifeItemBean> list = (ArrayList<LifeItemBean>) msg.obj;
					feedItems.clear();
					feedItems.addAll(list);
					// An empty first page hides the refresh button container. Otherwise the header
					// is told the feed has loaded, and the footer shows only while hasMore is 1.
					if (feedItems.size() > 0) {
						if (calendarHeader != null) {
							calendarHeader.onFeedLoaded();
						}
						btnContainer.setVisibility(View.VISIBLE);
						StatisticsUtils.onEvent("view", -3, 4, 0, "", "");
						adapter.setData(feedItems);
						adapter.notifyDataSetChanged();
						if (hasMore == 1) {
							loadingFooter.setLoadingVisibility(View.VISIBLE);
						} else {
							loadingFooter.setLoadingVisibility(View.GONE);
						}
					} else {
						btnContainer.setVisibility(View.GONE);
					}
					sendEmptyMessageDelayed(MSG_SCROLL_CHECK, 500);
					break;
				case MSG_APPEND_PAGE:
					// A refresh tapped while this page was loading was dropped, so its spin stops here.
					if (refreshButton.getAnimation() != null)
						refreshButton.clearAnimation();
					list = (ArrayList<LifeItemBean>) msg.obj;
					feedItems.addAll(list);
					adapter.setData(feedItems);
					adapter.notifyDataSetChanged();
					if (hasMore == 1) {
						loadingFooter.setLoadingVisibility(View.VISIBLE);
					} else {
						loadingFooter.setLoadingVisibility(View.GONE);
					}
					break;
				case MSG_ERROR:
					// The index is never stepped below 1, so a failed first load stays on page 1.
					if (pageIndex > 1) {
						pageIndex--;
					}
					break;
				case MSG_SCROLL_CHECK:// 检查列表项曝光
					updateListPadding();
					break;
				default:
					break;
			}
		}
	}

	public void updateListPadding() {
		try {
			// The tracked area starts below the status bar plus 48 dp and ends
			// AppConfig.bottomOffset from the bottom.
			int top = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 48);
			int bottom = AppConfig.bottomOffset;
			ExposureTracker.trackExposure(listView, top, bottom);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
