/*
 * Shows a FindAdGroup as an auto-playing banner whose pages are FindGridCard grids, with a row of
 * dots marking the current page. bindData splits the items into pages of pageSize and builds one
 * grid and one dot per page. Binding the same group object again only recolours for the theme.
 * Each page change recolours the dots and, through the HandlerHelper handler, schedules message
 * 1000 half a second later, which reports the banner's visible exposure.
 */
package cn.ralvitor.ecalendar.tools.find;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.CustomCircleView;
import cn.ralvitor.ecalendar.common.customviews.ETBannerView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.HandlerHelper;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;

import java.util.ArrayList;
import java.util.List;

public class ScrollAdCard extends FindCard implements HandlerHelper.MessageCallback {

    private ETBannerView bannerView;
    private View rootView;
    private LinearLayout indicatorLayout, contentLayout, headLayout;
    private TextView titleView;
    private ListView listView;
    private HandlerHelper.MessageHandler handler;
    private ETNetworkImageView titleImage;
    /**
     * The last group bound; comparing by identity against it decides between a theme refresh and a
     * full rebuild.
     */
    private FindAdGroup feed;

    public ScrollAdCard(Activity activity, ListView listView) {
        super(activity);
        rootView = LayoutInflater.from(activity).inflate(R.layout.find_scroll_ad_card, null);
        this.listView = listView;
        initViews();
    }

    private void initViews() {
        handler = new HandlerHelper.MessageHandler(this);
        headLayout = (LinearLayout) rootView.findViewById(R.id.ll_head);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);

        titleImage = (ETNetworkImageView) rootView.findViewById(R.id.img_title);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.ll_content);

        bannerView = (ETBannerView) rootView.findViewById(R.id.bannerView);
        bannerView.setAutoPlay(true);
        bannerView.setScrollParents(null, listView);
        bannerView.setIndicatorListener(new ETBannerView.IndicatorListener() {
            @Override
            public void onPageSelected(int i) {
                try {
                    // Dots are recoloured only when they are visible: the current page gets the
                    // theme colour and the others grey.
                    if (indicatorLayout.getVisibility() == View.VISIBLE) {
                        for (int k = 0; k < indicatorLayout.getChildCount(); k++) {
                            View view = indicatorLayout.getChildAt(k);
                            ((CustomCircleView) view).setRoundColor(i == k ? AppConfig.themeColor : activity.getResources().getColor(R.color.color_BABABA));
                        }
                    }
                    // Removing the pending message before sending folds quick page changes into
                    // one exposure check, 500 ms after the last change.
                    handler.removeMessages(1000);
                    handler.sendEmptyMessageDelayed(1000, 500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // Looked up after the listener is installed; the listener reads it only when a page is
        // selected.
        indicatorLayout = (LinearLayout) rootView.findViewById(R.id.ll_pager_indicator);
    }

    @Override
    public void bindData(FindAdGroup feed, int position) {
        try {
            // A null or empty group hides the content area and returns.
            if (feed == null || feed.items.size() <= 0) {
                contentLayout.setVisibility(View.GONE);
                return;
            }
            titleImage.setBackgroundColor(AppConfig.themeColor);
            // Same group object: only the current dot's colour and each grid's theme are
            // refreshed, and the banner pages are kept.
            if (this.feed == feed) {
                int currentItem = bannerView.getmCurrentScreen();
                // Touches the dot only when the banner's current index has a matching dot.
                if (currentItem < indicatorLayout.getChildCount()) {
                    CustomCircleView view = (CustomCircleView) indicatorLayout.getChildAt(currentItem);
                    if (view != null) {
                        view.setRoundColor(AppConfig.themeColor);
                    }
                }
                int totalCount = bannerView.getChildCount();
                for (int k = 0; k < totalCount; k++) {
                    View view = bannerView.getChildAt(k);
                    if (view != null && view instanceof FindGridCard) {
                        ((FindGridCard) view).onThemeChanged();
                    }
                }
            } else {
                this.feed = feed;
                // pageSize is clamped to the item count, written back into the group; e.g.
                // pageSize 8 with 5 items becomes 5, giving one page. A pageSize of 0 makes the
                // division throw, and the catch then hides the card.
                if (this.feed.pageSize > this.feed.items.size()) {
                    this.feed.pageSize = this.feed.items.size();
                }

                // The "normal_welfare" group is shown without its header.
                if (TextUtils.equals(this.feed.key, "normal_welfare")) {
                    headLayout.setVisibility(View.GONE);
                } else {
                    headLayout.setVisibility(View.VISIBLE);
                }
                titleView.setText(feed.title);

                contentLayout.setVisibility(View.VISIBLE);
                bannerView.removeAllViews();
                indicatorLayout.removeAllViews();
                ArrayList<View> scrollAds = new ArrayList<>();
                int count = this.feed.items.size();
                // Ceiling division: 10 items with pageSize 4 give 10/4 = 2 pages, plus 1 for the
                // remainder of 2, so 3 pages.
                int pages = count / this.feed.pageSize;
                if (count % this.feed.pageSize != 0) {
                    pages += 1;
                }
                for (int i = 0; i < pages; i++) {
                    FindGridCard itemView = new FindGridCard(activity);
                    int start = i * this.feed.pageSize;
                    // end is capped at count, so in that example the last page covers items 8 and
                    // 9.
                    int end = (i + 1) * this.feed.pageSize > count ? count : (i + 1) * this.feed.pageSize;
                    // subList is a view of the group's list; copying it gives each grid its own
                    // list, which setData's identity check treats as new.
                    List<FindAdItem> adItems = this.feed.items.subList(start, end);
                    // Each grid gets the card position, page size, group key and page index i to
                    // build its position strings.
                    itemView.setData(new ArrayList<FindAdItem>(adItems), position, this.feed.pageSize, this.feed.key, i);
                    scrollAds.add(itemView.getCardView());
                    indicatorLayout.addView(createIndicatorDot(i));
                }
                bannerView.setADCustomView(scrollAds);
                // The dots are shown only when there is more than one page.
                indicatorLayout.setVisibility(pages <= 1 ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while binding hides the content area.
            contentLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public View getCardView() {
        // Tags the root view with this card, so code holding the view can get back to the card.
        rootView.setTag(this);
        return rootView;
    }

    private View createIndicatorDot(int index) {
        CustomCircleView imageView = new CustomCircleView(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                CommonUtils.dip2px(activity, 6.0F), CommonUtils.dip2px(activity, 6.0F));
        lp.leftMargin = CommonUtils.dip2px(activity, 8.0F);
        imageView.setLayoutParams(lp);
        // The first dot starts in the theme colour to match the first page.
        imageView.setRoundColor(index == 0 ? AppConfig.themeColor : activity.getResources().getColor(R.color.color_BABABA));
        return imageView;
    }


    /**
     * 统计Banner在可见区域内的曝光
     */
    public void adjustBannerHeight() {
        try {
            // The visible band runs from the status bar plus the 46dp title bar down to the screen
            // height.
            int top = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 46.0F);
            int bottom = AppConfig.screenHeight;
            ExposureTracker.trackExposure(bannerView, top, bottom);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void handlerMessage(Message message) {
        // Only message 1000, sent after a page change, is handled.
        if (message.what == 1000) {
            adjustBannerHeight();
        }
    }
}
