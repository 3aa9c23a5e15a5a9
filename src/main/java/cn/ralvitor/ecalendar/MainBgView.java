/*
 * Builds a home-screen header card that shows a date, a background image described by a
 * LifeTimeMainBgBean, zanText and commentText counts, an optional ad link and a night-talk icon.
 * The constructor inflates the layout and fills the date fields from today's date. setBgData can
 * then replace them and calls refreshContent, which pushes everything into the views.
 * updateAdAction and setNightTalkBean read bgData's startTime/endTime window, so they only show
 * anything after setBgData has supplied a bean. Clicks go to a MainBgViewCallback or start
 * activities directly, and delayed handler messages start the night-talk rotation and hide the
 * share hint.
 */
package cn.ralvitor.ecalendar;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.LifeTimeMainBgBean;
import cn.ralvitor.ecalendar.common.AnalyticsHelper;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.EventTracker;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkCustomView;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.night.NightPlayService;
import cn.ralvitor.ecalendar.night.NightTalkMainActivity;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.almanac.AlmanacUtil;
import cn.ralvitor.ecalendar.tools.almanac.ETAlmanacTextView;
import cn.ralvitor.ecalendar.tools.almanac.GanZhiTable;
import cn.ralvitor.ecalendar.tools.life.cycle.LifeTimeGalleryCycleActivity;
import cn.ralvitor.eloader.image.ETNetCustomView;
import cn.psea.sdk.ADEventBean;

import java.util.Calendar;
import java.util.Random;

public class MainBgView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener,
        HandlerHelper.MessageCallback {
    public static boolean sEnabled = false;

    /**
     * The context passed in is reused for inflation, string lookups and startActivity, so a
     * non-Activity context reaches the FLAG_ACTIVITY_NEW_TASK fallback in onClick.
     */
    private Context context;
    /**
     * Null until setBgData is called; while null, refreshContent shows the default image and hides
     * the counts, and the ad and night-talk views stay hidden.
     */
    private LifeTimeMainBgBean bgData;
    /**
     * May be null; every callback click is then ignored, apart from the analytics calls made
     * before the null check for moreView and shareView.
     */
    private MainBgViewCallback callback;
    /**
     * Delivers NIGHT_ANIM and SHARE_HINT_HIDE back to handlerMessage after a delay.
     */
    private HandlerHelper.MessageHandler handler;
    private View rootView;

    /**
     * month is 1-based (Calendar.MONTH + 1) and weekday holds Calendar.DAY_OF_WEEK, where Sunday
     * is 1.
     */
    private int year, month, day, weekday;
    public RelativeLayout bgLayout;
    public LinearLayout shiguangLayout;
    public View moreView;
    public TextView weekText;

    private ETAlmanacTextView chinaMonthText,
            chinaDateText,
            chinaYearText;
    public TextView contentText;
    public LinearLayout dateLayout;
    /**
     * Start empty so refreshContent leaves the lunar text views untouched until a value has been
     * computed or supplied.
     */
    private String lunarDayText = "", lunarMonthText = "", ganzhiText = "";

    public ETNetworkImageView nightTalkImage;
    public ETNetworkCustomView coverImage;
    private ImageView zhwnlImage;
    public TextView zanText, commentText;
    private FrameLayout logoLayout;
    private ViewGroup bottomLayout;

    public View shareView;
    public View adActionView;
    public ImageView bgImage;
    public TextView detailText;

    private ImageView shareHintImage;

    private AdList nightTalkList;// 夜听
    /**
     * Style 0 keeps coverImage fully transparent; any other style shows it at full opacity.
     */
    private int style = 0;
    private boolean nightTalkShown;// 夜听是否可显示
    /**
     * -1 means no item has been chosen yet; setNightTalkBean picks one at random once and keeps it
     * across later calls.
     */
    private int nightTalkIndex = -1;
    /**
     * Last ad item accepted by updateAdAction; it is not cleared when the ad view is hidden, so
     * onClick also checks the view's visibility.
     */
    private AdBean adItem;
    private boolean hasTopInset = false;

    /**
     * Fixed at construction; separate from mode, which setMode changes later.
     */
    private boolean isSimpleMode = false;// 展示简版

    private boolean showStatus = false;

    /**
     * Builds the full, non-simple variant.
     */
    public MainBgView(Context context, int homeStyle, boolean hasTopInset) {
        this(context, homeStyle, hasTopInset, false);
    }

    public MainBgView(Context context, int homeStyle, boolean hasTopInset, boolean isSimple) {
        super(context);
        this.context = context;
        this.style = homeStyle;
        this.hasTopInset = hasTopInset;
        this.isSimpleMode = isSimple;
        initView();
    }

    public View getRoot() {
        return rootView;
    }

    public void setShowStatus(boolean showStatus) {
        this.showStatus = showStatus;
    }

    private void initView() {
        // Runs before inflation so the date fields already hold today's values when setBgData or
        // refreshContent first reads them.
        getToday();
        handler = new HandlerHelper.MessageHandler(this);
        // Inflated with no parent and attached further down with MATCH_PARENT, so this view only
        // wraps rootView.
        rootView = inflate(context, R.layout.main_bg_view, null);
        bgLayout = (RelativeLayout) rootView.findViewById(R.id.rl_img_bg);
        bottomLayout = (ViewGroup) rootView.findViewById(R.id.ll_bottom);
        coverImage = (ETNetworkCustomView) rootView.findViewById(R.id.iv_cover);
        coverImage.setImageResource(R.drawable.home_bg);
        // View.setAlpha exists only from API 11, hence the sdkVersion guard around every alpha
        // call.
        if (style == 0) {
            if (AppConfig.sdkVersion >= 11) {
                coverImage.setAlpha(0.0f);
            }
        }
        nightTalkImage = (ETNetworkImageView) rootView.findViewById(R.id.img_night_talk);
        contentText = (TextView) rootView.findViewById(R.id.tv_content);
        dateLayout = (LinearLayout) rootView.findViewById(R.id.ll_date);
        logoLayout = (FrameLayout) rootView.findViewById(R.id.fl_logo);
        shiguangLayout = (LinearLayout) rootView.findViewById(R.id.ll_shiguang);
        zhwnlImage = (ImageView) rootView.findViewById(R.id.img_zhwnl);
        commentText = (TextView) rootView.findViewById(R.id.tv_comment);
        zanText = (TextView) rootView.findViewById(R.id.tv_zan);
        moreView = rootView.findViewById(R.id.tv_more);
        // With a top inset, the logo is pushed below the status bar plus 16dp, and moreView sits
        // directly below the status bar.
        if (hasTopInset) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) logoLayout.getLayoutParams();
            params.topMargin =
                    CommonUtils.getStatusBarHeight(context) + CommonUtils.dip2px(context, 16.0f);
            logoLayout.setLayoutParams(params);
            RelativeLayout.LayoutParams msgParams =
                    (RelativeLayout.LayoutParams) moreView.getLayoutParams();
            msgParams.topMargin = CommonUtils.getStatusBarHeight(context);
            moreView.setLayoutParams(msgParams);
        }
        chinaMonthText = (ETAlmanacTextView) rootView.findViewById(R.id.tv_date_china_month);
        chinaDateText = (ETAlmanacTextView) rootView.findViewById(R.id.tv_date_china);
        weekText = (TextView) rootView.findViewById(R.id.tv_date_week);
        chinaYearText = (ETAlmanacTextView) rootView.findViewById(R.id.tv_year_china);
        bgImage = (ImageView) rootView.findViewById(R.id.iv_bg);
        detailText = (TextView) rootView.findViewById(R.id.tv_detail);
        adActionView = rootView.findViewById(R.id.ad_action);
        shareView = rootView.findViewById(R.id.iv_share);
        shareHintImage = (ImageView) rootView.findViewById(R.id.iv_share_hint);
        ImageView arrowImageView = (ImageView) rootView.findViewById(R.id.image_arrow);
        // Tints the arrow icon white before showing it.
        arrowImageView.setImageBitmap(
                CommonUtils.tintBitmap(CommonUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.ico_narrow_arrow_right)),
                        context.getResources()
                                .getColor(R.color.white)));
        // Simple mode swaps shiguangLayout for zhwnlImage; exactly one of the two is visible.
        zhwnlImage.setVisibility(isSimpleMode ? View.VISIBLE : View.GONE);
        shiguangLayout.setVisibility(isSimpleMode ? View.GONE : View.VISIBLE);
        addView(rootView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // This view is the listener for all of these, and onClick tells them apart by comparing
        // references.
        this.commentText.setOnClickListener(this);
        zanText.setOnClickListener(this);
        moreView.setOnClickListener(this);
        bgLayout.setOnClickListener(this);
        bgLayout.setOnLongClickListener(this);
        nightTalkImage.setOnClickListener(this);
        shiguangLayout.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        coverImage.setOnLongClickListener(this);
        adActionView.setOnClickListener(this);
        shareView.setOnClickListener(this);
    }

    private void getToday() {
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        weekday = c.get(Calendar.DAY_OF_WEEK);
        CnNongLiManager cnm = new CnNongLiManager();
        // The returned array is read by position: [1] and [2] are 1-based indexes into the month
        // and day name tables, [6] equal to 1 adds a glyph prefix to the month, [3] picks the stem
        // (mod 10) and branch (mod 12), and [0] picks the zodiac animal.
        long[] nongliDate = cnm.calGongliToNongli(year, month, day);
        lunarMonthText = (nongliDate[6] == 1 ? "\ue699" : "") + GanZhiTable.lunarMonthNames[(int) nongliDate[1] - 1];
        lunarDayText = GanZhiTable.lunarDayNames[(int) nongliDate[2] - 1];
        if (AlmanacUtil.shouldShowZodiac(year, month, day)) {
            // Example: if nongliDate[3] is 40 the stem index is 0 and the branch index is 4; if
            // nongliDate[0] is 2024 the zodiac index is (2024 - 4) % 12 = 4.
            ganzhiText =
                    GanZhiTable.heavenlyStems[(int) (nongliDate[3]) % 10] + GanZhiTable.earthlyBranches[(int) (nongliDate[3]) % 12] + GanZhiTable.zodiacAnimals[((int) nongliDate[0] - 4) % 12] + "\ue812";
        } else {
            ganzhiText =
                    GanZhiTable.heavenlyStems[(int) (nongliDate[3]) % 10] + GanZhiTable.earthlyBranches[(int) (nongliDate[3]) % 12] + "\ue812";
        }
    }

    /**
     * homeStyle replaces the constructor's style and also governs the alpha re-applied after the
     * image loads.
     */
    public void setBgData(LifeTimeMainBgBean data, int homeStyle) {
        this.bgData = data;
        this.style = homeStyle;
        if (AppConfig.sdkVersion >= 11) {
            if (homeStyle == 0) {
                coverImage.setAlpha(0.0f);
            } else {
                coverImage.setAlpha(1.0f);
            }
        }
        if (data != null) {
            // A date object in the bean wins and its strings are used as given. Otherwise a
            // positive startTime is converted the same way getToday does. If neither is present,
            // the previous date values stay.
            if (data.date != null) {
                year = data.date.year;
                month = data.date.month;
                day = data.date.date;
                weekday = data.date.week;
                lunarDayText = data.date.lunarDay;
                ganzhiText = data.date.lunarYear;
                lunarMonthText = data.date.lunarMonth;
            } else if (data.startTime > 0) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(data.startTime);
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH) + 1;
                day = c.get(Calendar.DAY_OF_MONTH);
                weekday = c.get(Calendar.DAY_OF_WEEK);

                CnNongLiManager cnm = new CnNongLiManager();
                long[] nongliDate = cnm.calGongliToNongli(year, month, day);
                lunarMonthText = (nongliDate[6] == 1 ? "\ue699" : "") + GanZhiTable.lunarMonthNames[(int) nongliDate[1] - 1];
                lunarDayText = GanZhiTable.lunarDayNames[(int) nongliDate[2] - 1];
                if (AlmanacUtil.shouldShowZodiac(year, month, day)) {
                    ganzhiText =
                            GanZhiTable.heavenlyStems[(int) (nongliDate[3]) % 10] + GanZhiTable.earthlyBranches[(int) (nongliDate[3]) % 12] + GanZhiTable.zodiacAnimals[((int) nongliDate[0] - 4) % 12] + "\ue812";
                } else {
                    ganzhiText =
                            GanZhiTable.heavenlyStems[(int) (nongliDate[3]) % 10] + GanZhiTable.earthlyBranches[(int) (nongliDate[3]) % 12] + "\ue812";
                }
            }
        }
        // Runs even for null data, which resets the cover to the default drawable and hides the
        // counts.
        refreshContent();
    }

    /**
     * isADEvent controls only whether a "view" event is logged; visibility is decided the same way
     * either way.
     */
    public void updateAdAction(AdList adBeanList, boolean isADEvent) {
        // 简版不添加跳转动作
        if (isSimpleMode) {
            adActionView.setVisibility(INVISIBLE);
            return;
        }
        // Only the first item of the list is considered. Hidden cases use INVISIBLE, so the view
        // keeps its layout space.
        if (adBeanList != null && adBeanList.items.size() > 0) {
            AdBean item = adBeanList.items.get(0);
            long nowTime = System.currentTimeMillis();
            // Both windows are inclusive. Example: bgData 1000..2000, item 1200..1800, now 1500
            // shows the link; now 1900 is inside bgData but past the item, so it stays hidden.
            if (bgData != null && bgData.startTime <= nowTime && nowTime <= bgData.endTime) {
                if (item != null && item.endTime >= nowTime && item.startTime <= nowTime) {
                    if (!TextUtils.isEmpty(item.actionUrl)) {
                        adItem = item;
                        adActionView.setVisibility(VISIBLE);
                        // An empty title falls back to the see_details string.
                        if (TextUtils.isEmpty(item.title)) {
                            detailText.setText(R.string.see_details);
                        } else {
                            detailText.setText(item.title);
                        }
                        if (isADEvent) {
                            StatisticsUtils.logAdEvent("view", item.id,
                                    10, item.position,
                                    "", "");
                        }
                    } else {
                        adActionView.setVisibility(INVISIBLE);
                    }
                } else {
                    adActionView.setVisibility(INVISIBLE);
                }
            } else {
                adActionView.setVisibility(INVISIBLE);
            }
        } else {
            adActionView.setVisibility(INVISIBLE);
        }
    }

    public void setNightTalkBean(AdList nightTalkBean) {
        nightTalkList = nightTalkBean;
        // A null bean or an empty list hides the icon and stops its rotation.
        if (nightTalkList != null && nightTalkList.items.size() > 0) {
            if (isSimpleMode) {
                nightTalkShown = false;
                nightTalkImage.setVisibility(GONE);
            } else {
                long currentTime = System.currentTimeMillis();
                if (bgData != null && bgData.startTime <= currentTime && currentTime <= bgData.endTime) {
                    int nightTalkLength = nightTalkList.items.size();
                    // Chosen once. If a later list is shorter, the index resets to 0 instead of
                    // being drawn again; for example, index 4 with 3 items becomes 0.
                    if (nightTalkIndex == -1) {
                        Random random = new Random();
                        nightTalkIndex = random.nextInt(nightTalkLength);
                    }
                    if (nightTalkIndex >= nightTalkLength) {
                        nightTalkIndex = 0;
                    }
                    AdBean adBean = nightTalkList.items.get(nightTalkIndex);
                    if (adBean != null) {
                        nightTalkShown = true;
                        // The icon is made visible only in MODE_FULL, but nightTalkShown is set
                        // either way so setMode can reveal it later.
                        if (mode == MODE_FULL) {
                            nightTalkImage.setVisibility(VISIBLE);
                        }
                        // The icon URL is loaded, with icon_yeting as the fallback drawable.
                        nightTalkImage.setImageUrl(adBean.iconUrl, R.drawable.icon_yeting);
                        updateNightTalkAnimation(true);
                        if (nightTalkImage.getVisibility() == VISIBLE) {
                        }
                        updateNightTalkAnimation(true);
                    }
                } else {
                    nightTalkShown = false;
                    nightTalkImage.setVisibility(GONE);
                    updateNightTalkAnimation(false);
                }
            }
        } else {
            nightTalkShown = false;
            nightTalkImage.setVisibility(GONE);
            updateNightTalkAnimation(false);
        }
    }

    /**
     * Pauses or resumes the rotation as window focus changes, but only while the icon is visible.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (nightTalkImage.getVisibility() == View.VISIBLE) {
            updateNightTalkAnimation(hasWindowFocus);
        }
    }

    /**
     * The rotation starts only when NightPlayService is running with play state 3 and play mode 1,
     * the window has focus and no rotation is already running. It is started through a NIGHT_ANIM
     * message 500 ms later instead of immediately.
     */
    public void updateNightTalkAnimation(boolean show) {
        if (show) {
            if (NightPlayService.instance != null
                    && NightPlayService.instance.getPlayState() == 3
                    && NightPlayService.instance.getPlayMode() == 1
                    && hasWindowFocus() && !isNightTalkAnimating()) {
                nightTalkImage.clearAnimation();
                handler.sendEmptyMessageDelayed(NIGHT_ANIM, 500);
            }
        } else {
            // show=false stops the rotation at once.
            nightTalkImage.clearAnimation();
        }
    }

    /**
     * An attached animation that has not ended counts as running; a finished one left on the view
     * does not.
     */
    private boolean isNightTalkAnimating() {
        if (nightTalkImage != null) {
            Animation animation = nightTalkImage.getAnimation();
            if (animation != null && !animation.hasEnded()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs a "view" event for the chosen night-talk item, and only while the icon is on screen.
     */
    public void trackNightTalkView() {
        if (nightTalkImage.getVisibility() == VISIBLE) {
            if (nightTalkList != null && nightTalkList.items.size() > 0) {
                AdBean adBean = nightTalkList.items.get(nightTalkIndex);
                if (adBean != null) {
                    StatisticsUtils.logAdEvent("view", adBean.id,
                            10, adBean.position,
                            "", "");
                }
            }
        }
    }

    public void trackNightTalkClick() {
        if (nightTalkList != null && nightTalkList.items.size() > 0) {
            // Checks the index bounds, so a click before any item has been chosen logs nothing.
            if (nightTalkIndex >= 0 && nightTalkIndex < nightTalkList.items.size()) {
                AdBean adBean = nightTalkList.items.get(nightTalkIndex);
                if (adBean != null) {
                    StatisticsUtils.logAdEvent("click", adBean.id,
                            10, adBean.position, "", "");
                }
            }
        }
    }

    /**
     * Both date views are reset to visible first, so a bean with showDate 0 hides them only for as
     * long as that bean is current.
     */
    private void refreshContent() {
        dateLayout.setVisibility(View.VISIBLE);
        contentText.setVisibility(View.VISIBLE);
        // Formats as month "." day, a space, then the weekday name, from the current date fields.
        weekText.setText(CommonUtils.formatTwoDigits(month) + "." + CommonUtils.formatTwoDigits(day) + " " + CommonUtils.getWeekName(weekday, 0));
        if (!TextUtils.isEmpty(lunarMonthText)) {
            chinaMonthText.setText(lunarMonthText);
        }
        if (!TextUtils.isEmpty(lunarDayText)) {
            chinaDateText.setText(lunarDayText);
        }
        if (!TextUtils.isEmpty(ganzhiText)) {
            chinaYearText.setText(ganzhiText);
        }
        if (bgData != null) {
            if (bgData.showDate == 0) {
                dateLayout.setVisibility(View.GONE);
                contentText.setVisibility(View.GONE);
            }
            // Both success and failure re-apply the transparent cover in style 0, so a newly
            // loaded image stays hidden in that style.
            coverImage.loadImage(bgData.imageUrl, R.drawable.home_bg, new ETNetCustomView.ImageStateListener() {
                @Override
                public void onSuccess(ETNetCustomView eTNetCustomView) {
                    if (style == 0) {
                        if (AppConfig.sdkVersion >= 11) {
                            coverImage.setAlpha(0.0f);
                        }
                    }
                }

                @Override
                public void onFailed(ETNetCustomView eTNetCustomView, String s) {
                    if (style == 0) {
                        if (AppConfig.sdkVersion >= 11) {
                            coverImage.setAlpha(0.0f);
                        }
                    }
                }
            });
            String from = bgData.content;
            // An empty bean content falls back to the love_time_tip string.
            if (TextUtils.isEmpty(from)) {
                from = context.getString(R.string.love_time_tip);
            }
            if (isSimpleMode) {
                adActionView.setVisibility(INVISIBLE);
            }
            contentText.setText(from);
            // Passes false so an ordinary refresh never plays the praise animation.
            refreshZanState(false);
        } else {
            coverImage.setImageResource(R.drawable.home_bg);
            zanText.setVisibility(View.GONE);
            commentText.setVisibility(View.GONE);
        }
    }

    public void refreshZanState(boolean isPlayAnim) {
        if (bgData != null) {
            // hideActions equal to 1 hides both counters; any other value shows them.
            if (bgData.hideActions == 1) {
                zanText.setVisibility(View.GONE);
                commentText.setVisibility(View.GONE);
            } else {
                zanText.setVisibility(View.VISIBLE);
                commentText.setVisibility(View.VISIBLE);
                if (bgData.praiseState <= 0) {
                    Drawable dr =
                            getResources().getDrawable(R.drawable.icon_dianzan);
                    // setCompoundDrawables draws nothing unless the drawable has bounds, so the
                    // intrinsic minimum size is set first.
                    dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
                    zanText.setCompoundDrawables(dr, null, null, null);
                } else {
                    Drawable dr =
                            getResources().getDrawable(R.drawable.icon_yidianzan);
                    dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
                    zanText.setCompoundDrawables(dr, null, null, null);
                    // The animation plays only on the praised branch, and only when the caller
                    // asks for it.
                    if (isPlayAnim) {
                        playZanAnimation();
                    }
                }
                // A count of zero or less shows an empty label instead of "0".
                zanText.setText(bgData.praiseCount <= 0 ? "" :
                        CommonUtils.formatCount((long) bgData.praiseCount));
                commentText.setText(bgData.commentCount <= 0 ? "" :
                        CommonUtils.formatCount((long) bgData.commentCount));
            }
        }
    }

    /**
     * alpha runs 0..255 and is scaled to 0..1; for example, 128 gives about 0.502. Below API 11
     * nothing changes.
     */
    public void setRefreshAlpha(int alpha) {
        if (AppConfig.sdkVersion >= 11) {
            coverImage.setAlpha(alpha / 255f);
            dateLayout.setAlpha(alpha / 255f);
            contentText.setAlpha(alpha / 255f);
            shiguangLayout.setAlpha(alpha / 255f);
            moreView.setAlpha(alpha / 255f);
        }
    }

    @Override
    public void onClick(View v) {
        // Checked with a separate if, not in the else-if chain; coverImage matches none of the
        // later branches, so it fires onCoverClick only once.
        if (v == coverImage) {
            if (callback != null) {
                callback.onCoverClick();
            }
        }

        if (v == zanText) {
            if (callback != null) {
                StatisticsUtils.logAdEvent("click", -103, 10, 0, "", "");
                callback.onZanClick();
            }
        } else if (v == commentText) {
            if (callback != null) {
                StatisticsUtils.logAdEvent("click", -104, 10, 0, "", "");
                callback.onCommentClick();
            }
        } else if (v == moreView) {
            AnalyticsHelper.logLoginEvent();
            if (callback != null) {
                callback.onShareClick();
            }
        } else if (v == shareView) {
            AnalyticsHelper.logLogoutEvent();
            if (callback != null) {
                callback.onShareClick();
            }
        } else if (v == bgLayout) {
            if (callback != null) {
                callback.onCoverClick();
            }
        } else if (v == adActionView) {
            // Requires both an accepted item and a visible view, because adItem survives after
            // updateAdAction hides the link.
            if (adItem != null && adActionView.getVisibility() == View.VISIBLE) {
                EventTracker.onEvent(context.getApplicationContext(), "fullPic", "clickImage");
                ADEventBean adEventBean =
                        new ADEventBean("click", System.currentTimeMillis(),
                                adItem.id,
                                10, adItem.position);
                adEventBean.tongji_type = 1;
                adEventBean.tongji_url = "";
                StatisticsUtils.logAdEventBean(adEventBean);
                // The URL goes to tryHandleUrl first; only when that returns false is
                // WebViewActivity opened with the URL, title and item id.
                if (!CommonUtils.tryHandleUrl(context, adItem.actionUrl)) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("fromLoadingView", true);
                    intent.putExtra("webUrl", adItem.actionUrl);
                    intent.putExtra("webTitle", adItem.title);
                    intent.putExtra("ad_item_id", adItem.id);
                    context.startActivity(intent);
                }
            }
        } else if (v == nightTalkImage) {
            trackNightTalkClick();
            Intent nightTalk = new Intent(context, NightTalkMainActivity.class);
            if (bgData != null) {
                // Only the image URL string is passed under the "bg_bitmap" key.
                nightTalk.putExtra("bg_bitmap", bgData.imageUrl);
            }
            context.startActivity(nightTalk);
        } else if (v == shiguangLayout) {
            StatisticsUtils.logAdEvent("click", -105, 10, 0, "", "");
            Intent shigual = new Intent(context, LifeTimeGalleryCycleActivity.class);
            shigual.putExtra("circle_id", "27");
            // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK
            // throws, so the retry adds the flag.
            try {
                context.startActivity(shigual);
            } catch (Exception e) {
                shigual.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(shigual);
            }
        }
    }

    public void setMainBgViewCallBack(MainBgViewCallback mainBgViewCallBack) {
        this.callback = mainBgViewCallBack;
    }

    /**
     * Returns true for every view so the long press is consumed and no click follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v == bgLayout || v == coverImage) {
            if (callback != null) {
                callback.onBgLongPress();
            }
        }
        return true;
    }

    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            case NIGHT_ANIM:
                // The rotation starts only if this view is still visible when the delayed message
                // arrives.
                if (getVisibility() == View.VISIBLE) {
                    final Animation animaoit =
                            AnimationUtils.loadAnimation(context, R.anim.rotate_anim_night);
                    // A linear interpolator keeps the rotation at a constant speed.
                    LinearInterpolator lin = new LinearInterpolator();
                    animaoit.setInterpolator(lin);
                    nightTalkImage.startAnimation(animaoit);
                }
                break;
            case SHARE_HINT_HIDE:
                if (shareHintImage != null && shareHintImage.getVisibility() == View.VISIBLE) {
                    // The drawable is released before the hint is hidden.
                    shareHintImage.setImageResource(0);
                    shareHintImage.setVisibility(GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public HandlerHelper.MessageHandler getHandler() {
        return this.handler;
    }

    /**
     * Returns null when no bean has been set.
     */
    public String getCoveUrl() {
        if (bgData != null) {
            return bgData.imageUrl;
        }
        return null;
    }

    private void playZanAnimation() {

        // Found through this view because rootView was added as a child, so the search reaches
        // into the inflated layout.
        final ImageView zanImage = (ImageView) findViewById(R.id.iv_zan);
        zanImage.setVisibility(View.VISIBLE);
        Animation animations = AnimationUtils.loadAnimation(getContext(), R.anim.zan_anim);
        animations.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                zanImage.setVisibility(View.GONE);
                showShareHint();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        zanImage.startAnimation(animations);

    }

    private void showShareHint() {
        AppPreferences2 preferences2 = AppPreferences2.getInstance(getContext());
        // Shown at most once per day, keyed by "gallery_share_hint" in AppPreferences2, and hidden
        // again after 5000 ms through SHARE_HINT_HIDE.
        if (!preferences2.isSavedToday("gallery_share_hint")) {
            int[] shareRes = new int[] {R.drawable.share_hint1, R.drawable.share_hint2,
                    R.drawable
                            .share_hint3};
            Random random = new Random();
            // Picks one of the three hint drawables at random.
            int index = random.nextInt(shareRes.length);
            if (shareHintImage != null) {
                shareHintImage.setVisibility(View.VISIBLE);
                shareHintImage.setImageResource(shareRes[index]);
            }
            preferences2.saveToday("gallery_share_hint");
            handler.sendEmptyMessageDelayed(SHARE_HINT_HIDE, 5000);
        }
    }

    /**
     * The local isSimpleMode here comes from mode, not from the constructor's field, so the two
     * can disagree.
     */
    public void setMode(int mode) {
        this.mode = mode;
        boolean isSimpleMode = (mode == MODE_SIMPLE);
        // Records whether the rotation was running before clearing it, so it can be resumed after
        // the enter animations start.
        boolean animating = isNightTalkAnimating();
        if (animating) {
            nightTalkImage.clearAnimation();
        }
        // In full mode the icon appears only if setNightTalkBean has already marked it as
        // showable.
        nightTalkImage.setVisibility(isSimpleMode ? GONE : (nightTalkShown ? VISIBLE : GONE));
        bgLayout.setVisibility(isSimpleMode ? GONE : VISIBLE);
        bottomLayout.setVisibility(isSimpleMode ? GONE : VISIBLE);
        if (!isSimpleMode) {
            Animation inAnimation = AnimationUtils.loadAnimation(context, R.anim.bg_enter_top);
            bgLayout.startAnimation(inAnimation);
            Animation bottomAnimation = AnimationUtils.loadAnimation(context, R.anim.bg_enter_bottom);
            bottomLayout.startAnimation(bottomAnimation);
            // Restarts the rotation only if it was running before the switch, and still subject to
            // the service and focus checks.
            updateNightTalkAnimation(animating);
        }
    }

    /**
     * Starts in MODE_FULL, the only mode in which setNightTalkBean makes the icon visible.
     */
    private int mode = MODE_FULL;
    public static final int MODE_FULL = 2;
    public static final int MODE_SIMPLE = 1;
    /**
     * Message ids handled in handlerMessage.
     */
    private static final int NIGHT_ANIM = 1001;
    private static final int SHARE_HINT_HIDE = 1002;


    public LifeTimeMainBgBean getBgData() {
        return bgData;
    }

    /**
     * Implemented by the host, which receives clicks and long presses that this view does not
     * handle itself.
     */
    public interface MainBgViewCallback {
        void onCoverClick();

        void onZanClick();

        void onCommentClick();

        void onShareClick();

        void onBgLongPress();
    }
}
