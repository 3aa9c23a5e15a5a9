/*
 * Shows one remindable event (title, time range, repeat rule, place and detail link) and lets the
 * user save it as a schedule in the local database. The constructor looks up a schedule by the
 * item's uuid to choose between the add button and the already-added button. Clicking add builds
 * the event in addRemind, inserts it, notifies RefreshManager with the new event's fields and
 * swaps the buttons. The detail link goes to CommonUtils.handleUrl first and falls back to a web
 * page activity.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.common.CalendarBeanFactory;
import cn.ralvitor.ecalendar.common.ConfirmDialog2;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.PlaceItem;
import cn.ralvitor.ecalendar.refactoring.bean.data.ReferItem;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RemindItemView extends LinearLayout implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;
    private TextView contentText;
    private TextView timeText;
    private LinearLayout cycleLayout;
    private TextView cycleText;
    private LinearLayout locationLayout;
    private TextView locationText;
    private TextView detailsText;
    private Button remindButton;
    private Button alreadyButton;
    /**
     * Filled by addRemind and read afterwards by onClick for the change notification.
     */
    private CalendarEventBean event = new CalendarEventBean();
    private DataRecordBean dataRecord = new DataRecordBean();
    private RemindItemData item;
    private DBManager dbManager;
    /**
     * True once a schedule with this item's uuid exists; decides which of the two buttons is
     * visible.
     */
    private boolean remindSaved = false;
    private View rootView;
    private String referUrl = "";
    
    public RemindItemView(Context context, RemindItemData item, String url) {
        super(context);
        this.dbManager = DBManager.getInstance(context);

        this.context = context;
        this.item = item;
        this.referUrl = url;

        // A cursor with at least one row means the reminder was already saved; the cursor is
        // closed right after the check.
        Cursor cursor = dbManager.queryScheduleByOtherData(this.item.uuid);
        if (cursor != null) {
            remindSaved = cursor.moveToFirst();
            cursor.close();
        }

        this.inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.remind_me, null);
        contentText = (TextView) rootView.findViewById(R.id.tv_content);
        timeText = (TextView) rootView.findViewById(R.id.tv_time);
        cycleLayout = (LinearLayout) rootView.findViewById(R.id.ll_cycle);
        cycleText = (TextView) rootView.findViewById(R.id.tv_cycle);
        locationLayout = (LinearLayout) rootView.findViewById(R.id.ll_location);
        locationText = (TextView) rootView.findViewById(R.id.tv_location);
        remindButton = (Button) rootView.findViewById(R.id.btn_remind);
        alreadyButton = (Button) rootView.findViewById(R.id.btn_already_remind);
        detailsText = (TextView) rootView.findViewById(R.id.tv_details);
        adjustTextSize();
        updateButtons();
        remindButton.setOnClickListener(this);
        alreadyButton.setOnClickListener(this);
        if (TextUtils.isEmpty(this.item.detailUrl)) {
            detailsText.setVisibility(View.GONE);
        }
        detailsText.setOnClickListener(this);
        contentText.setText(this.item.title);
        String timeStr = formatTime(this.item.startTime);
        // An end time of 0 or less means there is no range, so only the start is shown.
        if (this.item.endTime > 0) {
        	timeStr += "~" + formatTime(this.item.endTime);
        }
        timeText.setText(timeStr);
        // The repeat row appears only when at least one of the two repeat fields is non-zero.
        if (this.item.cycle == 0 && this.item.cycleWeek == 0) {
            cycleLayout.setVisibility(View.GONE);
        } else {
            cycleLayout.setVisibility(View.VISIBLE);
            cycleText.setText(CommonUtils.getCycleText(this.item.cycle, this.item.cycleWeek));
        }
        if (TextUtils.isEmpty(this.item.location)) {
            locationLayout.setVisibility(View.GONE);
        } else {
            locationLayout.setVisibility(View.VISIBLE);
            locationText.setText(this.item.location);
        }

        // The inflated layout is wrapped in this LinearLayout at full width.
        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View v) {
        if (v == remindButton) {
            // Adds only while nothing is saved, and success hides this button, so repeated taps
            // cannot insert duplicates from this view.
            if (!remindSaved) {
                long id = addRemind();
                // The returned row id must be positive to count as saved; any other value leaves
                // the state unchanged and shows a retry toast.
                if (id > 0) {
                    // Relies on addRemind having just filled event with its id, flag, line type
                    // and sub category.
                    RefreshManager.getInstance(context).notifyChange(event.id, event.flag, event.lineType, event.subCatId);
                    final ConfirmDialog2 confirmDialog2 = new ConfirmDialog2(context);
                    confirmDialog2.setMessage(context.getString(R.string.add_remind_success));
                    confirmDialog2.setPositiveButton(context.getString(R.string.iknow), new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    confirmDialog2.show();
                    remindSaved = true;
                    updateButtons();
                } else {
                    CommonUtils.showToast(context, "未保存成功，请重试");
                }
            }
        } else if (v == alreadyButton) {
            CommonUtils.showToast(context, getResources().getString(R.string.already_remind));
        } else if (v == detailsText) {
        	// handleUrl gets the first chance at the link; only when it returns false is the page
        	// opened in WebViewActivity with the item's title and URL.
        	if (!CommonUtils.handleUrl(context, item.detailUrl)) {
                Intent i = new Intent(context, WebViewActivity.class);
                i.putExtra("webTitle", item.title);
                i.putExtra("webUrl", item.detailUrl);
                context.startActivity(i);
        	}
        }
    }

    /**
     * Maps the item onto event and its record data, then returns the id from insertSchedule. The
     * start fields come from startTime, and the notify fields from startTime minus advanceSeconds.
     * For example, an advance of 600 turns an 08:05 start into a 07:55 notify time.
     */
    private long addRemind() {
        Calendar now = Calendar.getInstance();

        event.lineType = 8;
        event.note = "";
        event.catId = -1;
        event.subCatId = 8001;
        event.title = item.title;
        event.isRing = 2;
        event.advance = item.advanceSeconds;
        JSONObject json = new JSONObject();
        try {
            // The uuid stored in otherData is the value the constructor looks schedules up by,
            // which keeps the saved state for views created later.
            json.put("uuid", item.uuid);
        } catch (JSONException e) {
        }
        event.otherData = json.toString();
        now.setTimeInMillis(item.startTime);
        event.syear = now.get(Calendar.YEAR);
        // Calendar months are 0-based, so 1 is added here and subtracted again when event.time is
        // rebuilt below.
        event.smonth = now.get(Calendar.MONTH) + 1;
        event.sdate = now.get(Calendar.DATE);
        event.shour = now.get(Calendar.HOUR_OF_DAY);
        event.sminute = now.get(Calendar.MINUTE);

        now.setTimeInMillis(item.startTime);
        // The advance is in seconds, hence the factor 1000; the long literal keeps the product in
        // long arithmetic.
        now.setTimeInMillis(now.getTimeInMillis() - event.advance * 1000L);

        event.nyear = now.get(Calendar.YEAR);
        event.nmonth = now.get(Calendar.MONTH) + 1;
        event.ndate = now.get(Calendar.DATE);
        event.nhour = now.get(Calendar.HOUR_OF_DAY);
        event.nminute = now.get(Calendar.MINUTE);
        event.cycle = item.cycle;
        event.cycleWeek = item.cycleWeek;
        dataRecord.end_date = item.endTime;
        dataRecord.is_allday = 0;
        dataRecord.medias = null;
        dataRecord.peoples = null;
        PlaceItem place = new PlaceItem();
        place.x = "";
        place.y = "";
        place.name = item.location;
        place.address = "";
        dataRecord.place = place;
        ReferItem refer = new ReferItem();
        refer.name = item.title;
        refer.url = referUrl;
        refer.postid = item.postId;
        refer.picurl = item.picUrl;
        dataRecord.refer = refer;
        event.recordData = dataRecord;
        if (dataRecord.stop_date != 0) {
            event.recordData.last_happen_date = CalendarBeanFactory.getLastHappenDate(event);
        }
        event.recordData.advances = null;
        event.data = event.getRecordDataStr();
        event.updateTime = System.currentTimeMillis();
        // Rebuilds the start moment from the stored start fields to get event.time in
        // milliseconds.
        now.set(event.syear, event.smonth - 1, event.sdate, event.shour, event.sminute);
        event.time = now.getTimeInMillis();
        event.isSyn = 0;
        event.flag = 5;
        return dbManager.insertSchedule(event);
    }

    private void adjustTextSize() {
        // Scales text with screen width. A width of 600 leaves the base sizes, and every further
        // 480 adds 1 to each size. For example, width 1080 gives factor 1, so sizes become 15 and
        // 13, while widths under 600 shrink the text.
        float factor=(AppConfig.screenWidth-600)/480f;
        contentText.setTextSize(14+factor);
        timeText.setTextSize(12+factor);
        locationText.setTextSize(12+factor);
        detailsText.setTextSize(12+factor);
    }

    /**
     * Exactly one of the two buttons is visible at a time.
     */
    private void updateButtons() {
        if (remindSaved) {
            remindButton.setVisibility(View.GONE);
            alreadyButton.setVisibility(View.VISIBLE);
        } else {
            remindButton.setVisibility(View.VISIBLE);
            alreadyButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds year, 1-based month and day, each followed by a Chinese unit character, then a space
     * and the hour and minute from CommonUtils.formatHourMinute.
     */
    private String formatTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        String datetime = calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DATE) + "日 "
                + CommonUtils.formatHourMinute(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

        return datetime;
    }
}
