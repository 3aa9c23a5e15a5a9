package cn.ralvitor.ecalendar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

import cn.ralvitor.ecalendar.R;

/** C10: the month widget draws this month's grid: as many week rows as the month needs, today's cell ringed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MonthWidgetTest {

    /** Colour of the ring's left edge in the cell of the given day of this month. */
    private static int ringPixel(Bitmap grid, Calendar first, int day) {
        int pos = first.get(Calendar.DAY_OF_WEEK) - 1 + day - 1;
        return grid.getPixel(100 * (pos % 7) + 4, 40 + 80 * (pos / 7) + 40);
    }

    @Test
    public void widgetDrawsThisMonthWithTodayMarked() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidgets(myWidget_Month.class, R.layout.widget_month, 1)[0];

        // the app asks its month widgets to redraw (Robolectric would hand a launcher's
        // APPWIDGET_UPDATE to every widget provider, whichever it names)
        app.sendBroadcast(new Intent(myWidget_Month.ACTION_UPDATE));
        shadowOf(Looper.getMainLooper()).idle();

        View view = widgets.getViewFor(id);
        Bitmap grid = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.iv_widget_month_grid)).getDrawable())
                .getBitmap();
        Calendar now = Calendar.getInstance();
        Calendar first = (Calendar) now.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        int days = now.getActualMaximum(Calendar.DAY_OF_MONTH);
        int rows = (first.get(Calendar.DAY_OF_WEEK) - 1 + days + 6) / 7;
        assertEquals(7 * 100, grid.getWidth());
        assertEquals(40 + 80 * rows, grid.getHeight());
        int today = now.get(Calendar.DAY_OF_MONTH);
        int red = Color.rgb(0xe1, 0x4d, 0x31);
        assertEquals(red, ringPixel(grid, first, today));
        assertNotEquals(red, ringPixel(grid, first, today == 1 ? 2 : 1));
    }
}
