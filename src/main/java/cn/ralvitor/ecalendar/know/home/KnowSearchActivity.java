/*
 * Runs an article search screen with a search box, hot keyword tags, saved search history and a
 * paged result list. loadHotKeywords, refreshHistory and the hint keyword request fill the idle
 * view. Starting a search swaps the idle scroll view for the pull-to-refresh list and goes through
 * search and requestSearch. One lazily built request object drives the list through its callbacks,
 * which share the articles list, currentPage, hasMore, lastKeyword and lastHotId. History is a
 * list of at most ten strings, kept as JSON in SettingsPrefs and reloaded before each redraw.
 */
package cn.ralvitor.ecalendar.know.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.SearchHintEvent;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;
import cn.ralvitor.ecalendar.bean.gson.know.KeywordsDataBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowSearchHintKeywordsBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowSearchKeywordsBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowSearchResultBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.SimpleTextWatcher;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.customviews.ETListView;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.know.net.KnowSearchNetUnit;
import cn.ralvitor.ecalendar.know.net.KnowSearchRequest;
import cn.ralvitor.ecalendar.know.adapter.ArticleListAdapter;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.settings.SettingsPrefs;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.search.ui.tabflowlayout.TabFlowLayout;
import cn.ralvitor.ecalendar.search.ui.tabflowlayout.TagAdapter;
import cn.ralvitor.ecalendar.tools.astro.ObservableScrollView;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the toolbar and history-clear views, and as the callback target
 * for its own message handler.
 */
public class KnowSearchActivity extends EFragmentActivity implements View.OnClickListener, HandlerHelper.MessageCallback {

    /**
     * Holds this activity for the views and adapters built in initViews, so bindActivity must run
     * before initViews.
     */
    private Activity activity;
    private View clearView;
    private LinearLayout historyLayout;
    private LinearLayout historyContainer;
    private View historyClearView;
    private View searchView;
    private ImageView backView;
    private EditText searchEdit;
    private ObservableScrollView scrollView;
    private ViewGroup hotContainer;
    private TabFlowLayout hotTagLayout;
    /**
     * Rebuilt each time showHotKeywords receives non-empty data; the tag select listener reads the
     * chosen item from it.
     */
    private TagAdapter<KeywordsDataBean> hotAdapter;
    /**
     * Created on the first call to loadHotKeywords; loadData calls that method first, so the field
     * is set before loadHintKeywords uses it.
     */
    private KnowSearchNetUnit keywordsRequest;
    /**
     * Created on the first requestSearch call, so its listener is attached only once and handles
     * every later page and refresh.
     */
    private KnowSearchRequest searchRequest;
    private PullToRefreshRelativeLayout pullRefreshLayout;
    private ETListView resultListView;
    private ArticleListAdapter resultAdapter;
    private LoadingViewBottom footerLoading;
    private LoadingView loadingView;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, KnowSearchActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_know_search);
        // Views are bound before loadData, because the data callbacks write into the search box,
        // tag layout and history views.
        bindActivity();
        initViews();
        loadData();
    }

    private void bindActivity() {
        activity = this;
    }

    private void initViews() {
        setTheme((ViewGroup) findViewById(R.id.parent_toolbar_search));
        clearView = findViewById(R.id.view_clear);
        historyLayout = (LinearLayout) findViewById(R.id.search_history_view);
        historyContainer = (LinearLayout) findViewById(R.id.search_history_container);
        historyClearView = findViewById(R.id.history_clear_view);
        searchView = findViewById(R.id.view_search);
        backView = (ImageView) findViewById(R.id.img_tool_back);
        searchEdit = (EditText) findViewById(R.id.edt_tool_search);
        hotTagLayout = (TabFlowLayout) findViewById(R.id.tabFlowLayout);
        hotContainer = (ViewGroup) findViewById(R.id.ll_hot);

        clearView.setOnClickListener(this);
        searchView.setOnClickListener(this);
        backView.setOnClickListener(this);
        historyClearView.setOnClickListener(this);

        // Opens the keyboard on the search box as soon as the screen is built.
        CommonUtils.showKeyboard(searchEdit);
        searchEdit.addTextChangedListener(searchTextWatcher);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true only for the IME search action, so other editor actions keep their
                // default handling.
                boolean handledSearch = actionId == EditorInfo.IME_ACTION_SEARCH;
                if (handledSearch) {
                    doSearchFromInput();
                }
                return handledSearch;
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loading_view);
        // The retry click on the loading view runs a new search with the current text in the box.
        loadingView.setClicklistener(new LoadingView.ClickListener() {
            @Override
            public void onClick() {
                doSearchFromInput();
            }
        });

        scrollView = (ObservableScrollView) findViewById(R.id.scrollView);
        scrollView.setScrollViewListener(new ObservableScrollView.ScrollListener() {
            @Override
            public void onScrollStop(boolean isScrollToTop, int y) {
                // When scrolling stops, exposure tracking runs again for the hot tag layout.
                adjustHotLayout();
            }

            @Override
            public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {

            }
        });

        pullRefreshLayout = (PullToRefreshRelativeLayout) findViewById(R.id.rl_pull_refresh);
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshRelativeLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh asks again for page 1 with the refresh flag set and keeps the
                // current hot id. With an empty box it only resets the header, so the refresh
                // indicator does not stay shown.
                String search = searchEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(search)) {
                    requestSearch(search, lastHotId, 1, true);
                } else {
                    pullRefreshLayout.resetHeader();
                }
            }

            @Override
            public void onPullReset() {

            }
        });

        resultListView = (ETListView) findViewById(R.id.listView);
        footerLoading = new LoadingViewBottom(activity);
        footerLoading.setDialogVisibility(View.GONE);
        resultListView.addFooterView(footerLoading);
        resultListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // 自动加载更多
                    if (resultAdapter != null && lastVisibleIndex >= resultAdapter.getCount() + resultListView.getHeaderViewsCount() && hasMore) {
                        footerLoading.setDialogVisibility(View.VISIBLE);
                        requestSearch(lastKeyword, lastHotId, currentPage + 1, false);
                    }
                    adjustListLayout();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only records the index just past the last visible row; the scroll-idle handler
                // reads it.
                lastVisibleIndex = firstVisibleItem + visibleItemCount;
            }
        });

        int sdk = android.os.Build.VERSION.SDK_INT;
        // Switches the list to software drawing only on API levels from Honeycomb up to, but not
        // including, Jelly Bean MR2.
        if (sdk >= android.os.Build.VERSION_CODES.HONEYCOMB && sdk < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            resultListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);//将ListView切换到软件绘制
        }
        // A one-pixel text view is added as the list header, so getHeaderViewsCount returns 1 in
        // the load-more check.
        TextView textView = new TextView(activity);
        textView.setHeight(1);
        resultListView.addHeaderView(textView);
        pullRefreshLayout.setListView(resultListView);
        StatisticsUtils.logEvent("view", -501, 27, 0, "", "");
    }

    private void loadData() {
        loadHotKeywords();
        refreshHistory();
        // The hint list arrives in this request's onFailure callback. When it has entries it is
        // stored in hintKeywords, and the first one is placed in the box.
        keywordsRequest.loadHintKeywords(getApplicationContext(), true, new BaseApi.BasicCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFailure(Object data) {
                KnowSearchHintKeywordsBean gson = (KnowSearchHintKeywordsBean) data;
                if (gson != null && gson.data != null && gson.data.size() > 0) {
                    hintKeywords = gson.data;
                    fillDefaultKeyword();
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish(Object data) {

            }
        });
    }

    /**
     * 显示库中热词
     */
    private void fillDefaultKeyword() {
        // Uses only the first hint entry. Setting the text fires the text watcher, which clears
        // lastHotId and shows the clear button. Selecting the whole text means the first key typed
        // replaces it.
        String keywords = "";
        if (hintKeywords != null && hintKeywords.size() > 0) {
            keywords = hintKeywords.get(0).name;
        }
        if (!TextUtils.isEmpty(keywords)) {
            searchEdit.setText(keywords);
            searchEdit.setSelection(0, keywords.length());
        }
    }

    private void loadHotKeywords() {
        if (keywordsRequest == null) {
            keywordsRequest = new KnowSearchNetUnit();
            // The keyword bean is delivered through onFailure; the other callbacks do nothing.
            keywordsRequest.setListener(new BaseApi.ProgressCallback() {
                @Override
                public void onSuccess(Object data) {

                }

                @Override
                public void onFailure(Object data) {
                    if (isFinishing()) {
                        return;
                    }
                    KnowSearchKeywordsBean gson = (KnowSearchKeywordsBean) data;
                    showHotKeywords(gson);
                    // Exposure tracking waits 500 ms, so the new tags can be laid out before their
                    // positions are measured.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adjustHotLayout();
                        }
                    }, 500);
                }

                @Override
                public void onProgress(Object data) {
                }

                @Override
                public void onFinish(Object data) {
                }

                @Override
                public void onCancel(Object data) {

                }

                @Override
                public void onStart() {
                }
            });
        }
        keywordsRequest.loadSearchKeywords(activity);
    }

    /**
     * 使用输入框内容触发搜索
     */
    private void doSearchFromInput() {
        // Trims the text before searching, so a box holding only spaces reaches search as an empty
        // string and gets the toast.
        String search = searchEdit.getText().toString().trim();
        search(search, lastHotId);
        // 若和库中热词一致，删除远程热词，并更新列表
        if (hintKeywords != null && hintKeywords.size() > 0) {
            if (search.equals(hintKeywords.get(0).name)) {
                hintKeywords.remove(0);
                SettingsPrefs.setKnowHintKeywords(hintKeywords);
                EventBus.getDefault().post(new SearchHintEvent());
            }
        }
    }

    private String lastKeyword = "";
    private String lastHotId = "";
    private int currentPage;
    private List<String> historyList = new LinkedList<>();
    /**
     * Any edit clears lastHotId, so a hot id only goes with a search started from its tag. search
     * calls setText, which clears it here, and then requestSearch stores the id again.
     */
    private TextWatcher searchTextWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            lastHotId = "";
            // An empty box drops all results and returns to the idle scroll view with hot tags and
            // history.
            if (TextUtils.isEmpty(s)) {
                clearView.setVisibility(View.GONE);
                articles.clear();
                refreshAdapter();
                scrollView.setVisibility(View.VISIBLE);
                pullRefreshLayout.setVisibility(View.GONE);
            } else {
                clearView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * An empty key only shows a toast. Otherwise the key is written back into the box with the
     * cursor at its end, moved to the front of history, and page 1 is requested without the
     * refresh flag.
     */
    private void search(String key, String hotId) {
        if (TextUtils.isEmpty(key)) {
            Toast.makeText(activity, "请输入搜索内容", Toast.LENGTH_SHORT).show();
        } else {
            searchEdit.setText(key);
            searchEdit.setSelection(key.length());
            addHistory(key);
            refreshHistory();
            scrollView.setVisibility(View.GONE);
            pullRefreshLayout.setVisibility(View.VISIBLE);
            scrollListToTop();
            requestSearch(key, hotId, 1, false);
        }
    }

    private void scrollListToTop() {
        // Lollipop and later use setSelectionFromTop with offset 0; older versions use
        // setSelection(0).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            resultListView.setSelectionFromTop(0, 0);
        } else {
            resultListView.setSelection(0);
        }
    }

    private void requestSearch(String key, String hotId, int page, boolean isRefresh) {
        // Hides the keyboard for every request, including refreshes and load-more.
        CommonUtils.hideKeyboard(searchEdit);
        if (searchRequest == null) {
            searchRequest = new KnowSearchRequest();
            searchRequest.setListener(new BaseApi.FullCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(Object data) {
                    // The loading view's spinner is shown from this callback.
                    loadingView.showLoading();
                }

                // Fills the list from the result bean. The list is cleared first and hasMore is
                // reset, so each call replaces what is shown.
                @Override
                public void onFailure(Object data) {
                    if (isFinishing()) {
                        return;
                    }
                    loadingView.hideLoading();
                    if (pullRefreshLayout != null) {
                        pullRefreshLayout.resetHeader();
                    }
                    KnowSearchResultBean gson = (KnowSearchResultBean) data;
                    currentPage = gson.nowPage;
                    articles.clear();
                    hasMore = false;
                    if (gson.data != null) {
                        boolean hasResult = false;
                        if (gson.data.search_article_list != null && gson.data.search_article_list.size() > 0) {
                            hasResult = true;
                            // A search list of 20 or more items, the page size sent below, is
                            // taken to mean another page exists.
                            if (gson.data.search_article_list.size() >= 20) hasMore = true;
                            else hasMore = false;
                            footerLoading.setDialogVisibility(hasMore ? View.VISIBLE : View.GONE);
                            articles.addAll(gson.data.search_article_list);
                        }
                        // Recommended articles are appended only when no further page is expected.
                        // The first one is marked head type 2 after real results and 1 when there
                        // are none. For example, 7 results and 5 recommendations give 12 rows, and
                        // row 8 carries type 2.
                        if (!hasMore && gson.data.recommend_article_list != null && gson.data.recommend_article_list.size() > 0) {
                            if (hasResult) {
                                //有搜索结果
                                gson.data.recommend_article_list.get(0).search_head_type = 2;
                            } else {
                                gson.data.recommend_article_list.get(0).search_head_type = 1;
                            }
                            articles.addAll(gson.data.recommend_article_list);
                        }
                    }
                    // An empty list after both branches shows the empty state over the list.
                    if (articles.size() <= 0) {
                        loadingView.showEmpty();
                    }
                    refreshAdapter();
                    // The first time results arrive, exposure tracking for the list runs after a
                    // 500 ms delay; later loads rely on the scroll-idle handler.
                    if (!firstLoadDone) {
                        firstLoadDone = true;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adjustListLayout();
                            }
                        }, 500);
                    }
                }

                @Override
                public void onProgress(Object data) {
                    if (isFinishing()) {
                        return;
                    }
                    if (pullRefreshLayout != null) {
                        pullRefreshLayout.resetHeader();
                    }
                    // Clears the results, stops paging and shows the empty state.
                    KnowSearchResultBean gson = (KnowSearchResultBean) data;
                    currentPage = gson.nowPage;
                    hasMore = false;
                    footerLoading.setDialogVisibility(View.GONE);
                    articles.clear();
                    refreshAdapter();
                    loadingView.showEmpty();
                }

                @Override
                public void onRetry(Object data) {
                    if (isFinishing()) {
                        return;
                    }
                    // Only records the page number and stops paging; the rows on screen are left
                    // as they are.
                    KnowSearchResultBean gson = (KnowSearchResultBean) data;
                    currentPage = gson.nowPage;
                    hasMore = false;
                    footerLoading.setDialogVisibility(View.GONE);
                }

                @Override
                public void onCache(Object data) {
                    if (isFinishing()) {
                        return;
                    }
                    // Appends cached articles to the current list without clearing it, and sets
                    // hasMore by the same 20-item rule.
                    KnowSearchResultBean gson = (KnowSearchResultBean) data;
                    if (gson != null) {
                        currentPage = gson.nowPage;
                        if (gson.data != null && gson.data.search_article_list != null && gson.data.search_article_list.size() > 0) {
                            if (gson.data.search_article_list.size() >= 20) hasMore = true;
                            else hasMore = false;
                            footerLoading.setDialogVisibility(hasMore ? View.VISIBLE : View.GONE);
                            articles.addAll(gson.data.search_article_list);
                            refreshAdapter();
                        }
                    }
                }

                @Override
                public void onCancel(Object data) {
                    if (isFinishing()) {
                        return;
                    }
                    if (pullRefreshLayout != null) {
                        pullRefreshLayout.resetHeader();
                    }
                    // Clears the list and shows the error state; its retry click runs
                    // doSearchFromInput again.
                    articles.clear();
                    refreshAdapter();
                    loadingView.showError();
                }

                @Override
                public void onRedirect(Object data) {
                    if (isFinishing()) {
                        return;
                    }
                    // Only hides the footer spinner.
                    footerLoading.setDialogVisibility(View.GONE);
                }

                @Override
                public void onFinish(Object data) {
                    if (isFinishing()) {
                        return;
                    }
                    // Resets the pull header after every request, whatever the outcome.
                    if (pullRefreshLayout != null) {
                        pullRefreshLayout.resetHeader();
                    }
                }
            });
        }
        // The keyword and hot id are stored before the request is sent, so load-more and refresh
        // reuse them. The fixed page size of 20 matches the hasMore checks above.
        lastKeyword = key;
        lastHotId = hotId;
        searchRequest.search(activity, key, hotId, page, 20, isRefresh);
    }

    /**
     * Set by the result callbacks; the scroll-idle handler asks for the next page only while it is
     * true.
     */
    private boolean hasMore = false;
    private boolean firstLoadDone = false;
    private int lastVisibleIndex = 0;
    /**
     * The one list handed to the adapter. Callbacks change it in place and then call
     * refreshAdapter.
     */
    private ArrayList<ArticleBean> articles = new ArrayList<>();

    /**
     * The first call creates the adapter and attaches it to the list view; later calls pass the
     * list again and notify the adapter.
     */
    private void refreshAdapter() {
        if (resultAdapter == null) {
            resultAdapter = new ArticleListAdapter(activity);
            resultAdapter.setArticles(articles);
            resultListView.setAdapter(resultAdapter);
        } else {
            resultAdapter.setArticles(articles);
            resultAdapter.notifyDataSetChanged();
        }
    }

    private void refreshHistory() {
        // Reloads from preferences before drawing, so the rows match what is stored.
        loadHistory();
        boolean hasHistory = historyList.size() > 0;
        historyContainer.setVisibility(hasHistory ? View.VISIBLE : View.GONE);
        if (hasHistory) {
            // Old rows are removed before rebuilding, so repeated refreshes do not stack
            // duplicates.
            historyLayout.removeAllViews();
            for (int i = 0; i < historyList.size(); i++) {
                final View historyItem = getLayoutInflater().inflate(R.layout.item_search, historyLayout, false);
                TextView contentTv = (TextView) historyItem.findViewById(R.id.tv_content);
                View deleteView = historyItem.findViewById(R.id.history_delete_view);
                String history = historyList.get(i);
                contentTv.setText(history);
                // The row's tag holds its text, and both click handlers read the keyword from it.
                historyItem.setTag(history);
                historyItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String history = (String) historyItem.getTag();
                        // Clicking a row moves it to the front and redraws history; search then
                        // adds it again, which leaves it first.
                        addHistory(history);
                        refreshHistory();
                        search(history, "");
                    }
                });
                deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String history = (String) historyItem.getTag();
                        // Deleting a row removes only that view and the stored entry. The
                        // container is hidden once no rows are left.
                        historyLayout.removeView(historyItem);
                        removeHistory(history);
                        if (historyLayout.getChildCount() == 0) {
                            historyContainer.setVisibility(View.GONE);
                        }
                    }
                });
                historyLayout.addView(historyItem);
            }
        }
    }

    private void showHotKeywords(KnowSearchKeywordsBean gson) {
        // Old tags are cleared even when the new data is empty, and the hot section is then
        // hidden.
        hotTagLayout.removeAllViews();
        if (gson != null && gson.data != null && gson.data.size() > 0) {
            hotContainer.setVisibility(View.VISIBLE);
            hotAdapter = new TagAdapter<KeywordsDataBean>(gson.data) {
                @Override
                public View getView(int position, final KeywordsDataBean data) {
                    View view;
                    // A null entry becomes a zero-height TextView, so its slot takes no visible
                    // space.
                    if (data == null) {
                        TextView tv = new TextView(activity);
                        view = tv;
                        tv.setHeight(0);
                    } else {
                        view = getLayoutInflater().inflate(R.layout.view_know_keywords, null);
                        ((TextView) view.findViewById(R.id.tv)).setText(data.hot_word);
                        ETADLayout etAdLayout = (ETADLayout) view.findViewById(R.id.et_ad);
                        // The keyword id is wrapped in a JSON object under hot_id and passed to
                        // the ad layout's position info.
                        JSONObject object = new JSONObject();
                        try {
                            object.put("hot_id", data.id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        etAdLayout.setAdInfo(-502, 27, 0);
                        etAdLayout.setPosInfo("", "", object.toString());
                    }
                    return view;
                }
            };
            hotTagLayout.setAdapter(hotAdapter);
            hotTagLayout.setOnSelectListener(new TabFlowLayout.OnSelectListener() {
                @Override
                public void onSelect(int position) {
                    if (hotAdapter != null) {
                        KeywordsDataBean data = hotAdapter.getItem(position);
                        if (data != null) {
                            // The numeric id is turned into a string by concatenation, and this
                            // hot id goes along with the keyword to search.
                            search(data.hot_word, data.id + "");
                            JSONObject object = new JSONObject();
                            try {
                                object.put("hot_id", data.id);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            StatisticsUtils.logEvent("click", -502, 27, 0, "", object.toString());
                        }
                    }
                }
            });
        } else {
            hotContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Sends each click to its action by comparing it with the four views registered in
        // initViews.
        if (v == backView) {
            close();
        } else if (v == searchView) {
            doSearchFromInput();
            StatisticsUtils.logEvent("click", -501, 27, 0, "", "");
        } else if (v == clearView) {
            // Clearing the text fires the text watcher's empty branch, which clears results and
            // shows the idle view again. The keyboard is then opened.
            searchEdit.setText("");
            CommonUtils.showKeyboard(searchEdit);
        } else if (v == historyClearView) {
            // Clears both the stored history and the drawn rows.
            clearHistory();
            historyContainer.setVisibility(View.GONE);
            historyLayout.removeAllViews();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsUtils.logEvent("page_view", -5, 27, 0, "", "");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard when the screen leaves the foreground.
        if (searchEdit != null) {
            CommonUtils.hideKeyboard(searchEdit);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    public void adjustHotLayout() {
        try {
            // The visible area starts below the status bar plus a 46 dp bar and uses the full
            // screen height. Any exception is caught and printed, so tracking never stops the
            // scroll callbacks.
            int top = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 46.0f);
            int height = AppConfig.screenHeight;
            ExposureTracker.trackExposure(hotTagLayout, top, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void adjustListLayout() {
        try {
            // Uses the same top offset and height as adjustHotLayout, but tracks exposure for the
            // result list.
            int top = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 46.0f);
            int height = AppConfig.screenHeight;
            ExposureTracker.trackExposure(resultListView, top, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveHistory() {
        Gson gson = new Gson();
        // Saves the whole history list as one JSON array string.
        String historys = gson.toJson(historyList);
        SettingsPrefs.setKnowSearchHistory(historys);
    }

    private void loadHistory() {
        // Clears first, so repeated loads do not duplicate entries. An empty stored value, as
        // written by clearHistory, leaves the list empty. Unreadable JSON is caught and also
        // leaves it empty.
        historyList.clear();
        String history = SettingsPrefs.getKnowSearchHistory();
        if (!TextUtils.isEmpty(history)) {
            Gson gson = new Gson();
            try {
                List<String> temp = gson.fromJson(history, new TypeToken<ArrayList<String>>() {
                }.getType());
                if (temp != null) {
                    historyList.addAll(temp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void addHistory(String history) {
        // Removing the keyword first keeps each one only once, and it is then put at the front.
        // With ten entries, a new keyword makes eleven and the oldest one is dropped. A repeated
        // keyword only moves, so the size stays the same.
        historyList.remove(history);
        historyList.add(0, history);
        if (historyList.size() > 10) {
            historyList.remove(historyList.size() - 1);
        }
        saveHistory();
    }

    private void removeHistory(String history) {
        // Removes the entry and saves the list at once, so the next loadHistory will not bring it
        // back.
        historyList.remove(history);
        saveHistory();
    }

    private void clearHistory() {
        historyList.clear();
        // Writes an empty string instead of an empty JSON array; loadHistory treats that as no
        // history.
        SettingsPrefs.setKnowSearchHistory("");
    }


    @Override
    public void handlerMessage(Message msg) {

    }

    /**
     * Used only for the delayed exposure tracking; handlerMessage does nothing with messages.
     */
    private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);

    /**
     * Null until the hint request delivers data. doSearchFromInput removes its head entry once
     * that keyword is searched.
     */
    private ArrayList<KnowSearchHintKeywordsBean.HintDataBean> hintKeywords;

}
