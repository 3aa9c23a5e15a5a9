/*
 * Robolectric tests that check a post reaches the collect list and the read history, and that two
 * quick removals empty the collect list. In the first test, the post's detail screen is opened and
 * the test waits for its two comments. It then taps collect, waits until the server holds one
 * entry in user 20001's "colls" list, and opens CollectListActivity to look for the post title on
 * both tabs. The second test puts two entries straight into that server list, then long-presses
 * and confirms each row. The main looper is paused, so every wait advances it by hand.
 * Tree-walking helpers read the text of the visible list's rows and find long-clickable views.
 */
package cn.ralvitor.ecalendar.tools.read;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.ecalendar.testutil.Views;
import cn.ralvitor.ecalendar.tools.life.LifeDetailsActivity;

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
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** L12: a post read and collected on its detail page shows in the collect list and in the read history. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CollectHistoryTest {

    /**
     * Both tests read this rule's server through users().user(uid).list("colls"), the collect
     * entries it keeps for a user.
     */
    @Rule
    public StandInServerRule server = new StandInServerRule();

    /**
     * Polls until the condition holds, up to 300 rounds; on timeout it returns quietly, and the
     * assertion that follows reports the failure.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            // The looper is paused, so queued main-thread work (adapter updates, network
            // callbacks) runs only here: 50 ms of looper time per round.
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Real sleep lets background threads finish and post their results before the next
            // idle; 300 rounds give at most about 6 s of real waiting.
            Thread.sleep(20);
        }
    }

    /** The texts shown in the rows of the visible list of the screen. */
    private static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<String>();
        ListView list = visibleList(root);
        // With no visible list, or a list that has no adapter yet, the loop does not run and the
        // result is an empty list.
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Skips header and footer rows. For example, with 1 header, 1 footer and a count of 5,
            // only indexes 1 to 3 are read.
            if (i >= list.getHeaderViewsCount() && i < adapter.getCount() - list.getFooterViewsCount()) {
                // A null convertView makes the adapter build a fresh row, so the texts are what it
                // binds for that position right now.
                collect(adapter.getView(i, null, list), texts);
            }
        }
        return texts;
    }

    private static ListView visibleList(View v) {
        // Prunes any subtree that is not VISIBLE. The list under the hidden tab is skipped, so
        // after a tab switch the same id finds the list that is shown.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only a ListView with id listView is returned; other ListViews are still searched as
        // ordinary view groups.
        if (v instanceof ListView && v.getId() == R.id.listView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = visibleList(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Adds every TextView, including subclasses such as buttons, depth-first in child order. Text
     * nested inside a TextView's own children is not read.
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

    @Test
    public void collectedAndReadPostsAreListed() throws Exception {
        // Makes view animations actually run under Robolectric, so their end callbacks happen as
        // looper time is advanced.
        ShadowView.setUseRealViewAnimations(true);
        AccountManager2 account = AccountManager2.getInstance(RuntimeEnvironment.getApplication());
        // Logs in as user 20001 with a token in the "token-" + uid form; the server lists checked
        // below belong to this uid.
        account.setUid("20001");
        account.setAcctk("token-20001");
        // the feed card "早餐吃什么" (item 5002) opens post 3002; reading it and tapping collect
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LifeDetailsActivity.class);
        intent.putExtra("tid", "3002");
        intent.putExtra("ad_item_id", 5002);
        // setup() takes the activity through create, start and resume before it is returned.
        final LifeDetailsActivity detail = Robolectric.buildActivity(LifeDetailsActivity.class, intent).setup().get();
        final ListView comments = (ListView) detail.findViewById(R.id.listView1);
        // Exactly two data rows, headers and footers excluded, means the post's comments have
        // loaded before collect is tapped.
        waitFor(() -> comments.getAdapter() != null
                && comments.getAdapter().getCount() - comments.getHeaderViewsCount() - comments.getFooterViewsCount() == 2);
        detail.findViewById(R.id.btn_collect).performClick();
        // The collect is taken as done once the server holds exactly one entry for the user.
        waitFor(() -> server.server().users().user("20001").list("colls").size() == 1);

        final CollectListActivity screen = Robolectric.buildActivity(CollectListActivity.class).setup().get();
        final View root = screen.getWindow().getDecorView();
        waitFor(() -> shownTexts(root).contains("早餐吃什么"));
        // The assertion repeats the check, because waitFor never fails on its own; the message
        // lists every text that was shown.
        assertTrue("collects: " + shownTexts(root), shownTexts(root).contains("早餐吃什么"));

        // the second tab: the read history
        ViewGroup tabs = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The tab strip above is reached by child position under android.R.id.content, so a layout
        // change there breaks the test. Child 1 is the second tab, the history.
        tabs.getChildAt(1).performClick();
        waitFor(() -> shownTexts(root).contains("早餐吃什么"));
        assertTrue("history: " + shownTexts(root), shownTexts(root).contains("早餐吃什么"));
    }

    @Test
    public void twoRemovalsConfirmedBeforeTheServerAnswersRemoveBothRows() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        AccountManager2 account = AccountManager2.getInstance(RuntimeEnvironment.getApplication());
        account.setUid("20001");
        account.setAcctk("token-20001");
        // Two post entries are added to the user's server list before the screen opens, so the
        // first load shows both rows.
        final List<com.google.gson.JsonObject> colls = server.server().users().user("20001").list("colls");
        colls.add(cn.ralvitor.standin.WebStandIn.obj("type", "post", "value", "5004", "time", 2L));
        colls.add(cn.ralvitor.standin.WebStandIn.obj("type", "post", "value", "5003", "time", 1L));
        final CollectListActivity screen = Robolectric.buildActivity(CollectListActivity.class).setup().get();
        final View root = screen.getWindow().getDecorView();
        // Any row at all is enough to proceed; both entries arrive in the same load.
        waitFor(() -> shownTexts(root).size() > 0);

        // both rows long-pressed and confirmed; the server answers are handled only after both confirms
        ListView list = visibleList(root);
        for (int i = 0; i < 2; i++) {
            // Presses the first long-clickable view inside the row at header count + i. Each pass
            // takes the first remaining data row, which is index i in the adapter.
            longClickable(list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list)).performLongClick();
            // The confirmation dialog is the latest one shown, so it must be read right after the
            // long press.
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            Views.findText(dialog, screen.getString(R.string.btn_ok)).performClick();
            // Only real time passes here, not looper time. The server's list is polled until it
            // shrinks to 1 - i entries: 1 after the first confirm, 0 after the second. The app's
            // main-thread handling of the answers stays queued until the waitFor below.
            for (int j = 0; j < 100 && colls.size() > 1 - i; j++) {
                Thread.sleep(20);
            }
            Thread.sleep(300);
        }
        // Idling now runs both queued answers together; the list must end up with no data rows.
        waitFor(() -> shownTexts(root).isEmpty());
        assertTrue("collects: " + shownTexts(root), shownTexts(root).isEmpty());
    }

    /**
     * Depth-first search that returns the view itself if it is long-clickable, otherwise its first
     * long-clickable descendant, or null if there is none.
     */
    private static View longClickable(View v) {
        if (v.isLongClickable()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = longClickable(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
