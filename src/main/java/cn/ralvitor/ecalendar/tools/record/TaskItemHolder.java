/*
 * Renders one task row with a date label, time, reminder icon and text, and hands taps to
 * ItemActionHandler. bindTask stores the task and fills the shared dateText field through
 * buildRelativeDay when dayDiffs is present, else through buildLunarDate, then shows that field.
 * Relative labels cover today, tomorrow and days up to seven ahead; beyond that the date itself is
 * shown in solar or lunar form depending on isNormal.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;
import cn.ralvitor.ecalendar.manager.TimeUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

public class TaskItemHolder implements View.OnClickListener,View.OnLongClickListener{
    private Activity activity;
    private View rootView;

    private TextView dateView;
    private TextView timeView;
    private TextView contentView;
    private ImageView ringIcon;
    private ImageView lineView;

    /**
     * Output of the two build methods; bindTask reads it right after one of them has run.
     */
    private String dateText = "";
    private CalendarEvent task;

    public View getRootView() {
        return rootView;
    }

    public TaskItemHolder(Activity activity) {
        this.activity = activity;
        rootView = this.activity.getLayoutInflater().inflate(R.layout.notice_record_task, null);
        dateView = (TextView) rootView.findViewById(R.id.tv_date);
        timeView = (TextView) rootView.findViewById(R.id.tv_time);
        contentView = (TextView) rootView.findViewById(R.id.tv_content);
        ringIcon = (ImageView) rootView.findViewById(R.id.iv_ring);
        lineView = (ImageView) rootView.findViewById(R.id.iv_line);
        rootView.setOnClickListener(this);
        rootView.setOnLongClickListener(this);
    }

    public void bindTask(CalendarEvent task,boolean isLast,int pos) {
        this.task = task;
        if(task.dayDiffs != null){
            // Only the first element of dayDiffs is used.
            buildRelativeDay(task.dayDiffs[0],task.nyear,task.nmonth,task.ndate,task.isNormal);
        }else {
            buildLunarDate(task.nyear, task.nmonth, task.ndate, task.isNormal);
        }
        this.dateView.setText(dateText);
        this.timeView.setText(TimeUtils.formatTime(true, task.nhour, task.nminute, false));
        // isRing 0 shows the disabled alert icon and any other value the enabled one.
        this.ringIcon.setImageResource(task.isRing==0?R.drawable.icon_alerts_disable:R.drawable.icon_alerts_able);
        //有备注显示备注反之显示内容
        if(TextUtils.isEmpty(task.note)){
            contentView.setText(task.title);
        }else {
            contentView.setText(task.note);
        }
        // The separator line is dropped under the last row.
        lineView.setVisibility(isLast? View.GONE:View.VISIBLE);
    }

    /**
     * type 1 formats the given month and day directly; any other value converts the solar date to
     * lunar first and formats elements 1 and 2 of the result as month and day.
     */
    private void buildLunarDate(int year,int month,int date,int type) {
        if (type == 1) {
            dateText = CommonUtils.formatMonthDay(month, date, 1);
        } else {
            long[] tempNongli = new CnNongLiManager().calGongliToNongli(year, month,
                    date);
            dateText = CommonUtils.formatMonthDay((int) tempNongli[1],(int)tempNongli[2], 0);
        }
    }

    /**
     * e.g. relative 3 gives "3" followed by the tianhou string, while 8 or more falls back to
     * buildLunarDate with the task's date.
     */
    private void buildRelativeDay(int relative, int year, int month, int date,int type){
        switch (relative){
            case 0:
                dateText = ApplicationManager.sContext.getString(R.string.today);
                break;
            case 1:
                dateText = ApplicationManager.sContext.getString(R.string.tomorrow);
                break;
            default:
                if(relative<8){
                    dateText=relative+ApplicationManager.sContext.getString(R.string.tianhou);
                }else {
                    buildLunarDate(year,month,date,type);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        new ItemActionHandler(activity).onItemClick(task);
    }

    @Override
    public boolean onLongClick(View v) {
        new ItemActionHandler(activity).showOptions(task,null,"");
        return true;
    }
}
