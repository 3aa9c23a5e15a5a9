/*
 * Opens the topic page for item 101 and checks the lessons its TopicDetailFragment lists once the
 * server has answered, as well as the buy bar at the bottom. `sections` looks for that fragment
 * among the activity's attached fragments. The wait polls until the fragment exists and its
 * adapter has three rows, and only then are the rows rendered and read.
 */
package cn.ralvitor.ecalendar.know.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.know.adapter.TopicDetailFragment;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** L19: a topic page lists the topic's lessons from the server, with the buy bar while unpaid. */
@RunWith(RobolectricTestRunner.class)
public class KnowTopicTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Before
    public void setUp() {
        KnowTestUtil.stepFrames();
    }

    @Test
    public void topicOpensItsSections() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KnowTopicDetailsActivity.class);
        // The page takes the topic id from the item_id extra as a long; the server rule answers
        // for 101 with the lessons and the price asserted below.
        intent.putExtra("item_id", 101L);
        final KnowTopicDetailsActivity activity = Robolectric.buildActivity(KnowTopicDetailsActivity.class, intent)
                .setup().get();
        assertTrue(KnowTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                TopicDetailFragment sections = sections(activity);
                // The fragment may not be attached yet and its adapter may still be null, so both
                // are checked before counting.
                return sections != null && sections.adapter != null && sections.adapter.getCount() == 3;
            }
        }));
        TopicDetailFragment sections = sections(activity);
        String shown = "";
        for (int i = 0; i < sections.adapter.getCount(); i++) {
            // Rows are rendered with a null parent, and the texts of all rows are joined so that
            // both titles can be searched in one string.
            shown += KnowTestUtil.texts(sections.adapter.getView(i, null, null));
        }
        assertTrue(shown, shown.contains("立春：东风解冻"));
        assertTrue(shown, shown.contains("惊蛰：春雷始鸣"));
        // 立春 is an audio trial: labelled 试听 (trial listening), not 试看.
        String first = KnowTestUtil.texts(sections.adapter.getView(0, null, null));
        assertTrue(first, first.contains("立春") && first.contains("试听") && !first.contains("试看"));
        // 19.90 yuan, not bought: the buy bar is up.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_bottom).getVisibility());
    }

    /**
     * Returns null while no TopicDetailFragment is among the support fragment manager's fragments,
     * which the wait above relies on.
     */
    static TopicDetailFragment sections(KnowTopicDetailsActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TopicDetailFragment) {
                return (TopicDetailFragment) f;
            }
        }
        return null;
    }
}
