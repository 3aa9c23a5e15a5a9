package cn.ralvitor.ecalendar.tools.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.ralvitor.ecalendar.DealIntentActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.standin.ShareRoutes;

/** C13: a shared alarm reminder opened from its zhwnl://saveshare link is saved locally and shown in its detail. */
@RunWith(RobolectricTestRunner.class)
public class ImportReminderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void sharedAlarmLinkSavesTheAlarmAndOpensIt() throws Exception {
        JsonObject content = new JsonObject();
        content.addProperty("title", "himport 分享的喝水提醒");
        content.addProperty("isRing", 1);
        content.addProperty("shour", 15);
        content.addProperty("sminute", 40);
        content.addProperty("cycle", 3);
        content.addProperty("cycleWeek", 127);
        content.addProperty("data", "{}");
        // share takes the kind string ALERT, 5001 and the content, and returns the key put into
        // the link's params value.
        String key = standIn.server().routes(ShareRoutes.class).share("ALERT", 5001, content);

        DealIntentActivity link = Robolectric.buildActivity(DealIntentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("zhwnl://saveshare?params=" + key))).setup().get();
        Intent opened = null;
        long deadline = System.currentTimeMillis() + 10000;
        // Each round sleeps 50 ms to give other threads time, idles the main looper to run what
        // was posted, then checks for a started activity; after 10 seconds the loop ends with
        // opened still null and the assert below fails.
        while (opened == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            opened = shadowOf(link).getNextStartedActivity();
        }
        assertNotNull("the saved alarm opens", opened);
        assertEquals(NoticeDetailActivity.class.getName(), opened.getComponent().getClassName());

        // A missing extra yields -1, which matches no row and fails the count check.
        int id = opened.getIntExtra("dataId", -1);
        Cursor c = DBManager.getInstance(context).queryScheduleById(id);
        try {
            // The title and hour must match the shared content, and the sub category the 5001
            // passed to share.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("himport 分享的喝水提醒", c.getString(c.getColumnIndexOrThrow("title")));
            assertEquals(5, c.getInt(c.getColumnIndexOrThrow("lineType")));
            assertEquals(5001, c.getInt(c.getColumnIndexOrThrow("sub_catid")));
            assertEquals(5, c.getInt(c.getColumnIndexOrThrow("flag")));
            assertEquals(15, c.getInt(c.getColumnIndexOrThrow("shour")));
        } finally {
            c.close();
        }

        // Built from the very intent the link started, so the detail loads the row just checked.
        NoticeDetailActivity detail = Robolectric.buildActivity(NoticeDetailActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("himport 分享的喝水提醒", ((TextView) detail.findViewById(R.id.text_title)).getText().toString());
        DBManager.getInstance(context).deleteScheduleById(id);
    }
}
