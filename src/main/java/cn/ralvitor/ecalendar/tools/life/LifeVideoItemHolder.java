/*
 * Shows a video-style feed row: a background image in a media box sized from the screen width, a
 * title, a view count, a source and a colored subject tag, plus optional last-read and preferences
 * strips held in fields inherited from BaseLifeItemView. The constructor stores displayMode,
 * inflates the layout and wires the listeners in initViews. bindData fills the views and feeds the
 * ETADLayout, and onClick dispatches on which view was tapped. Modes 1 and 3 switch the title to
 * read and unread colors, mode 1 also pads the content, and mode 3 logs a close event on dismiss.
 * The item and position from bindData are shared with the click, long-click and dismiss handlers.
 */
package cn.ralvitor.ecalendar.tools.life;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.event.busEvent.ItemLongClickEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

public class LifeVideoItemHolder extends BaseLifeItemView implements View.OnClickListener{
    private View view;
    /**
     * Stays 0 when the one-argument constructor is used.
     */
    private int displayMode = 0;
    private ETADLayout adLayout;
    private LifeItemBean item;
    private ETNetworkImageView bgImage;
    private TextView titleText;
    private TextView countText;
    private TextView fromText;
    private TextView subjectText;
    private RelativeLayout deleteLayout;
    private LinearLayout contentLayout;
    private RelativeLayout mediaLayout;

    public LifeVideoItemHolder(Activity activity){
        this(activity, 0);
    }

    public LifeVideoItemHolder(Activity activity, int displayMode) {
        super(activity);
        this.displayMode = displayMode;
        // The view must be inflated before initViews, which looks up every child inside it.
        view = inflater.inflate(R.layout.life_video_for_other, null);
        initViews();
    }


    public View getView(){
        return view;
    }



    /**
     * 初始化界面
     */
    private void initViews() {
        adLayout = (ETADLayout) view.findViewById(R.id.layout);

        mediaLayout = (RelativeLayout)view.findViewById(R.id.rl_media);
        bgImage = (ETNetworkImageView) view.findViewById(R.id.img_bg);
        preferencesLayout = (LinearLayout) view.findViewById(R.id.ll_preferences);
        lastReadLayout = (LinearLayout) view.findViewById(R.id.ll_last_read);
        lastTimeText = (TextView) view.findViewById(R.id.tv_last_time);
        titleText = (TextView) view.findViewById(R.id.tv_title);
        contentLayout = view.findViewById(R.id.ll_content);
        countText = (TextView) view.findViewById(R.id.tv_count);
        fromText = view.findViewById(R.id.tv_from);
        subjectText = view.findViewById(R.id.tv_subject);
        deleteLayout = (RelativeLayout) view.findViewById(R.id.rl_del);

        adLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        // These two strips are optional; when the layout lacks them the fields stay null and are
        // skipped here and in bindData.
        if (lastReadLayout != null)
            lastReadLayout.setOnClickListener(this);
        if (preferencesLayout != null)
            preferencesLayout.setOnClickListener(this);
        // Posts the bound item with eventSource on the default EventBus. Returning true consumes
        // the long press, so no click follows it.
        adLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (item != null) {
                    EventBus.getDefault().post(new ItemLongClickEvent(item, eventSource));
                }
                return true;
            }
        });

        if (displayMode == 1){
            contentLayout.setPadding(CommonUtils.dip2px(activity, 9.0F), 0, CommonUtils.dip2px(activity, 9.0F), 0);
        }

        // The media box spans the screen minus 30dp at a 345:194 ratio, e.g. 1080 - 90 = 990 wide
        // and 990 * 194 / 345 = 556 high. LinearLayout params require its parent to be a
        // LinearLayout.
        int width = AppConfig.screenWidth - CommonUtils.dip2px(activity, 30.0F);
        int height = width * 194/345;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        mediaLayout.setLayoutParams(layoutParams);
    }

    public void bindData(LifeItemBean bean, int pos, int cardId) {
        // Any exception while binding is printed and the whole content area is hidden, e.g. a
        // subjectColor that Color.parseColor cannot read.
        try {
            // Visibility is restored first so that a row hidden by an earlier failed bind shows
            // again.
            contentLayout.setVisibility(View.VISIBLE);

            if (displayMode == 1 || displayMode == 3){

                // The title color is reset before the recent-item check so that a reused holder
                // does not keep the grey color from a previous item.
                titleText.setTextColor(activity.getResources().getColor(R.color.headline_title_color));
            }
            if ((displayMode == 3 || displayMode == 1) && isItemRecent("" + bean.id)){

                titleText.setTextColor(activity.getResources().getColor(R.color.color_919191));
            }

            if (lastReadLayout != null && lastTimeText != null){
                // The relative time of lastReadTime is followed by the str_last_read_time text;
                // the strip itself shows only when showLastRead is set.
                lastTimeText.setText(formatRelativeTime(bean.lastReadTime) + activity.getString(R.string.str_last_read_time));
                lastReadLayout.setVisibility(bean.showLastRead ? View.VISIBLE : View.GONE);
            }

            if (preferencesLayout != null){
                preferencesLayout.setVisibility(bean.showPreferences ? View.VISIBLE : View.GONE);
            }

            bgImage.setIsRecyclerView(isRecyclerView);
            this.position = pos;
            item = bean;
            adLayout.setAdInfo(bean.id, cardId, bean.adExtra);
            adLayout.setThirdStats(bean.thirdViewStats, bean.thirdClickStats);
            titleText.setText(item.title);

            // INVISIBLE rather than GONE keeps the delete button's space in the row when
            // deleteFlag is 0.
            deleteLayout.setVisibility(item.deleteFlag == 0 ? View.INVISIBLE : View.VISIBLE);
            // countDesc takes priority; when it is empty, a positive viewCount is formatted into
            // str_tag_see_num, and otherwise the count is hidden.
            if (!TextUtils.isEmpty(item.countDesc)) {
                countText.setVisibility(View.VISIBLE);
                countText.setText(item.countDesc);
            } else if (item.viewCount > 0) {
                countText.setVisibility(View.VISIBLE);
                countText.setText(activity.getString(R.string.str_tag_see_num, CommonUtils.formatCount(item.viewCount)));
            } else {
                countText.setVisibility(View.GONE);
            }

            // An empty URL is passed when there is no image, so the previous row's picture is
            // still replaced.
            String bgUrl = item.imageUrls.size() > 0 ? item.imageUrls.get(0) : "";
            bgImage.loadImage(bgUrl, -1);

            if (!TextUtils.isEmpty(item.source)){
                fromText.setVisibility(View.VISIBLE);
                fromText.setText(item.source);
            }else {
                fromText.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(item.subject)){
                subjectText.setVisibility(View.GONE);
            }else {
                subjectText.setVisibility(View.VISIBLE);
                subjectText.setText(item.subject);
                // subjectColor is read as hex digits without the leading '#', which is prefixed
                // here; the same color is used for both the text and the tag's background shape.
                int color = Color.parseColor("#" + item.subjectColor);
                subjectText.setTextColor(color);
                CommonUtils.setShapeBackground(subjectText, 1, color, color, activity.getResources().getColor(R.color.trans),
                        activity.getResources().getColor(R.color.trans), CommonUtils.dip2px(activity, 2.0F));
            }

        } catch (Exception e) {
            e.printStackTrace();
            contentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch reads item, so the handler relies on bindData having run first.
        if (v == deleteLayout) {
            showDislikeDialog(deleteLayout, item.id, item.source, item.dislikeData);
        } else if (v == adLayout) {
            // In modes 1 and 3 the title turns grey at once, matching what isItemRecent produces
            // on later binds. The id is then marked viewed and isRead is set before the item opens
            // and the stat is recorded.
            if (displayMode == 3 || displayMode == 1) {
                titleText.setTextColor(activity.getResources().getColor(R.color.color_919191));
            }
            markItemViewed("" + item.id);
            item.isRead = true;
            adLayout.openLifeItem(item, adIntentListener);
            recordStat();
        } else if (v == lastReadLayout){
            postSourceEvent();
        } else if (v == preferencesLayout){
            openSettings();
        }
    }

    public void setTongjiParams(String posId, String pos, String cardPos) {
        adLayout.setPosInfo(posId, pos, cardPos);
    }

    public void setPvAddType(int type) {
        adLayout.setItemPvAddType(type);
    }

    @Override
    public void onDetach() {
        try {
            bgImage.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDismiss2() {
        // Only mode 3 logs a close event, using the item id and the ad layout's current position.
        if (displayMode == 3){
            StatisticsUtils.logEvent("close", item.id, 25, 0, adLayout.getPos(), "");
        }
    }

    // The video list's names: its stats context, binding and the row view.
    public void setTrackParams(int itemId, String pos, String params) { setTongjiParams(String.valueOf(itemId), pos, params); }

    /**
     * Same arguments, same order as bindData.
     */
    public void bindItem(LifeItemBean bean, int pos, int cardId) { bindData(bean, pos, cardId); }

    public View getRoot() { return getView(); }
}
