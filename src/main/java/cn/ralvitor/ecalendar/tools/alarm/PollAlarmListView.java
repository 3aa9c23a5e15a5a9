/*
 * Shows the days of a rotation as a vertical list, one inflated row per PollAlarmBean, each with a
 * day number, a type label taken from the alarm_poll_type string array, and either the start time
 * or a no-notice text. setData rebuilds every row from the list it is given. Tapping a row opens a
 * RepeatDialog seeded from that row's bean. The chosen values are written back into the same bean
 * object and only that row's text is redrawn, so the caller's list carries the edits without being
 * passed again.
 */
package cn.ralvitor.ecalendar.tools.alarm;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;

public class PollAlarmListView extends LinearLayout{
    private Activity activity;
    /**
     * Indexed directly by pollType, which both setData and the dialog callback clamp to 0..3, so
     * the array needs at least four entries.
     */
    private String[] pollTypes;

    public PollAlarmListView(Activity activity) {
        super(activity);
        this.activity = activity;
        pollTypes = activity.getResources().getStringArray(R.array.alarm_poll_type);
        this.setOrientation(LinearLayout.VERTICAL);
    }
    public View getRoot(){
        return this;
    }
    public void setData(ArrayList<PollAlarmBean> pollAbeans){
        // A null or empty list returns early and keeps the rows already shown; removeAllViews runs
        // only when there is new data.
        if(pollAbeans != null && pollAbeans.size() > 0){
            removeAllViews();
            for (int i = 0; i < pollAbeans.size(); i++) {
                PollItemHolder holder = new PollItemHolder();
                View itemView = LayoutInflater.from(activity).inflate(R.layout.adapter_poll_alarm,null);
                holder.indexText = (TextView) itemView.findViewById(R.id.text_index);
                holder.typeTimeText = (TextView) itemView.findViewById(R.id.text_type_time);
                holder.typeTimeLayout = (LinearLayout) itemView.findViewById(R.id.ll_type_time);
                holder.lineView = (ImageView) itemView.findViewById(R.id.image_line);
                PollAlarmBean pollBean = pollAbeans.get(i);
                // The listener keeps the bean, its position and the row holder, so a later edit
                // can update this exact row without rebuilding the list.
                holder.typeTimeLayout.setOnClickListener(new PollItemClickListener(pollBean,i,holder));

                holder.indexText.setText(activity.getResources().getString(R.string.alarm_poll_index,i + 1));
                StringBuilder sb = new StringBuilder();
                // An out-of-range type is reset on the bean itself, so displaying the list also
                // changes the data that is later saved.
                if(pollBean.pollType < 0 || pollBean.pollType > 3){
                    pollBean.pollType = 0;
                }
                sb.append(pollTypes[pollBean.pollType]).append("   ");
                if(pollBean.pollTime < 0){
                    sb.append(activity.getResources().getString(R.string.noNotice));
                }else{
                    // Minutes of the day become hours and minutes; for example 450 gives 7 and 30.
                    sb.append(CommonUtils.formatTwoDigits(pollBean.pollTime / 60)).append(":").append(CommonUtils.formatTwoDigits(pollBean.pollTime % 60));
                }
                holder.typeTimeText.setText(sb.toString());
                // The divider is hidden under the last row only.
                if(i == pollAbeans.size() - 1){
                    holder.lineView.setVisibility(View.GONE);
                }else{
                    holder.lineView.setVisibility(View.VISIBLE);
                }
                addView(itemView);
            }
        }
    }
    /**
     * Opened from a row tap; the title reuses the row's day-number string with index + 1.
     */
    private void showEditDialog(final PollAlarmBean poll,final int index,final PollItemHolder holder) {
        RepeatDialog repeatDialog = new RepeatDialog(activity);
        repeatDialog.setTitle(String.format(activity.getResources().getString(R.string.alarm_poll_index), (index + 1)));
        repeatDialog.setRepeat(poll.pollType, poll.pollTime);
        repeatDialog.setOnRepeatListener(new RepeatDialog.OnRepeatChangeListener() {
            @Override
            public void onRepeatSelected(int repeatType, int time) {
                poll.pollType = repeatType;
                poll.pollTime = time;
                holder.indexText.setText(activity.getResources().getString(R.string.alarm_poll_index, (index + 1)));
                StringBuilder sb = new StringBuilder();
                // The same clamp as in setData, so a type returned by the dialog cannot index past
                // pollTypes.
                if(poll.pollType < 0 || poll.pollType > 3){
                    poll.pollType = 0;
                }
                sb.append(pollTypes[poll.pollType]).append("   ");
                if(poll.pollTime < 0){
                    sb.append(activity.getResources().getString(R.string.noNotice));
                }else{
                    sb.append(CommonUtils.formatTwoDigits(poll.pollTime / 60)).append(":").append(CommonUtils.formatTwoDigits(poll.pollTime % 60));
                }
                holder.typeTimeText.setText(sb.toString());
            }
        });
        repeatDialog.show();
    }
    /**
     * Caches one row's views so the click path can reach them without calling findViewById again.
     */
    class PollItemHolder{
        TextView indexText;
        TextView typeTimeText;
        LinearLayout typeTimeLayout;
        ImageView lineView;
    }
    class PollItemClickListener implements View.OnClickListener{
        PollAlarmBean poll;
        int index;
        PollItemHolder holder;
        public PollItemClickListener(PollAlarmBean poll,int index,PollItemHolder holder){
            this.poll = poll;
            this.index = index;
            this.holder = holder;
        }
        @Override
        public void onClick(View view) {
            // The listener is attached to typeTimeLayout only, and this identity check limits the
            // dialog to clicks on that view.
            if(holder != null && poll != null) {
                if (view == holder.typeTimeLayout) {
                    showEditDialog(poll, index,holder);
                }
            }
        }
    }
}
