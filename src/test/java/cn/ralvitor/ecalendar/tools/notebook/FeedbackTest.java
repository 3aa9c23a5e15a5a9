/*
 * Sends two feedbacks through PostManager.submitFeedback and parses each returned string as JSON.
 * The test expects status 1000 for the one with text and 1002 for the all-empty one. It then asks
 * loadPage for category 7, page 1, and waits for the callback. Exactly one listed item must come
 * back, carrying the sent text and a creation time, which also shows that the empty feedback was
 * not stored.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import cn.ralvitor.ecalendar.testutil.StandInServerRule;

/**
 * U20: feedback sent through PostManager is stored by the community server and comes back in
 * the sender's feedback list; feedback without text or pictures is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void sentFeedbackIsListedAndEmptyFeedbackIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PostManager posts = PostManager.getInstance();
        JSONObject sent = new JSONObject(posts.submitFeedback(context, "提醒没有响", "", "", "", "", "", 3, "13800138000"));
        assertEquals(1000, sent.getInt("status"));
        JSONObject empty = new JSONObject(posts.submitFeedback(context, "", "", "", "", "", "", 3, ""));
        assertEquals(1002, empty.getInt("status"));

        final ArrayList<PostManager.PostItem> listed = new ArrayList<>();
        // A one-element array lets the anonymous callback record a failure; status 0 is mapped to
        // -999 so that any failure, even one reporting 0, ends the loop below and fails the
        // assert.
        final int[] failed = {0};
        posts.loadPage(7, context, 1, new PostManager.PageCallback() {
            @Override
            public void onSuccess(int categoryId, ArrayList<PostManager.PostItem> list, int currentPage, int totalPage) {
                listed.addAll(list);
            }

            @Override
            public void onFailed(int categoryId, int status) {
                failed[0] = status == 0 ? -999 : status;
            }
        }, false);
        // Up to 400 rounds of idling the main looper with 25 ms sleeps, about 10 seconds, ending
        // early once the callback has delivered a list or a failure.
        for (int i = 0; i < 400 && listed.isEmpty() && failed[0] == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(0, failed[0]);
        assertEquals(1, listed.size());
        assertEquals("提醒没有响", listed.get(0).text);
        assertNotNull(listed.get(0).createTime);
    }
}
