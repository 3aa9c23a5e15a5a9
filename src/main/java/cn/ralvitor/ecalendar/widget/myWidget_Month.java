/*
 * Draws one month grid bitmap for today's month and pushes it, with a title, into every placed
 * widget of the provider class that received the broadcast. Subclasses change only the layout and
 * the set of broadcasts that trigger a redraw, through getLayoutId and isUpdateAction. onUpdate
 * gets the month's days from CalendarDataManager, asks it to fill in the details, and draws the
 * grid once. Each widget then gets its own background alpha, parsed by alphaOf from the
 * AppPreferences2 value that onDeleted removes. The weather trend widget calls alphaOf and its
 * background key as well.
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
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.CalendarDataManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The 4x3 month widget: this month's grid (weeks start on Sunday) with each day's lunar day,
 * solar term or festival, a dot on days with items, today ringed. Redrawn when the day or the items
 * change; the background transparency is the one saved by ConfigureMonthActivity ("widget" + id:
 * mode digit then alpha 0-255). A tap opens the calendar.
 */
public class myWidget_Month extends AppWidgetProvider {
    public static final String ACTION_UPDATE = "cn.ralvitor.ecalendar_CC_ETOUCH_ECALENDAR_WIDGET_MONTH_UPDATE";

    /** Layout of this widget; NewWidget_Month draws the same month in its own layout. */
    protected int getLayoutId() {
        return R.layout.widget_month;
    }

    /** Whether the broadcast asks this widget to redraw. */
    protected boolean isUpdateAction(String action) {
        // Subclasses add their own actions by OR-ing with this result.
        return ACTION_UPDATE.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || "cn.ralvitor.ecalendar_ACTION_SUISENT_ECALENDAR_TimeChanged".equals(action)
                || "cn.ralvitor.ecalendar_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA".equals(action)
                || "cn.ralvitor.ecalendar_ACTION_ETOUCH_WIDGET_SCREEN_ON".equals(action)
                || "cn.ralvitor.ecalendar_ACTION_WIDGET_NEED_REFRESH_TASK".equals(action);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (isUpdateAction(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // getClass() means a subclass instance redraws only its own widgets, with its own
            // layout.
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
            prefs.remove("widget" + id);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        // The list is expected to hold one entry per day in order, index d - 1 for day d, as
        // drawMonth reads it.
        CalendarDataManager builder = new CalendarDataManager();
        ArrayList<CalendarDay> days = builder.getMonthDays(context, year, month);
        // If filling in details fails, the stack trace is printed and the grid is still drawn from
        // whatever the list holds.
        try {
            builder.fillDayDetails(context, days, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bitmap grid = drawMonth(context, year, month, now.get(Calendar.DAY_OF_MONTH), days);
        AppPreferences2 prefs = AppPreferences2.getInstance(context);
        for (int id : appWidgetIds) {
            // A fresh RemoteViews per widget, since the alpha and the tap target differ per id.
            RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
            views.setTextViewText(R.id.tv_widget_month_title, year + "年" + month + "月");
            views.setImageViewBitmap(R.id.iv_widget_month_grid, grid);
            views.setInt(R.id.iv_widget_month_bg, "setImageAlpha", alphaOf(prefs.getStringValue("widget" + id)));
            Intent intent = new Intent(context, ECalendar.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A new action per update makes the intent differ from earlier ones, and the request
            // code id keeps each widget's PendingIntent apart.
            intent.setAction("widget_month_" + System.currentTimeMillis());
            intent.putExtra(ECalendar.FROM_CLASS_NAME, getClass().getName());
            PendingIntent pi = PendingIntent.getActivity(context, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.rl_widget_month_root, pi);
            appWidgetManager.updateAppWidget(id, views);
        }
    }

    /** The alpha part of a saved "mode + alpha" value; fully opaque when nothing is saved. */
    static int alphaOf(String config) {
        // Needs at least the mode digit and one alpha digit; anything shorter counts as nothing
        // saved.
        if (TextUtils.isEmpty(config) || config.length() < 2) {
            return 255;
        }
        try {
            // Skips the mode digit and clamps to 0-255. "1128" gives 128 and "0300" gives 255;
            // text that is not a number gives 255.
            return Math.max(0, Math.min(255, Integer.parseInt(config.substring(1))));
        } catch (NumberFormatException e) {
            return 255;
        }
    }

    /** The text under a day's number: solar term, then festival, then the lunar day (month name on day 1). */
    static String labelOf(CalendarDay d) {
        if (!TextUtils.isEmpty(d.solarTerm)) {
            return d.solarTerm;
        }
        if (!TextUtils.isEmpty(d.festivalText)) {
            return d.festivalText;
        }
        // The first day of a lunar month shows the month name, with a leap prefix in a leap month,
        // and not the day name.
        if (d.lunarDay == 1 && d.lunarMonth >= 1) {
            // Both name tables are indexed from zero, so the lunar month or day is reduced by one.
            return (d.isLeapMonth ? "闰" : "") + CnNongLiManager.lunarMonth[d.lunarMonth - 1];
        }
        if (d.lunarDay >= 1) {
            return CnNongLiManager.lunarDate[d.lunarDay - 1];
        }
        return "";
    }

    static Bitmap drawMonth(Context context, int year, int month, int today, ArrayList<CalendarDay> days) {
        int cellW = 100, cellH = 80, head = 40;
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(year, month - 1, 1);
        // Sunday as the first column: a month starting on Sunday has offset 0, and one starting on
        // Saturday has offset 6.
        int offset = first.get(Calendar.DAY_OF_WEEK) - 1;
        int count = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Rounds the filled cells up to whole weeks. Offset 6 with 31 days gives (6 + 31 + 6) / 7
        // = 6 rows, and offset 0 with 28 days gives 4 rows.
        int rows = (offset + count + 6) / 7;
        // Seven 100 px columns, plus a 40 px weekday header above the rows of 80 px.
        Bitmap bitmap = Bitmap.createBitmap(cellW * 7, head + cellH * rows, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        String[] week = {"日", "一", "二", "三", "四", "五", "六"};
        paint.setTextSize(24);
        for (int i = 0; i < 7; i++) {
            // Sunday and Saturday headers are drawn in the accent colour.
            paint.setColor(i == 0 || i == 6 ? Color.rgb(0xe1, 0x4d, 0x31) : Color.WHITE);
            canvas.drawText(week[i], cellW * i + cellW / 2f, 30, paint);
        }
        for (int d = 1; d <= count; d++) {
            int pos = offset + d - 1;
            float cx = cellW * (pos % 7) + cellW / 2f;
            float top = head + cellH * (pos / 7);
            // Days beyond the end of the list, or a null list, still get their number but no label
            // or dot.
            CalendarDay info = days != null && d - 1 < days.size() ? days.get(d - 1) : null;
            // The ring is drawn before the number so the number lies on top. The style goes back
            // to FILL so the text and dot after it are not outlined.
            if (d == today) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(Color.rgb(0xe1, 0x4d, 0x31));
                canvas.drawRect(cx - cellW / 2f + 4, top + 2, cx + cellW / 2f - 4, top + cellH - 2, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            paint.setColor(Color.WHITE);
            paint.setTextSize(34);
            canvas.drawText(String.valueOf(d), cx, top + 38, paint);
            if (info != null) {
                paint.setTextSize(20);
                paint.setColor(Color.argb(0xcc, 0xff, 0xff, 0xff));
                canvas.drawText(labelOf(info), cx, top + 64, paint);
                // The dot appears when either the loaded events or the event count shows at least
                // one item.
                if (!info.events.isEmpty() || info.eventCount > 0) {
                    paint.setColor(Color.rgb(0xe1, 0x4d, 0x31));
                    canvas.drawCircle(cx + 30, top + 14, 5, paint);
                }
            }
        }
        return bitmap;
    }
}
