package cn.ralvitor.ecalendar.service;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import cn.ralvitor.ecalendar.widget.NewWidget_Month;
import cn.ralvitor.ecalendar.widget.WeatherTrendWidget4x4;
import cn.ralvitor.ecalendar.widget.Widget_Note2x2;
import cn.ralvitor.ecalendar.widget.myWidget;
import cn.ralvitor.ecalendar.widget.myWidget1x1;
import cn.ralvitor.ecalendar.widget.myWidget_Month;
import cn.ralvitor.ecalendar.widget.myWidget_weather;
import cn.ralvitor.ecalendar.widget.myWidget_weather2;
import cn.ralvitor.ecalendar.widget.myWidget_weather4x1;

/**
 * Asks every home-screen widget of the app that is placed to redraw, after the reminder data
 * changed. Each provider gets an ACTION_APPWIDGET_UPDATE broadcast with its own ids.
 */
public class WidgetUpdater {
    private static WidgetUpdater instance;
    private Context context;

    private static final Class<?>[] PROVIDERS = {myWidget.class, myWidget1x1.class, myWidget_weather.class,
            myWidget_weather2.class, myWidget_weather4x1.class, myWidget_Month.class, NewWidget_Month.class,
            WeatherTrendWidget4x4.class, Widget_Note2x2.class};

    private WidgetUpdater(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WidgetUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new WidgetUpdater(context);
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void update() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        for (Class<?> provider : PROVIDERS) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            if (ids == null || ids.length == 0) {
                continue;
            }
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.setClass(context, provider);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }
}
