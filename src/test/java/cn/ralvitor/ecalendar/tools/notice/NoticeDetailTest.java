/*
 * Tests two behaviours of NoticeDetailActivity for alarms stored through DBManager. alarm builds
 * an AlarmItemBean whose data holds the string form of an empty DataAlarmBean; save stores one and
 * returns its id; setTime sets both the s* and n* date and time fields to one moment. One test
 * opens the detail on an id whose row was already deleted and expects the activity to finish
 * during create. The other opens a one-time alarm two minutes ahead, moves it into the past, and
 * expects the already-passed text and no more handler messages.
 */
package cn.ralvitor.ecalendar.tools.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataAlarmBean;

/** The alarm detail (NoticeDetailActivity). */
@RunWith(RobolectricTestRunner.class)
public class NoticeDetailTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private AlarmItemBean alarm(String title) {
        AlarmItemBean alarm = new AlarmItemBean();
        alarm.lineType = 5;
        alarm.subCatId = 5001;
        alarm.title = title;
        alarm.isRing = 2;
        alarm.shour = 7;
        alarm.alarmData = new DataAlarmBean();
        alarm.data = alarm.getAlarmDataStr();
        return alarm;
    }

    private int save(String title) {
        return (int) DBManager.getInstance(context).insertSchedule(alarm(title));
    }

    /** A one-time alarm at the given time. */
    private static void setTime(AlarmItemBean alarm, Calendar at) {
        alarm.syear = alarm.nyear = at.get(Calendar.YEAR);
        alarm.smonth = alarm.nmonth = at.get(Calendar.MONTH) + 1;
        alarm.sdate = alarm.ndate = at.get(Calendar.DAY_OF_MONTH);
        alarm.shour = alarm.nhour = at.get(Calendar.HOUR_OF_DAY);
        alarm.sminute = alarm.nminute = at.get(Calendar.MINUTE);
    }

    @Test
    public void deletedAlarmClosesTheScreen() {
        int id = save("起床");
        DBManager.getInstance(context).deleteScheduleById(id);
        Intent intent = new Intent(context, NoticeDetailActivity.class).putExtra("dataId", id);
        // Only create runs, so the finish must happen there, before start or resume.
        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, intent).create().get();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void oneTimeAlarmStopsTickingOnceItsTimeHasCome() throws Exception {
        AlarmItemBean alarm = alarm("开会");
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 2);
        setTime(alarm, at);
        alarm.id = (int) DBManager.getInstance(context).insertSchedule(alarm);
        Intent intent = new Intent(context, NoticeDetailActivity.class).putExtra("dataId", alarm.id);
        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // While the alarm is still ahead, a message with what 0 is queued on the activity's
        // handler.
        assertTrue(detail.handler.hasMessages(0));

        // the clock reaches the alarm time while the screen is open
        at.add(Calendar.MINUTE, -3);
        // Two minutes ahead minus three puts the alarm one minute in the past before the row is
        // updated.
        setTime(alarm, at);
        DBManager.getInstance(context).updateSchedule(alarm);
        // The bean the open screen already holds is reached by reflection and its
        // nextRemindTimeMills set a second in the past, so the screen sees the time as come
        // without reloading.
        Field shown = NoticeDetailActivity.class.getDeclaredField("alarmBean");
        shown.setAccessible(true);
        ((AlarmItemBean) shown.get(detail)).nextRemindTimeMills = System.currentTimeMillis() - 1000;
        // Advances the main looper clock by one second so a pending tick runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(context.getString(R.string.alreadypassed), ((TextView) detail.findViewById(R.id.tv_detail_time)).getText().toString());
        // After that tick no message with what 0 remains, so the countdown has stopped.
        assertFalse(detail.handler.hasMessages(0));
    }
}
