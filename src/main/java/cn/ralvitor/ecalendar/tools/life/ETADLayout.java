/*
 * Wraps a feed item (an ad, an article or a card) so that it can report statistics and open the
 * item's target when tapped. Callers first set the ids, position codes and tracking URLs through
 * the setters. During scrolling they call reportView with the visible range. reportView checks
 * that the view's center lies in that range, lets one report per key through every 10 s via
 * EventCache, and sends view events to PeacockManager plus an optional third-party URL. openAd and
 * openLifeItem report a click first, then map the item's action type to an Intent and start it;
 * openAd can also report a credit task to SignManager. A positive radius turns on rounded
 * clipping, with the path rebuilt on every layout, and many alias setters forward to the same few
 * core setters.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.RequestCallback;
import cn.ralvitor.ecalendar.settings.AppsAndGameActivity;
import cn.ralvitor.ecalendar.settings.CustomCalendarSettingActivity;
import cn.ralvitor.ecalendar.settings.skin.DiySkinActivity;
import cn.ralvitor.ecalendar.sign.CreditActivity;
import cn.ralvitor.ecalendar.sign.SignManager;
import cn.ralvitor.ecalendar.tools.almanac.QueryYiJiActivity;
import cn.ralvitor.ecalendar.tools.astro.AstroActivity;
import cn.ralvitor.ecalendar.tools.calculate.CalculateActivity;
import cn.ralvitor.ecalendar.tools.dream.DreamActivity;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;
import cn.ralvitor.ecalendar.tools.mc.MCActivity;
import cn.ralvitor.ecalendar.tools.mc.MCResult;
import cn.ralvitor.ecalendar.tools.todo.TodoActivity;
import cn.ralvitor.ecalendar.tools.wongtaisin.WongTaiSinActivity;
import cn.psea.sdk.ADEventBean;
import cn.psea.sdk.PeacockManager;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc ： 自定义广播或者文章等布局,主要是外层的布局处理 专门处理外层上报
 */
public class ETADLayout extends RelativeLayout {
    /**
     * Native ad whose exposure viewCheckTask reports; every setAdInfo variant resets it to null,
     * so assign it after those calls.
     */
    public AdData adItem;
    /**
     * Always this layout; the sign callback posts its delayed credit toast through it.
     */
    private View hostView;
    private Context context;
    private String cardEventName;
    //上报id
    private int adItemId = -1;
    /**
     * Position code sent as md in every event and as an intent extra; 1 until a setter changes it.
     */
    private int mode = 1;
    private int isAnchor = 0;
    private String cMark = "";
    private String pos = "";
    private String args = "";
    private String tongjiUrl = "";
    private int tongjiType = 0;
    private int itemPvAddType = 0; //为100时额外记录到留存缓存
    private String thirdStatsView = "";
    private String thirdStatsClick = "";
    /**
     * Gates reportView and reportClick; only the setAdInfo variants and setIsNeedTongji turn it
     * on.
     */
    private boolean needTongji = false;
    /**
     * -1000 means no card: reportView then skips the card event, and every setAdInfo call puts
     * this value back.
     */
    private int cardId = -1000;
    private String cardPos = "";
    private String cardArgs = "";
    private int storeType = 0;      // 上报的存储类型，内外层数据类型区分
    /**
     * Event names for view and click reports; setAdInfoWithEvents replaces them, and a later plain
     * setAdInfo keeps whatever was set before.
     */
    private String viewEventType = "view";
    private String clickEventType = "click";

    /**
     * When false, the web view intents built by openAd and openLifeItem carry
     * isNeedHideShareBtn=true.
     */
    private boolean showShare = true;

    private PeacockManager peacockManager;

    //************************控件布局区************************
    //圆角裁剪
    private int radius;
    /**
     * Bounds and path for the rounded clip; both null means no clipping, and onLayout sizes them
     * to the measured width and height.
     */
    private RectF roundRect;
    private Path clipPath;
    //************************控件布局区************************


    public ETADLayout(Context context) {
        super(context);
        init(context);
    }

    public ETADLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ETADLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors end here; the PeacockManager singleton is fetched with the
     * application context rather than the view's context.
     */
    private void init(Context context) {
        this.context = context;
        hostView = this;
        peacockManager = PeacockManager.getInstance(this.context.getApplicationContext(), AppConfig.peacockKey);
    }

    /**
     * Starts a new report target: turns reporting on and clears adItem, the card id and the card
     * position. setCardPos, setCardInfo and adItem must therefore be set after this call, not
     * before. cMark, pos, args, event names and card args keep their old values.
     */
    public void setAdInfo(int mId, int mMode, int mIsAnchor) {
        this.adItemId = mId;
        this.mode = mMode;
        this.isAnchor = mIsAnchor;
        this.needTongji = true;
        adItem = null;
        cardId = -1000;
        cardPos = "";
    }

    /**
     * Does the same reset as setAdInfo and also replaces the view and click event names; those
     * names then stay in effect for later setAdInfo calls.
     */
    public void setAdInfoWithEvents(int mId, int mMode, int mIsAnchor, String viewEvent, String clickEvent) {
        this.adItemId = mId;
        this.mode = mMode;
        this.isAnchor = mIsAnchor;
        this.viewEventType = viewEvent;
        this.clickEventType = clickEvent;
        this.needTongji = true;
        adItem = null;
        cardId = -1000;
        cardPos = "";
    }
    public void setAdEventData(int mId, int mMode, int mIsAnchor, String viewEvent, String clickEvent) { setAdInfoWithEvents(mId, mMode, mIsAnchor, viewEvent, clickEvent); }
    /**
     * Sets only the card id and position; the card event name and args from setCardInfo remain.
     */
    public void setCardPos (int cardId, String cardPos){
        this.cardId = cardId;
        this.cardPos = cardPos;
    }
    /***
     * 设置卡片上报信息
     */
    public void setCardInfo(String event, int cardId, String pos, String args) {
        this.cardEventName = event;
        this.cardId = cardId;
        this.cardPos = pos;
        this.cardArgs = args;
    }

    public void setIsNeedTongji(boolean needTongji) {
        this.needTongji = needTongji;
    }

    /**
     * The third argument becomes args, which is sent with every ad event and passed as the args
     * extra by openLifeItem.
     */
    public void setPosInfo(String mCMark, String mPos, String mPos1) {
        this.cMark = mCMark;
        this.pos = mPos;
        this.args = mPos1;
    }

    /**
     * These go on each ad event as tongji_url, tongji_type and store_type; card events do not
     * carry them.
     */
    public void setTongjiInfo(String url, int type, int storeType) {
        this.tongjiUrl = url;
        this.tongjiType = type;
        this.storeType = storeType;
    }

    public void setThirdStats(String thirdStatsView, String thirdStatsClick) {
        this.thirdStatsView = thirdStatsView;
        this.thirdStatsClick = thirdStatsClick;
    }

    public String getPos() {
        return pos;
    }

    /**
     * @param type 100时曝光额外记录到留存缓存
     */
    public void setItemPvAddType(int type) {
        this.itemPvAddType = type;
    }

    /**
     * Builds one event from the current fields, hands it to PeacockManager, then fires the
     * optional third-party URL. Any exception is printed and dropped, so a failed report never
     * reaches the caller.
     */
    private void reportAdEvent(String event, String thirdTracking) {
        try {
            ADEventBean eventBean = new ADEventBean(event, System.currentTimeMillis(), adItemId, mode, isAnchor);
            eventBean.c_m = cMark;
            eventBean.pos = pos;
            eventBean.args = args;
            eventBean.tongji_url = tongjiUrl;
            eventBean.tongji_type = tongjiType;
            eventBean.store_type = storeType;   //内外层数据类型区分
            // init already set peacockManager; this re-fetch covers the case where it is null.
            if (peacockManager == null) {
                peacockManager = PeacockManager.getInstance(this.context.getApplicationContext(), AppConfig.peacockKey);
            }
            peacockManager.addAdEventUGC(ApplicationManager.sContext, eventBean);

            // 3方数据上传
            if (!TextUtils.isEmpty(thirdTracking)) {
                sendTrackingRequest(thirdTracking);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送第三方埋点
     */
    private void sendTrackingRequest(final String url) {
        // Each call starts its own thread so the request runs off the caller's thread; the
        // RequestCallback result is not read here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CommonParams.getInstance().request(url, new RequestCallback());
            }
        }).start();
    }

    /**
     * Counts the view as visible when its center lies strictly inside rangeTop..rangeBottom
     * vertically and inside 0..screenWidth horizontally. Example: height 200 and range 0..1000
     * need a top y between -100 and 900. It returns false if the location lookup throws.
     */
    public boolean isViewInRange(int rangeTop, int rangeBottom) {
        boolean isFinish = false;
        try {
            int[] location = new int[2];
            this.getLocationOnScreen(location);
            //View的中心点要在范围内
            if (location[1] > rangeTop - this.getHeight() / 2
                    && location[1] < rangeBottom - this.getHeight() / 2
                    && location[0] > -this.getWidth() / 2
                    && location[0] < AppConfig.screenWidth - this.getWidth() / 2) {
                isFinish = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isFinish;
    }

    /**
     * A positive radius switches to a software layer (above API 11) and creates the path and rect
     * that onLayout fills. Zero or a negative value drops them, which turns clipping off in draw.
     */
    public void setRoundLayoutRadius(int radius) {
        if (radius > 0) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            this.radius = radius;
            clipPath = new Path();
            roundRect = new RectF();
            // postInvalidate can be called from any thread.
            postInvalidate();
        } else {
            clipPath = null;
            roundRect = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (clipPath != null && roundRect != null) {
            // Rebuilds the clip for the current size on every layout, using the radius for both
            // corner axes.
            roundRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
            clipPath.reset();
            clipPath.addRoundRect(roundRect, radius, radius, Path.Direction.CW);
        }
    }


    @Override
    public void draw(Canvas canvas) {
        try {
            if (clipPath != null && roundRect != null) {
                // Clipping before super.draw limits the background, the content and the children
                // to the rounded rect; if clipping throws, drawing still goes ahead unclipped.
                canvas.clipPath(clipPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.draw(canvas);
    }

    /**
     * 外层的话，滑动变化会频繁调用，所以10s内只能上报一次
     */
    public boolean canReportView() {
        // Keeps one timestamp per key (id, mode, pos, args and card id) in the shared EventCache.
        // Example: key 5#1#top#x#-1000 seen for the first time is stamped and returns true. The
        // same key 3 s later returns false and keeps the old stamp. 11 s after the first report it
        // is restamped and returns true, so the window counts from the last accepted report.
        boolean canReport = true;
        String reportData = adItemId + "#" + mode + "#" + pos + "#" + args + "#" + cardId;
        if (EventCache.getViewTimes().containsKey(reportData)) {
            long reportTime = EventCache.getViewTimes().get(reportData);
            if (System.currentTimeMillis() - reportTime > 10 * 1000) {
                EventCache.getViewTimes().put(reportData, System.currentTimeMillis());
                // With type 100 the same time also goes into the retained map, both on first sight
                // and after the window passes.
                if (itemPvAddType == 100) {
                    // 非正常上报 留存数据，不需要上报列表pv
                    EventCache.getRetainedViewTimes().put(reportData, System.currentTimeMillis());
                }
            } else {
                canReport = false;
            }
        } else {
            EventCache.getViewTimes().put(reportData, System.currentTimeMillis());
            if (itemPvAddType == 100) {
                // 非正常上报 留存数据，不需要上报列表pv
                EventCache.getRetainedViewTimes().put(reportData, System.currentTimeMillis());
            }
        }
        return canReport;
    }

    /**
     * Uses the same 10 s window but keys it by card id alone, so every layout showing the same
     * card shares one window.
     */
    public boolean canReportCard() {
        boolean canReport = true;
        if (EventCache.getCardTimes().containsKey(cardId)) {
            long reportTime = EventCache.getCardTimes().get(cardId);
            if (System.currentTimeMillis() - reportTime > 10 * 1000) {
                EventCache.getCardTimes().put(cardId, System.currentTimeMillis());
            } else {
                canReport = false;
            }
        } else {
            EventCache.getCardTimes().put(cardId, System.currentTimeMillis());
        }
        return canReport;
    }


    /**
     * Same as openAd(item): no credit task and no listener.
     */
    public boolean handleAdClick(AdBean adItem) { return openAd(adItem); }

    public boolean openAd(AdBean adItem) {
        return openAd(adItem, false, null);
    }

    public boolean openAd(AdBean adItem, boolean isNeed) {
        return openAd(adItem, isNeed, null);
    }

    public boolean openAd(AdBean adItem, OnIntentListener listener) {
        return openAd(adItem, false, listener);
    }

    public interface OnIntentListener {
        void customize(Intent intent);
    }

    /**
     * Reports the click, maps the item to an Intent, starts it with FLAG_ACTIVITY_NEW_TASK, then
     * may report the credit task. Returns true when an activity started, or when parseInnerUrl
     * returned true and the launch step did not throw. An exception while building the Intent
     * returns early and skips both the launch and the credits.
     */
    public boolean openAd(final AdBean lifeItem, boolean isNeed, OnIntentListener listener) {
        boolean isFinish = false;
        // 处理打开方式
        Intent intent = null;

        try {
            reportClick();
            // inner: innerModule picks a fixed screen; an unknown module leaves intent null, so
            // nothing starts and only the click is reported.
            if ("inner".equals(lifeItem.actionType)) {//内部模块
                if ("ETPersonalize".equals(lifeItem.innerModule)) {
                    intent = new Intent(context, CustomCalendarSettingActivity.class);
                    intent.putExtra("personlize_num", "0");
                } else if ("ETStream".equals(lifeItem.innerModule)) {
                    intent = new Intent(context, DreamActivity.class);
                } else if ("ETMeli".equals(lifeItem.innerModule)) {
                    if (!TextUtils.isEmpty(AppSettings.getInstance(context).getPeriodConfig())) {
                        intent = new Intent(context, MCResult.class);
                    } else {
                        intent = new Intent(context, MCActivity.class);
                    }
                } else if ("ETConstellation".equals(lifeItem.innerModule)) {
                    intent = new Intent(context, AstroActivity.class);
                } else if ("ETHuangDaXian".equals(lifeItem.innerModule)) {
                    intent = new Intent(context, WongTaiSinActivity.class);
                    intent.putExtra("title", lifeItem.title);
                } else if ("ETHuangLi".equals(lifeItem.innerModule)) {
                    intent = new Intent();
                    // An empty Intent that CommonUtils fills in; it launches only if that call set
                    // a component.
                    CommonUtils.setAlmanacIntent(context, intent, false);
                } else if ("ETNaNianJinRi".equals(lifeItem.innerModule)) {
                    intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("webTitle", context.getString(R.string.todayHistory));
                    // The date is month-day without padding, e.g. 3-7 for March 7; this module
                    // always turns the credit task on.
                    String url = "http://todayinhistory.example/re?date=" + getNowDateStr() +
                            "&platform=android";
                    intent.putExtra("webUrl", url);
                    isNeed = true;
                } else if ("ETGetDays".equals(lifeItem.innerModule)) {
                    intent = new Intent(context, CalculateActivity.class);
                } else if ("ETZeRi".equals(lifeItem.innerModule)) {
                    intent = new Intent(context, QueryYiJiActivity.class);
                } else if ("ETTodo".equals(lifeItem.innerModule)) {
                    intent = new Intent(context, TodoActivity.class);
                } else if ("ETJiFenGou".equals(lifeItem.innerModule)) {
                    intent = new Intent(context, CreditActivity.class);
                } else if ("ETTheme".equals(lifeItem.innerModule)) {
                    intent = new Intent(context, DiySkinActivity.class);
                    intent.putExtra("type", 0);
                } else if ("ETLive".equals(lifeItem.innerModule)) {
                    // Builds no intent, so nothing starts, and the credit task is turned off.
                    isNeed = false;//直播不牵扯积分
                }
            } else if ("post".equals(lifeItem.actionType)) {
                intent = new Intent(context, LifeDetailsActivity.class);
                intent.putExtra("tid", lifeItem.postId + "");
                intent.putExtra("title", lifeItem.title);
                intent.putExtra("md", mode);
                intent.putExtra("ad_item_id", adItemId);
                intent.putExtra("is_anchor", isAnchor);
            } else {
                // Native type 17 opens the apps list; every other action type goes through the URL
                // path below.
                if ("native".equals(lifeItem.actionType)
                        && "17".equals(lifeItem.nativeType)) {
                    intent = new Intent(context, AppsAndGameActivity.class);
                    intent.putExtra("title", lifeItem.title);
                } else {
                    intent = new Intent();
                    // parseInnerUrl may fill the intent for app URLs. The web view fallback runs
                    // only when it returns false, and an empty actionUrl then returns false with
                    // no launch and no credits.
                    isFinish = CommonUtils.parseInnerUrl(context, lifeItem.actionUrl, intent);
                    if (!isFinish) {
                        String lifeUrl = lifeItem.actionUrl;
                        if (TextUtils.isEmpty(lifeUrl)) {
                            return false;
                        }
                        intent = new Intent(context, WebViewActivity.class);
                        // For URLs containing this host, the city's lon and lat from settings are
                        // appended, joined with & when a query already exists. Example: a?x=1
                        // becomes a?x=1&lon=..&lat=..
                        if (lifeUrl.contains("58.com")) {
                            JSONObject obj = AppSettings.getInstance(context).getCityInfo();

                            StringBuilder sb = new StringBuilder();
                            sb.append(lifeUrl);
                            sb.append(lifeUrl.contains("?") ? "&lon=" : "?lon=");
                            sb.append(obj.optString("lon", ""));
                            sb.append("&lat=");
                            sb.append(obj.optString("lat", ""));

                            lifeUrl = sb.toString();
                        }
                        intent.putExtra("webUrl", lifeUrl);
                        intent.putExtra("requireUserid", lifeItem.requireUserId);
                        if (!showShare) {
                            intent.putExtra("isNeedHideShareBtn", true);
                        }
                        intent.putExtra("adId", Long.valueOf(lifeItem.id));
                        intent.putExtra("md", mode);
                        intent.putExtra("ad_item_id", adItemId);
                        intent.putExtra("is_anchor", isAnchor);
                        intent.putExtra("domain", lifeItem.domain);
                        intent.putExtra("webTitle", lifeItem.title);
                    }
                }
                // Checked after both URL paths, so these schemes turn the credit task off even
                // when parseInnerUrl handled them.
                if (lifeItem.actionUrl.startsWith("zhwnl://mall/yydb")
                        || lifeItem.actionUrl.startsWith("zhwnl://tools/live")) {
                    isNeed = false;  //夺宝和直播入口不加积分
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return isFinish;
        }
        try {
            // An Intent without a component is not started, and isFinish then keeps its earlier
            // value. NEW_TASK is set because context need not be an Activity, and the listener
            // runs after that flag, so it can still change flags or extras.
            if (intent != null && intent.getComponent() != null && !TextUtils.isEmpty(intent.getComponent().getClassName())) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (listener != null) {
                    listener.customize(intent);
                }
                context.startActivity(intent);
                isFinish = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isFinish = false;
        }
        try {
            if (isNeed) {
                final SignManager signManager = SignManager.getInstance(context);
                // The credit task is reported only while SignManager says it is available, and the
                // item id is sent with it.
                if (signManager.isTaskAvailable("ZHWNL_LIFE_SERVICE")) {
                    signManager.reportTask("ZHWNL_LIFE_SERVICE", new SignManager.SignCallback() {
                        @Override
                        public void onResult(String json, boolean success) {
                            if (success) {
                                try {
                                    JSONObject obj = new JSONObject(json);
                                    JSONObject objData = obj.optJSONObject("data");
                                    if (objData != null) {
                                        final int credits = objData.optInt("credits");
                                        final String taskName = objData.optString("task_name");
                                        if (credits > 0) {
                                            // Only positive credits show a toast, posted 3 s later
                                            // through this view with the application context's
                                            // strings.
                                            hostView.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    CommonUtils.showToast(ApplicationManager.sContext, taskName + ApplicationManager.sContext.getString(R.string.sign_task_complete) + credits + ApplicationManager.sContext.getString(R.string.sign_coins));
                                                }
                                            }, 3000L);
                                        }
                                    }
                                    // Status 1000 stores the completion time with SignManager,
                                    // whatever the credit count.
                                    if (obj.optInt("status") == 1000) {
                                        signManager.saveTaskTime("ZHWNL_LIFE_SERVICE", System.currentTimeMillis());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, String.valueOf(lifeItem.id));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isFinish;
    }

    /**
     * Date months are zero-based, hence the +1; neither part is zero-padded, e.g. 12-5.
     */
    private String getNowDateStr() {
        // 获取当前时间并用按M-d格式显示
        Date nowdate = new Date();
        return (nowdate.getMonth() + 1) + "-" + nowdate.getDate();
    }


    public void openLifeItem(LifeItemBean lifeItem) {
        openLifeItem(lifeItem, null);
    }

    // 处理打开配置信息
    public void openLifeItem(LifeItemBean lifeItem, OnIntentListener listener) {
        // A null item returns before any click report.
        if (lifeItem == null) {
            return;
        }
        try {
            // The click is reported for every non-null item, including open types below that start
            // nothing.
            reportClick();
            // 处理打开方式

            if (!TextUtils.isEmpty(lifeItem.specialSubject)) {// 跳转到专题详情
                // A non-empty specialSubject takes priority over openType. This branch and the
                // inner branch start activities without FLAG_ACTIVITY_NEW_TASK, unlike the other
                // branches.
                Intent intent = new Intent(context, SpecialSubjectDetailActivity.class);
                intent.putExtra("id", lifeItem.itemId + "");
                context.startActivity(intent);
            } else if (TextUtils.equals(lifeItem.openType, "inner")) {
                // Only these three inner targets open a screen; any other target just reports the
                // click.
                if ("ETConstellation".equals(lifeItem.openTarget)) {
                    Intent intent = new Intent(context, AstroActivity.class);
                    context.startActivity(intent);
                } else if ("ETHuangDaXian".equals(lifeItem.openTarget)) {
                    Intent intent = new Intent(context, WongTaiSinActivity.class);
                    intent.putExtra("title", lifeItem.title);
                    context.startActivity(intent);
                } else if ("ETZeRi".equals(lifeItem.openTarget)) {
                    Intent intent = new Intent(context, QueryYiJiActivity.class);
                    context.startActivity(intent);
                }
            } else if (lifeItem.openType.equals("webview")) {
                // 先检测是否内部跳转
                if (!TextUtils.isEmpty(lifeItem.openTarget)
                        && !CommonUtils.openInnerUrl(context, lifeItem.openTarget)) {
                    // Reached only when openTarget is non-empty and openInnerUrl did not handle
                    // it; an empty target opens nothing.
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("webUrl", lifeItem.openTarget);
                    intent.putExtra("requireUserid", lifeItem.requireUserId);
                    intent.putExtra("requireLoc", lifeItem.requireLoc);
                    if (!showShare) {
                        intent.putExtra("isNeedHideShareBtn", true);
                    }
                    intent.putExtra("webTitle", lifeItem.title);
                    intent.putExtra("md", mode);
                    intent.putExtra("domain", lifeItem.domain);
                    intent.putExtra("ad_item_id", adItemId);
                    intent.putExtra("is_anchor", isAnchor);
                    intent.putExtra("pos", pos);
                    intent.putExtra("args", args);
                    intent.putExtra("coll_id", lifeItem.collId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } else if (lifeItem.openType.equals("post")) {
                Intent intent = new Intent(context, LifeDetailsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("md", mode);
                intent.putExtra("ad_item_id", adItemId);
                intent.putExtra("is_anchor", isAnchor);
                intent.putExtra("tid", lifeItem.postId + "");
                intent.putExtra("pos", pos);
                intent.putExtra("args", args);
                intent.putExtra("title", lifeItem.title);
                intent.putExtra("c_m", cMark);
                intent.putExtra("isPlayVideo", lifeItem.isPlayVideo);
                intent.putExtra("rcmd_tag_type", lifeItem.rcmdTagType);
                intent.putExtra("contact_scheme", lifeItem.contactScheme != null ? lifeItem.contactScheme : "");
                // A positive addedTime marks the post as already added.
                if (lifeItem.addedTime > 0L) {
                    intent.putExtra("hasAdded", true);
                }
                intent.putExtra("coll_id", lifeItem.collId);
                // 搞笑卡片
                if (lifeItem.cardType == 18) {
                    intent.putExtra("isFromFunnyCard", true);
                }
                // The listener runs before transDislikeTags and headline_category_id are added, so
                // those two extras overwrite anything it put under the same keys.
                if (listener != null) {
                    listener.customize(intent);
                }

                // The dislike tags and the dislike extra travel as one JSON string built by
                // LifeDataWrapper.
                LifeDataWrapper data = new LifeDataWrapper();
                data.dislikeTags = lifeItem.dislikeTags;
                data.dislikeExtra = lifeItem.dislikeExtra;
                intent.putExtra("transDislikeTags", LifeDataWrapper.toJson2(data)); // 传递不感兴趣信息
                intent.putExtra("headline_category_id", lifeItem.headlineCategoryId);
                context.startActivity(intent);
            } else if (lifeItem.openType.equals("topic")) {
            } else if (lifeItem.openType.endsWith("novelView")) {
                // Matched by suffix, so any open type ending in novelView lands here; topic and
                // giftGold above start nothing.
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("webTitle", lifeItem.title);
                intent.putExtra("webUrl", lifeItem.openTarget);
                intent.putExtra("more_url", lifeItem.moreUrl);
                intent.putExtra("nid", lifeItem.itemId);
                intent.putExtra("md", mode);
                intent.putExtra("ad_item_id", adItemId);
                intent.putExtra("is_anchor", isAnchor);
                intent.putExtra("pos", pos);
                intent.putExtra("args", args);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (lifeItem.openType.equals("giftGold")) {
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测是否在可见范围内并上报曝光
     */
    public void reportView(int rangeTop, int rangeBottom) {
        // Nothing is reported unless reporting is on and this window has focus.
        if (!needTongji || !hasWindowFocus()) {
            return;
        }
        // Queues the native ad check at once, before and apart from the range test; it does
        // nothing without adItem.
        this.scheduleViewCheck(rangeTop, rangeBottom, false);
        if (isViewInRange(rangeTop, rangeBottom)) {
            //判断是否上报广播或者文章pv
            if (canReportView()) {
                if (adItemId != -10000) {
                    CommonUtils.log("peacock---->event_type:" + viewEventType + "---c_id:" + adItemId + "---md:" + mode + "---pos:" + pos + "---args:" + args +
                            "---c_m:" + cMark + "----third_stats_view:" + thirdStatsView);
                    reportAdEvent(viewEventType, thirdStatsView);
                }
                if (cardId != -1000) {
                    reportCard();
                }
            }
        }
    }

    /***
     * 卡片曝光上报，cardId为默认-1000时不上报
     */
    private void reportCard() {
        // Card views pass a second window keyed by card id on top of the view window; isAnchor is
        // always 0 and c_m is empty.
        try {
            boolean canReportCard = canReportCard();
            if (canReportCard) {
                ADEventBean cardEventBean;
                if (TextUtils.isEmpty(cardEventName)) {
                    cardEventBean = new ADEventBean("card_view", System.currentTimeMillis(), cardId, mode, 0);
                } else {
                    cardEventBean = new ADEventBean(cardEventName, System.currentTimeMillis(), cardId, mode, 0);
                }
                cardEventBean.c_m = "";
                cardEventBean.pos = cardPos;
                cardEventBean.args = cardArgs;
                if (peacockManager == null) {
                    peacockManager = PeacockManager.getInstance(this.context.getApplicationContext(), AppConfig.peacockKey);
                }
                peacockManager.addAdEventUGC(ApplicationManager.sContext, cardEventBean);
                CommonUtils.log("peacock---->event_type:" + cardEventBean.e + "----card_id:" + cardId + "----pos:" + cardPos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 卡片点击上报
     */
    public void reportCardClick() {
        // Clicks are not rate-limited; this always uses card_click and empty args, whatever
        // setCardInfo stored.
        try {
            ADEventBean eventBean = new ADEventBean("card_click", System.currentTimeMillis(), cardId, mode, 0);
            eventBean.c_m = "";
            eventBean.pos = cardPos;
            eventBean.args = "";
            if (peacockManager == null) {
                peacockManager = PeacockManager.getInstance(this.context.getApplicationContext(), AppConfig.peacockKey);
            }
            peacockManager.addAdEventUGC(ApplicationManager.sContext, eventBean);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Last range passed to scheduleViewCheck, read later by viewCheckTask.
     */
    private int rangeTop;
    private int rangeBottom;

    /**
     * Removing the pending task first collapses a burst of calls into one check with the latest
     * range. With isDelay the check waits 1.5 s; without it, the check runs on the next main-loop
     * pass.
     */
    public void scheduleViewCheck(int rangeTop, int rangeBottom, boolean isDelay) {
        if (adItem != null) {
            this.rangeTop = rangeTop;
            this.rangeBottom = rangeBottom;
            removeCallbacks(viewCheckTask);
            if (isDelay) {
                postDelayed(viewCheckTask, 1500);
            } else {
                post(viewCheckTask);
            }
        }
    }

    private Runnable viewCheckTask = new Runnable() {
        @Override
        public void run() {
            // Exposure needs visibility, the center-in-range test and more than 10 s since
            // adItem.loadTime. The stamp is reset after each report, so each ad reports at most
            // once per 10 s.
            if (getVisibility() == VISIBLE) {
                if (isViewInRange(rangeTop, rangeBottom)) {
                    try {
                        if (adItem != null) {
                            if (System.currentTimeMillis() - adItem.loadTime > 10 * 1000) {
                                adItem.reportExposure(ETADLayout.this);
                                adItem.loadTime = System.currentTimeMillis();
                                CommonUtils.log("peacock---->event_type: ad --> " + adItemId);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };


    /**
     * Sends the click event together with the third-party click URL; does nothing while needTongji
     * is false.
     */
    public void reportClick() {
        if (needTongji) {
            CommonUtils.log("peacock---->event_type:" + clickEventType + "---c_id:" + adItemId + "---md:" + mode + "---pos:" + pos + "---args:" + args +
                    "---c_m:" + cMark + "----third_stats_click" + thirdStatsClick);
            reportAdEvent(clickEventType, thirdStatsClick);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is held weakly, so a listener that has been collected is skipped; a live
        // one is notified before the view detaches.
        if (destroyListener != null && destroyListener.get() != null) {
            destroyListener.get().onRefresh();
        }
        super.onDetachedFromWindow();
    }

    private WeakReference<LifeActionListener> destroyListener;

    public void setOnDestroyListener(LifeActionListener listener) {
        destroyListener = new WeakReference<>(listener);
    }

    public int getMd() {
        return mode;
    }

    public void setShowShare(boolean showShare) {
        this.showShare = showShare;
    }

    // Names the feed views use for the setters and actions above.
    public void setAdEventData(int mId, int mMode, int mIsAnchor) { setAdInfo(mId, mMode, mIsAnchor); }

    /** An item's id, its position code and its stats JSON (sent as the event's args). */
    public void setTongjiInfo(int mId, int mMode, String statsArgs) { setAdInfo(mId, mMode, 0); this.args = statsArgs; }

    /**
     * Goes through setTongjiInfo(int, int, String): setAdInfo with anchor 0, then args is replaced
     * by the stats text, which setAdInfo itself leaves alone.
     */
    public void setAdItemData(int mId, int mMode, String statsArgs) { setTongjiInfo(mId, mMode, statsArgs); }

    /**
     * These three are plain aliases of setPosInfo.
     */
    public void setEventArgs(String mCMark, String mPos, String mArgs) { setPosInfo(mCMark, mPos, mArgs); }
    public void setStatsInfo(String mCMark, String mPos, String mArgs) { setPosInfo(mCMark, mPos, mArgs); }
    public void setAdEventParams(String mCMark, String mPos, String mArgs) { setPosInfo(mCMark, mPos, mArgs); }

    public void setTrackInfo(String thirdStatsView, String thirdStatsClick) { setThirdStats(thirdStatsView, thirdStatsClick); }

    /**
     * Joins the list with commas, e.g. [1, 4] gives 1,4; a null list gives an empty position.
     */
    public void setCardPos(int cardId, java.util.List<String> cardPos) { setCardPos(cardId, cardPos == null ? "" : android.text.TextUtils.join(",", cardPos)); }

    public void openItem(LifeItemBean lifeItem) { openLifeItem(lifeItem); }

    public void logClickEvent() { reportClick(); }

    /** A card's id and position only (the close statistics of a card). */
    public void setCardInfo(int cardId, String pos) { setCardPos(cardId, pos); }

    // Names the almanac, dream and lot pages use for the same setters and reports.
    public void setTongjiInfo(int mId, int mMode, int mIsAnchor) { setAdInfo(mId, mMode, mIsAnchor); }

    /**
     * Same as setTongjiInfo(String, int, int).
     */
    public void setStatisticsData(String url, int type, int storeType) { setTongjiInfo(url, type, storeType); }

    public void setPositionData(String mCMark, String mPos, String mArgs) { setPosInfo(mCMark, mPos, mArgs); }

    public void setStatsParams(String mCMark, String mPos, String mArgs) { setPosInfo(mCMark, mPos, mArgs); }

    public void onAdClicked() { reportClick(); }

    /**
     * Like checkExposure, trackExposure and setVisibleArea below all run reportView, so calling
     * them sends reports rather than just storing the range.
     */
    public void checkExposure(int rangeTop, int rangeBottom) { reportView(rangeTop, rangeBottom); }

    public void trackExposure(int rangeTop, int rangeBottom) { reportView(rangeTop, rangeBottom); }

    public void setVisibleArea(int rangeTop, int rangeBottom) { reportView(rangeTop, rangeBottom); }

    /** An entry's id, its position code and its track params (sent as the event's args). */
    public void setAdInfo(int mId, int mMode, String trackParams) { setTongjiInfo(mId, mMode, trackParams); }

    /** Posts of the life circle carry long ids; the statistics keep the int part as before. */
    public void setAdInfo(long mId, int mMode, int mIsAnchor) { setAdInfo((int) mId, mMode, mIsAnchor); }

    /** The records banner's name for setPosInfo. */
    public void setStatsPosition(String mCMark, String mPos, String mArgs) { setPosInfo(mCMark, mPos, mArgs); }

    /** An item's id and mode with its ad position text (sent as the event's args). */
    public void setAdEventData(int mId, int mMode, String adPosition) { setTongjiInfo(mId, mMode, adPosition); }
}
