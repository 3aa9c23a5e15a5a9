/*
 * Drives the private-message chat screen under Robolectric's paused looper against the server the
 * rule provides. Each test logs in as uid 20001, opens a conversation with a peer named by the
 * intent extras, waits for the chat list to fill, types a message and taps send. It then checks
 * two things: what the server's community routes stored for that pair of uids, and what the list's
 * adapter holds. The second test reuses one activity through a new intent, so the list and its
 * adapter carry over from one conversation to the next.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.ecalendar.tools.life.message.ChatItem;
import cn.ralvitor.ecalendar.tools.life.message.LifePrivateMessageChatActivity;
import cn.ralvitor.standin.CommunityRoutes;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** L9: a private message sent from the chat screen reaches the server and shows in the chat. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LifePrivateMessageChatActivityTest {

    /**
     * JUnit builds a fresh rule for each test method; its server is what
     * routes(CommunityRoutes.class) reads back later.
     */
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * Polls at most 200 times with 50 ms sleeps, so about ten seconds of real time; if the
     * condition never holds it returns quietly and the assertions that follow report the failure.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Counted, not timed: the test's clock is Robolectric's and stands still here.
        for (int i = 0; i < 200; i++) {
            // Runs the tasks already due on the main looper without moving its clock; in PAUSED
            // mode, work posted to the main thread runs only here.
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                return;
            }
            // The real sleep gives background threads time to finish a request and post its result
            // before the next check.
            Thread.sleep(50);
        }
    }

    @Test
    public void sentMessageShowsInTheChatAndIsStored() throws Exception {
        // The uid is set before setup so the screen treats 20001 as the sender; the same uid is
        // the first key of routes.messages below.
        AccountManager2.getInstance(RuntimeEnvironment.getApplication()).setUid("20001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LifePrivateMessageChatActivity.class);
        // The peer's uid; with the sender's uid it picks this conversation out of the server's
        // stored messages.
        intent.putExtra("uid", "20002");
        intent.putExtra("name", "晴天");
        // setup() takes the activity through create, start and resume.
        ActivityController<LifePrivateMessageChatActivity> controller =
                Robolectric.buildActivity(LifePrivateMessageChatActivity.class, intent).setup();
        final LifePrivateMessageChatActivity activity = controller.get();
        final ListView list = (ListView) activity.findViewById(R.id.lv_chat);
        // the empty dialog answers with the start tip
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);

        ((EditText) activity.findViewById(R.id.edt_input)).setText("明天一起去散步吧");
        // Sending is asynchronous, so the test waits until the server holds exactly one message
        // for this pair.
        activity.findViewById(R.id.tv_send).performClick();
        final CommunityRoutes routes = server.server().routes(CommunityRoutes.class);
        waitFor(() -> routes.messages("20001", "20002").size() == 1);

        List<JsonObject> stored = routes.messages("20001", "20002");
        assertEquals(1, stored.size());
        // The stored entry is a JSON object whose "message" member carries the text under
        // "content".
        assertEquals("明天一起去散步吧", stored.get(0).getAsJsonObject("message").get("content").getAsString());
        boolean shown = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The last row holding the sent text decides the result; its bean's status must be 1
            // for the check to pass.
            if (item instanceof ChatItem && ((ChatItem) item).bean != null
                    && "明天一起去散步吧".equals(((ChatItem) item).bean.message.content)) {
                shown = ((ChatItem) item).bean.status == 1;
            }
        }
        assertTrue("the sent message is in the list, marked delivered", shown);
        // After a send the input is expected to be empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.edt_input)).getText().toString());
    }

    @Test
    public void messageInAConversationOpenedFromANewIntentGetsATimeDivider() throws Exception {
        AccountManager2.getInstance(RuntimeEnvironment.getApplication()).setUid("20001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LifePrivateMessageChatActivity.class);
        intent.putExtra("uid", "20002");
        intent.putExtra("name", "晴天");
        ActivityController<LifePrivateMessageChatActivity> controller =
                Robolectric.buildActivity(LifePrivateMessageChatActivity.class, intent).setup();
        final LifePrivateMessageChatActivity activity = controller.get();
        final ListView list = (ListView) activity.findViewById(R.id.lv_chat);
        // More than one row means the start tip has shown, so the screen is ready to send.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        ((EditText) activity.findViewById(R.id.edt_input)).setText("明天一起去散步吧");
        activity.findViewById(R.id.tv_send).performClick();
        final CommunityRoutes routes = server.server().routes(CommunityRoutes.class);
        waitFor(() -> routes.messages("20001", "20002").size() == 1);

        // a push opens another user's empty dialog in the same screen
        Intent other = new Intent(RuntimeEnvironment.getApplication(), LifePrivateMessageChatActivity.class);
        other.putExtra("uid", "20003");
        other.putExtra("name", "读书人");
        // newIntent hands the second intent to the same activity instead of building a new one, so
        // the same list now shows the conversation with uid 20003.
        controller.newIntent(other);
        // Again waits for more than one row, the new conversation's start tip.
        waitFor(() -> list.getAdapter().getCount() > 1);
        ((EditText) activity.findViewById(R.id.edt_input)).setText("周末见");
        activity.findViewById(R.id.tv_send).performClick();
        waitFor(() -> routes.messages("20001", "20003").size() == 1);

        Object before = null;
        // Starting at 1 keeps i - 1 a valid position; a match at row 0 could have nothing above
        // it.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ChatItem && ((ChatItem) item).bean != null
                    && "周末见".equals(((ChatItem) item).bean.message.content)) {
                before = list.getAdapter().getItem(i - 1);
            }
        }
        // A ChatItem of type 0 is the time divider, per this assertion; it must sit directly above
        // the first message of the new conversation.
        assertTrue("the first message of the new dialog has its time above it",
                before instanceof ChatItem && ((ChatItem) before).type == 0);
    }
}
