/*
 * Builds a to-do row whose checkbox toggles completion for the record and all of its sub-items.
 * The click handler updates the bean, redraws the box, persists it through saveRecord and asks the
 * adapter to rebind. The done/total counter and alarm icon come from the bean's counts and isRing.
 */
package cn.ralvitor.ecalendar.tools.record.a;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.TodoItemBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataTodoBean;

import java.util.Iterator;

public class TodoRecordItem extends RecordItemRenderer {

    @Override
    public View renderItem(final Activity activity, final CalendarEvent item, final BaseAdapter adapter, View convertView, boolean showSubtitle, int position) {
        if(convertView==null){
            holder = new RecordItemFactory.ViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.view_item_record_todo, null);
            holder.leftIconView = (ImageView)convertView.findViewById(R.id.iv_todo_selected);
            holder.titleView = (TextView)convertView.findViewById(R.id.tv_todo_title);
            holder.rightTextView = (TextView)convertView.findViewById(R.id.tv_doneCount);
            holder.topIconView = (ImageView)convertView.findViewById(R.id.iv_time);
            convertView.setTag(holder);
        }else{
            holder = (RecordItemFactory.ViewHolder)convertView.getTag();
        }
        TodoItemBean bean = (TodoItemBean) item;
        int isDone = bean.todoData != null ? bean.todoData.isDone : 0;
        holder.leftIconView.setImageResource((isDone == 0) ? R.drawable.check_box_bg:R.drawable.check_box_sel);
        // The tag joins a fixed prefix with the row position, for example position 3 gives
        // "iv_todo_selected3".
        holder.leftIconView.setTag("iv_todo_selected" + position);
        // A new listener is attached on every bind, replacing the old one, so a recycled row
        // always acts on the record it currently shows.
        holder.leftIconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TodoItemBean todoBean = ((TodoItemBean)item);
                if (todoBean.todoData == null) {
                    todoBean.todoData = new DataTodoBean();
                }
                // Adding 1 and taking the remainder flips 0 to 1 and 1 to 0.
                int isDone = (todoBean.todoData.isDone + 1) % 2;
                todoBean.todoData.isDone = isDone;
                CommonUtils.printLog("isDone:" + isDone);
                Iterator<DataTodoBean.DataSubToDoBean> iterator = todoBean.todoData.list.iterator();
                // Every sub-item takes the parent's new state before countDone refreshes the
                // counts shown as done/total.
                while (iterator.hasNext()) {
                    iterator.next().done = isDone;
                }
                todoBean.countDone();
                ((ImageView)v).setImageResource((isDone==0) ? R.drawable.check_box_bg:R.drawable.check_box_sel);
                // The record is stored with flag 6 before the adapter is notified, so the rebind
                // reads the updated bean.
                saveRecord(activity, todoBean, 6);
                adapter.notifyDataSetChanged();
            }
        });
        holder.titleView.setText(bean.title);
        // A record with no sub-items hides the counter; otherwise it shows something like "2/5".
        if(bean.totalCount == 0)
            holder.rightTextView.setVisibility(View.GONE);
        else {
            holder.rightTextView.setVisibility(View.VISIBLE);
            holder.rightTextView.setText(bean.doneCount + "/" + bean.totalCount);
        }
        if(item.isRing == 0)
            holder.topIconView.setVisibility(View.GONE);
        else
            holder.topIconView.setVisibility(View.VISIBLE);
        return convertView;
    }
    public void saveRecord(Context context, TodoItemBean record,int applyChantType){
        if(record!=null){
            DBManager dbManager=DBManager.getInstance(context);
            record.isSyn=0;
            record.data=record.getTodoDataStr();
            //更改type 号
            record.flag=applyChantType;
            dbManager.updateRecord(record);
            RefreshManager.getInstance(context).notifyChange(record.id, record.flag, record.lineType, record.subCatId);
        }
    }
}
