/*
 * Drives the two home-screen widget providers and the month widget's configure activity under
 * Robolectric, then reads what they drew through ShadowAppWidgetManager. The day-widget tests
 * first store an item, create a widget id with the shadow and broadcast ACTION_APPWIDGET_UPDATE to
 * it. They then poll the main looper until the expected text appears. The configure test uses the
 * NoWallpaper shadow so that WallpaperManager yields no drawable. It then checks the saved
 * preference, the activity result and the redrawn month title.
 */
package cn.ralvitor.ecalendar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.service.TestItems;
import cn.ralvitor.ecalendar.settings.ConfigureMonthActivity;

/** C10 / U15: the day widget draws today's date and an item; a configure screen saves its choice. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Finds the view by id in the widget's inflated layout and casts it, so the id must name a
     * TextView in that layout; a missing id gives a null and then a NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void dayWidgetShowsTodayAndTodaysItem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Calendar at = Calendar.getInstance();
        // Index 1 of the returned array is used as the item's time in milliseconds; it is later
        // formatted as HH:mm to find the item in the task line.
        at.setTimeInMillis(TestItems.saveItemInAFewMinutes(app, "Swim")[1]);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        // createWidgets places one widget with this layout and returns its ids; [0] is the only
        // one.
        int id = widgets.createWidgets(myWidget.class, R.layout.widget, 1)[0];

        // the launcher asks the placed widget to draw
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.setClass(app, myWidget.class);
        // The ids extra limits the update to this one widget.
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        app.sendBroadcast(update);
        Calendar now = Calendar.getInstance();
        // MONTH is 0-based, hence the +1, and formatTwoDigits pads it, so month index 4 (May)
        // appears as "/05".
        String date = now.get(Calendar.YEAR) + "/" + CommonUtils.formatTwoDigits(now.get(Calendar.MONTH) + 1);
        View view = null;
        // Up to 50 rounds of idle plus a 100 ms sleep, about five seconds in all; the loop stops
        // as soon as the date matches, and the assert below reports the last view if it never did.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            view = widgets.getViewFor(id);
            if (date.equals(text(view, R.id.tv_date))) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(date, text(view, R.id.tv_date));
        long[] lunar = new CnNongLiManager().calGongliToNongli(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.DAY_OF_MONTH));
        // The third element of the conversion result is used as a 1-based index into lunarDate, so
        // lunar day 1 maps to lunarDate[0].
        assertEquals(CnNongLiManager.lunarDate[(int) lunar[2] - 1], text(view, R.id.tv_nl_date));
        String task = text(view, R.id.tv_task);
        // Both parts are padded, so 9 hours and 5 minutes give "09:05", which the widget puts
        // before "-Swim".
        String time = CommonUtils.formatTwoDigits(at.get(Calendar.HOUR_OF_DAY)) + ":"
                + CommonUtils.formatTwoDigits(at.get(Calendar.MINUTE));
        assertTrue(task, task.startsWith("今天:") && task.contains(time + "-Swim"));
    }

    @Test
    public void dayWidgetShowsAnAllDayTaskWithoutATime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        CalendarEvent e = new CalendarEvent();
        e.lineType = 3;
        e.subCatId = 1000;
        e.flag = 5;
        e.isNormal = 1;
        e.title = "Picnic";
        e.syear = tomorrow.get(Calendar.YEAR);
        e.smonth = tomorrow.get(Calendar.MONTH) + 1;
        e.sdate = tomorrow.get(Calendar.DAY_OF_MONTH);
        // The otherData flag marks the item as all-day, so the widget is expected to show it
        // without an HH:mm prefix.
        e.otherData = "{\"isAllDayTask\":true}";
        // The returned row id is cast to int for deleteScheduleById in the finally block, which
        // removes the item even when an assertion fails.
        int item = (int) DBManager.getInstance(app).insertSchedule(e);
        try {
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            int id = widgets.createWidgets(myWidget.class, R.layout.widget, 1)[0];
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, myWidget.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
            app.sendBroadcast(update);
            String task = "";
            for (int i = 0; i < 50 && !task.contains("Picnic"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                task = text(widgets.getViewFor(id), R.id.tv_task);
                Thread.sleep(100);
            }
            // Besides the tomorrow prefix, the title must follow a colon or a space rather than a
            // "HH:mm-" time.
            assertTrue(task, task.contains("明天:") && (task.contains(":Picnic") || task.contains(" Picnic")));
        } finally {
            DBManager.getInstance(app).deleteScheduleById(item);
        }
    }

    /** No wallpaper behind the preview (Robolectric's own wallpaper shadow needs a newer SDK). */
    @Implements(WallpaperManager.class)
    public static class NoWallpaper {
        /**
         * Returning null means the configure screen's preview finds no wallpaper drawable.
         */
        @Implementation
        protected Drawable getDrawable() {
            return null;
        }
    }

    @Test
    @Config(shadows = NoWallpaper.class)
    public void monthWidgetConfigureSavesTransparencyAndRedraws() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidgets(myWidget_Month.class, R.layout.widget_month, 1)[0];

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The configure intent carries the widget id; setup() runs the activity through create,
        // start and resume before the seek bar is set.
        ConfigureMonthActivity screen = Robolectric.buildActivity(ConfigureMonthActivity.class, configure).setup().get();
        ((SeekBar) screen.findViewById(R.id.sb_widgetset_seekBar)).setProgress(30);
        screen.findViewById(R.id.btn_widgetset_save).performClick();
        // Idling runs the work posted by the save click, so the preference write and the widget
        // redraw are done before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        // The choice is stored under "widget" plus the widget id; with the seek bar at 30, the
        // test expects exactly this stored string.
        assertEquals("1178", AppPreferences2.getInstance(app).getStringValue("widget" + id));
        // An OK result and a finishing activity are what a launcher expects from a configure
        // screen that succeeded.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
        Calendar now = Calendar.getInstance();
        // Unlike the day widget, the month title does not pad the month, e.g. "…年5月".
        assertEquals(now.get(Calendar.YEAR) + "年" + (now.get(Calendar.MONTH) + 1) + "月",
                text(widgets.getViewFor(id), R.id.tv_widget_month_title));
    }
}
