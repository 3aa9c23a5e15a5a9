/*
 * Follows push handling from registration to tap: the device registering with the push SDK, a
 * pass-through message turned into a notification, and a stored message opened again from a list.
 * The message JSON's A and B keys become the notification's title and text, and the task id given
 * to GTTransmitMessage rides on the tap intent so the click can be traced back to its task.
 */
package cn.ralvitor.ecalendar.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.message.GTTransmitMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.LoadingView2;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.common.UmengPrefs;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

/** C12: a pass-through push message becomes a notification that opens the app on the push route. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void deviceRegistersForPushAndGetsItsAlias() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UmengPrefs prefs = new UmengPrefs(app);
        // The loop below polls the stored registration flag up to 50 times at 100 ms, about five
        // seconds, instead of checking it once right after this call.
        PushNotifier.getInstance(app).refreshIfDue();
        for (int i = 0; i < 50 && !prefs.isUmengPushRegisterWithAppInfo(); i++) {
            Thread.sleep(100);
        }
        assertTrue("push registration did not succeed", prefs.isUmengPushRegisterWithAppInfo());
    }

    @Test
    public void messageIsPostedAndItsTapOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is built and created through Robolectric so its message callback can be
        // called directly, without the push SDK delivering anything.
        PushIntentService service = Robolectric.buildService(PushIntentService.class).create().get();
        String json = "{\"A\":\"Tomorrow is a holiday\",\"B\":\"Enjoy the long weekend\","
                + "\"C\":{\"a\":1,\"h\":1,\"b\":\"http://www.calendar.example/holiday\",\"e\":\"m1\"}}";
        // The third constructor argument is the task id that the tap intent must carry.
        service.onReceiveMessageData(app, new GTTransmitMessage(json.getBytes("UTF-8"), "msg-1", "task-1"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message is looked up under the fixed notification id -90400.
        Notification n = shadowOf(nm).getNotification(-90400);
        assertNotNull(n);
        assertEquals("Tomorrow is a holiday", shadowOf(n).getContentTitle().toString());
        assertEquals("Enjoy the long weekend", shadowOf(n).getContentText().toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ECalendar.class.getName(), tap.getComponent().getClassName());
        // getIntExtra falls back to 0 when the extra is absent, so reading 6 shows the push route
        // was really put on the intent.
        assertEquals(6, tap.getIntExtra(LoadingView2.START_ACTIVITY_EXTRA, 0));
        assertEquals("task-1", tap.getStringExtra(PushClickHelper.taskIdKey));
    }

    @Test
    public void storedMessageReopensItsWebPage() throws Exception {
        // A bare Activity is enough as the caller: the test only reads what it starts.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        // firstJumpType 1 with a URL in jump_data should open the web page screen with that URL as
        // its webUrl extra.
        PushClickHelper.handleClick(list, "{\"messageid\":\"m1\",\"taskid\":\"task-1\",\"firstJumpType\":1,"
                + "\"jump_data\":\"http://www.calendar.example/holiday\"}");
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://www.calendar.example/holiday", opened.getStringExtra("webUrl"));
    }
}
