/*
 * Renders one life-feed item as a card in one of seven styles, filled either from the item's own
 * fields or from an ad fetched through AdManager. The constructor inflates the layout for the
 * style, and initViews wires the views and listeners. bindItem or bindItemView then fills the
 * card. For items whose source is "gdt" the card is drawn only after AdManager calls onAdLoaded,
 * which stores the ad on the item so bindGdtAd can draw it. onClick reports ad clicks, opens
 * content items and records stats. onRefresh, onDetach and onDismiss2 remove the ad listener,
 * release the image and record close stats.
 */
package cn.ralvitor.ecalendar.tools.life;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.CalendarDataPager;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.event.busEvent.ItemLongClickEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.ad.AdManager;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

public class LifeCardView extends BaseLifeItemView implements View.OnClickListener, AdManager.AdListener, LifeActionListener {

    /**
     * Style 0 to 6: chooses the layout (1 uses the timeline layout, every other value the
     * one-picture layout) and the text colours. Styles 1 and 3 also grey the titles of viewed
     * items and pass the pager offsets for ads.
     */
    private int cardStyle;
    private View cardView;

    /**
     * Set on each bind from the view argument of bindItemView; bindGdtAd shows or hides this whole
     * view.
     */
    private View contentView;
    private RelativeLayout delLayout;
    private LinearLayout rootLayout;
    private ETADLayout adLayout;
    private TextView titleView;
    private RelativeLayout imageLayout;
    private ImageView mediaIcon;
    private ETNetworkImageView image;
    private ImageView gdtLogo;
    private TextView downloadView;
    private TextView fromView;
    private TextView subtitleView;
    private TextView countView;
    /**
     * Last bound item; bindItemView compares it by reference to tell a rebind of the same ad item
     * from a new item.
     */
    private LifeItemBean item;

    /**
     * Fetched from AdManager.getInstance the first time a "gdt" item is bound and null until then,
     * which onClick and onRefresh check.
     */
    private AdManager gdtAdLoader;
    private int imageWidth;
    private TextView subjectView;
    private ConfirmDialog2 downloadDialog;

    public LifeCardView(Activity context) {
        this(context, 0);
    }

    public LifeCardView(Activity context, int cardStyle) {
        super(context);
        this.cardStyle = cardStyle;

        if (cardStyle == 0) {
            cardView = inflater.inflate(R.layout.life_one_picture_card, null);
        } else if (cardStyle == 1) {
            cardView = inflater.inflate(R.layout.life_timeline_one_picture, null);
        } else if (cardStyle == 2) {
            cardView = inflater.inflate(R.layout.life_one_picture_card, null);
        } else if (cardStyle == 3) {
            cardView = inflater.inflate(R.layout.life_one_picture_card, null);
        } else if (cardStyle == 4) {
            cardView = inflater.inflate(R.layout.life_one_picture_card, null);
        } else if (cardStyle == 5){
            cardView = inflater.inflate(R.layout.life_one_picture_card, null);
        } else if (cardStyle == 6){
            cardView = inflater.inflate(R.layout.life_one_picture_card, null);
        }

        // Screen width less 36dp, split in three: with screenWidth 1080 and dip2px(36) giving 108,
        // (1080 - 108) / 3 = 324 px.
        imageWidth = (AppConfig.screenWidth - CommonUtils.dip2px(activity, 36.0F)) / 3;
        // Must run after cardView is inflated, because every view is looked up inside it.
        initViews();
    }

    private void initViews() {
        // Some layouts lack ll_root, ll_preferences or ll_last_read; those fields are then null,
        // and the code checks them before use.
        rootLayout = (LinearLayout) cardView.findViewById(R.id.ll_root);
        preferencesLayout = (LinearLayout) cardView.findViewById(R.id.ll_preferences);
        lastReadLayout = (LinearLayout) cardView.findViewById(R.id.ll_last_read);
        lastTimeText = (TextView) cardView.findViewById(R.id.tv_last_time);
        adLayout = (ETADLayout) cardView.findViewById(R.id.layout);
        titleView = (TextView) cardView.findViewById(R.id.tv_title);
        mediaIcon = (ImageView) cardView.findViewById(R.id.icon_media);
        image = (ETNetworkImageView) cardView.findViewById(R.id.imageView);
        imageLayout = (RelativeLayout) cardView.findViewById(R.id.rl_image);
        gdtLogo = (ImageView) cardView.findViewById(R.id.img_gdt);
        downloadView = (TextView) cardView.findViewById(R.id.tv_download);
        subjectView = (TextView) cardView.findViewById(R.id.tv_subject);
        subtitleView = (TextView) cardView.findViewById(R.id.tv_subtitle);
        countView = (TextView) cardView.findViewById(R.id.tv_count);
        fromView = (TextView) cardView.findViewById(R.id.tv_from);
        delLayout = (RelativeLayout) cardView.findViewById(R.id.rl_del);
        // Style 1 sets no colours here; its title colour is set on each bind in bindItemView.
        if (cardStyle == 0) {
            titleView.setTextColor(activity.getResources().getColor(R.color.headline_title_color));
            countView.setTextColor(activity.getResources().getColor(R.color.gray3));
            fromView.setTextColor(activity.getResources().getColor(R.color.gray3));
        } else if (cardStyle == 2) {
            titleView.setTextColor(activity.getResources().getColor(R.color.color_D2D2D3));
            countView.setTextColor(activity.getResources().getColor(R.color.color_BABABA));
            fromView.setTextColor(activity.getResources().getColor(R.color.color_BABABA));
        } else if (cardStyle == 3) {
            titleView.setTextColor(activity.getResources().getColor(R.color.headline_title_color));
            countView.setTextColor(activity.getResources().getColor(R.color.gray3));
            fromView.setTextColor(activity.getResources().getColor(R.color.gray3));
        } else if (cardStyle == 4) {
            titleView.setTextColor(activity.getResources().getColor(R.color.white));
            countView.setTextColor(activity.getResources().getColor(R.color.white_70));
            fromView.setTextColor(activity.getResources().getColor(R.color.white_70));
        } else if (cardStyle == 5){
            titleView.setTextColor(activity.getResources().getColor(R.color.headline_title_color));
            countView.setTextColor(activity.getResources().getColor(R.color.gray3));
            fromView.setTextColor(activity.getResources().getColor(R.color.gray3));
        } else if (cardStyle == 6){
            titleView.setTextColor(activity.getResources().getColor(R.color.headline_title_color));
            countView.setTextColor(activity.getResources().getColor(R.color.gray3));
            fromView.setTextColor(activity.getResources().getColor(R.color.gray3));
        }
        adLayout.setOnClickListener(this);
        adLayout.setOnDestroyListener(this);
        // A long press posts an ItemLongClickEvent with the current item and eventSource on the
        // default EventBus. Returning true consumes the press, so no click follows it.
        adLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (item != null) {
                    EventBus.getDefault().post(new ItemLongClickEvent(item, eventSource));
                }
                return true;
            }
        });
        delLayout.setOnClickListener(this);
        if (lastReadLayout != null) {
            lastReadLayout.setOnClickListener(this);
        }
        if (preferencesLayout != null) {
            preferencesLayout.setOnClickListener(this);
        }

        // Thumbnail keeps a 113:74 aspect ratio
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageLayout.getLayoutParams();
        lp.width = imageWidth;
        // Integer division rounds down: for imageWidth 324, 324 * 74 / 113 = 212 px.
        lp.height = (imageWidth * 74) / 113;
    }

    /**
     * Requires a bound item. When that item holds ad data, the ad's source is appended to params
     * before adLayout receives the position info.
     */
    public void bindAd(String eventName, String cardName, String params) {
        if (item.adData != null) {
            params = CommonUtils.appendSource(params, item.adData.getSource());
            adLayout.setPosInfo(eventName, cardName, params);
        } else {
            adLayout.setPosInfo(eventName, cardName, params);
        }
    }

    public void setPvAddType(int s) {
        adLayout.setItemPvAddType(s);
    };

    public void setNeedTongji(boolean b) {
        adLayout.setIsNeedTongji(b);
    }

    /**
     * Uses rootLayout when the layout has one, otherwise adLayout. That view becomes contentView,
     * which is shown or hidden as a whole.
     */
    public void bindItem(LifeItemBean item, int position, int postion2) {
        if (rootLayout == null) {
            bindItemView(item, position, postion2, adLayout);
        } else {
            bindItemView(item, position, postion2, rootLayout);
        }
    }

    /**
     * position is stored in the inherited field, and postion2 goes to adLayout's tongji info.
     */
    public void bindItemView(LifeItemBean item, int position, int postion2, View view) {

        // Reset first because the card is reused for other items, and an earlier bind may have
        // left the title grey.
        if (cardStyle == 3 || cardStyle == 1) {
            titleView.setTextColor(activity.getResources().getColor(R.color.headline_title_color));
        }
        // In styles 1 and 3, non-ad items whose id isItemRecent reports get a grey title.
        if (!item.source.equals("gdt") && (cardStyle == 3 || cardStyle == 1) && isItemRecent("" + item.id)) {
            titleView.setTextColor(activity.getResources().getColor(R.color.color_919191));
        }

        if (lastReadLayout != null && lastTimeText != null) {
            // Relative time of lastReadTime followed by the str_last_read_time string.
            lastTimeText.setText(formatRelativeTime(item.lastReadTime) + activity.getString(R.string.str_last_read_time));
            lastReadLayout.setVisibility(item.showLastRead ? View.VISIBLE : View.GONE);
        }
        if (preferencesLayout != null) {
            preferencesLayout.setVisibility(item.showPreferences ? View.VISIBLE : View.GONE);
        }

        // Hidden on every bind; only bindGdtAd shows it again, for ads whose source is "gdt".
        gdtLogo.setVisibility(View.GONE);

        image.setIsRecyclerView(isRecyclerView);

        this.contentView = view;
        this.position = position;
        // Same item object and an ad: only the ad is requested again, passing the adData already
        // stored by onAdLoaded, and no fields are rebound. Style 3 passes 2 as the last argument,
        // every other style passes 0.
        if (this.item == item && item.source.equals("gdt")) {
            if (gdtAdLoader == null) {
                gdtAdLoader = AdManager.getInstance(activity);
            }
            gdtAdLoader.loadAd(this.item.adData, this, item.posInfo, item.cardInfo, item.adFlag,
                    cardStyle == 3 ? 2 : 0);
        } else {
            // New item: it is stored and its stats info set up before the code chooses between
            // drawing the ad and drawing the content.
            this.item = item;
            adLayout.setTongjiInfo(item.id, postion2, item.tongjiMode);
            adLayout.setThirdStats(item.thirdStatsView, item.thirdStatsClick);
            // delFlag 0 makes the delete area INVISIBLE, so it still keeps its space.
            delLayout.setVisibility(this.item.delFlag == 0 ? View.INVISIBLE : View.VISIBLE);
            // Requires images to be non-null; the icon shows only when the list has entries.
            mediaIcon.setVisibility(this.item.images.size() > 0 ? View.VISIBLE : View.GONE);
            if (item.source.equals("gdt")) {
                if (gdtAdLoader == null) {
                    gdtAdLoader = AdManager.getInstance(activity);
                }
                gdtAdLoader.loadAd(this.item.adData, this, item.posInfo, item.cardInfo, item.adFlag,
                        cardStyle == 3 ? 2 : 0);
            } else {
                // Content items are drawn right away, while ad items wait for onAdLoaded.
                contentView.setVisibility(View.VISIBLE);
                if (item.downloadType == 1) {
                    downloadView.setVisibility(View.VISIBLE);
                } else {
                    downloadView.setVisibility(View.GONE);
                }
                titleView.setText(item.title);
                if (item.imageUrls != null && item.imageUrls.size() > 0) {
                    imageLayout.setVisibility(View.VISIBLE);
                    String url = item.imageUrls.get(0);
                    image.setImageUrl(url, -1);
                } else {
                    // Without an image, style 1 keeps the slot's space with INVISIBLE, and the
                    // other styles collapse it with GONE.
                    if (cardStyle == 1) {
                        imageLayout.setVisibility(View.INVISIBLE);
                    } else {
                        imageLayout.setVisibility(View.GONE);
                    }
                }
                if (!TextUtils.isEmpty(item.fromText)) {
                    // Clearing the filters lifts the 8-character limit that bindGdtAd may have put
                    // on this reused view.
                    fromView.setFilters(new InputFilter[] {});
                    fromView.setVisibility(View.VISIBLE);
                    fromView.setText(item.fromText);
                } else {
                    fromView.setVisibility(View.GONE);
                }
            }

            // This block runs for ad items too, using the item's own fields. A subtitle of at most
            // two characters, such as "ab", goes to subtitleView; a longer one, such as "12k
            // reads", goes to countView. With no subtitle, a positive seeCount is shown formatted
            // in countView; otherwise both views are hidden.
            if (!TextUtils.isEmpty(item.subtitle)) {
                if (item.subtitle.length() <= 2) {
                    subtitleView.setVisibility(View.VISIBLE);
                    countView.setVisibility(View.GONE);
                    subtitleView.setText(item.subtitle);
                } else {
                    subtitleView.setVisibility(View.GONE);
                    countView.setVisibility(View.VISIBLE);
                    countView.setText(item.subtitle);
                }
            } else if (item.seeCount > 0) {
                subtitleView.setVisibility(View.GONE);
                countView.setVisibility(View.VISIBLE);
                countView.setText(activity.getString(R.string.str_tag_see_num,
                        CommonUtils.formatNumber(item.seeCount)));
            } else {
                subtitleView.setVisibility(View.GONE);
                countView.setVisibility(View.GONE);
            }

            // With no subjectLabel, subjectText and subjectColor drive the tag. With a label, the
            // fixed subject string is shown in color_E80000.
            if (TextUtils.isEmpty(item.subjectLabel)) {
                if (TextUtils.isEmpty(item.subjectText)) {
                    subjectView.setVisibility(View.GONE);
                } else {
                    subjectView.setVisibility(View.VISIBLE);
                    subjectView.setText(item.subjectText);
                    int color;
                    try {
                        // subjectColor is a hex code without '#', for example "FF6600". Any value
                        // parseColor rejects, a null included (it becomes "#null"), falls back to
                        // color_E80000.
                        color = Color.parseColor("#" + item.subjectColor);
                    } catch (IllegalArgumentException e) {
                        color = activity.getResources().getColor(R.color.color_E80000);
                    }
                    subjectView.setTextColor(color);
                    CommonUtils.applyTextBackground(subjectView, 1, color, color, activity.getResources()
                            .getColor(R.color.trans), activity.getResources().getColor(R.color.trans),
                            CommonUtils.dip2px(activity, 2.0F));
                }
            } else {
                subjectView.setText(R.string.subject);
                subjectView.setVisibility(View.VISIBLE);
                subjectView.setTextColor(activity.getResources().getColor(R.color.color_E80000));
                CommonUtils.applyTextBackground(subjectView, 1,
                        activity.getResources().getColor(
                                R.color.color_E80000), activity
                                .getResources().getColor(
                                        R.color.color_E80000), activity.getResources()
                                .getColor(R.color.trans),
                        activity.getResources().getColor(R.color.trans), CommonUtils.dip2px(activity, 2.0F));
            }
        }
    }

    /**
     * Draws the ad that onAdLoaded stored in item.adData; with no ad data the whole contentView is
     * hidden. Any exception is printed and leaves the card as it was.
     */
    private void bindGdtAd() {
        try {
            if (item.adData != null) {
                // Styles 1 and 3 pass CalendarDataPager's header and bottom offsets to
                // loadAdLayout. Other styles pass 46dp plus the status bar height, and the screen
                // height.
                if (cardStyle == 1 || cardStyle == 3) {
                    gdtAdLoader.loadAdLayout(item.adData, adLayout, CalendarDataPager.headerOffset,
                            CalendarDataPager.bottomOffset);
                } else {
                    gdtAdLoader.loadAdLayout(item.adData, adLayout, CommonUtils.dip2px(activity, 46.0F)
                            + CommonUtils.getStatusBarHeight(activity), AppConfig.screenHeight);
                }
                contentView.setVisibility(View.VISIBLE);
                // The ad description stands in for a missing title.
                if (!TextUtils.isEmpty(item.adData.getTitle())) {
                    titleView.setText(item.adData.getTitle());
                } else {
                    titleView.setText(item.adData.getDesc());
                }
                imageLayout.setVisibility(View.VISIBLE);
                String url;
                url = item.adData.getImgUrl();
                image.setImageUrl(url, -1);

                if (item.adData.getSource().equals("gdt")) {
                    gdtLogo.setVisibility(View.VISIBLE);
                } else {
                    gdtLogo.setVisibility(View.GONE);
                }
                if (item.adData.isApp()) {
                    downloadView.setVisibility(View.VISIBLE);
                } else {
                    downloadView.setVisibility(View.GONE);
                }

                // Limits the ad description shown in fromView to 8 characters.
                fromView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)});
                fromView.setVisibility(View.VISIBLE);
                fromView.setText(item.adData.getDesc());
            } else {
                contentView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == adLayout) {
            // For ad items the click is only reported to AdManager, and only once an ad has
            // loaded; nothing is opened here.
            if (item.source.equals("gdt")) {
                if (gdtAdLoader != null && item.adData != null) {
                    gdtAdLoader.reportAdClick(item.adData, adLayout);
                }
            } else {
                if (cardStyle == 3 || cardStyle == 1) {
                    titleView.setTextColor(activity.getResources().getColor(R.color.color_919191));
                }
                // Marks the id as viewed, so later binds in styles 1 and 3 also grey this title.
                markItemViewed("" + item.id);
                if (item.images.size() > 0) {
                    item.hasImages = true;
                } else {
                    item.hasImages = false;
                }
                // Items with downloadType 1 open directly only when the network type is "WIFI"; on
                // any other network type a confirm dialog is shown first.
                if (item.downloadType == 1) {
                    if (CommonUtils.getNetworkType(activity).equals("WIFI")) {
                        UmengStats.logFeedInfinite(activity, "read", "postClick");
                        adLayout.openLifeItem(item, adIntentListener);
                    } else {
                        showDownloadDialog();
                    }
                } else {
                    UmengStats.logFeedInfinite(activity, "read", "postClick");
                    adLayout.openLifeItem(item, adIntentListener);
                }
            }
            // Runs after either path, ad or content, for a click on adLayout.
            recordStat();
        } else if (v == delLayout) {
            showDislikeDialog(delLayout, item.id, item.fromText, item.dislikeInfo);
        } else if (v == lastReadLayout) {
            postSourceEvent();
        } else if (v == preferencesLayout) {
            openSettings();
        }
    }

    /**
     * Built once and reused. The confirm listener reads the item field when tapped, so it opens
     * whatever item is bound at that moment.
     */
    private void showDownloadDialog() {
        if (downloadDialog == null) {
            downloadDialog = new ConfirmDialog2(activity);
            downloadDialog.setTitle(R.string.notice2);
            downloadDialog.setMessage(R.string.str_downlod_dialog_msg);
            downloadDialog.setConfirmButton(activity.getString(R.string.str_downlod), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UmengStats.logFeedInfinite(activity, "read", "postClick");
                    adLayout.openLifeItem(item, adIntentListener);
                }
            });
            downloadDialog.setCancelButton(activity.getString(R.string.btn_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadDialog.dismiss();
                }
            });
        }
        downloadDialog.show();
    }

    public View getRoot() {
        return cardView;
    }

    @Override
    public void onAdLoaded(String posInfo, String cardInfo, AdData adData) {
        if (item != null) {
            item.adData = adData;
            item.posInfo = posInfo;
            item.cardInfo = cardInfo;
            bindGdtAd();
        }
    }

    @Override
    public void onRefresh() {
        if (gdtAdLoader != null) {
            gdtAdLoader.removeListener(this);
        }
    }

    @Override
    public void onDetach() {
        try {
            image.clearImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDismiss2() {
        if (cardStyle == 3) {
            StatisticsUtils.record("close", item.id, 25, 0, adLayout.getPos(), "");
        }
    }

    /** The video list's name for bindAd: the item id, position code and params of this row. */
    public void setTrackParams(int itemId, String pos, String params) { bindAd(String.valueOf(itemId), pos, params); }
}
