/*
 * Shows one saved festival record, chosen by the dataId extra, as a detail screen: a zoomable
 * header with a cover or ad image, a countdown to the next occurrence, and rows for date, age,
 * astro sign, relation, reminders and remark. onCreate reads the intent and loads the record into
 * festivalItem. refreshViews then runs a fixed chain of update methods: updateCalendar (through
 * computeDates) first works out the next occurrence into the shared fields calendar, nongliDate
 * and festivalItem, and the later methods render from those together with isGongli. Background
 * threads for the ad fetch and cover saving pass results to the UI thread through the handler's
 * message codes 1000 and 2000, and code 2000 also writes the cover into the record's otherData and
 * the database. Edits, deletion, pinning and cover changes report back through setResult and
 * RefreshManager.notifyChange.
 */
package cn.ralvitor.ecalendar.tools.notice;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.BitmapLoader;
import cn.ralvitor.ecalendar.common.CalendarBeanFactory;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.ListDialog;
import cn.ralvitor.ecalendar.common.MyGestureView;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.libs.LoadingProgressDialog;
import cn.ralvitor.ecalendar.event.busEvent.SyncStatusEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.FestivalItemBean;
import cn.ralvitor.ecalendar.settings.skin.SkinAssets;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.tools.astro.AstroActivity;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;
import cn.ralvitor.ecalendar.tools.notebook.ImageDownloader;
import cn.ralvitor.ecalendar.tools.notebook.imagelvjing.DealImageActivity;
import cn.ralvitor.ecalendar.tools.notice.loader.NoticeLoader;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.tools.share.ShareTypeResources;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;
import cn.ralvitor.ecalendar.view.pulltozoomview.PullToZoomScrollViewEx;
import cn.ralvitor.eloader.image.ETNetImageView;
import cn.psea.sdk.PeacockManager;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick serves every clickable view by comparing view identity, and onScrollChanged
 * drives the fade-in of the top navigation bar as the content scrolls over the header.
 */
public class FestivalDetailActivity extends EFragmentActivity implements OnClickListener, PullToZoomScrollViewEx.OnScrollChangedListener {
    private Activity activity;
    private LoadingProgressDialog loadingDialog;

    private RelativeLayout contentRoot;
    private TextView festivalTitle, timeDetailText, howOldText, calendarText;
    private ImageView lunarSwitch;

    private ViewGroup xingzuoLayout, relationLayout, birthdayLayout, bornDaysLayout, remarkLayout;
    private TextView astroText, reminderText, birthdayText, bornDaysText, relationText;

    private ETIconButtonTextView backButton, editButton, moreButton;

    private TextView remainNumText, timeStatusText, timeUnitText, remarkText;
    private String dayUnit, passedText, andText, shareLink;
    private TextView birthTipText, bornDaysTipText;
    private View smsView, birthCardView, newView;

    private RelativeLayout navLayout;

    private LinearLayout coverLayout;
    private ETNetworkImageView coverImage;
    private ImageView changeCoverIcon;
    private View gradientBg;
    private ListDialog listDialog;
    private AppPreferences2 appPrefs;
    private PeacockManager peacockManager;
    private AdBean adItem;
    private NoticeLoader noticeLoader;

    /**
     * The shared record that every update method reads. initResources presets it with init(0L, 6)
     * and the intent's subCatId, so the screen can still render when dataId is not positive and
     * nothing is loaded into it.
     */
    private FestivalItemBean festivalItem = new FestivalItemBean();
    /**
     * readIntent gives subCatId and position a default of -1 and dataId a default of -10. Only a
     * dataId above 0 triggers loading in setupData, subCatId picks which rows are shown, and
     * position is only handed back in the result of a delete.
     */
    private int subCatId, dataId, position = -1;
    /**
     * Date and time of the next occurrence on the gongli side. updateCalendar writes it and
     * updateCountdown reads it. calendar.set leaves the milliseconds that Calendar.getInstance
     * gave at creation unchanged.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Empty until loadCover finds a "cover" value in otherData or a picked image is saved. While
     * it stays empty after loadCover, refreshViews fetches an ad for the header.
     */
    private String coverUrl = "";
    /**
     * isGongli is the display mode. setupData and the edit result set it from isNormal, and the
     * lunarSwitch click flips it. hasCover is set only by handler message 1000, so it is true only
     * while an ad's image is the header, and onClick uses it to decide between opening the ad and
     * changing the cover.
     */
    private boolean fromRemind = false, hasCover = false, isGongli = true;
    private CnNongLiManager nongLiManager;

    private ShareDialog shareDialog;
    private ConfirmDialog2 confirmDialog;

    /**
     * dateText is produced by updateDateText and countdownText by updateCountdown, and
     * buildShareTexts uses both, so the share text reflects the last refreshViews run.
     */
    private String dateText = "", countdownText = "";
    /**
     * Filled by computeDates in the same layout as the first four entries of
     * CalendarBeanFactory.calculateDate's result: index 1 is the year, 2 the month and 3 the day
     * of the next occurrence on the calendar side opposite to isNormal. The entries stay 0 when
     * syear is not positive.
     */
    private int[] nongliDate = new int[4];

    /**
     * Flipped on every toggleTop call, whichever direction the pin goes.
     */
    private boolean topToggled;

    /**
     * The setup calls run in a required order. readIntent must come first, because initResources
     * copies subCatId into festivalItem and initViews reads fromRemind. The views must exist
     * before refreshViews runs. initNoticeLoader must run before noticeLoader.load at the end, so
     * that the share link callback is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_festival_detail);
        readIntent();
        initResources();
        initViews();
        setupData();
        initNoticeLoader();
        refreshViews(false);
        initState();

        // One second after creation, the back button state is decided again. This time the check
        // uses appState.getActivityCount() == 0 instead of the isMainActivityRunning check in
        // initViews, and it either shows today's day of month with button type 13 or hides it with
        // type 2.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (fromRemind && appState.getActivityCount() == 0) {
                    int date = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    calendarText.setVisibility(View.VISIBLE);
                    calendarText.setText(CommonUtils.formatNumber(date));
                    backButton.setButtonType(13);
                } else {
                    calendarText.setVisibility(View.GONE);
                    backButton.setButtonType(2);
                }
            }
        }, 1000);

        // Only a record with a sid is looked up by the loader, and its listener stores the
        // resulting shareLink. Without a sid, shareLink stays null, and showShareDialog and the
        // birth card click take their no-link paths.
        if (!TextUtils.isEmpty(festivalItem.sid)) {
            noticeLoader.load(festivalItem.sid);
        }
    }

    private void initNoticeLoader() {
        noticeLoader = new NoticeLoader(activity);
        // The one-argument callback is the one used here: it keeps the share link for
        // showShareDialog and the birthCardView click. The no-argument callback does nothing.
        noticeLoader.setNoticeListener(new NoticeLoader.NoticeListener() {

            @Override
            public void onLoaderStatusChange(String shareLink) {
                // 分享
                FestivalDetailActivity.this.shareLink = shareLink;
            }

            @Override
            public void onLoaderStatusChange() {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The event bus is registered only on the birthCardView path while waiting for a sync.
        // onEvent unregisters only after a successful sync, so this check unregisters a
        // subscription that is still open when the screen is destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void readIntent() {
        Intent intent = getIntent();
        // Extras that are missing fall back to defaults: a dataId of -10 is not above 0, so
        // setupData loads nothing, and onActivityResult still reloads after an edit because -10 is
        // not among the ids it skips.
        subCatId = intent.getIntExtra("sub_catid", -1);
        dataId = intent.getIntExtra("dataId", -10);
        position = intent.getIntExtra("position", -1);

        fromRemind = getIntent().getBooleanExtra("isComeRemind", false);
    }

    private void initResources() {
        dayUnit = getResources().getString(R.string.day);
        passedText = getResources().getString(R.string.alreadypass);
        andText = getResources().getString(R.string.andhave);

        // The record is reset before use, and subCatId is copied in so that category-dependent
        // code reading festivalItem.subCatId works before, or without, a database load.
        festivalItem.init(0L, 6);
        festivalItem.subCatId = subCatId;
        appPrefs = AppPreferences2.getInstance(this);
        nongLiManager = new CnNongLiManager();
        // The ad manager used by fetchAdFromNet is created once here with the application context.
        peacockManager = PeacockManager.getInstance(getApplicationContext(), AppConfig.peacockKey);
    }

    private void initViews() {
        // When immersive, the nav bar below is made taller by the status bar height, so its 46dp
        // of content sits under the status bar.
        boolean isImmersion = immersive;
        setThemeOnly((ViewGroup) findViewById(R.id.rl_root));
        contentRoot = (RelativeLayout) findViewById(R.id.rl_root2);
        setThemeAttr(contentRoot);

        // Returning false leaves every touch on contentRoot unconsumed, so the touch still reaches
        // the views that handle it.
        contentRoot.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        loadingDialog = new LoadingProgressDialog(activity);
        loadingDialog.setCancelable(true);

        findViewById(R.id.title).setVisibility(View.GONE);

        // The scroll content is inflated without a parent. Its rows are looked up here, and the
        // whole view is handed to the zoom scroll view further down through setScrollContentView.
        View contentView = LayoutInflater.from(this).inflate(R.layout.activity_festival_detail_content, null);

        remainNumText = (TextView) contentView.findViewById(R.id.tv_remain_num);
        timeStatusText = (TextView) contentView.findViewById(R.id.tv_time_status);
        timeUnitText = (TextView) contentView.findViewById(R.id.tv_time_unit);
        timeDetailText = (TextView) contentView.findViewById(R.id.tv_time_detail);

        xingzuoLayout = (ViewGroup) contentView.findViewById(R.id.vg_xingzuo);
        xingzuoLayout.setOnClickListener(this);
        astroText = (TextView) contentView.findViewById(R.id.tv_xingzuo);
        reminderText = (TextView) contentView.findViewById(R.id.tv_reminder);

        birthdayLayout = (ViewGroup) contentView.findViewById(R.id.vg_birthday);
        birthTipText = (TextView) contentView.findViewById(R.id.tv_birth_tip);
        birthdayText = (TextView) contentView.findViewById(R.id.tv_birthday);

        bornDaysLayout = (ViewGroup) contentView.findViewById(R.id.vg_born_days);
        bornDaysTipText = (TextView) contentView.findViewById(R.id.tv_born_days_tip);
        bornDaysText = (TextView) contentView.findViewById(R.id.tv_born_days);

        relationLayout = (ViewGroup) contentView.findViewById(R.id.vg_relation);
        relationText = (TextView) contentView.findViewById(R.id.tv_relation);

        remarkLayout = (ViewGroup) contentView.findViewById(R.id.vg_remark);
        remarkText = (TextView) contentView.findViewById(R.id.tv_remark);
        calendarTypeText = (TextView) contentView.findViewById(R.id.tv_gongli_nongli);

        // This class is the scroll listener, so onScrollChanged receives every scroll offset.
        PullToZoomScrollViewEx scrollView = (PullToZoomScrollViewEx) findViewById(R.id.sv_content);
        scrollView.setScrollViewListener(this);

        smsView = findViewById(R.id.rl_sms);
        smsView.setOnClickListener(this);

        birthCardView = findViewById(R.id.rl_birth_card);
        birthCardView.setOnClickListener(this);

        newView = findViewById(R.id.view_new);

        backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
        calendarText = (TextView) findViewById(R.id.text_calendar);
        // A screen opened from a reminder while the main activity is not running shows today's day
        // of month next to back button type 13. Otherwise it uses type 2. The delayed runnable in
        // onCreate checks this again later.
        if (fromRemind && !appState.isMainActivityRunning()) {
            int date = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            calendarText.setVisibility(View.VISIBLE);
            calendarText.setText(CommonUtils.formatNumber(date));
            backButton.setButtonType(13);
        } else {
            calendarText.setVisibility(View.GONE);
            backButton.setButtonType(2);
        }
        editButton = (ETIconButtonTextView) findViewById(R.id.btn_edit);
        moreButton = (ETIconButtonTextView) findViewById(R.id.btn_more);
        backButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);

        lunarSwitch = (ImageView) contentView.findViewById(R.id.btn_lunar_switch);
        lunarSwitch.setOnClickListener(this);
        // The switch icon is a bitmap tinted with the theme color. refreshViews repeats this with
        // the gongli or nongli drawable whenever the mode changes.
        Bitmap bt_bg = CommonUtils.drawableToBitmap(activity.getResources().getDrawable(R.drawable.gongli));
        lunarSwitch.setImageBitmap(CommonUtils.tintBitmap(bt_bg, AppConfig.themeColor));

        navLayout = (RelativeLayout) findViewById(R.id.rl_nav);
        if(isImmersion){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppConfig.screenWidth, CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 46f));
            navLayout.setLayoutParams(params);
        }
        // The bar starts with the theme color at alpha 0, fully transparent, and onScrollChanged
        // raises the alpha as the user scrolls.
        navLayout.setBackgroundColor(AppConfig.themeColor);
        navLayout.getBackground().setAlpha(0);

        View headerView = LayoutInflater.from(this).inflate(R.layout.activity_festival_detials_header, null);
        festivalTitle = (TextView) headerView.findViewById(R.id.tv_festival_title);
        howOldText = (TextView) headerView.findViewById(R.id.tv_how_old);
        genderIcon = (ImageView) headerView.findViewById(R.id.iv_gender);
        coverImage = (ETNetworkImageView) headerView.findViewById(R.id.iv_cover);
        coverLayout = (LinearLayout) headerView.findViewById(R.id.ll_cover);
        coverLayout.setOnClickListener(this);
        gradientBg = headerView.findViewById(R.id.jianbian_bg);
        changeCoverIcon = (ImageView) headerView.findViewById(R.id.iv_change_cover);

        scrollView.setZoomView(headerView);
        scrollView.setParallax(false);
        scrollView.setScrollContentView(contentView);
        // The header is two thirds of the screen width high: on a 1080 px wide screen it is 1080 /
        // 3 * 2 = 720 px, which onScrollChanged also uses through coverLayout's height.
        scrollView.setHeaderLayoutParams(new LinearLayout.LayoutParams(AppConfig.screenWidth, (int) (AppConfig.screenWidth / 3f * 2)));

        updateHeaderTheme(true);
    }

    private ImageView genderIcon;

    /**
     * Puts the default header image in place. The image depends on subCatId (1005 and 1004 have
     * their own images, anything else falls back to the first one). A skin whose name starts with
     * "bg_skin_" uses its own avatar background file if one exists, and bg then serves as the
     * placeholder. updateMainColor is true only from initViews. The restore-default path of
     * handler message 2000 passes false so the text colors are left alone.
     */
    private void updateHeaderTheme(boolean updateMainColor) {
        String theme = AppSettings.getInstance(this).getSkinName().toLowerCase();
        int bg = R.drawable.bg_details_birthday;
        if (subCatId == 1005) {
            bg = R.drawable.bg_details_countdown;
        } else if (subCatId == 1004) {
            bg = R.drawable.bg_details_anniversary;
        }
        if (theme.startsWith("bg_skin_")) {
            String imgUrl = SkinAssets.getUserSkinPath(activity, "skin_img_avatar_bg.jpg");
            if (!TextUtils.isEmpty(imgUrl)) {
                coverImage.loadImageFromFile(imgUrl, bg);
            } else {
                coverImage.setImageResource(bg);
            }
        } else {
            coverImage.setImageResource(bg);
        }

        if (updateMainColor) {
            calendarText.setTextColor(getResources().getColor(R.color.white));
            remainNumText.setTextColor(AppConfig.themeTextColor);
        }
    }

    private void setupData() {
        // The record is loaded only for a positive dataId. When its updateTime is less than 3000
        // ms before now, a change is announced: an updateTime of now minus 1200 ms notifies, one
        // of now minus 5000 ms does not.
        if (dataId > 0) {
            NoticeUtils.loadFestival(activity, festivalItem, dataId);
            if (System.currentTimeMillis() - festivalItem.updateTime < 3000) {
                RefreshManager.getInstance(activity).notifyChange(festivalItem.id, festivalItem.flag, festivalItem.lineType, festivalItem.subCatId);
            }
        }
        // The display starts on the calendar the record was stored in: isNormal == 1 starts in
        // gongli mode, any other value in nongli mode.
        isGongli = (festivalItem.isNormal == 1);
        setMyGestureViewChanged(new MyGestureView.GestureListener() {

            @Override
            public void onGestrue(MyGestureView.GestureState gestureState) {
                if (gestureState == MyGestureView.GestureState.VIEWSTARTSCROLL) {
                    handler.removeMessages(0);
                } else if (gestureState == MyGestureView.GestureState.VIEWSCROLLCANCEL) {
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the pause to an open share dialog. shareDialog stays null until the more button
        // has been used.
        if (shareDialog != null) {
            shareDialog.onActivityPause();
        }
    }

    /**
     * Receives sync results only while registered from the birthCardView click. Type 11 ends the
     * wait: a record that is now synced opens the web page by sid and unsubscribes, while a failed
     * sync only shows a toast and stays subscribed. The loading dialog is closed either way.
     */
    public void onEvent(SyncStatusEvent event) {
        if (event.type == 11) {
            if (NoticeUtils.isSynced(activity, festivalItem)) {
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("sid", festivalItem.sid);
                activity.startActivity(intent);
                EventBus.getDefault().unregister(this);
            } else {
                CommonUtils.showToast(activity, R.string.syn_fail);
            }
            loadingDialog.dismiss();
        }
    }

    /**
     * Created in a field initializer with no looper argument, so it runs on the thread that built
     * the activity. The ad and cover threads send their results here so that all view changes
     * happen on that thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Sent after an edit or an SMS screen result. It re-renders with flag true, so the
            // cover and ad are not loaded again.
            case 1:
                refreshViews(true);
                break;
            // Sent by fetchAdFromNet with the first parsed ad as obj. An ad with an image becomes
            // the header and sets hasCover. The gradient shows only if the image loads. An ad
            // without an image leaves hasCover false and shows the change-cover icon instead.
            case 1000:
                AdBean adItemNew = (AdBean) msg.obj;
                if (adItemNew != null) {
                    adItem = adItemNew;
                    if (TextUtils.isEmpty(adItem.imageUrl)) {
                        hasCover = false;
                        gradientBg.setVisibility(View.GONE);
                        changeCoverIcon.setVisibility(View.VISIBLE);
                    } else {
                        hasCover = true;
                        coverImage.loadImageWithListener(adItem.imageUrl, R.drawable.blank, new ETNetImageView.LoadListener() {

                            @Override
                            public void onLoadSuccuss(ETNetImageView view) {
                                gradientBg.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadError(ETNetImageView view, String url) {
                                gradientBg.setVisibility(View.GONE);
                            }
                        });
                        changeCoverIcon.setVisibility(View.GONE);
                    }
                } else {
                    hasCover = false;
                    changeCoverIcon.setVisibility(View.VISIBLE);
                    gradientBg.setVisibility(View.GONE);
                }
                break;
            // Sent after a picked image is saved, or with an empty coverUrl after "restore
            // default". A non-empty URL becomes the header image. An empty one puts the themed
            // default back through updateHeaderTheme(false).
            case 2000:
                if (!TextUtils.isEmpty(coverUrl)) {
                    changeCoverIcon.setVisibility(View.GONE);
                    coverImage.loadImage(coverUrl, R.drawable.blank);
                    gradientBg.setVisibility(View.VISIBLE);
                } else {
                    updateHeaderTheme(false);
                    gradientBg.setVisibility(View.GONE);
                    changeCoverIcon.setVisibility(View.VISIBLE);
                }
                // In both cases the cover is stored in the record's otherData JSON under "cover",
                // keeping other keys. A missing or empty otherData starts a new object, so a
                // record with no extra data gets {"cover": ...}.
                try {
                    JSONObject jsonObj;
                    if (TextUtils.isEmpty(festivalItem.otherData)) {
                        jsonObj = new JSONObject();
                    } else {
                        jsonObj = new JSONObject(festivalItem.otherData);
                    }
                    jsonObj.put("cover", coverUrl);

                    DBManager dbManager = DBManager.getInstance(activity);
                    // Besides saving otherData, the update sets flag to 6 and isSyn to 0, and
                    // setResultAndNotify then reports the change to the caller and to
                    // RefreshManager.
                    festivalItem.flag = 6;
                    festivalItem.isSyn = 0;
                    festivalItem.otherData = jsonObj.toString();
                    dbManager.updateFestival(festivalItem);
                    setResultAndNotify(false, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * 刷新界面
     *
     * @param flag true 时不重新读取封面和广告
     */
    private void refreshViews(boolean flag) {
        // updateCalendar must run first, because it fills festivalItem.year/month/date, nongliDate
        // and calendar, which the later update methods read.
        updateCalendar();
        updateAgeText();
        updateDateText();
        updateBornDays();
        updateAstro();
        updateReminderText();
        updateCountdown();
        updateRemark();
        updateBirthInfo();
        updateRelation();

        updateTitleAndGender();
        // updateTitleAndGender has just made contentRoot visible for 1003. This line also hides it
        // for every other category.
        contentRoot.setVisibility(festivalItem.subCatId == 1003 ? View.VISIBLE : View.GONE);
        if (festivalItem.subCatId == 1003 && settingsPrefs.isBirthCardNew()) {
            newView.setVisibility(View.VISIBLE);
        } else {
            newView.setVisibility(View.GONE);
        }
        // The switch between the two calendars appears only for category 1003 with a known birth
        // year (syear > 0), because nongliDate is filled only when syear is positive.
        if (festivalItem.subCatId == 1003) {
            if (festivalItem.syear > 0) {
                Bitmap bt_bg = CommonUtils.drawableToBitmap(activity.getResources().getDrawable(isGongli ? R.drawable.gongli : R.drawable.nongli));
                lunarSwitch.setImageBitmap(CommonUtils.tintBitmap(bt_bg, AppConfig.themeColor));
                lunarSwitch.setVisibility(View.VISIBLE);
            } else {
                lunarSwitch.setVisibility(View.GONE);
            }
        } else {
            lunarSwitch.setVisibility(View.GONE);
        }
        // With flag false, the stored cover is applied, and an ad is requested only if no cover
        // URL was found. The lunar switch and the edit and SMS results pass true, which leaves the
        // header as it is.
        if (!flag) {
            loadCover();

            if (TextUtils.isEmpty(coverUrl)) {
                fetchAdFromNet();
            }
        }
    }

    /**
     * Reads the "cover" key from otherData into coverUrl. The image is loaded only for an http URL
     * or an existing local file. A local path that no longer exists still sets coverUrl, so the
     * image is not shown and refreshViews does not fetch an ad. Bad JSON is only logged.
     */
    private void loadCover() {
        // 封面
        if (!TextUtils.isEmpty(festivalItem.otherData)) {
            try {
                JSONObject jsonObj = new JSONObject(festivalItem.otherData);
                if (jsonObj.has("cover"))
                    if (!TextUtils.isEmpty(jsonObj.optString("cover"))) {
                        coverUrl = jsonObj.optString("cover");
                        boolean flag = false;
                        if (!coverUrl.startsWith("http")) {
                            flag = fileExists(coverUrl);
                        }
                        if (coverUrl.startsWith("http") || flag) {
                            changeCoverIcon.setVisibility(View.GONE);
                            coverImage.loadImage(coverUrl, R.color.trans);
                            gradientBg.setVisibility(View.VISIBLE);
                        }
                    }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any exception while checking the path counts as "not found" and returns false.
     */
    private boolean fileExists(String path) {
        boolean flag = false;
        try {
            File file = new File(path);
            flag = file.exists();
        } catch (Exception e) {
        }
        return flag;
    }

    /**
     * Works out the next occurrence of the stored date on both calendars. The side matching
     * isNormal is computed from the stored syear/smonth/sdate and written into
     * festivalItem.remindDays/year/month/date. The other side needs a known year (syear > 0): the
     * stored date is converted to that calendar and its next occurrence goes into nongliDate.
     */
    private void computeDates(int cur_gong_year, int cur_gong_month, int cur_gong_day, int cur_lunar_year, int cur_lunar_month, int cur_lunar_day, boolean isLeapNong) {
        int[] dates;
        if (festivalItem.isNormal == 1) {
            dates = CalendarBeanFactory.calculateDate(true, cur_gong_year, cur_gong_month, cur_gong_day, false, festivalItem.syear, festivalItem.smonth, festivalItem.sdate, festivalItem.cycle, festivalItem.cycleWeek);
            festivalItem.remindDays = dates[0];
            festivalItem.year = dates[1];
            festivalItem.month = dates[2];
            festivalItem.date = dates[3];

            // lunarFlag and repeatType are overwritten with the stored hour and minute.
            // updateCalendar passes them to calendar.set as hour of day and minute.
            festivalItem.lunarFlag = festivalItem.shour;
            festivalItem.repeatType = festivalItem.sminute;

            if (festivalItem.syear > 0) {
                long[] longs = nongLiManager.calGongliToNongli(festivalItem.syear, festivalItem.smonth, festivalItem.sdate);
                dates = CalendarBeanFactory.calculateDate(false, cur_lunar_year, cur_lunar_month, cur_lunar_day, isLeapNong, (int) longs[0], (int) longs[1], (int) longs[2], festivalItem.cycle, festivalItem.cycleWeek);
                nongliDate[0] = dates[0];
                nongliDate[1] = dates[1];
                nongliDate[2] = dates[2];
                nongliDate[3] = dates[3];
            }
        } else {
            // The nongli path also takes dates[4] as leapFlag. updateCalendar, updateAgeText and
            // updateDateText pass leapFlag == 1 when converting back to gongli.
            dates = CalendarBeanFactory.calculateDate(false, cur_lunar_year, cur_lunar_month, cur_lunar_day, isLeapNong, festivalItem.syear, festivalItem.smonth, festivalItem.sdate, festivalItem.cycle, festivalItem.cycleWeek);
            festivalItem.remindDays = dates[0];
            festivalItem.year = dates[1];
            festivalItem.month = dates[2];
            festivalItem.date = dates[3];
            festivalItem.leapFlag = dates[4];

            festivalItem.lunarFlag = festivalItem.shour;
            festivalItem.repeatType = festivalItem.sminute;

            // If the calculation returns year 0, the current lunar year is used instead, so that
            // updateDateText and nongliToGongli in updateCalendar get a real year.
            if (festivalItem.year == 0) {
                festivalItem.year = cur_lunar_year;
            }

            // The birth date is converted with the leap flag set to false. The resulting gongli
            // date's next occurrence is computed from today's gongli date into nongliDate.
            if (festivalItem.syear > 0) {
                long[] longs = nongLiManager.nongliToGongli(festivalItem.syear, festivalItem.smonth, festivalItem.sdate, false);
                dates = CalendarBeanFactory.calculateDate(true, cur_gong_year, cur_gong_month, cur_gong_day, false, (int) longs[0], (int) longs[1], (int) longs[2], festivalItem.cycle, festivalItem.cycleWeek);
                nongliDate[0] = dates[0];
                nongliDate[1] = dates[1];
                nongliDate[2] = dates[2];
                nongliDate[3] = dates[3];
            }
        }
    }

    private TextView calendarTypeText;

    // 计算下一次日期
    private void updateCalendar() {
        // This local calendar shadows the field. It only supplies today's date, and the result is
        // written through this.calendar.
        Calendar calendar = Calendar.getInstance();
        int cur_gong_year = calendar.get(Calendar.YEAR);
        int cur_gong_month = calendar.get(Calendar.MONTH) + 1;
        int cur_gong_day = calendar.get(Calendar.DAY_OF_MONTH);

        long[] curDate = nongLiManager.calGongliToNongli(cur_gong_year, cur_gong_month, cur_gong_day);
        int cur_lunar_year = (int) curDate[0];
        int cur_lunar_month = (int) curDate[1];
        int cur_lunar_day = (int) curDate[2];
        // Today's lunar date comes from calGongliToNongli. Indexes 0 to 2 are year, month and day,
        // and index 6 equal to 1 marks a leap month, which computeDates passes on to
        // calculateDate.
        boolean isLeapNong = (curDate[6] == 1);

        computeDates(cur_gong_year, cur_gong_month, cur_gong_day, cur_lunar_year, cur_lunar_month, cur_lunar_day, isLeapNong);

        // Each pair of stored calendar and display mode picks its source. If they match, the next
        // occurrence on the stored side is used as is. If they differ, the result on the other
        // side (nongliDate or festivalItem) is converted so that this.calendar always holds a
        // gongli date. Calendar months start at 0, hence the - 1.
        if (festivalItem.isNormal == 1) {
            if (isGongli) {
                this.calendar.set(festivalItem.year,
                        festivalItem.month - 1,
                        festivalItem.date,
                        festivalItem.lunarFlag,
                        festivalItem.repeatType, 0);
            }
            else {
                long[] longs = nongLiManager.nongliToGongli(nongliDate[1], nongliDate[2], nongliDate[3], festivalItem.leapFlag == 1);
                this.calendar.set((int) longs[0],
                        (int) longs[1] - 1,
                        (int) longs[2],
                        festivalItem.lunarFlag,
                        festivalItem.repeatType, 0);
            }
        }
        else {
            if (isGongli) {
                this.calendar.set(nongliDate[1],
                        nongliDate[2] - 1,
                        nongliDate[3],
                        festivalItem.lunarFlag,
                        festivalItem.repeatType, 0);
            }
            else {
                long[] longs = nongLiManager.nongliToGongli(festivalItem.year, festivalItem.month, festivalItem.date, festivalItem.leapFlag == 1);
                this.calendar.set((int) longs[0],
                        (int) longs[1] - 1,
                        (int) longs[2],
                        festivalItem.lunarFlag,
                        festivalItem.repeatType, 0);
            }
        }
    }

    /**
     * Builds the line under the title. For 1003 with a known year it reads, for example, "35周岁"
     * followed by the calendar name and the birth string. For 1004 it adds an "N周年" prefix only
     * when cycle is 1. Categories other than 1003 and 1004 get an empty string, which hides the
     * view.
     */
    private void updateAgeText() {
        String age2;
        if (subCatId == 1003) {
            // 年龄
            if (festivalItem.syear > 0) {
                int age;
                // When the display mode matches the stored calendar, the age is the next
                // occurrence year minus the birth year: next occurrence 2025 minus syear 1990
                // gives 35.
                if ((isGongli && festivalItem.isNormal == 1) || (!isGongli && festivalItem.isNormal != 1)) {
                    age = festivalItem.year - festivalItem.syear;
                } else {
                    // When they differ, both years are taken on the displayed side: the birth date
                    // is converted to that calendar and subtracted from nongliDate[1], the next
                    // occurrence year there.
                    if (isGongli) {
                        long[] longs = nongLiManager.nongliToGongli(festivalItem.syear, festivalItem.smonth, festivalItem.sdate, festivalItem.leapFlag == 1);
                        age = (int) (nongliDate[1] - longs[0]);
                    } else {
                        long[] longs = nongLiManager.calGongliToNongli(festivalItem.syear, festivalItem.smonth, festivalItem.sdate);
                        age = (int) (nongliDate[1] - longs[0]);
                    }
                }
                // An age of 0 or less (the occurrence falls in the birth year) leaves out the
                // number and shows only the calendar name and birth string.
                if (age > 0) {
                    age2 = age + "周岁" + (isGongli ? activity.getString(R.string.gongli) : activity.getString(R.string.nongli)) + activity.getString(R.string.birth);
                } else {
                    age2 = (isGongli ? activity.getString(R.string.gongli) : activity.getString(R.string.nongli)) + activity.getString(R.string.birth);
                }
            } else {
                age2 = (isGongli ? activity.getString(R.string.gongli) : activity.getString(R.string.nongli)) + activity.getString(R.string.birth);
            }
        } else if (subCatId == 1004) {
            if (festivalItem.syear > 0) {
                if (festivalItem.cycle == 1) {
                    int age;
                    if ((isGongli && festivalItem.isNormal == 1) || (!isGongli && festivalItem.isNormal != 1)) {
                        age = festivalItem.year - festivalItem.syear;
                    } else {
                        if (isGongli) {
                            long[] longs = nongLiManager.nongliToGongli(festivalItem.syear, festivalItem.smonth, festivalItem.sdate, festivalItem.leapFlag == 1);
                            age = (int) (nongliDate[1] - longs[0]);
                        } else {
                            long[] srcDate = nongLiManager.calGongliToNongli(festivalItem.syear, festivalItem.smonth, festivalItem.sdate);
                            age = (int) (nongliDate[1] - srcDate[0]);
                        }
                    }
                    age2 = (age > 0 ? (age + "周年") : "") + activity.getString(R.string.festival_jinianri);
                } else {
                    age2 = activity.getString(R.string.festival_jinianri);
                }
            } else {
                age2 = activity.getString(R.string.festival_jinianri);
            }
        } else {
            age2 = "";
        }

        if (TextUtils.isEmpty(age2)) {
            howOldText.setVisibility(View.GONE);
        } else {
            howOldText.setVisibility(View.VISIBLE);
            howOldText.setText(age2);
        }
    }

    /**
     * Builds the detail line as a list of parts, with the next-occurrence date first, followed by
     * a gongli conversion where the display is nongli, then a date description, and always the
     * time. The parts are joined with a light grey " | " HTML span. If no date part applies (no
     * known year on the cross side), the list holds only the time and dateText keeps its previous
     * value.
     */
    private void updateDateText() {
        StringBuilder sb = new StringBuilder();
        List<String> detailList = new ArrayList<String>();
        if (festivalItem.isNormal == 1) {
            if (isGongli) {
                sb.append(festivalItem.year + this.getString(R.string.str_year));
                sb.append(CommonUtils.formatNumber(festivalItem.month) + this.getString(R.string.str_month));
                sb.append(CommonUtils.formatNumber(festivalItem.date) + this.getString(R.string.str_day));
                dateText = sb.toString();
                detailList.add(sb.toString());
                detailList.add(CommonUtils.getDateDescription(festivalItem.year, festivalItem.month, festivalItem.date, 0));
            } else {
                if (festivalItem.syear > 0) {
                    // lunarMonth and lunarDate are indexed with month - 1 and day - 1, because
                    // months and days start at 1.
                    sb.append(CnNongLiManager.lunarMonth[nongliDate[2] - 1]);
                    sb.append(CnNongLiManager.lunarDate[nongliDate[3] - 1]);
                    dateText = sb.toString();
                    detailList.add(sb.toString());
                    long[] gongliDate = nongLiManager.nongliToGongli(nongliDate[1], nongliDate[2], nongliDate[3], festivalItem.leapFlag == 1);
                    detailList.add((int) gongliDate[0] + this.getString(R.string.str_year) + CommonUtils.formatNumber((int) gongliDate[1]) + this.getString(R.string.str_month) + CommonUtils.formatNumber((int) gongliDate[2]) + this.getString(R.string.str_day));
                    detailList.add(CommonUtils.getDateDescription((int) gongliDate[0], (int) gongliDate[1], (int) gongliDate[2], 0));
                }
            }
        } else {
            if (isGongli) {
                if (festivalItem.syear > 0) {
                    sb.append(nongliDate[1] + this.getString(R.string.str_year));
                    sb.append(CommonUtils.formatNumber(nongliDate[2]) + this.getString(R.string.str_month));
                    sb.append(CommonUtils.formatNumber(nongliDate[3]) + this.getString(R.string.str_day));
                    dateText = sb.toString();
                    detailList.add(sb.toString());
                    detailList.add(CommonUtils.getDateDescription(nongliDate[1], nongliDate[2], nongliDate[3], 0));
                }
            } else {
                sb.append(CnNongLiManager.lunarMonth[festivalItem.month - 1]);
                sb.append(CnNongLiManager.lunarDate[festivalItem.date - 1]);
                dateText = sb.toString();
                detailList.add(sb.toString());
                long[] gongliDate = nongLiManager.nongliToGongli(festivalItem.year, festivalItem.month, festivalItem.date, festivalItem.leapFlag == 1);
                detailList.add((int) gongliDate[0] + this.getString(R.string.str_year)
                        + CommonUtils.formatNumber((int) gongliDate[1]) + this.getString(R.string.str_month)
                        + CommonUtils.formatNumber((int) gongliDate[2]) + this.getString(R.string.str_day));
                detailList.add(CommonUtils.getDateDescription((int) gongliDate[0], (int) gongliDate[1], (int) gongliDate[2], 0));
            }
        }
        // shour and sminute are formatted as the record's time and are always the last part.
        detailList.add(CommonUtils.formatTime(festivalItem.shour, festivalItem.sminute));
        StringBuilder detailSb = new StringBuilder();
        for (int i = 0; i < detailList.size(); i++) {
            detailSb.append(detailList.get(i));
            if (i < detailList.size() - 1) {
                detailSb.append("<font color=\"#e7e7e7\"> | </font>");
            }
        }
        timeDetailText.setText(Html.fromHtml(detailSb.toString()));
    }

    /**
     * Shows how many days have passed since the stored date for 1003, and for 1004 when cycle is
     * not 0. 1005 and 1004 with cycle 0 hide the row. Other categories leave its visibility
     * unchanged.
     */
    private void updateBornDays() {
        if (subCatId == 1005) { // 倒计时不显示天数
            bornDaysLayout.setVisibility(View.GONE);
        } else if (subCatId == 1004 && festivalItem.cycle == 0) {
            bornDaysLayout.setVisibility(View.GONE);
        } else if (subCatId == 1003 || subCatId == 1004) {
            if (subCatId == 1003) {
                bornDaysTipText.setText(R.string.born_days);
            } else {
                bornDaysTipText.setText(R.string.anni_days);
            }
            if (festivalItem.syear > 0) {
                Calendar selectCal = Calendar.getInstance();
                Calendar curCal = Calendar.getInstance();
                if (festivalItem.isNormal == 1) {
                    // selectCal keeps the current time of day and only gets the stored date, so
                    // the difference to curCal is normally a whole number of days.
                    selectCal.set(festivalItem.syear, festivalItem.smonth - 1, festivalItem.sdate);
                } else {
                    // Nongli dates are converted to gongli first, using birthdayData's leap month
                    // flag, or 0 when there is no birthdayData.
                    int isLeapMonth = festivalItem.birthdayData != null ? festivalItem.birthdayData.isLeapMonth : 0;
                    long[] longs = nongLiManager.nongliToGongli(festivalItem.syear, festivalItem.smonth, festivalItem.sdate, isLeapMonth == 1);
                    selectCal.set((int) longs[0], (int) longs[1] - 1, (int) longs[2]);
                }
                // A stored date in the future (negative difference) or today (0 days) hides the
                // row. For example, 100 days back gives 8,640,000,000 ms / 86,400,000 = 100 and
                // shows "100" plus the day unit.
                long difTime = curCal.getTimeInMillis() - selectCal.getTimeInMillis();
                if (difTime < 0) {
                    bornDaysLayout.setVisibility(View.GONE);
                } else {
                    int bornDays = (int) (difTime / (1000 * 60 * 60 * 24));
                    if (bornDays <= 0) {
                        bornDaysLayout.setVisibility(View.GONE);
                    } else {
                        bornDaysLayout.setVisibility(View.VISIBLE);
                        bornDaysText.setText(bornDays + dayUnit);
                    }
                }
            } else {
                bornDaysLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Falls back to the category name when the title is empty. For 1003 it also shows the gender
     * icon when a role with a sex other than -1 exists: 0 gives the female icon, any other value
     * the male one.
     */
    private void updateTitleAndGender() {
        if (!TextUtils.isEmpty(festivalItem.title)) {
            festivalTitle.setText(festivalItem.title);
        } else {
            festivalTitle.setText(CommonUtils.getCategoryName(activity, subCatId));
        }
        if (festivalItem.subCatId == 1003) {
            contentRoot.setVisibility(View.VISIBLE);
            if (festivalItem.birthdayData != null && festivalItem.birthdayData.role != null
                    && festivalItem.birthdayData.role.sex != -1) {
                genderIcon.setVisibility(View.VISIBLE);
                genderIcon.setImageResource(
                        festivalItem.birthdayData.role.sex == 0 ? R.drawable.icon_sex_female : R.drawable.icon_sex_male);
            } else {
                genderIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the remark row only when a note exists.
     */
    private void updateRemark() {
        if (!TextUtils.isEmpty(festivalItem.note)) {
            remarkLayout.setVisibility(View.VISIBLE);
            remarkText.setText(festivalItem.note);
        } else {
            remarkLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only 1003 records with birthdayData show the relation. A relation_desc text wins. Otherwise
     * relation is a 1-based index into bir_remind_relation_array: relation 1 picks element 0, and
     * 0 or values past the array's end hide the row.
     */
    private void updateRelation() {
        if (subCatId == 1003 && festivalItem.birthdayData != null) { // 生日显示关系
            relationLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(festivalItem.birthdayData.role.relation_desc)) {
                relationText.setText(festivalItem.birthdayData.role.relation_desc);
                relationLayout.setVisibility(View.VISIBLE);
            } else {
                String[] relations = activity.getResources().getStringArray(R.array.bir_remind_relation_array);
                if ((festivalItem.birthdayData.role.relation - 1) >= 0
                        && (festivalItem.birthdayData.role.relation - 1) < relations.length) {
                    relationText.setText(relations[festivalItem.birthdayData.role.relation - 1]);
                    relationLayout.setVisibility(View.VISIBLE);
                } else {
                    relationLayout.setVisibility(View.GONE);
                    relationText.setText("");
                }
            }
        } else {
            relationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the astro sign for 1003 only. A gongli birth date can be used directly. A nongli one
     * needs a known year to convert first, because the sign comes from the gongli month and day
     * through getAstroIndex, which gives an index into the astro_name array.
     */
    private void updateAstro() {
        if (subCatId == 1003) {
            String astroValue;
            String[] astros = getResources().getStringArray(R.array.astro_name);
            if (festivalItem.isNormal == 1) {
                astroValue = astros[CommonUtils.getAstroIndex(festivalItem.smonth, festivalItem.sdate)];
                astroText.setText(astroValue);
                xingzuoLayout.setVisibility(View.VISIBLE);
            } else if (festivalItem.syear > 0) {
                xingzuoLayout.setVisibility(View.VISIBLE);
                int isLeapMonth = festivalItem.birthdayData != null ? festivalItem.birthdayData.isLeapMonth : 0;
                long[] longs = nongLiManager.nongliToGongli(festivalItem.syear, festivalItem.smonth, festivalItem.sdate, isLeapMonth == 1);
                astroValue = astros[CommonUtils.getAstroIndex((int) longs[1], (int) longs[2])];
                astroText.setText(astroValue);
                xingzuoLayout.setVisibility(View.VISIBLE);
            } else {
                xingzuoLayout.setVisibility(View.GONE);
            }
        } else {
            xingzuoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the birth or anniversary row for 1003 and 1004 with the stored calendar's name and the
     * formatted stored date. Other categories hide it.
     */
    private void updateBirthInfo() {
        if (subCatId != 1003 && subCatId != 1004) {
            birthdayLayout.setVisibility(View.GONE);
        } else {
            if (subCatId == 1003) {
                birthTipText.setText(R.string.birth);
            } else {
                birthTipText.setText(R.string.festival_jinianri);
            }
            calendarTypeText.setVisibility(View.VISIBLE);
            if (festivalItem.isNormal == 1) {
                calendarTypeText.setText(R.string.gongli);
            } else {
                calendarTypeText.setText(R.string.nongli);
            }
            birthdayText.setVisibility(View.VISIBLE);
            StringBuilder timeBuilder = new StringBuilder();

            // birthdayData's leap month flag, or 0 when there is no birthdayData, is passed to
            // formatting and conversion so that a date in a leap month is shown and converted as
            // one.
            int isLeapMonth = festivalItem.birthdayData != null ? festivalItem.birthdayData.isLeapMonth : 0;

            timeBuilder.append(AdvanceFormatter.formatDate(festivalItem.syear,
                    festivalItem.smonth, festivalItem.sdate, festivalItem.isNormal == 1, true, isLeapMonth));

            // Only 1003 with a known year gets the zodiac animal after a grey separator. A nongli
            // birth date is converted to gongli first, because getAnimalSign is called here with
            // gongli year, month and day.
            if (subCatId == 1003) { // 生日显示属相
                if (festivalItem.syear > 0) {
                    if (festivalItem.isNormal == 1) {
                        timeBuilder.append(
                                new StringBuilder().append("<font color=\"#bbbbbb\">  | </font>")
                                        .append("属")
                                        .append(CommonUtils.getAnimalSign(festivalItem.syear, festivalItem.smonth, festivalItem.sdate, 1))
                                        .toString());
                    } else {
                        long[] longs = nongLiManager.nongliToGongli(festivalItem.syear, festivalItem.smonth, festivalItem.sdate, isLeapMonth == 1);
                        timeBuilder.append(
                                new StringBuilder().append("<font color=\"#bbbbbb\"> | </font>")
                                        .append("属")
                                        .append(CommonUtils.getAnimalSign((int) longs[0], (int) longs[1], (int) longs[2], 1))
                                        .toString());
                    }
                }
            }

            birthdayText.setText(Html.fromHtml(timeBuilder.toString()));
        }
    }

    /**
     * Returns the share headline in element 0 and the body in element 1. The headline starts with
     * "距离" and adds a category suffix only when the title does not already contain "生日" (1003) or
     * end with "日" (others). The body uses countdownText and, for categories other than 1003 and
     * 1004, dateText too, so refreshViews must have run before this.
     */
    private String[] buildShareTexts() {
        String[] infos = new String[2];
        if (festivalItem.subCatId == 1003) {
            if (festivalItem.title.contains("生日")) {
                infos[0] = "距离" + festivalItem.title;
            } else {
                infos[0] = "距离" + festivalItem.title + "的生日";
            }
            infos[1] = countdownText;
        } else if (festivalItem.subCatId == 1004) {
            if (festivalItem.title.endsWith("日")) {
                infos[0] = "距离" + festivalItem.title;
            } else {
                infos[0] = "距离" + festivalItem.title + activity.getString(R.string.festival_jinianri);
            }
            infos[1] = countdownText + "\n" + activity.getString(R.string.click_2_see) + infos[0];
        } else {
            if (festivalItem.title.endsWith("日")) {
                infos[0] = "距离" + festivalItem.title;
            } else {
                infos[0] = "距离" + festivalItem.title + activity.getString(R.string.catid_name6);
            }
            infos[1] = dateText + "，" + countdownText + "\n" + activity.getString(R.string.click_2_see) + infos[0];
        }
        return infos;
    }

    /**
     * The result intent carries the record id and the delete flag. The same delete flag chooses
     * the change type sent to RefreshManager: 7 for delete, 6 otherwise. skipNotify is true only
     * after returning from the edit screen.
     */
    private void setResultAndNotify(boolean delete, boolean skipNotify) {
        Intent intent = new Intent();
        intent.putExtra("alarmId", festivalItem.id);
        intent.putExtra("isDelete", delete);
        setResult(Activity.RESULT_OK, intent);

        // position is added to the intent only for deletions, after setResult has already been
        // given the intent.
        if (delete) {
            intent.putExtra("position", position);
        }

        if (!skipNotify) {
            RefreshManager.getInstance(this).notifyChange(festivalItem.id, delete ? 7 : 6, festivalItem.lineType, festivalItem.subCatId);
        }
    }

    /**
     * 弹出数据分享框
     */
    private void showShareDialog() {
        // A new dialog is built on each tap of the more button. Its title joins the share title
        // string with both texts from buildShareTexts, and the image is share_count_down for 1005
        // and share_birthday for everything else.
        shareDialog = new ShareDialog(this);
        String[] infos = buildShareTexts();
        int drawableId = R.drawable.share_birthday;
        if (festivalItem.subCatId == 1003 || festivalItem.subCatId == 1004) {
            drawableId = R.drawable.share_birthday;
        } else if (festivalItem.subCatId == 1005) {
            drawableId = R.drawable.share_count_down;
        }
        String title = getString(R.string.records_detail_share_title) + infos[0] + infos[1];
        // Without a share link from the loader, an empty link is passed and the image path is set
        // from the record's sid.
        if (TextUtils.isEmpty(shareLink)) {
            shareDialog.setShareContentWithType(title, getString(R.string.birthday_share_desc), drawableId, "");
            shareDialog.setImagePath(festivalItem.sid);
        } else {
            shareDialog.setShareContentWithType(title, getString(R.string.birthday_share_desc), drawableId, shareLink);
        }
        shareDialog.setShareImageUrl(title);
        shareDialog.setStatSource("share", -1, 22);

        // 设置更多
        setupShareItems();

        shareDialog.show();
    }

    /**
     * Extra items in the share dialog: 2 always opens the delete dialog, and the second item is 7
     * when this record is the pinned one and 6 otherwise. Both 6 and 7 call toggleTop, so only the
     * item shown differs.
     */
    private void setupShareItems() {
        int[] more;
        if (festivalItem.id == AppSettings.getInstance(this).getTopFestivalId()) {
            more = new int[] {2, 7};
        } else {
            more = new int[] {2, 6};
        }
        shareDialog.setMoreItems(more, new ShareTypeResources.OnShareItemClickListener() {

            @Override
            public void onItemClick(View view, int type) {
                switch (type) {
                    case 2:
                        // 删除
                        showDeleteDialog();
                        break;
                    case 6:
                    case 7:
                        // 置顶
                        toggleTop();
                        break;
                    default:
                        break;
                }

            }

        });
    }

    /**
     * The dialog is built once and reused. The positive button deletes the row outright when the
     * record has no sid. A synced record is kept, and its flag is set to 7 with 0 as the third
     * argument. Both paths then report the delete and close the screen.
     */
    private void showDeleteDialog() {
        if (confirmDialog == null) {
            confirmDialog = new ConfirmDialog2(activity);
            confirmDialog.setTitle(R.string.notice);
            confirmDialog.setPositiveButton(R.string.btn_ok, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    DBManager dbManager = DBManager.getInstance(activity);
                    if (TextUtils.isEmpty(festivalItem.sid)) {
                        dbManager.deleteById(festivalItem.id);
                    } else {
                        dbManager.updateFlag(festivalItem.id, 7, 0);
                    }
                    setResultAndNotify(true, false);
                    close();
                }
            });
            confirmDialog.setNegativeButton(R.string.btn_cancel, null);
        }
        confirmDialog.setMessage(R.string.festival_delete);
        // Shown only when not already showing and while isActive is true.
        if (!confirmDialog.isShowing()) {
            if (isActive) {
                confirmDialog.show();
            }
        }
    }

    /**
     * 置顶
     */
    private void toggleTop() {
        // Only one pinned id is stored in AppSettings: pinning this record replaces any other, and
        // unpinning resets the id to 0. The change is then reported without a delete.
        topToggled = !topToggled;
        if (festivalItem.id == AppSettings.getInstance(activity).getTopFestivalId()) {
            AppSettings.getInstance(activity).setTopFestivalId(0);
            CommonUtils.showToast(activity, R.string.settop_cancel);
        } else {
            AppSettings.getInstance(activity).setTopFestivalId(festivalItem.id);
            CommonUtils.showToast(activity, R.string.settop_success);
        }
        setResultAndNotify(false, false);
    }

    /**
     * With no cover, the image picker opens directly with request code 2000. With a cover, a list
     * dialog (built once) offers a new image (mode 0) or a reset (mode 1). The reset empties
     * coverUrl and sends message 2000, which restores the default header and stores an empty
     * "cover".
     */
    private void changeCover() {
        if (TextUtils.isEmpty(coverUrl)) {
            // 重换封面
            Intent imgIntent = new Intent(activity, DealImageActivity.class);
            imgIntent.putExtra("actionType", 2);
            imgIntent.putExtra("only", true);
            startActivityForResult(imgIntent, 2000);
        } else {
            if (listDialog == null) {
                String[] modeList = {getResources().getString(R.string.notice_cover_update),
                        getResources().getString(R.string.notice_cover_default)};
                listDialog = new ListDialog(activity, modeList, new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int mode, long arg3) {
                        listDialog.dismiss();
                        if (mode == 0) {// 更换封面
                            Intent imgIntent = new Intent(activity, DealImageActivity.class);
                            imgIntent.putExtra("actionType", 2);
                            imgIntent.putExtra("only", true);
                            startActivityForResult(imgIntent, 2000);
                        } else if (mode == 1) {// 恢复默认
                            coverUrl = "";
                            handler.sendEmptyMessage(2000);
                        }
                    }
                });
            }
            listDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // hasCover is set only for ad images, so a tap opens the ad only while one is the header.
        // A custom cover or no image at all leads to changeCover.
        if (v == coverLayout) {
            if (hasCover && adItem != null) {
                new ETADLayout(activity).openAd(adItem);
            } else {
                changeCover();
            }
        } else if (v == backButton) {
            // When no other activity is counted, the main screen is started first and
            // FROM_CLASS_NAME is passed on, so closing does not leave the app without a screen.
            if (appState.getActivityCount() == 0) {
                Intent intent = new Intent(this, ECalendar.class);
                intent.putExtra(ECalendar.FROM_CLASS_NAME, getIntent().getStringExtra(ECalendar.FROM_CLASS_NAME));
                startActivity(intent);
            }
            close();
        } else if (v == moreButton) {
            showShareDialog();
        } else if (v == editButton) {
            // The edit screen returns through onActivityResult with request code 1, which reloads
            // the record and re-renders.
            Intent intent = new Intent(this, UGCDataAddActivity.class);
            intent.putExtra("selectType", 3);
            intent.putExtra("data_id", festivalItem.id);
            intent.putExtra("data_sub_catid", festivalItem.subCatId);
            startActivityForResult(intent, 1);
        } else if (v == lunarSwitch) {
            // Switching the calendar only re-renders. No cover or ad is loaded again, and the
            // stored isNormal is unchanged.
            isGongli = !isGongli;
            refreshViews(true);
        } else if (v == birthCardView) {
            // The new marker is cleared on the screen and in settingsPrefs, so refreshViews no
            // longer shows it.
            newView.setVisibility(View.INVISIBLE);
            settingsPrefs.setBirthCardNew(false);

            // A user without a uid goes to login. With a shareLink, the page opens directly by
            // URL. Without one, a synced record opens by sid. An unsynced record starts a sync
            // through notifyChange, registers for SyncStatusEvent and shows the loading dialog,
            // and onEvent finishes the flow.
            if (!TextUtils.isEmpty(AccountManager2.getInstance(activity).getUid())) {
                if (TextUtils.isEmpty(shareLink)) {
                    if (NoticeUtils.isSynced(activity, festivalItem)) {
                        Intent intent = new Intent(activity, WebViewActivity.class);
                        intent.putExtra("sid", festivalItem.sid);
                        activity.startActivity(intent);
                    } else {
                        RefreshManager.getInstance(this).notifyChange(festivalItem.id, festivalItem.flag, festivalItem.lineType, festivalItem.subCatId);
                        if (!EventBus.getDefault().isRegistered(this)) {
                            EventBus.getDefault().register(this);
                        }
                        loadingDialog.setTipText(activity.getString(R.string.please_sync2gather_bless));
                        loadingDialog.show();
                    }
                } else {
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    intent.putExtra("webUrl", shareLink);
                    activity.startActivity(intent);
                }
            } else {
                RegistAndLoginActivity.launch(activity, activity.getString(R.string.login2gather_bless));
            }
            // 统计
            StatisticsUtils.logEvent("click"
                    , -412
                    , 22
                    , 0
                    , ""
                    , ""
            );
        } else if (v == smsView) {
            BirthdaySmsActivity.startForResult(activity, 3000, festivalItem.id);
            // 统计
            StatisticsUtils.logEvent("click"
                    , -411
                    , 22
                    , 0
                    , ""
                    , ""
            );
        } else if (v == xingzuoLayout) {
            // The astro screen always gets a gongli month and day: stored directly for gongli
            // records and converted for nongli ones. A nongli record without a year gets no month
            // or date extras.
            Intent intent = new Intent(activity, AstroActivity.class);
            // 重新将用户选的日历转换为公历，传入星座界面。
            if (festivalItem.isNormal == 1) {
                intent.putExtra("month", festivalItem.smonth);
                intent.putExtra("date", festivalItem.sdate);
            } else if (festivalItem.syear > 0) {
                int isLeapMonth = festivalItem.birthdayData != null ? festivalItem.birthdayData.isLeapMonth : 0;
                long[] tempDate = nongLiManager.nongliToGongli(festivalItem.syear, festivalItem.smonth, festivalItem.sdate, isLeapMonth == 1);
                intent.putExtra("month", (int) tempDate[1]);
                intent.putExtra("date", (int) tempDate[2]);
            }
            intent.putExtra("currentPerson", festivalItem.title);
            startActivity(intent);
            // 统计
            StatisticsUtils.logEvent("click"
                    , -413
                    , 22
                    , 0
                    , ""
                    , ""
            );
        }
    }

    /**
     * Only RESULT_OK is handled. Request 1 is the edit screen, 2000 the image picker and 3000 the
     * SMS screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) { // 编辑界面
                // The record is reloaded by its own id unless dataId is -1 to -4. isGongli is
                // reset to the stored calendar, and message 1 re-renders it without reloading the
                // cover. The caller is then told about the change, while RefreshManager is not
                // notified from here.
                if (dataId != -1 && dataId != -2 && dataId != -3 && dataId != -4) {
                    NoticeUtils.loadFestival(this, festivalItem, festivalItem.id);
                    isGongli = (festivalItem.isNormal == 1);
                    handler.sendEmptyMessage(1);
                }
                setResultAndNotify(false, true);
            } else if (requestCode == 2000) { // 重换封面
                if (data != null) {
                    // The picker returns matching lists of picture paths and orientations, and
                    // downloadCover uses only the first entry of each.
                    ArrayList<String> bitmaps = data.getStringArrayListExtra("pictures");
                    ArrayList<Integer> oriens = data.getIntegerArrayListExtra("orientation");
                    downloadCover(bitmaps, oriens);
                }
            } else if (requestCode == 3000) {
                // The SMS screen result reloads by dataId, not by festivalItem.id.
                NoticeUtils.loadFestival(activity, festivalItem, dataId);
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Runs on its own thread because it downloads or decodes an image. An http URL is downloaded
     * into AppConfig.imageDir and falls back to the URL itself if the first returned path is
     * empty. A local path is saved through BitmapLoader with its orientation. A non-empty coverUrl
     * is then handed to message 2000 on the UI thread.
     */
    private void downloadCover(final ArrayList<String> bitmaps, final ArrayList<Integer> oriens) {
        if (bitmaps != null && bitmaps.size() > 0) {
            Thread subThread = new Thread() {
                @Override
                public void run() {
                    BitmapLoader loader = new BitmapLoader();
                    int ori = 0;
                    // The orientation defaults to 0 when no list or an empty list came back.
                    if (oriens != null && oriens.size() > 0) {
                        ori = oriens.get(0);
                    }
                    String pIntent = bitmaps.get(0);
                    if (!TextUtils.isEmpty(pIntent)) {
                        if (pIntent.startsWith("http")) {
                            ImageDownloader downloader = ImageDownloader.getInstance();
                            String[] strs = downloader.download(pIntent, AppConfig.imageDir, 320);
                            handler.sendEmptyMessage(2001);

                            coverUrl = !TextUtils.isEmpty(strs[0]) ? strs[0] : pIntent;
                        } else {
                            // The first saveImage call only tests for a non-empty result. The
                            // second call's result is what is stored, so an empty result leaves
                            // coverUrl as it was.
                            if (!TextUtils.isEmpty(loader.saveImage(pIntent, ori, false))) {
                                coverUrl = loader.saveImage(pIntent, ori, false);
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(coverUrl)) {
                        handler.sendEmptyMessage(2000);
                    }
                }
            };
            subThread.start();
        }
    }

    /**
     * Fills the big number and its status word from this.calendar. The "today" test compares only
     * year, month and day, so an occurrence earlier today still counts as today and shows the
     * today text in the small style.
     */
    public void updateCountdown() {
        Calendar curCal = Calendar.getInstance();
        if (curCal.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)
                && curCal.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)
                && curCal.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) { // 今天

            timeStatusText.setText(R.string.jiuzai);
            remainNumText.setText(activity.getString(R.string.jin) + activity.getString(R.string.tian));
            timeUnitText.setVisibility(View.GONE);
            updateCountdownStyle(true);
        } else {
            timeUnitText.setVisibility(View.VISIBLE);
            long difTime = calendar.getTimeInMillis() - curCal.getTimeInMillis();
            int difDays;
            // 1004 and 1005 can point to a past date: a negative difference shows passedText and
            // counts days back, otherwise andText and days ahead. Both add 12 hours before
            // whole-day division, so the count is rounded to the nearest day: 2 days 13 hours
            // ahead becomes 3, and 2 days 11 hours becomes 2.
            if (festivalItem.subCatId == 1005 || festivalItem.subCatId == 1004) {
                if (difTime < 0) {
                    difDays = (int) ((curCal.getTimeInMillis() + 1000 * 60 * 60 * 12 - calendar.getTimeInMillis())
                            / (1000 * 60 * 60 * 24));
                    countdownText = passedText;
                    timeStatusText.setText(passedText);
                } else {
                    difDays = (int) ((calendar.getTimeInMillis() + 1000 * 60 * 60 * 12 - curCal.getTimeInMillis())
                            / (1000 * 60 * 60 * 24));
                    countdownText = andText;
                    timeStatusText.setText(andText);
                }
            } else {
                // Other categories always count forward with the same rounding, and a negative
                // result is clamped to 0. countdownText is reset here, so it carries no status
                // prefix.
                timeStatusText.setText(andText);
                countdownText = "";
                difDays = (int) ((calendar.getTimeInMillis() + 1000 * 60 * 60 * 12 - curCal.getTimeInMillis())
                        / (1000 * 60 * 60 * 24));
                if (difDays < 0) {
                    difDays = 0;
                }
            }
            remainNumText.setText(CommonUtils.formatNumber(difDays));
            updateCountdownStyle(false);
            // The share body ends with the day count and "天", for example andText plus "3天", or
            // just "3天" for other categories.
            countdownText += difDays + "天";
        }
    }

    /**
     * The today style shows view_extra, uses 40sp text and adds a 3dp bottom margin. The count
     * style hides view_extra and uses 65sp with no bottom margin. Both keep a 3dp left margin.
     */
    private void updateCountdownStyle(boolean isToday) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) remainNumText.getLayoutParams();
        if (isToday) {
            findViewById(R.id.view_extra).setVisibility(View.VISIBLE);
            remainNumText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            params.setMargins(CommonUtils.dip2px(activity, 3f), 0, 0, CommonUtils.dip2px(activity, 3f));
        } else {
            findViewById(R.id.view_extra).setVisibility(View.GONE);
            remainNumText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 65);
            params.setMargins(CommonUtils.dip2px(activity, 3f), 0, 0, 0);
        }
        remainNumText.setLayoutParams(params);
    }

    /**
     * isRing 0 shows the no-reminder text. Otherwise 1003 formats birthdayData's advances list
     * when it is non-empty, other categories format festivalData's list when festivalData exists,
     * and both fall back to the single advance value.
     */
    public void updateReminderText() {
        if (festivalItem.isRing == 0) {
            reminderText.setText(R.string.noNotice);
        } else {
            String reminderTimes = "";
            if (subCatId == 1003) {
                if (festivalItem.birthdayData != null && festivalItem.birthdayData.advances != null
                        && festivalItem.birthdayData.advances.length > 0) {
                    reminderTimes = AdvanceFormatter.formatAdvances(festivalItem.birthdayData.advances);
                } else {
                    reminderTimes = AdvanceFormatter.formatAdvance(festivalItem.advance);
                }
            } else {
                if (festivalItem.festivalData != null && festivalItem.festivalData.advances.length > 0) {
                    reminderTimes = AdvanceFormatter.formatAdvances(festivalItem.festivalData.advances);
                } else {
                    reminderTimes = AdvanceFormatter.formatAdvance(festivalItem.advance);
                }
            }
            reminderText.setText(reminderTimes);
        }
    }

    /**
     * 从网络获取广告json串，然后解析
     */
    private void fetchAdFromNet() {
        // Runs off the UI thread because it fetches over the network. The request asks for the ad
        // of this record's subCatId, and the JSON is parsed with appPrefs.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String adJson = peacockManager.getUgcADFromNet(activity,
                        5,
                        "",
                        festivalItem.subCatId
                );

                AdList adList = null;

                if (!TextUtils.isEmpty(adJson)) {
                    adList = AdList.parse(adJson, appPrefs);
                }

                // Only the first ad is posted to the handler as message 1000. An empty response or
                // an empty list sends nothing, so the header keeps its default image.
                if (adList != null && adList.ads.size() > 0) {
                    AdBean adBean = adList.ads.get(0);
                    handler.obtainMessage(1000, adBean).sendToTarget();
                }
            }
        }).start();
    }


    /**
     * Back on ACTION_DOWN starts the main screen only if the screen was not opened from a reminder
     * and no other activity is counted, then closes and consumes the key. Other keys go to the
     * superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (!fromRemind && appState.getActivityCount() == 0) {
                startActivity(new Intent(this, ECalendar.class));
            }
            close();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * The nav bar's alpha grows as the offset t runs from 0 to the cover height, minus the nav
     * height and 40dp.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // For example, a cover of 720 px, a nav of 200 px and 40dp = 120 px give 400 px: t = 200
        // gives alpha 0.5, that is 127 out of 255.
        float alpha = (float) t / (coverLayout.getHeight() - navLayout.getHeight() - CommonUtils.dip2px(activity, 40f));
        // Values above 1 are clamped to 1 (fully opaque). Values up to 0.15 become 0, so t = 50
        // (0.125) leaves the bar transparent.
        alpha = alpha > 1 ? 1 : (alpha <= 0.15f ? 0 : alpha);
        navLayout.getBackground().setAlpha((int) (alpha * 255));
    }
}
