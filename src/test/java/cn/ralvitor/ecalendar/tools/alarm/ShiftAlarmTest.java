/*
 * Drives the alarm screen to build a four-day rotation, then checks what reaches the database and
 * the alarm manager. setDay opens one day row's dialog, picks a type and submits it. The main test
 * sets all four rows in order, names the alarm and saves it. It then reads the saved row's JSON
 * back and waits for a scheduled alarm whose pending intent carries that row's id. collect gathers
 * every view with a given id, which is how the four rows are found; the second test works only on
 * the data bean's JSON reading.
 */
package cn.ralvitor.ecalendar.tools.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataAlarmBean;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;

/** U6: a 4-day shift rotation set up in the alarm screen is stored and rings next on its working day. */
@RunWith(RobolectricTestRunner.class)
public class ShiftAlarmTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the day's type/time dialog and picks a shift type (type 3 = rest, no ring). */
    private static void setDay(View row, int typeId) {
        // The row's click must open the dialog first, since getLatestDialog returns whichever
        // dialog was shown last; idling after submit lets the row's posted updates run before the
        // next row is opened.
        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(typeId).performClick();
        dialog.findViewById(R.id.ll_submit_repeat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rotationIsStoredAndSetForItsNextWorkingDay() throws Exception {
        // The extras choose the screen's mode; the assertion below then requires exactly four
        // ll_type_time rows in the drawn window.
        Intent intent = new Intent(context, UGCDataAddActivity.class).putExtra("selectType", 4).putExtra("tabId", 1);
        UGCDataAddActivity activity = Robolectric.buildActivity(UGCDataAddActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<View> days = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), R.id.ll_type_time, days);
        assertEquals("a new rotation has 4 days", 4, days.size());
        // starting today: rest, rest, night shift (23:30), rest
        setDay(days.get(0), R.id.text_type_3);
        setDay(days.get(1), R.id.text_type_3);
        setDay(days.get(2), R.id.text_type_2);
        setDay(days.get(3), R.id.text_type_3);
        ((EditText) activity.findViewById(R.id.edt_alarmsetting_title)).setText("夜班");
        activity.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // lineType 5, sub_catid 5001 and the title narrow the query to the one saved rotation; the
        // count must be exactly 1, so saving it twice fails.
        Cursor c = DBManager.getInstance(context).getDatabase().rawQuery(
                "select id, data from ecalendarTableData where lineType=5 and sub_catid=5001 and title=?", new String[]{"夜班"});
        assertEquals(1, c.getCount());
        c.moveToFirst();
        int id = c.getInt(0);
        JSONObject data = new JSONObject(c.getString(1));
        c.close();
        assertEquals(1, data.getInt("is_polling"));
        JSONArray poll = data.getJSONArray("poll_details");
        assertEquals(4, poll.length());
        // A rest day is stored with poll_time -1 and the night shift as minutes after midnight: 23
        // × 60 + 30 = 1410.
        assertEquals(-1, poll.getJSONObject(0).getInt("poll_time"));
        assertEquals(23 * 60 + 30, poll.getJSONObject(2).getInt("poll_time"));

        // Day index 2 is the first working day, counting today as day 0, so the ring is due two
        // days from now at 23:30:00.000; a run started on a Monday expects Wednesday 23:30.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_MONTH, 2);
        expected.set(Calendar.HOUR_OF_DAY, 23);
        expected.set(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm found = null;
        // Up to 50 rounds, each sleeping 50 ms of real time and moving the main looper 200 ms
        // ahead. The loop stops once an alarm whose saved intent has alarmId equal to the row id
        // turns up; alarms without a pending intent are skipped.
        for (int i = 0; i < 50 && found == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                if (a.operation != null && shadowOf(a.operation).getSavedIntent().getIntExtra("alarmId", -1) == id) {
                    found = a;
                }
            }
        }
        assertNotNull("the rotation's alarm is set", found);
        assertEquals(expected.getTime(), new Date(found.triggerAtTime));
    }

    @Test
    public void rotationSavedWithoutDaysReadsBackWithoutDays() {
        DataAlarmBean held = new DataAlarmBean();
        // poll_time 1410 is 23:30, one working day, so the bean starts with one entry.
        held.json2DataBean("{\"is_polling\":1,\"poll_details\":[{\"poll_type\":2,\"poll_time\":1410}]}");
        assertEquals(1, held.pollAlarmBeans.size());
        // the same alarm saved again with all its days removed
        held.json2DataBean(new DataAlarmBean().getDataStr());
        assertEquals(0, held.pollAlarmBeans.size());
    }

    /**
     * Walks depth first with the root included, and keeps every match in tree order rather than
     * stopping at the first.
     */
    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }
}
