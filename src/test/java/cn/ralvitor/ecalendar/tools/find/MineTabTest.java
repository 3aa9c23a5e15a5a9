/*
 * Checks that the "Mine" tab shows the logged-in user's name and that three of its entries open
 * the right screens. The test first logs in through AccountHelper and blocks on a latch until a
 * callback answers. It then builds MainActivity with the choreographer paused and finds the tab by
 * its title. It clicks the tab and moves the clock so the tab can fill in. Last, it clicks the
 * message, collect and history entries, checking each started activity right after its click.
 */
package cn.ralvitor.ecalendar.tools.find;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.sync.account.AccountHelper;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.ecalendar.tools.life.message.LifeMessageActivity;
import cn.ralvitor.ecalendar.tools.read.CollectListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L11: the "Mine" tab shows the logged-in user's name, and its entries open messages, collects and tools history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MineTabTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * A depth-first search that returns the first TextView, in child order, whose text is one of
     * the given names and whose parent is a FrameLayout. It returns null if none matches. For
     * example, a "我的" TextView inside a LinearLayout is passed over.
     */
    private static View tabTitled(View v, String... names) {
        if (v instanceof TextView && java.util.Arrays.asList(names).contains(((TextView) v).getText().toString())
                && v.getParent() instanceof android.widget.FrameLayout) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = tabTitled(((ViewGroup) v).getChildAt(i), names);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void showsTheUserAndOpensItsEntries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // log in with the seeded account's password; the profile comes from the account server
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous callback write back. null means login succeeded.
        final String[] failure = {null};
        AccountHelper.login("13800138000", "test1234", new AccountHelper.LoginCallback() {
            public void onSuccess() {
                done.countDown();
            }

            public void onFail(String errMsg) {
                failure[0] = "login failed: " + errMsg;
                done.countDown();
            }
        }, context);
        // await returns false if neither callback ran within 20 seconds, which fails this
        // assertion.
        assertTrue("login answered", done.await(20, TimeUnit.SECONDS));
        // Comparing with null puts the onFail message into the failure output.
        assertEquals(null, failure[0]);

        // frames come only as the test moves the clock: the day list's feed footer turns without end
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With frames paused, idleFor moves the clock 500 ms and runs the tasks that fall due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // tap the "Mine" tab (named by the app's own tab list or by the server's)
        View tab = tabTitled(main.getWindow().getDecorView(), "发现", "我的");
        assertNotNull("the Mine tab is there", tab);
        ((View) tab.getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        TextView name = (TextView) main.findViewById(R.id.tv_user_name);
        assertEquals("示例用户", name.getText().toString());

        ShadowActivity screen = shadowOf(main);
        // Clearing the recorded activities makes each getNextStartedActivity below return the one
        // its preceding click started.
        screen.clearNextStartedActivities();
        main.findViewById(R.id.rl_msg).performClick();
        assertEquals(LifeMessageActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.tv_collect).performClick();
        assertEquals(CollectListActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.text_history).performClick();
        assertEquals(HistoryToolsRecordActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
    }
}
