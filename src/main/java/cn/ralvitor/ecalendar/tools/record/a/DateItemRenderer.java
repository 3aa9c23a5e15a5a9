/*
 * Renders the section header row of the record list, inflating its layout once per row and caching
 * the divider and label views in a ViewHolder tag for recycled rows.
 */
package cn.ralvitor.ecalendar.tools.record.a;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.manager.CommonUtils;

public class DateItemRenderer extends RecordItemRenderer {
	public View renderItem(Activity activity, CalendarEvent bean,
			BaseAdapter adapter, View convertView,boolean isMainFragment,int fragmentPosition) {
		if (convertView == null) {
			holder = new RecordItemFactory.ViewHolder();
			convertView = activity.getLayoutInflater().inflate(
					R.layout.view_item_record_date, null);
			holder.dividerView = (ImageView) convertView.findViewById(R.id.iv_divider);
			holder.monthView = (TextView) convertView.findViewById(R.id.tv_month);
			convertView.setTag(holder);
		} else {
			holder = (RecordItemFactory.ViewHolder) convertView.getTag();
		}

		// sortType 1 marks the starred group, which is shown without a divider; other headers show
		// the recent string, or the year and two-digit month joined by a dot.
		if (bean.sortType == 1) {
			holder.dividerView.setVisibility(View.GONE);
			holder.monthView.setText("加星记事");
		} else {
			holder.dividerView.setVisibility(View.VISIBLE);
			if (bean.isRecent)
				holder.monthView.setText(R.string.recent);
			else
				holder.monthView.setText(bean.showYear + "."
						+ CommonUtils.formatTwoDigits(bean.showMonth));
		}
		return convertView;
	}
}
