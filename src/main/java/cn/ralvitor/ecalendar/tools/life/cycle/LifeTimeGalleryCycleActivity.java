/*
 * Shows the posts of one circle in a pull-to-refresh list with a banner header, a bottom loading
 * footer and a back-to-top button. Every page request goes through loadPage to the
 * LifeCycleLoader. The callback set up in initDataLoader writes each result into detailBean and
 * passes its post list to the adapter through showBeans. Scrolling to the end while hasNext is 1
 * requests the next page, using nowPage and timestamp from that shared bean. refreshListPadding
 * reports item exposure after the first bind, on later resumes and whenever scrolling stops, while
 * LikeEvent messages from EventBus patch like and comment counts in the loaded items.
 */
package cn.ralvitor.ecalendar.tools.life.cycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.LikeEvent;
import cn.ralvitor.ecalendar.bean.LifeTimeMainBgBean;
import cn.ralvitor.ecalendar.bean.net.LifeCycleDetailBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.ETBaseListView;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.life.network.LifeCycleLoader;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LifeTimeGalleryCycleActivity extends EFragmentActivity implements View.OnClickListener, HandlerHelper.MessageCallback {

    private Activity activity;
    private ETIconButtonTextView backButton;
    private TextView titleView;
    private LoadingView loadingView;
    private ImageView backTopView;
    private PullToRefreshRelativeLayout refreshLayout;
    private ETBaseListView listView;
    private LifeCycleHeaderView headerView;
    private LifeTimeGalleryAdapter adapter;
    private LoadingViewBottom bottomLoadingView;
    private LifeCycleLoader dataLoader;
    /**
     * Starts as an empty bean so onCache can append a page before any other response has replaced
     * it; onFailure and onProgress swap in the loader's bean wholesale.
     */
    private LifeCycleDetailBean detailBean = new LifeCycleDetailBean();
    /**
     * Set once the first full bind has happened, so the delayed exposure pass in onFailure is
     * scheduled only for the first load, not for every refresh.
     */
    private boolean dataLoaded = false;
    /**
     * Used here only for postDelayed; handlerMessage does nothing with messages.
     */
    private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);

    private String circleId = "";// 圈子ID
    private String circleName = ""; // 圈子名称

    private int firstVisibleItem;  // 当前第一个可见的item的位置
    private int lastVisibleItem; // 前最后一个可见的item的位置
    private int comeFrom = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_life_time_gallery_cycle);
        activity = this;
        // getStringExtra returns null when the extra is absent, replacing the "" defaults;
        // updateTitle and the parse below both cope with null.
        circleId = getIntent().getStringExtra("circle_id");
        circleName = getIntent().getStringExtra("circle_name");
        comeFrom = getIntent().getIntExtra("come_from", 0);

        EventBus.getDefault().register(this);

        // The loader and its callback must exist before initViews, because initViews ends by
        // calling loadPage for the first page.
        initDataLoader();
        initViews();

        int yunyingId = 0;
        try {
            // A missing or non-numeric circle id throws NumberFormatException, which leaves the
            // statistics id at 0.
            yunyingId = Integer.valueOf(circleId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        setExitStatistics("circle_exit", yunyingId, 28, 0, "", "", "");

    }

    private void initViews() {
        setTheme((RelativeLayout) findViewById(R.id.rl_root));
        backButton = (ETIconButtonTextView) findViewById(R.id.tv_back);
        backButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tv_title);

        refreshLayout = (PullToRefreshRelativeLayout) findViewById(R.id.rl_pull_refresh);
        refreshLayout.setOnRefreshListener(new PullToRefreshRelativeLayout.OnPullRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh always restarts at page 1 with timestamp 0 and the refresh flag
                // set.
                loadPage(1, 0, true);
            }

            @Override
            public void onPullReset() {

            }
        });

        listView = (ETBaseListView) findViewById(R.id.lv_post);
        refreshLayout.setListView(listView);

        // A one-pixel blank row added ahead of the banner header, giving the list two header rows
        // before the first post.
        TextView textView = new TextView(this);
        textView.setHeight(1);
        listView.addHeaderView(textView);

        headerView = new LifeCycleHeaderView(this);
        headerView.attachToListView(listView);
        listView.addHeaderView(headerView.getHeadView());

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                if (i == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Runs only when scrolling stops. Positions count the two header
                    // rows and the footer, so this fires a few rows early: with 10 items,
                    // lastVisibleItem reaches 10 once position 9, the eighth item, is on screen.
                    if (lastVisibleItem >= adapter.getCount() && detailBean.hasNext == 1) {
                        // Asks for nowPage + 1 and passes back the timestamp from the last
                        // response, so after page 2 it requests page 3.
                        loadPage(detailBean.nowPage + 1, detailBean.timestamp, false);
                    }
                    // Exposure is reported again each time the list settles, whether or not a page
                    // was requested.
                    refreshListPadding();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int totalCount) {
                firstVisibleItem = firstVisible;
                lastVisibleItem = firstVisible + visibleCount;
                // Positions include the two header rows, so the button appears once position 6,
                // the fifth post, is the top row.
                if (firstVisibleItem > 5) {
                    backTopView.setVisibility(View.VISIBLE);
                } else {
                    backTopView.setVisibility(View.GONE);
                }
            }
        });

        bottomLoadingView = new LoadingViewBottom(this);
        // The footer spinner is made visible only while the latest response has hasNext set to 1.
        listView.addFooterView(bottomLoadingView);

        loadingView = (LoadingView) findViewById(R.id.loadingView);
        loadingView.setClicklistener(new LoadingView.ClickListener() {
            @Override
            public void onClick() {
                loadingView.showLoading();
                // Tapping the error or empty view reloads page 1 without the refresh flag.
                loadPage(1, 0, false);
            }
        });

        backTopView = (ImageView) findViewById(R.id.imageView_backTop);
        backTopView.setOnClickListener(this);

        CommonUtils.applyThemeStyle(backButton, this);
        CommonUtils.applyThemeStyle(titleView, this);
        // The result of this first load arrives later through the loader callback, not here.
        loadPage(1, 0, false);
        updateTitle();
    }

    private void updateTitle() {
        if (!TextUtils.isEmpty(circleName)) {
            titleView.setText(circleName);
        } else {
            // A null or empty circle name falls back to the generic gallery title.
            titleView.setText(getResources().getString(R.string.time_gallery));
        }

    }

    private void initDataLoader() {
        dataLoader = new LifeCycleLoader();
        dataLoader.setListener(new BaseApi.FullCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Object response) {

            }

            // Receives the whole detail bean for a page: it replaces detailBean, rebinds the
            // header and the list, and shows the footer only while hasNext is 1.
            @Override
            public void onFailure(Object reason) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.resetHeader();
                }
                detailBean = (LifeCycleDetailBean) reason;
                if (detailBean != null) {
                    headerView.bindData(detailBean.banners, detailBean.topDatas, detailBean.topicList, circleId);
                    showBeans(detailBean.timeMainBgBeanList);
                    bottomLoadingView.setDialogVisibility(detailBean.hasNext == 1 ? View.VISIBLE : View.GONE);

                    if (!dataLoaded) {
                        dataLoaded = true;
                        // Delayed by 500 ms so exposure is measured after the list has had time to
                        // lay out its first rows.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshListPadding();
                            }
                        }, 500);
                    }
                }
            }

            @Override
            public void onProgress(Object response) {
                // Replaces the list with the bean's items as they arrive and closes the
                // pull-to-refresh header.
                detailBean = (LifeCycleDetailBean) response;
                if (detailBean != null) {
                    showBeans(detailBean.timeMainBgBeanList);
                }
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.resetHeader();
                }
            }

            @Override
            public void onCancel(Object reason) {
                CommonUtils.showToast(activity, getString(R.string.net_error));
                // On a network error, posts already loaded stay visible; with nothing loaded, the
                // error view replaces the list so the user can tap it to retry.
                if (adapter != null && adapter.getCount() > 0) {
                    listView.setVisibility(View.VISIBLE);
                } else {
                    loadingView.showErrorView();
                    listView.setVisibility(View.GONE);
                }
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.resetHeader();
                }
            }

            @Override
            public void onRetry(Object response) {
                LifeCycleDetailBean retryDetail = (LifeCycleDetailBean) response;
                // Merges the page into the current bean instead of replacing it: the paging fields
                // are overwritten, the posts are appended, and then the whole list is handed back
                // to the adapter.
                if (detailBean != null) {
                    detailBean.nowPage = retryDetail.nowPage;
                    detailBean.hasNext = retryDetail.hasNext;
                    detailBean.timestamp = retryDetail.timestamp;
                    detailBean.timeMainBgBeanList.addAll(retryDetail.timeMainBgBeanList);
                    showBeans(detailBean.timeMainBgBeanList);
                    bottomLoadingView.setDialogVisibility(detailBean.hasNext == 1 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onCache(Object response) {
                LifeCycleDetailBean cacheDetail = (LifeCycleDetailBean) response;
                // Same merge as onRetry but without the null check on detailBean, so it relies on
                // that field holding a bean.
                detailBean.nowPage = cacheDetail.nowPage;
                detailBean.hasNext = cacheDetail.hasNext;
                detailBean.timestamp = cacheDetail.timestamp;
                detailBean.timeMainBgBeanList.addAll(cacheDetail.timeMainBgBeanList);
                showBeans(detailBean.timeMainBgBeanList);
                bottomLoadingView.setDialogVisibility(detailBean.hasNext == 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onRedirect(Object data) {
                CommonUtils.showToast(activity, getString(R.string.net_error));
            }

            @Override
            public void onFinish(Object data) {
                // Closes the refresh header whatever the outcome; resetHeader is called only while
                // a refresh is showing.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.resetHeader();
                }
            }
        });
    }

    /**
     * Single entry point for requests; results never return here but come back through the
     * FullCallback registered in initDataLoader.
     */
    private void loadPage(int pageNo, long timestamp, boolean refresh) {
        dataLoader.loadCirclePosts(this, circleId, pageNo, timestamp, refresh);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            close();
        } else if (v == backTopView) {
            // setSelectionFromTop is used from Lollipop on and setSelection(0) on older versions;
            // both jump to the first row, the blank header.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                listView.setSelectionFromTop(0, 0);
            } else {
                listView.setSelection(0);
            }
            backTopView.setVisibility(View.GONE);
        }
    }

    private void showBeans(ArrayList<LifeTimeMainBgBean> list) {
        // An empty list hides the list and the footer and shows the empty view, even when posts
        // were shown before.
        if (list.size() <= 0) {
            listView.setVisibility(View.GONE);
            loadingView.showEmptyView();
            bottomLoadingView.setDialogVisibility(View.GONE);
        } else {
            loadingView.hide();
            // The adapter is created and attached only on the first non-empty result; later
            // results reuse it and just notify a change.
            if (adapter == null) {

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("circle_id", circleId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter = new LifeTimeGalleryAdapter(this);
                adapter.setItems(list);
                listView.setAdapter(adapter);
                listView.setVisibility(View.VISIBLE);
            } else {
                adapter.setItems(list);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate so no LikeEvent reaches this activity after it
        // is destroyed.
        EventBus.getDefault().unregister(this);

        // 返回统计
        if (getIntent().getBooleanExtra("isFromHome", false)) {
            // Only runs when the activity was opened with isFromHome; the defaults are md 1 and
            // c_id -1, and a missing pos or args is sent as an empty string.
            int md = getIntent().getIntExtra("md", 1);
            int cid = getIntent().getIntExtra("c_id", -1);
            String pos = getIntent().getStringExtra("pos");
            String args = getIntent().getStringExtra("args");
            StatisticsUtils.logEvent("return", cid, md, 0, TextUtils.isEmpty(pos) ? "" : pos,
                    TextUtils.isEmpty(args) ? "" : args);
        }
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    private boolean firstResume = true;

    @Override
    protected void onResume() {
        super.onResume();
        JSONObject jo = new JSONObject();
        try {
            jo.put("circle_id", circleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A page view is logged on every resume, with the circle id sent as JSON text such as
        // {"circle_id":"12"}.
        StatisticsUtils.logEvent("page_view", -31, 7, 0, "", jo + "");
        // The first resume is skipped because the first load schedules its own exposure pass;
        // later resumes, such as returning from another screen, run it again after 500 ms.
        if (firstResume) {
            firstResume = false;
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshListPadding();
                }
            }, 500);
        }
    }

    /**
     * Passes the list and a visible band to ExposureTracker: the band starts below the status bar
     * plus 46 dp and ends at the screen height. Any exception is printed and not rethrown.
     */
    public void refreshListPadding() {
        try {
            int top = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 46.0F);
            int bottom = AppConfig.screenHeight;
            ExposureTracker.trackExposure(listView, top, bottom);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handlerMessage(Message msg) {

    }

    /**
     * EventBus calls this on the main thread for each posted LikeEvent. The post is matched by
     * comparing its id as text with event.postId, and only the first match is changed.
     */
    public void onEventMainThread(LikeEvent event) {
        if (adapter != null) {
            if (adapter.getItems().size() > 0) {
                for (int i = 0; i < adapter.getItems().size(); i++) {
                    LifeTimeMainBgBean detail = adapter.getItems().get(i);
                    if (TextUtils.equals("" + detail.id, event.postId)) {
                        boolean needRefresh = false;
                        // Type -1 is a like change: the state flips only if it differs from the
                        // event, so a repeated event does not count twice, and the count never
                        // goes below 0.
                        if (event.type == -1) {
                            if (event.isLiked) {
                                if (detail.praiseState == 0) {
                                    detail.praiseState = 1;
                                    detail.praiseCount += 1;
                                    needRefresh = true;
                                }
                            } else {
                                if (detail.praiseState == 1) {
                                    detail.praiseState = 0;
                                    if (detail.praiseCount >= 1) {
                                        detail.praiseCount -= 1;
                                    }
                                    needRefresh = true;
                                }
                            }
                        } else {
                            // Type 0 adds a comment and type 1 removes one, floored at 0; any
                            // other type changes nothing but still triggers a refresh.
                            if (event.type == 0) {
                                detail.commentCount += 1;
                            } else if (event.type == 1) {
                                if (detail.commentCount >= 1) {
                                    detail.commentCount -= 1;
                                }
                            }
                            needRefresh = true;
                        }

                        if (needRefresh) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }
            }
        }
    }
}
