/*
 * Renders one note-style record as a list row and hands taps on the row to ItemActionHandler. The
 * constructor inflates the row, looks up its child views and registers itself for click and long
 * click. bindRecord must run before any tap, because both handlers act on the record it stores. It
 * chooses title and body text by lineType, formats the start date and time, shows the category
 * tag, and for lineType 1 and 8 fills the picture and voice indicators from the record's media. A
 * not-synced label appears when isSyn is 0.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.ItemActionHandler;
import cn.ralvitor.ecalendar.manager.TimeUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;

public class NoteItemHolder implements View.OnClickListener, View.OnLongClickListener {
    private Activity activity;
    private View rootView;
    private LinearLayout contentGroup;
    private LinearLayout cellView;
    private TextView titleView;
    private ImageView bottomLine;
    private TextView contentView;
    private ETNetworkImageView picView;
    private TextView picNumView;
    private LinearLayout picNumGroup;
    private FrameLayout picArea;
    private TextView timeView;
    private TextView categoryView;
    private ImageView voiceIcon;
    private TextView voiceView;
    private TextView unSyncView;
    private CheckBox deleteMark;

    /**
     * Record from the latest bindRecord call; a reused holder always acts on the last record bound
     * to it.
     */
    private CalendarEvent record;

    public NoteItemHolder(Activity activity) {
        this.activity = activity;
        rootView = this.activity.getLayoutInflater().inflate(R.layout.notice_record_note, null);
        contentGroup = (LinearLayout) rootView.findViewById(R.id.viewGroup);
        cellView = (LinearLayout) rootView.findViewById(R.id.cell_view);
        titleView = (TextView) rootView.findViewById(R.id.tv_title);
        bottomLine = (ImageView) rootView.findViewById(R.id.iv_bottom_line);
        contentView = (TextView) rootView.findViewById(R.id.tv_content);
        picView = (ETNetworkImageView) rootView.findViewById(R.id.iv_pic);
        picNumView = (TextView) rootView.findViewById(R.id.tv_pic_num);
        picNumGroup = (LinearLayout) rootView.findViewById(R.id.ll_imageNum);
        picArea = (FrameLayout) rootView.findViewById(R.id.fl_iv_area);
        timeView = (TextView) rootView.findViewById(R.id.tv_create_time);
        categoryView = (TextView) rootView.findViewById(R.id.text_category);
        voiceIcon = (ImageView) rootView.findViewById(R.id.iv_voice);
        voiceView = (TextView) rootView.findViewById(R.id.tv_voice);
        unSyncView = (TextView) rootView.findViewById(R.id.tv_unSync);
        deleteMark = (CheckBox) rootView.findViewById(R.id.deleteMarkView);
        rootView.setOnClickListener(this);
        rootView.setOnLongClickListener(this);
    }

    public View getRootView() {
        return rootView;
    }

    public void bindRecord(CalendarEvent record,int pos) {
        this.record = record;
        // The delete checkbox is hidden on every bind so a reused row does not keep a visible
        // mark.
        this.deleteMark.setVisibility(View.GONE);
        // For lineType 1, note is the title and title is the body. The body shows only when
        // both extraData and content are non-blank; otherwise the title gets two lines. The trim()
        // calls require these strings to be non-null.
        if (record.lineType == 1) {
            if (TextUtils.isEmpty(record.extraData.trim())) {
                contentView.setVisibility(View.GONE);
                titleView.setMaxLines(2);
            } else {
                contentView.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(record.title.trim())) {
                    contentView.setVisibility(View.GONE);
                    titleView.setMaxLines(2);
                } else {
                    titleView.setMaxLines(1);
                    contentView.setMaxLines(2);
                }
            }
            contentView.setText(record.title.trim());
            titleView.setText(record.note.trim());
        } else if (record.lineType == 8) {
            if (TextUtils.isEmpty(record.otherData.trim())) {
                if (TextUtils.isEmpty(record.note.trim())) {
                    titleView.setText(record.title.trim());
                } else {
                    titleView.setText(record.note.trim());
                }
                titleView.setMaxLines(2);
                contentView.setVisibility(View.GONE);
            } else {
                titleView.setText(record.title.trim());
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(record.note.trim());
                titleView.setMaxLines(1);
                contentView.setMaxLines(2);
            }
        } else {
            // Other line types show only the title, on up to two lines.
            titleView.setText(record.title.trim());
            titleView.setMaxLines(2);
            contentView.setVisibility(View.GONE);
        }
        // timeText only decides whether the time shows; the text itself is built from the start
        // fields syear, smonth, sdate, shour and sminute, with two spaces between date and time.
        if(TextUtils.isEmpty(record.timeText)){
            timeView.setVisibility(View.GONE);
        }else {
            timeView.setVisibility(View.VISIBLE);
            timeView.setText(record.syear + "-" + CommonUtils.formatTwoDigits(record.smonth) + "-"
                    + CommonUtils.formatTwoDigits(record.sdate) + "  "
                    + TimeUtils.formatTime(true, record.shour, record.sminute, false));
        }
        // A catId of -1 gets a fixed default-category label instead of a name lookup.
        if(record.catId == -1){
            categoryView.setText("#默认分类#");
        }else {
            categoryView.setText("#"+ AdvanceFormatter.getCategoryName(activity,record.catId)+"#");
        }

        // Only lineType 1 and 8 get picture and voice indicators; all other types hide both below.
        boolean hasPicArea = (record.lineType == 8 || record.lineType == 1);
        picArea.setVisibility(hasPicArea?View.VISIBLE:View.GONE);

        if(hasPicArea){
            // This cast requires every record of lineType 1 or 8 to be a CalendarEventBean.
            CalendarEventBean recordBean = (CalendarEventBean) record;
            if(recordBean.recordData!=null) {
                int pictures = recordBean.countPicMedia();
                // The count badge appears only for two or more pictures; a single picture shows
                // the image alone.
                if(pictures>1){
                    picNumGroup.setVisibility(View.VISIBLE);
                    picNumView.setText("" + pictures);
                }else {
                    picNumGroup.setVisibility(View.GONE);
                }
                String picUrl = recordBean.getFirstImagePath();
                // Even with media data present, the picture area is hidden when there is no first
                // image path, overriding the visibility set above.
                if(TextUtils.isEmpty(picUrl)){
                    picArea.setVisibility(View.GONE);
                }else {
                    picArea.setVisibility(View.VISIBLE);
                    picView.loadImage(picUrl, -1);
                }
            }else {
                picArea.setVisibility(View.GONE);
            }

            int voices = recordBean.countVoiceMedia();
            if(voices>0){
                voiceIcon.setVisibility(View.VISIBLE);
                // The voice icon is decoded from a resource and tinted with the current theme
                // color on every bind.
                voiceIcon.setImageBitmap(CommonUtils.tintBitmap(BitmapFactory
                        .decodeResource(activity.getResources(),R.drawable.skin_tab_accout),
                        AppConfig.themeColor));
            }else{
                voiceIcon.setVisibility(View.GONE);
            }
            // As with pictures, the number shows only for two or more voice items; one item shows
            // just the icon.
            if(voices>1){
                voiceView.setVisibility(View.VISIBLE);
                voiceView.setText(""+voices);
                voiceView.setTextColor(AppConfig.themeTextColor);
            }else {
                voiceView.setVisibility(View.GONE);
            }
        }else {
            voiceIcon.setVisibility(View.GONE);
            voiceView.setVisibility(View.GONE);
        }

        //to sync设置

        if(record.isSyn ==0){
            // Text uses the theme color at alpha 230, while the stroke background uses it at alpha
            // 127, with a 3 dp value converted to pixels.
            unSyncView.setVisibility(View.VISIBLE);
            unSyncView.setTextColor(CommonUtils.colorWithAlpha(230,AppConfig.themeColor));
            CommonUtils.setStrokeBackground(unSyncView,1,CommonUtils.colorWithAlpha(127,AppConfig.themeColor),
                    CommonUtils.colorWithAlpha(127,AppConfig.themeColor),-1,-1, CommonUtils.dip2px(activity,3.f));
        }else {
            unSyncView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // A new handler is created per tap and given the record stored by bindRecord.
        new ItemActionHandler(activity).onItemClick(record);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press so the normal click does not also fire.
        new ItemActionHandler(activity).showOptions(record,null,"");
        return true;
    }
}
