/*
 * Builds one timeline card that shows a chosen day's almanac (solar day, lunar date, solar term,
 * festival chips or the cyclical year/month/day line, week number, star sign and the yi/ji lists),
 * an optional ad below it, an optional image ad on the right, and a fortune panel. setData drives
 * it all: it fills the almanac block from the "almanac" object and then the two ad slots from
 * "ad". When the day is today, it moves any old-format profile to the new format and starts a
 * worker thread that loads the profile and a fortune result. The worker reports back through the
 * CallbackHandler, and handlerMessage draws either real scores or a promotional panel, unless
 * rightAdShown (set while binding the right ad) suppresses it. A self-reposting rotate message
 * cycles the score texts until stopRotate or onRefresh removes it.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.ScreenBounds;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.CalendarRepository;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.GuidePrefs;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.FortuneBean;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.manager.CacheManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkCustomView;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.net.FortuneLoader;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.settings.CalendarConfigSync;
import cn.ralvitor.ecalendar.tools.almanac.AlmanacData;
import cn.ralvitor.ecalendar.tools.life.ad.AdCacheUtil;
import cn.ralvitor.ecalendar.tools.life.ad.AdManager;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;
import cn.ralvitor.ecalendar.tools.life.bean.CardData;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;
import cn.ralvitor.ecalendar.tools.notice.festival.FestivalDetailWebActivity;
import cn.psea.sdk.PeacockManager;

import java.util.Calendar;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 黄历时间轴卡片
 */
public class AlmanacCardView extends LinearLayout implements View.OnClickListener, HandlerHelper.MessageCallback, AdManager.AdListener, LifeActionListener {
    private Activity activity;
    private View cardView;
    private ETADLayout almanacLayout;// 黄历视图
    private TextView lunarTimeText;// 农历中文
    private TextView yiText;// 宜内容
    private TextView jiText;// 忌内容
    private TextView weekText;// 日期星期情况
    private TextView lunarText;// 农历
    private CnNongLiManager lunarManager;
    private ETADLayout rightAdLayout;// 右侧广告
    private ETNetworkCustomView rightAdImage;// 右侧广告
    private GradientDrawable cardBackground;// 标签背景
    private View divider;// 分割线
    private ImageView gdtLogo;// 优量汇Logo
    private ETADLayout belowAdLayout;// 下方广告
    private TextView titleText;// 标题
    private ETNetworkCustomView adImage;// 图片
    private TextView typeText;// 类别
    private TextView countText;// 计数
    private RelativeLayout deleteLayout;// 删除布局
    private ETADLayout yunShiLayout;
    private TextView yunShiScoreText, yunShiPositionText;
    private LinearLayout cardContentLayout;
    private TextView arrowGrayText;
    private ETNetworkCustomView yunShiImage;
    private TextSwitcher fortuneSwitcher;
    private int selectedYear, selectedMonth, selectedDay;// 选择的或者查看的日期
    private int todayYear, todayMonth, todayDay;// 真实的日期，可用来进行对比用的
    /**
     * Created on the first non-null right-ad payload and reused afterwards; each bind overwrites
     * its fields through parseJson, and the right-ad click opens whatever it holds at that moment.
     */
    private LifeItemBean rightAdBean;
    /**
     * Set from the first parsed item of each below-ad payload; onAdLoaded, refreshGdtAd, the click
     * branches and the download dialog all read this field rather than a captured copy.
     */
    private LifeItemBean belowAdBean;
    /**
     * Created lazily the first time a "gdt" below ad is bound; it stays null on cards that never
     * saw one, so the click path and onRefresh both check it before use.
     */
    private AdManager gdtAdLoader;
    private ConfirmDialog2 downloadDialog;
    private AppPreferences2 userPrefs;// 用户偏好配置文件
    /**
     * Filled by loadUserInfo on the worker thread and then read by loadYunShiResult on that same
     * thread to build the fortune request.
     */
    private AlmanacData userProfile = new AlmanacData();
    private String[] astroNames;// 12星座名称
    /**
     * Written by the worker thread (from cache or network) and read on the handler side when a
     * yunShiMsg arrives; a null value hides the panel.
     */
    private FortuneBean yunShiResult;
    /**
     * Holds -1 when the payload has no "almanac_id"; it goes into the click intent and into the
     * card_id event extras of the almanac, fortune and right-ad layouts.
     */
    private int almanacId;
    /**
     * Split out of userProfile.birthDate by loadUserInfo; only the lunar branch of
     * loadYunShiResult uses them. They keep their old values (0 at first) when the date string
     * cannot be parsed.
     */
    private int birthYear, birthMonth, birthDay;
    /**
     * Decides on the worker thread whether to request a fortune (true) or post adMsg for the
     * promotional panel (false).
     */
    private boolean hasUserInfo;
    private ImageView guideImage;
    private TextView weekAstroText;
    private TextView jieQiText;// 节气
    private TextView solarDateText;// 公历日
    private TextView dayBeforeText;// 第几天或者伏
    private LinearLayout jieRiContainer;
    private boolean rightAdShown = false;// 右侧运势广告是否显示
    /**
     * Message codes for the CallbackHandler: a fortune result is ready, show the promotional
     * panel, and advance the score rotation one step.
     */
    private final int yunShiMsg = 100, adMsg = 101, rotateMsg = 102;
    /**
     * Starts at 1 because handlerMessage sets entry 0 directly before the rotation begins, so the
     * first rotate tick shows entry 1.
     */
    private int fortuneIndex = 1;// 运势轮播索引
    private String[] fortuneTexts;// 运势轮播文本
    /**
     * Routes messages back to handlerMessage; the worker thread, the delayed guide-hiding runnable
     * and the rotation all go through it.
     */
    private HandlerHelper.CallbackHandler handler = new HandlerHelper.CallbackHandler(this);

    /**
     * The card layout is inflated without a parent, so its XML layout params are dropped and must
     * be supplied in code before the views are looked up.
     */
    public AlmanacCardView(Activity context) {
        super(context);
        this.activity = context;
        cardView = LayoutInflater.from(context).inflate(R.layout.life_timeline_almanac_card, null);
        // addView gives a plain MATCH_PARENT/WRAP_CONTENT size; the LinearLayout params set next
        // replace it to add 6 dp side margins and an 8 dp bottom margin.
        addView(cardView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.rightMargin = CommonUtils.dip2px(activity, 6f);
        params.leftMargin = CommonUtils.dip2px(activity, 6f);
        params.bottomMargin = CommonUtils.dip2px(activity, 8f);
        cardView.setLayoutParams(params);
        bindViews(cardView);
    }

    /**
     * Returns this wrapper, not the inflated child, so callers get the outer LinearLayout that
     * holds the margins.
     */
    public View getRoot() {
        return this;
    }

    /**
     * 查找关联的视图
     *
     * @param parent
     *                   父布局
     */
    private void bindViews(View parent) {
        // These helpers are resolved before any view lookup because setData relies on them:
        // astroNames is indexed by star sign and lunarManager converts every selected date.
        userPrefs = AppPreferences2.getInstance(activity);
        astroNames = activity.getResources().getStringArray(R.array.astro_name);
        lunarManager = new CnNongLiManager();
        // 获取系统时间
        Calendar calendar = Calendar.getInstance();
        // Today's date is read once when the card is built; later binds use it as the fallback for
        // missing year, month or date fields.
        todayYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to give the 1–12 numbering used by the
        // payload and the lunar converter.
        todayMonth = calendar.get(Calendar.MONTH) + 1;
        todayDay = calendar.get(Calendar.DAY_OF_MONTH);
        // 黄历信息
        almanacLayout = (ETADLayout) parent.findViewById(R.id.layout_almanac);
        lunarTimeText = (TextView) parent.findViewById(R.id.tv_time_nong);
        yiText = (TextView) parent.findViewById(R.id.tx_yi);
        jiText = (TextView) parent.findViewById(R.id.tx_ji);
        weekText = (TextView) parent.findViewById(R.id.tv_week);
        lunarText = (TextView) parent.findViewById(R.id.tv_nongli);
        almanacLayout.setOnClickListener(this);

        rightAdLayout = (ETADLayout) parent.findViewById(R.id.layout_right);
        rightAdImage = (ETNetworkCustomView) parent.findViewById(R.id.img_right);
        rightAdLayout.setOnClickListener(this);

        // One shared drawable (2 dp corners, 1 px border, white fill) is used as the badge
        // background for both the download label and short tag texts.
        cardBackground = new GradientDrawable();
        cardBackground.setCornerRadius(CommonUtils.dip2px(activity, 2f));
        cardBackground.setStroke(1, activity.getResources().getColor(R.color.color_bcccf3));
        cardBackground.setColor(Color.WHITE);

        divider = parent.findViewById(R.id.line);
        gdtLogo = (ImageView) parent.findViewById(R.id.img_gdt);
        belowAdLayout = (ETADLayout) parent.findViewById(R.id.layout);
        titleText = (TextView) parent.findViewById(R.id.tv_title);
        adImage = (ETNetworkCustomView) parent.findViewById(R.id.imageView);
        typeText = (TextView) parent.findViewById(R.id.tv_type);
        countText = (TextView) parent.findViewById(R.id.tv_count);
        deleteLayout = (RelativeLayout) parent.findViewById(R.id.rl_del);
        // 指导图片视图
        guideImage = (ImageView) parent.findViewById(R.id.iv_guide);
        // 运势布局
        yunShiLayout = (ETADLayout) parent.findViewById(R.id.ll_yunshi);
        yunShiLayout.setOnClickListener(this);
        // 综合文字
        yunShiScoreText = (TextView) parent.findViewById(R.id.tv_yunshi_score);
        // 运势综合描述
        yunShiPositionText = (TextView) parent.findViewById(R.id.tv_yunshi_position);
        // 内容布局
        cardContentLayout = (LinearLayout) parent.findViewById(R.id.layout2);
        arrowGrayText = (TextView) parent.findViewById(R.id.tv_arrow_gray);
        yunShiImage = (ETNetworkCustomView) parent.findViewById(R.id.iv_yunshi_image);
        fortuneSwitcher = (TextSwitcher) parent.findViewById(R.id.ts_switcher);
        // The factory builds the two TextViews that the switcher takes turns showing; their 11 dp
        // white text and padding match the score badge styling that handlerMessage applies to
        // yunShiScoreText.
        fortuneSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(activity);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                textView.setTextColor(activity.getResources().getColor(R.color.white));
                textView.setPadding(CommonUtils.dip2px(activity, 4f), 0, CommonUtils.dip2px(activity, 4f), CommonUtils.dip2px(activity, 1f));
                return textView;
            }
        });
        // Uses the same colour for fill and border, so the rotating scores sit on a solid rounded
        // badge.
        CommonUtils.setRoundCornerBackground(fortuneSwitcher, 2, activity.getResources().getColor(R.color.color_D03F3F), activity.getResources().getColor(R.color.color_D03F3F));
        fortuneSwitcher.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.ani_top_in));
        fortuneSwitcher.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.ani_bottom_out));

        // The ad image gets 76.2% of one third of the screen width less 36 dp. Example: at 1080 px
        // and density 3, (1080 − 108) / 3 = 324, times 0.762 is 246.9, cast to 246, and the height
        // is 246 × 3 / 7 = 105.
        int tempWidth = (int) (((AppConfig.screenWidth - CommonUtils.dip2px(activity, 36f)) / 3) * 0.762);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adImage.getLayoutParams();
        params.width = tempWidth;
        params.height = tempWidth * 3 / 7;

        belowAdLayout.setOnClickListener(this);
        // Registers this card, which implements LifeActionListener through onRefresh, so the
        // layout can have it detach from AdManager and stop the score rotation.
        belowAdLayout.setOnDestroyListener(this);
        deleteLayout.setOnClickListener(this);
        weekAstroText = (TextView) parent.findViewById(R.id.tv_week_astro);// 星座周
        jieQiText = (TextView) parent.findViewById(R.id.tv_jieqi);
        solarDateText = (TextView) parent.findViewById(R.id.tv_time_gongli);
        // The typeface is read from the asset file each time a card is built; it applies only to
        // the large solar day number.
        solarDateText.setTypeface(Typeface.createFromAsset(activity.getResources().getAssets(), "avenir_medium.ttf"));
        dayBeforeText = (TextView) parent.findViewById(R.id.tv_day_before);
        jieRiContainer = (LinearLayout) parent.findViewById(R.id.ll_jieri);
    }

    /**
     * 设置数据源
     *
     * @param data
     *                 视图数据
     */
    public void setData(JSONObject data) {
        // Any exception that escapes the two section binders hides the whole card; the binders
        // catch their own errors, so most failures hide only one section.
        try {
            cardView.setVisibility(VISIBLE);
            // A missing flag counts as today, which means the fortune panel is loaded; only an
            // explicit false hides it.
            boolean isToday = data.optBoolean("isToday", true);
            almanacId = data.optInt("almanac_id", -1);
            JSONObject object = data.optJSONObject("almanac");
            setAlmanacViewData(object);
            object = data.optJSONObject("ad");
            // Runs after the almanac part because it reads almanacId and relies on the selected
            // date fields that were just set.
            setAdData(object, isToday);
        } catch (Exception e) {
            e.printStackTrace();
            cardView.setVisibility(GONE);
        }
    }

    /**
     * 设置黄历的数据源
     *
     * @param object
     *                   数据
     */
    private void setAlmanacViewData(JSONObject object) {
        try {
            if (object != null) {
                almanacLayout.setVisibility(VISIBLE);
                // Missing fields fall back to the date captured when the card was built, so a bare
                // almanac object still shows today.
                selectedYear = object.optInt("year", todayYear);
                selectedMonth = object.optInt("month", todayMonth);
                selectedDay = object.optInt("date", todayDay);
                almanacLayout.setAdEventData(-10000, 1, 0);
                // The card id from setData is stored on the almanac layout and also sent as
                // card_id in the fortune panel's event extras.
                almanacLayout.setCardInfo(almanacId, "");
                JSONObject obj = new JSONObject();
                obj.put("card_id", almanacId);
                yunShiLayout.setEventArgs("", "", obj.toString());
                solarDateText.setText(CommonUtils.formatTwoDigits(selectedDay));
                // Read from the indexes used below: [0] is the lunar year, [1] the month and [2]
                // the day (both 1-based), [3]–[5] the cyclical indexes for year, month and day,
                // and [6] equals 1 for a leap month.
                long nongLiDate[] = lunarManager.calGongliToNongli(selectedYear, selectedMonth, selectedDay);
                // A leap month gets the "run" string in front; month and day are 1-based, so 1 is
                // subtracted to index the name tables.
                String nongLiMStr = (nongLiDate[6] == 1 ? activity.getString(R.string.run) : "") + CnNongLiManager.lunarMonth[(int) nongLiDate[1] - 1] + CnNongLiManager.lunarDate[(int) nongLiDate[2] - 1];
                lunarTimeText.setText(nongLiMStr);
                String jieqiStr = object.optString("jieQi", "");
                if (!TextUtils.isEmpty(jieqiStr)) {
                    jieQiText.setVisibility(VISIBLE);
                    jieQiText.setText(jieqiStr);
                    // The solar-term id is stored as the view's tag, so onClick's tag branch opens
                    // the festival detail page for this term.
                    jieQiText.setTag(CalendarRepository.getSolarTermId(selectedYear, selectedMonth, selectedDay));
                    jieQiText.setOnClickListener(this);
                } else {
                    jieQiText.setVisibility(GONE);
                }
                weekText.setText(AdvanceFormatter.formatWeek(selectedYear, selectedMonth, selectedDay, true));
                // Calendar.set changes only year, month and day, so both calendars carry the
                // current time of day and their difference is close to a whole number of days.
                Calendar now = Calendar.getInstance();
                Calendar compare = Calendar.getInstance();
                compare.set(selectedYear, selectedMonth - 1, selectedDay);
                long offset = (compare.getTimeInMillis() - now.getTimeInMillis());
                int day;
                // For past dates, 12 hours are added before truncating so a span a little under
                // whole days still counts fully. Example: two days back, about 172,800,000 ms plus
                // 43,200,000 gives 2.5 days, truncated to 2; a 23-hour span gives 35 hours, that
                // is 1.
                if (offset < 0) {
                    day = (int) ((now.getTimeInMillis() + 12 * 3600 * 1000 - compare.getTimeInMillis()) / 86400000);
                } else {
                    // For today, compare is created after now, so the difference is a few
                    // milliseconds and yields 0; tomorrow gives just over 86,400,000 ms, that is
                    // 1.
                    day = (int) ((offset) / 86400000);
                }
                // 显示"第几天"
                if (day == 0) {
                    String jiuOrFu = object.optString("jiuOrFu", "");
                    if (!TextUtils.isEmpty(jiuOrFu)) {
                        dayBeforeText.setVisibility(VISIBLE);
                        dayBeforeText.setText(jiuOrFu);
                    } else {
                        dayBeforeText.setVisibility(GONE);
                    }
                } else {
                    dayBeforeText.setVisibility(VISIBLE);
                    String jiuOrFu = object.optString("jiuOrFu", "");
                    // A jiu/fu label that marks its first day ("第1天") replaces the day count; any
                    // other label is dropped in favour of the count.
                    if (!TextUtils.isEmpty(jiuOrFu) && jiuOrFu.contains("第1天")) {
                        dayBeforeText.setText(jiuOrFu);
                    } else {
                        // Example: a date 3 days back shows "3" followed by the "days ago" string;
                        // 3 days ahead uses the "days later" string.
                        dayBeforeText.setText(day + (offset < 0 ? getResources().getString(R.string.tianqian) : getResources().getString(R.string.tianhou)));
                    }
                }
                // Cleared first so that rebinding the same card does not pile up festival chips
                // from earlier dates.
                jieRiContainer.removeAllViews();
                JSONArray jsonArray = object.optJSONArray("jieRi");
                if (jsonArray != null && jsonArray.length() > 0) {
                    jieRiContainer.setVisibility(VISIBLE);
                    lunarText.setVisibility(GONE);
                    // One LayoutParams object, with an 8 dp left margin, is shared by every chip
                    // added in the loop below.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.leftMargin = CommonUtils.dip2px(activity, 8f);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject dayObj = jsonArray.optJSONObject(i);
                        if (dayObj != null) {
                            String title = dayObj.optString("title", "");
                            if (!TextUtils.isEmpty(title)) {
                                // Entries without a title are skipped; a missing id becomes 0 and
                                // is still stored as the tag, so the chip opens the festival page
                                // with dataId 0.
                                int id = dayObj.optInt("id", 0);
                                View view = createJieRiView(title);
                                view.setTag(id);
                                view.setOnClickListener(this);
                                jieRiContainer.addView(view, layoutParams);
                            }
                        }
                    }
                } else {
                    // With no festivals, the lunar line shows the cyclical year, month and day
                    // plus the zodiac animal, for example "<year> <month> <day>[属<animal>]".
                    jieRiContainer.setVisibility(GONE);
                    lunarText.setVisibility(VISIBLE);
                    String animal = lunarManager.AnimalsYear((int) nongLiDate[0]);
                    String yearCh = lunarManager.cyclicalm((int) nongLiDate[3]) + activity.getString(R.string.str_year);
                    StringBuffer info = new StringBuffer();
                    info.append(yearCh).append(" ");
                    info.append(lunarManager.cyclicalm((int) nongLiDate[4]) + activity.getString(R.string.str_month)).append(" ");
                    info.append(lunarManager.cyclicalm((int) nongLiDate[5]) + activity.getString(R.string.str_day));
                    info.append("[属").append(animal).append("]");
                    lunarText.setText(info.toString());
                }
                // The index chooses the star-sign name from astroNames; the week number beside it
                // is zero-padded to two digits.
                int astro_index = CommonUtils.getAstroIndex(selectedMonth, selectedDay);
                // 获取星座信息
                weekAstroText.setText(activity.getString(R.string.str_rank_di) + CommonUtils.formatTwoDigits(getWeekOfYear(selectedYear, selectedMonth, selectedDay))
                        + activity.getString(R.string.str_week) + "  " + astroNames[astro_index]);
                // 宜忌信息
                String[] yiJiArr = AlmanacDatabase.getInstance(activity).getYiJi((int) nongLiDate[4], (int) nongLiDate[5]);
                // yi
                if (yiJiArr.length == 2) {
                    yiText.setText(yiJiArr[0].trim().equals("") ? activity.getString(R.string.zanwu) : yiJiArr[0]);
                    // ji
                    jiText.setText(yiJiArr[1].trim().equals("") ? activity.getString(R.string.zanwu) : yiJiArr[1]);
                } else {// 暂无
                    yiText.setText(R.string.zanwu);
                    jiText.setText(R.string.zanwu);
                }
            } else {
                almanacLayout.setVisibility(GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            almanacLayout.setVisibility(GONE);
        }
    }

    /**
     * 创建一个节日视图
     * 
     * @param jieRi
     *              节日名
     * @return 节日视图
     */
    private View createJieRiView(String jieRi) {
        // Inflated without a parent, so layout params from the XML root are dropped; the caller
        // supplies the shared params when adding the chip.
        View view = LayoutInflater.from(activity).inflate(R.layout.life_timeline_almanac_jieri, null);
        TextView jieriTextView = (TextView) view.findViewById(R.id.tv_jieri);
        jieriTextView.setText(jieRi);
        return view;
    }

    /**
     * 设置广告数据源
     * 
     * @param object
     *               数据源
     * @param isToday
     *               是否为今日，若是，则加载运势
     */
    private void setAdData(JSONObject object, boolean isToday) {
        try {
            if (object != null) {
                // The below ad shows only if AdCacheUtil allows this item id under the "HuangliAd"
                // tag within a 12-hour window; the delete click records a timestamp under the same
                // item id and tag.
                String item_id = object.optString("almanac_below_ad_item_id");// 底部广告id
                if (AdCacheUtil.isAdAllowed(activity, item_id, "HuangliAd", 12 * 3600 * 1000)) {
                    setBelowAdViewData(object.optJSONObject("almanac_below_ad"));
                } else {
                    setBelowAdViewData(null);
                }
                // The right ad is bound whether or not the below ad was allowed, because its
                // result sets rightAdShown, which the fortune panel checks later.
                setRightAdViewData(object.optJSONObject("almanac_right_ad"));// 运势广告
            } else {
                setBelowAdViewData(null);// 底部广告
                setRightAdViewData(null);// 运势广告
            }
            // saveUserInfo runs on the calling thread before the worker starts, so any migrated
            // profile is already in the new preference when loadUserInfo reads it.
            if (isToday) {
                saveUserInfo();// 转存个人信息
                getYunShiInfo();
            } else {
                // Only the fortune layout is hidden for other days; a rotation already queued from
                // an earlier bind keeps running until stopRotate is called.
                yunShiLayout.setVisibility(GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置正常广告
     * 
     * @param data
     *             广告数据
     */
    private void setBelowAdViewData(JSONObject data) {
        try {
            if (data != null) {
                divider.setVisibility(VISIBLE);
                belowAdLayout.setVisibility(VISIBLE);
                CardData lifeCardData = new CardData();
                // Only the first parsed item is used; an empty item list throws on get(0) and the
                // catch below hides the ad and the divider.
                lifeCardData.parseJson(data, true);
                gdtLogo.setVisibility(GONE);
                belowAdBean = lifeCardData.items.get(0);

                int c_id = belowAdBean.itemId;
                JSONObject obj = new JSONObject();
                // The event extras carry the card id and, when SDK ad data is present, its
                // sdk_type.
                obj.put("card_id", lifeCardData.cardId);
                if (belowAdBean.adData != null) {
                    obj.put("sdk_type", belowAdBean.adData.getSdkType());
                }
                String extra = obj.toString();
                belowAdLayout.setAdEventData(c_id, 1, belowAdBean.statsFlag);
                belowAdLayout.setEventArgs(belowAdBean.eventKey, "", extra);
                belowAdLayout.setCardInfo(lifeCardData.cardId, "");// 初始化关闭统计
                // A value of 0 for closable makes the delete button INVISIBLE rather than GONE, so
                // the layout keeps its space.
                deleteLayout.setVisibility(belowAdBean.closable == 0 ? View.INVISIBLE : View.VISIBLE);

                // For "gdt" items the title, image and logo are filled later by refreshGdtAd once
                // AdManager calls onAdLoaded; until then the views keep what they showed before.
                if (belowAdBean.source.equals("gdt")) {// 如果为广点通
                    if (gdtAdLoader == null)
                        gdtAdLoader = AdManager.getInstance(activity);
                    // Passes this card as the listener, so onAdLoaded receives the result;
                    // onRefresh removes the listener again.
                    gdtAdLoader.loadAd(belowAdBean.adData, this, belowAdBean.adId, belowAdBean.adViewId, belowAdBean.adExtra, 0);
                } else {// 普通广告
                    if (belowAdBean.downloadType == 1) {
                        typeText.setVisibility(View.VISIBLE);
                        typeText.setText(R.string.app_download);
                        typeText.setTextColor(activity.getResources().getColor(R.color.color_bcccf3));
                        typeText.setBackgroundDrawable(cardBackground);
                    } else
                        typeText.setVisibility(View.GONE);

                    titleText.setText(belowAdBean.title);

                    if (belowAdBean.imageUrls != null && belowAdBean.imageUrls.size() > 0) {
                        adImage.setVisibility(VISIBLE);
                        // Only the first image URL is shown; with no URLs the image is made
                        // INVISIBLE so the text keeps its position.
                        adImage.loadImage(belowAdBean.imageUrls.get(0), -1);
                    } else
                        adImage.setVisibility(INVISIBLE);
                }
                // The tag text overrides the view count. A tag of up to two characters becomes a
                // bordered 9 sp badge 12 dp high; a longer one is shown as plain grey 11 sp text
                // with no background.
                if (!TextUtils.isEmpty(belowAdBean.tagText)) {
                    countText.setVisibility(View.VISIBLE);
                    countText.setText(belowAdBean.tagText);
                    if (belowAdBean.tagText.length() <= 2) {
                        countText.setTextColor(activity.getResources().getColor(R.color.color_bcccf3));
                        countText.setBackgroundDrawable(cardBackground);
                        countText.setTextSize(9f);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) countText.getLayoutParams();
                        params.height = CommonUtils.dip2px(activity, 12f);
                        countText.setPadding(CommonUtils.dip2px(activity, 2f), 0, CommonUtils.dip2px(activity, 2f), 0);
                    } else {
                        countText.setTextColor(activity.getResources().getColor(R.color.color_cecece));
                        countText.setBackgroundDrawable(null);
                        countText.setTextSize(11f);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) countText.getLayoutParams();
                        params.height = LayoutParams.WRAP_CONTENT;
                        countText.setPadding(0, 0, 0, 0);
                    }
                } else {
                    // With no tag text, a positive view count is shown through the formatted
                    // "seen" string; zero or less hides the label.
                    if (belowAdBean.viewCount > 0) {
                        countText.setVisibility(View.VISIBLE);
                        countText.setText(activity.getString(R.string.str_tag_see_num, CommonUtils.formatCount((long) belowAdBean.viewCount)));
                    } else
                        countText.setVisibility(View.GONE);
                }
            } else {
                divider.setVisibility(GONE);
                belowAdLayout.setVisibility(GONE);
            }

        } catch (Exception e) {
            // Any failure here, such as JSON parsing, an empty item list or a missing layout
            // param, hides both the ad and its divider.
            divider.setVisibility(GONE);
            belowAdLayout.setVisibility(GONE);
            e.printStackTrace();
        }
    }

    /**
     * 设置侧边广告
     * 
     * @param data
     *             广告数据
     */
    private void setRightAdViewData(JSONObject data) {
        try {
            if (data != null) {
                // Reusing the bean means a payload missing some fields may keep values from an
                // earlier bind, depending on how parseJson fills it.
                if (rightAdBean == null)
                    rightAdBean = new LifeItemBean();
                // The image is capped at 105 × 45 dp; below the cap it is one third of the screen
                // width less 36 dp, with a 7:3 aspect. Example: at 540 px and density 2, (540 −
                // 72) / 3 = 156 is under 210, so the size is 156 × 66.
                int maxWidth = CommonUtils.dip2px(activity, 105f);
                int itemWidth = (AppConfig.screenWidth - CommonUtils.dip2px(activity, 36f)) / 3;

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rightAdImage.getLayoutParams();
                if (itemWidth > maxWidth) {
                    params.width = maxWidth;
                    params.height = CommonUtils.dip2px(activity, 45f);
                } else {
                    params.width = itemWidth;
                    params.height = itemWidth * 3 / 7;
                }
                rightAdBean.parseJson(data);
                // Items whose source is "gdt" are not shown in the right slot at all, and the
                // fortune panel stays allowed.
                if (!rightAdBean.source.equals("gdt")) {
                    rightAdLayout.setVisibility(VISIBLE);
                    if (rightAdBean.imageUrls != null && rightAdBean.imageUrls.size() > 0) {
                        rightAdImage.loadImage(rightAdBean.imageUrls.get(0), -1);
                        rightAdImage.setVisibility(VISIBLE);
                    } else
                        rightAdImage.setVisibility(INVISIBLE);

                    int c_id = rightAdBean.itemId;
                    JSONObject obj = new JSONObject();
                    obj.put("card_id", almanacId);
                    String extra = obj.toString();
                    rightAdLayout.setAdEventData(c_id, 1, rightAdBean.statsFlag);
                    rightAdLayout.setEventArgs(rightAdBean.eventKey, "", extra);
                    rightAdLayout.setCardInfo(rightAdBean.cardId, rightAdBean.cardPos);
                    // Set only when a non-"gdt" right ad is visible; handlerMessage then hides the
                    // fortune panel for both the result and the promotional cases.
                    rightAdShown = true;
                } else {
                    rightAdLayout.setVisibility(GONE);// 优量汇不予显示
                    rightAdShown = false;
                }
            } else {
                rightAdLayout.setVisibility(GONE);
                rightAdShown = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            rightAdShown = false;
            rightAdLayout.setVisibility(GONE);
        }
    }

    /**
     * 刷新广点通广告位置
     */
    private void refreshGdtAd() {
        try {
            // Called from onAdLoaded after adData has been stored; a null payload hides the slot
            // instead of drawing empty views.
            if (belowAdBean.adData != null) {
                belowAdLayout.setVisibility(VISIBLE);
                divider.setVisibility(VISIBLE);
                // Registers the layout for exposure tracking with the current header and bottom
                // screen offsets, so visibility is measured against the scrolling area.
                gdtAdLoader.registerExposure(belowAdBean.adData, belowAdLayout, ScreenBounds.headerOffset, ScreenBounds.bottomOffset);
                // Falls back to the description when the SDK gives no title.
                if (TextUtils.isEmpty(belowAdBean.adData.getTitle())) {
                    titleText.setText(belowAdBean.adData.getDescription());
                } else {
                    titleText.setText(belowAdBean.adData.getTitle());
                }
                // The platform logo shows only for the "gdt" SDK type; other types share this
                // layout without it.
                if (belowAdBean.adData.getSdkType().equals("gdt")) {
                    gdtLogo.setVisibility(VISIBLE);
                } else {
                    gdtLogo.setVisibility(GONE);
                }
                adImage.setVisibility(VISIBLE);
                adImage.loadImage(belowAdBean.adData.getImageUrl(), -1);

                // App-install ads get the same bordered download label that non-SDK items get from
                // downloadType 1.
                if (belowAdBean.adData.isApp()) {
                    typeText.setVisibility(View.VISIBLE);
                    typeText.setText(R.string.app_download);
                    typeText.setTextColor(activity.getResources().getColor(R.color.color_bcccf3));
                    typeText.setBackgroundDrawable(cardBackground);
                } else
                    typeText.setVisibility(View.GONE);
            } else {
                divider.setVisibility(GONE);
                belowAdLayout.setVisibility(GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            divider.setVisibility(GONE);
            belowAdLayout.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Tagged views are the solar-term label and the festival chips; this branch is checked
        // before the id branches and casts the tag to an Integer id.
        if(v.getTag() != null){
            int tag = (int) v.getTag();
            Intent intent = new Intent(activity, FestivalDetailWebActivity.class);
            intent.putExtra("year", selectedYear);
            intent.putExtra("month", selectedMonth);
            intent.putExtra("date", selectedDay);
            intent.putExtra("dataId", tag);
            activity.startActivity(intent);
        }else if (v.getId() == R.id.layout_almanac) {
            almanacLayout.reportClick();
            Intent intent = new Intent();
            // NEW_TASK is set for the almanac page intent; the fortune branch below builds its
            // intent without it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("year", selectedYear);
            intent.putExtra("month", selectedMonth);
            intent.putExtra("date", selectedDay);
            intent.putExtra("isFromHome", true);
            intent.putExtra("md", 1);
            intent.putExtra("c_id", almanacId);
            intent.putExtra("pos", "");
            CommonUtils.startAlmanac(activity, intent);
        } else if (v.getId() == R.id.layout) {
            // SDK ads hand the click to AdManager; the call is skipped while the loader or its
            // data is still missing.
            if (belowAdBean.source.equals("gdt")) {
                if (gdtAdLoader != null && belowAdBean.adData != null)
                    gdtAdLoader.handleClick(belowAdBean.adData, belowAdLayout);
            } else {
                if (belowAdBean.downloadType == 1) {
                    // A download item opens at once on WiFi; on any other network type the user
                    // must first confirm in the download dialog.
                    if (CommonUtils.getNetworkType(activity).equals("WIFI")) {
                        UmengStats.logFeedInfinite(activity, "read", "postClick");
                        belowAdLayout.openItem(belowAdBean);
                    } else {
                        showDownloadDialog();
                    }
                } else {
                    UmengStats.logFeedInfinite(activity, "read", "postClick");
                    belowAdLayout.openItem(belowAdBean);
                }
            }
        } else if (v.getId() == R.id.rl_del) {
            UmengStats.logFeedInfinite(activity, "tag", "damnClick");
            if (belowAdBean != null) {
                StatisticsUtils.logAdEvent("close", belowAdBean.itemId, 1, 0, "-3.1", "");
                // The close time is recorded under the item id and "HuangliAd", the same key used
                // by the AdCacheUtil check in setAdData, then the slot is hidden right away.
                CacheManager.getInstance(activity).saveTime(belowAdBean.itemId + "", "HuangliAd", System.currentTimeMillis());
                belowAdLayout.setVisibility(GONE);
                divider.setVisibility(GONE);
            }
        } else if (v.getId() == R.id.layout_right) {
            rightAdLayout.openItem(rightAdBean);
        } else if (v.getId() == R.id.ll_yunshi || v.getId() == R.id.iv_guide) {
            yunShiLayout.logClickEvent();
            Intent intent = new Intent();
            intent.putExtra("tabId", 1);
            intent.putExtra("year", selectedYear);
            intent.putExtra("month", selectedMonth);
            intent.putExtra("date", selectedDay);
            CommonUtils.startAlmanac(activity, intent);
            guideImage.setVisibility(GONE);
        }
    }

    /**
     * 获取指定日期是第几周
     */
    private int getWeekOfYear(int year, int month, int day) {
        int week = 0;
        try {

            Calendar cal = Calendar.getInstance();
            // The first day of the week follows the app setting: 0 means Sunday, anything else
            // Monday.
            cal.setFirstDayOfWeek(AppSettings.getInstance(activity).getWeekStartDay() == 0 ? Calendar.SUNDAY : Calendar.MONDAY);
            // With a minimum of 1 day, the week holding 1 January is week 1. Example: with Monday
            // as first day and 1 January on a Sunday, 1 January is week 1 and 2 January is week 2;
            // late-December days in that same week also report 1.
            cal.setMinimalDaysInFirstWeek(1);
            cal.set(year, month - 1, day);
            week = cal.get(Calendar.WEEK_OF_YEAR);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        // Returns 0 if anything in the calculation throws, which would show as "00" in the week
        // label.
        return week;
    }

    @Override
    public void onRefresh() {
        // Detaches from AdManager so a late onAdLoaded does not redraw this card, then removes any
        // queued rotate message.
        if (gdtAdLoader != null)
            gdtAdLoader.removeListener(this);
        stopRotate();
    }

    /**
     * 显示下载弹窗
     */
    private void showDownloadDialog() {
        // The dialog is built only once; the positive button reads belowAdBean when clicked, so it
        // opens the ad bound most recently.
        if (downloadDialog == null) {
            downloadDialog = new ConfirmDialog2(activity);
            downloadDialog.setTitle(R.string.notice2);
            downloadDialog.setMessage(R.string.str_downlod_dialog_msg);
            downloadDialog.setPositiveButton(activity.getString(R.string.str_downlod), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    UmengStats.logFeedInfinite(activity, "read", "postClick");
                    belowAdLayout.openItem(belowAdBean);
                }
            });
            downloadDialog.setNegativeButton(activity.getString(R.string.btn_cancel), new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only the cancel button dismisses explicitly here.
                    downloadDialog.dismiss();
                }
            });
        }
        downloadDialog.show();
    }

    @Override
    public void onAdLoaded(String adid, String adview_id, AdData data) {
        // Ignores results that arrive after the card has no below ad; otherwise it stores the SDK
        // data and ids on the bean before drawing.
        if (belowAdBean == null)
            return;
        belowAdBean.adData = data;
        belowAdBean.adId = adid;
        belowAdBean.adViewId = adview_id;
        refreshGdtAd();
    }

    /**
     * 加载运势
     */
    private void getYunShiInfo() {
        // Everything in the worker is off the main thread; the results reach the views only
        // through handler messages.
        final FortuneLoader fortuneLoader = new FortuneLoader(activity);
        new Thread(new Runnable() {
            public void run() {
                loadUserInfo();
                // Without a complete profile no fortune request is made; adMsg shows the
                // promotional panel instead.
                if (!hasUserInfo) {
                    handler.sendEmptyMessage(adMsg);
                    return;
                }
                // While FortuneLoader reports a load in progress, the cache read is skipped and a
                // request is made directly.
                if (FortuneLoader.isLoading) {
                    loadYunShiResult(fortuneLoader);
                } else {
                    // The cache is read first (with true); only a null result leads to a network
                    // request.
                    yunShiResult = fortuneLoader.loadCachedFortune(true);
                    if (yunShiResult != null) {
                        handler.sendEmptyMessage(yunShiMsg);
                    } else {
                        loadYunShiResult(fortuneLoader);
                    }
                }
            }
        }).start();
    }

    /**
     * 加载运势结果
     * 
     * @param fortuneLoader
     *                      运势加载器
     */
    private void loadYunShiResult(FortuneLoader fortuneLoader) {
        try {
            Hashtable<String, String> hash = new Hashtable<>();
            // Builds the request: name, gender, birth date as yyyyMMdd, and birth time as HHmm.
            hash.put("name", userProfile.name);
            hash.put("gender", userProfile.gender + "");
            // 公历
            if (userProfile.dateType == 1) {
                // A dateType of 1 means the stored birth date is solar and is sent unchanged; any
                // other value goes through lunar-to-solar conversion.
                hash.put("birthDate", userProfile.birthDate);
            }
            // 农历
            else {
                // Converts the parsed lunar parts to a solar date and pads month and day. Example:
                // a result of {1990, 3, 7} becomes "19900307".
                long gl[] = lunarManager.nongliToGongli(birthYear, birthMonth, birthDay, false);
                hash.put("birthDate", gl[0] + CommonUtils.formatTwoDigits((int) gl[1]) + CommonUtils.formatTwoDigits((int) gl[2]));
            }
            // An empty birth time, or "-1", is sent as "0000".
            if (TextUtils.isEmpty(userProfile.birthTime) || TextUtils.equals(userProfile.birthTime, "-1")) {
                hash.put("birthTime", "0000");
            } else {
                hash.put("birthTime", userProfile.birthTime);
            }
            yunShiResult = fortuneLoader.requestFortune(hash);
            // 请求成功，取得结果
            if (yunShiResult != null && yunShiResult.status == 1000)
                handler.sendEmptyMessage(yunShiMsg);
            else {
                yunShiResult = fortuneLoader.loadCachedFortune(false);
                if (yunShiResult != null)
                    handler.sendEmptyMessage(yunShiMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            case yunShiMsg:// 运势
                try {
                    // 有运势晋级广告，则不显示运势
                    if (yunShiResult == null || rightAdShown) {
                        yunShiLayout.setVisibility(GONE);
                        break;
                    }
                    yunShiLayout.setVisibility(VISIBLE);
                    // Tags the panel with fixed event values; adMsg tags it with the promotional
                    // ad's id or a different fixed value.
                    yunShiLayout.setAdEventData(-1, 1, 0);
                    // 有内容
                    if (yunShiResult.detail != null) {
                        cardContentLayout.setVisibility(VISIBLE);
                        arrowGrayText.setVisibility(VISIBLE);
                        yunShiImage.setVisibility(GONE);
                        fortuneSwitcher.setVisibility(VISIBLE);
                        // 滚动条
                        if (yunShiScoreText.getVisibility() == View.VISIBLE) {
                            yunShiScoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                            yunShiScoreText.setTextColor(activity.getResources().getColor(R.color.white));
                            yunShiScoreText.setPadding(CommonUtils.dip2px(activity, 4f), 0, CommonUtils.dip2px(activity, 4f), CommonUtils.dip2px(activity, 1f));
                            yunShiScoreText.setText("综合" + yunShiResult.detail.score + activity.getString(R.string.shijian_fen));
                            CommonUtils.setRoundCornerBackground(yunShiScoreText, 2, activity.getResources().getColor(R.color.color_EB3C3C), activity.getResources().getColor(R.color.color_EB3C3C));
                        }
                        int love = yunShiResult.detail.love.score;
                        int career = yunShiResult.detail.career.score;
                        int wealth = yunShiResult.detail.wealth.score;
                        // Four rotation entries in order: overall, love, career, wealth, each with
                        // the points suffix; entry 0 is shown now and the rotation continues from
                        // 1.
                        fortuneTexts = new String[] { "综合" + yunShiResult.detail.score + activity.getString(R.string.shijian_fen), activity.getString(R.string.str_aiqing) + love + activity.getString(R.string.shijian_fen),
                                activity.getString(R.string.str_shiye) + career + activity.getString(R.string.shijian_fen), activity.getString(R.string.str_caiyun) + wealth + activity.getString(R.string.shijian_fen) };
                        fortuneSwitcher.setText(fortuneTexts[0]);
                        fortuneIndex = 1;
                        startRotate();
                        // 取最高的一项，并列时取靠后的一项
                        String str = "";
                        // Later checks overwrite earlier ones, so ties go to the later category.
                        // Example: love 80, career 80, wealth 70 makes both of the first two
                        // checks true, and career wins.
                        if (love >= career && love >= wealth)
                            str = activity.getString(R.string.str_aiqing);
                        if (career >= love && career >= wealth)
                            str = activity.getString(R.string.str_shiye);
                        if (wealth >= love && wealth >= career)
                            str = activity.getString(R.string.str_caiyun);
                        yunShiPositionText.setText(activity.getString(R.string.str_today_jinri) + str + activity.getString(R.string.str_best));
                        // The guide is shown only when both flags are set, and both are cleared at
                        // once so it appears a single time; a delayed task hides it after 5
                        // seconds if it was not tapped.
                        if (GuidePrefs.getInstance(activity).needShowFortuneGuide() && GuidePrefs.getInstance(activity).needShowGuide()) {
                            guideImage.setVisibility(View.VISIBLE);
                            guideImage.setOnClickListener(this);
                            GuidePrefs.getInstance(activity).setNeedShowGuide(false);
                            GuidePrefs.getInstance(activity).setNeedShowFortuneGuide(false);
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    guideImage.setVisibility(View.GONE);
                                }
                            }, 5000);
                        }
                    } else
                        yunShiLayout.setVisibility(GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                    yunShiLayout.setVisibility(GONE);
                }
                break;
            case adMsg:// 广告运势
                if (rightAdShown) {
                    yunShiLayout.setVisibility(GONE);
                    break;
                }
                // The promotional content comes from PeacockManager slot 31 with the "put_text"
                // type; the first ad in the list is used.
                AdList fortuneAdList = AdList.parse(PeacockManager.getInstance(activity, AppConfig.peacockAppKey).getCommonADJSONData(activity, 31, "put_text"), userPrefs);
                String score = "";
                String desc = "";
                String imgUrl = "";
                AdBean fortuneAdBean = null;
                if (fortuneAdList != null && fortuneAdList.ads != null && fortuneAdList.ads.size() > 0) {
                    fortuneAdBean = fortuneAdList.ads.get(0);
                    imgUrl = fortuneAdBean.imageUrl;
                    try {
                        // The content is split on "&" into score and description, e.g. "88&text"
                        // gives "88" and "text"; with no "&" the index error is ignored, desc
                        // stays empty and the text fallback below is used.
                        String[] arrs = fortuneAdBean.content.split("&");
                        score = arrs[0];
                        desc = arrs[1];
                    } catch (Exception ignored) {

                    }
                }
                yunShiLayout.setVisibility(VISIBLE);
                fortuneSwitcher.setVisibility(View.GONE);
                // An image URL switches the panel to image mode and hides the text block; the
                // rotation switcher is hidden in both modes.
                if (!TextUtils.isEmpty(imgUrl)) {
                    cardContentLayout.setVisibility(GONE);
                    arrowGrayText.setVisibility(GONE);
                    yunShiImage.setVisibility(VISIBLE);
                    yunShiImage.loadImage(imgUrl, -1);
                    if (fortuneAdBean != null) {
                        yunShiLayout.setAdEventData(fortuneAdBean.adId, 1, fortuneAdBean.statsFlag);
                    }
                } else {
                    cardContentLayout.setVisibility(VISIBLE);
                    arrowGrayText.setVisibility(VISIBLE);
                    yunShiImage.setVisibility(GONE);
                    // Resets the score text to plain 13 dp dark text with no background, removing
                    // the badge style that yunShiMsg may have applied earlier.
                    yunShiScoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    yunShiScoreText.setTextColor(activity.getResources().getColor(R.color.color_222222));
                    yunShiScoreText.setBackgroundDrawable(null);
                    yunShiScoreText.setPadding(0, 0, 0, 0);
                    if (!TextUtils.isEmpty(score) && !TextUtils.isEmpty(desc)) {
                        yunShiScoreText.setText(score);
                        yunShiPositionText.setText(desc);
                        if (fortuneAdBean != null) {
                            yunShiLayout.setAdEventData(fortuneAdBean.adId, 1, fortuneAdBean.statsFlag);
                        }
                    } else {
                        String[] texts = activity.getResources().getStringArray(R.array.almanac_fortune_copy_card_1);
                        String[] texts2 = activity.getResources().getStringArray(R.array.almanac_fortune_copy_card_2);
                        // A stored copy index picks matching lines from both arrays; an index
                        // outside either array uses the default "enter info / see fortune"
                        // strings.
                        int index = userPrefs.getFortuneCopyIndex();
                        if (index >= 0 && index < texts.length && index < texts2.length) {
                            yunShiScoreText.setText(texts[index]);
                            yunShiPositionText.setText(texts2[index]);
                        } else {
                            yunShiScoreText.setText(R.string.input_info);
                            yunShiPositionText.setText(R.string.see_yunshi);
                        }
                        // The panel is tagged with a fixed value when it shows built-in copy
                        // rather than ad text.
                        yunShiLayout.setAdEventData(-2, 1, 0);
                    }
                }
                if (GuidePrefs.getInstance(activity).needShowFortuneGuide() && GuidePrefs.getInstance(activity).needShowGuide()) {
                    guideImage.setVisibility(View.VISIBLE);
                    guideImage.setOnClickListener(this);
                    GuidePrefs.getInstance(activity).setNeedShowGuide(false);
                    GuidePrefs.getInstance(activity).setNeedShowFortuneGuide(false);
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            guideImage.setVisibility(View.GONE);
                        }
                    }, 5000);
                }
                break;
            case rotateMsg:
                // Shows the next score and reposts itself every 2.1 seconds. The index is taken
                // modulo the array length, so with four entries the sequence is 1, 2, 3, 0, 1, and
                // so on.
                if (fortuneTexts != null && fortuneTexts.length > 0) {
                    // Hiding the static score text on every tick leaves only the switcher visible.
                    yunShiScoreText.setVisibility(GONE);
                    fortuneSwitcher.setText(fortuneTexts[fortuneIndex++ % fortuneTexts.length]);
                    handler.sendEmptyMessageDelayed(rotateMsg, 700 * 3);
                }
                break;
        }
    }

    private void loadUserInfo() {
        try {
            // Runs on the worker thread and reads only the new-format preference that saveUserInfo
            // may have just written.
            String jsonString = userPrefs.getHuangLiFeedInfoNew();
            if (TextUtils.isEmpty(jsonString)) {
                hasUserInfo = false;
            } else {
                userProfile.parse(jsonString);
                // A profile needs a name, a gender and dateType other than -1, and a birth date;
                // otherwise no fortune is requested.
                if (TextUtils.isEmpty(userProfile.name) || userProfile.gender == -1 || userProfile.dateType == -1 || TextUtils.isEmpty(userProfile.birthDate)) {
                    hasUserInfo = false;
                } else {
                    // An unparseable date leaves the birth fields as they were but still counts
                    // the profile as complete.
                    int[] date = CommonUtils.parseDate(userProfile.birthDate);
                    if (date != null) {
                        birthYear = date[0];
                        birthMonth = date[1];
                        birthDay = date[2];
                    }
                    hasUserInfo = true;
                }
            }
        } catch (Exception e) {
            // A parse failure leaves hasUserInfo at its previous value, which is false on a new
            // card.
            e.printStackTrace();
        }
    }

    /**
     * 保存个人信息数据
     */
    private void saveUserInfo() {
        try {
            // Moves the old-format profile to the new format; the old preference is cleared, so
            // later calls find it empty and skip this step.
            String jsonString = userPrefs.getHuangLiFeedInfo();
            if (!TextUtils.isEmpty(jsonString)) {
                JSONObject oldObj = new JSONObject(jsonString);
                String userName = oldObj.optString("name", "");
                // A missing sex defaults to 1, and it is stored as a string in the new object.
                int userSex = oldObj.optInt("sex", 1);
                String userBirthDate = oldObj.optString("birthday_date", "");
                String userBirthTime = oldObj.optString("birthday_time", "");
                userPrefs.setHuangLiFeedInfo("");

                JSONObject newObj = new JSONObject();
                newObj.put("avatar", "");
                newObj.put("name", userName);
                newObj.put("sex", userSex + "");
                newObj.put("normal", "0");
                // Separators are removed. Example: "1990-03-07" becomes "19900307" and "08:30"
                // becomes "0830", matching the compact forms sent in the fortune request.
                newObj.put("birthDate", userBirthDate.replaceAll("-", ""));
                newObj.put("birthTime", userBirthTime.replaceAll(":", ""));
                userPrefs.setHuangLiFeedInfoNew(newObj.toString());
                // The migrated profile is also pushed to the synced config under "huangli".
                CalendarConfigSync.getInstance().putConfig("huangli", userPrefs.getHuangLiFeedInfoNew());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止传递消息事件
     */
    public void stopRotate() {
        // Removes only queued rotate messages; the guide-hiding runnables and other messages stay
        // queued.
        if (handler != null && handler.hasMessages(rotateMsg)){
            handler.removeMessages(rotateMsg);
        }
    }

    /**
     * 开始传递消息事件
     */
    public void startRotate() {
        // Queues a message only if none is pending, so repeated results do not start a second,
        // faster cycle; the first step runs after 1.5 seconds.
        if (!handler.hasMessages(rotateMsg))
            handler.sendEmptyMessageDelayed(rotateMsg, 1500);
    }
}
