/*
 * Saves notes as CalendarEvents of lineType 1, dated some days back, creates a 2x2 note widget and
 * opens its configure activity with the widget id. The picker's list fills asynchronously, so the
 * tests sleep and advance the main looper, with the Choreographer paused, until rows appear.
 * Picking the top note must finish the screen and, after teardown, leave the widget showing that
 * note's heading and its body without the audio markup. Clicking the trailing footer row must
 * leave the screen open.
 */
package cn.ralvitor.ecalendar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Calendar;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.settings.ConfigureNote2x2Activity;

/** C10 / U2: the 2x2 note widget, set up on the newest note (top of its picker), shows that note. */
@RunWith(RobolectricTestRunner.class)
public class NoteWidgetTest {

    /**
     * Stores one note dated daysAgo days before now at hour 10, with its time and update time set
     * to that moment.
     */
    private static void saveNote(Application app, String title, String body, int daysAgo) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, -daysAgo);
        CalendarEvent e = new CalendarEvent();
        e.lineType = 1;
        e.flag = 5;
        // The body goes into title and the heading into note; the widget checks below depend on
        // this mapping.
        e.title = body;
        e.note = title;
        e.isNormal = 1;
        e.syear = at.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so 1 is added to store the month as 1 to 12.
        e.smonth = at.get(Calendar.MONTH) + 1;
        e.sdate = at.get(Calendar.DAY_OF_MONTH);
        e.shour = 10;
        e.time = at.getTimeInMillis();
        e.updateTime = at.getTimeInMillis();
        // A positive insert result shows the row was stored.
        assertTrue(DBManager.getInstance(app).insertSchedule(e) > 0);
    }

    @Test
    public void widgetShowsTheNotePickedForIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        saveNote(app, "旧清单", "牛奶", 3);
        saveNote(app, "周末采购", "<audio controls=\"controls\"><source src=\"file:///sdcard/a.amr\"/></audio>面包 鸡蛋", 0);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget exists before configuration, so its id can be passed to the picker.
        int id = widgets.createWidgets(Widget_Note2x2.class, R.layout.widget_note_2_2, 1)[0];

        // the picker's loading footer animates without end: frames only come as the clock moves
        ShadowChoreographer.setPaused(true);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<ConfigureNote2x2Activity> controller =
                Robolectric.buildActivity(ConfigureNote2x2Activity.class, configure).setup();
        ConfigureNote2x2Activity screen = controller.get();
        ListView list = (ListView) screen.findViewById(R.id.lv_widgetnote2x2_list);
        int row = -1;
        // Up to 50 rounds of a 20 ms sleep plus 100 ms of test time. The search stops at the first
        // CalendarEvent row with lineType 1, which the class's description names as the newest
        // note.
        for (int i = 0; i < 50 && row < 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int p = 0; list.getAdapter() != null && p < list.getAdapter().getCount() && row < 0; p++) {
                Object item = list.getAdapter().getItem(p);
                if (item instanceof CalendarEvent && ((CalendarEvent) item).lineType == 1) {
                    row = p;
                }
            }
        }
        assertTrue("the picker lists the notes", row >= 0);
        // Clicks through the ListView with a row view built by getView, so the picker's item
        // listener receives that position.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        assertTrue("picking a note closes the screen", screen.isFinishing());
        controller.pause().stop().destroy(); // what the system does with a finishing screen
        // Gives the widget update started by the pick time to run before the widget's views are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        View view = widgets.getViewFor(id);
        // The heading of the note saved today, the newest of the two.
        assertEquals("周末采购", ((TextView) view.findViewById(R.id.tv_widgetnote2x2_title)).getText().toString());
        // the body shows as text, without its recording's markup
        assertEquals("面包 鸡蛋", ((TextView) view.findViewById(R.id.tv_widgetnote2x2_content)).getText().toString());
    }

    @Test
    public void tappingBelowTheLastNoteKeepsThePickerOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        saveNote(app, "周末采购", "面包", 0);
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidgets(Widget_Note2x2.class, R.layout.widget_note_2_2, 1)[0];

        ShadowChoreographer.setPaused(true);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ConfigureNote2x2Activity screen = Robolectric.buildActivity(ConfigureNote2x2Activity.class, configure).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.lv_widgetnote2x2_list);
        // Waits for at least two rows: the one saved note and the footer.
        for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("the picker lists the notes", list.getAdapter().getCount() >= 2);
        // the last row is the loading footer
        int footer = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(footer, null, list), footer, footer);
        // The screen must not finish, because a footer tap picks nothing.
        assertFalse("a tap on the footer picks nothing", screen.isFinishing());
    }
}
