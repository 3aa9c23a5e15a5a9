package cn.ralvitor.ecalendar.tools.notice;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.refactoring.bean.AlarmItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataAlarmBean;

/** The alarm detail (NoticeDetailActivity). */
@RunWith(RobolectricTestRunner.class)
public class NoticeDetailTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private int save(String title) {
        AlarmItemBean alarm = new AlarmItemBean();
        alarm.lineType = 5;
        alarm.subCatId = 5001;
        alarm.title = title;
        alarm.isRing = 2;
        alarm.shour = 7;
        alarm.alarmData = new DataAlarmBean();
        alarm.data = alarm.getAlarmDataStr();
        return (int) DBManager.getInstance(context).insertSchedule(alarm);
    }

    @Test
    public void deletedAlarmClosesTheScreen() {
        int id = save("起床");
        DBManager.getInstance(context).deleteScheduleById(id);
        Intent intent = new Intent(context, NoticeDetailActivity.class).putExtra("dataId", id);
        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, intent).create().get();
        assertTrue(detail.isFinishing());
    }
}
