/*
 * Runs a long-lived background service that turns system and app broadcasts into widget-refresh
 * broadcasts. onCreate registers ScreenReceiver and TimeTickReceiver, starts the TickHandler loop
 * and the location listener. Receivers, the location listener and the loop post numbered messages
 * to broadcastHandler, which sends the matching app broadcasts. TickHandler runs again at each
 * minute boundary, compares today with the saved date and decides whether a weather broadcast is
 * due. The static isRunning flag is set on each start command and cleared in onDestroy, and it
 * decides whether the loop reschedules itself; onDestroy also asks for the service to be started
 * again.
 */
package cn.ralvitor.ecalendar.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.bean.CityItem;
import cn.ralvitor.ecalendar.charging.ChargingPreferences;
import cn.ralvitor.ecalendar.charging.ChargingReceiver;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.MLog;
import cn.ralvitor.ecalendar.common.CalendarRepository;
import cn.ralvitor.ecalendar.common.ConfigStore;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.net.WeatherLoader;
import cn.ralvitor.ecalendar.keeplive.KeepAliveService;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.wake.EvokePreferences;
import cn.ralvitor.ecalendar.push.GetuiPushService;
import cn.ralvitor.ecalendar.push.PushIntentService;
import cn.psea.sdk.PeacockManager;

import com.igexin.sdk.PushManager;

import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends Service {
    /**
     * True from onCreate until the first tick runs; while true, a tick takes the date-change
     * branch and broadcasts a time change instead of checking weather.
     */
    private boolean initializing = false;
    private AppSettings settings = null;
    ScreenReceiver screenReceiver;
    TimeTickReceiver timeTickReceiver;
    TickHandler tickHandler;
    /**
     * Static, so it is shared by every instance; TickHandler reschedules itself only while it is
     * true.
     */
    static boolean isRunning = false;
    private ChargingPreferences chargingManager;
    /**
     * Lets onStartCommand read the wake-up extras only on the first command after onCreate.
     */
    private boolean firstStart = false;
    /**
     * Message codes: 1 announces a time change, 2 a weather update with arg1 copied into the
     * isQiangzhi extra, 4 a location change followed by a weather update, and 5 sends both widget
     * check broadcasts.
     */
    Handler broadcastHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_TimeChanged"));
                    break;
                case 2:
                    Intent i_updateweatherwidget = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE");
                    i_updateweatherwidget.putExtra("isQiangzhi", msg.arg1);
                    sendBroadcast(i_updateweatherwidget);
                    break;
                case 4:// 更新天气广播

                    Intent i_update = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.AUTO_LOCATION_CHANGED");
                    sendBroadcast(i_update);
                    // An empty message has arg1 0, so the weather broadcast that follows a
                    // location change carries isQiangzhi 0.
                    broadcastHandler.sendEmptyMessage(2);

                    break;
                case 5:
                    Intent i_update3 = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHERWIDGET.CHECK2");
                    sendBroadcast(i_update3);
                    Intent i_update4 = new Intent("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHERWIDGET.CHECK");
                    sendBroadcast(i_update4);
                    break;
            }
        }
    };

    ConfigStore.LocationListener locationListener = new ConfigStore.LocationListener() {
        @Override
        public void onLocationChanged(String province, String district, String local_citykey, String local_cityid,
                String area_cityid, String area_citykey, String code) {
            // Returns early once the GPS city is marked deleted in preferences, so a new location
            // fix does not set the city again.
            if (AppPreferences2.getInstance(MyService.this).isDelGpsCity()) {
                return;
            }
            AppSettings settings = AppSettings.getInstance(getApplicationContext());
            // An empty city id leaves the saved city, the stored weather and the loader untouched.
            if (!TextUtils.isEmpty(local_cityid)) {
                settings.setCity(local_citykey, local_cityid);
                DBManager.getInstance(getApplicationContext()).saveCurrentWeather(local_cityid, local_citykey, "", 0);
                // The weather load runs on a worker thread; message 4 is posted whether the load
                // returns or throws, so widgets still hear about the new location.
                ExecutorService fixedThreadPool = Executors.newCachedThreadPool();
                fixedThreadPool.execute(new Runnable() {
                    public void run() {
                        try {
                            WeatherLoader.loadWeather(MyService.this, local_citykey, local_cityid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        broadcastHandler.sendEmptyMessage(4);
                    }
                });
            }
        }

        @Override
        public void onCityChanged(final CityItem city) {

        }

        @Override
        public void onLocationFailed() {
            // TickHandler ignores msg.what, so this message runs a tick at once; scheduleTick
            // removes only what-0 messages, so it never cancels this one.
            tickHandler.sendEmptyMessage(3);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start the service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification();
        initializing = true;
        firstStart = true;
        screenReceiver = new ScreenReceiver();
        timeTickReceiver = new TimeTickReceiver();
        // One ScreenReceiver instance is registered once per action, so screen on/off, the
        // auto-location switch, clock changes and the reminder-state change all reach its single
        // onReceive.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        IntentFilter filter2 = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        IntentFilter filter3 = new IntentFilter("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.OPEN_OR_CLOSE_AUTO_LOCATION");
        IntentFilter filter4 = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        IntentFilter filter5 = new IntentFilter("cn.ralvitor.ecalendar_ACTION_JIEQI_REMIND_STATE_CHANGED");
        registerReceiver(screenReceiver, filter);
        registerReceiver(screenReceiver, filter2);
        registerReceiver(screenReceiver, filter3);
        registerReceiver(screenReceiver, filter4);
        registerReceiver(screenReceiver, filter5);
        // Minute ticks arrive only while this registration exists; ScreenReceiver removes it when
        // the screen goes off and adds it back when it comes on.
        IntentFilter ft = new IntentFilter(Intent.ACTION_TIME_TICK);
        registerReceiver(timeTickReceiver, ft);
        // Sends the same broadcast ScreenReceiver sends on screen-on, so widgets refresh once when
        // the service is created.
        sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGET_SCREEN_ON"));
        tickHandler = new TickHandler();
        // The first tick fires 100 ms later while initializing is still true, so it takes the
        // date-change branch and broadcasts a time change.
        tickHandler.scheduleTick(100);
        startBackgroundTask();

        registerLocationUpdates();

        // The preferences object is fetched only when the field is still null.
        if(chargingManager == null){
            chargingManager = ChargingPreferences.getInstance(this);
        }
        ChargingReceiver.register(this);
    }

    /**
     * 开启子线程执行比较耗时的任务，避免影响主线程的存活
     **/
    private void startBackgroundTask() {
        // Exceptions from the startup tasks are caught and printed, so a failure does not end the
        // worker task with an uncaught exception.
        ExecutorService fixedThreadPool = Executors.newCachedThreadPool();
        fixedThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CommonUtils.runStartupTasks();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The base onStartCommand calls this method, and onStartCommand below ends by calling that
     * base method, so isRunning becomes true on every start command.
     */
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        isRunning = true;
    }

    public void onDestroy() {
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
        }
        if (timeTickReceiver != null) {
            try {
                // The screen-off path may already have unregistered this receiver, and
                // unregistering a receiver that is not registered throws, so the exception is
                // caught here.
                unregisterReceiver(timeTickReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        isRunning = false;
        // Clearing isRunning stops the tick loop from rescheduling, but this posted runnable still
        // runs 100 ms later and calls startService for this class, which runs onCreate and
        // registers everything again.
        tickHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    startService(new Intent(MyService.this, MyService.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100);
        super.onDestroy();
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        EvokePreferences mEvokePreferences = EvokePreferences.getInstance(getApplicationContext());
        if (firstStart) {
            firstStart = false;
            if (intent != null) {
                String source = intent.getStringExtra("source");
                MLog.e("source-->" + source);
                // A non-empty source means another app started the service: push is initialised,
                // and at most once per stored wake interval an app-wake event naming that source
                // is reported. Without a source, a non-empty mutual_evoke extra only initialises
                // push.
                if (!TextUtils.isEmpty(source)) {
                    PushManager.getInstance().initialize(getApplicationContext(), GetuiPushService.class);
                    PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), PushIntentService.class);
                    if (System.currentTimeMillis() - mEvokePreferences.getWakeServiceTime() >= mEvokePreferences.getWakeServiceInterval()) {
                        // The time is stored before the event is sent, so a second start within
                        // the interval reports nothing even if this report fails.
                        mEvokePreferences.setWakeServiceTime(System.currentTimeMillis());
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("wake_type", "be_wakened");
                            jsonObject.put("wake_app", source);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        PeacockManager.getInstance(getApplicationContext(), AppConfig.PEACOCK_APP_KEY).onEvent(getApplicationContext(), "app-wake", jsonObject, 1);
                        MLog.e("wake-->app-wake<<<>>>jsonObject--->" + jsonObject.toString());
                    }
                } else {
                    String mutual_evoke = intent.getStringExtra("mutual_evoke");
                    if (!TextUtils.isEmpty(mutual_evoke)) {
                        PushManager.getInstance().initialize(getApplicationContext(), GetuiPushService.class);
                        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), PushIntentService.class);
                    }
                }
            }

        }
        // 6 * 60 * 60 * 1000 is 21,600,000 ms, so the other package's service is started at most
        // once every six hours, and only while that package is installed. This check runs on every
        // start command, not only the first.
        if (System.currentTimeMillis() - mEvokePreferences.getWlttServiceTime() >= 6 * 60 * 60 * 1000 && CommonUtils.isAppInstalled(this, "cn.weli.story")) {
            Intent wlIntent = new Intent();
            wlIntent.setComponent(new ComponentName("cn.weli.story", "cn.ralvitor.ecalendar.service.MyService"));
            wlIntent.setAction("cn.weli.story.action.service.MyService");
            wlIntent.setPackage("cn.weli.story");
            // This is the same mutual_evoke extra that onStartCommand checks when a start carries
            // no source.
            wlIntent.putExtra("mutual_evoke", "zhwnl");
            startService(wlIntent);
            mEvokePreferences.setWlttServiceTime(System.currentTimeMillis());
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    private void startForegroundNotification() {
        try {
            Notification notification = new Notification();
            notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;
            notification.flags = notification.flags | 2;
            // Any Throwable is caught, so if the foreground start is refused, onCreate still
            // finishes with the service running in the background.
            startForeground(0, notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onCreate and again on each auto-location switch broadcast. It reads the setting
     * each time, registers locationListener under this class name when the switch is on, and stops
     * location otherwise.
     */
    private void registerLocationUpdates() {
        settings = AppSettings.getInstance(this);
        boolean autoLocationOn = settings.isAutoLocationOn();
        if (autoLocationOn) {
            ConfigStore.getInstance(getApplicationContext()).registerListener(this.getClass().getName(), locationListener);
        } else {
            ConfigStore.getInstance(getApplicationContext()).stopLocation();
        }
    }

    class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String avtion = intent.getAction();
            if (avtion.equals(Intent.ACTION_SCREEN_ON)) {
                sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGET_SCREEN_ON"));
                if (timeTickReceiver != null) {
                    IntentFilter ft = new IntentFilter(Intent.ACTION_TIME_TICK);
                    try {
                        // Any exception from registering again is printed, and the screen-on
                        // handling goes on.
                        registerReceiver(timeTickReceiver, ft);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                CommonUtils.log("devuser--->SCREEN_ON");
                KeepAliveService.onScreenOn();
            } else if (avtion.equals(Intent.ACTION_SCREEN_OFF)) {
                sendBroadcast(new Intent("cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGET_SCREEN_OFF"));
                if (timeTickReceiver != null) {
                    try {
                        // Stops minute ticks while the screen is off; an exception, for example
                        // when the receiver is already unregistered, is printed and ignored.
                        unregisterReceiver(timeTickReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                CommonUtils.log("devuser--->SCREEN_OFF");
                KeepAliveService.onScreenOff();
            } else if (avtion.equals("cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.OPEN_OR_CLOSE_AUTO_LOCATION")) {
                registerLocationUpdates();
            } else if (Intent.ACTION_TIME_CHANGED.equals(avtion)) {
                broadcastHandler.sendEmptyMessage(1);
            } else if (avtion.equals("cn.ralvitor.ecalendar_ACTION_JIEQI_REMIND_STATE_CHANGED")) {
                // Calendar data is refreshed before message 5, so the widget check broadcasts go
                // out after the refresh call returns.
                CalendarRepository.refresh(context);
                broadcastHandler.sendEmptyMessage(5);
            }
        }
    }

    class TimeTickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String avtion = intent.getAction();
            // Each minute tick that arrives while the receiver is registered posts message 5, so
            // the widget check broadcasts repeat once a minute while the screen is on.
            if (avtion.equals(Intent.ACTION_TIME_TICK)) {
                broadcastHandler.sendEmptyMessage(5);
            }
        }

    }

    /**
     * Each message, whatever its what value, runs one check and then, while isRunning holds,
     * schedules the next check at the coming minute boundary.
     */
    class TickHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Calendar c = Calendar.getInstance();
            settings = AppSettings.getInstance(getApplicationContext());
            // Calendar.MONTH is zero-based, hence the +1; for month 3 and day 15, the month and
            // day terms add 300 + 15 = 315 to year * 10000 before the sum is compared with
            // getSavedDate().
            int date = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 +
                    c.get(Calendar.DAY_OF_MONTH);
            int setDate = settings.getSavedDate();
            // Weather logic runs only after the first tick and only while the saved date equals
            // today. Otherwise the else branch clears initializing and broadcasts a time change;
            // nothing here saves the date, so that branch repeats on each tick until the dates
            // match.
            if (!initializing && date == setDate) {
                int hour = c.get(Calendar.HOUR_OF_DAY);
                long refreshIntervalMillis = settings.getRefreshIntervalMillis();
                long lastUpdateTime = settings.getWeatherRefreshTime();
                // If the clock reads more than 10 s before the stored refresh time, the stored
                // time is reset to now. This tick still uses the old local lastUpdateTime, so its
                // difference stays negative and no interval refresh fires.
                if (System.currentTimeMillis() - lastUpdateTime < -10 * 1000) {
                    settings.setWeatherRefreshTime(System.currentTimeMillis());
                }
                boolean update = false;
                boolean successUpdate = false;
                //处理天气更新的问题，
                //如果相差大于设置的天气更新的时间,并且天气更新间隔不是手动模式，就强制刷新
                if (System.currentTimeMillis() - lastUpdateTime > refreshIntervalMillis && refreshIntervalMillis != -1) {
                    update = true;
                    successUpdate = true;
                } else {
                    boolean wasDaytime = settings.isDaytime();
                    // Hours 6 to 17 count as day by default; when cached weather has a valid
                    // current index, that forecast's own day test is used instead.
                    boolean isDay = hour >= 6 && hour < 18;
                    WeatherData weather = ApplicationManager.getInstance().getWeatherData();
                    if (weather != null && weather.forecasts != null) {
                        int currenIndex = weather.getCurrentIndex();
                        if (currenIndex > -1 && currenIndex < weather.forecasts.size()) {
                            isDay = CommonUtils.isDaytime(weather.forecasts.get(currenIndex));
                        }
                    }
                    // Traced cases: night before and day now flips false to true; day before and
                    // night now leaves true; day before and day now flips to false; night before
                    // and night now stays false. So an update is flagged only on a change.
                    if (isDay) {
                        settings.setDaytime(true);
                        wasDaytime = !wasDaytime;
                    } else {
                        settings.setDaytime(false);
                    }
                    if (wasDaytime) {
                        update = true;
                    }
                }
                if (!TextUtils.isEmpty(settings.getCityKey()) && update) {
                    Message message = new Message();
                    message.what = 2;
                    // arg1 is 1 for an interval-driven refresh and 0 for a day/night transition.
                    // No broadcast is sent while getCityKey() is empty.
                    message.arg1 = successUpdate ? 1 : 0;
                    broadcastHandler.sendMessage(message);
                }

            } else {
                initializing = false;
                broadcastHandler.sendEmptyMessage(1);
            }
            // The delay lands on the next whole minute: 45,000 ms past a minute boundary gives
            // 60,000 - 45,000 = 15,000 ms.
            if (isRunning) {
                tickHandler.scheduleTick(60000 - System.currentTimeMillis() % 60000);
            }
        }

        public void scheduleTick(long delay) {
            // Removing pending what-0 messages first keeps at most one scheduled tick, even when
            // onCreate and handleMessage both call this method.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delay);
        }
    }
}
