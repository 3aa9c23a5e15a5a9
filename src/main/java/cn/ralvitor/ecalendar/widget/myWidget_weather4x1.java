/*
 * Builds the 4x1 weather widget's content and pushes it to every placed instance. onReceive
 * listens for its own update action, date changes and several app broadcasts, and answers each by
 * running onUpdate over all of this provider's widget ids. onUpdate works out the date line and
 * the weather texts and icon once, then builds one RemoteViews per id. Only the background alpha
 * and the tap PendingIntent differ per id. The alpha comes from the "widget"+id preference entry,
 * which onDeleted removes when that widget goes.
 */
package cn.ralvitor.ecalendar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.LoadingView2;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.WeatherIconUtil;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.net.WeatherLoader;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

import java.util.Calendar;

/**
 * The 4x1 weather widget: today's date with its lunar date and weekday, and the saved city's
 * weather (icon, now temperature, weather, low/high) from the weather cache. Redrawn when the
 * weather, the city or the day changes. A tap opens the weather page.
 */
public class myWidget_weather4x1 extends AppWidgetProvider {
    public static final String UPDATE_ACTION = "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHERWIDGET4X1.UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        // Any one of these actions redraws all instances; other broadcasts only get the default
        // handling from super.onReceive.
        if (UPDATE_ACTION.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)
                || "cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_TimeChanged".equals(action)
                || "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE".equals(action)
                || "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.AUTO_LOCATION_CHANGED".equals(action)
                || "cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGET_SCREEN_ON".equals(action)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // Asking by this provider's own class gives every placed 4x1 weather widget, not only
            // the ids of one broadcast.
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, getClass()));
            if (ids != null && ids.length > 0) {
                onUpdate(context, manager, ids);
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        AppPreferences2 prefs = AppPreferences2.getInstance(context);
        for (int id : appWidgetIds) {
            // Drops the per-widget entry that onUpdate reads for the background alpha, so a
            // deleted id leaves nothing behind.
            prefs.remove("widget" + id);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so +1 gives the usual month number; for 5 March, m = 3 and
        // d = 5.
        int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1, d = now.get(Calendar.DAY_OF_MONTH);
        CnNongLiManager cnm = new CnNongLiManager();
        long[] lunar = cnm.calGongliToNongli(y, m, d);
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so -1 indexes weekDays from 0; lunar[1] and lunar[2]
        // are used as 1-based indexes, and a nonzero lunar[6] puts 闰 in front of the lunar month.
        String date = m + "月" + d + "日 " + cnm.weekDays[now.get(Calendar.DAY_OF_WEEK) - 1] + " "
                + (lunar[6] != 0 ? "闰" : "") + CnNongLiManager.lunarMonth[(int) lunar[1] - 1]
                + CnNongLiManager.lunarDate[(int) lunar[2] - 1];

        AppSettings settings = AppSettings.getInstance(context);
        String cityKey = settings.getCityKey();
        // With no saved city key the cache is not read at all, and the no-city text is shown
        // further down.
        WeatherData weather = TextUtils.isEmpty(cityKey) ? null : WeatherLoader.loadCachedWeather(context, cityKey);
        String city = settings.getCityName();
        String temp = "";
        String text;
        int icon = R.drawable.weather_no;
        if (weather != null && !weather.forecasts.isEmpty()) {
            int index = weather.getTodayIndex();
            // An out-of-range today index, such as -1, falls back to the first forecast.
            DailyWeather2 today = weather.forecasts.get(index >= 0 && index < weather.forecasts.size() ? index : 0);
            boolean isDay = CommonUtils.isDaytime(today);
            if (!TextUtils.isEmpty(weather.city)) {
                city = weather.city;
            }
            temp = weather.temp + "°";
            // Strips a trailing ℃ or °C from both ends of the range so only one ° closes it; low
            // "3℃" and high "12°C" give "3/12°".
            text = (isDay ? today.dayWeather : today.nightWeather) + " " + today.low.replace("℃", "").replace("°C", "")
                    + "/" + today.high.replace("℃", "").replace("°C", "") + "°";
            int i = WeatherIconUtil.getIconIndex(isDay ? today.dayType : today.nightType,
                    isDay ? today.dayWeather : today.nightWeather, isDay);
            // An index outside the icon table keeps the weather_no icon.
            if (i >= 0 && i < WeatherIconUtil.weatherIcons.length) {
                icon = WeatherIconUtil.weatherIcons[i];
            }
        } else if (TextUtils.isEmpty(cityKey)) {
            text = context.getString(R.string.widget_noCity);
        } else {
            // Reached when a city key exists but the cache holds no weather or no forecasts.
            text = "请更新天气";
        }
        AppPreferences2 prefs = AppPreferences2.getInstance(context);
        for (int id : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather4x1);
            views.setTextViewText(R.id.tv_widget41_date, date);
            views.setTextViewText(R.id.tv_widget41_city, city);
            views.setTextViewText(R.id.tv_widget41_temp, temp);
            views.setTextViewText(R.id.tv_widget41_weather, text);
            views.setImageViewResource(R.id.iv_widget41_icon, icon);
            // Each instance keeps its own background alpha, computed by myWidget_Month.alphaOf
            // from that widget's stored string.
            views.setInt(R.id.iv_widget41_bg, "setImageAlpha", myWidget_Month.alphaOf(prefs.getStringValue("widget" + id)));
            Intent intent = new Intent(context, ECalendar.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The timestamp makes each built intent differ from earlier ones, and the request code
            // id keeps one PendingIntent per widget.
            intent.setAction("widget_weather4x1_" + System.currentTimeMillis());
            intent.putExtra(ECalendar.FROM_CLASS_NAME, getClass().getName());
            intent.putExtra(LoadingView2.START_ACTIVITY_EXTRA, 2);
            PendingIntent pi = PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.rl_widget41_root, pi);
            appWidgetManager.updateAppWidget(id, views);
        }
    }
}
