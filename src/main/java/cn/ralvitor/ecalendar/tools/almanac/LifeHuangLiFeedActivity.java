/*
 * Shows a paged list of almanac feed items fetched from ApiUrls.huangLiFeedMoreUrl. requestPage
 * runs each request on a new thread and uses the requesting flag so only one request runs at a
 * time. It hands the response body to parseResponse, which turns the JSON list into LifeItemBean
 * rows and posts the outcome as a message to ResultHandler on the main thread. ResultHandler is
 * the only code that changes items and page: a refresh replaces the list and resets page to 1, and
 * a load more appends and increments page. Page 1 is requested at start and on pull-to-refresh,
 * and page + 1 is requested when scrolling stops near the end while hasMore is 1.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.TokenEncoder;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 生活黄历信息流
 */

public class LifeHuangLiFeedActivity extends EFragmentActivity implements View.OnClickListener {
    private ETIconButtonTextView backButton;
    private PullToRefreshRelativeLayout refreshLayout;
    private ListView listView;
    private LoadingViewBottom bottomLoading;
    private LoadingView loadingView;
    private RelativeLayout noDataLayout;
    private TextView noDataText;
    private Activity activity;
    private AlmanacAdapter adapter;

    /**
     * Changed only on the main thread by ResultHandler; this same list object is what the adapter
     * is given.
     */
    private ArrayList<LifeItemBean> items = new ArrayList<>();
    /**
     * Written by parseResponse on the request thread from the response's hasMore, which reads as 0
     * when absent; only the value 1 allows more pages to be requested.
     */
    private int hasMore = 1;
    /**
     * Set under the activity's lock in requestPage and cleared without the lock after the request;
     * volatile makes that clearing write visible to the next request thread.
     */
    private volatile boolean requesting = false;
    /**
     * Position one past the last visible row, counting the 1 px header row.
     */
    private int lastVisibleIndex = 0;
    /**
     * Last page that was successfully shown; the scroll listener asks for page + 1.
     */
    private int page = 1;

    /**
     * Message codes for ResultHandler. For msgFailed, arg1 is 0 when the first page failed and 1
     * when a later page failed.
     */
    private final int msgRefresh = 1;
    private final int msgLoadMore = 2;
    private final int msgFailed = 3;
    private final int msgDelayed = 4;
    private final int msgNoData = 6;

    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs the
     * activity, the main thread; request threads send their results through it.
     */
    private ResultHandler handler = new ResultHandler();

    private AccountManager2 syncManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.layout_huangli_feed);
        syncManager = AccountManager2.getInstance(activity);
        initViews();
    }

    private void initViews() {
        setTheme((RelativeLayout) findViewById(R.id.rl_root));
        backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(R.string.almanac_zixun);
        refreshLayout = (PullToRefreshRelativeLayout) findViewById(R.id.pull_to_refresh_layout);
        noDataLayout = (RelativeLayout) findViewById(R.id.rl_no_data);
        noDataText = (TextView) findViewById(R.id.tv_nodata);
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        listView = (ListView) findViewById(R.id.lv_related);
        // A 1 px header row, so each list position is one ahead of its item index; the
        // bottomLoading footer adds one more row at the end.
        TextView blank = new TextView(activity);
        blank.setHeight(1);
        listView.addHeaderView(blank);
        refreshLayout.setListView(listView);
        refreshLayout.setOnRefreshListener(new PullToRefreshRelativeLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh requests page 1. parseResponse is told the requested page to
                // choose a full replace over an append.
                requestPage(1);
            }

            @Override
            public void onPullReset() {
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Exposure is tracked and more pages requested only once
                // scrolling stops.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    updateListHeight();

                    // Example with 10 items: the header is position 0, the items are positions 1
                    // to 10 and the footer is 11. If rows 4 to 9 are visible, lastVisibleIndex is
                    // 10, which meets items.size(), so the next page is requested once the ninth
                    // item is the bottom row.
                    if (lastVisibleIndex >= items.size()) {
                        if (hasMore == 1) {
                            requestPage(page + 1);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastVisibleIndex = firstVisibleItem + visibleItemCount;
            }
        });
        bottomLoading = new LoadingViewBottom(activity);
        bottomLoading.setDialogVisibility(View.GONE);
        listView.addFooterView(bottomLoading);
        adapter = new AlmanacAdapter(activity);
        listView.setAdapter(adapter);
        // The list stays hidden until the first result arrives, and that result shows either the
        // list or the no-data layout.
        listView.setVisibility(View.GONE);
        requestPage(1);

        CommonUtils.applyThemeStyle(backButton, this);
        CommonUtils.applyThemeStyle(title, this);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            close();
        }
    }

    private void requestPage(final int page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean acquired;
                    // The check and the set happen together under the lock, so of two threads
                    // started close together only one gets acquired as true; the other ends
                    // without a request and without a message.
                    synchronized (LifeHuangLiFeedActivity.this) {
                        acquired = !requesting;
                        requesting = true;
                    }
                    if (acquired) {
                        //build auth_token
                        JSONObject json = new JSONObject();
                        json.put("acctk", syncManager.getAccessToken());
                        json.put("up", "ANDROID");
                        json.put("device", syncManager.getDevice());
                        byte[] jsonByte = json.toString().getBytes();
                        String auth_token = TokenEncoder.encode(jsonByte);

                        String versionCode = "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                        // Hashtable throws NullPointerException on a null value, so a null uid
                        // from syncManager ends in the catch below as a failure message.
                        Hashtable<String, String> params = new Hashtable<>();
                        params.put("app_key", "YOUR_APP_KEY");
                        params.put("app_ts", "" + System.currentTimeMillis());
                        params.put("local_svc_version", versionCode);
                        params.put("auth_token", auth_token);
                        params.put("uid", syncManager.getUid());
                        params.put("page", page + "");
                        params.put("platform", "ANDROID");
                        params.put("locale", "zh_CN");
                        CommonParams.addCommonParams(ApplicationManager.sContext, params);

                        // app_sign is computed after every other parameter, including the common
                        // ones, has been put, so buildSign sees them all; any parameter added
                        // after this line would not be covered.
                        params.put("app_sign", CommonUtils.buildSign(params));
                        String result = CommonParams.getInstance().request(ApiUrls.huangLiFeedMoreUrl, params);
                        // page != 1 marks a load more, so parseResponse appends instead of
                        // replacing. requesting is cleared only after parsing, so no second
                        // request can start while this result is still being turned into a
                        // message.
                        parseResponse(result, page != 1);
                        requesting = false;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure on page 1 shows the full failure layout (arg1 0); a failure on a
                    // later page only shows a toast (arg1 1).
                    handler.obtainMessage(msgFailed, page == 1 ? 0 : 1, 0).sendToTarget();
                    requesting = false;
                }
            }
        }).start();
    }

    /**
     * Runs on the request thread and holds the activity lock, the same lock the guard in
     * requestPage takes. Status 1000 with a data object leads to msgRefresh or msgLoadMore. Status
     * 1000 without a data object leads to msgNoData, which hides the list even during a load more.
     * Any other status, an empty body or a JSON error leads to msgFailed.
     */
    private synchronized void parseResponse(String result, boolean isLoadMore) {
        try {
            if (!TextUtils.isEmpty(result)) {
                JSONObject object = new JSONObject(result);
                int status = object.optInt("status");
                if (status == 1000) {
                    JSONObject dataObj = object.optJSONObject("data");
                    if (dataObj != null) {
                        hasMore = dataObj.optInt("hasMore");

                        JSONArray datas = dataObj.optJSONArray("list");
                        ArrayList<LifeItemBean> tempArray = new ArrayList<>();
                        if (datas != null && datas.length() > 0) {
                            for (int i = 0; i < datas.length(); i++) {
                                JSONObject ob = datas.optJSONObject(i);
                                LifeItemBean data = new LifeItemBean();
                                data.parseJson(ob);
                                data.displayFlag = 0;

                                // contentType sets the row layout code in viewType: 100, 111 and
                                // 112 map to 11, 101 maps to 7, 102 to 8 and 114 to 17. For any
                                // other type, continue moves on to the next array element, so that
                                // item is dropped.
                                switch (data.contentType) {
                                    case 100:
                                    case 111:
                                    case 112:
                                        data.viewType = 11;
                                        break;
                                    case 101:
                                        data.viewType = 7;
                                        break;
                                    case 102:
                                        data.viewType = 8;
                                        break;
                                    case 114:
                                        data.viewType = 17;
                                        break;
                                    default:
                                        continue;
                                }

                                if (data.sourceType.equals("gdt")) {
                                    tempArray.add(data);
                                } else {
                                    tempArray.add(data);
                                }
                            }
                        }

                        // Chosen by the page passed to requestPage, through isLoadMore.
                        if (!isLoadMore) {
                            handler.obtainMessage(msgRefresh, tempArray).sendToTarget();
                        } else {
                            handler.obtainMessage(msgLoadMore, tempArray).sendToTarget();
                        }

                    } else {
                        handler.obtainMessage(msgNoData).sendToTarget();
                    }
                } else {
                    handler.obtainMessage(msgFailed, isLoadMore ? 1 : 0, 0).sendToTarget();
                }
            } else {
                handler.obtainMessage(msgFailed, isLoadMore ? 1 : 0, 0).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.obtainMessage(msgFailed, isLoadMore ? 1 : 0, 0).sendToTarget();
        }
    }

    private class ResultHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgRefresh:
                    // An empty array also goes through here: items ends up empty and the no-data
                    // text is shown instead of the list.
                    ArrayList<LifeItemBean> data = (ArrayList<LifeItemBean>) msg.obj;
                    items.clear();
                    items.addAll(data);
                    page = 1;
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.resetHeader();
                    }
                    loadingView.setVisibility(View.GONE);
                    if (items.size() > 0) {
                        noDataLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        adapter.setData(items);
                        adapter.notifyDataSetChanged();
                        if (hasMore == 1) {
                            bottomLoading.setDialogVisibility(View.VISIBLE);
                        } else {
                            bottomLoading.setDialogVisibility(View.GONE);
                        }
                    } else {
                        noDataText.setText(R.string.noData);
                        noDataLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    // Exposure is tracked when msgDelayed arrives 500 ms later, not at once, so
                    // the rows just given to the adapter are on screen when they are measured.
                    sendEmptyMessageDelayed(msgDelayed, 500);
                    break;
                case msgLoadMore:
                    data = (ArrayList<LifeItemBean>) msg.obj;
                    items.addAll(data);
                    // page advances only when a page actually arrives; a failure leaves it
                    // unchanged, so the same page is requested again at the next scroll stop.
                    page++;
                    // A pull made while this page was loading was dropped by the guard, so its
                    // header is reset here.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.resetHeader();
                    }
                    adapter.setData(items);
                    adapter.notifyDataSetChanged();
                    if (hasMore == 1) {
                        bottomLoading.setDialogVisibility(View.VISIBLE);
                    } else {
                        bottomLoading.setDialogVisibility(View.GONE);
                    }
                    break;
                case msgFailed:
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.resetHeader();
                    }
                    loadingView.setVisibility(View.GONE);
                    // The failure layout replaces the list here even if items from an earlier load
                    // are still held.
                    if (msg.arg1 == 0) {
                        noDataText.setText(R.string.getDataFailed2);
                        noDataLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        CommonUtils.showToast(activity, getString(R.string.load_failed));
                    }
                    break;
                case msgDelayed:
                    updateListHeight();
                    break;
                case 5:
                    adapter.notifyDataSetChanged();
                    break;
                // Reached when a status 1000 response has no data object, whether it was a refresh
                // or a load more.
                case msgNoData:
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.resetHeader();
                    }
                    loadingView.setVisibility(View.GONE);
                    noDataText.setText(R.string.noData);
                    noDataLayout.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Passes the list to ExposureTracker with a band from the status bar height plus 48dp down to
     * the screen bottom. For example, a 72 px status bar plus 48dp at density 3 (144 px) gives a
     * top of 216. Exceptions are caught and printed, so a tracking error does not stop the scroll
     * listener or the delayed message.
     */
    public void updateListHeight() {
        try {
            int top = CommonUtils.getStatusBarHeight(this) + CommonUtils.dip2px(this, 48.0F);
            int bottom = AppConfig.screenHeight;
            ExposureTracker.trackExposure(listView, top, bottom);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
