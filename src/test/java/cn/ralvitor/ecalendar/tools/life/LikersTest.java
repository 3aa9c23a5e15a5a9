package cn.ralvitor.ecalendar.tools.life;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.standin.CommunityRoutes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowView;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** L6: the likers screen, opened from a post's likers row, lists the users the server has as its likers, newest first. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LikersTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void listsTheServersLikers() throws Exception {
        // Two users liked post 3001 on the server, 晴天 (20002) first, then 读书人 (20003).
        Map<String, Long> praises = server.server().routes(CommunityRoutes.class).post("3001").praises;
        praises.put("20002", 1767300000000L);
        praises.put("20003", 1767303600000L);

        // The page's spinners repeat forever; they run only when drawn, as on a device.
        ShadowView.setUseRealViewAnimations(true);
        // The user opens the post and taps the "more" mark at the end of its likers row.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LifeDetailsActivity.class);
        intent.putExtra("tid", "3001");
        LifeDetailsActivity detail = Robolectric.buildActivity(LifeDetailsActivity.class, intent).setup().get();
        final LinearLayout likers = (LinearLayout) detail.findViewById(R.id.ll_center_zan_list);
        LifeTabFragmentTest.waitFor(() -> likers.getChildCount() == 3);
        likers.getChildAt(2).performClick();
        Intent opened = shadowOf(detail).getNextStartedActivity();
        ZanListActivity activity = Robolectric.buildActivity(ZanListActivity.class, opened).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listview_zan);
        LifeTabFragmentTest.waitFor(() -> rows(list) > 0);

        assertEquals(2, rows(list));
        assertEquals("读书人", name(list, 0));
        assertEquals("晴天", name(list, 1));
    }

    private static int rows(ListView list) {
        return list.getAdapter() == null ? 0
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static String name(ListView list, int row) {
        View view = list.getAdapter().getView(list.getHeaderViewsCount() + row, null, list);
        return ((TextView) view.findViewById(R.id.tv_name)).getText().toString();
    }
}
