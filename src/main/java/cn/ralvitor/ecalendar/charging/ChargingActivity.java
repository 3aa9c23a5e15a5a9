/*
 * Shows a pager over the lock screen whose first page holds the time, the solar and lunar date,
 * and the battery level. A second page with the day's feed exists only for style 1. One receiver
 * keeps the first page current on time ticks and battery changes, and closes the activity when
 * power is disconnected. Background color, image and text color all come from ChargingPreferences.
 */
package cn.ralvitor.ecalendar.charging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.life.TodayListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The charging screen over the lock screen: page 0 shows the time, the date with its lunar date
 * and the battery level; page 1 (style 1) the day's feed, whose charging entry leads back to page
 * 0. It closes when the charger is pulled.
 */
public class ChargingActivity extends EFragmentActivity {
    private ViewPager viewPager;
    private TextView timeText, dateText, batteryText;
    private TodayListView todayListView;

    /**
     * Handles all three registered actions. Anything other than power-off or a battery change is
     * the minute tick, which refreshes the time.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                close();
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                showBattery(intent);
            } else {
                showTime();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the window show above the keyguard and dismiss it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        ChargingPreferences prefs = ChargingPreferences.getInstance(this);
        final ArrayList<View> pages = new ArrayList<View>();
        pages.add(buildStatusPage(prefs));
        // The page list is fixed here; the adapter below never changes its count afterwards.
        if (prefs.getStyle() == 1) {
            todayListView = new TodayListView(this);
            pages.add(todayListView.getRootView());
        }
        viewPager = new ViewPager(this);
        viewPager.setBackgroundColor(prefs.getBgColor());
        String bg = prefs.getBgImage();
        // The image is used only when the path is non-empty and the file exists. It then replaces
        // the plain color set just above.
        if (!TextUtils.isEmpty(bg) && new File(bg).exists()) {
            viewPager.setBackground(new android.graphics.drawable.BitmapDrawable(getResources(), BitmapFactory.decodeFile(bg)));
        }
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            // Pages are created once and reused. destroyItem removes a page from the container so
            // it can be added again later, because a view can have only one parent.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        setContentView(viewPager);
        IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Battery changes are sticky, so registering returns the latest battery intent and the
        // level can be shown at once instead of waiting for the next change.
        Intent battery = registerReceiver(receiver, filter);
        // The pages were built first because showTime and showBattery write into the text views
        // that buildStatusPage creates.
        showTime();
        if (battery != null) {
            showBattery(battery);
        }
    }

    private View buildStatusPage(ChargingPreferences prefs) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        page.setPadding(0, CommonUtils.dip2px(this, 80f), 0, 0);
        // These fields are assigned only here, so buildStatusPage has to run before any display
        // update.
        timeText = addText(page, 56, prefs.getTextColor());
        dateText = addText(page, 16, prefs.getTextColor());
        batteryText = addText(page, 18, prefs.getTextColor());
        return page;
    }

    private TextView addText(LinearLayout parent, int sp, int color) {
        TextView tv = new TextView(this);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        parent.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return tv;
    }

    private void showTime() {
        Calendar c = Calendar.getInstance();
        timeText.setText(CommonUtils.formatTwoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":"
                + CommonUtils.formatTwoDigits(c.get(Calendar.MINUTE)));
        int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
        // The result is read as index 1 lunar month and index 2 lunar day, both 1-based (hence the
        // -1 when naming them), and a nonzero index 6 marks a leap month.
        long[] lunar = new CnNongLiManager().calGongliToNongli(y, m, d);
        String lunarText = (lunar[6] != 0 ? "闰" : "") + CnNongLiManager.lunarMonth[(int) lunar[1] - 1]
                + CnNongLiManager.lunarDate[(int) lunar[2] - 1];
        dateText.setText(m + "月" + d + "日 " + lunarText);
    }

    private void showBattery(Intent battery) {
        // The level is converted to a percentage of scale: level 45 with scale 50 shows 90%. A
        // missing level (-1) or a zero scale leaves the text unchanged.
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level >= 0 && scale > 0) {
            batteryText.setText("充电中 " + (level * 100 / scale) + "%");
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public boolean isNeedUserInputPsw() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The feed page exists only in style 1, so it gets its resume and destroy calls only then.
        if (todayListView != null) {
            todayListView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Unregistering is guarded, so a failure here is printed and the feed and the base
            // class still get their destroy calls.
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (todayListView != null) {
            todayListView.onDestroy();
        }
        super.onDestroy();
    }
}
