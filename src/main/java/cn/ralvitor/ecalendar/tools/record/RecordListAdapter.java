/*
 * Adapts a list of CalendarEvent records for a ListView and hands the building of each row to a
 * RecordItemFactory, together with the row type, the select mode and whether the record is in the
 * checked list. Records are copied into the adapter's own ArrayList and replaced through
 * updateRecords. The checked list is held by reference.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.BaseSelectableAdapter;
import cn.ralvitor.ecalendar.tools.record.a.RecordItemFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordListAdapter extends BaseSelectableAdapter {
    public ArrayList<CalendarEvent> records;
    private Activity activity;
    private ListView listView;
    private boolean selectMode = false;
    /**
     * Starts as an empty list so that contains in getView works when no checked list is given, and
     * a null constructor argument keeps this default.
     */
    private List<CalendarEvent> checkedRecords = Collections.emptyList();

    public RecordListAdapter(ListView listView, List<CalendarEvent> list, List<CalendarEvent> checkedRecords, Activity activity) {
        this.records = new ArrayList<>();
        this.activity = activity;
        if (list != null)
            records.addAll(list);
        this.listView = listView;
        if(checkedRecords != null){
            this.checkedRecords = checkedRecords;
        }
    }

    public RecordListAdapter(ListView listView, List<CalendarEvent> lists, Activity activity) {
        this(listView, lists, Collections.<CalendarEvent>emptyList(), activity);
    }

    @Override
    public int getCount() {
        return records == null ? 0 : records.size();
    }

    @Override
    public Object getItem(int position) {
        if (records == null || records.size() < 1)
            return null;

        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * ListView requires every itemType returned by getItemViewType to lie between 0 and 13.
     */
    @Override
    public int getViewTypeCount() {
        return 14;
    }

    @Override
    public int getItemViewType(int position) {
        if (records == null || records.size() < 1)
            return -1;

        return records.get(position).itemType;
    }

    private RecordItemFactory viewFactory;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // The factory is created on the first getView and reused for every later row.
        if (viewFactory == null) {
            viewFactory = new RecordItemFactory();
        }
        // contains relies on CalendarEvent equality and reads the caller's checked list as it is
        // when each row is drawn.
        boolean isChecked = checkedRecords.contains(records.get(position));
        return viewFactory.getItemView(listView, activity, type, records.get(position), this, convertView, selectable, position, selectMode, isChecked);
    }

    /**
     * Copies into the existing list rather than replacing the field; a null argument makes addAll
     * throw.
     */
    public void updateRecords(ArrayList<CalendarEvent> records) {
        this.records.clear();
        this.records.addAll(records);
        this.notifyDataSetChanged();
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        this.notifyDataSetChanged();
    }

}
