package cn.ralvitor.ecalendar.common.view.hvp;

/**
 * A page (fragment) of a MagicHeaderViewPager holding a list: it is handed the pager and its
 * position, which it passes on to its list. Callers name the hand-over differently; each name
 * hands on to the next.
 */
public interface ListDataBinder {
    HvpListView getListView();

    default void setListData(ListDataSource source, int position) {
        bindDataSource(source, position);
    }

    default void bindDataSource(ListDataSource source, int position) {
        HvpListView list = getListView();
        if (list != null) {
            list.setListData(source, position);
        }
    }
}
