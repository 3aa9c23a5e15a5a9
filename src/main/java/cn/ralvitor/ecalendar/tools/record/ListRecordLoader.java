package cn.ralvitor.ecalendar.tools.record;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.AppSettings;
import cn.ralvitor.ecalendar.common.CalendarBeanFactory;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;

import java.util.ArrayList;

public class ListRecordLoader {
    private static ListRecordLoader instance = null;
    private Context context;
    private ArrayList<CalendarEvent> records = new ArrayList<>();
    private ArrayList<CalendarEvent> cachedRecords = new ArrayList<>();
    private CnNongLiManager nongLiManager = new CnNongLiManager();
    private int loadedCount = 0;
    private int pageIndex = 0;
    private int queryMode = 1;
    private boolean hasMore = false;
    private boolean loading = false;

    private ListRecordLoader(Context context) {
        this.context = context;
    }

    /**
     * Holds the application context, so the shared instance does not keep an Activity alive.
     */
    public static ListRecordLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ListRecordLoader(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * The returned list is the shared records field and is cleared on the next call, so callers
     * must copy it to keep it. Loading is set true here and is not reset by this method.
     */
    public ArrayList<CalendarEvent> loadRecords(int categoryId, int queryMode) {
        loading = true;
        records.clear();
        this.queryMode = queryMode;

        // Query mode 1 starts over, also dropping the cached rows and paging counters.
        if (queryMode == 1) {
            records.clear();
            cachedRecords.clear();
            loadedCount = 0;
            pageIndex = 0;
        }

        DBManager dbManager = DBManager.getInstance(context);
        Cursor cursor = dbManager.queryScheduleListByCategory(categoryId, queryMode);
        boolean isAlways = AppSettings.getInstance(context).isAlwaysEnabled();

        if (cursor != null) {
            int count = cursor.getCount();
            if (cursor.moveToFirst()) {
                do {
                    int eventType = cursor.getInt(5);
                    int reminderType = cursor.getInt(8);
                    int subType = cursor.getInt(28);

                    CalendarEvent event = CalendarBeanFactory.createEvent(eventType, subType);
                    event.id = cursor.getInt(0);
                    event.sid = cursor.getString(1);
                    event.groupId = cursor.getInt(2);
                    event.categoryId = cursor.getInt(3);
                    event.type = eventType;
                    event.title = cursor.getString(6);
                    event.rawTitle = cursor.getString(6);
                    event.content = cursor.getString(7);
                    event.rawFlag = reminderType;
                    event.subType = subType;
                    event.title = TextUtils.isEmpty(event.title.trim()) ? CommonUtils.getDefaultTitle(context, event.subType) : event.title;
                    event.alarmFlag = cursor.getInt(9);
                    event.lunarType = cursor.getInt(11);
                    event.lunarYear = cursor.getInt(12);
                    event.lunarMonth = cursor.getInt(13);
                    event.lunarDay = cursor.getInt(14);
                    event.hour = cursor.getInt(15);
                    event.minute = cursor.getInt(16);
                    event.remindType = cursor.getInt(23);
                    event.remindExtra = cursor.getInt(24);
                    event.recordData = cursor.getString(25);
                    event.extraData = cursor.getString(26);
                    event.updateTime = cursor.getLong(27);
                    event.parseJson(event.recordData);
                    event.visibilityFlag = 0;

                    if (!isAlways) {
                        event.alarmFlag = 0;
                    }
                    event.rowKind = 5;
                    CalendarBeanFactory.prepareEvent(event);
                    // Type 1 records never show an alarm, whatever the setting.
                    if (event.type == 1) {
                        event.alarmFlag = 0;
                    }
                    if (event.type == 8 || event.type == 1) {
                        ((CalendarEventBean) event).prepareTitle();
                    }

                    // This must run after prepareEvent, which is expected to fill dateSource.
                    event.dateText = CommonUtils.formatText(event.dateSource);
                    records.add(event);
                } while (cursor.moveToNext());
            }
            // A full page of 20 or more rows is taken to mean more may follow.
            hasMore = count >= 20;
            cursor.close();
        } else {
            hasMore = false;
        }
        return records;
    }
}
