package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.manager.DBManager;

/**
 * Names of the note-book groups (categories) of records and notes: -2 is "all", -1 (and any id that
 * is no longer stored) the default group, other ids a row of the note-book group table.
 */
public class CalendarDataUtil {

    /** Name of a category, e.g. for a list title. isNote picks the wording for notes. */
    public static String getCategoryName(Context context, int catId, boolean isNote) {
        if (catId == -2) {
            return isNote ? "全部记事" : "全部";
        }
        if (catId == -1) {
            return "默认分类";
        }
        String label = null;
        Cursor cursor = DBManager.getInstance(context).queryNoteGroupById(catId);
        if (cursor != null) {
            // Column 4 of the group table is labelName.
            if (cursor.moveToFirst()) {
                label = cursor.getString(4);
            }
            cursor.close();
        }
        return TextUtils.isEmpty(label) ? "默认分类" : label;
    }

    public static String getCategoryTitle(Context context, int catId, boolean isNote) {
        return getCategoryName(context, catId, isNote);
    }

    public static String getNoteListTitle(Context context, int catId, boolean isNote) {
        return getCategoryName(context, catId, isNote);
    }

    public static String getLabelName(Context context, int catId, boolean isNote) {
        return getCategoryName(context, catId, isNote);
    }
}
