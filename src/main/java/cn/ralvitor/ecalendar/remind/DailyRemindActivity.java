/*
 * Shows a full-screen daily reminder, optionally over the lock screen, with a clock, a date and
 * lunar date line, today's weather and air quality, a background image and motto from an ad feed,
 * and today's upcoming notices. onResume and a registered receiver re-run the loaders when the
 * minute, date, time zone or network changes. Each loader fills fields and then posts a message to
 * the main-looper handler: 1 for weather, 2 for background and motto, 3 for notices. The handler
 * copies those fields into views. Sliding the unlock view either opens the main calendar and
 * closes, or hides itself to reveal the embedded today list, depending on the stored remind style.
 * An optional ring service runs while the reminder is up and is stopped on unlock or finish.
 */
package cn.ralvitor.ecalendar.remind;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.LoadingView2;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AdList;
import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.charging.ChargingActivity;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppStartTask;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.GlobalState;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.common.WeatherIconUtil;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkCustomView;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.service.RingService;
import cn.ralvitor.ecalendar.settings.RemindSettingActivity;
import cn.ralvitor.ecalendar.tools.life.TodayListView;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;
import cn.ralvitor.ecalendar.tools.notebook.RecordsDetailsActivity;
import cn.ralvitor.ecalendar.tools.notice.FestivalDetailActivity;
import cn.ralvitor.ecalendar.tools.notice.NoticeDetailActivity;
import cn.ralvitor.ecalendar.tools.notice.festival.FestivalDetailWebActivity;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;
import cn.ralvitor.eloader.image.ETNetCustomView;
import cn.psea.sdk.PeacockManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyRemindActivity extends EFragmentActivity implements View.OnClickListener {

    /**
     * Created lazily by the first requestWeather and reused through refresh(1) afterwards, so only
     * one callback is ever attached.
     */
    private AppStartTask weatherLoader;

    /**
     * Its visibility is the main mode switch: VISIBLE means the slide-to-unlock face is up, GONE
     * means the user has unlocked and the embedded list shows; the receiver, onResume and
     * onBackPressed all branch on it.
     */
    private UnLockView unlockView;
    private View closeView;
    private View settingView;
    private View weatherContainer;
    private View timeContainer;
    private ImageView slideUpEntryView;
    private ETNetworkCustomView weatherIconView;
    private TextView timeHourView;
    private TextView timeMinuteView;
    private TextView dateInfoView;
    private TextView areaTextView;
    private TextView weatherTextView;
    private TextView aqiTextView;
    private TextView mottoView;
    private ETNetworkCustomView backgroundView;
    private ListView noticeListView;
    /**
     * Built only when remindStyle is not 1, so it stays null in that style and every use is
     * null-checked.
     */
    private TodayListView adManager;

    /**
     * These weather fields are written by the weather callback and read on the main thread by
     * refreshWeatherView after message 1; they keep their previous values when a load yields
     * nothing.
     */
    private int weatherIconRes = R.drawable.weather_no;
    private String weatherDesc;
    private String aqiText;
    private int aqiBackgroundRes;
    private String areaText;
    private AnimationDrawable slideAnimation;
    /**
     * Read once in onCreate to decide whether to start the ring service; the code that stops the
     * service re-reads the setting instead of this field.
     */
    private int ringMode;
    private String currentDateTime = "";
    /**
     * Holds the "HH:mm" part of the last formatted time; onResume compares a fresh value with it,
     * so a resume within the same minute skips all reloads, while the first resume (null) always
     * loads.
     */
    private String currentTime;
    /**
     * This field and mottoText are reset, then possibly overwritten, by loadDropScreenAd's
     * background task, and read by refreshBackground after message 2.
     */
    private String bgImageUrl;
    private String mottoText;
    /**
     * Set by refreshDate with a 1-based month and read by loadNotices as the day to query; they
     * are 0 until refreshDate first runs.
     */
    private int year, month, day;

    /**
     * Caps the rows the notice adapter reports; a longer list gets a "more" footer instead.
     */
    private final int maxNoticeCount = 3;
    private List<CalendarEvent> noticeList = new ArrayList<>();
    private View noticeMoreFooter;
    /**
     * Stamped by requestWeather; the per-minute tick uses it to re-fetch weather at most about
     * every five minutes.
     */
    private long lastRefreshTime = 0;
    /**
     * Style 1 makes unlocking open the main calendar and skips building the embedded list; any
     * other value reveals the list on unlock.
     */
    private int remindStyle;
    /**
     * While false, the receiver ignores every broadcast, including the home and recent-apps close
     * check.
     */
    private boolean isResumed = false;
    private Handler handler;
    /**
     * This field, showWhenLocked and closedByUser together decide in onDestroy whether to relaunch
     * the screen.
     */
    private long createTime = 0;
    private boolean showWhenLocked = true;
    /**
     * Set only by close(), so destruction through any other path leaves it false.
     */
    private boolean closedByUser = false;

    /**
     * Keeps the screen current on time, date, zone and network changes, reloads weather on the
     * app's weather-update broadcast, and closes on home or recent-apps.
     */
    private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isResumed) {
                return;
            }
            switch (intent.getAction()) {
                // The clock, weather and ad are refreshed in every state; the date line and
                // notices only while the unlock face that shows them is visible, with refreshDate
                // first because loadNotices queries its fields.
                case Intent.ACTION_DATE_CHANGED:
                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_TIMEZONE_CHANGED:
                    currentTime = formatCurrentTime();
                    requestWeather();
                    loadDropScreenAd();
                    if (unlockView != null && unlockView.getVisibility() == View.VISIBLE) {
                        refreshDate();
                        updateLunarDate();
                        loadNotices();
                    }
                    break;
                case Intent.ACTION_TIME_TICK:
                    // Per-minute ticks are ignored once unlocked, so the clock views stop updating
                    // then.
                    if (unlockView == null || unlockView.getVisibility() != View.VISIBLE) {
                        return;
                    }
                    currentTime = formatCurrentTime();
                    // Five minutes is 300000 ms; if the last request was at 10:00:30, the 10:05
                    // tick is 270000 ms later and skipped, and the 10:06 tick at 330000 ms
                    // re-fetches.
                    if ((System.currentTimeMillis() - lastRefreshTime) > 5 * 60 * 1000) {
                        requestWeather();
                    }
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    // The extra defaults to false, so a broadcast without it counts as connected
                    // and triggers the reloads.
                    boolean isUnavailable = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    if (!isUnavailable) {
                        requestWeather();
                        loadDropScreenAd();
                        loadNotices();
                    }
                    break;
                case "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE":
                    requestWeather();
                    // falls through to the home/recents check
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    // Calling equals on the literals keeps a missing extra (null) from throwing;
                    // any other reason leaves the screen open.
                    String reason = intent.getStringExtra("reason");
                    if ("homekey".equals(reason) || "recentapps".equals(reason)) {
                        close();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turned on for the lifetime of this screen and turned off again in onDestroy.
        ApplicationManager.sLoggingEnabled = true;
        setContentView(R.layout.activity_daily_remind);
        // Stamp used by onDestroy to tell a destruction within 2 seconds of creation.
        createTime = System.currentTimeMillis();
        // Defaults to true; the relaunch in onDestroy passes false, so the second instance skips
        // FLAG_SHOW_WHEN_LOCKED and cannot relaunch again.
        showWhenLocked = getIntent().getBooleanExtra("isActivityShowWhenLocked", true);
        Window window = getWindow();
        if (showWhenLocked) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        // Turning the screen on is requested even when not shown over the lock screen; onPause
        // clears this flag 500 ms later.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // From KitKat, the immersive flag keeps the navigation bar hidden after the user touches
        // the screen; older versions only hide it, and it returns on touch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
        } else {
            layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        window.setAttributes(layoutParams);
        // Main-looper handler that turns the loaders' message codes into view updates, so
        // background callbacks never touch views directly.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        refreshWeatherView();
                        break;
                    case 2:
                        refreshBackground();
                        break;
                    case 3:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateNoticeList();
                            }
                        });
                        break;
                }
            }
        };
        // Both settings are read once here; changing them in the settings screen does not alter
        // this instance's ring start or unlock style.
        ringMode = settingsPrefs.getDailyRemindRing();
        remindStyle = settingsPrefs.getDailyRemindStyle();
        unlockView = findViewById(R.id.daily_remind_container);
        slideUpEntryView = findViewById(R.id.slide_up_entry_view);
        backgroundView = findViewById(R.id.bg_view);
        noticeListView = findViewById(R.id.notice_container);
        weatherContainer = findViewById(R.id.weather_container);
        timeContainer = findViewById(R.id.time_container);
        weatherIconView = findViewById(R.id.weather_icon_view);
        closeView = findViewById(R.id.close_view);
        settingView = findViewById(R.id.setting_view);
        timeHourView = findViewById(R.id.time_hour_view);
        timeMinuteView = findViewById(R.id.time_minute_view);
        dateInfoView = findViewById(R.id.date_info_view);
        areaTextView = findViewById(R.id.area_text_view);
        weatherTextView = findViewById(R.id.weather_text_view);
        aqiTextView = findViewById(R.id.aqi_text_view);
        mottoView = findViewById(R.id.motto_view);
        Typeface tf = Typeface.createFromAsset(getResources().getAssets(), "etouch_light.ttf");
        timeHourView.setTypeface(tf);
        timeMinuteView.setTypeface(tf);
        // Position i indexes noticeList directly, which matches because the adapter rows are the
        // list's first entries; the footer has its own click listener, routed to onClick.
        noticeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                StatisticsUtils.logEvent("click", -203, 18, 0, "", "");
                // The detail screen is started before close() so the reminder disappears behind
                // it.
                openNoticeDetail(noticeList.get(i));
                close();
            }
        });
        weatherContainer.setOnClickListener(this);
        timeContainer.setOnClickListener(this);
        closeView.setOnClickListener(this);
        settingView.setOnClickListener(this);
        unlockView.setScrollOnListener(new UnLockView.UnLockScrollListener() {
            // 50 dp in pixels; for example, at a density of 3.0 it is 150 px.
            int threshold = CommonUtils.dip2px(getApplicationContext(), 50);

            @Override
            public void onUnlock() {
                // In style 1 the unlock gesture replaces the reminder with the main calendar
                // instead of revealing the embedded list.
                if (remindStyle == 1) {
                    Intent calendarIntent = new Intent(DailyRemindActivity.this, ECalendar.class);
                    calendarIntent.putExtra(ECalendar.FROM_CLASS_NAME, DailyRemindActivity.class.getName());
                    startActivity(calendarIntent);
                    close();
                    return;
                }
                // Hiding the face exposes the list view added beneath it at index 0 in root, which
                // is then told it is shown and resumed.
                unlockView.setVisibility(View.GONE);
                if (adManager != null) {
                    adManager.onTabShown();
                    adManager.onResume();
                }
                // Uses the current setting rather than ringMode, so a ring started earlier still
                // stops if the setting changed to 0 meanwhile.
                if (settingsPrefs.getDailyRemindRing() != 0) {
                    stopService(new Intent(DailyRemindActivity.this, RingService.class));
                }
            }

            @Override
            public void onScroll(int distance) {
                super.onScroll(distance);
                // Fires on every scroll event past the threshold, so onShow may be called
                // repeatedly during one drag.
                if (adManager != null && distance > threshold) {
                    adManager.onShow();
                }
            }

            @Override
            public void onCancel() {
            }
        });
        // The slide hint's drawable must be an AnimationDrawable, or this cast throws; onResume
        // starts it and onPause stops it.
        slideAnimation = (AnimationDrawable) slideUpEntryView.getDrawable();
        // Default background shown until loadDropScreenAd's message 2 replaces it.
        backgroundView.setImageResource(R.drawable.remind_default_bg);
        if (ringMode != 0) {
            startRingService();
        }
        // ACTION_TIME_TICK is delivered only to receivers registered in code, so it is registered
        // here; onDestroy unregisters the same receiver.
        IntentFilter filter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(timeReceiver, filter);
        // Index 0 places the list under every other child of root, so it is covered by the unlock
        // face until that is hidden.
        if (remindStyle != 1) {
            adManager = new TodayListView(this);
            adManager.setGalleryVisible(false);
            adManager.setWeatherVisible(true);
            FrameLayout root = findViewById(R.id.root);
            root.addView(adManager.getRootView(), 0);
        }
        // Marks the reminder as showing; onDestroy resets it to false.
        settingsPrefs.setDailyRemindShowing(true);
        // A live ChargingActivity found through appManager is closed, so only this screen remains.
        ChargingActivity chargingActivity = (ChargingActivity) appManager.findActivity(ChargingActivity.class);
        if (null != chargingActivity && !chargingActivity.isFinishing()) {
            chargingActivity.close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // Everything is wrapped so an exception from the loaders, the views or the animation is
        // printed instead of crashing the resume.
        try {
            if (unlockView != null && unlockView.getVisibility() == View.VISIBLE) {
                slideAnimation.start();
                // formatCurrentTime also writes the hour and minute views, so the clock updates
                // even when the minute is unchanged and the reloads are skipped.
                if (!formatCurrentTime().equals(currentTime)) {
                    // refreshDate must run before loadNotices, which queries the year, month and
                    // day it sets.
                    refreshDate();
                    currentTime = formatCurrentTime();
                    updateLunarDate();
                    requestWeather();
                    loadDropScreenAd();
                    loadNotices();
                }
                // Page-view event payload with the shown time and the ring mode.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("time", currentTime);
                    obj.put("ring", ringMode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                StatisticsUtils.logEvent("page_view", -2, 18, 1, "", obj.toString());
            } else if (adManager != null) {
                adManager.onResume();
                if (!formatCurrentTime().equals(currentTime)) {
                    currentTime = formatCurrentTime();
                    requestWeather();
                    loadDropScreenAd();
                    adManager.refresh();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen-on flag is cleared 500 ms after pausing, so a later resume of this window
        // does not turn the screen on again.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        }, 500);
        slideAnimation.stop();
        // Cleared so the receiver ignores broadcasts while paused.
        isResumed = false;
        if (adManager != null) {
            adManager.onPause();
        }
    }

    @Override
    public void close() {
        closedByUser = true;
        super.close();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        settingsPrefs.setDailyRemindShowing(false);
        ApplicationManager.sLoggingEnabled = false;
        if (null != adManager) {
            adManager.onDestroy();
        }
        // Matches the registration in onCreate.
        unregisterReceiver(timeReceiver);
        // Destroyed right after creation without the user closing it: show again, this time not over the lock screen
        if (!closedByUser && showWhenLocked && System.currentTimeMillis() - createTime < 2000) {
            // For example, destroyed 1500 ms after creation with showWhenLocked true and no
            // close() call, the screen is started again with the extra false; NEW_TASK is needed
            // because it starts from the application context.
            Intent restart = new Intent(getApplicationContext(), DailyRemindActivity.class);
            restart.putExtra("isActivityShowWhenLocked", false);
            restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(restart);
        }
    }

    @Override
    public void onClick(View v) {
        // Each target logs its own click event; the settings button leaves the reminder open, and
        // the other targets close it after opening their screen.
        switch (v.getId()) {
            case R.id.setting_view:
                StatisticsUtils.logEvent("click", -205, 18, 0, "", "");
                Intent setIntent = new Intent(this, RemindSettingActivity.class);
                setIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                setIntent.putExtra("KEY_SHOW_OTHER_SETING", false);
                startActivity(setIntent);
                break;
            case R.id.time_container:
                StatisticsUtils.logEvent("click", -201, 18, 0, "", "");
                Intent calendarIntent = new Intent(this, ECalendar.class);
                calendarIntent.putExtra(ECalendar.FROM_CLASS_NAME, DailyRemindActivity.class.getName());
                // The time and weather containers open the same main screen and differ only in
                // this extra's value.
                calendarIntent.putExtra(LoadingView2.START_ACTIVITY_EXTRA, 12);
                startActivity(calendarIntent);
                close();
                break;
            case R.id.weather_container:
                StatisticsUtils.logEvent("click", -202, 18, 0, "", "");
                Intent intent = new Intent(this, ECalendar.class);
                intent.putExtra(ECalendar.FROM_CLASS_NAME, DailyRemindActivity.class.getName());
                intent.putExtra(LoadingView2.START_ACTIVITY_EXTRA, 13);
                startActivity(intent);
                close();
                break;
            // The "more" footer added by updateNoticeList, which opens the main screen at tab
            // position 1.
            case R.id.notice_more_view:
                StatisticsUtils.logEvent("click", -203, 18, 0, "", "");
                Intent noticeIntent = new Intent(this, ECalendar.class);
                noticeIntent.putExtra(ECalendar.FROM_CLASS_NAME, DailyRemindActivity.class.getName());
                noticeIntent.putExtra("currentTabPosition", 1);
                startActivity(noticeIntent);
                close();
                break;
            case R.id.close_view:
                StatisticsUtils.logEvent("click", -204, 18, 0, "", "");
                close();
                break;
        }
    }

    @Override
    public boolean isUseGestureView() {
        return false;
    }

    @Override
    public void finish() {
        // Every finish stops the ring service when the ring setting is nonzero, whichever path
        // ended the screen.
        if (settingsPrefs.getDailyRemindRing() != 0) {
            stopService(new Intent(this, RingService.class));
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the unlock face is up; it works only after unlocking.
        if (unlockView.getVisibility() == View.GONE) {
            super.onBackPressed();
        }
    }

    private void startRingService() {
        Intent intent = new Intent(this, RingService.class).putExtra("KEY_DAILY_REMIND", true);
        // Any exception from startService is printed and the reminder continues without sound.
        try {
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the adapter over noticeList on each call; INVISIBLE rather than GONE keeps the
     * list's space in the layout when empty.
     */
    private void updateNoticeList() {
        boolean hasNotice = !noticeList.isEmpty();
        noticeListView.setVisibility(hasNotice ? View.VISIBLE : View.INVISIBLE);
        if (hasNotice) {
            noticeListView.setAdapter(new BaseAdapter() {

                @Override
                public int getCount() {
                    // Returns the smaller of the list size and the cap; five notices give three
                    // rows plus the footer.
                    return noticeList.size() <= maxNoticeCount ? noticeList.size() : maxNoticeCount;
                }

                @Override
                public CalendarEvent getItem(int i) {
                    return noticeList.get(i);
                }

                @Override
                public long getItemId(int i) {
                    return i;
                }

                @Override
                public View getView(int i, View convertView, ViewGroup viewGroup) {
                    if (null == convertView) {
                        // Row views are reused when offered; the row layout's root must be a
                        // TextView because of the cast below.
                        convertView =  getLayoutInflater().inflate(R.layout.item_daily_remind_notice, viewGroup, false);
                    }
                    TextView textView = (TextView) convertView;
                    CalendarEvent event = noticeList.get(i);
                    // The start hour and minute are passed through formatTwoDigits and joined by a
                    // colon before the title, which loadNotices already replaced with display
                    // text.
                    String begin = CommonUtils.formatTwoDigits(event.shour) + ":" + CommonUtils.formatTwoDigits(event.sminute);
                    textView.setText(begin + " " + event.title);
                    return convertView;
                }
            });
            // getFooterViewsCount keeps repeated refreshes from stacking footers; the footer is
            // removed again once the list drops to the cap or below.
            if (noticeList.size() > maxNoticeCount && noticeListView.getFooterViewsCount() == 0) {
                View view = getLayoutInflater().inflate(R.layout.footer_daily_remind_more, noticeListView, false);
                view.setOnClickListener(this);
                noticeListView.addFooterView(view);
                noticeMoreFooter = view;
            } else if (noticeList.size() <= maxNoticeCount && noticeMoreFooter != null) {
                noticeListView.removeFooterView(noticeMoreFooter);
                noticeMoreFooter = null;
            }
            StatisticsUtils.logEvent("view", -203, 18, 0, "", "");
        } else {
            // An empty list also clears the adapter, so no stale rows remain.
            noticeListView.setAdapter(null);
        }
    }

    private void refreshDate() {
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March gives 2 and is stored as 3.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }

    private void refreshWeatherView() {
        // The container hides only when all three texts are empty; if any one is set, all fields
        // are shown even if the others are still null.
        boolean hasWeather = !(TextUtils.isEmpty(aqiText) && TextUtils.isEmpty(areaText) && TextUtils.isEmpty(weatherDesc));
        weatherContainer.setVisibility(hasWeather ? View.VISIBLE : View.GONE);
        if (hasWeather) {
            weatherIconView.setImageResource(weatherIconRes);
            aqiTextView.setText(aqiText);
            // aqiBackgroundRes stays 0 until air quality is loaded, and a 0 resource removes the
            // background.
            aqiTextView.setBackgroundResource(aqiBackgroundRes);
            areaTextView.setText(areaText);
            weatherTextView.setText(weatherDesc);
        }
        if (adManager != null) {
            // The embedded list reloads its own weather each time, whether or not this screen has
            // any.
            adManager.loadWeather();
        }
    }

    private void refreshBackground() {
        // An empty URL, which loadDropScreenAd sets when no ad is active, restores the default
        // image.
        if (TextUtils.isEmpty(bgImageUrl)) {
            backgroundView.setImageResource(R.drawable.remind_default_bg);
        } else {
            backgroundView.loadImage(bgImageUrl, R.drawable.remind_default_bg, new ETNetCustomView.ImageStateListener() {
                @Override
                public void onLoaded(ETNetCustomView etNetCustomView) {
                    if (adManager != null) {
                        // A loaded image is shared with the embedded list so both use the same
                        // background.
                        adManager.setBackgroundImage(etNetCustomView.getImageBitmap());
                    }
                }

                @Override
                public void onFailed(ETNetCustomView etNetCustomView, String s) {

                }
            });
        }
        // An empty motto falls back to the same default string that loadDropScreenAd starts with.
        if (TextUtils.isEmpty(mottoText)) {
            mottoView.setText(R.string.love_time_tip);
        } else {
            mottoView.setText(mottoText);
        }
    }

    private void updateLunarDate() {
        Calendar calendar = Calendar.getInstance();
        Date curDate = calendar.getTime();
        SimpleDateFormat format = new SimpleDateFormat("MM\u6708dd\u65e5  E", Locale.CHINESE);
        String date = format.format(curDate);
        CnNongLiManager mgr = new CnNongLiManager();
        // The lunar month and day in elements 1 and 2 are 1-based, hence the -1: lunar month 1,
        // day 15 picks lunarMonth[0] and lunarDate[14].
        long lunar[] = mgr.calGongliToNongli(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        StringBuffer info = new StringBuffer();
        info.append(date).append("  ");
        // When element 6 of the result equals 1, a fixed marker glyph is inserted before the lunar
        // month.
        if ((int) lunar[6] == 1) {
            info.append("\ue699");
        }
        info.append(mgr.lunarMonth[(int) lunar[1] - 1]).append(mgr.lunarDate[(int) lunar[2] - 1]);
        dateInfoView.setText(info);
    }

    private String formatCurrentTime() {
        // In "yyyy-MM-dd HH:mm", characters 11 and 12 are the hour and 14 onward the minute: at
        // 09:07 the views get "09" and "07", and "09:07" is returned.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        Date curData = calendar.getTime();
        currentDateTime = sdf.format(curData);
        timeHourView.setText(currentDateTime.substring(11, 13));
        timeMinuteView.setText(currentDateTime.substring(14));
        return currentDateTime.substring(11);
    }

    private void requestWeather() {
        // Stamped before the load starts, so the five-minute throttle counts from the request, not
        // the result.
        lastRefreshTime = System.currentTimeMillis();
        // The area name is read from prefs immediately, so the container can show even if the load
        // fails.
        areaText = remindPrefs.getAreaName();
        if (weatherLoader == null) {
            weatherLoader = new AppStartTask(this, appManager, new AppStartTask.Callback() {
                @Override
                public void onLoaded(DailyWeather2 todayWeather) {
                    try {
                        // The result is read from the shared WeatherData rather than the
                        // callback's argument; a null value returns before message 1, so the views
                        // keep their old values.
                        WeatherData weatherData = ApplicationManager.getInstance().getWeatherData();
                        if (weatherData == null) return;
                        if (!weatherData.forecasts.isEmpty()) {
                            int today = weatherData.getTodayIndex();
                            // Today's index is checked against the forecast count before use.
                            if (today < weatherData.forecasts.size()) {
                                DailyWeather2 dayWeather = weatherData.forecasts.get(today);
                                boolean isDayWeather = CommonUtils.isDaytime(dayWeather);
                                // The low value is used as it stands, while the high value has two
                                // unit suffix forms removed and a single suffix appended; the day
                                // or night condition follows the isDaytime result.
                                weatherDesc = dayWeather.low + "/"
                                        + dayWeather.high.replace("\u00b0C", "").replace("\u2103", "") + "\u00b0  "
                                        + (isDayWeather ? dayWeather.dayWeather : dayWeather.nightWeather);
                                // Icon source, in order: the current conditions when their
                                // description is set, otherwise today's daytime fields, otherwise
                                // today's night fields.
                                if (!TextUtils.isEmpty(weatherData.weatherDesc)) {
                                    int weatherIndex = WeatherIconUtil.resolveWeatherIconId(weatherData.weatherType, weatherData.weatherDesc, isDayWeather);
                                    weatherIconRes = WeatherIconUtil.futureWeatherIcons[weatherIndex];
                                } else if (isDayWeather) {
                                    int weatherIndex = WeatherIconUtil.resolveWeatherIconId(dayWeather.dayType, dayWeather.dayWeather, CommonUtils.isDaytime(dayWeather));
                                    weatherIconRes = WeatherIconUtil.futureWeatherIcons[weatherIndex];
                                } else {
                                    int weatherIndex = WeatherIconUtil.resolveWeatherIconId(dayWeather.nightType, dayWeather.nightWeather, false);
                                    weatherIconRes = WeatherIconUtil.futureWeatherIcons[weatherIndex];
                                }
                            }
                        }
                        if (weatherData.airQuality != null) {
                            // The AQI number is followed directly by its level text, and the
                            // background is chosen from the same value.
                            aqiText = weatherData.airQuality.aqi + WeatherIconUtil.getAqiLevelTextByValue(DailyRemindActivity.this, weatherData.airQuality.aqi);
                            aqiBackgroundRes = WeatherIconUtil.getAqiBackgroundByText(weatherData.airQuality.aqi);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Sent even after a caught exception, so whatever fields did get set are
                    // shown.
                    handler.sendEmptyMessage(1);
                }
            }, 1);
        } else {
            weatherLoader.refresh(1);
        }
    }

    private void loadNotices() {
        // The shown handler is handed to the loader; every outcome, including a null day, ends
        // with message 3, so the list is redrawn or cleared.
        ApplicationManager.getInstance().loadDayData(year, month, day, false, new ApplicationManager.DayLoadListener() {
            @Override
            public void onDayLoaded(CalendarDay calendarDay, boolean isLoadedFromCache) {
                noticeList.clear();
                if (calendarDay == null || calendarDay.events == null) {
                    handler.sendEmptyMessage(3);
                    return;
                }
                Calendar calendar = Calendar.getInstance();
                for (CalendarEvent event : calendarDay.events) {
                    // Both sides are minutes since midnight, and only events starting strictly
                    // later are kept: at 14:30 (870), an event at 14:30 (870) is dropped and one
                    // at 15:00 (900) is kept.
                    int c = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                    int e = event.shour * 60 + event.sminute;
                    // only notices still ahead today
                    if (c < e) {
                        String content = "";
                        // Types 2 and 0 keep their title, falling back to the category name when
                        // it is blank; other types use the first string from AdvanceFormatter.
                        if (event.lineType == 2 || event.lineType == 0) {
                            content = event.title;
                            if (TextUtils.isEmpty(content.trim())) {
                                content = CommonUtils.getCategoryName(DailyRemindActivity.this, event.subCatId);
                            }
                        } else {
                            content = AdvanceFormatter.format(DailyRemindActivity.this, event, null)[0];
                        }
                        // The event's title is overwritten with the display text so the adapter
                        // can read it directly.
                        event.title = content;
                        noticeList.add(event);
                    }
                }
                // Ascending by start minute; the values stay within 0 to 1439, so the subtraction
                // cannot overflow.
                Collections.sort(noticeList, new Comparator() {
                    public int compare(Object obj, Object obj1) {
                        int a = ((CalendarEvent) obj).shour * 60 + ((CalendarEvent) obj).sminute;
                        int b = ((CalendarEvent) obj1).shour * 60 + ((CalendarEvent) obj1).sminute;
                        return a - b;
                    }
                });
                handler.sendEmptyMessage(3);
            }
        }, handler);
    }

    private void loadDropScreenAd() {
        // Defaults are set first, so if no ad is active, or the fetch yields none, message 2 shows
        // the default motto and background.
        mottoText = getResources().getString(R.string.love_time_tip);
        bgImageUrl = "";
        final PeacockManager peacockManager = PeacockManager.getInstance(this, AppConfig.PEACOCK_APP_KEY);
        appManager.executeInBackground(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; the result is parsed into an AdList with the settings
                // prefs.
                AdList adList = AdList.parse(peacockManager.getCommonADJSONData(ApplicationManager.sContext, 28, "drop_screen", false), settingsPrefs);
                if (adList != null && adList.ads.size() > 0) {
                    long nowTime = Calendar.getInstance().getTimeInMillis();
                    for (int i = 0; i < adList.ads.size(); i++) {
                        AdBean adBean = adList.ads.get(i);
                        // The first ad whose window contains the current time and which is not
                        // hidden wins: with ads [expired, active, active], index 1 is used.
                        if (adBean.startTime <= nowTime && adBean.endTime >= nowTime && !adBean.isHidden()) {
                            mottoText = adBean.title;
                            bgImageUrl = adBean.imageUrl;
                            break;
                        }
                    }
                }
                handler.sendEmptyMessage(2);
            }
        });
    }

    private void openNoticeDetail(CalendarEvent event) {
        String className = DailyRemindActivity.class.getName();
        // The branches are tested in order and the first match picks the detail screen, so a
        // type-2 event with subcategory 1003 never reaches the later checks.
        if (event.lineType == 2 && (event.subCatId == 1003
                || event.subCatId == 1004 || event.subCatId == 1005)) {
            Intent intentFestival = new Intent(DailyRemindActivity.this, FestivalDetailActivity.class);
            intentFestival.putExtra("dataId", event.id);
            intentFestival.putExtra("sub_catid", event.subCatId);
            intentFestival.putExtra(ECalendar.FROM_CLASS_NAME, className);
            startActivity(intentFestival);
        } else if (event.subCatId == 998 || event.subCatId == 999) {
            Intent intentFestivalWeb = new Intent(DailyRemindActivity.this, FestivalDetailWebActivity.class);
            intentFestivalWeb.putExtra("year", event.syear);
            intentFestivalWeb.putExtra("month", event.smonth);
            intentFestivalWeb.putExtra("date", event.sdate);
            intentFestivalWeb.putExtra("dataId", event.id);
            intentFestivalWeb.putExtra(ECalendar.FROM_CLASS_NAME, className);
            startActivity(intentFestivalWeb);
        } else if (event.subCatId == 5001) {
            Intent noticeIntent = new Intent(this, NoticeDetailActivity.class);
            noticeIntent.putExtra("dataId", event.id);
            noticeIntent.putExtra(ECalendar.FROM_CLASS_NAME, className);
            startActivity(noticeIntent);
        } else {
            if (event.lineType == 4) {
                Intent memoryIntent = new Intent(this, UGCDataAddActivity.class);
                memoryIntent.putExtra("selectType", 2);
                memoryIntent.putExtra("data_id", event.id);
                memoryIntent.putExtra(ECalendar.FROM_CLASS_NAME, className);
                startActivity(memoryIntent);
            } else {
                Intent noticeIntent = new Intent(this, RecordsDetailsActivity.class);
                noticeIntent.putExtra("noteId", event.id);
                noticeIntent.putExtra("isSysCalendar", event.isSysCalendar);
                noticeIntent.putExtra("sub_catid", event.subCatId);
                noticeIntent.putExtra("line_type", event.lineType);
                noticeIntent.putExtra(ECalendar.FROM_CLASS_NAME, className);
                // System calendar events must be CalendarEventBean instances, or this cast throws;
                // their source event is handed over through a static field rather than an extra.
                if (event.isSysCalendar) {
                    CalendarEventBean remindBean = (CalendarEventBean) event;
                    GlobalState.systemCalendarHelper = remindBean.sysCalendarEvent;
                }
                startActivity(noticeIntent);
            }
        }
    }
}
