/*
 * Renders a note row. renderItem forwards to render with no delete checkbox, and render inflates
 * or recycles the row, then fills text, category, media counts, the unsynced badge, background and
 * bottom line from the CalendarEvent. Recycled rows keep whatever the previous bean set, so each
 * block sets visibility in both branches. Beans with lineType 1 or 8 must be CalendarEventBean
 * instances, because media counts are read after a cast. dateStr and hasImg are instance fields
 * overwritten on every call.
 */
package cn.ralvitor.ecalendar.tools.record.a;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.CalendarEventBean;
import cn.ralvitor.ecalendar.tools.notebook.AdvanceFormatter;

public class NoteItemRenderer extends RecordItemRenderer {
	public View renderItem(Activity activity, CalendarEvent bean,
			BaseAdapter adapter, View convertView, boolean isMainFragment,
			int fragmentPosition) {

		return render(activity, bean, adapter, convertView, isMainFragment,
				fragmentPosition, false, false);
	}

	private String dateStr = "";
	private boolean hasImg = false;

	@Override
	public View render(Activity activity, CalendarEvent bean,
			BaseAdapter adapter, View convertView, boolean isMainFragment,
			int fragmentPosition, boolean hasDeleteLayout, boolean isItemSelected) {
		if (convertView == null) {
			holder = new RecordItemFactory.ViewHolder();
			convertView = activity.getLayoutInflater().inflate(
					R.layout.view_item_record_note, null);
			holder.itemLayout = (ViewGroup) convertView.findViewById(R.id.viewGroup);
			holder.cellView = convertView.findViewById(R.id.cell_view);
			holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
			holder.bottomLineView = (ImageView) convertView.findViewById(R.id.iv_bottom_line);
			holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
			holder.picView = (ETNetworkImageView) convertView
					.findViewById(R.id.iv_pic);
			holder.picNumView = (TextView) convertView.findViewById(R.id.tv_pic_num);
			holder.imageNumLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_imageNum);
			holder.picArea = (FrameLayout) convertView.findViewById(R.id.fl_iv_area);
			holder.createTimeView = (TextView) convertView
					.findViewById(R.id.tv_create_time);
			holder.categoryView = (TextView) convertView.findViewById(R.id.text_category);
			holder.voiceIcon = (ImageView) convertView.findViewById(R.id.iv_voice);
			holder.voiceNumView = (TextView) convertView.findViewById(R.id.tv_voice);
			holder.unSyncView = (TextView) convertView.findViewById(R.id.tv_unSync);
			holder.deleteMark = (CheckBox) convertView.findViewById(R.id.deleteMarkView);
			convertView.setTag(holder);
		} else
			holder = (RecordItemFactory.ViewHolder) convertView.getTag();
		// The checkbox shows only in delete mode and mirrors the row's selection.
		holder.deleteMark.setVisibility(hasDeleteLayout ? View.VISIBLE : View.GONE);
		holder.deleteMark.setChecked(isItemSelected);
		// lineType 1 puts the note in the title view and the title in the content view. A blank
		// detail or a blank title hides the content and lets the title wrap to two lines;
		// otherwise the title takes one line and the content two.
		if (bean.lineType == 1) {
			if (TextUtils.isEmpty(bean.detail.trim())) {
				holder.contentView.setVisibility(View.GONE);
				holder.titleView.setMaxLines(2);
			} else {
				holder.contentView.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(bean.title.trim())) {
					holder.contentView.setVisibility(View.GONE);
					holder.titleView.setMaxLines(2);
				} else {
					holder.titleView.setMaxLines(1);
					holder.contentView.setMaxLines(2);
				}
			}
			holder.contentView.setText(bean.title.trim());
			holder.titleView.setText(bean.note.trim());
		} else if (bean.lineType == 8) {
			// lineType 8 without a summary shows the note, or the title when the note is blank, on
			// up to two lines; with a summary it shows the title above the note.
			if (TextUtils.isEmpty(bean.summary.trim())) {

				if (TextUtils.isEmpty(bean.note.trim())) {
					holder.titleView.setText(bean.title.trim());
				} else {
					holder.titleView.setText(bean.note.trim());
				}
				holder.titleView.setMaxLines(2);
				holder.contentView.setVisibility(View.GONE);
			} else {
				holder.titleView.setText(bean.title.trim());
				holder.contentView.setVisibility(View.VISIBLE);
				holder.contentView.setText(bean.note.trim());
				holder.titleView.setMaxLines(1);
				holder.contentView.setMaxLines(2);
			}
		} else {
			// Any other lineType shows only the title.
			holder.titleView.setText(bean.title.trim());
			holder.titleView.setMaxLines(2);
			holder.contentView.setVisibility(View.GONE);
		}
		if (TextUtils.isEmpty(bean.timeText)) {
			holder.createTimeView.setVisibility(View.GONE);
		} else {
			holder.createTimeView.setVisibility(View.VISIBLE);
			holder.createTimeView.setText(bean.timeText);
		}

		// catId -1 gets a fixed default label; other ids are looked up by name and wrapped in '#'.
		if (bean.catId == -1)
			holder.categoryView.setText("#默认分类#");
		else
			holder.categoryView.setText("#"
					+ AdvanceFormatter.getCategoryName(
							activity, bean.catId) + "#");

		// hasImg is true exactly for the lineTypes handled by the cast below, so the inner check
		// always passes there.
		hasImg = bean.lineType == 8 || bean.lineType == 1;
		holder.picArea.setVisibility(hasImg ? View.VISIBLE : View.GONE);
		if (bean.lineType == 8
				|| bean.lineType == 1) {
			CalendarEventBean record = (CalendarEventBean) bean;
			if (hasImg) {
				if (record.recordData != null) {
					// The count badge needs more than one picture, so a single picture shows
					// without a badge; the picture area is hidden again when there is no first
					// image path or no recordData.
					int imgNum = record.countPicMedia();
					if (imgNum > 1) {
						holder.imageNumLayout.setVisibility(View.VISIBLE);
						holder.picNumView.setText("" + imgNum);
					} else {
						holder.imageNumLayout.setVisibility(View.GONE);
					}
					String path = record.getFirstImagePath();
					if (TextUtils.isEmpty(path)) {
						holder.picArea.setVisibility(View.GONE);
					} else {
						holder.picArea.setVisibility(View.VISIBLE);
						holder.picView.setImageUrl(path, -1);
					}
				} else {
					holder.picArea.setVisibility(View.GONE);
				}
			}

			// One or more voice items show the tinted icon, and the number appears only from two
			// upward.
			int voiceNum = record.countVoiceMedia();
			if (voiceNum > 0) {
				holder.voiceIcon.setVisibility(View.VISIBLE);
				holder.voiceIcon.setImageBitmap(CommonUtils.tintBitmap(BitmapFactory
						.decodeResource(activity.getResources(),
								R.drawable.skin_tab_accout),
								AppConfig.themeColor));
			} else {
				holder.voiceIcon.setVisibility(View.GONE);
			}
			if (voiceNum > 1) {
				holder.voiceNumView.setVisibility(View.VISIBLE);
				holder.voiceNumView.setText("" + voiceNum);
				holder.voiceNumView.setTextColor(AppConfig.themeTextColor);
			} else {
				holder.voiceNumView.setVisibility(View.GONE);
			}
		} else {
			holder.voiceIcon.setVisibility(View.GONE);
			holder.voiceNumView.setVisibility(View.GONE);
		}

		// isSyn 0 shows the unsynced badge, with its text at alpha 230 and its background colors
		// at alpha 127 of the theme color.
		if (bean.isSyn == 0) {
			holder.unSyncView.setVisibility(View.VISIBLE);
			holder.unSyncView.setTextColor(CommonUtils.colorWithAlpha(230,
					AppConfig.themeColor));
			CommonUtils.setRoundBackground(holder.unSyncView, 1,
					CommonUtils.colorWithAlpha(127, AppConfig.themeColor),
					CommonUtils.colorWithAlpha(127, AppConfig.themeColor),
					-1, -1, CommonUtils.dip2px(activity,
							3.0F));
		} else {
			holder.unSyncView.setVisibility(View.GONE);
		}

		// festivalType 0 formats the n-prefixed fields and types 1 and 2 the s-prefixed ones.
		// Types 0 and 2 get position-based padding and background from applyBackground, while type
		// 1 sets the background directly and leaves the padding as it was.
		if (bean.festivalType == 0) {
			dateStr = formatLunarDate(bean.nyear, bean.nmonth, bean.ndate,
					bean.nhour, bean.nminute, bean.isNormal);
			applyBackground(holder.itemLayout, holder.cellView, bean.position);
		} else if (bean.festivalType == 1) {
			dateStr = formatLunarDate(bean.syear, bean.smonth, bean.sdate,
					bean.shour, bean.sminute, bean.isNormal);
			holder.cellView.setBackgroundResource(R.drawable.selector_list_bg2);
		} else if (bean.festivalType == 2) {
			dateStr = formatLunarDate(bean.syear, bean.smonth, bean.sdate,
					bean.shour, bean.sminute, bean.isNormal);
			applyBackground(holder.itemLayout, holder.cellView, bean.position);
		}
		holder.bottomLineView.setVisibility(bean.showLine ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	/**
	 * type 1 formats the given month and day as they are. Any other type first converts them to
	 * lunar and formats the lunar month and day with flag 0, and the time follows after a space.
	 */
	private String formatLunarDate(int year, int month, int day, int hour,
			int min, int type) {
		String lnDate = "";
		if (type == 1) {
			lnDate = CommonUtils.formatMonthDay(month, day, 1)
					+ " " + CommonUtils.formatTime(hour, min);
		} else {
			CnNongLiManager lnManager = new CnNongLiManager();
			long nl[] = lnManager.calGongliToNongli(year, month, day);
			lnDate = CommonUtils.formatMonthDay((int) nl[1], (int) nl[2], 0)
					+ " " + CommonUtils.formatTime(hour, min);
		}
		return lnDate;
	}
}
