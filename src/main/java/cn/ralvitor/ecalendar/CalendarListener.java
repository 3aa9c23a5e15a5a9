/*
 * Declares the callbacks the calendar views raise. Implementers write the abstract methods; each
 * default method forwards to one of them. Several view events therefore share one handler: for
 * example, afterReachFoot and afterLeaveFoot both end in onDataLoaded.
 */
package cn.ralvitor.ecalendar;

import cn.ralvitor.ecalendar.bean.CalendarDay;

/**
 * Callbacks from calendar views, implemented by CalendarFragment. onDateChanged has the same
 * parameters as WeekActivity.OnWeekSelectListener.onDateSelected. The default methods are the
 * names the month view, the week views and the day pager call.
 */
public interface CalendarListener {

    void onDateChanged(int result, int dateKind, int year, int month, int date, String name, String strDesc, String solarOrLunar);

    void onAddSchedule(CalendarDay date);

    void onDetailShow();

    void onDetailHide();

    void onScrollStart();

    void onScrollEnd();

    void onArrowClick();

    void onSwipe(int scrollDirection);

    void onNavTitleShow(int scrollDirection);

    void onDataLoaded();

    /**
     * The lunar integers become strings through "" + concatenation and fill the name, strDesc and
     * solarOrLunar slots in that order, so lunarMonth 8 arrives as "8" in strDesc.
     */
    default void onDaySelected(int result, int dateKind, int year, int month, int date, int lunarYear, int lunarMonth, int lunarDate) { onDateChanged(result, dateKind, year, month, date, "" + lunarYear, "" + lunarMonth, "" + lunarDate); }

    /**
     * This only delegates, so an implementer that overrides onDaySelected also changes what
     * onDateSelected does.
     */
    default void onDateSelected(int result, int dateKind, int year, int month, int date, int lunarYear, int lunarMonth, int lunarDate) { onDaySelected(result, dateKind, year, month, date, lunarYear, lunarMonth, lunarDate); }

    default void onDayLongClick(CalendarDay date) { onAddSchedule(date); }

    default void onWeekTitleClick() { onArrowClick(); }

    default void onDirectionChanged(int scrollDirection) { onSwipe(scrollDirection); }

    default void onPageScrolled(int scrollDirection) { onNavTitleShow(scrollDirection); }

    default void onReachFoot() { onDetailShow(); }

    default void afterReachFoot() { onDataLoaded(); }

    default void onLeaveFoot() { onDetailHide(); }

    default void afterLeaveFoot() { onDataLoaded(); }

}
