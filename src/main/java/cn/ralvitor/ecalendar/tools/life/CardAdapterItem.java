package cn.ralvitor.ecalendar.tools.life;

/**
 * One row of a card list (the day page under the calendar, the feed lists): type picks the row's
 * view, data is what the row shows (a CalendarEvent list, an almanac JSONObject, a LifeData,
 * a CardData, a LifeItemBean, ...), hasMore marks a list row that shows only its first items.
 * <p>
 * Some feed files name the same two fields viewType and item; they are these.
 */
public class CardAdapterItem {
    public int type = 0;
    public Object data;
    public boolean hasMore = false;
}
