/*
 * Builds a header row for the to-do list that shows only the record's title and an optional bottom
 * divider, keeping the two child views in the tag of the recycled row.
 */
package cn.ralvitor.ecalendar.tools.record.a;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;

public class TodoTitleRecordItem extends RecordItemRenderer {
    @Override
    public View renderItem(Activity activity, CalendarEvent item, BaseAdapter adapter, View convertView, boolean showSubtitle, int position) {
        if (convertView == null) {
            holder = new RecordItemFactory.ViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.view_item_record_todotitle, null);
            holder.titleView = convertView.findViewById(R.id.tv_title);
            holder.bottomLineView = convertView.findViewById(R.id.iv_bottom_line);
            convertView.setTag(holder);
        } else {
            holder = (RecordItemFactory.ViewHolder) convertView.getTag();
        }
        holder.titleView.setText(item.title);
        // GONE removes the divider's space entirely, so rows without a line are shorter than rows
        // with one.
        holder.bottomLineView.setVisibility(item.showLine ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
