package cn.ralvitor.ecalendar.tools.life;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ETBaseRecyclerView;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * L1: the headline tab shows the server's first page, and reaching its end loads the next; a
 * three-picture card shows its pictures and how often it was seen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LifeTabFragmentTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    /** Runs the main looper (without moving its clock) until done, at most about ten seconds. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** Feed rows: the adapter's rows minus its header and footer. */
    static int rows(RecyclerView list) {
        LifeListAdapter adapter = (LifeListAdapter) list.getAdapter();
        return adapter == null ? 0 : adapter.getItemCount() - 2;
    }

    static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** Feed tab 1 in an activity, with the server's first page loaded. */
    static LifeTabFragment firstPage() throws Exception {
        // The list's spinners repeat forever; they run only when drawn, as on a device.
        ShadowView.setUseRealViewAnimations(true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LifeTabFragment fragment = LifeTabFragment.newInstance(1, 0, false, false);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
        fragment.loadPage(1);
        waitFor(() -> rows(list) >= 10);
        return fragment;
    }

    @Test
    public void firstPageThenNextPage() throws Exception {
        LifeTabFragment fragment = firstPage();
        final RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
        assertEquals("the server's first page (10 of the tab's 25 articles)", 10, rows(list));
        assertEquals("the loading cover is gone once the page shows", View.GONE,
                fragment.getView().findViewById(R.id.loadingView).getVisibility());

        // The user scrolls to the end of the list and lets go: the list's own scroll listener runs.
        Field field = ETBaseRecyclerView.class.getDeclaredField("scrollListener");
        field.setAccessible(true);
        RecyclerView.OnScrollListener listener = (RecyclerView.OnScrollListener) field.get(list);
        layout(list);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        layout(list);
        listener.onScrolled(list, 0, 2000);
        listener.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        waitFor(() -> rows(list) >= 20);
        assertEquals("the second page is appended", 20, rows(list));
    }

    @Test
    public void secondScrollEndWhileAPageLoadsSkipsNoPage() throws Exception {
        LifeTabFragment fragment = firstPage();
        final RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
        Field field = ETBaseRecyclerView.class.getDeclaredField("scrollListener");
        field.setAccessible(true);
        RecyclerView.OnScrollListener listener = (RecyclerView.OnScrollListener) field.get(list);

        // The list comes to rest at its end twice while the second page is still loading.
        layout(list);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        layout(list);
        listener.onScrolled(list, 0, 2000);
        listener.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        listener.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        waitFor(() -> rows(list) >= 20);

        // at the end again: the third page follows, not a fourth
        layout(list);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        layout(list);
        listener.onScrolled(list, 0, 2000);
        listener.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        waitFor(() -> rows(list) > 20);
        assertEquals("every row of the tab: its 25 articles and its subject card", 26, rows(list));
    }

    @Test
    public void threePictureCardShowsItsPicturesAndViews() throws Exception {
        RecyclerView list = (RecyclerView) firstPage().getView().findViewById(R.id.recyclerView);

        // the row of 节气里的老传统, a three-picture article seen 114 times, as the list binds it
        View card = null;
        for (int i = 1; card == null && i <= rows(list); i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(holder, i);
            TextView title = (TextView) holder.itemView.findViewById(R.id.tv_title);
            card = title != null && "节气里的老传统".equals(title.getText().toString()) ? holder.itemView : null;
        }
        assertEquals(View.VISIBLE, card.findViewById(R.id.ll_pictures).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.imageView2).getVisibility());
        assertEquals("114次浏览", ((TextView) card.findViewById(R.id.tv_count)).getText().toString());
    }
}
