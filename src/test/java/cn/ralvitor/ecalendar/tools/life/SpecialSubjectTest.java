/*
 * Exercises SpecialSubjectDetailActivity for subject 4 against the server rule's data. The tests
 * cover its header title and own items, the related-reads list that grows by pages of ten, a
 * pull-to-refresh that must reset the list to one page, and the feed card in LifeTabFragment that
 * opens this subject. Each activity test turns on real view animations, builds the activity with
 * id 4, and polls through LifeTabFragmentTest.waitFor until rows reports content. Scrolling and
 * pulling are driven by reading private listener fields by reflection and calling them directly,
 * so the tests depend on the field names scrollListener, pullRefreshListener and isLoading.
 */
package cn.ralvitor.ecalendar.tools.life;

import cn.ralvitor.ecalendar.testutil.Views;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.ETBaseListView;
import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/**
 * L5: a subject card of the feed opens its special subject, which shows its title and its own
 * items on top, its related reads below.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SpecialSubjectTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void subjectShowsTheServersItems() throws Exception {
        // The page's spinners repeat forever; they run only when drawn, as on a device.
        ShadowView.setUseRealViewAnimations(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecialSubjectDetailActivity.class);
        intent.putExtra("id", "4");
        SpecialSubjectDetailActivity activity =
                Robolectric.buildActivity(SpecialSubjectDetailActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        LifeTabFragmentTest.waitFor(() -> rows(list) > 0);

        assertEquals("节气", ((TextView) activity.findViewById(R.id.tv_head)).getText().toString());
        LinearLayout own = (LinearLayout) activity.findViewById(R.id.ll_head_item);
        assertEquals("the subject's six articles, a divider between each two", 6 + 5, own.getChildCount());
        // rows leaves out header and footer views, so 10 means exactly one page of related reads.
        assertEquals("the first page (10) of its related reads", 10, rows(list));
    }

    @Test
    public void pullToRefreshAfterTheSecondPageShowsTheFirstPageOnce() throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpecialSubjectDetailActivity.class);
        intent.putExtra("id", "4");
        final SpecialSubjectDetailActivity activity =
                Robolectric.buildActivity(SpecialSubjectDetailActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        LifeTabFragmentTest.waitFor(() -> rows(list) > 0);
        // isLoading is read later to wait until the second page's load has finished, not merely
        // until its rows appear.
        final Field loading = SpecialSubjectDetailActivity.class.getDeclaredField("isLoading");
        loading.setAccessible(true);

        // The list comes to rest at its end: the second page of related reads follows.
        Field scroll = ETBaseListView.class.getDeclaredField("scrollListener");
        scroll.setAccessible(true);
        // Calling the stored listener directly simulates a scroll without laying out or flinging
        // the list.
        AbsListView.OnScrollListener listener = (AbsListView.OnScrollListener) scroll.get(list);
        int count = list.getAdapter().getCount();
        // First visible item 0 and a visible count equal to the total count report every row, the
        // last one included, as on screen; the idle state change follows.
        listener.onScroll(list, 0, count, count);
        listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Waiting also for isLoading to clear keeps the refresh below from overlapping the second
        // page's load.
        LifeTabFragmentTest.waitFor(() -> rows(list) >= 20 && !loading.getBoolean(activity));
        assertEquals(20, rows(list));

        // The user pulls the list down to refresh it.
        Field pull = PullToRefreshRelativeLayout.class.getDeclaredField("pullRefreshListener");
        pull.setAccessible(true);
        ((PullToRefreshRelativeLayout.OnPullRefreshListener) pull.get(
                activity.findViewById(R.id.pull_to_refresh_layout))).onRefresh();
        // Waits for any change away from 20, then checks it landed on exactly 10, which rules out
        // the first page being appended to the old rows or shown twice.
        LifeTabFragmentTest.waitFor(() -> rows(list) != 20);
        assertEquals("the first page (10) again, nothing twice", 10, rows(list));
    }

    @Test
    public void feedsSubjectCardOpensTheSubject() throws Exception {
        // The feed must be laid out for its rows to exist as child views that findViewsWithText
        // can search.
        LifeTabFragment fragment = LifeTabFragmentTest.firstPage();
        final RecyclerView feed = (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
        LifeTabFragmentTest.layout(feed);

        ArrayList<View> found = new ArrayList<View>();
        feed.findViewsWithText(found, "节气专题", View.FIND_VIEWS_WITH_TEXT);
        // found.get(0) throws if no card shows the subject text. The loop climbs from the matching
        // text view to its ancestor that is a direct child of the RecyclerView, the whole row.
        View row = found.get(0);
        while (row.getParent() != feed) {
            row = (View) row.getParent();
        }
        // The click goes to the row's ETADLayout, located by Views.find, not to the text view
        // itself.
        Views.find(row, ETADLayout.class).performClick();
        // Robolectric only records the started intent here; no new activity is launched.
        Intent opened = Shadows.shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(SpecialSubjectDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("4", opened.getStringExtra("id"));
    }

    /**
     * A null adapter counts as zero rows, so waitFor can poll before the list is set up; header
     * and footer views are subtracted so only data rows count.
     */
    private static int rows(ListView list) {
        return list.getAdapter() == null ? 0
                : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
