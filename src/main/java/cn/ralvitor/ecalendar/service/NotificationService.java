/*
 * Keeps an ongoing weather notification up to date and posts one-off weather alerts for the city
 * stored in AppSettings. Each start request copies the calendar extras into fields. loadWeather
 * then resolves a WeatherData (network, then cache, then an empty object), condenses it into a
 * WeatherState and hands that to messageHandler. Message 1 rebuilds the ongoing notification
 * through updateNotification and fillForecastViews, while message 2 checks tomorrow's forecast
 * against a daily cache and may call sendWeatherAlert. The city fields are set by loadWeather and
 * read again by updateNotification, so loadWeather must run before either message is handled.
 */
package cn.ralvitor.ecalendar.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.LoadingView2;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.Reminder;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.DailyCache;
import cn.ralvitor.ecalendar.common.WeatherIconUtil;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.net.WeatherLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A started service: onBind returns null, so work arrives only through start intents handled in
 * onStart.
 */
public class NotificationService extends Service {

    private String cityName = "";// 城市名称
    private String cityCode = "";// 城市code
    /**
     * Filled from the "nongliM" and "nongliD" extras on each start; both must be non-empty for the
     * nongli_tv view to be visible.
     */
    private String lunarMonth = "";
    private String lunarDay = "";
    /**
     * Text from the "tixing" extra; when non-empty it is trimmed and shown in other_content_tv
     * with its own tap action.
     */
    private String tips = "";
    /**
     * Extra key put on both launch intents, false for the ongoing notification and true for an
     * alert, so the two intents carry different values under it.
     */
    public static String isWeatherNoticeKey = "isWeatherNotice";

    /**
     * Result of one weather run, created fresh inside each runnable and passed as Message.obj, so
     * two runs never write to the same holder. The defaults (weather_no icons, empty strings, zero
     * temperatures) are what the notification shows when parsing stops early.
     */
    private class WeatherState {
        private int smallIcon = R.drawable.weather_no;// 图标
        private int largeIcon = R.drawable.weather_no;// 图标
        private String highTemp = "";
        private String lowTemp = "";
        private String weatherText = "";
        private String currentTemp = "";
        private Reminder alert = null;
        private String tomorrowWeather = "";
        /**
         * todayHigh, tomorrowLow and tomorrowHigh are whole degrees with the unit suffix stripped;
         * they stay 0 when the forecast text cannot be parsed.
         */
        private int todayHigh = 0;
        private int tomorrowLow;
        private int tomorrowHigh = 0;
        private WeatherData weatherData = null;
        /**
         * Set only when a forecast entry exists after today; message 2 skips every alert check
         * while it is null.
         */
        private DailyWeather2 tomorrowData = null;
        /**
         * The AQI value immediately followed by its level text; updateNotification later cuts the
         * leading digits off again.
         */
        private String aqiText = "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Uses the legacy onStart callback. A null intent stops the service at once; otherwise the
     * extras are copied into fields before loadWeather and updateNotification read them.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent == null) {
            stopSelf();
        } else {
            lunarMonth = intent.getStringExtra("nongliM");
            lunarDay = intent.getStringExtra("nongliD");
            tips = intent.getStringExtra("tixing");
            // isQianzhi only selects which WeatherLoader fetch method is used when the network is
            // available.
            boolean isQianzhi = intent.getBooleanExtra("isQianzhi", false);
            boolean isNotifation = AppSettings.getInstance(this).isWeatherNotificationOn();
            if (!isNotifation) {
                cancelNotification();
            }
            // Runs even when the ongoing notification is off, because the alert check in message 2
            // depends on a separate setting.
            try {
                loadWeather(isQianzhi, isNotifation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The lock covers only reading the city and submitting the runnable; the weather work itself
     * runs later inside the runnable, outside this lock.
     */
    private synchronized void loadWeather(final boolean isQianzhi, final boolean sendResult) {
        cityName = AppSettings.getInstance(this).getCityName();
        cityCode = AppSettings.getInstance(this).getCityKey();
        // Without both a city name and a key there is nothing to fetch, so the else branch posts
        // an empty message 1 instead.
        if (!TextUtils.isEmpty(cityName) && !TextUtils.isEmpty(cityCode)) {
            ApplicationManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    WeatherState state = new WeatherState();
                    try {
                        // Source order is a live fetch when the network is available, otherwise
                        // the cache.
                        if (CommonUtils.isNetworkAvailable(NotificationService.this)) {
                            if (isQianzhi) {
                                state.weatherData = WeatherLoader.fetchWeatherForeground(getApplicationContext(),
                                        cityName, cityCode);
                            } else {
                                state.weatherData = WeatherLoader.fetchWeather(getApplicationContext(), cityName,
                                        cityCode);
                            }
                        } else {
                            state.weatherData = WeatherLoader.loadCachedWeather(getApplicationContext(), cityCode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A failed or non-zero-status fetch falls back to the cache for the same city
                    // key, and a missing cache to an empty WeatherData, so the code below never
                    // sees null.
                    if (state.weatherData == null || state.weatherData.status != 0) {
                        state.weatherData = WeatherLoader.loadCachedWeather(getApplicationContext(), cityCode);
                    }
                    if (state.weatherData == null) {
                        state.weatherData = new WeatherData();
                    }

                    try {
                        // An empty forecast list yields the update_fail text, and a today index
                        // past the end yields noData; both keep the weather_no icons.
                        int lineCount = state.weatherData.forecasts.size();
                        if (lineCount > 0) {
                            int todayPosition = state.weatherData.getTodayIndex();
                            if (todayPosition < lineCount) {
                                DailyWeather2 todayWeather = state.weatherData.forecasts.get(todayPosition);
                                boolean isDaytime = CommonUtils.isDaytime(todayWeather);
                                int iconId = 0;
                                // The current description from weatherData wins; only when it is
                                // empty does today's forecast entry supply the text and icon, its
                                // day or night half chosen by CommonUtils.isDaytime.
                                if (!TextUtils.isEmpty(state.weatherData.weatherDesc)) {
                                    state.weatherText = state.weatherData.weatherDesc;
                                    iconId = WeatherIconUtil.resolveWeatherIconId(state.weatherData.weatherType,
                                            state.weatherData.weatherDesc, isDaytime);
                                } else if (isDaytime) {
                                    state.weatherText = todayWeather.dayWeather;
                                    iconId = WeatherIconUtil.resolveWeatherIconId(todayWeather.dayType,
                                            todayWeather.dayWeather, CommonUtils.isDaytime(todayWeather));
                                } else {
                                    state.weatherText = todayWeather.nightWeather;
                                    iconId = WeatherIconUtil.resolveWeatherIconId(todayWeather.nightType,
                                            todayWeather.nightWeather, false);
                                }
                                // resolveWeatherIconId returns an index into weatherIcons; the
                                // same drawable serves as the status-bar icon and the icon inside
                                // the layout.
                                state.smallIcon = WeatherIconUtil.weatherIcons[iconId];
                                state.largeIcon = WeatherIconUtil.weatherIcons[iconId];
                                state.highTemp = todayWeather.high;
                                // The low is stored without "°C" or "℃" because updateNotification
                                // appends its own "°"; the high is kept as received.
                                state.lowTemp = todayWeather.low.replace("°C", "").replace("℃", "");
                                if (state.weatherData.airQuality != null) {
                                    state.aqiText = state.weatherData.airQuality.aqi
                                            + WeatherIconUtil.getAqiLevelTextByValue(NotificationService.this,
                                                    state.weatherData.airQuality.aqi);
                                }
                                state.currentTemp = state.weatherData.temp;
                                if (state.weatherData.alarm != null) {
                                    state.alert = state.weatherData.alarm;
                                }
                                try {
                                    // Integer parsing has its own try, so "28℃" becomes 28, while
                                    // a non-numeric value leaves the remaining numbers at their
                                    // defaults and keeps the text filled in above.
                                    state.todayHigh = Integer.valueOf(todayWeather.high.replace("°C", "").replace("℃", ""));
                                    // Tomorrow is the entry right after today; when today is the
                                    // last entry, tomorrowData stays null, which disables the
                                    // alert checks.
                                    if (todayPosition + 1 < lineCount) {
                                        state.tomorrowData = state.weatherData.forecasts.get(todayPosition + 1);
                                        state.tomorrowWeather = state.tomorrowData.dayWeather;
                                        state.tomorrowLow = Integer.valueOf(
                                                state.tomorrowData.low.replace("°C", "").replace("℃", ""));
                                        state.tomorrowHigh = Integer.valueOf(
                                                state.tomorrowData.high.replace("°C", "").replace("℃", ""));
                                    } else {
                                        state.tomorrowData = null;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                state.smallIcon = R.drawable.weather_no;
                                state.largeIcon = R.drawable.weather_no;
                                state.weatherText = getString(R.string.noData);
                            }
                        } else {
                            state.smallIcon = R.drawable.weather_no;
                            state.largeIcon = R.drawable.weather_no;
                            state.weatherText = getString(R.string.update_fail);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // With sendResult false only the alert checks are posted. onStart has already
                    // cancelled the notification and stopped the service.
                    if (sendResult) {
                        messageHandler.obtainMessage(1, state).sendToTarget();
                    }
                    messageHandler.obtainMessage(2, state).sendToTarget();
                }
            });
        } else {
            // msg.obj is null here. Case 1 replaces it with an empty state, and updateNotification
            // shows the no-city layout because the city fields are empty. Message 2 is not sent on
            // this path, so no alert check runs.
            messageHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Created with the no-argument constructor in a field initializer, so it is bound to the
     * looper of the thread that constructs the service. Both messages are handled there in the
     * order they were sent.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Message 1 redraws the ongoing notification, then stops the service even if building
            // it threw.
            case 1: {
                try {
                    WeatherState state = (WeatherState) msg.obj;
                    // Only the empty message from loadWeather's no-city path arrives without a
                    // state.
                    if (state == null) {
                        state = new WeatherState();
                        state.weatherData = new WeatherData();
                    }
                    updateNotification(state);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stopSelf();
            }
                break;
            // Message 2 runs the alert checks only when alerts are enabled in AppPreferences2, and
            // only that branch stops the service.
            case 2: {
                WeatherState state = (WeatherState) msg.obj;
                if (AppPreferences2.getInstance(NotificationService.this).isWeatherAlertEnabled()) {
                    CommonUtils.log("NotificationService 检测是否有预警");
                    AppSettings setting = AppSettings.getInstance(NotificationService.this);
                    DailyCache dailyCache = DailyCache.getInstance(NotificationService.this);

                    String locKey = setting.getCityKey();
                    // DailyCache is emptied whenever its stored day differs from today, so its
                    // entries last for one calendar day.
                    String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                    if (!dailyCache.getDate().equals(date)) {
                        dailyCache.clear();
                        dailyCache.setDate(date);
                    }
                    // The cache maps the city key to today's date joined to that key with "+";
                    // finding exactly that value means this city already received an alert today.
                    date = date + "+" + locKey;
                    Calendar c = Calendar.getInstance();
                    int time = c.get(Calendar.HOUR_OF_DAY);
                    // Alerts fire only from 18:00 to 19:59 (hour 19 passes, hour 20 does not),
                    // need a known tomorrow, and go out at most once per city per day; each branch
                    // records the cache entry before sending.
                    if (state.tomorrowData != null && time >= 18 && time < 20 && !date.equals(dailyCache.get(locKey))) {
                        // Conditions are tried in order and only the first match sends: a rain or
                        // snow character in tomorrow's day text, then a sharp drop, then heat,
                        // then frost. For example, with today's high 25 and tomorrow's 12, 25 − 12
                        // = 13 > 10 and 12 < 18, so the second branch fires.
                        if ((state.tomorrowWeather.contains("雨") == true || state.tomorrowWeather.contains("雪") == true)) {
                            dailyCache.put(locKey, date);
                            String title = getResources().getString(R.string.ecalendar_notice);
                            String content = String.format(
                                    NotificationService.this.getResources().getString(R.string.weather_notice_1),
                                    setting.getCityName(), state.tomorrowWeather);
                            sendWeatherAlert(title, content, state);
                        } else if (state.todayHigh - state.tomorrowHigh > 10 && state.tomorrowHigh < 18) { // 明天降温>10度，且低于18度
                            dailyCache.put(locKey, date);
                            String title = getResources().getString(R.string.ecalendar_notice);
                            String content = String.format(
                                    NotificationService.this.getResources().getString(R.string.weather_notice_2),
                                    setting.getCityName(), state.tomorrowLow, state.tomorrowHigh);
                            sendWeatherAlert(title, content, state);
                        } else if (state.tomorrowHigh > 35) { // 明天温度大于35度，高温
                            dailyCache.put(locKey, date);
                            String title = getResources().getString(R.string.ecalendar_notice);
                            String content = String.format(
                                    NotificationService.this.getResources().getString(R.string.weather_notice_3),
                                    setting.getCityName(), state.tomorrowHigh);
                            sendWeatherAlert(title, content, state);
                        } else if (state.tomorrowHigh < 0) { // 明天温度小于0，寒冷
                            dailyCache.put(locKey, date);
                            String title = getResources().getString(R.string.ecalendar_notice);
                            String content = String.format(
                                    NotificationService.this.getResources().getString(R.string.weather_notice_4),
                                    setting.getCityName(), state.tomorrowHigh);
                            sendWeatherAlert(title, content, state);
                        }
                    }
                    stopSelf();
                }
            }
                break;
            }
        }
    };

    /**
     * Builds the whole ongoing notification from state and the service fields and posts it; if
     * notifications were switched off in the meantime, it only stops the service.
     */
    private void updateNotification(WeatherState state) {

        boolean isNotification = AppSettings.getInstance(this).isWeatherNotificationOn();
        if (!isNotification) {
            stopSelf();
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            RemoteViews nr_layout = new RemoteViews(getPackageName(), R.layout.notification);
            boolean isShowForecast = AppSettings.getInstance(this).isExtraNotificationOn();

            // One RemoteViews is set as the legacy content and as both custom views, so the
            // collapsed and expanded forms share a single layout.
            android.support.v4.app.NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(state.smallIcon).setContentTitle("中华万年历").setContentText("中华万年历天气通知栏");

            // Ongoing, so the user cannot swipe it away; cancelNotification removes it by the same
            // id.
            mBuilder.setOngoing(true);
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mBuilder.setGroup("cn.ralvitor.ecalendar Weather notification");

            mBuilder.setContent(nr_layout);
            mBuilder.setCustomContentView(nr_layout);
            mBuilder.setCustomBigContentView(nr_layout);
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

            fillForecastViews(nr_layout, state);

            Intent intent = new Intent(this, ECalendar.class);
            intent.putExtra(LoadingView2.EXTRA_TAB_POSITION, 1);
            intent.putExtra(ECalendar.EXTRA_SOURCE, NotificationService.class.getName());
            intent.putExtra(isWeatherNoticeKey, false);
            intent.setAction("notification_weather");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 and a fixed action make each rebuild reuse the same PendingIntent,
            // and FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(contentIntent);

            // The four-day strip filled by fillForecastViews is shown only when the
            // extra-notification setting is on.
            nr_layout.setViewVisibility(R.id.layout_weather_extra, isShowForecast ? View.VISIBLE : View.GONE);
            // These are the fields loadWeather set; empty values switch to linearLayout6 instead
            // of the weather views.
            if (!TextUtils.isEmpty(cityName) && !TextUtils.isEmpty(cityCode)) {
                nr_layout.setViewVisibility(R.id.linearLayout2, View.VISIBLE);
                nr_layout.setViewVisibility(R.id.linearLayout6, View.GONE);
                nr_layout.setImageViewResource(R.id.imageView1, state.largeIcon);

                // -100 from getNotificationTextColor means no override, and the layout keeps its
                // own colours.
                int textColor = CommonUtils.getNotificationTextColor();
                if (textColor != -100) {
                    nr_layout.setTextColor(R.id.temper_tv, textColor);
                    nr_layout.setTextColor(R.id.nongli_tv, textColor);
                    nr_layout.setTextColor(R.id.city_tv, textColor);
                    nr_layout.setTextColor(R.id.weather_tv, textColor);
                    nr_layout.setTextColor(R.id.temper_day_tv, textColor);
                    nr_layout.setTextColor(R.id.other_content_tv, textColor);
                    nr_layout.setTextColor(R.id.textView6, textColor);
                }

                // An empty low hides the range entirely; otherwise, for example, high "28" and low
                // "18" give "28/18°".
                nr_layout.setTextViewText(R.id.temper_day_tv,
                        TextUtils.isEmpty(state.lowTemp) ? "" : state.highTemp + "/" + state.lowTemp + "°");
                nr_layout.setTextViewText(R.id.city_tv, cityName);
                nr_layout.setTextViewText(R.id.weather_tv, state.weatherText);
                nr_layout.setTextViewText(R.id.temper_tv, state.currentTemp + "°");
                // Visibility follows the extras, but the text is set either way.
                if (!TextUtils.isEmpty(lunarMonth) && !TextUtils.isEmpty(lunarDay)) {
                    nr_layout.setViewVisibility(R.id.nongli_tv, View.VISIBLE);
                } else {
                    nr_layout.setViewVisibility(R.id.nongli_tv, View.INVISIBLE);
                }
                nr_layout.setTextViewText(R.id.nongli_tv, lunarMonth + lunarDay);
                DisplayMetrics outMetrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                display.getMetrics(outMetrics);
                // On screens at most 480 pixels wide, the nongli text is forced to size 14; Jelly
                // Bean and later can pass the dip unit directly.
                if (outMetrics.widthPixels <= 480) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        nr_layout.setTextViewTextSize(R.id.nongli_tv, TypedValue.COMPLEX_UNIT_DIP, 14);
                    } else {
                        // Older versions invoke TextView.setTextSize(float) through RemoteViews,
                        // which takes scaled pixels.
                        nr_layout.setFloat(R.id.nongli_tv, "setTextSize", 14);
                    }
                }
                if (TextUtils.isEmpty(tips)) {
                    nr_layout.setViewVisibility(R.id.other_content_tv, View.GONE);
                } else {
                    nr_layout.setViewVisibility(R.id.other_content_tv, View.VISIBLE);
                    nr_layout.setTextViewText(R.id.other_content_tv, tips.trim());
                    // Gets its own PendingIntent with a unique action rather than reusing
                    // contentIntent.
                    nr_layout.setOnClickPendingIntent(R.id.other_content_tv, createOpenAppIntent());
                }

                if (TextUtils.isEmpty(state.aqiText)) {
                    nr_layout.setViewVisibility(R.id.ll_air, View.GONE);
                } else {
                    // strip the leading AQI number, keep the level text
                    Pattern p = Pattern.compile("[^0-9]");
                    // For aqiText "75" plus a level word, removing non-digits leaves "75", and
                    // substring(2) keeps only the level word; this assumes the level text holds no
                    // digits.
                    Matcher m = p.matcher(state.aqiText);
                    String tempStr = m.replaceAll("").trim();
                    String newAsr = state.aqiText.substring(tempStr.length());
                    nr_layout.setTextViewText(R.id.airStr_tv, newAsr);
                    nr_layout.setViewVisibility(R.id.ll_air, View.VISIBLE);
                }
                // The raw AQI and its background image come straight from airQuality; without it,
                // only the colour of airNum_tv is touched, and only for a positive colour value.
                if (state.weatherData.airQuality != null) {
                    nr_layout.setImageViewResource(R.id.air_color,
                            WeatherIconUtil.getAqiBackgroundByText(state.weatherData.airQuality.aqi));
                    nr_layout.setTextViewText(R.id.airNum_tv, state.weatherData.airQuality.aqi);
                } else {
                    if (textColor > 0) {
                        nr_layout.setTextColor(R.id.airNum_tv, textColor);
                    }
                }
            } else {
                nr_layout.setViewVisibility(R.id.linearLayout2, View.GONE);
                nr_layout.setViewVisibility(R.id.linearLayout6, View.VISIBLE);
            }

            // A fixed id, so each call replaces the previous notification; cancelNotification
            // removes this same id.
            notificationManager.notify(-90000, mBuilder.build());
        }
    }

    /**
     * Opens ECalendar on tab 1. The timestamped action makes each intent distinct, so request code
     * 0 with flags 0 creates a new PendingIntent rather than returning an earlier one.
     */
    private PendingIntent createOpenAppIntent() {
        Intent intent = new Intent(this, ECalendar.class);
        intent.putExtra("currentTabPosition", 1);
        intent.setAction("notification" + System.currentTimeMillis());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(NotificationService.this, 0, intent, 0);
    }

    /**
     * Parallel arrays: index i of each holds the views of forecast slot i, so all four must match
     * the loop bound of 4 in fillForecastViews.
     */
    private int[] weatherExtraLayoutIds = new int[]{R.id.weather_extra_ly0, R.id.weather_extra_ly1, R.id.weather_extra_ly2,
            R.id.weather_extra_ly3};
    private int[] dateTextIds = new int[]{R.id.date_tv0, R.id.date_tv1, R.id.date_tv2, R.id.date_tv3};
    private int[] weatherIconIds = new int[]{R.id.weather_iv0, R.id.weather_iv1, R.id.weather_iv2, R.id.weather_iv3};
    private int[] temperIconIds = new int[]{R.id.temper_iv0, R.id.temper_iv1, R.id.temper_iv2, R.id.temper_iv3};

    /**
     * Fills four slots with the days after today. Slot i shows forecast todayPosition + i + 1 and
     * is hidden when that index is past the list; for example, today at 1 with 5 entries shows
     * entries 2, 3 and 4 and hides slot 3.
     */
    private void fillForecastViews(RemoteViews nr_layout, WeatherState state) {
        String[] zhouX = getResources().getStringArray(R.array.zhouX);
        int textColor = CommonUtils.getNotificationTextColor();
        int todayPosition = state.weatherData.getTodayIndex();

        for (int i = 0; i < 4; i++) {
            int weatherExtraLayoutId = weatherExtraLayoutIds[i];
            int dateTextId = dateTextIds[i];
            int weatherIconId = weatherIconIds[i];
            int temperIconId = temperIconIds[i];
            if (todayPosition + i + 1 < state.weatherData.forecasts.size()) {
                DailyWeather2 tempWeather = state.weatherData.forecasts.get(todayPosition + i + 1);
                // The first slot is labelled with the tomorrow string; later slots get a name from
                // the zhouX array through weekdayOf.
                if (i == 0) {
                    nr_layout.setTextViewText(dateTextId, getResources().getString(R.string.tomorrow));
                } else {
                    nr_layout.setTextViewText(dateTextId, weekdayOf(zhouX, tempWeather.date));
                }
                nr_layout.setTextViewText(temperIconId,
                        tempWeather.high + "/" + tempWeather.low.replace("°C", "").replace("℃", "") + "°");
                if (textColor != -100) {
                    nr_layout.setTextColor(dateTextId, textColor);
                    nr_layout.setTextColor(temperIconId, textColor);
                }
                // Future days always use the daytime icon.
                int nresId = WeatherIconUtil.resolveWeatherIconId(tempWeather.dayType, tempWeather.dayWeather,
                        true);
                nr_layout.setImageViewResource(weatherIconId, WeatherIconUtil.weatherIcons[nresId]);
                nr_layout.setViewVisibility(weatherExtraLayoutId, View.VISIBLE);
            } else {
                nr_layout.setViewVisibility(weatherExtraLayoutId, View.GONE);
            }
        }
    }

    /**
     * 日期字符串为 yyyyMMdd
     */
    private String weekdayOf(String[] zhouXArray, String dateStr) {
        // Returns an empty string for an empty or non-numeric date.
        String weekday = "";
        if (TextUtils.isEmpty(dateStr)) {
            return weekday;
        }
        try {
            int date = Integer.parseInt(dateStr);
            Calendar calendar = Calendar.getInstance();
            // Splits the number by division: the year is the value over 10000, the month the
            // remaining hundreds, and the day what is left.
            int y = date / 10000;
            date -= y * 10000;
            int month = date / 100;
            date -= month * 100;
            // Calendar.set keeps the current time of day and is lenient by default, so
            // out-of-range parts roll over instead of failing.
            calendar.set(y, month - 1, date);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7, so day is 0 to 6 and zhouXArray is indexed
            // with Sunday at 0.
            int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            weekday = zhouXArray[day % 7];
        } catch (NumberFormatException e) {
            // Quietly ignore
        }
        return weekday;
    }

    /**
     * Removes the ongoing notification and also stops the service, which onStart relies on when
     * the notification setting is off.
     */
    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(-90000);
        stopSelf();
    }

    /**
     * Posts a one-off alert under id -90098, separate from the ongoing notification's id, so
     * neither replaces the other.
     */
    private void sendWeatherAlert(String title, String content, WeatherState state) {
        if (state.alert != null) {
            // skip alerts published more than one day away from now
            boolean isOk = true;
            // When a weather alarm is present, the alert is suppressed unless its pubTime lies
            // within 24 hours either side of now; an unparseable pubTime leaves isOk true and the
            // alert goes out.
            long curtime = System.currentTimeMillis();
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before widening to
            // long.
            long oneDay = 24 * 60 * 60 * 1000;
            long beigin = curtime - oneDay;
            long end = curtime + oneDay;

            try {
                String strdt = state.alert.pubTime;
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dt = fmt.parse(strdt);
                if (dt != null) {
                    long dateline = dt.getTime();

                    if (dateline < beigin || dateline > end) {
                        isOk = false;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();

            }

            if (!isOk) {
                return;
            }
        }

        Context context = getApplicationContext();
        int mtag = 4;
        // Sending also depends on AppPreferences2.isNoticeEnabled being true for tag 4.
        if (AppPreferences2.getInstance(context).isNoticeEnabled(mtag)) {
            NotificationCompat.Builder builder = null;
            Intent intent = new Intent(this, ECalendar.class);
            intent.putExtra(ECalendar.EXTRA_SOURCE, NotificationService.class.getName());
            intent.putExtra(isWeatherNoticeKey, true);
            // The timestamped action gives each alert a distinct PendingIntent, so tapping an
            // older alert still carries its own extras.
            intent.setAction("action" + System.currentTimeMillis());
            intent.putExtra(LoadingView2.EXTRA_TAB_POSITION, 1);
            intent.putExtra("isFromMsgCenterOrNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

            builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(title).setContentText(content)
                    .setSmallIcon(CommonUtils.getNotificationIcon()).setAutoCancel(true)
                    .setTicker(content).setContentIntent(contentIntent);
            // Sound, vibration and lights from 7:00 to 20:59; lights only at night.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            if (hour >= 7 && hour < 21) {
                builder.setDefaults(Notification.DEFAULT_ALL);
            } else {
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
            }
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(-90098, builder.build());
        }

    }
}
