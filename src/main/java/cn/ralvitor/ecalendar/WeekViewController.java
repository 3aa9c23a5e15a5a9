/*
 * Drives a horizontally swiping week calendar built from three WeekDayView pages (previous,
 * current and next) held by MyFlowViewHorizontal, and reports selected days to a
 * WeekActivity.OnWeekSelectListener. The constructor inflates the layout and runs initViews either
 * at once or 800 ms later; until then showDate returns without doing anything. Loading a date
 * fills the current page through ApplicationManager right away, then posts message 2 so the
 * handler fills both neighbouring pages 400 ms later from the selection at that time. After a
 * swipe, the listener takes the new page's first day as the selection, reloads the page beyond it
 * and prefers today when the new week contains it. The selectedYear, selectedMonth and selectedDay
 * fields are shared by all of these paths, and months are 1-based throughout.
 */
package cn.ralvitor.ecalendar;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.ralvitor.ecalendar.bean.CalendarDay;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.MyFlowViewHorizontal;
import cn.ralvitor.ecalendar.common.UmengStats;
import cn.ralvitor.ecalendar.common.WeekDayView;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class WeekViewController {
    private View rootView = null;
    private Activity activity = null;
    private MyFlowViewHorizontal flowView = null;
    private ApplicationManager applicationManager = null;
    private int todayYear = 0;
    private int todayMonth = 0;
    /**
     * Today's date is captured once at construction and is not updated afterwards.
     */
    private int todayDay = 0;

    private int selectedYear = 0;
    private int selectedMonth = 0;
    /**
     * The current selection. It is read when loads complete and when the handler fires, so it must
     * hold the latest choice.
     */
    private int selectedDay = 0;
    private WeekActivity.OnWeekSelectListener weekListener = null;
    private boolean initialized = false;
    private boolean refreshPending = false;
    private boolean loadImmediately = false;

    public WeekViewController(Activity activity, boolean LoadImmediately, WeekActivity.OnWeekSelectListener weekListener, final int year, final int month, final int day) {
        this.activity = activity;
        this.weekListener = weekListener;
        rootView = activity.getLayoutInflater().inflate(R.layout.main_weekview, null);
        flowView = (MyFlowViewHorizontal) rootView.findViewById(R.id.myflowview);
        flowView.setMyFlowViewHorizontalListener(flowViewListener);
        Calendar today = Calendar.getInstance();
        todayYear = today.get(Calendar.YEAR);
        // Calendar months are 0-based; adding 1 gives the 1-based month used by CalendarDay and
        // showDate.
        todayMonth = today.get(Calendar.MONTH) + 1;
        todayDay = today.get(Calendar.DAY_OF_MONTH);

        if (LoadImmediately) {
            loadImmediately = true;
            initViews(year, month, day);
        } else {
            // The delayed path builds the week pages 800 ms after construction, so calls to
            // showDate made before then are ignored.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initViews(year, month, day);
                }
            }, 800);
        }
    }

    public View getView() {
        return rootView;
    }

    /**
     * 初始化控件
     */
    private void initViews(int year, int month, int day) {
        WeekDayView weekDayView1 = new WeekDayView(activity, null);
        weekDayView1.setOnItemClickListener(dayClickListener);
        weekDayView1.setOnItemLongClickListener(dayLongClickListener);
        WeekDayView weekDayView2 = new WeekDayView(activity, null);
        weekDayView2.setOnItemClickListener(dayClickListener);
        weekDayView2.setOnItemLongClickListener(dayLongClickListener);
        WeekDayView weekDayView3 = new WeekDayView(activity, null);
        weekDayView3.setOnItemClickListener(dayClickListener);
        weekDayView3.setOnItemLongClickListener(dayLongClickListener);
        // All three pages share the same click and long-click listeners, which always read from
        // whichever page is current.
        flowView.setViews(weekDayView1, weekDayView2, weekDayView3);
        // The flag is set before showDate, because showDate returns early while it is false.
        initialized = true;
        // A zero in any of the three parts means no date was given, and today is shown instead.
        if (year != 0 && month != 0 && day != 0) {
            showDate(year, month, day, true);
        } else {
            showDate(todayYear, todayMonth, todayDay, true);
        }
    }

    /**
     * 显示指定日期的数据
     */
    public void showDate(int year, int month, int day, boolean needForce) {
        if (!initialized) return;

        // Without force, a date that is already selected returns at once, and a date already on
        // the current page only moves the selection without reloading; anything else falls through
        // to a full load.
        if (!needForce) {
            if (day == selectedDay && month == selectedMonth && year == selectedYear) {
                CommonUtils.log("当前显示的周无需更新1");
                return;
            } else {
                WeekDayView view = (WeekDayView) flowView.getNowSelectView();
                ArrayList<CalendarDay> data = view.getData();
                // Day 0 is matched as day 1, so asking for month 3 with day 0 selects day 1 of
                // month 3 if the current week holds it.
                int matchDay = day == 0 ? 1 : day;
                CalendarDay calendarDay = null;
                for (CalendarDay dd : data) {
                    if (dd.day == matchDay && dd.month == month && dd.year == year) {
                        calendarDay = dd;
                        break;
                    }
                }
                if (calendarDay != null) {
                    CommonUtils.log("当前显示的周无需更新");
                    selectedYear = calendarDay.year;
                    selectedMonth = calendarDay.month;
                    selectedDay = calendarDay.day;
                    if (weekListener != null) {
                        // Selections made here and in the load and swipe paths pass 0 as the
                        // second argument, while a tap passes 1.
                        weekListener.onDaySelected(0, 0, calendarDay.year, calendarDay.month, calendarDay.day, calendarDay.dayInfo, calendarDay.dayAttribute, calendarDay.dayType);
                    }
                    view.setSelectedDay(selectedDay);
                    return;
                }
            }
        }
        // A forced call, or a date outside the current page, reloads the current week and later
        // its neighbours.
        loadWeekData(year, month, day);
    }

    /**
     * 加载数据
     * 需要加载当前周、前后各一周。当前周数据要立即显示、前后周要延迟加载、防止同时加载
     */
    private void loadWeekData(final int year, final int month, final int day) {
        if (applicationManager == null) {
            applicationManager = ApplicationManager.getInstance();
        }
        // The selection is stored before the asynchronous load, because the callback below looks
        // up selectedDay when it runs.
        selectedYear = year;
        selectedMonth = month;
        selectedDay = day;

        // Cancels any pending neighbour load, so rapid successive calls trigger a single neighbour
        // load, based on the latest selection.
        handler.removeMessages(2);
        //加载当前周数据
        final WeekDayView nowView = (WeekDayView) flowView.getNowSelectView();
        applicationManager.loadWeekData(year, month, day, new ApplicationManager.MonthDataListener() {
            @Override
            public void onMonthDataLoaded(ArrayList<CalendarDay> monthDataList, boolean isForce) {
                if (weekListener != null) {
                    CalendarDay calendarDay = null;
                    for (CalendarDay dd : monthDataList) {
                        // The match uses the day number only; year and month are not compared.
                        if (dd.day == selectedDay) {
                            calendarDay = dd;
                            break;
                        }
                    }
                    if (calendarDay != null) {
                        weekListener.onDaySelected(0, 0, calendarDay.year, calendarDay.month, calendarDay.day, calendarDay.dayInfo, calendarDay.dayAttribute, calendarDay.dayType);
                    }
                }
                nowView.setData(monthDataList, selectedDay);
            }
        }, handler, true, false);

        //并延迟加载当前日期前后各一周的数据
        if (loadImmediately) {
            refreshPending = true;
            // The neighbouring weeks load 400 ms later in handleMessage, after the current week's
            // request has been made.
            handler.sendEmptyMessageDelayed(2, 400);
        } else {
            refreshPending = false;
            handler.sendEmptyMessageDelayed(2, 400);
        }
    }

    /**
     * 加载前一周的数据
     */
    private void loadPreviousWeek(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // Converts back to Calendar's 0-based month; add then rolls across month and year ends, so
        // day 3 of month 1 minus 7 days becomes day 27 of month 12 of the previous year.
        cal.set(year, month - 1, day);
        cal.add(Calendar.DAY_OF_MONTH, -7);

        if (applicationManager == null) {
            applicationManager = ApplicationManager.getInstance();
        }
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DAY_OF_MONTH);
        final WeekDayView prevView = (WeekDayView) flowView.getPreView();
        applicationManager.loadWeekData(year, month, day, new ApplicationManager.MonthDataListener() {
            @Override
            public void onMonthDataLoaded(ArrayList<CalendarDay> monthDataList, boolean isForce) {
                // selectedDay is read when the data arrives, not when the request was made.
                prevView.setData(monthDataList, selectedDay);
            }
        }, handler, true, false);
    }

    /**
     * 加载后一周的数据
     */
    private void loadNextWeek(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, day);
        // Adding 7 days rolls forward the same way; day 28 of month 2 in a non-leap year becomes
        // day 7 of month 3.
        cal.add(Calendar.DAY_OF_MONTH, 7);

        if (applicationManager == null) {
            applicationManager = ApplicationManager.getInstance();
        }
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DAY_OF_MONTH);
        final WeekDayView nextView = (WeekDayView) flowView.getNextView();
        applicationManager.loadWeekData(year, month, day, new ApplicationManager.MonthDataListener() {
            @Override
            public void onMonthDataLoaded(ArrayList<CalendarDay> monthDataList, boolean isForce) {
                nextView.setData(monthDataList, selectedDay);
            }
        }, handler, true, false);
    }

    /**
     * 更新三个周视图的尺寸
     */
    public void updateSize(int screenHeight, int titleHeight) {
        // Guards against resizing before initViews has given the flow view its pages.
        if (flowView.isInitialized()) {
            ((WeekDayView) flowView.getNowSelectView()).updateSize(screenHeight, titleHeight);
            ((WeekDayView) flowView.getPreView()).updateSize(screenHeight, titleHeight);
            ((WeekDayView) flowView.getNextView()).updateSize(screenHeight, titleHeight);
        }
    }

    /**
     * 刷新当前View
     */
    public void refreshViews() {
        // Does nothing before the pages exist.
        if (flowView.isInitialized()) {
            ((WeekDayView) flowView.getNowSelectView()).refresh();
            ((WeekDayView) flowView.getNextView()).refresh();
            ((WeekDayView) flowView.getPreView()).refresh();
        }
    }

    /**
     * 切换日历事件
     */
    private MyFlowViewHorizontal.FlowListener flowViewListener = new MyFlowViewHorizontal.FlowListener() {
        @Override
        public void onViewSwitched(boolean toNextView) {
            // After a switch the current page is the one that just came into view; the page on its
            // far side is the one that must be reloaded.
            WeekDayView newSelectView = (WeekDayView) flowView.getNowSelectView();
            ArrayList<CalendarDay> dataList = newSelectView.getData();
            if (dataList == null || dataList.size() == 0) return;
            // The first day of the new week becomes the base selection, and also the date from
            // which the next page out is computed.
            CalendarDay tmpDay = dataList.get(0);
            selectedYear = tmpDay.year;
            selectedMonth = tmpDay.month;
            selectedDay = tmpDay.day;
            // Going back loads the week before the new page into the previous slot; going forward
            // loads the week after it into the next slot.
            if (!toNextView) {
                loadPreviousWeek(selectedYear, selectedMonth, tmpDay.day);
                UmengStats.logHomeStart(activity, "calendar", "slideRight");
            } else {
                loadNextWeek(selectedYear, selectedMonth, tmpDay.day);
                UmengStats.logHomeStart(activity, "calendar", "slideLeft");
            }

            int tempDay = selectedDay;
            if (tempDay == 0 && dataList != null) {
                tempDay = tmpDay.day;
            }
            if (weekListener != null) {
                CalendarDay calendarDay = null;
                // 切换到包含今天的周时优先选中今天
                CalendarDay lastDay = dataList.get(dataList.size() - 1);
                // A week can span two months, so both the first and the last day's month are
                // compared with today's. For example, a week from day 28 of the previous month to
                // day 4 of today's month passes on its last day, and today is then searched for.
                if ((selectedYear == todayYear && selectedMonth == todayMonth)
                        || (lastDay.year == todayYear && lastDay.month == todayMonth)) {
                    for (CalendarDay dd : dataList) {
                        if (dd.month == todayMonth && dd.day == todayDay) {
                            calendarDay = dd;
                            break;
                        }
                    }
                    if (calendarDay != null) {
                        selectedYear = todayYear;
                        selectedMonth = todayMonth;
                        selectedDay = todayDay;
                    }
                }
                // When today is not in the week, the day matching tempDay, which is the week's
                // first day, is used.
                if (calendarDay == null) {
                    for (CalendarDay dd : dataList) {
                        if (dd.day == tempDay) {
                            calendarDay = dd;
                            break;
                        }
                    }
                }
                if (calendarDay != null) {
                    weekListener.onDaySelected(0, 0, calendarDay.year, calendarDay.month, calendarDay.day, calendarDay.dayInfo, calendarDay.dayAttribute, calendarDay.dayType);
                }
            }
            // The page highlights the final selection, which is today when today was found and
            // otherwise the first day of the week.
            newSelectView.setSelectedDay(selectedDay);
        }
    };

    /**
     * 点击监听
     */
    private WeekDayView.OnDayClickListener dayClickListener = new WeekDayView.OnDayClickListener() {
        @Override
        public void onDayClick(int position) {
            WeekDayView newSelectView = (WeekDayView) flowView.getNowSelectView();
            ArrayList<CalendarDay> data = newSelectView.getData();
            // Taps are ignored until the current page has data; position indexes that page's data
            // list.
            if (data == null) return;

            UmengStats.logHomeStart(activity, "calendar", "dayClick");
            CalendarDay calendarDay = data.get(position);
            selectedYear = calendarDay.year;
            selectedMonth = calendarDay.month;
            selectedDay = calendarDay.day;
            if (weekListener != null) {
                // A tap passes 1 as the second argument, where the other selection paths pass 0.
                weekListener.onDaySelected(0, 1, calendarDay.year, calendarDay.month, calendarDay.day, calendarDay.dayInfo, calendarDay.dayAttribute, calendarDay.dayType);
            }
        }
    };

    /**
     * 长按监听
     */
    private WeekDayView.OnDayLongClickListener dayLongClickListener = new WeekDayView.OnDayLongClickListener() {
        @Override
        public void onDayLongClick(int position) {
            WeekDayView newSelectView = (WeekDayView) flowView.getNowSelectView();
            ArrayList<CalendarDay> data = newSelectView.getData();
            // A long press does not change the stored selection; it only hands the pressed day to
            // the listener.
            if (data != null) {
                CalendarDay calendarDay = data.get(position);
                if (weekListener != null) {
                    weekListener.onDayLongClicked(calendarDay);
                }
            }
        }
    };

    /**
     * Created without an explicit Looper, so it runs on the thread that built the controller; it
     * is also passed to every ApplicationManager.loadWeekData call.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:// 延迟加载前后两周的数据
                    refreshPending = true;
                    // Both neighbours are computed from the selection current when the message
                    // fires, not from the one current when it was posted.
                    loadNextWeek(selectedYear, selectedMonth, selectedDay);
                    loadPreviousWeek(selectedYear, selectedMonth, selectedDay);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
