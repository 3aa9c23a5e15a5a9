/*
 * Turns the weekly setting on, starts NotificationServiceWeekly once, and waits for the
 * notification it posts under -90300. The test checks that the notification is ongoing and that
 * its RemoteViews, inflated here, show today's day of month in one of seven date cells.
 */
package cn.ralvitor.ecalendar.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppSettings;

/** C9: with the week-strip notification on, an ongoing notification shows this week's dates. */
@RunWith(RobolectricTestRunner.class)
public class WeeklyNotificationTest {

    @Test
    public void weekStripShowsTodayAmongTheWeek() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(app).setWeeklyNotificationOn(true);
        Robolectric.buildService(NotificationServiceWeekly.class).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = null;
        // Polls up to 50 rounds of 100 ms, idling the main looper each time, because the
        // notification is not posted at once.
        for (int i = 0; i < 50 && n == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            n = shadowOf(nm).getNotification(-90300);
        }
        assertNotNull(n);
        // FLAG_ONGOING_EVENT must be set in the notification's flags.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // apply inflates the RemoteViews into real views under a throwaway FrameLayout, so the
        // date texts can be read.
        View strip = n.contentView.apply(app, new FrameLayout(app));
        // Only the day number is matched, for example "5" on the 5th; which cell holds it is not
        // checked.
        String today = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        boolean found = false;
        for (int id : new int[]{R.id.monDate_tv, R.id.tueDate_tv, R.id.wedDate_tv, R.id.thuDate_tv, R.id.friDate_tv,
                R.id.stuDate_tv, R.id.sunDate_tv}) {
            found |= today.equals(((TextView) strip.findViewById(id)).getText().toString());
        }
        assertTrue(found);
    }
}
