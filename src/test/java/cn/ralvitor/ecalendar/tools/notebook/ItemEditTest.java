/*
 * Walks one schedule through its edit round trip. It inserts a schedule five days ahead through
 * DBManager, opens RecordsDetailsActivity on it, clicks edit, checks that the requested screen is
 * UGCDataAddActivity, and builds that editor from the same intent. The editor must be prefilled
 * with the old title, save the changed text, and finish with RESULT_OK. The database row must then
 * hold the new title, flag 6 and isSyn 0. Finally the result is handed back to the detail, which
 * must show the new title; the row is deleted before that last assert.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;

/** U9: a schedule edited from its detail (edit screen prefilled, saved) is stored edited and shown with its new text. */
@RunWith(RobolectricTestRunner.class)
public class ItemEditTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void editFromDetailSavesAndShowsTheNewText() {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DATE, 5);
        CalendarEventBean bean = new CalendarEventBean();
        bean.lineType = 8;
        bean.subCatId = 8001;
        bean.title = "himport 看牙医";
        bean.isNormal = 1;
        // Both the s* and n* fields get the same day; Calendar.MONTH counts from 0, hence the + 1
        // for the stored month.
        bean.syear = bean.nyear = at.get(Calendar.YEAR);
        bean.smonth = bean.nmonth = at.get(Calendar.MONTH) + 1;
        bean.sdate = bean.ndate = at.get(Calendar.DAY_OF_MONTH);
        bean.shour = bean.nhour = 9;
        // isSyn starts at 1 so that the later check for 0 shows the save changed it.
        bean.isSyn = 1;
        bean.recordData = new DataRecordBean();
        // data holds the string form of the empty DataRecordBean set just above.
        bean.data = bean.recordData.getDataStr();
        DBManager db = DBManager.getInstance(context);
        // The id is cast to int because the detail intent carries it as an int extra and the query
        // below takes it back.
        int id = (int) db.insertSchedule(bean);

        Intent intent = new Intent(context, RecordsDetailsActivity.class).putExtra("noteId", id)
                .putExtra("sub_catid", 8001).putExtra("line_type", 8);
        RecordsDetailsActivity detail = Robolectric.buildActivity(RecordsDetailsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        detail.findViewById(R.id.btn_edit).performClick();
        // Robolectric does not launch the requested screen, so the editor is built by hand from
        // this recorded intent.
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(UGCDataAddActivity.class.getName(), edit.intent.getComponent().getClassName());

        UGCDataAddActivity editor = Robolectric.buildActivity(UGCDataAddActivity.class, edit.intent).setup().get();
        ShadowLooper.idleMainLooper();
        EditText content = (EditText) editor.findViewById(R.id.editText_content);
        assertEquals("himport 看牙医", content.getText().toString());
        content.setText("himport 看牙医改到下午");
        editor.findViewById(R.id.btn_save).performClick();
        // Idling runs work the save posted to the main looper before finishing and result code are
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        Cursor c = db.queryScheduleById(id);
        try {
            c.moveToFirst();
            assertEquals("himport 看牙医改到下午", c.getString(c.getColumnIndexOrThrow("title")));
            assertEquals(6, c.getInt(c.getColumnIndexOrThrow("flag")));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("isSyn")));
        } finally {
            c.close();
        }

        // Hands RESULT_OK back to the detail for the same request intent; the title is read only
        // after idling lets the detail react.
        shadowOf(detail).receiveResult(edit.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        String shown = ((TextView) detail.findViewById(R.id.text_detials_title)).getText().toString();
        // Deleting before the assert removes the row even when the assert then fails.
        db.deleteScheduleById(id);
        assertEquals("himport 看牙医改到下午", shown);
    }
}
