/*
 * Inflates a section header and labels it from an event: starred events get a fixed starred label,
 * recent ones the recent string, and the rest showYear, a dot and a two-digit showMonth.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class RecordDateHolder {
    private Activity activity;
    private View rootView;
    private ImageView divider;
    private TextView monthText;

    public RecordDateHolder(Activity activity) {
        this.activity = activity;
        this.rootView = this.activity.getLayoutInflater().inflate(R.layout.notice_record_date, null);
        this.divider = (ImageView) rootView.findViewById(R.id.iv_divider);
        this.monthText = (TextView) rootView.findViewById(R.id.tv_month);
    }

    public View getRootView() {
        return rootView;
    }

    public void bindDate(CalendarEvent event,boolean isFirst,int pos) {
        if(event.star == 1){
            // The starred header never shows a divider, whatever isFirst says.
            divider.setVisibility(View.GONE);
            monthText.setText("加星记事");
        }else {
            // The divider is hidden on the first header so no line appears above the top section.
            divider.setVisibility(isFirst?View.GONE:View.VISIBLE);
            if (event.isRecent) {
                monthText.setText(R.string.recent);
            }else{
                monthText.setText(event.showYear + "." + CommonUtils.formatTwoDigits(event.showMonth));
            }
        }
    }
}
