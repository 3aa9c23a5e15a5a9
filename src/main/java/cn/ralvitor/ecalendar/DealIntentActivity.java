/*
 * Routes an incoming intent, usually a deep link, to the matching screen, then closes itself
 * unless it must wait for a share result or a shared-event download. onCreate picks the branch by
 * intent action and URI prefix, and sets two flags: finishWork and shareStarted. If it stays open
 * for a saved share, loadData starts a fetch whose progress and result arrive in dataHandler,
 * which shows the event and closes. For share links, the ShareCallback methods broadcast an action
 * built from mchId and appId, then close.
 */
package cn.ralvitor.ecalendar;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.ShareEventLoader;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.keeplive.KeepAliveService;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;
import cn.ralvitor.ecalendar.tools.share.ShareData;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.psea.sdk.PeacockManager;

public class DealIntentActivity extends EFragmentActivity implements View.OnClickListener {
    private Context context;
    private String params;
    private LoadingView loadingView;
    /**
     * Filled from the share link's mch_id parameter; it is used for the dialog's stat keys and as
     * the prefix of every broadcast action, so without it the action starts with an underscore.
     */
    private String mchId = "";
    private String appId = "";
    /**
     * Created once in onCreate and reused by every share callback, which only changes its action
     * before sending.
     */
    private Intent broadcastIntent;
    /**
     * 为true时不要立刻finish本Activity
     */
    private boolean shareStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        KeepAliveService.start(context);

        String action = getIntent().getAction();
        // Starts true; only the saveshare routes set it to false, and only when params is
        // non-empty.
        boolean finishWork = true;
        broadcastIntent = new Intent();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = getIntent().getData();
            if (data != null) {
                String dataString = data.toString();
                if (dataString.startsWith("zhwnl://calendar")) {
                    String date = data.getQueryParameter("date");
                    // parseDate returns zeros for a missing or malformed date. Here only month and
                    // day are checked, so for date=20161209 the extras carry 2016, 12 and 9.
                    // Without a date, ECalendar opens with no widget extras.
                    int[] ymd = parseDate(date);

                    Intent jumpIntent = new Intent(context, ECalendar.class);
                    if (ymd[2] != 0 && ymd[1] != 0) {
                        jumpIntent.putExtra("bootInterfaceFromWidget", 0);
                        jumpIntent.putExtra("yearFromWidget", ymd[0]);
                        jumpIntent.putExtra("monthFromWidget", ymd[1]);
                        jumpIntent.putExtra("dateFromWidget", ymd[2]);
                    }
                    context.startActivity(jumpIntent);
                    PeacockManager.getInstance(context, AppConfig.APP_KEY).onEvent(ApplicationManager.sContext, "app-start",
                            UmengStats.buildStartParams("app_third_party"));
                } else if (dataString.startsWith("zhwnl://almanac")) {
                    // /almanac?&date=20161209&type=1
                    String date = data.getQueryParameter("date");
                    int[] ymd = parseDate(date);
                    String type = data.getQueryParameter("type");
                    int tabId = 0;
                    if (!TextUtils.isEmpty(type)) {
                        try {
                            // A type that is not a number is ignored, and tabId stays 0.
                            tabId = Integer.parseInt(type);
                        } catch (Exception e) {
                        }
                    }
                    Intent jumpIntent = new Intent();
                    if (ymd[2] != 0 && ymd[1] != 0 && ymd[0] != 0) {
                        jumpIntent.putExtra("year", ymd[0]);
                        jumpIntent.putExtra("month", ymd[1]);
                        jumpIntent.putExtra("date", ymd[2]);
                    }
                    // Only type=1 selects tab 1; any other value, including 2 or a bad number,
                    // falls back to tab 0.
                    if (tabId == 1) {
                        jumpIntent.putExtra("tabId", 1);
                    } else {
                        jumpIntent.putExtra("tabId", 0);
                    }
                    CommonUtils.startAlmanac(context, jumpIntent);
                } else if (dataString.startsWith("zhwnl://saveshare")) {
                    params = data.getQueryParameter("params");
                    // With params present, the activity stays open and loadData fetches the shared
                    // event; an empty params closes it at once.
                    finishWork = TextUtils.isEmpty(params);
                } else if (dataString.startsWith("zhwnl://main/adddata")) {
                    addData(dataString);
                } else if (dataString.startsWith("zhwnl://tools/share")) {
                    // A true result stops the close() call at the end of onCreate, so the dialog
                    // or pending share can report back through shareListener.
                    shareStarted = handleShareUrl(dataString);
                } else if (dataString.startsWith("zhwnl://login")) {
                    CommonUtils.startLogin(context, dataString, null);
                } else if (dataString.startsWith("zhwnl://tools/post")) {
                    String startFrom = data.getQueryParameter("start_from");
                    if (!TextUtils.isEmpty(startFrom)) {
                        PeacockManager.getInstance(context, AppConfig.APP_KEY).onEvent(ApplicationManager.sContext, "app-start",
                                UmengStats.buildStartParams(startFrom), 1);
                    }
                    CommonUtils.startPost(context, dataString, (Intent) null);
                } else if (dataString.startsWith("zhwnl://tools/publicalert")) {
                    CommonUtils.showPublicAlert(dataString, context, null);
                } else if (dataString.startsWith("zhwnl://")) {
                    startActivity(new Intent(context, ECalendar.class));
                }
            }
        } else {
            Uri data = getIntent().getData();
            if (data != null) {
                String dataString = data.toString();
                // Intents with a data URI but an action other than VIEW are not routed by path;
                // they only bring up the app.
                if (dataString.startsWith("zhwnl://") || dataString.equals("tbopen23579227")) {
                    if (AppStatus.getActivityCount() == 0) {
                        startActivity(new Intent(context, ECalendar.class));
                    } else {
                        // 将已有的任务栈带到前台
                        try {
                            ComponentName launchAppComponent = new ComponentName(getPackageName(), ECalendar.class.getName());
                            Intent launchAppIntent = new Intent(Intent.ACTION_MAIN);
                            launchAppIntent.setComponent(launchAppComponent);
                            launchAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                            // A MAIN/LAUNCHER intent with these flags acts like a launcher tap,
                            // bringing the existing task forward instead of stacking a new
                            // ECalendar on top.
                            launchAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            startActivity(launchAppIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                // With no URI, the request comes as extras: action names the operation and params
                // carries the share payload.
                String actionFrom = getIntent().getStringExtra("action");
                params = getIntent().getStringExtra("params");
                if (TextUtils.equals(actionFrom, "saveshare")) {
                    finishWork = TextUtils.isEmpty(params);
                }
            }

        }
        if (!finishWork) {
            setContentView(R.layout.activity_deal_intent_new);
            initLoadingView();
            loadData(params);
        } else {
            // When a share is pending, close() is left to the share callbacks.
            if (!shareStarted) {
                close();
            }
        }
    }

    /**
     * 返回true时不要立刻关闭本Activity
     */
    private boolean handleShareUrl(String dataString) {
        String type = "";
        // Links without a query string return false, so onCreate closes the activity and shows
        // nothing.
        boolean keepOpen = dataString.contains("?");
        try {
            String title = "";
            String desc = "";
            String img = "";
            String url = "";
            //type=copy&title=分享标题&desc=分享描述&img=图片地址&url=分享URL地址
            if (dataString.contains("?")) {
                // The query is split by hand on the text after the first '?', so the key and value
                // handling below is this code's own.
                String subStr = TextUtils.substring(dataString, TextUtils.indexOf(dataString, "?") + 1, dataString.length());
                String[] params = TextUtils.split(subStr, "&");
                for (String str : params) {
                    int eq = TextUtils.indexOf(str, "=");
                    // A pair without '=' gives eq = -1, so both key and value become the whole
                    // piece; for example "copy" yields key "copy" and value "copy". For repeated
                    // keys, the last one wins.
                    String key = eq < 0 ? str : TextUtils.substring(str, 0, eq);
                    // Percent escapes are decoded, so title=%E4%BD%A0 arrives as the decoded text.
                    String value = Uri.decode(TextUtils.substring(str, eq + 1, str.length()));
                    if (key.equals("type")) {
                        type = value;
                    } else if (key.equals("title")) {
                        title = value;
                    } else if (key.equals("desc")) {
                        desc = value;
                    } else if (key.equals("img")) {
                        img = value;
                    } else if (key.equals("url")) {
                        url = value;
                    } else if (key.equals("mch_id")) {
                        mchId = value;
                    } else if (key.equals("appid")) {
                        appId = value;
                    }
                }
                ShareDialog sd = new ShareDialog(this);
                sd.setShareListener(shareListener);
                sd.prepareShow();
                sd.unregisterEvents();

                //从GET参数中读取：mch_id，appid
                sd.setStatKeys(mchId, appId);

                sd.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
                // An empty title falls back to the app name string; desc, img and url pass through
                // even when empty.
                sd.setShareContent(TextUtils.isEmpty(title) ? getString(R.string.app_name3) : title, desc, img, url);
                // wx, pyq, qq, qzone and copy share at once and set keepOpen to false, so the
                // activity closes straight away. weibo leaves keepOpen true. An empty or unknown
                // type shows the dialog and keeps the activity open for its callbacks.
                switch (type) {
                    case "wx":
                        keepOpen = false;
                        ShareData.cloakAttribution(mchId, appId);
                        ShareDialog.shareData.autoShare("wx");
                        break;
                    case "pyq":
                        keepOpen = false;
                        ShareData.cloakAttribution(mchId, appId);
                        ShareDialog.shareData.autoShare("pyq");
                        break;
                    case "weibo":
                        ShareDialog.shareData.autoShare("weibo");
                        break;
                    case "qq":
                        keepOpen = false;
                        ShareDialog.shareData.autoShare("qq");
                        break;
                    case "qzone":
                        keepOpen = false;
                        ShareDialog.shareData.autoShare("qq_zone");
                        break;
                    case "copy":
                        keepOpen = false;
                        ShareDialog.shareData.autoShare("cpty_2_clip");
                        break;
                    default:
                        sd.show();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keepOpen;
    }

    public void loadData(String str) {
        // The loader is passed dataHandler; the handler below treats 10000 as "loading started"
        // and 10001 as "result ready".
        new ShareEventLoader().fetchShareEvent(this, str, dataHandler);
    }

    public void addData(String url) {
        CommonUtils.addDataFromUri(this, url, true);
    }

    /**
     * Built without a Looper while the activity is being constructed, so messages are handled on
     * the thread that created the activity.
     */
    private Handler dataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10000:
                    loadingView.setVisibility(View.VISIBLE);
                    break;
                case 10001:
                    loadingView.setVisibility(View.GONE);
                    // A null event means the fetch or save failed; the toast says the data failed
                    // to save or this kind of data can no longer be added.
                    CalendarEvent event = (CalendarEvent) msg.obj;
                    if (event != null) {
                        new ItemActionHandler(DealIntentActivity.this).onItemClick(event);
                    } else {
                        CommonUtils.toast(context, "数据保存失败，或此类数据已经不支持添加");
                    }
                    // Both outcomes close the activity, so it never stays open after a result
                    // arrives.
                    close();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void initLoadingView() {
        loadingView = (LoadingView) findViewById(R.id.loadingView);
    }

    @Override
    public boolean isUseGestureView() {
        return false;
    }

    @Override
    public boolean isNeedUserInputPsw() {
        return false;
    }

    @Override
    public boolean isGotoSlideGuide() {
        return false;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Only an exact 8-character yyyyMMdd string is parsed. "20161209" gives {2016, 12, 9}, and a
     * 7-character string gives {0, 0, 0}. A non-digit stops parsing midway: "2016ab09" leaves
     * {2016, 0, 0}. The callers' month and day checks reject that partial result.
     */
    private int[] parseDate(String date) {
        int[] ymd = new int[3];
        if (!TextUtils.isEmpty(date) && date.length() == 8) {
            try {
                ymd[0] = Integer.parseInt(date.substring(0, 4));
                ymd[1] = Integer.parseInt(date.substring(4, 6));
                ymd[2] = Integer.parseInt(date.substring(6, 8));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ymd;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only replaces the stored intent; the routing in onCreate does not run again for it.
        super.setIntent(intent);
    }

    /**
     * Each callback sends one broadcast whose action is "<mchId>_<appId>_zhwnl_share_<result>".
     * For example, mch_id=12 and appid=ab give "12_ab_zhwnl_share_succ". The activity then closes.
     */
    private ShareDialog.ShareCallback shareListener = new ShareDialog.ShareCallback() {

        @Override
        public void onShareSuccess() {
            CommonUtils.log("share--->_zhwnl_share_succ");
            broadcastIntent.setAction(mchId + "_" + appId + "_zhwnl_share_succ");
            context.sendBroadcast(broadcastIntent);
            close();
        }

        @Override
        public void onShareCancel() {
            CommonUtils.log("share--->_zhwnl_share_cancel");
            broadcastIntent.setAction(mchId + "_" + appId + "_zhwnl_share_cancel");
            context.sendBroadcast(broadcastIntent);

            close();
        }

        @Override
        public void onShareFail() {
            CommonUtils.log("share--->_zhwnl_share_fail");
            broadcastIntent.setAction(mchId + "_" + appId + "_zhwnl_share_fail");
            context.sendBroadcast(broadcastIntent);
            close();
        }
    };
}
