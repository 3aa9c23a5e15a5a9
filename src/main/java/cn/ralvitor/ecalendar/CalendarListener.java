package cn.ralvitor.ecalendar;

import cn.ralvitor.ecalendar.bean.CalendarDay;

/**
 * Callbacks from calendar views. onDateSelected has the same parameters as
 * WeekActivity.OnWeekSelectListener.
 */
public interface CalendarListener {

    void onTabSelected(int tabId);

    void onDateSelected(int result, int dateKind, int year, int month, int date, String name, String strDesc, String solarOrLunar);

    void onDaySelected(CalendarDay date);

    void onScrollEnd();

    void onReset();

    void onHeightChanged(int height);

    void onClick();

    void onPageLoaded();

    void onRefresh();

    void onError();

}
