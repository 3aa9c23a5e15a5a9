package cn.ralvitor.ecalendar.know.home;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.PlayStateEvent;
import cn.ralvitor.ecalendar.event.busEvent.RcmdPopupEvent;
import cn.ralvitor.ecalendar.event.busEvent.SearchHintEvent;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.gson.know.CategoryBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowRcmdRootBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowSearchHintKeywordsBean;
import cn.ralvitor.ecalendar.bean.gson.know.PurchasedBean;
import cn.ralvitor.ecalendar.bean.gson.know.PurchasedItemBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.CustomCircleView;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.HomeImageDialog;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.SetScrollableViewPage;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.know.KnowDataManager;
import cn.ralvitor.ecalendar.know.adapter.KnowCategoryPagerAdapter;
import cn.ralvitor.ecalendar.know.net.KnowPurchasedNetUnit;
import cn.ralvitor.ecalendar.know.net.KnowSearchNetUnit;
import cn.ralvitor.ecalendar.know.net.RcmdLoader;
import cn.ralvitor.ecalendar.manager.AdSessionManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.view.viewpagerindicator.TabPageIndicator;
import cn.psea.sdk.PeacockManager;

import com.google.gson.Gson;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 笑听界面
 */
public class KnowHomeFragment extends Fragment implements View.OnClickListener, HandlerHelper.MessageCallback {
    private LinearLayout searchBar;
    private TextView searchTextView;
    private TabPageIndicator tabIndicator;
    public SetScrollableViewPage viewPager;
    private KnowCategoryPagerAdapter pagerAdapter;
    private View rootView;
    private RelativeLayout topBar;
    private LoadingView loadingView;
    private CustomCircleView redPointView; // 购买历史未读

    private TextView emptyTextView;
    private View pagerContainer;
    private View noDataView;

    private List<CategoryBean> categories = new ArrayList<CategoryBean>();

    private long categoryId = -1L;
    private ImageView playingIcon;

    private boolean hidden = false;
    private RcmdLoader rcmdLoader; // 推荐数据
    private KnowPurchasedNetUnit purchasedLoader; // 购买状态
    private PurchasedBean purchasedBean;
    private KnowDataManager knowPrefs;
    private boolean hasCategories = false; // 服务器返回栏目？
    private ArrayList<KnowSearchHintKeywordsBean.HintDataBean> hintKeywords;
    KnowSearchNetUnit searchHintLoader;
    private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);
    private boolean popupEnabled = false;

    /* 启动录 */
    private long pageStartTime = -1L;
    private int currentPage = -1;

    /**
     * 获取笑听fragment
     *
     * @param categoryId 默认选择的栏目id
     * @param title 标题
     */
    public static KnowHomeFragment newInstance(long categoryId, String title) {
        return newInstance(categoryId, title, false);
    }

    /**
     * 获取笑听fragment
     *
     * @param categoryId 默认选择的栏目id
     * @param title 标题
     * @param setTheme 是否设置主题
     */
    public static KnowHomeFragment newInstance(long categoryId, String title, boolean setTheme) {
        // Arguments are read back in onCreate ("cat_id"), initViews ("title") and
        // applyStatusBarMargin ("set_theme"). A category id below 0 means no preselected tab.
        Bundle args = new Bundle();
        args.putLong("cat_id", categoryId);
        args.putString("title", title);
        args.putBoolean("set_theme", setTheme);
        KnowHomeFragment fragment = new KnowHomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static boolean sInitialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        categoryId = getArguments().getLong("cat_id", -1L);
        knowPrefs = KnowDataManager.getInstance(getActivity());

        // Views must exist before the loaders and the cache fill them. initLoaders must run before
        // loadCachedCategories and refreshRcmd, which both use rcmdLoader.
        initViews();
        initLoaders();
        loadCachedCategories();
        refreshRcmd();
        loadSearchHints(false);

        // A synthetic type-0 event sets the playing icon and the search bar margin to match the
        // current player state when the fragment is created.
        final PlayStateEvent playStateEvent = new PlayStateEvent();
        playStateEvent.state = 0;
        onEventMainThread(playStateEvent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once in onCreate and reused whenever the view is created again. It
        // has to be removed from its old parent first, because adding a view that still has a
        // parent throws IllegalStateException.
        if (rootView != null && rootView.getParent() != null)
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initViews() {
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_know_home, null);
        pagerContainer = rootView.findViewById(R.id.ll_pager);
        topBar = (RelativeLayout) rootView.findViewById(R.id.ll_know_home_topbar);

        emptyTextView = (TextView) rootView.findViewById(R.id.tv_empty);

        onSearchKeywordChanged(getArguments().getString("title"));
        applyStatusBarMargin();

        // 没有数据显示
        noDataView = rootView.findViewById(R.id.ll_nodata);
        TextView emptyButton = (TextView) rootView.findViewById(R.id.tv_nodata_btn);
        CommonUtils.setThemeBackground(emptyButton, 4);

        loadingView = (LoadingView) rootView.findViewById(R.id.loadingView);
        redPointView = (CustomCircleView) rootView.findViewById(R.id.red_point_know_purchased);
        viewPager = (SetScrollableViewPage) rootView.findViewById(R.id.know_category_viewPager);
        tabIndicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
        ImageView ivPurchase = (ImageView) rootView.findViewById(R.id.iv_purchase);
        playingIcon = (ImageView) rootView.findViewById(R.id.iv_playing);
        ivPurchase.setOnClickListener(this);
        playingIcon.setOnClickListener(this);
        emptyButton.setOnClickListener(this);
        searchBar = (LinearLayout) rootView.findViewById(R.id.ll_search);
        searchBar.setOnClickListener(this);
        searchTextView = (TextView) rootView.findViewById(R.id.tv_search);
        pagerAdapter = new KnowCategoryPagerAdapter(getChildFragmentManager(), viewPager);
        viewPager.setAdapter(pagerAdapter);
        tabIndicator.setIndicatorWidthSelfAdaption(true);
        tabIndicator.setTextSize(16);
        tabIndicator.setSelectTextSize(18);
        tabIndicator.setOnTabReselectedListener(new TabPageIndicator.OnTabReselectedListener() {

            @Override
            public void onTabSelected(int position) {

            }

            @Override
            public void onTabReselected(int position) {
                switchChannel(position);
            }
        });
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Drop any page-view report still queued so that fast swiping sends one report,
                // for the page finally selected, instead of one per page passed.
                if (handler.hasMessages(10086)) {
                    handler.removeMessages(10086);
                }
                handler.sendEmptyMessage(10086);
                // Runs one second after selection, apparently so the new page has laid out before
                // its items are checked for exposure.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adjustTabScroll();
                    }
                }, 1000L);
                switchChannel(position);
                if (pagerAdapter != null) {
                    KnowTopicBaseFragment fragment = pagerAdapter.getFragment(position);
                    if (fragment != null) {
                        // A recommendation page is told it is shown. Selecting any other page
                        // pauses recommendations instead.
                        if (fragment instanceof KnowRecommendFragment) {
                            fragment.onFragmentShow();
                        } else {
                            pagerAdapter.pauseRecommend();
                        }
                    }
                }

            }
        });
        updateCircleColor();
        StatisticsUtils.logEvent("view", -104, 27, 0, "", "");
    }

    private void reportPageView() {
        int position = viewPager.getCurrentItem();

        // The pager can be ahead of categories while data is being replaced, so positions without
        // a category are skipped.
        if (categories == null || categories.size() <= position)
            return;

        // -2 means nothing is reported. The first page is always reported as topic -1, and other
        // pages use their category id.
        int topicId = -2;
        if (position == 0) {
            topicId = -1;
        } else {
            CategoryBean category = categories.get(position);
            if (category != null) {
                topicId = (int) category.id;
            }
        }

        if (topicId != -2) {
            StatisticsUtils.logEvent("page_view", topicId, 27, 0, "", "");
        }

    }

    private void initLoaders() {
        purchasedLoader = new KnowPurchasedNetUnit(getActivity());
        purchasedLoader.setListener(new BaseApi.ProgressCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(Object progress) {

            }

            @Override
            public void onFinish(Object data) {

            }

            // The purchase list comes in as the argument of this callback. A red dot appears when
            // any item the user has bought reports a higher total on the server than in the
            // snapshot saved locally. For example, local total 10 and server total 12 for the same
            // id marks that id as updated. Nothing is compared when either list is empty,
            // including when no snapshot has been saved yet.
            @Override
            public void onFailure(Object error) {
                purchasedBean = (PurchasedBean) error;
                List<PurchasedItemBean> itemBeans = purchasedBean.data.list;
                Gson gson = new Gson();
                String purchasedJson = knowPrefs.getPurchasedJson();
                List<PurchasedItemBean> itemBeansLocal = new ArrayList<PurchasedItemBean>();
                if (!TextUtils.isEmpty(purchasedJson)) {
                    PurchasedBean bean = gson.fromJson(purchasedJson, PurchasedBean.class);
                    itemBeansLocal = bean.data.list;
                }
                if (!itemBeans.isEmpty() && !itemBeansLocal.isEmpty()) {
                    for (PurchasedItemBean itemBeanLocal : itemBeansLocal) {
                        for (PurchasedItemBean itemBean : itemBeans) {
                            if (itemBeanLocal.id == itemBean.id && itemBeanLocal.total < itemBean.total) {
                                redPointView.setVisibility(View.VISIBLE);
                                knowPrefs.setUpdateFlag(itemBeanLocal.id, 1);
                            }
                        }
                    }
                }
            }

            @Override
            public void onCancel(Object error) {

            }

            @Override
            public void onSuccess(Object data) {

            }
        });
        rcmdLoader = new RcmdLoader(getActivity());
        rcmdLoader.setListener(new BaseApi.ProgressCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(Object progress) {
                // The no-data view is shown only when nothing was cached, so cached tabs stay
                // visible when a refresh returns nothing.
                if (!hasCategories) {
                    showEmptyState(R.string.noData);
                }
            }

            @Override
            public void onFinish(Object data) {

            }

            @Override
            public void onFailure(Object error) {
                loadingView.hideLoading();
                KnowRcmdRootBean bean = (KnowRcmdRootBean) error;
                // This assigns categories inside the condition, so a response with a null or empty
                // list still replaces the current categories. onProgress(null) then shows the
                // no-data state, but only when no cached categories exist.
                if (bean == null || bean.data == null || (categories = bean.data.categories) == null
                        || categories.size() <= 0) {
                    onProgress(null);
                    return;
                }

                noDataView.setVisibility(View.GONE);
                pagerContainer.setVisibility(View.VISIBLE);

                pagerAdapter.setData(bean.data);
                categories = pagerAdapter.getCategories();
                // Six or fewer tabs are laid out evenly across the bar. More tabs keep their own
                // widths.
                tabIndicator.setIsAverageView(categories.size() <= 6);
                tabIndicator.notifyDataSetChanged();

                // When the pager does not move, onPageSelected never fires, so the page-view
                // report has to be queued here instead.
                if (selectCurrentCategory() == -1) {
                    if (handler.hasMessages(10086)) {
                        handler.removeMessages(10086);
                    }
                    handler.sendEmptyMessage(10086);
                }
            }

            @Override
            public void onCancel(Object error) {
                if (!hasCategories) {
                    showEmptyState(R.string.load_failed);
                }
            }

            @Override
            public void onSuccess(Object data) {
                // The loading spinner is shown only when there are no cached tabs to display
                // meanwhile.
                if (!hasCategories) {
                    loadingView.showLoading();
                }
            }
        });
    }

    private void loadCachedCategories() {
        KnowRcmdRootBean bean = rcmdLoader.getCache();
        if (bean != null && bean.data != null) {
            // hasCategories is set only from the cache. Later network callbacks use it to decide
            // whether an error or empty result may replace the content with the no-data view.
            hasCategories = bean.data.categories != null && bean.data.categories.size() > 0;
            if (hasCategories) {
                categories = bean.data.categories;
                noDataView.setVisibility(View.GONE);
                pagerContainer.setVisibility(View.VISIBLE);

                pagerAdapter.setData(bean.data);
                categories = pagerAdapter.getCategories();
                tabIndicator.setIsAverageView(bean.data.categories.size() <= 6);
                tabIndicator.notifyDataSetChanged();

                if (selectCurrentCategory() == -1) {
                    // Sent with a 1.5 second delay here, unlike the immediate report after a
                    // network load.
                    handler.sendEmptyMessageDelayed(10086, 1500L);
                }
            }
        }
    }

    private void refreshRcmd() {
        rcmdLoader.loadData(false);
        purchasedLoader.loadPurchased();
    }

    private void showEmptyState(int msgResId) {
        loadingView.hideLoading();
        noDataView.setVisibility(View.VISIBLE);
        pagerContainer.setVisibility(View.GONE);
        emptyTextView.setText(msgResId);
    }

    private void loadSearchHints(boolean byUser) {
        if (searchHintLoader == null) {
            searchHintLoader = new KnowSearchNetUnit();
        }

        searchHintLoader.loadHintKeywords(getContext(), byUser, new BaseApi.BasicCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(Object data) {
            }

            @Override
            public void onFailure(Object error) {
                // The callback can arrive after the activity is gone, and getString would then
                // fail on a detached fragment.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                KnowSearchHintKeywordsBean bean = (KnowSearchHintKeywordsBean) error;
                if (bean == null || bean.data == null || bean.data.size() <= 0) {
                    searchTextView.setHint(getString(R.string.search_keyword_hint));
                    return;
                }
                hintKeywords = bean.data;
                // Only the first keyword is shown as the hint. The full list is kept in
                // hintKeywords.
                setSearchHint(hintKeywords.get(0).name);
            }

            @Override
            public void onSuccess(Object data) {
            }
        });
    }

    private void setSearchHint(String name) {
        if (TextUtils.isEmpty(name)) {
            searchTextView.setHint(getString(R.string.search_keyword_hint));
        } else {
            searchTextView.setHint(name);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_search:
                StatisticsUtils.logEvent("click", -104, 27, 0, "", "");
                KnowSearchActivity.launch(getActivity());
                break;
            case R.id.iv_purchase:
                if (redPointView.getVisibility() == View.VISIBLE) {
                    redPointView.setVisibility(View.INVISIBLE);
                }
                // Saving the current list here makes it the new baseline, so the red dot only
                // comes back when a total grows past what the user has now seen. An empty list
                // never replaces the saved one.
                if (purchasedBean != null && purchasedBean.data.list != null && !purchasedBean.data.list.isEmpty()) {
                    Gson gson = new Gson();
                    knowPrefs.savePurchasedJson(gson.toJson(purchasedBean));
                }
                openPurchaseRecords();
                break;
            case R.id.iv_playing:
                openPlayingDetail();
                break;
            case R.id.tv_nodata_btn:
                rcmdLoader.loadData(false);
                break;
            default:
                break;

        }
    }

    public void openPurchaseRecords() {
        StatisticsUtils.logEvent("click", -101, 27, 0, "", "");
        Intent intent = new Intent(getActivity(), KnowMyBuyRecordActivity.class);
        startActivity(intent);
    }

    public void openPlayingDetail() {
        // Opens the detail page only if the media service has either a current JSON or an item id
        // other than -1.
        if (!TextUtils.isEmpty(KnowMediaService.getCurrentJson())
                || KnowMediaService.getItemId() != -1L) {
            StatisticsUtils.logEvent("click", -102, 27, 0, "", "");
            Intent intent = new Intent(getActivity(), KnowClassDetailActivity.class);
            intent.putExtra("item_id", KnowMediaService.getItemId());
            intent.putExtra("str_content", KnowMediaService.getCurrentJson());
            intent.putExtra("topic_id", KnowMediaService.getTopicId());
            startActivity(intent);
        }
    }

    private void applyStatusBarMargin() {
        final int statusBarHeight = CommonUtils.getStatusBarHeight(getActivity());
        // With set_theme, a status bar view is sized to the status bar height and themed.
        // Otherwise the top bar is pushed down by the same height. Both adjustments apply only
        // from API 19 on.
        if (getArguments() != null && getArguments().getBoolean("set_theme", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View statusBar = rootView.findViewById(R.id.view_status_bar);
                statusBar.getLayoutParams().height = statusBarHeight;
            }
            FragmentActivity context = getActivity();
            if (context instanceof EFragmentActivity) {
                ((EFragmentActivity) context).setThemeOnly((ViewGroup) rootView.findViewById(R.id.top_bar));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topBar.getLayoutParams();
                lp.topMargin = statusBarHeight;
            }
        }
    }

    private void loadRcmdPopup() {
        if (!popupEnabled)
            return;
        PeacockManager peacockManager = PeacockManager.getInstance(getActivity(), AppConfig.peacockAppKey);
        AppPreferences2 appPreferences2 = AppPreferences2.getInstance(getActivity());
        String json = peacockManager.getCommonADJSONData(getActivity(), 59, "rcmd_pop");

        if (!TextUtils.isEmpty(json)) {
            AdList adList = AdList.parse(json, appPreferences2);
            if (adList != null && (adList.ads != null && adList.ads.size() > 0)) {
                AdBean adBean = adList.ads.get(0);
                // Only the first ad is considered, and only if its id has not been marked as
                // shown.
                if (adBean != null && !appPreferences2.isHomeImageShown((long) adBean.id)) {
                    showRcmdPopup(adBean);
                }
            }
        }
    }

    private void showRcmdPopup(AdBean rcmdAd) {
        try {
            // The popup may be requested after the fragment has left its activity. A dialog
            // already open in this session blocks a second one, and any exception while showing it
            // is swallowed.
            if (getActivity() == null || isDetached()) {
                return;
            }
            if (AdSessionManager.getInstance().isDialogShowing())
                return;
            HomeImageDialog homeImageDialog = new HomeImageDialog(getActivity());
            homeImageDialog.showAd(rcmdAd, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新栏目、推荐列表和红点颜色
     */
    public void refreshData() {
        // Every step is null-checked, because this public method can be called before onCreate has
        // built the views.
        if (tabIndicator != null) {
            tabIndicator.notifyDataSetChanged();
        }
        if (pagerAdapter != null) {
            pagerAdapter.refreshRecommend();
        }
        updateCircleColor();
    }

    /**
     * 设置显示的栏目id
     *
     * @param categoryId
     */
    public void setCategoryId(long categoryId) {
        // Takes effect now if tabs are loaded. Otherwise it applies when the cached or loaded
        // categories arrive.
        this.categoryId = categoryId;
        selectCurrentCategory();
    }

    /**
     * 切换到设置的栏目，已切换返回0，否则返回-1
     */
    private int selectCurrentCategory() {
        if (categoryId < 0) {
            return -1;
        }
        if (pagerAdapter != null && pagerAdapter.getCategories() != null && pagerAdapter.getCategories().size() > 0) {
            List<CategoryBean> categoryBeans = pagerAdapter.getCategories();
            int selectIndex = 0;
            for (int i = 0, size = categoryBeans.size(); i < size; i++) {
                CategoryBean bean = categoryBeans.get(i);
                if (bean.id == categoryId) {
                    selectIndex = i;
                    break;
                }
            }
            if (viewPager.getCurrentItem() == selectIndex)
                return -1;
            viewPager.setCurrentItem(selectIndex, true);
            return 0;
        }
        return -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the fragment is hidden, onHiddenChanged handles enter and exit, so skipping here
        // avoids counting the same visit twice.
        if (!hidden)
            onPageEnter();
    }

    @Override
    public void onPause() {
        if (!hidden)
            onPageExit();
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        if (this.hidden)
            onPageExit();
        else
            onPageEnter();
    }

    private void onPageExit() {
        popupEnabled = false;
        // Report the open channel's time before currentPage and pageStartTime are reset. Otherwise
        // reportChannelUsage would see -1 and send nothing.
        reportChannelUsage();
        currentPage = -1;
        pageStartTime = -1L;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("path", "cn.ralvitor.ecalendar.know.home.KnowHomeFragment");
            jsonObject.put("action", "exit");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PeacockManager.getInstance(getActivity(), AppConfig.peacockAppKey).onEvent(getActivity(),
                                                                                 "act-access",
                                                                                 jsonObject);

        com.d.a.b_2.b("main.knowView");

        if (pagerAdapter != null) {
            // The visible child page is told it is hidden, so it can stop its own work while this
            // fragment is away.
            KnowTopicBaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
            if (fragment != null) {
                fragment.onFragmentHide();
            }
        }
    }

    /**
     * 切换频道后需要记录上一频道的使用时长
     *
     * @param selectedIndex
     */
    private void switchChannel(int selectedIndex) {
        try {
            // Reselecting the tab that is already open does nothing, so its timer is not
            // restarted.
            if (currentPage != selectedIndex) {
                /* 记录上个页面退出 */
                reportChannelUsage();

                currentPage = selectedIndex;
                // Milliseconds taken from System.nanoTime, which keeps running even if the wall
                // clock is changed. For example, 2,500,000,000 ns is 2500 ms.
                pageStartTime = System.nanoTime() / 1000000L;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reportChannelUsage() {
        try {
            // Nothing is reported unless a channel is being timed. A duration of zero or less is
            // dropped. An exception, including an index past the end of categories, is caught and
            // only printed.
            if (currentPage != -1 && pageStartTime != -1L) {
                JSONObject jsonObject = new JSONObject();
                long pageTime = System.nanoTime() / 1000000L - pageStartTime;
                if (pageTime <= 0L)
                    return;
                jsonObject.put("use_time_ms", pageTime);
                StatisticsUtils.logEvent("channel_exit", (int) categories.get(currentPage).id, 27, 0, "",
                                  jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPageEnter() {
        popupEnabled = true;
        currentPage = viewPager.getCurrentItem();
        pageStartTime = System.nanoTime() / 1000000L;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("path", "cn.ralvitor.ecalendar.know.home.KnowHomeFragment");
            jsonObject.put("action", "enter");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PeacockManager.getInstance(getActivity(), AppConfig.peacockAppKey).onEvent(getActivity(),
                                                                                 "act-access",
                                                                                 jsonObject);
        com.d.a.b_2.a("main.knowView");

        loadRcmdPopup();

        if (pagerAdapter != null) {
            KnowTopicBaseFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
            if (fragment != null) {
                fragment.onFragmentShow();
            }
        }
    }

    public void onEventMainThread(final PlayStateEvent evt) {
        if (evt.state == 0) {
            // The event can arrive before initViews has run.
            if (playingIcon == null) {
                return;
            }
            RelativeLayout.LayoutParams searchParams = (RelativeLayout.LayoutParams) searchBar.getLayoutParams();
            // Only play state 3 animates and shows the icon. The search bar's right margin is then
            // dropped to 0 so it sits next to the icon. In any other state the margin is 16 dp.
            // The icon's drawable must be an AnimationDrawable, or the cast throws.
            if (KnowMediaService.player != null && KnowMediaService.player.getState() == 3) {
                ((AnimationDrawable) playingIcon.getDrawable()).start();
                playingIcon.setVisibility(View.VISIBLE);
                searchParams.rightMargin = 0;
                searchBar.setLayoutParams(searchParams);
            } else {
                ((AnimationDrawable) playingIcon.getDrawable()).stop();
                playingIcon.setVisibility(View.GONE);
                searchParams.rightMargin = CommonUtils.dip2px(getActivity(), 16.0F);
                searchBar.setLayoutParams(searchParams);
            }
        }
    }

    public void onEventMainThread(RcmdPopupEvent evt) {
        if (evt != null) {
            loadRcmdPopup();
        }
    }

    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            case 10086:
                reportPageView();
                break;
            default:
                break;
        }

    }


    private void adjustTabScroll() {
        // Height covered above the pager: status bar plus 46 dp and 40 dp bars. At 3x density with
        // a 75 px status bar this is 75 + 138 + 120 = 333 px. The visible width is the screen
        // width minus 50 dp.
        int top_padding = CommonUtils.getStatusBarHeight(getContext()) + CommonUtils.dip2px(getContext(), 46.0F)
                + CommonUtils.dip2px(getContext(), 40.0F);
        int all_width = AppConfig.screenWidth - CommonUtils.dip2px(getContext(), 50.0F);
        ExposureTracker.checkExposure(viewPager, top_padding, all_width);

    }

    public void onSearchKeywordChanged(String title) {
    }

    private void updateCircleColor(){
        if (redPointView != null) {
            int defColor;
            // One named background uses a fixed dot color; every other background follows the
            // theme color.
            if ("bg_yanzhi_default".equals(AppSettings.getInstance(getActivity())
                            .getSkinName())) {
                defColor = getResources().getColor(R.color.color_7FAEF8);
            } else {
                defColor = AppConfig.themeColor;
            }
            redPointView.setRoundColor(defColor);
        }
    }

    public void onEventMainThread(SearchHintEvent evt) {
        if (evt != null) {
            loadSearchHints(true);
        }
    }

}
