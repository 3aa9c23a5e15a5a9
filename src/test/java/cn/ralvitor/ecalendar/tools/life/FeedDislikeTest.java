/*
 * Checks that disliking the first headline article with a reason removes it from the feed and
 * reports it for the user. The test sets the uid, loads the first page through LifeTabFragmentTest
 * and clicks the article's close mark. In the popup it picks the first reason and confirms. It
 * then waits until the server's disliked list for that user has an entry before checking the row
 * count and the reported id.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.support.v7.widget.RecyclerView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** L4: disliking a headline item with a reason takes it out of the feed and tells the server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FeedDislikeTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void dislikedItemLeavesTheFeed() throws Exception {
        // The uid is set before the page loads, so the report lands under user 20001, whose list
        // is read below.
        AccountManager2.getInstance(RuntimeEnvironment.getApplication()).setUid("20001");
        final RecyclerView list = (RecyclerView) LifeTabFragmentTest.firstPage().getView().findViewById(R.id.recyclerView);
        // The first page holds 10 rows as counted by the shared helper. The count at the end
        // expects one fewer.
        assertEquals(10, LifeTabFragmentTest.rows(list));

        // The first article's close mark opens the reasons; the user picks the server's first one.
        LifeTabFragmentTest.layout(list);
        list.getLayoutManager().findViewByPosition(1).findViewById(R.id.rl_del).performClick();
        // The popup is taken from the application shadow as the latest one shown, which is the
        // window the close click just opened.
        PopupWindow reasons = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("不想看：内容重复", ((TextView) reasons.getContentView().findViewById(R.id.text2)).getText().toString());
        reasons.getContentView().findViewById(R.id.text2).performClick();
        // The reason is selected before the button is clicked to confirm.
        reasons.getContentView().findViewById(R.id.button).performClick();

        // The list reference is taken once. The wait rechecks isEmpty on this same object, so it
        // ends only when the server adds to it.
        final List<JsonObject> disliked = server.server().users().user("20001").list("disliked");
        LifeTabFragmentTest.waitFor(() -> !disliked.isEmpty());
        // The row count is checked only after the server has received the report.
        assertEquals("the feed lost that row", 9, LifeTabFragmentTest.rows(list));
        assertEquals("the server was told", 1, disliked.size());
        assertEquals("5001", disliked.get(0).get("id").getAsString());
    }
}
