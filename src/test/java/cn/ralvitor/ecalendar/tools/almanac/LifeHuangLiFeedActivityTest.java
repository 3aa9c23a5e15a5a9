/*
 * Runs the almanac feed screen against the rule's server. The first test waits for the first page
 * and compares its titles with the route's feedPage(1). The second replaces the more-feed handler
 * so page 2 fails once, then drives the list's scroll listener by hand to reach the bottom. It
 * waits for the failure toast, stops at the bottom again, and checks that page 2 is appended after
 * the first five items.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.gson.JsonArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;
import cn.ralvitor.standin.ToolsRoutes;
import cn.ralvitor.standin.WebStandIn;

/** T14: the almanac news feed shows the server's first page. */
@RunWith(RobolectricTestRunner.class)
public class LifeHuangLiFeedActivityTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @org.junit.Before
    public void pauseFrames() {
        // the list footer's loading clock turns forever; frames run only when the test moves time
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
    }

    @Test
    public void firstPageOfTheFeed() throws Exception {
        LifeHuangLiFeedActivity activity = Robolectric.buildActivity(LifeHuangLiFeedActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_related);
        // The expected items come from the same route object that answers the screen, taken from
        // data.list.
        JsonArray page = server.server().routes(ToolsRoutes.class).feedPage(1)
                .getAsJsonObject("data").getAsJsonArray("list");
        // The list adapter wraps header and footer views, so a count above 2 means items have
        // arrived; the loop gives up after 1200 rounds of 50 ms looper time plus a 25 ms real
        // sleep.
        for (int i = 0; i < 1200 && list.getAdapter().getCount() <= 2; i++) {
            // moving time lets the paused frames run (a pending layout holds back the messages)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // Counts and items are read from the wrapped AlmanacAdapter, so header and footer rows are
        // not counted.
        AlmanacAdapter adapter = (AlmanacAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals(page.size(), adapter.getCount());
        for (int i = 0; i < page.size(); i++) {
            LifeItemBean item = adapter.getItem(i);
            assertEquals(page.get(i).getAsJsonObject().get("title").getAsString(), item.title);
        }
    }

    @Test
    public void failedPageIsAskedForAgain() throws Exception {
        final ToolsRoutes routes = server.server().routes(ToolsRoutes.class);
        final AtomicInteger failures = new AtomicInteger();
        // Only this URL's handler is replaced; a request without a page parameter counts as page
        // 1.
        server.server().get(ApiUrls.huangLiFeedMoreUrl, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                int page = request.intParam("page", 1);
                // getAndIncrement returns 0 only on the first page-2 request, so that one gets
                // status 500 and every later request gets the real page.
                if (page == 2 && failures.getAndIncrement() == 0) {
                    return "{\"status\":500}";
                }
                return routes.feedPage(page);
            }
        });
        LifeHuangLiFeedActivity activity = Robolectric.buildActivity(LifeHuangLiFeedActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.lv_related);
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        for (int i = 0; i < 1200 && list.getAdapter().getCount() <= 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // scrolling stops at the bottom: page 2 fails once, then the next stop asks for it again
        String failed = activity.getString(R.string.load_failed);
        // First visible 0 with 7 visible of 7 total puts the last row on screen; the idle state
        // change that follows is what asks for the next page.
        scroll.onScroll(list, 0, 7, 7);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        for (int i = 0; i < 1200 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // If this stop did not ask again, the count would stay at 5, the loop below would run out,
        // and the size check would fail.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AlmanacAdapter adapter = (AlmanacAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < 1200 && adapter.getCount() <= 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(25);
        }
        JsonArray second = routes.feedPage(2).getAsJsonObject("data").getAsJsonArray("list");
        // The first page is taken to hold 5 items, so page 2's titles must start at adapter index
        // 5.
        assertEquals(5 + second.size(), adapter.getCount());
        for (int i = 0; i < second.size(); i++) {
            assertEquals(second.get(i).getAsJsonObject().get("title").getAsString(), adapter.getItem(5 + i).title);
        }
    }
}
