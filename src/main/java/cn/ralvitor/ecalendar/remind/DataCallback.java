package cn.ralvitor.ecalendar.remind;

/**
 * Answer of a background load of a reminder: the item (a CalendarEvent), or nothing when the item
 * no longer exists.
 */
public interface DataCallback {
    void onRemindDataLoaded(Object data);

    void onDataEmpty();
}
