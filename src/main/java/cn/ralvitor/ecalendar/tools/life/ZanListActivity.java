/*
 * Shows a paged list of people tied to a post, whose id comes from the intent, fetched from the
 * praise list endpoint. loadData runs the request on a background thread, and parseResponse fills
 * pendingList and posts 4001 (data), 4004 (failure) or 4005 (empty first page) to the handler. On
 * the main thread the handler merges pendingList into zanList and keeps lastTimestamp, the time of
 * the last loaded person, as the cursor for the next page. Pull-to-refresh sets the cursor to 0,
 * which makes the next 4001 replace the list. Scrolling to the end while hasNext is set fetches
 * the next page, and the loading flag keeps a second request from starting while one runs.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.customviews.ETListView;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.bean.pure.PeopleItemBean;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZanListActivity extends EFragmentActivity {
	private Activity activity;
	// 标题栏
	private ETIconButtonTextView backButton;

	private PullToRefreshRelativeLayout refreshLayout;
	private ETListView listView;
	private LoadingView loadingView;
	private LoadingViewBottom loadingBottom;
	private int firstVisibleItem;
	/**
	 * One past the last visible adapter position, with the header counted, so it is compared
	 * directly with zanList.size().
	 */
	private int lastVisibleItem;

	/**
	 * Paging cursor sent as "timestamp"; 0 means first page and also tells the handler to replace
	 * rather than append.
	 */
	private long lastTimestamp = 0;
	private boolean hasNext = false;
	private int postId = 0;
	private ArrayList<PeopleItemBean> zanList = new ArrayList<PeopleItemBean>();
	/**
	 * Filled on the worker thread and drained by the handler on the main thread.
	 */
	private ArrayList<PeopleItemBean> pendingList = new ArrayList<PeopleItemBean>();
	private ZanListAdapter adapter;
	/**
	 * Shared between the worker thread and the main thread; set when a request starts and cleared
	 * when it succeeds or fails.
	 */
	private boolean loading = false;

	private LinearLayout rootLayout;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zan_ist);
		activity = this;

		// With the default 0, loadData sends no request and reports failure straight away.
		postId = getIntent().getIntExtra("postId", 0);

		initViews();
		loadingView.showLoading();
		loadData(lastTimestamp);
	}

	@Override
	protected boolean isSwipeBackEnabled() {
		return true;
	}

	private void initViews() {
		rootLayout = (LinearLayout)findViewById(R.id.ll_root);
		setTheme(rootLayout);
		loadingView = (LoadingView) findViewById(R.id.loadingView);
		loadingView.setText(R.string.getting_data);
		loadingView.setErrorText(getString(R.string.net_error));
		loadingView.setEmptyText(getString(R.string.zanList_empty));

		refreshLayout = (PullToRefreshRelativeLayout) findViewById(R.id.pull_to_refresh_layout);
		refreshLayout.setOnRefreshListener(new PullToRefreshRelativeLayout.OnPullRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh during a running load is ignored rather than queued.
				if (!loading) {
					lastTimestamp = 0;
					loadData(lastTimestamp);
				}
			}

			@Override
			public void onPullReset() {
			}
		});
		backButton = (ETIconButtonTextView) findViewById(R.id.button_back);
		backButton.setOnClickListener(backClickListener);

		listView = (ETListView) findViewById(R.id.listview_zan);
		// One-pixel invisible, non-selectable header; it shifts every list position by one, which
		// lastVisibleItem relies on.
		TextView topBlank = new TextView(ApplicationManager.sContext);
		topBlank.setHeight(1);
		topBlank.setVisibility(View.INVISIBLE);
		listView.addHeaderView(topBlank, null, false);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads the next page only after scrolling stops with the last item on screen and
				// the server said more exist.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleItem >= zanList.size()
						&& hasNext) {
					if (!loading) {
						loadData(lastTimestamp);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				ZanListActivity.this.firstVisibleItem = firstVisibleItem;
				ZanListActivity.this.lastVisibleItem = firstVisibleItem + visibleItemCount;
			}
		});
		loadingBottom = new LoadingViewBottom(activity);
		listView.addFooterView(loadingBottom);
		// hasNext is still false here, so the footer starts hidden.
		loadingBottom.setLoadingVisibility(hasNext ? View.VISIBLE : View.GONE);
		refreshLayout.setListView(listView);
		refreshLayout.setTextColorType(0);
		setupAdapter();
	}

	private void setupAdapter() {
		adapter = new ZanListAdapter(activity);
		listView.setAdapter(adapter);
		adapter.setData(zanList);
	}

	private void loadData(final long timestamp) {
		new Thread() {
			public void run() {
				try {
					// Set on the worker thread, so a scroll event can still slip in before it
					// takes effect.
					loading = true;

					Hashtable<String, String> mainMap = new Hashtable<String, String>();
					CommonParams.addCommonParams(activity, (Map<String, String>) mainMap);
					if (postId != 0) {
						mainMap.put("post_id", String.valueOf(postId));
						mainMap.put("timestamp", String.valueOf(timestamp));
						// The signature is computed over the map as it stands, so every other
						// parameter must be put before it.
						mainMap.put("app_sign", CommonUtils.getAppSign(mainMap));
						String result = CommonParams.getInstance().doRequest(ApiUrls.praiseListUrl, mainMap);
						if (TextUtils.isEmpty(result)) {
							handler.sendEmptyMessage(4004);
							return;
						} else {
							JSONObject object = new JSONObject(result);
							// Only status 1000 with a data object counts as success; anything else
							// is reported as a network error.
							if (object.optInt("status", 0) == 1000) {
								JSONObject data = object.optJSONObject("data");
								if (data != null) {
									parseResponse(data);
									// Cleared here, after parse has posted its message, so the
									// handler never has to clear it on success.
									loading = false;
								} else {
									handler.sendEmptyMessage(4004);
									return;
								}
							} else {
								handler.sendEmptyMessage(4004);
								return;
							}
						}
					} else {
						handler.sendEmptyMessage(4004);
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(4004);
					return;
				}
			}
		}.start();
	}

	private void parseResponse(JSONObject data) {
		try {
			JSONArray jsonArray = data.optJSONArray("array");
			// Updated even when the page is empty, so the footer and the scroll trigger follow the
			// server's latest answer.
			hasNext = data.optInt("has_next") == 1;
			if (jsonArray != null && jsonArray.length() > 0) {
				int size = jsonArray.length();
				pendingList.clear();
				for (int i = 0; i < size; i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					PeopleItemBean bean = new PeopleItemBean();
					bean.userKey = object.optString("userKey");
					bean.nick = object.optString("nick");
					bean.avatar = object.optString("avatar");
					bean.time = object.optLong("timestamp");
					bean.timeString = CommonUtils.getTimeString(bean.time);
					bean.isSelf = object.optInt("isSelf", 0) == 1;
					bean.status = object.optInt("attention_status");
					bean.expertStatus = object.optInt("expert_status", 0);
					bean.vipStatus = object.optInt("vip_status", 0);
					bean.sex = object.optInt("sex", -1);
					pendingList.add(bean);
				}

				if (pendingList.size() > 0) {
					handler.sendEmptyMessage(4001);
				}
			} else {
				// An empty first page shows the empty view; an empty later page is treated as an
				// error.
				if (lastTimestamp == 0) {
					handler.sendEmptyMessage(4005);
				} else {
					handler.sendEmptyMessage(4004);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(4004);
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 4001:
				// A zero cursor marks a first load or a refresh, so the old list is replaced.
				if (lastTimestamp == 0) {
					zanList.clear();
				}
				zanList.addAll(pendingList);
				pendingList.clear();
				int size = zanList.size();
				if (size > 0) {
					// The last item's time becomes the cursor, so the next request continues after
					// it.
					lastTimestamp = zanList.get(size - 1).time;
				}
				if (loadingView.isShown()) {
					loadingView.hide();
				}
				if (refreshLayout.isRefreshing()) {
					refreshLayout.onRefreshComplete();
				}
				loadingBottom.setLoadingVisibility(hasNext ? View.VISIBLE : View.GONE);
				if (adapter == null) {
					setupAdapter();
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			case 4004:
				// On the first page the full-screen error view is shown; on later pages the
				// loading view is only hidden and the toast reports the error.
				if (lastTimestamp == 0) {
					if (loadingView.isShown()) {
						loadingView.showErrorView();
					}
				} else {
					if (loadingView.isShown()) {
						loadingView.hide();
					}
				}
				if (refreshLayout.isRefreshing()) {
					refreshLayout.onRefreshComplete();
				}
				loading = false;
				// After a failed refresh the cursor would stay 0 while old items remain; it is
				// restored to the last item's time so paging still continues from there.
				if (lastTimestamp == 0) {
					size = zanList.size();
					if (size > 0) {
						lastTimestamp = zanList.get(size - 1).time;
					}
				}
				CommonUtils.showToast(activity, getString(R.string.net_error));
				break;
			case 4005:
				// Empty first page: show the empty state and hide the footer, since there is
				// nothing more to page through.
				if (loadingView.isShown()) {
					loadingView.showEmptyView();
				}
				if (refreshLayout.isRefreshing()) {
					refreshLayout.onRefreshComplete();
				}
				loading = false;
				loadingBottom.setLoadingVisibility(View.GONE);
				break;
			}
		}
	};

	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_back:
                finish();
				break;
			default:break;
			}
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		JSONObject params = new JSONObject();
		try {
			params.put("host_id",postId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StatisticsUtils.logEvent("page_view",-1203,7,0,"",params.toString());
	}

}
