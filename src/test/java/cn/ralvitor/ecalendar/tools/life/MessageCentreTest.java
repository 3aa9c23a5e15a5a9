/*
 * Tests the message centre's replies page against the server the rule provides, logged in as uid
 * 20001 with a token. The first test opens LifeMessageActivity and waits until the local database
 * holds the fetched replies. It then taps the comments-and-replies entry and opens the recorded
 * LifeMessageSecondActivity intent. Finally it reads back the texts of every row whose adapter
 * item is a MessageBean. The second test opens the replies page directly, selects every row,
 * confirms the delete, scrolls the list, and expects both the list and the database to be empty.
 * The helpers flatten rows to texts, poll for wanted texts, and count and close cursors.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.MessageBean;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.ecalendar.testutil.Views;
import cn.ralvitor.ecalendar.tools.life.message.LifeMessageActivity;
import cn.ralvitor.ecalendar.tools.life.message.LifeMessageSecondActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** L8: the message centre's replies page lists the comments others left on the logged-in user's posts, from the server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MessageCentreTest {

    /**
     * JUnit builds a fresh rule for each test method.
     */
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /** The texts shown in the list's message rows (headers and footers left out). */
    private static List<String> shownTexts(ListView list) {
        // A new list is built on each call, so callers always see the rows as they are now.
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Only rows backed by a MessageBean count; header and footer items of other types are
            // skipped.
            if (adapter.getItem(i) instanceof MessageBean) {
                // getView with a null convertView builds a detached row each time, so it works
                // without the list having been laid out.
                collect(adapter.getView(i, null, list), texts);
            }
        }
        return texts;
    }

    /**
     * Walks the view tree depth-first and records each TextView's text in child order; TextView is
     * checked first, so its subclasses count as text too.
     */
    private static void collect(View v, List<String> texts) {
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    /**
     * Returns the last texts even if some wanted text never shows, so the callers' assertion
     * messages list what was on screen.
     */
    private static List<String> waitForTexts(ListView list, String... wanted) throws Exception {
        List<String> texts = shownTexts(list);
        // At most 300 rounds: 15 s of looper time and about 6 s of real sleep.
        for (int i = 0; i < 300 && !texts.containsAll(java.util.Arrays.asList(wanted)); i++) {
            // Unlike a plain idle, this moves the looper clock 50 ms each round, so delayed posts
            // also come due.
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            texts = shownTexts(list);
        }
        return texts;
    }

    @Test
    public void commentsOnMyPostsAreListed() throws Exception {
        // the loading spinners repeat forever; they run only when drawn, as on a device
        ShadowView.setUseRealViewAnimations(true);
        // 小林 (20001) wrote posts 3001 and 3004 of the seed; 晴天 and 读书人 commented on both
        AccountManager2 account = AccountManager2.getInstance(RuntimeEnvironment.getApplication());
        account.setUid("20001");
        account.setAcctk("token-20001");
        LifeMessageActivity centre = Robolectric.buildActivity(LifeMessageActivity.class).setup().get();
        DBManager db = DBManager.getInstance(centre);
        ListView centreList = (ListView) centre.findViewById(R.id.list_life_msg);
        // Four stored replies match the seed: two commenters on each of two posts. The adapter
        // must also be set before row 1 is read below.
        for (int i = 0; i < 300 && (centreList.getAdapter() == null || count(db.queryReplyMessages(1, 0)) < 4); i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // the "comments and replies" entry at the head of the message centre
        View head = centreList.getAdapter().getView(1, null, centreList);
        head.findViewById(R.id.ll_comment_and_reply).performClick();
        // Robolectric only records the started activity; the test builds it from the recorded
        // intent.
        Intent next = shadowOf(centre).getNextStartedActivity();
        assertEquals(LifeMessageSecondActivity.class.getName(), next.getComponent().getClassName());

        LifeMessageSecondActivity replies = Robolectric.buildActivity(LifeMessageSecondActivity.class, next).setup().get();
        ListView list = (ListView) replies.findViewById(R.id.list_life_msg);
        // Waits for both commenters and both comment texts before asserting.
        List<String> texts = waitForTexts(list, "晴天", "读书人", "说得好，学到了。", "明天也试试！");
        assertTrue("the commenters are shown: " + texts, texts.contains("晴天") && texts.contains("读书人"));
        assertTrue("their comments are shown: " + texts, texts.contains("说得好，学到了。") && texts.contains("明天也试试！"));
        // Each reply row also shows the text of the post it answers.
        assertTrue("with the post they answer: " + texts, texts.contains("今天立春，家里包了春卷，配一碗小米粥。"));
    }

    @Test
    public void selectedRepliesAreDeletedWhileTheListScrolls() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        AccountManager2 account = AccountManager2.getInstance(RuntimeEnvironment.getApplication());
        account.setUid("20001");
        account.setAcctk("token-20001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LifeMessageSecondActivity.class);
        // showType 0 is set explicitly here, where the first test used the intent the centre
        // built.
        intent.putExtra("showType", 0);
        LifeMessageSecondActivity replies = Robolectric.buildActivity(LifeMessageSecondActivity.class, intent).setup().get();
        ListView list = (ListView) replies.findViewById(R.id.list_life_msg);
        waitForTexts(list, "晴天", "读书人");
        // The row count before deleting, so the loop below can see it change.
        int rows = list.getAdapter().getCount();

        // every row selected and deleted; the user scrolls the list meanwhile
        replies.findViewById(R.id.btn_edit).performClick();
        // Select-all needs edit mode first; the delete then asks for confirmation in a dialog.
        replies.findViewById(R.id.btn_all_check).performClick();
        replies.findViewById(R.id.btn_delete).performClick();
        // The dialog's OK button is found by its text and tapped.
        Views.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), replies.getString(R.string.btn_ok)).performClick();
        // Waits up to 50 x 20 ms, about one second of real time, for the count to change; the
        // looper is not idled here, and if the count never changes the loop simply ends.
        for (int i = 0; i < 50 && list.getAdapter().getCount() == rows; i++) {
            Thread.sleep(20);
        }
        // Scrolling by a full height while the delete may still run is the case this test covers.
        list.scrollListBy(list.getHeight());
        // Moves the looper clock 500 ms so pending deletion and scroll work runs before the
        // checks.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue("rows left: " + shownTexts(list), shownTexts(list).isEmpty());
        // The rows must also be gone from the database, not just from the list.
        assertEquals(0, count(DBManager.getInstance(replies).queryReplyMessages(1, 0)));
    }

    /**
     * Closes the cursor after reading its count; a null cursor counts as 0.
     */
    private static int count(Cursor c) {
        int n = c == null ? 0 : c.getCount();
        if (c != null) {
            c.close();
        }
        return n;
    }
}
