/*
 * Builds a task row from a recycled or newly inflated view. The subtitle comes from the dateText
 * field, which updateDayLabel or updateDate fill before it is read. The footer shows the start
 * hour and minute, and a ring icon shows whether the reminder is on or off.
 */
package cn.ralvitor.ecalendar.tools.record.a;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.TimeUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

public class TaskRecordItem extends RecordItemRenderer {

    private String dateText = "";
    @Override
    public View renderItem(Activity activity, CalendarEvent item, BaseAdapter adapter, View convertView, boolean showSubtitle, int position) {
        if(convertView == null) {
            holder = new RecordItemFactory.ViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.view_item_record_task, null);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.tv_date);
            holder.footerView = (TextView) convertView.findViewById(R.id.tv_time);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
            holder.leftIcon = (ImageView) convertView.findViewById(R.id.iv_ring);
            holder.bottomLineView = (ImageView) convertView.findViewById(R.id.iv_line);
            convertView.setTag(holder);
        }else
            holder = (RecordItemFactory.ViewHolder)convertView.getTag();
        // When day differences are present, only the first entry picks the relative label; without
        // them the plain date is used.
        if (item.dayDiffs != null) {
            updateDayLabel(item.dayDiffs[0], item.syear, item.smonth, item.sdate, item.isNormal);
        } else {
            updateDate(item.syear, item.smonth, item.sdate, item.isNormal);
        }
        holder.subtitleView.setText(dateText);

        holder.footerView.setText(TimeUtils.formatTime(true, item.shour, item.sminute,false));

        holder.leftIcon.setImageResource((item.isRing == 0)
                ? R.drawable.icon_alerts_disable
                : R.drawable.icon_alerts_able);
        if(TextUtils.isEmpty(item.note))
            holder.contentView.setText(item.title);
        else
            holder.contentView.setText(item.note);
        // INVISIBLE keeps the line's space, unlike GONE, so rows stay the same height.
        holder.bottomLineView.setVisibility((item.showLine)
                ? View.VISIBLE
                : View.INVISIBLE);
        return convertView;

    }
    /**
     * Type 1 formats the given month and day directly. Any other type first converts the date with
     * CnNongLiManager and passes elements 1 and 2 of the result as month and day, with flag 0.
     */
    private void updateDate(int y_gl, int m_gl, int d_gl, int type){
        if (type == 1) {
            dateText = CommonUtils.formatShortDate(m_gl, d_gl, 1);
        } else {
            long[] nl = new CnNongLiManager().calGongliToNongli(y_gl, m_gl, d_gl);
            dateText = CommonUtils.formatShortDate((int) nl[1], (int) nl[2], 0);
        }
    }
    /**
     * A value of 0 or 1 gives the today or tomorrow string. Any other value below 8, negatives
     * included, puts the number before the tianhou string, so 5 gives "5" plus that text. A value
     * of 8 or more falls back to updateDate.
     */
    private void updateDayLabel(int daysLater, int y_gl, int m_gl, int d_gl, int type) {
        switch (daysLater) {
            case 0:
                dateText = ApplicationManager.ctx.getString(R.string.today);
                break;
            case 1:
                dateText = ApplicationManager.ctx.getString(R.string.tomorrow);
                break;
            default:
                if (daysLater < 8) {
                    dateText = daysLater + ApplicationManager.ctx.getString(R.string.tianhou);
                } else {
                    updateDate(y_gl, m_gl, d_gl, type);
                }
                break;
        }
    }
}
