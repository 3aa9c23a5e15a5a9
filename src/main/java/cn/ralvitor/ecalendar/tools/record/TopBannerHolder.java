/*
 * Drives an auto-scrolling header banner whose pages are either image ads or countdown cards for
 * events. setBannerItems builds one page view per item, hands them to the banner view and rebuilds
 * the dot indicators. The indicator listener then keeps the dots, bannerLayout's event data and
 * the exposure check in step with the visible page, and sends page taps to an ad opener or to the
 * event handler. bannerItems is shared by the build code and both callbacks, which do nothing
 * until items have been set.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.ExtraEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.customviews.ETBannerView;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.ExposureTracker;
import cn.ralvitor.ecalendar.tools.notice.NoticeCountDownView;

import java.util.ArrayList;
import java.util.Calendar;

public class TopBannerHolder {
    private Activity activity;
    private View rootView;
    private ETBannerView banner;
    private LinearLayout indicatorLayout;
    private ETADLayout bannerLayout;
    /**
     * Items behind the current pages; banner page i, dot i and list element i all refer to the
     * same item.
     */
    private ArrayList<AdBean> bannerItems;

    public TopBannerHolder(Activity activity) {
        this.activity = activity;
        initViews();
    }

    public View getRootView() {
        return rootView;
    }

    public void attachToList(ViewGroup autoRefreshLayout, ListView listView) {
        banner.setParentViews(autoRefreshLayout, listView);
    }

    private void initViews() {
        rootView = LayoutInflater.from(activity).inflate(R.layout.noticemanager_topic_banner, null);
        bannerLayout = (ETADLayout) rootView.findViewById(R.id.bannerlayout);
        // Height is 8/25 of screen width, e.g. a 1080 px wide screen gives 8640 / 25 = 345 px
        // after integer division.
        bannerLayout.setLayoutParams(
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppConfig.screenWidth * 8 / 25));
        indicatorLayout = (LinearLayout) rootView.findViewById(R.id.apps_indicator);
        banner = (ETBannerView) rootView.findViewById(R.id.apps_banner);
        banner.setADLongTime(5000);
        banner.setIndicatorListener(new ETBannerView.IndicatorListener() {
            @Override
            public void onIndicatorChanged(int index) {
                if (null == bannerItems)
                    return;
                int len = bannerItems.size();
                // Indices at or past the item count are ignored so no item or dot is read past the
                // list.
                if (index < len) {
                    for (int j = 0; j < len; j++) {
                        ImageView iv = (ImageView) indicatorLayout.getChildAt(j);
                        // A missing dot stops the update, e.g. with one item no dots exist, so the
                        // loop returns at j 0 and that item's event data comes only from
                        // refreshBanner.
                        if (null == iv)
                            return;
                        if (j == index) {
                            iv.setImageResource(R.drawable.banner_point_g_sel);
                        } else {
                            iv.setImageResource(R.drawable.banner_point_g_bg);
                        }
                    }
                    // Countdown pages carry no ad data, so event data, stats position and exposure
                    // are updated only for ad pages; the stats position is one-based, e.g. index 2
                    // gives "-1.1.3".
                    if (!bannerItems.get(index).isCountdown) {
                        bannerLayout.setAdEventData(bannerItems.get(index).id, 22, bannerItems.get(index).adPosition);
                        bannerLayout.setStatsPosition("", "-1.1." + (index + 1), "");
                        adjustBannerHeight();
                    }
                }
            }

            @Override
            public void onIndicatorClicked(int index) {
                if (bannerItems != null && index < bannerItems.size()) {
                    if (bannerItems.get(index).isCountdown) {
                        ExtraEvent event = bannerItems.get(index).countdownEvent;
                        if (event != null) {
                            // The event's display date is set to its own event date before it is
                            // handed to the handler.
                            event.displayYear = event.eventYear;
                            event.displayMonth = event.eventMonth;
                            event.displayDate = event.eventDay;
                            new ItemActionHandler(activity).onItemClick(event);
                        }
                    } else {
                        bannerLayout.openAd(bannerItems.get(index));
                    }
                }
            }
        });
    }

    /**
     * Resume and pause just delegate to starting and stopping auto-scroll.
     */
    public void resumeBanner() { startBanner(); }

    public void pauseBanner() { stopBanner(); }

    public void startBanner() {
        banner.startAutoScroll();
    }

    public void stopBanner() {
        banner.stopAutoScroll();
    }

    public void setBannerVisible(boolean visible) {
        bannerLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setBannerItems(ArrayList<AdBean> banners) {
        refreshBanner(banners);
    }

    private void refreshBanner(ArrayList<AdBean> banners) {
        // Null or empty input only hides the banner and leaves the previous bannerItems in place.
        if (null == banners || banners.size() == 0) {
            bannerLayout.setVisibility(View.GONE);
        } else {
            bannerLayout.setVisibility(View.VISIBLE);
            this.bannerItems = banners;

            int len = bannerItems.size();
            if (len > 0) {
                View[] views = new View[len];
                for (int i = 0; i < len; i++) {
                    AdBean aditem = bannerItems.get(i);
                    // Ad pages load the banner image and show a title that is hidden when blank.
                    if (!aditem.isCountdown) {
                        views[i] = LayoutInflater.from(activity).inflate(R.layout.noticemanager_head_banner_item_view,
                                null);
                        ETNetworkImageView imaview = (ETNetworkImageView) views[i].findViewById(R.id.iv_bg);
                        TextView title = (TextView) views[i].findViewById(R.id.tv_title);
                        imaview.loadImage(aditem.bannerImageUrl, -1);
                        if (TextUtils.isEmpty(aditem.title)) {
                            title.setVisibility(View.GONE);
                        } else {
                            title.setVisibility(View.VISIBLE);
                            title.setText("" + aditem.title);
                        }
                    } else {
                        views[i] = LayoutInflater.from(activity).inflate(
                                R.layout.noticemanager_head_banner_countdown_view, null);
                        NoticeCountDownView ncdv = (NoticeCountDownView) views[i].findViewById(R.id.ncd_countdown);
                        if (aditem.countdownEvent != null) {
                            Calendar sTime = Calendar.getInstance();
                            // When isNormal is 1 the event fields are used directly as a solar
                            // date; otherwise they go through nongliToGongli first, and Calendar's
                            // zero-based month takes the minus one in both cases.
                            if (aditem.countdownEvent.isNormal == 1) {
                                sTime.set(aditem.countdownEvent.eventYear, aditem.countdownEvent.eventMonth - 1,
                                        aditem.countdownEvent.eventDay, aditem.countdownEvent.eventHour,
                                        aditem.countdownEvent.eventMinute, 0);
                            } else {
                                long[] l = new CnNongLiManager().nongliToGongli(aditem.countdownEvent.eventYear,
                                        aditem.countdownEvent.eventMonth, aditem.countdownEvent.eventDay,
                                        false);
                                sTime.set((int) l[0], (int) l[1] - 1, (int) l[2], aditem.countdownEvent.eventHour,
                                        aditem.countdownEvent.eventMinute, 0);
                            }
                            String str = "";
                            // Subcategories 1003 and 1004 append a year count from eventYear minus
                            // syear, skipped when syear is 0; 5019 appends a fixed suffix; any
                            // other subcategory appends nothing.
                            if (aditem.countdownEvent.subCatId == 1003) {
                                if (aditem.countdownEvent.syear != 0)
                                    str = CommonUtils.formatYearCount(
                                            aditem.countdownEvent.eventYear - aditem.countdownEvent.syear,
                                            aditem.countdownEvent.subCatId);
                            } else if (aditem.countdownEvent.subCatId == 1004) {
                                if (aditem.countdownEvent.syear != 0)
                                    str = CommonUtils.formatYearCount(
                                            aditem.countdownEvent.eventYear - aditem.countdownEvent.syear,
                                            aditem.countdownEvent.subCatId);
                            } else if (aditem.countdownEvent.subCatId == 5019) {
                                str = "起飞";
                            }
                            ncdv.setTitle(
                                    activity.getResources().getString(R.string.notice_time) + " "
                                            + aditem.countdownEvent.title + str);
                            // The countdown target is the event's date and time, with seconds
                            // zeroed, as epoch milliseconds.
                            ncdv.setTime(sTime.getTimeInMillis());
                        } else {
                            // Without an event the card gets only the notice-time title and no
                            // target time.
                            ncdv.setTitle(activity.getResources().getString(R.string.notice_time));
                        }
                    }
                }
                banner.setVisibility(View.VISIBLE);
                banner.setADCustomView(views);
                // Only the first page's event data is set here, because the indicator listener
                // covers later pages; the height check is posted to run 100 ms later through the
                // root view.
                if (len > 0 && !bannerItems.get(0).isCountdown) {
                    bannerLayout.setAdEventData(bannerItems.get(0).id, 22, bannerItems.get(0).adPosition);
                    bannerLayout.setStatsPosition("", "-1.1.1", "");
                    rootView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adjustBannerHeight();
                        }
                    }, 100);
                }
                // Old dots are always removed; new ones are added only for two or more items, the
                // first one selected.
                indicatorLayout.removeAllViews();
                if (len > 1) {
                    // Each dot gets 2 dp of horizontal padding on both sides.
                    int px = CommonUtils.dip2px(ApplicationManager.sContext, 2f);
                    for (int i = 0; i < len; i++) {
                        ImageView iv = new ImageView(activity);
                        if (i == 0) {
                            iv.setImageResource(R.drawable.banner_point_g_sel);
                        } else {
                            iv.setImageResource(R.drawable.banner_point_g_bg);
                        }
                        iv.setPadding(px, 0, px, 0);
                        indicatorLayout.addView(iv);
                    }
                }
            }
        }
    }

    public void adjustBannerHeight() {

        try {
            // The area above the banner is taken as status bar height plus 46 dp, and it is passed
            // with the screen height to the exposure check.
            int tabHeight = CommonUtils.getStatusBarHeight(activity) + CommonUtils.dip2px(activity, 46f);
            int stateHeight = AppConfig.screenHeight;
            ExposureTracker.trackExposure(bannerLayout, tabHeight, stateHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
