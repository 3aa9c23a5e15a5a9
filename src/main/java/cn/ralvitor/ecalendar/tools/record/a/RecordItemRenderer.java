/*
 * Base class for record row renderers: subclasses implement renderItem, the default render drops
 * the delete-mode and selection flags, and holder keeps the ViewHolder of the latest row rendered.
 */
package cn.ralvitor.ecalendar.tools.record.a;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public abstract class RecordItemRenderer {
	public RecordItemFactory.ViewHolder holder;

	public abstract View renderItem(Activity activity, CalendarEvent event,
			BaseAdapter adapter, View convertView, boolean isMainFragment,
			int fragmentPosition);
	public View render(Activity activity, CalendarEvent event,
			BaseAdapter adapter, View convertView, boolean isMainFragment,
			int fragmentPosition ,boolean hasSelectState,boolean selectState){
		return renderItem(activity, event, adapter, convertView, isMainFragment, fragmentPosition);
	}
	
	/**
	 * Position 0 gets a 6dp top padding converted by dip2px, positions 1 to 3 get none, and all
	 * four use the list selector background; any other position clears both padding and
	 * background.
	 */
	public void applyBackground(ViewGroup layout, View view,
			int fragmentPosition) {
		int pinFragmentPosition = CommonUtils.dip2px(ApplicationManager.sContext, 6.0F);
		if (fragmentPosition == 0) {
			layout.setPadding(0, pinFragmentPosition, 0, 0);
			view.setBackgroundResource(R.drawable.selector_list_bg2);
		} else if (fragmentPosition == 1) {
			layout.setPadding(0, 0, 0, 0);
			view.setBackgroundResource(R.drawable.selector_list_bg2);
		} else if (fragmentPosition == 2) {
			layout.setPadding(0, 0, 0, 0);
			view.setBackgroundResource(R.drawable.selector_list_bg2);
		} else if (fragmentPosition == 3) {
			layout.setPadding(0, 0, 0, 0);
			view.setBackgroundResource(R.drawable.selector_list_bg2);
		} else {
			layout.setPadding(0, 0, 0, 0);
			view.setBackgroundDrawable(null);
		}
	}
}
