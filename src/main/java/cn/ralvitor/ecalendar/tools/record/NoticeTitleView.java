/*
 * Builds the header row shown above one section of a notice list and picks its title, icon and
 * click target from a DisplayState's endPos. The constructor inflates the layout once, bind can be
 * called again to reuse the same views for another item, and onClick reads the item kept by the
 * last bind to choose which activity to start.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.StatisticsUtils;
import cn.ralvitor.ecalendar.tools.notebook.NoteBookGroupActivity;

public class NoticeTitleView implements View.OnClickListener {
    private View rootView;
    private DisplayState noticeItem;
    private Activity activity;
    private TextView titleView;
    private TextView moreView;
    private TextView allView;
    private ImageView iconView;

    public View getView() {
        return rootView;
    }

    public NoticeTitleView(Activity activity) {
        this.activity = activity;
        rootView = this.activity.getLayoutInflater().inflate(R.layout.layout_notice_title_item, null);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        moreView = (TextView) rootView.findViewById(R.id.tv_more);
        allView = (TextView) rootView.findViewById(R.id.tv_all);
        iconView = (ImageView) rootView.findViewById(R.id.imageView);
    }

    /**
     * Visibility and listeners are reset first because the views are reused; for endPos values
     * other than 0, 1, 2 and 5 only these resets apply, so title, texts and icon keep what an
     * earlier bind set.
     */
    public void bind(DisplayState noticeItem) {
        this.noticeItem = noticeItem;
        allView.setVisibility(View.GONE);
        moreView.setVisibility(noticeItem.selected ? View.VISIBLE : View.GONE);
        rootView.setOnClickListener(noticeItem.selected ? this : null);
        if (noticeItem.endPos == 0) {
            titleView.setText("待办");
            moreView.setText("更多待办");
            iconView.setImageResource(R.drawable.skin_ico_remind_schedule);
        } else if (noticeItem.endPos == 2) {
            titleView.setText("记事");
            if (TextUtils.isEmpty(noticeItem.label)) {
                allView.setText("全部记事");
            } else {
                allView.setText(noticeItem.label);
            }
            iconView.setImageResource(R.drawable.skin_ico_remind_record);

            rootView.setOnClickListener(null);
            allView.setVisibility(View.VISIBLE);
            moreView.setVisibility(View.GONE);
            allView.setOnClickListener(this);
        } else if (noticeItem.endPos == 5) {
            titleView.setText("生日");
            moreView.setText("更多生日");
            iconView.setImageResource(R.drawable.skin_ico_remind_birthday);
        } else if (noticeItem.endPos == 1) {
            titleView.setText("日程");
            moreView.setText("更多日程");
            iconView.setImageResource(R.drawable.skin_ico_remind_calendar);
        }
    }

    @Override
    public void onClick(View v) {
        // Only an endPos 2 item shows this view; the hidden flag picks between the list screen at
        // position 2 and the notebook group screen.
        if (v == allView) {
            if (noticeItem.hidden) {
                Intent intent = new Intent(activity, UGCDataListActivity.class);
                intent.putExtra("intent_pos", 2);
                activity.startActivity(intent);
            } else {
                Intent intent = new Intent(activity, NoteBookGroupActivity.class);
                intent.putExtra("type", "NOTE");
                activity.startActivity(intent);
            }
        } else {
            Intent intent = new Intent(activity, UGCDataListActivity.class);
            intent.putExtra("intent_pos", noticeItem.endPos);
            activity.startActivity(intent);
            // Only endPos 0, 1 and 5 log a click event, each with its own code.
            switch (noticeItem.endPos) {
                case 0:
                    StatisticsUtils.logEvent("click", -1301, 22, 0, "", "");
                    break;
                case 1:
                    StatisticsUtils.logEvent("click", -1302, 22, 0, "", "");
                    break;
                case 5:
                    StatisticsUtils.logEvent("click", -1303, 22, 0, "", "");
                    break;
            }
        }
    }
}
