/*
 * Loads the reminder screen's item and its promotion and hands each result to a RemindView. Each
 * public load method does its work on the calling thread, then post() queues the view callback on
 * the main looper, skipping it when the activity is already finishing. A null item goes to
 * onDataDeleted and a null promotion to onNoticeEmpty. The notice and festival lookups read the
 * same ad position and differ only in the key and in how one ad is picked; the category lookup
 * asks for that position's ugc ads and takes the first.
 */
package cn.ralvitor.ecalendar.remind;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.EventInfo;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.psea.sdk.PeacockManager;

/**
 * Loads what the reminder screen shows. The load methods run on the caller's (background)
 * thread; the answers are handed to the RemindView on the main thread.
 */
public class RemindPresenter {
    /** Ad position of the promotions shown on the reminder screen. */
    private static final int AD_POSITION = 28;

    private final RemindView view;
    private final Activity activity;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whatever thread the load ran on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public RemindPresenter(RemindView view, Activity activity) {
        this.view = view;
        this.activity = activity;
    }

    public void loadRemind(int id) {
        // The database read happens on the calling thread; only the view callback is posted.
        final CalendarEvent event = RemindDataLoader.loadEvent(activity.getApplicationContext(), id);
        post(new Runnable() {
            @Override
            public void run() {
                if (event == null) {
                    view.onDataDeleted();
                } else {
                    view.onRemindDataLoaded(event);
                }
            }
        });
    }

    public void loadPublicNotice(int id) {
        final EventInfo notice = RemindDataLoader.loadPublicNotice(activity.getApplicationContext(), id);
        post(new Runnable() {
            @Override
            public void run() {
                if (notice == null) {
                    view.onDataDeleted();
                } else {
                    view.onRemindDataLoaded(notice);
                }
            }
        });
    }

    /** The promotion attached to a public notice (its server id). */
    public void loadAdByNoticeId(long noticeId) {
        AdBean found = null;
        // The first ad whose itemId equals noticeId is picked; if none matches, found stays null
        // and the view gets onNoticeEmpty.
        for (AdBean ad : loadAds("notice")) {
            if (ad.itemId == noticeId) {
                found = ad;
                break;
            }
        }
        answer(found);
    }

    /** The promotion running on the festival's day (timeMillis falls within its window). */
    public void loadAdByDate(long timeMillis) {
        AdBean found = null;
        for (AdBean ad : loadAds("festival")) {
            // Both ends of the window count, so a timeMillis equal to startTime or endTime
            // matches.
            if (ad.startTime <= timeMillis && ad.endTime >= timeMillis) {
                found = ad;
                break;
            }
        }
        answer(found);
    }

    /** The promotion for birthdays, anniversaries and memorial days (subCatId 1003-1005). */
    public void loadAdByCategory(int subCatId) {
        PeacockManager peacock = PeacockManager.getInstance(activity.getApplicationContext(), AppConfig.peacockAppKey);
        AdList list = AdList.parse(peacock.getUgcADFromNet(activity.getApplicationContext(), AD_POSITION, "ugc", subCatId),
                AppPreferences2.getInstance(activity));
        // Only the first ad returned for the category is used; an empty list answers
        // onNoticeEmpty.
        answer(list.ads.isEmpty() ? null : list.ads.get(0));
    }

    private java.util.ArrayList<AdBean> loadAds(String key) {
        PeacockManager peacock = PeacockManager.getInstance(activity.getApplicationContext(), AppConfig.peacockAppKey);
        return AdList.parse(peacock.getCommonADJSONData(activity.getApplicationContext(), AD_POSITION, key, false),
                AppPreferences2.getInstance(activity)).ads;
    }

    private void answer(final AdBean ad) {
        post(new Runnable() {
            @Override
            public void run() {
                if (ad == null) {
                    view.onNoticeEmpty();
                } else {
                    view.onNoticeLoaded(ad);
                }
            }
        });
    }

    private void post(Runnable r) {
        // The finishing state is checked when posting, not when the runnable later runs.
        if (activity.isFinishing()) {
            return;
        }
        mainHandler.post(r);
    }
}
