/*
 * Renders a personal "find" page as a list whose header shows the user's avatar, name, VIP and
 * expert badges, a life-circle entry and a wallet link, with history and collection links as
 * footers. onCreateView inflates the layout once and reuses it afterwards. initView wires the
 * header, footers, pull-to-refresh and a scroll listener that fades the nav bar in as the header
 * scrolls away. The hiddenState flag gates which of onResume/onPause and onHiddenChanged reports
 * page enter and exit, and page entry also refreshes the account display and background. List data
 * comes from LifeFindDataManager and is reloaded on each EventBus RefreshEvent. Ads fetched on a
 * background thread return through uiHandler to handlerMessage.
 */
package cn.ralvitor.ecalendar.tools.find;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.CustomCircleView;
import cn.ralvitor.ecalendar.common.ETBaseListView;
import cn.ralvitor.ecalendar.common.ETDropDownListView;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.event.busEvent.RefreshEvent;
import cn.ralvitor.ecalendar.event.busEvent.ReminderClearEvent;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.settings.SettingsActivity;
import cn.ralvitor.ecalendar.settings.UserInfoSettingsActivity;
import cn.ralvitor.ecalendar.settings.skin.DiySkinActivity;
import cn.ralvitor.ecalendar.settings.skin.SkinAssets;
import cn.ralvitor.ecalendar.sign.SignManager;
import cn.ralvitor.ecalendar.sign.SignResult;
import cn.ralvitor.ecalendar.sync.AccountManager;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.account.AccountUtils;
import cn.ralvitor.ecalendar.tools.life.BitmapBlurUtils;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.life.message.LifeMessageActivity;
import cn.ralvitor.ecalendar.tools.pubnotice.LoginNoticeDialog;
import cn.ralvitor.ecalendar.tools.read.CollectListActivity;
import cn.ralvitor.ecalendar.tools.wallet.WalletActivity;
import cn.ralvitor.eloader.image.ETImageView;
import cn.ralvitor.eloader.image.ETNetImageView;
import cn.psea.sdk.PeacockManager;

import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Every click listener in the page is this object, and onClick tells the sources apart by view
 * identity. The MessageCallback side receives messages sent to uiHandler, such as the result of
 * loadTopAd.
 */
public class LifeFindFragment extends Fragment
        implements View.OnClickListener, HandlerHelper.MessageCallback {

    // 记录用于判断用户名字等是否更改了
    private String lastUserId = "";
    /**
     * Holds the value of AccountManager.getAvatar() from the last page entry, not a display name;
     * when it differs from the current value, onPageEnter reloads the avatar.
     */
    private String lastAccountName = "";
    /**
     * Set when a network avatar load fails, so the next onPageEnter retries refreshAvatar even if
     * the uid and avatar URL are unchanged.
     */
    private boolean avatarLoadFailed = false;

    private TextView userNameText;

    private ImageView syncRedDot;
    private ImageView expertBadge;
    private CustomCircleView msgRedPoint;

    private RelativeLayout navbarBgLayout;

    /**
     * Either 0 or 1, drawn once in initView, and used as the index into defaultBackgrounds
     * wherever the header falls back to a default image.
     */
    private int backgroundIndex;

    private ApplicationManager appManager;


    private Activity activity;


    private ETDropDownListView listView;

    /**
     * Supplied by the host through setMainCallback; while it is null, pull-to-refresh shows the
     * login dialog even for a logged-in user instead of starting a sync.
     */
    private MainActivity.MainTabCallback mainCallback;

    /**
     * Created lazily on the first pull-to-refresh that needs it, then reused for later refreshes
     * with the same listeners.
     */
    private LoginNoticeDialog noticeDialog;
    private SignManager signManager;

    public void setMainCallback(MainActivity.MainTabCallback callback) {
        this.mainCallback = callback;
    }

    private LifeFindDataManager lifeFindData;

    private PeacockManager peacockManager;

    private View fragmentView;
    private AppSettings skinManager;
    private AppPreferences2 appPrefs;

    private TextView historyText;
    private TextView collectText;

    private ETADLayout collectFootAd;

    private ETADLayout historyFootAd;
    /**
     * Ensures the delayed exposure pass in onPageEnter is scheduled only on the first page entry
     * of this instance.
     */
    private boolean adRequested = false;
    private LifeFindAdapter listAdapter;
    private ImageView skinButton;

    private ETIconButtonTextView settingButton;
    private TextView titleView;

   

    /**
     * Instance obtained from the application context; it supplies the new-message flag and is
     * passed to AdList.parse.
     */
    private AppPreferences2 settingsPrefs;

    /**
     * The title goes into the arguments bundle, and initView reads it back with getArguments(), so
     * instances created without this factory have no bundle to read from.
     */
    public static LifeFindFragment newInstance(String title) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        LifeFindFragment mineFragment = new LifeFindFragment();
        mineFragment.setArguments(bundle);
        return mineFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // activity must be assigned before initCheckIn and before anything else that uses it. The
        // isRegistered guard keeps the same subscriber from registering with EventBus twice.
        super.onCreate(savedInstanceState);
        activity = this.getActivity();

        settingsPrefs = AppPreferences2.getInstance(activity.getApplicationContext());
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initCheckIn();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // When the cached view is still attached to an old parent, it is detached and returned
            // as is, keeping its list and header state. In every other case, including a cached
            // view with no parent, the else branch inflates a new view and runs initView again.
            if (fragmentView != null && fragmentView.getParent() != null) {
                ViewGroup parent = (ViewGroup) fragmentView.getParent();
                parent.removeView(fragmentView);
            } else {
                fragmentView = inflater.inflate(R.layout.fragment_life_find, null);
                initView();

            }
        } catch (Exception e) {
            // Exceptions are only logged, so the method can return null or a partly initialised
            // view.
            e.printStackTrace();
        }

        return fragmentView;
    }

    /**
     * The order matters: lifeFindData must exist before refreshSkin and refreshLifeCircle read it,
     * and the header views must be found before refreshSkin touches them.
     */
    private void initView() {
        if (lifeFindData == null) {
            lifeFindData = LifeFindDataManager.getInstance(activity);
        }
        backgroundIndex = new Random().nextInt(2);

        appManager = ApplicationManager.getInstance();
        skinManager = AppSettings.getInstance(activity);
        appPrefs = AppPreferences2.getInstance(activity);

        // Reads the value stored by newInstance; a missing key gives a null title, which setTitle
        // ignores.
        String title = getArguments().getString("title");

        titleView = (TextView) fragmentView.findViewById(R.id.tv_title);
         setTitle(title);


        settingButton = (ETIconButtonTextView) fragmentView.findViewById(R.id.tv_setting);
        settingButton.setOnClickListener(this);

        skinButton = (ImageView) fragmentView.findViewById(R.id.tv_pifu);
        skinButton.setOnClickListener(this);


        RelativeLayout navBtn =(RelativeLayout) fragmentView.findViewById(R.id.rl_navbar);
        navBtn.setOnClickListener(this);

        navbarBgLayout = (RelativeLayout) fragmentView.findViewById(R.id.rl_navbar_bg);

        msgLayout = (ETADLayout) fragmentView.findViewById(R.id.rl_msg);
        msgLayout.setOnClickListener(this);
        msgRedPoint = (CustomCircleView) fragmentView.findViewById(R.id.msg_red_point);

        listView = (ETDropDownListView) fragmentView.findViewById(R.id.lv);

        // initHeader must run before the header is added to the list, and before refreshSkin,
        // which uses header views such as defaultAvatarImage and syncRedDot.
        headerView = LayoutInflater.from(activity).inflate(R.layout.layout_life_find_header, null);
        initHeader();
        listView.addHeaderView(headerView);



        //导航栏和标题初始为透明
        ViewHelper.setAlpha(navbarBgLayout, 0.0f);
        // Both start fully transparent; the scroll listener raises their alpha from here.
        ViewHelper.setAlpha(titleView, 0.0f);


        //因为4.4开启状态栏要设置间距
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, the 46dp nav button is pushed down by the status bar height, and its
            // background grows to cover both. For example, a 72px status bar with 46dp = 138px at
            // 3x density makes the background 210px tall.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    CommonUtils.dip2px(activity, 46.0f));
            lp.topMargin = CommonUtils.getStatusBarHeight(activity);
            navBtn.setLayoutParams(lp);

            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    CommonUtils.dip2px(activity, 46.0f) + CommonUtils.getStatusBarHeight(activity));
            navbarBgLayout.setLayoutParams(lp2);

        }

        //添加底部
        View foot = LayoutInflater.from(activity).inflate(R.layout.view_life_find_history, null);

        // Each footer link sits inside an ad layout, so onClick can report its click before
        // opening the matching screen.
        historyFootAd = (ETADLayout) foot.findViewById(R.id.et_foot_history);
        collectFootAd = (ETADLayout) foot.findViewById(R.id.et_foot_collect);

        // Both footers get fixed negative ids, which keeps them apart from server ads, whose ids
        // come from AdBean.
        collectFootAd.setAdInfo(-108, 2, 0);
        historyFootAd.setAdInfo(-107, 2, 0);

        historyText = (TextView) foot.findViewById(R.id.text_history);
        historyText.setOnClickListener(this);
        collectText = (TextView) foot.findViewById(R.id.tv_collect);
        collectText.setOnClickListener(this);
        listView.addFooterView(foot);

        //添加一个不可见的占位View
        TextView tv = new TextView(activity);
        // The invisible 50dp spacer matches the 50dp band that updateListPadding excludes at the
        // bottom of the screen, so the real footer can scroll above that band.
        tv.setHeight(CommonUtils.dip2px(activity, 50.0f));
        tv.setVisibility(View.INVISIBLE);
        listView.addFooterView(tv);


        // scrollListener is a field initialised when the fragment is constructed, so it is already
        // non-null here.
        listView.setOnScrollListener(scrollListener);

        //布局完成后设置下拉视差背景图
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The parallax image is attached only after the first layout pass, and the
                // listener removes itself at once so this runs a single time.
                if (topBgImage != null) {
                    listView.setParallaxImageView(topBgImage);
                }
                listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        listView.setOnFindRefreshListener(new ETDropDownListView.FindRefreshListener() {
            @Override
            public void onFindRefresh() {
                // Syncing needs both a login and a host callback; otherwise the login prompt is
                // shown.
                if (AccountUtils.isLogin(activity) && mainCallback != null) {
                    mainCallback.startSync();
                } else {
                    if (noticeDialog == null) {
                        noticeDialog = new LoginNoticeDialog(activity);
                        noticeDialog.setOnLoginClickListener(new LoginNoticeDialog.OnLoginClickListener() {
                            @Override
                            public void onLoginClick() {
                                UmengStats.logAccountStart(activity, "login", "fromSyncLoginClick");
                                // Opens the login screen only when no uid is stored, so tapping
                                // login while already holding a uid does nothing beyond the stats
                                // call.
                                if (TextUtils.isEmpty(AccountManager2.getInstance(activity).getUid())) {
                                    startActivity(new Intent(activity, RegistAndLoginActivity.class));
                                }
                            }

                        });
                        noticeDialog.setOnCancelClickListener(new LoginNoticeDialog.OnCancelClickListener() {
                            @Override
                            public void onCancelClick() {
                                UmengStats.logAccountStart(activity, "login", "fromSyncCancelClick");
                            }
                        });
                    }
                    // The type is reset before every show, because the dialog instance is shared
                    // across refreshes.
                    noticeDialog.setType(0);
                    noticeDialog.show();
                }

                // The top ad is fetched on every refresh, whichever branch ran above.
                loadTopAd();

                JSONObject paths = new JSONObject();
                try {
                    paths.put("path", "cn.ralvitor.ecalendar.tools.find.LifeFindFragment");
                    paths.put("action", "refresh");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PeacockManager
                        .getInstance(getActivity(), AppConfig.peacockAppKey)
                        .onEvent(getActivity(), "act-access", paths);
            }
        });

        //上下滑动统计
        listView.setOnUpDownScrollListener(new ETBaseListView.OnUpDownScrollListener() {
            @Override
            public void onUpDownScroll(int direction) {
                JSONObject paths = new JSONObject();
                try {
                    paths.put("path", "cn.ralvitor.ecalendar.tools.find.LifeFindFragment");
                    // A direction of 0 is sent as orient 4, and any other value as 3.
                    paths.put("orient", direction == 0 ? 4 : 3);
                    paths.put("components", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                PeacockManager
                        .getInstance(getActivity(), AppConfig.peacockAppKey)
                        .onEvent(getActivity(), "scr-swipe", paths);
            }
        });

        refreshSkin();

        refreshLifeCircle();

    }

    //列表滚动监听，控制导航栏透明度
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            //停止滚动时统计曝光
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // Runs the exposure pass only once scrolling has stopped, not on every scroll
                // frame.
                updateListPadding();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // The header's window y becomes negative as it scrolls under the top edge. While it is
            // still the first visible item, alpha is the scrolled distance over 100dp, capped at 1
            // and snapped to 0 below 0.15. At 3x density (100dp = 300px), 30px gives 0.1, which
            // snaps to 0; 150px gives 0.5; and 450px gives 1. Once the header is no longer the
            // first visible item, the default of 1.0 is kept.
            if (headerView != null) {
                int a[] = new int[2];
                headerView.getLocationInWindow(a);
                float tvSetAlpha = 1.0f;
                //滚到头部分时候 开始做渐变
                if (a[1] <= 0) {
                    //先获取刚刚出现在屏幕边缘的长度
                    int scrollLength = Math.abs(a[1]);
                    //判断 如果当前第一个可见项目索引为0  那么才开始计算渐变
                    if (firstVisibleItem <= 0) {
                        tvSetAlpha = scrollLength * 1.0f / CommonUtils.dip2px(activity, 100.0f);
                        if (tvSetAlpha > 1) {
                            tvSetAlpha = 1;
                        }
                        //渐变值太小时不显示
                        if (tvSetAlpha < 0.15f) {
                            tvSetAlpha = 0.0f;
                        }
                    }
                } else {
                    tvSetAlpha = 0.0f;
                }

                ViewHelper.setAlpha(navbarBgLayout, tvSetAlpha);
                ViewHelper.setAlpha(titleView, tvSetAlpha);

            }

        }
    };

    private ETADLayout msgLayout;

    private ETADLayout userAvatarLayout;

    private ETNetworkImageView userAvatarImage;
    /**
     * Serves both as the header background image and as the list's parallax view.
     */
    private ETNetworkImageView topBgImage;
    private ETNetworkImageView defaultAvatarImage;

    private GifImageView vipIcon;
    /**
     * Read by the scroll listener, which checks it for null because it is assigned only in
     * initView.
     */
    private View headerView;
    private ETADLayout lifeCircleAd;
    private CustomCircleView lifeCircleRedPoint;

    private ETNetworkImageView circleImage;
    private TextView circleText;

    //设置listview头部
    private void initHeader() {
        // userAvatarLayout is given a click listener twice in this method; the later call simply
        // replaces the earlier one with the same listener.
        userAvatarLayout = (ETADLayout) headerView.findViewById(R.id.rl_user_avatar);
        topBgImage = (ETNetworkImageView) headerView.findViewById(R.id.img_top_bg);

        userAvatarLayout.setOnClickListener(this);

        userAvatarImage = (ETNetworkImageView) headerView.findViewById(R.id.iv_user_avatar);
        userAvatarImage.setDisplayMode(ETImageView.DisplayMode.CIRCLE);


        defaultAvatarImage = (ETNetworkImageView) headerView.findViewById(R.id.iv_default_avatar);
        syncRedDot = (ImageView) headerView.findViewById(R.id.sync_data_red);
        userNameText = (TextView) headerView.findViewById(R.id.tv_user_name);
        expertBadge = (ImageView) headerView.findViewById(R.id.iv_daren);
        vipIcon = (GifImageView) headerView.findViewById(R.id.iv_header_vip);

        //生活圈
        lifeCircleAd = (ETADLayout) headerView.findViewById(R.id.et_ad_life_circle);
        lifeCircleRedPoint = (CustomCircleView) headerView.findViewById(R.id.life_circle_red_point);
        circleImage = (ETNetworkImageView) headerView.findViewById(R.id.image_circle);
        circleText = (TextView) headerView.findViewById(R.id.text_circle);

        userAvatarLayout.setOnClickListener(this);
        userNameText.setOnClickListener(this);
        lifeCircleAd.setOnClickListener(this);
        // Gives the life-circle entry a 30%-alpha dark background with two corners rounded at
        // 17.5dp and the other two square.
        CommonUtils.setCornersBackground(lifeCircleAd, 0, getResources().getColor(R.color.color_222222_30), getResources().getColor(R.color.color_222222_30),
                getResources().getColor(R.color.color_222222_30), getResources().getColor(R.color.color_222222_30), CommonUtils.dip2px(activity, 17.5f),
                0.0f,
                0.0f,
                CommonUtils.dip2px(activity, 17.5f)
                );

        //钱包
        TextView walletText = (TextView) headerView.findViewById(R.id.tv_wallet);
        // The wallet link uses the same translucent colour with a uniform 14dp radius, and opens
        // WalletActivity directly without going through onClick.
        CommonUtils.setRoundBackground(walletText, 0,  getResources().getColor(R.color.color_222222_30), getResources().getColor(R.color.color_222222_30),
                getResources().getColor(R.color.color_222222_30), getResources().getColor(R.color.color_222222_30), CommonUtils.dip2px(activity, 14f));

        walletText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity,WalletActivity.class));
            }
        });

    }


    //刷新生活圈
    private void refreshLifeCircle(){
        // Only the first life-circle ad is shown. A null or empty list hides the entry and resets
        // its icon, text and red point to the built-in defaults.
        ArrayList<AdBean> adBeans = lifeFindData.getLifeCircleAds();
        if (adBeans != null && adBeans.size() > 0)
        {
            lifeCircleAd.setVisibility(View.VISIBLE);
            AdBean adBean = adBeans.get(0);
            circleImage.loadImage(adBean.iconUrl, R.drawable.life_mine_life);
            // An ad without a title falls back to the built-in life-circle label.
            if(TextUtils.isEmpty(adBean.title))
            {
                circleText.setText(getResources().getText(R.string.tool_life));
            }else {
                circleText.setText(adBean.title);
            }
            // The red point depends on AdReporter.needRedPoint, and clicking the entry records the
            // ad as read through markAdRead.
            if(AdReporter.needRedPoint(adBean)){
                lifeCircleRedPoint.setVisibility(View.VISIBLE);
            }else{
                lifeCircleRedPoint.setVisibility(View.GONE);
            }
            JSONObject paths = new JSONObject();
            try {
                paths.put("key", "life_circle");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Binds the entry to this ad's id and anchor flag, so lifeCircleAd.openAd and the
            // click reporting in onClick act on the same ad.
            lifeCircleAd.setAdInfo(adBean.id, 15, adBean.isAnchor);
        }else {
            lifeCircleAd.setVisibility(View.GONE);
            circleImage.setImageResource(R.drawable.life_mine_life);
            circleText.setText(getResources().getText(R.string.tool_life));
            lifeCircleRedPoint.setVisibility(View.GONE);
        }


    }

    @Override
    public void onResume() {
        // Hidden fragments still receive onResume, so page entry is reported here only while the
        // fragment is visible; onHiddenChanged covers the show and hide transitions.
        super.onResume();
        if (!hiddenState) {
            onPageEnter();
        }
    }

    /**
     * Passes ExposureTracker the visible band between the bottom of the nav bar and 50dp above the
     * screen bottom. For example, a 72px status bar plus 138px gives a top of 210, and a 1920px
     * screen minus 150px gives a bottom of 1770. Any failure is only logged.
     */
    public void updateListPadding() {

        try {
            int listTop = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 46.0f);

            //底部广告距离
            int hintBottom = AppConfig.screenHeight - CommonUtils.dip2px(activity, 50.0f);

            //统计
            ExposureTracker.trackExposure(listView, listTop, hintBottom);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        // Mirrors the guarded registration in onCreate.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();

    }


    /**
     * EventBus calls this for each RefreshEvent posted while the fragment is registered. It
     * reloads the adapter from lifeFindData.items and refreshes the life-circle entry.
     */
    public void onEvent(RefreshEvent event) {
        if (event != null) {
            if (lifeFindData == null) {
                lifeFindData = LifeFindDataManager.getInstance(activity);
            }
            //刷新列表数据
            listAdapter.setData(lifeFindData.items);
            listAdapter.notifyDataSetChanged();

            refreshLifeCircle();
        }

    }

    /**
     * True while the fragment is hidden by a transaction. It decides whether onResume and onPause
     * report page enter and exit, so no exit is reported twice for one hide.
     */
    private boolean hiddenState = false;


    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding reports an exit and showing reports an entry, the same pair that onPause and
        // onResume report while the fragment is visible.
        super.onHiddenChanged(hidden);
        hiddenState = hidden;
        if (hiddenState) {
            reportPageExit();
        } else {
            onPageEnter();

        }

    }

    @Override
    public void onPause() {
        // Skipped when the fragment is already hidden, because the exit was reported when it was
        // hidden.
        if (!hiddenState) {
            reportPageExit();
        }
        super.onPause();
    }

    private void reportPageExit() {
        // Ends the "main.lifeView" page that onPageEnter started, then sends the matching exit
        // event.
        MobclickAgent.onPageEnd("main.lifeView");

        JSONObject paths = new JSONObject();
        try {
            paths.put("path", "cn.ralvitor.ecalendar.tools.find.LifeFindFragment");
            paths.put("action", "exit");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PeacockManager
                .getInstance(getActivity(), AppConfig.peacockAppKey)
                .onEvent(getActivity(), "act-access", paths);
    }

    private void onPageEnter() {
        // The first entry waits 500ms, so the list has been laid out before its first exposure
        // pass.
        if (!adRequested) {
            adRequested = true;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateListPadding();
                }
            }, 500);
        }

        MobclickAgent.onPageStart("main.lifeView");
        cn.ralvitor.ecalendar.common.StatisticsUtils.reportEvent("page_view", -1, 2, 0, "", "");
        JSONObject paths = new JSONObject();
        try {
            paths.put("path", "cn.ralvitor.ecalendar.tools.find.LifeFindFragment");
            paths.put("action", "enter");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PeacockManager
                .getInstance(getActivity(), AppConfig.peacockAppKey)
                .onEvent(getActivity(), "act-access", paths);

        AccountManager accountManager = AccountManager.getInstance(activity);
        // The avatar is reloaded when there is no previous uid or avatar value, when either has
        // changed, or when the last load failed. A logged-out user has an empty uid, so the reload
        // happens on every entry.
        if (TextUtils.isEmpty(lastUserId)
                || TextUtils.isEmpty(lastAccountName)
                || !TextUtils.equals(AccountManager2.getInstance(activity).getUid(), lastUserId)
                || !TextUtils.equals(accountManager.getAvatar(), lastAccountName)
                || avatarLoadFailed) {
            // 重新加载用户头像
            refreshAvatar();
        }
        // The current values are stored only after the comparison, so the next entry compares
        // against this one.
        lastUserId = AccountManager2.getInstance(activity).getUid();
        lastAccountName = accountManager.getAvatar();

        refreshRedDots();
        boolean vip = accountManager.getVipStatus() == 1;
        boolean expert = accountManager.getDarenStatus() == 1;
        if (vip || expert) {
            // With a VIP or expert badge shown, the name is limited to 5 characters; since
            // TextView applies its filters in setText, "abcdefgh" displays as "abcde". Without a
            // badge, the filters are cleared.
            userNameText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        } else {
            userNameText.setFilters(new InputFilter[]{});
        }
        userNameText.setText(AccountUtils.isLogin(activity) ? accountManager.getNickName() : activity.getResources().getString(R.string.notice_loginNow));
        vipIcon.setVisibility(vip ? View.VISIBLE : View.GONE);
        expertBadge.setVisibility(expert ? View.VISIBLE : View.GONE);
        // Runs last so it can use avatarBitmap from a synchronous refreshAvatar; network loads
        // call refreshBackground again when they succeed.
        refreshBackground();
    }


    /**
     * The check-in result may arrive off the main thread, so UI work is posted through
     * runOnUiThread. It is dropped when the activity is gone or finishing.
     */
    private void initCheckIn() {
        if (signManager == null) {
            signManager = SignManager.getInstance(activity);
        }
        if (signManager.needCheckIn("ZHWNL_CHECKIN")) {
            signManager.startCheckIn(new SignManager.SignCallback() {
                @Override
                public boolean checkIn(boolean isSuccess, final SignResult result) {
                    if (isSuccess && activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (result != null && result.coins != 0) {
                                    // The check-in time is saved only when a non-zero reward came
                                    // back; the toast additionally requires that the fragment is
                                    // still attached.
                                    signManager.saveCheckInTime("ZHWNL_CHECKIN", System.currentTimeMillis());
                                    if (!isDetached()) {
                                        CommonUtils.showToast(activity,
                                                activity.getResources().getString(R.string.sign_success) + result.coins + activity
                                                        .getResources().getString(R.string.sign_coins));
                                    }
                                }
                            }
                        });
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Does nothing when the network is unavailable. Otherwise a worker thread fetches the ad JSON
     * and posts it as message 0, with a possibly empty string, to uiHandler, which switches back
     * to the main thread for handlerMessage.
     */
    public void loadTopAd() {
        if (peacockManager == null) {
            peacockManager = PeacockManager.getInstance(ApplicationManager.sContext, AppConfig.peacockAppKey);
        }
        if (CommonParams.isNetworkAvailable(ApplicationManager.sContext)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String data = peacockManager.getCommonADJSONDataNet(ApplicationManager.sContext, 48, "", "");
                    uiHandler.obtainMessage(0, data).sendToTarget();
                }
            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == settingButton) {
            startActivity(new Intent(activity, SettingsActivity.class));
            cn.ralvitor.ecalendar.common.StatisticsUtils.reportEvent("click",-115,15,0,"","");
        }else if (v == userAvatarLayout || v == userNameText) {
            cn.ralvitor.ecalendar.common.StatisticsUtils.reportEvent("click",-999,15,0,"","");
            if (AccountUtils.isLogin(activity)) {
                Intent intent = new Intent(activity, UserInfoSettingsActivity.class);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, RegistAndLoginActivity.class);
                activity.startActivity(intent);
            }
            // The dismissal is remembered in syncRedDotDismissed, so refreshRedDots keeps the dot
            // hidden for the rest of this instance. The cast requires the host activity to be a
            // MainActivity.
            if (syncRedDot.getVisibility() == View.VISIBLE) {
                syncRedDotDismissed = true;
                syncRedDot.setVisibility(View.GONE);
                //刷新红点
                ((MainActivity) activity).refreshRedPoint();
            }
        }else if(v == skinButton){
            cn.ralvitor.ecalendar.common.StatisticsUtils.reportEvent("click",-113,15,0,"","");
            Intent intent = new Intent(activity, DiySkinActivity.class);
            intent.putExtra("type",0);
             startActivity(intent);

        }else if(v == msgLayout){
            cn.ralvitor.ecalendar.common.StatisticsUtils.reportEvent("click",-111,15,0,"","");
            Intent intent = new Intent(activity, LifeMessageActivity.class);
             startActivity(intent);
            // The flag is cleared, and the ReminderClearEvent posted, only when a new message was
            // pending.
            if (settingsPrefs.hasNewMsg()){
                settingsPrefs.setHasNewMsg(false);
                EventBus.getDefault().post(new ReminderClearEvent());
            }
        }else if(v == lifeCircleAd){
            // The red point is hidden at once. The ad is then reported, opened, and marked read by
            // its id and updateTime when it needed a red point.
            lifeCircleRedPoint.setVisibility(View.GONE);
            ArrayList<AdBean> adBeans = lifeFindData.getLifeCircleAds();
            if (adBeans != null && adBeans.size() > 0){
                AdBean adBean = adBeans.get(0);
                AdReporter.reportClick(adBean);
                lifeCircleAd.openAd(adBean, true);
                if(AdReporter.needRedPoint(adBean)){
                    AppPreferences2.getInstance(activity).markAdRead(adBean.id,adBean.updateTime);
                    ((MainActivity)activity).refreshRedPoint();
                }
              
            }
        }else if(v == historyText){
            // Each footer reports its click through its ad layout before starting its activity.
            historyFootAd.reportClick();
            Intent intent = new Intent(activity, HistoryToolsRecordActivity.class);
            activity.startActivity(intent);
        }else if(v == collectText){
            collectFootAd.reportClick();
            Intent intent = new Intent(activity, CollectListActivity.class);
            activity.startActivity(intent);
        }
    }


    /**
     * Runs at the end of initView and may be called again after a skin change. On the first call
     * it also creates the adapter. Skin names are lowercased, so the prefix and name checks ignore
     * case.
     */
    public void refreshSkin() {
        CommonUtils.applyTitleSkin(settingButton,getContext());
        CommonUtils.applyTitleSkin(titleView,getContext());

        String skinName = AppSettings.getInstance(activity).getSkinName().toLowerCase();
        if (TextUtils.isEmpty(AccountManager2.getInstance(activity).getUid())) {
            // Only a logged-out user on a "bg_skin_" skin gets the skin's avatar image, with
            // home_touxiang as its fallback.
            if (skinName.startsWith("bg_skin_")) {
                defaultAvatarImage.loadLocalImage(SkinAssets.getUserSkinPath(getActivity(), "skin_img_titlebar_avatar.png"), R.drawable.home_touxiang);
            } else {
                defaultAvatarImage.setImageResource(R.drawable.home_touxiang);
            }
        } else {
            defaultAvatarImage.setImageResource(R.drawable.home_touxiang);
        }

        // The "bg_yanzhi_default" skin uses blue red dots; every other skin uses
        // AppConfig.redPointColor and the standard dot drawable.
        if(skinName.equals("bg_yanzhi_default")){

            if(syncRedDot != null){
                syncRedDot.setImageResource(R.drawable.icon_life_dian_blue);
            }
            if(lifeCircleRedPoint != null){
                lifeCircleRedPoint.setRoundColor(activity.getResources().getColor(R.color.color_7FAEF8));
            }
            if(msgRedPoint != null){
                msgRedPoint.setRoundColor(activity.getResources().getColor(R.color.color_7FAEF8));
            }
        }else {
            if(lifeCircleRedPoint != null){
                lifeCircleRedPoint.setRoundColor(AppConfig.redPointColor);
            }
            if(msgRedPoint != null){
                msgRedPoint.setRoundColor(AppConfig.redPointColor);
            }
            if(syncRedDot != null){
                syncRedDot.setImageResource(R.drawable.icon_life_dian);
            }
        }

        historyText.setTextColor(AppConfig.themeColor);
        CommonUtils.setRoundBackground(historyText,CommonUtils.dip2px(activity,1.0f),AppConfig.themeColor,AppConfig.themeColor,activity.getResources().getColor(R.color.color_f7f7f7),
                activity.getResources().getColor(R.color.color_efefef), CommonUtils.dip2px(activity,4.0f));

        collectText.setTextColor(AppConfig.themeColor);
        CommonUtils.setRoundBackground(collectText,CommonUtils.dip2px(activity,1.0f),AppConfig.themeColor,AppConfig.themeColor,activity.getResources().getColor(R.color.color_f7f7f7),
                activity.getResources().getColor(R.color.color_efefef), CommonUtils.dip2px(activity,4.0f));


        // Later calls only redraw the rows. The first call builds the adapter, filling it only
        // when lifeFindData already has items.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        } else {
            listAdapter = new LifeFindAdapter(activity, listView);
            if (lifeFindData.items.size() > 0) {
                listAdapter.setData(lifeFindData.items);
            }
            listView.setAdapter(listAdapter);
        }
    }

    /**
     * Source image for blurBackground; it is null whenever no usable avatar bitmap exists.
     */
    private Bitmap avatarBitmap = null;

    private void refreshAvatar() {
        // The flag is reset first, so only a failure in the load started below sets it again.
        avatarLoadFailed = false;
        // There are three cases. With no uid, the avatar is hidden and cleared. With a uid but no
        // avatar URL, a preset resource or the login icon is shown. With an avatar URL, the image
        // is loaded from the network.
        if (TextUtils.isEmpty(AccountManager2.getInstance(activity).getUid())) {
            userAvatarImage.setVisibility(View.GONE);
            userAvatarImage.setImageResource(R.drawable.trans);
            avatarBitmap = null;

            String skin = AppSettings.getInstance(activity).getSkinName().toLowerCase();
            if (skin.startsWith("bg_skin_")) {
                defaultAvatarImage.loadLocalImage(SkinAssets.getUserSkinPath(getActivity(), "skin_img_titlebar_avatar.png"), R.drawable.home_touxiang);
            } else {
                defaultAvatarImage.setImageResource(R.drawable.home_touxiang);
            }
        } else {
            defaultAvatarImage.setImageResource(R.drawable.home_touxiang);
            if (TextUtils.isEmpty(AccountManager.getInstance(activity).getAvatar())) {
                userAvatarImage.setVisibility(View.VISIBLE);
                // A resource id of -1 means no preset avatar, so the generic login icon is shown
                // and there is no bitmap to blur.
                if (AccountManager.getInstance(activity).getAvatarResId() != -1) {
                    userAvatarImage.setImageResource(AccountManager.getInstance(activity).getAvatarResId());
                    avatarBitmap = userAvatarImage.getImageBitmap();
                } else {
                    userAvatarImage.setImageResource(R.drawable.login_head_icon);
                    avatarBitmap = null;
                }
            } else {
                userAvatarImage.setVisibility(View.VISIBLE);
                // The load is asynchronous, so success stores the bitmap and redraws the
                // background, which was already drawn without it during onPageEnter.
                userAvatarImage.loadImageWithCallback(AccountManager.getInstance(activity).getAvatar(), R.drawable.home_touxiang, new ETNetImageView.LoadCallback() {
                    @Override
                    public void onLoadSuccess(ETNetImageView view) {
                        avatarBitmap = userAvatarImage.getImageBitmap();
                        refreshBackground();
                    }

                    @Override
                    public void onLoadFailed(ETNetImageView view, String imageUrl) {
                        avatarLoadFailed = true;
                        avatarBitmap = null;
                    }
                });
            }
        }

    }

    /**
     * Two entries, matching the two values Random.nextInt(2) can give backgroundIndex.
     */
    private int[] defaultBackgrounds = new int[]{R.drawable.find_default_background, R.drawable.find_default_background2};

    private void refreshBackground() {
        try {
            // Mode 1 selects the default header: the skin's avatar background for "bg_skin_"
            // skins, otherwise a blurred avatar for logged-in users or a default image. Any other
            // mode shows the application manager's background bitmap, or a default image when it
            // has none.
            int bgMode = getBackgroundMode();
            if (bgMode == 1) { // 默认背景
                String skin = AppSettings.getInstance(activity).getSkinName().toLowerCase();
                if (skin.startsWith("bg_skin_")) { // 主题内有头像背景用主题的
                    String bgSkinPath = SkinAssets.getUserSkinPath(activity, "skin_img_avatar_bg.jpg");
                    // When the skin has no avatar background, the "bg_skin_" branch falls back to
                    // the same avatar-or-default choice used for other skins.
                    if (!TextUtils.isEmpty(bgSkinPath)) {
                        topBgImage.loadLocalImage(bgSkinPath, defaultBackgrounds[backgroundIndex]);
                    } else { // 用户登录则获取用户头像做成背景，否则显示原本的默认背景，
                        if (AccountUtils.isLogin(activity) && avatarBitmap != null) {
                            blurBackground();
                        } else {
                            topBgImage.setImageResource(defaultBackgrounds[backgroundIndex]);
                        }
                    }
                } else {
                    // 用户登录则获取用户头像做成背景，否则显示原本的默认背景，
                    if (AccountUtils.isLogin(activity) && avatarBitmap != null) {
                        blurBackground();
                    } else {
                        topBgImage.setImageResource(defaultBackgrounds[backgroundIndex]);
                    }
                }
            } else {
                Bitmap bitmap = appManager.getBackgroundBitmap();
                if (bitmap != null) {
                    topBgImage.setImageBitmap(bitmap);
                } else {
                    topBgImage.setImageResource(defaultBackgrounds[backgroundIndex]);
                }
            }

            navbarBgLayout.setBackgroundColor(AppConfig.titleBarColor);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure above leaves the header showing the randomly chosen default image.
            topBgImage.setImageResource(defaultBackgrounds[backgroundIndex]);
        }
    }


    private void blurBackground() {
        try {
            // The avatar is downscaled and then blurred with BitmapBlurUtils; any exception falls
            // back to the default image.
            Bitmap roundedBitmap = BitmapBlurUtils.scaleDown(avatarBitmap, 10);
            roundedBitmap = BitmapBlurUtils.blur(roundedBitmap, 8, true);
            topBgImage.setImageBitmap(roundedBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            topBgImage.setImageResource(defaultBackgrounds[backgroundIndex]);
        }
    }

    /**
     * Starts at 1. If the application manager holds a bitmap, its theme index is used instead.
     * With no bitmap and a background index of 0, the method first tries the default background
     * file, unless the user changed the default, then the custom file for skins that do not start
     * with "bg_". A loaded custom file gives 0, a loaded default file gives 2, and nothing loaded
     * gives 1. For example, skin "myskin" with no default file and an existing custom file gives
     * 0.
     */
    public int getBackgroundMode() {
        int mode = 1;
        try {
            Bitmap bitmap = appManager.getBackgroundBitmap();
            int bgIndex = appManager.getBackgroundIndex();
            if (bitmap != null) {
                mode = appManager.getThemeIndex();
            } else {
                mode = 1;
            }
            if (bitmap == null && bgIndex == 0) {
                boolean isCustomBg = false;
                Drawable drawable = null;
                if (!appPrefs.isUserChangeDefaultBg()) {
                    File file = new File(AppConfig.defaultBgPath);
                    if (file.exists()) {
                        drawable = Drawable.createFromPath(AppConfig.defaultBgPath);
                    }
                }
                String skinName = skinManager.getSkinName();
                if (!TextUtils.isEmpty(skinName) && drawable == null) {
                    if (!skinName.startsWith("bg_")) {
                        isCustomBg = true;
                        File file = new File(AppConfig.customBgPath);
                        if (file.exists()) {
                            drawable = Drawable.createFromPath(AppConfig.customBgPath);
                        }
                    }
                }
                if (drawable != null) {
                    // Assumes the file decodes to a BitmapDrawable; any exception, including a
                    // failed cast, returns the mode reached so far.
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                }
                if (bitmap != null) {
                    if (isCustomBg) {
                        mode = 0;
                    } else {
                        mode = 2;
                    }
                } else {
                    mode = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mode;
    }

    /**
     * The sync dot shows only while unsynced schedules exist and the user has not dismissed it;
     * the message dot follows hasNewMsg. The null checks let this run before initHeader.
     */
    public void refreshRedDots() {

        if (DBManager.getInstance(activity).countUnsyncedSchedules() > 0 && !syncRedDotDismissed) {
            if ( syncRedDot != null) syncRedDot.setVisibility(View.VISIBLE);
        } else {
            if (syncRedDot != null) syncRedDot.setVisibility(View.GONE);
        }

        //设置消息盒子红点
        if(msgRedPoint != null){
            if (AppPreferences2.getInstance(activity).hasNewMsg()){
                msgRedPoint.setVisibility(View.VISIBLE);
            }else {
                msgRedPoint.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Created with the fragment, so it is ready before onPageEnter or loadTopAd post to it.
     * Messages reach handlerMessage through the MessageCallback this class implements.
     */
    private HandlerHelper.MessageHandler uiHandler = new HandlerHelper.MessageHandler(this);

    @Override
    public void handlerMessage(Message msg) {
        // Messages that arrive after detachment are dropped. Message 0 carries the ad JSON from
        // loadTopAd; empty results are ignored, and parsed ones are only stored in lifeFindData
        // without redrawing anything here.
        if (isDetached()) return;

        switch (msg.what) {
            case 0:
                String result = (String) msg.obj;
                if (!TextUtils.isEmpty(result)) {
                    AdList adList = AdList.parse(result, settingsPrefs);
                    lifeFindData.setAdList(adList);
                }
                break;

        }

    }

    /**
     * Set only by clicking the avatar or name while the sync dot is visible, and never reset by
     * the code in this class.
     */
    private boolean syncRedDotDismissed = false;

    public boolean isRedDotDismissed() {
        return syncRedDotDismissed;
    }

    /**
     * Empty titles are ignored, and a call made before initView has no view to update.
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            if ( titleView != null) titleView.setText(title);
        }
    }

}
