/*
 * Shows a horizontally paged one-week calendar strip and keeps the selected date in step with a
 * CalendarListener. A MyFlowViewHorizontal holds three MyMonthView4week pages: the current week
 * plus a previous and a next week that are loaded ahead of time. loadWeek fills the current page
 * through ApplicationManager.loadWeekData and then queues message 2 on refreshHandler to load both
 * neighbours. That step waits while the strip is hidden and is rescheduled by setVisible. Swipes,
 * taps and setDate update the public selectedYear/Month/Day fields and report the chosen day to
 * the listener, and the root view can be scrolled vertically within scrollRange.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.ralvitor.ecalendar.CalendarListener;
import cn.ralvitor.ecalendar.HolidayAdManager;
import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.life.ETADLayout;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 横向翻周日历控件
 */
public class FlipWeekView {
    private Activity activity;

    private ApplicationManager appManager = null;

    private View rootView;
    private MyFlowViewHorizontal flowView;
    private WeekTitleView titleView;

    private CalendarListener calendarListener;

    private AppSettings settings;
    /**
     * Gates two things: listener notifications from programmatic date changes, and whether
     * neighbour weeks are queued for loading at once.
     */
    public boolean visible;
    /**
     * True once a neighbour load has been queued or run for the current week while visible; false
     * means setVisible still has to queue it when the strip is shown.
     */
    private boolean refreshPending = false;

    /**
     * Current selection with a 1-based month, shared by the listeners, the handler and the async
     * loaders; a day of 0 is searched as day 1 in applyDate and skips the initial load in
     * initWeeks.
     */
    public int selectedYear;
    public int selectedMonth;
    public int selectedDay;
    /**
     * Today's date, set only in the constructor, with a 1-based month.
     */
    private int todayYear;
    private int todayMonth;
    private int todayDay;

    // Y轴可拖动距离
    private int scrollRange = 0;

    /**
     * 标题栏点击事件
     */
    private View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (calendarListener != null) {
                calendarListener.onWeekTitleClick();
            }
        }
    };

    /**
     * 左右Flipper，滚动周监听
     */
    private MyFlowViewHorizontal.FlowListener flowListener = new MyFlowViewHorizontal.FlowListener() {
        @Override
        public void onPageChanged(boolean bool) {
            // Reads the page now in front; an empty page leaves the selection and neighbours
            // untouched.
            MyMonthView4week selectView = (MyMonthView4week) flowView.getNowSelectView();
            ArrayList<CalendarDay> data = selectView.getData();
            if (data == null || data.size() == 0) {
                return;
            }
            CalendarDay calendarDay = data.get(0);
            selectedYear = calendarDay.year;
            selectedMonth = calendarDay.month;
            selectedDay = calendarDay.day;

            // Only the side the user swiped towards is refilled, seven days from the front page's
            // first day.
            if (bool) {
                // 向下翻页（屏幕向左翻页）
                loadNextWeek(selectedYear, selectedMonth, calendarDay.day);
                UmengStats.logHomeStart(activity, "calendar", "slideLeft");
            } else {
                // 向上翻页（屏幕向右翻页）
                loadPreviousWeek(selectedYear, selectedMonth, calendarDay.day);
                UmengStats.logHomeStart(activity, "calendar", "slideRight");
            }
            // 更新列表标题
            if (calendarListener != null) {
                // 如果是本月，则选择当天，否则选择本周第一天
                CalendarDay temp = null;
                // This checks the year and month of the week's first and last days, and matches
                // today inside the loop by year, month and day.
                CalendarDay lastDay = data.get(data.size() - 1);
                // Today is searched only when the week's first or last day lies in today's month,
                // so weeks spanning two months are covered.
                if ((selectedYear == todayYear && selectedMonth == todayMonth)
                        || (lastDay.year == todayYear && lastDay.month == todayMonth)) {
                    for (CalendarDay d : data) {
                        if (d.year == todayYear && d.month == todayMonth && d.day == todayDay) {
                            selectedYear = todayYear;
                            selectedMonth = todayMonth;
                            selectedDay = todayDay;
                            temp = d;
                            break;
                        }
                    }
                }
                // When today is absent, selectedDay still holds the first entry's day (set above),
                // so this picks the week's first day; for a week starting on day 28 it selects day
                // 28.
                if (temp == null) {
                    int day = selectedDay == 0 ? calendarDay.day : selectedDay;
                    for (CalendarDay d : data) {
                        if (d.day == day) {
                            temp = d;
                            break;
                        }
                    }
                }

                // The page highlight and the listener are updated together; if no entry matched,
                // nothing is reported.
                if (temp != null) {
                    selectView.setDate(temp.day);
                    calendarListener.onDateSelected(3, 1, temp.year, temp.month, temp.day, temp.lunarYear, temp.lunarMonth, temp.lunarDay);
                }
            }
        }
    };

    /**
     * 日期点击监听
     */
    private MyMonthView4week.OnItemClickListener dayClickListener = new MyMonthView4week.OnItemClickListener() {
        @Override
        public void onItemClick(int position, Rect based) {
            MyMonthView4week selectView = (MyMonthView4week) flowView.getNowSelectView();
            // Positions are 1-based: the item is read at index position - 1.
            if (position <= selectView.getData().size()) {
                UmengStats.logHomeStart(activity, "calendar", "dayClick");
                // 获得选中日期
                CalendarDay item = selectView.getData().get(position - 1);
                // Tapping the already-selected day does something only when that day is today and
                // a holiday ad exists, in which case the ad is opened and its click reported.
                if (selectedYear == item.year && selectedMonth == item.month && selectedDay == item.day) {
                    if (todayYear == selectedYear && todayMonth == selectedMonth && todayDay == selectedDay) {
                        if (HolidayAdManager.getInstance(activity).getHolidayAd() != null) {
                            ETADLayout ad = new ETADLayout(activity);
                            ad.openAd(HolidayAdManager.getInstance(activity).getHolidayAd());
                            HolidayAdManager.getInstance(activity).reportClick();
                        }
                    }
                } else {
                    // Tapping a different day moves the selection and notifies with (1, 1),
                    // distinct from the codes used by swipes and programmatic changes.
                    selectedYear = item.year;
                    selectedMonth = item.month;
                    selectedDay = item.day;
                    if (calendarListener != null) {
                        calendarListener.onDateSelected(1, 1, item.year, item.month, item.day, item.lunarYear, item.lunarMonth, item.lunarDay);
                    }
                }
            }
        }
    };

    /**
     * 日期长按监听
     */
    private MyMonthView4week.OnItemLongClickListener dayLongClickListener = new MyMonthView4week.OnItemLongClickListener() {
        // Long presses are registered on every page but ignored.
        @Override
        public void onItemLongClick(int position) {
        }
    };

    /**
     * Message 2 is the only one handled: it marks the neighbour load as done and fills both
     * neighbour pages around the current selection. The handler is also passed to loadWeekData.
     */
    Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 加载下一周和上一周数据
            switch (msg.what) {
                case 2:
                    refreshPending = true;
                    // 预载入后一周
                    loadNextWeek(selectedYear, selectedMonth, selectedDay);
                    // 预载入前一周
                    loadPreviousWeek(selectedYear, selectedMonth, selectedDay);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * today and scrollRange are set before initWeeks, which may load the first week; scrollRange
     * is 120 dp converted to pixels.
     */
    public FlipWeekView(Activity activity, boolean visible, CalendarListener calendarListener, int selectedYear,
                        int selectedMonth, int selectedDay, ViewGroup parent, boolean scrollDefault) {
        this.activity = activity;
        this.visible = visible;
        this.calendarListener = calendarListener;
        settings = AppSettings.getInstance(this.activity);
        // With a non-null parent, inflate attaches the layout and returns parent itself, so
        // rootView and all scrolling then refer to the parent.
        rootView = LayoutInflater.from(activity).inflate(R.layout.flip_week_view, parent);
        flowView = (MyFlowViewHorizontal) rootView.findViewById(R.id.myflowviewhorizontal1);
        flowView.setMyFlowViewHorizontalListener(flowListener);
        titleView = (WeekTitleView) rootView.findViewById(R.id.weektitleview);
        Calendar today = Calendar.getInstance();
        todayYear = today.get(Calendar.YEAR);
        todayMonth = today.get(Calendar.MONTH) + 1;
        todayDay = today.get(Calendar.DAY_OF_MONTH);

        scrollRange = CommonUtils.dip2px(activity, 120.0F);
        if (scrollDefault) {
            scrollToDefault();
        }
        initWeeks(selectedYear, selectedMonth, selectedDay);
    }

    public View getView() {
        return rootView;
    }

    private void initWeeks(int selectedYear, int selectedMonth, int selectedDay) {
        // Week start is applied to the title before the pages are created.
        updateFirstDay();
        titleView.setOnClickListener(titleClickListener);
        // 初始化3个翻页View
        MyMonthView4week newView = new MyMonthView4week(activity);
        newView.setOnItemClickListemer(dayClickListener);
        newView.setOnItemLongClickListemer(dayLongClickListener);

        MyMonthView4week newView2 = new MyMonthView4week(activity);
        newView2.setOnItemClickListemer(dayClickListener);
        newView2.setOnItemLongClickListemer(dayLongClickListener);

        MyMonthView4week newView3 = new MyMonthView4week(activity);
        newView3.setOnItemClickListemer(dayClickListener);
        newView3.setOnItemLongClickListemer(dayLongClickListener);
        // All three pages share the same listeners, so whichever page rotates to the front behaves
        // the same.
        flowView.setViews(newView, newView2, newView3);

        // The initial load is forced so applyDate's "already shown" checks cannot skip it; with
        // any zero part, the pages stay empty until a later setDate.
        if (selectedDay != 0 && selectedMonth != 0 && selectedYear != 0) {
            setDate(selectedYear, selectedMonth, selectedDay, true);
        }
    }

    public void updateFirstDay() {
        // A setting of 0 keeps 0; any other value maps to 1.
        if (settings.getWeekStartDay() == 0) {
            titleView.setWeekFirstDay(0);
        } else {
            titleView.setWeekFirstDay(1);
        }
    }

    /**
     * 重新加载选中的周视图数据
     */
    public void reloadSelected() {
        // Reloads unconditionally and re-queues the neighbour load.
        loadWeek(selectedYear, selectedMonth, selectedDay);
    }

    public void setVisible(boolean visibility) {
        this.visible = visibility;

        // 取消未执行的更新
        if (refreshHandler.hasMessages(2)) {
            refreshHandler.removeMessages(2);
            refreshPending = false;
        }

        if (this.visible && !refreshPending) {
            refreshHandler.sendEmptyMessageDelayed(2, 200);
        }
    }

    public void setDate(final int year, final int month, final int day, boolean force) {
        applyDate(year, month, day, force, false);
    }

    public void applyDate(final int year, final int month, final int day, boolean force, final boolean laterLoad) {
        // Without force, reloading is avoided when the target is already on screen: an identical
        // date returns at once, and a date inside the displayed week only moves the highlight.
        // With days 3–9 showing, day 5 of that month just calls view.setDate(5).
        if (!force) {
            // 跟当前ViewFlipper中界面区别，
            // 如果是当前显示周则不重新加载
            if (day == selectedDay && month == selectedMonth && year == selectedYear) {
                CommonUtils.log("\u5f53\u524d\u663e\u793a\u7684\u5468(\u6a2a\u5411)\u65e0\u9700\u66f4\u65b01");
                return;
            }
            MyMonthView4week view = (MyMonthView4week) flowView.getNowSelectView();
            CalendarDay item = null;
            ArrayList<CalendarDay> data = view.getData();
            // Day 0 is searched as day 1, but selectedDay is stored as 0.
            int d = day == 0 ? 1 : day;
            for (CalendarDay cd : data) {
                if (cd.day == d && cd.month == month && cd.year == year) {
                    item = cd;
                    break;
                }
            }

            if (item != null) {
                CommonUtils.log("\u5f53\u524d\u663e\u793a\u7684\u5468(\u6a2a\u5411)\u65e0\u9700\u66f4\u65b0");
                selectedYear = year;
                selectedMonth = month;
                selectedDay = day;
                view.setDate(selectedDay);
                // laterLoad suppresses the notification, as does being hidden.
                if (!laterLoad && visible && calendarListener != null) {
                    calendarListener.onDateSelected(3, 2, item.year, item.month, item.day, item.lunarYear, item.lunarMonth, item.lunarDay);
                }
                return;
            }
        }

        loadWeek(year, month, day);
    }

    /**
     * 加载（刷新）物理周数据到selectedMonth和selectedDay中
     */
    private void loadWeek(final int year, final int month, final int day) {
        // ApplicationManager is fetched lazily here and in both neighbour loaders.
        if (appManager == null) {
            appManager = ApplicationManager.getInstance();
        }
        // 更新前取消未执行的更新
        refreshHandler.removeMessages(2);
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;

        // The page is captured before the async request, so the callback fills this page even if
        // the pages rotate before data arrives.
        final MyMonthView4week selectView = (MyMonthView4week) flowView.getNowSelectView();
        // 取当前选中View的数据
        appManager.loadWeekData(selectedYear, selectedMonth, selectedDay, new ApplicationManager.MonthDataListener() {
            @Override
            public void onMonthDataLoaded(ArrayList<CalendarDay> days, boolean bool) {
                // 刷新周视图
                selectView.setMonthData(days, day);
                if (calendarListener != null) {
                    CalendarDay temp = null;
                    // Matches by day number only, against selectedDay as it is when the callback
                    // runs.
                    for (CalendarDay calendarDay : days) {
                        if (calendarDay.day == selectedDay) {
                            temp = calendarDay;
                            break;
                        }
                    }

                    if (temp != null && visible && calendarListener != null) {
                        calendarListener.onDateSelected(3, 2, temp.year, temp.month, temp.day, temp.lunarYear, temp.lunarMonth, temp.lunarDay);
                    }
                }
            }
        }, refreshHandler, true, true);

        // Visible: neighbours load after 300 ms. Hidden: the flag stays false so setVisible queues
        // the load when shown.
        if (visible) {
            refreshPending = true;
            // 延迟300ms加载临近周数据
            refreshHandler.sendEmptyMessageDelayed(2, 300);
        } else {
            // 延迟加载标志；显示时加载临近周
            refreshPending = false;
        }
    }

    private void loadPreviousWeek(int year, int month, int day) {
        // Calendar months are 0-based, hence month - 1; subtracting 7 days rolls over month and
        // year, so day 3 of month 1 becomes day 27 of month 12 of the prior year.
        Calendar preDay = Calendar.getInstance();
        preDay.set(year, month - 1, day);
        preDay.add(Calendar.DATE, -7);

        if (appManager == null) {
            appManager = ApplicationManager.getInstance();
        }
        int preYear = preDay.get(Calendar.YEAR);
        // 早于最小年份时回到最大年份
        if (preYear == CommonUtils.MIN_YEAR - 1) {
            preYear = CommonUtils.MAX_YEAR;
        }
        int preMonth = preDay.get(Calendar.MONTH) + 1;
        int preDayValue = preDay.get(Calendar.DAY_OF_MONTH);

        // Captured before the request, as in loadWeek; the page is highlighted with the current
        // selectedDay.
        final MyMonthView4week preView = (MyMonthView4week) flowView.getPreView();
        // 取前一个View的数据
        appManager.loadWeekData(preYear, preMonth, preDayValue, new ApplicationManager.MonthDataListener() {
            @Override
            public void onMonthDataLoaded(ArrayList<CalendarDay> value, boolean bool) {
                // 刷新周视图
                preView.setMonthData(value, selectedDay);
            }
        }, refreshHandler, true, true);
    }

    private void loadNextWeek(int year, int month, int day) {
        Calendar nextDay = Calendar.getInstance();
        nextDay.set(year, month - 1, day);
        nextDay.add(Calendar.DATE, 7);

        if (appManager == null) {
            appManager = ApplicationManager.getInstance();
        }
        int nextYear = nextDay.get(Calendar.YEAR);
        // 超过最大年份时回到最小年份
        if (nextYear == CommonUtils.MAX_YEAR + 1) {
            nextYear = CommonUtils.MIN_YEAR;
        }
        int nextMonth = nextDay.get(Calendar.MONTH) + 1;
        int nextDayValue = nextDay.get(Calendar.DAY_OF_MONTH);

        final MyMonthView4week nextView = (MyMonthView4week) flowView.getNextView();
        // 取后一个View的数据
        appManager.loadWeekData(nextYear, nextMonth, nextDayValue, new ApplicationManager.MonthDataListener() {
            @Override
            public void onMonthDataLoaded(ArrayList<CalendarDay> value, boolean bool) {
                // 刷新周视图
                nextView.setMonthData(value, selectedDay);
            }
        }, refreshHandler, true, true);
    }

    /**
     * 刷新三个周视图中指定年月的标记
     */
    public void onMonthChanged(int month, int year) {
        // Guarded by hasViews, unlike refreshSkin below.
        if (flowView.hasViews()) {
            ((MyMonthView4week) flowView.getNowSelectView()).refreshIfDisplayed(year, month);
            ((MyMonthView4week) flowView.getPreView()).refreshIfDisplayed(year, month);
            ((MyMonthView4week) flowView.getNextView()).refreshIfDisplayed(year, month);
        }
    }

    /**
     * 刷新三个周视图
     */
    public void refreshSkin() {
        ((MyMonthView4week) flowView.getNowSelectView()).refreshBackground(true);
        ((MyMonthView4week) flowView.getPreView()).refreshBackground(true);
        ((MyMonthView4week) flowView.getNextView()).refreshBackground(true);
    }

    /**
     * 清除周View的缓存
     */
    public void refreshNongli() {
        // Each page is null-checked separately, so missing pages are skipped.
        MyMonthView4week nowSelectView = (MyMonthView4week) flowView.getNowSelectView();
        if (nowSelectView != null) {
            nowSelectView.clearAndInvalidate();
        }
        MyMonthView4week previewView = (MyMonthView4week) flowView.getPreView();
        if (previewView != null) {
            previewView.clearAndInvalidate();
        }
        MyMonthView4week nextView = (MyMonthView4week) flowView.getNextView();
        if (nextView != null) {
            nextView.clearAndInvalidate();
        }
    }

    /**
     * 滑动拖动条滚动到指定位置
     *
     * @param fraction 可拖动距离的比例
     * @param dy       手指相对拖动条滑动距离的位移,用于抵消拖动时的误差
     */
    public void scrollByFraction(float fraction, int dy) {
        // Example: with scrollRange 360 px, fraction 0.5 and dy 10, scrollY is 180 and the view
        // scrolls to 170; a fraction of 1.4 clamps to 360. The skip check compares the clamped
        // value before dy is subtracted.
        int scrollY = (int) (scrollRange * fraction);
        if (scrollY > scrollRange) {
            scrollY = scrollRange;
        } else if (scrollY < 0) {
            scrollY = 0;
        }
        if (rootView.getScrollY() != scrollY) {
            rootView.scrollTo(0, scrollY - dy);
        }
    }

    /**
     * 滚动到默认位置
     */
    public void scrollToDefault() {
        // Equals scrollByFraction(1, 0): fully scrolled by scrollRange.
        rootView.scrollTo(0, scrollRange);
    }

    /**
     * 回收周View的bitmap
     */
    public void destroy() {
        // Pending handler work is dropped. Bitmaps are recycled only when the three pages exist.
        refreshHandler.removeCallbacksAndMessages(null);
        if (flowView.hasViews()) {
            ((MyMonthView4week) flowView.getNowSelectView()).recycleBitmaps();
            ((MyMonthView4week) flowView.getNextView()).recycleBitmaps();
            ((MyMonthView4week) flowView.getPreView()).recycleBitmaps();
        }
    }
}
