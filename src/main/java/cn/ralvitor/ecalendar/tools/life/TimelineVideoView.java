/*
 * Renders one video-style card of the life timeline, either as an ordinary content item or as an
 * ad item whose content comes from AdManager. bindData fills the shared views from a LifeItemBean.
 * For items with adSource "gdt" it only requests an ad, and AdManager later calls onAdLoaded,
 * which stores the result in the bound item and calls bindAd to fill the same views. The bound
 * item is kept in a field, so clicks, long clicks and the dismiss statistic all act on the item
 * this recycled view last showed.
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
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.event.busEvent.ItemLongClickEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.ad.AdManager;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

public class TimelineVideoView extends BaseLifeItemView implements View.OnClickListener, AdManager.AdListener {
    private View rootView;
    private ETADLayout adLayout;
    private RelativeLayout mediaLayout;
    private ETNetworkImageView bgImage;
    private TextView titleView;
    private View subtitleDivider;
    private LinearLayout contentLayout;
    private LinearLayout downloadLayout;
    private TextView subtitleView;
    private TextView fromView;
    private TextView subjectView;
    private TextView countView;
    private RelativeLayout deleteLayout;
    private ImageView gdtIcon;
    /**
     * The item last bound by bindData; onAdLoaded, onClick, the long-click handler and onDismiss2
     * all read it, so they follow whatever this recycled view currently shows.
     */
    private LifeItemBean item;
    /**
     * Fetched on the first "gdt" bind and reused afterwards; bindAd calls it without a null check,
     * so it relies on that earlier bind having set it.
     */
    protected AdManager adManager;

    public TimelineVideoView(Activity context) {
        this(context, false);
    }

    /**
     * isAd chooses between two layouts. Both must contain the ids read in initViews, except the
     * last-read bar, the preference bar and the gdt icon, which are null-checked wherever they are
     * used.
     */
    public TimelineVideoView(Activity context, boolean isAd) {
        super(context);
        if (isAd) {
            rootView = inflater.inflate(R.layout.life_timeline_vedio_ad, null);
        } else {
            rootView = inflater.inflate(R.layout.life_timeline_vedio, null);
        }
        initViews();
    }

    public View getRootView() {
        return rootView;
    }

    private void initViews() {
        adLayout = rootView.findViewById(R.id.layout);
        mediaLayout = rootView.findViewById(R.id.rl_media);
        bgImage = rootView.findViewById(R.id.img_bg);
        titleView = rootView.findViewById(R.id.tv_title);
        subtitleDivider = rootView.findViewById(R.id.tv_jiange);
        preferencesLayout = rootView.findViewById(R.id.ll_preferences);
        lastReadLayout = rootView.findViewById(R.id.ll_last_read);
        lastTimeText = rootView.findViewById(R.id.tv_last_time);
        contentLayout = rootView.findViewById(R.id.ll_content);
        subtitleView = rootView.findViewById(R.id.tv_subtitle);
        countView = rootView.findViewById(R.id.tv_count);
        fromView = rootView.findViewById(R.id.tv_from);
        subjectView = rootView.findViewById(R.id.tv_subject);
        downloadLayout = rootView.findViewById(R.id.ll_download);
        gdtIcon = rootView.findViewById(R.id.img_gdt);
        deleteLayout = rootView.findViewById(R.id.rl_del);

        adLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        if (lastReadLayout != null) {
            lastReadLayout.setOnClickListener(this);
        }
        if (preferencesLayout != null) {
            preferencesLayout.setOnClickListener(this);
        }
        // Returning true consumes the long press, so the normal click does not fire as well; with
        // no bound item nothing is posted.
        adLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (item != null) {
                    EventBus.getDefault().post(new ItemLongClickEvent(item, eventSource));
                }
                return true;
            }
        });

        int width = AppConfig.screenWidth;
        // Keeps the media area at 16:9 of the screen width using integer division: a 1080-pixel
        // width gives 1080 * 9 / 16 = 607 pixels high.
        int height = width * 9 / 16;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        mediaLayout.setLayoutParams(params);
    }

    public void bindData(LifeItemBean lifeItem, int position, int pvAddType) {
        try {
            this.position = position;
            if (gdtIcon != null) {
                gdtIcon.setVisibility(View.GONE);
            }
            // The last-read text is set even when the bar is hidden, so it is already current if a
            // later bind shows the bar.
            if (lastReadLayout != null && lastTimeText != null) {
                lastTimeText.setText(formatLastReadTime(lifeItem.lastReadTime) + activity.getString(R.string.str_last_read_time));
                lastReadLayout.setVisibility(lifeItem.showLastRead ? View.VISIBLE : View.GONE);
            }
            if (preferencesLayout != null) {
                preferencesLayout.setVisibility(lifeItem.showPreferences ? View.VISIBLE : View.GONE);
            }
            // The divider is hidden on the first row, and also whenever the last-read or
            // preference bar already separates this card from the one above.
            if (position == 0 || lifeItem.showLastRead || lifeItem.showPreferences) {
                subtitleDivider.setVisibility(View.GONE);
            } else {
                subtitleDivider.setVisibility(View.VISIBLE);
            }

            bgImage.setIsRecyclerView(isRecyclerView);

            // A full rebind happens for a different item or for any non-"gdt" item. Rebinding the
            // same "gdt" object goes to the else branch and only requests its ad again, leaving
            // the card's fields as they were. A null adSource throws here and ends in the catch
            // below.
            if (item != lifeItem || !lifeItem.adSource.equals("gdt")) {
                item = lifeItem;
                adLayout.setAdInfo(item.id, pvAddType, item.adFlag);
                adLayout.setCardPos(item.cardId, item.cardPos);
                // INVISIBLE rather than GONE keeps the delete button's space, so the layout does
                // not shift between deletable and fixed items.
                deleteLayout.setVisibility(item.deleteFlag == 0 ? View.INVISIBLE : View.VISIBLE);
                if (lifeItem.adSource.equals("gdt")) {
                    if (adManager == null) {
                        adManager = AdManager.getInstance(activity);
                    }
                    // Content for "gdt" items is not filled here. The ad request passes this view
                    // as its listener, and the card is populated later in onAdLoaded through
                    // bindAd.
                    adManager.loadAd(item.adData, this, lifeItem.advertKey, lifeItem.advertType, lifeItem.adExtra, 0);
                } else {
                    contentLayout.setVisibility(View.VISIBLE);
                    if (lifeItem.downloadFlag == 1) {
                        downloadLayout.setVisibility(View.VISIBLE);
                    } else {
                        downloadLayout.setVisibility(View.GONE);
                    }
                    fromView.setFilters(new InputFilter[0]);
                    if (!TextUtils.isEmpty(item.fromName)) {
                        fromView.setVisibility(View.VISIBLE);
                        fromView.setText(item.fromName);
                    } else {
                        fromView.setVisibility(View.GONE);
                    }
                    String imgUrl = "";
                    // Only the first image URL is used; with no images an empty URL is passed to
                    // the loader.
                    if (item.imageUrls.size() > 0) {
                        imgUrl = item.imageUrls.get(0);
                    }
                    bgImage.loadImage(imgUrl, -1);
                    titleView.setText(item.title);
                }

                if (!TextUtils.isEmpty(lifeItem.subtitle)) {
                    // Subtitles of one or two characters go into subtitleView and longer ones into
                    // countView: a two-character label such as "HD" uses subtitleView, while "12k
                    // plays" uses countView.
                    if (lifeItem.subtitle.length() <= 2) {
                        subtitleView.setVisibility(View.VISIBLE);
                        countView.setVisibility(View.GONE);
                        subtitleView.setText(lifeItem.subtitle);
                    } else {
                        subtitleView.setVisibility(View.GONE);
                        countView.setVisibility(View.VISIBLE);
                        countView.setText(lifeItem.subtitle);
                    }
                } else if (lifeItem.viewCount > 0) {
                    // Without a subtitle the formatted view count is shown; a count of zero or
                    // less hides both views.
                    subtitleView.setVisibility(View.GONE);
                    countView.setVisibility(View.VISIBLE);
                    countView.setText(activity.getString(R.string.str_tag_see_num, CommonUtils.formatCount(lifeItem.viewCount)));
                } else {
                    subtitleView.setVisibility(View.GONE);
                    countView.setVisibility(View.GONE);
                }

                if (TextUtils.isEmpty(lifeItem.subject)) {
                    if (TextUtils.isEmpty(lifeItem.tagText)) {
                        subjectView.setVisibility(View.GONE);
                    } else {
                        subjectView.setVisibility(View.VISIBLE);
                        subjectView.setText(lifeItem.tagText);
                        // tagColor holds the hex digits without the leading '#'. An unparsable
                        // value makes Color.parseColor throw IllegalArgumentException, which the
                        // catch below turns into a hidden content area.
                        int color = Color.parseColor("#" + lifeItem.tagColor);
                        subjectView.setTextColor(color);
                        CommonUtils.setShapeBackground(subjectView, 1, color, color, activity.getResources().getColor(R.color.trans), activity.getResources().getColor(R.color.trans), CommonUtils.dip2px(activity, 2.0f));
                    }
                } else {
                    // When a subject is present, its own text is not shown and tagText is ignored;
                    // the tag shows the fixed subject string in the red style.
                    subjectView.setText(R.string.subject);
                    subjectView.setVisibility(View.VISIBLE);
                    subjectView.setTextColor(activity.getResources().getColor(R.color.color_E80000));
                    CommonUtils.setShapeBackground(subjectView, 1, activity.getResources().getColor(R.color.color_E80000), activity.getResources().getColor(R.color.color_E80000), activity.getResources().getColor(R.color.trans), activity.getResources().getColor(R.color.trans), CommonUtils.dip2px(activity, 2.0f));
                }
            } else {
                // The same "gdt" item is bound again, so only the ad request is repeated.
                if (adManager == null) {
                    adManager = AdManager.getInstance(activity);
                }
                adManager.loadAd(item.adData, this, lifeItem.advertKey, lifeItem.advertType, lifeItem.adExtra, 0);
            }
        } catch (Exception e) {
            // Any failure while binding hides the content area rather than leaving partly filled
            // views on screen.
            e.printStackTrace();
            contentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the card from the ad stored in item.adData. It runs after onAdLoaded has stored the
     * result, and it relies on adManager having been set by the bindData call that requested the
     * ad. Without ad data the content area is hidden.
     */
    protected void bindAd() {
        try {
            if (item.adData != null) {
                // Registers the card with the ad manager, together with the pager's header and
                // bottom offsets.
                adManager.bindAdView(item.adData, adLayout, CalendarDataPager.headerOffset, CalendarDataPager.bottomOffset);
                contentLayout.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                // An ad without a title falls back to its description, which is also shown in
                // fromView below.
                if (TextUtils.isEmpty(item.adData.getTitle())) {
                    titleView.setText(item.adData.getDesc());
                } else {
                    titleView.setText(item.adData.getTitle());
                }
                if (gdtIcon != null) {
                    // The gdt badge follows the source the ad reports, not the item's adSource.
                    if (item.adData.getSource().equals("gdt")) {
                        gdtIcon.setVisibility(View.VISIBLE);
                    } else {
                        gdtIcon.setVisibility(View.GONE);
                    }
                }
                String imgUrl = item.adData.getImageUrl();
                bgImage.loadImage(imgUrl, -1);
                if (item.adData.isDownloadApp()) {
                    downloadLayout.setVisibility(View.VISIBLE);
                } else {
                    downloadLayout.setVisibility(View.GONE);
                }
                // Caps the source text at 8 characters. The filter is cleared again when this view
                // is later bound to a non-ad item.
                InputFilter filters[] = {new InputFilter.LengthFilter(8)};
                fromView.setFilters(filters);
                fromView.setVisibility(View.VISIBLE);
                fromView.setText(item.adData.getDesc());
            } else {
                contentLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == deleteLayout) {
            // Opens the dislike dialog, anchored to the delete button, with the item's id, source
            // name and dislike info.
            showDislikeDialog(deleteLayout, item.id, item.fromName, item.dislikeInfo);
        } else if (v == adLayout) {
            // "gdt" clicks are forwarded to the ad manager only once an ad has loaded. Other items
            // are marked as clicked, opened through the ad layout and counted by recordStat.
            if (item.adSource.equals("gdt")) {
                if (adManager != null && item.adData != null) {
                    adManager.onAdClick(item.adData, adLayout);
                }
            } else {
                item.isClicked = true;
                adLayout.openLifeItem(item);
                recordStat();
            }
        } else if (v == lastReadLayout) {
            postSourceEvent();
        } else if (v == preferencesLayout) {
            openSettings();
        }
    }

    /**
     * Passes the three position keys straight to the ad layout for its statistics.
     */
    public void setAdParams(String key1, String key2, String key3) {
        adLayout.setPosInfo(key1, key2, key3);
    }

    public void setPvAddType(int type) {
        adLayout.setItemPvAddType(type);
    }

    @Override
    public void onDetach() {
        try {
            // Releases the background image when the view is detached; errors are only logged.
            bgImage.releaseImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDismiss2() {
        // Records a "close" statistics event for the bound item at the ad layout's position.
        StatisticsUtils.addEvent("close", item.id, 25, 0, adLayout.getPos(), "");
    }

    /**
     * Writes the result into the bound item, then renders it, only if that item is a "gdt" item.
     */
    @Override
    public void onAdLoaded(String advertKey, String advertType, AdData data) {
        if (item != null && "gdt".equals(item.adSource)) {
            item.adData = data;
            item.advertKey = advertKey;
            item.advertType = advertType;
            bindAd();
        }
    }

    /** The list adapters' name for bindData. */
    public void bindItem(LifeItemBean lifeItem, int position, int pvAddType) {
        bindData(lifeItem, position, pvAddType);
    }

    // The video list's names: its stats context and the row view.
    public void setTrackParams(int itemId, String pos, String params) { setAdParams(String.valueOf(itemId), pos, params); }

    public View getRoot() { return getRootView(); }
}
