/*
 * Loads the schedule rows of one category from DBManager into CalendarEvent objects for a list
 * view, through a single process-wide instance bound to the application context. loadRecords
 * empties the shared records list, reads each cursor row by fixed column index, fills the event's
 * fields, applies the ring and title rules, and returns that same list object. A caller holding an
 * earlier result therefore sees it emptied and refilled by the next call. hasMore reflects the row
 * count of the last query, and loading is set to true on entry; callers clear it through
 * setLoading.
 */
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
     * Creates the instance on the first call from the application context, so the singleton never
     * keeps an Activity alive; later calls ignore their argument.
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
     * queryMode is passed through to the database query, and mode 1 also resets the paging
     * counters and the cached list before the rows are read.
     */
    public ArrayList<CalendarEvent> loadRecords(int categoryId, int queryMode) {
        loading = true;
        records.clear();
        this.queryMode = queryMode;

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
                    // Column 5 holds the event type and column 28 the sub type; both choose the
                    // concrete CalendarEvent class from the factory, so they are read before any
                    // field is set.
                    int eventType = cursor.getInt(5);
                    int reminderType = cursor.getInt(8);
                    int subType = cursor.getInt(28);

                    CalendarEvent event = CalendarBeanFactory.createEvent(eventType, subType);
                    event.id = cursor.getInt(0);
                    event.sid = cursor.getString(1);
                    event.flag = cursor.getInt(2);
                    event.isSyn = cursor.getInt(3);
                    event.lineType = eventType;
                    event.title = cursor.getString(6);
                    event.rawTitle = cursor.getString(6);
                    event.note = cursor.getString(7);
                    event.rawFlag = reminderType;
                    event.subCatId = subType;
                    // A title that is blank after trimming, such as two spaces, is replaced by the
                    // category name for subCatId, while rawTitle keeps the stored text.
                    event.title = TextUtils.isEmpty(event.title.trim()) ? CommonUtils.getCategoryName(context, event.subCatId) : event.title;
                    event.isRing = cursor.getInt(9);
                    event.isNormal = cursor.getInt(11);
                    event.syear = cursor.getInt(12);
                    event.smonth = cursor.getInt(13);
                    event.sdate = cursor.getInt(14);
                    event.shour = cursor.getInt(15);
                    event.sminute = cursor.getInt(16);
                    event.cycle = cursor.getInt(23);
                    event.cycleWeek = cursor.getInt(24);
                    event.data = cursor.getString(25);
                    event.otherData = cursor.getString(26);
                    event.updateTime = cursor.getLong(27);
                    event.parseJson(event.data);
                    event.visibilityFlag = 0;

                    // Ringing is cleared unless the always setting is on, and line type 1 is
                    // cleared again after prepareEvent, whatever that call set.
                    if (!isAlways) {
                        event.isRing = 0;
                    }
                    event.itemType = 5;
                    CalendarBeanFactory.prepareEvent(event);
                    if (event.lineType == 1) {
                        event.isRing = 0;
                    }
                    // The cast requires the factory to return a CalendarEventBean for line types 8
                    // and 1.
                    if (event.lineType == 8 || event.lineType == 1) {
                        ((CalendarEventBean) event).prepareTitle();
                    }

                    event.dateText = CommonUtils.formatText(event.dateSource);
                    records.add(event);
                } while (cursor.moveToNext());
            }
            // Twenty or more rows set hasMore, so 20 gives true and 19 gives false; the cursor is
            // closed only on this non-null path.
            hasMore = count >= 20;
            cursor.close();
        } else {
            hasMore = false;
        }
        return records;
    }
}
