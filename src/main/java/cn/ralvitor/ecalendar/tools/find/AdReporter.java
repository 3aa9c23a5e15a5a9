package cn.ralvitor.ecalendar.tools.find;

import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.common.AppPreferences2;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.DBManager;

/**
 * What happens around a tap on a "Mine" tab entry: the tools history (each entry opened is kept
 * with how often and when, for the tools history page), and the unread badges (red points).
 */
public class AdReporter {

    /** Whether the entry still shows its badge: it has one and the user has not opened it since it was set. */
    public static boolean needRedPoint(AdBean ad) {
        if (ad == null || TextUtils.isEmpty(ad.badgeText) || ApplicationManager.sContext == null) {
            return false;
        }
        return TextUtils.isEmpty(AppPreferences2.getInstance(ApplicationManager.sContext)
                .getAdRecord(ad.id + "," + ad.updateTime));
    }

    /** A tap on an entry: counted in the tools history, and its badge is read. */
    public static void reportClick(AdBean ad) {
        onAdClicked(ad);
    }

    public static void onAdClicked(AdBean ad) {
        if (ad == null || ApplicationManager.sContext == null) {
            return;
        }
        if (TextUtils.isEmpty(ad.innerType)) {
            ad.innerType = ad.innerModule;
        }
        DBManager db = DBManager.getInstance(ApplicationManager.sContext);
        Cursor cursor = db.queryViewHistoryByAdId(ad.adId != 0 ? ad.adId : ad.id);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(cursor.getColumnIndex(DBManager.ToolsViewHistoryTable.countColumn));
                int rowId = cursor.getInt(cursor.getColumnIndex(DBManager.ToolsViewHistoryTable.idColumn));
                db.updateViewHistory(rowId, ad, count + 1);
            } else {
                if (ad.adId == 0) {
                    ad.adId = ad.id;
                }
                db.insertViewHistory(ad);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (!TextUtils.isEmpty(ad.badgeText)) {
            AppPreferences2.getInstance(ApplicationManager.sContext).markAdRead(ad.id, ad.updateTime);
        }
    }

    /** The name of a built-in tool (an inner module key) for a history row that has no picture. */
    public static String resolveInner(String innerKey) {
        if (TextUtils.isEmpty(innerKey)) {
            return "";
        }
        switch (innerKey) {
            case "ETConstellation":
                return "星座运势";
            case "ETZeRi":
                return "择吉日";
            case "ETHuangDaXian":
                return "每日灵签";
            case "ETStream":
                return "周公解梦";
            case "ETGetDays":
                return "日期计算";
            case "ETMeli":
                return "经期助手";
            case "ETTodo":
                return "待办";
            case "ETHuangLi":
                return "黄历";
            default:
                return innerKey;
        }
    }
}
