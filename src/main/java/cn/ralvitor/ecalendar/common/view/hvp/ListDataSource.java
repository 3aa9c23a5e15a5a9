package cn.ralvitor.ecalendar.common.view.hvp;

/**
 * What the lists inside a MagicHeaderViewPager learn from it and tell it: room to leave at their
 * top for the floating header, and how far they have scrolled.
 */
public interface ListDataSource {
    /** Height of the header floating over the lists (header views and tabs). */
    int getHeaderHeight();

    /** The list of page position scrolled: its top edge is scrolledY px above its start. */
    void onListScrolled(int position, int scrolledY);

    /** The list of page position came to rest. */
    void onListScrollStopped(int position);
}
