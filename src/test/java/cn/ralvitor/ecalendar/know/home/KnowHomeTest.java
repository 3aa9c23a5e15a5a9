/*
 * Robolectric tests of the knowledge home screen's category tabs. The first test puts
 * KnowHomeFragment in a plain activity and waits until the server's answer fills three tabs and
 * the recommend list. It then walks the list rows by the type of each row's object: articles and
 * modules add titles, and strings count as header bands. It also renders one topic card to read
 * its text. The second test feeds a category list with a null in it straight into
 * KnowCategoryPagerAdapter, without any server. It checks that the null is dropped and that each
 * tab title still matches its own page.
 */
package cn.ralvitor.ecalendar.know.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleBean;
import cn.ralvitor.ecalendar.bean.gson.know.ArticleModuleBean;
import cn.ralvitor.ecalendar.bean.gson.know.CategoryBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowArticleRecommendBean;
import cn.ralvitor.ecalendar.bean.gson.know.KnowRcmdBaseBean;
import cn.ralvitor.ecalendar.know.adapter.KnowCategoryPagerAdapter;
import cn.ralvitor.ecalendar.know.adapter.KnowRecommendListAdapter;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** L18: the knowledge home shows the server's category tabs and lists its topics. */
@RunWith(RobolectricTestRunner.class)
public class KnowHomeTest {

    /**
     * JUnit rule around each test; the categories and topics asserted below are what its server
     * answers.
     */
    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Before
    public void setUp() {
        KnowTestUtil.stepFrames();
    }

    @Test
    public void homeListsTheServersTopics() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        KnowHomeFragment home = KnowHomeFragment.newInstance(-1L, "");
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        ViewPager pager = (ViewPager) home.getView().findViewById(R.id.know_category_viewPager);
        final KnowCategoryPagerAdapter tabs = (KnowCategoryPagerAdapter) pager.getAdapter();
        // waitFor polls until three tabs exist and the first tab's recommend fragment has a list
        // with at least one row.
        assertTrue(KnowTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tabs.getCount() == 3 && tabs.getFragment(0) instanceof KnowRecommendFragment
                        && ((KnowRecommendFragment) tabs.getFragment(0)).listView != null
                        && ((KnowRecommendFragment) tabs.getFragment(0)).listView.getAdapter().getCount() > 0;
            }
        }));
        assertEquals("推荐", tabs.getPageTitle(0));
        assertEquals("节气", tabs.getPageTitle(1));

        KnowRecommendListAdapter list = (KnowRecommendListAdapter)
                ((KnowRecommendFragment) tabs.getFragment(0)).listView.getAdapter();
        Set<String> titles = new HashSet<>();
        List<String> headers = new ArrayList<>();
        String topicCard = "";
        // Each row is sorted by the type of its object: an article adds its title, a module adds
        // its name, and a plain string is a header band.
        for (int i = 0; i < list.getCount(); i++) {
            KnowRcmdBaseBean row = list.getBean(i);
            if (row.object instanceof ArticleBean) {
                ArticleBean article = (ArticleBean) row.object;
                titles.add(article.content.title);
                if (article.level_type == 0 && article.content.title.equals("古诗词里的二十四节气")) {
                    // The card for this article is rendered through getView with no recycled view
                    // and no parent, and its texts are collected into one string.
                    topicCard = KnowTestUtil.texts(list.getView(i, null, null));
                }
            } else if (row.object instanceof ArticleModuleBean) {
                titles.add(((ArticleModuleBean) row.object).name);
            } else if (row.object instanceof String) {
                headers.add((String) row.object);
            }
        }
        assertTrue(titles.toString(), titles.contains("古诗词里的二十四节气"));
        assertTrue(titles.toString(), titles.contains("睡前养生十讲"));
        // Modules show their own titles: the only header band is the one over the articles.
        assertEquals(Arrays.asList("猜你喜欢"), headers);
        // The topic card counts the topic's three lessons.
        assertTrue(topicCard, topicCard.contains("已更新至第3期"));
    }

    /** A null entry in the server's category list: every tab keeps its own page. */
    @Test
    public void aNullCategoryKeepsTabsAndPagesInLine() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The adapter is built directly, so only setData decides the tabs.
        KnowCategoryPagerAdapter tabs = new KnowCategoryPagerAdapter(host.getSupportFragmentManager(), new ViewPager(host));
        KnowArticleRecommendBean bean = new KnowArticleRecommendBean();
        CategoryBean recommend = new CategoryBean();
        recommend.id = -1L;
        recommend.name = "推荐";
        CategoryBean terms = new CategoryBean();
        terms.id = 5L;
        terms.name = "节气";
        bean.categories.add(recommend);
        // The null sits between the two real categories, where it could shift the later tab and
        // page out of line.
        bean.categories.add(null);
        bean.categories.add(terms);
        tabs.setData(bean);
        // The null entry is dropped, so the terms category moves to index 1, and both its title
        // and its page must come from it.
        assertEquals(2, tabs.getCount());
        assertEquals("节气", tabs.getPageTitle(1));
        assertTrue(tabs.getItem(1) instanceof KnowCategoryFragment);
    }
}
