/*
 * Shows the interpretation of one dream entry, chosen by the secondId intent extra, and keeps the
 * local dream data package current. When a usable package exists, it reads the entry from the
 * local database at once and checks for a newer package in the background. Otherwise it fetches
 * package info, downloads the package, and only then reads the entry. The loader callback, the
 * download listener and the confirm dialog all branch on dataStatus and share downloadInfo, which
 * the loader fills and downloadPackage reads for its URL and version. Database reads run on an
 * executor and return through the message handler, which also drives the ad exposure checks after
 * scrolling stops.
 */
package cn.ralvitor.ecalendar.tools.dream;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.net.DreamDownLoadInfoBean;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.net.BaseApi;
import cn.ralvitor.ecalendar.manager.CalendarDataManager;
import cn.ralvitor.ecalendar.manager.CommonParams;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.view.ETScrollView;
import cn.ralvitor.eloader.image.ETImageView;
import cn.psea.sdk.PeacockManager;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import suishen.mobi.market.download.DownloadMarketService;
import suishen.mobi.market.download.DownloadTask;

public class DreamResultActivity extends EFragmentActivity
        implements View.OnClickListener, HandlerHelper.MessageCallback {
    private Activity activity;
    private RelativeLayout rootLayout;
    private TextView titleText, aboutText, resultText, reloadText, shareDreamText;
    private ETIconButtonTextView backButton, shareButton;
    private ETScrollView scrollView;
    private ETADLayout adLayout;
    private ETNetworkImageView adCover;
    private TextView adTitle, adDesc, adLook;
    private LinearLayout shareLayout;
    private LinearLayout bottomLayout;
    private ShareDialog shareDialog;
    // loading
    private LinearLayout loadingLayout;
    private ImageView loadingIcon;
    private TextView loadingText;
    private Executor executor;
    // load failed
    private LinearLayout loadFailedLayout;
    /**
     * dataStatus holds one of these values. STATE_FIRST_DOWNLOAD means no local package is usable
     * yet. STATE_UPDATE means content can be shown from the database while a newer package is
     * checked for.
     */
    private final int STATE_FIRST_DOWNLOAD = 0, STATE_UPDATE = 1;
    private int dataStatus;
    private int secondId;
    private String secondName = "";
    private int category;
    private String resultContent;
    /**
     * Read from the is_need_share extra. With 1 the bottom text shares the result; any other value
     * makes it open DreamActivity.
     */
    private int needShare = 0;
    private final String SHARE_IMAGE_URL =
            "http://static.calendar-cdn.example/apps/imgs/dreamshare.png";
    /**
     * Scroll offset seen by the previous scroll check. 0 means no check chain is pending, so the
     * next scroll event may start one.
     */
    private int lastScrollY = 0;
    private HandlerHelper.MessageHandler handler = new HandlerHelper.MessageHandler(this);
    private final int MSG_DATA_READY = 100;
    private final int MSG_SCROLL_CHECK = 200;
    private DreamRecordHelper statsRecorder;
    private boolean isFirstResume = true;
    private PeacockManager peacockManager;
    private DreamDataLoader dataLoader;
    /**
     * Filled by dataLoader when package info arrives. downloadPackage and the version comparison
     * read url and version_id from this object.
     */
    private DreamDownLoadInfoBean downloadInfo = new DreamDownLoadInfoBean();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dream_second);
        activity = this;
        // Defaults to 0 when the extra is absent.
        secondId = getIntent().getIntExtra("secondId", 0);
        secondName = getIntent().getStringExtra("secondName");
        needShare = getIntent().getIntExtra("is_need_share", 0);
        // Runs the database reads of loadDreamData off the calling thread.
        executor = Executors.newCachedThreadPool();
        initViews();
    }

    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.ll_dreamsecond_root);
        setTheme(rootLayout);
        titleText = (TextView) findViewById(R.id.tv_title);
        backButton = (ETIconButtonTextView) findViewById(R.id.tv_back);
        backButton.setOnClickListener(this);
        shareButton = (ETIconButtonTextView) findViewById(R.id.tv_share);
        shareButton.setOnClickListener(this);
        scrollView = (ETScrollView) findViewById(R.id.sv_dream);
        scrollView.setScrollViewListener(new ETScrollView.ScrollListener() {
            @Override
            public void onScrollChanged(int x, int y, int oldx, int oldy) {
                // Only a scroll event that arrives while no chain is pending posts a check. While
                // lastScrollY is nonzero the pending check reposts itself, so only one chain runs
                // at a time.
                if (lastScrollY == 0 && y != oldy) {
                    handler.sendEmptyMessage(MSG_SCROLL_CHECK);
                }
            }
        });
        adLayout = (ETADLayout) findViewById(R.id.et_ad);
        adCover = (ETNetworkImageView) findViewById(R.id.iv_ad_cover);
        adCover.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
        adTitle = (TextView) findViewById(R.id.tv_ad_title);
        adDesc = (TextView) findViewById(R.id.tv_ad_desc);
        adLook = (TextView) findViewById(R.id.tv_ad_look);
        adLook.setTextColor(AppConfig.themeColor);
        CommonUtils.applyThemeBackground(adLook);
        adLayout.setVisibility(View.GONE);
        aboutText = (TextView) findViewById(R.id.tv_about);
        aboutText.setMaxWidth(AppConfig.screenWidth - CommonUtils.dip2px(this, 80.0F));
        resultText = (TextView) findViewById(R.id.tv_dream_result);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
        loadingIcon = (ImageView) findViewById(R.id.iv_loading);
        loadingText = (TextView) findViewById(R.id.tv_loading);
        loadFailedLayout = (LinearLayout) findViewById(R.id.ll_load_failed);
        reloadText = (TextView) findViewById(R.id.tv_reload);
        CommonUtils.applyReloadTheme(reloadText);
        reloadText.setOnClickListener(this);
        shareLayout = (LinearLayout) findViewById(R.id.ll_share);
        ShareQianView shareQxpView = new ShareQianView(this);
        shareLayout.addView(shareQxpView.getView());
        shareDreamText = (TextView) findViewById(R.id.tv_share_dream);
        shareDreamText.setText(
                (needShare == 1) ? R.string.share_dream_think : R.string.look_my_dream);
        shareDreamText.setOnClickListener(this);
        bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
        if (!TextUtils.isEmpty(secondName)) {
            aboutText.setText(getString(R.string.dream_about_, secondName));
            titleText.setText(secondName);
        }
        // A stored version above 0 plus a ready database means the entry can be shown now. Content
        // is loaded and the ad shown. startDownload(false) only fetches package info, so that
        // onSuccess can offer an update when the server version is newer.
        if (settingsPrefs.getDreamDataVersion() > 0 && CalendarDataManager.isDreamDbReady()) {
            dataStatus = STATE_UPDATE;
            showContent();
            loadDreamData(secondId);
            showAd();
            startDownload(false);
        } else {
            dataStatus = STATE_FIRST_DOWNLOAD;
            showLoading();
            // With no package yet, Wi-Fi downloads without asking and a mobile connection asks
            // first through showDownloadDialog. With no network the failure screen appears, whose
            // reload text retries.
            if (CommonParams.isNetworkAvailable(activity)) {
                if (CommonParams.isWifi(activity)) {
                    startDownload(true);
                } else {
                    showDownloadDialog();
                }
            } else {
                CommonUtils.showToast(activity, getString(R.string.netException));
                showLoadFailed();
            }
        }
        recordView();
        CommonUtils.applyTitleBarTheme(backButton, this);
        CommonUtils.applyTitleBarTheme(shareButton, this);
        CommonUtils.applyTitleBarTheme(titleText, this);
    }

    private void recordView() {
        statsRecorder = new DreamRecordHelper();
        // The view is recorded one second after creation, through the handler, rather than during
        // initViews.
        handler.postDelayed(new Runnable() {
            public void run() {
                statsRecorder.record(DreamResultActivity.this, secondId);
            }
        }, 1000L);
    }

    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_DATA_READY:
                resultText.setText(resultContent);
                // Entries whose category is 12 show the name alone plus a fixed title, instead of
                // the name-based about text and title.
                if (category != 12) {
                    aboutText.setText(getString(R.string.dream_about_, secondName));
                    titleText.setText(secondName);
                } else {
                    aboutText.setText(secondName);
                    titleText.setText("梦的百科");
                }
                break;
            case MSG_SCROLL_CHECK:
                // re-check the ad position once scrolling has stopped
                int scrollY = scrollView.getScrollY();
                // Equal offsets on two checks 500 ms apart mean scrolling has stopped. For
                // example, a scroll to 300 stores 300 and reschedules; if the next check still
                // reads 300, lastScrollY resets to 0 and ad exposure is rechecked. A first check
                // that reads 0 counts as stopped at once.
                if (scrollY == lastScrollY) {
                    lastScrollY = 0;
                    updateAdSize();
                } else {
                    lastScrollY = scrollY;
                    handler.sendEmptyMessageDelayed(MSG_SCROLL_CHECK, 500);
                }
                break;
        }
    }

    public String getShareUrl() {
        return "http://share.calendar-site.example/jiemeng/main.html?id=" + secondId;
    }

    /**
     * gets dream result content and updates interface
     */
    public void loadDreamData(final int id) {
        // The query runs on the executor. Results go into fields, and the text views change only
        // when MSG_DATA_READY reaches handlerMessage.
        executor.execute(new Runnable() {
            public void run() {
                CalendarDataManager calendarDataManager =
                        CalendarDataManager.getInstance(DreamResultActivity.this);

                Cursor dreamCursor = calendarDataManager.queryDreamById(id);
                // Columns 1, 2 and 3 are read as name, category and result text. If no row matches
                // the id, no message is sent and the screen keeps the text it already shows.
                if (dreamCursor != null && dreamCursor.moveToFirst()) {
                    secondName = dreamCursor.getString(1);
                    category = dreamCursor.getInt(2);
                    resultContent = dreamCursor.getString(3);
                    handler.sendEmptyMessage(MSG_DATA_READY);
                }
                // The cursor is closed whether or not a row was found.
                if (dreamCursor != null) {
                    dreamCursor.close();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == shareButton) {
            // The share dialog is built once and reused by both share paths.
            if (shareDialog == null) {
                shareDialog = new ShareDialog(this);
                shareDialog.setStatSource("share", -15321, 2);
            }
            // A result that has not loaded yet is shared as an empty string rather than null.
            if (resultContent == null) {
                resultContent = "";
            }
            shareDialog.setShareContent(getString(R.string.mr_zhou_by_zhwnl), resultContent,
                    SHARE_IMAGE_URL, getShareUrl());
            shareDialog.setShareImageUrl(getString(R.string.mr_zhou_by_zhwnl));
            shareDialog.show();
        } else if (v == shareDreamText) {
            // needShare is 1 when the screen was opened from the search list. Otherwise this text
            // leads to the main dream screen and logs the click.
            if (needShare == 1) {
                if (shareDialog == null) {
                    shareDialog = new ShareDialog(this);
                    shareDialog.setStatSource("share", -15321, 2);
                }
                if (resultContent == null) {
                    resultContent = "";
                }
                shareDialog.setShareContent(getString(R.string.mr_zhou_by_zhwnl), resultContent,
                        SHARE_IMAGE_URL, getShareUrl());
                shareDialog.setShareImageUrl(getString(R.string.mr_zhou_by_zhwnl));
                shareDialog.show();
            } else {
                startActivity(new Intent(this, DreamActivity.class));
                StatisticsUtils.logEvent("click", -15323, 2, 0, "", "");
            }
        } else if (v == reloadText) {
            // A known package URL means package info was already fetched, so only the package
            // download is retried. Otherwise info is fetched again with forceUpdate true, which
            // downloads the package as soon as info arrives.
            if (!TextUtils.isEmpty(downloadInfo.data.url)) {
                downloadPackage();
            } else {
                showLoading();
                startDownload(true);
            }
        }
    }

    /**
     * Displays product advertisement
     */
    private void showAd() {
        peacockManager = PeacockManager.getInstance(this, AppConfig.peacockAppKey);
        AdList adList = AdList.parse(peacockManager.getCommonADJSONData(this, 54, "jiemeng"),
                this.settingsPrefs);
        // Only the first parsed ad item is shown. With no list or an empty one, the ad layout
        // stays hidden as initViews left it.
        if (adList != null && adList.items.size() > 0) {
            final AdBean adBean = adList.items.get(0);
            adLayout.setVisibility(View.VISIBLE);
            adLayout.setAdInfo(adBean.id, 2, adBean.statExtra);
            adLayout.setPosInfo("", "-3.3", "");
            adCover.loadImage(adBean.iconUrl, R.drawable.blank);
            adTitle.setText(adBean.title);
            adDesc.setText(adBean.desc);
            // The layout and the look button react the same way to clicks. The action URL goes to
            // handleUrlScheme first, and a WebViewActivity opens only if that returns false. The
            // click is reported only when the URL is non-empty.
            adLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(adBean.actionUrl)) {
                        if (!CommonUtils.handleUrlScheme(activity, adBean.actionUrl)) {
                            Intent intent = new Intent(activity, WebViewActivity.class);
                            intent.putExtra("webUrl", adBean.actionUrl);
                            intent.putExtra("webTitle", adBean.title);
                            activity.startActivity(intent);
                        }
                        adLayout.onAdClicked();
                    }
                }
            });
            adLook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(adBean.actionUrl)) {
                        if (!CommonUtils.handleUrlScheme(activity, adBean.actionUrl)) {
                            Intent intent = new Intent(activity, WebViewActivity.class);
                            intent.putExtra("webUrl", adBean.actionUrl);
                            intent.putExtra("webTitle", adBean.title);
                            activity.startActivity(intent);
                        }
                        adLayout.onAdClicked();
                    }
                }
            });
            // The first exposure check runs right after the ad is filled in.
            updateAdSize();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsUtils.logEvent("page_view", -1532, 2, 0, "", "");
        // The first resume follows initViews, where showAd already runs the exposure check. Later
        // resumes recheck, since the page may have been covered in between.
        if (isFirstResume) {
            isFirstResume = false;
        } else {
            updateAdSize();
        }
    }

    private void updateAdSize() {
        // The first bound is the status bar height plus 46dp, and the second is the screen height
        // minus 50dp. For example, a 1920 px screen at density 3 gives 1920 − 150 = 1770.
        int useWidth = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 46.0F);
        int maxHeight = AppConfig.screenHeight - CommonUtils.dip2px(activity, 50.0F);
        adLayout.checkExposure(useWidth, maxHeight);
    }

    /**
     * Checks dream data update status and starts downloading if necessary
     *
     * @param forceUpdate whether the package is downloaded right after the info is fetched
     */
    private void startDownload(final boolean forceUpdate) {
        // The loader and its callback are created once, so onSuccess keeps the forceUpdate value
        // of the first call. Later calls only run load again, which refills downloadInfo.
        if (dataLoader == null) {
            dataLoader = new DreamDataLoader(downloadInfo);
            dataLoader.setCallback(new BaseApi.ProgressCallback() {
                @Override
                public void onFinish(Object result) {
                }

                @Override
                public void onSuccess(Object result) {
                    // Callbacks that arrive after the activity has started finishing change
                    // nothing.
                    if (!activity.isFinishing()) {
                        // In first-download state, or when forced, the package is fetched
                        // immediately. Otherwise the server version is compared with the stored
                        // one: server 5 against local 3 asks to update, while 3 against 3 does
                        // nothing.
                        if (dataStatus == STATE_FIRST_DOWNLOAD || forceUpdate) {
                            downloadPackage();
                        } else {
                            int localVersionId = settingsPrefs.getDreamDataVersion();
                            if (downloadInfo.data.version_id > localVersionId) {
                                showDownloadDialog();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Object result) {
                    // In update state, failures are ignored because content is already on screen.
                    // Only a first download falls back to the failure screen.
                    if (!activity.isFinishing() && dataStatus == STATE_FIRST_DOWNLOAD) {
                        CommonUtils.showToast(activity, getString(R.string.download_failed));
                        showLoadFailed();
                    }
                }

                @Override
                public void onProgress(Object progress) {
                }

                @Override
                public void onCancel(Object result) {
                }

                @Override
                public void onStart() {
                }
            });
        }
        dataLoader.load(this);
    }

    /**
     * Shows downloading confirm dialog
     */
    private void showDownloadDialog() {
        ConfirmDialog2 dialog = new ConfirmDialog2(activity);
        // Title, message and positive label follow dataStatus. A first download warns about mobile
        // data use, while an update announces a newer package.
        dialog.setTitle(((dataStatus == STATE_FIRST_DOWNLOAD)
                ? getString(R.string.load_dream_data_package)
                : getString(R.string.data_package_update)));
        dialog.setMessage(
                ((dataStatus == STATE_FIRST_DOWNLOAD)
                        ? getString(R.string.dream_using_4g_tips)
                        : getString(R.string.dream_update_tips)));
        dialog.setPositiveButton(
                ((dataStatus == STATE_FIRST_DOWNLOAD)
                        ? getString(R.string.manager_continue)
                        : getString(R.string.str_user_center_update)),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On a first download, package info has not been fetched yet, so it is
                        // fetched with force. In update state the dialog appears only after info
                        // arrived, so the package is downloaded directly.
                        if (dataStatus == STATE_FIRST_DOWNLOAD) {
                            startDownload(true);
                        } else {
                            downloadPackage();
                        }
                    }

                });
        dialog.setNegativeButton(activity.getString(R.string.stop), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining a first download leaves the failure screen so the reload text can
                // retry. Declining an update keeps the current content.
                if (dataStatus == STATE_FIRST_DOWNLOAD) {
                    showLoadFailed();
                }
            }
        });
        dialog.show();
    }

    /**
     * Downloads the dream data package
     */
    private void downloadPackage() {
        showLoading();

        // The download directory is created if absent; mkdir creates only the last path element.
        File dir = new File(AppConfig.downloadDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        // The listener is set before startDownload, so it is in place when the download reports
        // back.
        DownloadMarketService.setDownloadListener(new DownloadMarketService.DownloadListener() {
            @Override
            public void onStart(DownloadTask task) {
            }

            @Override
            public void onSuccess(String title, String url) {
                // The new version is stored before the finishing check, so a completed download
                // counts even if the screen has closed. The next opening then takes the update
                // path.
                settingsPrefs.setDreamDataVersion(downloadInfo.data.version_id);
                if (!activity.isFinishing()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            CommonUtils.showToast(activity, getString(R.string.download_success));
                            showContent();
                            loadDreamData(secondId);
                            // In update state initViews already showed the ad, so only a first
                            // download adds it here.
                            if (dataStatus == STATE_FIRST_DOWNLOAD) {
                                showAd();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFail(String title) {
                // A failed download shows the failure screen in either state, replacing any
                // content already visible.
                if (!activity.isFinishing()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            CommonUtils.showToast(activity, getString(R.string.netException));
                            showLoadFailed();
                        }
                    });
                }
            }

            @Override
            public void onCancel(String title) {
            }
        });

        // Downloads from the URL that dataLoader placed in downloadInfo into
        // AppConfig.downloadDir.
        DownloadMarketService.startDownload(activity,
                getString(R.string.icon4), true, AppConfig.downloadDir,
                downloadInfo.data.url, "", true);
    }

    /**
     * Shows loading interface
     */
    private void showLoading() {
        scrollView.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        startLoadingAnimation();
        // The loading text depends on dataStatus, so dataStatus must be set before this runs, as
        // initViews does.
        loadingText.setText(
                ((dataStatus == STATE_FIRST_DOWNLOAD)
                        ? R.string.first_down_tips
                        : R.string.update_download_tips));
        loadFailedLayout.setVisibility(View.GONE);
    }

    /**
     * Shows main content interface
     */
    private void showContent() {
        scrollView.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        stopLoadingAnimation();
        loadFailedLayout.setVisibility(View.GONE);
    }

    /**
     * Shows data load failed interface
     */
    private void showLoadFailed() {
        scrollView.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        stopLoadingAnimation();
        loadFailedLayout.setVisibility(View.VISIBLE);
    }

    /**
     * starts loadingIcon animation
     */
    private void startLoadingAnimation() {
        // 3600 degrees over 10 s is ten turns at one turn per second. With linear timing and 10
        // repeats, the icon spins for up to 110 s unless stopLoadingAnimation cancels it.
        RotateAnimation anim =
                new RotateAnimation(0.0f, 3600.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(10000L);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(10);
        loadingIcon.startAnimation(anim);
    }

    /**
     * stops loadingIcon animation
     */
    private void stopLoadingAnimation() {
        // getAnimation is null when no animation was started, for example when showContent runs on
        // the update path before any loading.
        Animation anim = loadingIcon.getAnimation();
        if (anim != null) {
            anim.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the shared CalendarDataManager instance that loadDreamData queried.
        CalendarDataManager.getInstance(activity).close();
    }

}
