package cn.ralvitor.ecalendar.tools.ugc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.DBManager;

/** U2: text shared to the app (ACTION_SEND) opens the note screen and is saved as a new note row. */
@RunWith(RobolectricTestRunner.class)
public class NoteAddTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sharedTextIsSavedAsANote() {
        String shared = "明天上午十点去银行办理业务，记得带身份证";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared)
                .setClass(context, UGCDataAddActivity.class);
        UGCDataAddActivity activity = Robolectric.buildActivity(UGCDataAddActivity.class, send).setup().get();
        ShadowLooper.idleMainLooper();
        // shared text opens the note screen alone, with its plain title instead of the tab strip
        assertEquals("记事", ((TextView) activity.findViewById(R.id.tv_nav_title)).getText().toString());

        activity.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();

        Cursor c = DBManager.getInstance(context).getDatabase().rawQuery(
                "select * from ecalendarTableData where lineType=1 and title like ?", new String[]{"%" + shared + "%"});
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(5, c.getInt(c.getColumnIndexOrThrow("flag")));
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("isSyn")));
        c.close();
        assertTrue(activity.isFinishing());
    }
}
