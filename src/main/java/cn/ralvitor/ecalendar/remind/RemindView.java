package cn.ralvitor.ecalendar.remind;

import cn.ralvitor.ecalendar.bean.AdBean;

/**
 * The reminder screen as RemindPresenter sees it. Every call arrives on the main thread.
 */
public interface RemindView {
    /** The item (CalendarEvent) or public notice (EventInfo) to show. */
    void onRemindDataLoaded(Object remindData);

    /** The item was deleted before its reminder showed. */
    void onDataDeleted();

    /** The promotion shown with the reminder. */
    void onNoticeLoaded(AdBean notice);

    /** There is no promotion for this reminder. */
    void onNoticeEmpty();
}
