package cn.ralvitor.ecalendar.tools.pubnotice.data;

import android.content.Context;
import android.database.Cursor;

import cn.ralvitor.ecalendar.manager.DBManager;

/**
 * The public notices (subscribed reminders) stored for the signed-in account.
 */
public class PubNoticeManager {

    private static final PubNoticeManager INSTANCE = new PubNoticeManager();

    public static PubNoticeManager getInstance() {
        return INSTANCE;
    }

    /**
     * After the account changed: the stored notices belonged to the previous account, so they
     * are removed; the notice list loads the new account's notices when it is next shown.
     */
    public void refresh(Context context) {
        DBManager db = DBManager.getInstance(context);
        Cursor cursor = db.queryAllNotices();
        if (cursor == null) {
            return;
        }
        try {
            int column = cursor.getColumnIndex(DBManager.PublicNoticeTable.noticeIdColumn);
            while (cursor.moveToNext()) {
                db.deleteNotice(cursor.getLong(column));
            }
        } finally {
            cursor.close();
        }
    }
}
