/*
 * Turns a list of DisplayState entries into ListView rows, using each entry's startPos as its row
 * type. getView picks the holder class for that type, builds it when no row is recycled, and
 * stores it in the view's tag. It then binds the entry's data object, cast to the type that holder
 * expects, together with the entry's expanded or checked flag and position. setData replaces the
 * whole list and refreshes the rows.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.bean.ExtraEvent;
import cn.ralvitor.ecalendar.refactoring.bean.TodoItemBean;

import java.util.ArrayList;

public class FutureRecordAdapter extends BaseAdapter
{
    private Activity activity;
    /**
     * The adapter keeps its own list; setData copies entries into it, so later changes to the
     * caller's list do not show until setData runs again.
     */
    private ArrayList<DisplayState> items = new ArrayList<DisplayState>();

    public FutureRecordAdapter(Activity activity)
    {
        this.activity = activity;
    }

    public void setData(ArrayList<DisplayState> items)
    {
        // Clearing before adding makes setData a full replacement; a null argument fails in addAll
        // after the old rows are already cleared.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public int getCount()
    {
        return items.size();
    }

    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public int getViewTypeCount()
    {
        // ListView sizes its recycler from this count, so every startPos returned below must lie
        // between 0 and 10.
        return 11;
    }

    @Override
    public int getItemViewType(int position)
    {
        // The item's own type value selects the row layout
        int startPos = items.get(position).startPos;
        // Types 3, 4 and 6 are within range but have no case in getView.
        return startPos;
    }

    public long getItemId(int position)
    {
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // ListView recycles only rows of the same type into convertView, so each tag cast below
        // gets the holder class that type created.
        int type = getItemViewType(position);
        switch(type)
        {
            case 0:
                TodoItemView todoItemView;
                if (convertView == null) {
                    todoItemView = new TodoItemView(activity);
                    convertView = todoItemView.getView();
                    convertView.setTag(todoItemView);
                } else {
                    todoItemView = (TodoItemView) convertView.getTag();
                }
                todoItemView.bind((TodoItemBean) items.get(position).data, items.get(position).expanded, position);
                break;
            case 1:
                TaskItemHolder taskItemHolder;
                if (convertView == null){
                    taskItemHolder = new TaskItemHolder(activity);
                    convertView = taskItemHolder.getRootView();
                    convertView.setTag(taskItemHolder);
                } else {
                    taskItemHolder = (TaskItemHolder) convertView.getTag();
                }
                // Type 1 entries carry a CalendarEvent and are bound with their expanded flag.
                taskItemHolder.bindTask((CalendarEvent) items.get(position).data, items.get(position).expanded, position);
                break;
            case 2:
                NoteItemHolder noteItemHolder;
                if (convertView == null){
                    noteItemHolder = new NoteItemHolder(activity);
                    convertView = noteItemHolder.getRootView();
                    convertView.setTag(noteItemHolder);
                } else {
                    noteItemHolder = (NoteItemHolder) convertView.getTag();
                }
                noteItemHolder.bindRecord((CalendarEvent) items.get(position).data, position);
                break;
            case 5:
                FestivalNoticeHolder festivalHolder;
                if (convertView == null){
                    festivalHolder = new FestivalNoticeHolder(activity);
                    convertView = festivalHolder.getView();
                    convertView.setTag(festivalHolder);
                } else {
                    festivalHolder = (FestivalNoticeHolder) convertView.getTag();
                }
                // Type 5 entries carry an ExtraEvent rather than a CalendarEvent.
                festivalHolder.bindItem((ExtraEvent) items.get(position).data, items.get(position).expanded, position);
                break;
            case 7:
                EmptyNoticeHolder emptyHolder;
                if (convertView == null){
                    emptyHolder = new EmptyNoticeHolder(activity);
                    convertView = emptyHolder.getView();
                    convertView.setTag(emptyHolder);
                } else {
                    emptyHolder = (EmptyNoticeHolder) convertView.getTag();
                }
                // Empty and title holders receive the whole DisplayState rather than its data
                // object.
                emptyHolder.bindItem(items.get(position));
                break;
            case 8:
                // The password row keeps no tag and binds nothing, so every type 8 row shows the
                // same fixed content.
                if (convertView == null) {
                    NotePasswordHolder holder = new NotePasswordHolder(activity);
                    convertView = holder.getRootView();
                }
                break;
            case 9:
                RecordDateHolder dateHolder;
                if (convertView == null){
                    dateHolder = new RecordDateHolder(activity);
                    convertView = dateHolder.getRootView();
                    convertView.setTag(dateHolder);
                } else {
                    dateHolder = (RecordDateHolder) convertView.getTag();
                }
                // Date rows are bound with the checked flag instead of expanded.
                dateHolder.bindDate((CalendarEvent) items.get(position).data, items.get(position).checked, position);
                break;
            case 10:
                NoticeTitleView titleHolder;
                if (convertView == null){
                    titleHolder = new NoticeTitleView(activity);
                    convertView = titleHolder.getView();
                    convertView.setTag(titleHolder);
                } else {
                    titleHolder = (NoticeTitleView) convertView.getTag();
                }
                titleHolder.bind(items.get(position));
                break;
            // Types without a case return convertView exactly as it was passed in.
            default:
                break;
        }
        return convertView;
    }
}
