/*
 * Maps share-menu item codes 1 to 10 to a drawable icon and a string title, filled once in a
 * static initializer, and declares the click callback for such items. Both maps use the same ten
 * keys, so a code found in one is also in the other. The maps are public and mutable, so any
 * caller can change them for the whole process.
 */
package cn.ralvitor.ecalendar.tools.share;

import android.view.View;

import cn.ralvitor.ecalendar.R;

import java.util.HashMap;

public class ShareTypeResources {
    public static HashMap<Integer, Integer> shareIcons = new HashMap<>();
    public static HashMap<Integer, Integer> shareTitles;

    public interface OnShareItemClickListener {
        /**
         * Receives the clicked view together with an int argument.
         */
        void onItemClick(View view, int i);
    }

    static {
        shareIcons.put(1, R.drawable.icon_share_report);
        shareIcons.put(2, R.drawable.icon_share_delete);
        shareIcons.put(3, R.drawable.icon_share_save);
        shareIcons.put(4, R.drawable.icon_share_packet);
        shareIcons.put(5, R.drawable.icon_share_add);
        shareIcons.put(6, R.drawable.icon_share_top);
        shareIcons.put(7, R.drawable.icon_share_cancel_top);
        shareIcons.put(8, R.drawable.icon_share_download);
        shareIcons.put(9, R.drawable.icon_share_shiguangtuce);
        shareIcons.put(10, R.drawable.share_icon_other);
        // shareTitles is created inside the static block rather than at its declaration; it is
        // non-null once class initialization has run.
        shareTitles = new HashMap<>();
        shareTitles.put(1, R.string.jubao);
        shareTitles.put(2, R.string.delete);
        shareTitles.put(3, R.string.life_save);
        shareTitles.put(4, R.string.move_group);
        shareTitles.put(5, R.string.note_send);
        shareTitles.put(6, R.string.festival_zhiding);
        shareTitles.put(7, R.string.festival_zhiding_cancle);
        shareTitles.put(8, R.string.app_download);
        shareTitles.put(9, R.string.time_gallery);
        shareTitles.put(10, R.string.other);
    }
}
