package cn.ralvitor.ecalendar.tools.share;

import android.view.View;

/**
 * The extra action row of the share sheet (report, delete, save to note...): the click contract
 * of its items. actionItem is the item's code as given to ShareDialog.setMoreItems; the sheet
 * reports a tap through onItemClick, which hands it on as onActionClick.
 */
public class ShareActionPanel {

    public interface OnActionClickListener extends ShareTypeResources.OnShareItemClickListener {
        void onActionClick(View v, int actionItem);

        @Override
        default void onItemClick(View view, int actionItem) {
            onActionClick(view, actionItem);
        }
    }
}
