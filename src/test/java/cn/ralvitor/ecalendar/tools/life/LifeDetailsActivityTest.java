package cn.ralvitor.ecalendar.tools.life;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.sync.AccountManager2;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.standin.CommunityRoutes;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * L3: a post opens with its comments; a new comment shows in the list; a like counts once; Report
 * in the more sheet reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LifeDetailsActivityTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    private LifeDetailsActivity activity;
    private ListView list;

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Counted, not timed: the test's clock is Robolectric's and stands still here.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** Comment rows of the list (its header and footer left out). */
    private int comments() {
        return list.getAdapter() == null ? 0
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Before
    public void openPost() throws Exception {
        // The page's spinners repeat forever; they run only when drawn, as on a device.
        ShadowView.setUseRealViewAnimations(true);
        AccountManager2.getInstance(RuntimeEnvironment.getApplication()).setUid("20001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LifeDetailsActivity.class);
        intent.putExtra("tid", "3002");
        activity = Robolectric.buildActivity(LifeDetailsActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.listView1);
        waitFor(() -> comments() == 2);
    }

    @Test
    public void postOpensWithItsComments() {
        assertEquals("the seed post's two comments", 2, comments());
    }

    @Test
    public void newCommentAppearsInTheList() throws Exception {
        ((EditText) activity.findViewById(R.id.editText1)).setText("我也早起散步");
        activity.findViewById(R.id.button_reply).performClick();
        waitFor(() -> comments() == 3);
        assertEquals(3, comments());
        CommunityRoutes routes = server.server().routes(CommunityRoutes.class);
        assertEquals(3, routes.post("3002").comments.size());
    }

    @Test
    public void aLikeCountsOnce() throws Exception {
        final CommunityRoutes routes = server.server().routes(CommunityRoutes.class);
        // the like icon of the bottom bar (comment rows reuse its ids; the count beside it is hidden at 0)
        View bar = activity.findViewById(R.id.action_bottom);
        final TextView zanText = (TextView) bar.findViewById(R.id.tv_zan);
        bar.findViewById(R.id.ettv_zan).performClick();
        waitFor(() -> routes.post("3002").praises.size() == 1 && "1".equals(zanText.getText().toString()));
        assertEquals("1", zanText.getText().toString());
        // the same user liking again (another device of theirs) does not count twice
        String again = LifeApiManager.getInstance().praise(RuntimeEnvironment.getApplication(), "3002", "", true, 0, true);
        assertEquals(1000, new JSONObject(again).optInt("status"));
        assertEquals(1, routes.post("3002").praises.size());
    }

    @Test
    public void reportFromTheMoreSheet() throws Exception {
        activity.findViewById(R.id.btn_more).performClick();
        ArrayList<View> found = new ArrayList<View>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(found, activity.getString(R.string.jubao), View.FIND_VIEWS_WITH_TEXT);
        // the sheet's item: its ll_item takes the tap
        ((View) found.get(0).getParent()).findViewById(R.id.ll_item).performClick();
        final String reported = activity.getString(R.string.jubao_success);
        waitFor(() -> reported.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(reported, ShadowToast.getTextOfLatestToast());
    }
}
