/*
 * Helpers for night mode. One starts or stops an animated GIF drawable. The other picks the newest
 * cached life background on a worker thread. The loader expands each cached entry into one entry
 * per day it covers, keeps the first entry met for each day, and sorts them by date. It posts the
 * last one to the caller's handler as message what 0, and posts nothing when no entry qualifies.
 */
package cn.ralvitor.ecalendar.night;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import cn.ralvitor.ecalendar.bean.DateBean;
import cn.ralvitor.ecalendar.bean.LifeTimeMainBgBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.network.LifeCycleLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import pl.droidsonroids.gif.GifImageView;

public class NightUtils {

    /**
     * Does nothing for a null view or a drawable that is not Animatable, such as a static image.
     */
    public static void setGifPlaying(GifImageView gifImageView, boolean playing) {

        if (gifImageView != null) {
            Drawable drawable = gifImageView.getDrawable();
            if (drawable instanceof Animatable) {
                if (!playing) {
                    ((Animatable) drawable).stop();
                } else {
                    ((Animatable) drawable).start();
                }
            }
        }
    }

    /**
     * 获取最新的生活图集
     */
    public static void loadLatestLifeBg(final Context context, final Handler handler) {
        // Runs off the calling thread; the result reaches the handler's thread through its message
        // queue.
        ApplicationManager.getInstance().executeInBackground(new Runnable() {
            @Override
            public void run() {
                LifeCycleLoader loader = new LifeCycleLoader();
                ArrayList<LifeTimeMainBgBean> originList = loader.getCachedMainBgs(context);

                if (originList != null && originList.size() > 0) {

                    ArrayList<LifeTimeMainBgBean> list = new ArrayList<>();
                    ArrayList<Long> longList = new ArrayList<>();

                    Calendar calendar = Calendar.getInstance();
                    // Sets the calendar to 23:59 today, keeping the current seconds and
                    // milliseconds; MONTH + 1 - 1 leaves the month unchanged.
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1 - 1, calendar.get(Calendar.DAY_OF_MONTH), 23, 59);
                    long maxDate = calendar.getTimeInMillis();

                    /**
                     *
                     * 解析图集，按日期排序
                     *
                     */
                    for (int i = 0; i < originList.size(); i++) {
                        LifeTimeMainBgBean bg = originList.get(i);

                        /** 开始日期晚于当天的不用处理 **/
                        if(bg.startTime > maxDate) {
                            continue;
                        }

                        // Every day from startTime to endTime becomes its own entry sharing the
                        // same raw data, so a three-day entry yields three. Entries starting after
                        // today are skipped, but days after today inside a range that starts
                        // earlier are still kept.
                        ArrayList<DateBean> dates = CommonUtils.getDaysBetween(bg.startTime, bg.endTime);
                        if (dates.size() > 1) {
                            for (int j = 0; j < dates.size(); j++) {
                                LifeTimeMainBgBean newBg = new LifeTimeMainBgBean();
                                newBg.setRawData(bg.getRawData());
                                newBg.date = dates.get(j);

                                // longList holds the day timestamps already taken, so a later
                                // cached entry covering the same day is dropped.
                                if (!longList.contains(newBg.date.time)) {
                                    longList.add(newBg.date.time);
                                    list.add(0, newBg);
                                }
                            }
                        } else {
                            bg.date = dates.get(0);

                            if (!longList.contains(bg.date.time)) {
                                longList.add(bg.date.time);
                                list.add(0, bg);
                            }
                        }
                    }

                    if (list.size() > 0) {

                        // Ascending by day timestamp, with a null date comparing equal; this makes
                        // the insert-at-front order above irrelevant.
                        Collections.sort(list, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareDates((LifeTimeMainBgBean) o1, (LifeTimeMainBgBean) o2);
                            }

                            public int compareDates(LifeTimeMainBgBean ei1, LifeTimeMainBgBean ei2) {
                                if (ei1.date == null || ei2.date == null) return 0;
                                if (ei1.date.time < ei2.date.time)
                                    return -1;
                                else if (ei1.date.time > ei2.date.time)
                                    return 1;
                                else
                                    return 0;
                            }

                        });

                        // The last element is the entry with the latest day, sent as message what
                        // 0 with the bean as its object.
                        LifeTimeMainBgBean bg = list.get(list.size() - 1);
                        handler.obtainMessage(0, bg).sendToTarget();
                    }
                }
            }
        });
    }
}
