/*
 * Inflates a single row for an empty section, lets bindItem pick its icon and hint from the bound
 * DisplayState's endPos, and on a tap opens an add screen chosen by that same endPos. onClick
 * reads the stored item, so bindItem must run before any click reaches the row.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.UserPreferences;
import cn.ralvitor.ecalendar.manager.DBManager;
import cn.ralvitor.ecalendar.tools.notice.BirthdayQuickAddActivity;
import cn.ralvitor.ecalendar.tools.ugc.UGCDataAddActivity;

/**
 * Row shown for an empty section. Only endPos 2 and 5 change the views or respond to a click.
 */
public class EmptyNoticeHolder implements View.OnClickListener {
	private View rootView;
	private Activity activity;
	private DisplayState item;
	private ImageView iconView;
	private TextView hintView;
	
	public EmptyNoticeHolder(Activity activity) {
		this.activity = activity;
		LayoutInflater inflater = this.activity.getLayoutInflater();
		// The row is inflated with no parent, so the caller attaches it; the holder keeps it and
		// its two child views so it can be bound again.
		this.rootView = inflater.inflate(R.layout.layout_notice_manager_empty, null);
		this.iconView = (ImageView)rootView.findViewById(R.id.imageView);
		this.hintView = (TextView)rootView.findViewById(R.id.textView);
		rootView.setOnClickListener(this);
	}
	
	public View getView() {
		return rootView;
	}
	
	public void bindItem(DisplayState item) {
		this.item = item;
		
		// Other endPos values leave the icon and hint untouched, so a reused holder keeps whatever
		// it showed before.
		if (item.endPos == 2) {
			iconView.setImageResource(R.drawable.tips_note_empty_new);
			hintView.setText("重要的事记录在这里，点此记录");
		}else if (item.endPos == 5) {
			iconView.setImageResource(R.drawable.tips_empty_festival_new);
			hintView.setText("不再错过重要的日子，点此添加");
		}
	}
	
	@Override
	public void onClick(View v) {
		if (item.endPos == 2) {
			// The bound item's index goes in as catId, and selectType is 1 here but 3 in the
			// endPos 5 branch below.
			Intent intent = new Intent(activity, UGCDataAddActivity.class);
			intent.putExtra("only_one_str", true);
			intent.putExtra("selectType", 1);
			intent.putExtra("catId", item.index);
			activity.startActivity(intent);
		}else if (item.endPos == 5) {
			UserPreferences sharedSPManager = UserPreferences.getInstance(activity);
			// Offer the quick birthday entry once while there are still few festival records
			if (sharedSPManager.isShowGuideBirthday()) {
				// Clearing the flag before counting means a count of 5 or more still uses up the
				// check, and the code falls through to the general add screen.
				sharedSPManager.setShowGuideBirthday(false);
				int count = DBManager.getInstance(activity).countFestivalSchedules();
				if (count < 5) {
					activity.startActivity(new Intent(activity, BirthdayQuickAddActivity.class));
					return;
				}
			}
			Intent intent = new Intent(activity, UGCDataAddActivity.class);
			intent.putExtra("only_one_str", true);
			intent.putExtra("selectType", 3);
			activity.startActivity(intent);
		}
	}

}
