/*
 * Shows the signed-in user's purchased articles as a paged list with pull-to-refresh and load-more
 * on scroll. onCreate builds the views, then the network loader, then loads page 1 if logged in,
 * otherwise shows a sign-in prompt. The loader's callbacks post messages to a handler whose
 * handlerMessage fills or clears the shared articles list and sets currentPage and totalPages;
 * some callbacks update the views directly. isLoading is set by loadData and cleared by every
 * callback except onSuccess; it keeps refresh and load-more from starting a second request.
 * EventBus events reload the list on login, re-theme it on sync and mark commented articles.
 */
package cn.ralvitor.ecalendar.know.home;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.ArticleCommentedEvent;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowMyBuyRecordBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.customviews.ETListView;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.know.net.KnowMyBuyRecordNetUnit;
import cn.ralvitor.ecalendar.know.adapter.KnowArticleListAdapter;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.event.SyncEvent;
import cn.ralvitor.ecalendar.sync.event.LoginStateEvent;
import cn.ralvitor.ecalendar.sync.account.AccountUtils;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.wallet.WalletActivity;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class KnowMyBuyRecordActivity extends EFragmentActivity
        implements View.OnClickListener, HandlerHelper.MessageCallback {

    private Activity activity;
    private RelativeLayout rootLayout;
    private ETIconButtonTextView backButton;
    private Button walletButton;
    private PullToRefreshRelativeLayout pullRefreshLayout;
    private ETListView listView;
    private LoadingViewBottom bottomLoadingView;
    private LoadingView loadingView;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private TextView emptyButton;

    private KnowMyBuyRecordNetUnit dataLoader;

    private KnowArticleListAdapter adapter;

    /**
     * Set true by loadData and checked by pull-to-refresh and load-more so that only one request
     * is in flight at a time.
     */
    private boolean isLoading = false;
    /**
     * One past the last visible row, including the header row, as computed in onScroll; compared
     * against the adapter's count to detect the end of the list.
     */
    private int lastVisiblePosition = 0;

    private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);

    /**
     * Message codes for handlerMessage: 1 replaces the list, 2 appends a page, 3 shows an error or
     * no-data state, 4 shows the loading view.
     */
    private final int msgRefresh = 1;
    private final int msgLoadMore = 2;
    private final int msgFailed = 3;
    private final int msgLoading = 4;

    /**
     * Both start at 0, so the load-more check currentPage < totalPages fails until a response has
     * set them.
     */
    private int currentPage = 0;
    private int totalPages = 0;
    /**
     * Becomes true after the first replace-list message, so the delayed exposure pass in
     * handlerMessage runs once per activity.
     */
    private boolean firstLoad = false;

    private ArrayList<ArticleBean> articles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_know_my_buy_record);
        // Paired with the unregister in onDestroy; the onEvent and onEventMainThread methods below
        // receive events only while registered.
        EventBus.getDefault().register(this);
        initViews();
        // Must follow initViews, because the loader callbacks touch pullRefreshLayout,
        // loadingView, emptyLayout and bottomLoadingView.
        initDataLoader();
        if (AccountUtils.isLoggedIn(activity)) {
            loadData(1, false);
        } else {
            showNotLoggedIn();
        }
    }

    @TargetApi(11)
    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        setTheme(rootLayout);
        backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        walletButton = (Button) findViewById(R.id.btn_wallet);
        walletButton.setOnClickListener(this);

        pullRefreshLayout = (PullToRefreshRelativeLayout) findViewById(R.id.rl_pull_refresh);
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshRelativeLayout.OnPullRefreshListener() {
            @Override
            public void onPullReset() {
            }

            @Override
            public void onRefresh() {
                // A pull while a request is pending is dropped, and the header stays until a
                // callback resets it.
                if (!isLoading) {
                    loadData(1, true);
                }
            }
        });

        listView = (ETListView) findViewById(R.id.listView);
        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty);
        emptyLayout.setOnClickListener(this);
        emptyText = (TextView) findViewById(R.id.text_empty);
        emptyButton = (TextView) findViewById(R.id.text_empty_btn);
        CommonUtils.applyThemeStyle(emptyButton, 4);
        emptyButton.setOnClickListener(this);
        loadingView = (LoadingView) findViewById(R.id.loadingView);
        bottomLoadingView = new LoadingViewBottom(activity);
        bottomLoadingView.setDialogVisibility(View.GONE);
        // The footer and the header below are added before updateAdapter first calls setAdapter,
        // which older ListView versions require.
        listView.addFooterView(bottomLoadingView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    // Example: with 10 articles loaded on page 1 of 3, a stop where the first
                    // visible row is 3 and 8 rows are shown gives 11, which reaches the count of
                    // 10, so page 2 is requested and the footer spinner appears.
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                        // Load the next page once the list is scrolled to its end
                        if (!isLoading && adapter != null && lastVisiblePosition >= adapter.getCount() && currentPage < totalPages) {
                            bottomLoadingView.setDialogVisibility(View.VISIBLE);
                            loadData(currentPage + 1, false);
                        }
                        // Runs on every idle stop, with or without a load, so exposure is recorded
                        // for whatever rows are now on screen.
                        alignListToTop();
                        break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Includes the 1px header row, so this value runs one ahead of the article index.
                lastVisiblePosition = firstVisibleItem + visibleItemCount;
            }
        });
        // Software layer on API levels 11 to 17
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            listView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // A 1px header row; it shifts every article one position down in the list view.
        TextView text = new TextView(activity);
        text.setHeight(1);
        listView.addHeaderView(text);
        pullRefreshLayout.setListView(listView);
    }

    private void initDataLoader() {
        dataLoader = new KnowMyBuyRecordNetUnit();
        // Each callback either posts a message to the handler, so list changes happen in
        // handlerMessage, or updates views directly.
        dataLoader.setListener(new BaseApi.FullCallback() {
            @Override
            public void onSuccess(Object respond) {
                // Only shows the loading view; isLoading is left set here.
                handler.sendEmptyMessage(msgLoading);
            }

            @Override
            public void onFailure(Object respond) {
                isLoading = false;
                KnowMyBuyRecordBean bean = (KnowMyBuyRecordBean) respond;
                // Carries a response bean that replaces the whole list through the refresh
                // message.
                handler.obtainMessage(msgRefresh, bean).sendToTarget();
            }

            @Override
            public void onCancel(Object respond) {
                isLoading = false;
                // The argument 0 picks the load-failed text and keeps the current list; onProgress
                // below sends 1, which clears the list and shows no data.
                handler.obtainMessage(msgFailed, 0).sendToTarget();
            }

            @Override
            public void onProgress(Object respond) {
                isLoading = false;
                handler.obtainMessage(msgFailed, 1).sendToTarget();
            }

            @Override
            public void onRetry(Object respond) {
                isLoading = false;
                KnowMyBuyRecordBean bean = (KnowMyBuyRecordBean) respond;
                if (bean != null) {
                    // Updates paging counters from the bean without changing the list, then hides
                    // the footer when the last page is reached.
                    currentPage = bean.data.page_index;
                    totalPages = bean.data.total_page;
                }
                bottomLoadingView.setDialogVisibility(currentPage >= totalPages ?
                        View.GONE : View.VISIBLE);
            }

            @Override
            public void onCache(Object respond) {
                isLoading = false;
                KnowMyBuyRecordBean bean = (KnowMyBuyRecordBean) respond;
                handler.obtainMessage(msgLoadMore, bean).sendToTarget();
            }

            @Override
            public void onRedirect(Object respond) {
                isLoading = false;
                bottomLoadingView.setDialogVisibility(View.GONE);
            }

            @Override
            public void onFinish(Object respond) {
                isLoading = false;
                if (pullRefreshLayout != null) {
                    pullRefreshLayout.resetHeader();
                }
            }

            @Override
            public void onStart() {
                // Ends any loading state and shows the empty layout, without its sign-in button,
                // when no articles are held.
                isLoading = false;
                if (pullRefreshLayout != null) {
                    pullRefreshLayout.resetHeader();
                }
                loadingView.setVisibility(View.GONE);
                if (articles.size() <= 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyButton.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void loadData(int page, boolean fromPull) {
        // Set before the request so the scroll and pull guards see it even if the loader takes
        // time to call back.
        isLoading = true;
        dataLoader.loadBuyRecords(activity, page, fromPull);
    }

    private void showNotLoggedIn() {
        emptyLayout.setVisibility(View.VISIBLE);
        emptyButton.setVisibility(View.VISIBLE);
        emptyText.setText(R.string.know_buy_record_no_login);
        // Pull-to-refresh stays off until a login event with state 0 turns it back on.
        pullRefreshLayout.setIsCanPullToRefresh(false);
    }

    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            case msgRefresh: {
                if (pullRefreshLayout != null) {
                    pullRefreshLayout.resetHeader();
                }
                KnowMyBuyRecordBean bean = (KnowMyBuyRecordBean) msg.obj;
                // Cleared before the bean check, so a null bean leaves an empty list on screen.
                articles.clear();
                if (bean != null) {
                    currentPage = bean.data.page_index;
                    totalPages = bean.data.total_page;
                    // Example: page_index 3 with total_page 3 hides the footer; page 2 of 3 keeps
                    // it visible.
                    bottomLoadingView.setDialogVisibility(currentPage >= totalPages ?
                            View.GONE : View.VISIBLE);
                    if (bean.data.content.size() > 0) {
                        articles.addAll(bean.data.content);
                    }
                }
                loadingView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.GONE);
                updateAdapter();
                // Delayed 500 ms so the exposure pass measures rows after the list has laid out
                // the new adapter.
                if (!firstLoad) {
                    firstLoad = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alignListToTop();
                        }
                    }, 500);
                }
                break;
            }
            case msgLoadMore: {
                KnowMyBuyRecordBean bean = (KnowMyBuyRecordBean) msg.obj;
                if (bean != null) {
                    // Appends to the existing rows; with a null bean the counters stay as they
                    // were and only the footer visibility is recomputed.
                    currentPage = bean.data.page_index;
                    totalPages = bean.data.total_page;
                    if (bean.data.content.size() > 0) {
                        articles.addAll(bean.data.content);
                    }
                    updateAdapter();
                }
                bottomLoadingView.setDialogVisibility(currentPage >= totalPages ?
                        View.GONE : View.VISIBLE);
                break;
            }
            case msgFailed: {
                if (pullRefreshLayout != null) {
                    pullRefreshLayout.resetHeader();
                }
                loadingView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyButton.setVisibility(View.GONE);
                // Unboxes the Integer sent by onCancel (0) or onProgress (1); 1 also resets paging
                // to 0 so load-more stays off until a new response.
                if ((int) msg.obj == 1) {
                    articles.clear();
                    currentPage = 0;
                    totalPages = 0;
                    updateAdapter();
                    emptyText.setText(R.string.noData);
                } else {
                    emptyText.setText(R.string.getDataFailed2);
                }
                bottomLoadingView.setDialogVisibility(View.GONE);
                break;
            }
            case msgLoading: {
                loadingView.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    private void updateAdapter() {
        // The first call creates the adapter and attaches it; later calls hand over the same
        // articles list and notify the list view of the change.
        if (adapter == null) {
            adapter = new KnowArticleListAdapter(activity);
            adapter.setArticles(articles);
            listView.setAdapter(adapter);
        } else {
            adapter.setArticles(articles);
            adapter.notifyDataSetChanged();
        }
    }

    public void alignListToTop() {
        try {
            // Area below the status bar and the 46dp title bar
            int headHeight = CommonUtils.getStatusBarHeight(activity) +
                    CommonUtils.dip2px(activity, 46.0F);
            // The top offset is the status bar height plus 46dp converted to pixels; the bottom is
            // the screen height from AppConfig.
            int columnPosition = AppConfig.screenHeight;
            ExposureTracker.trackExposure(listView, headHeight, columnPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onEventMainThread(LoginStateEvent event) {
        // State 0 clears the sign-in prompt, re-enables pulling and loads page 1; state 1 shows
        // the prompt; other states are ignored.
        if (event.state == 0) {
            emptyLayout.setVisibility(View.GONE);
            emptyButton.setVisibility(View.GONE);
            pullRefreshLayout.setIsCanPullToRefresh(true);
            loadData(1, false);
        } else if (event.state == 1) {
            showNotLoggedIn();
        }
    }

    public void onEvent(SyncEvent event) {
        if (event != null) {
            // Reapplies the theme to the root layout and the empty-state button so they follow a
            // synced theme.
            setTheme(rootLayout);
            CommonUtils.applyThemeStyle(emptyButton, 4);
        }
    }

    @Override
    protected void performPageAction() {
        super.performPageAction();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here and closes through close() instead of the default handling.
            close();
            return true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaves the bus holding no reference to this activity once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            close();
        } else if (view == walletButton) {
            startActivity(new Intent(activity, WalletActivity.class));
        } else if (view == emptyLayout) {
            // Tapping the empty area retries page 1 only when logged in; otherwise the tap does
            // nothing.
            if (AccountUtils.isLoggedIn(activity)) {
                loadData(1, false);
            }
        } else if (view == emptyButton) {
            // Opens the login screen; the list reloads when the resulting login event arrives.
            RegistAndLoginActivity.launch(activity, "");
        }
    }

    public void onEventMainThread(ArticleCommentedEvent event) {
        if (event != null) {
            // Marks only the first article whose id matches as no longer commentable, then redraws
            // the list.
            for (ArticleBean article : articles) {
                if (article != null && article.id == event.articleId) {
                    article.can_comment = 0;
                    break;
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
