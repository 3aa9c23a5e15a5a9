/*
 * Shows one calendar record in detail. The record is either a row loaded by id through DBManager
 * or a system calendar event taken from GlobalState, and it sits in a pull-to-zoom scroll view
 * under a header image. onCreate reads intent extras and unit strings, then builds views, then
 * loads and binds the record, so each step can rely on the one before it. Every display method
 * reads and writes the one shared RecordState. refreshContent picks a layout from lineType and
 * subCatId, while mHandler runs a once-a-second countdown, reloads after edits and sets the group
 * label. Edit, share, delete, shortcut, map, image and audio actions return through
 * onActivityResult, TaskHelper callbacks or EventBus.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.MonthDataLoader;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.common.customviews.ETIconButtonTextView;
import cn.ralvitor.ecalendar.common.customviews.imageviewer.ImageViewer;
import cn.ralvitor.ecalendar.common.CalendarDataUtil;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.MediaItem;
import cn.ralvitor.ecalendar.refactoring.bean.data.Peoples;
import cn.ralvitor.ecalendar.refactoring.bean.data.ReferItem;
import cn.ralvitor.ecalendar.settings.skin.SkinManager;
import cn.ralvitor.ecalendar.tools.life.TextRecognizeUtil;
import cn.ralvitor.ecalendar.tools.life.TopicAndUrlTextView;
import cn.ralvitor.ecalendar.tools.life.TopicSpan;
import cn.ralvitor.ecalendar.tools.record.RecordTag;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.tools.share.ShareTypeResources;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;
import cn.ralvitor.ecalendar.tools.task.util.ReminderHelper;
import cn.ralvitor.ecalendar.tools.task.util.TaskCursorListener;
import cn.ralvitor.ecalendar.tools.task.util.TaskDataUtil;
import cn.ralvitor.ecalendar.tools.task.util.TaskHelper;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;
import cn.ralvitor.ecalendar.view.pulltozoomview.PullToZoomScrollViewEx;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.CycleDateUtil;
import cn.ralvitor.ecalendar.common.GlobalState;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, long-click, attachment and scroll listener, so every tap, long
 * press, attachment preview and scroll offset of its views is handled by the methods below.
 */
public class RecordsDetailsActivity extends EFragmentActivity implements View.OnClickListener, View.OnLongClickListener,
        RecordAttachmentView.AttachmentListener, PullToZoomScrollViewEx.ScrollViewListener {
    /**
     * Holds the single record being shown and is mutated in place: loadRecordById,
     * loadSystemCalendarEventLegacy, TaskDataUtil.fillRecord and the reminder callbacks all write
     * into it, and every show*, share and countdown method reads from it.
     */
    private RecordState recordState = new RecordState();
    private Context context;

    private ETIconButtonTextView backButton;
    private PullToZoomScrollViewEx zoomScrollView;
    private ETNetworkImageView headerImage;
    private View headerView;
    private View titleDetailView;
    private TopicAndUrlTextView topicTextView;
    private TextView titleView;
    private LinearLayout detailMessageContainer;
    private LinearLayout peopleShowContainer;
    private View addressContainer;
    private TextView addressView;
    private LinearLayout copyContainer;
    private RelativeLayout navBar;
    /**
     * Read once in initData; when the status bar is translucent it is added to the navigation bar
     * height so the bar's buttons sit below the system status bar.
     */
    private int statusBarHeight;
    private ETIconButtonTextView editButton;
    private DBManager dbManager;
    /**
     * Used by scheduleCountdown to convert between solar and lunar dates when working out the next
     * occurrence.
     */
    private CnNongLiManager lunarHelper;
    /**
     * Created lazily by showDateText only when an end date must be shown as a lunar date.
     */
    private CnNongLiManager nongLiManager;
    /**
     * Paths of image attachments (media type 1) only, rebuilt whenever attachments are shown. The
     * image viewer uses it as its gallery list, and its first entry becomes the share picture.
     */
    private ArrayList<String> mediaPaths = new ArrayList<>();
    private ImageView remindImage;
    private TextView replyView;
    private TextView noticeTypeView;
    private TextView titleDetailText;

    private ShareDialog shareHelper;

    /**
     * What codes for mHandler, kept apart from the REQ_* request codes passed to
     * startActivityForResult; the handler also accepts the literal what 1000 posted by
     * showLabelText, which is a message and not a request code.
     */
    private final int MSG_REFRESH = 2000;
    private final int MSG_AFTER_EDIT = 2001;
    private final int MSG_REFRESH_SYS = 2002;
    private final int MSG_MIN_HEIGHT = 2003;
    private final int MSG_COUNTDOWN = 2004;
    private final int REQ_GROUP = 1003;
    private final int REQ_DELETE = 1001;
    private final int REQ_EDIT = 1000;
    private final int REQ_SYS_EDIT = 1002;
    /**
     * Localized unit strings read once in initData and glued onto the countdown numbers by
     * refreshCountdown.
     */
    private String dayUnit, hourUnit, minuteUnit, secondUnit, hourShortUnit;
    private String alreadyPassedText;
    /**
     * The two leading numeric fields of the last countdown text; they start as "00" so the first
     * refresh has non-empty values to test.
     */
    private String countdownDays = "00", countdownHours = "00";
    private TextView countdownView;
    /**
     * Taken from the intent extras rather than the loaded record, so they are known before the
     * record loads; loadBackground and isNeedUserInputPsw read them.
     */
    private int subCatId, lineType;
    private LinearLayout oldRecordContainer, oldDataContainer;
    private RecordView recordView;
    private Vibrator vibrator;

    /**
     * Extends the record bean with the next occurrence worked out by computeNextDate: days until
     * it and its year, 1-based month, day, hour and minute. For lunar records these date fields
     * are lunar values until scheduleCountdown converts them.
     */
    private static class RecordState extends CalendarEventBean {
        public int daysLeft = 0;
        public int nextYear = 0;
        public int nextMonth = 0;
        public int nextDay = 0;
        public int nextHour = 0;
        public int nextMinute = 0;
    }

    /**
     * Filled by parseReferInfo from the "refer" object in the record's JSON data; a non-empty
     * referUrl makes tapping the header image open that link.
     */
    private String referName = "";
    private String referUrl = "";
    private String referPicUrl = "";
    /**
     * Built in loadRecordData from the sub-category and JSON data, then attached to every stats
     * event sent from this screen and handed to the share dialog.
     */
    private String statsTag = "";
    private View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is paired with the unregister in onDestroy; while registered, RecordTag
        // events reach onEventMainThread.
        EventBus.getDefault().register(this);
        context = this;
        // initData must come before setContentView and initViews because initViews reads
        // isComeRemind and statusBarHeight, and loadRecordData needs noteId and dbManager.
        initData();
        setContentView(R.layout.activity_records_detials);
        initViews();
        loadRecordData();
        initPageState();

        // One second after creation the back-button style is chosen again, this time from the
        // tracker's activity count rather than whether the main activity runs. When opened from a
        // reminder with zero tracked activities, the back button gets type 13 and today's day of
        // month is shown in two digits; otherwise the day badge is hidden and type 2 is used.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isComeRemind && activityTracker.getActivityCount() == 0) {
                    int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    calendarTextView.setVisibility(View.VISIBLE);
                    calendarTextView.setText(CommonUtils.formatTwoDigits(day));
                    backButton.setButtonType(13);
                } else {
                    calendarTextView.setVisibility(View.GONE);
                    backButton.setButtonType(2);
                }
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown message reposts itself every second, so it must be removed here or the
        // loop would keep touching views of a destroyed activity.
        mHandler.removeMessages(MSG_COUNTDOWN);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads the launch parameters and resources used later. A missing noteId becomes -1, which
     * makes loadRecordData close the screen for a local record. Missing sub_catid and line_type
     * keep the fields' current values, which are 0 at this point.
     */
    private void initData() {
        statusBarHeight = CommonUtils.getStatusBarHeight(getApplicationContext());
        isSysCalendar = getIntent().getBooleanExtra("isSysCalendar", false);
        subCatId = getIntent().getIntExtra("sub_catid", subCatId);
        lineType = getIntent().getIntExtra("line_type", lineType);
        isComeRemind = getIntent().getBooleanExtra("isComeRemind", false);
        noteId = getIntent().getIntExtra("noteId", -1);
        // context was set in onCreate just before this method, so getInstance receives the
        // activity itself.
        dbManager = DBManager.getInstance(context);
        lunarHelper = new CnNongLiManager();
        dayUnit = getResources().getString(R.string.day);
        hourUnit = getResources().getString(R.string.hour);
        minuteUnit = getResources().getString(R.string.min);
        secondUnit = getResources().getString(R.string.sec);
        hourShortUnit = getResources().getString(R.string.hou);
        alreadyPassedText = getResources().getString(R.string.alreadypassed);
    }

    private RelativeLayout rootLayout;
    private TextView calendarTextView;
    private ETIconButtonTextView moreButton;
    private TextView dateView;
    private View addressPeopleContainer;
    private View attachmentContainer;
    private TextView invitePeopleView;
    private ImageView toImageView;
    private RecordAttachmentView attachmentView;

    /**
     * Finds the fixed views, inflates the scrollable content separately, and wires the listeners.
     * contentView must be inflated before initHeaderViews, which hands it to the zoom scroll view,
     * and headerImage must exist before loadBackground runs at the end.
     */
    private void initViews() {
        boolean isFullScreen = translucentStatusBar;
        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        titleDetailText = (TextView) findViewById(R.id.title_detail_view);
        detailScrollView = (ScrollView) findViewById(R.id.title_detail_container);
        detailScrollView.setOnClickListener(this);
        titleDetailText.setOnClickListener(this);
        setThemeOnly(rootLayout);
        setThemeAttr((RelativeLayout) findViewById(R.id.rl_root_2));
        zoomScrollView = (PullToZoomScrollViewEx) findViewById(R.id.zoomsl_detials);
        backButton = (ETIconButtonTextView) findViewById(R.id.btn_back);
        calendarTextView = (TextView) findViewById(R.id.text_calendar);
        // Same choice the delayed runnable in onCreate makes again later, made here so the button
        // has a style from the first frame.
        if (isComeRemind && !activityTracker.isMainActivityRunning()) {
            int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            calendarTextView.setVisibility(View.VISIBLE);
            calendarTextView.setText(CommonUtils.formatTwoDigits(day));
            backButton.setButtonType(13);
        } else {
            calendarTextView.setVisibility(View.GONE);
            backButton.setButtonType(2);
        }
        backButton.setOnClickListener(this);
        moreButton = (ETIconButtonTextView) findViewById(R.id.btn_more);
        moreButton.setOnClickListener(this);
        // Inflated without a parent; it is attached later through setScrollContentView in
        // initHeaderViews, so its child views are looked up on contentView rather than on the
        // activity.
        contentView = LayoutInflater.from(this).inflate(R.layout.activity_records_detials_content, null);
        dateView = (TextView) contentView.findViewById(R.id.date_view);
        addressPeopleContainer = contentView.findViewById(R.id.address_people_container);
        toImageView = (ImageView) contentView.findViewById(R.id.to_view);
        invitePeopleView = (TextView) contentView.findViewById(R.id.invite_people_view);
        attachmentView = (RecordAttachmentView) contentView.findViewById(R.id.attachment_view);
        attachmentView.setListener(this);
        attachmentContainer = contentView.findViewById(R.id.attachment_container);
        editButton = (ETIconButtonTextView) findViewById(R.id.btn_edit);
        editButton.setOnClickListener(this);
        oldDataContainer = (LinearLayout) findViewById(R.id.ll_records_olddata);
        addressContainer = contentView.findViewById(R.id.ll_address);
        verticalDividerView = contentView.findViewById(R.id.div_view_1);
        addressContainer.setOnClickListener(this);
        addressView = (TextView) contentView.findViewById(R.id.text_address_detials);

        replyView = (TextView) contentView.findViewById(R.id.text_reply);
        noticeTypeView = (TextView) contentView.findViewById(R.id.text_notice_type);
        peopleShowContainer = (LinearLayout) contentView.findViewById(R.id.ll_people_show);

        detailMessageContainer = (LinearLayout) contentView.findViewById(R.id.ll_detials_message);
        remindImage = (ImageView) contentView.findViewById(R.id.imageView_remind);
        remindImage.setOnClickListener(this);
        oldRecordContainer = (LinearLayout) findViewById(R.id.ll_record_old);

        navBar = (RelativeLayout) findViewById(R.id.rl_navbar);

        // In full-screen mode the navigation bar is resized to screen width by status bar height
        // plus 46dp, so it covers the status bar and still leaves its usual 46dp for the buttons.
        if (isFullScreen) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(AppConfig.screenWidth, statusBarHeight + CommonUtils.dip2px(context, 46.0F));
            navBar.setLayoutParams(params);
        }
        // Computed before initHeaderViews, which reads it to decide whether to put a default image
        // on the header.
        isExistBackgoundImage = getBackgoundImage() == 1;
        // The bar starts with the theme colour at alpha 0, fully transparent over the header
        // image; onScrollChanged raises the alpha as the content scrolls up.
        navBar.setBackgroundColor(AppConfig.themeColor);
        if (navBar.getBackground() != null) {
            navBar.getBackground().setAlpha(0);
        }

        // Creates headerImage and the header views; it must run after zoomScrollView and
        // contentView are set and before loadBackground uses headerImage.
        initHeaderViews();

        CommonUtils.setButtonTheme(backButton, this);
        CommonUtils.setButtonTheme(editButton, this);
        CommonUtils.setButtonTheme(moreButton, this);
        CommonUtils.setButtonTheme(calendarTextView, this);
        loadBackground();
    }

    /**
     * Chooses the header image. subCatId 1005 and 1004 pick their own placeholders and any other
     * value uses the birthday one. Only when the current skin name, lowercased first so the prefix
     * check ignores case, starts with "bg_skin_" is a skin file loaded, with the placeholder shown
     * until it arrives; an empty skin path falls back to the placeholder alone.
     */
    private void loadBackground() {
        String skinPrefix = AppSettings.getInstance(this).getSkinName().toLowerCase();//小写
        int placeHolderResId = R.drawable.bg_details_birthday;
        if (subCatId == 1005) {
            placeHolderResId = R.drawable.bg_details_countdown;
        } else if (subCatId == 1004) {
            placeHolderResId = R.drawable.bg_details_anniversary;
        }

        if (skinPrefix.startsWith("bg_skin_")) {
            String avatarPath = SkinManager.getSkinFilePath(this, "skin_img_avatar_bg.jpg");
            if (!TextUtils.isEmpty(avatarPath)) {
                headerImage.loadImage(avatarPath, placeHolderResId);
            } else {
                headerImage.setImageResource(placeHolderResId);
            }
        } else {
            headerImage.setImageResource(placeHolderResId);
        }
    }

    /**
     * Loads the record from the local database or the system calendar, then derives the stats tag,
     * refer link and first countdown text from whatever recordState then holds. A local record
     * with noteId -1 calls close(), and the steps after the branch still run in that case.
     */
    private void loadRecordData() {
        if (!isSysCalendar) {
            if (noteId != -1) {
                loadRecordById(noteId);
                // Rendering only happens after loadRecordById has filled recordState; if the row
                // was missing, that method has already shown a toast and called close().
                refreshContent();
            } else {
                close();
            }
        } else {
            remindImage.setVisibility(View.GONE);
            sysCalendarEvent = new SystemCalendarEvent();
            // From Ice Cream Sandwich on, the event is queried through TaskHelper and rendered
            // from its callbacks; on older builds the event object from GlobalState is copied into
            // recordState right away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                loadSystemCalendarEvent();
            } else {
                loadSystemCalendarEventLegacy();
            }
        }
        statsTag = UmengStats.buildTag(recordState.subCatId, recordState.data);
        UmengStats.onEvent(getApplicationContext(), "detail", statsTag, "View");
        parseReferInfo();
        // Draws the countdown text once now; if a reminder is on, updateRemindState has already
        // started the handler loop that keeps it current.
        refreshCountdown();
    }

    /**
     * Reads name, url and picurl from the "refer" JSON object. A missing object leaves the three
     * fields empty, org.json's optString turns absent keys into "", and malformed JSON is only
     * logged, so the fields stay empty strings in every failure case.
     */
    private void parseReferInfo() {
        if (!TextUtils.isEmpty(recordState.data)) {
            try {
                JSONObject referObj = new JSONObject(recordState.data).optJSONObject("refer");
                if (referObj != null) {
                    referName = referObj.optString("name");
                    referUrl = referObj.optString("url");
                    referPicUrl = referObj.optString("picurl");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the header from two separately inflated layouts: the zoomable image and the title
     * block laid over it. The image's minimum height and the header height are both two thirds of
     * the screen width, for example 720px on a 1080px-wide screen, so the image fills the header
     * before any pull-to-zoom stretching.
     */
    private void initHeaderViews() {
        headerView = LayoutInflater.from(this).inflate(R.layout.activity_records_detials_header, null);
        headerImage = (ETNetworkImageView) LayoutInflater.from(this).inflate(R.layout.header_records_detials_image, null);
        if (!isExistBackgoundImage) {
            headerImage.setImageResource(R.drawable.bg_details_birthday);
        }
        headerImage.setMinimumHeight(AppConfig.screenWidth * 2 / 3);

        titleView = (TextView) headerView.findViewById(R.id.text_title);
        titleDetailView = headerView.findViewById(R.id.show_title_detail_view);
        int padding = CommonUtils.dip2px(this, 2f);
        // Gives the expand control a white oval background with 2dp padding on every side.
        CommonUtils.setShapeBackground(titleDetailView, GradientDrawable.OVAL, Color.WHITE, Color.WHITE, 0, 0, padding, padding, padding, padding);
        topicTextView = (TopicAndUrlTextView) headerView.findViewById(R.id.text_detials_title);
        // Link taps inside the title text only send a stats event here; opening the link itself is
        // left to TopicAndUrlTextView.
        topicTextView.setCustomClickListener(new TopicSpan.TopicClickListener() {
            @Override
            public void onLinkClick() {
                UmengStats.onEvent(getApplicationContext(), "detail", statsTag, "LinkClick");
            }
        });

        countdownView = (TextView) headerView.findViewById(R.id.tv_haiyou);
        groupNameView = (TextView) headerView.findViewById(R.id.group_name_view);
        copyContainer = (LinearLayout) headerView.findViewById(R.id.ll_text_copy);
        // A long press on the title block copies the text; see onLongClick.
        copyContainer.setOnLongClickListener(this);

        headerImage.setOnClickListener(this);

        zoomScrollView.setZoomView(headerImage);
        zoomScrollView.setHeaderView(headerView);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppConfig.screenWidth, (int) (AppConfig.screenWidth / 3f * 2));
        zoomScrollView.setHeaderLayoutParams(params);

        zoomScrollView.setScrollViewListener(this);
        // Parallax is off, so the header image scrolls with the content and only the pull-down
        // zoom effect remains.
        zoomScrollView.setParallax(false);
        zoomScrollView.setScrollContentView(contentView);
        titleDetailView.setOnClickListener(this);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        float alpha = (float) oldt / (headerImage.getHeight() - navBar.getHeight());
        if (alpha > 1) {
            alpha = 1;
        } else if (alpha <= 0.12f) {
            alpha = 0;
        }
        if (navBar.getBackground() != null) {
            navBar.getBackground().setAlpha((int) (255 * alpha));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == headerImage) {
            // The app first tries to handle referUrl itself; only when openInnerUrl returns false
            // is the link opened in WebViewActivity with referName as the page title.
            if (!TextUtils.isEmpty(referUrl) && !CommonUtils.openInnerUrl(getApplicationContext(), referUrl)) {
                Intent intent = new Intent(RecordsDetailsActivity.this, WebViewActivity.class);
                intent.putExtra("webUrl", referUrl);
                intent.putExtra("webTitle", referName);
                startActivity(intent);
            }
        } else if (v == backButton) {
            // With zero tracked activities, closing would leave the app, so the main ECalendar
            // screen is started first and given the caller's FROM_CLASS_NAME extra.
            if (activityTracker.getActivityCount() == 0) {
                Intent intent = new Intent(this, ECalendar.class);
                intent.putExtra(ECalendar.FROM_CLASS_NAME, getIntent().getStringExtra(ECalendar.FROM_CLASS_NAME));
                startActivity(intent);
            }
            close();
        } else if (v == moreButton) {
            // -1 is the argument that makes showShareDialog attach the stats tag and actually show
            // the dialog.
            showShareDialog(-1);
        } else if (v == editButton) {
            // System events are edited through UGCDataAddActivity with their event id and start
            // time, and the result re-queries the provider through MSG_REFRESH_SYS. Other records
            // pass their local id; lineType 1 records use REQ_DELETE so the result can report a
            // deletion. subCatId 8002 and lineType 1 open with selectType 1, all others with
            // selectType 0.
            if (isSysCalendar) {
                Intent intent = new Intent(this, UGCDataAddActivity.class);
                intent.putExtra("selectType", 0);
                intent.putExtra("isSysCalendar", isSysCalendar);
                intent.putExtra("startMillis", sysCalendarEvent.startMillis);
                intent.putExtra("eventId", sysCalendarEvent.eventId);
                startActivityForResult(intent, REQ_SYS_EDIT);
            } else if (recordState.lineType != 1) {
                Intent intent = new Intent(this, UGCDataAddActivity.class);
                intent.putExtra("data_id", recordState.id);
                if (recordState.subCatId == 8002) {
                    intent.putExtra("selectType", 1);
                } else {
                    intent.putExtra("selectType", 0);
                }
                startActivityForResult(intent, REQ_EDIT);
            } else {
                // rawTitle keeps the title exactly as read from the database; a record whose raw
                // title contains the full-format marker gets a toast and is not opened for
                // editing.
                if (recordState.rawTitle.contains("suishen-format='full'")) {
                    CommonUtils.showToast(this, R.string.notice_cannotedit);
                } else {
                    Intent intent = new Intent(this, UGCDataAddActivity.class);
                    intent.putExtra("selectType", 1);
                    intent.putExtra("data_id", recordState.id);
                    startActivityForResult(intent, REQ_DELETE);
                }
            }
        } else if (v == remindImage) {
            // Toggling the reminder marks the record with flag 6 and isSyn 0, writes the new state
            // with 0 for off or 2 for on, and tells RefreshManager so other screens update.
            recordState.flag = 6;
            recordState.isSyn = 0;
            if (remindOn) {
                remindOn = false;
                remindImage.setImageResource(R.drawable.btn_ic_remind_off);
                noticeTypeView.setText(R.string.noNotice);
                dbManager.updateState(recordState.id, recordState.flag, recordState.isSyn, 0);
                UmengStats.onEvent(getApplicationContext(), "detail", statsTag, "AlertOff");
                countdownView.setText(R.string.noNotice);
                // The countdown loop is stopped because the countdown text now shows the
                // no-reminder string and must not be overwritten a second later.
                mHandler.removeMessages(MSG_COUNTDOWN);
            } else {
                remindOn = true;
                remindImage.setImageResource(R.drawable.btn_ic_remind_on);
                noticeTypeView.setText(RecordFormatter.getNoticeText(recordState));
                // scheduleCountdown recomputes the next occurrence and restarts the once-a-second
                // countdown loop.
                scheduleCountdown();
                dbManager.updateState(recordState.id, recordState.flag, recordState.isSyn, 2);
                UmengStats.onEvent(getApplicationContext(), "detail", statsTag, "AlertOn");
            }
            RefreshManager.getInstance(this).notifyChange(recordState.id, recordState.flag, recordState.lineType, recordState.subCatId);
        } else if (v == addressContainer) {
            // Opens a map app with a geo: URI built from the "place" object in the record's JSON
            // data, using its x and y values and its name when both coordinates are present. With
            // only a name it sends geo:0,0?q=name, which asks map apps to search for the place by
            // name. Bad JSON and a missing map app both end in the catch and are only logged.
            if (!TextUtils.isEmpty(recordState.data)) {
                try {
                    JSONObject place = new JSONObject(recordState.data).optJSONObject("place");
                    if (place != null) {
                        String lat = place.optString("y");
                        String lon = place.optString("x");
                        String name = place.optString("name");
                        if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lon)) {
                            Uri mapUri = Uri.parse("geo:" + lon + "," + lat + "?q=" + name);//地点坐标
                            Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
                            startActivity(intent);
                        } else if (!TextUtils.isEmpty(name)) {
                            Uri mapUri = Uri.parse("geo:0,0?q=" + name);//如果没有坐标信息，只传递名字
                            Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (v == titleDetailView) {
            // The expand control opens a scrollable overlay holding the full title text, and
            // tapping that text hides the overlay again; the back key also hides it, in onKeyDown.
            detailScrollView.setVisibility(View.VISIBLE);
        } else if (v == titleDetailText) {
            detailScrollView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == copyContainer) {
            if (vibrator == null) {
                vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
            }
            vibrator.vibrate(100);
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager clip = (ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clip.setText(topicTextView.getText().toString().trim());
                } else {
                    android.content.ClipboardManager clip = (android.content.ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clip.setPrimaryClip(ClipData.newPlainText(null, topicTextView.getText().toString().trim()));
                }
                CommonUtils.showToast(context, R.string.hasCopy2Clipborad);
                return true;
            } catch (Exception ignored) {
            }
        }

        return false;
    }

    @TargetApi(5)
    private void refreshContent() {
        if (recordState.lineType != 1 && recordState.subCatId != 8002) {
            if (recordState.lineType == 8 || recordState.lineType == 3
                    || (recordState.lineType == 5 && recordState.subCatId != 5019 && recordState.subCatId != 5017)) {
                showNormalRecord();
            } else if (recordState.lineType == 5) {
                if (recordState.subCatId == 5019) {
                    showCustomTypeView();
                    topicTextView.setText(RecordFormatter.getCustomText(recordState.flightData));
                    refreshTitle();
                } else {
                    showSpecialContentView();
                }
            }
        } else {
            showOldRecordView();
        }
        // Runs after every branch, including the old-record one, so the group name is always
        // refreshed.
        showLabelText(recordState.catId);
    }

    /**
     * show old record
     */
    private void showOldRecordView() {
        // Hides the whole zoom scroll view and shows a freshly built RecordView in the old-data
        // container instead, replacing any view from an earlier refresh. Image paths are collected
        // first so a later share picks up the first image, and audio taps in the RecordView are
        // routed to playAudio.
        scrollViewVisibilityGone();
        if (recordState.recordData != null && recordState.recordData.medias != null) {
            int numAttachments = recordState.recordData.medias.size();
            mediaPaths.clear();
            for (int i = 0; i < numAttachments; i++) {
                if (recordState.recordData.medias.get(i).type == 1)
                    mediaPaths.add(recordState.recordData.medias.get(i).path);
            }
        }
        oldDataContainer.setVisibility(View.VISIBLE);
        oldDataContainer.removeAllViews();
        recordView = new RecordView(this, recordState.id);
        recordView.setOnRecordClickListener(new RecordView.RecordClickListener() {
            @Override
            public void playRecord(String path) {
                playAudio(path);
            }
        });
        oldDataContainer.setBackgroundColor(Color.TRANSPARENT);
        oldDataContainer.addView(recordView.getOldView());
    }

    /**
     * hide title & time & content view
     */
    private void scrollViewVisibilityGone() {
        zoomScrollView.setVisibility(View.GONE);
    }

    /**
     * Fills the standard layout. Reminder state is set before the title, and the date, repeat,
     * attachment and place rows come from recordData when it exists. Without recordData the place,
     * people and attachment rows are hidden, the repeat text comes from CommonUtils and only the
     * start date is shown. For subCatId 8002 the minimum title height is posted as a message:
     * 100dp without a reminder, 0 with one.
     */
    private void showNormalRecord() {
        oldDataContainer.setVisibility(View.GONE);
        copyContainer.setVisibility(View.VISIBLE);
        if (recordState.subCatId == 8002) {
            if (recordState.isRing == 0) {
                mHandler.obtainMessage(MSG_MIN_HEIGHT, CommonUtils.dip2px(context, 100.0F)).sendToTarget();
                detailMessageContainer.setVisibility(View.GONE);
            } else {
                mHandler.obtainMessage(MSG_MIN_HEIGHT, 0).sendToTarget();
                detailMessageContainer.setVisibility(View.VISIBLE);
            }
        } else {
            detailMessageContainer.setVisibility(View.VISIBLE);
        }
        updateRemindState();
        bindTitleText();

        if (recordState.recordData != null) {
            // Builds the repeat description from the cycle, weekday mask, stop date and calendar
            // type, so a stopping date only appears when recordData carries one.
            replyView.setText(RecordFormatter.getCycleText(recordState.cycle, recordState.cycleWeek, recordState.recordData.stop_date, recordState.isNormal));
            // A positive end_date makes showDateText show a start–end range; 0 shows the start
            // only.
            showDateText(recordState.recordData.end_date, recordState.recordData.is_allday == 1);
            showAttachments();
            showPlaceAndPeople();
        } else {
            addressPeopleContainer.setVisibility(View.GONE);
            attachmentContainer.setVisibility(View.GONE);
            replyView.setText(CommonUtils.getCycleText(recordState));
            showDateText(0L, false);
        }
    }

    /**
     * Read-only layout for subCatId 5019. Edit, people, address and attachment rows are hidden and
     * only reminder, repeat and start date are filled; refreshContent sets the title text itself
     * right after this call.
     */
    private void showCustomTypeView() {
        oldDataContainer.setVisibility(View.GONE);
        detailMessageContainer.setVisibility(View.VISIBLE);
        peopleShowContainer.setVisibility(View.GONE);
        attachmentContainer.setVisibility(View.GONE);
        addressContainer.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        updateRemindState();
        replyView.setText(CommonUtils.getCycleText(recordState));
        showDateText(0L, false);
    }

    /**
     * Read-only layout for subCatId 5017. The title, or the note when the title is empty, is split
     * at URLs and each piece is parsed for topics with -1 colours. moreTimesData.times is a comma
     * list of minutes after midnight: "480,1230" yields the every-day label followed by hour 8
     * minute 0 and hour 20 minute 30, with the trailing comma cut off. An entry that is not a
     * number makes parseInt throw NumberFormatException, which is not caught here.
     */
    private void showSpecialContentView() {
        oldDataContainer.setVisibility(View.GONE);
        copyContainer.setVisibility(View.VISIBLE);
        detailMessageContainer.setVisibility(View.VISIBLE);
        peopleShowContainer.setVisibility(View.GONE);
        addressContainer.setVisibility(View.GONE);
        peopleShowContainer.setVisibility(View.GONE);
        attachmentContainer.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);
        updateRemindState();
        titleView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(recordState.title)) {
            ArrayList<CharSequence> cs = new ArrayList<>();
            ArrayList<CharSequence> cs_url = TextRecognizeUtil.splitUrls(ApplicationManager.appContext, recordState.title, null, "", "", true);
            if (cs_url != null && cs_url.size() > 0) {
                for (CharSequence url : cs_url) {
                    cs.addAll(TextRecognizeUtil.getInstance().parseTopics(ApplicationManager.appContext, url.toString(), "", -1, -1));
                }
            } else {
                cs.addAll(TextRecognizeUtil.getInstance().parseTopics(ApplicationManager.appContext, recordState.title, "", -1, -1));
            }
            topicTextView.setText(cs);
        } else {
            ArrayList<CharSequence> cs = new ArrayList<>();
            ArrayList<CharSequence> cs_url = TextRecognizeUtil.splitUrls(ApplicationManager.appContext, recordState.note, null, "", "", true);
            if (cs_url != null && cs_url.size() > 0) {
                for (CharSequence url : cs_url) {
                    cs.addAll(TextRecognizeUtil.getInstance().parseTopics(ApplicationManager.appContext, url.toString(), "", -1, -1));
                }
            } else {
                cs.addAll(TextRecognizeUtil.getInstance().parseTopics(ApplicationManager.appContext, recordState.note, "", -1, -1));
            }
            topicTextView.setText(cs);
        }
        if (recordState.moreTimesData != null) {
            String[] dateArray = recordState.moreTimesData.times.split(",");
            StringBuilder timeBuilder = new StringBuilder();
            timeBuilder.append(getString(R.string.every_day));
            timeBuilder.append(" ");
            for (String t : dateArray) {
                int time = Integer.parseInt(t);
                timeBuilder.append(CommonUtils.formatTime(time / 60, time % 60));
                timeBuilder.append(",");
            }
            dateView.setText(timeBuilder.substring(0, timeBuilder.length() - 1));
        }
        replyView.setText(R.string.recordsDetials_everyday);
        refreshTitle();
    }

    /**
     * The line count is read inside post() because it is only known after the text view lays out;
     * the expand control appears only from three lines up. The overlay text is copied at once, so
     * it matches whatever text the caller has just set.
     */
    private void refreshTitle() {
        topicTextView.post(new Runnable() {
            @Override
            public void run() {
                titleDetailView.setVisibility(topicTextView.getLineCount() < 3 ? View.GONE : View.VISIBLE);
            }
        });
        titleDetailText.setText(topicTextView.getText());
    }

    /**
     * 更新提醒状态
     */
    private void updateRemindState() {
        if (recordState.isRing == 0) {
            remindOn = false;
            remindImage.setImageResource(R.drawable.btn_ic_remind_off);
            noticeTypeView.setText(R.string.noNotice);
        } else {
            remindOn = true;
            remindImage.setImageResource(R.drawable.btn_ic_remind_on);
            noticeTypeView.setText(RecordFormatter.getNoticeText(recordState));
            scheduleCountdown();
        }
    }

    /**
     * 绑定标题内容
     */
    private void bindTitleText() {
        // 判断显示的内容
        int whiteColor = Color.parseColor("#FFFFFF");
        if (recordState.lineType == 8) {
            if (recordState.subCatId == 8002) {
                if (!TextUtils.isEmpty(recordState.title)) {
                    titleView.setVisibility(View.VISIBLE);
                    topicTextView.setTextColor(getResources().getColor(R.color.gray2));
                    titleView.setText(recordState.title);
                    if (!TextUtils.isEmpty(recordState.note)) {
                        topicTextView.setVisibility(View.VISIBLE);
                        ArrayList<CharSequence> cs = new ArrayList<>();
                        ArrayList<CharSequence> cs_url = TextRecognizeUtil.splitUrls(ApplicationManager.appContext, recordState.note, null, "", "", true);
                        if (cs_url != null && cs_url.size() > 0) {
                            for (CharSequence url : cs_url) {
                                cs.addAll(TextRecognizeUtil.getInstance().parseTopics(ApplicationManager.appContext, url.toString(), "", whiteColor, whiteColor));
                            }
                        } else {
                            cs.addAll(TextRecognizeUtil.getInstance().parseTopics(ApplicationManager.appContext, recordState.note, "", whiteColor, whiteColor));
                        }
                        topicTextView.setText(cs);
                    } else {
                        topicTextView.setVisibility(View.GONE);
                    }
                } else {
                    titleView.setVisibility(View.GONE);
                    topicTextView.setTextColor(getResources().getColor(R.color.gray1));
                    if (!TextUtils.isEmpty(recordState.note)) {
                        topicTextView.setVisibility(View.VISIBLE);
                        ArrayList<CharSequence> cs = new ArrayList<>();
                        ArrayList<CharSequence> cs_url = TextRecognizeUtil.splitUrls(ApplicationManager.appContext, recordState.note, null, "", "", true);
                        if (cs_url != null && cs_url.size() > 0) {
                            for (CharSequence url : cs_url) {
                                cs.addAll(TextRecognizeUtil.getInstance().parseTopics(ApplicationManager.appContext, url.toString(), "", whiteColor, whiteColor));
                            }
                        } else {
                            cs.addAll(TextRecognizeUtil.getInstance().parseTopics(ApplicationManager.appContext, recordState.note, "", whiteColor, whiteColor));
                        }
                        topicTextView.setText(cs);
                    } else {
                        topicTextView.setVisibility(View.GONE);
                    }
                }
            } else {
                titleView.setVisibility(View.GONE);

                if (TextUtils.isEmpty(recordState.note) && TextUtils.isEmpty(recordState.title)) {
                    topicTextView.setVisibility(View.GONE);
                } else {
                    topicTextView.setVisibility(View.VISIBLE);
                    // desc is the title when one exists, else the note. The checks below pick the
                    // first link source present: the refer item's url in recordData, then a "url"
                    // in otherData, then URLs found inside the text itself.
                    String desc = TextUtils.isEmpty(recordState.title) ? recordState.note : recordState.title;
                    boolean topicSet = false;
                    try {
                        if (recordState.recordData != null && recordState.recordData.refer != null) {
                            ReferItem refer = recordState.recordData.refer;
                            if (!TextUtils.isEmpty(refer.url)) {
                                // Appends a fixed link label that opens refer.url, passing the
                                // refer post id along.
                                topicTextView.setText(TextRecognizeUtil.getInstance().parseTopicsWithLink(context, desc, refer.url, refer.postid, "查看详情", whiteColor, whiteColor));
                                topicSet = true;
                            } else {
                                topicTextView.setText(TextRecognizeUtil.getInstance().parseTopics(context, desc, "", whiteColor, whiteColor));
                            }
                        }
                        // Reached when there was no refer item, or the refer item had no url and
                        // desc was already set as plain topics just above; in the latter case the
                        // text is parsed again below.
                        if (!topicSet) {
                            if (!TextUtils.isEmpty(recordState.otherData)) {
                                JSONObject json = new JSONObject(recordState.otherData);
                                // getString throws JSONException when "url" is missing, so records
                                // without it end in the catch block, which falls back to plain
                                // topic text for desc. Note that this link branch uses the note
                                // rather than desc.
                                if (json != null && !TextUtils.isEmpty(json.getString("url"))) {
                                    topicTextView.setText(TextRecognizeUtil.getInstance().parseTopicsWithLink(context, recordState.note, json.getString("url"), "", "查看详情", whiteColor, whiteColor));
                                } else {
                                    topicTextView.setText(TextRecognizeUtil.getInstance().parseTopics(context, desc, "", whiteColor, whiteColor));
                                }
                            } else {
                                ArrayList<CharSequence> cs = new ArrayList<>();
                                ArrayList<CharSequence> cs_temp = TextRecognizeUtil.splitUrls(ApplicationManager.appContext, desc, null, "", "", true);
                                if (cs_temp != null && cs_temp.size() > 0) {
                                    for (CharSequence cs_sub : cs_temp) {
                                        // splitUrls returns URL pieces as SpannableString, which
                                        // are kept as they are; only the plain pieces are parsed
                                        // for topics, so links are not parsed a second time.
                                        if (cs_sub instanceof SpannableString) {
                                            cs.add(cs_sub);
                                        } else {
                                            cs.addAll(TextRecognizeUtil.getInstance().parseTopics(ApplicationManager.appContext, cs_sub.toString(), "", whiteColor, whiteColor));
                                        }
                                    }
                                } else {
                                    cs.addAll(TextRecognizeUtil.getInstance().parseTopics(ApplicationManager.appContext, desc, "", whiteColor, whiteColor));
                                }
                                topicTextView.setText(cs);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        topicTextView.setText(TextRecognizeUtil.getInstance().parseTopics(context, desc, "", whiteColor, whiteColor));
                    }
                }
            }
        } else {
            titleView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(recordState.title) || !TextUtils.isEmpty(recordState.note)) {
                topicTextView.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(recordState.title)) {
                    topicTextView.setText(TextRecognizeUtil.getInstance().parseTopics(context, recordState.title, "", whiteColor, whiteColor));
                } else {
                    topicTextView.setText(TextRecognizeUtil.getInstance().parseTopics(context, recordState.note, "", whiteColor, whiteColor));
                }
            } else {
                topicTextView.setVisibility(View.GONE);
            }
        }
        refreshTitle();
    }

    /**
     * Writes the date line. With a positive endTime, the end instant is formatted as a solar date
     * or converted to lunar to match isNormal, and then compared with the formatted start. On the
     * same day with different times, for example 09:00 and 10:30, it gives the start date, a
     * newline and "09:00", a separator and "10:30". Equal times give the date alone, and different
     * days give two lines with the arrow image shown. Without an end it gives the start date and
     * weekday, plus the time unless the record is all-day.
     */
    private void showDateText(long endTime, boolean isAllDay) {
        toImageView.setVisibility(View.GONE);
        String date;

        if (endTime > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(endTime);
            String eDate;
            if (recordState.isNormal == 1) {
                eDate = RecordFormatter.formatDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), recordState.isNormal == 1, true);
                eDate = eDate + " " + RecordFormatter.formatWeekday(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), recordState.isNormal == 1);
            } else {
                if (nongLiManager == null) {
                    nongLiManager = new CnNongLiManager();
                }
                // calGongliToNongli takes a 1-based solar month; elements 0 to 2 of the result are
                // used as the lunar year, month and day.
                long[] ld = nongLiManager.calGongliToNongli(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                eDate = RecordFormatter.formatDate((int) ld[0], (int) ld[1], (int) ld[2], recordState.isNormal == 1, true);
                eDate = eDate + " " + RecordFormatter.formatWeekday((int) ld[0], (int) ld[1], (int) ld[2], recordState.isNormal == 1);
            }
            // The start fields are formatted as stored, with isNormal telling the formatter which
            // calendar they belong to, so the end date above was converted into the same calendar
            // before the two strings are compared.
            String sDate = RecordFormatter.formatDate(recordState.syear, recordState.smonth, recordState.sdate, recordState.isNormal == 1, true);
            sDate = sDate + " " + RecordFormatter.formatWeekday(recordState.syear, recordState.smonth, recordState.sdate, recordState.isNormal == 1);
            // 添加时分字符串
            String sTime = CommonUtils.formatTwoDigits(recordState.shour) + ":" + CommonUtils.formatTwoDigits(recordState.sminute);
            String eTime = CommonUtils.formatTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + CommonUtils.formatTwoDigits(calendar.get(Calendar.MINUTE));
            if (eDate.equals(sDate)) {
                if (!sTime.equals(eTime)) {
                    // 开始时间和结束时间不相同
                    date = sDate + "\n" + sTime + "\uff5e" + eTime;
                } else {
                    // 开始时间和结束时间相同
                    date = sDate;
                }
            } else {
                // 不同天显示
                date = sDate + " " + sTime + "\n" + eDate + " " + eTime;
                toImageView.setVisibility(View.VISIBLE);
            }
        } else {
            date = RecordFormatter.formatDate(recordState.syear, recordState.smonth, recordState.sdate, recordState.isNormal == 1, true);
            date = date + " " + RecordFormatter.formatWeekday(recordState.syear, recordState.smonth, recordState.sdate, recordState.isNormal == 1);
            if (!isAllDay) {
                date = date + CommonUtils.formatTimeSuffix(recordState.shour, recordState.sminute);
            }
        }
        dateView.setText(date);
    }

    /**
     * 显示附件
     */
    private void showAttachments() {
        List<MediaItem> attachments = recordState.recordData.medias;
        boolean hasAttachments = attachments != null && attachments.size() > 0;
        int vis = hasAttachments ? View.VISIBLE : View.GONE;
        attachmentContainer.setVisibility(vis);
        if (hasAttachments) {
            mediaPaths.clear();
            for (int i = 0; i < attachments.size(); i++) {
                MediaItem item = attachments.get(i);
                if (item != null) {
                    if (item.type == 1) {
                        mediaPaths.add(item.path);
                    }
                }
            }
            attachmentView.setAttachments(attachments);
        }
    }

    private View verticalDividerView;

    /**
     * 显示地点和参与人
     */
    private void showPlaceAndPeople() {
        boolean hasPlace = false;
        boolean hasPeople = false;
        String address = "";
        if (!TextUtils.isEmpty(recordState.recordData.place.address))
            address = recordState.recordData.place.address;
        if (!TextUtils.isEmpty(recordState.recordData.place.name))
            address += recordState.recordData.place.name;

        StringBuffer people = new StringBuffer("");
        if (recordState.recordData.peoples != null && recordState.recordData.peoples.size() > 0) {
            int count = recordState.recordData.peoples.size();
            // This clear acts on the peoples field: the loop below declares a local of the same
            // name, so the field is reached there as this.peoples.
            peoples.clear();
            for (int i = 0; i < count; i++) {
                Peoples peoples = new Peoples();
                peoples.phone = recordState.recordData.peoples.get(i).phone;
                peoples.icon = recordState.recordData.peoples.get(i).icon;
                peoples.name = recordState.recordData.peoples.get(i).name;
                peoples.type = 2;
                people.append(peoples.name);
                if (i != count - 1) {
                    people.append(",");
                }
                this.peoples.add(peoples);
            }
        }
        hasPlace = !TextUtils.isEmpty(address);

        addressContainer.setVisibility(hasPlace ? View.VISIBLE : View.GONE);
        addressView.setText(address);
        String desc = people.toString();
        hasPeople = !TextUtils.isEmpty(desc);
        invitePeopleView.setText(desc);
        peopleShowContainer.setVisibility(hasPeople ? View.VISIBLE : View.GONE);
        verticalDividerView.setVisibility((hasPeople && hasPlace) ? View.VISIBLE : View.GONE);
        addressPeopleContainer.setVisibility((hasPeople || hasPlace) ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies one row into recordState by fixed column index, so the mapping must follow the column
     * order of DBManager.queryById; index 10 is not read. parseJson fills recordData from the JSON
     * text, rawTitle keeps the title as read, and prepareContent runs last. When no row exists, a
     * deleted-note toast is shown and the screen closes. The cursor is closed on both paths.
     */
    private void loadRecordById(int id) {
        Cursor cursor = dbManager.queryById(id);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                recordState.id = cursor.getInt(0);
                recordState.sid = cursor.getString(1);
                recordState.flag = cursor.getInt(2);
                recordState.isSyn = cursor.getInt(3);
                recordState.tx = cursor.getLong(4);
                recordState.lineType = cursor.getInt(5);
                recordState.title = cursor.getString(6);
                recordState.note = cursor.getString(7);
                recordState.catId = cursor.getInt(8);
                recordState.isRing = cursor.getInt(9);
                recordState.isNormal = cursor.getInt(11);
                recordState.syear = cursor.getInt(12);
                recordState.smonth = cursor.getInt(13);
                recordState.sdate = cursor.getInt(14);
                recordState.shour = cursor.getInt(15);
                recordState.sminute = cursor.getInt(16);
                recordState.nyear = cursor.getInt(17);
                recordState.nmonth = cursor.getInt(18);
                recordState.ndate = cursor.getInt(19);
                recordState.nhour = cursor.getInt(20);
                recordState.nminute = cursor.getInt(21);
                recordState.advance = cursor.getInt(22);
                recordState.cycle = cursor.getInt(23);
                recordState.cycleWeek = cursor.getInt(24);
                recordState.data = cursor.getString(25);
                recordState.otherData = cursor.getString(26);
                recordState.time = cursor.getLong(27);
                recordState.subCatId = cursor.getInt(28);
                recordState.formatVersionCode = cursor.getInt(29);
                recordState.updateTime = cursor.getLong(30);

                recordState.parseJson(recordState.data);
                recordState.rawTitle = recordState.title;
                recordState.prepareContent();
            }
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            CommonUtils.showToast(this, getResources().getString(R.string.note_deleted));
            close();
        }
    }

    /**
     * Target moment of the next reminder: set by scheduleCountdown and compared with the current
     * time by refreshCountdown. Until scheduleCountdown runs it holds the time the activity was
     * created.
     */
    private Calendar calendar = Calendar.getInstance();
    private boolean isSysCalendar = false;
    /**
     * Whether the reminder is on. Set from isRing by updateRemindState, flipped by the bell
     * button, and read by refreshCountdown to choose between the countdown and the no-reminder
     * text.
     */
    private boolean remindOn = false;

    /**
     * Finds the next occurrence from today's solar date and its lunar equivalent; element 6 of the
     * lunar result equal to 1 is passed as the leap-month flag. For repeating records other than
     * cycle 6, an occurrence due today whose start time has already passed, for example 08:00 when
     * it is 09:15, is searched for again from tomorrow. The result is stored in calendar, with
     * lunar dates converted back to solar first, and the countdown loop is started.
     */
    private void scheduleCountdown() {
        Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        int currentMonth = c.get(Calendar.MONTH) + 1;
        int currentDay = c.get(Calendar.DAY_OF_MONTH);
        int currentHour = c.get(Calendar.HOUR_OF_DAY);
        int currentMinute = c.get(Calendar.MINUTE);
        long[] ld = lunarHelper.calGongliToNongli(currentYear, currentMonth, currentDay);
        computeNextDate(currentYear, currentMonth, currentDay, (int) ld[0], (int) ld[1], (int) ld[2], ld[6] == 1);

        if (recordState.cycle != 0 && recordState.cycle != 6) {
            if (recordState.daysLeft == 0 && (recordState.shour < currentHour || (recordState.shour == currentHour &&
                    recordState.sminute <= currentMinute))) {
                int[] storedDay = CommonUtils.getTomorrowDate();
                ld = lunarHelper.calGongliToNongli(storedDay[0], storedDay[1], storedDay[2]);
                computeNextDate(storedDay[0], storedDay[1], storedDay[2], (int) ld[0], (int) ld[1], (int) ld[2], ld[6] == 1);
            }
        }

        if (recordState.isNormal == 1) {
            // Calendar months are zero-based, hence the minus one. This set overload leaves the
            // millisecond field at whatever value calendar already held.
            calendar.set(recordState.nextYear, recordState.nextMonth - 1, recordState.nextDay, recordState.nextHour, recordState.nextMinute, 0);
        } else {
            ld = lunarHelper.nongliToGongli(recordState.nextYear, recordState.nextMonth, recordState.nextDay, false);
            calendar.set((int) ld[0], (int) ld[1] - 1, (int) ld[2], recordState.nextHour, recordState.nextMinute, 0);
        }

        // Starts the once-a-second refresh loop in mHandler, which runs until MSG_COUNTDOWN is
        // removed in onDestroy or when the reminder is switched off.
        mHandler.sendEmptyMessage(MSG_COUNTDOWN);
    }

    /**
     * getNextDate returns an array of days left, year, month and day. It works on the solar date
     * for solar records and on the lunar date, with the leap flag, for lunar ones. The hour and
     * minute always come from the start time. A lunar result with year 0 gets the current lunar
     * year.
     */
    private void computeNextDate(int currentYear, int currentMonth, int currentDay, int nongliYear, int nongliMonth, int nongliDay, boolean lunarLeapMonth) {
        if (recordState.isNormal == 1) {
            int[] startDate = CycleDateUtil.getNextDate(true, currentYear, currentMonth, currentDay, false, recordState.syear, recordState.smonth, recordState.sdate, recordState.cycle, recordState.cycleWeek);
            recordState.daysLeft = startDate[0];
            recordState.nextYear = startDate[1];
            recordState.nextMonth = startDate[2];
            recordState.nextDay = startDate[3];
            recordState.nextHour = recordState.shour;
            recordState.nextMinute = recordState.sminute;
        } else {
            int[] startDate = CycleDateUtil.getNextDate(false, nongliYear, nongliMonth, nongliDay, lunarLeapMonth, recordState.syear, recordState.smonth, recordState.sdate, recordState.cycle, recordState.cycleWeek);
            recordState.daysLeft = startDate[0];
            recordState.nextYear = startDate[1];
            recordState.nextMonth = startDate[2];
            recordState.nextDay = startDate[3];
            recordState.nextHour = recordState.shour;
            recordState.nextMinute = recordState.sminute;
            if (recordState.nextYear == 0) {
                recordState.nextYear = nongliYear;
            }
        }
    }

    /**
     * Shows time left until calendar. It gives the no-reminder text when off and the
     * already-passed text for a negative difference; otherwise it shows the two largest units.
     * 93,784,000 ms is 1 day 2 h 3 min 4 s, giving "01", day unit, "02", hour unit, then the short
     * hour suffix. 7,384,000 ms gives "02" hours and "03" minutes, and anything under an hour
     * shows minutes and seconds.
     */
    public void refreshCountdown() {
        Calendar currentCal = Calendar.getInstance();
        long mills = calendar.getTimeInMillis() - currentCal.getTimeInMillis();
        String countdown;
        if (!remindOn) {
            countdown = getString(R.string.noNotice);
        } else {
            if (mills < 0) {
                countdown = alreadyPassedText;
            } else {
                String suffix = hourShortUnit;
                int days = (int) (mills / (1000 * 60 * 60 * 24));
                int hours = (int) ((mills % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60));
                int minutes = (int) ((mills % (1000 * 60 * 60 * 24))
                        % (1000 * 60 * 60) / (1000 * 60));
                int seconds = (int) (((mills % (1000 * 60 * 60 * 24))
                        % (1000 * 60 * 60)) % (1000 * 60) / 1000);

                String unit;
                String nextUnit;
                if (days > 0) {
                    countdownDays = CommonUtils.formatTwoDigits(days);
                    unit = dayUnit;
                    countdownHours = CommonUtils.formatTwoDigits(hours);
                    nextUnit = hourUnit;
                } else if (hours > 0) {
                    countdownDays = CommonUtils.formatTwoDigits(hours);
                    unit = hourUnit;
                    countdownHours = CommonUtils.formatTwoDigits(minutes);
                    nextUnit = minuteUnit;
                } else {
                    countdownDays = CommonUtils.formatTwoDigits(minutes);
                    unit = minuteUnit;
                    countdownHours = CommonUtils.formatTwoDigits(seconds);
                    nextUnit = secondUnit;
                }
                countdown = countdownDays + unit + countdownHours + nextUnit + suffix;
            }
        }
        // The text is written only when at least one of the two number fields is non-empty; both
        // start as "00".
        if (!TextUtils.isEmpty(countdownDays) || !TextUtils.isEmpty(countdownHours)) {
            countdownView.setText(countdown);
        }
    }

    /**
     * Created when the activity object is built on the main thread, so its messages and posted
     * runnables run on the UI thread. Each message is a step that must touch views or follow a
     * state change: re-render, reload after edit, re-query a system event, set a minimum title
     * height, tick the countdown, or set the group label carried in the message.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REFRESH:
                    refreshContent();
                    break;
                case MSG_AFTER_EDIT:
                    // After an edit the row is read again from the database so recordState matches
                    // what the editor saved before it is re-rendered.
                    loadRecordById(recordState.id);
                    refreshContent();
                    break;
                case MSG_REFRESH_SYS:
                    taskHelper.queryEvent(sysCalendarListener, sysCalendarEvent.eventId, sysCalendarEvent.startMillis);
                    break;
                case MSG_MIN_HEIGHT:
                    // obj is the pixel height Integer sent by showNormalRecord.
                    Integer height = (Integer) msg.obj;
                    topicTextView.setMinHeight(height);
                    break;
                case MSG_COUNTDOWN:
                    refreshCountdown();
                    // Each tick schedules the next one a second later, so a single MSG_COUNTDOWN
                    // keeps the loop going until it is removed.
                    sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                    break;

                case 1000:
                    groupNameView.setText((String) msg.obj);
                    break;

                default:
                    break;
            }
        }
    };

    private TextView groupNameView;

    /**
     * Asks the launcher, through the INSTALL_SHORTCUT broadcast, to add a home-screen icon that
     * reopens this screen. The shortcut intent carries the same noteId, isSysCalendar, sub_catid
     * and line_type extras that initData reads. A success toast is shown right after the broadcast
     * is sent.
     */
    private void createShortcut() {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        String title = getShortcutTitle();
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        Intent intent = new Intent(getApplicationContext(), RecordsDetailsActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("noteId", recordState.id);
        intent.putExtra("isSysCalendar", isSysCalendar);
        intent.putExtra("sub_catid", recordState.subCatId);
        intent.putExtra("line_type", recordState.lineType);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        Intent.ShortcutIconResource icon_res = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.app_ic_notebook);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon_res);
        getApplicationContext().sendBroadcast(shortcut);
        CommonUtils.showToast(getApplicationContext(), getString(R.string.create_short_success));
    }

    /**
     * Label for the shortcut, falling back to the no-title string. lineType 8 with subCatId 8002
     * uses the title, and other lineType 8 records use the note. lineType 1 uses the RecordView's
     * title only when the old-record view has been built. Everything else uses the title.
     */
    private String getShortcutTitle() {
        String title = context.getResources().getString(R.string.no_title);
        if (recordState.lineType == 8) {
            if (recordState.subCatId == 8002) {
                if (!TextUtils.isEmpty(recordState.title))
                    title = recordState.title;
            } else {
                if (!TextUtils.isEmpty(recordState.note))
                    title = recordState.note;
            }
        } else if (recordState.lineType == 1) {
            if (recordView != null && !TextUtils.isEmpty(recordView.getNewTitle()))
                title = recordView.getNewTitle();
        } else {
            if (!TextUtils.isEmpty(recordState.title))
                title = recordState.title;
        }
        return title;
    }

    /**
     * Confirms before deleting. The positive button deletes the record, sends a stats event and
     * closes the screen; the negative button has no listener of its own.
     */
    private void showDeleteDialog() {
        final ConfirmDialog2 deleteDialog = new ConfirmDialog2(context);
        deleteDialog.setTitle(R.string.notice);
        deleteDialog.setMessage(getResources().getString(R.string.isDel));

        deleteDialog.setPositiveButton(getString(R.string.delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteRecord(recordState);
                UmengStats.onEvent(getApplicationContext(), "detail", statsTag, "DeleteClick");
                close();
            }
        });

        deleteDialog.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
        deleteDialog.show();
    }

    /**
     * A record with an empty sid is removed from the database outright. Otherwise it is marked
     * with flag 7 and isSyn 0 through updateDeleteState and kept. Either way RefreshManager is
     * told with flag 7 so other screens update.
     */
    public void deleteRecord(CalendarEventBean record) {
        if (TextUtils.isEmpty(record.sid)) {
            dbManager.deleteById(record.id);
        } else {
            record.flag = 7;
            record.isSyn = 0;
            dbManager.updateDeleteState(record.id, record.flag, record.isSyn, true);
        }
        RefreshManager.getInstance(getApplicationContext()).notifyChange(record.id, 7, record.lineType, record.subCatId);
    }

    /**
     * Stores the new group id for the record, notifies other screens with flag 7, and lets an
     * existing RecordView show the new group name.
     */
    public void updateGroup(int catid) {
        dbManager.updateCatId(recordState.id, catid);
        RefreshManager.getInstance(getApplicationContext()).notifyChange(recordState.id, 7, recordState.lineType, recordState.subCatId);
        if (recordView != null)
            recordView.refreshGroupName();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; cancelled editors and pickers leave the screen as it
        // was.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQ_EDIT) {
                mHandler.sendEmptyMessage(MSG_AFTER_EDIT);
            } else if (requestCode == REQ_DELETE) {
                // A null result intent counts as not deleted. When not deleted, the screen is
                // re-rendered from recordState as it is, without reading the database again.
                if (data != null ? data.getBooleanExtra("isDelete", false) : false) {
                    CommonUtils.showToast(this, getResources().getString(R.string.note_deleted));
                    close();
                } else {
                    mHandler.sendEmptyMessage(MSG_REFRESH);
                }
            } else if (requestCode == REQ_SYS_EDIT) {
                mHandler.sendEmptyMessage(MSG_REFRESH_SYS);
            } else if (requestCode == REQ_GROUP) {
                // A missing catid extra becomes -1, which is still passed to updateGroup.
                int groupId = data.getIntExtra("catid", -1);
                data.getStringExtra("image");
                String groupName = data.getStringExtra("labelName");
                updateGroup(groupId);
                groupNameView.setText(groupName);
            }
        }
    }

    // 日历计划编辑
    private TaskHelper taskHelper;
    private SystemCalendarEvent sysCalendarEvent;
    /**
     * Receives results of TaskHelper queries for system calendar events. The calendar-access
     * callback shows the edit button only when its flag is true. The event callback copies the
     * event into recordState, or closes the screen when the event is not editable. The reminders
     * callback sets the advance time. The cursor, secondary-cursor and batch callbacks do nothing
     * here.
     */
    private TaskCursorListener sysCalendarListener = new TaskCursorListener() {
        @Override
        public void onCursorLoaded(Cursor cursor) {

        }

        @Override
        public void onCalendarAccessLoaded(Cursor cursor, boolean isSysCalendar) {
            if (isSysCalendar) {
                editButton.setVisibility(View.VISIBLE);
            } else {
                editButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onEventLoaded(Cursor cursor, Uri uri, long eventId, long startMillis,
                      boolean isSysCalendarEditable) {
            if (isSysCalendarEditable) {
                // fillRecord writes the event into recordState and returns a title; a re-render is
                // requested only when that title is non-empty.
                String title = TaskDataUtil.fillRecord(RecordsDetailsActivity.this, recordState, cursor, eventId, startMillis);
                if (!TextUtils.isEmpty(title)) {
                    mHandler.sendEmptyMessage(MSG_REFRESH);
                }
            } else {
                close();
            }
        }

        @Override
        public void onSecondaryCursorLoaded(Cursor cursor) {
        }

        @Override
        public void onRemindersLoaded(ArrayList<ReminderHelper.TaskReminder> reminders) {
            if (reminders != null && reminders.size() > 0) {
                // Only the first reminder is used, converted from minutes to seconds: 15 minutes
                // gives an advance of 900. With no reminders the record is shown as having no
                // alert.
                recordState.advance = reminders.get(0).getMinutes() * 60;
            } else {
                recordState.isRing = 0;
                recordState.advance = 0;
            }
            mHandler.sendEmptyMessage(MSG_REFRESH);
        }

        @Override
        public void onBatchApplied(int token, Object cookie, ContentProviderResult[] results) {
        }
    };

    /**
     * Copies the event's id, times, duration, calendar id and account from GlobalState into a
     * fresh event; if GlobalState holds no event, the default values of a new SystemCalendarEvent
     * are used. The calendar's access level and then the event itself are queried, and the
     * listener above renders the results.
     */
    private void loadSystemCalendarEvent() {
        taskHelper = new TaskHelper(this);
        if (GlobalState.systemCalendarHelper != null) {
            sysCalendarEvent.startMillis = GlobalState.systemCalendarHelper.startMillis;
            sysCalendarEvent.eventId = GlobalState.systemCalendarHelper.eventId;
            sysCalendarEvent.endMillis = GlobalState.systemCalendarHelper.endMillis;
            sysCalendarEvent.duration = GlobalState.systemCalendarHelper.duration;
            sysCalendarEvent.calendarId = GlobalState.systemCalendarHelper.calendarId;
            sysCalendarEvent.accountName = GlobalState.systemCalendarHelper.accountName;
        }
        taskHelper.queryCalendar(sysCalendarListener, sysCalendarEvent.calendarId);
        taskHelper.queryEvent(sysCalendarListener, sysCalendarEvent.eventId, sysCalendarEvent.startMillis);
    }

    /**
     * Builds recordState from the GlobalState event without a provider query, for builds older
     * than Ice Cream Sandwich. The event object itself is kept rather than copied. lineType 3
     * sends refreshContent to the normal layout, and the record is treated as solar with a
     * reminder on. With no event in GlobalState the screen closes.
     */
    private void loadSystemCalendarEventLegacy() {
        Calendar c = Calendar.getInstance();
        if (GlobalState.systemCalendarHelper != null) {
            sysCalendarEvent = GlobalState.systemCalendarHelper;
            recordState.id = (int) sysCalendarEvent.eventId;
            recordState.sid = "";
            recordState.flag = 5;
            recordState.isSyn = 1;
            recordState.tx = 0;
            recordState.lineType = 3;
            recordState.title = String.valueOf(sysCalendarEvent.title);
            recordState.note = TextUtils.isEmpty(sysCalendarEvent.description) ? "" : sysCalendarEvent.description;

            recordState.subCatId = 1000;
            recordState.isRing = 1;
            recordState.ring = "";
            recordState.isNormal = 1;
            c.setTimeInMillis(sysCalendarEvent.startMillis);
            recordState.syear = c.get(Calendar.YEAR);
            recordState.smonth = c.get(Calendar.MONTH) + 1;
            recordState.sdate = c.get(Calendar.DAY_OF_MONTH);
            recordState.shour = c.get(Calendar.HOUR_OF_DAY);
            recordState.sminute = c.get(Calendar.MINUTE);
            recordState.time = c.getTimeInMillis();
            recordState.nyear = recordState.syear;
            recordState.nmonth = recordState.smonth;
            recordState.ndate = recordState.sdate;
            recordState.nhour = recordState.shour;
            recordState.nminute = recordState.sminute;
            // All-day events end startDay-to-endDay days after the start; a difference of 0 or
            // less leaves the end at the start. Timed events take endMillis, after clear() resets
            // the calendar.
            if (sysCalendarEvent.allDay) {
                int duration = sysCalendarEvent.endDay - sysCalendarEvent.startDay;
                if (duration > 0) {
                    c.add(Calendar.DATE, duration);
                }
            } else {
                c.clear();
                c.setTimeInMillis(sysCalendarEvent.endMillis);
            }
            DataRecordBean recordBean = new DataRecordBean();
            recordBean.end_date = c.getTimeInMillis();
            recordState.advance = 0;
            recordState.cycleWeek = 0;
            recordState.recordData = recordBean;
            recordState.otherData = "";
            // applyRepeatRule derives the repeat fields in recordState from the event's rrule
            // before the record data is serialized into the data string.
            RecordFormatter.applyRepeatRule(sysCalendarEvent.rrule, recordState);
            recordState.data = recordState.getRecordDataStr();
            mHandler.sendEmptyMessage(MSG_REFRESH);
        } else {
            close();
        }
    }

    /**
     * Fills and optionally shows the share dialog, creating it only once. Records without image
     * attachments share getShareIcon's drawable; otherwise the first image path, resolved by
     * CommonUtils.getImagePath, becomes the picture. Only statsEvent -1 sets the stats tag and
     * shows the dialog; other values just prepare its content.
     */
    private void showShareDialog(int statsEvent) {
        if (shareHelper == null) {
            shareHelper = new ShareDialog(this);
        }
        if (mediaPaths.size() <= 0) {
            shareHelper.setShareContent(getShareTitle(), buildShareDesc(recordState), getShareIcon(), "");
        } else {
            String url = CommonUtils.getImagePath(context, mediaPaths.get(0), "", true);
            shareHelper.setShareContent(getShareTitle(), buildShareDesc(recordState), url, "");
        }
        shareHelper.setShortTitle(getShareTitle());
        shareHelper.setDataId(recordState.id);
        shareHelper.setServerId(recordState.sid);
        shareHelper.initItems();
        setupShareListener();
        if (statsEvent == -1) {
            shareHelper.setStatsTag(statsTag);
            shareHelper.show();
        }
    }

    private void setupShareListener() {
        // Extra share-sheet actions: 2 deletes, 4 picks a group and 5 creates a shortcut. System
        // calendar events do not get the group action.
        int[] types = isSysCalendar ? new int[]{2, 5} : new int[]{2, 4, 5};

        shareHelper.setExtraItems(types, new ShareTypeResources.OnShareItemClickListener() {
            @Override
            public void onItemClick(View v, int type) {
                switch (type) {
                    case 2:
                        if (isSysCalendar) {
                            // System events are deleted through TaskHelper, which runs
                            // finishRunnable when done, and other screens are told of the change
                            // at once; local records go through the confirmation dialog instead.
                            taskHelper.deleteEvent(sysCalendarEvent, finishRunnable);
                            RefreshManager.getInstance(getApplicationContext()).notifyChange(recordState.id, recordState.flag, recordState.lineType, recordState.subCatId);
                        } else {
                            showDeleteDialog();
                        }
                        break;

                    case 4:
                        Intent intent = new Intent(RecordsDetailsActivity.this, NoteBookGroupActivity.class);
                        intent.putExtra("isAdd", true);
                        startActivityForResult(intent, REQ_GROUP);
                        UmengStats.onEvent(getApplicationContext(), "detail", statsTag, "ShortcutClick");
                        break;

                    case 5:
                        createShortcut();
                        UmengStats.onEvent(getApplicationContext(), "detail", statsTag, "ShortcutClick");
                        break;
                }
            }
        });
    }

    /**
     * Run after a system event is deleted: the month data cache is cleared, RESULT_OK is reported
     * to the caller and the screen closes.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            MonthDataLoader.clear();
            setResult(RESULT_OK);
            close();
        }
    };

    /**
     * Share title. For lineType 8 with subCatId 8002, and for lineType 1, buildTitle(false)
     * rewrites recordState.title, which is then used. Other lineType 8 records up to subCatId
     * 8001, and all other lineTypes, get the share prefix, the start date and weekday, a space,
     * then the title or the note. lineType 8 records above 8001 other than 8002 keep only the
     * prefix.
     */
    private String getShareTitle() {
        String title = getString(R.string.records_detail_share_title);
        String time = RecordFormatter.formatDate(recordState.syear, recordState.smonth, recordState.sdate, recordState.isNormal == 1, false);
        time += RecordFormatter.formatWeekday(recordState.syear, recordState.smonth, recordState.sdate, recordState.isNormal == 1);
        if (recordState.lineType == 8) {
            if (recordState.subCatId == 8002) {
                recordState.buildTitle(false);
                title = recordState.title;
            } else {
                if (recordState.subCatId <= 8001) {
                    title += time;
                    title += " ";
                    title += (TextUtils.isEmpty(recordState.title) ? recordState.note : recordState.title);
                }
            }
        } else if (recordState.lineType == 1) {
            recordState.buildTitle(false);
            title = recordState.title;
        } else {
            title += time;
            title += " ";
            title += (TextUtils.isEmpty(recordState.title) ? recordState.note : recordState.title);
        }
        return title;
    }

    /**
     * lineType 1, and lineType 8 with subCatId 8002, use the note share text; every other record
     * uses the UGC share text.
     */
    private String buildShareDesc(CalendarEvent mRecord) {
        String desc;
        if (mRecord.lineType == 1) {
            desc = context.getString(R.string.note_share_desc);
        } else if (mRecord.lineType == 8) {
            if (mRecord.subCatId == 8002) {
                desc = context.getString(R.string.note_share_desc);
            } else {
                desc = context.getString(R.string.share_ugc_desc);
            }
        } else {
            desc = context.getString(R.string.share_ugc_desc);
        }
        return desc;
    }

    /**
     * Returns 0, meaning no drawable, for lineType 8 records whose subCatId is above 8001 and not
     * 8002.
     */
    private int getShareIcon() {
        int resId = 0;
        if (recordState.lineType == 8) {
            if (recordState.subCatId == 8002) {
                resId = R.drawable.share_note;
            } else if (recordState.subCatId <= 8001) {
                resId = R.drawable.share_calendar;
            }
        } else if (recordState.lineType == 1) {
            resId = R.drawable.share_note;
        } else {
            resId = R.drawable.share_calendar;
        }
        return resId;
    }

    @Override
    public boolean isNeedUserInputPsw() {
        return lineType == 1 || subCatId == 8002;
    }

    @Override
    public int getAsGestureViewScale() {
        return recordView == null ? 1 : 8;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (detailScrollView.getVisibility() == View.VISIBLE) {
                detailScrollView.setVisibility(View.GONE);
            } else {
                if (!isComeRemind) {
                    if (activityTracker.getActivityCount() == 0) {
                        startActivity(new Intent(this, ECalendar.class));
                    }
                }
                close();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onExitReport() {
        super.onExitReport();
        if (recordView != null) {
            recordView.prepareDestroy();
        }
    }

    /**
     * Type-2 copies of the record's invitees, rebuilt by showPlaceAndPeople on each refresh.
     */
    private ArrayList<Peoples> peoples = new ArrayList<>();
    private int noteId;
    private boolean isComeRemind = false;
    private FragmentManager fragmentManager;
    /**
     * Non-null only while a player fragment is attached; playAudio creates it and it is removed
     * and reset when playback finishes or fails to start.
     */
    private AudioFragment audioFragment = null;
    private boolean isExistBackgoundImage;
    private ScrollView detailScrollView;

    /**
     * Plays an audio attachment in a fragment added to the old-record container, creating that
     * fragment only on the first call. commitAllowingStateLoss lets these transactions go through
     * even after state has been saved. A failed play removes the fragment at once. On success the
     * background darkens and the player is shown 100 ms later, after the asynchronous add has had
     * time to apply.
     */
    private void playAudio(String path) {
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        if (audioFragment == null) {
            audioFragment = new AudioFragment();
            audioFragment.setPlayerListener(new AudioFragment.PlayerListener() {
                @Override
                public void onFinished() {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.remove(audioFragment);
                    ft.commitAllowingStateLoss();
                    audioFragment = null;
                    // Hiding the container and reapplying the theme undoes the darkened background
                    // set when playback started.
                    oldRecordContainer.setVisibility(View.GONE);
                    setThemeOnly(rootLayout);
                }

                @Override
                public void onDownloadStart() {
                    CommonUtils.showToast(context, R.string.downloading_record);
                }

                @Override
                public void onPlayRecord(String path) {
                    // A further recording is started from the player only while the activity is in
                    // the foreground.
                    if (isForeground)
                        playAudio(path);
                }
            });
            oldRecordContainer.setVisibility(View.VISIBLE);
            fragmentManager
                    .beginTransaction()
                    .add(R.id.ll_record_old, audioFragment)
                    .commitAllowingStateLoss();
        }
        // 开始播放
        if (audioFragment.play(path)) {
            // 播放显示界面
            rootLayout.setBackgroundColor(getResources().getColor(R.color.color_4d4d4d));
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (audioFragment != null) {
                        audioFragment.showPlayer();
                    }
                }
            }, 100);
        } else {
            fragmentManager.beginTransaction().remove(audioFragment).commitAllowingStateLoss();
            audioFragment = null;
        }
    }

    /**
     * This screen only displays attachments, so add and delete requests from the attachment view
     * are ignored.
     */
    @Override
    public void onAddClick() {
    }

    @Override
    public void onDelete(MediaItem item) {
    }

    @Override
    public void onPreview(MediaItem item) {
        if (item != null) {
            switch (item.type) {
                case 1:
                    openImageViewer(item.path);
                    break;
                case 2:
                    playAudio(item.path);
                    break;
            }
        }
    }

    /**
     * Opens the gallery at the tapped image. A path not in mediaPaths does nothing, so only images
     * collected by showAttachments or showOldRecordView can be opened.
     */
    void openImageViewer(String url) {
        if (mediaPaths != null) {
            int index = mediaPaths.indexOf(url);
            if (index != -1) {
                String[] paths = new String[mediaPaths.size()];
                mediaPaths.toArray(paths);
                Intent intent = new Intent(this, ImageViewer.class);
                intent.putExtra("pic_paths", paths);
                intent.putExtra("position", index);
                startActivity(intent);
            }
        }
    }

    /**
     * 标签名称显示
     */
    private void showLabelText(int type) {
        // The label lookup gets whether the record is lineType 1, and the result is posted as
        // handler message 1000, which writes it into groupNameView.
        String label = CalendarDataUtil.getLabelName(this, type, recordState.lineType == 1);
        mHandler.obtainMessage(1000, label).sendToTarget();
    }

    /**
     * EventBus calls methods named this way on the main thread. A RecordTag event updates the
     * group label only when its catId matches the catId of the record on screen.
     */
    public void onEventMainThread(RecordTag event) {
        if (recordState.catId == event.catId) {
            groupNameView.setText(event.labelName);
        }
    }
}
