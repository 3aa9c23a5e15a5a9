/*
 * Shows the details page of one topic, identified by the "item_id" intent extra; without that
 * extra the activity closes at once. onCreate builds the views and a header pager whose three tabs
 * are an intro web page, a section list and comments, creates the KnowArtsLoader and starts a
 * load. The loader callbacks post message 1 (with the bean) or message 2 (failure or cancel) to
 * messageHandler. handlerMessage then either calls showDetails or shows the empty layout.
 * showDetails binds the header, the share data and the purchase bar, and passes the bean to all
 * three fragments. EventBus events reload the page after a purchase or a login change, restyle the
 * title bar, or refresh the comments.
 */
package cn.ralvitor.ecalendar.know.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.BuySuccessEvent;
import cn.ralvitor.ecalendar.event.busEvent.ArticleCommentedEvent;
import cn.ralvitor.ecalendar.bean.TongjiData;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleTradeBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowArtsItemDetailsBean;
import cn.ralvitor.ecalendar.bean.gson.know.TransSectionsBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.common.view.hvp.MagicHeaderViewPager;
import cn.ralvitor.ecalendar.know.KnowDataManager;
import cn.ralvitor.ecalendar.know.adapter.KnowTopicDetailFragment;
import cn.ralvitor.ecalendar.know.adapter.TopicDetailFragment;
import cn.ralvitor.ecalendar.know.adapter.TopicHeadHolder;
import cn.ralvitor.ecalendar.know.adapter.TopicWebFragment;
import cn.ralvitor.ecalendar.know.net.KnowArtsLoader;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.event.SyncEvent;
import cn.ralvitor.ecalendar.sync.event.LoginStateEvent;
import cn.ralvitor.ecalendar.sync.account.AccountUtils;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.life.pager.TitleFragmentPagerAdapter;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.tools.wallet.PayDialog;
import cn.ralvitor.ecalendar.view.viewpagerindicator.TabPageIndicator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class KnowTopicDetailsActivity extends EFragmentActivity
        implements View.OnClickListener, HandlerHelper.MessageCallback {
    private Activity activity;
    //顶部背景
    private RelativeLayout gradientBg, titleBar;
    /**
     * A header pager built in code and added to contentLayout. Its header scroll drives the
     * title-bar alpha and exposure tracking.
     */
    private MagicHeaderViewPager magicHeaderPager;
    private LinearLayout contentLayout;

    //顶部title和按钮
    private ETIconButtonTextView backButton, refreshButton, shareButton;
    /**
     * The cover header stays invisible until showDetails binds the first successful result, and it
     * is hidden again on a cancelled load.
     */
    private TopicHeadHolder headerView;

    private Animation rotateAnimation;
    private LoadingView loadingView;
    private LinearLayout emptyLayout;
    private TextView emptyText;

    private TopicWebFragment introFragment; // 详情，即内页
    private TopicDetailFragment sectionFragment;
    private KnowTopicDetailFragment commentFragment; // 评论
    private TitleFragmentPagerAdapter pagerAdapter;
    private FrameLayout bottomLayout;
    private LinearLayout hasTryLayout, buyLayout, noTryLayout, buyLayout2;
    private TextView priceText, originPriceText, priceText2, originPriceText2, tryText;

    private PayDialog walletDialog;

    /**
     * These must match the fragment order in initFragments (intro 0, sections 1, comments 2);
     * onTabSelected relies on them.
     */
    private final int sectionTabIndex = 1, commentTabIndex = 2;
    private int statusBarHeight = 0;
    /**
     * The last non-null bean from a successful load; it is null before then. The buy, try and
     * resume-statistics checks all read it.
     */
    private KnowArtsItemDetailsBean detailBean;
    /**
     * Set by loadData and cleared by every loader callback. The empty-layout retry tap only starts
     * a load while this is false.
     */
    private boolean loadingData=false;
    private ArrayList<Fragment> fragments=new ArrayList<>();
    /**
     * The tab selected when the fragments are installed. Nothing in this class changes it from 0,
     * so the intro tab opens first.
     */
    private int pageIndex=0;
    private HandlerHelper.MessageHandler messageHandler=new HandlerHelper.MessageHandler(this);
    private KnowArtsLoader topicPresenter;
    /**
     * -1 means the intent carried no item id.
     */
    private long itemId=-1;
    /**
     * The share fields stay empty until showDetails finds a non-empty sharelink; the share click
     * does nothing while shareUrl is empty.
     */
    private String shareUrl="";
    private String shareTitle="";
    private String shareSubtitle="";
    private String shareCover="";
    /**
     * The {"topic_id": itemId} payload attached to every statistics event logged by this activity.
     */
    private JSONObject statJson;
    private int backgroundType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_know_topic_details);
        // The value is -1 when the extra is missing, which triggers the early close below.
        itemId=getIntent().getLongExtra("item_id",-1);
        settingsPrefs = AppPreferences2.getInstance(this);
        // Any exception here is swallowed, leaving statJson as an object without the id rather
        // than null.
        try {
            statJson = new JSONObject();
            statJson.put("topic_id",itemId);
        }catch (Exception e){}
        // Returning before EventBus registration and view setup means nothing else is initialised
        // for an invalid id.
        if(itemId==-1){
            close();
            return;
        }
        KnowDataManager.getInstance(KnowTopicDetailsActivity.this).updateItemState(itemId,0);
        activity=this;
        statusBarHeight = CommonUtils.getStatusBarHeight(getApplicationContext());
        backgroundType = getBackgoundImage();
        // Registration lets the onEvent and onEventMainThread methods below receive events; it is
        // undone in onDestroy.
        EventBus.getDefault().register(this);
        // The order matters. initViews creates loadingView and, through initHeaderPager, the
        // pagerAdapter. The loader callbacks use the first, initFragments needs the second, and
        // the load starts only after both exist.
        initViews();
        initPresenter();
        initFragments();
        loadData(itemId,false);
    }

    private void initViews() {
        backButton = (ETIconButtonTextView)findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        // No click listener is set on refresh; the loader callbacks only hide it and clear its
        // animation.
        refreshButton = (ETIconButtonTextView) findViewById(R.id.btn_refresh);
        shareButton = (ETIconButtonTextView)findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this);
        // Configures an endless, constant-speed spin.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_cycle);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        gradientBg = (RelativeLayout)findViewById(R.id.rl_jianbian_bg);
        titleBar = (RelativeLayout)findViewById(R.id.rl_1);

        // With an immersive status bar, the title bar and gradient extend under it: the height is
        // the status bar plus 46dp, for example 72+138 = 210px at density 3.
        if (immersiveStatusBar) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppConfig.screenWidth,statusBarHeight+ CommonUtils.dip2px(activity,46f));
            titleBar.setLayoutParams(params);
            gradientBg.setLayoutParams(params);
        }
        // The same choice is made again in onEvent(SyncEvent), so the title bar follows later
        // changes.
        if (backgroundType == 1) {
            setThemeOnly(titleBar);
        } else {
            titleBar.setBackgroundColor(AppConfig.themeColor);
        }

        bottomLayout = (FrameLayout) findViewById(R.id.ll_bottom);
        hasTryLayout = (LinearLayout) findViewById(R.id.ll_has_try);
        tryText = (TextView) findViewById(R.id.text_try);
        tryText.setOnClickListener(this);
        buyLayout = (LinearLayout) findViewById(R.id.ll_buy);
        buyLayout.setOnClickListener(this);
        priceText = (TextView) findViewById(R.id.text_prise);
        originPriceText = (TextView) findViewById(R.id.text_prise_origin);
        // The strike-through flag is ORed into the existing paint flags so that the flags already
        // set stay in place.
        originPriceText.getPaint().setFlags(originPriceText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        noTryLayout = (LinearLayout) findViewById(R.id.ll_no_try);
        buyLayout2 = (LinearLayout) findViewById(R.id.ll_buy_2);
        buyLayout2.setOnClickListener(this);
        priceText2 = (TextView) findViewById(R.id.text_prise_2);
        originPriceText2 = (TextView) findViewById(R.id.text_prise_origin_2);
        originPriceText2.getPaint().setFlags(originPriceText2.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty);
        emptyLayout.setOnClickListener(this);
        emptyText = (TextView) findViewById(R.id.text_empty);
        loadingView = (LoadingView)findViewById(R.id.loading);
        headerView = new TopicHeadHolder(activity);
        headerView.getView().setVisibility(View.INVISIBLE);
        if (headerView.getCoverImage() != null) {
            headerView.getCoverImage().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                }
            });
        }
        initHeaderPager();
    }

    private void initHeaderPager(){
        // The anonymous subclass supplies the tab strip: it inflates a 40dp row with an evenly
        // spaced TabPageIndicator and registers it as both the tabs area and the sliding tab
        // strip.
        magicHeaderPager = new MagicHeaderViewPager(activity){
            @Override
            protected void initTabsArea(LinearLayout linearLayout) {
                ViewGroup tabs = (ViewGroup)LayoutInflater.from(activity).inflate(R.layout.life_user_pager_tabs,null);
                linearLayout.addView(tabs,new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,CommonUtils.dip2px(activity,40.0f)));
                TabPageIndicator tabPageIndicator = (TabPageIndicator)tabs.findViewById(R.id.indicator);

                tabPageIndicator.setIsAverageView(true);
                tabPageIndicator.setIndicatorWidthSelfAdaption(true);
                tabPageIndicator.setColors(getResources().getColor(R.color.color_333333),
                        getResources().getColor(R.color.trans));
                tabPageIndicator.setTextSize(16);
                tabPageIndicator.setSelectTextSize(18);
                tabPageIndicator.setOnTabReselectedListener(new TabPageIndicator.OnTabReselectedListener() {
                    @Override
                    public void onTabReselected(int i) {
                    }

                    @Override
                    public void onTabSelected(int pos) {
                    }
                });

                this.setTabsArea(tabs);
                this.setPagerSlidingTabStrip(tabPageIndicator);
            }
        };
        // The offset equals the title-bar height computed in initViews: the status bar (only when
        // immersive) plus 46dp.
        magicHeaderPager.setTopOffset((immersiveStatusBar?statusBarHeight:0)+CommonUtils.dip2px(activity,46f));
        magicHeaderPager.setOnHeaderScrollListener(new MagicHeaderViewPager.OnHeaderScrollListener() {
            @Override
            public void onScroll(int scrolledY, int maxY) {
                // Every header scroll recomputes the title-bar transparency; exposure tracking is
                // rerun only once scrolling finishes.
                updateHeaderAlpha();
            }

            @Override
            public void onScrollEnd(int scrolledY, int maxY) {
            }

            @Override
            public void onScrollFinished() {
                alignHeader();
            }
        });
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        contentLayout.addView(magicHeaderPager,layoutParams);
        pagerAdapter = new TitleFragmentPagerAdapter(getSupportFragmentManager());
        magicHeaderPager.setPagerAdapter(pagerAdapter);
        magicHeaderPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Gestures are enabled only while the first (intro) tab is showing.
                setIsGestureViewEnable(position==0);
                onTabSelected(position);
            }


            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        magicHeaderPager.addHeaderView(headerView.getView());
    }

    /**
     * This can be called again safely. The list is cleared and the existing fragment instances are
     * reused, so the adapter never holds duplicates. The title array must follow the same order as
     * the fragments. Any exception is printed, and the pager keeps its previous state.
     */
    private void initFragments(){
        try{
            fragments.clear();
            if(introFragment==null){
                introFragment=TopicWebFragment.newInstance();
            }
            fragments.add(introFragment);
            if(sectionFragment==null){
                sectionFragment = TopicDetailFragment.newInstance(itemId);
            }
            fragments.add(sectionFragment);
            if(commentFragment==null){
                commentFragment = KnowTopicDetailFragment.newInstance(itemId);
            }
            fragments.add(commentFragment);
            String[] titles = {
                    getResources().getString(R.string.btn_detial),
                    getResources().getString(R.string.know_section),
                    getResources().getString(R.string.know_comment),
            };
            pagerAdapter.setTitles(titles);
            pagerAdapter.setFragments(fragments);
            // The strip is null until initTabsArea has run. Notifying it is what makes the new
            // titles appear.
            if(magicHeaderPager.getPagerSlidingTabStrip()!=null){
                magicHeaderPager.getPagerSlidingTabStrip().notifyDataSetChanged();
            }
            magicHeaderPager.getViewPager().setCurrentItem(pageIndex,false);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Uses the absolute window y of the header, which grows as the header scrolls up. Within 40dp
     * the bar is fully transparent over the gradient. Past that, alpha is y/120dp capped at 1. At
     * density 3, y = -180 gives 180/360 = 0.5, so alpha is 127; y = -500 gives 1.39, capped to
     * alpha 255.
     */
    private void updateHeaderAlpha(){
        int[] loc = new int[2];
        headerView.getView().getLocationInWindow(loc);
        float x = loc[1];
        x=Math.abs(x);


        float percent;
        if (x<= CommonUtils.dip2px(activity,40f)){
            if (titleBar.getBackground() != null) {
                titleBar.getBackground().setAlpha(0);
            }
            gradientBg.setVisibility(View.VISIBLE);
        }else {
            gradientBg.setVisibility(View.GONE);
            percent=x/ CommonUtils.dip2px(activity,40f+80f);
            percent=percent>=1f?1f:percent;
            if (titleBar.getBackground() != null) {
                titleBar.getBackground().setAlpha((int) (percent * 255));
            }
        }
    }

    private void initPresenter() {
        topicPresenter=new KnowArtsLoader();
        // Success posts message 1 with the bean, failure posts 2 with 0, and cancel posts 2 with
        // 1; handlerMessage turns these into UI. Every callback clears loadingData so that a retry
        // can start.
        topicPresenter.setCallback(new BaseApi.ProgressCallback(){

            @Override
            public void onStart(Object ret) {
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Object ret) {
                loadingData=false;
                KnowArtsItemDetailsBean bean=(KnowArtsItemDetailsBean)ret;
                messageHandler.obtainMessage(1,bean).sendToTarget();
            }

            @Override
            public void onFailure(Object ret) {
                loadingData=false;
                messageHandler.obtainMessage(2,0).sendToTarget();
            }

            @Override
            public void onCancel(Object ret) {
                loadingData=false;
                messageHandler.obtainMessage(2,1).sendToTarget();
            }

            @Override
            public void onProgress(Object ret) {
                loadingData=false;
                if(refreshButton!=null){
                    refreshButton.setVisibility(View.GONE);
                    refreshButton.clearAnimation();
                }
                loadingView.hide();
            }

            @Override
            public void onFinish() {
                loadingData=false;
                if(refreshButton!=null){
                    refreshButton.setVisibility(View.GONE);
                    refreshButton.clearAnimation();
                }
                loadingView.hide();
            }

        });
    }

    /**
     * The refresh flag is passed straight to the loader; this class always calls it with false.
     */
    private void loadData(long id,boolean refresh){
        loadingData=true;
        topicPresenter.loadDetails(activity,id,refresh);
    }

    @Override
    public void handlerMessage(Message msg) {
        // Messages that arrive after the activity is finishing or inactive are dropped, so the
        // views are never updated then.
        if(isFinishing()||!isActive)
            return;
        switch (msg.what) {
            // A null bean leaves the previous detailBean and the bound views unchanged, but the
            // empty layout is still hidden. The header exposure is rechecked 500 ms later rather
            // than right away.
            case 1:{
                contentLayout.setVisibility(View.VISIBLE);
                if(refreshButton!=null){
                    refreshButton.setVisibility(View.GONE);
                    refreshButton.clearAnimation();
                }
                loadingView.hide();
                KnowArtsItemDetailsBean bean = (KnowArtsItemDetailsBean)msg.obj;
                if (bean != null) {
                    detailBean = bean;
                    showDetails(bean);
                }

                emptyLayout.setVisibility(View.GONE);
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        alignHeader();
                    }
                }, 500l);
            } break;
            // Cancel (1) also hides the header and shows the no-data text; failure (0) shows the
            // load-failed text. The title bar is made opaque because no header is displayed behind
            // it. Tapping the empty layout retries the load.
            case 2:{
                contentLayout.setVisibility(View.GONE);
                if(refreshButton!=null){
                    refreshButton.setVisibility(View.GONE);
                    refreshButton.clearAnimation();
                }
                loadingView.hide();
                // This unboxes the Integer that obtainMessage(2, 0 or 1) stored as obj.
                int type=(int)msg.obj;
                if(type==1){
                    headerView.getView().setVisibility(View.GONE);
                    emptyText.setText(R.string.noData);
                }else {
                    emptyText.setText(R.string.getDataFailed2);
                }
                emptyLayout.setVisibility(View.VISIBLE);
                if (titleBar.getBackground() != null) {
                    titleBar.getBackground().setAlpha(255);
                }
                gradientBg.setVisibility(View.GONE);
            } break;
        }
    }
    /**
     * Requires bean.data to be non-null, because it is dereferenced without a check. The title bar
     * starts transparent over the gradient, matching a header scrolled to the top.
     */
    private void showDetails(KnowArtsItemDetailsBean bean){
        if (titleBar.getBackground() != null) {
            titleBar.getBackground().setAlpha(0);
        }
        gradientBg.setVisibility(View.VISIBLE);
        headerView.getView().setVisibility(View.VISIBLE);
        headerView.bind(bean.data);
        // The share title is the content title plus "|nick" when an author nick exists, so
        // "Cooking" by "Ann" becomes "Cooking|Ann". When content is null, cover and subtitle keep
        // their earlier values.
        if(!TextUtils.isEmpty(bean.data.sharelink)){
            shareButton.setVisibility(View.VISIBLE);
            shareUrl = bean.data.sharelink;
            shareTitle = "";
            if(bean.data.content != null){
                shareTitle += bean.data.content.title;
                shareCover = bean.data.content.cover;
                shareSubtitle = bean.data.content.subtitle;
            }
            if(bean.data.author != null && !TextUtils.isEmpty(bean.data.author.nick)){
                shareTitle += "|"+bean.data.author.nick;
            }
            StatisticsUtils.logEvent("view",-205,27,0,"", statJson.toString());
        }else{
            shareButton.setVisibility(View.GONE);
        }
        ArticleTradeBean trade = bean.data.trade;
        // The purchase bar appears only when trade exists, buy_status is 0 and price > 0; a price
        // of 9.9 is shown as "¥9.9".
        if(trade!=null&&trade.buy_status==0&&trade.price>0){
            bottomLayout.setVisibility(View.VISIBLE);
            // can_try == 1 selects the layout with a trial button. Its label depends on
            // section_type: 1 gives the listen wording, and anything else gives the watch wording.
            if(bean.data.can_try == 1){
                hasTryLayout.setVisibility(View.VISIBLE);
                noTryLayout.setVisibility(View.GONE);
                if(bean.data.section_type == 1){
                    tryText.setText("免费试听");
                }else {
                    tryText.setText("免费试看");
                }
                priceText.setText("¥"+trade.price);
                originPriceText.setVisibility(View.GONE);
                // The struck-through original price shows only when trade_status is 2 and
                // origin_price > 0. The no-trial layout prefixes it with the "原价：" label.
                if(trade.trade_status==2 && trade.origin_price>0){
                    originPriceText.setVisibility(View.VISIBLE);
                    originPriceText.setText("¥"+trade.origin_price);
                }
                StatisticsUtils.logEvent("view",-206,27,0,"", statJson.toString());
            }else {
                hasTryLayout.setVisibility(View.GONE);
                noTryLayout.setVisibility(View.VISIBLE);
                priceText2.setText("¥"+trade.price);
                originPriceText2.setVisibility(View.GONE);
                if(trade.trade_status==2 && trade.origin_price>0){
                    originPriceText2.setVisibility(View.VISIBLE);
                    originPriceText2.setText("原价：¥"+trade.origin_price);
                }
            }
            StatisticsUtils.logEvent("view",-201,27,0,"", statJson.toString());
        }else {
            bottomLayout.setVisibility(View.GONE);
        }

        // The intro tab gets detail_url, or an empty string when there is no content.
        if(introFragment!=null){
            if(bean.data.content!=null){
                introFragment.setContent(bean.data.content.detail_url);
            }else {
                introFragment.setContent("");
            }
        }
        if(sectionFragment!=null){
            sectionFragment.setDetailBean(bean);
        }
        if(commentFragment!=null){
            commentFragment.setDetails(bean);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            this.close();
        } else if (v == buyLayout || v == buyLayout2) {
            if (AccountUtils.isLogin(activity)) {
                if (null != detailBean && detailBean.data.trade != null && detailBean.data.content != null && detailBean.data.trade.price > 0) {

                    // JSON errors are printed, and the statistics args may then hold only the
                    // fields that were put before the failure.
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("topic_id", detailBean.data.id);
                        obj.put("price", detailBean.data.trade.price);
                    } catch (JSONException |NullPointerException e) {
                        e.printStackTrace();
                    }
                    TongjiData tongjiData = new TongjiData();
                    tongjiData.action = "pay_success";
                    tongjiData.contentId = -203;
                    tongjiData.module = 27;
                    tongjiData.args = obj.toString();

                    // The pay dialog is created once and reused; each click refreshes its item,
                    // price and statistics data before showing it.
                    if (walletDialog == null) {
                        walletDialog = new PayDialog(activity);
                    }
                    // The price is passed as its string form, so 9.9 becomes "9.9".
                    walletDialog.setItem(detailBean.data.content.title, detailBean.data.trade.trade_id, detailBean.data.trade.price + "");
                    walletDialog.setTongjiData(tongjiData);
                    walletDialog.setStatInfo(27, -202, statJson.toString());
                    walletDialog.show();
                }
            } else {
                RegistAndLoginActivity.openLogin(activity, getResources().getString(R.string.please_login));
            }
            if (null != detailBean && detailBean.data.trade != null && detailBean.data.content != null && detailBean.data.trade.price > 0) {
                StatisticsUtils.logEvent("click", -201, 27, 0, "", statJson.toString());
            }
        } else if (v == emptyLayout) {
            if(!loadingData){
                loadData(itemId, false);
            }
        } else if (v == shareButton){
            if(!TextUtils.isEmpty(shareUrl)){
                StatisticsUtils.logEvent("click",-205,27,0,"", statJson.toString());
                ShareDialog shareDialog = new ShareDialog(activity);
                shareDialog.setShareContent(shareTitle,shareSubtitle,shareCover,shareUrl);
                shareDialog.show();
            }
        } else if (v == tryText) {
            if (detailBean != null && detailBean.data.arts.content.size() > 0) {
                StatisticsUtils.logEvent("click", -206, 27, 0, "", statJson.toString());
                ArrayList<ArticleBean> beans = detailBean.data.arts.content;
                for (int i = 0; i < beans.size(); i++) {
                    ArticleBean bean = beans.get(i);
                    if (bean.can_try == 1) {
                        Intent intent = new Intent(activity,KnowClassDetailActivity.class);
                        intent.putExtra("item_id",bean.id);
                        intent.putExtra("topic_id",itemId);
                        if(bean.section_type!=0){
                            if(sectionFragment!=null){
                                TransSectionsBean mBean = sectionFragment.adapter.getSectionsBean();
                                if(mBean!=null){
                                    mBean.current_position=i;
                                    String jsonString = TransSectionsBean.toJson(mBean);
                                    intent.putExtra("str_content",jsonString);
                                }
                            }
                        }
                        activity.startActivity(intent);
                        return;
                    }
                }
            }
        }
    }
    /**
     * Under EventBus onEvent naming, this runs on the posting thread. It hides the bar and reloads
     * so the page shows the new trade state.
     */
    public void onEvent(BuySuccessEvent event) {
        if(event != null){
            bottomLayout.setVisibility(View.GONE);
            CommonUtils.showToast(activity,activity.getResources().getString(R.string.know_buy_success));
            loadData(itemId,false);
        }
    }

    /**
     * Only state 0 triggers a reload; the bar is hidden until the new result decides whether it
     * should show.
     */
    public void onEventMainThread(LoginStateEvent event) {
        if(event.state==0){
            bottomLayout.setVisibility(View.GONE);
            loadData(itemId,false);
        }
    }

    /**
     * This re-reads getBackgoundImage instead of the cached backgroundType, applying the same rule
     * as initViews.
     */
    public void onEvent(SyncEvent e) {
        if (e != null && titleBar != null) {
            if (getBackgoundImage() == 1) {
                setThemeOnly(titleBar);
            } else{
                titleBar.setBackgroundColor(AppConfig.themeColor);
            }
        }
    }

    /**
     * A new comment only reloads the first comment page; the rest of the page is not reloaded.
     */
    public void onEventMainThread(ArticleCommentedEvent event){
        if(event==null)
            return;
        if(commentFragment!=null){
            commentFragment.reloadFirstPage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The intro fragment's lifecycle is forwarded by hand here, in onPause and in onDestroy. A
     * page view is logged on every resume. The bar view statistic is logged only on a return from
     * pause, not on the first resume, and only when the bar is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(introFragment!=null){
            introFragment.onResume();
        }
        setExitStatistics("exit",-2,27,0,"", statJson.toString(), "");
        StatisticsUtils.logEvent("page_view",-2,27,0,"", statJson.toString());
        if(paused){
            paused=false;
            if(bottomLayout.getVisibility()==View.VISIBLE){
                if(null != detailBean && detailBean.data.trade != null && detailBean.data.content != null && detailBean.data.trade.price <= 0){
                    StatisticsUtils.logEvent("view",-203,27,0,"", statJson.toString());
                } else {
                    StatisticsUtils.logEvent("view",-201,27,0,"", statJson.toString());
                }
            }
        }
    }
    /**
     * Set in onPause, then read and cleared in onResume.
     */
    boolean paused=false;
    @Override
    protected void onPause() {
        paused=true;
        super.onPause();
        if(introFragment!=null){
            introFragment.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if(introFragment!=null){
            introFragment.onDestroy();
        }
        super.onDestroy();
    }
    @Override
    protected boolean shouldAllowGesture() {
        return true;
    }

    /**
     * The tracked band starts below the title bar and tabs (the status bar plus 86dp) and ends
     * above the 53dp purchase bar when it is visible. At density 3 with a 72px status bar, that is
     * 330 to 1761 on a 1920px screen.
     */
    private void alignHeader() {
        int top = statusBarHeight+CommonUtils.dip2px(activity,86.0f);
        int bot = bottomLayout.getVisibility()==View.VISIBLE? AppConfig.screenHeight- CommonUtils.dip2px(activity,53.0f): AppConfig.screenHeight;
        ExposureTracker.trackExposure(magicHeaderPager.getHeadView(), top, bot);
    }

    /**
     * Tab 0 needs no work. The section and comment fragments are asked to recompute their layout
     * when they are shown.
     */
    private void onTabSelected(int pos) {
        if (pos == sectionTabIndex) {
            if (sectionFragment != null) {
                sectionFragment.scheduleAdjust();
            }
        } else if (pos == commentTabIndex) {
            if (commentFragment != null) {
                commentFragment.postListHeightUpdate();
            }
        }
    }

    /**
     * A back key press goes through close() and is consumed, so the default back handling never
     * runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
