package cn.ralvitor.ecalendar;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.FlipWeekView;
import cn.ralvitor.ecalendar.common.MonthGridView;
import cn.ralvitor.ecalendar.common.MyFlowViewHorizontal;
import cn.ralvitor.ecalendar.common.MyMonthView4week;
import cn.ralvitor.ecalendar.common.VerticalPagerView;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.TodoItemBean;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;
import cn.ralvitor.ecalendar.testutil.Views;
import cn.ralvitor.ecalendar.tools.life.CardAdapterItem;
import cn.ralvitor.ecalendar.tools.life.bean.LifeItemBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start and the calendar tab, from the launcher (ECalendar) and from a zhwnl:// link: the
 * month on screen, a day's lunar and festival label, swiping months, a saved item on its day and
 * on the day page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarTabTest {

    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    /** ECalendar as the launcher starts it (or with intent's extras), then the MainActivity it opens. */
    private MainActivity launch(Intent launcher) throws Exception {
        // Frames must be paused before the splash is built; otherwise the endlessly spinning feed
        // footer would make the choreographer run frames in a single idle without end.
        StartSteps.pauseFrames();
        ActivityController<ECalendar> splash = Robolectric.buildActivity(ECalendar.class, launcher).setup();
        // Polls in 100 ms steps of looper time, so 5 s gives 50 tries; null means the splash never
        // started anything.
        Intent next = StartSteps.waitForNextActivity(splash.get(), Duration.ofSeconds(5));
        assertNotNull("the splash goes on by itself (no ad is served)", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The intent the splash started is used unchanged, so extras that came in with a deep link
        // reach `MainActivity`.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Two seconds means 20 rounds of a 20 ms real sleep plus 100 ms of looper time, giving
        // background threads real time to post back.
        StartSteps.settle(Duration.ofSeconds(2));
        // Positions and sizes are only meaningful after this. With the w360dp xhdpi qualifiers
        // (density 2) the window is 720 px wide.
        StartSteps.layout(main.getWindow().getDecorView());
        return main;
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static CalendarFragment calendar(MainActivity main) {
        // Looked up by the tag "main_tab_calendar"; the assertion fails the test here instead of
        // passing a null on to callers.
        CalendarFragment f = (CalendarFragment) main.getSupportFragmentManager().findFragmentByTag("main_tab_calendar");
        assertNotNull("the calendar tab is there", f);
        return f;
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.textView_year)).getText().toString();
    }

    private static MonthGridView shownMonth(MainActivity main) {
        MyFlowViewHorizontal flow = (MyFlowViewHorizontal) main.findViewById(R.id.myflowview);
        // `getNowSelectView` is the page of the horizontal flow currently in view, which on the
        // calendar tab is a `MonthGridView`.
        return (MonthGridView) flow.getNowSelectView();
    }

    /** The texts a month cell shows: its day number and the label under it. */
    private static String[] cell(MonthGridView grid, int day) throws Exception {
        // `cells` and the cell fields `dayText` and `lunarText` are private, so reflection reads
        // them. Cells are scanned in list order and the first one whose day text matches wins.
        Field f = MonthGridView.class.getDeclaredField("cells");
        f.setAccessible(true);
        for (Object cell : (List<?>) f.get(grid)) {
            Field dayText = cell.getClass().getDeclaredField("dayText");
            Field lunarText = cell.getClass().getDeclaredField("lunarText");
            dayText.setAccessible(true);
            lunarText.setAccessible(true);
            // Compares against the plain decimal form, so day 5 matches "5" and not "05".
            if (String.valueOf(day).equals(dayText.get(cell))) {
                return new String[]{(String) dayText.get(cell), (String) lunarText.get(cell)};
            }
        }
        // Null when no cell shows that day; callers that index the result with [1] then throw a
        // `NullPointerException`.
        return null;
    }

    private static String monthTitle(int year, int month) {
        // Pads the month to two digits: (2025, 1) gives "2025年01月" and (2025, 12) gives
        // "2025年12月".
        return year + "年" + (month < 10 ? "0" + month : "" + month) + "月";
    }

    @Test
    public void launcherStartReachesTheCalendarTabOnThisMonth() throws Exception {
        MainActivity main = launch(launcherIntent());
        Calendar today = Calendar.getInstance();
        CalendarFragment calendar = calendar(main);
        assertTrue(calendar.isVisible());
        assertEquals(today.get(Calendar.YEAR), calendar.selectedYear);
        // `Calendar.MONTH` counts from 0, while `selectedMonth` counts from 1, so January is 0 + 1
        // = 1.
        assertEquals(today.get(Calendar.MONTH) + 1, calendar.selectedMonth);
        assertEquals(today.get(Calendar.DAY_OF_MONTH), calendar.selectedDate);
        assertEquals(monthTitle(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1), title(main));
        // the first start is a fresh install: its defaults ran and this version is stored
        AppPreferences2 prefs = AppPreferences2.getInstance(main);
        // The default passed here is false, so the assertion holds only if the start actually
        // stored true.
        assertTrue(prefs.getBoolean("new_user", false));
        assertEquals(721, prefs.getVersionCode());
    }

    @Test
    public void deepLinkOpensItsDateWithLunarAndFestivalLabels() throws Exception {
        ActivityController<DealIntentActivity> link = Robolectric.buildActivity(DealIntentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("zhwnl://calendar?date=20250129"))).setup();
        // The link activity does not open the main screen itself; it starts `ECalendar`, and that
        // intent is then run through the normal splash path.
        Intent toApp = shadowOf(link.get()).getNextStartedActivity();
        assertEquals(ECalendar.class.getName(), toApp.getComponent().getClassName());

        MainActivity main = launch(toApp);
        CalendarFragment calendar = calendar(main);
        assertEquals(2025, calendar.selectedYear);
        assertEquals(1, calendar.selectedMonth);
        assertEquals(29, calendar.selectedDate);
        assertEquals(monthTitle(2025, 1), title(main));

        MonthGridView grid = shownMonth(main);
        // 2025-01-29 is the lunar new year: the festival stands under the day.
        assertEquals("春节", cell(grid, 29)[1]);
        // An ordinary day shows its lunar day (2025-01-15 is 腊月十六).
        long[] lunar = new CnNongLiManager().calGongliToNongli(2025, 1, 15);
        // Index 2 of the returned array is the 1-based lunar day. For 腊月十六 it is 16, which selects
        // `lunarDate[15]`.
        assertEquals(CnNongLiManager.lunarDate[(int) lunar[2] - 1], cell(grid, 15)[1]);
    }

    private static int screenTop(View v) {
        // `getLocationOnScreen` fills [x, y]; only y is returned, because the checks compare
        // vertical placement.
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        return at[1];
    }

    @Test
    public void oneWeekStripShowsOnlyWhenTheMonthIsCollapsed() throws Exception {
        MainActivity main = launch(launcherIntent());
        VerticalPagerView pager = (VerticalPagerView) main.findViewById(R.id.verticalPagerView);
        // The vertical pager's children are used as 0 = month grid, 1 = day list, 2 = pinned week
        // strip.
        View month = pager.getChildAt(0);
        View listStrip = pager.getChildAt(1).findViewById(R.id.weektitleview);
        View pinned = pager.getChildAt(2);
        // open: the day list's strip lies behind the month, the pinned one is hidden
        assertTrue(screenTop(listStrip) + listStrip.getHeight() <= screenTop(month) + month.getHeight());
        assertEquals(View.INVISIBLE, pinned.getVisibility());
        // collapsed: the pinned strip shows, right over the list's one
        pager.snapToScreen(1, 0);
        // Lays out again so the screen positions read below reflect the snap.
        StartSteps.layout(main.getWindow().getDecorView());
        assertEquals(View.VISIBLE, pinned.getVisibility());
        // A tolerance of 1 px allows for rounding between the two strips' positions.
        assertTrue(Math.abs(screenTop(pinned.findViewById(R.id.weektitleview)) - screenTop(listStrip)) <= 1);
    }

    /** Swipes up to the day page and scrolls it to its feed, which pins under the title bar. */
    private static VerticalPagerView reachFeed(MainActivity main) throws Exception {
        VerticalPagerView pager = (VerticalPagerView) main.findViewById(R.id.verticalPagerView);
        pager.snapToScreen(1, 0);
        // `dayListView` is private; its `CalendarDataPager` exposes `jumpToBottom`, which scrolls
        // to the feed.
        Field dayList = CalendarFragment.class.getDeclaredField("dayListView");
        dayList.setAccessible(true);
        ((CalendarDataPager) dayList.get(calendar(main))).jumpToBottom();
        // 800 ms draws 50 frames of 16 ms to finish the scroll. After the settle, 100 ms more (7
        // frames) draws whatever loaded in between.
        StartSteps.animate(main.getWindow().getDecorView(), Duration.ofMillis(800));
        StartSteps.settle(Duration.ofSeconds(1));
        StartSteps.animate(main.getWindow().getDecorView(), Duration.ofMillis(100));
        return pager;
    }

    @Test
    public void dayPageGetsTheDaysCardsFromTheServer() throws Exception {
        MainActivity main = launch(launcherIntent());
        Field pager = CalendarFragment.class.getDeclaredField("dayListView");
        pager.setAccessible(true);
        // `cardList` is private and holds the parsed cards the day page shows.
        Field cards = CalendarDataPager.class.getDeclaredField("cardList");
        cards.setAccessible(true);
        List<?> cardList = (List<?>) cards.get(pager.get(calendar(main)));
        assertTrue("the daily card is parsed", cardList.size() > 0);
        CardAdapterItem first = (CardAdapterItem) cardList.get(0);
        // The first card must be of type 9 and carry a `LifeItemBean`, whose title is checked
        // next.
        assertEquals(9, first.type);
        assertEquals("每日一句", ((LifeItemBean) first.data).title);

        // the feed's first channel (the subscribed one) shows the day's cards, dated today
        ViewPager feed = Views.find(reachFeed(main).getChildAt(1), ViewPager.class);
        assertEquals("订阅", feed.getAdapter().getPageTitle(0).toString());
        // False jumps straight to the first channel without a smooth scroll, so no animation is
        // needed.
        feed.setCurrentItem(0, false);
        StartSteps.settle(Duration.ofSeconds(1));
        // The channel fragment's view is taken from the pager adapter's item 0, the channel just
        // selected.
        View channel = ((FragmentPagerAdapter) feed.getAdapter()).getItem(0).getView();
        StartSteps.layout(main.getWindow().getDecorView());
        assertTrue(findText(channel, "每日一句"));
        // Today's date in `MM-dd` form with a fixed US locale, for example "03-07", must appear
        // somewhere in the channel.
        assertTrue(findText(channel, new SimpleDateFormat("MM-dd", Locale.US).format(new Date())));
    }

    @Test
    public void pinnedFeedShowsWholeAndTheTabsStillSwitch() throws Exception {
        MainActivity main = launch(launcherIntent());
        VerticalPagerView pager = reachFeed(main);
        View month = pager.getChildAt(0);
        View list = pager.getChildAt(1);
        // neither the month's last row nor the week strip lies over the feed's top
        assertEquals(View.INVISIBLE, pager.getChildAt(2).getVisibility());
        // A z of the list at or above the month's z keeps the month's last row drawn beneath the
        // feed.
        assertTrue(list.getZ() >= month.getZ());

        // The tab label is found by its text and the click goes to its parent, the view whose
        // click switches tabs.
        View tab = Views.findText(main.getWindow().getDecorView(), "头条");
        ((View) tab.getParent()).performClick();
        StartSteps.settle(Duration.ofMillis(500));
        // After switching, the calendar fragment is hidden rather than removed, so
        // `calendar(main)` still finds it.
        assertTrue(calendar(main).isHidden());
    }

    @Test
    public void swipingShowsTheNextMonth() throws Exception {
        MainActivity main = launch(launcherIntent());
        Calendar next = Calendar.getInstance();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        MyFlowViewHorizontal flow = (MyFlowViewHorizontal) main.findViewById(R.id.myflowview);
        // Moves the flow one page ahead; the animation and settle let the new month's title and
        // grid load.
        flow.showNext();
        StartSteps.animate(main.getWindow().getDecorView(), Duration.ofMillis(800));
        StartSteps.settle(Duration.ofSeconds(1));
        assertEquals(monthTitle(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1), title(main));
        assertEquals(next.get(Calendar.MONTH) + 1, calendar(main).selectedMonth);
        // The new grid must hold a cell for day 1, which fails with a null if the grid did not
        // load.
        assertNotNull(cell(shownMonth(main), 1));
    }

    @Test
    public void savedScheduleShowsOnItsDayAndInTheDayPage() throws Exception {
        // A day ahead: on today itself the day page leaves out items whose time has passed.
        Calendar today = Calendar.getInstance();
        // `Calendar.add` rolls over months and years, so 25 December plus 10 days gives 4 January
        // of the next year. The link below then carries that date.
        today.add(Calendar.DATE, 10);
        CalendarEvent event = new CalendarEvent();
        event.lineType = 3;
        event.title = "看牙医";
        event.isNormal = 1;
        event.syear = today.get(Calendar.YEAR);
        event.smonth = today.get(Calendar.MONTH) + 1;
        event.sdate = today.get(Calendar.DAY_OF_MONTH);
        event.shour = 9;
        event.sminute = 30;
        event.time = today.getTimeInMillis();
        event.updateTime = System.currentTimeMillis();
        // Stored before the app starts, so the first load of the month and of the day page already
        // includes it.
        assertTrue(DBManager.getInstance(RuntimeEnvironment.getApplication()).insertSchedule(event) > 0);

        // Builds the link's yyyyMMdd date, for example 2025, 1, 29 gives "20250129".
        String date = String.format("%04d%02d%02d", event.syear, event.smonth, event.sdate);
        ActivityController<DealIntentActivity> link = Robolectric.buildActivity(DealIntentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("zhwnl://calendar?date=" + date))).setup();
        // The link's intent leads to `ECalendar`, which `launch` runs through the splash to the
        // main screen.
        MainActivity main = launch(shadowOf(link.get()).getNextStartedActivity());
        assertEquals(event.sdate, calendar(main).selectedDate);
        // the day page lists it
        assertTrue("the day page shows the schedule", findText(main.getWindow().getDecorView(), "看牙医"));
        // and its day in the month carries it
        MonthGridView grid = shownMonth(main);
        boolean onDay = false;
        // Checking month as well as day skips cells of a neighbouring month that show the same day
        // number; year is not checked.
        for (cn.ralvitor.ecalendar.bean.CalendarDay d : grid.getData()) {
            if (d.day == event.sdate && d.month == event.smonth && d.events != null) {
                for (CalendarEvent e : d.events) {
                    // `|=` keeps the flag true once any event on that day matches.
                    onDay |= "看牙医".equals(e.title);
                }
            }
        }
        assertTrue("the month has it on its day", onDay);
    }

    @Test
    public void blankTitledTodoIsNamedAsATodoOnTodaysPage() throws Exception {
        CalendarEvent todo = new CalendarEvent();
        todo.lineType = 4;
        todo.subCatId = 4001;
        todo.title = "";
        todo.note = "无标题待办";
        todo.data = "{\"isDone\":0}";
        assertTrue(DBManager.getInstance(RuntimeEnvironment.getApplication()).insertSchedule(todo) > 0);

        MainActivity main = launch(launcherIntent());
        Field pager = CalendarFragment.class.getDeclaredField("dayListView");
        pager.setAccessible(true);
        Field adapter = CalendarDataPager.class.getDeclaredField("adapter");
        adapter.setAccessible(true);
        // The private `adapter` field holds the items of today's page as `CardAdapterItem`s.
        LifeListAdapter items = (LifeListAdapter) adapter.get(pager.get(calendar(main)));
        String shown = null;
        for (int i = 0; i < items.getCount(); i++) {
            CardAdapterItem item = (CardAdapterItem) items.getItem(i);
            if (item.type == 4 && item.data != null) {
                for (TodoItemBean t : (List<TodoItemBean>) item.data) {
                    if ("无标题待办".equals(t.note)) {
                        shown = t.title;
                    }
                }
            }
        }
        assertEquals("待办", shown);
    }

    @Test
    public void festivalLabelsStandBesideRecordsStoredBeforeTheFirstStart() throws Exception {
        // the user's own record, named like a festival, two days after it
        CalendarEvent trip = new CalendarEvent();
        trip.lineType = 3;
        // The title matches the 1 October festival label, but the record sits on 3 October.
        trip.title = "国庆节";
        trip.isNormal = 1;
        trip.syear = 2026;
        trip.smonth = 10;
        trip.sdate = 3;
        assertTrue(DBManager.getInstance(RuntimeEnvironment.getApplication()).insertSchedule(trip) > 0);

        ActivityController<DealIntentActivity> link = Robolectric.buildActivity(DealIntentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("zhwnl://calendar?date=20261001"))).setup();
        MonthGridView grid = shownMonth(launch(shadowOf(link.get()).getNextStartedActivity()));
        // Day 1's label must still be the festival, unaffected by the record of the same name.
        assertEquals("国庆节", cell(grid, 1)[1]);
        boolean kept = false;
        for (cn.ralvitor.ecalendar.bean.CalendarDay d : grid.getData()) {
            if (d.month == 10 && d.day == 3 && d.events != null) {
                for (CalendarEvent e : d.events) {
                    kept |= "国庆节".equals(e.title);
                }
            }
        }
        assertTrue("the record stays on its day", kept);
    }

    @Test
    public void tapAtTheRightEdgeOfARowPicksThatRowsLastDay() throws Exception {
        MainActivity main = launch(launcherIntent());
        MonthGridView grid = shownMonth(main);
        // the grid sizes its cells when it is drawn
        StartSteps.animate(main.getWindow().getDecorView(), Duration.ofMillis(50));
        Field cellHeight = MonthGridView.class.getDeclaredField("mCellHeight");
        cellHeight.setAccessible(true);
        // the rightmost pixel of the second row, which always holds days of the month shown
        float y = (Float) cellHeight.get(grid) * 1.5f;
        long now = SystemClock.uptimeMillis();
        // Calls the tap handler directly with x = width − 1, the last pixel column.
        grid.onSingleTapUp(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, grid.getWidth() - 1, y, 0));
        StartSteps.settle(Duration.ofMillis(500));
        // With seven cells per row, the first row is indices 0–6 and the second 7–13, so 13 is the
        // second row's last day.
        assertEquals(grid.getData().get(13).day, calendar(main).selectedDate);
    }

    @Test
    public void weekStripKeepsTheMonthOfADayPickedInTheShownWeek() throws Exception {
        MainActivity main = launch(launcherIntent());
        Field field = CalendarFragment.class.getDeclaredField("flipWeekView");
        field.setAccessible(true);
        FlipWeekView week = (FlipWeekView) field.get(calendar(main));
        // 2026-04-01 is a Wednesday: its week holds 31 March on either first day of the week
        week.setDate(2026, 4, 1, true);
        StartSteps.settle(Duration.ofSeconds(1));
        // Picking 31 March inside that week must set the strip's month to March (3), not keep
        // April.
        week.applyDate(2026, 3, 31, false, false);
        assertEquals(3, week.selectedMonth);
        // a reload shows the same week again
        week.reloadSelected();
        StartSteps.settle(Duration.ofSeconds(1));
        // The strip's own horizontal flow; its current page is a `MyMonthView4week` whose data
        // lists the week's days.
        MyFlowViewHorizontal flow = (MyFlowViewHorizontal) week.getView().findViewById(R.id.myflowviewhorizontal1);
        boolean shown = false;
        for (CalendarDay d : ((MyMonthView4week) flow.getNowSelectView()).getData()) {
            shown |= d.year == 2026 && d.month == 3 && d.day == 31;
        }
        assertTrue("31 March is still in the shown week", shown);
    }

    private static boolean findText(View v, String text) {
        // Uses a substring match, so "03-07" is also found inside a longer label.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        // Searches depth-first and stops at the first match. Visibility is not checked, so a
        // hidden `TextView` with the text also counts.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (findText(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
