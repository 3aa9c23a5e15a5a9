/*
 * Drives the know section's search page through Robolectric against replies from the server rule.
 * `search` types a word into the search box and fires the keyboard's search action. It then waits
 * on the main looper until the list holds a data row, and joins the texts of every data row. The
 * two tests check which topic titles appear for a matching word and for a word with no match.
 */
package cn.ralvitor.ecalendar.know.home;

import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** L21: searching a word of a topic's title finds the topic. */
@RunWith(RobolectricTestRunner.class)
public class KnowSearchTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Before
    public void setUp() {
        // Without paused frames, the page's spinner animation would keep the main looper busy
        // through the waits below.
        KnowTestUtil.stepFrames();
    }

    @Test
    public void searchFindsTopicByAWordOfItsTitle() throws Exception {
        String shown = search("古诗词");
        assertTrue(shown, shown.contains("古诗词里的二十四节气"));
        assertTrue(shown, !shown.contains("睡前养生十讲"));
    }

    /** Nothing matches: the free articles are recommended instead. */
    @Test
    public void noMatchShowsRecommendations() throws Exception {
        String shown = search("火星");
        assertTrue(shown, shown.contains("二十四节气的由来"));
        assertTrue(shown, !shown.contains("古诗词里的二十四节气"));
    }

    private String search(String word) throws Exception {
        KnowSearchActivity activity = Robolectric.buildActivity(KnowSearchActivity.class).setup().get();
        EditText edit = (EditText) activity.findViewById(R.id.edt_tool_search);
        edit.setText(word);
        // Calling onEditorAction with IME_ACTION_SEARCH acts as pressing search on the keyboard,
        // which starts the query.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        assertTrue(KnowTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Header and footer rows live in the same adapter, so only a count above both
                // proves that a result row has arrived.
                return list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount()
                        + list.getFooterViewsCount();
            }
        }));
        ListAdapter adapter = list.getAdapter();
        String shown = "";
        // Data rows sit between the headers and the footers: with one header, one footer and a
        // count of 4, only indices 1 and 2 are read.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            shown += KnowTestUtil.texts(adapter.getView(i, null, list));
        }
        return shown;
    }
}
