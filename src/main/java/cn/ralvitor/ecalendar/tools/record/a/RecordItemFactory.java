package cn.ralvitor.ecalendar.tools.record.a;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;

public class RecordItemFactory {

	/**
	 * One holder class serves every row layout. Each renderer fills only the fields its layout
	 * has, leaves the rest null and stores the holder as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	public static class ViewHolder {
		TextView titleView;
		TextView contentView;
		TextView createTimeView;
		TextView subTitleView;
		TextView dateView;
		TextView timeView;
		TextView picNumView;
		TextView categoryView;
		ImageView iconView;
		ImageView alarmView;
		ETNetworkImageView picView;
		ViewGroup itemLayout;
		View cellView;
		ImageView markView;
		TextView tagView;
		LinearLayout topLayout;
		LinearLayout contentLayout;
		LinearLayout imageNumLayout;
		LinearLayout bottomLayout;
		ImageView bottomLineView;
		TextView monthView;
		FrameLayout picArea;
		TextView weekView;
		TextView dayView;
		ImageView stateIcon;
		ImageView dividerView;
		ImageView voiceIcon;
		TextView voiceNumView;
		TextView unSyncView;
		CheckBox deleteMark;
		// the renderers' own slots
		ImageView leftIconView, topIconView, statusIconView, leftIcon;
		TextView rightTextView, lunarView, subtitleView, footerView;
		ViewGroup groupView;
		LinearLayout leftLayout, extraLayout, centerLayout;
	}

	private TodoRecordItem defaultRenderer;
	private PicRecordItem secondRenderer;
	private DateItemRenderer dateRenderer;
	private NoteItemRenderer noteRenderer;
	private TodoTitleRecordItem fourthRenderer;
	private TaskRecordItem fifthRenderer;
	/**
	 * renderer points at whichever renderer the latest call selected, and currentView at the row
	 * it returned.
	 */
	private RecordItemRenderer renderer;
	private View currentView = null;

	public View getItemView(ListView listView, Activity activity,
			int viewType,
			CalendarEvent bean, BaseAdapter adapter, View convertView,
			boolean isMainFragment, int fragmentPosition,
			boolean hasDeleteLayout, boolean isItemSelected) {
		switch (viewType) {
		case 0:
			// A null convertView means a fresh row, so a new renderer is made for it; recycled
			// rows reuse the existing one.
			if (convertView == null || defaultRenderer == null) {
				defaultRenderer = new TodoRecordItem();
			}
			renderer = defaultRenderer;
			break;
		case 1:
			if (convertView == null || secondRenderer == null) {
				secondRenderer = new PicRecordItem();
			}
			renderer = secondRenderer;
			break;
		case 3:
			if (convertView == null || dateRenderer == null) {
				dateRenderer = new DateItemRenderer();
			}
			renderer = dateRenderer;
			break;
		case 4:
			if (convertView == null || fourthRenderer == null) {
				fourthRenderer = new TodoTitleRecordItem();
			}
			renderer = fourthRenderer;
			break;
		case 5:
			if (convertView == null || fifthRenderer == null) {
				fifthRenderer = new TaskRecordItem();
			}
			renderer = fifthRenderer;
			break;
		case 6:
			if (convertView == null || noteRenderer == null) {
				noteRenderer = new NoteItemRenderer();
			}
			renderer = noteRenderer;
			break;	
		}
		// Only renderers that override render use the two selection flags, and the base version
		// drops them.
		currentView = renderer.render(activity,
				bean, adapter, convertView,
				isMainFragment, fragmentPosition,hasDeleteLayout,isItemSelected);
		return currentView;
	}

	
}
