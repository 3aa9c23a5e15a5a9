/*
 * Lets a record list fragment hand its list view to the activity and toggle pull-to-refresh;
 * getPullToRefreshView delegates to getRefreshLayout.
 */
package cn.ralvitor.ecalendar.tools.record;

import android.widget.AbsListView;

import cn.ralvitor.ecalendar.common.customviews.PullToRefreshRelativeLayout;

public interface RecordListHost {
	void setListView(AbsListView listView);
	void setPullToRefreshEnabled(boolean enabled);
	PullToRefreshRelativeLayout getRefreshLayout();
	default PullToRefreshRelativeLayout getPullToRefreshView() { return getRefreshLayout(); }
}
