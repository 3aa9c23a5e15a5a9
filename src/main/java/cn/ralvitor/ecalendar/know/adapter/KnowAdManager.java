/*
 * Builds an ad header with a grid of recommended entries above a paged banner with dot indicators.
 * Both are filled from JSON that the PeacockManager SDK returns for ad slot 59 under the keys
 * "rcmd_list" and "rcmd_banner". The constructor inflates the views and renders the data the SDK
 * already holds. refreshFromNetwork later fetches on a worker thread and posts the two strings to
 * a main-thread handler, which renders them through the same showAdData path. showAdData keeps
 * banners and bannerViews in the same order, so one page index picks both a view and its AdBean.
 */
package cn.ralvitor.ecalendar.know.adapter;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.customviews.ETBannerView;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.psea.sdk.PeacockManager;

import java.util.ArrayList;
import java.util.List;

public class KnowAdManager {
    private Activity activity;

    private OnAdDataListener listener;
    private LinearLayout container;
    private ETBannerView bannerView;
    /**
     * Banner ads from the last parsed banner JSON. They are kept when a later call gets an empty
     * banner string, and they are indexed in step with bannerViews.
     */
    private List<AdBean> banners;
    private LinearLayout indicatorContainer;
    private View bannerContainer;
    /**
     * One inflated ETADLayout per banner. The list is cleared and rebuilt on every successful
     * banner parse, so a refresh does not append duplicates.
     */
    private ArrayList<View> bannerViews = new ArrayList<>();
    private RecyclerView topicEntryList;
    private GridLayoutManager entryLayoutManager;

    public KnowAdManager(Activity activity, OnAdDataListener listener) {
        this.activity = activity;
        // The views must exist before loadAdData runs, because showAdData writes into them
        // straight away.
        initViews();
        loadAdData();
        this.listener=listener;
    }

    private void initViews() {
        // Inflated without a parent; the caller attaches this root through getView.
        container = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.layout_know_ad, null);
        indicatorContainer = (LinearLayout) container.findViewById(R.id.apps_indicator);
        bannerContainer = container.findViewById(R.id.banner_container);
        bannerView = (ETBannerView) container.findViewById(R.id.know_rcmd_banner_view);
        topicEntryList = (RecyclerView) container.findViewById(R.id.topic_entry_list);
        // The cast assumes the list already has a GridLayoutManager; showAdData changes its span
        // count later.
        entryLayoutManager = (GridLayoutManager) topicEntryList.getLayoutManager();
        // Spreads the entry items evenly across the screen width
        topicEntryList.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Width of one entry, measured once from the first item offered and reused for every
            // later item.
            int itemWidth;

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (itemWidth == 0) {
                    // UNSPECIFIED specs let the item report its natural width, whatever the grid
                    // cell size.
                    view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    itemWidth = view.getMeasuredWidth();
                }
                int spanCount = entryLayoutManager.getSpanCount();
                int spaceCount = spanCount + 1;
                // Worked example: a screen 1080 wide with 4 spans and items 180 wide gives (1080 -
                // 720) / 5 = 72, which is halved below to 36.
                int itemSpace = (AppConfig.screenWidth - spanCount * itemWidth) / spaceCount;
                itemSpace /= 2;
                // Each item gets half the gap on both sides, and the list gets the same half gap
                // as side padding. The edge gaps (36 + 36) therefore match the gaps between items
                // (36 + 36), 72 px each. If the items are wider than their share of the screen,
                // itemSpace goes negative.
                view.setPadding(itemSpace, view.getPaddingTop(), itemSpace, view.getPaddingBottom());
                parent.setPadding(itemSpace,parent.getPaddingTop(),itemSpace,parent.getPaddingBottom());
            }
        });
        // Keeps the banner at a 3.125:1 width-to-height ratio; 1080 px wide gives (int) 345.6 =
        // 345 px tall.
        int height = (int) (AppConfig.screenWidth / 3.125);
        ((RelativeLayout.LayoutParams) bannerView.getLayoutParams()).height = height;
        LinearLayoutManager indicatorLayoutManager = new LinearLayoutManager(activity);
        indicatorLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        bannerView.setADLongTime(5000);

        bannerView.setIndicatorListener(new ETBannerView.IndicatorListener() {
            @Override
            public void onPageSelected(int position) {
                // Indices past the banner list are ignored. With one banner there are no dots, so
                // the loop stops early and updateBannerHeight still runs.
                if (banners == null || position >= banners.size())
                    return;
                // showAdData added the dots in banner order, so child i is the dot for banner i.
                for (int i = 0; i < banners.size(); i++) {
                    ImageView iv = (ImageView) indicatorContainer.getChildAt(i);
                    if (iv == null)
                        break;
                    if (i == position) {
                        iv.setImageResource(R.drawable.banner_point_g_sel);
                    } else {
                        iv.setImageResource(R.drawable.banner_point_g_bg);
                    }
                }
                // Runs on every page change, so each newly shown banner is passed to the exposure
                // tracker.
                updateBannerHeight();
            }

            @Override
            public void onPageClick(int position) {
                // The index is checked against banners only. bannerViews is built from that same
                // list in the same order, so a valid index is valid for both.
                if (banners == null || position >= banners.size()) {
                    return;
                }
                ((ETADLayout) bannerViews.get(position)).handleAdClick(banners.get(position));
            }
        });
    }

    /**
     * Changes no size. It passes the banner view to ExposureTracker with two pixel values: the
     * status bar height plus 86dp, and the screen height minus 50dp.
     */
    private void updateBannerHeight() {
        int headerHeight = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 46) + CommonUtils.dip2px(activity, 40);
        int height = AppConfig.screenHeight - CommonUtils.dip2px(activity, 50);
        ExposureTracker.trackExposure(bannerView, headerHeight, height);
    }

    private void loadAdData() {
        // Reads the JSON the SDK already holds for slot 59 without a network call, so the header
        // can render before any refreshFromNetwork completes.
        PeacockManager peacockManager = PeacockManager.getInstance(activity, AppConfig.peacockAppKey);
        String rcmdListResult = peacockManager.getCommonADJSONData(activity, 59, "rcmd_list");
        MLog.d("rcmdListResult json: " + rcmdListResult);
        String bannerResult = peacockManager.getCommonADJSONData(activity, 59, "rcmd_banner");
        MLog.d("banner json: " + bannerResult);
        showAdData(rcmdListResult, bannerResult);
    }

    /**
     * Renders both sections from raw JSON strings. A null or empty string leaves its section as it
     * was.
     */
    private void showAdData(String rcmdListResult, String bannerResult) {
        AdList adList;
        List<AdBean> rcmdList = null;
        AppPreferences2 ap = AppPreferences2.getInstance(activity);
        // The assignments run left to right and stop at the first failure. rcmdList stays null if
        // the string is empty or fails to parse; otherwise it holds the parsed items, which may be
        // empty. Only a non-empty list shows the grid.
        if (!TextUtils.isEmpty(rcmdListResult) &&
                (adList = AdList.parse(rcmdListResult, ap)) != null &&
                (rcmdList = adList.items) != null &&
                rcmdList.size() != 0) {
            // At most four columns: 5 entries give 4 columns that wrap to a second row, and 2
            // entries give 2 columns that the item decoration spreads across the width.
            entryLayoutManager.setSpanCount((rcmdList.size() > 3) ? 4 : rcmdList.size());
            topicEntryList.setVisibility(View.VISIBLE);
            TopicEntryAdapter entryAdapter = new TopicEntryAdapter(rcmdList);
            topicEntryList.setAdapter(entryAdapter);
        }
        if (!TextUtils.isEmpty(bannerResult)) {
            AdList bannerList = AdList.parse(bannerResult, ap);
            // banners is overwritten here even when the parsed items are null or empty. It stays
            // untouched only when bannerResult itself is empty.
            if (bannerList != null && (banners = bannerList.items) != null && banners.size() != 0) {
                bannerContainer.setVisibility(View.VISIBLE);
                bannerViews.clear();
                for (int i = 0; i < banners.size(); i++) {
                    ETADLayout layout = (ETADLayout) LayoutInflater.from(activity)
                            .inflate(R.layout.item_know_banner, bannerView, false);
                    ETNetworkImageView banner = (ETNetworkImageView) layout.findViewById(R.id.image_view);
                    AdBean adBean = banners.get(i);
                    banner.loadImage(adBean.imageUrl, -1);
                    layout.setAdEventData(adBean.id, 27, 0);
                    // The second stats field carries the 1-based slot, e.g. "-1.1.1" for the first
                    // banner.
                    layout.setStatsInfo("", "-1.1." + (i + 1), "");
                    bannerViews.add(layout);
                }
                indicatorContainer.removeAllViews();
                // A single banner gets no dots; onPageSelected copes because getChildAt then
                // returns null.
                if (banners.size() > 1) {
                    // One LayoutParams instance is shared by all dots: 8dp square with a 4dp left
                    // margin.
                    LinearLayout.LayoutParams dotLayoutParams = new LinearLayout.LayoutParams(CommonUtils.dip2px(activity, 8), CommonUtils.dip2px(activity, 8));
                    dotLayoutParams.leftMargin = CommonUtils.dip2px(activity, 4);
                    for (int i = 0; i < banners.size(); i++) {
                        ImageView dot = new ImageView(activity);
                        if (i == 0) {
                            dot.setImageResource(R.drawable.banner_point_g_sel);
                        } else {
                            dot.setImageResource(R.drawable.banner_point_g_bg);
                        }
                        dot.setLayoutParams(dotLayoutParams);
                        indicatorContainer.addView(dot);
                    }
                }
                // The banner receives the view list only after every view has been built.
                bannerView.setADCustomView(bannerViews);
            }
        }
        // Hides the whole header when neither section has been made visible.
        container.setVisibility(topicEntryList.getVisibility() == View.VISIBLE|| bannerContainer.getVisibility()==View.VISIBLE ?View.VISIBLE:View.GONE);
        if(listener!=null){
            // rcmdList may be null or empty here, and banners may be null, empty or carried over
            // from an earlier call.
            listener.onAdDataLoaded(rcmdList,banners);
        }
    }

    public View getView() {
        return container;
    }

    /**
     * Forwards a parent layout and a list to the banner view's bindScrollParent.
     */
    public void attachToScroll(ViewGroup paramLayout, ListView list) {
        bannerView.bindScrollParent(paramLayout, list);
    }

    public interface OnAdDataListener{
      void onAdDataLoaded(List<AdBean> topics,List<AdBean> banners);
    }

    /**
     * Bound to the main looper, so showAdData touches views on the UI thread even when the data
     * came from refreshFromNetwork's worker thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            String rcmdListResult = bundle.getString(KEY_RCMD_LIST);
            String bannerResult = bundle.getString(KEY_RCMD_BANNER);
            showAdData(rcmdListResult, bannerResult);
        }
    };

    /**
     * Bundle keys written by refreshFromNetwork and read back by the handler.
     */
    private final static String KEY_RCMD_LIST = "KEY_RCMD_LIST";
    private final static String KEY_RCMD_BANNER = "KEY_RCMD_BANNER";

    public void refreshFromNetwork() {
        final PeacockManager peacockManager = PeacockManager.getInstance(activity, AppConfig.peacockAppKey);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs the network call for slot 59 on this worker thread, and only then reads the
                // two keys.
                peacockManager.getCommonADJSONDataNet(activity, 59);
                String rcmdListResult = peacockManager.getCommonADJSONData(activity, 59, "rcmd_list");
                String bannerResult = peacockManager.getCommonADJSONData(activity, 59, "rcmd_banner");

                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString(KEY_RCMD_LIST, rcmdListResult);
                bundle.putString(KEY_RCMD_BANNER, bannerResult);
                msg.setData(bundle);
                // The strings travel in the message bundle; views change only when the handler
                // runs on the main thread.
                handler.sendMessage(msg);
            }
        }).start();
    }
}
