/*
 * Builds one list row for a calendar record that may carry a picture, reusing a recycled row
 * through the holder stored in its tag. Records with lineType 1 or 8 are treated as
 * CalendarEventBean: their title, note, place name, picture count and first image path fill the
 * row, while other line types only show the title. The timeMode value picks which date fields
 * formatDateRange turns into text. The timeText and hasPicArea fields are rewritten on every call,
 * so each render depends on its own fresh assignments.
 */
package cn.ralvitor.ecalendar.tools.record.a;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;

public class PicRecordItem extends RecordItemRenderer {

    /**
     * Shared with formatDateRange, which assigns it as well as returning the same string.
     */
    private String timeText = "";
    private boolean hasPicArea = false;
    @Override
    public View renderItem(Activity activity, CalendarEvent item, BaseAdapter adapter, View convertView, boolean showSubtitle, int position) {
        // A new row is inflated and its child views are looked up once, then kept in the tag so
        // later binds of a recycled row skip findViewById.
        if(convertView==null){
            holder=new RecordItemFactory.ViewHolder();
            convertView=activity.getLayoutInflater().inflate(R.layout.view_item_record_withpic,null);
            holder.groupView = (ViewGroup)convertView.findViewById(R.id.viewGroup);
            holder.statusIconView = (ImageView) convertView.findViewById(R.id.imageView_type);
            holder.cellView=convertView.findViewById(R.id.cell_view);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
            holder.bottomLineView = (ImageView) convertView.findViewById(R.id.iv_bottom_line);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_notice_time);
            holder.weekView = (TextView) convertView.findViewById(R.id.textView_time1);
            holder.picView = (ETNetworkImageView) convertView.findViewById(R.id.iv_pic);
            holder.lunarView = (TextView) convertView.findViewById(R.id.tv_address);
            holder.picNumView = (TextView) convertView.findViewById(R.id.tv_pic_num);
            holder.imageNumLayout = (LinearLayout) convertView.findViewById(R.id.ll_imageNum);
            holder.leftLayout = (LinearLayout)convertView.findViewById(R.id.ll_notice_time);
            holder.extraLayout = (LinearLayout)convertView.findViewById(R.id.ll_future_notice_area);
            holder.picArea = (FrameLayout)convertView.findViewById(R.id.fl_iv_area);
            holder.centerLayout = (LinearLayout)convertView.findViewById(R.id.ll_address);
            holder.createTimeView = (TextView)convertView.findViewById(R.id.tv_create_time);
            convertView.setTag(holder);
        }else{
            holder=(RecordItemFactory.ViewHolder)convertView.getTag();
        }

        // lineType 1 never shows the status icon; for other types it shows only when isRing is
        // non-zero.
        if (item.lineType == 1) {
            holder.statusIconView.setVisibility(View.GONE);
        } else {
            holder.statusIconView.setVisibility((item.isRing == 0) ? View.GONE : View.VISIBLE);
        }

        // Future items swap the left time block for the extra notice area, so exactly one of the
        // two is visible.
        holder.leftLayout.setVisibility(item.isFuture ? View.GONE: View.VISIBLE);
        holder.extraLayout.setVisibility(item.isFuture ? View.VISIBLE : View.GONE);
        // For lineType 1 the note goes in the title view and the title goes in the content view,
        // which is shown only when both detail and title are non-empty.
        if (item.lineType == 1) {
            if(TextUtils.isEmpty(item.detail)) {
                holder.contentView.setVisibility(View.GONE);
            } else{
                holder.contentView.setVisibility(View.VISIBLE);
                if(TextUtils.isEmpty(item.title))
                    holder.contentView.setVisibility(View.GONE);
            }
            holder.contentView.setText(item.title);
            holder.titleView.setText(item.note);
        } else if (item.lineType == 8) {
            // An all-blank title makes the note the headline and hides the content line; otherwise
            // the title heads the row and the note appears below it.
            if(TextUtils.isEmpty(item.title.trim())) {
                holder.titleView.setText(item.note);
                holder.contentView.setVisibility(View.GONE);
            } else {
                holder.titleView.setText(item.title);
                holder.contentView.setVisibility(View.VISIBLE);
                holder.contentView.setText(item.note);
            }
        } else {
            holder.titleView.setText(item.title);
            holder.contentView.setVisibility(View.GONE);
        }

        // Set in both branches because a recycled row may still show the previous record's
        // creation time.
        if (TextUtils.isEmpty(item.timeText)) {
            holder.createTimeView.setVisibility(View.GONE);
        } else {
            holder.createTimeView.setVisibility(View.VISIBLE);
            holder.createTimeView.setText(item.timeText);
        }

        if (item.showLine) {
            holder.bottomLineView.setVisibility(View.VISIBLE);
        } else {
            holder.bottomLineView.setVisibility(View.GONE);
        }


        // Hidden up front so a recycled row never keeps an old place name; only a non-empty place
        // name shows it again.
        holder.centerLayout.setVisibility(View.GONE);

        // Only lineType 8 and 1 get a picture area, and the later image checks can still hide it.
        hasPicArea = (item.lineType == 8 || item.lineType == 1);

        holder.picArea.setVisibility(hasPicArea ? View.VISIBLE : View.GONE);

        if (hasPicArea) {
            // 包含图片
            if (item.lineType == 8 || item.lineType == 1) {
                // The cast relies on every lineType 1 or 8 record being a CalendarEventBean.
                CalendarEventBean calendarEventBean = (CalendarEventBean) item;

                if (!TextUtils.isEmpty(calendarEventBean.getPlaceName())) {
                    holder.centerLayout.setVisibility(View.VISIBLE);
                    holder.lunarView.setText(calendarEventBean.getPlaceName());
                }
                // 以下是处理图片
                if (calendarEventBean.recordData != null) {
                    int size = calendarEventBean.countPicMedia();
                    // The count badge appears only for two or more pictures, for example 3 shows
                    // "3", while a single picture hides it.
                    if (size > 1) {
                        holder.imageNumLayout.setVisibility(View.VISIBLE);
                        holder.picNumView.setText("" + size);
                    } else {
                        holder.imageNumLayout.setVisibility(View.GONE);
                    }

                    String imagePath = calendarEventBean.getFirstImagePath();
                    // A record with picture data but no first image path still collapses the
                    // picture area.
                    if (TextUtils.isEmpty(imagePath)) {
                        holder.picArea.setVisibility(View.GONE);
                    } else {
                        holder.picArea.setVisibility(View.VISIBLE);
                        holder.picView.loadImage(imagePath, -1);
                    }
                } else {
                    holder.picArea.setVisibility(View.GONE);
                }
            }

        }

        // timeMode 0 formats the start fields and also fills the week view; modes 1 and 2 format
        // the n-prefixed fields. Mode 1 uses a fixed selector background instead of
        // applyBackground. Any other timeMode leaves timeText as the previous call left it.
        if (item.timeMode == 0) {
            timeText = formatDateRange(item.syear, item.smonth,
                    item.sdate, item.shour, item.sminute, item.isNormal);
            holder.weekView.setText(timeText);
            applyBackground(holder.groupView, holder.cellView, item.position);
        } else if (item.timeMode == 1) {
            timeText = formatDateRange(item.nyear, item.nmonth,
                    item.ndate, item.nhour, item.nminute, item.isNormal);
            holder.cellView.setBackgroundResource(R.drawable.selector_list_bg);
        } else if (item.timeMode == 2) {
            timeText = formatDateRange(item.nyear, item.nmonth,
                    item.ndate, item.nhour, item.nminute, item.isNormal);
            applyBackground(holder.groupView, holder.cellView, item.position);
        }
        holder.dateView.setText(timeText);

        // This runs after the showLine check, so the final bottom-line visibility depends only on
        // position: 2 makes it invisible and every other position shows it.
        if (item.position == 2) {
            holder.bottomLineView.setVisibility(View.INVISIBLE);
        } else {
            holder.bottomLineView.setVisibility(View.VISIBLE);
        }
        return convertView;

    }
    /**
     * Returns a date string and stores the same value in timeText. If year, month or day is zero
     * it returns only the date. A zero year gives the formatted month and day joined by "-".
     * Otherwise any missing part becomes "?", so year 2020, month 0, day 5 gives "2020-?-"
     * followed by the formatted day. A full date gets formatDate plus a space and
     * formatHourMinute.
     */
    private String formatDateRange(int syear, int smonth,
                                   int sday, int shour, int sminute, int timeApply) {
        String dateTimeText;

        if (syear == 0 || smonth == 0 || sday == 0) {
            if (syear == 0) {
                timeText = CommonUtils.formatTwoDigits(smonth) + "-" + CommonUtils.formatTwoDigits(sday);
            } else {
                // unknown month or day is shown as "?"
                timeText = syear + "-"
                        + (smonth == 0 ? "?" : CommonUtils.formatTwoDigits(smonth)) + "-"
                        + (sday == 0 ? "?" : CommonUtils.formatTwoDigits(sday));
            }
            dateTimeText = timeText;
        } else {
            // timeApply, which receives item.isNormal, is passed on to formatDate as flag 1 when
            // it equals 1 and as 0 for any other value.
            if (timeApply == 1) {
                timeText = CommonUtils.formatDate(smonth, sday, 1) + " "
                        + CommonUtils.formatHourMinute(shour, sminute);
            } else {
                timeText = CommonUtils.formatDate(smonth, sday, 0) + " "
                        + CommonUtils.formatHourMinute(shour, sminute);
            }
            dateTimeText = timeText;
        }

        return dateTimeText;
    }

}
