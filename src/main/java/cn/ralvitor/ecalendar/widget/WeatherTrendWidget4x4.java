/*
 * Turns the cached forecast for the city saved in AppSettings into one chart bitmap and puts it,
 * with a title, into every placed widget of this provider. onReceive maps update, date, time and
 * weather broadcasts onto onUpdate for all of this class's widget ids. onUpdate picks up to six
 * days starting at today's index, chooses the title, and draws the chart once. It then sets each
 * widget's background alpha, which is stored in AppPreferences2 under the same "widget" + id key
 * that onDeleted clears. drawTrend scales every high and low against the shared minimum and
 * maximum, so both lines use one vertical axis.
 */
package cn.ralvitor.ecalendar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.LoadingView2;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.DailyWeather2;
import cn.ralvitor.ecalendar.bean.WeatherData;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.net.WeatherLoader;

import java.util.ArrayList;

/**
 * The 4x4 weather trend widget: the saved city's next days (up to six) from the weather cache as
 * two lines, the highs and the lows, with each day's date and weather. A tap opens the weather
 * page.
 */
public class WeatherTrendWidget4x4 extends AppWidgetProvider {
    public static final String UPDATE_ACTION = "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHERTRENDWIDGET4x4.UPDATE";
    /**
     * The most days the chart shows; the bitmap is 110 px wider per day.
     */
    private static final int DAYS = 6;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (UPDATE_ACTION.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)
                || "cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_TimeChanged".equals(action)
                || "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.WEATHER_HAS_UPDATE".equals(action)
                || "cn.ralvitor.ecalendar_CN.ETOUCH.ECALENDAR.AUTO_LOCATION_CHANGED".equals(action)) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // getClass() keeps the id lookup tied to the class that actually received the
            // broadcast.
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
            // Drops the saved background setting of each removed widget; the same key is read for
            // its alpha in onUpdate.
            prefs.remove("widget" + id);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppSettings settings = AppSettings.getInstance(context);
        String cityKey = settings.getCityKey();
        WeatherData weather = TextUtils.isEmpty(cityKey) ? null : WeatherLoader.loadCachedWeather(context, cityKey);
        String title;
        ArrayList<DailyWeather2> days = new ArrayList<DailyWeather2>();
        if (weather != null && !weather.forecasts.isEmpty()) {
            // A negative today index is treated as the first forecast, so days are still shown
            // when today is not found.
            int start = Math.max(0, weather.getTodayIndex());
            for (int i = start; i < weather.forecasts.size() && days.size() < DAYS; i++) {
                days.add(weather.forecasts.get(i));
            }
            // Falls back to the city name from settings when the cached data carries none.
            title = TextUtils.isEmpty(weather.city) ? settings.getCityName() : weather.city;
        } else if (TextUtils.isEmpty(cityKey)) {
            title = context.getString(R.string.widget_noCity);
        } else {
            // A city is saved but has no cached weather: its name is followed by a prompt to
            // update the weather.
            title = settings.getCityName() + " 请更新天气";
        }
        // Drawn once and shared by every widget; only the alpha and the tap intent differ per id.
        Bitmap chart = days.isEmpty() ? null : drawTrend(days);
        AppPreferences2 prefs = AppPreferences2.getInstance(context);
        for (int id : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weathertrendwidget4x4);
            views.setTextViewText(R.id.tv_widget_trend_city, title);
            if (chart != null) {
                views.setImageViewBitmap(R.id.iv_widget_trend_chart, chart);
            } else {
                views.setImageViewResource(R.id.iv_widget_trend_chart, R.drawable.weather_no);
            }
            // Uses the same "mode digit + alpha" parsing as the month widget, so a widget with
            // nothing saved is fully opaque.
            views.setInt(R.id.iv_widget_trend_bg, "setImageAlpha", myWidget_Month.alphaOf(prefs.getStringValue("widget" + id)));
            Intent intent = new Intent(context, ECalendar.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A new action each time makes this intent differ from earlier ones, and the request
            // code id keeps each widget's PendingIntent apart.
            intent.setAction("widget_trend_" + System.currentTimeMillis());
            intent.putExtra(ECalendar.FROM_CLASS_NAME, getClass().getName());
            intent.putExtra(LoadingView2.START_ACTIVITY_EXTRA, 2);
            PendingIntent pi = PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.rl_widget_trend_root, pi);
            appWidgetManager.updateAppWidget(id, views);
        }
    }

    /** A number of degrees out of "25℃", "25°C" or "25"; null when there is none. */
    static Integer degrees(String text) {
        if (text == null) {
            return null;
        }
        // Keeps only digits and minus signs: "25℃" gives 25 and "-3°C" gives -3. Text like "3-8"
        // fails to parse and gives null.
        String digits = text.replaceAll("[^0-9-]", "");
        if (digits.length() == 0 || "-".equals(digits)) {
            return null;
        }
        try {
            return Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Called only with a non-empty list, so the bitmap is at least one 110 px column wide. Values
     * run from y 110 (warmest) to y 330 (coldest).
     */
    static Bitmap drawTrend(ArrayList<DailyWeather2> days) {
        int colW = 110, w = colW * days.size(), h = 420, top = 110, bottom = 330;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        // The minimum and maximum are taken over highs and lows together, so the two lines share
        // one scale.
        int max = Integer.MIN_VALUE, min = Integer.MAX_VALUE;
        for (DailyWeather2 d : days) {
            Integer hi = degrees(d.high), lo = degrees(d.low);
            if (hi != null) { max = Math.max(max, hi); min = Math.min(min, hi); }
            if (lo != null) { max = Math.max(max, lo); min = Math.min(min, lo); }
        }
        // No day had a readable temperature; a nominal range of 0 to 1 keeps the later arithmetic
        // defined.
        if (max < min) {
            max = 1;
            min = 0;
        }
        // At least 1, so all-equal temperatures do not divide by zero; they all sit on the bottom
        // line.
        float span = Math.max(1, max - min);
        float[] prevHi = null, prevLo = null;
        for (int i = 0; i < days.size(); i++) {
            DailyWeather2 d = days.get(i);
            float cx = colW * i + colW / 2f;
            paint.setColor(Color.WHITE);
            paint.setTextSize(24);
            canvas.drawText(d.date, cx, 34, paint);
            canvas.drawText(d.dayWeather, cx, 70, paint);
            canvas.drawText(d.nightWeather, cx, h - 20, paint);
            Integer hi = degrees(d.high), lo = degrees(d.low);
            if (hi != null) {
                // With a range of 20 to 30, a high of 30 gives 330 - 10/10 * 220 = 110, and a low
                // of 20 gives 330.
                float y = bottom - (hi - min) / span * (bottom - top);
                paint.setColor(Color.rgb(0xff, 0x9a, 0x3c));
                canvas.drawCircle(cx, y, 6, paint);
                // The high's label sits above its point and the low's label below its point, so
                // the two labels do not overlap when the lines are close.
                canvas.drawText(hi + "°", cx, y - 14, paint);
                // Lines join only consecutive readable values. A day without a value is skipped,
                // and the line runs on from the last point drawn.
                if (prevHi != null) {
                    paint.setStrokeWidth(3);
                    canvas.drawLine(prevHi[0], prevHi[1], cx, y, paint);
                }
                prevHi = new float[]{cx, y};
            }
            if (lo != null) {
                float y = bottom - (lo - min) / span * (bottom - top);
                paint.setColor(Color.rgb(0x4c, 0xb4, 0xff));
                canvas.drawCircle(cx, y, 6, paint);
                canvas.drawText(lo + "°", cx, y + 34, paint);
                if (prevLo != null) {
                    paint.setStrokeWidth(3);
                    canvas.drawLine(prevLo[0], prevLo[1], cx, y, paint);
                }
                prevLo = new float[]{cx, y};
            }
        }
        return bitmap;
    }
}
