/*
 * Renders one advertisement card in a life feed list and picks between a three-image layout and a
 * single-image layout once ad content arrives. bindData records the item, sets up stats and delete
 * buttons, and asks the shared AdManager to load an ad, with this view as the listener. onAdLoaded
 * stores the returned AdData on the bound item and calls refreshCard, which picks the layout and
 * fills in exposure bounds, texts and images. Click, dislike, detach and dismiss handlers act only
 * on whichever of the two layouts is visible. The constructor's mode sets the text colours, the
 * last argument to loadAd, the exposure bounds and whether a close is logged.
 */
package cn.ralvitor.ecalendar.tools.life;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.ScreenBounds;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.event.busEvent.ItemLongClickEvent;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.ad.AdManager;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import java.util.ArrayList;

public class LifeAdCardView extends BaseLifeItemView implements View.OnClickListener, AdManager.AdListener, LifeActionListener {
    private ETNetworkImageView oneImage, imageFirst, imageSecond, imageThird;
    private TextView moreTitle, moreDownload, moreSubtitle, moreCount, moreFrom, moreSubject;
    private RelativeLayout moreDelete;
    /**
     * moreLayout is the three-image variant and oneAdLayout the single-image one; refreshCard
     * makes one of them visible and hides the other whenever ad data is present.
     */
    private ETADLayout moreLayout, oneAdLayout;
    private TextView oneTitle, oneDownload, oneSubtitle, oneCount, oneFrom, oneSubject;
    private RelativeLayout oneDelete, oneImageContainer;
    private FrameLayout frameRoot;
    /**
     * The view passed to bindData (rootLayout via bindItem); refreshCard shows it when an ad is
     * present and hides it when there is none or filling fails.
     */
    private View itemView;
    /** 模式 **/
    private int mode;
    /** item **/
    private LifeItemBean item;
    /**
     * Obtained lazily from AdManager.getInstance in bindData, so onRefresh and the click handler
     * do nothing with it before the first bind.
     */
    private AdManager adLoader;
    private int imageWidth;
    private LinearLayout rootLayout;
    private View rootView;

    /** 广点通标识 **/
    private ImageView gdtLogo;

    public LifeAdCardView(Activity activity, int mode) {
        super(activity);
        this.mode = mode;
        // Screen width minus 36dp, split into three equal tiles with integer division; e.g. a
        // 1080px screen at density 3 gives (1080 - 108) / 3 = 324px per tile.
        imageWidth = (AppConfig.screenWidth - CommonUtils.dip2px(this.activity, 36)) / 3;
        initViews();
    }

    public View getRootView() {
        return rootView;
    }

    private void initViews() {
        // Inflated with a null parent, so whoever adds getRootView() to a container decides its
        // layout params.
        rootView = inflater.inflate(R.layout.life_kuaima_ad_card, null);

        rootLayout = rootView.findViewById(R.id.ll_root);
        // preferencesLayout, lastReadLayout and lastTimeText are inherited fields and the layout
        // may not contain them, which is why later code checks them for null.
        preferencesLayout = (LinearLayout) rootView.findViewById(R.id.ll_preferences);
        lastReadLayout = (LinearLayout) rootView.findViewById(R.id.ll_last_read);
        lastTimeText = rootView.findViewById(R.id.tv_last_time);
        frameRoot = (FrameLayout) rootView.findViewById(R.id.fl_root);
        moreLayout = (ETADLayout) rootView.findViewById(R.id.layout_more);
        moreTitle = (TextView) rootView.findViewById(R.id.tv_more_title);
        imageFirst = (ETNetworkImageView) rootView.findViewById(R.id.imageView0);
        imageSecond = (ETNetworkImageView) rootView.findViewById(R.id.imageView1);
        imageThird = (ETNetworkImageView) rootView.findViewById(R.id.imageView2);

        View moreBottom = rootView.findViewById(R.id.layout_more_buttom);
        // Both bottom rows use the same child ids, so each lookup is scoped to its own bottom
        // container to keep the two variants' views apart.
        moreDownload = moreBottom.findViewById(R.id.tv_download);
        moreSubtitle = moreBottom.findViewById(R.id.tv_subtitle);
        moreCount = moreBottom.findViewById(R.id.tv_count);
        moreFrom = moreBottom.findViewById(R.id.tv_from);
        moreSubject = moreBottom.findViewById(R.id.tv_subject);
        moreDelete = moreBottom.findViewById(R.id.rl_del);
        oneAdLayout = (ETADLayout) rootView.findViewById(R.id.layout_one);
        oneTitle = (TextView) rootView.findViewById(R.id.tv_one_title);
        oneImageContainer = rootView.findViewById(R.id.rl_image);
        gdtLogo = rootView.findViewById(R.id.img_gdt);
        oneImage = (ETNetworkImageView) rootView.findViewById(R.id.imageView);
        View oneBottom = rootView.findViewById(R.id.layout_one_buttom);
        oneDownload = oneBottom.findViewById(R.id.tv_download);
        oneSubtitle = oneBottom.findViewById(R.id.tv_subtitle);
        oneCount = oneBottom.findViewById(R.id.tv_count);
        oneFrom = oneBottom.findViewById(R.id.tv_from);
        oneSubject = oneBottom.findViewById(R.id.tv_subject);
        oneDelete = oneBottom.findViewById(R.id.rl_del);

        // 样式调整

        int imageHeight = imageWidth * 74 / 113;

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
        // The first tile has no left margin and the next two get 3dp each, so the row is three
        // tiles plus two gaps.
        imageParams.leftMargin = 0;
        imageFirst.setLayoutParams(imageParams);

        imageParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
        imageParams.leftMargin = CommonUtils.dip2px(activity, 3f);
        imageSecond.setLayoutParams(imageParams);

        imageParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
        imageParams.leftMargin = CommonUtils.dip2px(activity, 3f);
        imageThird.setLayoutParams(imageParams);

        // The single-image container gets the same size as one tile of the three-image row, so
        // both variants show images at the same scale.
        RelativeLayout.LayoutParams oneImageContainerParams = (RelativeLayout.LayoutParams) oneImageContainer.getLayoutParams();
        oneImageContainerParams.width = imageWidth;
        oneImageContainerParams.height = imageHeight;

        CommonUtils.setStrokeBackground(moreSubject, 2, activity.getResources().getColor(R.color.color_e14d31), activity.getResources().getColor(R.color.color_e14d31));
        CommonUtils.setStrokeBackground(oneSubject, 2, activity.getResources().getColor(R.color.color_e14d31), activity.getResources().getColor(R.color.color_e14d31));
        // Modes 0, 3, 5 and 6 share one palette, 2 and 4 each have their own, and any other mode
        // (such as 1) keeps the colours from the layout file.
        if (mode == 0 || mode == 3 || mode == 5 || mode == 6) {
            moreTitle.setTextColor(activity.getResources().getColor(R.color.headline_title_color));
            moreCount.setTextColor(activity.getResources().getColor(R.color.gray3));
            moreFrom.setTextColor(activity.getResources().getColor(R.color.gray3));
            oneTitle.setTextColor(activity.getResources().getColor(R.color.headline_title_color));
            oneCount.setTextColor(activity.getResources().getColor(R.color.gray3));
            oneFrom.setTextColor(activity.getResources().getColor(R.color.gray3));
        } else if (mode == 2) {
            moreTitle.setTextColor(activity.getResources().getColor(R.color.color_D2D2D3));
            moreCount.setTextColor(activity.getResources().getColor(R.color.color_BABABA));
            moreFrom.setTextColor(activity.getResources().getColor(R.color.color_BABABA));
            oneTitle.setTextColor(activity.getResources().getColor(R.color.color_D2D2D3));
            oneCount.setTextColor(activity.getResources().getColor(R.color.color_BABABA));
            oneFrom.setTextColor(activity.getResources().getColor(R.color.color_BABABA));
        } else if (mode == 4) {
            moreTitle.setTextColor(activity.getResources().getColor(R.color.white));
            moreCount.setTextColor(activity.getResources().getColor(R.color.white_70));
            moreFrom.setTextColor(activity.getResources().getColor(R.color.white_70));
            oneTitle.setTextColor(activity.getResources().getColor(R.color.white));
            oneCount.setTextColor(activity.getResources().getColor(R.color.white_70));
            oneFrom.setTextColor(activity.getResources().getColor(R.color.white_70));
        }

        moreDelete.setOnClickListener(this);
        oneDelete.setOnClickListener(this);
        if (lastReadLayout != null) {
            lastReadLayout.setOnClickListener(this);
        }
        if (preferencesLayout != null) {
            preferencesLayout.setOnClickListener(this);
        }
        oneAdLayout.setOnClickListener(this);
        moreLayout.setOnClickListener(this);
        // Posts an ItemLongClickEvent carrying the bound item and eventSource; returning true
        // consumes the press even when no item is bound yet.
        frameRoot.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (item != null) {
                    EventBus.getDefault().post(new ItemLongClickEvent(item, eventSource));
                }
                return true;
            }
        });
    }

    /**
     * Reads item.adData, so bindData must have run first; when ad data exists, its source is
     * appended to the title before both layouts receive the position info.
     */
    public void setAdText(String page, String source, String title) {
        if (item.adData != null) {
            title = CommonUtils.appendSource(title, item.adData.getSource());
            moreLayout.setPosInfo(page, source, title);
            oneAdLayout.setPosInfo(page, source, title);
        } else {
            moreLayout.setPosInfo(page, source, title);
            oneAdLayout.setPosInfo(page, source, title);
        }
    }

    /**
     * Forwarded to both layouts because which one becomes visible is only known after the ad
     * loads.
     */
    public void setPvAddType(int type) {
        moreLayout.setItemPvAddType(type);
        oneAdLayout.setItemPvAddType(type);
    }

    public void setNeedTongji(boolean needTongji) {
        moreLayout.setIsNeedTongji(needTongji);
        oneAdLayout.setIsNeedTongji(needTongji);
    }

    /**
     * Binds against rootLayout, which refreshCard later shows or hides as a whole.
     */
    public void bindItem(LifeItemBean item, int position, int pos) {
        bindData(item, position, pos, rootLayout);
    }

    /**
     * pos is stored as the inherited position, while p is the position handed to both layouts for
     * their stats via setAdItemData.
     */
    public void bindData(LifeItemBean item, int pos, int p, View view) {
        if (lastReadLayout != null && lastTimeText != null) {
            lastTimeText.setText(formatRelativeTime(item.lastReadTime) + activity.getString(R.string.str_last_read_time));
            lastReadLayout.setVisibility(item.showLastRead ? View.VISIBLE : View.GONE);
        }
        if (preferencesLayout != null) {
            preferencesLayout.setVisibility(item.showPreferences ? View.VISIBLE : View.GONE);
        }
        gdtLogo.setVisibility(View.GONE);
        oneImage.setIsRecyclerView(isRecyclerView);
        imageFirst.setIsRecyclerView(isRecyclerView);
        imageSecond.setIsRecyclerView(isRecyclerView);
        imageThird.setIsRecyclerView(isRecyclerView);
        this.itemView = view;
        this.position = pos;
        // Rebinding the same item skips reapplying stats, delete buttons and tag views and only
        // requests the ad again, passing the adData already stored on the item.
        if (this.item == item) {
            if (adLoader == null) {
                adLoader = AdManager.getInstance(activity);
            }
            // The last argument is 2 in mode 3 and 0 otherwise; the result comes back through
            // onAdLoaded.
            adLoader.loadAd(this.item.adData, this, item.adPage, item.adSource, item.adKey, mode == 3 ? 2 : 0);
            return;
        }
        this.item = item;
        moreLayout.setAdItemData(item.id, p, item.statTag);
        moreLayout.setThirdStats(item.thirdViewUrls, item.thirdClickUrls);
        oneAdLayout.setAdItemData(item.id, p, item.statTag);
        oneAdLayout.setThirdStats(item.thirdViewUrls, item.thirdClickUrls);
        // canDelete 0 uses INVISIBLE rather than GONE, so the button's space stays in the bottom
        // row.
        moreDelete.setVisibility(this.item.canDelete == 0 ? View.INVISIBLE : View.VISIBLE);
        oneDelete.setVisibility(this.item.canDelete == 0 ? View.INVISIBLE : View.VISIBLE);
        if (adLoader == null) {
            adLoader = AdManager.getInstance(activity);
        }
        adLoader.loadAd(this.item.adData, this, item.adPage, item.adSource, item.adKey, mode == 3 ? 2 : 0);

        // A tag of at most two characters goes in the subtitle slot; a longer one (e.g. three
        // characters) goes in the count slot instead, and only one of the two is ever visible.
        if (!TextUtils.isEmpty(item.tagText)) {
            if (item.tagText.length() <= 2) {
                moreSubtitle.setVisibility(View.VISIBLE);
                moreCount.setVisibility(View.GONE);
                moreSubtitle.setText(item.tagText);
                oneSubtitle.setVisibility(View.VISIBLE);
                oneCount.setVisibility(View.GONE);
                oneSubtitle.setText(item.tagText);
            } else {
                moreSubtitle.setVisibility(View.GONE);
                moreCount.setVisibility(View.VISIBLE);
                moreCount.setText(item.tagText);
                oneSubtitle.setVisibility(View.GONE);
                oneCount.setVisibility(View.VISIBLE);
                oneCount.setText(item.tagText);
            }
        } else if (item.viewCount > 0) {
            moreSubtitle.setVisibility(View.GONE);
            moreCount.setVisibility(View.VISIBLE);
            moreCount.setText(activity.getString(R.string.str_tag_see_num, CommonUtils.formatCount((long) item.viewCount)));
            oneSubtitle.setVisibility(View.GONE);
            oneCount.setVisibility(View.VISIBLE);
            oneCount.setText(activity.getString(R.string.str_tag_see_num, CommonUtils.formatCount((long) item.viewCount)));
        } else {
            moreSubtitle.setVisibility(View.GONE);
            moreCount.setVisibility(View.GONE);
            oneSubtitle.setVisibility(View.GONE);
            oneCount.setVisibility(View.GONE);
        }

        // Only visibility is toggled here; the subject views' text is not set by this class.
        if (!TextUtils.isEmpty(item.subject)) {
            moreSubject.setVisibility(View.VISIBLE);
            oneSubject.setVisibility(View.VISIBLE);
        } else {
            moreSubject.setVisibility(View.GONE);
            oneSubject.setVisibility(View.GONE);
        }
    }

    /**
     * Runs after an ad loads; any exception while filling the card hides the whole item view
     * instead of showing a half-filled card.
     */
    private void refreshCard() {
        try {
            // 刷新广告内容
            if (item.adData != null) {
                itemView.setVisibility(View.VISIBLE);
                int adMode = 0;
                ArrayList<String> ts = item.adData.getImageUrls();
                // Layout choice: a null or empty image list or one or two URLs selects the
                // single-image layout, three or more selects the three-image one; e.g. two URLs
                // show ts.get(0) in oneImage.
                if (ts == null || ts.size() == 0) {
                    moreLayout.setVisibility(View.GONE);
                    oneAdLayout.setVisibility(View.VISIBLE);
                    adMode = 1;
                } else {
                    if (ts.size() >= 3) {
                        moreLayout.setVisibility(View.VISIBLE);
                        oneAdLayout.setVisibility(View.GONE);
                        adMode = 0;
                    } else {
                        moreLayout.setVisibility(View.GONE);
                        oneAdLayout.setVisibility(View.VISIBLE);
                        adMode = 1;
                    }
                }

                // Modes 1 and 3 measure exposure between the ScreenBounds header and bottom
                // offsets; other modes use 46dp plus the status bar height as the top and the full
                // screen height as the bottom.
                if (mode == 1 || mode == 3) {
                    adLoader.setExposureArea(item.adData, adMode == 1 ? oneAdLayout : moreLayout, ScreenBounds.headerOffset, ScreenBounds.bottomOffset);
                } else {
                    adLoader.setExposureArea(item.adData, adMode == 1 ? oneAdLayout : moreLayout, CommonUtils.dip2px(activity, 46f) + CommonUtils.getStatusBarHeight(activity),
                            AppConfig.screenHeight);
                }
                // gdt的LOGO
                if (item.adData.getSource().equals("gdt")) {
                    gdtLogo.setVisibility(View.VISIBLE);
                } else {
                    gdtLogo.setVisibility(View.GONE);
                }
                // The description is preferred for the headline, and the title is used only when
                // the description is empty; the title is still shown in the from row below.
                if (TextUtils.isEmpty(item.adData.getDesc())) {
                    moreTitle.setText(item.adData.getTitle());
                    oneTitle.setText(item.adData.getTitle());
                } else {
                    moreTitle.setText(item.adData.getDesc());
                    oneTitle.setText(item.adData.getDesc());
                }
                if (adMode == 1) {
                    if (ts != null && ts.size() != 0) {
                        String url = ts.get(0);
                        oneImage.loadImage(url, -1);
                    } else {
                        // With no image list, the single image falls back to the ad's getImgUrl.
                        String url = item.adData.getImgUrl();
                        oneImage.loadImage(url, -1);
                    }
                } else {
                    // Reached only when the list holds at least three URLs, so indexes 0 to 2
                    // exist; extra URLs are ignored.
                    imageFirst.loadImage(ts.get(0), -1);
                    imageSecond.loadImage(ts.get(1), -1);
                    imageThird.loadImage(ts.get(2), -1);
                }
                // 是否是下载类广告
                if (item.adData.isApp()) {
                    moreDownload.setVisibility(View.VISIBLE);
                    oneDownload.setVisibility(View.VISIBLE);
                } else {
                    moreDownload.setVisibility(View.GONE);
                    oneDownload.setVisibility(View.GONE);
                }
                // The LengthFilter also applies to setText, so the from row shows at most the
                // first 8 characters of the ad title.
                moreFrom.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                moreFrom.setVisibility(View.VISIBLE);
                moreFrom.setText(item.adData.getTitle());
                oneFrom.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                oneFrom.setVisibility(View.VISIBLE);
                oneFrom.setText(item.adData.getTitle());
            } else {
                itemView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            itemView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View arg0) {
        // Each visible ad layout passes the click to adLoader, and recordStat runs even when no ad
        // data has loaded.
        if (arg0 == moreLayout || arg0 == oneAdLayout) {
            // 处理点击事件
            if (adLoader != null && item.adData != null) {
                if (moreLayout.getVisibility() == View.VISIBLE) {
                    adLoader.handleClick(item.adData, moreLayout);
                }
                if (oneAdLayout.getVisibility() == View.VISIBLE) {
                    adLoader.handleClick(item.adData, oneAdLayout);
                }
            }

            recordStat();
        } else if (arg0 == moreDelete || arg0 == oneDelete) {
            if (moreLayout.getVisibility() == View.VISIBLE) {
                showDislikeMenu(moreDelete, item.id, item.dislikeInfo, item.dislikeExtra);
            }

            if (oneAdLayout.getVisibility() == View.VISIBLE) {
                showDislikeMenu(oneDelete, item.id, item.dislikeInfo, item.dislikeExtra);
            }
        } else if (arg0 == lastReadLayout) {
            postSourceEvent();
        } else if (arg0 == preferencesLayout) {
            openSettings();
        }
    }

    @Override
    public void onAdLoaded(String page, String source, AdData item) {
        if (this.item != null) {
            this.item.adData = item;
            this.item.adPage = page;
            this.item.adSource = source;
            refreshCard();
        }
    }

    @Override
    public void onRefresh() {
        if (adLoader != null) {
            adLoader.refresh(this);
        }
    }

    @Override
    public void onDetach() {
        try {
            if (oneAdLayout.getVisibility() == View.VISIBLE) {
                oneImage.releaseImage();
            }
            if (moreLayout.getVisibility() == View.VISIBLE) {
                imageFirst.releaseImage();
                imageSecond.releaseImage();
                imageThird.releaseImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDismiss2() {
        if (mode == 3) {
            if (moreLayout.getVisibility() == View.VISIBLE) {
                StatisticsUtils.logEvent("close", item.id, 25, 0, moreLayout.getPos(), "");
            }
            if (oneAdLayout.getVisibility() == View.VISIBLE) {
                StatisticsUtils.logEvent("close", item.id, 25, 0, oneAdLayout.getPos(), "");
            }
        }
    }
}
